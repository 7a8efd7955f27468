/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * GoogleMap: hands out markers and lines and draws nothing; it has no camera, so no camera move is
 * reported.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

    private final UiSettings mUiSettings = new UiSettings();

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setLocationSource(LocationSource source) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline();
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }
}
