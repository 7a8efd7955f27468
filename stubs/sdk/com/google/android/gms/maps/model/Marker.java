/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * Marker: a placed marker, made by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    public void setPosition(LatLng latlng) {
    }

    /**
     * Degrees clockwise.
     */
    public void setRotation(float rotation) {
    }
}
