/*
 * Base for theme adapters that read styled values (drawables, strings, typefaces, colors,
 * integers, dimensions) by key from a separately chosen theme package. The constructor pulls the
 * theme's resource context, the key-to-ItemInfo map and the ThemeInfo from a ThemeManager. Each
 * typed getter looks its key up in that map and then either parses the entry's literal value or
 * resolves the entry's name as a resource of the matching type in tinfo.packageName through
 * mThemeContext. Strict getters throw ThemeException on a missing key or an unresolvable value;
 * their two-argument twins print the exception and return the caller's default. The view helpers
 * apply a resolved drawable, with a fallback when it is null.
 */
package com.mivavan.theme.adapter.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mivavan.theme.adapter.ThemeException;
import com.mivavan.theme.adapter.ThemeManager;

import java.util.HashMap;

public abstract class CustomizedTheme {
    public static final int SUCCESS = 0;

    public static final int GENERIC_ERROR = 1;

    /**
     * Resource type names passed to Resources.getIdentifier, one per kind of getter; TYPE_DIMEN
     * serves both getDimensionPixelSize and getDimen.
     */
    public static final String TYPE_COLOR = "color";

    public static final String TYPE_DRAWABLE = "drawable";

    public static final String TYPE_STRING = "string";

    public static final String TYPE_DIMEN = "dimen";

    public static final String TYPE_INTEGER = "integer";

    protected boolean mLoadError = false;

    protected Context mContext;

    /**
     * Context of the theme package itself, whose Resources and assets hold the themed values;
     * mContext is the ThemeManager's own context.
     */
    protected Context mThemeContext;

    /**
     * Maps each theme key to its ItemInfo: an entry with a non-null value is a literal, otherwise
     * its name is resolved as a resource in the theme package.
     */
    protected HashMap<String, ItemInfo> itemInfo;

    /**
     * Supplies packageName, which is used both for resource lookups and in every ThemeException
     * message built here.
     */
    protected ThemeInfo tinfo;

    protected ThemeManager tm;

    /**
     * Hook called when loading a theme value runs out of memory; it is empty here and subclasses
     * may override it. After it returns, each getter still reports failure, by exception or, for
     * getTypeface, by falling back to Typeface.DEFAULT.
     */
    protected void onOutOfMemory() {
    }

    /**
     * A null drawable, e.g. from a failed getDrawable(key, null), shows the defaultRes resource
     * instead.
     */
    public void setImageToImageView(ImageView iv, Drawable drawable,
            int defaultRes) {
        if (drawable == null) {
            iv.setImageResource(defaultRes);
        } else {
            iv.setImageDrawable(drawable);
        }
    }

    public abstract int load() throws ThemeException;

    /**
     * Leaves the view's current image untouched when drawable is null.
     */
    public void setImageToImageView(ImageView iv, Drawable drawable) {
        if (drawable != null) {
            iv.setImageDrawable(drawable);
        }
    }

    /**
     * Same fallback rule as setImageToImageView, applied to the view's background.
     */
    public void setBackgroundToView(View view, Drawable drawable,
            int defaultResId) {
        if (drawable == null) {
            view.setBackgroundResource(defaultResId);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * A null drawable leaves the existing background in place.
     */
    public void setBackgroundToView(View view, Drawable drawable) {
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }

    protected Drawable getDrawable(String key) throws ThemeException {
        ItemInfo info = itemInfo.get(key);
        String packageName = tinfo.packageName;
        Drawable d = null;
        if (info != null) {
            if (info.value == null) {
                int id = mThemeContext.getResources().getIdentifier(info.name,
                        TYPE_DRAWABLE, packageName);
                if (id != 0) {
                    try {
                        d = mThemeContext.getResources().getDrawable(id);
                    } catch (Resources.NotFoundException e) {
                        throw new ThemeException(e);
                    } catch (OutOfMemoryError e) {
                        // The hook only runs here; d stays null, so the check below still throws.
                        onOutOfMemory();
                    }
                }
                // Catches both an unknown name (getIdentifier returned 0) and a load that ran out
                // of memory.
                if (d == null) {
                    throw new ThemeException(key + " - " + packageName
                            + " > " + info);
                }
            } else {
                if (info.value.startsWith("#")) {
                    try {
                        d = new ColorDrawable(Color.parseColor(info.value));
                    } catch (IllegalArgumentException e) {
                        throw new ThemeException(e);
                    }
                } else if (info.value.equals("@null")) {
                    // An explicitly blank item, so null is a valid result and callers must handle
                    // a null drawable even from the strict getter.
                    d = null;
                } else {
                    throw new ThemeException(key + " - " + packageName + " > " + info);
                }
            }
        } else {
            throw new ThemeException(key + " - " + packageName + " > " + info);
        }
        return d;
    }

    protected Drawable getDrawable(String key, Drawable defaultDrawable) {
        Drawable d = null;
        try {
            d = getDrawable(key);
        } catch (ThemeException e) {
            e.printStackTrace();
            d = defaultDrawable;
        }
        return d;
    }

    protected String getString(String key) throws ThemeException {
        ItemInfo info = itemInfo.get(key);
        String packageName = tinfo.packageName;
        String s = null;
        if (info != null) {
            if (info.value != null) {
                if (info.value.equals("@null")) {
                    s = null;
                } else {
                    s = info.value;
                }
            } else {
                int id = mThemeContext.getResources().getIdentifier(info.name,
                        TYPE_STRING, packageName);
                if (id != 0) {
                    try {
                        s = mThemeContext.getResources().getString(id);
                    } catch (Resources.NotFoundException e) {
                        throw new ThemeException(e);
                    } catch (OutOfMemoryError e) {
                        onOutOfMemory();
                        throw new ThemeException(key + " - " + packageName
                                + " > " + info);
                    }
                } else {
                    throw new ThemeException(key + " - " + packageName
                            + " > " + info);
                }
            }
        } else {
            throw new ThemeException(key + " - " + packageName + " > " + info);
        }

        return s;
    }

    protected String getString(String key, String defaultValue) {
        String s = null;
        try {
            s = getString(key);
        } catch (ThemeException e) {
            e.printStackTrace();
            s = defaultValue;
        }
        return s;
    }

    protected Typeface getTypeface(String key) throws ThemeException {
        Typeface tf = null;
        try {
            String f = getString(key);
            if (!TextUtils.isEmpty(f)) {
                tf = Typeface.createFromAsset(mThemeContext.getAssets(), f);
            }
        } catch (OutOfMemoryError e) {
            onOutOfMemory();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (tf == null) {
            tf = Typeface.DEFAULT;
        }
        return tf;
    }

    /**
     * Keeps only values in 0..3, the range of Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC; e.g.
     * 7 or -1 become NORMAL (0). Lookup failures from getInteger still propagate.
     */
    protected int getTypefaceStyle(String key) throws ThemeException {
        int style = getInteger(key);
        if (style > 3 || style < 0)
            style = Typeface.NORMAL;
        return style;
    }

    /**
     * A literal goes through Color.parseColor, so "#FF0000" gives 0xFFFF0000 and an unparsable
     * string throws. A null value resolves info.name as a color resource. Every path either
     * assigns c or throws, so the initial 0 is never returned.
     */
    protected int getColor(String key) throws ThemeException {
        ItemInfo info = itemInfo.get(key);
        String packageName = tinfo.packageName;
        int c = 0;
        if (info != null) {
            if (info.value != null) {
                try {
                    c = Color.parseColor(info.value);
                } catch (IllegalArgumentException e) {
                    throw new ThemeException(e);
                }
            } else {
                int id = mThemeContext.getResources().getIdentifier(info.name,
                        TYPE_COLOR, packageName);
                if (id != 0) {
                    try {
                        c = mThemeContext.getResources().getColor(id);
                    } catch (Resources.NotFoundException e) {
                        throw new ThemeException(e);
                    } catch (OutOfMemoryError e) {
                        onOutOfMemory();
                        throw new ThemeException(key + " - " + packageName
                                + " > " + info);
                    }
                } else {
                    throw new ThemeException(key + " - " + packageName
                            + " > " + info);
                }
            }
        } else {
            throw new ThemeException(key + " - " + packageName + " > " + info);
        }
        return c;
    }

    /**
     * Returns defaultValue on any ThemeException, which for colors includes an unparsable literal.
     */
    protected int getColor(String key, int defaultValue) {
        int i = 0;
        try {
            i = getColor(key);
        } catch (ThemeException e) {
            e.printStackTrace();
            i = defaultValue;
        }
        return i;
    }

    /**
     * A literal must be a decimal int for Integer.parseInt (e.g. "3"); otherwise info.name is
     * resolved as an integer resource.
     */
    protected int getInteger(String key) throws ThemeException {
        ItemInfo info = itemInfo.get(key);
        String packageName = tinfo.packageName;
        int c = 0;
        if (info != null) {
            if (info.value != null) {
                try {
                    c = Integer.parseInt(info.value);
                } catch (NumberFormatException e) {
                    throw new ThemeException(e);
                }
            } else {
                int id = mThemeContext.getResources().getIdentifier(info.name,
                        TYPE_INTEGER, packageName);
                if (id != 0) {
                    try {
                        c = mThemeContext.getResources().getInteger(id);
                    } catch (Resources.NotFoundException e) {
                        throw new ThemeException(e);
                    } catch (OutOfMemoryError e) {
                        onOutOfMemory();
                        throw new ThemeException(key + " - " + packageName
                                + " > " + info);
                    }
                } else {
                    throw new ThemeException(key + " - " + packageName
                            + " > " + info);
                }
            }
        } else {
            throw new ThemeException(key + " - " + packageName + " > " + info);
        }

        return c;
    }

    protected int getInteger(String key, int defaultValue) {
        int i = 0;
        try {
            i = getInteger(key);
        } catch (ThemeException e) {
            e.printStackTrace();
            i = defaultValue;
        }
        return i;
    }

    /**
     * A literal is parsed as a whole number of pixels with no unit handling, so "12" gives 12 and
     * "12dp" throws. A resource goes through Resources.getDimensionPixelSize, which converts its
     * unit to whole pixels.
     */
    protected int getDimensionPixelSize(String key) throws ThemeException {
        ItemInfo info = itemInfo.get(key);
        String packageName = tinfo.packageName;
        int c = 0;
        if (info != null) {
            if (info.value != null) {
                try {
                    c = Integer.parseInt(info.value);
                } catch (NumberFormatException e) {
                    throw new ThemeException(e);
                }
            } else {
                int id = mThemeContext.getResources().getIdentifier(info.name,
                        TYPE_DIMEN, packageName);
                if (id != 0) {
                    try {
                        c = mThemeContext.getResources()
                                .getDimensionPixelSize(id);
                    } catch (Resources.NotFoundException e) {
                        throw new ThemeException(e);
                    } catch (OutOfMemoryError e) {
                        onOutOfMemory();
                        throw new ThemeException(key + " - " + packageName
                                + " > " + info);
                    }
                } else {
                    throw new ThemeException(key + " - " + packageName
                            + " > " + info);
                }
            }
        } else {
            throw new ThemeException(key + " - " + packageName + " > " + info);
        }

        return c;
    }

    protected int getDimensionPixelSize(String key, int defaultValue) {
        int i = 0;
        try {
            i = getDimensionPixelSize(key);
        } catch (ThemeException e) {
            e.printStackTrace();
            i = defaultValue;
        }
        return i;
    }

    /**
     * The floating-point counterpart of getDimensionPixelSize: a literal such as "1.5" is returned
     * as raw pixels, while a dimen resource is converted to pixels by getDimension.
     */
    protected float getDimen(String key) throws ThemeException {
        ItemInfo info = itemInfo.get(key);
        String packageName = tinfo.packageName;
        float c = 0;
        if (info != null) {
            if (info.value != null) {
                // layout size keywords map to WRAP_CONTENT (-2) / MATCH_PARENT (-1)
                if (info.value.equals("wrap_content")) {
                    return -2;
                } else if (info.value.equals("match_parent")
                        || info.value.equals("fill_parent")) {
                    return -1;
                }
                try {
                    c = Float.parseFloat(info.value);
                } catch (NumberFormatException e) {
                    throw new ThemeException(e);
                }
            } else {
                int id = mThemeContext.getResources().getIdentifier(info.name,
                        TYPE_DIMEN, packageName);
                if (id != 0) {
                    try {
                        c = mThemeContext.getResources().getDimension(id);
                    } catch (Resources.NotFoundException e) {
                        throw new ThemeException(e);
                    } catch (OutOfMemoryError e) {
                        onOutOfMemory();
                        throw new ThemeException(key + " - " + packageName
                                + " > " + info);
                    }
                } else {
                    throw new ThemeException(key + " - " + packageName
                            + " > " + info);
                }
            }
        } else {
            throw new ThemeException(key + " - " + packageName + " > " + info);
        }

        return c;
    }

    /**
     * Returns defaultValue when the lookup or the parse fails.
     */
    protected float getDimen(String key, float defaultValue) {
        float i = 0;
        try {
            i = getDimen(key);
        } catch (ThemeException e) {
            e.printStackTrace();
            i = defaultValue;
        }
        return i;
    }

    /**
     * Leaves itemInfo, tinfo and mThemeContext null, and every getter dereferences them, so a
     * subclass using this constructor must set them first.
     */
    public CustomizedTheme() {

    }

    /**
     * Only the three theme lookups are wrapped in ThemeException; a failure in tm.getContext()
     * propagates as thrown. A null from any of the three also aborts construction, so the getters
     * can rely on them.
     */
    public CustomizedTheme(ThemeManager tm) throws ThemeException {
        this.tm = tm;
        mContext = tm.getContext();

        try {
            mThemeContext = tm.getChoosenThemeContext();
            itemInfo = tm.getThemeItemInfo();
            tinfo = tm.getChosenThemeInfo();
        } catch (Exception e) {
            throw new ThemeException(e);
        }
        if (mThemeContext == null || itemInfo == null || tinfo == null) {
            throw new ThemeException();
        }
    }

}
