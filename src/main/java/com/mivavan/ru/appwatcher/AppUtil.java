/*
 * Launches a package, first enabling it through CmdUtil when it is disabled and root access is
 * granted. A package enabled this way is added to WatcherService's watch list before launch, so
 * the watcher can disable it again once it leaves the running tasks.
 */
package com.mivavan.ru.appwatcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.mivavan.ru.CmdUtil;
import com.stericson.RootTools.RootTools;

public class AppUtil {
	/**
	 * Returns 0 once startActivity returns, and 1 if any exception is thrown while fetching or
	 * starting the launch intent.
	 */
	public static int lauchPackage(Context con, String pkg){
		try {
			Intent launchIntent = con.getPackageManager()
					.getLaunchIntentForPackage(pkg);
			con.startActivity(launchIntent);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 1;
	}
	
	/**
	 * Result codes: 0 launched, 1 launch failed, 2 still not enabled after enabling, 3 disabled
	 * while RootTools.isAccessGiven() returns false.
	 */
	public static int onLaunch(Context con, String pkg){
		CmdUtil cu = new CmdUtil(con);
		int enable = con.getPackageManager().getApplicationEnabledSetting(pkg);
		if(enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
			if(!RootTools.isAccessGiven())
				return 3;
			try {
				cu.enable(pkg);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// If this lookup throws IllegalArgumentException, enable keeps its DISABLED value and
			// the result is 2.
			try {
				enable = con.getPackageManager().getApplicationEnabledSetting(pkg);
			} catch (IllegalArgumentException e){
			}
			
			if (enable == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
				// Watching starts before the launch. A failed launch (1) takes the package off the
				// list again, which stops the service if the list becomes empty.
				WatcherService.addPackageToWatcher(con, pkg);
				int result = lauchPackage(con, pkg);
				if(result == 1){
					WatcherService.removePackageToWatcher(con, pkg);
				}
				return result;
			} else {
				return 2;
			}
		} else {
			return lauchPackage(con, pkg);
		}
	}
}
