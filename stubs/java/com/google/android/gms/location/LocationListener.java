/*
 * Stand-in for Google Play services (maps and location), which is not served in a support-library
 * form and needs Google Play services on a device. Only the members that ShowMapFragment calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
