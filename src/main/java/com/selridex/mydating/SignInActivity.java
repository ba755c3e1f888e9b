/*
 * Shows a login form for username and password, plus a site URL field when
 * MainActivity.isUrlCustomized() is false. It checks the input when the sign-in button is pressed,
 * then runs SignInValidation to query the server off the UI thread. On success the response fields
 * are copied into static fields on MainActivity and HomeScreenActivity is started; failures show
 * an alert through the one shared builder. The stopped flag connects the progress dialog to the
 * task: any dismissal of the dialog sets it, and both the background call and the success path
 * check it.
 */
package com.selridex.mydating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SignInActivity extends Activity {
	
	private EditText emailField;
	private EditText passField;
	private TextView forgotPassword;
	private ImageButton signinButton;
	private AlertDialog.Builder alerter;
	/**
	 * Set true by onDismissed and reset to false on each button press and in onNewIntent. While
	 * true, the background call is skipped and a successful response does not navigate.
	 */
	private boolean stopped = false;
	private ProgressDialog wait;
	private String username;
	private String password;
	private EditText urlField;

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// True when the URL is not customized, which picks the layout with a site URL field; the
		// same flag later decides whether urlField is read.
		Boolean useUrl = !MainActivity.isUrlCustomized();
		setContentView(useUrl ? R.layout.signin : R.layout.signin_custom);
		
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		emailField = ((EditText) findViewById(R.id.et_email));
		
		passField = ((EditText) findViewById(R.id.et_pass));
		passField.setTypeface( Typeface.DEFAULT);
		passField.setTransformationMethod(new PasswordTransformationMethod());
		
		forgotPassword = (TextView)findViewById(R.id.label_forgot);
		forgotPassword.setTypeface(MainActivity.Ubuntu(this));
		signinButton = ((ImageButton) findViewById(R.id.big_signin));
		alerter = new AlertDialog.Builder(SignInActivity.this);
		
		emailField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The alert fires on every edit while the length is 32 or more, so each further
				// keystroke shows it again; the watcher itself does not shorten the text.
				if(  emailField.getText().toString().length() >= 32 ){
					invokeAlertDialog(null,"You have reached the maximum limit(32 characters)",alerter);
				}
			}
		});
		
		passField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(  passField.getText().toString().length() >= 32 ){
					invokeAlertDialog(null,"You have reached the maximum limit(32 characters)",alerter);
				}
			}
		});
		
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});

		if(useUrl){
			this.urlField = (EditText)findViewById(R.id.et_siteurl);
			this.urlField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{	
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					// Pressing Done in the URL field runs the same handler as the button;
					// returning false lets the editor's default handling go on.
					if(actionId == EditorInfo.IME_ACTION_DONE)
						signinButton.performClick();
					return false;
				}
			});
		}
		signinButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first so repeated taps cannot start a second task. Each branch below
				// either calls invokeAlertDialog, which re-enables it, or starts the task, whose
				// onPostExecute does.
				signinButton.setClickable(false);
				// The username is trimmed but the password is not, so spaces around the password
				// are kept and count toward the 4-character minimum.
				username = emailField.getText().toString().trim();
				password = passField.getText().toString();
				stopped = false;
				
				if (username.length() < 4) {
					invokeAlertDialog(null,"Username requires minimum 4 characters",alerter);
				}
				else if( password.length() < 4 ){
					invokeAlertDialog(null,"Password requires minimum 4 characters",alerter);
				} 
				else {
					if(useUrl) {
						String siteurl = urlField.getText().toString().trim();
						if (siteurl.length() < 1 || 
								!android.util.Patterns.WEB_URL.matcher(siteurl).matches()) {
							invokeAlertDialog(null,"Please enter a valid site url.",alerter);
							return;
						}
						if (!siteurl.startsWith("http://") && !siteurl.startsWith("https://")) { siteurl = "http://" + siteurl; }
						MainActivity.IMAGE_URL = siteurl + "/";
						MainActivity.SITE_URL = MainActivity.IMAGE_URL + "mobile/";
					}
					wait = ProgressDialog.show(SignInActivity.this, null, "Connecting...");
					// Back can cancel the dialog, and through onDismissed that sets stopped, so a
					// response that arrives later is not acted on.
					wait.setCancelable(true);
					wait.setOnDismissListener(onDismissed);
					wait.setCanceledOnTouchOutside(false);
					
					if(!stopped){
						signinButton.requestFocus();
						new SignInValidation().execute("");
					}
				}
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Reached when SignInActivity is brought forward with CLEAR_TOP|SINGLE_TOP. It resets
		// stopped, closes any open progress dialog and clears both fields; if that throws, the
		// fields are still cleared.
		stopped = false;
		try{
			if(wait != null && wait.isShowing()) wait.dismiss();
			emailField.setText("");
			passField.setText("");
		} catch(Exception e){emailField.setText(""); passField.setText("");e.printStackTrace();}
		super.onNewIntent(intent);
	}
	
	DialogInterface.OnDismissListener onDismissed = new DialogInterface.OnDismissListener() {	
		@Override
		public void onDismiss(DialogInterface dialog) {
			stopped = true;
		}
	};
	
	private class SignInValidation extends AsyncTask<String,Void,String> {
		@Override
		protected void onPreExecute() {
			try{
				if( wait != null && wait.isShowing() )
					wait.setMessage("Logging In...");
			} catch(Exception ex){ex.printStackTrace();}
		}
		@Override
		protected String doInBackground(String... params) {
			if(!stopped){
				// A stopped task returns an empty string, which the JSONObject constructor
				// rejects, so onPostExecute ends up in its catch block.
				return ConnectToNetwork.getData("SignIn/index.php?param=login&u="+URLEncoder.encode(username)+"&p="+URLEncoder.encode(password)+"&t=1",true);
			}
			else return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			signinButton.setClickable(true);
			try{
				if( wait != null && wait.isShowing() )
					wait.dismiss();
			
				JSONObject jsonData = new JSONObject(result);
				// A profile_id of "NULL", in any case, means the server rejected the login, and
				// its Message is shown. A missing key throws and falls to the catch.
				if(jsonData.getString("profile_id").equalsIgnoreCase("NULL")){
					invokeAlertDialog("Authentication failed", jsonData.getString("Message"), alerter);
				}
				else if(!stopped){	
					MainActivity.MY_PROFILE_ID=jsonData.getString("profile_id");
					MainActivity.SESSION_KEY=jsonData.getString("skey");
					MainActivity.MY_PROFILE_IMAGE_URL = jsonData.getString("Profile_Pic");
					MainActivity.PROFILE_NAME = username;
					MainActivity.MY_GENDER = jsonData.getInt("sex");
					MainActivity.SERVER_TIMEZONE = jsonData.getString("Time");
					Intent i = new Intent(SignInActivity.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			} catch( Exception e ){
				// Any parse or missing-key error lands here. If dismissing or showing this alert
				// throws, a second message is tried, but only when not stopped.
				try{
					if(wait.isShowing()) wait.dismiss();
					invokeAlertDialog("Authentication failed", "Did not receive any response from server. " +
							"Check the username/password you entered", alerter);
				} 
				catch(Exception ex){
					if(!stopped){invokeAlertDialog("Authentication failed", "Couldn't connect to server. Try again later", alerter);}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks for confirmation. Yes finishes the activity and calls System.exit(0),
			// which ends the whole process; returning true consumes the key.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("Are you sure you want to exit?");
			alertbox.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) 
				{
					finish();
					System.exit(0);
				}
			});
			alertbox.setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) 
				{
					dialog.dismiss();
				}
			});
			alertbox.setIcon(R.drawable.icon);
			alertbox.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
		
	/**
	 * Reuses the single shared builder, so each call overwrites the previous title, message and
	 * button. The dialog cannot be cancelled, so only OK closes it. The sign-in button is
	 * re-enabled whether or not a builder is given.
	 */
	void invokeAlertDialog(String Title, String Message,
			final AlertDialog.Builder _instance) {
		if( ( _instance != null ) ) {	
			_instance.setTitle(Title);
			_instance.setCancelable(false);
			_instance.setMessage(Message);
				
			_instance.setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
			signinButton.setClickable(true);
		}
		else signinButton.setClickable(true);
	}
}
