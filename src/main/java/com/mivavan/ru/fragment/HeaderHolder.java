package com.mivavan.ru.fragment;

import android.widget.TextView;

/**
 * Holds the header row views. text1 gets the app count and text2 the storage use.
 */
class HeaderHolder {
	final AppListAdapter adapter;
	public TextView text1;
	public TextView text2;
	
	HeaderHolder(AppListAdapter adapter) {
		this.adapter = adapter;
	}

}
