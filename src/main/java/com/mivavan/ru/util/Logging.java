/*
 * Static wrappers that send debug and error lines to android.util.Log under TAG; e only forwards
 * to error.
 */
package com.mivavan.ru.util;

import android.util.Log;

import java.util.Arrays;

/**
 * The other versions' debug log: android.util.Log under one tag.
 */
public class Logging {
    private static final String TAG = "RootUninstaller";

    /** Logs the calling method with its arguments. */
    public static void enter(Object... args) {
        // Index 0 is enter itself and index 1 is the method that called it. Calling enter through
        // another helper would log that helper instead.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + Arrays.toString(args));
    }

    public static void e(Throwable t) {
        error(t);
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
