/*
 * A WebView that shows an ad page, with file access allowed so local files can load, and treats
 * every finished touch as a click. onPageFinished tells the package-visible listener. performClick
 * opens adInfo.link with ACTION_VIEW and reports the click through NorviViaAdView.sendClickAdLog.
 * setAdInfo changes the ad that later clicks refer to.
 */
package com.norvivia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's cached page. Tells its listener when a page has loaded; a tap opens the ad's link
 * and sends the click pings.
 */
public class AdBannerView extends WebView {
	public interface Listener {
		void onLoaded();
	}

	Listener listener;

	private AdInfo adInfo;

	public AdBannerView(Context context, AdInfo adInfo) {
		super(context);
		this.adInfo = adInfo;
		getSettings().setAllowFileAccess(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (listener != null) {
					listener.onLoaded();
				}
			}
		});
	}

	public void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP clicks. Returning true for every event keeps all touches from the page,
		// so it neither scrolls nor follows its own links.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (adInfo != null && adInfo.link != null) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.link)));
			} catch (ActivityNotFoundException e) {
				android.util.Log.e("norviVia SDK", "no app opens " + adInfo.link, e);
			}
			NorviViaAdView.sendClickAdLog(adInfo);
		}
		return true;
	}
}
