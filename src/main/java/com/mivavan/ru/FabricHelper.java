package com.mivavan.ru;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class FabricHelper {
    private static FabricHelper ourInstance = null;
    private Context context;

    public FabricHelper(Context context) {
        this.context = context;
    }

    public static FabricHelper getInstance(Context context) {
        synchronized (FabricHelper.class) {
            if (ourInstance == null) {
                ourInstance = new FabricHelper(context);
            }
        }
        return ourInstance;
    }

    Thread.UncaughtExceptionHandler mFabricHandler;

    /**
     * Order matters. The no-op handler is made the default before Fabric.with runs. Then the default in
     * place after Fabric.with is captured into mFabricHandler. Finally FabridExceptionHandler replaces it
     * and delegates to the captured one.
     */
    public void setup() {
        Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler(this));
        Fabric.with(context, new Crashlytics());
        mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FabridExceptionHandler(this, context, true));
    }

    private FabricHelper() {
    }
}
