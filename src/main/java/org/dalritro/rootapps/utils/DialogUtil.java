/*
 * Builds the app's toasts and simple dialogs from string resources. The create methods return the
 * AlertDialog without showing it, so the caller calls show and can keep the reference.
 */
package org.dalritro.rootapps.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.mivavan.about.Intents;

import org.dalritro.rootapps.R;

public class DialogUtil {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells that the feature needs the pro version; buy opens proPkg's store page.
     */
    public static AlertDialog createGoProDialog(final Context context, final String proPkg) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.go_pro_title)
                .setMessage(R.string.go_pro_message)
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when the buy button is pressed; proPkg is handed on unchanged
                        // to the store launcher.
                        Intents.startMarketAppActivity(context, proPkg);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static AlertDialog createInfoDialog(Context context, int title, int msg) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
