/*
 * Builds a toolbox screen of buttons, each tied to one package name. onCreateView inflates the
 * layout and registers the fragment as the click listener for every button. onClick maps the
 * clicked view id to a package name, logs an analytics action and hands the name to
 * Intents.startMarketAppActivity. The upgrade button is shown only while AdUtil.hasAd() is true.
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

public class ToolBoxFragment extends BaseFragment implements View.OnClickListener {

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_toolbox_pro;
	}

	@Override
	public void onClick(View v) {

		// Every matched case assigns this; the default branch returns first, so an unknown view id
		// logs nothing and opens nothing.
		String packageName;

		switch (v.getId()) {
		case R.id.action_lcall:
			Analytics.sendMainAction(getActivity(), "App", "LCall");
			packageName = "com.droidmate.call";
			break;

		case R.id.action_widgets:
			Analytics.sendMainAction(getActivity(), "App", "ActionWidgets");
			packageName = "com.hootapps.soundrecorder";
			break;

		case R.id.action_upgrade:
			Analytics.sendMainAction(getActivity(), "Buy Pro", "toolbox");
			// Unlike the other cases, this package name is read from a string resource rather than
			// written as a literal.
			packageName = getString(R.string.pro_package);
			break;

		case R.id.action_battey_saver:
			Analytics.sendMainAction(getActivity(), "App", "BatterySaver");
			packageName = "com.belrolia.batrsaver";
			break;

		case R.id.action_ram_booster:
			Analytics.sendMainAction(getActivity(), "App", "RamBooster");
			packageName = "com.belrolia.rambooster";
			break;

		case R.id.action_store:
			Analytics.sendMainAction(getActivity(), "App", "blacklist");
			packageName = "org.dalritro.app.blacklist";
			break;

		case R.id.action_sms:
			Analytics.sendMainAction(getActivity(), "App", "SMS+");
			packageName = "com.mivavan.smsplus";
			break;

		default:
			return;
		}

		Intents.startMarketAppActivity(getActivity(), packageName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so its root layout_ attributes are not
		// applied by this call.
		View root = inflater.inflate(R.layout.fragment_toolbox_pro, null);

		View upgradeBtn = root.findViewById(R.id.action_upgrade);
		// GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
		upgradeBtn.setVisibility(AdUtil.hasAd() ? View.VISIBLE : View.GONE);
		upgradeBtn.setOnClickListener(this);
		root.findViewById(R.id.action_lcall).setOnClickListener(this);
		root.findViewById(R.id.action_widgets).setOnClickListener(this);
		root.findViewById(R.id.action_battey_saver).setOnClickListener(this);
		root.findViewById(R.id.action_ram_booster).setOnClickListener(this);
		root.findViewById(R.id.action_store).setOnClickListener(this);
		root.findViewById(R.id.action_sms).setOnClickListener(this);
		return root;
	}

}
