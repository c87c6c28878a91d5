/*
 * Uploads a list of local paths to a cloud service in the background, one at a time, and leaves
 * the transfer itself to subclasses. doInBackground turns sources into Task entries kept in two
 * places: mTasks, the list that is reported, and mQueues, the entries still to upload. It then
 * drains the queue through upload, which dispatches to uploadFile or uploadDir. Progress and the
 * final result go to a SyncCallback. enqueue and getTasks can run on other threads, so both
 * collections are guarded by locking mQueues. saveToPreference and excuteFromPreference store an
 * unfinished run and restart it.
 */
package com.mivavan.service.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.mivavan.service.cloud.dropbox.DropboxSyncTask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public abstract class SyncTask extends AsyncTask<String, SyncTask.Task, Void> {

	/**
	 * One source path with a status code and an optional message; it is parcelable so that it can
	 * travel in broadcast extras. Equality compares srcPath only, which is how enqueue rejects a
	 * path already listed.
	 */
	public static class Task implements Parcelable{
		public String srcPath;
		public int status;
		public String extraMsg;

		public Task(String path) {
			this.srcPath = path;
			// 206: scheduled
			status = 206;
		}

		/**
		 * Fields are read in the order writeToParcel writes them: path, status, message.
		 */
		public Task(Parcel in) {
			srcPath = in.readString();
			status = in.readInt();
			extraMsg = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean equals(Object o) {		
			if(o instanceof Task){
				return ((Task)o).srcPath.equals(srcPath);			
			}else{				
				return super.equals(o);
			}			
		}

		public void setStatus(int status, String extraMsg) {
			this.status = status;
			this.extraMsg = extraMsg;
		}

		@Override
		public String toString() {
			// For example, "202 - /sdcard/a.txt", or with a message, "204 - /sdcard/a.txt -
			// Network is not available".
			return (TextUtils.isEmpty(extraMsg) ? (status + " - " + srcPath) : (status + " - " + srcPath + " - " + extraMsg));
		}

		@Override
		public void writeToParcel(Parcel dest, int flag) {
			dest.writeString(srcPath);
			dest.writeInt(status);
			dest.writeString(extraMsg);
		}

		public static final Creator<Task> CREATOR = new Creator<Task>() {

			@Override
			public Task createFromParcel(Parcel in) {
				return new Task(in);
			}

			@Override
			public Task[] newArray(int size) {
				return new Task[size];
			}

		};
	}

	protected static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd'.'HHmmss");

	/**
	 * Only a saved 206 status resumes, once. EXTRA_SRC_LIST holds the count N and the paths sit under
	 * EXTRA_SRC_LIST_0 to EXTRA_SRC_LIST_N-1. The task starts at once; the result is null when
	 * nothing was saved or the service is unknown.
	 */
	public static SyncTask excuteFromPreference(Context context, SyncCallback callback) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// only resume when a failed run was saved (206)
		int status = prefs.getInt("EXTRA_STATUS", 203);
		if (status != 206) {
			return null;
		}

		String service = prefs.getString("EXTRA_SERVICE", null);
		// newInstance returns null for any service other than DROPBOX.
		SyncTask task = newInstance(context, service);
		if (task == null)
			return null;

		// The status is removed and committed before execute. The source keys stay in place but
		// are ignored until a new 206 is saved.
		prefs.edit().remove("EXTRA_STATUS").commit();
		task.setFlag(prefs.getInt("EXTRA_FLAGS", 0));
		task.setBackUpDest(prefs.getString("EXTRA_BACKUP_DIR_NAME", ""));
		task.setCallback(callback);
		ArrayList<String> sources = new ArrayList<String>();
		for (int i = 0; i < prefs.getInt("EXTRA_SRC_LIST", 0); i++) {
			sources.add(prefs.getString("EXTRA_SRC_LIST_" + i, null));
		}
		task.execute(sources.toArray(new String[sources.size()]));
		return task;
	}

	public static SyncTask newInstance(Context context, String service) {
		SyncTask syncTask = null;
		if ("DROPBOX".equals(service)) {
			syncTask = new DropboxSyncTask(context);
			// The service name is kept so that saveToPreference can store it.
			syncTask.mService = service;
		}
		return syncTask;
	}

	private Queue<Task> mQueues;
	private Task current;
	private boolean skip = false;
	private String desDirName;
	protected int flag;
	protected String mService;
	protected SyncCallback mCallback;
	protected String cloudRootDir;

	protected Context mContext;
	protected Throwable mException;
	private ArrayList<Task> mTasks;

	public SyncTask(Context context) {
		super();
		mContext = context;
		mTasks = new ArrayList<Task>();
		mQueues = new LinkedList<Task>();
	}

	@Override
	protected Void doInBackground(String... sources) {
		// Entries are listed before onStarted fires, so the first report already carries the full
		// list.
		synchronized (mQueues) {
			for (String path : sources) {
				Task task = new Task(path);
				mTasks.add(task);
				mQueues.add(task);
			}
		}
		if (mCallback != null)
			mCallback.onStarted();
		// When offline, fail records the error and every entry is marked 204; onPostExecute then
		// calls onError.
		if (!SyncConst.Util.isOnline(mContext)) {
			fail(new IOException("Network is not available"));
			synchronized (mQueues) {
				for (Task failTask : mTasks) {
					failTask.setStatus(204, "Network is not available");
				}
			}
			return null;
		}

		String backupDest;
		try {
			// The subclass builds the destination from the root, the folder name and the flags;
			// any exception ends the run through fail.
			backupDest = getBackupDest(cloudRootDir, desDirName, flag);
		} catch (Exception e) {
			e.printStackTrace();
			fail(e);
			return null;
		}

		// The loop peeks rather than polls, so the entry stays at the head while it uploads. The
		// queue and mTasks are locked because enqueue adds from another thread.
		while (true) {
			synchronized (mQueues) {
				if (mQueues.isEmpty()) {
					break;
				}
			}
			Task current;
			synchronized (mQueues) {
				current = mQueues.peek();
			}
			// The entry is marked 202 and published before it uploads, and onProgressUpdate
			// records it as the current entry on the main thread.
			current.setStatus(202, null);
			publishProgress(current);
			try {
				skip = false;
				upload(new File(current.srcPath), backupDest);
				// A skipped or cancelled entry returns from upload with no error, so it too is
				// marked 200 and removed from mTasks.
				current.setStatus(200, null);
				synchronized (mQueues) {
					mTasks.remove(mQueues.poll());
				}
			} catch (Throwable e) {
				current.setStatus(204, e.getMessage());
				e.printStackTrace();
				// For example, with 0x100 set and sources a and b, where a fails: a leaves the
				// queue but stays in mTasks as 204, and b succeeds and is removed, so mTasks ends
				// as [a].
				if (shouldSkipException()) {
					// drop the failed entry from the queue but keep it in mTasks
					synchronized (mQueues) {
						mQueues.poll();
					}
				} else {
					// Without 0x100, the first failure stops the loop with the failed entry still
					// at the head of the queue, so a 0x10 save keeps it along with the rest.
					fail(e);
					break;
				}
			}

			// Publishes again, so listeners see the entry's final status of 200 or 204.
			publishProgress(current);
		}
		return null;
	}

	/**
	 * Runs on the caller's thread. A path already in mTasks is not queued again and gets the "in
	 * progressing" broadcast instead; a path that finished and left mTasks can be queued again.
	 */
	public void enqueue(String... sources) {
		for (String path : sources) {
			Task task = new Task(path);
			synchronized (mQueues) {
				if (!mTasks.contains(task)) {
					mTasks.add(task);
					mContext.sendBroadcast(new Intent("com.mivavan.service.cloud.FIRST_REPORT").putExtra(
							"EXTRA_FIRST_STATUS", "Add file/dir successful"));
					mQueues.add(task);

				} else {
					mContext.sendBroadcast(new Intent("com.mivavan.service.cloud.FIRST_REPORT").putExtra(
							"EXTRA_FIRST_STATUS", "File/dir is in progressing"));
				}
			}
		}
		if (mCallback != null) {
			mCallback.onReport(getCurrent());
		}
	}

	protected void fail(Throwable throwable) {
		mException = throwable;
	}

	protected abstract String getBackupDest(String root, String child, int flag) throws IOException;

	/**
	 * Set only in onProgressUpdate, so it is null until the first progress update.
	 */
	public Task getCurrent() {
		return current;
	}

	public ArrayList<Task> getTasks() {
		// a copy, so a report does not read the list while the worker changes it
		synchronized (mQueues) {
			return new ArrayList<Task>(mTasks);
		}
	}

	protected boolean isSkipped() {
		return skip;
	}

	/**
	 * Sends cancellation down the same path as completion; isCancelled is true there, so the
	 * status is 208.
	 */
	@Override
	protected void onCancelled(Void result) {
		onPostExecute(result);
	}

	@Override
	protected void onPostExecute(Void result) {
		// A recorded error wins, so a run that was cancelled after a failure reports through
		// onError.
		if (mCallback != null) {
			if (mException != null)
				mCallback.onError(mException);
			else
				// 208: cancelled, 200: complete
				mCallback.onSuccess(isCancelled() ? 208 : 200);
		}

	}

	@Override
	protected void onProgressUpdate(Task... progress) {
		current = progress[0];
		if (mCallback != null) {
			mCallback.onReport(progress[0]);
		}
	}

	/**
	 * Bit 8 wins when both bits are set. It saves mTasks, that is, every entry that has not
	 * succeeded, including those dropped from the queue under 0x100. Bit 0x10 saves only the
	 * entries still queued.
	 */
	public void saveToPreference(Context context) {
		// 8: save all remaining tasks, 0x10: save only the pending queue
		if ((flag & 8) == 0
				&& (flag & 0x10) == 0)
			return;

		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putString("EXTRA_SERVICE", mService);
		prefs.putInt("EXTRA_STATUS", 206);
		prefs.putString("EXTRA_BACKUP_DIR_NAME", desDirName);
		prefs.putInt("EXTRA_FLAGS", flag);
		if ((flag & 8) != 0) {
			Log.d("sync_debug", "retry error prefs");
			prefs.putInt("EXTRA_SRC_LIST", mTasks.size());
			for (int i = 0; i < mTasks.size(); i++) {
				prefs.putString("EXTRA_SRC_LIST_" + i, mTasks.get(i).srcPath);
			}
		} else if ((flag & 0x10) != 0) {
			Log.d("sync_debug", "resume error prefs");
			ArrayList<Task> tasks = new ArrayList<Task>(mQueues);
			prefs.putInt("EXTRA_SRC_LIST", tasks.size());
			for (int i = 0; i < tasks.size(); i++) {
				prefs.putString("EXTRA_SRC_LIST_" + i, tasks.get(i).srcPath);
			}
		}
		prefs.commit();
	}

	public SyncTask setBackUpDest(String destDirName) {
		desDirName = destDirName;
		return this;
	}

	public SyncTask setCallback(SyncCallback callback) {
		mCallback = callback;
		return this;
	}

	/**
	 * A null or empty root is ignored, so any earlier value stays.
	 */
	public SyncTask setCloudRootDir(String cloudRootDir) {
		if (!TextUtils.isEmpty(cloudRootDir))
			this.cloudRootDir = cloudRootDir;
		return this;
	}

	public SyncTask setFlag(int flag) {
		this.flag = flag;
		return this;
	}

	protected boolean shouldSkipException() {
		// 0x100: keep going after a failed upload
		return (flag & 0x100) != 0;
	}

	public void skip() {
		skip = true;
	}

	/**
	 * This returns at once when the entry is skipped or the task is cancelled; otherwise
	 * directories go to uploadDir and files to uploadFile.
	 */
	protected void upload(File source, String backupDest) throws IOException {
		if (isSkipped() || isCancelled())
			return;

		if (source.isDirectory())
			uploadDir(source, backupDest);
		else
			uploadFile(source, backupDest);
	}

	protected abstract void uploadDir(File source, String backupDest) throws IOException;

	protected abstract void uploadFile(File source, String backupDest) throws IOException;
}
