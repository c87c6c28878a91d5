/*
 * Keeps this list's sort choice in preferences under the key SystemAppsFragment, defaulting to 1,
 * and leaves everything else to AppFragment.
 */
package com.mivavan.ru.fragment;

import com.android.vending.billing.PrefUtils;

public class SystemAppsFragment extends AppFragment {
    @Override
    int getSorterId() {
        return PrefUtils.getInt(getContext(), SystemAppsFragment.class.getSimpleName(), 1);
    }

    @Override
    void setSorterId(int id) {
        PrefUtils.setInt(getContext(), SystemAppsFragment.class.getSimpleName(), id);
    }
}
