package com.mivavan.ru.fragment;

import android.support.v7.md;

import com.mivavan.ru.model.App;
import com.mivavan.ru.util.PrefUtils;
import com.belrolia.pro.R;

public class DisabledAppsFragment extends AppFragment {

    @Override
    int getSorterId() {
        return PrefUtils.getInt(getContext(),
                DisabledAppsFragment.this.getClass().getSimpleName()
                , 0);
    }

    @Override
    void setSorterId(int id) {
        PrefUtils.setInt(getContext(), DisabledAppsFragment.this.getClass().getSimpleName(), id);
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
        final md fm = getChildFragmentManager();
        DisablableDialog c = new DisablableDialog();
        c.show(fm, "dialog");
    }

}
