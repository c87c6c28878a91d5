/*
 * Root-backed helpers for freezing and launching packages, plus flag checks on ApplicationInfo.
 * disable and defrostAndLaunchPackage call SystemCmd when ShellInterface reports su is available.
 * Each then reads the package manager's enabled setting back to judge whether the change took
 * effect. A defrosted package is added to WatcherService's watch list before launch, and is frozen
 * again at once if it cannot be launched.
 */
package org.valvidex.toolkit.root;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import org.dalritro.rootapps.R;
import org.valvidex.toolkit.appwatcher.WatcherService;

public class AppUtil {

    /**
     * Result codes from defrostAndLaunchPackage; lauchPackage yields only the first two.
     */
    public static final int LAUNCH_OK = 0;
    public static final int LAUNCH_NOT_LAUNCHABLE = 1;
    public static final int LAUNCH_DEFROST_FAILURE = 2;
    public static final int LAUNCH_SU_FAILURE = 3;

    public static boolean mIsGrantedRoot = false;
    public static boolean mIsRemountSystem = false;

    public static void disable(Context ctx, String pkg) {
        if (ShellInterface.isSuAvailable()) {
            SystemCmd sh = new SystemCmd(ctx);

            try {
                sh.disable(pkg);
            } catch (SystemCmdException e) {
                e.printStackTrace();
            }
            // Read back because a command exception is only printed; any state other than the two
            // disabled ones shows the failure toast.
            int enable = ctx.getPackageManager().getApplicationEnabledSetting(pkg);
            if (enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && enable != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {   
                Toast.makeText(ctx, R.string.freeze_failure_message, Toast.LENGTH_SHORT).show();
            } 
        } else {
            Toast.makeText(ctx, R.string.su_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static boolean isSystem(ApplicationInfo ainfo) {
        return ainfo != null && (ainfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
    
    public static boolean isSDCard(ApplicationInfo ainfo) {
        // FLAG_EXTERNAL_STORAGE came with Froyo, the level after ECLAIR_MR1, so it is only checked from there on.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && ainfo != null && (ainfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }
    
    public static int defrostAndLaunchPackage(Context ctx, String pkg) {
        // Kept as the result when the enable command runs but the package is not reported enabled
        // afterwards.
        int result = LAUNCH_DEFROST_FAILURE;
        
        SystemCmd sh = new SystemCmd(ctx);
        int enable = ctx.getPackageManager().getApplicationEnabledSetting(pkg);
        // Only the plain disabled state is defrosted; DISABLED_USER, DEFAULT or ENABLED packages
        // go straight to launch.
        if (enable == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
        	if (ShellInterface.isSuAvailable()) {
                try {
                    sh.enable(pkg);
                } catch (SystemCmdException e) {
                    e.printStackTrace();
                }
                // Requires exactly ENABLED; a package left in DEFAULT state here counts as a
                // defrost failure.
                if (ctx.getPackageManager().getApplicationEnabledSetting(pkg) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                    // Added before launching so the package is already on the watch list when its
                    // activity resumes.
                    WatcherService.addPackageToWatcher(ctx, pkg);
                    result = lauchPackage(ctx, pkg);
                    if (result == LAUNCH_NOT_LAUNCHABLE) {
                        try {
                            sh.disable(pkg);
                        } catch (SystemCmdException e) {
                            e.printStackTrace();
                        }
                        WatcherService.removePackageToWatcher(ctx, pkg);
                    }
                }
        	} else {
        		result = LAUNCH_SU_FAILURE;
        	}
        } else {
            result = lauchPackage(ctx, pkg);
        }
        
        return result; 
    }
    

    public static int lauchPackage(Context ctx, String pkg) {
    	int result = LAUNCH_OK;
        try {
            // For a package with no launcher activity this returns null, startActivity then
            // throws, and the catch maps that to LAUNCH_NOT_LAUNCHABLE.
            Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            ctx.startActivity(launchIntent);
        } catch (Exception e) {
            e.printStackTrace();
            result = LAUNCH_NOT_LAUNCHABLE;
        }
        return result;
    }

    
}
