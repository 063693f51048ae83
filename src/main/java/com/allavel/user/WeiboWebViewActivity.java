/*
 * Binds a QQ weibo account to the signed-in user through an OAuth page shown in a WebView.
 * onCreate fetches a request-token URL and loads it. The WebViewClient checks each navigation for
 * an oauth_verifier parameter, and when one appears bind() trades it for the access token and
 * calls UserService.binding with type 2. Both steps use the one QQWeiboService instance, so init
 * and getRequestToken must have run before getAccessToken. A network failure in either step closes
 * the screen, and bind closes it after any result.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.share.QQWeiboService;

import java.util.Map;

/**
 * With the action "UserBindShare": binds a QQ weibo account. The user authorizes the app's
 * request token on QQ's page in the WebView; the page's last URL carries the verifier, which
 * QQWeiboService trades for the access token, and UserService binds the account.
 */
public class WeiboWebViewActivity extends Activity {

	private static String TAG = "WeiboWebViewActivity";

	private final QQWeiboService qqWeiboService = (QQWeiboService) QQWeiboService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibowebview);
		// Any intent without the action "UserBindShare" closes the screen before any network work
		// starts.
		if (!"UserBindShare".equals(getIntent().getStringExtra("action"))) {
			finish();
			return;
		}
		final WebView wv = (WebView) findViewById(R.id.weiboWebView);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "url " + url);
				// Pages without the verifier load as usual because false is returned. Returning
				// true keeps the WebView from loading the callback URL itself.
				String verify = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verify == null)
					return false;
				bind(verify);
				return true;
			}
		});
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.getdata));
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context c, Map<String, Object> inputparameter) throws Exception {
				// The app's key and secret must be set on the shared service before it can ask for
				// a request token.
				qqWeiboService.init(ShareFactory.QQ_CUSTOM_KEY, ShareFactory.QQ_CUSTOM_SECRET);
				String url = qqWeiboService.getRequestToken();
				// A null URL becomes an exception so the handler below shows the failure toast and
				// finishes, instead of the callback loading null.
				if (url == null)
					throw new Exception("no request token");
				// The callback reads the URL back from its output map under this key.
				setCallbackParameter("url", url);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> outputparameter, Message m) {
				wv.loadUrl((String) outputparameter.get("url"));
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context c, Exception e, Message m) {
				Toast.makeText(c, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		asynchronous.start();
	}

	/**
	 * Trades the verifier for the access token and binds the account it belongs to.
	 */
	private void bind(final String verify) {
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg("绑定中,请稍等...");
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context c, Map<String, Object> inputparameter) {
				// The token and secret are kept inside the shared service and read back through
				// its getters on the next line. The result of this call is not checked here.
				qqWeiboService.getAccessToken(verify);
				UserService userService = UserService.getInstance();
				// Type 2 is QQ weibo, as getShareName has it. The token and secret go where
				// binding expects the share user and password, so binding logs in with them and
				// saves them in the bindings on code 1.
				setCallbackParameter("UserResult", userService.binding(2, userService.getShareName(2),
						qqWeiboService.getAccess_token(), qqWeiboService.getAccess_token_secret(), c, null, null));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> outputparameter, Message m) {
				// The codes follow UserResult: 1 done, 4 account bound by another user, 2 this
				// share type already bound.
				int code = ((UserResult) outputparameter.get("UserResult")).getResultcode();
				if (code == 1) {
					Toast.makeText(c, "绑定成功!", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(c, UserForVideoActivity.class));
				} else if (code == 4) {
					Toast.makeText(c, "您绑定的腾讯微博用户已经被绑定过,绑定失败 !", Toast.LENGTH_SHORT).show();
				} else if (code == 2) {
					Toast.makeText(c, "您已经绑定过该分享,绑定失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(c, "绑定失败", Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});
		// binding throws on a network failure or a reply that is not a number, and that ends here.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context c, Exception e, Message m) {
				Toast.makeText(c, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		asynchronous.start();
	}
}
