package com.mivavan.ru.appwatcher;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * Receives activity manager callbacks and forwards them to one WatcherHandler. Both callbacks are
 * dropped while no handler is set. It is the platform's hidden IActivityWatcher (Android 2.x and
 * 3.x only), whose calls onTransact unpacks; the type is reached by reflection.
 */
public class ActivityWatcher extends Binder{

	private static final String DESCRIPTOR = "android.app.IActivityWatcher";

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
	 * A failed reflective lookup and any other Throwable are only printed, so the caller gets no failure
	 * signal.
	 */
	public static void registerActivityWatcher(Context con, WatcherHandler watcherHandler){
		try {
			Log.e("ActivityWatcher", "registerActivityWatcher");
			IActivityManager am = ActivityManagerNative.getDefault();
			ActivityWatcher watcher = ActivityWatcher.getInstance(con);
			watcher.setWatcherHandler(watcherHandler);
			Class<?> type = Class.forName(DESCRIPTOR);
			Object proxy = Class.forName(DESCRIPTOR + "$Stub").getMethod("asInterface", IBinder.class)
					.invoke(null, watcher);
			am.getClass().getMethod("registerActivityWatcher", type).invoke(am, proxy);
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == FIRST_CALL_TRANSACTION) {
			data.enforceInterface(DESCRIPTOR);
			activityResuming(data.readInt());
			return true;
		} else if (code == FIRST_CALL_TRANSACTION + 1) {
			data.enforceInterface(DESCRIPTOR);
			closingSystemDialogs(data.readString());
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}

	public void activityResuming(int pid) throws RemoteException {
		if (mWatcherHandler != null) {
			mWatcherHandler.activityResuming(pid);
		}
	}

	public void closingSystemDialogs(String reason) throws RemoteException {
		if (mWatcherHandler != null) {
			mWatcherHandler.closingSystemDialogs(reason);
		}
	}
	
	public void setWatcherHandler(WatcherHandler watcherHandler) {
		this.mWatcherHandler = watcherHandler;
	}
}
