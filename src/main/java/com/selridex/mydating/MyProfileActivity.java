/*
 * Shows the signed-in member's own profile. onCreate binds the views, then starts MyProfileDetail,
 * which fetches the profile JSON, fills the text fields and loads the photo on a worker thread. An
 * UpdateNotif thread polls every four seconds to refresh the chat notification count. It also
 * brings back the bottom toolbar hidden by HideButton once that count changes, and it ends when
 * onDestroy sets the volatile stopped flag. Log-out sends a sign-out request off the UI thread and
 * then opens the sign-in screen; the "$from" extra decides what the back key does.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GenderFinder;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.StringUtility;

import org.json.JSONObject;

public class MyProfileActivity extends Activity {

	/**
	 * Raw "sex" value from the profile reply; a number above 3 switches the labels to plural
	 * wording.
	 */
	public String sex;
	RelativeLayout bottomtoolbar;
	private ImageButton HideButton;
	public ImageView Seperationline, profile_image;
	TableLayout linearLayout1;
	private ScrollView scroll_parent;

	TextView IAM, LOOK, BIRTH, REAL, HEAD, MATCH, Notification_Number,
			Text_Iam, Text_LookingFor, Text_RealName, UserName,
			Text_Headline, Text_DOB, Text_MatchAge, Text_GeneralDescription,
			readmore;

	private TextView log_out;
	/**
	 * Volatile because onDestroy writes it on the UI thread while the UpdateNotif thread reads it.
	 */
	volatile boolean stopped = false;
	/**
	 * Set by HideButton together with previous_chatcount; the poll loop shows the toolbar again
	 * once the live chat count differs from the saved one.
	 */
	boolean _hidden = false;
	int _from = MainActivity._FROMHOMESCREEN;
	int previous_chatcount = 0;

	/**
	 * Full general description for the read-more screen; it stays empty until the profile loads,
	 * so read-more does nothing before then.
	 */
	String des = "";
	ProgressDialog _alert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprofile);
		// Requires the starting intent to carry extras with "$from"; the value picks the back-key
		// behavior in onKeyDown.
		_from = this.getIntent().getExtras().getInt("$from");
		Seperationline = (ImageView) findViewById(R.id.Seperationline);

		IAM = (TextView) findViewById(R.id.iam_1);
		IAM.setTypeface(MainActivity.Ubuntu(this));

		LOOK = (TextView) findViewById(R.id.Look_1);
		LOOK.setTypeface(MainActivity.Ubuntu(this));

		BIRTH = (TextView) findViewById(R.id.birth_1);
		BIRTH.setTypeface(MainActivity.Ubuntu(this));

		REAL = (TextView) findViewById(R.id.real_1);
		REAL.setTypeface(MainActivity.Ubuntu(this));

		HEAD = (TextView) findViewById(R.id.head_1);
		HEAD.setTypeface(MainActivity.Ubuntu(this));

		MATCH = (TextView) findViewById(R.id.match_1);
		MATCH.setTypeface(MainActivity.Ubuntu(this));

		log_out = (TextView) findViewById(R.id.logout);

		scroll_parent = (ScrollView) findViewById(R.id.scrollView2);
		HideButton = (ImageButton) findViewById(R.id.HideButton);
		bottomtoolbar = (RelativeLayout) findViewById(R.id.BottomNavigationBar);
		Notification_Number = (TextView) findViewById(R.id.Notification_Number);

		profile_image = (ImageView) findViewById(R.id.memberphoto);
		UserName = (TextView) findViewById(R.id.tv_username);
		Text_Iam = (TextView) findViewById(R.id.txt_iam);
		Text_LookingFor = (TextView) findViewById(R.id.txt_lookingfor);
		Text_RealName = (TextView) findViewById(R.id.txt_realname);
		Text_Headline = (TextView) findViewById(R.id.txt_headings);
		Text_DOB = (TextView) findViewById(R.id.txt_dob);
		Text_MatchAge = (TextView) findViewById(R.id.txt_matchage);
		Text_GeneralDescription = (TextView) findViewById(R.id.txt_generaldescrpiption);
		readmore = (TextView) findViewById(R.id.txt_readmoremp);
		linearLayout1 = (TableLayout) findViewById(R.id.linearLayout1);

		// Lets the description and headline scroll their own text inside the outer ScrollView.
		Text_GeneralDescription.setMovementMethod(new ScrollingMovementMethod());
		Text_Headline.setMovementMethod(new ScrollingMovementMethod());

		// A touch on the page lets the parents intercept again, so the page scrolls; returning
		// false keeps default touch handling.
		scroll_parent.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Text_GeneralDescription.getParent()
						.requestDisallowInterceptTouchEvent(false);
				Text_Headline.getParent()
						.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		// A touch on the description stops its parent from intercepting, so the gesture scrolls
		// the text rather than the page.
		Text_GeneralDescription.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Text_GeneralDescription.getParent()
						.requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		Text_Headline.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				Text_Headline.getParent().requestDisallowInterceptTouchEvent(
						true);
				return false;
			}
		});

		// Started after every view is bound, because onPostExecute writes into those views.
		new MyProfileDetail().execute("");

		Notification_Number
				.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));

		// The sign-out request runs on a plain thread and its reply is not read; the finally block
		// opens sign-in even if dismissing the dialog throws.
		log_out.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ProgressDialog alert1 = ProgressDialog.show(
						MyProfileActivity.this, null, "Logging off...");
				new Thread(new Runnable() {
					public void run() {
						ConnectToNetwork.getData("SignOut/?id="
								+ MainActivity.MY_PROFILE_ID, true);
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									if (alert1.isShowing()) {
										alert1.dismiss();
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									Intent i = new Intent(
											MyProfileActivity.this,
											SignInActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(i);
								}
							}
						});
					}
				}).start();
			}
		});

		// Only descriptions longer than 50 characters open ReadMore, which receives the full text
		// as "$moretxt"; shorter ones are already fully shown.
		readmore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (des.length() > 50) {
					startActivity(new Intent(MyProfileActivity.this,
							ReadMore.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP)
							.putExtra("$moretxt", des));
				}
			}
		});

		Notification_Number.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (MainActivity.MY_NOTIFICATIONS_CHAT > 0) {
					startActivity(new Intent(MyProfileActivity.this,
							NotificationActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP));
				} else {
					Toast.makeText(MyProfileActivity.this,
							"You don't have any chat notifications",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Saves the current chat count so the poll loop can tell when a new notification arrives.
		HideButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				bottomtoolbar.setVisibility(View.GONE);
				_hidden = true;
				previous_chatcount = MainActivity.MY_NOTIFICATIONS_CHAT;
			}
		});

		// Started last, once Notification_Number and bottomtoolbar are bound, since the loop
		// updates both.
		new UpdateNotif().start();
	}

	/**
	 * Coming from the news feed, back just finishes this screen; from anywhere else it brings up
	 * the home screen, reusing an existing instance. Back is always consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_from == MainActivity._FROMNEWSFEED) {
				this.finish();
			} else
				startActivity(new Intent(this, HomeScreenActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);

		return res;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Setting stopped ends the poll loop after at most one more wait; the loading dialog is closed
	 * if it is still up.
	 */
	@Override
	protected void onDestroy() {
		stopped = true;
		if (_alert != null)
			_alert.dismiss();
		super.onDestroy();
	}

	/**
	 * Loads the profile once; the raw reply goes to CheckJSON when it cannot be parsed.
	 */
	private class MyProfileDetail extends AsyncTask<String, Void, String> {

		JSONObject js;

		@Override
		protected void onPreExecute() {
			_alert = ProgressDialog.show(MyProfileActivity.this, null,
					"Loading...");
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The request carries the profile id and session key from MainActivity.
			return ConnectToNetwork.getData(
					"/Profile_Detail/index.php?id="
							+ MainActivity.MY_PROFILE_ID + "&skey="
							+ MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing so the dialog also closes when parsing fails.
			_alert.dismiss();
			try {

				js = new JSONObject(result);
				UserName.setText(StringUtility.stringNullFilter(js
						.getString("username")));
				sex = js.getString("sex");

				// For example sex "4" shows "We are" and "Our real name"; for values up to 3 the
				// layout's labels stay. A non-numeric value throws and lands in the catch.
				if (Integer.parseInt(sex) > 3) {
					IAM.setText("We are");
					REAL.setText("Our real name");
				}

				// Stored globally and passed to SetImage below when the photo is loaded.
				MainActivity.MY_GENDER = Integer.parseInt(sex);

				Text_Iam.setText(GenderFinder.getGenderFrom(sex));
				Text_LookingFor.setText(GenderFinder.getGenderFrom(js
						.getString("match_sex")));
				Text_RealName.setText(StringUtility.stringNullFilter(js
						.getString("real_name")));
				Text_Headline.setText(StringUtility.stringNullFilter(js
						.getString("headline")));
				Text_DOB.setText(StringUtility.stringNullFilter(js
						.getString("birthdate")));
				Text_MatchAge.setText(StringUtility.stringNullFilter(js
						.getString("match_agerange")));
				des = StringUtility.stringNullFilter(js
						.getString("general_description"));
				Text_GeneralDescription.setText(des);

				final String ProfPic = js.getString("Profile_Image");

				// The bitmap is built on a worker thread and set on the UI thread; requestLayout
				// makes the table resize around the new image.
				new Thread(new Runnable() {
					public void run() {
						final Bitmap _bmp = SetImage.getImageResource(ProfPic,
								MainActivity.MY_GENDER, MyProfileActivity.this);
						runOnUiThread(new Runnable() {
							public void run() {
								profile_image.setImageBitmap(_bmp);
								linearLayout1.requestLayout();
							}
						});
					}
				}).start();
			} catch (Exception e) {
				// Any failure here, such as a null reply, a missing key or a non-numeric sex, is
				// handed over with the raw reply.
				CheckJSON.investigateCause(result,
						MyProfileActivity.this);

			}
		}

	}

	/**
	 * Refreshes the chat badge until stopped is set.
	 */
	private class UpdateNotif extends Thread {

		final int _WAIT = 4000;

		public void run() {
			while (true) {
				try {
					sleep(_WAIT);
				} catch (InterruptedException e) {
					// An interrupt only cuts the wait short; the loop still checks stopped next.
					e.printStackTrace();
				}
				if (stopped) {
					break;
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							// Checked again on the UI thread, since the activity may have been
							// destroyed between posting and running.
							if (!stopped) {
								if (_hidden
										&& previous_chatcount != MainActivity.MY_NOTIFICATIONS_CHAT) {
									bottomtoolbar.setVisibility(View.VISIBLE);
									_hidden = false;
								}
								Notification_Number.setText(String
										.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
							}
						}
					});
				}
			}
		}

	}

}
