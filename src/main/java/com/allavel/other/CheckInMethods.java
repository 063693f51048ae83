/*
 * Helper for the check-in feature, reached through the shared static instance: it turns numeric
 * check-in statuses into toasts or a login dialog, builds paging and query URLs, reads the
 * "signList" array from a URL, and posts a check-in. It also composes share text and sends it
 * through the first matching ShareObject, checks whether share type 1 or 2 is bound, and matches a
 * locally stored check-in record against a user and video. The instance holds only constants;
 * binding state is read from UserService.getShareList on each call. checkBindShare starts
 * isBindWeibo, whose callback may uncheck and disable a checkbox after checkBindShare has already
 * returned.
 */
package com.allavel.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.ConvertUtil;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.ShareContent;
import com.allavel.user.ShareFactory;
import com.allavel.user.ShareObject;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能：签到方法类
 *
 */
public class CheckInMethods {
	
	private final String TAG						= "CheckInMethods";
	// 单例模式
	public static CheckInMethods Instance 			= new CheckInMethods();
	
	// 播放页Url前缀
	private final String playPagePrefixUrl = "http://w.videosite.example/";
	
	/**
	 * Statuses read by getCheckInToast and returned by sendShareWeibo; checkBinding returns its
	 * own 0–4 codes instead of these.
	 */
	private final int CHECKIN_STATUS_SUCC 						= 0;//签到成功
	private final int CHECKIN_STATUS_FAIL 						= 1;//签到失败
	private final int CHECKIN_STATUS_UNKNOWNUSERNAME 			= 3;//未知类型
	private final int CHECKIN_STATUS_NOLOGIN		 			= 4;//用户没有登录
	
	private final int CHECKIN_SINAWEIBO_NOBINDING				= 5;//签到时新浪微博未绑定
	private final int CHECKIN_QQWEIBO_NOBINDING					= 6;//签到时QQ微博未绑定
	
	private final int CHECKIN_QQSENDWEIBO_FALL					= 7;//签到成功，分享QQ微博失败
	private final int CHECKIN_SINASENDWEIBO_FALL					= 8;//签到成功，分享新浪微博失败
	
	
	public static CheckInMethods getInstance() {
		return Instance;
	}
	
	/**
	 * 弹出Toast的方法
	 * 
	 * 签到成功时："签到成功"
	 * 签到失败时："签到失败"
	 * 用户第三方微博未绑定时："签到失败,请先绑定新浪微博..."
	 * 用户未登录时：弹出对话框"您尚未登录,请先登录..."
	 * 未知类型："未知类型"
	 *
	 */
	public void getCheckInToast(int Checkin_status,Context _context){
		try {
			// A status matching none of the branches, such as 2, shows nothing; the outer catch
			// discards any toast failure.
			if(Checkin_status==CHECKIN_STATUS_SUCC) {
				Toast.makeText(_context, "签到成功", Toast.LENGTH_SHORT).show();
			} else if(Checkin_status==CHECKIN_STATUS_FAIL) {
				Toast.makeText(_context, "签到失败", Toast.LENGTH_SHORT).show();
			} else if(Checkin_status==CHECKIN_SINASENDWEIBO_FALL) {
				Toast.makeText(_context, "签到成功,但未同步到新浪微博", Toast.LENGTH_SHORT).show();
			} else if(Checkin_status==CHECKIN_STATUS_UNKNOWNUSERNAME) {
				Toast.makeText(_context, "未知类型", Toast.LENGTH_SHORT).show();
			} else if(Checkin_status==CHECKIN_STATUS_NOLOGIN) {
				try {
					// ShowAlertDialog returns null when building fails, so show() throws here and
					// the inner catch falls back to the "未知类型" toast.
					ShowAlertDialog(_context).show();
				} catch (Exception e) {
					Toast.makeText(_context, "未知类型", Toast.LENGTH_SHORT).show();
				}
			} else if(Checkin_status==CHECKIN_SINAWEIBO_NOBINDING) {
				Toast.makeText(_context, "签到失败,请先绑定新浪微博...", Toast.LENGTH_SHORT).show();
			} else if(Checkin_status==CHECKIN_QQWEIBO_NOBINDING) {
				Toast.makeText(_context, "签到失败,请先绑定腾讯微博...", Toast.LENGTH_SHORT).show();
			} else if(Checkin_status==CHECKIN_QQSENDWEIBO_FALL) {
				Toast.makeText(_context, "签到成功,但未同步到腾讯微博", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 构建对话框
	 */
	public AlertDialog ShowAlertDialog(final Context _context){
		// Stays null if the builder throws, so callers that call show() directly get a
		// NullPointerException.
		AlertDialog showDialog = null; 
		try {
			showDialog = new AlertDialog.Builder(_context)
							.setMessage("您尚未登录,请先登录...")
							.setNegativeButton("返回", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							})
							.setPositiveButton("登录", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Intent intent = new Intent();
									// Opens the login screen with the same context that was used
									// to build the dialog.
									intent.setClass(_context, UserLoginActivity.class);
									_context.startActivity(intent);
								}
							})
							.create();
		} catch (Exception e) {
			
		}
		
		return showDialog;
	}
	
	/**
	 * 替换URL中start=之后的部分，用来获取下一次查询更多URL
	 * @param parseurl
	 */
	public String ResultParseurl(String parseurl,int currentCount){
		String replaceurl = "";
		try { 
			// Takes everything from "start=" to the end, so any later parameters are dropped too:
			// "list?x=1&start=20&rows=10" with currentCount 30 gives "list?x=1&start=30". Without
			// "start=", indexOf returns -1, substring throws, and the method returns "".
			String recurl = parseurl.substring(parseurl.indexOf("start="), parseurl.length());
			replaceurl = parseurl.replace(recurl, "start="+currentCount);
		} catch (Exception e) { 
	        Log.v(TAG, "findbasesql fail ["+parseurl+"]");
	    }
		return replaceurl;
 	 }
	
	/**
	 * 根据Url，返回JSONArray数组
	 * @param url
	 */
	public JSONArray getJsonArray(String url) {
		// Stays null on any failure, whether fetching, parsing or a missing "signList" key, so
		// callers must null-check the result.
		JSONArray json_Array = null;
		JSONObject mJsonObject = null;
		try {
			String jsonText = StringUtil.getStringFromURL(url);
			mJsonObject = new JSONObject(jsonText);
			json_Array = mJsonObject.getJSONArray("signList");
		} catch (Exception e) { }
		return json_Array;
	}
		
	/**
	 * 获取签到名称
	 */
	public String findAssetName(VideoAsset asset,VideoAsset video,Application _mApplication){
		String assetname = "";
		try {
			// A blank name takes the name from the base asset, unless the type is "10". The base
			// key is the part before the first "_" plus "_0", so "123_5" becomes "123_0".
			if("".equals(asset.getAssetName().trim()) && !"10".equals(asset.getAssetType())) {
				String vassetkey = asset.getAssetKey().split("_")[0]+"_0";
				VideoAsset _videoAsset = VideoAssetMap.instance().getAsset(vassetkey, asset.getAssetType(), _mApplication);
				// Type 12 adds the show time with "期", type 15 adds the index with "讲", and every
				// other type adds it with "集".
				if("12".equals(asset.getAssetType().trim())) {//12为栏目
					assetname = _videoAsset.getAssetName().trim() + " 第" + asset.getShowTime() + "期";
				} else if("15".equals(asset.getAssetType().trim())){//15为讲座
					assetname = _videoAsset.getAssetName().trim() + " 第" + asset.getAssetIdX() + "讲";
				} else {
					assetname = _videoAsset.getAssetName().trim() + " 第" + asset.getAssetIdX() + "集";
				}
			} else {
				assetname = asset.getAssetName().trim();
			}
		} catch (Exception e) { 
			// Any exception, such as a null name or a failed base lookup, leaves the result "".
			Log.v(TAG, "findAssetname is null");
		}
		return assetname.trim();
	}
	
	/**
	 * 分享至第三方微博操作的方法
	 * 
	 * 0 签到分享成功
	 * 1 分享出现异常
	 * 7 签到成功，分享腾讯微博失败
	 * 8 签到成功，分享新浪微博失败
	 *
	 */
	public int sendShareWeibo(VideoAsset video,int sharetype,String appName,CheckIn checkin){
		UserService us = UserService.getInstance();
		List<ShareObject> list = us.getShareList();
		ShareFactory shareFactory = ShareFactory.getInstance();
		// Stays 1 only if building the text or sending throws; otherwise the method returns 0, 7
		// or 8.
		int shareStatus = 1;
		String playurl = "";
		try {
			playurl = playPagePrefixUrl+","+video.getAssetType()+","+video.getAssetId()+(video.getItemId() == 0 ? "" : "_" + video.getItemId())+".html";
			 StringBuffer buffer=new StringBuffer();
			 buffer.append("我在");
			 buffer.append(appName);
			// A check-in with non-blank comments produces "短评了" text that quotes the comment; a
			// null checkin or blank comments produce "签到了" text.
			if(checkin != null && checkin.getText_comments().trim().length() > 0) {
				buffer.append("短评了");
				buffer.append("<"+video.getAssetName()+"> ");
				buffer.append("[ "+checkin.getText_comments()+" ]");
			} else {
				buffer.append("签到了");
				buffer.append("<"+video.getAssetName()+"> ");
			}
			buffer.append(playurl);
			buffer.append("\n( 分享自 "+appName+" http://www.shareapp.example )");
			ShareContent sc = new ShareContent(buffer.toString(),video.getImageUrl());	
			
			// A null or empty share list sends nothing, and the method still reports success.
			if(list!=null && list.size()>0){
				// 只向第一个匹配类型的分享对象发送
				for (ShareObject so : list)
				{
					Log.v(TAG,"##########################");
					// Only the first ShareObject whose type equals sharetype is sent to. A null or
					// blank reply returns 8 for type 1 and 7 for any other type.
					if(so.getSharetype()==sharetype){
						String res = shareFactory.send(sc, so);
						if(res==null||res.trim().length()==0) {
							return sharetype == 1 ? CHECKIN_SINASENDWEIBO_FALL : CHECKIN_QQSENDWEIBO_FALL;
						}
						break;
					}
				}
			}
			// Also reached when no share object matches sharetype.
			shareStatus = CHECKIN_STATUS_SUCC;
		} catch (Exception e){ }
		return shareStatus;
	}
	
	/**
	 * 检查第三方微博是否绑定
	 */
	public void isBindWeibo(final Activity activity,final int shareType) {
		Asynchronous asynchronous = new Asynchronous(activity);
		// The process step only fetches the share list and hands it to the callback under the key
		// "result".
		asynchronous.asyncProcess(new AsyncProcess() {
			
			@Override
			public int process(Context context,
					Map<String, Object> inputparameter) throws Exception {
				UserService us = UserService.getInstance();
				List<ShareObject> list = us.getShareList();
				
				setCallbackParameter("result", list);
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback(){
			public void callback(Context context,Map <String,Object> outputparameter,Message m){
				@SuppressWarnings("unchecked")
				ArrayList<ShareObject> result = (ArrayList<ShareObject>)outputparameter.get("result");
				boolean isSinaShare = false;
				boolean isQQShare = false;
				if(result==null)
					return;
				for(int i=0;i<result.size();i++){
					ShareObject so = result.get(i);
					if(so.getSharetype() == shareType && shareType==1){
						isSinaShare = true;
					}
					else if(so.getSharetype() == shareType && shareType==2){
						isQQShare = true;
					}
				}
				// When the requested type is missing from the list, the user sees a toast, and
				// that type's checkbox (1 maps to checkin_sinaweibo_cbox, 2 to
				// checkin_qqweibo_cbox) is unchecked and disabled so the share cannot be chosen.
				if(!isSinaShare && shareType==1) {
					Toast.makeText(activity, "请先绑定新浪微博", Toast.LENGTH_SHORT).show();
					CheckBox sinaWeiboCheckbox = (CheckBox)activity.findViewById(R.id.checkin_sinaweibo_cbox);
					sinaWeiboCheckbox.setChecked(false);
					sinaWeiboCheckbox.setEnabled(false);
					return;
				}
				if(!isQQShare && shareType==2) {
					Toast.makeText(activity, "请先绑定腾讯微博", Toast.LENGTH_SHORT).show();
					CheckBox qqWeiboCheckbox = (CheckBox)activity.findViewById(R.id.checkin_qqweibo_cbox);
					qqWeiboCheckbox.setChecked(false);
					qqWeiboCheckbox.setEnabled(false);
				}
		}});
		// The handler is empty, so a failure in the process step leaves both checkboxes as they
		// were.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			@Override
			public void handle(Context context, Exception e, Message msg) {
			}});
		 // Runs after the process, callback and exception handlers have all been registered.
		 asynchronous.start();
	}
	
	
	/**
	 * 检查第三方微博绑定的方法
	 * 
	 * 0、已绑定
	 * 1、签到时 新浪微博未绑定
	 * 2、签到时 QQ微博未绑定
	 * 3、没有分享列表
	 * 4、检查时出现异常
	 */
	public int checkBinding(int shareType) {
		UserService us = UserService.getInstance();
		List<ShareObject> result = us.getShareList();
		// A null share list returns 3 before any other check.
		if(result==null)
			return 3;
		// Remains 4 only if reading the list throws inside the loop.
		int checkStatus = 4;//查询第三方绑定微博不成功的情况下，为默认的登陆状态
		try{
			boolean isSinaShare = false;
			boolean isQQShare = false;
			for(int i=0;i<result.size();i++){
				ShareObject so = result.get(i);
				if(so.getSharetype() == shareType && shareType==1){
					isSinaShare = true;
				}
				else if(so.getSharetype() == shareType && shareType==2){
					isQQShare = true;
				}
			}
			// For example, shareType 2 with a list holding only type 1 gives 2. A shareType other
			// than 1 or 2 always gives 0.
			if(!isSinaShare && shareType==1) {
				checkStatus = 1;
			} else if(!isQQShare && shareType==2) {
				checkStatus = 2;
			} else {
				checkStatus = 0;
			}
		} catch (Exception e){ }
		return checkStatus;
	}
	
	/**
	 * 验证本地保存的签到记录是否属于该用户和视频
	 */
	public boolean isAssetSharedPreferences(Application _mApplication,String vassetkey,VideoAsset videoAsset,String uiUsername) {
		boolean isAssetData = false;
		try {
			// The record is a preferences file named by the asset key, opened with mode 0
			// (private).
			SharedPreferences sharedPreferences = _mApplication.getSharedPreferences(vassetkey, 0);
			String username = sharedPreferences.getString("username", "");
			String assetid = sharedPreferences.getString("assetid", "");
			String itemid = sharedPreferences.getString("itemid", "");
			// All three stored values must be non-blank. They must match the trimmed username and
			// the asset's ids as decimal strings, for example "123" and "0". Any exception, such
			// as a null uiUsername, yields false.
			if(!"".equals(username.trim()) && !"".equals(assetid.trim()) && !"".equals(itemid.trim())) {
				if (username.trim().equals(uiUsername.trim())&& assetid.trim().equals(videoAsset.getAssetId()+"")&& itemid.trim().equals(videoAsset.getItemId()+"")) {
				isAssetData = true;
			}
			}
		} catch (Exception e) { }
		return isAssetData;
	}
	
	/**
	 * 获取JSONObject对象String的值
	 */
	public String getJsonStr(JSONObject jsonObject,String getStrName) {
		String jsonStr = "";
		// A null object, or a missing key (JSONException), returns "".
		if(jsonObject != null) {
			try {
				jsonStr = jsonObject.getString(getStrName);
			} catch (JSONException e) {
				return jsonStr;
			} catch (Exception e) {
				Log.v(TAG, "getJsonStr Exception");
			}
		}
		return jsonStr;
	}
	
	/**
	 * 签到第三方绑定检查的方法
	 */
	public int[] checkBindShare(final Activity activity,CheckBox sinaShareCb,CheckBox qqShareCb,String username) {
		// Index 0 becomes 1 if the type-1 box was checked on entry, and index 1 becomes 2 if the
		// type-2 box was; otherwise each stays 0. These values are set even when a blank username
		// causes the box to be unchecked.
		int[] checkboxStatusArray = new int[2];
		CheckInMethods cm = CheckInMethods.getInstance();
		try { 
			if(sinaShareCb.isChecked()){
				if(username!=null && !"".equals(username.trim())){
					// The binding check runs asynchronously, so any unchecking it does happens
					// after this method returns and is not reflected in the array.
					cm.isBindWeibo(activity, 1);
				}else{
					sinaShareCb.setChecked(false);
					sinaShareCb.setEnabled(false);
					// If the dialog is null, show() throws and the outer catch skips the remaining
					// steps, including the type-2 handling.
					cm.ShowAlertDialog(activity).show();
				}
				checkboxStatusArray[0] = 1;
			} 
			if(qqShareCb.isChecked()){
				if(username!=null && !"".equals(username.trim())){
					cm.isBindWeibo(activity, 2);
				}else{
					qqShareCb.setChecked(false);
					qqShareCb.setEnabled(false);
					cm.ShowAlertDialog(activity).show();
				}
				checkboxStatusArray[1] = 2;
			} 
		} catch (Exception e) { 
			Log.v(TAG, "CheckinBinging Exception");
		}
		return checkboxStatusArray;
	}
	
	/**
	 * 根据URL地址，和传入的值类型来进行返回
	 * @param url(签到URL)，parms(传入值类型的字典)
	 */
	public int getFromUrltoPost(String url,Map<String, Object> parms){
		// The default CHECKIN_STATUS_UNKNOWNUSERNAME survives only a NumberFormatException; any
		// other exception from the post or the conversion reaches the caller.
		int Checkin_status = CHECKIN_STATUS_UNKNOWNUSERNAME;
		try {
			String message = StringUtil.getStringURLtoPost(url,parms);
			Checkin_status = ConvertUtil.NVL(message, 2);
		} catch (NumberFormatException e) { }
		return Checkin_status;
	}

	//根据视频id查询视频更多信息
	public String QueryUrl(String queryUrl, VideoAsset videoAsset, int start, int rows){
		try{
			// Returns "" for a null asset, a non-positive asset id, a negative start or fewer than
			// one row.
			if (videoAsset == null || videoAsset.getAssetId() <= 0 || start < 0 || rows< 1)
				return "";
			// Fills the {assetid}, {rows}, {itemid} and {start} placeholders; assetid 123, rows
			// 10, itemid 0 and start 20 turn "q?a={assetid}&s={start}" into "q?a=123&s=20".
			String reUrl = StringUtil.replace(queryUrl, "{assetid}", String.valueOf(videoAsset.getAssetId()));
			reUrl = StringUtil.replace(reUrl, "{rows}", String.valueOf(rows));
			reUrl = StringUtil.replace(reUrl, "{itemid}", String.valueOf(videoAsset.getItemId()));
			reUrl = StringUtil.replace(reUrl, "{start}", String.valueOf(start));
	        Log.v(TAG, "queryurl = " + reUrl);
			return reUrl;			
		}catch(Exception e){
			return "";
		}
		
	}
	
}
