package com.mivavan.ru.fragment;

import android.widget.TextView;

/**
 * Holds the header row's two text views so a reused header row skips the lookups.
 */
class UserAppFragment$AppListAdapter$HeaderHolder {
	public TextView text1;
	public TextView text2;
	final UserAppFragment$AppListAdapter adapter;

	UserAppFragment$AppListAdapter$HeaderHolder(UserAppFragment$AppListAdapter adapter) {
		this.adapter = adapter;
	}
}
