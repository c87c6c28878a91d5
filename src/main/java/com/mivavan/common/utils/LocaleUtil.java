package com.mivavan.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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
     * Applies the chosen language to the context's resources; with no choice they stay as they are.
     */
    public static void setLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANGUAGE, null);
        if (TextUtils.isEmpty(lang)) return;
        String[] parts = lang.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
