/*
 * Lists frozen apps, keeps this screen's sort choice in preferences under the class's simple name
 * (default 0), and takes its total size from am.getDisabledAppStorageSize(). It also sets a footer
 * text and shows a floating action button that opens DisablableDialog through the child fragment
 * manager.
 */
package com.mivavan.ru.fragment;

import android.support.v4.app.FragmentManager;

import com.android.vending.billing.PrefUtils;
import com.belrolia.pro.R;

import org.dalritro.rootapps.model.App;

public class DisabledAppsFragment extends AppFragment {

    @Override
    int getSorterId() {
        // The key comes from getClass(), so a subclass would read and write its own preference
        // entry.
        return PrefUtils.getInt(getContext(),
                this.getClass().getSimpleName()
                , 0);
    }

    @Override
    void setSorterId(int id) {
        PrefUtils.setInt(getContext(), this.getClass().getSimpleName(), id);
    }

    @Override
    boolean isTarget(App app) {
        return app.isFrozen();
    }

    @Override
    protected long getTotalAppSize() {
        return am.getDisabledAppStorageSize();
    }

    @Override
    protected boolean hasFab() {
        return true;
    }

    @Override
    protected void setupFooter() {
        adapter.setFooter(getString(R.string.disablable_app_footer));
    }

    @Override
    protected void onFab() {
        final FragmentManager fm = getChildFragmentManager();
        DisablableDialog dialog = new DisablableDialog();
        dialog.show(fm, "dialog");
    }

}
