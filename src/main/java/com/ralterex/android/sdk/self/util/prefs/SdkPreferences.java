/*
 * Static getters and setters over one private SharedPreferences file; every call fetches the file
 * by name, so no state is held here. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package com.ralterex.android.sdk.self.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key-value store (app key, uuid, screen size, banner interval, rewarded-video
 * sleep time).
 */
public final class SdkPreferences {

	private static final String NAME = "ralterex_sdk";

	private SdkPreferences() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}

	public static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, 0L);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	/** Any stored number (int, long or float) as a float; 0 when absent. */
	public static float getNumber(Context context, String key) {
		// Read through getAll rather than a typed getter, which would throw ClassCastException on
		// a value stored as another type; e.g. a stored long 30 gives 30.0f, and a stored string
		// gives 0.
		Object value = prefs(context).getAll().get(key);
		return value instanceof Number ? ((Number) value).floatValue() : 0f;
	}
}
