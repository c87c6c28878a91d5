/*
 * Reads and writes typed values in the app's default SharedPreferences, with one getter and one
 * setter per type. Each getter returns the caller's default when the context is null, and each
 * setter then does nothing. The short forms near the end only forward to the long-named methods.
 * The int-key overloads first turn the resource id into the key string.
 */
package com.android.vending.billing;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {

	public static boolean getBooleanPreference(Context context, String key,
			boolean defaultValue) {
		if (context != null) {
			// Returns defaultValue when the key is absent; SharedPreferences throws
			// ClassCastException if the key holds a value of another type.
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static void setBooleanPreference(Context context, String key,
			boolean newValue) {
		if (context != null) {
			// commit writes synchronously before returning, so calling this on the main thread
			// blocks on disk I/O; its boolean result is ignored.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putBoolean(key, newValue).commit();
		}
	}
	
	public static int getIntPreference(Context context, String key,
			int defaultValue) {
		if (context != null) {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getInt(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static void setIntPreference(Context context, String key,
			int newValue) {
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putInt(key, newValue).commit();
		}
	}
	
	public static long getLongPreference(Context context, String key,
			long defaultValue) {
		if (context != null) {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getLong(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static void setLongPreference(Context context, String key,
			long value) {
		if (context != null) {
			// Like the other setters, this replaces any value under the key, whatever its earlier
			// type.
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putLong(key, value).commit();
		}
	}
	
	public static float getFloatPreference(Context context, String key,
			float defaultValue) {
		if (context != null) {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getFloat(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static void setFloatPreference(Context context, String key,
			float value) {
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putFloat(key, value).commit();
		}
	}
	
	public static String getStringPreference(Context context, String key,
			String defaultValue) {
		if (context != null) {
			// A null defaultValue is passed through, so this can return null for a missing key.
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getString(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static void setStringPreference(Context context, String key,
			String newValue) {
		if (context != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(key, newValue).commit();
		}
	}
	
	public static void clearPref(Context context, String key) {
		// Unlike the setters, this has no null check, so it needs a non-null context.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
	}

	/*
	 * The short forms the other versions call; an int key is a string resource naming the key.
	 */
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return getBooleanPreference(context, key, defaultValue);
	}

	public static void setBoolean(Context context, String key, boolean newValue) {
		setBooleanPreference(context, key, newValue);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return getIntPreference(context, key, defaultValue);
	}

	public static void setInt(Context context, String key, int newValue) {
		setIntPreference(context, key, newValue);
	}

	public static int getInt(Context context, int keyRes, int defaultValue) {
		// context.getString runs before getIntPreference's null check, so this overload needs a
		// non-null context; the same holds for setInt below.
		return getIntPreference(context, context.getString(keyRes), defaultValue);
	}

	public static void setInt(Context context, int keyRes, int newValue) {
		setIntPreference(context, context.getString(keyRes), newValue);
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return getLongPreference(context, key, defaultValue);
	}

	public static void setLong(Context context, String key, long value) {
		setLongPreference(context, key, value);
	}
}
