/*
 * Binds one preference key to a context so callers read and write the string without repeating
 * either. Each call goes straight to PrefUtils, and nothing is cached here.
 */
package com.mivavan.common.pref;

import android.content.Context;

import com.android.vending.billing.PrefUtils;

/**
 * A string in the default SharedPreferences.
 */
public class MCStringPreference {
	private final Context mContext;
	private final String mKey;

	public MCStringPreference(Context context, String key) {
		mContext = context;
		mKey = key;
	}

	public String getValue(String defValue) {
		return PrefUtils.getStringPreference(mContext, mKey, defValue);
	}

	public void setValue(String value) {
		PrefUtils.setStringPreference(mContext, mKey, value);
	}
}
