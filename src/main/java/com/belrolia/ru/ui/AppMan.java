/*
 * Keeps one shared model of installed apps and APK archives, built in two background passes and
 * kept current afterwards. loadApp starts ScanAppTask, which reads the package list into allApps,
 * sysApps, userApps and appMap and then publishes APP_LIST. Handling that step starts ApkLoader,
 * which queries MediaStore for archives and attaches each to its app through appMap; meanwhile
 * ScanAppTask sizes every app and ends with APP_DONE. Each published step is recorded in
 * appLoadStep or apkStep, so a listener that registers late is replayed the state it missed.
 * addPackage, removePackage, addApkFile and removeApkFile change the same collections after
 * loading and notify the same listeners.
 */
package com.belrolia.ru.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.AsyncTaskCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton that loads installed apps and APK files found in shared storage, keeps them in
 * allApps/appMap/apks and the system and user lists, and tells registered listeners about each
 * load step and change. Listeners that add an item to a handed-out list themselves are told
 * first; the item is added afterwards only if still absent.
 */
public class AppMan {

    private static final String TAG = "AppMan";
    /**
     * Load steps only move forward: INIT, then APP_LIST, then per-app INFO_ITEM_UPDATED, then
     * APP_DONE, or APP_ERROR when the list cannot be read. STEP_APK_DONE has the same value 3 as
     * STEP_APP_DONE.
     */
    public static int STEP_INIT = 0;
    public static int STEP_APP_LIST = 1;
    public static int STEP_APP_INFO_ITEM_UPDATED = 2;
    public static int STEP_APP_DONE = 3;
    public static int STEP_APK_DONE = 3;
    /**
     * APP_ERROR is 4, above APP_DONE, so notifyAppLoaded's range check from 1 to 3 excludes it and
     * only the error is replayed.
     */
    public static int STEP_APP_ERROR = 4;
    /** The other versions' names for the finished steps that getAppStatus/getApkStatus report. */
    public static int STATUS_APP_DONE = STEP_APP_DONE;
    public static int STATUS_APK_DONE = STEP_APK_DONE;

    /**
     * Reassigned in the constructor, so a value set before the first get() is replaced.
     */
    public static int PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;

    /**
     * Set by get() and cleared by stop(), both under the AppMan.class lock.
     */
    private static AppMan instance;
    /**
     * Every add, remove and notification loop for these listeners synchronizes on the list object
     * itself.
     */
    private final ArrayList<OnAppLoaderListener> onAppLoaderListeners;
    private final ArrayList<OnApkLoaderListener> onApkLoaderListeners;
    /**
     * Every app built by the scan (this app's own package skipped) or by addPackage; sysApps and
     * userApps split the same objects by isSystemApp, and appMap indexes them by package name.
     */
    private final ArrayList<App> allApps;
    private final ArrayList<App> sysApps;
    private final ArrayList<App> userApps;
    private final HashMap<String, App> appMap;
    /**
     * Filled by ApkLoader in one addAll before DONE, then changed by addApkFile and removeApkFile.
     */
    private final ArrayList<FileItem> apks;
    /**
     * loadApk starts apkTask only while it is null, so at most one APK scan runs per instance;
     * stop() cancels both tasks.
     */
    private ApkLoader apkTask;
    private ScanAppTask appTask;
    /**
     * Takes each STEP_ value as onProgressUpdate records it; notifyAppLoaded and isAppLoaded read
     * it.
     */
    private int appLoadStep = STEP_INIT;
    /**
     * The toString() of the exception from a failed package list, set before APP_ERROR listeners
     * are called.
     */
    private String appLoadError;
    private int apkStep = STEP_INIT;
    /**
     * Running byte totals: loadAppSize adds to the system, user and disabled totals, and ApkLoader
     * adds each archive it finds to the backup total.
     */
    private long disabledAppStorageSize;
    private long userAppStorageSize = 0;
    private long systemAppStorageSize = 0;
    private long backupAppStorageSize = 0;
    /**
     * Used for the package manager, the content resolver and the permission check for as long as
     * the instance lives.
     */
    Context context;

    /**
     * Only get() calls this, so one instance exists until stop() clears it.
     */
    private AppMan(Context context) {
        this.context = context;
        PACKAGE_FLAGS = PackageManager.GET_UNINSTALLED_PACKAGES;
        onAppLoaderListeners = new ArrayList<OnAppLoaderListener>();
        onApkLoaderListeners = new ArrayList<OnApkLoaderListener>();
        allApps = new ArrayList<App>();
        sysApps = new ArrayList<App>();
        userApps = new ArrayList<App>();
        appMap = new HashMap<String, App>();
        apks = new ArrayList<FileItem>();
    }

    /**
     * Null tasks, never started, are skipped, and any throwable from cancel is printed rather than
     * thrown, so stop() always reaches the second cancel.
     */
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
     * The first caller's context is kept. Later context arguments are ignored until stop() clears
     * the instance.
     */
    public final static AppMan get(Context context) {
        synchronized (AppMan.class) {
            if (null == instance) {
                instance = new AppMan(context);
            }
        }
        return instance;
    }

    /**
     * Parses one archive (FileItem.loadInfo) and attaches it as a backup to the installed app of
     * its package. appMap must already be filled before this runs: ScanAppTask starts the APK load
     * only after publishing STEP_APP_LIST.
     */
    private FileItem loadApkFileItem(PackageManager packageManager, File file) {
        FileItem apkFileItem = new FileItem(file);
        apkFileItem.loadInfo(packageManager);
        // An archive whose package is not installed gets no owner but is still returned and
        // listed.
        App app = appMap.get(apkFileItem.getPkg());
        if (app != null) {
            app.addBackupItem(apkFileItem);
        }
        return apkFileItem;
    }

    /**
     * Replays only the finished state to a new listener; before DONE it waits for the loop in
     * ApkLoader's onProgressUpdate.
     */
    private void notifyApkLoaded(OnApkLoaderListener listener) {
        if (apkStep == STEP_APK_DONE) {
            listener.onApkLoaded();
        }
    }

    /**
     * Replays the current state to a listener that registers late: lists filled, APP_DONE (lists
     * and sizes done) or APP_ERROR.
     */
    private void notifyAppLoaded(OnAppLoaderListener listener) {
        // Steps 1 to 3 mean the lists are filled. For example, a listener added at step 2, during
        // sizing, gets onAppListLoaded now and onAppLoaded later from onProgressUpdate.
        if (appLoadStep >= STEP_APP_LIST && appLoadStep <= STEP_APP_DONE) {
            listener.onAppListLoaded();
        }
        if (appLoadStep == STEP_APP_DONE) {
            listener.onAppLoaded();
        } else if (appLoadStep == STEP_APP_ERROR) {
            listener.onAppLoadError(appLoadError);
        }
    }

    /**
     * Items equal to one already held are ignored, and listeners are not told about them.
     * Listeners hear first, since they may add the item to the list from getApks() themselves.
     */
    public void addApkFile(FileItem item) {
        // contains uses FileItem equality, so this rule decides what counts as a duplicate.
        if (apks.contains(item)) {
            return;
        }
        synchronized (onApkLoaderListeners) {
            for (OnApkLoaderListener l : onApkLoaderListeners) {
                l.onApkAdded(item);
            }
        }
        // Without this second check, an item that a listener already inserted during onApkAdded
        // would be listed twice.
        if (!apks.contains(item)) {
            apks.add(item);
        }
    }

    /**
     * Adding and replaying under one lock means the listener hears DONE either from the replay or
     * from the loop in onProgressUpdate.
     */
    public void addApkLoadListener(OnApkLoaderListener listener) {
        synchronized (onApkLoaderListeners) {
            onApkLoaderListeners.add(listener);
            notifyApkLoaded(listener);
        }
    }

    /**
     * As with APK listeners, the lock covers both the add and the replay of the current step.
     */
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
        // TextUtils.isEmpty covers null as well as an empty name.
        if (TextUtils.isEmpty(packageName))
            return;
        try {
            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException for a package that is not installed, which sends the
            // call to the catch below.
            PackageInfo pi = pm.getPackageInfo(packageName, PACKAGE_FLAGS);
            App app = null;
            if (appMap.containsKey(packageName)) {
                app = appMap.get(packageName);
            }
            if (app != null) {
                Log.d(TAG, "App updated");
                // The existing object is updated in place, so every list holding it sees the new
                // info without being reinserted.
                app.updatePackage(pm, pi);
                app.updateState(pm);
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppChanged(app);
                    }
                }
            } else {
                Log.d(TAG, "App added");
                // When createApp fails and returns null, nothing is stored or announced.
                app = createApp(pm, pi);
                if (app == null)
                    return;
                // The app's bytes are added to the running totals before it is listed.
                loadAppSize(pm, app);
                allApps.add(app);
                appMap.put(app.getPackage(), app);
                // Archives found before this package existed are attached now, parsed again with
                // loadInfo and each reported through onApkChanged.
                for (FileItem item : apks) {
                    if (packageName.equals(item.getPkg())) {
                        app.addBackupItem(item);
                        item.loadInfo(pm);
                        synchronized (onApkLoaderListeners) {
                            for (OnApkLoaderListener l : onApkLoaderListeners) {
                                l.onApkChanged(item);
                            }
                        }
                    }
                }
                // onAppAdded runs before the sys/user insert below, so listeners get the first
                // chance to place the app.
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppAdded(app);
                    }
                }
                // The tabs insert the app into their lists themselves; a tab not created yet
                // still finds it here.
                ArrayList<App> list = app.isSystemApp() ? sysApps : userApps;
                // add(0, …) puts the new app at the top; contains skips it if a listener already
                // inserted it.
                if (!list.contains(app)) {
                    list.add(0, app);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, and callers skip that package.
     */
    public App createApp(PackageManager packageManager, PackageInfo pi) {
        try {
            App app = new App(packageManager, pi);
            // updateState runs inside the try, so a failure there also yields null rather than a
            // partly built app.
            app.updateState(packageManager);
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

    /**
     * The live list of system apps, filled before onAppLoaded.
     */
    public ArrayList<App> getSysApp() {
        return sysApps;
    }

    /**
     * The live list of user apps, filled before onAppLoaded.
     */
    public ArrayList<App> getUserApp() {
        return userApps;
    }

    /**
     * The live list of APK files, filled before onApkLoaded.
     */
    public ArrayList<FileItem> getApks() {
        return apks;
    }

    /**
     * Returns null for a package that was never loaded or has been removed.
     */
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

    /**
     * Returns the last recorded STEP_ value, for example 3 once loading finished or 4 after an
     * error.
     */
    public int getAppStatus() {
        return appLoadStep;
    }

    /**
     * Stays 0 until ApkLoader publishes, and also when loadApk skipped the scan for lack of
     * permission.
     */
    public int getApkStatus() {
        return apkStep;
    }

    /**
     * False while loading and also after an error, step 4.
     */
    public boolean isAppLoaded() {
        return appLoadStep == STEP_APP_DONE;
    }

    /**
     * Runs only while apkStep is INIT, no scan has started and READ_EXTERNAL_STORAGE is granted.
     * Without the permission nothing starts, so a later call can still start the load.
     */
    public void loadApk() {
        if (apkStep == STEP_INIT && apkTask == null) {
            // checkPermission with this process's pid and uid asks whether this app itself holds
            // the permission.
            if (context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED) {
                apkTask = new ApkLoader();
                apkTask.executeParalel();
            }
        }
    }

    /**
     * Starts ScanAppTask on every call and replaces appTask; the APK load follows from its
     * APP_LIST step, not from here.
     */
    public void loadApp() {
        appTask = new ScanAppTask();
        appTask.executeParalel();
    }

    /**
     * Sizes the app by the length of its APK file and adds it to the system or user total.
     * Frozen apps are counted again in the disabled total, so that total overlaps the other two.
     */
    public void loadAppSize(PackageManager packageManager, App app) {
        // getSize must run first so that getSizeBytes has a value; for example, a frozen 10 MB
        // system app adds 10 MB to both the system and disabled totals.
        app.getSize(context);
        if (app.isSystemApp()) {
            systemAppStorageSize += app.getSizeBytes();
        } else {
            userAppStorageSize += app.getSizeBytes();
        }

        if (app.isFrozen()) {
            disabledAppStorageSize += app.getSizeBytes();
        }
    }

    /**
     * Listeners hear of the removal even if the item was not in the list.
     */
    public void removeApkFile(FileItem item) {
        if (item == null)
            return;
        // remove returns quietly when the item is absent.
        apks.remove(item);
        synchronized (onApkLoaderListeners) {
            for (OnApkLoaderListener l : onApkLoaderListeners) {
                l.onApkRemoved(item);
            }
        }
        // The owning app loses this backup and is reported through onAppChanged.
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

    /**
     * Unknown or empty names do nothing; a known app leaves all four collections before
     * onAppRemoved, so listeners already see it gone.
     */
    public void removePackage(String packageName) {
        if (TextUtils.isEmpty(packageName))
            return;
        App app = appMap.get(packageName);
        if (app != null) {
            allApps.remove(app);
            sysApps.remove(app);
            userApps.remove(app);
            appMap.remove(packageName);
            synchronized (onAppLoaderListeners) {
                for (OnAppLoaderListener l : onAppLoaderListeners) {
                    l.onAppRemoved(app);
                }
            }
        }
    }

    /**
     * Holds the same lock as get(), so no caller receives the instance while it is being cleared;
     * the next get() makes a new one that loads again. Running tasks are cancelled with
     * interruption.
     */
    public void stop() {
        synchronized (AppMan.class) {
            instance = null;
            userAppStorageSize = 0;
            systemAppStorageSize = 0;
            backupAppStorageSize = 0;
            // Clearing drops this old instance's references to its listeners.
            onAppLoaderListeners.clear();

            onApkLoaderListeners.clear();
            apks.clear();

            appMap.clear();

            // Cancelled after the state is cleared; as inner-class tasks, any that are still
            // running write to this old instance, not to the next one.
            cancelTask(apkTask);
            cancelTask(appTask);
        }
    }

    /**
     * Background APK scan that collects existing .apk files from MediaStore, attaches each to its
     * app, adds up their sizes and then publishes DONE.
     */
    class ApkLoader extends AsyncTaskCompat<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Collected locally and added to apks in one step at the end.
            final ArrayList<FileItem> allApks = new ArrayList<FileItem>();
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
                        // Calling moveToNext before the do loop covers an empty cursor: with no
                        // rows, the body never runs.
                        if (cursor.moveToNext()) {
                            do {
                                // On cancel the loop stops, and DONE is still published with the
                                // partial list.
                                if (isCancelled()) {
                                    break;
                                }
                                // Column 1 is DATA, the file path, by the order of the projection
                                // above.
                                String fileName = cursor.getString(1);
                                File file = new File(fileName);
                                // Entries still indexed but deleted from disk are skipped.
                                if (file.exists()) {
                                    FileItem apkFileItem = loadApkFileItem(pm, file);
                                    allApks.add(apkFileItem);
                                    // Counts every existing archive, including those with no
                                    // installed app.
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
            } catch (Throwable t) {
                // Any failure is logged, and the files collected so far are still added and DONE
                // is still published.
                Log.e(TAG, "apk scan failed", t);
            }

            // The list is filled before DONE is published, so listeners never see it empty.
            apks.addAll(allApks);
            publishProgress(STEP_APK_DONE);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            // objects[0] is always the step as an Integer; this task publishes only STEP_APK_DONE.
            int step = (Integer) objects[0];
            // Recorded before notifying, so notifyApkLoaded replays DONE to any listener added
            // from here on.
            apkStep = step;
            if (step == STEP_APK_DONE) {
                Log.d(TAG, "apk - done");
                synchronized (onApkLoaderListeners) {
                    for (OnApkLoaderListener listener : onApkLoaderListeners) {
                        listener.onApkLoaded();
                    }
                }
            }
        }
    }

    /**
     * Background app scan that lists packages, builds apps and sorts them into the lists, then
     * sizes each one, publishing a step at each stage.
     */
    class ScanAppTask extends AsyncTaskCompat<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            PackageManager pm = context.getPackageManager();
            final List<PackageInfo> pkgs;
            try {
                // On failure it publishes APP_ERROR with the message and returns, so the lists
                // stay empty and no APK load starts.
                pkgs = pm.getInstalledPackages(PACKAGE_FLAGS);
            } catch (Throwable t) {
                Log.e(TAG, "app scan failed", t);
                publishProgress(STEP_APP_ERROR, t.toString());
                return null;
            }
            for (PackageInfo pi : pkgs) {
                // A cancel ends this loop, but APP_LIST is still published; the sizing loop then
                // breaks at once and APP_DONE follows.
                if (isCancelled()) {
                    break;
                }
                //don't scan our app
                if (pi.packageName.equals(context.getPackageName()))
                    continue;
                App app = createApp(pm, pi);
                if (app != null) {
                    // Apps that createApp could not build are skipped.
                    allApps.add(app);
                    (app.isSystemApp() ? sysApps : userApps).add(app);
                    appMap.put(app.getPackage(), app);
                }
            }
            // Published before sizing so the APK scan can start while sizes are still being
            // computed.
            publishProgress(STEP_APP_LIST);

            // Iterates a copy so addPackage/removePackage changing allApps cannot break this loop.
            for (App app : new ArrayList<App>(allApps)) {
                if (isCancelled()) {
                    break;
                }
                // Adds this app's bytes to the running totals.
                loadAppSize(pm, app);
                // The app is sent with the step so that onProgressUpdate can pass it to
                // onAppChanged.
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
            // Set before listeners run, so notifyAppLoaded replays the new step to anyone who
            // registers afterwards.
            appLoadStep = step;
            if (step == STEP_APP_LIST) {
                // The APK scan starts here because loadApkFileItem needs appMap filled to attach
                // backups to apps.
                loadApk();
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppListLoaded();
                    }
                }
            } else if (step == STEP_APP_INFO_ITEM_UPDATED) {
                // objects[1] is the App sent with INFO_ITEM_UPDATED.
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
            } else if (step == STEP_APP_ERROR) {
                // Kept so that listeners registering later get the same message through
                // notifyAppLoaded.
                appLoadError = (String) objects[1];
                synchronized (onAppLoaderListeners) {
                    for (OnAppLoaderListener l : onAppLoaderListeners) {
                        l.onAppLoadError(appLoadError);
                    }
                }
            }
        }
    }

    /**
     * Receives the load steps from onProgressUpdate and the changes from addPackage, removePackage
     * and removeApkFile, each called within the caller of those methods.
     */
    public interface OnAppLoaderListener {
        void onAppAdded(App app);

        void onAppChanged(App app);

        void onAppLoaded();

        void onAppLoadError(String msg);

        void onAppRemoved(App app);

        /**
         * The lists are filled (sizes still to come); told before onAppLoaded, late listeners too.
         */
        default void onAppListLoaded() {
        }

    }

    /**
     * onApkAdded comes from addApkFile, onApkChanged from addPackage when a new package claims an
     * archive, onApkLoaded when ApkLoader finishes or on later registration, and onApkRemoved from
     * removeApkFile.
     */
    public interface OnApkLoaderListener {
        void onApkAdded(FileItem apk);

        void onApkChanged(FileItem apk);

        void onApkLoaded();

        void onApkRemoved(FileItem apk);
    }
}
