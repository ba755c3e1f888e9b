/*
 * First sign-up step: collects a username, password and confirmation, plus a site URL when
 * MainActivity.isUrlCustomized() is false. After validating them it runs two AsyncTasks in a
 * chain. NextImplementor fetches a salt from "Init/" and replaces password with the UTF-8
 * URL-encoded result of SHA1.getSHA1 on salt plus password, then starts Check_User. Check_User
 * asks "Username/index.php" whether the name is free; if it is, Signup2Activity starts with both
 * values as extras, and otherwise the fields are cleared and an alert shown. The ProgressDialog in
 * show is created by the first task and relabelled and dismissed by the second, so they must run
 * in that order.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class SignUp1Activity extends Activity {
	
	private TextView Next;
	
	public EditText user_name;
	public EditText user_pass;
	public EditText confirm_pass;
	TextView head;
	AlertDialog.Builder alerter;
	ProgressDialog show;
	String username;
	/**
	 * Holds the typed password until NextImplementor replaces it with the salted and transformed
	 * form, which Check_User then hands to Signup2Activity.
	 */
	String password;
	/**
	 * Salt read from the Init response in NextImplementor.onPostExecute, before it is combined
	 * with password.
	 */
	String _SALTKEY;
	String siteurl;
	public EditText url;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Boolean useUrl = !MainActivity.isUrlCustomized();
		setContentView(useUrl ? R.layout.signup : R.layout.signup_custom);
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Next = (TextView) findViewById(R.id.Next_Button);
		head = (TextView) findViewById(R.id.Signuphead);

		user_name = (EditText) findViewById(R.id.et_User);
		
		user_pass = (EditText) findViewById(R.id.et_Pwd);
		user_pass.setTypeface(Typeface.DEFAULT);
		user_pass.setTransformationMethod(new PasswordTransformationMethod());
		
		confirm_pass = (EditText) findViewById(R.id.et_conpwd);
		confirm_pass.setTypeface(Typeface.DEFAULT);
		confirm_pass.setTransformationMethod(new PasswordTransformationMethod());

		// Looked up only when the layout has a URL field; it stays null otherwise, and that null
		// is what later skips every URL check.
		EditText url = null;
		if(useUrl) url = (EditText) findViewById(R.id.et_urls);

		alerter = new AlertDialog.Builder(SignUp1Activity.this);
		
		user_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(  user_name.getText().toString().length() >= 32 ){
					invokeAlertDialog(null,"You have reached the maximum limit(32 characters)",alerter);
				}
			}
		});
		
		user_pass.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(  user_pass.getText().toString().length() >= 32 ){
					invokeAlertDialog(null,"You have reached the maximum limit(32 characters)",alerter);
				}
			}
		});
		
		confirm_pass.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(  confirm_pass.getText().toString().length() >= 32 ){
					invokeAlertDialog(null,"You have reached the maximum limit(32 characters)",alerter);
				}
			}
		});
		
		if(url != null) {
			url.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{	
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
				{
					if(actionId == EditorInfo.IME_ACTION_DONE)
						Next.performClick();
					return false;
				}
			});
		}
		// Final copy so the anonymous click listener can read it.
		final EditText tempUrl = url;
		
		Next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before any alert is shown.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				String siteurl = null;
				if(tempUrl != null) siteurl = tempUrl.getText().toString().trim();
				String typedName = user_name.getText().toString();
				// Counts the empty fields, where an empty URL counts only when the URL field
				// exists. For example, an empty username and an empty confirmation give 2, so the
				// single "Multiple fields are empty" message is shown instead of a per-field one.
				int count=0;
				
				if( user_name.getText().toString().length() < 1 )
					count++;
				
				if( user_pass.getText().toString().length() < 1 )
					count++;
				
				if( confirm_pass.getText().toString().length() < 1 )
					count++;
				
				if (siteurl != null && siteurl.length() < 1) count++;
				
				
				if( count > 1 ){
					invokeAlertDialog(null,"Multiple fields are empty",alerter);
				}
				
				else if( user_name.getText().toString().length() < 1 ){
					invokeAlertDialog(null,"Username cannot be left empty",alerter);
				}
				else if( user_pass.getText().toString().length() < 1 ){
					invokeAlertDialog(null,"Password cannot be left empty",alerter);
				}
				else if( confirm_pass.getText().toString().length() < 1 ){
					invokeAlertDialog(null,"Confirm the password",alerter);
				}
				else if(  user_name.getText().toString().length() < 4 ){
					invokeAlertDialog(null,"Username requires minimum of 4 characters",alerter);
				}
				else if( user_pass.getText().toString().length() < 4 ){
					invokeAlertDialog(null,"Password requires minimum of 4 characters",alerter);
				}
				else if( !user_pass.getText().toString().equals(confirm_pass.getText().toString())){
					invokeAlertDialog(null,"Passwords do not match",alerter);
				}
				else {
					
				if(siteurl != null) {
						// An empty URL on its own gives count 1 and passes the per-field checks
						// above, so it is caught here.
						if (siteurl.length() < 1) {
							invokeAlertDialog(null,"Please enter a valid site url.",alerter);
							return;
						}
						
						// The earlier checks ensure the name is non-empty, so charAt(0) cannot
						// throw. The leading-dot check runs only inside this URL branch, so with a
						// customized URL such a name is not rejected here.
						char temp=typedName.charAt(0);
	
						 if(temp=='.') {
						  invokeAlertDialog(null,"Username should start with alphabet,number or a \"_\" symbol.",alerter);
						  return;
						 }
						 if (!android.util.Patterns.WEB_URL.matcher(siteurl).matches()) {
							invokeAlertDialog(null,"Please enter a valid site url.",alerter);
							return;
						}
						if (!siteurl.startsWith("http://") && !siteurl.startsWith("https://")) { siteurl = "http://" + siteurl; }
						MainActivity.IMAGE_URL = siteurl + "/";
						MainActivity.SITE_URL = MainActivity.IMAGE_URL + "mobile/";
	
					}
					

					// Copied into fields because the tasks read them later, outside this handler.
					username = user_name.getText().toString();
					password = user_pass.getText().toString();
	
					new NextImplementor().execute("");

				}					
			}
		});
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK ) {
			// If SignInActivity is already lower in the stack it is brought forward and gets
			// onNewIntent, which clears its fields; returning true consumes the key.
			Intent i = new Intent(SignUp1Activity.this,SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		return true;
	}
	return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Overwrites the shared builder's title, message and button on each call. It leaves the
	 * builder's cancelable setting untouched and does not enable or disable any button.
	 */
	void invokeAlertDialog(String Title, String Message,final AlertDialog.Builder _instance) {
		if( ( _instance != null ) ) {
			_instance.setTitle(Title);
			_instance.setMessage(Message);
				
			_instance.setPositiveButton("OK",new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	class NextImplementor extends AsyncTask<String, Void, String> {

		JSONObject js;

		@Override
		protected void onPreExecute() {
			show = ProgressDialog.show(SignUp1Activity.this, null, "Loading...");
		}

		@Override
		protected String doInBackground(String... parm) {
			// The response is parsed in onPostExecute; a parse error or a missing Salt key
			// dismisses the dialog and shows a connection alert.
			return ConnectToNetwork.getData("Init/", true);
		}

		@Override
		protected void onPostExecute(String result) {

			try {

				js = new JSONObject(result);

				_SALTKEY = js.getString("Salt");

			} catch (Exception e) {
				if( show.isShowing() )
					show.dismiss();

				invokeAlertDialog("Oops", result.equals("no network")? 
						"Can't connect with server. Try later" : "Can't connect with server. Try later", alerter);

				return;
			}

			// The salt is accepted only if it does not contain "null" and has at least one
			// character; otherwise the dialog is dismissed and an alert shown.
			if (!_SALTKEY.contains("null") && _SALTKEY.length() >= 1 && _SALTKEY != null) {	
				try {
					
					// The salt comes first: salt "ab" with password "pass" passes "abpass" to
					// SHA1.getSHA1. Either checked exception shows an alert and stops before
					// Check_User runs.
					password = URLEncoder.encode(SHA1.getSHA1(_SALTKEY.concat(password)),"utf-8");
					
				} catch (UnsupportedEncodingException e) {
					invokeAlertDialog("Sorry", "Password encrytion exception "+e.toString(), alerter);
					return ;

				} catch (NoSuchAlgorithmException e) {
					invokeAlertDialog("Sorry", "Password encrytion exception "+e.toString(), alerter);
					return ;
				}	
				// Started only after password has been transformed. Its onPreExecute relabels the
				// dialog this task left open.
				new Check_User().execute("");
			} else {

				if( show.isShowing() )
					show.dismiss();

				invokeAlertDialog("Oops","Could not connect with server Please try later.", alerter);

			}
		}
	}
	
	private class Check_User extends AsyncTask<String, Void, String> {
		JSONObject js;
		@Override
		protected void onPreExecute() {
			// Uses show as created by NextImplementor.onPreExecute.
			show.setMessage("Please wait...");

		}

		@Override
		protected String doInBackground(String... params) {
			// The username is URL-encoded with the one-argument form, which uses the platform
			// default charset.
			return ConnectToNetwork.getData("Username/index.php?username="+URLEncoder.encode(username), true);

		}

		@Override
		protected void onPostExecute(String result) {
			if( show.isShowing() )
				show.dismiss();

			try {
				js = new JSONObject(result);

				// The Message is compared to "username available" ignoring case. A message
				// containing "restircted" is the second case, and any other message is treated as
				// a name already in use. An unparseable result or a missing Message goes to the
				// catch.
				if (js.getString("Message").equalsIgnoreCase(
						"username available")) {
					MainActivity.PROFILE_NAME = username;
					Intent i = new Intent(SignUp1Activity.this,Signup2Activity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					i.putExtra("$user_name", username);
					// The password extra carries the salted and transformed value, not the typed
					// text.
					i.putExtra("$password", password);
					startActivity(i);

				} else  if (js.getString("Message").contains("restircted")){
						// Clears all three fields and puts focus back on the username so a new
						// name can be entered.
						user_name.setText("");
						user_pass.setText("");
						confirm_pass.setText("");
						user_name.requestFocus();
						invokeAlertDialog("Sorry", "This username is restircted. Choose another",
								alerter);
				}

				else {
					user_name.setText("");
					user_pass.setText("");
					confirm_pass.setText("");
					user_name.requestFocus();
					invokeAlertDialog("Sorry", "This username is already used. Choose another",
							alerter);
				}

			} catch (Exception e) {
				invokeAlertDialog("Oops", "Could not connect with server",
						alerter);
			}
		}

	}
}
