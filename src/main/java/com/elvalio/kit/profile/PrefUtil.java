package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small app-wide flags and values (agreements, one-time migrations, last selections), kept in
 * one preferences file of their own. Missing values read as null, false, -1 (long) and 0 (int).
 */
public class PrefUtil {

	private static final String PREFS_NAME = "elvalio_app_prefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return prefs(context).getBoolean(key, false);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, -1);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	/** Removes every value kept here (on logout). */
	public static void clearData(Context context) {
		prefs(context).edit().clear().commit();
	}
}
