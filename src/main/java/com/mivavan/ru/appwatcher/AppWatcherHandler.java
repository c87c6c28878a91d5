/*
 * On each activity resume, collects the top-activity package of up to 20 running tasks. Every
 * watched package missing from them is disabled through CmdUtil and removed from WatcherService's
 * list.
 */
package com.mivavan.ru.appwatcher;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import com.mivavan.ru.appwatcher.ActivityWatcher.WatcherHandler;
import com.mivavan.ru.CmdUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppWatcherHandler implements WatcherHandler {

	private Context mContext;
	private ActivityManager mAM;

	public AppWatcherHandler(Context con) {
		this.mContext = con;
        mAM = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
	}

	@Override
	public void activityResuming(int pid) {
        // Only the 20 most recent tasks are checked, so a watched package running further back
        // counts as not running and is disabled.
        List<RunningTaskInfo> list = mAM.getRunningTasks(20);
        List<String> runningPkg = new ArrayList<String>();
        for (Iterator<RunningTaskInfo> iterator = list.iterator(); iterator.hasNext();) {
			RunningTaskInfo task = iterator.next();
			runningPkg.add(task.topActivity.getPackageName());
		}
        
        // Iterate over a copy, since watched packages are removed inside the loop; the list is
        // also changed on the main thread, so the copy is taken under the service's lock
        ArrayList<String> lauched;
        synchronized (WatcherService.class) {
            lauched = new ArrayList<String>(WatcherService.getPackageToWatch());
        }
        for (Iterator<String> iterator = lauched.iterator(); iterator.hasNext();) {
			String pkg = iterator.next();
			if(!runningPkg.contains(pkg)){
				// Removing the last watched package sends ACTION_STOP, which clears this handler
				// from the shared ActivityWatcher.
				CmdUtil cu = new CmdUtil(mContext);
				cu.disable(pkg);
				WatcherService.removePackageToWatcher(mContext, pkg);
			}
		}
	}

	@Override
	public void closingSystemDialogs(String reason) {
	}

}
