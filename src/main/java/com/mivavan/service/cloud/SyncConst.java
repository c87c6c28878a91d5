/*
 * Holds a nested Util with a single connectivity check that asks ConnectivityManager for the
 * active network.
 */
package com.mivavan.service.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SyncConst {

	public static class Util {

		/**
		 * True when the device has a connected network.
		 */
		public static boolean isOnline(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when there is no active network, which counts as
			// offline.
			return info != null && info.isConnected();
		}
	}
}
