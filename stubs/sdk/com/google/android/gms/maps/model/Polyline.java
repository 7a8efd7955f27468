/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * Polyline: a placed line, made by GoogleMap.addPolyline.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    public void setPoints(List<LatLng> points) {
    }
}
