/*
 * Static helpers for a root app-management tool. checkLicence limits defrost and restore
 * operations using a hidden marker file and a preference counter. The other helpers build backup
 * folder paths, format storage size, restart the Main screen, check installed packages, log, open
 * store pages, build e-mail intents and collect a system report with root status.
 */
package org.dalritro.rootapps.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.belrolia.ru.ui.Main;
import com.mivavan.about.Intents;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.io.FileOutputStream;

import org.valvidex.toolkit.root.Utils;

public class Util {
	/**
	 * Preference key holding the count of used operations that checkLicence compares with ALLOW.
	 */
	public static String COUNTER_KEY = "interval_between_sms";	

    /**
     * Returns true only while the marker file is absent and the counter is under ALLOW. Once the
     * counter reaches ALLOW the marker is written, and each later call returns false at the first
     * check without reading preferences.
     */
    public static boolean checkLicence(final Context c) {
		File folder, secret;

		final String str_allow_msg = "You have used %d out of %d defrost or restore operation";

		final int ALLOW = 3;

		// check file exist
		String home_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/";

		secret = new File(home_folder + ".system.bin");

		if(secret.exists()) 
			return false;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		int counter = pref.getInt(COUNTER_KEY, 0);

		if(counter < ALLOW){

			// The toast counts from one: a stored counter of 0 reads "1 out of 3".
			Toast.makeText(c,String.format(str_allow_msg, counter+1, ALLOW) , Toast.LENGTH_SHORT).show();

			return true;
		}

		// A failure to make the folder or marker is only printed; false is still returned, and the
		// next call rereads the counter.
		try {
			folder = new File(home_folder);
			if (!folder.isDirectory()) {
				folder.mkdirs();
			}

			// create the marker file
			if (!secret.exists()) {
				FileOutputStream writer = new FileOutputStream(home_folder + ".system.bin");
				// The marker holds one byte; only its existence is ever checked.
				writer.write(100);
				writer.flush();
				writer.close();

			}
		} catch (Exception e) {
			e.printStackTrace();     
		}

		return false;

	}
	
    /**
     * Returns "<external storage>/BelroLia/<uid>", creating it if needed. Returns null when
     * storage is unavailable or the folder cannot be made.
     */
    public static String getBackupFolder(String uid) {
        String removableRoot = null;
        final File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {
            removableRoot = sdcard.getAbsolutePath();
        }

        String removable = null;
        if (removableRoot != null) {
            removable = removableRoot + File.separator + "BelroLia" +
                    File.separator + uid;
        }

        if (removable != null) {
            final File mountFile = new File(removable);
            boolean result = false;
            // An existing folder returns here, because mkdirs returns false for a folder already
            // present, which would read as failure.
            if (mountFile.isDirectory()) {
                return mountFile.getAbsolutePath();
            }

            try {
                result = mountFile.mkdirs();
            } catch (Throwable e) {

            }

            if (result) {
                return mountFile.getAbsolutePath();
            }
        }

        return null;
    }
    public static String getTotalSize(Context context, File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            // The byte size is blocks times block size, so 1,000,000 blocks of 4096 bytes give
            // 4,096,000,000 bytes, formatted as about 4 GB.
            return Formatter.formatFileSize(context, totalBlocks * blockSize);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Returned for a bad path or any other error, so callers always get a string, never null.
        return "xxx";
    }

    public static void restartApp(Context context) {
        // relaunch the main screen
        Intent intent = new Intent(context, Main.class);
        // NEW_TASK lets a non-Activity context start this. CLEAR_TOP reuses an existing Main
        // and finishes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	public static boolean hasPackage(Context ctx, String pkgName) {
		try {
			// getApplicationInfo throws when the package is not installed; that and any other
			// error give false.
			ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(pkgName, 0);
			if (null != appInfo) {
				return true;
			}
		} catch (Throwable t) {
		}
		return false;
	}

    /**
     * Debug log tagged with the caller's class name; fmt takes the args as String.format does.
     */
    public static void log(Object tag, String fmt, Object... args) {
        // tag must be non-null, since its class supplies the tag; passing a String logs under
        // "String".
        Log.d(tag.getClass().getSimpleName(), String.format(fmt, args));
    }

    /**
     * Opens pkg's store page.
     */
    public static void onMarketAppLaunch(Context context, String pkg) {
        Intents.startMarketAppActivity(context, pkg);
    }

    /**
     * An e-mail to one address; the caller starts it.
     */
    public static Intent sendEmailIntent(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * The system report for a support mail, with whether su is granted and /system remounts
     * read-write.
     */
    public static String getSysInfo(Context context) {
        boolean root = RootTools.isAccessGiven();
        // The remount is tried only when root access was granted, because && skips it otherwise.
        return Utils.getSysInfo(context, root, root && RootTools.remount("/system", "rw"));
    }
}
