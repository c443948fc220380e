/*
 * Stand-in for Google Play services maps, which is not served in a support-library form and needs
 * Google Play services on a device. It draws no map: it keeps what ShowMapFragment sets.
 */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given; the real LatLng clamps latitude to [-90, 90] and wraps longitude into
        // [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
