/*
 * Reads and writes single values in named private SharedPreferences files, opening the file on
 * each call. The getters fall back to the given default, or to "" for strings. Each setter commits
 * synchronously, so the value is stored by the time it returns.
 */
package com.allavel.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, each a key in a named SharedPreferences file.
 */
public class PreferenceSetting {

	/** The setting of sites left out, as code_type entries such as "a_mp4". */
	public static final String SYSTEM_CONFIG = "system_config";
	/**
	 * Key within SYSTEM_CONFIG, read through getSystemConfigFilterSites, which yields "" when it
	 * was never set.
	 */
	public static final String FILTER_SITES = "filter_sites";

	private static SharedPreferences prefs(Application app, String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * getString throws ClassCastException when the key holds a value of another type.
	 */
	public static String getSharedPreferences(Application app, String name, String key) {
		return prefs(app, name).getString(key, "");
	}

	public static boolean getSharedPreferences(Application app, String name, String key, boolean def) {
		return prefs(app, name).getBoolean(key, def);
	}

	public static int getSharedPreferences(Application app, String name, String key, int def) {
		return prefs(app, name).getInt(key, def);
	}

	public static void setSharedPreferences(Application app, String name, String key, String value) {
		prefs(app, name).edit().putString(key, value).commit();
	}

	public static void setSharedPreferences(Application app, String name, String key, boolean value) {
		prefs(app, name).edit().putBoolean(key, value).commit();
	}

	public static void setSharedPreferences(Application app, String name, String key, int value) {
		prefs(app, name).edit().putInt(key, value).commit();
	}

	public static String getSystemConfigFilterSites(Application app) {
		return getSharedPreferences(app, SYSTEM_CONFIG, FILTER_SITES);
	}
}
