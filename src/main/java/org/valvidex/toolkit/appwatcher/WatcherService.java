/*
 * Owns the shared list of temporarily unfrozen packages and drives the watcher through start
 * intents. Adding a package saves the list as a semicolon-joined preference, sends the start
 * action (which registers the activity watcher) and posts the notification. Removing one saves the
 * shorter list and, once it is empty, sends the stop action and clears the notification. The
 * rehide action disables every package in the saved preference.
 */
package org.valvidex.toolkit.appwatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import org.valvidex.toolkit.root.AppUtil;

public class WatcherService extends Service {
	public static String ACTION_START = "org.dalritro.appwatcher.start";
	public static String ACTION_STOP = "org.dalritro.appwatcher.stop";
	public static String ACTION_GET_WATCHING_LIST = "org.dalritro.appwatcher.watchinglist";
	public static String ACTION_REHIDE = "org.dalritro.appwatcher.rehide";

	private static String PREF_WATCHING_LIST = "rk_watching_list";
	/**
	 * Starts empty in each new process while the preference copy persists; handleRehide reads the
	 * preference, not this list.
	 */
	private static ArrayList<String> mPackageToWatch = new ArrayList<String>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
        super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_START.equals(action)) {
				ActivityWatcher.registerActivityWatcher(this, new AppWatcherHandler(this));
			} else if (ACTION_REHIDE.equals(action)) {
				handleRehide();
			} else if (ACTION_STOP.equals(action)) {
				stopSelf();
			}
		}
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which the check above ignores.
        return START_STICKY;
	}
	
	private void handleRehide() {
		// Reads the saved string, so packages unfrozen before a process restart are still
		// re-hidden.
		ArrayList<String> pkgs = fromPrefString(Config.getInstance(this).getWatchingList());
		for (String pkg: pkgs) {
			AppUtil.disable(this, pkg);
			removePackageToWatcher(this, pkg);
		}
		Toast.makeText(this, "All apps are hidden", Toast.LENGTH_LONG).show();
	}




	public static ArrayList<String> getPackageToWatch() {
		return mPackageToWatch;
	}

	/**
	 * No duplicate check: adding a package twice leaves two entries, and ArrayList.remove takes
	 * out only one per call.
	 */
	public static void addPackageToWatcher(Context context, String pkg) {
		mPackageToWatch.add(pkg);
		Config.getInstance(context).setWatchingList(toPrefString(mPackageToWatch));
		startWatcherSerice(context);
		NotificationUtil.addNotification(context);
	}

	/**
	 * Joins with semicolons: [a, b] gives "a;b"; an empty list and null both give "".
	 */
	private static String toPrefString(ArrayList<String> arr) {
		if (arr == null) return "";
		StringBuffer buff = new StringBuffer();
		boolean first = true;
		for (String pkg : arr) {
			if (!first)
				buff.append(";");
			buff.append(pkg);
			first = false;
		}
		return buff.toString();
	}

	/**
	 * Inverse of toPrefString: "a;b" gives [a, b]. Null or "" gives an empty list.
	 */
	private static ArrayList<String> fromPrefString(String value) {
		ArrayList<String> res = new ArrayList<String>();
		if (value != null) {
			String[] pkgs = value.split(";");
			for (String pkg : pkgs) {
				if (pkg.length() > 0) res.add(pkg);
			}
		}
		return res;
	}
	
	public static void rehideAll(Context context) {
		context.startService(new Intent(context, WatcherService.class).setAction(ACTION_REHIDE));
	}

	/**
	 * The watcher is stopped only when the list reaches size zero; removing an absent package
	 * still rewrites the preference.
	 */
	public static void removePackageToWatcher(Context context, String pkg) {
		mPackageToWatch.remove(pkg);
		Config.getInstance(context).setWatchingList(toPrefString(mPackageToWatch));
		if (mPackageToWatch.size() == 0) {
			stopWatcherSerice(context);
			NotificationUtil.removeNotification(context);
		}
	}

	public static void startWatcherSerice(Context context) {
		context.startService(new Intent(context, WatcherService.class).setAction(ACTION_START));
	}

	public static void stopWatcherSerice(Context context) {
		context.startService(new Intent(context, WatcherService.class).setAction(ACTION_STOP));

	}
}
