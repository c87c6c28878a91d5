package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v7.hr;
import android.support.v7.tj;

import java.io.IOException;

class AssetRequestHandler extends v {
    // length of the "file:///android_asset/" prefix
    private static final int d = 22;
    private AssetManager c;
    private final Object b = new Object();
    private final Context a;

    AssetRequestHandler(Context context) {
        this.a = context;
    }

    static String j(t request) {
        return request.d.toString().substring(d);
    }

    @Override
    public boolean c(t request) {
        Uri uri = request.d;
        // Matches only file URIs whose first path segment is android_asset.
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public v.a f(t request, int networkPolicy) throws IOException {
        // Lazily fetch the AssetManager once. Re-checking under lock b stops two threads both
        // assigning it.
        if (this.c == null) {
            synchronized (this.b) {
                if (this.c == null) {
                    this.c = this.a.getAssets();
                }
            }
        }
        hr source = tj.k(this.c.open(j(request)));
        return new v.a(source, q.e.DISK);
    }
}
