/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * Polyline: a placed line; made by GoogleMap.addPolyline, it keeps its style and points.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final int mColor;
    private final float mWidth;
    private List<LatLng> mPoints = new ArrayList<>();

    public Polyline(PolylineOptions options) {
        mColor = options.color;
        mWidth = options.width;
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }
}
