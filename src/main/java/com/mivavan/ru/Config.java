/*
 * Keeps one process-wide instance bound to the application context and reads and writes, through
 * PrefUtils, the root-warning flag and the sort choice for each of the two app lists.
 */
package com.mivavan.ru;

import android.content.Context;

import com.android.vending.billing.PrefUtils;
import com.belrolia.pro.R;

public class Config {
	private static Config instance = null;
	
	private Context context;
	
	private Config(Context context) {
		this.context = context;
	}
	
	/**
	 * Not synchronized; the first caller's context is swapped for its application context, so the
	 * kept instance does not hold on to an activity.
	 */
	public static Config get(Context context) {
		if (instance == null) {
			instance = new Config(context.getApplicationContext());
		}
		return instance;
	}
	
	public boolean isNoRootWarning() {
		return PrefUtils.getBoolean(context, "key_no_root_warning", true);
	}
	
	public void setNoRootWarning(boolean warning) {
		PrefUtils.setBoolean(context, "key_no_root_warning", warning);
	}
	
	/**
	 * The default 4 falls through in SysAppFragment.getSorter, like any value above 2, to
	 * SystemTypeComparator.
	 */
	public int getSortSysApp() {
		return PrefUtils.getInt(context, R.string.key_sort_sysapp, 
				4);
	}
	
	public int getSortUserApp() {
		return PrefUtils.getInt(context, R.string.key_sort_userapp, 
				0);
	}
	
	public void setSortUserApp(int type) {
		PrefUtils.setInt(context, R.string.key_sort_userapp, type);
	}
	
	public void setSortSysApp(int type) {
		PrefUtils.setInt(context, R.string.key_sort_sysapp, type);
	}
}
