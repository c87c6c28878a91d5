/*
 * Keeps the watched-package list and the notification toggle in the default shared preferences
 * behind one lazily created instance; getInstance sets the preferences object the getters need.
 */
package org.valvidex.toolkit.appwatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Config {
	
	public static final String WATCHING_LIST = "rk_watching_list";
	public static final String SHOW_NOTIFICATION = "rk_show_notification";
	
	private static Config instance;
	
	public static Config getInstance(Context ctx) {
		if (instance == null) {
			instance = new Config();
			instance.init(ctx);
		}
		return instance;
	}
	
	private void init(Context ctx) {
		mPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	private SharedPreferences mPref;
	
	public String getWatchingList() {
		// Returns the empty string when nothing was saved; callers read that as no watched
		// packages.
		return mPref.getString(WATCHING_LIST, "");
	}
	
	public void setWatchingList(String value) {
		// commit writes synchronously, so the value is stored before this returns.
		mPref.edit().putString(WATCHING_LIST, value).commit();
	}
	
	public boolean isShowNotification() {
		return mPref.getBoolean(SHOW_NOTIFICATION, true);
	}
	
	public void setShowNotification(boolean value) {
		mPref.edit().putBoolean(SHOW_NOTIFICATION, value).commit();
	}
	
}
