package com.allavel.user.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageService {
	public static final String INBOX_MESSAGE_COUNT = "INBOX_MESSAGE_COUNT";
	public static final String USER_MESSAGE_SHAREDPREFERENCES = "USER_MESSAGE_SHAREDPREFERENCES";
	public static final String BROADCAST_MESSAGE_IDS = "BROADCAST_MESSAGE_IDS";
	public static final String LAST_BROADCAST_MESSAGE_ID = "LAST_BROADCAST_MESSAGE_ID";

	private String TAG = "UserMessageService";
	private long lastPollTimeStamp;
	private long interval = 1*60*1000; //每1分钟
	private static UserMessageService ourInstance = new UserMessageService();
	private static MultiThreadedHttpConnectionManager mgr = new MultiThreadedHttpConnectionManager();
	
	public static UserMessageService getInstance() {
		return ourInstance;
	}

	private UserMessageService() {
	}	
	public void poll(final Context context){
		UserService userService = UserService.getInstance();
        final String username = userService.getUsername();
        if(username == null || username.trim().length() == 0)return ;
        long nowTimeStamp = System.currentTimeMillis();
        if (nowTimeStamp - lastPollTimeStamp < interval) return;
        lastPollTimeStamp = System.currentTimeMillis();
        Thread thread = new Thread(){
			public void run() {
				try {
					doPoll(context, username);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
        };
        thread.start();
	}
	public void showNotification(Context context,int count){
		try{
    		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    		//先删除
    		nm.cancel(9999999);
    		//显示一个通知
    		int taskdone = context.getResources().getIdentifier(context.getPackageName() + ":drawable/taskdone", null, null);
    		Notification nf = new Notification(taskdone, "您有短新消息", System.currentTimeMillis());
    		nf.contentView = new RemoteViews(context.getPackageName(), R.layout.message_notification);
    		nf.icon = taskdone;
    		nf.contentView.setTextViewText(R.id.message_info, "您有新短消息");
    		nf.contentView.setTextViewText(R.id.message_count, "您有" + count +"条新短消息");
    		nf.contentView.setImageViewResource(R.id.message_icon, taskdone);
    		Intent nfIntent = new Intent(context, UserMessageListActivity.class);
    		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nfIntent, 0);
    		
    		nf.contentIntent = contentIntent;
    		nf.flags = Notification.FLAG_INSISTENT ;
    		nf.flags |= Notification.FLAG_AUTO_CANCEL;
    		nm.notify(9999999, nf);
    	}catch(Exception e){
    	}
	}
	public int getInboxCount(Context context){
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);
		String bids = settings.getString(BROADCAST_MESSAGE_IDS, "");
        String inboxcount = settings.getString(INBOX_MESSAGE_COUNT, "0");
		String[] idarr = bids.split(",");
		int i = 0;
		if(idarr.length >0){
			for(String id:idarr){
				if(id == null || id.trim().length() <= 0){
					continue;
				}
				i++;
			}
		}
		return i + Integer.parseInt(inboxcount);
	}
	public void doPoll(Context context,String username){
		try {
			String pollurl = context.getString(R.string.mymessage_poll_url);
			String url = pollurl + "?username="+URLEncoder.encode(username, "GBK");
			String res = requestInvoker(url);
			if(res == null ||res.trim().length()==0)return;
			res = res.trim();
			Log.v(TAG, pollurl +" response=["+res+"]");
			if(res.equals("0")){
				return ;
			}else{
				String ic = null;
				String bc = null;
				
				String[] arrStr = res.split("\\|");
				if (arrStr.length == 1)
					ic = arrStr[0];
				else if (arrStr.length == 2) {
					ic = arrStr[0];
					bc = arrStr[1];
				}
			    int inboxcount = 0;
			    try{
			    inboxcount = Integer.parseInt(ic);
			    }catch(Exception e){}
			    if(bc!=null){
			    	//代表有更新的广播
			    	recordLastBroadcastMessageId(bc, context);
			    	int bcount = 	getCountRecordBroadcastMessageId(context);
			    	inboxcount = inboxcount + bcount;
			    }
			    if(inboxcount > 0){
			    	SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);
				    SharedPreferences.Editor editor = settings.edit();
				    editor.putString(INBOX_MESSAGE_COUNT, inboxcount+"");
				    editor.commit();
					showNotification(context,inboxcount);
			    }
			    Log.v(TAG, "inbox count =" + ic + " broadcastMessageId ="+bc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//记录广播消息id
	private void recordBroadcastMessageId(String broadcastMessageId,Context context){    
	    //从SharedPreferences中读取
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);
		String bids = settings.getString(BROADCAST_MESSAGE_IDS, "");
		String s = buildMessageIds(bids, broadcastMessageId);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString(BROADCAST_MESSAGE_IDS, s); 
	    editor.commit();
	}
	//记录广播消息id
	private void recordLastBroadcastMessageId(String broadcastMessageId,Context context){    
	    //从SharedPreferences中读取
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);
		String obids = settings.getString(LAST_BROADCAST_MESSAGE_ID, "0");
		long nbid = Long.parseLong(broadcastMessageId);
		long obid = Long.parseLong(obids);
		if(nbid > obid){
			SharedPreferences.Editor editor = settings.edit();
		    editor.putString(LAST_BROADCAST_MESSAGE_ID, broadcastMessageId); 
		    editor.commit();
		    recordBroadcastMessageId(broadcastMessageId, context);
		}
	}
	private int getCountRecordBroadcastMessageId(Context context){
		SharedPreferences settings = context.getSharedPreferences(USER_MESSAGE_SHAREDPREFERENCES, 0);
		String bids = settings.getString(BROADCAST_MESSAGE_IDS, "");
		String[] idarr = bids.split(",");
		int i = 0;
		if(idarr.length >0){
			for(String id:idarr){
				if(id == null || id.trim().length() <= 0){
					continue;
				}
				i++;
			}
		}else{
			return i;
		}
		return i;
	}
	private String buildMessageIds(String oldIds,String newIds){
		String s = "";
		String[] idsarr =oldIds.split(",");
		Map<String, String> map = new HashMap<String, String>();
		if(idsarr.length >0){
			for(String id:idsarr){
				if(id == null || id.trim().length() <= 0){
					continue;
				}
				map.put(id, id);
			}
			map.put(newIds, newIds);
		    Set<String> keySet = map.keySet();
		    Iterator<String> iter = keySet.iterator();
		    while(iter.hasNext()){
		    	String id = iter.next();
		    	s = s + id + ",";
		    }
		}else{
			s = newIds +",";
		}
		return s;
	}
	public List<UserMessage> getMessage(String fromuser,int type,Context context){
		List<UserMessage> result = new ArrayList<UserMessage>();
		UserService userService = UserService.getInstance();
        String touser = userService.getUsername();
		try {
			String s = URLEncoder.encode(fromuser,"GBK");
			touser = URLEncoder.encode(touser,"GBK");
			//先读取本地的最高的ID
			UserMessageSqlLiteHelper userMessageSqlLiteHelper = new UserMessageSqlLiteHelper(context);
			String privatesql = "select * from user_message t where t.FROMUSERNAME=?"
			+" and t.TOUSERNAME=? and t.TYPE=0 order by t.id desc"; 
			List<UserMessage> list = userMessageSqlLiteHelper.query(privatesql, new String[]{URLDecoder.decode(s, "GBK"), URLDecoder.decode(touser, "GBK")});
			String lastmessageid = "0";
			if (list != null && list.size() > 0) {
				UserMessage aUserMessage =list.get(0);
				lastmessageid = aUserMessage.getId()+"";
			}
			String data = "{\"action\":\"getdetail\",\"fromuser\":\"" + s + "\"," +
			"\"touser\":\"" + touser + "\"," +
			"\"type\":\"" + 0 + "\"," +
			"\"lastmessageid\":\"" + lastmessageid + "\"}"; 
			Map<String, UserMessage> unreadmap = doGetMessage(data,context,userMessageSqlLiteHelper);
			
			String s1 = URLDecoder.decode(s, "GBK");
			touser = URLDecoder.decode(touser, "GBK");
			List<UserMessage> dbList =null;
			String sql1 = "select * from user_message t where t.FROMUSERNAME in (?) and t.TOUSERNAME ='' and t.TYPE in (1)order by t.id desc";
			dbList =userMessageSqlLiteHelper.query(sql1, new String[]{URLDecoder.decode(s1, "GBK")});
			
			String sql2 = "select * from user_message t where t.FROMUSERNAME in (?,?) and t.TOUSERNAME in (?,?) order by t.id desc";
			dbList.addAll(userMessageSqlLiteHelper.query(sql2, new String[]{URLDecoder.decode(s1, "GBK"), URLDecoder.decode(touser, "GBK"),
					URLDecoder.decode(touser, "GBK"), URLDecoder.decode(s1, "GBK")}));

			for(UserMessage um:dbList){
				if(um.getStatus() != 1){
					if(unreadmap.containsKey(um.getId()+"")){
						um.setStatus(0);
					}else{
						um.setStatus(1);
					}
				}
				result.add(um);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public boolean deleteMessage(Context context,String ids){
		try {
			String data = "{\"action\":\"del\",\"messageids\":\""+ids+"\"}"; 
			Log.v(TAG, "request:"+data);
			data = UserInfoCrypto.encrypt(data);
			String sendurl = context.getString(R.string.mymessage_receive);
			String res = StringUtil.requestInvoker(sendurl, data);
			if(res!=null && res.equals("ok")){
				Log.v(TAG, "response:"+res);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean deleteMessageSqlLite(Context context,String ids){
		boolean result = false;
		try {
			UserMessageSqlLiteHelper userMessageSqlLiteHelper = new UserMessageSqlLiteHelper(context);
			userMessageSqlLiteHelper.delete(ids);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	private Map<String, UserMessage> doGetMessage(String data,Context context,UserMessageSqlLiteHelper userMessageSqlLiteHelper){
		Map<String, UserMessage> map = new HashMap<String, UserMessage>();
		try {
			Log.v(TAG, "request:"+data);
			data = UserInfoCrypto.encrypt(data);
			String sendurl = context.getString(R.string.mymessage_receive);
			String res = StringUtil.requestInvoker(sendurl, data);
			res = UserInfoCrypto.decrypt(res);
			Log.v(TAG, "response:"+res);
			if(res == null || res.trim().length() <= 0)return map;
			JSONArray array = new JSONArray(res);
			if(array == null || array.length() <= 0)
				return map;
			for(int i=0;i<array.length();i++){
				JSONObject arrayobj = array.getJSONObject(i);
				long id = arrayobj.getLong("id");
				int messagetype = arrayobj.getInt("type");
				String messagedate = arrayobj.getString("createTime");
				String messagecontent = arrayobj.getString("message");
				String messagefrom = arrayobj.getString("fromUser");
				String messageto = arrayobj.getString("toUser");
				int messagestatus = 0;
				try{
					//消息已读未读状态
					messagestatus = arrayobj.getInt("status");
					messagefrom = URLDecoder.decode(messagefrom, "GBK");
					messagecontent = URLDecoder.decode(messagecontent, "GBK");
					messageto = URLDecoder.decode(messageto, "GBK");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				UserMessage userMessage = new UserMessage();
				userMessage.setFromusername(messagefrom);
				userMessage.setContent(messagecontent);
				userMessage.setDate(messagedate);
				userMessage.setTousername(messageto);
				userMessage.setId(id);
				userMessage.setType(messagetype);
				userMessage.setStatus(messagestatus);
				saveUserMessage(userMessage,userMessageSqlLiteHelper);
				map.put(userMessage.getId()+"", userMessage);
			}
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	private void saveUserMessage(UserMessage userMessage,UserMessageSqlLiteHelper userMessageSqlLiteHelper){
		try {
			String msgId = userMessage.getId()+"";
			List<UserMessage> userMessageList = userMessageSqlLiteHelper.query("select * from user_message t where t.ID=?", new String[]{msgId});
			if(userMessageList == null || userMessageList.size() == 0){
				userMessageSqlLiteHelper.insert(userMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private String requestInvoker(String url) {
		if(url == null || url.trim().length() == 0)return null;
		HttpClient client = new HttpClient(mgr);
        GetMethod method = new GetMethod(url);
        String responseText = null;
        try {
            int statusCode = client.executeMethod(method);
            if (statusCode == 200) {
            	Log.v(TAG,url + " status="+statusCode);
            	responseText = method.getResponseBodyAsString();
            } 
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            method.releaseConnection();
        }
        return responseText;
	}
	public boolean doReplyMsg(String fromusername,String tousername,String type,String content,String broadcastid,Context context){
		try{
			boolean result = false;
			if(content == null || content.trim().length()==0)return false;
			if(fromusername == null || fromusername.trim().length()==0)return false;
			if(tousername == null || tousername.trim().length()==0)return false;
			String jsonObj = "{\"action\":\"reply\",\"fromuser\":\""+URLEncoder.encode(fromusername, "gbk")+"\"," +
					"\"touser\":\""+URLEncoder.encode(tousername, "gbk")+"\"," +
					"\"message\":\""+URLEncoder.encode(content, "gbk")+"\"," +
					"\"type\":\""+type+"\"," +
					"\"broadcastid\":\""+broadcastid+"\"}";
			Log.v(TAG, "json:"+jsonObj);
			jsonObj = UserInfoCrypto.encrypt(jsonObj);
			Log.v(TAG, "json b64:"+jsonObj);
			String url = context.getString(R.string.mymessage_receive);
			Log.v(TAG, "sendurl:"+url);
			String res = StringUtil.requestInvoker(url, jsonObj);
			Log.v(TAG, "response:"+res);
			result = res != null && res.trim().equals("ok");
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
