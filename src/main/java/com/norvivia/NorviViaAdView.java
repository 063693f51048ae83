/*
 * Drives fetching and display of one ad space. downloadAd queues an AdRefreshTask through
 * refreshAd; on a scheduler thread the task calls AdLoader.fetchAd and turns the result code into
 * listener events. For banners, a successful fetch posts AdDisplayTask to the UI handler, and
 * every other outcome schedules another refresh after updateTime seconds. AdDisplayTask loads the
 * cached file into bannerView, adds the share button and corner image, sends impression pings and
 * schedules the next refresh. Scheduling happens only while the window is visible and focused.
 * adCache, keyed by spaceId, is static and shared by every view.
 */
package com.norvivia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * View that downloads and shows norviVia ads for one space id. Banner views refresh themselves every
 * updateTime seconds while the window is visible; other ad types are only fetched here and shown
 * by playFullscreenAd.
 */
@SuppressWarnings("deprecation")
public class NorviViaAdView extends RelativeLayout implements AdView {
	/**
	 * Holds the view weakly, so a waiting task does not keep it alive. The constructor reads the
	 * config from adCache, so it is only built after that entry has been checked to be non-null.
	 */
	private static final class AdDisplayTask implements Runnable {
		private WeakReference<NorviViaAdView> viewRef = null;
		private AdInfo.Config config;

		AdDisplayTask(NorviViaAdView view) {
			viewRef = new WeakReference<NorviViaAdView>(view);
			config = adCache.get(view.spaceId).getConfig();
		}

		@Override
		public final void run() {
			NorviViaAdView view = viewRef.get();
			if (view != null) {
				double initialScale;
				AdInfo info = adCache.get(view.spaceId);
				try {
					if (info != null) {
						// Turns the config's fractional scale into a percent for setInitialScale;
						// for example, 1.0 becomes 100.
						initialScale = config.scale * 100;
						view.bannerView.setInitialScale((int) initialScale);
						view.bannerView.setAdInfo(adCache.get(view.spaceId));
						view.bannerView.loadUrl("file://"
								+ AdUtils.getInstance().getStoragePath(view.getContext()) + "/"
								+ info.getFileName());
						view.adContainer.removeAllViews();
						view.adContainer.addView(view.bannerView);
						
						// The share button is added only when share is set, its type is not
						// "none", and the ad's type attribute is "banner". It is an adHeight
						// square at the bottom right.
						if(adCache.get(view.spaceId).share != null && 
								!adCache.get(view.spaceId).share.type.equals("none") && adCache.get(view.spaceId).attributes.get("type").equals("banner")){
							ImageButton shareButton = new ImageButton(view.getContext());
							String name = "share50x50.png";
							if(AdUtils.getInstance().getScreenType(view.getContext()) != 0){
								name = "share90x90.png";
							}
							shareButton.setBackgroundDrawable(AdUtils.loadDrawable(view.getContext(), name));
							shareButton.setOnClickListener(new ShareClickListener(view));
							LayoutParams rlp = new LayoutParams(view.adHeight,
									view.adHeight);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							view.adContainer.addView(shareButton, rlp);
						}
					
						ImageView imageView = new ImageView(view.getContext());
						int index = AdUtils.getInstance().getScreenType(view.getContext());
						double w = AdUtils.getInstance().getScreenWidth(view.getContext());
						// The corner image defaults to 88x15. For screen type 0, a width of 240
						// gives 51x9 and 320 gives 68x12. Other widths scale from 480, so 360
						// gives 66x11. Other screen types keep 88x15.
						double d_w = 88;
						double d_h = 15;
						if (index == 0) {
							if (w == 240) {
								d_w = 51;
								d_h = 9;
							} else if (w == 320) {
								d_w = 68;
								d_h = 12;
							} else {
								d_h = (int) ((w / 480) * 15.00);
								d_w = (int) ((w / 480) * 88.00);
							}
						}
						Drawable drawable_cor = AdUtils.loadDrawable(view.getContext(), "320x480_1.png");
						imageView.setBackgroundDrawable(drawable_cor);
						LayoutParams rlp = new LayoutParams((int) d_w,
								(int) d_h);
						rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						rlp.setMargins(5, 0, 2, 0);
						view.adContainer.addView(imageView, rlp);
						// Impressions are pinged once per display, before the next refresh is
						// scheduled.
						sendImpressAdLog(adCache.get(view.spaceId));
						view.onEvent(NorviViaEventCode.adDownloadFinish);
						view.refreshAd(new AdRefreshTask(view),
								view.updateTime);
						view.bannerView.setInitialScale((int) initialScale);
					} else {
						view.onEvent(NorviViaEventCode.downloadError4);
					}

				} catch (Exception e) {
					view.onEvent(NorviViaEventCode.downloadError2);
					e.printStackTrace();

				}
			}
		}
	}

	/**
	 * Runs on an adScheduler thread. For banners, every path except a successful display
	 * reschedules itself, so refreshing continues while the window stays visible.
	 */
	private final static class AdRefreshTask implements Runnable {
		private WeakReference<NorviViaAdView> viewRef = null;

		AdRefreshTask(NorviViaAdView view) {
			viewRef = new WeakReference<NorviViaAdView>(view);
		}

		@Override
		public final void run() {
			// The field is static, and it is updated even when the view has already been
			// collected.
			lastRefreshTime = System.currentTimeMillis();
			NorviViaAdView view = viewRef.get();
			if (view != null) {
				// While this is true, the delayed wrapper in refreshAd will not start another
				// queued fetch. The finally block always clears it.
				view.refreshing = true;
				if (view.norviviaManage == null) {
					view.norviviaManage = new AdLoader(view);
				}
				try {
					view.onEvent(NorviViaEventCode.startDownloadAd);
					int errorCode = view.norviviaManage.fetchAd();
					// Clears the queue entry for this task, so the refreshAd calls below put in
					// the next one. onVisibilityChanged needs this queue empty before it restarts
					// refreshing.
					view.pendingTasks.clear();
					switch (errorCode) {
					case 0:
						view.onEvent(NorviViaEventCode.downloadError0);
						if (view.adType == NorviViaAdType.BANNER) {
							view.refreshAd(new AdRefreshTask(view),
									view.updateTime);
						}
						break;
					case 1:
						view.onEvent(NorviViaEventCode.downloadError1);
						if (view.adType == NorviViaAdType.BANNER) {
							view.refreshAd(new AdRefreshTask(view),
									view.updateTime);
						}
						break;
					case 3:
						view.onEvent(NorviViaEventCode.downloadError3);
						if (view.adType == NorviViaAdType.BANNER) {
							view.refreshAd(new AdRefreshTask(view),
									view.updateTime);
						}
						break;
					case 5:
						view.onEvent(NorviViaEventCode.downloadError5);
						if (view.adType == NorviViaAdType.BANNER) {
							view.refreshAd(new AdRefreshTask(view),
									view.updateTime);
						}
						break;
					// On success a banner does not reschedule here, because AdDisplayTask
					// schedules the next refresh after showing the ad. Other types only report the
					// finish, and playFullscreenAd shows them.
					case 6:
						if (adCache.get(view.spaceId) != null) {
							if (view.adType == NorviViaAdType.BANNER) {
								view.handler.post(new AdDisplayTask(view));

							} else {
								view.onEvent(NorviViaEventCode.adDownloadFinish);
							}
						} else {
							view.onEvent(NorviViaEventCode.downloadError2);
							if (view.adType == NorviViaAdType.BANNER) {
								view.refreshAd(new AdRefreshTask(view),
										view.updateTime);
							}
						}
						break;
					case 8:
						view.onEvent(NorviViaEventCode.downloadError8);
						if (view.adType == NorviViaAdType.BANNER) {
							view.refreshAd(new AdRefreshTask(view),
									view.updateTime);
						}
						break;
					default:
						view.onEvent(NorviViaEventCode.downloadError2);
						if (view.adType == NorviViaAdType.BANNER) {
							view.refreshAd(new AdRefreshTask(view),
									view.updateTime);
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					view.onEvent(NorviViaEventCode.downloadError2);
					if (view.adType == NorviViaAdType.BANNER) {
						view.refreshAd(new AdRefreshTask(view),
								view.updateTime);
					}
				} finally {
					view.refreshing = false;
				}
			}
		}
	}

	/**
	 * Keeps a strong reference to the view until the posted message runs.
	 */
	private static final class ListenerNotifier implements Runnable {
		NorviViaAdView view;
		NorviViaEventCode eventCode;

		public ListenerNotifier(NorviViaAdView view,
				AdView.NorviViaAdListener.NorviViaEventCode eventCode) {
			this.view = view;
			this.eventCode = eventCode;
		}

		@Override
		public final void run() {
			if (view != null) {
				if (view.listener != null)
					view.listener.onEvent(view, eventCode);
			}
		}
	}

	/**
	 * Sends a GET and forgets it. The response is ignored, failures are only logged, and the
	 * client's connections are released.
	 */
	private static final class PingUrlTask implements Runnable {
		private String url;

		public PingUrlTask(String url) {
			this.url = url;
		}

		public final void run() {
			HttpClient hc = new DefaultHttpClient();
			HttpGet hr = new HttpGet(url);
			try {
				hc.execute(hr);
			} catch (ClientProtocolException e) {
				Log.e("norviVia SDK",
						"Caught ClientProtocolException in PingUrlRunnable", e);
			} catch (IOException e) {
				Log.e("norviVia SDK", "Caught IOException in PingUrlRunnable", e);
			} finally {
				hc.getConnectionManager().shutdown();
			}
		}
	}

	protected static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(5);

	/**
	 * Shared across views, so views with the same spaceId read the same cached ad.
	 */
	static HashMap<String, AdInfo> adCache = new HashMap<String, AdInfo>();

	static long lastRefreshTime = System.currentTimeMillis();

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that loads this class,
	 * and every listener event is delivered there.
	 */
	protected static Handler mHandler = new Handler();

	/**
	 * Each impression url gets the request parameters added by buildUrl and is pinged at once on
	 * the shared scheduler, one GET per url.
	 */
	protected static void sendImpressAdLog(AdInfo currentAd) {
		if (currentAd != null) {
			for (String adUrl : currentAd.tracking.impressionUrls) {
				String url = AdUtils.buildUrl(adUrl, AdUtils.getRequestParams());
				scheduler.schedule(new PingUrlTask(url), 0, TimeUnit.SECONDS);
			}
		}
	}

	protected static void sendClickAdLog(AdInfo currentAd) {
		if (currentAd != null) {
			for (String adUrl : currentAd.tracking.clickUrls) {
				String url = AdUtils.buildUrl(adUrl, AdUtils.getRequestParams());
				scheduler.schedule(new PingUrlTask(url), 0, TimeUnit.SECONDS);
			}
		}
	}

	private NorviViaAdListener listener;

	protected final Handler handler = new Handler();

	/**
	 * In seconds. setUpdateTime only accepts 30 to 120.
	 */
	protected long updateTime = 30;

	protected String spaceId = null;

	protected boolean isRefurbish = true;

	protected boolean testMode = false;

	protected boolean useDefaultLoading = true;

	protected NorviViaAdType adType;

	protected String appId = null;

	protected AdLoader norviviaManage;

	/**
	 * Set by downloadAd. A visibility change restarts refreshing only after this is true.
	 */
	private boolean downloadRequested = false;

	private boolean windowVisible = false;

	boolean refreshing = false;

	/**
	 * Holds at most one task, because refreshAd clears it before adding.
	 */
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

	ScheduledFuture<?> refreshFuture;

	protected ScheduledExecutorService adScheduler;

	// 全屏广告，判断连续点击两次时的显示逻辑
	private boolean fullScreenOpened = false;

	int adHeight;

	private RelativeLayout adContainer;

	private AdBannerView bannerView;

	/**
	 * Each construction removes expired cached ads. The view stays GONE until a banner reports
	 * onLoaded.
	 */
	public NorviViaAdView(Activity activity, NorviViaAdType adType, String spaceId) {
		super(activity);
		this.spaceId = spaceId;
		this.adType = adType;
		MySharedPreferences msp = new MySharedPreferences();
		msp.removeExpiredAds(getContext());
		windowVisible = true;
		RelativeLayout layout = new RelativeLayout(getContext());
		this.adContainer = new RelativeLayout(getContext());
		LayoutParams lp = new LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(layout, lp);
		// The banner is 50 units high, scaled by width/320, and by 0.75 more from 640 up: 480 gives
		// 75 and 720 gives 84.
		int screenWidth = AdUtils.getInstance().getScreenWidth(getContext());
		double pr = 1;
		if (screenWidth < 640) {
			pr = screenWidth / 320.00;
		} else {
			pr = 0.75 * screenWidth / 320.00;
		}

		adHeight = (int) (50 * pr);
		layout.addView(this.adContainer, screenWidth, adHeight);
		setVisibility(View.GONE);
		if (this.adType == NorviViaAdType.BANNER) {
			// adCache may not hold an entry for spaceId yet. AdDisplayTask sets the ad info before
			// each load.
			bannerView = new AdBannerView(getContext(), adCache.get(spaceId));
			bannerView.listener = new AdBannerView.Listener() {

				@Override
				public void onLoaded() {
					setVisibility(View.VISIBLE);
				}
			};
		}
	}

	/**
	 * Reads SPACE_ID as a string from the activity's meta-data. Only when the activity has no
	 * meta-data bundle does it use the application's, read as an int: 1234 becomes "1234", and a
	 * missing key becomes "0". The result is null if neither bundle exists or the lookup fails.
	 */
	protected String getAdSpace(Context context) {
		String packageName = context.getPackageName();
		String adSpace = null;
		String className = context.getClass().getName();
		PackageManager manager = context.getPackageManager();
		try {
			ActivityInfo activityInfo = manager.getActivityInfo(
					new ComponentName(packageName, className),
					PackageManager.GET_META_DATA);
			Bundle metaData = activityInfo.metaData;
			if (metaData != null)
				adSpace = metaData.getString("SPACE_ID");
			else {
				ApplicationInfo appInfo = manager.getApplicationInfo(
						packageName, PackageManager.GET_META_DATA);
				metaData = appInfo.metaData;
				if (metaData != null)
					adSpace = metaData.getInt("SPACE_ID") + "";
			}
		} catch (NameNotFoundException ex) {
		}
		return adSpace;
	}

	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		onVisibilityChanged(visibility == View.VISIBLE);
	}

	/**
	 * Losing window focus counts as hidden too, so it also cancels the scheduled refresh.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		onVisibilityChanged(hasWindowFocus);
	}

	/**
	 * Going hidden cancels the scheduled refresh without interrupting a running one, and shuts down
	 * and drops the scheduler so the next refreshAd creates a new one. Becoming visible restarts
	 * banners only after downloadAd and when nothing is queued.
	 */
	private void onVisibilityChanged(boolean visibility) {
		windowVisible = visibility;
		if (!visibility) {
			pendingTasks.clear();
			if (refreshFuture != null) {
				refreshFuture.cancel(false);
			}
			if (adScheduler != null) {
				adScheduler.shutdown();
				adScheduler = null;
			}
		}
		if (visibility && downloadRequested
				&& this.adType == NorviViaAdType.BANNER
				&& pendingTasks.size() == 0) {
			refreshAd(new AdRefreshTask(this), updateTime);
		}
	}

	/**
	 * Does nothing while the window is hidden. After the delay, the wrapper starts the queued task
	 * at once unless a fetch is running. If one is running, nothing starts; the running task
	 * queues the next one itself.
	 */
	protected void refreshAd(Runnable task, long delay) {
		if (windowVisible) {
			pendingTasks.clear();// 清空队列
			pendingTasks.add(task);
			if (adScheduler == null)
				adScheduler = Executors.newScheduledThreadPool(2);
			// refreshFuture is overwritten again when the wrapper fires, so a cancel always
			// targets the latest stage.
			refreshFuture = adScheduler.schedule(new Runnable() {
				@Override
				public void run() {
					if (!refreshing && pendingTasks.size() > 0) {
						refreshFuture = adScheduler
								.schedule(pendingTasks.get(0), 0,
										TimeUnit.SECONDS);
					}
				}
			}, delay, TimeUnit.SECONDS);
		}
	}

	/**
	 * Moves the callback from the scheduler thread onto mHandler's thread.
	 */
	protected void onEvent(NorviViaEventCode eventCode) {
		mHandler.post(new ListenerNotifier(this, eventCode));
	}

	@Override
	public void downloadAd() {
		downloadRequested = true;
		// Without a spaceId nothing is scheduled, but downloadRequested stays true.
		if (spaceId != null) {
			fullScreenOpened = false;
			refreshAd(new AdRefreshTask(this), 0);
		}
	}

	@Override
	public void playFullscreenAd() {
		// A second call before the next downloadAd reports downloadError2 instead of opening the
		// screen again. The context must be an Activity, because it is cast to one.
		AdInfo currentAd = adCache.get(spaceId);
		if (currentAd == null) {
			onEvent(NorviViaEventCode.downloadError2);
		} else {
			if (adType == NorviViaAdType.BANNER
					|| currentAd.attributes.get("type").equals("banner")) {
				onEvent(NorviViaEventCode.adTypeError);
			} else {
				if (fullScreenOpened) {
					mHandler.post(new ListenerNotifier(this,
							NorviViaEventCode.downloadError2));
				} else {
					fullScreenOpened = true;
					Intent intent = new Intent();
					intent.putExtra("SPACE_ID", spaceId);
					intent.setClass(getContext(), FullScreenAdActivity.class);
					((Activity) getContext()).startActivityForResult(intent,
							16711697);
				}
			}
		}
	}

	@Override
	public void setNorviViaAdListener(NorviViaAdListener listener) {
		this.listener = listener;
	}

	@Override
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	@Override
	public void setUpdateTime(long interval) {
		// Values outside 30 to 120 are ignored, and the previous interval stays.
		if (interval >= 30 && interval <= 120)
			this.updateTime = interval;
	}

	@Override
	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public void setCacheSize(int m) {
		// m is in kilobytes, since getMemory multiplies by 1024: 1024 gives 1 MB, and values above
		// 2048 are ignored. It applies only when there is no external storage.
		MySharedPreferences.setNormalCacheSize((double) m);
	}

}
