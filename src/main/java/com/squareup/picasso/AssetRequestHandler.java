package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends RequestHandler {
    // length of the "file:///android_asset/" prefix
    private static final int d = 22;
    private AssetManager c;
    private final Object b = new Object();
    private final Context a;

    AssetRequestHandler(Context context) {
        this.a = context;
    }

    static String j(Request request) {
        return request.uri.toString().substring(d);
    }

    @Override
    public boolean canHandleRequest(Request request) {
        Uri uri = request.uri;
        // Matches only file URIs whose first path segment is android_asset.
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        // Lazily fetch the AssetManager once. Re-checking under lock b stops two threads both
        // assigning it.
        if (this.c == null) {
            synchronized (this.b) {
                if (this.c == null) {
                    this.c = this.a.getAssets();
                }
            }
        }
        Source source = Okio.source(this.c.open(j(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}
