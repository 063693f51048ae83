/*
 * Shows the check-ins for one video asset and lets the user post a new check-in, optionally shared
 * to Sina or QQ Weibo. onCreate builds a VideoAsset from intent extras and a first-page query URL.
 * getData then fetches on a new thread and posts to updateListViewHandler, which fills
 * CheckinAdapter, and scrolling to the bottom fetches more rows. The submit button runs binding
 * checks, the post and the shares as an Asynchronous process, whose result code is forwarded to
 * updateCheckinHandler for toasts and list updates. The static parseurl and checkinAdapter, the
 * mylist the adapter wraps, and the checkIn field written by the process are the state these paths
 * share.
 */
package com.allavel.other;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.DateUtil;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 实现播放点签到功能显示dialog列表
 *
 */
public class CheckInActivity extends ListActivity {
	private final String TAG = "CheckInActivity";
	/**
	 * Backing list of every adapter this activity installs; CheckinAdapter.add appends to this
	 * same list, so its size tracks the adapter's count.
	 */
	private ArrayList<CheckIn> mylist;
	private VideoAsset asset = null;
	/**
	 * Last check-in built by getCheckInUrl; the submit flow sends it as msgObj, so it is null, or
	 * the previous one, when no post ran.
	 */
	private CheckIn checkIn;
	/**
	 * Static query URL for the current page; set in onCreate and replaced by ResultParseurl each
	 * time MSG_ADD_LIST loads more rows.
	 */
	private static String parseurl = "";
	/**
	 * Static; set only once a load adds rows, so after an empty load it stays null and
	 * updateCheckinHandler takes its branch that installs a new adapter.
	 */
	private static CheckinAdapter checkinAdapter = null;
	/**
	 * Result codes returned by CheckInMethods, used as Message.what for updateCheckinHandler and
	 * passed to getCheckInToast; changing a value changes which case a result falls into.
	 */
	private final int CHECKIN_STATUS_SUCC = 0;
	private final int CHECKIN_STATUS_FAIL = 1;
	private final int CHECKIN_STATUS_REPEAT = 2;
	private final int CHECKIN_STATUS_UNKNOWNUSERNAME = 3;
	private final int CHECKIN_STATUS_NOLOGIN = 4;
	private final int CHECKIN_SINAWEIBO_NOBINDING = 5;
	private final int CHECKIN_QQWEIBO_NOBINDING = 6;
	private final int CHECKIN_QQSENDWEIBO_FALL = 7;
	private final int CHECKIN_SINASENDWEIBO_FALL = 8;
	/**
	 * Message.what codes for updateListViewHandler: fetch and append more rows, or show a fetched
	 * page.
	 */
	private final int MSG_ADD_LIST = 0;
	private final int MSG_SHOW_LIST = 1;
	private String username;
	/**
	 * The activity itself, used by updateCheckinHandler as the toast context.
	 */
	private Context _context = null;
	private String assetKey = "";
	CheckBox sinaShareCb;
	CheckBox qqShareCb;

	/**
	 * Missing extras give ids of 0 and null strings. The adapter is installed over the empty
	 * mylist before getData, so the load handler can add rows to getListAdapter() when they
	 * arrive; the static checkinAdapter is reset so it cannot point at an earlier instance's
	 * adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkindialog);
		mylist = new ArrayList<CheckIn>();
		checkIn = null;
		checkinAdapter = null;
		this._context = CheckInActivity.this;
		long itemid = this.getIntent().getLongExtra("itemid", 0);
		long assetid = this.getIntent().getLongExtra("assetid", 0);
		String assetname = this.getIntent().getStringExtra("assetname");
		String assetcode = this.getIntent().getStringExtra("assetcode");
		String assettype = this.getIntent().getStringExtra("assettype");
		String bigimageurl = this.getIntent().getStringExtra("bigimageurl");
		assetKey = this.getIntent().getStringExtra("assetKey");
		username = this.getIntent().getStringExtra("username");
		asset = new VideoAsset();
		asset.setItemId(itemid);
		asset.setAssetId(assetid);
		asset.setAssetName(assetname);
		asset.setAssetCode(assetcode);
		asset.setAssetType(assettype);
		asset.setImageUrl(bigimageurl);
		asset.setAssetKey(assetKey);
		TextView assetnameet = (TextView) this.findViewById(R.id.assetnameet);
		assetnameet.setText(assetname);
		Log.v(TAG, "--------onCreate--------");
		CheckInMethods checkinService = CheckInMethods.getInstance();
		parseurl = checkinService.QueryUrl(getString(R.string.checkin_search_prefixUrl), asset, 0,
				20);
		this.setListAdapter(new CheckinAdapter(this, R.layout.checkindialog, mylist));
		getData(true);
		beginCheckInOnClick();
		this.getListView().setOnScrollListener(onScrollListener);
		shareWeiboCheckbox();
	}

	/**
	 * Restores the share boxes from the bindingshareweibo preferences, which the submit flow sets
	 * true after a share and updateCheckinHandler clears when a binding is missing. Listeners are
	 * attached after setChecked, so restoring a saved state does not call checkBindShare.
	 */
	private void shareWeiboCheckbox() {
		this.sinaShareCb = (CheckBox) this.findViewById(R.id.checkin_sinaweibo_cbox);
		this.qqShareCb = (CheckBox) this.findViewById(R.id.checkin_qqweibo_cbox);
		SharedPreferences weiboStatusSp = this.getSharedPreferences("bindingshareweibo",
				Activity.MODE_PRIVATE);
		boolean issinaflag = weiboStatusSp.getBoolean("sinashareflag", false);
		boolean isqqflag = weiboStatusSp.getBoolean("qqshareflag", false);
		if (issinaflag) {
			sinaShareCb.setChecked(issinaflag);
		}
		if (isqqflag) {
			qqShareCb.setChecked(isqqflag);
		}

		sinaShareCb.setOnCheckedChangeListener(weiboCheckboxListener);
		qqShareCb.setOnCheckedChangeListener(weiboCheckboxListener);
	}

	/**
	 * Any change to either box, including the unchecking done by updateCheckinHandler, hands both
	 * boxes and the username to checkBindShare.
	 */
	private OnCheckedChangeListener weiboCheckboxListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean arg1) {
			CheckInMethods.getInstance().checkBindShare(CheckInActivity.this, sinaShareCb, qqShareCb,
					username);
		}

	};

	/**
	 * Wires the submit button and the show/hide arrow. Submit runs an Asynchronous process with a
	 * loading message; the process stores msgType and msgObj as callback parameters, and the
	 * callback forwards them as a Message to updateCheckinHandler.
	 */
	public void beginCheckInOnClick() {
		Button submitBtn = (Button) findViewById(R.id.checkin_submitbtn);
		final EditText checkinEt = (EditText) findViewById(R.id.checkin_content);
		ImageView hidelinearImage = (ImageView) findViewById(R.id.hideconent);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Asynchronous asynchronous = new Asynchronous(CheckInActivity.this);
				asynchronous.setLoadingMsg("正在签到中,请稍等...");
				asynchronous.asyncProcess(new AsyncProcess() {
					public int process(Context context, Map<String, Object> inputparameter)
							throws Exception {
						// Starts as FAIL; each step below overwrites it, so the code sent is that
						// of the last step run.
						int checkin_status = CHECKIN_STATUS_FAIL;
						int sinastatus = 0;
						int qqstatus = 0;

						CheckInMethods cms = CheckInMethods.getInstance();
						if (username == null || "".equals(username.trim())) {
							checkin_status = CHECKIN_STATUS_NOLOGIN;
						} else {
							// qqstatus is always 0 here, so only the Sina box decides; a failed
							// Sina binding check skips both the QQ check and the post.
							if (sinaShareCb.isChecked() && qqstatus == 0) {
								checkin_status = cms.checkBinding(1);
								if (checkin_status != CHECKIN_STATUS_SUCC)
									sinastatus = CHECKIN_SINAWEIBO_NOBINDING;
							}
							if (qqShareCb.isChecked() && sinastatus == 0) {
								checkin_status = cms.checkBinding(2);
								if (checkin_status != CHECKIN_STATUS_SUCC)
									qqstatus = CHECKIN_QQWEIBO_NOBINDING;
							}

							// Posts only when every checked box passed its binding check;
							// getCheckInUrl also sets the checkIn field sent below.
							if (qqstatus == 0 && sinastatus == 0) {
								checkin_status = getCheckInUrl(asset, username, checkinEt.getText()
										.toString());
							}
						}

						// Example: logged in, Sina checked but unbound, QQ unchecked. sinastatus
						// becomes 5 and nothing is posted; the Sina else below sets 5 unless
						// checkBinding returned 7 or 8, the QQ else keeps it, and the handler
						// receives 5.
						String app_name = getString(getApplicationInfo().labelRes);
						// A checked box whose binding check did not fail shares even after a
						// successful post, and the share result replaces the check-in status; the
						// saved flag makes the box start checked next time.
						if (sinaShareCb.isChecked() && sinastatus != CHECKIN_SINAWEIBO_NOBINDING) {
							checkin_status = cms.sendShareWeibo(asset, 1, app_name, checkIn);
							PreferenceSetting.setSharedPreferences(getApplication(),
									"bindingshareweibo", "sinashareflag", true);
						} else {
							// When Sina is not shared, a share-failure code returns at once; a
							// CHECKIN_SINAWEIBO_NOBINDING sinastatus replaces any other status.
							if (username != null && (!"".equals(username.trim()))) {
								if (checkin_status == CHECKIN_SINASENDWEIBO_FALL
										|| checkin_status == CHECKIN_QQSENDWEIBO_FALL) {
									setCallbackParameter("msgType", checkin_status);
									setCallbackParameter("msgObj", checkIn);
									return 0;
								} else if (sinastatus != 0) {
									checkin_status = sinastatus;
								}
							} else {
								checkin_status = CHECKIN_STATUS_NOLOGIN;
							}
						}

						// Same rules for QQ; as it runs second, a QQ share result replaces a Sina
						// one, and both shares send the same checkIn.
						if (qqShareCb.isChecked() && qqstatus != CHECKIN_QQWEIBO_NOBINDING) {
							checkin_status = cms.sendShareWeibo(asset, 2, app_name, checkIn);
							PreferenceSetting.setSharedPreferences(getApplication(),
									"bindingshareweibo", "qqshareflag", true);
						} else {
							// Without a username this sets NOLOGIN whatever code an earlier step
							// left.
							if (username != null && (!"".equals(username.trim()))) {
								if (checkin_status == CHECKIN_SINASENDWEIBO_FALL
										|| checkin_status == CHECKIN_QQSENDWEIBO_FALL) {
									setCallbackParameter("msgType", checkin_status);
									setCallbackParameter("msgObj", checkIn);
									return 0;
								} else if (qqstatus != 0) {
									checkin_status = qqstatus;
								}
							} else {
								checkin_status = CHECKIN_STATUS_NOLOGIN;
							}
						}

						setCallbackParameter("msgType", checkin_status);
						setCallbackParameter("msgObj", checkIn);
						return 0;
					}
				});
				asynchronous.asyncCallback(new AsyncCallback() {
					public void callback(Context context, Map<String, Object> outputparameter,
							Message m) {
						// Every return path of process above sets msgType, so the unboxing has a
						// value when the process returns normally.
						int msgType = (Integer) outputparameter.get("msgType");
						CheckIn checkIn = (CheckIn) outputparameter.get("msgObj");
						Message ms = Message.obtain(updateCheckinHandler);
						ms.what = msgType;
						ms.obj = checkIn;
						ms.sendToTarget();
					}
				});
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					public void handle(Context _context, Exception e, Message m) {
						// Shows the exception's message as a long toast; no result reaches
						// updateCheckinHandler in that case.
						Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
				asynchronous.start();
			}
		});

		// 显示或隐藏输入框
		hidelinearImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the input area between VISIBLE and GONE along with the arrow icon; an
				// INVISIBLE area matches neither branch, and any exception is ignored.
				try {
					ImageView imageview = (ImageView) findViewById(R.id.hideconent);
					LinearLayout hidelinear = (LinearLayout) findViewById(R.id.hidelinear);
					if (hidelinear.getVisibility() == View.GONE && hidelinear != null) {
						imageview.setImageResource(R.drawable.hidecheckin_up);
						hidelinear.setVisibility(View.VISIBLE);
					} else if (hidelinear.getVisibility() == View.VISIBLE && hidelinear != null) {
						imageview.setImageResource(R.drawable.hidecheckin_down);
						hidelinear.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Handles the submit result code and shows the toast getCheckInToast picks for it; codes
	 * without a case, such as REPEAT (2), get the FAIL toast.
	 */
	Handler updateCheckinHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CheckInMethods cm = CheckInMethods.getInstance();
			switch (msg.what) {
			case CHECKIN_STATUS_SUCC:
				// A success whose check-in is null shows nothing, not even a toast.
				CheckIn _checkin = (CheckIn) msg.obj;
				if (_checkin != null) {
					try {
						TextView loadcheckincontext = (TextView) findViewById(R.id.loadcheckincontext);
						if (loadcheckincontext.getVisibility() == View.VISIBLE && loadcheckincontext != null) {
							// Hides the empty-list hint once a check-in with text arrives.
							if (_checkin.getText_comments().trim().length() > 0 )
								loadcheckincontext.setVisibility(View.GONE);
						}

						// Stamped with today's date in the same yyyy-MM-dd form that getJsonList
						// keeps from server rows.
						String currDate = DateUtil.formatDate(new Date(System.currentTimeMillis()),
								"yyyy-MM-dd");
						_checkin.setCreatetime(currDate);
						// With rows already shown, the new check-in goes to the top; otherwise it
						// is appended to mylist and a fresh adapter over mylist is installed and
						// stored in checkinAdapter. A check-in with blank text gets the success
						// toast but is not listed.
						if (mylist != null && mylist.size() > 0 && checkinAdapter.getCount() > 0) {
							if (_checkin.getText_comments().trim().length() > 0 )
							checkinAdapter.add(0, _checkin);
						} else {
							if (_checkin.getText_comments().trim().length() > 0 )
							mylist.add(_checkin);
							setListAdapter(new CheckinAdapter(CheckInActivity.this,
									R.layout.checkindialog, mylist));
							checkinAdapter = (CheckinAdapter) CheckInActivity.this.getListAdapter();
						}
						checkinAdapter.notifyDataSetChanged();
						cm.getCheckInToast(CHECKIN_STATUS_SUCC, _context);
					} catch (Exception e) {
						cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
					}
				}
				break;
			case CHECKIN_STATUS_FAIL: 
				cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
				break;
			case CHECKIN_STATUS_UNKNOWNUSERNAME: 
				cm.getCheckInToast(CHECKIN_STATUS_UNKNOWNUSERNAME, _context);
				break;
			case CHECKIN_STATUS_NOLOGIN:
				cm.getCheckInToast(CHECKIN_STATUS_NOLOGIN, _context);
				break;
			case CHECKIN_SINAWEIBO_NOBINDING:
				// Unchecking fires weiboCheckboxListener, so checkBindShare runs again before the
				// box is disabled; removing the saved flag makes the box start unchecked next
				// time.
				sinaShareCb.setChecked(false);
				sinaShareCb.setEnabled(false);
				SharedPreferences sinapreference = CheckInActivity.this.getSharedPreferences(
						"bindingshareweibo", Activity.MODE_PRIVATE);
				Editor sinaet = sinapreference.edit();
				sinaet.remove("sinashareflag");
				sinaet.commit();
				cm.getCheckInToast(CHECKIN_SINAWEIBO_NOBINDING, _context);
				break;
			case CHECKIN_QQWEIBO_NOBINDING:
				qqShareCb.setChecked(false);
				qqShareCb.setEnabled(false);
				SharedPreferences qqpreference = CheckInActivity.this.getSharedPreferences(
						"bindingshareweibo", Activity.MODE_PRIVATE);
				Editor qqet = qqpreference.edit();
				qqet.remove("qqshareflag");
				qqet.commit();
				cm.getCheckInToast(CHECKIN_QQWEIBO_NOBINDING, _context);
				break;
			case CHECKIN_QQSENDWEIBO_FALL:
				cm.getCheckInToast(CHECKIN_QQSENDWEIBO_FALL, _context);
				break;
			case CHECKIN_SINASENDWEIBO_FALL:
				cm.getCheckInToast(CHECKIN_SINASENDWEIBO_FALL, _context);
				break;
			default:
				cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
				break;
			}
		}
	};

	/**
	 * 请求可签到访问网络动态加载的数据
	 */
	protected void getData(final boolean refresh) {
		// Fetches parseurl on a new thread, then hands over to updateListViewHandler. With refresh
		// true, the parsed rows travel as msg.obj for MSG_SHOW_LIST; with false, only MSG_ADD_LIST
		// is sent, the handler fetches again from a URL rebuilt by ResultParseurl, and the rows
		// parsed here are dropped.
		Log.v(TAG, "start getData ....");
		Thread t = new Thread() {
			public void run() {
				CheckInMethods methods = new CheckInMethods();
				JSONArray _jsonArray = methods.getJsonArray(parseurl);
				// A failed fetch still sends MSG_SHOW_LIST with a null obj: the loading row is
				// hidden, checkinAdapter is reset to null, and the hint follows whether the list
				// is empty. arg1 is not read by the handler.
				if (_jsonArray == null) {
					Message msg = Message.obtain(updateListViewHandler);
					msg.arg1 = 2;
					msg.what = MSG_SHOW_LIST;
					msg.sendToTarget();
				} else {
					ArrayList<CheckIn> arrList = getJsonList(_jsonArray);
					Message msg = Message.obtain(updateListViewHandler);
					if (refresh == false) {
						msg.what = MSG_ADD_LIST;
					} else {
						msg.obj = arrList;
						msg.what = MSG_SHOW_LIST;
					}
					msg.sendToTarget();
				}
			}
		};
		t.start();
		Log.v(TAG, "end getData ....");
	}

	/**
	 * Created while the activity is constructed, so its messages run on the main thread.
	 */
	Handler updateListViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			TextView loadcheckincontext = (TextView) findViewById(R.id.loadcheckincontext);
			switch (msg.what) {
			case MSG_ADD_LIST: // 下载的新数据
				Log.v("==MSG_ADD_LIST==", "MSG_ADD_LIST");
				// Hides the loading row that onScrollListener showed.
				LinearLayout addLayout = (LinearLayout) findViewById(R.id.loadcheckin);
				if (addLayout.getVisibility() == View.VISIBLE && addLayout != null) {
					addLayout.setVisibility(View.GONE);
				}
				CheckInMethods checkinMethods = new CheckInMethods();
				try {
					// The adapter's count is the offset for the new query, and parseurl is
					// replaced so the next scroll continues from there. If checkinAdapter is null,
					// getCount throws before the URL changes and the catch leaves the list as it
					// was.
					int currentCount = checkinAdapter.getCount();
					parseurl = checkinMethods.ResultParseurl(parseurl, currentCount);
					JSONArray _jsonArray = checkinMethods.getJsonArray(parseurl);
					if (_jsonArray != null) {
						ArrayList<CheckIn> arr = getJsonList(_jsonArray);
						if (arr != null && arr.size() > 0) {
							for (int j = 0; j < arr.size(); j++) {
								checkinAdapter.add(arr.get(j));
							}
							checkinAdapter.notifyDataSetChanged();
						}
					} else {
						// Returning skips the log and super.handleMessage below.
						return;
					}
				} catch (Exception e) {
				}
				break;
			case MSG_SHOW_LIST: // 下载的完整新数据
				// myAdapter is the installed adapter backed by mylist; checkinAdapter is cleared
				// and set back only when rows arrive, so an empty or failed page leaves it null.
				CheckinAdapter myAdapter = (CheckinAdapter) getListAdapter();
				Log.v("==MSG_SHOW_LIST==", "MSG_SHOW_LIST");
				checkinAdapter = null;

				ArrayList<CheckIn> arrList = (ArrayList<CheckIn>) msg.obj;
				try {
					LinearLayout showLayout = (LinearLayout) findViewById(R.id.loadcheckin);
					if (showLayout.getVisibility() == View.VISIBLE && showLayout != null) {
						showLayout.setVisibility(View.GONE);
					}

					if (arrList != null && arrList.size() > 0) {
						for (int j = 0; j < arrList.size(); j++) {
							myAdapter.add(arrList.get(j));
						}
						checkinAdapter = myAdapter;
						myAdapter.notifyDataSetChanged();
					}
					// Follows the list view's total count, not just this page, so rows added
					// earlier keep the hint hidden.
					if (CheckInActivity.this.getListView().getCount() == 0) {
						if (loadcheckincontext.getVisibility() == View.GONE
								&& loadcheckincontext != null) {
							loadcheckincontext.setVisibility(View.VISIBLE);
						}
					} else {
						if (CheckInActivity.this.getListView().getCount() > 0
								&& loadcheckincontext.getVisibility() == View.VISIBLE
								&& loadcheckincontext != null) {
							loadcheckincontext.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					// On an exception the hint's text becomes the load-failure message, but its
					// visibility is not changed here.
					if (loadcheckincontext.getVisibility() == View.GONE && loadcheckincontext != null) {
						loadcheckincontext.setText("加载失败");
					}
					Log.v(TAG, "MSG_SHOW_LIST is Exception ");
				}

				break;
			}
			Log.v(TAG, "+++++++++arrList is null++++++++++++++++");
			super.handleMessage(msg);
		}
	};

	/**
	 * 将请求到的数据转换为Json集合数据
	 * 
	 * @param jsonArray
	 *            JsonArray类型
	 * @return ArrayList<CheckIn>
	 */
	public ArrayList<CheckIn> getJsonList(JSONArray jsonArray) {
		// Maps each JSON object to a CheckIn whose username, createtime and text_comments are read
		// through getJsonStr. Only JSONException is caught, and it gives null rather than a
		// partial list; the handler checks for null before using the result.
		try {
			// A new list on every call; the mylist field, which the UI thread reads, is left alone.
			ArrayList<CheckIn> page = new ArrayList<CheckIn>();
			CheckInMethods checkinService = CheckInMethods.getInstance();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject checkinContent = (JSONObject) jsonArray.get(i);
				CheckIn _checkin = new CheckIn();
				String currDate = checkinService.getJsonStr(checkinContent, "createtime");
				// Keeps the text up to two characters past the last '-': for a value shaped
				// yyyy-MM-dd HH:mm:ss the last '-' is at index 7, so substring(0, 10) leaves just
				// the date.
				currDate = currDate.substring(0, currDate.lastIndexOf("-") + 3);
				_checkin.setUsername(checkinService.getJsonStr(checkinContent, "username"));
				_checkin.setCreatetime(currDate);
				_checkin.setText_comments(checkinService.getJsonStr(checkinContent, "text_comments"));
				page.add(_checkin);
			}
			return page;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * 拼装签到访问url
	 * 
	 * @param asset
	 *            VideoAsset封装类
	 * @param username
	 *            登录账号
	 * @param text_comments
	 *            签到内容
	 */
	public int getCheckInUrl(VideoAsset asset, String username, String text_comments) {
		// Builds the form parameters for the add request and a CheckIn that mirrors them, stored
		// in the checkIn field for the submit flow. Returns NOLOGIN for a blank username, FAIL
		// when asset is null or anything throws, else the code from getFromUrltoPost.
		int Checkin_status = CHECKIN_STATUS_FAIL;
		Map<String, Object> parms = new HashMap<String, Object>();
		String checkin_addprefixUrl = this.getString(R.string.checkin_add_prefixUrl);
		try {
			if (username == null || "".equals(username.trim())) {
				Checkin_status = CHECKIN_STATUS_NOLOGIN;
			} else {
				if (asset != null) {
					checkIn = new CheckIn();
					// Negative ids and blank strings are left out of both the parameters and the
					// CheckIn.
					if (asset.getAssetId() >= 0) {
						parms.put("assetid", asset.getAssetId());
						checkIn.setAssetid(asset.getAssetId());
					}
					if (asset.getItemId() >= 0) {
						parms.put("itemid", asset.getItemId());
						checkIn.setItemid(asset.getItemId());
					}
					if (asset.getAssetType() != null && !"".equals(asset.getAssetType().trim())) {
						parms.put("assettype", asset.getAssetType().trim());
						checkIn.setAssettype(asset.getAssetType().trim());
					}
					if (asset.getAssetCode() != null && !"".equals(asset.getAssetCode().trim())) {
						parms.put("assetcode", asset.getAssetCode().trim());
						checkIn.setAssetcode(asset.getAssetCode().trim());
					}
					// The request gets the trimmed username, the CheckIn the untrimmed one.
					if (!"".equals(username.trim()) && username != null) {
						parms.put("username", username.trim());
						checkIn.setUsername(username);
					}
					// The asset name goes only to the request; the asset key below goes only to
					// the CheckIn.
					if (asset.getAssetName() != null && !"".equals(asset.getAssetName().trim())) {
						parms.put("assetname", asset.getAssetName().trim());
					}
					// Text is sent untrimmed; blank text is neither sent nor set on the CheckIn.
					if (!"".equals(text_comments.trim()) && text_comments != null) {
						parms.put("text_comments", text_comments);
						checkIn.setText_comments(text_comments);
					}
					if (asset.getAssetKey() != null && !"".equals(asset.getAssetKey())) {
						checkIn.setAssetKey(asset.getAssetKey().trim());
					}
					CheckInMethods checkinService = CheckInMethods.getInstance();
					Checkin_status = checkinService.getFromUrltoPost(checkin_addprefixUrl, parms);
				}
			}
		} catch (Exception e) {
		}
		return Checkin_status;
	}

	/**
	 * Loads more rows when a touch scroll starts while the last row is visible.
	 */
	OnScrollListener onScrollListener = new OnScrollListener() {
		boolean flag = false;// 标记是否要加载

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 判断是否滚到底部,并且不是快速滑动状态
			if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && flag) {
				// Only SCROLL_STATE_TOUCH_SCROLL triggers a load, so a fling that reaches the end
				// does not; each touch scroll started at the bottom starts another getData(false).
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.loadcheckin);
				if (linearLayout.getVisibility() == View.GONE && linearLayout != null) {
					linearLayout.setVisibility(View.VISIBLE);
				}
				getData(false);
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			Log.v(TAG, firstVisibleItem + "," + visibleItemCount + "," + totalItemCount + "|"
					+ getListView().getFirstVisiblePosition() + ","
					+ getListView().getLastVisiblePosition());
			// Example: first 5, visible 10, total 15 gives 5 + 10 == 15, so flag is true. An empty
			// list also counts as at the bottom, since 0 + 0 == 0.
			flag = firstVisibleItem + visibleItemCount == totalItemCount;
		}
	};

	/**
	 * 适配器
	 * 
	 */
	class CheckinAdapter extends ArrayAdapter<CheckIn> {
		/**
		 * _item is the list passed in, mylist in this activity; add, getCount and getView all use
		 * it directly.
		 */
		private Context _context;
		private List<CheckIn> _item;

		public CheckinAdapter(Context context, int textViewResourceId, List<CheckIn> item) {
			super(context, textViewResourceId, item);
			_item = item;
			_context = context;
		}

		/**
		 * Appends to _item, creating a list first if it is null. Unlike ArrayAdapter.add it does
		 * not notify, so callers call notifyDataSetChanged themselves.
		 */
		public void add(CheckIn checkin) {
			if (_item == null) {
				List<CheckIn> list = new ArrayList<CheckIn>();
				_item = list;
			}
			_item.add(checkin);
		}

		/**
		 * Inserts at index; updateCheckinHandler passes 0 to put a new check-in at the top.
		 */
		public void add(int index, CheckIn checkin) {
			_item.add(index, checkin);
		}

		public int getCount() {
			return _item == null ? 0 : _item.size();
		}

		/**
		 * Reuses convertView when given, else inflates checkin_listview; a row layout lacking one
		 * of the TextView ids leaves that field unset.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View _convertView = convertView;
			if (convertView == null) {
				_convertView = LayoutInflater.from(_context).inflate(R.layout.checkin_listview, null);
			}
			CheckIn checkin = _item.get(position);
			if (checkin != null) {
				TextView nametv = (TextView) _convertView.findViewById(R.id.unametx);
				if (nametv != null) {
					String name = checkin.getUsername().trim();
					nametv.setText(name);
				}
				TextView checkincreatetime = (TextView) _convertView
						.findViewById(R.id.checkincreatetime);
				if (checkincreatetime != null) {
					String createtime = checkin.getCreatetime();
					checkincreatetime.setText(createtime);
				}
				TextView text_comments = (TextView) _convertView.findViewById(R.id.text_comments);
				if (text_comments != null) {
					String tc = checkin.getText_comments();
					text_comments.setText(tc);
				}
			}

			return _convertView;
		}
	}
}
