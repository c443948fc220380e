/*
 * Stand-in for Fabric (the Crashlytics host, not served): it starts no kit.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
