/*
 * Builds the asset screen. It resolves the asset through VideoAssetMap, loads the bundled
 * sites.xml into SiteConfigs, and lets SiteUrls group the asset's PlayUrls into play, download and
 * web-page rows, shown in that order. Each row, the check-in button and the account button start
 * other activities and pass the asset's fields as extras. The user account is restored before the
 * base class runs, and user messages are polled on every resume.
 */
package com.allavel.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteUrls;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.other.CheckInActivity;
import com.allavel.user.UserForVideoActivity;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.message.UserMessageService;
import com.allavel.videoplayer.ThirdPartyVideoPlayerActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The launcher: shows the asset named by the extras "assetKey" and "assetType", or the default
 * asset of the settings, with its URLs as SiteUrls sorts them. A row's name plays its URL, its
 * button pushes it to the user's machine.
 */
public class AssetActivity extends BaseAssetActivity {

	private static String TAG = "AssetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Filling in the missing extras on the launching intent lets the rest of onCreate read a
		// single source, whether or not the caller named an asset.
		if (getIntent().getStringExtra("assetKey") == null) {
			getIntent().putExtra("assetKey", getString(R.string.default_asset_key));
			getIntent().putExtra("assetType", getString(R.string.default_asset_type));
		}
		// the user of an earlier run stays signed in
		UserAccountHelper.getInstance().init(this);
		// BaseAssetActivity looks the remote-control button up, so the layout is set first.
		setContentView(R.layout.asset);
		super.onCreate(savedInstanceState);
		// This runs on the UI thread, and on a cache miss getAsset blocks on a network request.
		final VideoAsset asset = VideoAssetMap.instance().getAsset(getIntent().getStringExtra("assetKey"),
				getIntent().getStringExtra("assetType"), getApplication());
		// With no asset, the layout stays up with no name, no rows and no button listeners.
		if (asset == null)
			return;
		final String assetName = asset.getDisplayName(getApplication());
		((TextView) findViewById(R.id.asset_name)).setText(assetName);

		SiteConfigs siteConfigs = new SiteConfigs();
		try {
			InputStream is = getAssets().open("sites.xml");
			// The \A delimiter makes next() return the whole stream as one token. A missing or
			// unreadable file only logs and leaves siteConfigs as it was constructed.
			siteConfigs.xmlToSiteConfigs(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
			is.close();
		} catch (Exception e) {
			Log.v(TAG, "no site file: " + e);
		}
		SiteUrls siteUrls = new SiteUrls();
		siteUrls.newInitialize(asset.getPlayUrls(), siteConfigs, getApplication());
		// Play URLs come first, then downloads, then web pages; getItem maps a list position back
		// into this order.
		ArrayList<SiteUrls.SiteUrl> rows = new ArrayList<SiteUrls.SiteUrl>(siteUrls.getPlayUrls());
		rows.addAll(siteUrls.getDownloadUrls());
		rows.addAll(siteUrls.getWebpageUrls());
		((ListView) findViewById(R.id.asset_urls)).setAdapter(new ArrayAdapter<SiteUrls.SiteUrl>(this, 0, rows) {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row view. Both listeners are set again on each call, so a
				// reused view acts on its current row.
				View v = convertView != null ? convertView
						: LayoutInflater.from(AssetActivity.this).inflate(R.layout.asset_url_row, parent, false);
				final SiteUrls.SiteUrl siteUrl = getItem(position);
				TextView name = (TextView) v.findViewById(R.id.url_name);
				name.setText(siteUrl.getDisplayName());
				name.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						ArrayList<String> urls = new ArrayList<String>();
						urls.add(siteUrl.url);
						Intent intent = new Intent(AssetActivity.this, ThirdPartyVideoPlayerActivity.class);
						intent.putStringArrayListExtra("urls", urls);
						// The player gets a one-element URL list, with the row's urlType passed as
						// videoType.
						intent.putExtra("videoType", siteUrl.urlType);
						startActivity(intent);
					}
				});
				v.findViewById(R.id.url_push).setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						push(asset, siteUrl);
					}
				});
				return v;
			}
		});

		findViewById(R.id.checkin_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(AssetActivity.this, CheckInActivity.class);
				intent.putExtra("itemid", asset.getItemId());
				intent.putExtra("assetid", asset.getAssetId());
				intent.putExtra("assetname", assetName);
				intent.putExtra("assetcode", asset.getAssetCode());
				intent.putExtra("assettype", asset.getAssetType());
				intent.putExtra("bigimageurl", asset.getImageUrl());
				intent.putExtra("assetKey", asset.getAssetKey());
				intent.putExtra("username", UserService.getInstance().getUsername());
				startActivity(intent);
			}
		});
		findViewById(R.id.account_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String username = UserService.getInstance().getUsername();
				// A null or blank username counts as signed out and opens the login flow instead
				// of the account screen.
				if (username == null || username.trim().length() == 0)
					UserService.getInstance().login(AssetActivity.this);
				else
					startActivity(new Intent(AssetActivity.this, UserForVideoActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Polls each time this screen comes back to the front, including after login.
		UserMessageService.getInstance().poll(this);
	}
}
