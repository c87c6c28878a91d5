package com.mivavan.theme.adapter.viewadapter;

import android.content.Context;

import com.mivavan.theme.adapter.activity.InstalledThemeAdapter;
import com.mivavan.theme.adapter.model.ThemeInfo;

import java.util.ArrayList;

/**
 * The installed-theme rows under the name ThemeDialog uses.
 */
public class ThemeAdapter extends InstalledThemeAdapter {

    public ThemeAdapter(Context context, ArrayList<ThemeInfo> themeInfos) {
        super(context, themeInfos);
    }
}
