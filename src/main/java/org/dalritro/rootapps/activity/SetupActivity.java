/*
 * Runs a one-time setup pass that fills the app database and then prunes it, showing progress text
 * and a spinner. Control moves through mHandler messages: onCreate posts the scan start,
 * ScanAppTask posts scan done, and the handler then starts VerifyDBTask, whose completion stores
 * PREF_SCAN_APPS and finishes with RESULT_OK. When PREF_SCAN_APPS is already true, the per-app
 * scan is skipped, but backup APKs found in the old-version backup folder are still written to the
 * database. Both tasks use the DbHelper singleton, and the activity's shared views show their
 * progress.
 */
package org.dalritro.rootapps.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.common.utils.LocaleUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.compatibility.PrefUtils;
import org.dalritro.rootapps.compatibility.PrefUtils.AppInfo;
import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;

public class SetupActivity extends Activity {
    public static final String TAG = "SetupActivity";

    public static final String APP_SET_UP = "app_set_up";

    /**
     * Preference key recording that setup has completed. ScanAppTask reads it, and it is set to
     * true only after verification finishes.
     */
    public static final String PREF_SCAN_APPS = "PREF_SCAN_APPS";

    /**
     * Sentinel used for the size when an ADD_PKG_DONE message reports failure.
     */
    private static final int SIZE_INVALID = -1;
    /**
     * Message codes for the handler. Setup runs them in the order 1, 2, 3, 4, and each step's
     * completion posts the next step.
     */
    protected static final int TASK_SCAN_APPS_START = 1;
    protected static final int TASK_SCAN_APPS_DONE = 2;
    protected static final int TASK_VERIFY_APPS_START = 3;
    protected static final int TASK_VERIFY_APPS_DONE = 4;
    private static final int TASK_ADD_PKG_START = 6;
    private static final int TASK_ADD_PKG_DONE = 7;
    /**
     * Bundle keys carried by ADD_PKG messages: package name, formatted size string, raw size as a
     * long, and a success flag.
     */
    private static final String ATTR_PKG_NAME = "p";
    private static final String ATTR_PKG_SIZE_STR = "f";
    private static final String ATTR_PKG_STATS = "s";
    private static final String ATTR_GET_SIZE_STATUS = "passed";

    private PackageManager mPm;

    /**
     * Receives every App that ScanAppTask inserts successfully. It starts empty in onCreate.
     */
    private ArrayList<App> mCachedApps;

    private TextView mScanText;
    private TextView mVerifyText;
    private ProgressBar mProgress;

    /**
     * Handler created with the no-argument constructor, so it is bound to the looper of the thread
     * that builds the activity. Each case either starts a task or posts the next step.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TASK_SCAN_APPS_START:
                    new ScanAppTask(getApplicationContext()).executeParalel();
                    break;
                case TASK_SCAN_APPS_DONE:
                    // Verification starts whenever the scan reports done, including after a scan
                    // error, because onPostExecute always sends this message.
                    Message nextMessage = new Message();
                    nextMessage.what = TASK_VERIFY_APPS_START;
                    mHandler.sendMessage(nextMessage);
                    break;
                case TASK_ADD_PKG_START:
                    Bundle startData = msg.getData();
                    String startPkgName = null;
                    if (startData != null) {
                        startPkgName = startData.getString(ATTR_PKG_NAME);
                    }
                    // A message with no Bundle or no package name is only logged.
                    if (startPkgName == null) {
                        Log.w(TAG, "Ignoring message:ADD_PKG_START for null pkgName");
                    }
                    break;
                case TASK_ADD_PKG_DONE:

                    final Bundle data = msg.getData();
                    String pkgName = null;
                    if (data != null) {
                        pkgName = data.getString(ATTR_PKG_NAME);
                    }
                    if (pkgName == null) {
                        Log.w(TAG, "Ignoring message:ADD_PKG_START for null pkgName");
                    } else {
                        // When the flag is false, size stays SIZE_INVALID and the database is not
                        // touched. On success, only the formatted string is written.
                        final boolean status = data.getBoolean(ATTR_GET_SIZE_STATUS);
                        long size = SIZE_INVALID;
                        String formattedSize = null;
                        if (status) {
                            size = data.getLong(ATTR_PKG_STATS);
                            formattedSize = data.getString(ATTR_PKG_SIZE_STR);
                            DbHelper.getInstance(getApplicationContext()).updateAppSize(pkgName, formattedSize);
                        }

                    }
                    break;
                case TASK_VERIFY_APPS_START:
                    new VerifyDBTask(getApplicationContext()).executeParalel();
                    break;
                case TASK_VERIFY_APPS_DONE:
                    // The flag is stored before finishing, so the next run skips the per-app scan.
                    setPrefValue(SetupActivity.this, SetupActivity.PREF_SCAN_APPS, true);
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    ;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so setup cannot be left mid-run; the user only sees a toast.
        Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing key reads as false, so a fresh install performs the full scan.
     */
    public boolean getPrefValue(String key) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean(key, false);
    }

    public static void setPrefValue(Context c, String key, boolean value) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean(key, value);
        // commit() writes synchronously; its boolean result is ignored.
        e.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleUtil.setLocale(this);

        mPm = this.getPackageManager();
        mCachedApps = new ArrayList<App>();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_activity);

        mScanText = (TextView)findViewById(R.id.scan_apps);
        // Both status lines stay hidden until the matching task's onPreExecute shows them.
        mScanText.setVisibility(View.GONE);
        mVerifyText = (TextView)findViewById(R.id.verify_apps);
        mVerifyText.setVisibility(View.GONE);

        mProgress = (ProgressBar)findViewById(R.id.progressBar1);
        // The scan is queued as a message rather than started directly, so it begins only after
        // onCreate returns and the looper processes the queue.
        Message msg = new Message();
        msg.what = TASK_SCAN_APPS_START;
        mHandler.sendMessage(msg);
    }

    /**
     * Inserts installed packages into the database and reports 0 on success or -1 when the
     * transaction fails.
     */
    class ScanAppTask extends AsyncTaskCompat<Void, Object, Integer> {
        private Context mContext;
        private int mAppCount;
        private DbHelper mHelper;

        private List<ApplicationInfo> mInstalledAppList;
        /**
         * Snapshot of PREF_SCAN_APPS taken in onPreExecute and used by doInBackground.
         */
        private boolean mHasScan;
        /**
         * Maps package name to backup info for every recognised APK in the backup folder.
         */
        private HashMap<String, AppInfo> mOldData;

        public ScanAppTask(Context c) {
            mContext = c;
            mHelper = DbHelper.getInstance(getApplicationContext());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHasScan = getPrefValue(PREF_SCAN_APPS);
            mProgress.setVisibility(View.VISIBLE);
            mScanText.setVisibility(View.VISIBLE);

            // GET_UNINSTALLED_PACKAGES also returns packages that were uninstalled but kept their
            // data. The list is fetched here so its size is known before progress starts.
            mInstalledAppList = mPm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            mAppCount = mInstalledAppList.size();

            // Initial progress is 0 of mAppCount.
            mScanText.setText(mContext.getString(R.string.scan_apps, 0, mAppCount));

            loadOldVersionData();
        }

        /**
         * Tries each .apk in the backup folder, first against the pro package and then the free
         * one. A later file with the same package name replaces the earlier one. Any failure
         * leaves the map partial or empty, and no exception escapes.
         */
        void loadOldVersionData() {
            mOldData = new HashMap<String, PrefUtils.AppInfo>();
            try {
                final PrefUtils pref = PrefUtils.getInstance(mContext);
                final File backup = new File(PrefUtils.getBackupFolder());
                if (backup == null || !backup.isDirectory()) {
                    return;
                }
                File[] files = backup.listFiles();
                // listFiles() returns null on an I/O error, which is treated like an empty folder.
                if (files == null) {
                    return;
                }

                for (File f : files) {
                    if (f.getAbsolutePath().endsWith(".apk")) {
                        try {
                            AppInfo appInfo = pref.loadFromApp(f.getName(), PrefUtils.PRO_PACKAGE);
                            if (appInfo == null) {
                                appInfo = pref.loadFromApp(f.getName(), PrefUtils.FREE_PACKAGE);
                            }
                            if (appInfo != null) {
                                appInfo.backupFile = f.getAbsolutePath();
                                mOldData.put(appInfo.pkgName, appInfo);
                            }
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (!mHasScan) {
                try {
                    // All inserts share one transaction. A failure for one app is caught inside
                    // the loop, so the other apps still commit.
                    mHelper.getDb().beginTransaction();
                    int appCount = 0;
                    for (ApplicationInfo info : mInstalledAppList) {
                        try {
                            String pkgName = info.packageName;
                            String appName = info.loadLabel(mPm).toString();
                            Drawable icon = null;
                            try {
                                icon = info.loadIcon(mPm);
                            } catch (Throwable e) {
                            }
                            Bitmap iconBitmap = null;
                            // Only BitmapDrawable icons are kept; any other drawable type leaves
                            // the icon null.
                            if (icon != null && icon instanceof BitmapDrawable) {
                                iconBitmap = ((BitmapDrawable)icon).getBitmap();
                            }
                            App app = new App(appName);
                            app.setPackage(pkgName);
                            app.setFlags(info.flags);
                            app.setIcon(iconBitmap);
                            // A disabled package is stored as frozen, and an enabled one as having
                            // no state.
                            if (info.enabled) {
                                app.setState(App.STATE_NONE);
                            } else {
                                app.setState(App.STATE_FREEZE);
                            }

                            // A matching backup marks its entry as checked, so the loop below
                            // skips it. It also attaches the backup path and adds the backup
                            // state.
                            if (mOldData.containsKey(pkgName)) {
                                AppInfo ainfo = mOldData.get(pkgName);
                                ainfo.checked = true;
                                app.addBackupPath(ainfo.backupFile);
                                app.addState(App.STATE_BACKUP);
                            }
                            app.setSourceDir(info.sourceDir);
                            app.setDataDir(info.dataDir);
                            // The size counts only the APK at sourceDir; for example, a
                            // 2,000,000-byte file becomes a string of about 2 MB.
                            app.setSize(Formatter.formatFileSize(mContext, new File(info.sourceDir).length()));
                            mHelper.insertOrUpdateApp(app);
                            mCachedApps.add(app);
                            appCount++;
                            // The count covers only apps that were stored, so the final progress
                            // can stay below mAppCount when some apps throw.
                            publishProgress(appCount, pkgName);

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    // The transaction is marked successful only after the whole loop, so
                    // endTransaction commits every insert together.
                    mHelper.getDb().setTransactionSuccessful();
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Returning -1 makes onPostExecute show the database error toast.
                    return -1;
                } finally {
                    try {
                        mHelper.getDb().endTransaction();
                    } catch (RuntimeException e) {
                        return -1;
                    }
                }
            } // if(!mHasScan)
            // add backed-up apps from old version data
            // that were not found among the installed apps
            try {
                // When mHasScan is true, the first loop never ran and no entry is checked. Every
                // entry with a package name is then inserted or updated again on each run.
                for (PrefUtils.AppInfo ainfo : mOldData.values()) {
                    if (!ainfo.checked
                            && !TextUtils.isEmpty(ainfo.pkgName)) {
                        App app = new App(ainfo.name);
                        app.setPackage(ainfo.pkgName);
                        app.addBackupPath(ainfo.backupFile);
                        app.addState(App.STATE_BACKUP);
                        // Builds a source path from the backup file name; for example, a backup
                        // named Foo.apk gives /system/app/Foo.apk.
                        app.setSourceDir("/system/app/" + new File(ainfo.backupFile).getName());
                        mHelper.insertOrUpdateApp(app);
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
            // Returns 0 even when the backup loop above failed partway.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            mScanText.setText(mContext.getString(R.string.scan_apps, (Integer)values[0], mAppCount));
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mProgress.setVisibility(View.GONE);
            // An error only produces a toast; the flow still moves on to verification.
            if (result < 0) {
                DialogUtil.showToast(mContext,
                        R.string.scan_app_db_error);
            }
            Message msg = new Message();
            msg.what = TASK_SCAN_APPS_DONE;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Walks every stored app and deletes those whose App.shouldBeRemove returns true, then posts
     * the final message.
     */
    class VerifyDBTask extends AsyncTaskCompat<Void, Object, Void> {
        private Context mContext;
        private int mAppCount;
        private DbHelper mHelper;

        private String mMessage;

        public VerifyDBTask(Context c) {
            mContext = c;
            mHelper = DbHelper.getInstance(getApplicationContext());

            mMessage = c.getString(R.string.verify_apps);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.setVisibility(View.VISIBLE);
            mVerifyText.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The full result is loaded before any removal, so deleting rows does not affect the
            // loop bounds.
            ArrayList<App> apps = mHelper.queryApps(null);
            mAppCount = apps.size();
            for (int i = 0; i < mAppCount; i++) {
                App app = apps.get(i);
                if (app.shouldBeRemove(mContext)) {
                    mHelper.removeApp(app.getPackage());
                }
                // Progress advances for every app, removed or not, so the last update shows
                // mAppCount of mAppCount.
                publishProgress(i + 1);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // mMessage is the verify_apps string, formatted with the current count and the total.
            mVerifyText.setText(String.format(mMessage, (Integer)values[0], mAppCount));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgress.setVisibility(View.GONE);
            Message msg = new Message();
            // The handler's response to this message stores the completion flag and finishes the
            // activity.
            msg.what = TASK_VERIFY_APPS_DONE;
            mHandler.sendMessage(msg);
        }

    }

}
