/*
 * Reads the language code stored under one key in the default preferences and turns it into a
 * Locale. setLocale applies it to a context's resources, and locale watches the settings entry for
 * the same key. Both go through toLocale, so a stored code and a freshly picked one are parsed
 * alike, and an empty or missing code falls back to the system locale.
 */
package com.mivavan.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleUtil {

    /**
     * Default-preferences key of the chosen language: a code such as "de" or "pt_BR".
     */
    private static final String KEY_LANGUAGE = "language";

    /**
     * The chosen language code, or "" when none is chosen (the device's language applies).
     */
    public static String getLangCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, "");
    }

    /**
     * Applies the chosen language to the context's resources; with no choice, the device's locale.
     */
    public static void setLocale(Context context) {
        // The default here is null, unlike the "" in getLangCode, but toLocale treats null and ""
        // alike.
        Locale locale = toLocale(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, null));
        Resources res = context.getResources();
        // The configuration is copied so that the resources' own object is not changed in place
        // before updateConfiguration applies the copy.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The locale of a language code such as "de" or "pt_BR"; with none, the device's locale.
     */
    private static Locale toLocale(String lang) {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        if (!TextUtils.isEmpty(lang)) {
            // For example, "pt_BR" splits into language pt and country BR, while "de" gives a
            // locale with a language only. Anything after a second underscore is ignored.
            String[] parts = lang.split("_");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        return locale;
    }

    /**
     * When the fragment's language preference changes, calls back with the chosen locale.
     */
    public static void locale(PreferenceFragment fragment, Callback callback) {
        fragment.findPreference(KEY_LANGUAGE).setOnPreferenceChangeListener((preference, value) -> {
            // value is the newly picked entry, passed before the preference stores it; returning
            // true lets it be stored.
            callback.onLocale(toLocale((String) value));
            return true;
        });
    }

    public interface Callback {
        void onLocale(Locale locale);
    }
}
