/*
 * Handles uncaught exceptions once FabricHelper.setup makes it the default handler. It tags the
 * crash report with the language code and passes the crash on. When shouldKill is set, it may
 * schedule Main to start again and then ends the process. The last crash time is kept in
 * preferences so that relaunches stay rate limited.
 */
package com.mivavan.ru;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.android.vending.billing.PrefUtils;
import com.belrolia.ru.ui.Main;
import com.crashlytics.android.Crashlytics;
import com.mivavan.common.utils.LocaleUtil;

class FabridExceptionHandler implements Thread.UncaughtExceptionHandler {
    final FabricHelper fabricHelper;
    Context mContext = null;
    /**
     * When false, the handler only reports the crash and returns; FabricHelper.setup passes true.
     */
    boolean shouldKill = false;

    public FabridExceptionHandler(FabricHelper helper, Context ctx, boolean killIfCan) {
        fabricHelper = helper;
        mContext = ctx;
        shouldKill = killIfCan;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        ex.printStackTrace();
        try {
            Crashlytics.setString("Language", " "
                    + LocaleUtil.getLangCode(mContext));
            // Delegates to the handler captured in setup. Crashlytics.logException(ex) is used only
            // when none was captured.
            if (fabricHelper.mFabricHandler != null) {
                fabricHelper.mFabricHandler.uncaughtException(thread, ex);
            } else {
                Crashlytics.logException(ex);
            }

            if (shouldKill == true) {

                long lastCrash = PrefUtils.getLong(mContext, "last_crash_timestamp", 0);

                // Relaunches at most once per hour. A crash within 60 * 60 * 1000 = 3,600,000 ms
                // of the last one ends the process without scheduling Main, which stops a
                // crash loop.
                if (System.currentTimeMillis() - lastCrash > 60 * 60 * 1000) { // in one hour
                    Intent intent = new Intent(mContext, Main.class);
                    // With FLAG_CANCEL_CURRENT, any earlier pending intent under request code
                    // 123456 is cancelled and replaced by this one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    // Fires 100 ms from now in wall-clock time, after the kill below, so Main
                    // starts in a new process.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

                }

                // Written on every killing crash, even when no relaunch was scheduled, so crashes
                // less than an hour apart keep suppressing the relaunch.
                PrefUtils.setLong(mContext, "last_crash_timestamp", System.currentTimeMillis());

                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
