/*
 * Gives the UI static entry points for cloud backup: removing a stored account or reading its user
 * name, starting the sign-in activity, and handing a list of sources to SyncService. SyncDatabase
 * stores the account data, keyed by service name.
 */
package com.mivavan.service.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mivavan.service.cloud.db.SyncDatabase;
import com.mivavan.service.cloud.dropbox.DropboxAuthenticationActivity;
import com.mivavan.service.cloud.dropbox.DropboxConnection;
import com.dropbox.client2.android.AuthActivity;

import java.util.ArrayList;

public class BackupHelper {

	public static void deleteAccount(Context context, String service) {
		if ("DROPBOX".equals(service)) {
			// For DROPBOX the session is unlinked and the static result held by AuthActivity is
			// cleared before the database row goes.
			DropboxConnection.unlink(context);
			AuthActivity.result = null;
		}

		// The stored row is deleted for any service name, not only DROPBOX.
		SyncDatabase.getInstance(context).delete(service);
	}

	public static String getAccountName(Context context, String service) {
		return SyncDatabase.getInstance(context).getUsername(service);
	}

	public static void startDropboxAuthenActivity(Activity activity, int request) {
		activity.startActivityForResult(new Intent(activity, DropboxAuthenticationActivity.class), request);
	}

	/**
	 * No EXTRA_BACKUP_DIR_NAME is put on this intent, so performSync falls back to the default_dir
	 * string for the folder name.
	 */
	public static void submitSync(Context context, ArrayList<String> sources, String service, int flag) {
		Intent intent = new Intent(context, SyncService.class);
		// 0x200: back everything up into one named folder
		intent.setAction("com.mivavan.service.cloud.START").putExtra("EXTRA_SERVICE", service)
				.putExtra("EXTRA_FLAGS", flag | 0x200)
				.putExtra("EXTRA_SRC_LIST", sources);
		context.startService(intent);
	}
}
