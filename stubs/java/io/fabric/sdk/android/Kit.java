package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric's Kit: a part that Fabric.with starts once, with the app's context. */
public abstract class Kit {
    /**
     * onStart exists only in this stub; Fabric's kits implement doInBackground, getVersion and
     * getIdentifier instead.
     */
    protected abstract void onStart(Context context);
}
