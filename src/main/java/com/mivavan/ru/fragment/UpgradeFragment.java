/*
 * Shows an upgrade screen with the toolbox menu. Its button is visible only while AdUtil.hasAd()
 * is true, and tapping it sends a "Buy Pro" analytics action and then opens the market page for
 * the package named by R.string.pro_package.
 */
package com.mivavan.ru.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivavan.about.Intents;
import com.belrolia.pro.R;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.utils.Analytics;

public class UpgradeFragment extends BaseFragment implements View.OnClickListener {
    @Override
    protected int getMenuResId() {
        return R.menu.menu_appman_toolbox_pro;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_upgrade, null);

        View btnUpgrade = v.findViewById(R.id.action_upgrade);

        // Visibility is decided once, when the view is created, and is not refreshed later.
        btnUpgrade.setVisibility(AdUtil.hasAd() ? View.VISIBLE : View.GONE);
        btnUpgrade.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_upgrade) {
            Analytics.sendMainAction(getActivity(), "Buy Pro", "toolbox");
            Intents.startMarketAppActivity(getActivity(), getString(R.string.pro_package));
        }
    }
}
