/*
 * Lets a signed-in user send a video asset to one of their remote machines, and pick which machine
 * gets it and how. A button click checks the login, fetches the user's machine list in the
 * background, and then opens a dialog. The dialog's toggle, machine spinner and push-type spinner
 * write their choices to one shared preference file. push() reads those saved choices back, fills
 * in a URL template and sends the request. It then shows a toast that depends on the integer
 * reply. checkUserLogin() must run first, because it sets the user names that both paths
 * substitute into their templates.
 */
package com.allavel.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.allavel.CloudShare.DataInterfaceService;
import com.allavel.CloudShare.MachineInfo;
import com.allavel.CloudShare.PushContent;
import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SiteUrls;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;

import java.util.List;
import java.util.Map;

/**
 * Base activity that resolves its asset from intent extras and sets up the remote-control panel
 * and pushing.
 */
public class BaseAssetActivity extends Activity {
	/**
	 * Holds the activity itself, so inner listeners and dialogs can use it as their Context.
	 */
	private Context _context = null;
	/**
	 * Resolved in onCreate from the "assetKey" and "assetType" extras; push() takes its asset as a
	 * parameter instead.
	 */
	private VideoAsset asset = null;

	/** 当前登陆的用户名 */
	private String currUsername = null;

	/** 被推送的用户，默认就是当前用户 */
	private String toUsername = null;

	/** 登陆后，此机器上登陆的用户名下拥有的机顶盒列表  */
	private List<MachineInfo> machineInfoList = null;

	/**
	 * Tag for the Log.v call that prints each built push URL.
	 */
	private String TAG = "BaseAssetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any listener runs, since checkUserLogin and the dialogs all read
		// _context.
		this._context = this;

		// 首先获得声明的asset
		asset = VideoAssetMap.instance().getAsset(
				getIntent().getStringExtra("assetKey"),
				getIntent().getStringExtra("assetType"),
				getApplication());

		// The button is looked up without a null guarantee, so the panel is only wired when the
		// current content view contains it.
		Button remoteControlPanel_btn = (Button) findViewById(R.id.remoteControlPanel_btn);
		if (remoteControlPanel_btn != null) {
			remoteControlPanel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// checkUserLogin also fills toUsername, which the loading message and
					// machine-list URL below depend on.
					if (!checkUserLogin()) {
						alertDialog4nologin();
					} else {
						//获取远程客户机列表
						Asynchronous asynchronous = new Asynchronous(_context);
						asynchronous.setLoadingMsg(StringUtil
								.replace(
										getString(R.string.wait4machinelist_label),
										"{username}", toUsername));
						asynchronous.asyncProcess(new AsyncProcess() {
							@Override
							public int process(Context _context,
									Map<String, Object> inputparameter)
									throws Exception {
								// Runs off the callback path; the list is handed over through
								// setCallbackParameter rather than a field.
								String machineList_url = StringUtil
										.replace(
												getString(R.string.machineList_url),
												"{username}", toUsername);
								List<MachineInfo> machineInfoList = DataInterfaceService
										.getMachineInfoList(machineList_url);
								// The callback reads this value back under the same
								// "machineInfoList" key.
								setCallbackParameter("machineInfoList",machineInfoList);
								return 0;
							}
						});

						asynchronous.asyncCallback(new AsyncCallback() {
							@Override
							public void callback(Context _context,
									Map<String, Object> outputparameter, Message m) {
								// Stored in the field so the machine spinner's listener can map a
								// later selection back to its MachineInfo.
								machineInfoList = (List<MachineInfo>) outputparameter
										.get("machineInfoList");
								// A null or empty list shows the same error toast as a failed
								// fetch, so no dialog is opened.
								if (machineInfoList != null
										&& machineInfoList.size() > 0) {
									// 获得上一次用户选择的机型
									String localMachineString = PreferenceSetting.getSharedPreferences(
													getApplication(),
													getString(R.string.remote_control_panel_setting_prefername),
													getString(R.string.remote_control_panel_setting_key_machine));
									MachineInfo localMachineInfo = null;
									// With no saved machine (null or blank), localMachineInfo
									// stays null and the spinner starts at the first entry.
									if (localMachineString != null
											&& localMachineString.trim()
													.length() > 0) {
										localMachineInfo = DataInterfaceService
												.convertJson2MachineInfo(localMachineString);
									}

									// Index of the saved machine in the fresh list, matched by MAC
									// address; it defaults to 0 when nothing matches.
									int localSelection = 0;
									String[] items = new String[machineInfoList
											.size()];
									// Labels are model numbers. If several entries share the saved
									// MAC, the last match wins; with three machines and the saved
									// MAC on the third, localSelection becomes 2.
									for (int i = 0; i < machineInfoList.size(); i++) {
										items[i] = machineInfoList.get(i)
												.getModelnum();
										if (localMachineInfo != null
												&& machineInfoList
														.get(i)
														.getMac()
														.equals(localMachineInfo
																.getMac())) {
											localSelection = i;
										}
									}

									// The panel view is inflated without a parent, because
									// AlertDialog.setView attaches it.
									LayoutInflater factory = LayoutInflater
											.from(_context);
									View remote_control_panel_view = factory
											.inflate(
													R.layout.remote_control_panel,
													null);

									ToggleButton remoteControlSwitch_tb = (ToggleButton) remote_control_panel_view
											.findViewById(R.id.remoteControlSwitch_tb);
									// The switch state is read from the preferences with false as
									// the default, and each toggle is written straight back.
									remoteControlSwitch_tb
											.setChecked(PreferenceSetting.getSharedPreferences(
													getApplication(),
													getString(R.string.remote_control_panel_setting_prefername),
													getString(R.string.remote_control_panel_setting_key_switch),
													false));
									remoteControlSwitch_tb
											.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
												@Override
												public void onCheckedChanged(
														CompoundButton compoundButton,
														boolean b) {
													PreferenceSetting
															.setSharedPreferences(
																	getApplication(),
																	getString(R.string.remote_control_panel_setting_prefername),
																	getString(R.string.remote_control_panel_setting_key_switch),
																	b);
												}
											});
									// The adapter positions line up with machineInfoList indices,
									// because items was filled in the same order.
									Spinner machineSelect_spn = (Spinner) remote_control_panel_view
											.findViewById(R.id.machineSelect_spn);
									ArrayAdapter<CharSequence> mAdapter = new ArrayAdapter<CharSequence>(
											_context,
											android.R.layout.simple_spinner_item,
											items);
									mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									machineSelect_spn.setAdapter(mAdapter);
									// The selection is set before the listener is attached; the
									// listener then saves whichever entry ends up selected.
									machineSelect_spn
											.setSelection(localSelection);
									machineSelect_spn
											.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
												@Override
												public void onItemSelected(
														AdapterView<?> adapterView,
														View view,
														int i,
														long l) {
													Spinner spinner = (Spinner) adapterView;
													// For an ArrayAdapter the item id equals the
													// position, so this indexes machineInfoList
													// directly. The chosen machine is saved as JSON for
													// push() to read.
													MachineInfo machineInfo = machineInfoList
															.get((int) spinner
																	.getSelectedItemId());
													// 保存当前设置
													String jsonString = DataInterfaceService
															.convertMachineInfo2Json(machineInfo);
													PreferenceSetting
															.setSharedPreferences(
																	getApplication(),
																	getString(R.string.remote_control_panel_setting_prefername),
																	getString(R.string.remote_control_panel_setting_key_machine),
																	jsonString);
												}

												@Override
												public void onNothingSelected(
														AdapterView<?> adapterView) {
												}
											});

									// The push-type entries come from a string array, not from the
									// server.
									Spinner pushtype_spn = (Spinner) remote_control_panel_view
											.findViewById(R.id.pushtype_spn);
									mAdapter = ArrayAdapter
											.createFromResource(
			    								_context,
					                            R.array.remote_control_panel_pushtype,
					                            android.R.layout.simple_spinner_item);
									mAdapter.setDropDownViewResource(
											android.R.layout.simple_spinner_dropdown_item);
									pushtype_spn.setAdapter(mAdapter);
									// The stored codes are 2 and 1, with 2 as the default. Code 2
									// maps to spinner position 0 and code 1 to position 1; any
									// other stored value leaves the spinner's own default
									// selection.
									int localPushtype = PreferenceSetting
											.getSharedPreferences(
													getApplication(),
													getString(R.string.remote_control_panel_setting_prefername),
													getString(R.string.remote_control_panel_setting_key_pushtype),
													2);
									if (localPushtype == 2) {
										pushtype_spn.setSelection(0);
									} else if (localPushtype == 1) {
										pushtype_spn.setSelection(1);
									}
									pushtype_spn
											.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
												@Override
												public void onItemSelected(
														AdapterView<?> adapterView,
														View view, int i, long l) {
													Spinner spinner = (Spinner) adapterView;
													// The code is chosen by comparing the entry's text,
													// so the mapping depends on the array's wording
													// rather than its position.
													String pushtypeName = getResources()
															.getStringArray(
																	R.array.remote_control_panel_pushtype)[(int) spinner
															.getSelectedItemId()];
													// An entry that matches neither label is saved as 2,
													// the same code as "收看".
													int pushtype = 2;
													if ("收看".equals(pushtypeName)) {
														pushtype = 2;
													} else if ("下载".equals(pushtypeName)) {
														pushtype = 1;
													}
													// 保存当前设置
													PreferenceSetting
															.setSharedPreferences(
																	getApplication(),
																	getString(R.string.remote_control_panel_setting_prefername),
																	getString(R.string.remote_control_panel_setting_key_pushtype),
																	pushtype);
												}

												@Override
												public void onNothingSelected(
														AdapterView<?> adapterView) {
												}
											});

									// The positive button has an empty handler; the dialog is
									// dismissed by the button itself, and every setting has
									// already been saved by the listeners.
									AlertDialog dlg = new AlertDialog.Builder(
											_context)
											.setIcon(R.drawable.ksicon)
											.setTitle(
													R.string.remote_control_panel_title)
											.setView(remote_control_panel_view)
											.setPositiveButton(
													R.string.remote_control_panel_setting_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
														}
													}).create();
									dlg.show();
								} else {
									// Reached when the fetch succeeded but returned no machines.
									Toast.makeText(
											_context,
											getString(R.string.machinelist_error_label),
											Toast.LENGTH_LONG).show();
								}
							}
						});

						asynchronous
								.asyncExceptionHandle(new AsyncExceptionHandle() {
									@Override
									public void handle(Context _context,
											Exception e, Message m) {
										// Failure path for the background fetch; it shows the same
										// message as an empty list.
										Toast.makeText(
												_context,
												getString(R.string.machinelist_error_label),
												Toast.LENGTH_LONG).show();
									}
								});
						// All three handlers are registered before start(), so each one is in
						// place when the task runs.
						asynchronous.start();
					}
				}
			});
		}
	}

	/**
	 * Returns whether a usable user name exists, and as a side effect sets currUsername and
	 * toUsername.
	 */
	private boolean checkUserLogin() {
		UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
		userAccountHelper.init(_context);
		UserInfo userInfo = userAccountHelper.getAccount(_context);

		SharedPreferences settings = _context.getSharedPreferences(
				"KuaiShouUserService", Context.MODE_PRIVATE);
		// Without an account object, it falls back to the "username" entry in the
		// "KuaiShouUserService" preferences, defaulting to an empty string.
		if (userInfo == null) {
			currUsername = settings.getString("username", "");
		} else {
			currUsername = userInfo.getUsername();
		}
		// The push target is always the current user here, so push URLs send from and to the same
		// name.
		toUsername = currUsername;

		// An empty, all-whitespace or literal "null" name counts as not signed in.
		return currUsername != null && currUsername.trim().length() != 0
				&& !"null".equals(currUsername);
	}

	/**
	 * Offers to sign in or to cancel; cancelling closes this activity instead of just the dialog.
	 */
	private void alertDialog4nologin() {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.del)
				.setTitle(getString(R.string.str_please_login))
				.setPositiveButton(R.string.str_login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UserService userService = UserService
										.getInstance();
								userService.login(_context);
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								BaseAssetActivity.this.finish();
							}
						}).create();
		dlg.show();
	}

	/**
	 * The asset parameter shadows the field, so the video name comes from the caller's asset
	 * rather than the one from onCreate.
	 */
	public void push(VideoAsset asset, final SiteUrls.SiteUrl siteUrl) {
		if (!checkUserLogin()) {
			alertDialog4nologin();
		} else {
			final PushContent pushContent = new PushContent();
			// The display name is resolved with the Application context.
			pushContent.setVideoName(asset.getDisplayName((Application)_context.getApplicationContext()));
			pushContent.setPlayUrl(siteUrl.url);
			pushContent.setVideoType(siteUrl.urlType);
			// The push type comes from the same preference the panel's push-type spinner writes,
			// with 2 as the default.
			pushContent
					.setType(PreferenceSetting
							.getSharedPreferences(
									getApplication(),
									getString(R.string.remote_control_panel_setting_prefername),
									getString(R.string.remote_control_panel_setting_key_pushtype),
									2));

			// 获取当前用户的远程客户机
			String localMachineString = PreferenceSetting
					.getSharedPreferences(
							getApplication(),
							getString(R.string.remote_control_panel_setting_prefername),
							getString(R.string.remote_control_panel_setting_key_machine));
			// The target machine is whatever the panel last saved; when machineInfo is null, the
			// model number and MAC placeholders below are filled with empty strings.
			final MachineInfo machineInfo = DataInterfaceService
					.convertJson2MachineInfo(localMachineString);

			Asynchronous asynchronous = new Asynchronous(_context);
			String loadInfo = getString(R.string.wait4push_label);
			loadInfo = StringUtil.replace(loadInfo,
					"{username}", toUsername);
			// The loading text fills the {username}, {modelnum} and {videoname} placeholders in
			// turn.
			if (machineInfo != null) {
				loadInfo = StringUtil.replace(loadInfo,
						"{modelnum}", machineInfo.getModelnum());
			} else {
				loadInfo = StringUtil.replace(loadInfo,
						"{modelnum}", "");
			}
			loadInfo = StringUtil.replace(loadInfo,
					"{videoname}", pushContent.getVideoName());
			asynchronous.setLoadingMsg(loadInfo);
			// Builds the push URL by replacing each placeholder in the push_url template one at a
			// time.
			asynchronous.asyncProcess(new AsyncProcess() {
				@Override
				public int process(Context _context,
						Map<String, Object> inputparameter) throws Exception {
					String push_url = getString(R.string.push_url);
					push_url = StringUtil.replace(push_url,
							"{fromusername}", currUsername);
					push_url = StringUtil.replace(push_url, "{username}",
							toUsername);
					// Only the play URL and the video name are URL-encoded; the user names,
					// numbers and MAC are inserted as they are.
					push_url = StringUtil.replace(push_url, "{playurl}",
							StringUtil.urlEncode(pushContent.getPlayUrl()));
					push_url = StringUtil.replace(push_url, "{videoname}",
							StringUtil.urlEncode(pushContent.getVideoName()));
					push_url = StringUtil.replace(push_url, "{videotype}",
							String.valueOf(pushContent.getVideoType()));
					push_url = StringUtil.replace(push_url, "{type}",
							String.valueOf(pushContent.getType()));
					if (machineInfo != null) {
						push_url = StringUtil.replace(push_url, "{mac}",
								machineInfo.getMac());
					} else {
						push_url = StringUtil.replace(push_url,
								"{mac}", "");
					}
					Log.v(TAG, "push_url = " + push_url);
					// The server reply is trimmed and parsed as an integer; a non-numeric body
					// makes Integer.valueOf throw NumberFormatException inside process.
					setCallbackParameter(
							"result",
							Integer.valueOf(
									StringUtil.getStringFromURL(push_url)
											.trim()).intValue());
					return 0;
				}
			});

			asynchronous.asyncCallback(new AsyncCallback() {
				@Override
				public void callback(Context _context,
						Map<String, Object> outputparameter, Message m) {
					// The value is unboxed from the "result" parameter set in process.
					int result = (Integer) outputparameter.get("result");
					// 0 means success and names the model, 1 means failure, and 2 means a repeated
					// push; any other code shows no toast.
					switch (result) {
					case 0:
						Toast.makeText(
								_context,
								StringUtil.replace(
										getString(R.string.push_succ_label),
										"{modelnum}",
										machineInfo != null ? machineInfo.getModelnum() : ""),
								Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(_context,
								getString(R.string.push_error_label),
								Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(_context,
								getString(R.string.push_repeat_label),
								Toast.LENGTH_LONG).show();
						break;
					}
				}
			});

			// Exceptions from the push task show the same message as result code 1.
			asynchronous
					.asyncExceptionHandle(new AsyncExceptionHandle() {
						@Override
						public void handle(Context _context, Exception e,
								Message m) {
							Toast.makeText(_context,
									getString(R.string.push_error_label),
									Toast.LENGTH_LONG).show();
						}
					});
			// Starts the push once the message, task, callback and error handler are all set.
			asynchronous.start();
		}
	}
}
