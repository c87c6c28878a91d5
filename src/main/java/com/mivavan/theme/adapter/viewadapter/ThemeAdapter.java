/*
 * Adapts InstalledThemeAdapter for the theme dialog by changing each row after the parent has
 * built it; the data and the row layout stay the parent's.
 */
package com.mivavan.theme.adapter.viewadapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.theme.adapter.R;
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

    /**
     * ThemeDialog picks by row: the row's Select button takes no tap of its own, so a tap on it
     * picks the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // Repeated on every call because super.getView may return a recycled row.
        row.findViewById(R.id.text_action).setClickable(false);
        return row;
    }
}
