/*
 * Converts between Bitmap and byte arrays, returning null instead of throwing when the input is
 * missing or the conversion fails.
 */
package org.dalritro.rootapps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
	public static String ASSET_ICON_FOLDER = "icons";
    
    public static Bitmap fromByte(byte[] data) {
        Bitmap bitmap = null;
        try {
            // Null or empty data yields null without calling the decoder; bytes that cannot be
            // decoded also give null.
            if (data != null && data.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Throwable e) {
        }
        return bitmap;
    }
    
    public static byte[] toByte(Bitmap bitmap) {
        byte[] bs = null;
        try {
            if (bitmap != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect and the round trip keeps
                // every pixel.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                bs = os.toByteArray();
            }
        } catch (Throwable e) {
        }
        return bs;
    }
}
