package com.allavel.common;

import android.app.Activity;

/**
 * Stand-in for the hook to the analytics service, which is not rebuilt: it does nothing.
 */
public class MobclickAgentWrapper {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
