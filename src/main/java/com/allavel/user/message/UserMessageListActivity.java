/*
 * Lists one row per correspondent with total and unread message counts fetched from the server,
 * and opens UserMessageDetailActivity for the tapped row. buildData calls getMessageCount, which
 * finds the newest locally stored type-1 message id, falling back to a SharedPreferences value,
 * and sends it with the GBK URL-encoded username in an encrypted JSON request. The decrypted JSON
 * array becomes MessageCount rows that buildRow renders. onCreate resets two preference entries,
 * and onResume starts the first load only while the list is empty.
 */
package com.allavel.user.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.StringUtil;
import com.allavel.common.UpdateUtil;
import com.allavel.common.activity.CommonListActivity;
import com.allavel.common.activity.CommonResultSet;
import com.allavel.user.UserInfoCrypto;
import com.allavel.user.UserService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMessageListActivity extends CommonListActivity {
	
	private static String TAG = "UserMessageListActivity";
	
	private UserMessageListActivity context = this;
    
	protected void onResume() {
		// Loads only when the list is empty, so returning to a filled screen keeps the old counts.
		if(this.getListAdapter()==null || this.getListAdapter().getCount()==0)getData();
		UpdateUtil.checkUpdate(this);
		StatisticsUtil.updateCount(this);
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}
    
    //自定义的事件统计
    public void onPause() {
        super.onPause();
        MobclickAgentWrapper.onPause(this);
    }

	protected void beforeGetData(){
    	ProgressBar dataLoading = (ProgressBar)findViewById(R.id.statusProgress);
		dataLoading.setVisibility(View.VISIBLE);
		TextView loadingView = (TextView)findViewById(R.id.Loading);
		loadingView.setText(getString(R.string.getdata));
    	//隐藏更多按钮
    	Button moreData = (Button)findViewById(R.id.moreData);
		moreData.setVisibility(View.GONE);
    }
    
    protected void afterGetData(BaseAdapter ba,CommonResultSet ars){
    	if (ars!=null){
    		TextView statusView = (TextView)findViewById(R.id.Status);
    		ProgressBar dataLoading = (ProgressBar)findViewById(R.id.statusProgress);
    		dataLoading.setVisibility(View.GONE);
    			
    		TextView loadingView = (TextView)findViewById(R.id.Loading);
    		loadingView.setText("");
    		// The same status text is shown whatever the size of the result.
    		statusView.setText("已加短消息");

		}
    }

    protected void errorGetData() {
		
	}
    
    protected CommonResultSet buildData() {
    	CommonResultSet results = new CommonResultSet();

		List list = getMessageCount();
		
		results.setResults(list);

        return results;
	}
    
    /**
     * Any exception in the lookup, request or parse is caught and printed, returning whatever rows
     * were added before the failure, possibly none.
     */
    private List getMessageCount(){
    	List result = new ArrayList();
    	
    	UserService userService = UserService.getInstance();
		String username = userService.getUsername();
		
		String mymessage_receive=getString(R.string.mymessage_receive);

		// If GBK encoding is unavailable the empty string is sent as fromuser.
		String encodedUsername="";
		try{
			encodedUsername = URLEncoder.encode(username,"GBK");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		try{
			//查出id最大的一条广播信息
			UserMessageSqlLiteHelper userMessageSqlLiteHelper = new UserMessageSqlLiteHelper(context);
			// Ordered by id descending so the first row holds the largest type-1 id; an empty
			// table keeps "0".
			String sql = "select * from user_message t where t.TYPE=1 order by t.id desc";
			List<UserMessage> list=userMessageSqlLiteHelper.query(sql, new String[0]);
			String lastmessageid="0";
			if(list!=null && list.size()>0){
				UserMessage um = list.get(0);
				lastmessageid = um.getId()+"";
			}
			
			//等于0则看看SharedPreferences记录的是否为0
			if(lastmessageid.equals("0")){
				SharedPreferences settings = context.getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES", 0);
				lastmessageid = settings.getString("LAST_BROADCAST_MESSAGE_ID","0");
			}
			
			// Assembled by concatenation from the action, the encoded username and the last
			// broadcast id, so id 12 yields "sysmessageid":"12".
			String data = "{\"action\":\"receive\",\"fromuser\":\""+encodedUsername+"\",\"sysmessageid\":\""+lastmessageid+"\"}";
			Log.v(TAG,"request:"+data);
			data = UserInfoCrypto.encrypt(data);
			
			String res  = StringUtil.requestInvoker(mymessage_receive,data);
			res = UserInfoCrypto.decrypt(res);
			Log.v(TAG,"response:"+res);
			// A null or blank response means no conversations, giving an empty list.
			if(res==null || res.trim().length()<=0)return result;
	
			JSONArray array = new JSONArray(res);
			if(array==null || array.length()<=0)return result;
			for(int i=0;i<array.length();i++){
				JSONObject arrayobj = array.getJSONObject(i);
				// Each element needs all four keys; a missing one throws JSONException, caught
				// below, which stops parsing at that element.
				int unreadMessageCount = arrayobj.getInt("unreadMessageCount");
				int messageCount = arrayobj.getInt("messageCount");
				int type = arrayobj.getInt("type");
				String fromUser = arrayobj.getString("fromUser");
				try{
					// fromUser arrives URL-encoded in GBK, the same scheme used for the username
					// sent.
					fromUser = URLDecoder.decode(fromUser,"GBK");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				
				MessageCount mc = new MessageCount();
				mc.setFromUser(fromUser);
				mc.setMessageCount(messageCount);
				mc.setType(type);
				mc.setUnreadMessageCount(unreadMessageCount);
				result.add(mc);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
    	return result;
    }
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// type goes out as a string and the detail screen parses it back with Integer.parseInt;
		// fromUser is passed already decoded.
		MessageCount messageCount = (MessageCount)getItemObject(position);
		Log.v(TAG,"request:"+messageCount.getFromUser());
		Intent intent = new Intent();
		intent.setClass(context, UserMessageDetailActivity.class);
		intent.putExtra("type",messageCount.getType()+"");
		intent.putExtra("fromUser",messageCount.getFromUser());
		startActivity(intent);
	}
    
    public void onCreate(Bundle savedInstanceState){
    	
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.messagelist);

    	initList(context,new ArrayList(),R.layout.messagelistrow,false,2);

		TextView statusView = (TextView)findViewById(R.id.Status);
		if(statusView!=null){
			statusView.setText(getString(R.string.retrieving));
		}
		
		// Each time this screen is created the stored broadcast ids are blanked and the inbox
		// count reset to "0"; commit writes the changes before returning.
		SharedPreferences settings = context.getSharedPreferences("USER_MESSAGE_SHAREDPREFERENCES", 0);
		SharedPreferences.Editor editor = settings.edit();
    	//清广播
		editor.putString("BROADCAST_MESSAGE_IDS", "");
		//清空一次获取的数量
		editor.putString("INBOX_MESSAGE_COUNT", "0");
    	//保存数据
		editor.commit();
    }
    
	protected View buildRow(Object rowObj, int position, View v,ViewGroup parent) {
		MessageCount aMessageCount = (MessageCount)rowObj;
		if (aMessageCount != null){
			TextView fromusername = (TextView)v.findViewById(R.id.fromusername);
			TextView msgcount = (TextView)v.findViewById(R.id.msgcount);
			if(fromusername != null){
				fromusername.setText(aMessageCount.getFromUser());
			}
			if(msgcount != null){
				// A row with 5 messages and 2 unread shows both numbers in this one line.
				msgcount.setText("    共"+aMessageCount.getMessageCount()+"个消息,有"+aMessageCount.getUnreadMessageCount()+"个未读");
			}
		}
		return v;
	}
	
	/**
	 * One row per correspondent: name, total count, unread count and the type passed on to the
	 * detail screen; filled only by getMessageCount.
	 */
	private class MessageCount{
		private String fromUser;
		private int messageCount;
		private int type;
		public int getUnreadMessageCount() {
			return unreadMessageCount;
		}
		public void setUnreadMessageCount(int unreadMessageCount) {
			this.unreadMessageCount = unreadMessageCount;
		}
		public String getFromUser() {
			return fromUser;
		}
		public void setFromUser(String fromUser) {
			this.fromUser = fromUser;
		}
		public int getMessageCount() {
			return messageCount;
		}
		public void setMessageCount(int messageCount) {
			this.messageCount = messageCount;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		private int unreadMessageCount;
	}

}
