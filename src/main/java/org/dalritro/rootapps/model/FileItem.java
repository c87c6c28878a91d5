/*
 * Wraps one APK file for the backup lists. The constructor records the path and size, and loadInfo
 * later parses the archive through the PackageManager to fill in the label, package name, icon,
 * versionCode and a state that compares the APK with the installed copy; the getters only read
 * those fields. Until loadInfo has run, getName falls back to the file name, the state stays 0 and
 * the other loaded fields stay null or zero. Callers set isChecked and the new flag, and nothing
 * here changes them.
 */
package org.dalritro.rootapps.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * An APK file. Two items are equal when they name the same path. Label, package, icon and state
 * are known only after loadInfo.
 */
public class FileItem {
	private final File mFile;
	private final long mSize;
	private CharSequence mLabel;
	private String mPkg;
	private Drawable mIcon;
	private int mState;
	private boolean mNew;
	/** Chosen in a list for a batch action (delete). */
	public boolean isChecked;
	/** The archive's versionCode, known after loadInfo. */
	public int versionCode;

	public FileItem(File file) {
		mFile = file;
		// The size is read once here. File.length gives 0 for a missing file, and the stored value
		// does not change if the file changes later.
		mSize = file.length();
	}

	/**
	 * Parses the archive and compares its versionCode with the installed package. State 1 means
	 * the installed version is newer, 3 means the APK is newer, 2 means they are equal, and 4
	 * means any failure. Example: APK 5 with installed 7 gives state 1. A package that is not
	 * installed also gives 4, because getPackageInfo throws.
	 */
	public void loadInfo(PackageManager packageManager) {
		try {
			String appSourcePath = mFile.getAbsolutePath();

			// getPackageArchiveInfo returns null for a file it cannot parse; the next line then
			// throws NullPointerException, and the catch sets state 4 with label, package and icon
			// still unset.
			PackageInfo packageInfo = packageManager.getPackageArchiveInfo(appSourcePath, PackageManager.GET_ACTIVITIES);
			final ApplicationInfo info = packageInfo.applicationInfo;

			// Points the ApplicationInfo at the archive so loadLabel/loadIcon read resources from
			// the file rather than from an installed copy.
			info.sourceDir = appSourcePath;
			info.publicSourceDir = appSourcePath;

			mLabel = info.loadLabel(packageManager);
			mPkg = info.packageName;
			mIcon = info.loadIcon(packageManager);

			int apkVersionCode = packageInfo.versionCode;
			// Stored before the installed lookup, so the archive's versionCode is kept even when
			// that lookup fails and the state becomes 4.
			versionCode = apkVersionCode;
			int installedAppVersionCode;
			PackageInfo installedPackageInfo = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			installedAppVersionCode = installedPackageInfo.versionCode;
			if (installedAppVersionCode > apkVersionCode) {
				mState = 1;
			} else if (installedAppVersionCode < apkVersionCode) {
				mState = 3;
			} else {
				mState = 2;
			}

		} catch (Throwable t) {
			// Fields set before the failure keep their values, so a parsed APK whose package is
			// not installed still shows its label and icon.
			mState = 4;
		}
	}

	public File getFile() {
		return mFile;
	}

	/**
	 * The app label once loaded, else the file name.
	 */
	public String getName() {
		return mLabel != null ? mLabel.toString() : mFile.getName();
	}

	public String getPkg() {
		return mPkg;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	/**
	 * The file length in bytes when this item was made, kept after the file is deleted.
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * 0 before loadInfo, then 1 older, 2 current, 3 newer, 4 not installed (see loadInfo).
	 */
	public int getState() {
		return mState;
	}

	public boolean isNew() {
		return mNew;
	}

	public void setNew(boolean isNew) {
		mNew = isNew;
	}

	@Override
	public boolean equals(Object o) {
		// Compares absolute path strings, so two File objects for the same file reached through
		// different paths are not equal.
		return o instanceof FileItem && mFile.getAbsolutePath().equals(((FileItem) o).mFile.getAbsolutePath());
	}

	@Override
	public int hashCode() {
		// Uses the same path string as equals, so equal items hash alike in sets and maps.
		return mFile.getAbsolutePath().hashCode();
	}

	/**
	 * The name, which the list filters match against.
	 */
	@Override
	public String toString() {
		return getName();
	}
}
