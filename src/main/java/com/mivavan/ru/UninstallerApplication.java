/*
 * Exposes fixed flags for the device's Android API level and, when the process starts, runs
 * FabricHelper's setup before initializing AdUtil with the application context.
 */
package com.mivavan.ru;

import android.app.Application;
import android.os.Build;

import org.dalritro.ad.AdUtil;

public class UninstallerApplication extends Application {

    /**
     * Each flag is computed once at class load and is true when the device runs API level 19, 21
     * or 23 or newer, respectively.
     */
    public static final boolean API19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean API21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean API23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    @Override
    public void onCreate() {
        super.onCreate();
        FabricHelper.getInstance(this).setup();
        AdUtil.init(getApplicationContext());
    }

}
