/*
 * Shows the conversation with one sender and lets the user reply to it or delete messages from it.
 * The sender and numeric type arrive as intent extras in onCreate, and buildData passes them to
 * UserMessageService.getMessage, keeping the result in messages so the delete dialog can index it
 * by position. Long-pressing a row stores longClickUserMessage and opens the MSG_MENU dialog;
 * replyMsg reads that shared field to choose broadcast id and type, and the single-delete and
 * successful-reply paths clear it. Each network call configures an Asynchronous with a process, a
 * callback and an exception handler before start(), and successful changes clear the adapter and
 * call getData to reload.
 */
package com.allavel.user.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.UpdateUtil;
import com.allavel.common.activity.CommonListActivity;
import com.allavel.common.activity.CommonResultSet;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserMessageDetailActivity extends CommonListActivity {
    
	private static String TAG = "UserMessageDetailActivity";
	
	/**
	 * Holds this activity so the anonymous listeners below can pass it wherever a Context is
	 * needed.
	 */
	private UserMessageDetailActivity context = this;
	/**
	 * List from the latest buildData; the delete dialog's checkbox index i maps straight to
	 * messages.get(i), so labels and lookups must come from this same list.
	 */
	List messages = null;

	/**
	 * Also invoked by onOptionsItemSelected, so the menu delete item opens the multi-choice delete
	 * dialog; the clicked view is ignored.
	 */
	View.OnClickListener msgdeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			deleteDialog();
		}
	};
	
	protected void onResume() {
		// Loads only when the adapter is missing or empty, so returning to a filled screen does
		// not refetch; after deletes and replies the callbacks reload explicitly instead.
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

	/**
	 * Shows the spinner and loading text and keeps the "more" button hidden while a load is
	 * running.
	 */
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
    	// When ars is null the spinner and loading text stay as beforeGetData left them.
    	if (ars!=null){
    		TextView statusView = (TextView)findViewById(R.id.Status);
    		ProgressBar dataLoading = (ProgressBar)findViewById(R.id.statusProgress);
    		dataLoading.setVisibility(View.GONE);
    			
    		TextView loadingView = (TextView)findViewById(R.id.Loading);
    		loadingView.setText("");
    		// A size of zero shows the no-messages text; any other size shows the loaded text.
    		if (ars.getSize()==0){
    			statusView.setText("没有短消息");
    		}else{
    			statusView.setText("已加短消息");
    		}

		}
    }

    protected void errorGetData() {
		
	}
    
    protected CommonResultSet buildData() {
    	CommonResultSet results = new CommonResultSet();

		// Assigned to the field rather than a local so deleteDialog later builds labels from the
		// same list this result set holds.
		messages = getMessage();
		
		results.setResults(messages);

        return results;
	}
    
    private List getMessage(){
    	UserMessageService userMessageService= UserMessageService.getInstance();
    	// type came from an intent extra; Integer.parseInt turns "1" into 1 but throws
    	// NumberFormatException if the extra is null or not numeric.
    	return userMessageService.getMessage(fromuser, Integer.parseInt(type),context);
	}
    
    private String fromuser;
    private String type;
    protected void onListItemClick(ListView l, View v, int position, long id) {
	}
    
    public void onCreate(Bundle savedInstanceState){
    	
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.messagedetail);

		Intent intent = getIntent();
		// These are the keys UserMessageListActivity.onListItemClick puts, with type sent as the
		// number rendered as a string.
		fromuser = intent.getStringExtra("fromUser");
		type = intent.getStringExtra("type");

		// Starts empty so a delete dialog opened before the first load sees no items instead of
		// null.
		messages = new ArrayList();

		//initial the list
		initList(context,new ArrayList(),R.layout.messagedetailrow,false,2);
		
		//发送
		Button send_button = (Button)findViewById(R.id.send_button);
		// Whether the send acts as a plain message or a reply depends only on longClickUserMessage
		// when replyMsg's background step runs.
		send_button.setOnClickListener(new View.OnClickListener(){
			
			public void onClick (View arg0){
				EditText sendcontentEditText = (EditText)findViewById(R.id.sendcontent);
				UserService userService = UserService.getInstance();
				String fromusername = userService.getUsername();//发送人
				String sendcontent = sendcontentEditText.getText().toString();

				// The logged-in username from UserService is the sender and fromuser, the
				// conversation partner, is the recipient.
				replyMsg(fromusername,fromuser,sendcontent,type,context);
			}
		});

		//长按弹出回复/删除菜单
		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Kept in a field because the dialog listener from onCreateDialog reads it later;
				// showDialog reuses the dialog it created for MSG_MENU, so that one dialog serves
				// every long press.
				longClickUserMessage = (UserMessage)getItemObject(position);
				showDialog(MSG_MENU);
				// Returning true consumes the long press so it does not also count as a normal
				// click.
				return true;
			}
		});
		
    }
    
    /**
     * Null means the send button posts a plain message; non-null makes replyMsg send this
     * message's id and type as broadcastid and mtype.
     */
    private UserMessage longClickUserMessage;
    
    /**
     * Only MSG_MENU is ever requested, so id is not checked; item 0 prepares the reply input, item
     * 1 deletes the long-pressed message on its own.
     */
    protected Dialog onCreateDialog(int id) {
    	return new AlertDialog.Builder(this)
    				.setTitle(getString(R.string.app_name))
    				.setItems(R.array.mymessage_menu,
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						if (which == 0) {//回复
    							if (longClickUserMessage != null) {
    								// Choosing reply only reveals and relabels the input area;
    								// nothing is sent until the send button is pressed.
    								findViewById(R.id.msgLayout).setVisibility(View.VISIBLE);
									EditText etView = (EditText)findViewById(R.id.sendcontent);
									etView.setHint("回复:");
									Button send_button = (Button)findViewById(R.id.send_button);
									send_button.setText("回复");
								}
							} else if (which == 1) {// 删除
    							if (longClickUserMessage != null) {
    								Asynchronous asynchronous = new Asynchronous(context);
    								asynchronous.setLoadingMsg("删除中,请稍等...");
    								//异步调用短信删除
    								asynchronous.asyncProcess(new AsyncProcess(){
    									public int process(Context c,Map<String,Object> inputparameter){
    										// Checked again on the background step because the
    										// field may have been cleared since the menu tap; a
    										// null here reports success without calling the
    										// service.
    										if(longClickUserMessage == null){
    											this.setCallbackParameter("deleteresult",Boolean.toString(true));
    										}else{
    											// A single id goes as a plain string; the bulk path
    											// in deleteMessage joins several ids with ";" for
    											// the same service method.
    											String msgid=longClickUserMessage.getId()+"";
    											UserMessageService userMessageService=UserMessageService.getInstance();
    											this.setCallbackParameter("deleteresult",Boolean.toString(userMessageService.deleteMessage(c,msgid)));
    											this.setCallbackParameter("deletemsgid",msgid);
    										}
    										return 0;
    									}
    								});
    								
    								asynchronous.asyncCallback(new AsyncCallback(){
    									public void callback(Context c,Map<String,Object> outputparameter,Message m){
    										
    										// The result travels as a string; a missing key parses
    										// as false and shows the failure toast.
    										boolean res = Boolean.parseBoolean((String)outputparameter.get("deleteresult"));
    										
    										if(res){
    											String deletemsgid=(String)outputparameter.get("deletemsgid");
    											UserMessageService userMessageService=UserMessageService.getInstance();
    											// The server delete succeeded, so the local SQLite
    											// copy is removed before the list is rebuilt.
    											userMessageService.deleteMessageSqlLite(c, deletemsgid);
    											// A deleted message is no longer the one the next send replies to.
    											longClickUserMessage = null;
    											// Emptying the adapter and calling getData rebuilds
    											// the rows through buildData.
    											clearRowAdapter();
    											getData();
    										}else{
    											Toast.makeText(context,"短信删除失败", Toast.LENGTH_SHORT).show();
    										}
    										
    									}
    								});
    								
    								asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
    									public void handle(Context c,Exception e,Message m){
    										Toast.makeText(context,"短信删除失败", Toast.LENGTH_SHORT).show();
    									}
    								});
    								asynchronous.start();
    							}
							}
						}
    				})
				.create();
	}
   
     
    /**
     * The type and broadcast id sent come from longClickUserMessage as read on the background
     * step, and are "0" for both when no message was long-pressed.
     */
    private void replyMsg(String fromusername,String tousername,String content,String type,Context context){
    	Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.setLoadingMsg("短信发送中,请稍等...");

		asynchronous.asyncProcess(new AsyncProcess(){
			public int process(Context c,Map<String,Object> inputparameter){
				
				String broadcastid="0";
				String mtype = "0";
				//如果回复的是站内短信,则broadcastid为站内短信的id,type为站内短信的type值
				if(longClickUserMessage!=null){
					broadcastid = longClickUserMessage.getId()+"";
					mtype = longClickUserMessage.getType()+"";
				}
				UserMessageService userMessageService = UserMessageService.getInstance();
				// Stores "true" or "false", which the callback compares as a string.
				this.setCallbackParameter("result",Boolean.toString(userMessageService.doReplyMsg(fromusername,tousername,mtype,content,broadcastid,c)));
				return 0;
			}
		});
		
		asynchronous.asyncCallback(new AsyncCallback(){
			public void callback(Context c,Map<String,Object> outputparameter,Message m){

				String result=(String)outputparameter.get("result");
				
				// On success the list reloads, the input and button label reset and
				// longClickUserMessage is cleared so the next send is plain again; on failure the
				// reply target is kept.
				if(result.equals("true")){
					clearRowAdapter();
					getData();
					Toast.makeText(c,"短信发成功", Toast.LENGTH_SHORT).show();
					
					EditText sendcontentEditText = (EditText)findViewById(R.id.sendcontent);
					sendcontentEditText.setHint("");
					sendcontentEditText.setText("");
					
					Button send_button = (Button)findViewById(R.id.send_button);
					send_button.setText("发送");
					longClickUserMessage=null;
				}else{
					Toast.makeText(c,"短信发送败", Toast.LENGTH_SHORT).show();
				}
				// Runs on both outcomes, hiding the input area that the reply menu item revealed.
				findViewById(R.id.msgLayout).setVisibility(View.GONE);
			}
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			public void handle(Context c,Exception e,Message m){
				Toast.makeText(c,"网络问题,注册失败", Toast.LENGTH_SHORT).show();
			}
		});
		   
		asynchronous.start();
    }
    
	/**
	 * Each row view is null-checked, so a row layout missing one of these ids still fills the
	 * rest; status 0 shows the unread marker, 1 blanks it, and any other value leaves the text
	 * view unchanged.
	 */
	protected View buildRow(Object rowObj, int position, View v,ViewGroup parent) {
		UserMessage userMessage = (UserMessage)rowObj;
		if (userMessage != null){
			TextView fromusername = (TextView)v.findViewById(R.id.fromusername);
			TextView msgdate = (TextView)v.findViewById(R.id.msgdate);
			TextView content = (TextView)v.findViewById(R.id.content);
			TextView msgstatus = (TextView)v.findViewById(R.id.msgstatus);
			if(fromusername != null){
				fromusername.setText("来自:"+userMessage.getFromusername());
			}
			if(msgdate != null){
				msgdate.setText("时间:"+userMessage.getDate());
			}
			if(content != null){
				content.setText(userMessage.getContent());
			}
			if(msgstatus != null){
				if(userMessage.getStatus() == 0){
					msgstatus.setText(" (未读)");
				}else if(userMessage.getStatus() == 1){
					msgstatus.setText("");
				}
			}
		}
		return v;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the delete item from R.menu.messagemenu on top of whatever the superclass adds.
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.messagemenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delete item reuses msgdeleteListener; every other item is handed to the superclass
		// and its result returned.
		boolean flag = false;
		switch (item.getItemId()) {
			case R.id.menu_msg_delete:
				msgdeleteListener.onClick(this.getListView());
				flag = true;
				break;
			default:
				flag = super.onOptionsItemSelected(item);
		}
		return flag;
    }
	
	/**
	 * Messages ticked in the open delete dialog; replaced by a fresh list each time deleteDialog
	 * runs, then read by both the background step and the callback of deleteMessage.
	 */
	private  List deleteList = new ArrayList();
	protected void deleteDialog() {
		String[] msgs=buildLabelArray();
		// Every box starts unchecked, which matches deleteList starting empty.
		boolean[] checks=buildCheckArray();
		deleteList = new ArrayList();
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.mymessage_delete)
						.setMultiChoiceItems(msgs,checks,new DialogInterface.OnMultiChoiceClickListener(){ 
							@Override 
							public void onClick(DialogInterface dialogInterface,int i, boolean b){ 
								// i is a position in messages; ticking 0, ticking 2 and then
								// unticking 0 leaves only messages.get(2) in deleteList.
								if(b){
									UserMessage um = (UserMessage)messages.get(i);
									deleteList.add(um);
								}else{
									deleteList.remove(messages.get(i));
								}
							}
						}).setPositiveButton(R.string.mymessage_delete, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int whichButton){
								// Pressing delete with nothing ticked still runs deleteMessage,
								// which reports success without contacting the service and leaves
								// the list as it is.
								deleteMessage();
							}
						}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int whichButton){
								
							}
						}).create();
		alertDialog.show();
	}
	
	private void deleteMessage(){
		Asynchronous asynchronous = new Asynchronous(context);
		asynchronous.setLoadingMsg("删除中,请稍等...");
		//异步调用短信删除
		asynchronous.asyncProcess(new AsyncProcess(){
			public int process(Context c,Map<String,Object> inputparameter){
				
				if(deleteList ==null || deleteList.size()==0){
					this.setCallbackParameter("deleteresult",Boolean.toString(true));
				}else{
					// Server ids are joined with a trailing ";", so ids 5 and 9 give "5;9;".
					String msgids="";
					for(int i=0;i<deleteList.size();i++){
						UserMessage um =(UserMessage)deleteList.get(i);
						msgids+=um.getId()+";";
					}
					UserMessageService userMessageService = UserMessageService.getInstance();
					this.setCallbackParameter("deleteresult",Boolean.toString(userMessageService.deleteMessage(c,msgids)));
				}
				return 0;
			}
		});
								
		asynchronous.asyncCallback(new AsyncCallback(){
			public void callback(Context c,Map<String,Object> outputparameter,Message m){
				boolean res = Boolean.parseBoolean((String)outputparameter.get("deleteresult"));
				if(res){
					// Local ids use another format, a leading "0" then ",id" per message, so 5 and
					// 9 give "0,5,9" for deleteMessageSqlLite.
					String ids="0";
					// With an empty selection nothing is removed locally and no reload happens.
					if(deleteList ==null || deleteList.size()==0){
					}else{
						for(int i=0;i<deleteList.size();i++){
							UserMessage um =(UserMessage)deleteList.get(i);
							ids+=","+um.getId();
						}
						UserMessageService userMessageService = UserMessageService.getInstance();
						userMessageService.deleteMessageSqlLite(c,ids);
						clearRowAdapter();
						getData();
					}
				}else{
					Toast.makeText(context,"短信删除失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
			public void handle(Context c,Exception e,Message m){
				Toast.makeText(context,"短信删除失败", Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}
	
	/**
	 * One label per message, its content, in the same order as messages so a dialog index finds
	 * the right message.
	 */
	private String[] buildLabelArray(){
		String[] result;
		if(messages == null || messages.size()==0){
			result = new String[0];
		}else{
			result = new String[messages.size()];
			for(int i=0;i<messages.size();i++){
					UserMessage um = (UserMessage)messages.get(i);
					result[i] = um.getContent();
			}
		}
		return result;
	}

	/**
	 * Parallel array sized to messages; every entry is false, so each dialog opens with no boxes
	 * ticked.
	 */
	private boolean[] buildCheckArray(){
		boolean[] result;
		if(messages == null || messages.size()==0){
			result = new boolean[0];
		}else{
			result = new boolean[messages.size()];
			for(int i=0;i<messages.size();i++){
				 result[i] = false;
			}
		}
		return result;
	}
	
	/**
	 * Request code passed to showDialog on long press and served by onCreateDialog.
	 */
	private static final int MSG_MENU = 1;

}
