/*
 * Builds the toolbox screen from fragment_toolbox and routes the clicks of its rows through
 * onClick by view id. Each handled row other than About first logs an Analytics action, then opens
 * a market page, the feedback screen or the store; About opens its own dialog. The options menu
 * comes from menu_appman_toolbox.
 */
package com.mivavan.ru;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrolia.ru.ui.BaseFragment;
import com.mivavan.about.About;
import com.mivavan.about.Feedback;
import com.mivavan.about.Intents;
import com.mivavan.common.recommedapps.IntentUtil;

import org.dalritro.ad.AdUtil;
import org.dalritro.rootapps.R;
import org.dalritro.rootapps.utils.Analytics;
import org.dalritro.rootapps.utils.Util;

public class ToolBoxFragment extends BaseFragment implements View.OnClickListener{

	public ToolBoxFragment() {
	}
	
	public static Fragment newInstance() {
		return new ToolBoxFragment();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_toolbox, null);
		View upgrade = view.findViewById(R.id.action_upgrade);
		// The upgrade row is visible only while AdUtil.hasAd() is true; its click listener is set
		// either way.
		upgrade.setVisibility(AdUtil.hasAd() ? View.VISIBLE : View.GONE);
		upgrade.setOnClickListener(this);
		// Only the program's toolbox, which shares the layout, handles it.
		view.findViewById(R.id.action_defrost_all).setVisibility(View.GONE);
		view.findViewById(R.id.action_about).setOnClickListener(this);
		view.findViewById(R.id.action_battey_saver).setOnClickListener(this);
		view.findViewById(R.id.action_ram_booster).setOnClickListener(this);
		view.findViewById(R.id.action_old).setOnClickListener(this);
		view.findViewById(R.id.action_suport).setOnClickListener(this);
		view.findViewById(R.id.action_store).setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.action_about) {
			// The flag given to About.show is true only when ads are present and the API level is
			// not 18.
			About.show(getActivity(), AdUtil.hasAd() && Build.VERSION.SDK_INT!=18);
		}else if(id == R.id.action_upgrade) {
			Analytics.sendMainAction(getActivity(), "Buy Pro", "toolbox");
			// The package to open is read from the pro_package string resource.
			Util.onMarketAppLaunch(getActivity(), getString(R.string.pro_package));
		}else if(id == R.id.action_battey_saver) {
			Analytics.sendMainAction(getActivity(),"App", "BatterySaver");
			// The battery saver and RAM booster rows each open the market page of a fixed package
			// name through Intents.
			Intents.startMarketAppActivity(getActivity(), "com.belrolia.batrsaver");
		}else if (id == R.id.action_ram_booster) {
			Analytics.sendMainAction(getActivity(),"App", "RamBooster");
			Intents.startMarketAppActivity(getActivity(), "com.belrolia.rambooster");
		}else if(id == R.id.action_old) {
			
		}else if(id == R.id.action_suport) {
			Analytics.sendMainAction(getActivity(),"App", "Feedback");
			Feedback.start(getActivity());
		}else if(id == R.id.action_store) {
			Analytics.sendMainAction(getActivity(), "Open store", "toolbox");
			IntentUtil.openStore(getActivity());
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_appman_toolbox;
	}
}
