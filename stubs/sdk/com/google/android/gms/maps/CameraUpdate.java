/*
 * Stand-in for Google Maps (play-services-maps) built on android.support.v4: the served versions are
 * built on androidx and cannot be cast from the support FragmentManager.
 * CameraUpdate: a camera move, made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
