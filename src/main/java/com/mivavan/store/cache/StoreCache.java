/*
 * getCached maps the URL to a file name and downloads the image into that file only when it is
 * missing, then decodes the file. Every failure along the way ends in null.
 */
package com.mivavan.store.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Images of the store (icons, screenshots), downloaded once into the app's cache folder.
 */
public class StoreCache {

	/**
	 * The cached image of url, downloaded first when it is not cached yet; null when it cannot be
	 * had, also when Android refuses the download on the main thread.
	 */
	public static Bitmap getCached(Context context, String url) {
		try {
			File dir = new File(context.getCacheDir(), "store");
			// The name is the MD5 of the URL in hex, so the same URL always finds the same file;
			// BigInteger drops leading zeros, which still gives one stable name per URL.
			File file = new File(dir, new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")))
					.toString(16));
			if (!file.exists()) {
				dir.mkdirs();
				InputStream in = new URL(url).openStream();
				// Written under another name first, so that a broken download is never taken as cached.
				File tmp = File.createTempFile("img", null, dir);
				try {
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buffer = new byte[4096];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
					}
					tmp.renameTo(file);
				} finally {
					in.close();
					// After a successful rename, tmp no longer exists; after a failed copy, this
					// removes the partial file.
					tmp.delete();
				}
			}
			// A cached file that cannot be decoded as an image also gives null.
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			return null;
		}
	}
}
