/*
 * Holds a theme package's identity and preview, and checks through PackageManager whether that
 * package is installed.
 */
package com.mivavan.theme.adapter.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class ThemePackageInfo {
    public String pkg;

    public String name;

    public Drawable prototype;

    public int prototypeId;

    public int version = 1;

    public float supportedVersion = 2;

    public boolean proOnly;

    /**
     * Null until hasInstalled first runs, then fixed, so a later install or removal goes unnoticed
     * by this instance.
     */
    private Boolean installed = null;

    public boolean hasInstalled(Context context) {
        if (installed == null) {
            try {
                installed = context.getPackageManager().getPackageInfo(pkg,
                        0) != null;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }
        return installed;
    }

}
