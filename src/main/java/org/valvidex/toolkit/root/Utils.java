/*
 * Builds a plain-text problem report: a placeholder line for the user's description, then the two
 * flags passed in, the USB debugging setting, and Android version and device build fields, framed
 * by dashed marker lines. It reads only its arguments and platform values, and stores nothing.
 */
package org.valvidex.toolkit.root;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class Utils {

	/**
	 * hasRoot and remount are printed as given ("true" or "false"); ctx is used only to read the
	 * secure setting.
	 */
	public static String getSysInfo(Context ctx, boolean hasRoot, boolean remount) {
		String LB = "\n";
		StringBuffer buff = new StringBuffer();
		buff.append(LB).append(LB);
		buff.append("Describe your problem here").append(LB);

		buff.append(LB).append(LB);
		buff.append("---------System Info -----------").append(LB);

		buff.append("Grant Root: ").append(hasRoot).append(LB);
		buff.append("Remount: ").append(remount).append(LB);

		// The report shows either the setting's value or "failed" when the setting is absent, so
		// -1 never reaches the text.
		int adbEnable = -1;
		try {
			adbEnable = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED);
			buff.append("USB Debugging Enabled: ").append(adbEnable).append(LB);
		} catch(Settings.SettingNotFoundException e) {
			buff.append("USB Debugging Enabled: ").append("failed").append(LB);
		}

		buff.append(LB).append(LB);
		buff.append("VERSION.RELEASE: ").append(Build.VERSION.RELEASE).append(LB);
		// SDK is the API level as a string; SDK_INT below gives the same level as an int.
		buff.append("VERSION.SDK: ").append(Build.VERSION.SDK).append(LB);
		buff.append("VERSION.SDK_INT: ").append(Build.VERSION.SDK_INT).append(LB);
		buff.append("Build.MANUFACTURER: ").append(Build.MANUFACTURER).append(LB);
		buff.append("Build.MODEL: ").append(Build.MODEL).append(LB);
		buff.append("Build.BOARD: ").append(Build.BOARD).append(LB);
		buff.append("Build.BRAND: ").append(Build.BRAND).append(LB);
		buff.append("Build.DEVICE: ").append(Build.DEVICE).append(LB);
		buff.append("Build.DISPLAY: ").append(Build.DISPLAY).append(LB);
		buff.append("Build.HARDWARE: ").append(Build.HARDWARE).append(LB);
		buff.append("Build.PRODUCT: ").append(Build.PRODUCT).append(LB);
		buff.append("Build.TAGS: ").append(Build.TAGS).append(LB);
		buff.append("Build.RADIO: ").append(Build.RADIO).append(LB);
		// No newline follows the end marker.
		buff.append("--------end of System Info --------");

		return buff.toString();
	}
}
