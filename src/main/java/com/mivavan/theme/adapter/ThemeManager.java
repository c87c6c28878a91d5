/*
 * Finds the app's themes by querying the activities that match one intent action and category,
 * records each in ThemeDbHelper, and serves the theme in use. getThemeList does the work.
 * getChosenThemeInfo, getChoosenThemeContext and getThemeItemInfo each call it again, so every
 * lookup queries the package manager again and records every theme again. The in-use choice is
 * kept only in the database; this class keeps just its constructor settings.
 */
package com.mivavan.theme.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.mivavan.theme.adapter.datamanager.ThemeDbHelper;
import com.mivavan.theme.adapter.model.ItemInfo;
import com.mivavan.theme.adapter.model.ThemeInfo;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The calling app's themes. Each activity that answers the app's action and category (in the app
 * itself, and in other packages when it has plug-in themes) is one theme, described by its label
 * and the meta-data below; ThemeDbHelper keeps which theme is in use. While none is, the theme
 * named defaultThemeName is.
 */
public class ThemeManager {
    /** Meta-data of a theme's activity: the name of the XML resource listing its items. */
    public static final String META_FILE = "theme_file";
    /** The name of its preview drawable. */
    public static final String META_PROTOTYPE = "theme_prototype";
    /**
     * Read as an int meta-data value; 1 when absent.
     */
    public static final String META_VERSION = "theme_version";
    /**
     * Read as a float; 2 when absent.
     */
    public static final String META_SUPPORTED_VERSION = "theme_supported_version";
    /**
     * Read as a boolean; false when absent.
     */
    public static final String META_PRO_ONLY = "theme_pro_only";

    private Context mContext;
    private String mAction;
    private String mCategory;
    /**
     * False limits themes to activities inside the calling app's own package.
     */
    private boolean mHasPluginThemes;
    private String mDefaultThemeName;

    public ThemeManager(Context context, String action, String category, boolean hasPluginThemes,
            String defaultThemeName) {
        mContext = context;
        mAction = action;
        mCategory = category;
        mHasPluginThemes = hasPluginThemes;
        mDefaultThemeName = defaultThemeName;
    }

    public Context getContext() {
        return mContext;
    }

    public String getAction() {
        return mAction;
    }

    public String getCategory() {
        return mCategory;
    }

    public boolean isHasPluginThemes() {
        return mHasPluginThemes;
    }

    public String getDefaultThemeName() {
        return mDefaultThemeName;
    }

    /**
     * The installed themes, each stored in ThemeDbHelper; isNew marks one not seen before.
     */
    public ArrayList<ThemeInfo> getThemeList() {
        ThemeDbHelper db = ThemeDbHelper.getInstance(mContext);
        PackageManager pm = mContext.getPackageManager();
        ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
        ThemeInfo inUse = null, byDefault = null;
        Intent intent = new Intent(mAction).addCategory(mCategory);
        // GET_META_DATA makes the package manager fill activityInfo.metaData, which every field
        // below is read from.
        for (ResolveInfo ri : pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {
            ActivityInfo ai = ri.activityInfo;
            if (!mHasPluginThemes && !ai.packageName.equals(mContext.getPackageName())) continue;
            Bundle meta = ai.metaData != null ? ai.metaData : new Bundle();
            ThemeInfo theme = new ThemeInfo();
            theme.packageName = ai.packageName;
            // Without META_FILE the activity's class name is used. packageName plus fileName is
            // the pair that every database call below is keyed on.
            theme.fileName = meta.getString(META_FILE, ai.name);
            theme.themeName = ri.loadLabel(pm).toString();
            theme.prototype = meta.getString(META_PROTOTYPE);
            theme.version = meta.getInt(META_VERSION, 1);
            theme.supportedVersion = meta.getFloat(META_SUPPORTED_VERSION, 2);
            theme.proOnly = meta.getBoolean(META_PRO_ONLY);
            theme.themePackageName = ai.applicationInfo.loadLabel(pm).toString();
            // Read before insertOrUpdateTheme records the theme, because after that the theme
            // would already exist.
            theme.isNew = !db.isThemeExists(theme.packageName, theme.fileName);
            theme.inUse = db.isThemeInUse(theme.packageName, theme.fileName);
            db.insertOrUpdateTheme(theme);
            if (theme.inUse) inUse = theme;
            // The default is matched by its visible label, so a change to the label stops the
            // match.
            if (theme.themeName.equals(mDefaultThemeName)) byDefault = theme;
            themes.add(theme);
        }
        // When nothing is in use, the default is marked in use both in the returned list and
        // through changeThemeUseState, so later calls see it. When there is no default either, no
        // theme is in use and the getters below return null.
        if (inUse == null && byDefault != null) {
            byDefault.inUse = true;
            db.changeThemeUseState(byDefault);
        }
        return themes;
    }

    /**
     * The theme in use; null when there is none.
     */
    public ThemeInfo getChosenThemeInfo() {
        for (ThemeInfo theme : getThemeList()) {
            if (theme.inUse) return theme;
        }
        return null;
    }

    /**
     * A context on the package of the theme in use, to read its resources; null when there is none.
     */
    public Context getChoosenThemeContext() {
        ThemeInfo theme = getChosenThemeInfo();
        if (theme == null) return null;
        try {
            // Flags 0 give a context that reads the package's resources without loading its code.
            return mContext.createPackageContext(theme.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The items of the theme in use by key, from its XML file: {@code <item key="..." name="..."/>}
     * names a resource of the theme package, {@code <item key="..." value="..."/>} gives a value.
     * Null when no theme is in use or its file cannot be read.
     */
    public HashMap<String, ItemInfo> getThemeItemInfo() {
        ThemeInfo theme = getChosenThemeInfo();
        Context context = getChoosenThemeContext();
        if (theme == null || context == null) return null;
        Resources res = context.getResources();
        // fileName is looked up as an xml resource of the theme package; 0 means the package has
        // no such resource.
        int id = res.getIdentifier(theme.fileName, "xml", theme.packageName);
        if (id == 0) return null;
        HashMap<String, ItemInfo> items = new HashMap<String, ItemInfo>();
        XmlResourceParser xml = res.getXml(id);
        try {
            // Every start tag named item becomes one entry, at any depth; all other events are
            // skipped.
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "item".equals(xml.getName())) {
                    ItemInfo item = new ItemInfo();
                    item.name = xml.getAttributeValue(null, "name");
                    item.value = xml.getAttributeValue(null, "value");
                    // Missing attributes read as null. A repeated key replaces the earlier item,
                    // and an item with no key is stored under the null key.
                    items.put(xml.getAttributeValue(null, "key"), item);
                }
            }
        } catch (Exception e) {
            // Any read or parse error drops the whole map, not only the items after the error; the
            // finally block still closes the parser.
            return null;
        } finally {
            xml.close();
        }
        return items;
    }
}
