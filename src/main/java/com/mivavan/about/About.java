/*
 * Builds an About dialog in code. It reads the version name from the package manager and shows it
 * through the ver_ string in a text view inside a padded vertical layout. When hasAd is set, it
 * appends an empty layout that AdUtil.setup is given to fill with an ad.
 */
package com.mivavan.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;

public class About {

    /**
     * An About dialog with the app's name and version; with hasAd it also carries an ad banner.
     */
    public static void show(Activity activity, boolean hasAd) {
        // Stays empty if the package lookup fails, so the dialog then shows a blank version.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(16, 16, 16, 16);
        TextView text = new TextView(activity);
        text.setText(activity.getString(R.string.ver_, version));
        content.addView(text);
        if (hasAd) {
            LinearLayout ad = new LinearLayout(activity);
            // The ad container is attached to the layout before AdUtil.setup receives it.
            content.addView(ad);
            AdUtil.setup(activity, ad, true);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
