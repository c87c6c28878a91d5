/*
 * Shows one installed package's details and runs root-based actions on it: APK backup, restore,
 * freeze and defrost, uninstall, data reset and conversion between system and user app. onCreate
 * reads the package from the "extra_pkg" extra, looks up its App through AppMan and syncs the
 * freeze state; each onResume refreshes the App, binds the views and enables buttons according to
 * root access. Clicks go through onClick to dialogs that start an AppTask with an id;
 * doInBackground picks the worker, which leaves a message id in limitId, and onPostExecute shows
 * it, sets RESULT_OK with "extra_pkg" and may finish. A static mWorking flag guarded by lock
 * blocks the back button while a task runs, and AppMan listener callbacks refresh the backup list.
 */
package com.mivavan.ru;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrolia.ru.ui.AppMan;
import com.belrolia.ru.ui.RebootDialogFragment;
import com.mivavan.about.Intents;
import com.mivavan.common.recommedapps.IntentUtil;
import com.mivavan.ru.appwatcher.AppUtil;
import com.mivavan.ru.appwatcher.WatcherService;
import com.mivavan.ru.fragment.ConvertDialogFragment;
import com.mivavan.ru.util.ItemDividerDecoration;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.util.PicassoUtil;
import com.belrolia.pro.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.service.BackupService;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.SecureTableUtil;
import org.dalritro.rootapps.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * Registered as AppMan's APK listener from onCreate until onDestroy, and acts as the single click
 * listener for every action button and every backup row.
 */
public class AppDetail extends BaseActivity implements View.OnClickListener,
		AppMan.OnApkLoaderListener {
	/**
	 * Cached in init and used for the enabled-state and launch-intent checks that decide freeze
	 * and launch behaviour.
	 */
	private PackageManager mPm;
	/**
	 * Created in init with this activity; the tasks use the boolean results of its cp, rm, enable,
	 * disable, rmdir and deleteFileOnSDCard calls as success flags.
	 */
	CmdUtil mSysHelper;

	/**
	 * Static, so the lock and both flags are shared by every instance of this activity.
	 */
	private static Object lock = new Object();
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while true, onBackPressed swallows the
	 * back key.
	 */
	private static boolean mWorking;
	/**
	 * Limits the "processing" toast to one per running task; cleared with mWorking.
	 */
	private static boolean mToasted;

	/**
	 * Hands a backup file between the UI thread and AppTask: set by processDeleteBackupFile before
	 * a delete task, or by saveBackupSuccessState during a backup, then read in onPostExecute.
	 */
	private FileItem mTempFile;

	// Backup information
	private String mBackupName;
	private AppMan mAm;
	/**
	 * Package name from the "extra_pkg" extra; put back into every result intent so the caller
	 * knows which app changed.
	 */
	private String mPkg;

	// The user's ADB_ENABLED value, read once; -1 until then.
	protected int mAdbEnable = -1;

	private ImageView iconView;
	// first block, show icon, title, version and type (system/user)
	private TextView titleView;
	private TextView versionView;
	private TextView mAppTypeView;

	// second block, show source, pkg and list of backup files
	private TextView mSourceView;
	private TextView mPkgView;
	private FileAdapter mAdapter;
	private RecyclerView recyclerView;
	private TextView mTextBackupFiles;

	// third block, show some buttons to backup, uninstall, launch app
	private TextView mRoot;
	private TextView mLimit;

	private Button mGrantRoot;
	private Button mBackupAPK;
	private Button mUninstall;
	private Button mFreeze;
	private Button mReset;
	private Button mDataDir;
	private Button mAppDir;
	private Button mLaunch;
	private Button mConvert;
	/**
	 * Null when AppMan has no App for mPkg; bindItem and the task workers test for that case.
	 */
	private App mItem = null;

	/**
	 * Set by bindItem and requestRoot; setCommandEnable uses it to gate the root-only buttons.
	 */
	private boolean mIsAccessGiven;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: mAm must exist before init looks up the App, and initView must find
		// the views before onResume binds them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail_pro);
		mAm = AppMan.get(getApplicationContext());
		// init may call finish when the package lookup throws; finish only schedules closing, so
		// the rest of onCreate still runs.
		init();
		mAm.addApkLoadListener(this);
		initView();
		addAdBanner();
	}

	/**
	 * Resolves mPkg to an App and derives the backup file name, for example "com.example" with
	 * versionName "1.2" gives "com.example_1.2.apk".
	 */
	private void init() {
		mSysHelper = new CmdUtil(this);
		mPm = getPackageManager();
		WatcherService.startWatcherSerice(this);
		Intent it = getIntent();
		mPkg = it.getStringExtra("extra_pkg");
		mItem = mAm.getApp(mPkg);
		mBackupName = mPkg;

		try {
			PackageInfo pi = mPm.getPackageInfo(mBackupName,
					AppMan.PACKAGE_FLAGS);
			mBackupName = mBackupName + "_" + pi.versionName + ".apk"; 
		} catch (Throwable e) {
			// Fallback when package info can't be read: the current millis are appended with no
			// extension, e.g. "com.example" becomes "com.example123456".
			mBackupName = mBackupName + System.currentTimeMillis();
		}

		// Compares PackageManager's enabled setting with mItem.isEnabled(mPm); when they disagree,
		// RESULT_OK with the package is set so the caller can refresh, and STATE_FREEZE is then
		// made to match PackageManager.
		try {
			int enable = mPm.getApplicationEnabledSetting(mItem.getPackage());
			if (enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					|| enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
				if(mItem.isEnabled(mPm)){
					Intent intent = new Intent();
					intent.putExtra("extra_pkg", mItem.getPackage());
					setMyResult(RESULT_OK, intent);
				}
				mItem.addState(App.STATE_FREEZE);
			} else {
				if(!mItem.isEnabled(mPm)){
					Intent intent = new Intent();
					intent.putExtra("extra_pkg", mItem.getPackage());
					setMyResult(RESULT_OK, intent);
				}
				mItem.removeState(App.STATE_FREEZE);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.app_does_not_exists, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initView() {
		setupToolbar(true);
		setTitle("");
		setSupportProgressBarIndeterminateVisibility(false);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));

		recyclerView.addItemDecoration(new ItemDividerDecoration(this, LinearLayout.VERTICAL));
		iconView = (ImageView) findViewById(R.id.icon);

		titleView = (TextView) findViewById(R.id.title);
		versionView = (TextView) findViewById(R.id.version);
		TextView versionTitleView = (TextView) findViewById(R.id.version_title);
		// Appends a colon to the label text taken from the layout.
		versionTitleView.setText(versionTitleView.getText() + ":");
		mAppTypeView = (TextView) findViewById(R.id.app_type);
		mSourceView = (TextView) findViewById(R.id.source);
		mPkgView = (TextView) findViewById(R.id.pkg);
		mRoot = (TextView) findViewById(R.id.root);
		mLimit = (TextView) findViewById(R.id.msg);
		mGrantRoot = (Button) findViewById(R.id.btn_grant_root);
		mBackupAPK = (Button) findViewById(R.id.btn_backup_apk);
		mFreeze = (Button) findViewById(R.id.btn_freeze);
		mReset = (Button) findViewById(R.id.btn_reset);
		mUninstall = (Button) findViewById(R.id.btn_uninstall);
		mDataDir = (Button) findViewById(R.id.btn_data_dir);
		mAppDir = (Button) findViewById(R.id.btn_app_dir);
		mLaunch = (Button) findViewById(R.id.btn_launch);
		mConvert = (Button) findViewById(R.id.btn_convert);
		mTextBackupFiles = (TextView) findViewById(R.id.text_backup_files);

		// All nine buttons share onClick, which dispatches on the view id.
		mGrantRoot.setOnClickListener(this);
		mBackupAPK.setOnClickListener(this);
		mUninstall.setOnClickListener(this);
		mFreeze.setOnClickListener(this);
		mReset.setOnClickListener(this);
		mDataDir.setOnClickListener(this);
		mAppDir.setOnClickListener(this);
		mLaunch.setOnClickListener(this);
		mConvert.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing and rebinding on every resume picks up changes made while the user was on
		// another screen, such as the system settings or an uninstall dialog.
		updateItem();
		bindItem();

		// Reopens the uninstall flow for an App that is still marked as pending uninstall.
		if (mItem.isPendingUninstall) {
			mItem.showUninstall(AppDetail.this, false);
		}
	}

	/**
	 * Writes back the ADB_ENABLED value that bindItem saved before forcing it on, if it did.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdbEnable >= 0)
			new SecureTableUtil(this)
					.writeADBDebuggingState(mAdbEnable);
		mAm.removeApkLoadListener(this);
	}

	private void bindItem() {
		// no app to show
		if (mItem == null) {
			mLimit.setText(R.string.app_not_found);
			mBackupAPK.setEnabled(false);
			mUninstall.setEnabled(false);
			return;
		}

		// bind item
		if (mItem.cachedIcon != null) {
			iconView.setImageDrawable(mItem.cachedIcon);
		} else {
			PicassoUtil.load(iconView, mItem.iconUri);
		}
		String title = mItem.getName();
		// An empty label falls back to the package name.
		if (TextUtils.isEmpty(title)) {
			title = mItem.getPackage();
		}
		titleView.setText(title);

		mSourceView.setText(getSourceDir());

		mPkgView.setText(mPkg);
		// FileAdapter keeps the list it is handed and reads it on every bind, so list changes
		// followed by notifyDataSetChanged show up without a new adapter.
		mAdapter = new FileAdapter(this, mItem.getBackupItems());
		recyclerView.setAdapter(mAdapter);

		// Only the empty case is set here; otherwise the text stays as it comes from the layout.
		if (mItem.getBackupItems().size() == 0) {
			mTextBackupFiles.setText(R.string.no_backup_file_found);
		}

		// get package info
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					mItem.getPackage(), AppMan.PACKAGE_FLAGS);
			// For example versionName "1.2" and versionCode 12 display as "1.2 (12)"; if the
			// lookup throws, the field keeps its previous text.
			String version = pi.versionName + " (" + pi.versionCode + ")";
			versionView.setText(version);
		} catch (Throwable e) {
			// ko lam gi
		}

		// The result of RootTools.isAccessGiven() decides root mode for the whole screen. The ADB setting is saved
		// into mAdbEnable at the first resume and forced on only when the "/system/" "rw" call returns
		// true. On false, the command buttons are disabled instead.
		mIsAccessGiven = RootTools.isAccessGiven();
		if (mIsAccessGiven) {
			mRoot.setText(R.string.grant_root_access);
			mLimit.setText(mItem.isSystemApp() ? R.string.sysapp_warning
					: R.string._null);
			setCommandEnable(true);
			boolean remounted = RootTools
					.remount("/system/", "rw");
			if (remounted) {
				try {
					// Read only while mAdbEnable is negative, so later resumes keep the value the
					// user had before this screen changed it.
					if (mAdbEnable < 0)
						mAdbEnable = Settings.Secure.getInt(getContentResolver(),
								Settings.Secure.ADB_ENABLED);
					new SecureTableUtil(
							this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
					// Shown when the saved value differs from ADB_ENABLE, meaning the setting was
					// just turned on here.
					if (SecureTableUtil.ADB_ENABLE != mAdbEnable) {
						mLimit.setText(R.string.adb_debugging_disable);
					}
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}
			}
			// A failed remount overrides the texts set just above and disables the command buttons
			// even though root was granted.
			if (!remounted) {
				mRoot.setText(R.string.cannot_grant_rw);
				mLimit.setText("");
				setCommandEnable(false);
			}

		} else {
			mRoot.setText(R.string.cannot_grant_root_access);
			mLimit.setText(R.string._null);
			setCommandEnable(false);
		}

		// Core system apps get a red label, other system apps a plain one, and user apps hide the
		// label.
		if (mItem.isSystemApp()) {
			if (mItem.isCoreApp) {
				mAppTypeView.setText(R.string.system_app_core);
				mAppTypeView.setTextColor(Color.RED);
			} else {
				mAppTypeView.setText(R.string.system_app_normal);
			}
		} else {
			mAppTypeView.setVisibility(View.GONE);
		}

	}

	/**
	 * The file goes through mTempFile because the delete task reads that field rather than its
	 * params.
	 */
	protected void processDeleteBackupFile(FileItem item) {
		mTempFile = item;
		new AppTask(AppTask.DELETE_BACKUP_FILE_TASK).executeParalel();
	}

	/**
	 * Builds with ads require a licence check before restoring and otherwise show the pro dialog;
	 * builds without ads restore directly.
	 */
	protected void processRestoreBackupFile(String backup) {
		if (AdUtil.hasAd()) {
			if (Util.checkLicence(this)) {
				new AppTask(AppTask.RESTORE_TASK).executeParalel(backup);
			} else {
				DialogUtil.createGoProDialog(this, getString(R.string.pro_package))
						.show();
			}
		} else {
			new AppTask(AppTask.RESTORE_TASK).executeParalel(backup);
		}

	}

	/**
	 * Hands the backup APK to the installer intent helper without root.
	 */
	private void processInstallBackupFile(String backup) {
		File file = new File(backup);
		org.dalritro.rootapps.utils.Intents.startInstallIntent(this, file);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from uninstallUpdates; if the app is now gone, the screen closes.
		if (requestCode == 1) {
			if (verifyOnDeleted()) {
				maybeFinish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showRebootDialog() {
		RebootDialogFragment.showRebootDialog(getSupportFragmentManager());
	}

	/**
	 * Backup, launch and freeze need only an app; data dir, app dir and reset need root and
	 * enable; convert needs root alone. Uninstall follows enable with root, but without root it is
	 * allowed only for user apps; e.g. root false, enable true gives enabled for a user app and
	 * disabled for a system app. The non-short-circuit & gives the same truth values as &&.
	 */
	private void setCommandEnable(boolean enable) {
		boolean hasItem = mItem != null;
		boolean isFreeze = !mItem.isEnabled(mPm);
		mConvert.setText(mItem.isSystemApp() ? R.string.convert_to_user_app : R.string.convert_to_system_app);
		mFreeze.setText(isFreeze ? R.string.defrost : R.string.freeze);
		mFreeze.setTextColor(isFreeze ? Color.GREEN : Color.RED);
		mBackupAPK.setEnabled(hasItem);
		mDataDir.setEnabled(mIsAccessGiven & enable & hasItem);
		mAppDir.setEnabled(mIsAccessGiven & enable & hasItem);
		mReset.setEnabled(mIsAccessGiven & enable & hasItem);
		mConvert.setEnabled(mIsAccessGiven & hasItem);
		mLaunch.setEnabled(hasItem);
		mUninstall.setEnabled(mIsAccessGiven ? enable & hasItem : enable
				& !mItem.isSystemApp() & hasItem);
		mFreeze.setEnabled(hasItem);
		// A frozen app keeps launch enabled with the launch_hide text, since onLaunch can defrost
		// it; an enabled app can launch only when PackageManager returns a launch intent.
		if (isFreeze) {
			mLaunch.setText(R.string.launch_hide);
		} else {
			mLaunch.setText(R.string.launch);
			try {
				Intent intent = mPm.getLaunchIntentForPackage(mItem.getPackage());
				mLaunch.setEnabled(intent == null ? false : true);
			} catch (Throwable e) {
				mLaunch.setEnabled(false);
			}
		}

		// The grant-root button is offered only while root access is missing.
		mGrantRoot.setVisibility(mIsAccessGiven ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns the APK path from the app's ApplicationInfo, or an empty string when there is no
	 * app; onDeleteApk treats empty as a failure.
	 */
	private String getSourceDir() {

		if (mItem != null) {
			return mItem.getAppInfo().sourceDir;
		}
		if (mItem != null) {
			return mItem.getSourceDir();
		}
		
		return "";
	}

	/**
	 * One task class serves every background action: mId chooses the worker in doInBackground and
	 * the branch in onPostExecute. Workers write limitId and rootId on the background thread, and
	 * onPostExecute reads them after the work completes.
	 */
	class AppTask extends AsyncTaskCompat<String, Boolean, Boolean> {
		public static final int REQUEST_ROOT_TASK = 0;
		public static final int BACKUP_TASK = 2;
		public static final int RESTORE_TASK = 3;
		public static final int DELETE_BACKUP_FILE_TASK = 4;
		public static final int UNINSTALL_TASK = 5;
		public static final int FREEZE_TASK = 6;
		public static final int RESET_TASK = 7;
		public static final int CONVERT_TASK = 8;
		/**
		 * Message ids shown after the task; they stay R.string._null when a worker doesn't set
		 * them.
		 */
		int limitId = R.string._null;
		int rootId = R.string._null;
		private int mId;
		/**
		 * Default preferences holding the Util.COUNTER_KEY counter, which is incremented after a
		 * successful restore or defrost.
		 */
		private SharedPreferences mSP;

		public AppTask(int id) {
			super();
			mId = id;
			mSP = PreferenceManager.getDefaultSharedPreferences(AppDetail.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Re-enables the commands turned off in onPreExecute before the per-task branch
			// adjusts them.
			setCommandEnable(true);
			setProgressBarIndeterminateVisibility(false);
			switch (mId) {
			case REQUEST_ROOT_TASK:
				mRoot.setText(rootId);
				// Runs after the setCommandEnable(true) above, so a failed root request disables
				// the commands again.
				setCommandEnable(result);
				mLimit.setText(limitId);
				
				if (result) {
					mGrantRoot.setVisibility(View.GONE);
				}
				
				break;
			case BACKUP_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				if (result) {
					Intent intent = new Intent();
					intent.putExtra("extra_pkg", mPkg);
					if (AppDetail.this != null) {
						setResult(RESULT_OK, intent);
					}
					mAdapter.notifyDataSetChanged();
					// add new file to manager
					mAm.addApkFile(mTempFile);
					mTextBackupFiles.setText(R.string.backup_files);
				}
				// If the app no longer exists, the result message is toasted and the screen
				// closes.
				if (verifyOnDeleted()) {
					DialogUtil.showToast(getApplicationContext(), limitId);
					maybeFinish();
				}
				break;
			case RESTORE_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				if (result) {
					Intent intent = new Intent();
					intent.putExtra("extra_pkg", mPkg);
					if (AppDetail.this != null) {
						setResult(RESULT_OK, intent);
					}
					DialogUtil.showToast(getApplicationContext(), limitId);
					maybeFinish();
					break;
				}
				// a failed restore falls through
			case DELETE_BACKUP_FILE_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				verifyOnDeleted();
				if (result) {
					Intent intent = new Intent();
					intent.putExtra("extra_pkg", mPkg);
					AppDetail.this.setResult(RESULT_OK, intent);
					DialogUtil.showToast(getApplicationContext(), limitId);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(mTempFile.getFile())));
					mAm.removeApkFile(mTempFile);
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				if (mItem.shouldBeRemove(getApplicationContext())) {
					maybeFinish();
				}
				break;
			// Always ends by finishing the screen; the reboot dialog is shown first when the
			// uninstall succeeded.
			case UNINSTALL_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				verifyOnDeleted();
				
				mLimit.setText(limitId);
				DialogUtil.showToast(getApplicationContext(), limitId);
				if (result) {
					showRebootDialog();
				}
				maybeFinish();
				break;
			case FREEZE_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				if (result) {
					Intent intent = new Intent();
					intent.putExtra("extra_pkg", mPkg);
					AppDetail.this.setResult(RESULT_OK, intent);
					if (verifyOnDeleted()) {
						maybeFinish();
					}
					mLimit.setText(limitId);
					DialogUtil.showToast(getApplicationContext(), limitId);
				}
				break;
			// The task result isn't used here; only the current limitId message is shown.
			case RESET_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				DialogUtil.showToast(getApplicationContext(), limitId);
				break;
			case CONVERT_TASK:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				DialogUtil.showToast(getApplicationContext(), limitId);
				// A successful conversion only takes effect after a reboot, so the reboot dialog
				// is offered.
				if (result) {
					showRebootDialog();
				}
				break;
			}
			
			// Every task ends by refreshing the list and setting RESULT_OK with the package,
			// whatever branch ran above.
			mAdapter.notifyDataSetChanged();
			if (AppDetail.this != null) {
				Intent intent = new Intent();
				intent.putExtra("extra_pkg", mPkg);
				AppDetail.this.setResult(RESULT_OK, intent);
			}

			// Cleared last so the back key stays blocked until the result has been shown.
			actionCompleted();
		}

		/**
		 * Only RESTORE_TASK reads params[0], so it must be started with the backup path. The other
		 * ids are started with no arguments, and an unknown id returns null.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			switch (mId) {
			case REQUEST_ROOT_TASK:
				return requestRoot();
			case BACKUP_TASK:
				return onBackupApk();
			case RESTORE_TASK:
				return onRestore(params[0]);
			case DELETE_BACKUP_FILE_TASK:
				return onDeleteBackupFile(mTempFile);
			case UNINSTALL_TASK:
				return onDeleteApk();
			case FREEZE_TASK:
				return onFreeze();
			case RESET_TASK:
				return onReset();
			case CONVERT_TASK:
				return onConVert();
			}

			return null;
		}

		/**
		 * Checks run in order: app present, updated system app, root, then the direction chosen by
		 * the system flag. An updated system app only starts the uninstall-updates intent and
		 * reports false.
		 */
		private boolean onConVert() {
			if (mItem == null) {
				limitId = R.string.app_error;
				return false;
			}

			if (mItem.isUpgradeApp()) {
				uninstallUpdates();// convert to user app
				return false;
			}

			if (!RootTools.isAccessGiven()) {
				limitId = R.string.su_error;
				return false;
			}

			if (mItem.isSystemApp()) {
				// convert to user app
				return convertToUserApp(mItem);
			} else {
				// convert to system app
				return convertToSystemApp(mItem);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, disabling the buttons, showing the
			// spinner and setting the working flag.
			super.onPreExecute();
			setCommandEnable(false);
			setProgressBarIndeterminateVisibility(true);
			waitToActionCompleted();
		}

		/**
		 * Asks RootTools again and sets the texts that onPostExecute applies; this also updates
		 * mIsAccessGiven for setCommandEnable.
		 */
		private boolean requestRoot() {
			mIsAccessGiven = RootTools.isAccessGiven();
			if (mIsAccessGiven) {
				rootId = R.string.grant_root_access;
				limitId = R.string.sysapp_warning;
				return true;
			}

			rootId = R.string.cannot_grant_root_access;
			limitId = R.string._null;
			return false;
		}

		/**
		 * For a system app, the backup is copied over the current APK path through mSysHelper; on
		 * success the counter is bumped and STATE_DELETE cleared. A user app, or a copy that
		 * returns false, goes to the package installer and reports false with limitId unchanged.
		 * Any throwable ends in the unknown-error message.
		 */
		private boolean onRestore(String backup) {
			File src = new File(backup);
			if (!src.isFile()) {
				limitId = R.string.apk_not_found;
				return false;
			}

			if (mItem == null) {
				limitId = R.string.app_error;
				return false;
			}
			if (!RootTools.isAccessGiven()) {
				limitId = R.string.su_error;
				return false;
			}

			try {
				if (mItem != null && mItem.isSystemApp()) {
					if (mSysHelper.cp(backup, mItem.getSourceDir())) {
						int counter = mSP.getInt(Util.COUNTER_KEY, 0);
						mSP.edit().putInt(Util.COUNTER_KEY, counter + 1).commit();
						limitId = R.string.app_restore_succcess;
						
						mItem.removeState(App.STATE_DELETE);
						return true;
					}
				}

				org.dalritro.rootapps.utils.Intents.startInstallIntent(AppDetail.this, src);
				return false;
			} catch (java.lang.Throwable e) {

			}

			limitId = R.string.app_restore_unknow_error;
			return false;
		}

		/**
		 * Success needs both the helper's result and the file no longer existing. Example: the
		 * helper returns true but the file is still there, so the result is false with the
		 * delete-error message. If the helper returns false but the file is gone, the item is
		 * still removed from the list and the result is false.
		 */
		private Boolean onDeleteBackupFile(FileItem item) {
			if (item == null) {
				return false;
			}

			boolean delete = mSysHelper.deleteFileOnSDCard(item.getFile());
			if (delete && mItem != null) {
				limitId = R.string.backup_file_deleted;
				mItem.removeBackupItem(item);
			} else {
				limitId = R.string.apk_backup_delete_error;
			}

			if (item.getFile().isFile()) {
				delete = false;
				limitId = R.string.apk_backup_delete_error;
			} else {
				if (mItem != null) {
					mItem.removeBackupItem(item);
				}
			}

			return delete;
		}

		/**
		 * The direction follows the current state: a frozen app is enabled, any other app
		 * disabled. After each helper call the method waits 2.5 s and re-reads PackageManager's
		 * setting; e.g. disable returns true but the setting is still ENABLED, so the result is
		 * false.
		 */
		private boolean onFreeze() {
			boolean freeze = false;
			boolean isFreeze = !mItem.isEnabled(mPm);
			if (mItem == null) {
				limitId = R.string.app_error;
				return false;
			}

			if (!RootTools.isAccessGiven()) {
				limitId = R.string.su_error;
				return false;
			}

			// defrost
			if (isFreeze) {
				try {
					freeze = mSysHelper.enable(mItem.getPackage());
					try {
						Thread.sleep(2500);
					} catch (java.lang.Throwable throwable) {
					}

					int p = getPackageManager().getApplicationEnabledSetting(
							mItem.getPackage());
					if (p != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
							&& p != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
						freeze = false;
					}
				} catch (java.lang.Throwable e) {
					e.printStackTrace();
					freeze = false;
				}

				if (freeze) {
					int counter = mSP.getInt(Util.COUNTER_KEY, 0);
					mSP.edit().putInt(Util.COUNTER_KEY, counter + 1).commit();

					limitId = R.string.app_defrosted;
					mItem.removeState(App.STATE_FREEZE);
					return true;
				}
			} else {
				// freeze
				try {
					freeze = mSysHelper.disable(mItem.getPackage());
					try {
						Thread.sleep(2500);
					} catch (java.lang.Throwable throwable) {
					}

					int p = getPackageManager().getApplicationEnabledSetting(
							mItem.getPackage());
					if (p != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
							&& p != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						freeze = false;
					}
				} catch (java.lang.Throwable e) {
					freeze = false;
				}
				if (freeze) {
					limitId = R.string.app_frozen;
					mItem.addState(App.STATE_FREEZE);
					return true;
				}
			}
			// On failure, the system app-details screen is opened so the user can act there, and
			// the unknown-error message is reported.
			onAppDetail();
			
			limitId = R.string.app_uninstalled_unknow_error;
			return false;
		}

		/**
		 * An empty source path returns false with limitId unchanged. With root, the APK is removed
		 * through rm and pmUninstall runs whatever rm returned; success needs rm to return true
		 * and the file to be gone afterwards.
		 */
		private boolean onDeleteApk() {
			String dest = getSourceDir();
			if (TextUtils.isEmpty(dest)) {
				return false;
			}

			File file = new File(dest);
			if (!file.isFile()) {
				limitId = R.string.apk_not_found;
				return false;
			}
			boolean delete = false;
			if (RootTools.isAccessGiven()) {
				delete = mSysHelper.rm(dest);
				mSysHelper.pmUninstall(mItem.getPackage());
				if (!delete) {
					limitId = R.string.app_uninstalled_unknow_error;
				} else {
					limitId = R.string.app_uninstalled;
					delete = true;
				}
			} else {
				delete = false;
				limitId = R.string.su_error;
			}

			if (new File(dest).isFile())

			{
				delete = false;
				limitId = R.string.app_uninstalled_unknow_error;
			}

			return delete;
		}

		/**
		 * Kills background processes, then clearData runs from the ordered broadcast's result
		 * receiver; clearData also runs directly if forceStopPackage throws. Always returns true;
		 * the outcome is carried only by limitId.
		 */
		private boolean onReset() {
			try {
				forceStopPackage(mPkg);
			} catch (Throwable e) {
				e.printStackTrace();
				clearData();
			}
			return true;
		}

		protected void clearData() {
			boolean clear;
			try {
				clear = mSysHelper.rmdir(mItem.getAppInfo().dataDir + "/*");
			} catch (Throwable e) {
				e.printStackTrace();
				clear = false;
			}

			limitId = clear ? R.string.reset_sucessful
					: R.string.reset_error;

		}

		/**
		 * Sends QUERY_PACKAGE_RESTART with the package URI, a one-element package array and the
		 * uid. mCheckKillProcessesReceiver is the result receiver of the ordered broadcast, so it
		 * runs after all other receivers have seen it.
		 */
		private void checkForceStop() {
			Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART",
					Uri.fromParts("package", mPkg, null));
			intent.putExtra("android.intent.extra.PACKAGES", new String[] { mPkg });
			intent.putExtra(Intent.EXTRA_UID, mItem.getAppInfo().uid);
			sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver,
					null, 0, null, null);
		}

		private void forceStopPackage(String pkg) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(pkg);
			checkForceStop();
		}

		private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Runs once the ordered broadcast completes and clears the app data.
				clearData();
			}
		};

		/**
		 * Checks run in this order: source APK exists, app is present, backup folder resolves, and
		 * the folder is a writable directory. A plain copy is tried first; a copy through
		 * mSysHelper is tried only when that fails and the RootTools.isAccessGiven() check passes.
		 */
		private boolean onBackupApk() {
			File src = new File(getSourceDir());
			if (!src.isFile()) {
				limitId = R.string.apk_not_found;
				return false;
			}

			if (mItem == null) {
				limitId = R.string.app_error;
				return false;
			}
			// first try to back up with normal mode
			boolean success = false;
			String folder = Util.getBackupFolder("backup");
			if (TextUtils.isEmpty(folder)) {
				limitId = R.string.cannot_locate_sdcard;
				return false;
			}

			File exCard = new File(folder);
			if (!exCard.isDirectory() || !exCard.canWrite()) {
				limitId = R.string.cannot_grant_rw;
				return false;
			}

			String dst = folder + File.separator + mBackupName;
			success = BackupService.copyFile(getSourceDir(), dst);
			if (success) {
				saveBackupSuccessState(dst);
			} else {
				if (!RootTools.isAccessGiven()) {
					limitId = R.string.su_error;
					return success;
				}

				// normal copy failed, try again with root permission
				boolean copied;
				try {
					copied = mSysHelper.cp(getSourceDir(), dst);
				} catch (Throwable e) {
					e.printStackTrace();
					copied = false;
				}

				if (copied) {
					saveBackupSuccessState(dst);
					success = true;
				} else {
					limitId = R.string.app_backup_unknow_error;
				}
			}

			return success;
		}

		/**
		 * Wraps the new file as a FileItem, adds it to the App's backup list, marks STATE_BACKUP
		 * with the current time and asks the media scanner to index it. A throwable here is only
		 * logged.
		 */
		private void saveBackupSuccessState(String dst) {
			try {
				mTempFile = new FileItem(new File(dst));
				mTempFile.loadInfo(getPackageManager());
				mItem.addBackupItem(mTempFile);
				mItem.addState(App.STATE_BACKUP);
				mItem.setBackupDate(System.currentTimeMillis());
				limitId = R.string.app_backup;
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(mTempFile.getFile())));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * The APK is copied into /data/app/ under its original file name. The results are joined
		 * with the non-short-circuit &, so the remount and chmod still run after one returns false,
		 * and the overall result is false; the source is deleted only on success. Each of the
		 * three exception types sets unknown_error.
		 */
		private boolean convertToUserApp(App app) {

			String src = getSourceDir();
			File file = new File(src);
			if (!RootTools.exists(src)) {
				limitId = R.string.apk_file_not_found;
				return false;
			}

			boolean success = true;

			// copy file
			String desFile = ("/data/app/" + file.getName());
			try {
				success = success & RootTools.copyFile(src, desFile, true,
						true);
				// mount /data in rw mode
				success = success & RootTools.remount("/data/", "rw");
				// The chmod is queued on a root shell with command id 0; its outcome does not
				// change success.
				CommandCapture command = new CommandCapture(0,
						new String[] { "chmod 644 " + desFile });
				RootTools.getShell(true).add(
						command);
				if (success)
					RootTools.deleteFileOrDirectory(src, true);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
				limitId = R.string.unknown_error;
			} catch (TimeoutException e) {
				e.printStackTrace();
				success = false;
				limitId = R.string.unknown_error;
			} catch (RootDeniedException e) {
				e.printStackTrace();
				success = false;
				limitId = R.string.unknown_error;
			}

			return success;
		}

		private boolean convertToSystemApp(App app) {
			String src = getSourceDir();
			File file = new File(src);
			if (!RootTools.exists(src)) {
				limitId = R.string.apk_file_not_found;
				return false;
			}

			// mount partition to rw mode
			RootTools.remount("/system/",
					"rw");

			String desFile = null;
			boolean success = true;
			// On API21 and API19 the target is always "/system/priv-app/<pkg>.apk", for example
			// "/system/priv-app/com.example.apk". On older versions, "/system/app/<original file
			// name>" is used only when RootTools.exists on "/system/priv-app/" returns false.
			if (UninstallerApplication.API21) {
				desFile = "/system/priv-app/"+ app.getPackage() +".apk";
			} else if (UninstallerApplication.API19) {
				desFile = "/system/priv-app/"+ app.getPackage() +".apk";
			} else if (!RootTools.exists("/system/priv-app/", true)) {
				desFile = "/system/app/" + file.getName();
			} else {
				desFile = "/system/priv-app/"+ app.getPackage() +".apk";
			}

			try {
				// Logs the source and target paths through Logging.error before the copy.
				Logging.error("copyFile: %s %s", src, desFile);
				success = success
						& RootTools.copyFile(src, desFile, true,
								true);
				CommandCapture command = new CommandCapture(0,
						new String[] { "chmod 644 " + desFile });
				RootTools.getShell(true).add(
						command);
				if (success)
					RootTools.deleteFileOrDirectory(src, true);
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
				limitId = R.string.unknown_error;
			} catch (TimeoutException e) {
				e.printStackTrace();
				success = false;
				limitId = R.string.unknown_error;
			} catch (RootDeniedException e) {
				e.printStackTrace();
				success = false;
				limitId = R.string.unknown_error;
			}

			return success;
		}
	}

	class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

		private final ArrayList<FileItem> data;

		private final LayoutInflater inflater;

		/**
		 * Keeps the given list by reference and reads it on every bind.
		 */
		public FileAdapter(Context context, ArrayList<FileItem> data) {
			this.data = data;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public void onBindViewHolder(FileViewHolder holder, int position) {
			holder.bind(data.get(position));
		}

		@Override
		public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot must be false because RecyclerView attaches the row itself.
			View view = inflater.inflate(R.layout.item_detail_apk, parent, false);
			return new FileViewHolder(view);
		}
	}

	/**
	 * A row click goes to the activity's onClick, with the FileItem stored as the row's tag.
	 */
	class FileViewHolder extends RecyclerView.ViewHolder {

		private final TextView text1;

		private final TextView text2;

		public FileViewHolder(View itemView) {
			super(itemView);
			text1 = (TextView) itemView.findViewById(R.id.text1);
			text2 = (TextView) itemView.findViewById(R.id.text2);
			itemView.setOnClickListener(AppDetail.this);
		}

		/**
		 * onClick passes a row to onFileItemClick only when the row's view id equals
		 * R.id.file_item.
		 */
		public void bind(FileItem item) {
			itemView.setTag(item);

			text1.setText(item.getName());
			text2.setText(item.getFile().getAbsolutePath());
		}
	}

	/**
	 * Tries the standard app-details settings action first, then the explicit settings class with
	 * a "pkg" extra, and shows launch_bug only when both startActivity calls throw.
	 */
	private void onAppDetail() {
		Analytics.sendDetailAction(this, "AppDetail");
		boolean launched = false;
		// launch with new version, that show app detail
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + mItem.getPackage()));
			startActivity(intent);
			launched = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (!launched) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings",
						"com.android.settings.InstalledAppDetails");
				intent.putExtra("pkg", mItem.getPackage());
				startActivity(intent);
				launched = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (!launched) {
			DialogUtil.showToast(this, R.string.launch_bug);
		}
	}

	/**
	 * The tag is the FileItem set in FileViewHolder.bind. Returns early when there is no app or
	 * no backup list.
	 */
	private void onFileItemClick(View v) {

		if (mItem == null || mItem.getBackupItems() == null) {
			return;
		}

		FileItem item = (FileItem) v.getTag();
		final String backup = item.getFile().getAbsolutePath();
		// Install hands the file to the installer, Delete starts a delete task and Restore goes
		// through the licence gate. setCancelable is called twice and the last call wins, so the
		// dialog can be cancelled.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.backup_file)
				.setMessage(backup)
				.setCancelable(false)
				.setPositiveButton(R.string.install,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								processInstallBackupFile(backup);
							}

						}).setNeutralButton(R.string.delete,

						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								processDeleteBackupFile(item);
							}

						})

				.setNegativeButton(R.string.restore,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								processRestoreBackupFile(backup);
								return;
							}
						}).setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void onDataDir() {
		if (mItem != null) {
			// Opens the data directory in the file explorer with nothing highlighted.
			startExplorerActivity(new File(mItem.getAppInfo().dataDir), null);
		} else {
			mLimit.setText(R.string.app_does_not_exists);
		}
	}

	/**
	 * Single exit point used after tasks that change or remove the app.
	 */
	public void maybeFinish() {
		finish();
	}

	private void startExplorerActivity(File targetFile, File highLightFile) {
		try {
			File intentDir = new File(targetFile.getAbsolutePath());
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.setDataAndType(
							Uri.parse("file://" + intentDir.getAbsolutePath()),
							"vnd.android.cursor.dir/vnd.mivavan.directory")
					.putExtra("com.mivavan.filemanager/exitOnBack", true)
					.putExtra("com.mivavan.filemanager/autoNative", true);
			if (highLightFile != null) {
				intent.putExtra("com.mivavan.filemanager/highLight",
						highLightFile.getAbsolutePath());
			}
			startActivity(intent);
		} catch (Throwable e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.file_explorer)
					.setMessage(R.string.file_explorer_message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intents.startMarketAppActivity(
											AppDetail.this
													.getApplicationContext(),
											"com.mivavan.explorer");
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			builder.create().show();
		}
	}

	@Override
	public void onClick(View v) {

		// Data dir, app dir and launch add one to actionCount here; convert, reset, backup, freeze
		// and uninstall count inside their own methods, while grant root and row clicks count
		// nothing. Example: two launch clicks reach 2, enough for onBackPressed to reset the
		// interstitial point.
		int hits = 0;
		// increase
		AdUtil.increasePoint(this, "KEY_INTERSTITIAL");
		if (v.getId() == R.id.file_item) {
			onFileItemClick(v);
		} else if (v.getId() == R.id.btn_convert) {
			showConvertDialog();
		} else if (v.getId() == R.id.btn_reset) {
			resetApp();
		} else if (v.getId() == R.id.btn_data_dir) {
			Analytics.sendDetailAction(this, "DataDir");
			onDataDir();
			hits++;
		} else if (v.getId() == R.id.btn_app_dir) {
			Analytics.sendDetailAction(this, "AppDir");
			onAppDir();
			hits++;
		} else if (v.getId() == R.id.btn_launch) {
			Analytics.sendDetailAction(this, "AppLaunch");
			onLaunch();
			hits++;
		} else if (v.getId() == R.id.btn_grant_root) {
			Analytics.sendDetailAction(this, "Grant Root");
			new AppTask(AppTask.REQUEST_ROOT_TASK).executeParalel();
			return;
		} else if (v.getId() == R.id.btn_backup_apk) {
			onBackup();
			return;
		} else if (v.getId() == R.id.btn_freeze) {
			freezeApp();
			return;
		} else if (v.getId() == R.id.btn_uninstall) {
			uninstallApp();
			return;
		}

		if (hits > 0) {
			actionCount += hits;
		}
	}

	/**
	 * An enabled app is launched directly, and result 1 shows an error. A frozen app needs the
	 * build without ads; AppUtil.onLaunch returns 0 on success, which clears the freeze state,
	 * sets RESULT_OK with extra_stop and closes the screen. Codes 1 to 3 map to messages, and any
	 * other code is silent.
	 */
	private void onLaunch() {
		if (mItem != null) {
			// not frozen, just launch
			if (mItem.isEnabled(mPm)) {
				int launch = AppUtil.lauchPackage(this, mItem.getPackage());
				if (launch == 1) {
					mLimit.setText(R.string.launch_error);
				}
				return;
			}

			if (AdUtil.hasAd()) {
				DialogUtil.createGoProDialog(this, getString(R.string.pro_package))
						.show();
				return;
			}

			int result = AppUtil.onLaunch(this, mItem.getPackage());

			if (result == 0) {
				Intent intent = new Intent();
				mItem.removeState(App.STATE_FREEZE);
				intent.putExtra("extra_pkg", mItem.getPackage());
				intent.putExtra("extra_stop", true);
				setResult(RESULT_OK, intent);
				maybeFinish();
				return;
			}

			switch (result) {
			case 1:
				mLimit.setText(R.string.launch_error);
				break;
			case 2:
				mLimit.setText(R.string.defrost_failure_message);
				break;
			case 3:
				mLimit.setText(R.string.su_error);
				break;
			default:
				break;
			}
		}
	}

	private void onBackup() {
		// Without write access to external storage, request code 102 asks for it, and the backup
		// continues from onRequestPermissionsResult.
		if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) !=
				PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					102);
			return;
		}
		onBackupInternal();
	}

	private void onBackupInternal() {
		Analytics.sendDetailAction(this, "Backup APK");
		new AppTask(AppTask.BACKUP_TASK).executeParalel();
		// A backup counts as two actions toward the interstitial reset.
		actionCount += 2;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Checks the permission again rather than the request code or grantResults, so any
		// permission result starts a backup once the permission is held.
		if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid()) ==
				PackageManager.PERMISSION_GRANTED) {
			onBackupInternal();
		}
	}

	private void onAppDir() {
		if (mItem != null && mItem.getAppInfo() != null) {
			File src = new File(mItem.getAppInfo().sourceDir);
			// Opens the folder that holds the APK with the APK highlighted.
			startExplorerActivity(src.getParentFile(), src);
		}
	}

	private void onUninstall(App app) {
		if (app != null) {
			app.showUninstall(this, true);
		}
	}

	/**
	 * Counts two actions as soon as the dialog is shown, even if the user answers no.
	 */
	private void resetApp() {
		Analytics.sendDetailAction(this, "Reset");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.reset_warning)
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new AppTask(AppTask.RESET_TASK).executeParalel();
							}

						}).setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();

		actionCount += 2;
	}

	/**
	 * An enabled app goes to the freeze confirmation; a frozen app is defrosted with no dialog,
	 * behind the licence check in builds with ads.
	 */
	private void freezeApp() {
		Analytics.sendDetailAction(this, "Freeze");
		if (mItem.isEnabled(mPm)) {
			freeze();
		} else {
			if (AdUtil.hasAd()) {
				if (Util.checkLicence(this)) {
					new AppTask(AppTask.FREEZE_TASK).executeParalel();
				} else {
					DialogUtil.createGoProDialog(this,
							getString(R.string.pro_package)).show();
				}
			} else {
				new AppTask(AppTask.FREEZE_TASK).executeParalel();
			}
		}

		actionCount += 2;
	}

	private void uninstallApp() {
		// An updated system app is offered an uninstall of its updates; other system apps confirm
		// and run UNINSTALL_TASK; user apps use App.showUninstall.
		if (mItem.isSystemApp()) {
			if (mItem.isUpgradeApp()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.convert_to_upgrade_app_msg)
						.setPositiveButton(R.string.uninstall_updates,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										uninstallUpdates();
									}

								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				Analytics.sendDetailAction(this, "Uninstall", "system");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String mess = getString(R.string.confirm_uninstall_message);
				builder.setMessage(mess)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										new AppTask(AppTask.UNINSTALL_TASK)
												.executeParalel();
									}

								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).setCancelable(true);
				AlertDialog alert = builder.create();
				alert.show();
			}
			actionCount += 2;
		} else {
			Analytics.sendDetailAction(this, "Uninstall", "user");
			onUninstall(mItem);
			actionCount += 1;
		}
	}

	/**
	 * Count of user actions on this screen; reaching 2 resets the interstitial point when the user
	 * leaves.
	 */
	int actionCount = 0;

	@Override
	public void onBackPressed() {
		// While a task runs, back is swallowed and the toast appears only once per task.
		if (mWorking) {
			if (!mToasted)
				DialogUtil.showToast(this, R.string.processing);
			mToasted = true;
		} else {
			if (actionCount >= 2) {
				AdUtil.resetPoint(this, "KEY_INTERSTITIAL");
			}
			super.onBackPressed();
		}
	}

	private void convertApp() {
		new AppTask(AppTask.CONVERT_TASK).executeParalel();
	}

	/**
	 * Builds with ads show the pro dialog. Otherwise the App itself is passed as a Parcelable
	 * under "extra_pkg" and the fragment's callback starts CONVERT_TASK; both cases count two
	 * actions.
	 */
	private void showConvertDialog() {
		if (mItem != null) {
			if (AdUtil.hasAd()) {
				DialogUtil.createGoProDialog(this, getString(R.string.pro_package))
						.show();
			} else {
				ConvertDialogFragment fragment = new ConvertDialogFragment();
				Bundle args = new Bundle();
				args.putParcelable("extra_pkg", mItem);
				fragment.setArguments(args);
				fragment.setCallback(new ConvertDialogFragment.Callback() {
					@Override
					public void convertApp() {
						AppDetail.this.convertApp();
					}
				});
				fragment.show(getSupportFragmentManager(), "convert");
			}
			Analytics.sendDetailAction(this, "Convert");
			actionCount += 2;
		}
	}

	/**
	 * Synchronized on the static lock together with actionCompleted so the two flags change as
	 * one.
	 */
	private static void waitToActionCompleted() {
		synchronized (lock) {
			mWorking = true;
		}
	}

	private static void actionCompleted() {
		synchronized (lock) {
			mWorking = false;
			mToasted = false;
		}
	}

	/**
	 * With root, freezing is confirmed and then run as a task; without root, the system
	 * app-details screen is opened instead.
	 */
	private void freeze() {
		if (mIsAccessGiven) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_freeze_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new AppTask(AppTask.FREEZE_TASK)
											.executeParalel();
								}

							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			onAppDetail();
		}
	}

	/**
	 * Request code 1 brings the result back to onActivityResult; the extra asks for removal for
	 * all users.
	 */
	private void uninstallUpdates() {
		Uri packageURI = Uri.parse("package:" + mItem.getPackage());
		Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE,
				packageURI);
		uninstallIntent.putExtra("android.intent.extra.UNINSTALL_ALL_USERS", true);
		startActivityForResult(uninstallIntent, 1);
	}

	/**
	 * Refreshes the App through updateItem and returns true, after setting RESULT_OK with the
	 * package, when mItem is null.
	 */
	private boolean verifyOnDeleted() {
		updateItem();
		if (mItem == null) {
			Intent intent = new Intent();
			intent.putExtra("extra_pkg", mPkg);
			setResult(RESULT_OK, intent);
			return true;
		}

		return false;
	}

	private void setMyResult(int result, Intent intent) {
		setResult(result, intent);
	}

	@Override
	public void onApkLoaded() {
		notifyDataChanged();
	}

	@Override
	public void onApkAdded(FileItem item) {
		notifyDataChanged();
	}

	@Override
	public void onApkRemoved(FileItem item) {
		notifyDataChanged();
	}

	@Override
	public void onApkChanged(FileItem item) {
		notifyDataChanged();
	}

	/**
	 * mAdapter is null until bindItem first runs, so callbacks that arrive earlier do nothing;
	 * otherwise the header text follows the item count.
	 */
	private void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mTextBackupFiles.setText(mAdapter.getItemCount() > 0 ? R.string.backup_files
					: R.string.no_backup_file_found);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu with a MenuInflater built on the application context.
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_app_detail_pro, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Details opens the system app screen, market opens the store page for this package, and
		// atstore opens a store through IntentUtil; the super call still runs for every item.
		if (item.getItemId() == R.id.menu_details) {
			onAppDetail();
		} else if (item.getItemId() == R.id.menu_market) {
			Analytics.sendDetailAction(this, "GooglePlay");
			if (mItem != null) {
				Intents.startMarketAppActivity(getApplicationContext(),
						mItem.getPackage());
			}
		} else if (item.getItemId() == R.id.menu_atstore) {
			IntentUtil.openStore(this);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing without an app; otherwise asks the App to reload its package data.
	 */
	void updateItem() {
		if (mItem == null)
			return;
		mItem.updatePackage(this);
	}
}
