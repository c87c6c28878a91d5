/*
 * Shows a message to the user either as a modal alert whose single OK button only dismisses it, or
 * as a short toast.
 */
package com.mivavan.store.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class DialogUtil {

	public static void showError(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
