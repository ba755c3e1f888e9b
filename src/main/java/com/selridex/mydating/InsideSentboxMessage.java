/*
 * Shows one message from the user's sent mail, chosen by the "$index" extra, and lets the user
 * step to neighbouring messages with buttons or horizontal swipes, or delete the shown one. Every
 * step runs GetSentboxMessage, which reloads the whole sent list, reads the entry at index, then
 * fetches either the full conversation thread or the single message body and draws it. The fields
 * index, total, conversation_id, _message_id, conversation_Count and recep carry state from that
 * loader to deleteMsg, which picks its endpoint from them. Deleted positions are gathered and
 * handed back to the caller through the result intent when the screen closes.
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
import android.text.Html;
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
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InsideSentboxMessage extends Activity implements
		GestureDetector.OnGestureListener {

	public TextView header_sub, membername, sdate, scontent;
	private ImageButton NextMessage_Button, PrevMessage_Button;
	private ImageView profile_image;
	/**
	 * Number of messages in the sent list; the loader sets it from the length of the returned
	 * array, and each successful delete lowers it by one.
	 */
	int total;
	/**
	 * Zero-based position of the shown message in the sent list; it starts from the "$index"
	 * extra.
	 */
	int index = 0;
	/**
	 * The shown entry's "conversation_number"; a value above 1 means a thread view and a
	 * whole-conversation delete.
	 */
	int conversation_Count = 0;
	String _message_id = "";
	String conversation_id = "";
	/**
	 * Recipient id read from the detail response; for a thread it ends as the last item's
	 * recipient, and it becomes the rid parameter of a single-message delete.
	 */
	String recep = "";
	LinearLayout singlemsglayout, conversationmsglayout;
	LayoutInflater inflator;
	private GestureDetector gScan;
	/**
	 * Only deleted_positions is used, and it stays null until the user confirms a delete.
	 */
	ArrayList<Integer> deleted_positions, read_positions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_inside_msg);

		index = getIntent().getExtras().getInt("$index");

		// Fed from dispatchTouchEvent, so swipes anywhere in the activity reach onFling.
		gScan = new GestureDetector(this);

		header_sub = (TextView) findViewById(R.id.inside_mail_header);
		membername = (TextView) findViewById(R.id.inside_mail_membername);
		sdate = (TextView) findViewById(R.id.inside_mail_timeordate);
		scontent = (TextView) findViewById(R.id.inside_mail_content);

		profile_image = (ImageView) findViewById(R.id.inside_mail_memberphoto);
		NextMessage_Button = (ImageButton) findViewById(R.id.inside_mail_Next_Message);
		PrevMessage_Button = (ImageButton) findViewById(R.id.inside_mail_Prev_message);

		singlemsglayout = (LinearLayout) findViewById(R.id.inside_mail_singlemsglayout);
		conversationmsglayout = (LinearLayout) findViewById(R.id.inside_mail_conversationmsglayout);

		inflator = getLayoutInflater();

		NextMessage_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves forward only while a later entry exists: with total 5, index 3 steps to 4,
				// but at index 4 the toast shows instead.
				if ((index + 1) < total) {
					++index;
					new GetSentboxMessage().execute("");
				} else {
					Toast.makeText(InsideSentboxMessage.this,
							"No more messages", Toast.LENGTH_SHORT).show();
				}
			}
		});
		PrevMessage_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as index >= 1, so stepping back stops at the first entry.
				if ((index + 1) > 1) {
					--index;
					new GetSentboxMessage().execute("");
				} else {
					Toast.makeText(InsideSentboxMessage.this,
							"No more messages", Toast.LENGTH_SHORT).show();
				}
			}
		});
		new GetSentboxMessage().execute("");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sentmail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.sentmail_delete:
			AlertDialog.Builder alert = new AlertDialog.Builder(InsideSentboxMessage.this);
			// Nothing is removed until the dialog's Delete button reaches deleteMsg.
			ConfirmDeletioninvokeAlert(alert);

			break;
		}

		return true;
	}

	private void deleteMsg() {
		final ProgressDialog alert = ProgressDialog.show(
				InsideSentboxMessage.this, null, "Deleting mail...");

		new Thread(new Runnable() {

			@Override
			public void run() {
				String urldel = null;
				// a multi-message conversation is deleted as a whole
				if (conversation_Count > 1)
					urldel = "DeleteConversationNew/?pid="
							+ MainActivity.MY_PROFILE_ID + "&cid="
							+ conversation_id + "&skey="
							+ MainActivity.SESSION_KEY;
				else
					urldel = "DeleteMessageBySender/?sid="
							+ MainActivity.MY_PROFILE_ID + "&rid=" + recep
							+ "&cid=" + conversation_id + "&skey="
							+ MainActivity.SESSION_KEY;

				// Blocking network call, so it runs on this plain worker thread; the reply is
				// handled on the UI thread below.
				final String resp = ConnectToNetwork.getData(urldel, true);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (alert.isShowing()) {
								alert.dismiss();
							}

							// A reply whose "Message" isn't success, or that fails to parse, goes
							// to CheckJSON.investigateCause and leaves index and total unchanged.
							if (new JSONObject(resp).getString("Message")
									.equalsIgnoreCase("success")) {
								// After removal the list shifts down, so the same index now names
								// the next message. With total 3, deleting index 1 gives total 2
								// and reloads index 1; deleting index 2 makes index equal total,
								// so index drops to 1; deleting the only message leaves total 0
								// and closes the screen.
								--total;
								deleted_positions.add(index);
								Toast.makeText(InsideSentboxMessage.this,
										"Mail deleted!", Toast.LENGTH_LONG)
										.show();
								if (index < total) {
									new GetSentboxMessage().execute("");
								} else if (index == total) {
									if (total < 1) {
										myFinish();
									} else if (total >= 1) {
										--index;
										new GetSentboxMessage().execute("");
									}
								}

							} else {
								CheckJSON.investigateCause(resp,
										InsideSentboxMessage.this);
							}
						} catch (Exception e) {
							CheckJSON.investigateCause(resp,
									InsideSentboxMessage.this);
						}

					}
				});

			}
		}).start();

	}

	/**
	 * A new instance is created for every load because an AsyncTask can execute only once.
	 */
	private class GetSentboxMessage extends
			AsyncTask<String, Void, String> {
		/**
		 * Detail response, written on a worker thread and read in a UI callback that is posted
		 * after the write.
		 */
		String resp1;
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(InsideSentboxMessage.this, null,
					"Loading message...");
		}

		@Override
		protected String doInBackground(String... params) {

			// Fetches the first 600 sent entries on every load; only the one at index is used.
			return ConnectToNetwork.getData("SendMailByLimit/?id="
					+ MainActivity.MY_PROFILE_ID + "&skey="
					+ MainActivity.SESSION_KEY + "&start=0&limit=600", true);

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject js = new JSONObject(result);
				total = js.getInt("Total rows");
				JSONArray jarr = js.getJSONArray("result");

				// Navigation relies on the array length, which replaces the "Total rows" value
				// read just above.
				total = jarr.length();
				// Throws if index is past the end, which sends control to the outer catch that
				// dismisses the dialog.
				js = jarr.getJSONObject(index);
				_message_id = js.getString("message_id");
				conversation_id = js.getString("conversation_id");

				conversation_Count = js.getInt("conversation_number");

				final String subject = js.getString("subject");

				header_sub.setText(subject);
				membername.setText(StringUtility.stringNullFilter(js
						.getString("username")));
				final String url = StringUtility.stringNullFilter(js
						.getString("Profile_Pic"));
				final String gender = StringUtility.sexNullFilter(js
						.getString("sex"));

				// The profile image is loaded off the UI thread and set once ready; the gender
				// text must parse as an int.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final Bitmap bit = SetImage.getImageResource(url,
								Integer.parseInt(gender),
								InsideSentboxMessage.this);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								profile_image.setImageBitmap(bit);
							}
						});
					}
				}).start();

				// Detail fetch runs off the UI thread; layout changes are posted back with
				// runOnUiThread before and after the request.
				new Thread(new Runnable() {

					@Override
					public void run() {

						if (conversation_Count > 1) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									try {
										singlemsglayout.setVisibility(View.GONE);
										conversationmsglayout
												.setVisibility(View.VISIBLE);

										// Clears rows from the previously shown thread so stepping
										// between messages doesn't stack them.
										conversationmsglayout.removeAllViews();

									} catch (Exception e1) {
										e1.printStackTrace();
									}

								}
							});
							resp1 = ConnectToNetwork
									.getData("Conversation_Details/?id="
											+ conversation_id + "&pid="
											+ MainActivity.MY_PROFILE_ID
											+ "&skey="
											+ MainActivity.SESSION_KEY, true);
						} else {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (conversationmsglayout != null) {
										conversationmsglayout.removeAllViews();
										conversationmsglayout
												.setVisibility(View.GONE);
									}
								}
							});
							resp1 = ConnectToNetwork
									.getData("Message_Details/?id="
											+ _message_id + "&pid="
											+ MainActivity.MY_PROFILE_ID
											+ "&skey="
											+ MainActivity.SESSION_KEY, true);
						}

						// The progress dialog from onPreExecute is dismissed only here or in the
						// outer catch, so it stays up until the details arrive.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (conversation_Count > 1) {

									try {

										if (alert.isShowing()) {
											alert.dismiss();
										}

										JSONArray jarr = new JSONObject(resp1)
												.getJSONArray("result");
										View view;
										TextView username, content, time_date;
										String user, time, convertedTime, txt, username1;

										// One row per thread item: items whose recipient isn't
										// this profile use the left layout, the rest use the right
										// one.
										for (int i = 0; i < jarr.length(); i++) {
											JSONObject cjs = jarr.getJSONObject(i);
											recep = cjs.getString("recipient_id");
											txt = cjs.getString("text");
											time = cjs.getString("Time");
											convertedTime = TimeUpdate
													.timeset(time);

											username1 = StringUtility
													.stringNullFilter(cjs
															.getString("username"));

											// An empty filtered username is shown as a single
											// space.
											if (username1.length() < 1)
												user = " ";
											else
												user = username1;

											if (!recep
													.equals(MainActivity.MY_PROFILE_ID)) {
												view = inflator
														.inflate(
																R.layout.mail_conversation_left,
																null);
												username = (TextView) view
														.findViewById(R.id.inside_mail_conversation_user);

												// A name equal to PROFILE_NAME, ignoring case, is
												// shown as "Me".
												if (user.equalsIgnoreCase(MainActivity.PROFILE_NAME))
													user = "Me";

												username.setText(user);

												content = (TextView) view
														.findViewById(R.id.inside_mail_conversationcontentleft);
												
												// Text carrying one of these tags is shown as a
												// styled HTML line instead of the raw text; the red
												// line includes the subject.
												if (txt.contains("[smiles]58[/smiles]"))
													content.setText(Html
															.fromHtml("<b><font color='RED'>Kissed "
																	+ subject
																	+ "</font></b>"));
												else if (txt.contains("[wink]4[/wink]"))
													content.setText(Html
															.fromHtml("<b><font color='BLUE'>Winked you</font></b>"));
												else
													content.setText(txt);

												time_date = (TextView) view
														.findViewById(R.id.inside_mail_conversationtimeordateleft);
												time_date
														.setText(convertedTime);
												conversationmsglayout
														.addView(view);
											} else {
												view = inflator
														.inflate(
																R.layout.mail_conversation_right,
																null);
												username = (TextView) view
														.findViewById(R.id.inside_mail_conversation_userright);
												if (user.equalsIgnoreCase(MainActivity.PROFILE_NAME))
													user = "Me";
												username.setText(user);

												content = (TextView) view
														.findViewById(R.id.inside_mail_conversationcontentright);
												
												if (txt.contains("[smiles]58[/smiles]"))
													content.setText(Html
															.fromHtml("<b><font color='RED'>Kissed "
																	+ subject
																	+ "</font></b>"));
												else if (txt.contains("[wink]4[/wink]"))
													content.setText(Html
															.fromHtml("<b><font color='BLUE'>Winked you</font></b>"));
												else
													content.setText(txt);

												time_date = (TextView) view
														.findViewById(R.id.inside_mail_conversationtimeordateright);
												time_date
														.setText(convertedTime);
												conversationmsglayout
														.addView(view);
											}
										}
									} catch (Exception ex) {
										CheckJSON.investigateCause(resp1,
												InsideSentboxMessage.this);
									}
								} else {
									// Single-message branch: only the first result entry is read.
									singlemsglayout.setVisibility(View.VISIBLE);
									try {

										if (alert.isShowing()) {
											alert.dismiss();
										}

										JSONObject js = new JSONObject(resp1);
										JSONArray jarr = js
												.getJSONArray("result");
										JSONObject ijs = jarr.getJSONObject(0);
										recep = ijs.getString("recipient_id");
										final String txt = ijs
												.getString("text");
										
										if (txt.contains("[smiles]58[/smiles]"))
											scontent.setText(Html
													.fromHtml("<b><font color='RED'>Kissed "
															+ subject
															+ "</font></b>"));
										else if (txt.contains("[wink]4[/wink]"))
											scontent.setText(Html
													.fromHtml("<b><font color='BLUE'>Winked you</font></b>"));
										else
											scontent.setText(txt);

										sdate.setText(TimeUpdate.timeset(ijs
												.getString("DateTime")));

									} catch (Exception ex) {
										CheckJSON.investigateCause(resp1,
												InsideSentboxMessage.this);
									}
								}
							}
						});
					}
				}).start();

			} catch (Exception e) {

				// Reached when the list response can't be parsed or has no entry at index; the
				// details thread never starts, so the dialog is closed here.
				if (alert.isShowing()) {
					alert.dismiss();
				}

				CheckJSON.investigateCause(result, InsideSentboxMessage.this);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through myFinish so the caller receives the deleted positions.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			myFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float sensitivity = 250;
		// Horizontal travel over 250 pixels counts as a swipe: right-to-left acts as Next and
		// left-to-right as Prev, each through performClick so the button bound checks apply.
		if ((e1.getX() - e2.getX()) > sensitivity) {
			NextMessage_Button.performClick();
		} else if ((e2.getX() - e1.getX()) > sensitivity) {
			PrevMessage_Button.performClick();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Normal dispatch runs first so buttons and scrolling keep working; the detector's result
		// is what gets returned.
		super.dispatchTouchEvent(ev);
		return gScan.onTouchEvent(ev);
	}

	/**
	 * Returns the deleted positions under "deldataset" with result code 8564; the list is null if
	 * nothing was deleted.
	 */
	protected void myFinish() {
		try {
			Intent i = new Intent();
			i.putExtra("deldataset", deleted_positions);
			setResult(8564, i);
			finish();
		} catch (Exception ex) {

		}
	}

	void ConfirmDeletioninvokeAlert(AlertDialog.Builder _instance) {


		if (_instance != null) {

			_instance.setTitle("Delete mail");

			_instance.setMessage("Are you sure you want to delete this mail?");

			_instance.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
					// Created here because deleteMsg's success callback adds to it.
					if (deleted_positions == null)
						deleted_positions = new ArrayList<Integer>();
					deleteMsg();
				}
			});

			_instance.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}

	}
}
