package com.mivavan.store.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class Intents {

	/**
	 * Opens pkg's page in the market app, or on the market's web site when no market app is there.
	 */
	public static void startMarketAppActivity(Context context, String pkg) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
		}
	}

	/**
	 * Opens the system's App-info screen of pkg.
	 */
	public static void showPackageDetail(Context context, String pkg) {
		context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
	}
}
