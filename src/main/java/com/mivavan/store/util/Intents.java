/*
 * Static launchers for per-package screens: the store page, handed on to
 * com.mivavan.about.Intents, and the system App-info page, which is addressed by a package: URI.
 */
package com.mivavan.store.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class Intents {

	public static void startMarketAppActivity(Context context, String pkg) {
		com.mivavan.about.Intents.startMarketAppActivity(context, pkg);
	}

	/**
	 * Opens the system's App-info screen of pkg.
	 */
	public static void showPackageDetail(Context context, String pkg) {
		context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
	}
}
