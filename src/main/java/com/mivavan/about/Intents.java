/*
 * Opens market pages and URLs through ACTION_VIEW intents, all built by view(), which parses the
 * string and adds NEW_TASK.
 */
package com.mivavan.about;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Intents {

    /**
     * Opens pkg's page in the market app, or on the Play web site when no market app is there.
     * NEW_TASK lets an application context start it.
     */
    public static void startMarketAppActivity(Context context, String pkg) {
        try {
            context.startActivity(view("market://details?id=" + pkg));
        } catch (ActivityNotFoundException e) {
            // Only the market attempt is guarded; the web fallback and openUrl let
            // ActivityNotFoundException reach the caller.
            context.startActivity(view("https://play.google.com/store/apps/details?id=" + pkg));
        }
    }

    public static void openUrl(Context context, int urlRes) {
        // Resolves the string resource and passes it to the String overload.
        openUrl(context, context.getString(urlRes));
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(view(url));
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
