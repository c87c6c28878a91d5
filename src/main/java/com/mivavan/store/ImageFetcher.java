/*
 * Loads icon or screenshot bitmaps for a batch of apps on a background task and hands each one
 * over as soon as it is found. The KIND chosen at construction decides which URL of each App is
 * passed to StoreCache.getCached. Each non-null bitmap is published with its App as an
 * AppBitmapPair, so listeners receive results one at a time rather than as a final list.
 */
package com.mivavan.store;

import android.content.Context;
import android.graphics.Bitmap;

import com.mivavan.store.cache.StoreCache;
import com.mivavan.store.model.App;
import com.mivavan.store.util.BaseTask;
import com.mivavan.store.util.NameValuePair;

import java.util.ArrayList;

public class ImageFetcher extends BaseTask<App, ImageFetcher.AppBitmapPair, Void> {

    public static enum KIND {
        ICON, SCREENSHOT
    }

    private Context mContext;
    private KIND mKind;

    public ImageFetcher(Context ctx) {
        this(ctx, KIND.ICON);
    }

    public ImageFetcher(Context ctx, KIND kind) {
        mContext = ctx;
        mKind = kind;
    }

    /**
     * Copies the list into an array for the varargs execute. An empty list returns without
     * starting the task.
     */
    public void execute(ArrayList<App> apps) {
        App[] appArray;
        if (apps.size() > 0) {
            appArray = new App[apps.size()];
            for (int i = 0; i < apps.size(); ++i) {
                appArray[i] = apps.get(i);
            }
        } else {
            return;
        }

        execute(appArray);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Void doInBackground(App... params) {
        // Cancellation is checked on every pass, so a cancelled task stops before the next lookup.
        // An app whose lookup throws or returns null is skipped and nothing is published for it.
        for (int i = 0; i < params.length; ++i) {
            if (isCancelled()) {
                break;
            }
            App app = params[i];
            Bitmap bm = null;
            try {
                switch (mKind) {
                case ICON:
                    bm = StoreCache.getCached(mContext, app.iconUrl);
                    break;
                case SCREENSHOT:
                    bm = StoreCache.getCached(mContext, app.screenshotUrl);
                    break;
                default:
                    break;
                }
                if (bm != null) {
                    publishProgress(new AppBitmapPair(app, bm));
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static class AppBitmapPair extends NameValuePair<App, Bitmap> {
        public AppBitmapPair(App key, Bitmap value) {
            super(key, value);
        }
    }
}
