/*
 * Shows one inbox message at a time, starting at the position passed in the "$index" extra, and
 * lets the user page through the inbox with Next/Prev buttons or horizontal swipes. Each page
 * change runs GetInboxMessage, which refetches the inbox list and copies the entry at index into
 * shared fields (message_id, sender_id, conversation_id, conversation_Count). It then loads either
 * the whole conversation thread or the single message body on background threads and builds the
 * views on the UI thread. The reply and delete menu actions read those same fields, so they act on
 * whichever entry was loaded last. Deleted and viewed positions are collected and handed back to
 * the caller by myFinish.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GifView;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the gesture listener so that swipes, fed in through dispatchTouchEvent, can drive the
 * same paging as the buttons.
 */
public class InsideInboxMessage extends Activity implements GestureDetector.OnGestureListener {
	public TextView header_sub,membername,sdate,scontent;
	LinearLayout singlekiss;
	private ImageView profile_image;
	private GestureDetector gScan;
	LinearLayout singleContent;
	/**
	 * Number of entries in the last loaded inbox list; it bounds index for paging and for the
	 * delete follow-up.
	 */
	int total;
	/**
	 * Request code for the reply screen, matched again in onActivityResult.
	 */
	final int _REQUEST = 97;
	/**
	 * Zero-based position into the inbox "result" array, moved by paging and by deletion.
	 */
	int index = 0;
	LinearLayout singlemsglayout, conversationmsglayout;
	private ImageButton NextMessage_Button, PrevMessage_Button;
	String message_id = "",conversation_id="",subject = "";
	/**
	 * A value above 1 selects the thread view and the whole-conversation delete endpoint.
	 */
	int conversation_Count;
	LayoutInflater inflator;
	ScrollView scroll;
	/**
	 * A sender_id of "0" marks a message with no user sender; isReadable then tells a system
	 * message ("no") from a deleted user ("yes").
	 */
	String sender_id = "",
			isReadable = "";
	Spanned DELETED;
	/**
	 * read_positions is created in onCreate, while deleted_positions is only created when a delete
	 * is first confirmed.
	 */
	ArrayList<Integer> deleted_positions,read_positions;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_inside_msg);
		// getInt yields 0 when the extras lack "$index", so the first entry is shown.
		index = getIntent().getExtras().getInt("$index");
		// The detector receives every touch through dispatchTouchEvent.
		gScan = new GestureDetector(this);
		header_sub = (TextView) findViewById(R.id.inside_mail_header);
		membername = (TextView) findViewById(R.id.inside_mail_membername);
		sdate = (TextView) findViewById(R.id.inside_mail_timeordate);
		scontent = (TextView) findViewById(R.id.inside_mail_content);
		profile_image = (ImageView) findViewById(R.id.inside_mail_memberphoto);
		scroll = (ScrollView) findViewById(R.id.ScrollView01);
		NextMessage_Button = (ImageButton) findViewById(R.id.inside_mail_Next_Message);
		PrevMessage_Button = (ImageButton) findViewById(R.id.inside_mail_Prev_message);
		singlemsglayout = (LinearLayout) findViewById(R.id.inside_mail_singlemsglayout);
		conversationmsglayout = (LinearLayout) findViewById(R.id.inside_mail_conversationmsglayout);
		singlekiss = (LinearLayout) findViewById(R.id.singlecontent);
		singleContent = (LinearLayout) findViewById(R.id.singlecontenttext);
		inflator = getLayoutInflater();
		// Label shown as the member name when the sender is "0" and is_readable is "yes".
		DELETED = Html.fromHtml("<b><font=RED>Deleted user<font></b>");
		
		read_positions = new ArrayList<Integer>();
		
		NextMessage_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: with total 5 and index 4, 4+1<5 is false, so only the toast appears.
				if (index + 1 < total) {
					index++;
					new GetInboxMessage().execute("");
					// After a forward move there is always an earlier entry, so Prev is shown
					// again.
					PrevMessage_Button.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(InsideInboxMessage.this,
							"No more messages", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		PrevMessage_Button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// index+1>1 is the same as index>0, so Prev stops at the first entry.
				if (index + 1 > 1) {
					index--;
					new GetInboxMessage().execute("");
					NextMessage_Button.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(InsideInboxMessage.this,
							"No more messages", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Initial load of the entry at the starting index.
		new GetInboxMessage().execute("");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inboxmail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.inboxmail_reply:
			// A sender id of "0" has no user to reply to, so reply is refused.
			if (!sender_id.equalsIgnoreCase("0")) {
				Intent in = new Intent(InsideInboxMessage.this, ReplyToMail.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				in.putExtra("$replyid", message_id);
				in.putExtra("$repsub", subject);
				// The outcome comes back through onActivityResult under _REQUEST.
				startActivityForResult(in, _REQUEST);
			} else
				Toast.makeText(this, "Sorry! You can't reply to a System Message", Toast.LENGTH_SHORT).show();
			break;
		case R.id.inboxmail_delete: 
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			ConfirmDeletioninvokeAlert(alert);
			break;
		}
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case _REQUEST:
			// The thread is not reloaded; the text from "$reptxt" is appended locally as a "Me"
			// bubble, but only when the result is OK and "$ifchanged" is true.
			if (resultCode == RESULT_OK
					&& data.getExtras().getBoolean("$ifchanged")) 
				try {
					View left = inflator.inflate(
							R.layout.mail_conversation_left, null);
					((TextView) left
							.findViewById(R.id.inside_mail_conversation_user))
							.setText("Me");
					((TextView) left
							.findViewById(R.id.inside_mail_conversationcontentleft))
							.setText(data.getStringExtra("$reptxt"));
					((TextView) left
							.findViewById(R.id.inside_mail_conversationtimeordateleft))
							.setText("recently");
					// For a single-message entry this layout is GONE, so it has to be made visible
					// for the appended reply to appear.
					if (conversationmsglayout.getVisibility() != View.VISIBLE) {
						conversationmsglayout.setVisibility(View.VISIBLE);
					}
					conversationmsglayout.addView(left);
					// Posting delays the scroll until layout has measured the new view, so the
					// scroll reaches the real bottom.
					if (scroll != null)
						scroll.post(new Runnable() {
							public void run() {
								scroll.fullScroll(ScrollView.FOCUS_DOWN);
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back goes through myFinish so the caller always receives the deleted and read position
		// lists.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myFinish();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A horizontal travel above 250 pixels counts as a swipe: right-to-left clicks Next and
		// left-to-right clicks Prev, which reuses their bounds checks and toasts; velocities are
		// ignored.
		float sensitivity = 250;
		if (e1.getX() - e2.getX() > sensitivity) {
			NextMessage_Button.performClick();
		} else if (e2.getX() - e1.getX() > sensitivity) {
			PrevMessage_Button.performClick();
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Calling super first still delivers touches to the normal views; the returned value is
		// the detector's, not the views'.
		super.dispatchTouchEvent(ev);
		return gScan.onTouchEvent(ev);
	}

	/**
	 * Performs the request on a plain thread and moves every dialog, toast and reload onto the UI
	 * thread.
	 */
	private void deleteMsg() {
		final ProgressDialog alert = ProgressDialog.show(
				InsideInboxMessage.this, null, "Deleting mail...");
		new Thread(new Runnable() {
			public void run() {
				String urldel;
				// A thread with more than one message is deleted as a whole by profile id; a
				// single message is deleted as recipient, using the sender id.
				if (conversation_Count > 1) {
					urldel = "DeleteConversationNew/?pid=" + MainActivity.MY_PROFILE_ID
							+ "&cid=" + conversation_id + "&skey="
							+ MainActivity.SESSION_KEY;
				} else {
					urldel = "DeleteMessageByRecipient/?sid=" + sender_id
							+ "&cid=" + conversation_id + "&rid="
							+ MainActivity.MY_PROFILE_ID + "&skey="
							+ MainActivity.SESSION_KEY;
				}
				final String resp = ConnectToNetwork.getData(urldel, true);
				InsideInboxMessage.this.runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (alert.isShowing())
								alert.dismiss();
							JSONObject json = new JSONObject(resp);
							String st = json.getString("Message");
							if (st.equalsIgnoreCase("success")) {
								// Example traces: total 3, index 2 gives total 2 and index==total,
								// so index drops to 1 and reloads; total 1, index 0 gives total 0,
								// so the screen finishes; total 3, index 0 gives 0<2, so the same
								// position is reloaded from the refetched list.
								total--;
								deleted_positions.add(index);
								Toast.makeText(InsideInboxMessage.this,
										"Mail deleted!", Toast.LENGTH_LONG)
										.show();
								if (index < total)
									new GetInboxMessage().execute("");
								else if (index == total) {

									if (total < 1)
										myFinish();
									else if (total >= 1) {
										index--;
										new GetInboxMessage().execute("");
									}
								}

							} else
								CheckJSON.investigateCause(resp,InsideInboxMessage.this);
						} catch (Exception e) {
							CheckJSON.investigateCause(resp,InsideInboxMessage.this);
						}
					}
				});
			}
		}).start();
	}
	/**
	 * The caller receives both position lists as extras under result code 8564, which it must
	 * check for.
	 */
	protected void myFinish(){
		try{
			Intent i = new Intent();
			i.putExtra("deldataset", deleted_positions);
			i.putExtra("readdata", read_positions);
			setResult(8564,i);
			finish();
		}catch(Exception e){
		}
	}
	@Override
	 protected void onDestroy() {
		if(scroll!=null)
			scroll.removeAllViews();
		super.onDestroy();
	}
	/**
	 * With a null builder no dialog is shown and nothing is deleted.
	 */
	void ConfirmDeletioninvokeAlert(AlertDialog.Builder builder) {
		if(builder!=null){
		builder.setTitle("Delete mail");
		builder.setMessage("Are you sure you want to delete this mail?");
		builder.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The list is created here so that the success path of deleteMsg has
						// somewhere to record the position.
						if(deleted_positions==null)
							deleted_positions = new ArrayList<Integer>();
						deleteMsg();
					}
				});
		builder.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		builder.show();
		}
	}

	/**
	 * Runs in three stages: the inbox list fetch in doInBackground, header fields in
	 * onPostExecute, then two threads for the avatar and the message body.
	 */
	private class GetInboxMessage extends AsyncTask<String, Void, String> {
		ProgressDialog alert;
		/**
		 * bmreadval starts as "1" and is overwritten from the entry's "bm_read".
		 */
		String resp1,bmreadval = "1";
		protected void onPreExecute() {
			alert = ProgressDialog.show(InsideInboxMessage.this, null,
					"Loading message...");
		}
		protected String doInBackground(String... arg0) {
			// The full list of up to 600 entries is fetched again on every page change; only the
			// entry at index is used.
			return ConnectToNetwork.getData("ViewInboxByLimit/?id="
					+ MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY + "&start=0&limit=600", true);
		}
		protected void onPostExecute(String result) {
			try {
				JSONObject js = new JSONObject(result);
				// total ends up as the number of entries actually returned, because the array
				// length replaces "Total rows".
				total = js.getInt("Total rows");
				JSONArray jarr = js.getJSONArray("result");
				total = jarr.length();
				// An index outside the array throws a JSONException, which reaches the outer
				// catch.
				js = jarr.getJSONObject(index);

				message_id = js.getString("message_id");
				sender_id = js.getString("sender_id");
				conversation_id = js.getString("conversation_id");
				conversation_Count = js.getInt("conversation_number");
				bmreadval = js.getString("bm_read");
				subject = js.getString("subject");
				isReadable = js.getString("is_readable");
				// Entries without "is_gift" count as not a gift.
				final Boolean isGift = js.has("is_gift") && js.getInt("is_gift") > 0;
					
				header_sub.setText(subject);
				if (sender_id.equals("0") && isReadable.equals("no"))
					membername.setText("System Message");
				else if (sender_id.equals("0") && isReadable.equals("yes"))
					membername.setText(DELETED);
				else
					membername.setText(StringUtility.stringNullFilter(js
									.getString("username")));
				
				final String url = StringUtility.stringNullFilter(js.getString("Profile_Pic"));
				final String gender=StringUtility.sexNullFilter(js.getString("sex"));
				new Thread(new Runnable(){
					public void run(){
						// An empty gender string is passed as 0 to SetImage.getImageResource.
						final Bitmap bit = SetImage.getImageResource(url, gender.length()<1?0:Integer.parseInt(gender), InsideInboxMessage.this);
						runOnUiThread(new Runnable(){
							public void run(){
						// Messages with no sender show the app icon instead of the fetched bitmap.
						if (sender_id.equals("0") && isReadable.equals("no"))
							profile_image.setImageBitmap(BitmapFactory
									.decodeResource(getResources(),
											R.drawable.icon));
						else
							profile_image.setImageBitmap(bit);
							}
						});
					}
				}).start();
				
				// The progress dialog opened in onPreExecute is dismissed by this thread's UI
				// runnable, not by onPostExecute.
				new Thread(new Runnable(){
					public void run(){
						if (conversation_Count > 1) {		//if more than 1
							// runOnUiThread from a background thread queues the runnable, so this
							// reset of the previous entry's views runs before the later runnable
							// that builds the new ones.
							runOnUiThread(new Runnable(){
								public void run(){
							conversationmsglayout.setVisibility(View.VISIBLE);
							singlemsglayout.setVisibility(View.GONE);
							conversationmsglayout.removeAllViews();	
								}
							});
							// resp1 is a task field; it is written here before the runnable that
							// reads it is posted.
							resp1 = ConnectToNetwork.getData(
									"Conversation_Details/?id="
											+ conversation_id + "&pid="
											+ MainActivity.MY_PROFILE_ID + "&skey="
											+ MainActivity.SESSION_KEY, true);
						} else {
							runOnUiThread(new Runnable(){
								public void run(){
							singlemsglayout.setVisibility(View.GONE);
							conversationmsglayout.setVisibility(View.GONE);
							conversationmsglayout.removeAllViews();
							singlekiss.removeAllViews();
							singleContent.removeAllViews();
								}
							});
							resp1 = ConnectToNetwork.getData(
									"Message_Details_Inverse/?id="+ message_id + "&pid="+ MainActivity.MY_PROFILE_ID + "&skey="+ MainActivity.SESSION_KEY, true);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								if (conversation_Count > 1) {
									try {
										if (alert.isShowing())
											alert.dismiss();
										JSONObject cjs = new JSONObject(resp1);
										JSONArray jarr = cjs.getJSONArray("result");
										// Each thread entry becomes one bubble, added in the order
										// the server returns them.
										for (int i = 0; i < jarr.length(); i++) {
											cjs = jarr.getJSONObject(i);

											String recep = cjs.getString("recipient_id");
											String txt = cjs.getString("text");
											String time = cjs.getString("Time");
											String convertedTime = TimeUpdate.timeset(time);
											String username = StringUtility.stringNullFilter(cjs.getString("username"));
											String user = username.length() < 1 ? " " : username;

											// Entries not addressed to this profile go in a left
											// bubble, and entries addressed to it go in a right
											// bubble; a username equal to PROFILE_NAME is shown as
											// "Me".
											if (!recep.equals(MainActivity.MY_PROFILE_ID)) {
												View left = inflator.inflate(R.layout.mail_conversation_left, null);
												((TextView) left.findViewById(R.id.inside_mail_conversation_user))
														.setText(user.equalsIgnoreCase(MainActivity.PROFILE_NAME) ? "Me" : user);
												
												// The kiss and wink marker strings are replaced by
												// fixed labels, and the kiss also adds an animated
												// GifView to the bubble.
												if (txt.contains("[smiles]58[/smiles]")) {
													((TextView) left.findViewById(R.id.inside_mail_conversationcontentleft))
															.setText(Html.fromHtml("<b><font color='RED'>Kissed you</font></b>"));
													GifView v = new GifView(InsideInboxMessage.this);
													v.setResource(R.drawable.kiss);
													v.setPadding(5, 5, 5, 5);
													((LinearLayout) left.findViewById(R.id.leftcontainer))
															.addView(v);
												}else if(txt.contains("[wink]4[/wink]")){
													((TextView) left.findViewById(R.id.inside_mail_conversationcontentleft))
													.setText(Html.fromHtml("<b><font color='BLUE'>Winked you</font></b>"));
												}else
													((TextView) left.findViewById(R.id.inside_mail_conversationcontentleft))
													.setText(txt);
												((TextView) left.findViewById(R.id.inside_mail_conversationtimeordateleft))
														.setText(convertedTime);
												conversationmsglayout.addView(left);
											} else {
												View right = inflator.inflate(R.layout.mail_conversation_right, null);
												((TextView) right.findViewById(R.id.inside_mail_conversation_userright))
														.setText(user.equalsIgnoreCase(MainActivity.PROFILE_NAME) ? "Me" : user);
												if (txt.contains("[smiles]58[/smiles]")) {
													((TextView) right.findViewById(R.id.inside_mail_conversationcontentright))
															.setText(Html.fromHtml("<b><font color='RED'>Kissed you</font></b>"));
													GifView v = new GifView(InsideInboxMessage.this);
													v.setResource(R.drawable.kiss);
													v.setPadding(5, 5, 5, 5);
													((LinearLayout) right.findViewById(R.id.rightcontainer))
															.addView(v);
												}else if(txt.contains("[wink]4[/wink]")){
													((TextView) right.findViewById(R.id.inside_mail_conversationcontentright))
													.setText(Html.fromHtml("<b><font color='BLUE'>Winked you</font></b>"));
												}
												else
													((TextView) right.findViewById(R.id.inside_mail_conversationcontentright))
													.setText(txt);
												((TextView) right.findViewById(R.id.inside_mail_conversationtimeordateright))
														.setText(convertedTime);
												conversationmsglayout.addView(right);
											}
										}
									} catch (Exception e) {
										CheckJSON.investigateCause(resp1, InsideInboxMessage.this);
										// Returning here skips the scroll reset when the thread
										// could not be built.
										return;
									}
									if (scroll != null) {
										// Resets to the top so the new entry is not shown at the
										// previous entry's scroll position.
										scroll.scrollTo(0, 0);
									}
								} else {
									try {
										if (alert.isShowing())
											alert.dismiss();
										singlemsglayout.setVisibility(View.VISIBLE);
										// Drops any listener left on the body text from an earlier
										// entry.
										scontent.setOnClickListener(null);
										JSONObject ijs = new JSONObject(resp1);
										JSONArray jarr = ijs.getJSONArray("result");
										// Only the first element of the result array is shown.
										ijs = jarr.getJSONObject(0);
										String txt = ijs.getString("text");
										// Marker handling applies only to user senders; for sender
										// "0" a gift's text is used as an image URL, and any other
										// message is shown as plain text.
										if(!sender_id.equals("0")){
											if (txt.contains("[smiles]58[/smiles]")) {						//kiss
												scontent.setText(Html.fromHtml("<b><font color='RED'>Kissed you</font></b>"));
												GifView view = new GifView(InsideInboxMessage.this);
												view.setPadding(5, 5, 5, 5);
												view.setResource(R.drawable.kiss);
												singlekiss.addView(view);
											}else if(txt.contains("[wink]4[/wink]")){	//winked you
												scontent.setText(Html.fromHtml("<b><font color='BLUE'>Winked you</font></b>"));
											}else
												scontent.setText(txt);
										}else if(isGift){	//if Gift
											final String gift = txt;
											new Thread(new Runnable(){
												public void run(){
											try{
												// The text is opened as a URL on this thread and the
												// image is placed in imageView1 on the UI thread with
												// the body cleared; on failure the exception is
												// printed and the body keeps its earlier text.
												InputStream is = (InputStream) new URL(gift).getContent();
												try{
											    final Drawable d = Drawable.createFromStream(is, "src name");
											    runOnUiThread(new Runnable(){
													public void run(){
											    ImageView view = (ImageView)findViewById(R.id.imageView1);
											    view.setImageDrawable(d);
											    scontent.setText("");
													}
												});
												}finally{
													is.close();
												}
											}catch(Exception e) {
												System.out.println("Exc="+e);
												}
												}
											}).start();
										}else
											scontent.setText(txt);
										sdate.setText(TimeUpdate.timeset(ijs.getString("DateTime")));
									} catch (Exception e) {
										CheckJSON.investigateCause(resp1, InsideInboxMessage.this);
									}
								}
							}
						});
					}
				}).start();
				// The non-short-circuit | still checks both values; "0" and "1" both record the
				// position, other values do not, and revisiting a position adds it again.
				if (bmreadval.equals("0") | bmreadval.equals("1")) {			//mark as read
					read_positions.add(index);
				}
			} catch (Exception e) {
				// Any parse failure closes the dialog here, because the body thread that would
				// close it is never started.
				if (alert.isShowing())
					alert.dismiss();
				CheckJSON.investigateCause(result, InsideInboxMessage.this);
			}
		}
	}

}
