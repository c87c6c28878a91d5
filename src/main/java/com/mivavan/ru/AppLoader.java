package com.mivavan.ru;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.ru.model.ApkFileItem;
import com.mivavan.ru.model.App;
import com.mivavan.ru.util.AsyncTaskCompat;
import com.mivavan.ru.util.Logging;
import com.mivavan.ru.util.PackageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Singleton that loads installed apps and APK files found in shared storage, keeps them in
 * allApps/appMap/apks, and tells registered listeners about each load step and change.
 */
public class AppLoader {

    private static final String TAG = "AppLoader";
    /**
     * Load steps only move forward: INIT, then APP_LIST, then per-app INFO_ITEM_UPDATED, then
     * APP_DONE. STEP_APK_DONE has the same value 3 as STEP_APP_DONE.
     */
    public static int STEP_INIT = 0;
    public static int STEP_APP_LIST = 1;
    public static int STEP_APP_INFO_ITEM_UPDATED = 2;
    public static int STEP_APP_DONE = 3;
    public static int STEP_APK_DONE = 3;

    /**
     * Reassigned in the constructor, so a value set before the first get() is replaced.
     */
    public static int PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;

    private static AppLoader instance;
    private final ArrayList<OnAppLoaderListener> onAppLoaderListeners;
    private final ArrayList<OnApkLoaderListener> onApkLoaderListeners;
    private final ArrayList<App> allApps;
    private final HashMap<String, App> appMap;
    private final ArrayList<ApkFileItem> apks;
    private ApkLoader apkTask;
    private ScanAppTask appTask;
    private SizeObserver mSizeObserver;
    private int appLoadStep = STEP_INIT;
    private int apkStep = STEP_INIT;
    private long disabledAppStorageSize;
    private long userAppStorageSize = 0;
    private long systemAppStorageSize = 0;
    private long backupAppStorageSize = 0;
    Context context;

    private AppLoader(Context context) {
        this.context = context;
        PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;
        onAppLoaderListeners = new ArrayList<OnAppLoaderListener>();
        onApkLoaderListeners = new ArrayList<OnApkLoaderListener>();
        allApps = new ArrayList<App>();
        appMap = new HashMap<String, App>();
        apks = new ArrayList<ApkFileItem>();
    }

    private void cancelTask(AsyncTaskCompat task) {
        if (task != null) {
            try {
                task.cancel(true);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The first caller's context is kept. Later context arguments are ignored until reset() clears
     * the instance.
     */
    public final static AppLoader get(Context context) {
        synchronized (AppLoader.class) {
            if (null == instance) {
                instance = new AppLoader(context);
            }
        }
        return instance;
    }

    /**
     * Parses one archive and compares its versionCode with the installed package. State 1 means
     * the installed version is newer, 3 means the APK is newer, 2 means they are equal, and 4
     * means any failure. Example: APK 5 with installed 7 gives state 1. A package that is not
     * installed also gives 4, because getPackageInfo throws.
     */
    private ApkFileItem loadApkFileItem(PackageManager packageManager, File file) {
        ApkFileItem apkFileItem = new ApkFileItem(file);
        apkFileItem.setNew(false);
        try {
            String appSourcePath = apkFileItem.getFile().getAbsolutePath();

            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(appSourcePath, PackageManager.GET_ACTIVITIES);
            final ApplicationInfo info = packageInfo.applicationInfo;

            String pkgName = info.packageName;
            // appMap must already be filled before this runs. ScanAppTask starts the APK load only
            // after publishing STEP_APP_LIST.
            App app = appMap.get(pkgName);
            if (app != null) {
                app.addBackupItem(apkFileItem);
            }

            // Points the ApplicationInfo at the archive so loadLabel/loadIcon read resources from
            // the file rather than from an installed copy.
            info.sourceDir = appSourcePath;
            info.publicSourceDir = appSourcePath;

            apkFileItem.setLabel(info.loadLabel(packageManager));
            apkFileItem.setVersion(packageInfo.versionName);
            apkFileItem.versionCode = packageInfo.versionCode;
            apkFileItem.setPkg(pkgName);
            apkFileItem.setIcon(info.loadIcon(packageManager));

            int apkVersionCode = packageInfo.versionCode;
            int installedAppVersionCode;
            PackageInfo installedPackageInfo = packageManager.getPackageInfo(packageInfo.packageName, PACKAGE_FLAGS);
            installedAppVersionCode = installedPackageInfo.versionCode;
            if (installedAppVersionCode > apkVersionCode) {
                apkFileItem.setState(1);
            } else if (installedAppVersionCode < apkVersionCode) {
                apkFileItem.setState(3);
            } else {
                apkFileItem.setState(2);
            }

        } catch (Throwable t) {
            apkFileItem.setState(4);
        }
        return apkFileItem;
    }

    private void notifyApkLoaded(OnApkLoaderListener listener) {
        if (apkStep == STEP_APK_DONE) {
            listener.onApkLoaded();
        }
    }

    /**
     * Replays the current state to a listener that registers late. Any step past INIT means the
     * list exists, and only APP_DONE also means sizes are done.
     */
    private void notifyAppLoaded(OnAppLoaderListener listener) {
        if (appLoadStep != STEP_INIT) {
            listener.onAppListLoaded();
            if (appLoadStep == STEP_APP_DONE) {
                listener.onAppLoaded();
            }
        }
    }

    /**
     * Items equal to one already held are ignored, and listeners are not told about them.
     */
    public void addApkFile(ApkFileItem item) {
        if (apks.contains(item)) {
            return;
        }
        apks.add(item);
        synchronized (onApkLoaderListeners) {
            for (OnApkLoaderListener l : onApkLoaderListeners) {
                l.onApkAdded(item);
            }
        }
    }

    public void addApkLoadListener(OnApkLoaderListener listener) {
        synchronized (onApkLoaderListeners) {
            onApkLoaderListeners.add(listener);
            notifyApkLoaded(listener);
        }
    }

    public void addAppLoadListener(OnAppLoaderListener listener) {
        synchronized (onAppLoaderListeners) {
            onAppLoaderListeners.add(listener);
            notifyAppLoaded(listener);
        }
    }

    /**
     * A known package is refreshed in place. A new one is built, sized and matched against APKs
     * already found. Unknown names only print the NameNotFoundException.
     */
    public void addPackage(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, PACKAGE_FLAGS);
            App app = null;
            if (appMap.containsKey(packageName)) {
                app = appMap.get(packageName);
            }
            if (app != null) {
                Logging.enter("App updated");
                app.updatePackage(context);
                app.updateState(pm);
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppChanged(app);
                    }
                }
            } else {
                Logging.enter("App added");
                app = createApp(pm, pi);
                if (app == null)
                    return;
                loadAppSize(pm, app);
                allApps.add(app);
                appMap.put(app.packageName, app);
                for (ApkFileItem item : apks) {
                    if (packageName.equals(item.getPkg())) {
                        app.addBackupItem(item);
                        int apkVersionCode = item.versionCode;
                        int installedAppVersionCode;
                        try {
                            PackageInfo installedPackageInfo = pm.getPackageInfo(app.getPackage(), PACKAGE_FLAGS);
                            installedAppVersionCode = installedPackageInfo.versionCode;
                            if (installedAppVersionCode > apkVersionCode) {
                                item.setState(1);
                            } else if (installedAppVersionCode < apkVersionCode) {
                                item.setState(3);
                            } else {
                                item.setState(2);
                            }
                        } catch (Throwable e) {
                            item.setState(2);
                        }
                        synchronized (onApkLoaderListeners) {
                            for (OnApkLoaderListener l : onApkLoaderListeners) {
                                l.onApkChanged(item);
                            }
                        }
                    }
                }
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppAdded(app);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, and callers skip that package. Core-app resolution runs only
     * for system apps.
     */
    public App createApp(PackageManager packageManager, PackageInfo pi) {
        try {
            App app = new App(packageManager, pi);
            app.updateState(packageManager);
            if (app.isSystemApp()) {
                app.resolveCoreApp(packageManager);
            }
            return app;
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public ArrayList<App> getAllApps() {
        return allApps;
    }

    public ArrayList<ApkFileItem> getApks() {
        return apks;
    }

    public App getApp(String pkg) {
        return appMap.get(pkg);
    }

    public long getBackupAppStorageSize() {
        return backupAppStorageSize;
    }

    public long getDisabledAppStorageSize() {
        return disabledAppStorageSize;
    }

    public long getSystemAppStorageSize() {
        return systemAppStorageSize;
    }

    public long getUserAppStorageSize() {
        return userAppStorageSize;
    }

    public boolean isAppLoaded() {
        return appLoadStep == STEP_APP_DONE;
    }

    /**
     * Runs only while apkStep is INIT and READ_EXTERNAL_STORAGE is granted. Without the permission
     * nothing starts, so a later call can still start the load.
     */
    public void loadApk() {
        if (apkStep == STEP_INIT) {
            int p = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (p == PackageManager.PERMISSION_GRANTED) {
                apkTask = new ApkLoader();
                apkTask.executeParalel();
            }
        }
    }

    public void loadApp() {
        appTask = new ScanAppTask();
        appTask.executeParalel();
    }

    /**
     * Blocks the calling thread until onGetStatsCompleted counts down the latch. Sizes are copied
     * only on success and never for this app itself, so otherwise earlier values remain. The
     * result is then added to the system or user total. Frozen apps are counted again in the
     * disabled total, so that total overlaps the other two.
     */
    public void loadAppSize(PackageManager packageManager, App app) {
        if (mSizeObserver == null) {
            mSizeObserver = new SizeObserver(packageManager);
        }
        CountDownLatch mCountDownLatch = new CountDownLatch(1);
        mSizeObserver.invokeGetSize(app.packageName, app, mCountDownLatch);
        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            Log.i(TAG, "Failed computing size for pkg : " + app.packageName);
        }
        PackageStats ps = mSizeObserver.stats;
        if (mSizeObserver.succeeded && ps != null && !app.packageName.equals(context.getPackageName())) {
            app.appSize = ps.codeSize;
            app.dataSize = ps.dataSize;
            app.cacheSize = ps.cacheSize;
        }
        if (app.isSystemApp()) {
            systemAppStorageSize += app.getAppSize();
        } else {
            userAppStorageSize += app.getAppSize();
        }

        if (app.isFrozen()) {
            disabledAppStorageSize += app.getAppSize();
        }
    }

    /**
     * Listeners hear of the removal even if the item was not in the list.
     */
    public void removeApkFile(ApkFileItem item) {
        if (item == null)
            return;
        apks.remove(item);
        synchronized (onApkLoaderListeners) {
            for (OnApkLoaderListener l : onApkLoaderListeners) {
                l.onApkRemoved(item);
            }
        }
        App app = appMap.get(item.getPkg());
        if (app != null) {
            app.removeBackupItem(item);
            synchronized (onAppLoaderListeners) {
                for (OnAppLoaderListener l : onAppLoaderListeners) {
                    l.onAppChanged(app);
                }
            }
        }
    }

    public void removeApkLoadListener(OnApkLoaderListener listener) {
        synchronized (onApkLoaderListeners) {
            onApkLoaderListeners.remove(listener);
        }
    }

    public void removeAppLoadListener(OnAppLoaderListener listener) {
        synchronized (onAppLoaderListeners) {
            onAppLoaderListeners.remove(listener);
        }
    }

    public void removePackage(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;
        App app = appMap.get(packageName);
        if (app != null) {
            allApps.remove(app);
            appMap.remove(packageName);
            synchronized (onAppLoaderListeners) {
                for (OnAppLoaderListener l : onAppLoaderListeners) {
                    l.onAppRemoved(app);
                }
            }
        }
    }

    /**
     * Holds the same lock as get(), so no caller receives the instance while it is being cleared.
     * Running tasks are cancelled with interruption.
     */
    public void reset() {
        synchronized (AppLoader.class) {
            instance = null;
            userAppStorageSize = 0;
            systemAppStorageSize = 0;
            backupAppStorageSize = 0;
            onAppLoaderListeners.clear();

            onApkLoaderListeners.clear();
            apks.clear();

            appMap.clear();

            cancelTask(apkTask);
            cancelTask(appTask);
        }
    }

    class ApkLoader extends AsyncTaskCompat<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final ArrayList<ApkFileItem> allApks = new ArrayList<ApkFileItem>();
            PackageManager pm = context.getPackageManager();

            try {
                // Asks MediaStore for every indexed file whose path ends in .apk, sorted by title.
                Uri uri = MediaStore.Files.getContentUri("external");
                Cursor cursor = context.getContentResolver()
                        .query(uri,
                                new String[]{MediaStore.Files.FileColumns._ID,
                                        MediaStore.Files.FileColumns.DATA},
                                MediaStore.Files.FileColumns.DATA + " LIKE '%.apk'",
                                null, "title ASC ");
                if (cursor != null) {
                    try {
                        if (cursor.moveToNext()) {
                            do {
                                // On cancel the loop stops, and DONE is still published with the
                                // partial list.
                                if (isCancelled()) {
                                    break;
                                }
                                String fileName = cursor.getString(1);
                                File file = new File(fileName);
                                // Entries still indexed but deleted from disk are skipped.
                                if (file.exists()) {
                                    ApkFileItem apkFileItem = loadApkFileItem(pm, file);
                                    allApks.add(apkFileItem);
                                    backupAppStorageSize += apkFileItem.getSize();
                                }
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        try {
                            cursor.close();
                        } catch (Throwable t) {
                        }
                    }
                }
                publishProgress(STEP_APK_DONE);
            } catch (Throwable t) {
                Logging.error(t);
            }

            apks.addAll(allApks);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            int step = (Integer) objects[0];
            apkStep = step;
            if (step == STEP_APK_DONE) {
                Logging.enter("apk - done");
                synchronized (onApkLoaderListeners) {
                    for (OnApkLoaderListener listener : onApkLoaderListeners) {
                        listener.onApkLoaded();
                    }
                }
            }
        }
    }

    /**
     * Receives package size results on a binder thread. One observer is shared, so it holds only
     * the most recent result, and mCount is replaced on each call.
     */
    class SizeObserver extends IPackageStatsObserver.Stub {
        PackageStats stats = null;
        boolean succeeded;
        private PackageManager mPm;
        private CountDownLatch mCount;

        public SizeObserver(PackageManager pm) {
            mPm = pm;
        }

        public void invokeGetSize(String pkg, App app, CountDownLatch count) {
            mCount = count;
            PackageUtil.getPackageSizeInfo(mPm, pkg, app, this, count);
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            this.succeeded = succeeded;
            stats = pStats;
            mCount.countDown();
        }
    }

    class ScanAppTask extends AsyncTaskCompat<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            PackageManager pm = context.getPackageManager();
            final List<PackageInfo> pkgs = pm.getInstalledPackages(PACKAGE_FLAGS);
            for (PackageInfo pi : pkgs) {
                if (isCancelled()) {
                    break;
                }
                //don't scan our app
                if (pi.packageName.equals(context.getPackageName()))
                    continue;
                App app = createApp(pm, pi);
                if (app != null) {
                    allApps.add(app);
                    appMap.put(app.packageName, app);
                }
            }
            // Published before sizing so listeners can show names while sizes are still being
            // computed.
            publishProgress(STEP_APP_LIST);

            // Iterates a copy so addPackage/removePackage changing allApps cannot break this loop.
            ArrayList<App> appList = new ArrayList<App>(allApps);
            for (App app : appList) {
                if (isCancelled()) {
                    break;
                }
                loadAppSize(pm, app);
                publishProgress(STEP_APP_INFO_ITEM_UPDATED, app);
            }
            // Published even after a cancel, so listeners always get onAppLoaded.
            publishProgress(STEP_APP_DONE);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            super.onProgressUpdate(objects);
            int step = (Integer) objects[0];
            appLoadStep = step;
            if (step == STEP_APP_LIST) {
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppListLoaded();
                    }
                }
                // The APK scan starts here because loadApkFileItem needs appMap filled to attach
                // backups to apps.
                loadApk();
            } else if (step == STEP_APP_INFO_ITEM_UPDATED) {
                App app = (App) objects[1];
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppChanged(app);
                    }
                }
            } else if (step == STEP_APP_DONE) {
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppLoaded();
                    }
                }
            }
        }
    }

    public interface OnAppLoaderListener {
        void onAppAdded(App app);

        void onAppChanged(App app);

        void onAppListLoaded();

        void onAppLoaded();

        void onAppRemoved(App app);

    }

    public interface OnApkLoaderListener {
        void onApkAdded(ApkFileItem apk);

        void onApkChanged(ApkFileItem apk);

        void onApkLoaded();

        void onApkRemoved(ApkFileItem apk);
    }
}
