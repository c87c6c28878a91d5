/*
 * Lists apps that are not system apps, using the user-app menu and marking itself as a user-app
 * list. Its sort choice is stored under the class's simple name with a default of 1, and its total
 * size comes from am.getUserAppStorageSize().
 */
package com.mivavan.ru.fragment;

import com.android.vending.billing.PrefUtils;
import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

public class UserAppsFragment extends AppFragment {
    @Override
    int getSorterId() {
        return PrefUtils.getInt(getContext(), this.getClass().getSimpleName(), 1);
    }

    @Override
    void setSorterId(int id) {
        PrefUtils.setInt(getContext(), this.getClass().getSimpleName(), id);
    }

    @Override
    boolean isTarget(App app) {
        return !app.isSystemApp();
    }

    @Override
    protected long getTotalAppSize() {
        return am.getUserAppStorageSize();
    }

    @Override
    protected boolean isUserApp() {
        return true;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_userapp;
    }
}
