/*
 * Sets up a test device for the tests. A folder taken from the DEVICE_DIR environment variable
 * stands for its /system and /data. Packages are registered with Robolectric's package manager,
 * with APK and data files under that folder, and APK files are put into shared storage through
 * MediaStore. reset must run before each test because the app keeps singletons and files between
 * tests; install and putApk then build the device's state. waitFor drives the main looper while
 * background work ends, and showTab, rows and texts read what Main's tabs display by walking their
 * views.
 */
package com.belrolia.ru.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mivavan.store.cache.CacheDb;
import com.mivavan.service.cloud.db.SyncDatabase;
import com.mivavan.service.cloud.dropbox.DropboxConnection;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start example: the device's installed packages, the APK
 * files in its shared storage and the folder ($DEVICE_DIR) that holds its /system and /data.
 */
public final class TestDevice {
    /**
     * Read once when the class loads; if DEVICE_DIR is unset, new File(null) throws and the class
     * cannot be used.
     */
    public static final File DIR = new File(System.getenv("DEVICE_DIR"));

    private TestDevice() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what an earlier test left behind, as a new process on a new device would start, and
     * gives the app its storage permission.
     */
    public static void reset() {
        // AppMan is stopped before the device folder is deleted and rebuilt below.
        AppMan.get(app()).stop();
        try {
            // Clears the static instances held by DbHelper and CacheDb, so no later test reaches
            // one made in an earlier test.
            Field db = DbHelper.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            db.set(null, null);
            Field cache = CacheDb.class.getDeclaredField("sInstance");
            cache.setAccessible(true);
            cache.set(null, null);
            // These two classes keep their instance in a field named INSTANCE.
            for (Class<?> cloud : new Class<?>[] {SyncDatabase.class, DropboxConnection.class}) {
                Field instance = cloud.getDeclaredField("INSTANCE");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // FileProvider caches its path roots per authority; clearing the map drops roots built
            // for an earlier test.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The folder is emptied and given back its system/app, data/app and data/system folders.
        delete(DIR);
        new File(DIR, "system/app").mkdirs();
        new File(DIR, "data/app").mkdirs();
        new File(DIR, "data/system").mkdirs();
        // Ads are on by default; tests of the ad-free build turn them off after reset.
        AdUtil.setHasAd(true);
        // Clears analytics hits, so each test sees only its own.
        EasyTracker.getTracker().getHits().clear();
        // The storage read permission lets the app list the APK files that putApk saves.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Installs a package whose APK file lies in the device's system or data app folder. */
    public static PackageInfo install(String pkg, String label, int versionCode, boolean system) {
        File apk = new File(DIR, (system ? "system/app/" : "data/app/") + pkg + ".apk");
        // The APK file holds only the label's bytes, and the data folder starts with a
        // settings.xml, which the clear-data test expects to be removed.
        write(apk, label.getBytes());
        File data = new File(DIR, "data/data/" + pkg);
        data.mkdirs();
        write(new File(data, "settings.xml"), "<map/>".getBytes());
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // FLAG_SYSTEM decides whether Main lists the package under system apps or user apps.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ai.sourceDir = apk.getAbsolutePath();
        ai.publicSourceDir = ai.sourceDir;
        ai.dataDir = data.getAbsolutePath();
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        // Both values come from versionCode: version 2 gets versionName 2.0 and a firstInstallTime
        // of 2000 ms.
        pi.versionName = versionCode + ".0";
        pi.firstInstallTime = versionCode * 1000L;
        pi.applicationInfo = ai;
        shadowOf(app().getPackageManager()).installPackage(pi);
        // The record is returned so a test can change it and register it again.
        return pi;
    }

    /** Saves one of the test APK files (apk/<name> on the class path) in shared storage. */
    public static File putApk(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
        // Inserting with a Download/ relative path lets MediaStore choose the file's path, which
        // the DATA column then gives back for writing.
        Uri uri = app().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (Cursor c = app().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            // The bytes come from apk/<name> on the test class path; if the resource is absent, in
            // is null and the resulting exception is rethrown as a RuntimeException.
            try (InputStream in = TestDevice.class.getResourceAsStream("/apk/" + name)) {
                write(file, in.readAllBytes());
            }
            return file;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void write(File file, byte[] bytes) {
        // Parent folders are made first, so callers can write anywhere under DIR.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void delete(File file) {
        // listFiles gives null for a plain file or an absent path, which ends the recursion;
        // children go before their folder, since only an empty folder can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Allows 10 seconds of wall time and checks every 20 ms, each time after idling the main
        // looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks that background threads posted to the main thread, which
            // the condition often depends on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Selects a tab of Main and returns the page's view once its fragment has made it. */
    public static View showTab(Main main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // the page at position 2 has the tag ending in :2.
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        // Waits for both the fragment and its view, since the fragment can exist before its view
        // has been made.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The rows a tab's list shows (each row's texts joined), once its list is loaded. */
    public static List<String> rows(Main main, int position) {
        ListView list = (ListView) showTab(main, position).findViewById(R.id.list);
        // The adapter is set only once the tab's data has loaded, so a null adapter means not yet.
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is made fresh, with no view to reuse, and flattened to its joined
            // texts.
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** The texts a view shows, in order, joined by " | ". */
    public static String texts(View view) {
        // Hidden or gone views give an empty string, and empty pieces are skipped below, so they
        // add no separator.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = texts(group.getChildAt(i));
                if (s.length() > 0) {
                    // The separator goes only between non-empty pieces: a row showing Clock and
                    // 1.0 gives Clock | 1.0.
                    sb.append(sb.length() > 0 ? " | " : "").append(s);
                }
            }
        }
        return sb.toString();
    }
}
