package com.allavel.common;

import android.app.Activity;

/**
 * Stand-in for the hook to the app-update service, which is not rebuilt: it does nothing.
 */
public class UpdateUtil {

	public static void checkUpdate(Activity activity) {
	}
}
