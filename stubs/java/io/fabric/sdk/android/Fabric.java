package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (crash reporting, not served): with() starts the kits it is given, once per
 * process; nothing is sent anywhere.
 */
public class Fabric {
    private static boolean started;

    /**
     * Returns nothing here; Fabric.with returns the Fabric instance.
     */
    public static synchronized void with(Context context, Kit... kits) {
        if (started) {
            return;
        }
        started = true;
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
