/*
 * Shows a mobile registration page in a WebView with zoom and JavaScript enabled, and reports
 * resume and pause to the analytics wrapper. Links with an sms: scheme become an SMS compose
 * intent instead of being loaded.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;

public class SinaRegActivity extends Activity {
	private static String TAG = "SinaRegActivity";
	private final Activity context = this;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.weiboreg);
		String url = "https://3g.sina.com.cn/prog/wapsite/sso/register.php?wm=YOUR_WM_ID";
		Log.v(TAG, url);
		WebView wv = (WebView) findViewById(R.id.sinaWeibo);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.requestFocusFromTouch();
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v(TAG, "url " + url);
				if (url.startsWith("sms:")) {
					// Stripping the scheme leaves the number, which is passed as the address extra
					// while the intent URI itself stays bare. Returning true keeps the WebView
					// from loading the sms: link. Every other URL returns false, so the WebView
					// loads it itself.
					String number = url.replaceAll("sms:", "");
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("sms://"));
					sendIntent.putExtra("address", number);
					startActivity(sendIntent);
					return true;
				}
				return false;
			}
		});
		wv.loadUrl(url);
	}
}
