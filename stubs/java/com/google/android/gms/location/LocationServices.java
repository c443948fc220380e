/*
 * Stand-in for Google Play services (maps and location), which is not served in a support-library
 * form and needs Google Play services on a device. Only the members that ShowMapFragment calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The fused location provider, answered by Android's own LocationManager. */
public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The device's newest last known location of any provider, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            try {
                for (String provider : manager(client).getProviders(true)) {
                    Location location = manager(client).getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                // Unlike the fused API, which throws SecurityException without location
                // permission, this stub returns null.
                return null;
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            android.location.LocationListener forward = new android.location.LocationListener() {
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            // Without permission this stub swallows the SecurityException and registers nothing,
            // where the fused API throws it.
            try {
                for (String provider : manager(client).getProviders(true)) {
                    manager(client).requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                }
                listeners.put(listener, forward);
            } catch (SecurityException e) {
                // no location permission: no updates
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
        }
    }
}
