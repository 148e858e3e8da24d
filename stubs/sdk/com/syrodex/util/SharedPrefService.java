// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): strings kept in the app's own SharedPreferences.
package com.syrodex.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefService {
	private static final String PREFS_NAME = "com.syrodex.cache";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String readFromCache(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void saveToCache(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void removeFromCache(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	public static void clearAllCache(Context context) {
		prefs(context).edit().clear().apply();
	}
}
