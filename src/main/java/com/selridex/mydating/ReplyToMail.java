/*
 * Lets the user reply to a mail: the message id and subject come from extras, a warning appears
 * when the text passes 255 characters, and the reply is sent on a worker thread with UI updates
 * through runOnUiThread. The caller gets back a result intent whose "$ifchanged" flag is true only
 * on success, together with the sent text in "$reptxt".
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyToMail extends Activity {
	EditText Rtxt;
	TextView Reply_subj;
	Button send_button;
	AlertDialog.Builder alerter;
	DisplayMetrics metrics;
	/**
	 * Keeps the limit dialog from reappearing on every keystroke while the text stays over the
	 * limit.
	 */
	boolean _alert = false;
	String replymid = "", sub = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		(this.getWindow()).setLayout(metrics.widthPixels - 30,
				LayoutParams.WRAP_CONTENT);
		replymid = getIntent().getExtras().getString("$replyid");
		sub = getIntent().getExtras().getString("$repsub");
		Reply_subj = (TextView) findViewById(R.id.replytosubject);
		Reply_subj.setText(sub);
		Rtxt = (EditText) findViewById(R.id.replytext);
		send_button = (Button) findViewById(R.id.replysend);
		alerter = new AlertDialog.Builder(this);
		Rtxt.addTextChangedListener(new TextWatcher() {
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
				// E.g. 260 characters gives -5: the first time, the dialog shows and the flag is
				// set; further typing shows nothing; dropping back to 255 or fewer resets the
				// flag, so a second crossing warns again. Input is never truncated.
				int charsLeft = 255 - s.toString().length();
				if (charsLeft < 0 & !_alert) {
					invokeAlertDialog(null, "You have reached the maximum limit!",
							alerter);
					_alert = !_alert;
				}
				if (charsLeft >= 0) {
					_alert = false;
				}
			}
		});
		send_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String txt = Rtxt.getText().toString();
				// Empty text is rejected before any dialog or thread starts.
				if (txt.length() < 1) {
					Toast.makeText(ReplyToMail.this,
							"Mail text should not be empty!", Toast.LENGTH_LONG)
							.show();
					return;
				}
				final ProgressDialog alert = ProgressDialog.show(
						ReplyToMail.this, null, "Sending mail...");
				new Thread(new Runnable() {
					public void run() {
						// Only the message text is URL-encoded, with the one-argument encode that
						// uses the platform default charset; the other query values go in as they
						// are.
						final String resp = ConnectToNetwork.getData(
								"ReplyMessage/?id=" + MainActivity.MY_PROFILE_ID
										+ "&skey="+MainActivity.SESSION_KEY
										+ "&mid=" + replymid + "&msg="
										+ URLEncoder.encode(txt), true);
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									// The progress dialog is dismissed before parsing, so it
									// closes on every outcome.
									if (alert.isShowing())
										alert.dismiss();
									JSONObject js = new JSONObject(resp);
									// Only a "success" Message, in any case, counts as sent; the
									// result then carries the text so the caller can show the
									// reply.
									if (js.getString("Message")
											.equalsIgnoreCase("success")) {
										Toast.makeText(ReplyToMail.this,
												"Mail sent!", Toast.LENGTH_LONG)
												.show();
										Intent in = new Intent();
										in.putExtra("$ifchanged", true);
										in.putExtra("$reptxt", txt);
										setResult(RESULT_OK, in);
										finish();
									} else {
										Intent in = new Intent();
										in.putExtra("$ifchanged", false);
										setResult(RESULT_CANCELED, in);
										CheckJSON.investigateCause(resp,
												ReplyToMail.this);
									}
								} catch (JSONException e) {
									// A response that is not JSON, or that lacks Message, is
									// handled like a reported failure.
									Intent in = new Intent();
									in.putExtra("$ifchanged", false);
									setResult(RESULT_CANCELED, in);
									CheckJSON.investigateCause(resp,
											ReplyToMail.this);
								}
							}
						});
					}
				}).start();
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		(this.getWindow()).setLayout(metrics.widthPixels - 30,
				LayoutParams.WRAP_CONTENT);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back records a cancelled result before finishing; the key event is still passed on
			// to the superclass.
			Intent in = new Intent();
			in.putExtra("$ifchanged", false);
			setResult(RESULT_CANCELED, in);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reconfigures the shared builder on each call and shows a new dialog from it; a null builder
	 * shows nothing.
	 */
	void invokeAlertDialog(String Title, String Message, AlertDialog.Builder _instance) {
		if (_instance != null) {
			_instance.setTitle(Title);
			_instance.setCancelable(false);
			_instance.setMessage(Message);
			_instance.setPositiveButton("OK",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
						}
					});
			_instance.show();
		}
	}
}
