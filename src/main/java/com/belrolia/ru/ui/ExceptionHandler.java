/*
 * Handles a thread's uncaught exceptions by opening ExceptionActivity with the trace and sending
 * the exception to the analytics tracker. If the constructor's exit flag was true, it then ends
 * the process.
 */
package com.belrolia.ru.ui;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	Context mContext = null;

	boolean shouldKill = false;

	public ExceptionHandler(Context c, boolean exit) {
		mContext = c;
		shouldKill = exit;
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();

		try {
			ex.printStackTrace();
			ExceptionActivity.startActivity(mContext, ex);
			EasyTracker.getTracker().sendException(ex.getMessage(), ex, true);

			if (shouldKill) {
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		} catch (Exception e) {
			Log.e("UncaughtExceptionHandler".toUpperCase(),
					"ERROR WHEN HANDLE ERROR");
			ex.printStackTrace();
		}
	}
}
