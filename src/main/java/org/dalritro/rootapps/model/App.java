/*
 * Model shared by the lists, DbHelper and parcelling. An App comes either from the package
 * manager, where updatePackage fills the name, flags, paths and icon URI, or from DbHelper through
 * the setters. The add and remove methods keep the backup lists and the STATE_BACKUP bit in step.
 * The size is computed lazily from the APK length and cached twice, as bytes and as text.
 * resetAppSize clears both caches; setSourceDir clears only the bytes. The public fields hold UI
 * state that is neither parcelled nor stored.
 */
package org.dalritro.rootapps.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.Formatter;

import com.mivavan.ru.PackageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * One application, installed or only known from its backups. The state is a set of the STATE_*
 * bit flags; the size is the formatted length of the app's APK file unless one was set.
 */
public class App implements Parcelable {
	/**
	 * The values are bits that combine; a frozen app with a backup has state 3.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_BACKUP = 1;
	public static final int STATE_FREEZE = 2;
	public static final int STATE_DELETE = 4;

	private String mName;
	private String mPackage;
	private int mFlags;
	private Bitmap mIcon;
	private String mSourceDir;
	private String mDataDir;
	private String mSize;
	/**
	 * -1 means not read yet; getSizeBytes fills it on demand.
	 */
	private long mSizeBytes = -1;
	private int mState = STATE_NONE;
	private long mBackupDate;
	private long mInstallTime;
	private boolean mChecked;
	private ApplicationInfo mAppInfo;
	/**
	 * Never null, because setBackupPaths replaces null with an empty list.
	 */
	private ArrayList<String> mBackupPaths = new ArrayList<String>();
	/**
	 * Neither parcelled nor stored by DbHelper, so an App rebuilt from either has no backup items.
	 */
	private final ArrayList<FileItem> mBackupItems = new ArrayList<FileItem>();
	/**
	 * A core app (the package's manifest says coreApp): the platform needs it to start.
	 */
	public boolean isCoreApp;
	/**
	 * Set while the uninstall waits for the user to take the app off the device administrators.
	 */
	public boolean isPendingUninstall;

	/**
	 * Set once the icon loader has run for this app; cachedIcon may still be null then.
	 */
	public boolean isIconLoaded;
	public Drawable cachedIcon;
	/**
	 * Set by the uninstall dialog once it has removed the package; the dialog strikes the name out.
	 */
	public boolean isUninstalled;
	/**
	 * The installed package's icon as an android.resource URI (null without one), for Picasso.
	 */
	public Uri iconUri;

	public App(String name) {
		mName = name;
	}

	/**
	 * An installed package; updateState then reads its frozen state.
	 */
	public App(PackageManager pm, PackageInfo pi) {
		updatePackage(pm, pi);
	}

	/**
	 * Takes name, flags, paths and install time from the package manager's record.
	 */
	public void updatePackage(PackageManager pm, PackageInfo pi) {
		mAppInfo = pi.applicationInfo;
		mPackage = pi.packageName;
		mName = mAppInfo.loadLabel(pm).toString();
		mFlags = mAppInfo.flags;
		isCoreApp = pi.coreApp;
		mSourceDir = mAppInfo.sourceDir;
		mDataDir = mAppInfo.dataDir;
		mInstallTime = pi.firstInstallTime;
		iconUri = mAppInfo.icon == 0 ? null
				: Uri.parse("android.resource://" + mPackage + "/" + mAppInfo.icon);
		// The source path may have changed, so both size caches are dropped.
		resetAppSize();
	}

	/**
	 * Sets or clears STATE_FREEZE from the package manager's enabled setting.
	 */
	public void updateState(PackageManager pm) {
		// isEnabled answers from the current FREEZE bit when the query fails, so in that case the
		// state stays as it was.
		if (isEnabled(pm)) {
			removeState(STATE_FREEZE);
		} else {
			addState(STATE_FREEZE);
		}
	}

	/**
	 * Reads the package and its enabled state again; a package that is gone leaves the App as it
	 * was.
	 */
	public void updatePackage(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// When getPackageInfo throws, updateState is skipped as well, so the frozen bit is
			// kept too.
			updatePackage(pm, pm.getPackageInfo(mPackage, 0));
			updateState(pm);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Opens the system uninstaller. An active device administrator cannot be uninstalled: on the
	 * user's request (ask) its settings page opens instead and the uninstall waits; on the return
	 * (ask false) the uninstaller opens once the app is no longer an administrator, and the wait
	 * ends either way.
	 */
	public void showUninstall(Context context, boolean ask) {
		// For example, ask true on an active administrator opens the admin page and sets
		// isPendingUninstall. A later call with ask false, while the app is still an
		// administrator, clears the flag and opens nothing.
		if (PackageUtil.isDeviceAdminEnabled(context, mPackage)) {
			isPendingUninstall = ask;
			if (ask) {
				PackageUtil.showDeviceAdmin(context, this);
			}
			return;
		}
		isPendingUninstall = false;
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + mPackage)));
	}

	public String getPackage() {
		return mPackage;
	}

	public void setPackage(String pkg) {
		mPackage = pkg;
	}

	public String getName() {
		return mName;
	}

	public Bitmap getIcon() {
		return mIcon;
	}

	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}

	/**
	 * ApplicationInfo flags (FLAG_SYSTEM, FLAG_EXTERNAL_STORAGE, ...).
	 */
	public int getFlags() {
		return mFlags;
	}

	public void setFlags(int flags) {
		mFlags = flags;
	}

	public String getSourceDir() {
		return mSourceDir;
	}

	public void setSourceDir(String sourceDir) {
		mSourceDir = sourceDir;
		// A new path drops the byte count, but the formatted text in mSize is kept.
		mSizeBytes = -1;
	}

	public String getDataDir() {
		return mDataDir;
	}

	public void setDataDir(String dataDir) {
		mDataDir = dataDir;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public void addState(int state) {
		// OR sets the bits: state 1 plus STATE_FREEZE gives 3.
		mState |= state;
	}

	public void removeState(int state) {
		// Clears only the given bits: 3 minus STATE_FREEZE gives 1.
		mState &= ~state;
	}

	public long getBackupDate() {
		return mBackupDate;
	}

	public void setBackupDate(long date) {
		mBackupDate = date;
	}

	/**
	 * First install time in ms; 0 when unknown (an app read from the database).
	 */
	public long getInstallTime() {
		return mInstallTime;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public boolean isFrozen() {
		return (mState & STATE_FREEZE) != 0;
	}

	public boolean isBackup() {
		return (mState & STATE_BACKUP) != 0;
	}

	public boolean isDelete() {
		return (mState & STATE_DELETE) != 0;
	}

	public boolean isSystemApp() {
		return (mFlags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * A system app that was updated by a user install.
	 */
	public boolean isUpgradeApp() {
		return (mFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
	}

	/**
	 * False when the package manager has the app disabled; the app's own frozen state is used when
	 * the package is unknown.
	 */
	public boolean isEnabled(PackageManager pm) {
		try {
			// Only the two disabled settings count as off; the default, enabled and
			// disabled-until-used settings all count as enabled.
			int setting = pm.getApplicationEnabledSetting(mPackage);
			return setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					&& setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
		} catch (Throwable e) {
			return !isFrozen();
		}
	}

	/**
	 * The package manager's record as read when the app was loaded; null for an app read from the
	 * database.
	 */
	public ApplicationInfo getAppInfo() {
		return mAppInfo;
	}

	/**
	 * The formatted size; without one, the length of the APK file at the source path.
	 */
	public String getSize(Context context) {
		if (mSize == null) {
			// Formatted once from getSizeBytes and cached, so a later change to the byte count
			// does not show until resetAppSize is called.
			mSize = Formatter.formatFileSize(context, getSizeBytes());
		}
		return mSize;
	}

	public void setSize(String size) {
		mSize = size;
	}

	/**
	 * The length of the APK file at the source path (0 when there is none), read once.
	 */
	public long getSizeBytes() {
		if (mSizeBytes < 0) {
			// File.length gives 0 for a missing file, so an APK that is gone reads as 0, and 0 is
			// cached.
			mSizeBytes = mSourceDir == null ? 0 : new File(mSourceDir).length();
		}
		return mSizeBytes;
	}

	/**
	 * Forgets the size, so that it is read again from the APK file.
	 */
	public void resetAppSize() {
		mSize = null;
		mSizeBytes = -1;
	}

	/**
	 * The live list of backup file paths.
	 */
	public ArrayList<String> getBackupPaths() {
		return mBackupPaths;
	}

	public void setBackupPaths(ArrayList<String> paths) {
		// The given list is kept as it is, so later changes the caller makes to it show here.
		mBackupPaths = paths == null ? new ArrayList<String>() : paths;
	}

	public void addBackupPath(String path) {
		// A duplicate path is skipped, but the backup bit is set either way.
		if (!mBackupPaths.contains(path)) {
			mBackupPaths.add(path);
		}
		addState(STATE_BACKUP);
	}

	public void removeBackupPath(String path) {
		mBackupPaths.remove(path);
		// The bit is cleared only when no path and no item remain.
		updateBackupState();
	}

	/**
	 * The live list of backup APK files.
	 */
	public ArrayList<FileItem> getBackupItems() {
		return mBackupItems;
	}

	public void addBackupItem(FileItem item) {
		if (!mBackupItems.contains(item)) {
			mBackupItems.add(item);
		}
		addState(STATE_BACKUP);
	}

	public void removeBackupItem(FileItem item) {
		mBackupItems.remove(item);
		// Shares the same rule: the bit goes only when both lists are empty.
		updateBackupState();
	}

	private void updateBackupState() {
		if (mBackupPaths.isEmpty() && mBackupItems.isEmpty()) {
			removeState(STATE_BACKUP);
		}
	}

	/**
	 * True when the package is no longer installed and no backup of it is left.
	 */
	public boolean shouldBeRemove(Context context) {
		try {
			context.getPackageManager().getPackageInfo(mPackage, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			// An installed package is always kept; one that is gone is kept only while a backup
			// path or item remains.
			return mBackupPaths.isEmpty() && mBackupItems.isEmpty();
		}
	}

	/**
	 * Opens the system uninstaller for this package.
	 */
	public void showUninstall(Activity activity) {
		// Unlike showUninstall(Context, boolean), this skips the device-administrator check and
		// the pending flag.
		activity.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + mPackage)));
	}

	/**
	 * Opens the system's App-info screen for this package.
	 */
	public void showAppDetail(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + mPackage)));
	}

	/**
	 * The name, which the list filters match against.
	 */
	@Override
	public String toString() {
		// Null when the name is null; ArrayAdapter's filter then never matches the app while a
		// text is set.
		return mName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of the writes must match the Parcel constructor exactly; backup items and the
		// public fields are not written.
		dest.writeString(mName);
		dest.writeString(mPackage);
		dest.writeInt(mFlags);
		dest.writeParcelable(mIcon, flags);
		dest.writeString(mSourceDir);
		dest.writeString(mDataDir);
		dest.writeString(mSize);
		dest.writeInt(mState);
		dest.writeLong(mBackupDate);
		dest.writeLong(mInstallTime);
		dest.writeInt(mChecked ? 1 : 0);
		dest.writeParcelable(mAppInfo, flags);
		dest.writeStringList(mBackupPaths);
	}

	private App(Parcel in) {
		mName = in.readString();
		mPackage = in.readString();
		mFlags = in.readInt();
		// Unparcelling the icon needs Bitmap's class loader.
		mIcon = in.readParcelable(Bitmap.class.getClassLoader());
		mSourceDir = in.readString();
		mDataDir = in.readString();
		mSize = in.readString();
		mState = in.readInt();
		mBackupDate = in.readLong();
		mInstallTime = in.readLong();
		mChecked = in.readInt() != 0;
		mAppInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
		// Reads into the list made by the field initializer, which runs before this constructor
		// body.
		in.readStringList(mBackupPaths);
	}

	public static final Parcelable.Creator<App> CREATOR = new Parcelable.Creator<App>() {
		public App createFromParcel(Parcel in) {
			return new App(in);
		}

		public App[] newArray(int size) {
			return new App[size];
		}
	};
}
