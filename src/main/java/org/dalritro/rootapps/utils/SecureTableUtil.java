/*
 * Tries the direct Settings.Secure write first and falls back to a root shell only when that write
 * throws SecurityException; callers pass the state, for example ADB_ENABLE.
 */
package org.dalritro.rootapps.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Writes the USB debugging setting (adb_enabled). The app may do so itself only with
 * WRITE_SECURE_SETTINGS; otherwise the settings command runs as root.
 */
public class SecureTableUtil {

    public static final int ADB_ENABLE = 1;

    private Context mContext;

    public SecureTableUtil(Context context) {
        mContext = context;
    }

    public void writeADBDebuggingState(int state) {
        try {
            // From Android 4.2 the platform hands this on to Settings.Global.
            Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.ADB_ENABLED, state);
        } catch (SecurityException e) {
            // Without su, the SecurityException is swallowed and the setting stays as it was; the
            // caller gets no sign of the failure.
            if (ShellInterface.isSuAvailable()) {
                ShellInterface.runCommand("settings put global adb_enabled " + state);
            }
        }
    }
}
