/*
 * Shows a yes/no dialog that asks whether to apply a theme and cannot be cancelled. The context
 * passed in must be an Activity. Choosing yes sets RESULT_OK on that activity and finishes it.
 * Choosing no only dismisses the dialog and leaves the activity open.
 */
package com.mivavan.theme.adapter.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.mivavan.theme.adapter.R;

public class ChangeThemeConfirmDialog {
    public static void showDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With setCancelable(false), the back key and outside touches cannot close the dialog, so
        // the user must press one of the two buttons.
        builder.setMessage(context.getString(R.string.apply_theme_dialog_content))
               .setCancelable(false).setTitle(R.string.apply_theme_dialog)
               .setPositiveButton(context.getString(R.string.Option_Yes),
                       new DialogInterface.OnClickListener() {
                           // The cast throws ClassCastException when the context is not an
                           // Activity.
                           public void onClick(DialogInterface dialog, int id) {
                               ((Activity)context).setResult(Activity.RESULT_OK);
                               ((Activity)context).finish();
                           }
                       })
               .setNegativeButton(context.getString(R.string.Option_No), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
		builder.create().show();
    }
}
