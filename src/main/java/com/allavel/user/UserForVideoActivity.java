/*
 * Shows the signed-in user's account screen: a greeting, logout and back buttons, a new-message
 * button, and one list row per share type with a bind/unbind button and a follow/register button.
 * Each row's buttons ask UserService whether that share type is bound and act on the answer.
 * Unbinding and binding run through Asynchronous: a process step calls UserService and stores a
 * UserResult under the key "UserResult", and a UI callback reads it back to relabel buttons or
 * show a toast. The shareObject field is set when a bind button is clicked and is read later by
 * the bind process, which ties the click to the work it starts.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.message.UserMessageListActivity;
import com.allavel.user.message.UserMessageService;

import java.util.ArrayList;
import java.util.Map;

/**
 * Backed by ListActivity so the share rows go through setListAdapter; TAG and context are shared
 * by all the inner listeners.
 */
public class UserForVideoActivity  extends ListActivity {
	private static String TAG = "UserActivity";
	private Activity context = this;
	/**
	 * Share entry picked by the latest bind click: the one UserService has stored for that type,
	 * or the row's own object when none is stored. The bind dialog's background process reads its
	 * type and name.
	 */
	private ShareObject shareObject;
	/**
	 * Id passed to showDialog for the registration WebView dialog built in onCreateDialog.
	 */
	private final int DIALOG_SHARE_REG = 3;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userforvideo);
		// The greeting uses the username the UserService singleton holds at creation time; no
		// resume hook updates it.
		UserService userService = UserService.getInstance();
		TextView tv = (TextView)findViewById(R.id.usernamedesc);
		tv.setText("您好!"+userService.getUsername());
		Button logout_button =(Button)findViewById(R.id.logout_button);

		logout_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {		
				UserService userService = UserService.getInstance();
				// Logout goes through UserService with this activity as context, and the toast is
				// shown as soon as the call returns, whatever the outcome.
				userService.logout(context);
				Toast.makeText(context, getString(R.string.str_logout_ok), Toast.LENGTH_SHORT).show();
			}
		});		
		
		Button logout_back_button =(Button)findViewById(R.id.logout_back_button);

		logout_back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {		
				UserService userService = UserService.getInstance();
				userService.back(context);
			}
		});		
		Button mymessage_btn = (Button)findViewById(R.id.mymessage_btn);
		UserMessageService userMessageService = UserMessageService.getInstance();
		// The layout's default label stays when the count is zero or below; only a positive count
		// replaces it.
		int count = userMessageService.getInboxCount(this);
		if(count>0)
			mymessage_btn.setText("我有"+count+"条新的短消息");
		mymessage_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context,UserMessageListActivity.class);
				UserForVideoActivity.this.startActivity(intent);
			}
		});
		
		ArrayList<ShareObject> allshares = new ArrayList<ShareObject>();
		// The list holds a row for each share type: 1 Sina, 2 QQ.
		allshares.add(new ShareObject("新浪微博", 1));
		allshares.add(new ShareObject("腾讯微博", 2));
		// Each row uses the userrow layout; the adapter's getView inflates and wires it.
		ShareAdapter shareAdapter = new ShareAdapter(this, R.layout.userrow, allshares);
		this.setListAdapter(shareAdapter);
	} 
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		
		case DIALOG_SHARE_REG:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.sharereg, null);
			String url = getString(R.string.sina_reg_url);
			Log.v(TAG, url);
			WebView wv = (WebView)textEntryView.findViewById(R.id.sinaWeibo);
			wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			wv.requestFocusFromTouch();
			WebSettings webSettings = wv.getSettings();
			webSettings.setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient() {
	    		// Returns true for every URL, so links are handled here rather than loaded by the
	    		// WebView. An sms: link opens an SMS composer with the number inside the URI and
	    		// an empty body.
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			Log.v(TAG, "url "+url);
	    			if (url.startsWith("sms:"))
	    			{
	    				String number = url.replaceAll("sms:", "");
	    				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms://"+number));  
	    				sendIntent.putExtra("sms_body", "");  
	    				startActivity(sendIntent);  
	    			} 
	    			return true;
	        	}
			});
			wv.loadUrl(url);

			dialog = new AlertDialog.Builder(this)
				.setView(textEntryView)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				    // The OK button only closes the dialog and takes no other action.
				    public void onClick(DialogInterface dialog, int whichButton) {	
				    }
				})
				.create();
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	private class ShareAdapter extends ArrayAdapter<ShareObject>
	{
		/**
		 * Wraps the fixed share list built in onCreate; the resource id is passed on, but getView
		 * inflates its own row.
		 */
		public ShareAdapter(Context context, int textViewResourceId, ArrayList<ShareObject> items) {
			super(context, textViewResourceId, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final View v;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.userrow, null);
			} else
				v = convertView;
			UserService userService = UserService.getInstance();
			final ShareObject so = getItem(position);
			if (so != null) {
				// The unbind callback uses sharetype to look up the share name for its new labels.
				final int sharetype = so.getSharetype();
				final Button user_bind_button = (Button)v.findViewById(R.id.user_bind_button);
				final Button user_createfriends_button = (Button)v.findViewById(R.id.user_createfriends_button);
				user_bind_button
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								UserService userService = UserService
										.getInstance();
								// A stored entry takes priority, so the bind process uses the
								// saved name. For an unbound type, the row's own ShareObject fills
								// in.
								shareObject = userService
										.getShareObject(so.getSharetype());
								if (shareObject == null)
									shareObject = so;
								// A bound type means this click unbinds; otherwise it starts
								// binding for that type.
								if (userService.isHasThisShare(
										so.getSharetype(), context)) {
									Asynchronous asynchronous = new Asynchronous(
											context);
									asynchronous
											.setLoadingMsg("取消绑定中,请稍等...");
									// 处理函数
									asynchronous
											.asyncProcess(new AsyncProcess() {
												public int process(Context c,
														Map<String, Object> inputparameter) {
													UserService userService = UserService
															.getInstance();
													// Re-reads the stored entry here instead of using
													// the field, so the credentials sent to unbinding
													// are the ones saved for this row's type.
													ShareObject aShareObject = userService
															.getShareObject(so
																	.getSharetype());
													UserResult userResult = userService
															.unbinding(
																	aShareObject
																			.getShareusername(),
																	aShareObject
																			.getSharepassword(),
																	aShareObject
																			.getSharetype(),
																	context);
													// The key must match the one the callback reads from
													// outputparameter.
													this.setCallbackParameter(
															"UserResult",
															userResult);
													return 0;
												}
											});
									// 回调函数
									asynchronous
											.asyncCallback(new AsyncCallback() {
												public void callback(
														Context c,
														Map<String, Object> outputparameter,
														Message m) {
													UserResult userResult = (UserResult) outputparameter
															.get("UserResult");
													// Result code 1 means unbinding succeeded. The row's
													// labels switch to the unbound wording in place,
													// without rebuilding the list. Any other code only
													// shows a failure toast.
													if (userResult
															.getResultcode() == 1) {
														UserService userService = UserService
																.getInstance();
														String shareName = userService
																.getShareName(sharetype);
														user_bind_button
																.setText("我要绑定"
																		+ shareName);
														user_createfriends_button
																.setText("注册"
																		+ shareName
																		+ "用户");
														Toast
																.makeText(c,
																		"取消绑定成功",
																		Toast.LENGTH_SHORT)
																.show();
													} else {
														Toast
																.makeText(c,
																		"取消绑定失败",
																		Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
									// 异常处理函数
									asynchronous
											.asyncExceptionHandle(new AsyncExceptionHandle() {
												// Reached when the work throws. Only a toast is
												// shown, and the row labels stay as they were.
												public void handle(Context c,
														Exception e, Message m) {
													Toast
															.makeText(
																	c,
																	"网络问题,取消绑定失败",
																	Toast.LENGTH_SHORT)
															.show();
												}
											});
									// 启动异步调用线程
									asynchronous.start();
								} else {
									// Type 1 binds with a username and password typed into a
									// dialog. Type 2 hands over to WeiboWebViewActivity with the
									// UserBindShare action. Any other type does nothing.
									if (so.getSharetype() == 1) {
										// set share window
										LayoutInflater factory = LayoutInflater
												.from(context);
										final View textEntryView = factory
												.inflate(
														R.layout.sharelogindialog,
														null);
										Dialog dialog = new AlertDialog.Builder(
												UserForVideoActivity.this)
												.setTitle("请输入新浪微博用户名密码")
												.setView(textEntryView)
												.setPositiveButton(
														R.string.str_ok,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																final String shareusername = ((EditText) textEntryView
																		.findViewById(R.id.share_username_edit))
																		.getText()
																		.toString();
																final String sharepassword = ((EditText) textEntryView
																		.findViewById(R.id.share_password_edit))
																		.getText()
																		.toString();
																// Blank or whitespace-only input shows the
																// login-failed message and starts no work. The
																// dialog closes either way, because an AlertDialog
																// button dismisses it.
																if (shareusername == null
																		|| shareusername
																				.trim()
																				.length() == 0
																		|| sharepassword == null
																		|| sharepassword
																				.trim()
																				.length() == 0) {
																	Toast
																			.makeText(
																					context,
																					getString(R.string.str_login_failed_msg),
																					Toast.LENGTH_SHORT)
																			.show();
																} else {
																	Asynchronous asynchronous = new Asynchronous(
																			context);
																	asynchronous
																			.setLoadingMsg("绑定中,请稍等...");
																	// 处理函数
																	asynchronous
																			.asyncProcess(new AsyncProcess() {
																				public int process(
																						Context c,
																						Map<String, Object> inputparameter) {
																					UserService userService = UserService
																							.getInstance();
																					// Takes type and name from the shareObject field set
																					// at click time, plus the typed credentials; the two
																					// trailing arguments are passed as null.
																					UserResult userResult = userService
																							.binding(
																									shareObject
																											.getSharetype(),
																									shareObject
																											.getSharename(),
																									shareusername,
																									sharepassword,
																									context,
																									null,
																									null);
																					this
																							.setCallbackParameter(
																									"UserResult",
																									userResult);
																					return 0;
																				}
																			});
																	// 回调函数
																	asynchronous
																			.asyncCallback(new AsyncCallback() {
																				public void callback(
																						Context c,
																						Map<String, Object> outputparameter,
																						Message m) {
																					UserService userService = UserService
																							.getInstance();
																					UserResult userResult = (UserResult) outputparameter
																							.get("UserResult");
																					// Code 1 opens the account screen again. Codes 4 and 2 each get
																					// their own failure message, and any other code gets
																					// a generic one.
																					if (userResult
																							.getResultcode() == 1) {
																						Toast
																								.makeText(
																										context,
																										"绑定成功!",
																										Toast.LENGTH_SHORT)
																								.show();
																						// A new instance is started on top, so its rows are
																						// rebuilt and show the new binding; this instance is
																						// not finished.
																						Intent intent = new Intent();
																						intent
																								.setClass(
																										context,
																										UserForVideoActivity.class);
																						UserForVideoActivity.this
																								.startActivity(intent);
																						
																					} else if(userResult
																							.getResultcode() == 4){
																						Toast.makeText(context, "您绑定的"+userService.getShareName(shareObject
																														.getSharetype())+"用户已经被绑定过,绑定失败 !",
																											Toast.LENGTH_SHORT)
																											.show();
																					} else if(userResult
																							.getResultcode() == 2){
																						Toast
																								.makeText(
																										context,
																										"您已经绑定过该分享,绑定失败",
																										Toast.LENGTH_SHORT)
																								.show();
																					} else {
																						Toast
																								.makeText(
																										context,
																										"绑定失败",
																										Toast.LENGTH_SHORT)
																								.show();
																					}
																				}
																			});
																	// 异常处理函数
																	asynchronous
																			.asyncExceptionHandle(new AsyncExceptionHandle() {
																				public void handle(
																						Context c,
																						Exception e,
																						Message m) {
																					Toast
																							.makeText(
																									c,
																									"网络问题,绑定失败",
																									Toast.LENGTH_SHORT)
																							.show();
																				}
																			});
																	// 启动异步调用线程
																	asynchronous
																			.start();
																}
															}
														})
												.setNegativeButton(
														R.string.str_cancel,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).create();
										// The dialog is built fresh on each click rather than
										// through onCreateDialog, so every click starts with empty
										// fields.
										dialog.show();
									} else if (so.getSharetype() == 2) {
										Intent intent = new Intent();
										intent
												.setClass(
														context,
														com.allavel.user.WeiboWebViewActivity.class);
										intent.putExtra("action",
												"UserBindShare");
										UserForVideoActivity.this
												.startActivity(intent);
									}
								}
							}
						});
				user_createfriends_button
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								UserService userService = UserService
										.getInstance();
								// The follow button acts on a stored entry for this type. With
								// one, it calls createFriendship with the stored credentials and
								// shows a toast at once, without checking any result. Without one,
								// type 1 opens the registration dialog and other types ask the
								// user to bind first.
								ShareObject aShareObject = userService
										.getShareObject(so.getSharetype());
								if (aShareObject != null) {
									// Runs on the calling thread, unlike bind and unbind, which go
									// through Asynchronous.
									userService.createFriendship(aShareObject
											.getShareusername(), aShareObject
											.getSharepassword(),
											aShareObject.getSharetype(), context);
									Toast.makeText(context, "您关注了快手"+aShareObject.getSharename(),
											Toast.LENGTH_SHORT).show();
								} else {
									if (so.getSharetype() == 1) {
										showDialog(DIALOG_SHARE_REG);
									} else {
										Toast.makeText(context, "请先绑定腾讯微博",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
				// Initial labels come from the current binding: bound rows offer unbinding and
				// following, and unbound rows offer binding and registering.
				String shareName = userService.getShareName(sharetype);
				if (userService.isHasThisShare(sharetype, context)) {
					user_bind_button.setText("取消"+shareName+"绑定");
					user_createfriends_button.setText("关注快手"+shareName);
				} else{
					user_bind_button.setText("我要绑定"+shareName);
					user_createfriends_button.setText("注册"+shareName+"用户");
				}
			}
			
			return v;
		}
	}
}
