package com.allavel.common;

import android.app.Activity;

/**
 * Stand-in for the hook to the usage-count service, which is not rebuilt: it does nothing.
 */
public class StatisticsUtil {

	public static void updateCount(Activity activity) {
	}
}
