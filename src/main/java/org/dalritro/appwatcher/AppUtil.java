/*
 * Adds only a name: onLaunch forwards to the inherited defrostAndLaunchPackage and returns its
 * result code unchanged, so callers compare the result against the inherited LAUNCH_* codes.
 */
package org.dalritro.appwatcher;

import android.content.Context;

/**
 * The app watcher's launcher under the name the screens import; the work is
 * org.valvidex.toolkit.root.AppUtil's.
 */
public class AppUtil extends org.valvidex.toolkit.root.AppUtil {

    /**
     * Launches pkg, defrosting it first if it is frozen: LAUNCH_OK, LAUNCH_NOT_LAUNCHABLE,
     * LAUNCH_DEFROST_FAILURE or LAUNCH_SU_FAILURE.
     */
    public static int onLaunch(Context ctx, String pkg) {
        return defrostAndLaunchPackage(ctx, pkg);
    }
}
