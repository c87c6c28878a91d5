package com.mivavan.ru.appwatcher;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IActivityWatcher;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

/**
 * Receives activity manager callbacks and forwards them to one WatcherHandler. Both callbacks are
 * dropped while no handler is set.
 */
public class ActivityWatcher extends IActivityWatcher.Stub{

	WatcherHandler mWatcherHandler = null;
	
	public static interface WatcherHandler{
		public void activityResuming(int pid);
		public void closingSystemDialogs(String reason);
	}
	
	private static ActivityWatcher mInstance;
	
	private ActivityWatcher(Context con){

	}
	
	/**
	 * Returns the single shared watcher. The context argument is not kept.
	 */
	public static ActivityWatcher getInstance(Context con){
		if(mInstance==null){
			synchronized (ActivityWatcher.class) {
				mInstance = new ActivityWatcher(con);
			}
		}
		
		return mInstance;
	}
	

	/**
	 * Calling this again replaces the handler on the same shared instance before registering.
	 * RemoteException and any other Throwable are only printed, so the caller gets no failure
	 * signal.
	 */
	public static void registerActivityWatcher(Context con, WatcherHandler watcherHandler){
		try {
			Log.e("ActivityWatcher", "registerActivityWatcher");
			IActivityManager am = ActivityManagerNative.getDefault();
			ActivityWatcher watcher = ActivityWatcher.getInstance(con);
			watcher.setWatcherHandler(watcherHandler);
			am.registerActivityWatcher(watcher);
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	public void activityResuming(int pid) throws RemoteException {
		if (mWatcherHandler != null) {
			mWatcherHandler.activityResuming(pid);
		}
	}

	@Override
	public void closingSystemDialogs(String reason) throws RemoteException {
		if (mWatcherHandler != null) {
			mWatcherHandler.closingSystemDialogs(reason);
		}
	}
	
	public void setWatcherHandler(WatcherHandler watcherHandler) {
		this.mWatcherHandler = watcherHandler;
	}
}
