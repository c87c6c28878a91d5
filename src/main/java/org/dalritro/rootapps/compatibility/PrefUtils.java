/*
 * Singleton that holds the application's PackageManager and uses it to read APK archives in the
 * backup folder without installing them. loadFromApp resolves a file name against getBackupFolder
 * and returns an AppInfo filled with the package and label only; backupFile and checked are left
 * for the caller to set.
 */
package org.dalritro.rootapps.compatibility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.dalritro.rootapps.utils.Util;

/**
 * Reads the backups an earlier install left in the backup folder, so that setup can list them
 * again (SetupActivity).
 */
public class PrefUtils {
	public static final String PRO_PACKAGE = "org.dalritro.rootapps.pro";
	public static final String FREE_PACKAGE = "org.dalritro.rootapps";

	private static PrefUtils sInstance;
	private final PackageManager mPm;

	private PrefUtils(Context context) {
		mPm = context.getApplicationContext().getPackageManager();
	}

	public static synchronized PrefUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PrefUtils(context);
		}
		return sInstance;
	}

	/**
	 * The folder the APK backups are written to; null without external storage.
	 */
	public static String getBackupFolder() {
		return Util.getBackupFolder("backup");
	}

	/**
	 * The package and label of a backup APK in the backup folder, read from the archive itself;
	 * null if it is no readable package. The archive names its own package, so pkg (the edition
	 * that wrote the backup) does not change the result.
	 */
	public AppInfo loadFromApp(String apkFile, String pkg) {
		// When there is no external storage the folder is null, and java.io.File then treats
		// apkFile as a path relative to the current directory.
		String path = new File(getBackupFolder(), apkFile).getAbsolutePath();
		PackageInfo info = mPm.getPackageArchiveInfo(path, 0);
		if (info == null || info.applicationInfo == null) {
			return null;
		}
		// An archive's package info comes without these paths; pointing them at the archive lets
		// loadLabel read the label from the APK's own resources.
		info.applicationInfo.sourceDir = path;
		info.applicationInfo.publicSourceDir = path;
		AppInfo appInfo = new AppInfo();
		appInfo.pkgName = info.packageName;
		appInfo.name = info.applicationInfo.loadLabel(mPm).toString();
		return appInfo;
	}

	public static class AppInfo {
		public String pkgName;
		public String name;
		public String backupFile;
		public boolean checked;
	}
}
