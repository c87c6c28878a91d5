/*
 * Copies APKs into the backup folder. copyFile streams one file into another, and startAutoBackup
 * walks the installed non-system apps on a pool thread and copies each APK that is not backed up
 * yet. cloudBackup passes a file path on to the cloud module's sync when an account is linked. The
 * methods are static and share no state.
 */
package org.dalritro.rootapps.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import com.mivavan.service.cloud.BackupHelper;

import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.Util;

/**
 * APK backups into Util.getBackupFolder("backup").
 */
public class BackupService {

    /**
     * Plain copy; false on any failure (callers then try a root copy).
     */
    public static boolean copyFile(String src, String dst) {
        try {
            InputStream in = new FileInputStream(src);
            // The inner try makes sure the input is closed even when the output cannot be opened,
            // for example because the destination folder is missing.
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    // The loop ends when read returns -1 at the end of the file; each pass writes
                    // only the n bytes that were actually read.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hands the backup to the linked Dropbox account (the one service the cloud module syncs), to
     * be added to a sync already running; with no account linked the backup stays local.
     */
    public static void cloudBackup(Context context, String file) {
        // When getAccountName returns null, the method returns without submitting anything.
        if (BackupHelper.getAccountName(context, "DROPBOX") != null) {
            ArrayList<String> sources = new ArrayList<String>();
            sources.add(file);
            BackupHelper.submitSync(context, sources, "DROPBOX", 4);
        }
    }

    /**
     * Copies the APK of every installed user app into the backup folder in the background, as
     * "<package>_<version>.apk", skipping files that are already there.
     */
    public static void startAutoBackup(Context context) {
        // The PackageManager is taken before the task starts, and the task uses only pm, so the
        // background thread does not keep the caller's context.
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        new AsyncTaskCompat<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String folder = Util.getBackupFolder("backup");
                if (TextUtils.isEmpty(folder)) return null;
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    // Updated system apps also carry FLAG_SYSTEM, so they are skipped too.
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    String version = "";
                    try {
                        // If the lookup fails, the name gets no version part:
                        // com.example.notes.apk instead of com.example.notes_1.0.apk.
                        version = "_" + pm.getPackageInfo(info.packageName, 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    File dst = new File(folder, info.packageName + version + ".apk");
                    // Only the file name is checked, so an existing backup is never overwritten; a
                    // new version is copied only when its versionName differs. The result of
                    // copyFile is ignored.
                    if (!dst.exists()) copyFile(info.sourceDir, dst.getAbsolutePath());
                }
                return null;
            }
        }.executeParalel();
    }
}
