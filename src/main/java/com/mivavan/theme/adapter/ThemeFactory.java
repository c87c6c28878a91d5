/*
 * Looks up a drawable by name in another installed package's resources and turns every failed
 * lookup into null, so callers need only test for null.
 */
package com.mivavan.theme.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Loads a theme's resources out of its package.
 */
public class ThemeFactory {

    /**
     * The drawable named name in package pkg; null when the package or the drawable is absent.
     */
    public static Drawable getPrototype(Context context, String pkg, String name) {
        if (name == null) return null;
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(pkg);
            // getIdentifier returns 0 instead of throwing when the package has no drawable of that
            // name, so 0 is checked before getDrawable is called.
            int id = res.getIdentifier(name, "drawable", pkg);
            return id == 0 ? null : res.getDrawable(id);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
