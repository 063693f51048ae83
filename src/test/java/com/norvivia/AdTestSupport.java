package com.norvivia;

import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

final class AdTestSupport {
	/** Waits up to 10 s, running the main looper, for the condition. */
	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return cond.getAsBoolean();
	}

	/** The stand-in's count of impression or click pings for the space. */
	static int count(String kind, String space) {
		try (InputStream in = new URL(Backend.BASE + "/ad/count?kind=" + kind + "&space=" + space).openStream()) {
			return Integer.parseInt(new String(AdUtils.readAll(in), "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The first view of the type under root, or null. */
	static <T> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}
