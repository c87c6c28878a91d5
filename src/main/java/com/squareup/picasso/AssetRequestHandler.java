package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

import okio.Okio;
import okio.Source;

class AssetRequestHandler extends RequestHandler {
    // length of the "file:///android_asset/" prefix
    private static final int ASSET_PREFIX_LENGTH = 22;
    private AssetManager assetManager;
    private final Object lock = new Object();
    private final Context context;

    AssetRequestHandler(Context context) {
        this.context = context;
    }

    static String getFilePath(Request request) {
        return request.uri.toString().substring(ASSET_PREFIX_LENGTH);
    }

    @Override
    public boolean canHandleRequest(Request request) {
        Uri uri = request.uri;
        // Matches only file URIs whose first path segment is android_asset.
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty() && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public RequestHandler.Result load(Request request, int networkPolicy) throws IOException {
        // Lazily fetch the AssetManager once. Re-checking under the lock stops two threads both
        // assigning it.
        if (this.assetManager == null) {
            synchronized (this.lock) {
                if (this.assetManager == null) {
                    this.assetManager = this.context.getAssets();
                }
            }
        }
        // A missing asset makes open throw an IOException, which load passes on. The stream is not
        // closed here; it goes into the Result as an Okio Source.
        Source source = Okio.source(this.assetManager.open(getFilePath(request)));
        return new RequestHandler.Result(source, Picasso.LoadedFrom.DISK);
    }
}
