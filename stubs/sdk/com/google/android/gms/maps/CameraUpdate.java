/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * CameraUpdate: a camera move, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * The new centre, or null for a bounds update.
     */
    final LatLng target;
    /**
     * The new zoom level, or NaN to keep the current one.
     */
    final float zoom;
    /**
     * The area to fit, with padding in pixels, or null.
     */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
