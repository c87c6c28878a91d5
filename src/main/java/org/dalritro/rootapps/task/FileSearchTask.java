/*
 * Searches external storage for .apk files in the background and adds each newly found one to a
 * shared list shown by an adapter. onPreExecute shows the progress bar and builds the root and the
 * filters. doInBackground walks the tree through scanDir, which publishes every match, and
 * onProgressUpdate records unseen items in the database and the list. onPostExecute hides the
 * progress bar and warns when no usable root directory was found.
 */
package org.dalritro.rootapps.task;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import org.dalritro.rootapps.DbHelper;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.activity.adapter.ArrayAdapter;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.AsyncTaskCompat;
import org.dalritro.rootapps.utils.DialogUtil;

public class FileSearchTask extends AsyncTaskCompat<Object, FileItem, Boolean> {
    /**
     * List shared with the adapter; this task appends to it and notifies the adapter after each
     * addition.
     */
    private ArrayList<FileItem> mData;
    private ArrayAdapter<FileItem> mAdapter;
    private Context mContext;
    private ProgressBar mProgress;
    private File mRoot;
    private DbHelper mHelper;
    private FileFilter mDirFilter;
    private FileFilter mFileFilter;
    
    public FileSearchTask(Context cxt, ArrayList<FileItem> data, 
            ArrayAdapter<FileItem> adapter, ProgressBar progress) {
        mData = data;
        mAdapter = adapter;
        mContext = cxt;
        mProgress = progress;
        mHelper = DbHelper.getInstance(cxt);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgress.setVisibility(View.VISIBLE);
        // The root and both filters are set here, before doInBackground reads them.
        mRoot = Environment.getExternalStorageDirectory();
        mDirFilter = new FileFilter() {
            @Override
            public boolean accept(File path) {
                return path.isDirectory();
            }
        };
        mFileFilter = new FileExtensionFilter(".apk");
    }
    
    @Override
    protected Boolean doInBackground(Object... params) {
        // Fails when external storage gives no root or the root is not a directory, which makes
        // onPostExecute show the warning toast.
        if (mRoot != null && mRoot.isDirectory()) {
            scanDir(mRoot);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Depth-first: a directory's matching files are published before its subdirectories are
     * scanned. listFiles returns null when a directory cannot be read, so both arrays are
     * null-checked and unreadable folders are skipped.
     */
    private void scanDir(File dir) {
        File[] dirs = dir.listFiles(mDirFilter);
        File[] files = dir.listFiles(mFileFilter);
        if (files != null) {
            for (File f:files) {
                publishProgress(new FileItem(f));
            }
        }
        if (dirs != null) {
            for (File f:dirs) {
                scanDir(f);
            }
        }
    }
    
    @Override
    protected void onProgressUpdate(FileItem... values) {
        super.onProgressUpdate(values);
        // An item already in the list, judged by FileItem equality, is neither stored again nor
        // flagged. A new find is saved through DbHelper, marked new and shown at once.
        if (values[0] != null && !mData.contains(values[0])) {
            mHelper.insertFileSearch(values[0]);
            values[0].setNew(true);
            mData.add(values[0]);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mProgress.setVisibility(View.GONE);
        if (!result) {
            DialogUtil.showToast(mContext, R.string.search_sdcard_warning);
        }
    }
    
    public static class FileExtensionFilter implements FileFilter {
        private String[] mExtension;
        /**
         * Takes a comma-separated list and lowercases it, so ".APK, .Zip" gives [".apk", ".zip"];
         * empty pieces such as those between ",," are dropped.
         */
        public FileExtensionFilter(String term) {
            String s = term.toLowerCase();
            if (s == null) {
                mExtension = new String[0];
            } else {
                mExtension = s.split(",");
                ArrayList<String> extensions = new ArrayList<String>();
                for (String extension:mExtension) {
                    if (!TextUtils.isEmpty(extension)) {
                        extensions.add(extension.trim());
                    }
                }
                mExtension = extensions.toArray(new String[0]);
            }
        }
        @Override
        public boolean accept(File path) {
            // Case-insensitive suffix match, so "App.APK" is accepted by ".apk".
            for (String s:mExtension) {
                if (path.getName().toLowerCase().endsWith(s)) {
                    return true;
                }
            }
            return false;
        }
    }
}
