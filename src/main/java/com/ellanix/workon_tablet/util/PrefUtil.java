/*
 * Thin typed wrappers over the default SharedPreferences. Each call looks the preferences up
 * again, so no state is kept here. Reading a key with a different type than it was stored with
 * throws ClassCastException.
 */
package com.ellanix.workon_tablet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default SharedPreferences.
 */
public class PrefUtil {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String get(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static boolean get(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static int get(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	/**
	 * commit writes to disk synchronously on the calling thread before returning; its boolean
	 * result is ignored.
	 */
	public static void set(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void set(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void set(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}
}
