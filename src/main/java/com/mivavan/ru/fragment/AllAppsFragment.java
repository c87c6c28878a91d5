/*
 * Variant of AppFragment that lists every app and counts both system and user storage in the
 * header total. It stores its sorter id in preferences under its simple class name, with 0 (name
 * order) as the default.
 */
package com.mivavan.ru.fragment;

import com.android.vending.billing.PrefUtils;
import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

public class AllAppsFragment extends AppFragment {

    @Override
    boolean isTarget(App app) {
        return true;
    }

    @Override
    int getSorterId() {
        return PrefUtils.getInt(getContext(), this.getClass().getSimpleName(), 0);
    }

    @Override
    protected long getTotalAppSize() {
        return am.getSystemAppStorageSize() + am.getUserAppStorageSize();
    }

    @Override
    void setSorterId(int sorter) {
        PrefUtils.setInt(getContext(), this.getClass().getSimpleName(), sorter);
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_userapp;
    }
}
