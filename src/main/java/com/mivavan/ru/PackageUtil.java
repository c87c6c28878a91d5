/*
 * Static helpers for device admin: one checks whether any active admin component belongs to a
 * package, and the other opens the system device admin settings and shows a toast naming the app.
 */
package com.mivavan.ru;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrolia.pro.R;

import java.util.List;

import org.dalritro.rootapps.model.App;

public class PackageUtil {

	/**
	 * Returns false for an empty name, a null context or no active admins; when a package has
	 * several admin components, the first match returns true.
	 */
	public static boolean isDeviceAdminEnabled(Context ctx, String packageName) {
		if (TextUtils.isEmpty(packageName) || ctx == null) {
			return false;
		}
		DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		final List <ComponentName> admins = dpm.getActiveAdmins();
		if (admins != null) {
			for (ComponentName cn : admins) {
				if (packageName.equals(cn.getPackageName())) {
					return true;
				}
			}
		}
		return false;		
	}
	
	public static void showDeviceAdmin(Context ctx, App app) {
		Intent intent = new Intent("android.settings.SETTINGS");
		intent.putExtra(":android:show_fragment", "com.android.settings.DeviceAdminSettings");
		ctx.startActivity(intent);
		Toast.makeText(ctx, ctx.getString(R.string.uncheck_, app.getName()), Toast.LENGTH_LONG).show();		
	}

}
