/*
 * Reads no analytics.xml, unlike EasyTracker, which takes its settings from it. A session starts
 * on every return from no started activity, with no timeout.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.app.Application;

/**
 * Stand-in for Google Analytics v2's EasyTracker: nothing is sent anywhere; the hits stay in the
 * Tracker's list ({@link Tracker#getHits()}). A session starts when an activity starts while none
 * of the process's activities is started; its first screen view says so ("session" = "start").
 */
public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    private Application application;
    private int activitiesActive;

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    /** Sends a screen view named after the activity's class. */
    public synchronized void activityStart(Activity activity) {
        if (activity.getApplication() != application) {
            // A new process (application): none of its activities is started yet.
            application = activity.getApplication();
            activitiesActive = 0;
        }
        String screen = activity.getClass().getName();
        if (activitiesActive++ == 0) {
            TRACKER.send("appview", "screen", screen, "session", "start");
        } else {
            TRACKER.send("appview", "screen", screen);
        }
    }

    /** Ends the activity's visit; no hit goes with it. */
    public synchronized void activityStop(Activity activity) {
        activitiesActive = Math.max(0, activitiesActive - 1);
    }
}
