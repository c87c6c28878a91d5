/*
 * Unlike Crashlytics, which uploads crashes and keys to its service, this stub only keeps them in
 * memory. getKeys and getReports exist only here.
 */
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Crashlytics (crash reporting, not served): it records what it is sent and sends
 * nothing. Started by Fabric.with, it becomes the default uncaught-exception handler, records the
 * crash as fatal and hands it on to the handler it replaced.
 */
public class Crashlytics extends Kit {
    private static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                record(true, ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void logException(Throwable throwable) {
        record(false, throwable);
    }

    /** The custom keys set so far (live). */
    public static Map<String, String> getKeys() {
        return keys;
    }

    /** One line per report, oldest first: "fatal" or "non-fatal", the exception, the keys then set. */
    public static List<String> getReports() {
        return reports;
    }

    private static void record(boolean fatal, Throwable throwable) {
        reports.add((fatal ? "fatal " : "non-fatal ") + throwable + " " + keys);
    }
}
