/*
 * Does not open the store now, because the calling activity is going away; NotificationHelper
 * posts a notice that leads to MivaVanStoreActivity.
 */
package com.mivavan.common.recommedapps;

import android.app.Activity;

import com.mivavan.store.ui.MivaVanStoreActivity;

import org.dalritro.rootapps.utils.NotificationHelper;

public class RecommendApps {

    /**
     * The screen is closing, so the recommended apps are offered by a notice that outlives it:
     * action is its text, and tapping it opens the store.
     */
    public static void showBackKeyPressed(Activity activity, String action) {
        NotificationHelper.addNotification(activity, action, MivaVanStoreActivity.class);
    }
}
