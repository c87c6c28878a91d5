/*
 * Binds one preference key to a context so callers read and write the boolean without repeating
 * either. Each call goes straight to PrefUtils, and nothing is cached here.
 */
package com.mivavan.common.pref;

import android.content.Context;

import com.android.vending.billing.PrefUtils;

/**
 * A boolean in the default SharedPreferences.
 */
public class MCBooleanPreference {
	private final Context mContext;
	private final String mKey;

	public MCBooleanPreference(Context context, String key) {
		mContext = context;
		mKey = key;
	}

	public boolean getValue(boolean defValue) {
		return PrefUtils.getBooleanPreference(mContext, mKey, defValue);
	}

	public void setValue(boolean value) {
		PrefUtils.setBooleanPreference(mContext, mKey, value);
	}
}
