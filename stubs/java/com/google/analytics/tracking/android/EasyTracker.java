package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * Stand-in for Google Analytics v2's EasyTracker: nothing is sent anywhere; the hits stay in the
 * Tracker's list ({@link Tracker#getHits()}).
 */
public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    /** Sends a screen view named after the activity's class. */
    public void activityStart(Activity activity) {
        TRACKER.send("appview", "screen", activity.getClass().getName());
    }

    /** Ends the activity's visit; no hit goes with it. */
    public void activityStop(Activity activity) {
    }
}
