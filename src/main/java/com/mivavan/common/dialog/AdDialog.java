/*
 * Two dialog helpers that send the user to an app's store page through
 * Intents.startMarketAppActivity. launchOrShowApp asks the package manager first and shows its
 * dialog only when the app cannot be launched, while showGoProDialog always shows its dialog. Both
 * pass resource ids straight to AlertDialog.Builder and give cancel no listener, so it just closes
 * the dialog.
 */
package com.mivavan.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mivavan.about.Intents;

import org.dalritro.rootapps.R;

/**
 * Offers another app of the maker.
 */
public class AdDialog {

	/**
	 * Launches the app named by the string resource pkg if it is installed; otherwise shows a
	 * dialog describing it, with a button to its store page.
	 */
	public static void launchOrShowApp(final Context context, int label, int desc, int icon,
			int pkg) {
		final String pkgName = context.getString(pkg);
		// This is null when the package is not installed, and also when it is installed but has no
		// launcher activity; both cases fall through to the dialog.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkgName);
		if (launch != null) {
			context.startActivity(launch);
			return;
		}
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(label)
				.setMessage(desc)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intents.startMarketAppActivity(context, pkgName);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Tells that a feature needs the pro version; buy opens proPkg's store page.
	 */
	public static void showGoProDialog(final Activity activity, int title, int message, final String proPkg) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intents.startMarketAppActivity(activity, proPkg);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
