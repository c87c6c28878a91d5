/*
 * Dropbox version of the SyncTask upload steps. onPreExecute fetches the shared DropboxConnection
 * that every later method uses, so it must run first. getBackupDest builds the remote target
 * folder from flag bits. uploadDir mirrors a local directory into a remote folder and passes each
 * child to upload. uploadFile streams one file, overwriting any remote copy. Errors become
 * IOException unless shouldSkipException lets the task go on.
 */
package com.mivavan.service.cloud.dropbox;

import android.content.Context;
import android.text.TextUtils;

import com.mivavan.service.cloud.CloudEntry;
import com.mivavan.service.cloud.SyncTask;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class DropboxSyncTask extends SyncTask {

    private DropboxConnection mConnection;

    public DropboxSyncTask(Context context) {
        super(context);
    }

    @Override
    protected String getBackupDest(String dest, String dirName, int flag) throws IOException {
        CloudEntry cloudEntry = new CloudEntry();
        // An empty or null dest means the Dropbox root.
        cloudEntry.path = TextUtils.isEmpty(dest) ? "/" : dest;
        String parent = cloudEntry.path;
        // 0x200: back everything up into the one named folder
        if ((flag & 0x200) != 0) {
            CloudEntry entry = mConnection.createFolder(cloudEntry.path, dirName);
            parent = entry.path;
        }
        // dated subfolder
        if ((flag & 0x80) != 0) {
            // The date name comes from SyncTask.FORMAT applied to the current time. Because parent
            // already holds the folder from the step above, setting both bits nests the dated
            // folder inside the named one. For example, "" with dirName "Backup" yields the dated
            // folder under the path returned for "Backup".
            String dateName = SyncTask.FORMAT.format(Calendar.getInstance().getTime());
            CloudEntry entry = mConnection.createFolder(parent, dateName);
            parent = entry.path;
        }
        return parent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Throws IllegalArgumentException here if no Dropbox account has been stored.
        mConnection = DropboxConnection.getInstance(mContext);
    }

    @Override
    protected void uploadDir(File file, String parent) throws IOException {
        CloudEntry dirEntry = null;
        try {
            // When creating the folder fails and shouldSkipException allows it, the whole
            // directory is skipped; otherwise the error propagates.
            dirEntry = mConnection.createFolder(parent, file.getName());
        } catch (IOException e) {
            e.printStackTrace();
            if (shouldSkipException()) {
                return;
            }
            throw e;
        }
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            // without flag 0x20, files already present remotely are skipped
            if ((flag & 0x20) == 0) {
                // The remote folder is listed once per directory, and each local name is checked
                // against that list.
                ArrayList<CloudEntry> dirsEntry = mConnection.getChilds(dirEntry);
                for (File f : files) {
                    // Non-files are always passed to upload. Only regular files whose names
                    // already exist remotely are skipped.
                    if (!f.isFile() || !CloudEntry.contains(dirsEntry, f.getName())) {
                        upload(f, dirEntry.path);
                    }
                }
            } else {
                // With 0x20 set, every child is passed to upload whatever already exists remotely.
                for (File f : files) {
                    upload(f, dirEntry.path);
                }
            }
        }

    }

    @Override
    protected void uploadFile(File file, String parent) throws IOException {
        try {
            String remotePath = parent + "/" + file.getName();
            // Opening the file can throw an IOException, which the DropboxException catch below
            // does not handle, so it propagates to the caller.
            FileInputStream in = new FileInputStream(file.getPath());
            try {
                long length = file.length();
                // Overwrites any remote file at remotePath. The declared length is taken from
                // file.length() just before the upload.
                mConnection.getAPI().putFileOverwrite(remotePath, in, length,
                        new ProgressListener() {

                            @Override
                            public void onProgress(long progress, long total) {
                            }
                        });
            } finally {
                try {
                    // The stream is closed in finally even when the upload throws; errors from
                    // closing are ignored.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        } catch (DropboxException e) {
            e.printStackTrace();
            // An unlinked session is always rethrown. Other Dropbox errors are dropped when
            // shouldSkipException allows it, so the caller moves on.
            if (e instanceof DropboxUnlinkedException || !shouldSkipException()) {
                throw new IOException(e.getMessage());
            }
        }
    }
}
