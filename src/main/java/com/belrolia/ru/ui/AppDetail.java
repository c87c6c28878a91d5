/*
 * Shows one installed package, picked by the EXTRA_PKG intent extra, with its icon, name, APK file
 * name and the APK backups that the shared AppMan cache holds for it. It offers root-based actions
 * on that package: backup, restore, delete backup, uninstall, freeze or defrost, data reset, and
 * moving between system and user app locations. onCreate loads the App from AppMan and reconciles
 * its frozen state with PackageManager. It then builds a header of buttons whose enabled state
 * setCommandEnable derives from root access and app kind. Each long action runs as an AppTask
 * whose background step stores message resource ids, which onPostExecute shows before updating the
 * result intent and possibly finishing. A static busy flag, set for the life of each task, keeps
 * the back key from leaving mid-task.
 */
package com.belrolia.ru.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.mivavan.about.Intents;
import com.mivavan.common.utils.LocaleUtil;
import com.belrolia.ru.ui.Commands.Result;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.dalritro.ad.AdUtil;
import org.dalritro.appwatcher.AppUtil;
import org.dalritro.appwatcher.WatcherService;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.service.BackupService;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.SecureTableUtil;
import org.dalritro.rootapps.utils.Util;

/**
 * Registered with AppMan as an APK listener in onCreate and removed in onDestroy, so the backup
 * list follows cache changes; it also serves as the click listener for the header buttons and the
 * backup rows.
 */
public class AppDetail extends SherlockFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CONST, AppMan.OnApkLoaderListener {
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String APPLICATION_INFO = "APPLICATION_INFO";

	public static final String DATABASES = "databases";
	public static final String CACHE = "cache";
	public static final String SHARE_PREFS = "shared_prefs";
	public static final String EXTRA_PKG = "extra_pkg";
	public static final String STOP = "extra_stop";

	/**
	 * Task ids select the branch in both AppTask.doInBackground and AppTask.onPostExecute;
	 * UNINSTALL_APP is only used as the request code for the system uninstall screen and checked
	 * in onActivityResult.
	 */
	private static final int TASK_GRANT_ROOT = 0;
	private static final int UNINSTALL_APP = 1;
	private static final int TASK_BACKUP = 2;
	private static final int TASK_RESTORE = 3;
	private static final int TASK_DELETE_BACKUP = 4;
	private static final int TASK_DELETE = 5;
	private static final int TASK_FREEZE = 6;
	private static final int TASK_RESET_APP = 7;
	private static final int TASK_CONVERT_APP = 8;

	/**
	 * lock guards the writes to mWorking and mToasted; being static, these flags are shared by
	 * every AppDetail instance in the process rather than kept per screen.
	 */
	private static Object lock = new Object();
	private static boolean mWorking = false;

	/**
	 * Set after the busy toast is shown so repeated back presses during one task show it only
	 * once; actionCompleted clears it.
	 */
	private static boolean mToasted = false;

	private ActionBar mAb;
	private String mPkg;
	private App mItem = null;
	private PackageManager mPm;

	private ListView mListView;
	private FileAdapter mAdapter;
	/**
	 * Hands a FileItem between the UI and AppTask: the backup chosen for deletion, or the backup
	 * just created by saveBackupSuccessState.
	 */
	private FileItem mTempFile;

	private Button mLaunch;
	private Button mBackupAPK;
	private Button mUninstall;
	private Button mAppDir;
	private Button mDataDir;
	private Button mGrantRoot;
	private Button mFreeze;
	private Button mReset;
	private Button mConvert;

	private TextView mRoot;
	private TextView mLimit;
	private TextView mTextBackupFiles;

	/**
	 * ADB debugging setting to write back in onDestroy; init reads it with a default of 0 when the
	 * setting is absent.
	 */
	protected int mAdbEnable;
	/**
	 * Cached result of RootTools.isAccessGiven, refreshed in bindItem and by the grant-root task,
	 * and read by setCommandEnable and freeze.
	 */
	private boolean mIsAccessGiven;

	private AppMan mAm;

	/**
	 * Runs the shell commands (cp, rm, rmdir, enable, disable, pm uninstall) that the AppTask
	 * branches rely on.
	 */
	Commands mSysHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise the window throws;
		// the indeterminate spinner is what AppTask toggles while working.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		LocaleUtil.setLocale(this);

		setContentView(R.layout.activity_app_detail);

		// Hidden until an AppTask starts; onPreExecute shows it and onPostExecute hides it again.
		setSupportProgressBarIndeterminateVisibility(false);

		AdUtil.setup(this, R.id.ad_container);
		
		mAm = AppMan.get(getApplicationContext());
		mAm.addApkLoadListener(this);

		// Order matters: init resolves mItem and mPm, initView finds the header views, and
		// bindItem then needs both to fill them in.
		init();
		initView();
		bindItem();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.start(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		Analytics.stop(this);
	}
	
	
	private void init() {
		mAb = getSupportActionBar();
		mAb.setDisplayHomeAsUpEnabled(true);
		
		mSysHelper = new Commands(this);
		mPm = getPackageManager();
		mAdbEnable = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		WatcherService.startWatcherSerice(this);

		mPkg = getIntent().getStringExtra(EXTRA_PKG);
		// mItem is null when AppMan has no entry for the package; the dereference in the next try
		// block then throws and lands in the catch.
		mItem = AppMan.get(getApplicationContext()).getApp(mPkg);
		
		try {
			// When PackageManager's enabled setting disagrees with App.isEnabled, the cached App
			// is stale, so RESULT_OK with the package tells the caller to refresh; STATE_FREEZE is
			// then set to match PackageManager. Example: setting DISABLED_USER while the App
			// reports enabled sets the result and adds the frozen state.
			int enableState = mPm.getApplicationEnabledSetting(mItem.getPackage());
			if (enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
				if (mItem.isEnabled(mPm)) {
					Intent res = new Intent();
					res.putExtra(EXTRA_PKG, mItem.getPackage());
					setMyResult(Activity.RESULT_OK, res);
				}
				mItem.addState(App.STATE_FREEZE);
			} else {
				if (!mItem.isEnabled(mPm)) {
					Intent res = new Intent();
					res.putExtra(EXTRA_PKG, mItem.getPackage());
					setMyResult(Activity.RESULT_OK, res);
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
		mListView =  (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		View view = LayoutInflater.from(this).inflate(R.layout.include_detail_header, null);
		mListView.addHeaderView(view);
		
		mRoot = (TextView) view.findViewById(R.id.root);
		mLimit = (TextView) view.findViewById(R.id.msg);

		mGrantRoot = (Button) view.findViewById(R.id.btn_grant_root);
		mBackupAPK = (Button) view.findViewById(R.id.btn_backup_apk);
		mFreeze = (Button) view.findViewById(R.id.btn_freeze);
		mReset = (Button) view.findViewById(R.id.btn_reset);
		mUninstall = (Button) view.findViewById(R.id.btn_uninstall);

		mDataDir = (Button) view.findViewById(R.id.btn_data_dir);
		mAppDir = (Button) view.findViewById(R.id.btn_app_dir);
		mLaunch = (Button) view.findViewById(R.id.btn_launch);

		mConvert = (Button) view.findViewById(R.id.btn_convert);
		
		mTextBackupFiles = (TextView) view.findViewById(R.id.text_backup_files);

		mGrantRoot.setOnClickListener(this);
		mBackupAPK.setOnClickListener(this);
		mUninstall.setOnClickListener(this);
		mFreeze.setOnClickListener(this);
		mReset.setOnClickListener(this);

		mDataDir.setOnClickListener(this);
		mAppDir.setOnClickListener(this);
		mLaunch.setOnClickListener(this);
		
		mConvert.setOnClickListener(this);
		view.findViewById(R.id.btn_quick_help).setOnClickListener(this);
	}

	private void bindItem() {
		// With no app only the message and two buttons change; setCommandEnable is not called here
		// because it dereferences mItem.
		if (mItem == null) {
			mLimit.setText(R.string.app_not_found);
			mBackupAPK.setEnabled(false);
			mUninstall.setEnabled(false);
		} else {
			// The cached bitmap is preferred; otherwise the icon is loaded from ApplicationInfo,
			// and any failure leaves the action bar's default icon.
			Bitmap icon = mItem.getIcon();
			if (icon != null) {
				setIcon(icon);
			} else {
				try {
					Drawable aicon = mItem.getAppInfo().loadIcon(mPm);
					if (aicon != null) {
						setIcon(aicon);
					}
				} catch (Throwable t) {
				}
			}

			String name = mItem.getName();
			if (TextUtils.isEmpty(name)) name = mItem.getPackage();
			
			mAb.setTitle(name);
			// The subtitle is the APK file name, or empty when the source path is not an existing
			// file.
			mAb.setSubtitle(getSourceName(getSourceDir()));
			
			mAdapter = new FileAdapter(getApplicationContext(), mItem.getBackupItems());
			mListView.setAdapter(mAdapter);
			
			// Only the empty case is labelled here; notifyDataChanged switches the label later as
			// AppMan reports changes.
			if (mItem.getBackupItems().size() == 0) {
				mTextBackupFiles.setText(R.string.no_backup_file_found);
			}

			// Root decides the rest of the header: with root the commands are enabled and /system
			// is remounted read-write, without it they are disabled and the grant-root button
			// stays visible.
			mIsAccessGiven = RootTools.isAccessGiven();
			if (mIsAccessGiven) {
				mRoot.setText(R.string.grant_root_access);
				mLimit.setText(mItem.isSystemApp() ? R.string.sysapp_warning : R.string._null);
				setCommandEnable(true);
				// A failed remount overrides the root status text and disables the root-gated
				// commands through setCommandEnable(false).
				boolean remount = RootTools.remount("/system/", "rw");
				if (remount){
					try {
						// The current ADB setting replaces mAdbEnable before ADB is forced on, so
						// onDestroy writes back the value seen here; the throwing overload means a
						// missing setting skips the write entirely. If ADB was not already
						// enabled, the message says so.
						mAdbEnable = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED);
						new SecureTableUtil(this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
						if (SecureTableUtil.ADB_ENABLE != mAdbEnable) {
							mLimit.setText(R.string.adb_debugging_disable);
						}
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}
					
				}
				if(!remount){
					mRoot.setText(R.string.cannot_grant_rw);
					mLimit.setText("");
					setCommandEnable(false);
				}
			} else {
				mRoot.setText(R.string.cannot_grant_root_access);
				mLimit.setText(R.string._null);
				setCommandEnable(false);
			}
		}
	}
	
	private void setIcon(Drawable icon) {
		mAb.setIcon(icon);
	}
	
	private void setIcon(Bitmap icon) {
		mAb.setIcon(new BitmapDrawable(getResources(), icon));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, the details item opens the system settings page for the package,
		// and the market item opens its store page.
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_details) {
			onAppDetail();
		} else if (itemId == R.id.menu_market) {
			Analytics.sendDetailAction(this, "GooglePlay");
			if (mItem != null) Intents.startMarketAppActivity(getApplicationContext(), mItem.getPackage());
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AdUtil.pause();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		AdUtil.resume();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Restores the ADB debugging value read in init.
		new SecureTableUtil(this).writeADBDebuggingState(mAdbEnable);
		
		mAm.removeApkLoadListener(this);
		
		AdUtil.destroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_app_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called from AppTask.onPreExecute and paired with actionCompleted in onPostExecute, so the
	 * flag spans exactly one task.
	 */
	private static void waitToActionCompleted() {
		synchronized (lock) {
			mWorking = true;
		}
	}

	/**
	 * Clearing mToasted as well lets the next task's back press show the busy toast again.
	 */
	private static void actionCompleted() {
		synchronized (lock) {
			mWorking = false;
			mToasted = false;
		}
	}

	@Override
	public void onBackPressed() {
		// While a task runs, back shows the busy toast once instead of leaving, so the task's
		// onPostExecute still has its screen.
		if (mWorking) {
			if (!mToasted) DialogUtil.showToast(AppDetail.this, R.string.processing);
			mToasted = true;
		} else {
			super.onBackPressed();
		}
	}

	private void setMyResult(int code, Intent res) { 
		setResult(code, res);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not consulted; whether or not the user confirmed, package presence is
		// checked directly and the screen closes.
		if (requestCode == UNINSTALL_APP) {
			verifyOnDeleted();
			maybeFinish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true only when mItem exists and the package is no longer installed; it then swaps
	 * the frozen state for the deleted state and sets RESULT_OK carrying mPkg. A null mItem
	 * returns false.
	 */
	private boolean verifyOnDeleted() {
		boolean deleted = false;
		if (mItem != null && !Util.hasPackage(this, mItem.getPackage())) {
			mItem.removeState(App.STATE_FREEZE);
			mItem.addState(App.STATE_DELETE);
			Intent res = new Intent();
			res.putExtra(EXTRA_PKG, mPkg);
			setResult(RESULT_OK, res);
			deleted = true;
		}
		return deleted;
	}

	private String getSourceDir() {
		// Yields the installed APK path from ApplicationInfo, or an empty string with no app,
		// which the File and isFile checks in callers treat as a missing file.
		return (mItem != null) ? mItem.getAppInfo().sourceDir : ((mItem != null) ? mItem.getSourceDir() : "");
	}

	/**
	 * Requires mItem to be non-null, because it is dereferenced before hasApp is read.
	 */
	private void setCommandEnable(boolean enable) {

		// enable only narrows the root-gated buttons: it is false while a task runs or after a
		// failed remount, whereas backup and launch depend only on the app being present.
		boolean rooted = mIsAccessGiven;
		boolean hasApp = (mItem != null);
		boolean frozen = !mItem.isEnabled(mPm);
		mConvert.setText(mItem.isSystemApp() ? R.string.convert_to_user_app : R.string.convert_to_system_app);
		mFreeze.setText(frozen ? R.string.defrost : R.string.freeze);
		mFreeze.setTextColor(frozen ? Color.GREEN : Color.RED);

		mBackupAPK.setEnabled(hasApp);
		mDataDir.setEnabled(rooted & enable & hasApp);
		mAppDir.setEnabled(rooted & enable & hasApp);
		mReset.setEnabled(rooted & enable & hasApp);
		// Convert ignores enable and depends only on root and on the app being present.
		mConvert.setEnabled(mIsAccessGiven & hasApp);
		mLaunch.setEnabled(hasApp);

		// Without root only user apps can go through the system uninstaller; system apps need the
		// root delete task.
		if (rooted) {
			mUninstall.setEnabled(enable & hasApp);
		} else {
			mUninstall.setEnabled((!mItem.isSystemApp()) & enable & hasApp);
		}

		// Before Ice Cream Sandwich freezing needs root; on later versions the button is enabled
		// whenever the app exists, and without root freeze() sends the user to the settings page
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mFreeze.setEnabled(rooted & enable & hasApp);
		} else {
			mFreeze.setEnabled(hasApp);
		}

		// A frozen app keeps Launch enabled under a different label because onLaunch defrosts it
		// first; an enabled app is launchable only when PackageManager returns a launch intent for
		// it.
		if (frozen) {
			mLaunch.setText(R.string.launch_hide);
		} else {
			mLaunch.setText(R.string.launch);
			try {
				Intent launchIntent = mPm.getLaunchIntentForPackage(mItem.getPackage());
				mLaunch.setEnabled(launchIntent == null ? false : true);
			} catch (Throwable e) {
				mLaunch.setEnabled(false);
			}
		}

		mGrantRoot.setVisibility(mIsAccessGiven ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Each button logs an analytics action and then runs it; reset and system-app uninstall go
		// through a confirmation dialog first.
		if(view.getId() == R.id.btn_convert) {
			showConvertDialog();
			Analytics.sendDetailAction(this, "Convert");
			
		} else if (view.getId() == R.id.btn_reset) {

			Analytics.sendDetailAction(this, "Reset");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.reset_warning)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new AppTask(TASK_RESET_APP).executeParalel();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();

		}else if (view.getId() == R.id.btn_data_dir) {
			Analytics.sendDetailAction(this, "DataDir");
			onDataDir();
			
		} else if (view.getId() == R.id.btn_app_dir) {
			Analytics.sendDetailAction(this, "AppDir");
			onAppDir();
			
		} else if (view.getId() == R.id.btn_launch) {
			Analytics.sendDetailAction(this, "AppLaunch");
			onLaunch();
			
		} else if (view.getId() == R.id.btn_quick_help) {
			DialogUtil.createInfoDialog(this, R.string.tips, R.string.app_detail_tips).show();
			
		} else if (view.getId() == R.id.btn_grant_root) {
			Analytics.sendDetailAction(this, "Grant Root");
			
			new AppTask(TASK_GRANT_ROOT).executeParalel();
			
		} else if (view.getId() == R.id.btn_backup_apk) {
			Analytics.sendDetailAction(this, "Backup APK");
			
			new AppTask(TASK_BACKUP).executeParalel();
			
		} else if (view.getId() == R.id.btn_freeze) {
			Analytics.sendDetailAction(this, "Freeze");
			
			// A frozen app is defrosted, which in builds with ads also needs a licence; an enabled
			// app goes to freeze(), which asks for confirmation or falls back to the settings
			// page.
			if (!mItem.isEnabled(mPm)) {
				if (AdUtil.hasAd()) {
					if (Util.checkLicence(this)) {
						new AppTask(TASK_FREEZE).executeParalel();
					} else {
						DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
					}
				} else {
					new AppTask(TASK_FREEZE).executeParalel();
				}
			} else {
				freeze();
			}
		} else if (view.getId() == R.id.btn_uninstall) {
			// System apps are removed by the root delete task after confirmation; user apps go to
			// the system uninstaller, whose return is handled in onActivityResult.
			if (mItem.isSystemApp()) {
				Analytics.sendDetailAction(this, "Uninstall", "system");
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_uninstall_message)
						.setCancelable(false)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								new AppTask(TASK_DELETE).executeParalel();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				builder.create().show();
			} else {
				Analytics.sendDetailAction(this, "Uninstall", "user");
				
				onUninstall(mItem);
			}
		}
	}

	/**
	 * Builds with ads show the upgrade dialog instead of the convert dialog.
	 */
	private void showConvertDialog() {
		if (mItem != null) {
			if (AdUtil.hasAd()) {
				DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
			} else {
				DialogFragment newFragment = new ConvertDialogFragment();
			    newFragment.show(getSupportFragmentManager(), "convert");
			}
		}
	}

	/**
	 * Without root the task cannot run, so the system app details page is opened where the state
	 * can be changed by hand.
	 */
	private void freeze() {
		if (mIsAccessGiven) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirm_freeze_message)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new AppTask(TASK_FREEZE).executeParalel();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
		} else {
			onAppDetail();
		}
	}

	private void onAppDir() {
		if (mItem != null) {
			// Opens the folder that holds the APK with the APK itself highlighted.
			File f = new File(mItem.getAppInfo().sourceDir);
			startExplorerActivity(f.getParentFile(), f);
		}
	}

	/**
	 * Sends a view intent for a file URI with a directory MIME type plus explorer-specific extras;
	 * when startActivity throws because nothing handles it, a dialog offers the explorer's store
	 * page instead.
	 */
	private void startExplorerActivity(File folder, File highlight) {
		try {
			String mimeType = "vnd.android.cursor.dir/vnd.mivavan.directory";
		    Intent intent = new Intent(Intent.ACTION_VIEW)
		    	.addCategory(Intent.CATEGORY_DEFAULT)
		        .setDataAndType(Uri.parse("file://" + folder.getAbsolutePath()), mimeType)
		        .putExtra("com.mivavan.filemanager/exitOnBack", true)
		        .putExtra("com.mivavan.filemanager/autoNative", true);
		    
		    if (highlight != null) {
		    	intent.putExtra("com.mivavan.filemanager/highLight", highlight.getAbsolutePath());
		    }
		    
			startActivity(intent);
		} catch (Throwable t) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.file_explorer)
				   .setMessage(R.string.file_explorer_message)
			       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
							Intents.startMarketAppActivity(getApplicationContext(), "com.mivavan.explorer");
			           }
			       })
			       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			           }
			       });
			builder.create().show();
		}
	}

	private void onDataDir() {
		if (mItem != null) {
			// The data directory is opened itself, with nothing highlighted.
			File f = new File(mItem.getAppInfo().dataDir);
			startExplorerActivity(f, null);
		} else {
			mLimit.setText(R.string.app_does_not_exists);
		}
	}

	private void onLaunch() {

		if (mItem != null) {
			if (!mItem.isEnabled(mPm)) {
				if(AdUtil.hasAd()) {
					DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
				
				} else {
					// LAUNCH_OK clears the frozen state, returns the package with STOP set, and
					// finishes. The three failure codes show the launch, defrost and su error
					// messages, and any other code is ignored.
					final int res = AppUtil.onLaunch(this, mItem.getPackage());
					switch (res) {
					case AppUtil.LAUNCH_OK:
						Intent data = new Intent();
						mItem.removeState(App.STATE_FREEZE);
						data.putExtra(EXTRA_PKG, mItem.getPackage());
						data.putExtra(STOP, true);
						setResult(Activity.RESULT_OK, data);
						maybeFinish();
						break;
					case AppUtil.LAUNCH_NOT_LAUNCHABLE:
						mLimit.setText(R.string.launch_error);
						break;
					case AppUtil.LAUNCH_DEFROST_FAILURE:
						mLimit.setText(R.string.defrost_failure_message);
						break;
					case AppUtil.LAUNCH_SU_FAILURE:
						mLimit.setText(R.string.su_error);
						break;
					}
				}
			} else {
				// An enabled app is launched directly and only the not-launchable code is
				// reported; other codes leave the message unchanged.
				final int res = AppUtil.lauchPackage(this, mItem.getPackage());
				switch (res) {
				case AppUtil.LAUNCH_NOT_LAUNCHABLE:
					mLimit.setText(R.string.launch_error);
					break;
				}
			}
		}
	}

	/**
	 * Tries the standard application details settings action first, then an explicit settings
	 * component with a pkg extra, and shows a toast only if both fail to start.
	 */
	private void onAppDetail() {
		Analytics.sendDetailAction(this, "AppDetail");
		
		boolean launched = false;
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + mItem.getPackage()));
			startActivity(intent);
			launched = true;
		} catch(Throwable t) {
			launched = false;
			t.printStackTrace();
		}

		if (!launched) {
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				intent.putExtra("pkg", mItem.getPackage());
				startActivity(intent);
				launched = true;
			} catch(Throwable t) {
				launched = false;
				t.printStackTrace();
			}

			if (!launched) {
				DialogUtil.showToast(this, R.string.launch_bug);
			}
		}
	}


	/**
	 * Restore is gated like defrost: with ads it needs a valid licence, otherwise the upgrade
	 * dialog is shown.
	 */
	protected void processRestoreBackupFile(String file) {
		if(AdUtil.hasAd()) {
			if(Util.checkLicence(this)) {
				new AppTask(TASK_RESTORE).executeParalel(file);
			} else {
				DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
			}
		} else {
			new AppTask(TASK_RESTORE).executeParalel(file);
		}
	}

	/**
	 * The file travels through mTempFile because this task is executed without parameters.
	 */
	protected void processDeleteBackupFile(FileItem file) {
		mTempFile = file;
		new AppTask(TASK_DELETE_BACKUP).executeParalel();
	}



	private void onUninstall(App app) {
		if (app != null) {
			// The package URI names the app to remove, and the request code routes the return to
			// onActivityResult.
			Uri packageURI = Uri.parse("package:" + app.getPackage());
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivityForResult(uninstallIntent, UNINSTALL_APP);
		}
	}

	/**
	 * Returns the last path component only when the path names an existing file, otherwise an
	 * empty string. Example: /data/app/com.x-1.apk gives com.x-1.apk.
	 */
	public String getSourceName(String sourceDir) {
		String name = "";
		if (!TextUtils.isEmpty(sourceDir)) {
			File f = new File(sourceDir);
			if (f.isFile()) name = f.getName();
		}
		return name;
	}

	/**
	 * Builds the backup file name from the APK name and version. Example: /data/app/com.x-1.apk
	 * with versionName 2.1 becomes com.x-1, then com.x-1_2.1.apk. A missing file gives noname_
	 * plus the current millis, an unknown version adds no suffix, and replace strips every .apk
	 * occurrence, not only the last.
	 */
	public String getFilename(String sourceDir) {

		String name = null;
		if (!TextUtils.isEmpty(sourceDir)) {
			File f = new File(sourceDir);
			if (f.isFile()) name = f.getName();
		}
		if (TextUtils.isEmpty(name)) name = "noname_" + System.currentTimeMillis();
		
		name = name.replace(".apk", "");
		
		String version;
		try {
			PackageInfo pinfo = mPm.getPackageInfo(mItem.getPackage(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(version)) version = "_" + version;
		
		return name + version + ".apk";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mItem != null && mItem.getBackupItems() != null) {
			// Position 0 is the header view added in initView, so position 1 maps to backup index
			// 0 and clicks on the header are ignored.
			int index = position - 1;
			if (index >= 0 && index < mItem.getBackupItems().size()) {

				final FileItem fi = mItem.getBackupItems().get(index);
				final String file = fi.getFile().getAbsolutePath();
				// The dialog offers delete, restore and cancel for the chosen backup, with its
				// full path as the message.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Backup file")
					   .setMessage(file)
					   .setCancelable(false)
					   .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								processDeleteBackupFile(fi);
				           }
				       })
					.setNeutralButton(R.string.restore, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								processRestoreBackupFile(file);
							}
						})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				builder.create().show();
			}
		}
	}

	public void showRebootDialog() {
		RebootDialogFragment.showRebootDialog(getSupportFragmentManager());
	}

	/**
	 * Wraps the string in single quotes and turns each embedded quote into '\'' so the shell reads
	 * the text literally. Example: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Single exit point used by the task results, the launch path and onActivityResult.
	 */
	public void maybeFinish() {
		finish();
	}
	
	/**
	 * One instance runs one action chosen by mId. limitId and rootId are string resource ids set
	 * during doInBackground and shown by onPostExecute; both start at the empty string resource.
	 */
	class AppTask extends AsyncTaskCompat<String, Boolean, Boolean> {

		private int mId;
		int limitId = R.string._null;
		int rootId = R.string._null;


		public AppTask(int id) {
			mId	= id;
			// Holds the usage counter that successful restores and defrosts increment under
			// Util.COUNTER_KEY.
			mSP = PreferenceManager.getDefaultSharedPreferences(AppDetail.this);
		}
		
		private SharedPreferences mSP;

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays null for an id that no case matches.
			Boolean result = null;

			switch (mId) {
			case TASK_GRANT_ROOT:
				result = requestRoot();
				break;

			case TASK_BACKUP:
				result = onBackupApk();
				break;

			case TASK_RESTORE:
				// Only processRestoreBackupFile passes an argument; every other task is executed
				// without parameters.
				result = onRestore(params[0]);
				break;

			case TASK_DELETE_BACKUP:
				result = onDeleteBackupFile(mTempFile);
				break;

			case TASK_DELETE:
				result = onDeleteApk();
				break;

			case TASK_FREEZE:
				result = onFreeze();
				break;
			case TASK_RESET_APP:
				result = onReset();
				break;

			case TASK_CONVERT_APP:
				result = onConVert();
				break;
			}

			return result;
		}

		private boolean requestRoot() {
			boolean granted = false;
			// Refreshes the shared root flag so the setCommandEnable call in onPostExecute sees
			// the new state.
			mIsAccessGiven = RootTools.isAccessGiven();
			if (mIsAccessGiven) {
				granted = true;
				rootId = R.string.grant_root_access;
				limitId = R.string.sysapp_warning;
			} else {
				granted = false;
				rootId = R.string.cannot_grant_root_access;
				limitId = R.string._null;
			}
			return granted;
		}
		/**
		 * The direction follows the current kind: system apps move to the user location and user
		 * apps to the system location, and both need root.
		 */
		private boolean onConVert() {
			boolean res;
			if (mItem == null) {
				res = false;
				limitId = R.string.app_error;
			} else {
				if (RootTools.isAccessGiven()) {
					if(mItem.isSystemApp()){
						res = true;
						res &= convertToUserApp(mItem);
					}else{
						res = true;
						res &= convertToSystemApp(mItem);
					}
					
				} else {
					res = false;
					limitId = R.string.su_error;
				}
			}
			return res;
		}
		/**
		 * Copies the APK into /system/priv-app/ when that folder exists, else /system/app/,
		 * remounts /system read-write, sets mode 644, and deletes the original only if copy and
		 * remount both reported success. Example: /data/app/com.x-1.apk goes to
		 * /system/priv-app/com.x-1.apk.
		 */
		private boolean convertToSystemApp(App item) {
			boolean success = false;

			String src = getSourceDir();
			
			File fsrc = new File(src);
			if (RootTools.exists(src)) {
				String dest = "";
				if(RootTools.exists("/system/priv-app/")){
					dest = "/system/priv-app/" + fsrc.getName();
				}else{
					dest = "/system/app/" + fsrc.getName();
				}
				
				boolean res = true;
				
				try {
					res &= RootTools.copyFile(src, dest, true, true);
					res &= RootTools.remount("/system/", "rw");
					
					// The chmod is queued on the root shell and its outcome is not part of res.
					RootTools.getShell(true).add(new CommandCapture(0, "chmod 644 " + shellQuote(dest)));
					if (res) RootTools.deleteFileOrDirectory(src, true);
					success = res;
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
			} else {
				limitId = R.string.apk_file_not_found;
			}

			return success;
		}
		
		/**
		 * Mirror of convertToSystemApp: the APK moves into /data/app/ under the same file name,
		 * with /data remounted read-write.
		 */
		private boolean convertToUserApp(App item) {
			boolean success = false;

			String src = getSourceDir();
			
			File fsrc = new File(src);
			if (RootTools.exists(src)) {
				String dest = "/data/app/" + fsrc.getName();
				
				boolean res = true;
				
				try {
					res &= RootTools.copyFile(src, dest, true, true);
					res &= RootTools.remount("/data/", "rw");
					RootTools.getShell(true).add(new CommandCapture(0, "chmod 644 " + shellQuote(dest)));
					if (res) RootTools.deleteFileOrDirectory(src, true);
					success = res;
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
			} else {
				limitId = R.string.apk_file_not_found;
			}

			return success;
		}

		/**
		 * Kills the package's background processes, then asks about a restart through an ordered
		 * broadcast whose final receiver clears the data.
		 */
		private void forceStopPackage(String pkgName) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(pkgName);

			checkForceStop() ;
		}

		protected void clearData() {
			boolean res;

			try {
				// The trailing wildcard removes the contents of the data directory while keeping
				// the directory itself.
				res = mSysHelper.rmdir(mItem.getAppInfo().dataDir + "/*");
			} catch (Throwable t) {
				res = false;
				t.printStackTrace();
			}

			if (res) {
				limitId = R.string.reset_sucessful;
			} else {
				limitId = R.string.reset_error;
			}
		}

		private void checkForceStop() {
			// The ordered broadcast carries the package URI, the package list and the uid;
			// mCheckKillProcessesReceiver is passed as the result receiver and calls clearData
			// when the broadcast finishes.
			Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART",
				Uri.fromParts("package", mPkg, null));
			intent.putExtra("android.intent.extra.PACKAGES", new String[] { mPkg });
			intent.putExtra("android.intent.extra.UID", mItem.getAppInfo().uid);
			sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver, null, 0, null, null);
		}

		private boolean onReset() {

			// Always returns true; the message comes from clearData, which runs from the broadcast
			// receiver, or directly here if stopping the package threw.
			try {
				forceStopPackage(mPkg);
			} catch (Throwable t) {
				t.printStackTrace();

				clearData();

			}
			return true;
		}

		private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				clearData();
			}
		};

		private Boolean onDeleteBackupFile(FileItem file) {
			Boolean deleted;
			if (file == null) {
				deleted = false;
			} else {
				// Deletion is judged twice: first by the command result, then by whether the file
				// still exists. A file still present forces failure even if the command reported
				// success, and a missing file drops the item from the App's list.
				boolean res = mSysHelper.deleteFileOnSDCard(file.getFile());
				if (res && mItem != null) {
					limitId = R.string.backup_file_deleted;
					mItem.removeBackupItem(file);
				} else {
					limitId = R.string.apk_backup_delete_error;
				}

				if (file.getFile().isFile()) {
					limitId = R.string.apk_backup_delete_error;
					res = false;
				} else {
					if (mItem != null) mItem.removeBackupItem(file);
				}
				deleted = res;
			}
			return deleted;
		}

		private boolean onRestore(String file) {
			final File f = new File(file);
			boolean res = false;
			// Not a file gives apk_not_found and no root gives su_error. A system app with root is
			// copied over its installed APK path; a user app, or a failed copy, is handed to the
			// package installer and returns false.
			if (!f.isFile()) {
				limitId = R.string.apk_not_found;
				res = false;
			} else {
				if (mItem == null) {
					res = false;
					limitId = R.string.app_error;
				} else if (RootTools.isAccessGiven()) {
					try {
						if (mItem != null && mItem.isSystemApp()) {
							final Result result = mSysHelper.cp(file, mItem.getSourceDir());
							if (result == Result.OK) {
								// Counts successful restores in the shared preferences counter,
								// which successful defrosts also increment.
								int counter = mSP.getInt(Util.COUNTER_KEY, 0);
								final Editor e = mSP.edit();
								e.putInt(Util.COUNTER_KEY, ++counter);
								e.commit();
								
								limitId = R.string.app_restore_succcess;
								mItem.removeState(App.STATE_DELETE);
								res = true;
							} else {
								res = false;
								org.dalritro.rootapps.utils.Intents.startInstallIntent(AppDetail.this, f);
							}
						} else {
							res = false;
							org.dalritro.rootapps.utils.Intents.startInstallIntent(AppDetail.this, f);
						}
					} catch (SystemCmdException e) {
						res = false;
						limitId = R.string.app_restore_unknow_error;
					}
				} else {
					res = false;
					limitId = R.string.su_error;
				}
			}

			return res;
		}

		private boolean onFreeze() {
			boolean res = false;
			// Toggles the current state: a disabled app is enabled (defrost) and an enabled app is
			// disabled (freeze).
			final boolean isFrozen = !mItem.isEnabled(mPm);
			if (mItem == null) {
				res = false;
				limitId = R.string.app_error;
			} else if(RootTools.isAccessGiven()) {
				if(isFrozen){
					Result result;
					try {
						result = mSysHelper.enable(mItem.getPackage());
						try{
							// Waits one second and rereads the enabled setting; an OK command
							// result becomes a failure unless the state is now DEFAULT or ENABLED.
							Thread.sleep(1000);
						}catch (Throwable e) {
						}
						final int enableState = getPackageManager().getApplicationEnabledSetting(mItem.getPackage());
						if((enableState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) && (enableState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED)){
							result = Result.RUN_CMD_FAILED;
						}
					}catch (Throwable ex) {
						ex.printStackTrace();
						result = Result.RUN_CMD_FAILED;
					}
					if(result == Result.OK){
						int counter = mSP.getInt(Util.COUNTER_KEY, 0);
						final Editor e = mSP.edit();
						e.putInt(Util.COUNTER_KEY, ++counter);
						e.commit();
						limitId = R.string.app_defrosted;
						mItem.removeState(App.STATE_FREEZE);
						res = true;
					}else{
						res = false;
						// HONEYCOMB_MR2 is API 13, so from API 14 on a failure also opens the
						// system details page so the state can be changed by hand.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) onAppDetail();
						limitId = R.string.app_uninstalled_unknow_error;
					}
				}else{
					Result result;
					try {
						result = mSysHelper.disable(mItem.getPackage());
						try{
							Thread.sleep(1000);
						}catch (Throwable e) {
						}
						final int enableState = getPackageManager().getApplicationEnabledSetting(mItem.getPackage());
						// Freezing counts as done only when the state ends as DISABLED or
						// DISABLED_USER.
						if((enableState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) && (enableState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)){
		    				result = Result.RUN_CMD_FAILED;
		    			}
					} catch (SystemCmdException e) {
						result = Result.RUN_CMD_FAILED;
					}
					if(result == Result.OK){
						limitId = R.string.app_frozen;
						mItem.addState(App.STATE_FREEZE);
						res = true;
					}else{
						res = false;
	    				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) onAppDetail();
	    				limitId = R.string.app_uninstalled_unknow_error;
					}
				}
			} else {
				res = false;
				limitId = R.string.su_error;
			}
			return res;
		}

		/**
		 * Removes the APK file and then runs pm uninstall; the final existence check overrides any
		 * reported success if the file is still there.
		 */
		private boolean onDeleteApk() {
			boolean res = true;
			if (!new File(getSourceDir()).isFile()) {
				res = false;
				limitId = R.string.apk_not_found;
			} else {
				if(RootTools.isAccessGiven()) {
					res = mSysHelper.rm(getSourceDir());
					mSysHelper.pmUninstall(mItem.getPackage());
					if(res) {
						limitId = R.string.app_uninstalled;
					} else {
						res = false;
						limitId = R.string.app_uninstalled_unknow_error;
					}
				} else {
					res = false;
					limitId = R.string.su_error;
				}
				
			}

			if (new File(getSourceDir()).isFile()) {
				res = false;
				limitId = R.string.app_uninstalled_unknow_error;
			}

			return res;
		}

		/**
		 * Each step must pass in turn: APK present, app known, backup folder found and writable. A
		 * plain copy is tried first and a root cp is the fallback; only the plain copy path also
		 * starts the cloud backup.
		 */
		private boolean onBackupApk() {
			boolean res;
			if (!new File(getSourceDir()).isFile()) {
				res = false;
				limitId = R.string.apk_not_found;
			} else {

				if (mItem == null) {
					res = false;
					limitId = R.string.app_error;

				} else {
					String backupFolder = Util.getBackupFolder("backup");
					if (TextUtils.isEmpty(backupFolder)) {
						res = false;
						limitId = R.string.cannot_locate_sdcard;
					} else {
						File f = new File(backupFolder);
						if (!f.isDirectory() || !f.canWrite()) {
							res = false;
							limitId = R.string.cannot_grant_rw;
						} else {
							// The destination name comes from getFilename, so it carries the
							// version suffix.
							String destFile = backupFolder + File.separator + getFilename(getSourceDir());

							res = BackupService.copyFile(getSourceDir(), destFile);
							if (res) {
								saveBackupSuccessState(destFile);
								BackupService.cloudBackup(getApplicationContext(), destFile);
							} else {
								if (RootTools.isAccessGiven()) {
									Result result;
									try {
										result = mSysHelper.cp(getSourceDir(), destFile);
									} catch (SystemCmdException e) {
										e.printStackTrace();
										result = Result.RUN_CMD_FAILED;
									}
									if (result == Result.OK) {
										saveBackupSuccessState(destFile);
										res = true;
									} else {
										limitId = R.string.app_backup_unknow_error;
										res = false;
									}
								} else {
									res = false;
									limitId = R.string.su_error;
								}
							}
						}
					}
				}
			}
			return res;
		}

		/**
		 * Records the new backup on the App: mTempFile keeps the FileItem for onPostExecute to
		 * hand to AppMan, then the backup state and date are set and the media scanner is told
		 * about the file. Exceptions are swallowed, which leaves limitId as it was.
		 */
		private void saveBackupSuccessState(String dest) {
			try {
				mTempFile = new FileItem(new File(dest));
				mTempFile.loadInfo(getPackageManager());
				mItem.addBackupItem(mTempFile);
				mItem.addState(App.STATE_BACKUP);
				mItem.setBackupDate(System.currentTimeMillis());
				limitId = R.string.app_backup;
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mTempFile.getFile())));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Disables the commands, shows the spinner and marks the screen busy before the background
		 * step starts.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			setCommandEnable(false);
			getSherlock().setProgressBarIndeterminateVisibility(true);
			waitToActionCompleted();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setCommandEnable(true);
			getSherlock().setProgressBarIndeterminateVisibility(false);

			switch (mId) {
			case TASK_GRANT_ROOT:
				mRoot.setText(rootId);
				// For the grant-root task the commands are enabled only if root was obtained, and
				// the grant button is hidden on success.
				setCommandEnable(result);
				mLimit.setText(limitId);

				if (result) mGrantRoot.setVisibility(View.GONE);
				break;

			case TASK_RESTORE:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);

				if (result) {
					Intent data = new Intent();
					data.putExtra(EXTRA_PKG, mPkg);
					Activity activity = AppDetail.this;
					if (activity != null) activity.setResult(RESULT_OK, data);
					DialogUtil.showToast(getApplicationContext(), limitId);
					
					maybeFinish();
				}
				break;
			case TASK_DELETE_BACKUP:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);

				// The package may have disappeared meanwhile; the screen also closes when the App
				// reports it should be removed.
				verifyOnDeleted();

				if (result) {
					Intent data = new Intent();
					data.putExtra(EXTRA_PKG, mPkg);
					setResult(RESULT_OK, data);

					DialogUtil.showToast(getApplicationContext(), limitId);

					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mTempFile.getFile())));
					// remove in cache
					AppMan.get(getApplicationContext()).removeApkFile(mTempFile);
					
					if (mAdapter != null) mAdapter.notifyDataSetChanged();
				}

				if (mItem.shouldBeRemove(getApplicationContext())) {
					maybeFinish();
				}
				break;

			case TASK_DELETE:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);

				verifyOnDeleted();
				mLimit.setText(limitId);
				DialogUtil.showToast(getApplicationContext(), limitId);
				// A successful system-app delete shows the reboot dialog; a failed one closes the
				// screen after the toast.
				if (result) {
					showRebootDialog();
				} else {
					maybeFinish();
				}

				break;
			case TASK_FREEZE:

				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				if (result) {
					Intent data = new Intent();
					data.putExtra(EXTRA_PKG, mPkg);
					setResult(RESULT_OK, data);
					
					verifyOnDeleted();
					mLimit.setText(limitId);
					DialogUtil.showToast(getApplicationContext(), limitId);

					maybeFinish();
				}
				break;

			case TASK_RESET_APP:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				DialogUtil.showToast(getApplicationContext(), limitId);
				break;

				case TASK_CONVERT_APP:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);
				DialogUtil.showToast(getApplicationContext(), limitId);
				if (result) {
					showRebootDialog();
				}
				break;
			case TASK_BACKUP:
				mRoot.setVisibility(View.GONE);
				mLimit.setText(limitId);

				if (result) {
					Intent data = new Intent();
					data.putExtra(EXTRA_PKG, mPkg);
					Activity activity = AppDetail.this;
					if (activity != null) activity.setResult(RESULT_OK, data);
					mAdapter.notifyDataSetChanged();

					// mTempFile here is the FileItem stored by saveBackupSuccessState during the
					// background step.
					AppMan.get(getApplicationContext()).addApkFile(mTempFile);

					mTextBackupFiles.setText(R.string.backup_files);
					
				}

				// If the package is no longer installed after the backup, the message is toasted
				// and the screen closes.
				if (verifyOnDeleted()) {
					DialogUtil.showToast(getApplicationContext(), limitId);
					maybeFinish();
				}
				break;
			default:
				break;
			}

			mAdapter.notifyDataSetChanged();

			// Whatever branch ran, the caller ends up with RESULT_OK and the package name so it
			// can refresh its entry.
			Activity activity = AppDetail.this;
			if (activity != null) {
				Intent data = new Intent();
				data.putExtra(EXTRA_PKG, mPkg);
				activity.setResult(RESULT_OK, data);
			}
			actionCompleted();
		}
	}

	/**
	 * Title and message follow the app kind; upgraded system apps get only a cancel button, so no
	 * convert task can start from them.
	 */
	class ConvertDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle((mItem.isSystemApp()) ? R.string.convert_to_user_app : R.string.convert_to_system_app)
					.setMessage(mItem.isUpgradeApp() ? R.string.convert_to_upgrade_app_msg : (mItem.isSystemApp()) ? R.string.convert_to_userapp_message : R.string.convert_to_sysapp_message)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				                   
				               }
				           });
			if (!mItem.isUpgradeApp()) {
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   new AppTask(TASK_CONVERT_APP).executeParalel();
			               }
			           });
			}
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Shows each backup as two lines, its name and its full path; ViewHolder keeps the view
	 * lookups on recycled rows.
	 */
	class FileAdapter extends ArrayAdapter<FileItem> {
		private LayoutInflater mInflater;
		
		public FileAdapter(Context context, ArrayList<FileItem> data){
			super(context, data);
			mInflater = LayoutInflater.from(context);
		}
		
		class ViewHolder {
			TextView text1;
			TextView text2;
		}
		
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.item_detail_apk, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) v.findViewById(R.id.text1);
				holder.text2= (TextView) v.findViewById(R.id.text2);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			FileItem item = getItem(position);
			holder.text1.setText(item.getName());
			holder.text2.setText(item.getFile().getAbsolutePath());
			
			return v;
		}
	}

	@Override
	public void onApkLoaded() {
		notifyDataChanged();
	}

	/**
	 * Refreshes the list and switches the label between the found and not-found text on any AppMan
	 * change; mAdapter is null when no app was bound, and then nothing happens.
	 */
	private void notifyDataChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mTextBackupFiles.setText(mAdapter.getCount() > 0 ? R.string.backup_files : R.string.no_backup_file_found);
		}	
	}
	
	@Override
	public void onApkChanged(FileItem item) {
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
}
