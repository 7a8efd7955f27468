/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * Marker: a placed marker; made by GoogleMap.addMarker, it keeps its position and rotation.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private float mRotation;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
        mIcon = options.icon;
    }

    public void setPosition(LatLng latlng) {
        mPosition = latlng;
    }

    /**
     * Degrees clockwise.
     */
    public void setRotation(float rotation) {
        mRotation = rotation;
    }
}
