/*
 * Stand-in for Google Play services (maps and location), which is not served in a support-library
 * form and needs Google Play services on a device. Only the members that ShowMapFragment calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Without Google Play services there is nothing that could resolve an error. */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Always throws here, whereas the real class starts the error's resolution.
        throw new IntentSender.SendIntentException("no resolution");
    }
}
