/*
 * Runs a background upload as a started service, keeping one SyncTask in mTask and reporting on it
 * by broadcast. onStartCommand sends each intent action (START, SKIP, CANCEL, REPORT or RETRY) to
 * a method that creates, steers or replaces mTask. The task calls back through SyncCallback, and
 * each callback becomes a REPORT broadcast with a status code and the task list. onError and
 * onSuccess clear mTask and stop the service; on error the task first saves its run so that RETRY
 * can resume it.
 */
package com.mivavan.service.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.ArrayList;

public class SyncService extends Service implements SyncCallback {

	/**
	 * An empty binder: onBind returns it, but it exposes no methods to bound clients.
	 */
	public class ServiceHolder extends Binder {

	}

	private ServiceHolder mHolder;
	private SyncTask mTask;

	public SyncService() {
		super();
	}

	/**
	 * The status is always sent. A copy of the task list and the current entry are added only when
	 * task is not null, and the message only when it is not empty.
	 */
	private void broadCastReport(int status, SyncTask task, String extraMsg) {
		Bundle extras = new Bundle();
		if (task != null) {
			extras.putParcelableArrayList("EXTRA_SRC_LIST", task.getTasks());
			extras.putParcelable("EXTRA_RUNNING", task.getCurrent());
		}

		if (!TextUtils.isEmpty(extraMsg))
			extras.putString("EXTRA_MSG", extraMsg);

		sendBroadcast(new Intent("com.mivavan.service.cloud.REPORT").putExtra("EXTRA_STATUS", status)
				.putExtras(extras));
	}

	/**
	 * Cancels without interrupting and keeps the callback. The task then ends through onCancelled,
	 * which reports 208 through onSuccess unless an error was recorded first.
	 */
	public void cancel(int flags) {
		if (mTask != null)
			mTask.cancel(false);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mHolder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHolder = new ServiceHolder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTask != null) {
			// The callback is detached before cancelling, so the task cannot call back into a
			// destroyed service.
			mTask.setCallback(null);
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	public void onError(Throwable error) {
		// 204: failed
		broadCastReport(204, mTask, error.getMessage());
		if (mTask != null) {
			// This writes preferences only when the task's flags include bit 8 or 0x10; the task
			// is dropped either way.
			mTask.saveToPreference(getApplicationContext());
			mTask = null;
		}
		stopSelf();
	}

	@Override
	public void onReport(SyncTask.Task task) {
		// 202: in progress
		broadCastReport(202, mTask, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivavan.service.cloud.START".equals(action)) {
				performSync(intent);
			} else if ("com.mivavan.service.cloud.SKIP".equals(action)) {
				skipCurrent(intent.getIntExtra("EXTRA_FLAGS", 0));
			} else if ("com.mivavan.service.cloud.CANCEL".equals(action)) {
				cancel(intent.getIntExtra("EXTRA_FLAGS", 0));
			} else if ("com.mivavan.service.cloud.REPORT".equals(action)) {
				report(intent.getIntExtra("EXTRA_FLAGS", 0));
			} else if ("com.mivavan.service.cloud.RETRY".equals(action)) {
				retryFailed();
			}
		}

		// With START_STICKY the system may restart the service with a null intent, which the null
		// check above ignores.
		return START_STICKY;
	}

	@Override
	public void onStarted() {
		// 201: started
		broadCastReport(201, mTask, null);
	}

	@Override
	public void onSuccess(int status) {
		broadCastReport(status, mTask, null);
		mTask = null;
		stopSelf();
	}

	public void performSync(Intent intent) {
		String service = intent.getStringExtra("EXTRA_SERVICE");
		String cloudRootDir = intent.getStringExtra("EXTRA_BACKUP_ROOT_DIR_PATH");
		int flags = intent.getIntExtra("EXTRA_FLAGS", 0);
		ArrayList<String> sources = intent.getStringArrayListExtra("EXTRA_SRC_LIST");

		String[] _sources = sources.toArray(new String[sources.size()]);

		// flag bits: 2 = ignore while busy, 1 = cancel running task first, 4 = add to running task
		if (mTask != null) {
			// Bits are tested in order 2, 1, 4. With flags 3 the request is ignored, and with
			// flags 5, or none of the three, the running task is cancelled and replaced.
			if ((flags & 2) != 0)
				return;

			if ((flags & 1) != 0 || (flags & 4) == 0) {
				mTask.setCallback(null);
				mTask.cancel(true);
				mTask = null;
			} else if ((flags & 4) != 0) {
				mTask.enqueue(_sources);
				return;
			}
		} else {
			// The "added" broadcast goes out here only on a fresh start; when sources are added to
			// a running task, enqueue sends its own.
			sendBroadcast(new Intent("com.mivavan.service.cloud.FIRST_REPORT").putExtra("EXTRA_FIRST_STATUS",
					"Add file/dir successful"));
		}

		mTask = SyncTask.newInstance(this, service);
		// The task keeps the full flags; later it reads bits 8, 0x10 and 0x100 from them to decide
		// what to save and whether to keep going after a failed upload.
		mTask.setFlag(flags).setCallback(this).setCloudRootDir(cloudRootDir);
		// 0x200: back everything up into one named folder
		if ((flags & 0x200) != 0) {
			String backupDirName = intent.getStringExtra("EXTRA_BACKUP_DIR_NAME");
			if (TextUtils.isEmpty(backupDirName)) {
				backupDirName = getString(R.string.default_dir);
			}
			mTask.setBackUpDest(backupDirName);
		}

		mTask.execute(_sources);
	}

	public void report(int flags) {
		Intent intent;
		if (mTask == null) {
			// 203: nothing running
			intent = new Intent("com.mivavan.service.cloud.REPORT").putExtra("EXTRA_STATUS", 203);
		} else {
			Bundle extras = new Bundle();
			// Unlike broadCastReport, this reply carries no EXTRA_RUNNING entry and no message.
			extras.putParcelableArrayList("EXTRA_SRC_LIST", mTask.getTasks());
			intent = new Intent("com.mivavan.service.cloud.REPORT").putExtra("EXTRA_STATUS", 202)
					.putExtras(extras);
		}

		sendBroadcast(intent);
	}

	public void retryFailed() {
		// Cancels a running task and replaces it with the run saved in preferences. If nothing was
		// saved, it reports 203 and stops.
		if (mTask != null) {
			mTask.setCallback(null);
			mTask.cancel(true);
		}
		mTask = SyncTask.excuteFromPreference(this, this);
		if (mTask == null) {
			broadCastReport(203, null, null);
			stopSelf();
		} else {
			// excuteFromPreference has already executed the task, so all that is left is to
			// announce 201.
			sendBroadcast(new Intent("com.mivavan.service.cloud.REPORT").putExtra("EXTRA_STATUS", 201));
		}
	}

	public void skipCurrent(int flags) {
		if (mTask != null) {
			// doInBackground clears the flag before each entry, so a skip affects only the entry
			// in progress, through isSkipped.
			mTask.skip();
		}
	}
}
