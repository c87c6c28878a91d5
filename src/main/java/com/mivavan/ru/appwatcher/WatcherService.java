/*
 * Keeps a static list of packages to watch and uses start commands to attach or detach the
 * watcher. Adding a package sends ACTION_START, which registers a new AppWatcherHandler with
 * ActivityWatcher. Removing the last package sends ACTION_STOP, which clears the handler and stops
 * the service. Add and remove are synchronized on the class, the same lock AppWatcherHandler takes
 * when copying the list.
 */
package com.mivavan.ru.appwatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

public class WatcherService extends Service {
	
	/**
	 * Duplicates are allowed, and remove drops one occurrence per call, so a package added twice
	 * needs two removals before the list empties.
	 */
	private static ArrayList<String> mPackageToWatch = new ArrayList<String>();
	
	public static String ACTION_START = "com.mivavan.ru.appwatcher.start";
	
	public static String ACTION_STOP = "com.mivavan.ru.appwatcher.stop";
	
	public static synchronized void removePackageToWatcher(Context con, String pkg) {
		mPackageToWatch.remove(pkg);
		if (mPackageToWatch.size() == 0) {
			stopWatcherSerice(con);
		}
	}
	
	public static synchronized void addPackageToWatcher(Context con, String pkg) {
		mPackageToWatch.add(pkg);
		startWatcherSerice(con);
	}
	
	/**
	 * Returns the live list rather than a copy, which is why AppWatcherHandler copies it under the
	 * WatcherService.class lock.
	 */
	public static ArrayList<String> getPackageToWatch() {
		return mPackageToWatch;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_START.equals(action)) {
				ActivityWatcher.registerActivityWatcher(this,
						new AppWatcherHandler(this));
			}else if (ACTION_STOP.equals(action)) {
				ActivityWatcher.getInstance(this).setWatcherHandler(null);
				this.stopSelf();
			}
		}
		// START_STICKY has the system recreate the service after it is killed. The restart
		// delivers a null intent, which the check above ignores.
		return START_STICKY;
	}
	
	public static void startWatcherSerice(Context con) {
		con.startService(new Intent(con, WatcherService.class)
				.setAction(WatcherService.ACTION_START));
	}
	
	public static void stopWatcherSerice(Context con) {
		con.startService(new Intent(con, WatcherService.class)
				.setAction(WatcherService.ACTION_STOP));
	}
}
