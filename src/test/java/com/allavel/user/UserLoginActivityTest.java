/*
 * Tests the sign-in screen by typing a name and password into its fields and pressing the login
 * button. A right password must finish the screen and leave the user known to UserService, to
 * UserAccountHelper and in the preferences. A blank password must give the failed toast, and a
 * wrong one the refused toast.
 */
package com.allavel.user;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.allavel.R;
import com.allavel.TestSupport;
import com.allavel.user.account.UserAccountHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	@Before
	public void setUp() {
		Backend.start();
	}

	private UserLoginActivity login(String user, String password) {
		UserLoginActivity a = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_username_edit)).setText(user);
		((EditText) a.findViewById(R.id.login_password_edit)).setText(password);
		a.findViewById(R.id.login_button).performClick();
		return a;
	}

	@Test
	public void loginMakesTheUserKnown() {
		UserLoginActivity a = login("erin", "erin123");
		// Polls until the screen finishes, since the backend's answer comes in later.
		assertTrue(TestSupport.waitFor(a::isFinishing));
		assertEquals("erin", UserService.getInstance().getUsername());
		assertEquals("erin", UserAccountHelper.getInstance().getAccount(a).getUsername());
		// Same preferences file and key that UserService writes.
		assertEquals("erin", a.getSharedPreferences("KuaiShouUserService", 0).getString("username", null));
	}

	@Test
	public void blankOrWrongPasswordIsRefused() {
		UserLoginActivity a = login("erin", " ");
		// Read without waiting, so this toast must already be shown when the click returns.
		assertEquals(a.getString(R.string.str_login_failed_msg), ShadowToast.getTextOfLatestToast());
		a = login("erin", "erin124");
		String refused = a.getString(R.string.user_login_refused);
		// The refusal comes from the backend, so this waits for its toast.
		assertTrue(TestSupport.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(a.isFinishing());
	}
}
