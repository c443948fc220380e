/*
 * Stand-in for Google Play services maps, which is not served in a support-library form and needs
 * Google Play services on a device. It draws no map: it keeps what ShowMapFragment sets.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
