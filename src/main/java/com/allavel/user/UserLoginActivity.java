/*
 * Login screen that checks the two fields locally, then calls UserService.signIn on a worker
 * thread through Asynchronous while a wait dialog shows. A true result closes the screen, false
 * shows the refused message, and an exception shows the network-error message. Each tap on the
 * login button builds and starts a new Asynchronous.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

/**
 * The login screen: a name and password that the backend accepts make the user the signed-in one
 * of UserService, and the screen closes.
 */
public class UserLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		Button login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				final String username = ((EditText) findViewById(R.id.login_username_edit)).getText().toString().trim();
				// The password is trimmed only for the emptiness check, so it is sent with any
				// surrounding spaces.
				final String password = ((EditText) findViewById(R.id.login_password_edit)).getText().toString();
				// A blank name or password shows the failed-login toast without sending a request.
				if (username.length() == 0 || password.trim().length() == 0) {
					Toast.makeText(UserLoginActivity.this, getString(R.string.str_login_failed_msg),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Asynchronous asynchronous = new Asynchronous(UserLoginActivity.this);
				asynchronous.setLoadingMsg(getString(R.string.user_login_wait));
				asynchronous.asyncProcess(new AsyncProcess() {
					public int process(Context c, Map<String, Object> inputparameter) throws Exception {
						setCallbackParameter("ok", UserService.getInstance().signIn(username, password, c));
						return 0;
					}
				});
				asynchronous.asyncCallback(new AsyncCallback() {
					public void callback(Context c, Map<String, Object> outputparameter, Message m) {
						// Any value other than Boolean.TRUE, including null, counts as refused.
						if (Boolean.TRUE.equals(outputparameter.get("ok"))) {
							finish();
						} else {
							Toast.makeText(c, getString(R.string.user_login_refused), Toast.LENGTH_SHORT).show();
						}
					}
				});
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					public void handle(Context c, Exception e, Message m) {
						// Every exception from signIn ends up here and is reported as a network
						// error.
						Toast.makeText(c, getString(R.string.user_login_neterror), Toast.LENGTH_SHORT).show();
					}
				});
				asynchronous.start();
			}
		});
	}
}
