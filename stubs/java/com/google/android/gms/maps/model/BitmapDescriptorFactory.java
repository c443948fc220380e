/*
 * Stand-in for Google Play services maps, which is not served in a support-library form and needs
 * Google Play services on a device. It draws no map: it keeps what ShowMapFragment sets.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
