/*
 * The key string is resolved from its resource once, in the constructor, so later reads and writes
 * need no lookup. Each call then goes straight to PrefUtils.
 */
package com.mivavan.common.pref;

import android.content.Context;

import com.android.vending.billing.PrefUtils;

/**
 * An int in the default SharedPreferences, keyed by the string resource keyRes.
 */
public class MCIntegerPreference {
	private final Context mContext;
	private final String mKey;

	public MCIntegerPreference(Context context, int keyRes) {
		mContext = context;
		mKey = context.getString(keyRes);
	}

	public int getValue(int defValue) {
		return PrefUtils.getIntPreference(mContext, mKey, defValue);
	}

	public void setValue(int value) {
		PrefUtils.setIntPreference(mContext, mKey, value);
	}
}
