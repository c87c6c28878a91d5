package com.mivavan.ru;

import android.content.Context;
import android.support.v7.ci;
import android.support.v7.jz;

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
     * Order matters. The no-op handler is made the default before jz.a runs. Then the default in
     * place after jz.a is captured into mFabricHandler. Finally FabridExceptionHandler replaces it
     * and delegates to the captured one.
     */
    public void setup() {
        Thread.setDefaultUncaughtExceptionHandler(new DummyExceptionHandler(this));
        jz.a(context, new ci());
        mFabricHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new FabridExceptionHandler(this, context, true));
    }

    private FabricHelper() {
    }
}
