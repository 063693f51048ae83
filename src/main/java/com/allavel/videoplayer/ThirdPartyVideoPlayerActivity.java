package com.allavel.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.KSException;
import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.VideoUrl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ThirdPartyVideoPlayerActivity extends Activity {
	private Context _context = null;
	/**
	 * Index of the next URL to start; it is advanced after each launch, so it already points past
	 * the video that just finished.
	 */
	private int currPlayUrlIndex = 0;
	private ArrayList<String> urls = null;
	/**
	 * When 1, URLs go to the player unchanged; otherwise, http addresses are first resolved by
	 * getRealPlayurl.
	 */
	private int isRealfilepath = 0;
	private String TAG = "ThirdPartyVideoPlayerActivity";
	private final int COUNTDOWN_UPDATE = 1;
	private final int PLAY_NEXT = 2;
	private final int PLAY_COMPLETE = 3;
	private boolean play_cancel = false;
	private GestureDetector mGestureDetector = null;
	private String taskDownloadDir = null;
	private String referer;
	/**
	 * Lifetime of the URL list in seconds, measured from validStartTime; -1 means the list is
	 * never fetched again.
	 */
	private int valid = -1;
	private long validStartTime = 0;
	private int videoType = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thirdparty_videoplayer_activity);
		_context = this;
		urls = getIntent().getStringArrayListExtra("urls");
		isRealfilepath = getIntent().getIntExtra("isRealfilepath", 0);
		currPlayUrlIndex = getIntent().getIntExtra("currPlayUrlIndex", 0);
		valid = getIntent().getIntExtra("valid", -1);
		videoType = getIntent().getIntExtra("videoType", 2);
		referer = getIntent().getStringExtra("referer");
		validStartTime = System.currentTimeMillis();
		// The caller must supply "urls" with currPlayUrlIndex in range, because both are used
		// right away.
		Log.v(TAG, "urls: " + urls.size());
		Log.v(TAG, "currPlayUrlIndex: " + currPlayUrlIndex);
		// Hand the current URL to an external video player
		Intent extPlayerIntent = new Intent();
		extPlayerIntent.setDataAndType(Uri.parse(getRealPlayurl(urls
				.get(currPlayUrlIndex))), "video/*");
		currPlayUrlIndex++;
		extPlayerIntent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(extPlayerIntent, 0);
		taskDownloadDir = getIntent().getStringExtra("taskDownloadDir");
		// Double tap, confirmed single tap and long press all call playNextMsg, which cuts the
		// countdown short.
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						playNextMsg();
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						playNextMsg();
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						playNextMsg();
					}
				});
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the detector does not consume fall back to the default handling.
		boolean result = mGestureDetector.onTouchEvent(event);
		Log.v(TAG, "gesture result is " + result);
		if (!result) {
			result = super.onTouchEvent(event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored: any return from the player moves on to the next URL or, after the
		// last one, closes the activity.
		if (currPlayUrlIndex < urls.size()) {
			countdownRunning = true;
			countDown(3);
		} else {
			play_cancel = true;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		play_cancel = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key, including back, cancels playback; a countdown already running still ticks, but
		// the handler then launches nothing.
		play_cancel = true;
		return super.onKeyDown(keyCode, event);
	}

	private void countDown(int seconds) {
		// Daemon timer, ticking first after 1 s, then every second. With seconds=3 the label shows 3,
		// 2, 1, and PLAY_NEXT goes out on the fourth tick. The timer, and its thread, ends with the
		// task.
		final Timer timer = new Timer(true);
		countTime = seconds;
		TimerTask task = new TimerTask() {
			public void run() {
				// playNextMsg clears this flag, so a tap stops the timer at its next tick without
				// a second PLAY_NEXT.
				if (countdownRunning) {
					Message message = Message.obtain(myViewUpdateHandler);
					if (countTime > 0) {
						message.what = COUNTDOWN_UPDATE;
						message.arg1 = countTime;
						message.sendToTarget();
						--countTime;
					} else {
						countTime = 0;
						// The refresh runs synchronously on the timer thread. Because of integer
						// division, with valid=60, 60.9 s elapsed counts as 60 and is not stale,
						// while 61 s is. A new list replaces urls, but the index stays the same.
						if (valid > -1) {
							if ((System.currentTimeMillis() - validStartTime) / 1000 > valid) {
								Log.v(TAG, "-----------------------this.valid = "
										+ valid);
								try {
									VideoUrl videoUrl = ObtainVideoService
											.getVideoUrl(referer,
													getApplication(), videoType);
									if (videoUrl != null) {
										if (videoUrl.getMediaFileList() != null
												&& videoUrl.getMediaFileList()
														.size() > 0) {
											validStartTime = System
													.currentTimeMillis();
											urls = videoUrl.getMediaFileList();
										}
									}
									message.what = PLAY_NEXT;
									message.sendToTarget();
								} catch (KSException e) {
									// The list could not be refreshed; the old one plays on.
									message.what = PLAY_NEXT;
									message.sendToTarget();
								}
							} else {
								message.what = PLAY_NEXT;
								message.sendToTarget();
							}
						} else {
							message.what = PLAY_NEXT;
							message.sendToTarget();
						}
						// The timer stops after the single PLAY_NEXT.
						timer.cancel();
					}
				} else
					timer.cancel();
			}
		};
		timer.schedule(task, 1000, 1000);
	}

	private void playNextMsg() {
		// Same staleness test as in the countdown, but the list is fetched in the background with
		// a loading message. The callback sends PLAY_NEXT, and the exception handler shown here
		// only displays a toast.
		if (valid > -1 && (System.currentTimeMillis() - validStartTime) / 1000 > valid) {
			Log.v(TAG, "-----------------------this.valid = " + valid);

			Asynchronous asynchronous = new Asynchronous(this);

			asynchronous.setLoadingMsg(getString(R.string.get_video_ing));
			asynchronous.asyncProcess(new AsyncProcess() {
				@Override
				public int process(Context _context,
						Map<String, Object> inputparameter)
						throws Exception {
					VideoUrl videoUrl = ObtainVideoService.getVideoUrl(
							referer, getApplication(), videoType);
					if (videoUrl != null) {
						if (videoUrl.getMediaFileList() != null
								&& videoUrl.getMediaFileList().size() > 0) {
							validStartTime = System.currentTimeMillis();
							urls = videoUrl.getMediaFileList();
						}
					}
					return 0;
				}
			});
			asynchronous.asyncCallback(new AsyncCallback() {
				@Override
				public void callback(Context _context,
						Map<String, Object> outputparameter, Message msg) {
					Message message = Message.obtain(myViewUpdateHandler);
					// Stops any running countdown, so only this message starts the next video.
					countdownRunning = false;
					message.what = PLAY_NEXT;
					message.sendToTarget();
				}
			});

			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				@Override
				public void handle(Context _context, Exception e,
						Message msg) {
					Toast.makeText(_context, e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			});
			asynchronous.start();
		} else {
			Message message = Message.obtain(myViewUpdateHandler);
			countdownRunning = false;
			message.what = PLAY_NEXT;
			message.sendToTarget();
		}
	}

	private int countTime = 0;
	private boolean countdownRunning = false;

	/**
	 * Created with the activity on the main thread, so messages posted from the timer thread are
	 * handled here, where views may be changed.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 更新views
			TextView countdown_tv = (TextView) findViewById(R.id.countdown_label);
			switch (msg.what) {
			case COUNTDOWN_UPDATE:
				countdown_tv.setText(String.valueOf(msg.arg1));
				break;
			case PLAY_NEXT:
				countdown_tv.setText("");
				if (!play_cancel && currPlayUrlIndex < urls.size()) {
					// Stores the index about to play; for example, after URL 0 finishes, 1 is
					// stored and then URL 1 starts. The first launch in onCreate stores nothing.
					playHis.put(taskDownloadDir, currPlayUrlIndex);
					Intent extPlayerIntent = new Intent();
					extPlayerIntent
							.setDataAndType(
									Uri.parse(getRealPlayurl(urls
											.get(currPlayUrlIndex))),
									"video/*");
					extPlayerIntent.setAction(Intent.ACTION_VIEW);
					startActivityForResult(extPlayerIntent, 0);
					currPlayUrlIndex++;
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Shared by the whole process and keyed by the download directory, which is null when that
	 * extra is missing.
	 */
	public static Map<String, Integer> playHis = new HashMap<String, Integer>();

	private String getRealPlayurl(String showUrl) {
		if (isRealfilepath == 1)
			return showUrl;
		if (showUrl != null && showUrl.startsWith("http://")) {
			// An address that cannot be resolved goes to the player as it is.
			String realFileName = showUrl;
			try {
				URL playUrl = new URL(showUrl);
				HttpURLConnection con = (HttpURLConnection) playUrl
						.openConnection();
				con.setReadTimeout(30 * 1000);
				con.setRequestProperty("Connection", "close");
				// After the request, getURL gives the final address once redirects have been
				// followed; it is used only for a 200 reply.
				con.getContent();
				int code = con.getResponseCode();
				if (code == 200) {
					realFileName = con.getURL().toString();
				} else {
					realFileName = showUrl;
				}
				con.disconnect();
			} catch (IOException e) {
			}
			return realFileName;
		} else {
			return showUrl;
		}
	}
}
