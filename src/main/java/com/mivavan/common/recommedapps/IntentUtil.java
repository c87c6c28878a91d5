/*
 * A single entry point that passes the context unchanged to MivaVanStoreActivity.show.
 */
package com.mivavan.common.recommedapps;

import android.content.Context;

import com.mivavan.store.ui.MivaVanStoreActivity;

public class IntentUtil {

    /**
     * Opens the store of recommended apps.
     */
    public static void openStore(Context context) {
        MivaVanStoreActivity.show(context);
    }
}
