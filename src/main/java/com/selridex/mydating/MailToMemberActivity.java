/*
 * Shows a compose window for sending one message to one member, taking the recipient's id, photo
 * URL, gender and username from the launching intent's extras. The window width is set to the
 * screen width less 30 pixels, both on creation and after configuration changes. Text watchers on
 * the subject and body each show one alert when the text passes its limit. The member photo is
 * loaded on a worker thread and posted back to the UI thread. Send validates the fields, calls
 * ComposeNewMessage on another worker thread and reads the JSON "Message" field on the UI thread
 * to return to the member profile or pass the response to CheckJSON.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.SetImage;

import java.net.URLEncoder;

import org.json.JSONObject;

public class MailToMemberActivity extends Activity {

	EditText sub, content;
	Button send_btn;
	ImageView profile_pic;
	TextView member;
	AlertDialog.Builder alerter;
	DisplayMetrics metrics;

	int sex = 0;
	/**
	 * alert latches the body warning and alert1 the subject warning, so each limit dialog appears
	 * once per crossing instead of on every keystroke.
	 */
	boolean stopped = false, alert = false, alert1 = false;
	/**
	 * tosendsub and tosendcontent are filled on Send, first trimmed and then URL-encoded, and are
	 * read from the request thread.
	 */
	String mailTo = "", profile_Id = "", pic_url = "", tosendsub = "",
			tosendcontent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mailto);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The height wraps the content, so only the width follows the screen;
		// onConfigurationChanged repeats this using the same metrics object.
		getWindow().setLayout(metrics.widthPixels - 30,
				LayoutParams.WRAP_CONTENT);

		// All four extras come from the launching intent; an empty profile id is caught later by
		// the Send validation.
		profile_Id = getIntent().getExtras().getString("$pid");
		pic_url = getIntent().getExtras().getString("pic");
		sex = getIntent().getExtras().getInt("gender");
		mailTo = getIntent().getExtras().getString("username");

		alerter = new AlertDialog.Builder(this);

		profile_pic = (ImageView) findViewById(R.id.mail_to_memberphoto);
		send_btn = (Button) findViewById(R.id.mail_to_send);
		sub = (EditText) findViewById(R.id.mail_to_subject);
		content = (EditText) findViewById(R.id.mail_to_content);
		member = (TextView) findViewById(R.id.mail_to_memberbame);
		member.setText(mailTo);

		sub.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// warn once when the subject goes over the limit
				int len = s.toString().length();
				// Example: a 255-character subject gives balance -1, so the alert shows and alert1
				// becomes true; further typing shows nothing until the subject is back to 254
				// characters or fewer, which clears the latch.
				int balance = 254 - len;
				if (balance < 0 & !alert1) {
					invokeAlertDialog(null,
							"You have reached the maximum limit", alerter);
					alert1 = !alert1;
				}
				if (balance >= 0) {
					alert1 = false;
				}
			}
		});

		content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				int len = s.toString().length();
				// The body limit is 255, one more than the subject's.
				int balance = 255 - len;
				if (balance < 0 & !alert) {

					invokeAlertDialog(null,
							"You have reached the maximum limit", alerter);
					alert = !alert;
				}
				if (balance >= 0) {
					alert = false;
				}
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {

				// Only setImageBitmap is posted back, because views may be changed only on the UI
				// thread.
				final Bitmap pic = SetImage.getImageResource(pic_url, sex,
						MailToMemberActivity.this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						profile_pic.setImageBitmap(pic);
					}
				});

			}
		}).start();

		send_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				tosendsub = sub.getText().toString().trim();
				tosendcontent = content.getText().toString().trim();

				// Checks run in order: both fields empty, then subject, then body, then recipient
				// id, and each failure shows its own toast; only when all pass does a request
				// start.
				if (tosendsub.length() < 1 && tosendcontent.length() < 1)
					Toast.makeText(MailToMemberActivity.this,
							"Multiple fields are empty.", Toast.LENGTH_LONG).show();
				else if (tosendsub.length() < 1)
					Toast.makeText(MailToMemberActivity.this,
							"Sorry, you haven't entered the subject", Toast.LENGTH_LONG).show();
				else if (tosendcontent.length() < 1)
					Toast.makeText(MailToMemberActivity.this,
							"Sorry, you haven't entered the message body", Toast.LENGTH_LONG)
							.show();
				else if (profile_Id.length() < 1)
					Toast.makeText(MailToMemberActivity.this,
							"Not a valid user", Toast.LENGTH_LONG).show();
				else {

					// The progress dialog is dismissed on the UI thread in every outcome: success,
					// a non-success answer or an exception.
					final ProgressDialog alert = ProgressDialog.show(
							MailToMemberActivity.this, null,
							"Sending message...");

					// Encoding keeps characters such as & or = in user text from splitting the
					// query string into extra parameters.
					tosendsub = URLEncoder.encode(tosendsub);
					tosendcontent = URLEncoder.encode(tosendcontent);

					new Thread(new Runnable() {
						public void run() {

							final String resp = ConnectToNetwork.getData(
									"ComposeNewMessage/?sender="
											+ MainActivity.MY_PROFILE_ID
											+ "&recipient=" + profile_Id
											+ "&sub=" + tosendsub + "&msg="
											+ tosendcontent + "&skey="
											+ MainActivity.SESSION_KEY, true);


							MailToMemberActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (alert.isShowing())
											alert.dismiss();

										// A response that is not JSON or has no "Message" field
										// throws and goes to the catch, which hands it to
										// CheckJSON like a non-success answer.
										JSONObject complete = new JSONObject(
												resp);
										String finalResult = complete
												.getString("Message");

										if (finalResult
												.equalsIgnoreCase("success")) {
											Toast.makeText(
													MailToMemberActivity.this,
													"Mail sent successfully", Toast.LENGTH_LONG)
													.show();
											// With CLEAR_TOP and SINGLE_TOP, an
											// OtherMemberProfileActivity already in the task is
											// brought forward and the activities above it,
											// including this one, are closed.
											startActivity(new Intent(
													MailToMemberActivity.this,
													OtherMemberProfileActivity.class)
													.addFlags(
															Intent.FLAG_ACTIVITY_CLEAR_TOP
																	| Intent.FLAG_ACTIVITY_SINGLE_TOP));
										} else {
											if (alert.isShowing())
												alert.dismiss();
											CheckJSON.investigateCause(resp,
													MailToMemberActivity.this);
										}

									} catch (Exception e) {
										if (alert.isShowing())
											alert.dismiss();
										CheckJSON.investigateCause(resp,
												MailToMemberActivity.this);
									}
								}
							});
						}
					}).start();
				}

			}
		});

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back uses the same return navigation as a successful send, and the event is still passed
		// on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, OtherMemberProfileActivity.class)
					.addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getWindow().setLayout(metrics.widthPixels - 30,
				LayoutParams.WRAP_CONTENT);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * All callers share one builder, so each call sets up its title, message and button again
	 * before showing a new dialog; since the dialog cannot be cancelled, the user must press OK,
	 * and a null builder shows nothing.
	 */
	void invokeAlertDialog(String title, String message,
			AlertDialog.Builder alerter) {
		if (alerter != null) {
			alerter.setTitle(title);
			alerter.setCancelable(false);
			alerter.setMessage(message);
			alerter.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			alerter.show();
		}
	}

}
