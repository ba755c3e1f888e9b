/*
 * Composes and sends a private message to another member, using a recipient autocomplete box, a
 * subject and a body, each with a character-limit alert. Typing exactly two letters into the
 * recipient box downloads matching usernames into tempList. After the first download, an Update
 * thread polls every 300 ms and refilters tempList into allcontacts, which backs the dropdown
 * adapter. Picking a name, or pressing send with a typed name, looks the name up on the server to
 * set pid, the recipient's profile id; PostMessage then sends the encoded subject and body and
 * returns to the mailbox on success. Worker threads write pid and read typedName and last, while
 * both lists are changed only on the UI thread.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.NewMessageAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.SetImage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewMessageActivity extends Activity implements AdapterView.OnItemClickListener{	
	// widgets
	public TextView SendButton;
	private EditText subject;
	private EditText messagecontent;
	/**
	 * Subject limit: a 255-character subject gives 254 - 255 = -1 and raises the alert, so at most
	 * 254 characters fit without a warning.
	 */
	private int MAX_CHAR=254; //0-254
	public TextView remaining;
	/**
	 * One builder is shared by both limit alerts, so each dialog is built from whatever title and
	 * message were set last.
	 */
	AlertDialog.Builder alerter;
	Update update_obj;
	public TextView sub;
	public TextView to;
	AutoCompleteTextView textView;
	/**
	 * Set in onDestroy and checked by the Update thread on each pass; it is volatile so the
	 * polling thread sees the change.
	 */
	volatile boolean stopped = false;
	ProgressBar progressbar;
	/**
	 * Latches for the body (alert) and subject (alert1) limit dialogs, so each dialog shows once
	 * per overflow and rearms only when the text is back within its limit.
	 */
	boolean alert = false;
	boolean alert1 = false;
	/**
	 * Length of typedName at the last refilter by Update; the recipient watcher resets it to 0 on
	 * every edit so the next poll refilters.
	 */
	int last = 0;
	/**
	 * Empty means no recipient is resolved yet; every edit of the recipient box clears it.
	 */
	String pid = "";
	String subjectstr,contentstr;
	String message;
	ArrayList<String> allcontacts;
	ImageView pic;
	/**
	 * Recipient text after the previous edit, used to avoid downloading the two-letter list again
	 * for identical text.
	 */
	String previous;
	String typedName;
	/**
	 * Usernames from the latest download whose first letter matches; allcontacts holds the subset
	 * currently offered in the dropdown.
	 */
	ArrayList<String> tempList;
	NewMessageAdapter adapter;
	/**
	 * Details of the picked user (id, picture and sex), rebuilt on each pick.
	 */
	HashMap<String,String> mape;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newmessage);
				
		allcontacts = new ArrayList<String>();
		tempList = new ArrayList<String>();
		
		remaining = (TextView)findViewById(R.id.new_message_et_remaining);	
		pic = (ImageView)findViewById(R.id.new_message_profilepic);
		progressbar = (ProgressBar)findViewById(R.id.progressBar1);
		alerter = new AlertDialog.Builder(this);
		SendButton = (TextView)findViewById(R.id.new_message_send);
		subject = ((EditText)findViewById(R.id.new_message_et_subject));
		subject.setTypeface(MainActivity.Ubuntu(this));
		subject.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
										
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
								
			}

			@Override
			public void afterTextChanged(Editable s) {
				int getlen = s.toString().length();
				int subtractResult = MAX_CHAR - getlen;

				// The dialog appears on the first keystroke past the limit; later keystrokes stay
				// silent until the subject drops back to 254 characters or fewer.
				if(((subtractResult < 0) & !alert1)){
					invokeAlertDialog(null, "You have reached the maximum limit", alerter);
					alert1 = !alert1;
				}
				if(subtractResult >= 0)
					alert1 = false;
			}
			
		});
		messagecontent = (EditText)findViewById(R.id.new_message_et_content);
			
		messagecontent.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				int getlen = s.toString().length();
				// Counter shown to the user: for example, 10 typed characters display 245.
				int subtractResult = 255 - getlen;				
				remaining.setText(String.valueOf(subtractResult));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						
			}

			@Override
			public void afterTextChanged(Editable s) {
				int getlen = s.toString().length();
				// The body allows one more character than the subject: 256 characters gives -1 and
				// triggers the alert.
				int subtractResult = 255 - getlen;
				
				if(((subtractResult < 0) & !alert)){
					invokeAlertDialog(null, "You have reached the maximum limit", alerter);
					alert = !alert;
				}
				if(subtractResult >= 0)
					alert = false;
				
			}
			
		});
		
		// The adapter binds each contact to the newmsg_name view under the key "$username"; this
		// local array only feeds the adapter.
		String[] from = {"$username"};
		int[] to = {R.id.newmsg_name};
		messagecontent.setTypeface(MainActivity.Ubuntu(this));
		adapter = new NewMessageAdapter(this,allcontacts,from,to);
		textView =(AutoCompleteTextView)findViewById(R.id.new_message_mailtoET);
		textView.setAdapter(adapter);
		// The recipient watcher clears pid, toggles the spinner and starts the two-letter
		// download.
		textView.addTextChangedListener(listener);
		textView.setThreshold(3); //triggers after 3 letters have been typed				
		textView.setOnItemClickListener(this);
		SendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {								
						try {
							// The emptiness checks below run on the encoded text; trimmed-empty
							// input encodes to an empty string, so it still counts as empty.
							contentstr = URLEncoder.encode(messagecontent.getText().toString().trim(),"utf-8");
							subjectstr = URLEncoder.encode(subject.getText().toString().trim(),"utf-8");
						}catch(UnsupportedEncodingException e){							
						}
						
								// Counts empty fields. For example, an empty subject and body give
								// 2, which shows one combined toast instead of naming a single
								// field.
								int feedback_deter=0;
								if(subjectstr.length()<1)
								feedback_deter++;
								if(contentstr.length()<1)
								feedback_deter++;
								if(textView.getText().toString().trim().length()<1)
								feedback_deter++;
								
								if(feedback_deter>1)
								{
								Toast.makeText(NewMessageActivity.this, "Multiple fields are empty.", Toast.LENGTH_LONG).show();
								}
								else if(textView.getText().toString().trim().length()<1)
								{
								Toast.makeText(NewMessageActivity.this, "Please enter recipient name",Toast.LENGTH_LONG).show();
								}
								else if(subjectstr.length()<1)
								{
								Toast.makeText(NewMessageActivity.this, "Sorry, you haven't entered the subject",Toast.LENGTH_LONG).show();
								}
								else if(contentstr.length()<1)
								{
								Toast.makeText(NewMessageActivity.this, "Sorry, you haven't entered the message body",Toast.LENGTH_LONG).show();
								}
								else{ //all fields have text - send to server
									// but first..ensure pid!=""
									if(pid.length()<1){
										// pid is empty when the name was typed rather than picked,
										// or was edited after a pick, so the id must be looked up
										// by name before sending.
										String recipientName = textView.getText().toString().trim();
										// A one-character name is rejected with a toast instead of
										// being looked up.
										if(recipientName.length()>1){											
											final ProgressDialog alert = ProgressDialog.show(NewMessageActivity.this, null, "Loading user details...");
											new Thread(new Runnable(){

												@Override
												public void run() {
													// typedName holds the trimmed recipient text from
													// the last edit; the reply is matched
													// case-insensitively against recipientName, and the
													// last matching row wins.
													String resp = ConnectToNetwork.getData("AllContacts_ByName/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY + "&name=" + URLEncoder.encode(typedName), true);
													try {
														JSONObject jsobj = new JSONObject(resp);
														JSONArray jarr = jsobj.getJSONArray("result");
														for(int i=0; i < jarr.length(); i++){
															JSONObject js = jarr.getJSONObject(i);
															if(js.getString("username").equalsIgnoreCase(recipientName))
																pid = js.getString("profile_id");
														}
														
													
													}catch(Exception e){
														// On a network or parse failure the dialog is closed
														// here; the runnable below still runs and, with pid
														// empty, reports "Not a valid user".
														runOnUiThread(new Runnable(){
															public void run(){
																if(alert.isShowing()) alert.dismiss();
															}
														});														
													}
													
													// Toasts, views and AsyncTask.execute must run on
													// the UI thread, so the result is handled there.
													runOnUiThread(new Runnable(){
														public void run(){
															try{
																if(alert.isShowing()) alert.dismiss();
																if(pid.length() < 1){
																	Toast.makeText(NewMessageActivity.this, "Not a valid user", Toast.LENGTH_LONG).show();
																	progressbar.setVisibility(View.GONE);
																	pic.setVisibility(View.VISIBLE);
																	pic.setImageResource(R.drawable.icon);
																}
																
																else{
																	// A resolved id equal to the user's own profile id
																	// blocks sending.
																	if(pid.equals(MainActivity.MY_PROFILE_ID))
																		Toast.makeText(NewMessageActivity.this, "You cannot send a message to yourself.", Toast.LENGTH_LONG).show();
																	else{
																		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
																		imm.hideSoftInputFromWindow(messagecontent.getApplicationWindowToken(), 0);
																		new PostMessage().execute("");
																	}
									
																}
															}
															catch(Exception e){
															}
														}
													});
												}
											}).start();
											
										}
										else
											Toast.makeText(NewMessageActivity.this, "Please enter the recipient name", Toast.LENGTH_LONG).show();
											
									}
									else{ //already have pid
										if(pid.equals(MainActivity.MY_PROFILE_ID))
											Toast.makeText(NewMessageActivity.this, "You cannot send a message to yourself", Toast.LENGTH_LONG).show();
										else{
											InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(messagecontent.getApplicationWindowToken(), 0);
											new PostMessage().execute("");
										}
									}
										
								}					
			}
		});		
	}
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
	    final boolean result;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// CLEAR_TOP with SINGLE_TOP returns to an existing MailboxActivity and finishes the
	    	// activities above it, including this one.
	    	Intent i = new Intent(NewMessageActivity.this,MailboxActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);		    	
	    	startActivity(i);
	        result = true;
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	protected void onNewIntent(Intent data){
		super.onNewIntent(data);		
	}
	protected void onDestroy(){
		if(allcontacts != null)
			allcontacts.clear();
		if(adapter != null)
			adapter.notifyDataSetInvalidated();
		// Ends the Update polling thread at its next check.
		stopped = true;
		super.onDestroy();
	}
	/**
	 * Reuses the given builder with a title, message and non-cancelable OK button, so only OK
	 * closes the dialog; a null builder shows nothing.
	 */
	void invokeAlertDialog(String Title,String Message,AlertDialog.Builder _instance)
	    {
	      if(_instance != null)
	      {
	         _instance.setTitle(Title);
	         _instance.setCancelable(false);
	         _instance.setMessage(Message);
	         _instance.setPositiveButton("OK",new DialogInterface.OnClickListener()
	       	  { 
	    			public void onClick(DialogInterface dialog,int which) 
	    			{
						dialog.dismiss();	
					}
					});
	         _instance.show();
	      }
	    }
	 /**
	  * Watches the recipient box; it drives pid clearing, the spinner or placeholder, and the
	  * contact download.
	  */
	 TextWatcher listener = new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				pid = ""; //typed a new username without reselecting from the dropdown
			}

			@Override
			public void afterTextChanged(Editable s) {
				typedName = s.toString().trim();
				// Below three letters, the placeholder icon shows; from three letters on, the
				// spinner replaces it while matches are filtered.
				if(typedName.length() < 3){
					progressbar.setVisibility(View.GONE);
					pic.setVisibility(View.VISIBLE);
					pic.setImageResource(R.drawable.icon);
				}
				
				else if(typedName.length()>=3){
					pic.setVisibility(View.GONE);
					progressbar.setVisibility(View.VISIBLE);
				}
				last = 0;
				try{
					// Only exactly two letters download. For example, typing "ab" fetches the
					// server's matches for "ab", and typing "abc" afterwards filters that list
					// locally through Update.
					if(typedName.length() == 2 ){ 
						//load all contacts for first 2 letters
						if(!s.toString().equals(previous)){
							try {
								new DownloadContactsByName().execute(s.toString());
							}catch(Exception exp){exp.printStackTrace();}	
						}						
					}
					
				}catch(NumberFormatException e){}
						
				previous = s.toString();
				
			}		
		};
		
	/**
	 * Started once after the first download. Because the watcher resets last to 0 on every edit,
	 * any edit leaving more than two letters makes the next poll refilter on the UI thread.
	 */
	public class Update extends Thread{
		public void run(){
			while(true){
				
				try {
					sleep(300); //poll the buffer every 300 ms
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(stopped)
					return;
				boolean hasAdapter = false;
				if(adapter != null)
					hasAdapter = true;
				
				// typedName.length() != last is the signal that the recipient text changed since
				// the last refilter.
				if(hasAdapter && (typedName.length() != last)){
							if(typedName.length() > 2){
								runOnUiThread(new Runnable(){
									public void run(){
										
										last = typedName.length();
										allcontacts.clear();
										
										for(int i=0; i < tempList.size(); i++){
											String contact = tempList.get(i);
											// Keeps names beginning with the typed text, ignoring
											// case; for example, "Anna" stays for "an".
											if(((contact.toLowerCase().startsWith(typedName.toLowerCase())) | (contact.equalsIgnoreCase(typedName)))){
												allcontacts.add(contact);
											}
										}
										adapter.notifyDataSetChanged();
									}
								});
								
								
								
							}											
						}
						
				// Checked again so the loop exits promptly after posting a refilter if the
				// activity was destroyed meanwhile.
				if(stopped)
					return;
			}
		}
	}
	
	
	/**
	 * Shows a progress dialog, sends the message as a GET request, and handles the JSON reply on
	 * the UI thread.
	 */
	private class PostMessage extends AsyncTask<String, Void, String> {
		ProgressDialog alert;
		@Override
		protected  void onPreExecute() {
			alert = ProgressDialog.show(NewMessageActivity.this, null, "Sending message");	
		}
			
		@Override		
		protected String doInBackground(String... params) {
			// subjectstr and contentstr were URL-encoded in the send handler; pid is the recipient
			// id resolved by a pick or a name lookup.
			return ConnectToNetwork.getData("ComposeNewMessage/?sender=" + MainActivity.MY_PROFILE_ID + "&recipient=" + pid + "&sub=" + subjectstr + "&msg=" + contentstr + "&skey=" + MainActivity.SESSION_KEY, true);				
		}

		@Override
		protected void onPostExecute(String result) {
			try{
				alert.dismiss();
				JSONObject obj = new JSONObject(result);
				// A "Message" value of "success" (any case) counts as sent; the two intents below
				// differ only in SINGLE_TOP, chosen by whether the mailbox's current tab is
				// "sent".
				if(obj.getString("Message").equalsIgnoreCase("success")){
					Toast.makeText(NewMessageActivity.this, "Message sent successfully", Toast.LENGTH_LONG).show();
					if(MailboxActivity.currentTab.equals("sent")){
						Intent x = new Intent(NewMessageActivity.this,MailboxActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(x);
					}
					else{
						Intent x = new Intent(NewMessageActivity.this,MailboxActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(x);
					}
				}
				else{
					// Both a non-success reply and a parse failure pass the raw reply to
					// CheckJSON.investigateCause.
					CheckJSON.investigateCause(result, NewMessageActivity.this);
				}
			}catch(Exception e){
				CheckJSON.investigateCause(result, NewMessageActivity.this);
			}			
		}
	}
	/**
	 * Downloads contacts for a two-letter prefix. If typedName is no longer two letters when the
	 * background step runs, it returns "XX" and onPostExecute refilters the existing tempList
	 * instead.
	 */
	private class DownloadContactsByName extends AsyncTask<String, Void, String> {

				@Override
				protected  void onPreExecute() {					
				}
					
				@Override		
				protected String doInBackground(String... params) {
					
					if(typedName.length() == 2){										
						return ConnectToNetwork.getData("AllContacts_ByName/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY + "&name=" + URLEncoder.encode(params[0]),true);				
					}
					else{
						return "XX";
					}
				}

				@Override
				protected void onPostExecute(final String result) {
					try {
						if(!result.equals("XX")){
							JSONObject obj = new JSONObject(result);
							JSONArray jarr = obj.getJSONArray("result");
							tempList.clear();
							for (int i = 0; i < jarr.length(); i++) {								
								JSONObject obj1 = jarr.getJSONObject(i);
								String usernametemp = obj1.getString("username");

								// Keeps only usernames whose first letter matches typedName's
								// first letter; when typedName is empty, only names starting with
								// "///" pass.
								if(usernametemp.toLowerCase().startsWith((typedName.length() > 0) ? String.valueOf(typedName.toLowerCase().charAt(0)) : "///")){
									tempList.add(usernametemp);
		                       }
								
							}
							// The polling thread is created once per activity; later downloads
							// reuse it.
							if(update_obj == null){
								update_obj = new Update();
								update_obj.start();
							}
							
					}
					else{
						// The "XX" path filters immediately on the UI thread, with the same rule
						// Update uses.
						allcontacts.clear();
						for(int i=0; i < tempList.size(); i++){
							String contact = tempList.get(i);
							if((contact.toLowerCase().startsWith(typedName.toLowerCase())) | (contact.equalsIgnoreCase(typedName)))
								allcontacts.add(contact);
						}
						adapter.notifyDataSetChanged();
						}
					}catch(Exception e){
					}					
				}
			}

	/**
	 * Setting the picked text fires the recipient watcher, which clears pid and sets typedName to
	 * the picked name before the worker thread looks up the id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position,
			final long id) {
		subject.requestFocus();
		pic.setVisibility(View.GONE);
		progressbar.setVisibility(View.VISIBLE);
		try{
			final String pickedName =  allcontacts.get(position);
			textView.setText(pickedName);
			//fetch profile id
			new Thread(new Runnable(){
				public void run(){			    
				    // The lookup queries with typedName, now the picked name, and accepts only an
				    // exact, case-sensitive username match, stopping at the first.
				    final String resp = ConnectToNetwork.getData("AllContacts_ByName/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY + "&name=" + URLEncoder.encode(typedName), true);
				    try {
						JSONObject obj = new JSONObject(resp);
						JSONArray jarr = obj.getJSONArray("result");
						// Reset before the search so an earlier pick's details are never reused.
						mape = null;
						for (int i = 0; i < jarr.length(); i++) {
							JSONObject obj1 = jarr.getJSONObject(i);
							if(obj1.getString("username").equals(pickedName)){
								mape = new HashMap<String,String>();
								// The picked member's id is kept for sending.
								pid = obj1.getString("profile_id");						
								mape.put("$pid",pid);
								mape.put("$profpic",obj1.getString("Profile_Pic") );
								mape.put("$sex", obj1.getString("sex"));
								break;
							}									
						}
						// When no row matched, mape is null, which throws here and leads to the
						// error path below.
						final Bitmap bit = SetImage.getImageResource(mape.get("$profpic").toString(), Integer.parseInt(mape.get("$sex").toString()),NewMessageActivity.this);
						runOnUiThread(new Runnable(){
							public void run(){
								try{
									progressbar.setVisibility(View.GONE);
									pic.setVisibility(View.VISIBLE);								
									pic.setImageBitmap(bit);
									pic.setBackgroundResource(R.drawable.message_profilepicbg);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
						
					}catch(Exception e){
						// Any parse or image failure restores the picture view with the placeholder
						// and passes the raw reply to CheckJSON.
						runOnUiThread(new Runnable(){
							public void run(){
								try{
									progressbar.setVisibility(View.GONE);
									pic.setVisibility(View.VISIBLE);									
									// No earlier pick's picture stays for this one.
									pic.setImageResource(R.drawable.icon);
								}catch(Exception e){e.printStackTrace();}
								CheckJSON.investigateCause(resp,NewMessageActivity.this);
							}
						});
						
					}
				}
			}).start();
			
			
		}catch(Exception e){
			// If position is outside allcontacts, the spinner is hidden and the picture view
			// returns without any lookup.
			progressbar.setVisibility(View.GONE);
			pic.setVisibility(View.VISIBLE);
		}
		
	}
}
