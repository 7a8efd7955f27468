/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * PolylineOptions: the style of a line for GoogleMap.addPolyline.
 */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    int color = 0xff000000;
    float width = 10.0F;
    float zIndex;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
