/*
 * Stand-in for Google Play services maps, which is not served in a support-library form and needs
 * Google Play services on a device. It draws no map: it keeps what ShowMapFragment sets.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
