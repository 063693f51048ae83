/*
 * Helpers shared by the Robolectric tests: waitFor polls a condition while draining the main
 * looper, and login drives the real login screen against the local backend, using waitFor to await
 * the sign-in.
 */
package com.allavel;

import android.widget.EditText;

import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

public class TestSupport {

	/**
	 * Runs the main looper until the condition holds, for ten seconds at most.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		// At most 500 rounds of a 20 ms sleep bound the wait near ten seconds; each round idles
		// the looper so posted callbacks and results can land.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One last idle and check after the loop, so a condition met during the final round is
		// still reported true.
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/**
	 * Signs the user in through the login screen, against the backend replacement.
	 */
	public static void login(final String user, String password) {
		Backend.start();
		UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_username_edit)).setText(user);
		((EditText) activity.findViewById(R.id.login_password_edit)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		// Sign-in only counts once the screen is finishing and UserService holds this user's name;
		// either alone is not enough.
		if (!waitFor(() -> activity.isFinishing() && user.equals(UserService.getInstance().getUsername())))
			throw new AssertionError("login of " + user + " failed");
	}
}
