/*
 * Orders ThemeInfo objects alphabetically by themeName, ignoring case, for use in sorting calls.
 */
package com.mivavan.store;

import com.mivavan.theme.adapter.model.ThemeInfo;

import java.util.Comparator;

public class ThemeInfoSorter implements Comparator<ThemeInfo> {
    @Override
    public int compare(ThemeInfo lhs, ThemeInfo rhs) {
        return lhs.themeName.compareToIgnoreCase(rhs.themeName);
    }
}
