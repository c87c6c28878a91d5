/*
 * Shows one app, passed in the starting intent, and runs operations on it, most of them through
 * root: grant root and remount /system read-write, back up the APK, restore or delete a backup,
 * freeze or defrost, reset its data, and uninstall. onCreate reads the item and corrects its
 * frozen state from the package manager. It then binds the views and either reuses the static root
 * flags or starts an AppTask to get root. Each AppTask runs one operation in the background and
 * stores message ids. Its onPostExecute updates the screen, returns the item through setResult and
 * clears the static busy flag that onBackPressed checks. ItemDetailFragment embeds the
 * PaneActivity subclass in a list pane, and PaneActivity sends closing and result delivery through
 * that fragment.
 */
package org.dalritro.rootapps.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.about.Intents;
import com.mivavan.common.utils.LocaleUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.dalritro.ad.AdUtil;
import org.dalritro.appwatcher.AppUtil;
import org.dalritro.appwatcher.WatcherService;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.service.BackupService;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;
import org.dalritro.rootapps.utils.SecureTableUtil;
import org.dalritro.rootapps.utils.ShellInterface;
import org.dalritro.rootapps.utils.Util;
import org.valvidex.toolkit.root.SystemCmd;
import org.valvidex.toolkit.root.SystemCmd.Result;
import org.valvidex.toolkit.root.SystemCmdException;

public class ItemDetailActivity extends Activity implements OnClickListener,
        OnItemClickListener {

    /**
     * Extra key for the App parcel, used both in the intent that starts this screen and in every
     * result intent it sets.
     */
    public static final String ITEM = "org.dalritro.rootapps.model.item";
    public static final String POSITION = "position";
    /**
     * Result extra set to true only after a frozen app was launched from onLaunch.
     */
    public static final String STOP = "org.dalritro.rootapps.model.stop";
    /**
     * Subdirectory names under the app's data directory that the reset receiver deletes.
     */
    public static final String CACHE = "cache";
    public static final String DATABASES = "databases";
    public static final String SHARE_PREFS = "shared_prefs";

    /**
     * Operation ids that AppTask switches on in both doInBackground and onPostExecute.
     */
    private static final int TASK_GRANT_ROOT = 1;
    private static final int TASK_BACKUP = 2;
    private static final int TASK_RESTORE = 3;
    private static final int TASK_DELETE_BACKUP = 4;
    private static final int TASK_DELETE = 5;
    private static final int TASK_FREEZE = 6;
    private static final int TASK_RESET_APP = 7;
    public static final String APPLICATION_INFO = "APPLICATION_INFO";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    /**
     * Static, so they are shared by every instance in the process. Once root is granted, later
     * screens skip the background root request in onCreate.
     */
    static boolean mIsGrantedRoot = false;
    static boolean mIsRemountSystem = false;
    
    /**
     * ADB_ENABLED value read in onCreate and written back in onDestroy. It is static, so the
     * reading from the latest onCreate is the one restored.
     */
    protected static int mAdbEnable;

    private App mItem = null;
    private Button mGrantRoot;
    private Button mBackupAPK;
    private Button mFreeze;
    private Button mReset;
    private Button mUninstall;
    private Button mDataDir;
    private Button mAppDir;
    private Button mLaunch;
    private Button mDetails;

    private ImageView mAppIcon;
    private TextView mAppName;
    private TextView mAppSource;
    private TextView mRoot;
    private TextView mLimit;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;

    /**
     * Lock taken when mWorking and mToasted are written. mWorking is true while a task runs, and
     * mToasted keeps the processing toast from repeating.
     */
    private static Object lock = new Object();
    private static boolean mWorking = false;
    private static boolean mToasted = false;

    /**
     * Request code for the system uninstall screen, matched in onActivityResult.
     */
    private static final int UNINSTALL_APP = 1;
    private PackageManager mPm;
    private ProgressBar mProgressBar;
    private ApplicationInfo mAppInfo;
    private DbHelper mHelper;

    /**
     * Root command helper used for remount, cp, rm, rmdir, enable and disable.
     */
    SystemCmd mSysHelper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtil.setLocale(this);
        setContentView(R.layout.systemapp);
        Util.log(this, "onCreate: %s", 1);
        mHelper = DbHelper.getInstance(this);
        mSysHelper = new SystemCmd(this);
        WatcherService.startWatcherSerice(this);

        // Null when the intent carries no App extra.
        mItem = getShownItem();
        mPm = getPackageManager();
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled but kept their
            // data. If the lookup fails, mAppInfo stays null, and setCommandEnable then disables
            // the app-dependent commands.
            mAppInfo = mPm.getApplicationInfo(mItem.getPackage(),
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            mAppInfo = null;
            Toast.makeText(this, R.string.app_does_not_exists, Toast.LENGTH_SHORT).show();
        }
        
        Util.log(this, "onCreate: %s", 2);
        try {
            // A result is set only when the stored frozen flag disagrees with the real state, so
            // the caller can refresh its row. For example, a stored item that is not frozen while
            // the system reports DISABLED_USER sends a result and gains STATE_FREEZE.
            int enableState = mPm.getApplicationEnabledSetting(mItem.getPackage());
            if (enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || enableState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                if (!mItem.isFrozen()) {
                    Intent res = new Intent();
                    res.putExtra(ITEM, mItem);
                    setMyResult(Activity.RESULT_OK, res);
                }
                mItem.addState(App.STATE_FREEZE);
            } else {
                if (mItem.isFrozen()) {
                    Intent res = new Intent();
                    res.putExtra(ITEM, mItem);
                    setMyResult(Activity.RESULT_OK, res);
                }
                mItem.removeState(App.STATE_FREEZE);
            }
            // Persists the corrected frozen state.
            mHelper.insertOrUpdateApp(mItem);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.app_does_not_exists, Toast.LENGTH_SHORT).show();
        }
        Util.log(this, "onCreate: %s", 3);
        AdUtil.setup(this, R.id.ad_container);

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
        mDetails = (Button) findViewById(R.id.btn_details);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);

        mAppIcon = (ImageView) findViewById(R.id.image_icon);
        mAppName = (TextView) findViewById(R.id.text_appname);
        mAppSource = (TextView) findViewById(R.id.text_source);

        mGrantRoot.setOnClickListener(this);
        mBackupAPK.setOnClickListener(this);
        mUninstall.setOnClickListener(this);
        mFreeze.setOnClickListener(this);
        mReset.setOnClickListener(this);
        mDetails.setOnClickListener(this);
        mDataDir.setOnClickListener(this);
        mAppDir.setOnClickListener(this);
        mLaunch.setOnClickListener(this);

        findViewById(R.id.btn_cancel).setOnClickListener(this);

        findViewById(R.id.btn_market_link).setOnClickListener(this);
        findViewById(R.id.btn_quick_help).setOnClickListener(this);

        Util.log(this, "onCreate: %s", 4);
        
        // CHECK NULL IN MIDDLY CASE
        if (mItem == null) {
            mLimit.setText(R.string.app_not_found);
            mBackupAPK.setEnabled(false);
            mUninstall.setEnabled(false);
        } else {
            // BIND THE DATA
            Bitmap icon = mItem.getIcon();
            // The stored bitmap is preferred. The package manager icon is loaded only when the app
            // info was found.
            if (icon != null)
                mAppIcon.setImageBitmap(icon);
            else {
                if (mAppInfo != null) {
                    Drawable aicon = mAppInfo.loadIcon(mPm);
                    if (aicon != null)
                        mAppIcon.setImageDrawable(aicon);
                }
            }

            String name = mItem.getName();
            // An empty name falls back to the package name.
            if (TextUtils.isEmpty(name))
                name = mItem.getPackage();

            mAppName.setText(name);
            // Shows only the APK file name, and an empty string when the path is not an existing
            // file.
            mAppSource.setText(getSourceName(getSourceDir()));

            // The rows are the item's backup paths. Each onPostExecute calls notifyDataSetChanged
            // so that removals show.
            mAdapter = new ArrayAdapter<String>(this,
                    R.layout.simple_file_item, mItem.getBackupPaths());
            mListView.setAdapter(mAdapter);

            Util.log(this, "onCreate: %s", 5);
            // CHECK THE STATE
            if (mIsGrantedRoot) {
                Util.log(this, "onCreate: %s", 51);
                mRoot.setText(R.string.grant_root_access);
                mLimit.setText(R.string.sysapp_warning);

                setCommandEnable(true);
                if (!mIsRemountSystem) {
                    mIsRemountSystem = mSysHelper.remount("/system", "rw");
                    if (!mIsRemountSystem) {
                        mRoot.setText(R.string.cannot_grant_rw);
                        mLimit.setText("");
                        setCommandEnable(false);
                    }
                }//end if
                Util.log(this, "onCreate: %s", 6);
            } else {
                Util.log(this, "onCreate: %s", 52);
                // Otherwise root is requested in the background, and onPostExecute re-enables the
                // commands.
                new AppTask(TASK_GRANT_ROOT).executeParalel();
            }//end else
        }//end else
        Util.log(this, "onCreate: %s", 7);
        try {
            // The current setting is read before ADB_ENABLE is written. A different prior value
            // shows the debugging message. If the setting is missing, mAdbEnable keeps its earlier
            // value.
            mAdbEnable = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.ADB_ENABLED);
            new SecureTableUtil(this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE); // re-enable
            if (SecureTableUtil.ADB_ENABLE != mAdbEnable) {
                mLimit.setText(R.string.adb_debugging_disable);
            }
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        Util.log(this, "onCreate: %s", 8);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes back the ADB value saved in onCreate.
        new SecureTableUtil(this).writeADBDebuggingState(mAdbEnable);
    }
    
    /**
     * Only marks a task as running. It does not block. It is called from onPreExecute.
     */
    private static void waitToActionCompleted() {
        synchronized (lock) {
            mWorking = true;
        }
    }

    /**
     * Clears both flags, so a back press during a later task can toast again.
     */
    private static void actionCompleted() {
        synchronized (lock) {
            mWorking = false;
            mToasted = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a task runs, and the processing toast shows once per task.
        if (mWorking) {
            if (!mToasted) {
                DialogUtil.showToast(this, R.string.processing);
            }
            mToasted = true;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Null when there is no intent or no ITEM extra.
     */
    public App getShownItem() {
        return getIntent() == null ? null : (App) getIntent().getParcelableExtra(
                ITEM);
    }

    /**
     * -1 when the extra or the intent is absent.
     */
    public int getShownPosition() {
        return getIntent() != null ? getIntent().getIntExtra(POSITION, -1)
                : -1;
    }

    private void setMyResult(int code, Intent res) {
        setResult(code, res);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system uninstall screen returns, a deletion is recorded if the package is
        // gone. The screen then closes whatever the result code.
        if (requestCode == UNINSTALL_APP) {
            verifyOnDeleted();
            maybeFinish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns true only when the item exists and its package is no longer installed. The item then
     * switches from frozen to deleted, and the result carries it.
     */
    private boolean verifyOnDeleted() {
        boolean deleted = false;
        if ((mItem != null) && !Util.hasPackage(this, mItem.getPackage())) {
            // Because the app is not existed
            mItem.removeState(App.STATE_FREEZE);
            mItem.addState(App.STATE_DELETE);
            Intent res = new Intent();
            res.putExtra(ITEM, mItem);
            setResult(RESULT_OK, res);
            deleted = true;
        }
        return deleted;
    }

    /**
     * Prefers the installed APK path, then the path stored in the item, then "" when neither
     * exists.
     */
    private String getSourceDir() {
        return mAppInfo != null ? mAppInfo.sourceDir : (mItem != null ? mItem
                .getSourceDir() : "");
    }

    /**
     * sys needs both root and the rw remount. For example, with root granted but the remount
     * failed, sys is false: the data dir, app dir and reset buttons are off, and uninstall is on
     * only for non-system apps. If hasApp is false, every app-dependent button is disabled.
     */
    private void setCommandEnable(boolean enable) {
        boolean sys = mIsGrantedRoot && mIsRemountSystem;
        boolean hasApp = mAppInfo != null;
        mFreeze.setText(mItem.isFrozen() ? R.string.defrost : R.string.freeze);
        mFreeze.setTextColor(mItem.isFrozen() ? Color.BLUE : Color.RED);

        mBackupAPK.setEnabled(hasApp);
        mDataDir.setEnabled(sys & enable & hasApp);
        mAppDir.setEnabled(sys & enable & hasApp);
        mReset.setEnabled(sys & enable & hasApp);
        mLaunch.setEnabled(hasApp);
        mDetails.setEnabled(hasApp);
        if (sys) {
            mUninstall.setEnabled(enable & hasApp);
        } else {
            mUninstall.setEnabled((!mItem.isSystemApp()) & enable & hasApp);
        }
        // Before ICS, freezing needs root. From ICS on the button stays enabled without root,
        // because freeze() then falls back to the system app details screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mFreeze.setEnabled(sys & enable & hasApp);
        } else {
            mFreeze.setEnabled(hasApp);
        }

        if (mItem.isFrozen()) {
            mLaunch.setText(R.string.launch_hide);
        } else {
            mLaunch.setText(R.string.launch);
            // Launch stays enabled only if the package has a launch intent. The catch also covers
            // a null mAppInfo.
            try {
                Intent i = mPm.getLaunchIntentForPackage(mAppInfo.packageName);
                mLaunch.setEnabled(i == null ? false : true);
            } catch (Throwable e) {
                mLaunch.setEnabled(false);
            }
        }
        // The grant button is hidden once root is granted.
        mGrantRoot.setVisibility(mIsGrantedRoot ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_details) {
            onAppDetail();
        } else if (view.getId() == R.id.btn_reset) {
            // Reset deletes app data, so it asks for confirmation first. "No" only cancels the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.reset_warning)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    new AppTask(TASK_RESET_APP).executeParalel();
                                }
                            })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (view.getId() == R.id.btn_market_link) {
            onMarketLink();
        } else if (view.getId() == R.id.btn_data_dir) {
            onDataDir();
        } else if (view.getId() == R.id.btn_app_dir) {
            onAppDir();
        } else if (view.getId() == R.id.btn_launch) {
            onLaunch();
        } else if (view.getId() == R.id.btn_quick_help) {
            AlertDialog dialog = DialogUtil.createInfoDialog(this, R.string.tips,
                    R.string.app_detail_tips);
            dialog.show();
        } else if (view.getId() == R.id.btn_grant_root) {
            new AppTask(TASK_GRANT_ROOT).executeParalel();
        } else if (view.getId() == R.id.btn_backup_apk) {
            new AppTask(TASK_BACKUP).executeParalel();
        } else if (view.getId() == R.id.btn_freeze) {
            // Defrosting on builds with ads requires a licence, and without one the go-pro dialog
            // shows instead. Freezing goes through freeze().
            if (mItem.isFrozen()) {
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
            // A system app is removed after confirmation by deleting its APK through root
            // (TASK_DELETE). A user app goes to the system uninstall screen.
            if (mItem.isSystemApp()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.confirm_uninstall_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int id) {
                                        new AppTask(TASK_DELETE).executeParalel();
                                    }
                                })
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                onUninstall(mItem);
            }
        } else if (view.getId() == R.id.btn_cancel) {
            finish();
        }
    }

    private void freeze() {
        // Without root and a rw /system, the system app details screen opens instead, so the app
        // can be disabled there.
        boolean sys = mIsGrantedRoot && mIsRemountSystem;
        if (sys) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_freeze_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    new AppTask(TASK_FREEZE).executeParalel();
                                }
                            })
                    .setNegativeButton(R.string.no,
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
        return;
    }

    private void onAppDir() {
        if (mAppInfo != null) {
            // Opens the folder that holds the APK, with the APK highlighted.
            File f = new File(mAppInfo.sourceDir);
            startExplorerActivity(f.getParentFile(), f);
        }
    }
    
    private void startExplorerActivity(File folder, File highlight) {
        try {
            // Uses a directory MIME type and extras that a particular file manager reads. Any
            // failure, including having no activity to handle the intent, shows a dialog that
            // offers the store page of a file explorer.
            String mimeType = "vnd.android.cursor.dir/vnd.mivavan.directory";
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .setDataAndType(
                            Uri.parse("file://" + folder.getAbsolutePath()),
                            mimeType)
                    .putExtra("com.mivavan.filemanager/exitOnBack", true)
                    .putExtra("com.mivavan.filemanager/autoNative", true);
            if (highlight != null) {
                intent.putExtra("com.mivavan.filemanager/highLight",
                        highlight.getAbsolutePath());
            }
            startActivity(intent);
        } catch (Throwable e) {
            Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.file_explorer)
                    .setMessage(R.string.file_explorer_message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    Intents.startMarketAppActivity(
                                            getApplicationContext(),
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
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onDataDir() {
        if (mAppInfo != null) {
            // The data directory opens with nothing highlighted.
            File f = new File(mAppInfo.dataDir);
            startExplorerActivity(f, null);
        } else {
            mLimit.setText(R.string.app_does_not_exists);
        }
    }

    private void onLaunch() {
        if (mAppInfo != null) {
            // On builds with ads, launching a frozen app shows the go-pro dialog instead.
            if (mItem.isFrozen()) {
                if (AdUtil.hasAd()) {
                    DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
                } else {
                    // Once launched, the item is unfrozen and returned with STOP set, and the screen
                    // closes. Each failure shows its message. Any other code is ignored.
                    int res = AppUtil.onLaunch(this, mItem.getPackage());
                    switch (res) {
                    case AppUtil.LAUNCH_DEFROST_FAILURE:
                        mLimit.setText(R.string.defrost_failure_message);
                        break;
                    case AppUtil.LAUNCH_OK:
                        Intent data = new Intent();
                        mItem.removeState(App.STATE_FREEZE);
                        data.putExtra(ITEM, mItem);
                        data.putExtra(STOP, true);
                        setResult(RESULT_OK, data);
                        
                        maybeFinish();
                        break;
                    case AppUtil.LAUNCH_NOT_LAUNCHABLE:
                        mLimit.setText(R.string.launch_error);
                        break;
                    case AppUtil.LAUNCH_SU_FAILURE:
                        mLimit.setText(R.string.su_error);
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // Only LAUNCH_NOT_LAUNCHABLE is reported. Any other result leaves the message
                // unchanged.
                int res = AppUtil.lauchPackage(this, mAppInfo.packageName);
                switch (res) {
                case AppUtil.LAUNCH_NOT_LAUNCHABLE:
                    mLimit.setText(R.string.launch_error);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void onMarketLink() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The catch covers both a null mAppInfo and a device with no store app.
            intent.setData(Uri.parse("market://details?id=" + mAppInfo.packageName));
            startActivity(intent);
        } catch (Throwable e) {
            DialogUtil.showToast(this, R.string.launch_bug); 
            e.printStackTrace();
        }
    }

    private void onAppDetail() {
        boolean launched = false;
        try {
            // Tries the standard app details settings action first, then an explicit settings
            // component that takes a "pkg" extra. A toast shows only if both fail.
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + mAppInfo.packageName));
            startActivity(intent);
            launched = true;
        } catch (Throwable e) {
            launched = false;
            e.printStackTrace();
        }
        if (!launched) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("pkg", mAppInfo.packageName);
                startActivity(intent);
                launched = true;
            } catch (Throwable e) {
                launched = false;
                e.printStackTrace();
            }

            if (!launched) {
                DialogUtil.showToast(this, R.string.launch_bug);
            }
        }
    }

    protected void processRestoreBackupFile(String file) {
        // Uses the same licence gating as defrosting.
        if (AdUtil.hasAd()) {
            if (Util.checkLicence(this)) {
                new AppTask(TASK_RESTORE).executeParalel(file);
            } else {
                DialogUtil.createGoProDialog(this, getString(R.string.pro_package)).show();
            }
        } else {
            new AppTask(TASK_RESTORE).executeParalel(file);
        }
    }

    protected void processDeleteBackupFile(String file) {
        // Deleting a backup has no licence check.
        new AppTask(TASK_DELETE_BACKUP).executeParalel(file);
    }

    private void onUninstall(App app) {
        if (app != null) {
            // The result arrives in onActivityResult under UNINSTALL_APP.
            Uri packageURI = Uri.parse("package:" + app.getPackage());
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                    packageURI);
            startActivityForResult(uninstallIntent, UNINSTALL_APP);
        }
    }

    public String getSourceName(String sourceDir) {
        // Returns the file name only when the path is an existing regular file. For example,
        // "/data/app/com.x-1.apk" gives "com.x-1.apk", and a missing file gives "".
        String name = "";
        if (!TextUtils.isEmpty(sourceDir)) {
            File f = new File(sourceDir);
            if (f.isFile()) {
                name = f.getName();
            }
        }

        return name;
    }

    /**
     * Builds the backup file name from the APK name and the installed versionName. For example,
     * "/data/app/com.x-1.apk" with version "2.0" gives "com.x-1_2.0.apk". A missing file gives
     * "noname_<millis>" plus the version, and no versionName adds no suffix. replace strips every
     * ".apk" occurrence, not only the suffix.
     */
    public String getFilename(String sourceDir) {
        String name = null;
        if (!TextUtils.isEmpty(sourceDir)) {
            File f = new File(sourceDir);
            if (f.isFile()) {
                name = f.getName();
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = "noname_" + System.currentTimeMillis();
        }

        name = name.replace(".apk", "");
        String version;
        try {
            PackageInfo pinfo = mPm.getPackageInfo(mItem.getPackage(), 0);
            version = pinfo.versionName;
        } catch (NameNotFoundException e) {
            version = "";
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(version)) {
            version = "_" + version;
        }
        return name + version + ".apk";
    }

    /**
     * Hook called after each task. It does nothing here, and PaneActivity overrides it to refresh
     * the list.
     */
    public void maybeNotifyParentDataSetChanged() {
    }

    /**
     * Closing hook. PaneActivity removes its pane instead of finishing.
     */
    public void maybeFinish() {
        finish();
    }

    /**
     * Hook with no behavior here.
     */
    public void maybeRemove() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
        // Positions outside the backup list are ignored. The chosen path is captured for the
        // dialog's Delete and Restore callbacks.
        if (pos >= 0 && pos < mItem.getBackupPaths().size()) {
            final String file = mItem.getBackupPaths().get(pos);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Backup file: " + file)
                    .setCancelable(false)
                    .setPositiveButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    processDeleteBackupFile(file);
                                }
                            })
                    .setNeutralButton(R.string.restore,
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int id) {
                                    processRestoreBackupFile(file);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Runs one operation per instance, chosen by mId. limitId and rootId are string ids written in
     * the background and read in onPostExecute. They stay R.string._null when an operation does
     * not set them.
     */
    class AppTask extends AsyncTaskCompat<String, Boolean, Boolean> {
        private int mId;
        int limitId = R.string._null;
        int rootId = R.string._null;
        private SharedPreferences mSP;

        public AppTask(int id) {
            mId = id;
            // The preferences hold the action counter under Util.COUNTER_KEY, which is incremented
            // after a successful restore or defrost.
            mSP = PreferenceManager.getDefaultSharedPreferences(ItemDetailActivity.this);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is read only for delete-backup and restore, which are started with a file
            // path. An unknown id returns null.
            Boolean result = null;
            switch (mId) {
            case TASK_GRANT_ROOT:
                result = requestRoot();
                break;
            case TASK_BACKUP:
                result = onBackupApk();
                break;

            case TASK_DELETE:
                result = onDeleteApk();
                break;

            case TASK_DELETE_BACKUP:
                result = onDeleteBackupFile(params[0]);
                break;

            case TASK_RESTORE:
                result = onRestore(params[0]);
                break;

            case TASK_FREEZE:
                result = onFreeze();
                break;
            case TASK_RESET_APP:
                result = onReset();
                break;
            }
            return result;
        }

        /**
         * Kills the package's background processes, then sends the restart query whose final
         * receiver performs the reset.
         */
        private void forceStopPackage(String pkgName) {
            ActivityManager am = (ActivityManager) ItemDetailActivity.this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(pkgName);
            checkForceStop();
        }

        /**
         * An ordered broadcast naming the package and its uid, with mCheckKillProcessesReceiver as
         * the final receiver. A null mAppInfo throws here, which onReset catches.
         */
        private void checkForceStop() {
            Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART",
                    Uri.fromParts("package", ItemDetailActivity.this.mAppInfo.packageName, null));
            intent.putExtra("android.intent.extra.PACKAGES",
                    new String[] { ItemDetailActivity.this.mAppInfo.packageName });
            intent.putExtra(Intent.EXTRA_UID, ItemDetailActivity.this.mAppInfo.uid);
            sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver, null,
                    0, null, null);
        }

        /**
         * This is the final receiver of the ordered broadcast, so it runs after all other
         * receivers of the restart query, on the main thread. Reset counts as successful only when
         * both the databases and shared_prefs removals succeed. The outcome of the cache removal
         * is not checked. onReset waits for its first run, so onPostExecute shows its message.
         */
        private final BroadcastReceiver mCheckKillProcessesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String cachePath = ItemDetailActivity.this.mAppInfo.dataDir + File.separator + CACHE
                        + File.separator;
                String prefsPath = ItemDetailActivity.this.mAppInfo.dataDir + File.separator
                        + SHARE_PREFS + File.separator;
                String databasesPath = ItemDetailActivity.this.mAppInfo.dataDir + File.separator + DATABASES
                        + File.separator;
                boolean res = false;
                boolean databasesRemoved = false;
                boolean prefsRemoved = false;
                try {
                    if (ShellInterface.isSuAvailable()) {
                        mSysHelper.rmdir(cachePath);
                        databasesRemoved = mSysHelper.rmdir(databasesPath);
                        prefsRemoved = mSysHelper.rmdir(prefsPath);
                    }
                    res = databasesRemoved & prefsRemoved;
                } catch (Throwable t) {
                    res = false;
                    t.printStackTrace();
                }
                if (res) {
                    limitId = R.string.reset_sucessful;
                } else {
                    limitId = R.string.reset_error;
                }
                mResetDone.countDown();
            }
        };
        /**
         * Counts down once. await returns after the first countDown, and later countDowns have no
         * effect.
         */
        private final CountDownLatch mResetDone = new CountDownLatch(1);

        /**
         * Always returns true. The outcome is only the message in limitId, shown as a toast. If
         * anything throws before the broadcast is sent, the await is skipped and limitId stays
         * _null.
         */
        private boolean onReset() {
            try {
                forceStopPackage(ItemDetailActivity.this.mAppInfo.packageName);
                checkForceStop();
                mResetDone.await();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Deletes through mSysHelper, then a final existence check decides the outcome. If the
         * file still exists, the result is an error and false. Otherwise the path is dropped from
         * the item and saved. For example, a delete that returns false while the file is already
         * gone removes the path, but res stays false and limitId keeps the error.
         */
        private Boolean onDeleteBackupFile(String file) {
            boolean res = false;
            res = mSysHelper.deleteFileOnSDCard(new File(file));
            if (res && mItem != null) {
                limitId = R.string.backup_file_deleted;
                mItem.removeBackupPath(file);
                mHelper.insertOrUpdateApp(mItem);
            } else {
                limitId = R.string.apk_backup_delete_error;
            }
            if (new File(file).isFile()) {
                limitId = R.string.apk_backup_delete_error;
                res = false;
            } else {
                if (mItem != null) {
                    mItem.removeBackupPath(file);
                    mHelper.insertOrUpdateApp(mItem);
                }
            }
            return res;
        }

        /**
         * Copies the backup over the current APK path with root cp. Success increments the
         * counter, clears STATE_DELETE and persists the item. A non-OK copy opens the installer
         * with the backup file and returns false, leaving limitId unchanged.
         */
        private boolean onRestore(String file) {
            boolean res = false;
            File f = new File(file);
            if (!f.isFile()) {
                limitId = R.string.apk_not_found;
                res = false;
            } else if (mItem == null) {
                res = false;
                limitId = R.string.app_error;
            } else {
                if (ShellInterface.isSuAvailable()) {
                    SystemCmd.Result result;
                    try {
                        result = mSysHelper.cp(file, mItem.getSourceDir());
                        if (result == Result.OK) {
                            int counter = mSP.getInt(Util.COUNTER_KEY, 0);
                            Editor e = mSP.edit();
                            e.putInt(Util.COUNTER_KEY, counter + 1);
                            e.commit();
                            
                            limitId = R.string.app_restore_succcess;
                            mItem.removeState(App.STATE_DELETE);
                            mHelper.insertOrUpdateApp(mItem);
                            res = true;
                        } else {
                            org.dalritro.rootapps.utils.Intents.startInstallIntent(ItemDetailActivity.this, f);
                        }
                    } catch (SystemCmdException e) {
                        limitId = R.string.app_restore_unknow_error;
                        res = false;
                    }
                } else {
                    limitId = R.string.su_error;
                    res = false;
                }
            }
            return res;
        }

        /**
         * The command result alone is not accepted: the real enabled state is checked afterwards.
         * On failure from API 14 on, the app details screen opens so the user can change the state
         * by hand.
         */
        private boolean onFreeze() {
            boolean res = false;
            boolean isFrozen = mItem.isFrozen();

            if (mItem == null) {
                res = false;
                limitId = R.string.app_error;
            } else {
                if (ShellInterface.isSuAvailable()) {
                    SystemCmd.Result result;
                    if (isFrozen) {
                        try {
                            result = mSysHelper.enable(mItem.getPackage());
                            // Defrosting counts only if the package is now ENABLED or DEFAULT. For
                            // example, OK from enable while the package still reports
                            // DISABLED_USER becomes RUN_CMD_FAILED.
                            int enable = getPackageManager().getApplicationEnabledSetting(mItem.getPackage());
                            if (enable != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && enable != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                                result = SystemCmd.Result.RUN_CMD_FAILED;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            result = SystemCmd.Result.RUN_CMD_FAILED;
                        }
                        if (result == Result.OK) {
                            int counter = mSP.getInt(Util.COUNTER_KEY, 0);
                            Editor e = mSP.edit();
                            e.putInt(Util.COUNTER_KEY, counter + 1);
                            e.commit();
                            
                            limitId = R.string.app_defrosted;
                            mItem.removeState(App.STATE_FREEZE);
                            mHelper.insertOrUpdateApp(mItem);
                            res = true;
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                onAppDetail();
                            }
                            limitId = R.string.app_uninstalled_unknow_error;
                        }
                    } else {
                        try {
                            result = mSysHelper.disable(mItem.getPackage());
                            // Freezing counts only if the package now reports DISABLED or
                            // DISABLED_USER.
                            int enable = getPackageManager().getApplicationEnabledSetting(mItem.getPackage());
                            if (enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                                result = SystemCmd.Result.RUN_CMD_FAILED;
                            }
                        } catch (SystemCmdException e) {
                            result = SystemCmd.Result.RUN_CMD_FAILED;
                        }
                        if (result == Result.OK) {
                            limitId = R.string.app_frozen;

                            mItem.addState(App.STATE_FREEZE);
                            mHelper.insertOrUpdateApp(mItem);
                            res = true;
                        } else {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                                onAppDetail();
                            }
                            limitId = R.string.app_uninstalled_unknow_error;
                        }
                    }
                } else {
                    res = false;
                    limitId = R.string.su_error;
                }
            }
            return res;
        }

        /**
         * Removes the APK through root. The final isFile check overrides the result: if the file
         * still exists, limitId is an error and the result is false.
         */
        private boolean onDeleteApk() {
            boolean res = false;
            if (!new File(getSourceDir()).isFile()) {
                limitId = R.string.apk_not_found;
                res = false;
            } else {
                if (ShellInterface.isSuAvailable()) {
                    res = mSysHelper.rm(getSourceDir());
                    if (res) {
                        limitId = R.string.app_uninstalled;
                        res = true;
                    } else {
                        limitId = R.string.app_uninstalled_unknow_error;
                    }
                } else {
                    limitId = R.string.su_error;
                    res = false;
                }
            }
            if (new File(getSourceDir()).isFile()) {
                limitId = R.string.app_uninstalled_unknow_error;
                res = false;
            }
            return res;
        }

        /**
         * Needs an existing APK, the item, and a writable backup directory. A plain file copy is
         * tried first, then a root cp if su is available. Only a plain copy success triggers the
         * cloud backup.
         */
        private boolean onBackupApk() {
            boolean res = false;
            if (!new File(getSourceDir()).isFile()) {
                limitId = R.string.apk_not_found;
                res = false;
            } else {
                if (mItem == null) {
                    limitId = R.string.app_error;
                    res = false;
                } else {
                    String backupFolder = Util.getBackupFolder("backup");
                    if (TextUtils.isEmpty(backupFolder)) {
                        limitId = R.string.cannot_locate_sdcard;
                        res = false;
                    } else {
                        File f = new File(backupFolder);
                        if (f.isDirectory() && f.canWrite()) {
                            // copy to...
                            String destFile = backupFolder + File.separator
                                    + getFilename(getSourceDir());
                            res = BackupService.copyFile(getSourceDir(), destFile);
                            if (res) {
                                saveBackupSuccessState(destFile);
                                BackupService.cloudBackup(getApplicationContext(), destFile);
                            } else if (ShellInterface.isSuAvailable()) {
                                SystemCmd.Result result;
                                try {
                                    result = mSysHelper.cp(getSourceDir(), destFile);
                                } catch (SystemCmdException e) {
                                    e.printStackTrace();
                                    result = SystemCmd.Result.RUN_CMD_FAILED;
                                }
                                if (result == Result.OK) {
                                    saveBackupSuccessState(destFile);
                                } else {
                                    limitId = R.string.app_backup_unknow_error;
                                    res = false;
                                }
                            } else {
                                limitId = R.string.su_error;
                                res = false;
                            }
                        } else {
                            limitId = R.string.cannot_grant_rw;
                            res = false;
                        }
                    }
                }
            }
            return res;
        }

        /**
         * Records the path, the backup state and the time, then persists them. Any exception is
         * only logged, and limitId stays as before.
         */
        private void saveBackupSuccessState(String dest) {
            try {
                mItem.addBackupPath(dest);
                mItem.addState(App.STATE_BACKUP);
                mItem.setBackupDate(System.currentTimeMillis());
                mHelper.insertOrUpdateApp(mItem);
                limitId = R.string.app_backup;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the static flags that later screens reuse. Returns true only when root was granted
         * and /system was remounted rw.
         */
        private boolean requestRoot() {
            boolean res = false;
            mIsGrantedRoot = ShellInterface.isSuAvailable();
            if (mIsGrantedRoot) {
                rootId = R.string.grant_root_access;
                limitId = R.string.sysapp_warning;
                res = true;

                mIsRemountSystem = mSysHelper.remount("/system", "rw");
                if (!mIsRemountSystem) {
                    rootId= R.string.cannot_grant_rw;
                    limitId = R.string._null;
                    res = false;
                }
            } else {
                rootId= R.string.cannot_grant_root_access;
                limitId = R.string._null;
                res = false;
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setCommandEnable(false);
            mProgressBar.setVisibility(View.VISIBLE);
            waitToActionCompleted();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            setCommandEnable(true);
            mProgressBar.setVisibility(View.GONE);
            switch (mId) {
            case TASK_GRANT_ROOT:
                mRoot.setText(rootId);
                mLimit.setText(limitId);
                if (result) {
                    mGrantRoot.setVisibility(View.GONE);
                } else {
                    // When root is not obtained, the ADB setting is written as enabled again.
                    new SecureTableUtil(ItemDetailActivity.this).writeADBDebuggingState(SecureTableUtil.ADB_ENABLE);
                }
                break;

            case TASK_BACKUP:
                mRoot.setVisibility(View.GONE);
                mLimit.setText(limitId);
                if (result) {
                    Intent data = new Intent();
                    data.putExtra(ITEM, mItem);
                    if (ItemDetailActivity.this != null) {
                        ItemDetailActivity.this.setResult(RESULT_OK, data);
                    }
                }

                // A backup can reveal that the app is gone. In that case a toast shows and the
                // screen closes.
                if (verifyOnDeleted()) {
                    DialogUtil.showToast(getApplicationContext(), limitId);
                    maybeFinish();
                }
                break;

            case TASK_RESTORE:
                mRoot.setVisibility(View.GONE);
                mLimit.setText(limitId);
                if (result) {
                    Intent data = new Intent();
                    data.putExtra(ITEM, mItem);
                    if (ItemDetailActivity.this != null) {
                        ItemDetailActivity.this.setResult(RESULT_OK, data);
                    }
                    DialogUtil.showToast(getApplicationContext(), limitId);
                    maybeFinish();
                }
                break;
            case TASK_DELETE_BACKUP:
                mRoot.setVisibility(View.GONE);
                mLimit.setText(limitId);
                verifyOnDeleted();
                if (result) {
                    Intent data = new Intent();
                    data.putExtra(ITEM, mItem);
                    setResult(RESULT_OK, data);
                    DialogUtil.showToast(getApplicationContext(), limitId);
                }

                // The item decides whether it should leave the list, and the screen closes if so.
                if (mItem.shouldBeRemove(getApplicationContext())) {
                    maybeFinish();
                }
                break;

            case TASK_DELETE:
                mRoot.setVisibility(View.GONE);
                mLimit.setText(limitId);
                // Deleting always closes the screen, whether or not it succeeded.
                verifyOnDeleted();
                DialogUtil.showToast(getApplicationContext(), limitId);
                maybeFinish();
                break;

            case TASK_FREEZE:
                mRoot.setVisibility(View.GONE);
                mLimit.setText(limitId);
                if (result) {
                    Intent data = new Intent();
                    data.putExtra(ITEM, mItem);
                    setResult(RESULT_OK, data);
                    verifyOnDeleted();
                    DialogUtil.showToast(getApplicationContext(), limitId);
                    maybeFinish();
                }
                break;

            case TASK_RESET_APP:
                // Reset reports only through the toast and leaves mLimit unchanged.
                mRoot.setVisibility(View.GONE);

                DialogUtil.showToast(getApplicationContext(), limitId);
                break;
            }
            mAdapter.notifyDataSetChanged();
            maybeNotifyParentDataSetChanged();
            // This final result replaces any set above with the same item, so the caller always
            // gets the item after a task.
            if(ItemDetailActivity.this != null) {
                Intent data = new Intent();
                data.putExtra(ITEM, mItem);
                ItemDetailActivity.this.setResult(RESULT_OK, data);
            }
            actionCompleted();

        }
    }


    /**
     * The detail screen as the pane beside AppListFragment's list (dual pane). It runs a
     * PaneActivity for the list's checked item inside the pane, so the pane does all this screen
     * does.
     */
    public static class ItemDetailFragment extends Fragment {
        /**
         * Set by AppListFragment once the fragment is shown in its pane.
         */
        public boolean mIsDualPane;
        private AppListFragment mList;
        private int mPosition = -1;
        private LocalActivityManager mLam;

        /**
         * The position is captured when the fragment is created, from the list's checked position.
         */
        public static ItemDetailFragment newInstance(AppListFragment list) {
            ItemDetailFragment f = new ItemDetailFragment();
            f.mList = list;
            f.mPosition = list.getCurCheckPosition();
            return f;
        }

        /**
         * -1 for a pane the system restored without its list, so the list replaces it.
         */
        public int getShownPosition() {
            return mPosition;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // mList is set only by newInstance, so a fragment the system recreated has no list and
            // shows no view.
            if (mList == null) {
                return null;
            }
            // Single mode, with no saved state passed to the embedded activity.
            mLam = new LocalActivityManager(getActivity(), true);
            mLam.dispatchCreate(null);
            // In the same process the extra stays the list's own App object, so what the pane
            // changes shows in the list.
            Intent intent = new Intent(getActivity(), PaneActivity.class);
            // The position is read back through getShownPosition in the embedded activity.
            intent.putExtra(ITEM, mList.getCurCheckItem());
            intent.putExtra(POSITION, mPosition);
            // The activity is started under the id ITEM. mPane is assigned only after
            // startActivity returns, so PaneActivity overrides that use mPane must not run during
            // its onCreate.
            View v = mLam.startActivity(ITEM, intent).getDecorView();
            ((PaneActivity) mLam.getActivity(ITEM)).mPane = this;
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (mLam != null) {
                // Forwards the fragment's lifecycle so that the embedded activity resumes, pauses,
                // stops and is destroyed with it.
                mLam.dispatchResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mLam != null) {
                // Passes whether the host is finishing, so the embedded activity pauses with the
                // same state.
                mLam.dispatchPause(getActivity().isFinishing());
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mLam != null) {
                mLam.dispatchStop();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mLam != null) {
                // true finishes the embedded activities as they are destroyed.
                mLam.dispatchDestroy(true);
            }
        }

        /**
         * Results of the screens the pane starts come back here (PaneActivity).
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Hands the result to the embedded screen, found by its id ITEM, which handles
            // UNINSTALL_APP.
            if (mLam != null) {
                ((ItemDetailActivity) mLam.getActivity(ITEM)).onActivityResult(requestCode,
                        resultCode, data);
            }
        }
    }

    /**
     * This screen inside ItemDetailFragment's pane. Ending it closes the pane and updates the list
     * instead of finishing the list's activity. A FragmentActivity host does not hand results to
     * an embedded activity, so screens are started for a result through the fragment.
     */
    public static class PaneActivity extends ItemDetailActivity {
        /**
         * Set by ItemDetailFragment after starting this activity. It is null during onCreate.
         */
        ItemDetailFragment mPane;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Must come before super.onCreate, because that call sets the content view.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void maybeNotifyParentDataSetChanged() {
            // Refreshes the host list after each task.
            mPane.mList.notifyDataSetChanged();
        }

        @Override
        public void maybeFinish() {
            // The list decides whether to drop the item. The pane is removed only while it is
            // still attached.
            mPane.mList.maybeRemoveApp(getShownItem());
            mPane.mList.notifyDataSetChanged();
            if (mPane.isAdded()) {
                mPane.getFragmentManager().beginTransaction().remove(mPane).commit();
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Activity.startActivity passes -1, so plain starts run here directly. Non-negative
            // codes go through the fragment, so their results reach
            // ItemDetailFragment.onActivityResult.
            if (requestCode < 0) {
                super.startActivityForResult(intent, requestCode);
            } else {
                mPane.startActivityForResult(intent, requestCode);
            }
        }
    }
}
