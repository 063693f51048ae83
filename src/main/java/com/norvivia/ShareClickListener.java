package com.norvivia;

import android.content.Intent;
import android.view.View;

/**
 * The banner's share button: offers the ad's link to the apps that send text.
 */
class ShareClickListener implements View.OnClickListener {
	private final NorviViaAdView view;

	ShareClickListener(NorviViaAdView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		AdInfo info = NorviViaAdView.adCache.get(view.spaceId);
		if (info != null && info.link != null) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, info.link);
			view.getContext().startActivity(Intent.createChooser(send, null));
		}
	}
}
