/*
 * Reacts to each activity resume by freezing watched packages that no longer lead any running
 * task. It collects the top-activity package of up to 20 running tasks. Then every watched package
 * absent from that set is disabled and dropped from WatcherService's list, which may stop the
 * service.
 */
package org.valvidex.toolkit.appwatcher;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.valvidex.toolkit.root.AppUtil;

public class AppWatcherHandler implements ActivityWatcher.WatcherHandler {

    private Context mContext;
    private ActivityManager mAM;

    public AppWatcherHandler(Context context) {
        this.mContext = context;
        mAM = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void activityResuming(int id) {
        // Only the 20 most recent tasks are examined, so a watched app sitting in an older task
        // counts as gone and is frozen.
        List<ActivityManager.RunningTaskInfo> rtasks = mAM.getRunningTasks(20);
        ArrayList<String> pkgs = new ArrayList<String>();
        for (ActivityManager.RunningTaskInfo t : rtasks) {
            String pkg = t.topActivity.getPackageName();
            pkgs.add(pkg);
        }
        // iterate over a copy, removePackageToWatcher modifies the watched list
        ArrayList<String> wpkgs = new ArrayList<String>(WatcherService.getPackageToWatch());
        for (String wpkg : wpkgs) {
            if (!pkgs.contains(wpkg)) {
                AppUtil.disable(mContext, wpkg);
                WatcherService.removePackageToWatcher(mContext, wpkg);
            }
        }

    }

    @Override
    public void closingSystemDialogs(String reason) {

    }

}
