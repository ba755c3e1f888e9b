/*
 * Shows a one-to-one chat with another member. The member's id, picture, gender and name come from
 * the launching intent. Both profile images are fetched on a worker thread, then the message
 * history is loaded and two background threads are started. ReceiveChats polls the receiving
 * endpoint and appends new incoming messages, sharing lastCount as the index of the last result
 * entry already handled. ListenQueue drains tosend, which SendChats fills, posts each message to
 * the sending endpoint and draws it on the right once the server answers success. Both threads
 * loop until the volatile stop flag is set by onDestroy or by a denial reply to the first load.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.TimeUpdate;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {

	String OtherMember_Id;
	String OtherMember_imageurl;
	String OtherMember_picurl;
	int OtherMember_gender;
	String OtherMember_name;
	public LinearLayout all_content;
	ProgressDialog loadchat;
	public Button sendbutton;
	TextView chat_content,notify;
	TextView name;TextView name_r;
	ImageView receiver,sender;String resp;
	TextView left_name;TextView right_name;
	TextView chat_contentrightt;
	TextView time_l,time_r;
	AlertDialog.Builder alerter;
	private ScrollView sv;
	String text_chat;
	String time;
	Button send;
	private EditText chatbox;
	/**
	 * Outgoing texts in the order typed; SendChats adds, ListenQueue removes the head and
	 * onDestroy clears, each under this list's own lock.
	 */
	ArrayList<SendChat> tosend;
	/**
	 * Created in onCreate on the main thread, so runnables posted from ReceiveChats run on the UI
	 * thread.
	 */
	Handler handler ;
	LayoutInflater inflater;
	public Button CloseButton;
	/**
	 * Volatile so the worker threads see the change made on the UI thread and leave their loops.
	 */
	volatile boolean stop=false;
	Bitmap my_image;
	Bitmap other_image;
	/**
	 * Message count reported by the first load; zero shows the notice instead of history.
	 */
	int total_count;
	/**
	 * Window of history entries drawn by the first load: indices start_index up to, but not
	 * including, limit.
	 */
	int limit, start_index;
	
	// This initializes the layout
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chatwithmember);
		
		// Get the ID of the selected item and store it in the 
		// appropriate variables.
		
		OtherMember_Id = getIntent().getExtras().getString("profile_id");
		OtherMember_picurl=getIntent().getExtras().getString("pic");
		OtherMember_gender=getIntent().getExtras().getInt("gender");
		OtherMember_name=getIntent().getExtras().getString("name");
		
		notify = (TextView) findViewById(R.id.notify);
		sendbutton=(Button)findViewById(R.id.SendButton);
		all_content=(LinearLayout)findViewById(R.id.fullchatscreen);
		send=(Button)findViewById(R.id.SendButton);
		chatbox = (EditText) findViewById(R.id.chatbox);
		sv = (ScrollView) findViewById(R.id.scrollView1);
		tosend = new ArrayList<SendChat>();
		alerter = new AlertDialog.Builder(this);
		
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 handler = new Handler();
		 
		// Pressing Done on the keyboard sends the text through the same click path as the button;
		// returning false lets the default Done handling go on.
		chatbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	send.performClick();
	            }
	            return false;
	        }
	    });
		
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				SendChats();

			}
		});
		
		// Starts the chain image caching, then LoadChats, then the polling and sending threads.
		loadImages();
		
		chatbox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				try{
					// Typing the 120th character makes the length 120, which is above 119, so the
					// alert appears at that point and again on each further change.
					if(chatbox.getText().length()>119)
						{invokeAlertDialog(null, "Chat cannot exceed 120 characters", alerter);}
				}catch(NumberFormatException e){}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	private void loadImages() {
		// Shown until both bitmaps are fetched; the finally block dismisses it on the UI thread.
		final ProgressDialog alert=ProgressDialog.show(ChatActivity.this, null, "Caching images...Please wait");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
					// Runs off the UI thread; if either fetch throws, any bitmap not yet set stays
					// null and its chat rows show no picture.
					my_image=SetImage.getImageResource(MainActivity.MY_PROFILE_IMAGE_URL, MainActivity.MY_GENDER, ChatActivity.this);
					other_image = SetImage.getImageResource(OtherMember_picurl, OtherMember_gender, ChatActivity.this);}
					catch(Exception e){
					}finally{
						// Chats are loaded whether or not the images could be fetched.
						try{runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								alert.dismiss();
								LoadChats();
								
							}
						});}catch(Exception e){}
					}
					
					
				}
			}).start();
	}
	public void LoadChats(){
		// Hides the soft keyboard before the blocking progress dialog appears.
		InputMethodManager imm = (InputMethodManager)ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(chatbox.getWindowToken(), 0);
		loadchat= ProgressDialog.show(this, null, "Loading chats. Please wait..");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The network call runs on a worker thread; the reply is kept in resp and parsed
				// in the UI runnable below.
				resp= ConnectToNetwork.getData("PrivateChatMsgReceiving/?sid="+OtherMember_Id+"&skey="+MainActivity.SESSION_KEY+"&rid="+MainActivity.MY_PROFILE_ID,true);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						try{
							loadchat.dismiss();
							// An unparseable reply or one without count or result throws
							// JSONException and lands in the catch below, which reads its Message
							// field.
							JSONObject j = new JSONObject(resp);
								total_count = j.getInt("count");
								if(total_count == 0)
								{
									notify.setVisibility(View.VISIBLE);
									notify.setText("You haven't had any chat with this member yet");
								}
								else
								{
									JSONArray jarray = j.getJSONArray("result");
									
									// Example: a count of 25 gives start_index 15 and limit 25, so
									// only entries 15 to 24, the latest ten, are drawn; a count of
									// 7 draws entries 0 to 6.
									if(total_count <= 10)
										{limit = total_count;}
									else
										{limit = total_count;}
									
									if(total_count <= 10)
										{start_index = 0;}
									else
										{start_index = total_count - 10;}
									
									for(int i = start_index;i < limit;i++){
										JSONObject e = jarray.getJSONObject(i);
										
										// A received entry is drawn only if the other member sent
										// it; entries with any other chat value are skipped.
										if(e.getString("chat").equals("receiving") && e.getString("sender_id").equals(OtherMember_Id))
											setChatContentLeft(e.getString("text"),TimeUpdate.ChatTime(e.getString("Time")));
										else if(e.getString("chat").equals("sending"))
											setChatContentRight(e.getString("text"),TimeUpdate.ChatTime(e.getString("Time")));
										
										// Set to the last index of the result array, so
										// ReceiveChats begins at the first message after it; with
										// no history it stays -1 and polling begins at index 0.
										lastCount = jarray.length() - 1;
									}
								}
							}catch(JSONException e){
								// Called from the UI thread, so this runs at once, and stop is set
								// before the finally block starts the threads.
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {try {
										JSONObject js=new JSONObject(resp);
										// Membership denial ends the chat: Cancel closes the
										// screen and Upgrade opens the payment page in a browser.
										if(js.getString("Message").equalsIgnoreCase("membership denied")){
											stop=true;
											final AlertDialog.Builder alert=new AlertDialog.Builder(ChatActivity.this);
											alert.setMessage("This is a premium feature You need to upgrade your account to avail chat service.");
											alert.setTitle("Sorry");
											alert.setCancelable(false);
											alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
													
												}
											});
											alert.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The payment page address is built from the same
													// base as the image URLs.
													Uri urlUri = Uri.parse(MainActivity.IMAGE_URL+"member/payment_selection.php");
													
													Intent showBrowser = new Intent(Intent.ACTION_VIEW, urlUri);
													
													startActivity(showBrowser);
												
													
												}
											});
											
											alert.show();
										}
										else if(js.getString("Message").equalsIgnoreCase("limit\u00d4\u00aa\u00f8\u00d4\u00aa\u00f8 exceeds")){
											// A second denial text stops the threads and shows a
											// notice whose only button closes the screen.
											stop=true;
											AlertDialog.Builder alert=new AlertDialog.Builder(ChatActivity.this);
											alert.setMessage("You have exceeded the chat sessions for the day");
											alert.setTitle("Sorry");
											alert.setCancelable(false);
											alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
													
												}
											});
											alert.show();
										}
										else CheckJSON.investigateCause(resp,ChatActivity.this);
									}catch(Exception e) {
										
										CheckJSON.investigateCause(resp,ChatActivity.this);
									}
										
										
									}
								});
								
								}finally{
									// Both threads start in every case; after a denial stop is
									// already true, so each leaves its loop at its first check.
									ReceiveChats  _receive=new ReceiveChats();
									_receive.start();
									ListenQueue _listen=new ListenQueue();
									_listen.start();
									
								}
										
							
							
						}
				});
				
			}
		}).start();
	
	}
	
	// Index of the last message of the result list already shown
	int lastCount = -1;
	
	/**
	 * Must run on the UI thread: inflates one left-hand row with the other member's picture and
	 * name and appends it below the existing rows.
	 */
	private void setChatContentLeft(String content,String time){
		View v1 = this.inflater.inflate(R.layout.chatcontentstyleleft, null);
		chat_content = (TextView) v1.findViewById(R.id.chat_bubble); 
		receiver= (ImageView)v1.findViewById(R.id.member_image);
		left_name=(TextView)v1.findViewById(R.id.member_results_membername);
		time_l=(TextView)v1.findViewById(R.id.time);
		
		chat_content.setText(content);
		receiver.setImageBitmap(other_image);
		left_name.setText(OtherMember_name);
		time_l.setText(time);
		all_content.addView(v1);
		// Posted so the scroll runs after the new row is laid out and reaches the real bottom.
		sv.post(new Runnable() {
		    public void run() {
		        sv.fullScroll(ScrollView.FOCUS_DOWN);
		    }
		});
		
	}
	
	/**
	 * Mirror of setChatContentLeft for the user's own messages, labelled "Me" and drawn with
	 * my_image.
	 */
	private void setChatContentRight(String content, String time){
		View v2 = this.inflater.inflate(R.layout.chatcontentstyleright, null);
		chat_contentrightt = (TextView) v2.findViewById(R.id.chat_bubble_r);
		sender = (ImageView) v2.findViewById(R.id.member_image_r);
		right_name=(TextView)v2.findViewById(R.id.member_results_membername_r);time_r=(TextView)v2.findViewById(R.id.time_r);
		chat_contentrightt.setText(content);
		sender.setImageBitmap(my_image);
		right_name.setText("Me");
		time_r.setText(time);
		all_content.addView(v2);
		sv.post(new Runnable() {
		    public void run() {
		        sv.fullScroll(ScrollView.FOCUS_DOWN);
		    }
		});
	}
	/**
	 * Reuses the shared builder, so each call overwrites the title, message and OK button set by
	 * the previous call; a null builder shows nothing.
	 */
	void invokeAlertDialog(String Title, final String Message,AlertDialog.Builder _instance)
	{
		if (_instance !=null){
		
			_instance.setTitle(Title);
			_instance.setCancelable(false);
			_instance.setMessage(Message);
			
			_instance.setPositiveButton("OK",
					new DialogInterface.OnClickListener(){
						
						@Override
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							// Only the daily limit message closes the screen; every other alert
							// just dismisses.
							if(Message.equals("You have exceeded the chat sessions for the day"))
								finish();
						}
					});
			
			_instance.show();
		}
		
	}
	
	/**
	 * Queues the trimmed text for ListenQueue; blank or whitespace-only input is ignored and
	 * leaves the box as it is.
	 */
	protected void SendChats() {
	
		
		text_chat=chatbox.getText().toString().trim();
		
		if(text_chat.length()<1)
		{
			;
		}
		else
		{
			// The "no chat yet" notice is hidden once the user sends something.
			if(notify.getVisibility() == View.VISIBLE)
				notify.setVisibility(View.GONE);
			synchronized(tosend){
			tosend.add(new SendChat(text_chat,""));}
			// The box is cleared right after queueing, before the server has accepted the message.
			chatbox.setText("");
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(chatbox.getWindowToken(), 0);
			
		}
		
	}
	@Override
	protected void onDestroy() {
		
		// Ends both worker loops at their next check; clearing the queue drops any message not yet
		// sent.
		stop=true;
		synchronized(tosend){
		tosend.clear();}
		super.onDestroy();
	}
	
	/**
	 * One queued outgoing message with its text and a time slot.
	 */
	class SendChat {
		String text;
		String time;
		public SendChat(String text,String time){
			this.text=text;
			this.time=time;
		}
		String getText(){
			return text;
		}
		String getTime(){
			return time;
		}
		void setTime(String time)
		{
			this.time=time;
		}
	}
	/**
	 * Peeks at the head of tosend, sends it, removes it and posts the reply handling to the UI
	 * thread.
	 */
	private class ListenQueue extends Thread {
		
		final int WAIT = 1500;
		
		@Override
		public void run(){
			while (!stop) {
					
				// Sends one queued message per pass, oldest first, and removes it after the
				// request whatever the reply was. The queue is read and changed under its lock.
				final String tosendval;
				synchronized(tosend){
				tosendval=tosend.isEmpty()?null:tosend.get(0).getText();}
				if(tosendval!=null){
				// Encoding keeps spaces, ampersands and other reserved characters from breaking
				// the query string.
				String datatosend=URLEncoder.encode(tosendval);
				final String rec_send=ConnectToNetwork.getData("PrivateChatMsgSending/?sid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&rid="+OtherMember_Id+"&msg="+datatosend,true);
				try{
					synchronized(tosend){
					if(!tosend.isEmpty())
						tosend.remove(0);}
				}catch(Exception e){}
				// The bubble is drawn only on success, using the send time the server returns;
				// other replies show an alert or a session-expiry screen instead.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							JSONObject json=new JSONObject(rec_send);
						
						if(json.getString("Message").equalsIgnoreCase("success")){
							time = json.getString("Time");
							setChatContentRight(tosendval, TimeUpdate.ChatTime(time));
						}
						else if(json.getString("Message").equalsIgnoreCase("session expired")){
							// Clears activities above the session-expiry screen so it comes to the
							// front.
							startActivity(new Intent(ChatActivity.this,SessionExpirationActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
							CheckJSON.investigateCause(rec_send,ChatActivity.this);
							
						}
						else if(json.getString("Message").equals("Membership Denied")){
							if(json.getString("Type").equals("Recipient"))
								invokeAlertDialog(null, "Member you are chating does not have a permission to receive the chat", alerter);
							else{
								invokeAlertDialog(null, "Please upgrade your membership to initiate a chat", alerter);
								}
							
						}else if(json.getString("Message").equals("Limit Exceeds"))
							invokeAlertDialog(null, "You have exceeded the chat sessions for the day", alerter);
						
						}catch(Exception e){
							// A failed or unreadable reply is reported, as the message is already
							// off the queue.
							CheckJSON.investigateCause(rec_send,ChatActivity.this);
						}
					}
				});

				
				}
				// Sleeps only when the queue is empty, so a backlog is sent back to back without
				// waiting.
				if(tosend.isEmpty()){
					try{
						sleep(WAIT);
						
					}
					catch(InterruptedException e){}
				}
				
		}
			
		}
	}
	/**
	 * Polling thread that appends messages from the other member which arrived after the last
	 * handled index.
	 */
	private class ReceiveChats extends Thread{
		final int WAIT=1500;
		
			// Polls the server and shows messages newer than lastCount
			public void run(){
				while(!stop)
				{
					try {
						// The wait comes before each request, so the first poll follows the
						// history load by about 1.5 seconds.
						sleep(WAIT);
					} catch (InterruptedException e) {
						
					}
					// A screen closed during the sleep polls no more, so it marks nothing read.
					if(stop)
						break;
					String recthread= ConnectToNetwork.getData("PrivateChatMsgReceiving/?sid="+OtherMember_Id+"&skey="+MainActivity.SESSION_KEY+"&rid="+MainActivity.MY_PROFILE_ID,true);
					try{
					JSONObject jobj=new JSONObject(recthread);
					JSONArray jarray=jobj.getJSONArray("result");
					// Example: with lastCount 4 and a result of 7 entries, entries 5 and 6 are
					// checked and lastCount ends at 6.
					for (int i = lastCount + 1; i < jarray.length(); i++) {
						final JSONObject e=jarray.getJSONObject(i);
					// The entry is declared final so the posted runnable can read it after the
					// loop moves on.
					if(e.getString("chat").equals("receiving") && e.getString("sender_id").equals(OtherMember_Id)){
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								try{
									
									setChatContentLeft(e.getString("text"),TimeUpdate.ChatTime(e.getString("Time")));}catch(Exception e){
									}		
							}
						});
			}
						
					// Advanced for every entry, shown or not, so sent messages and other senders'
					// entries are never checked again.
					lastCount++;
						
					}
					
						}catch(Exception e){
							
						}
				}
			}
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    boolean result = true ;

	    switch( keyCode )
	    {
	        // Back closes the chat and returns true to consume the key; every other key gets the
	        // default handling.
	        case KeyEvent.KEYCODE_BACK:
	            finish() ;
	            
	            break;

	        default:
	            result = super.onKeyDown( keyCode, event );
	            break;
	    }
		return result;
	}
	}
