/*
 * A lazily built process-wide Picasso shared by every load call.
 */
package com.mivavan.ru.util;

import android.net.Uri;
import android.widget.ImageView;

import com.belrolia.pro.R;
import com.squareup.picasso.Picasso;

/**
 * Loads app icons with Picasso: App.iconUri is an android.resource URI into the app's own package,
 * which Picasso reads through the package manager. One Picasso for the process.
 */
public class PicassoUtil {
    private static Picasso sPicasso;

    public static void load(ImageView view, Uri uri) {
        synchronized (PicassoUtil.class) {
            if (sPicasso == null) {
                // Built from the application context, so the shared instance does not keep the
                // first view's activity alive.
                sPicasso = new Picasso.Builder(view.getContext().getApplicationContext()).build();
            }
        }
        // The app drawable shows while the icon loads.
        sPicasso.load(uri).placeholder(R.drawable.app).into(view);
    }
}
