/*
 * Describes one theme package and passes between components as a Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same field order, because fields are read back by
 * position, and booleans travel as 1/0 ints. The preview prototype drawable is fetched lazily
 * through ThemeFactory and cached on the instance. Neither the cache nor its loaded flag is
 * parceled, so an unparceled copy fetches the drawable again on first use.
 */
package com.mivavan.theme.adapter.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivavan.theme.adapter.ThemeFactory;

public class ThemeInfo implements Parcelable {
    public String packageName = "";

    public String fileName = "";

    public boolean inUse = false;

    public boolean isNew = false;

    public String themeName = "";

    /**
     * Name handed to ThemeFactory.getPrototype together with packageName; may be null.
     */
    public String prototype = null;

    private Drawable cachedPrototype = null;

    public int version = 1;

    public float supportedVersion = 2;

    public String themePackageName = "";

    public boolean proOnly = false;

    private boolean loaded = false;

    public ThemeInfo() {
    }

    private ThemeInfo(Parcel in) {
        packageName = in.readString();
        fileName = in.readString();
        themeName = in.readString();
        prototype = in.readString();
        inUse = (in.readInt() == 1);
        isNew = (in.readInt() == 1);
        version = in.readInt();
        supportedVersion = in.readFloat();
        proOnly = (in.readInt() == 1);
        themePackageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * loaded is set before the fetch, so a null result is cached too and is not retried.
     */
    public Drawable getCachedPrototype(Context context) {
        if (!loaded) {
            loaded = true;
            cachedPrototype = ThemeFactory.getPrototype(context, packageName,
                    prototype);
        }
        return cachedPrototype;
    }

    /**
     * A null drawable is ignored, leaving an earlier cache or a later lazy load intact.
     */
    public void setCachedPrototype(Drawable drawable) {
        if (drawable != null) {
            cachedPrototype = drawable;
            loaded = true;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(fileName);
        dest.writeString(themeName);
        dest.writeString(prototype);
        dest.writeInt(inUse ? 1 : 0);
        dest.writeInt(isNew ? 1 : 0);
        dest.writeInt(version);
        dest.writeFloat(supportedVersion);
        dest.writeInt(proOnly ? 1 : 0);
        dest.writeString(themePackageName);
    }

    public static final Parcelable.Creator<ThemeInfo> CREATOR = new Parcelable.Creator<ThemeInfo>() {
        public ThemeInfo createFromParcel(Parcel in) {
            return new ThemeInfo(in);
        }

        public ThemeInfo[] newArray(int size) {
            return new ThemeInfo[size];
        }
    };

}
