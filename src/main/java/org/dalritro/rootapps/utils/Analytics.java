/*
 * Thin static wrapper around EasyTracker. start and stop pass an Activity's lifecycle to the
 * tracker, and every send method ends in the private send, which posts an event with a fixed
 * category, the given action, an optional label and no value.
 */
package org.dalritro.rootapps.utils;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The app's events on Google Analytics: one category per screen (main, detail, installer).
 */
public class Analytics {

    public static void start(Activity activity) {
        EasyTracker.getInstance().activityStart(activity);
    }

    public static void stop(Activity activity) {
        EasyTracker.getInstance().activityStop(activity);
    }

    public static void sendMainAction(Context context, String action, String label) {
        send("main", action, label);
    }

    public static void sendDetailAction(Context context, String action) {
        // Sends a null label, so the event carries no label.
        sendDetailAction(context, action, null);
    }

    public static void sendDetailAction(Context context, String action, String label) {
        send("detail", action, label);
    }

    public static void sendInstallerAction(Context context, String action) {
        send("installer", action, null);
    }

    /**
     * The Context arguments of the public methods are not passed on; only category, action and
     * label reach the tracker.
     */
    private static void send(String category, String action, String label) {
        EasyTracker.getTracker().sendEvent(category, action, label, null);
    }
}
