package com.norvivia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows the cached fullscreen ad of the space named by the extra SPACE_ID, and sends its
 * impression pings. Closes at once when that space has no cached ad.
 */
public class FullScreenAdActivity extends Activity {
	static final String SPACE_ID = "SPACE_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdInfo info = NorviViaAdView.adCache.get(getIntent().getStringExtra(SPACE_ID));
		String path = AdUtils.getInstance().getStoragePath(this);
		if (info == null || !AdUtils.fileExists(path, info.getFileName())) {
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AdBannerView page = new AdBannerView(this, info);
		page.setInitialScale((int) (info.getConfig().scale * 100));
		page.loadUrl("file://" + path + "/" + info.getFileName());
		setContentView(page);
		NorviViaAdView.sendImpressAdLog(info);
	}
}
