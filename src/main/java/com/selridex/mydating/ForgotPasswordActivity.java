/*
 * Sends a password-reset request for an email address to a site's forgot-password endpoint and
 * shows the server's "Message" in a toast. When MainActivity.isUrlCustomized() is true, a custom
 * layout is used, the site field is prefilled with MainActivity.IMAGE_URL and hidden, and Enter in
 * the email field is passed on to it. Enter in the site field checks both inputs and starts
 * GetnewPassword. That task normalizes the URL, requests it off the UI thread, and on any failure
 * picks a message from the current connectivity. Back returns to the sign-in screen.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity 
{
	/**
	 * siteurl holds the site base address typed by the user, or the prefilled one when hidden.
	 */
	public EditText EmailBox, siteurl;
    private ImageButton RoundedClose;
    /**
     * url is read from siteurl on Enter, then normalized in place by GetnewPassword.
     */
    public String Email, url;
    /**
     * One builder serves every dialog; invokeAlertDialog overwrites its title, message and button
     * on each call.
     */
    AlertDialog.Builder alerter;
    TextView content;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// flag is true when the site URL is not customized, so the user must type it.
		Boolean flag=!MainActivity.isUrlCustomized();
		
		setContentView(flag?R.layout.forgot_password:R.layout.forgot_password_custom);
		content=(TextView)findViewById(R.id.forgot_label);
        content.setTypeface(MainActivity.UbuntuRegular(ForgotPasswordActivity.this));
        alerter=new AlertDialog.Builder(ForgotPasswordActivity.this);
        RoundedClose = (ImageButton)findViewById(R.id.close);
        EmailBox = (EditText)findViewById(R.id.et_email);
        siteurl=(EditText)findViewById(R.id.site_url1);
        if(!flag)
        {
        	// The prefilled value lets the hidden field still pass the empty and WEB_URL checks
        	// when the event is forwarded.
        	siteurl.setText(MainActivity.IMAGE_URL);
        	((TableRow)findViewById(R.id.site_url1_cont)).setVisibility(TableRow.INVISIBLE);
        }
        EmailBox.setOnKeyListener(new View.OnKeyListener() 
        {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER )
				{
					// Enter in the email field validates the address; sending happens from the
					// site URL field, which gets the key here when it is hidden.
					if(EmailBox.getEditableText().toString().trim().equals(""))
						invokeAlertDialog(null, "Please enter a valid email id.", alerter);
					else
						{
							// Patterns.EMAIL_ADDRESS rejects text such as "abc", so a non-empty
							// bad address gets the same dialog as an empty one.
							boolean check=checkEmail(EmailBox.getText().toString().trim());
							if(!check)
								invokeAlertDialog(null, "Please enter a valid email id.", alerter);
							else if(!flag)
								siteurl.dispatchKeyEvent(event);
						}		
					// Returning true consumes Enter, so it never reaches the field as typed input.
					return true;
				}
				return false;
			}
		});
        //On Hitting enter key
        siteurl.setOnKeyListener(new View.OnKeyListener() 
        { 
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if(event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_ENTER )
		        {
		        	// The email is checked again because the visible site field can receive Enter
		        	// directly.
		        	if(checkEmail(EmailBox.getText().toString().trim()))
		        	{
		        		// An empty URL gets a toast, while one not matching Patterns.WEB_URL gets
		        		// a dialog; only a matching URL starts the request.
		        		url=siteurl.getText().toString().trim();
	        			if(url.length()<1)
	        				Toast.makeText(ForgotPasswordActivity.this, "Please enter a valid site url", Toast.LENGTH_LONG).show();
	        			else if(!Patterns.WEB_URL.matcher(url).matches()) 
	        				invokeAlertDialog(null, "Please enter a valid site url.", alerter);						
	        			else 
	        				new GetnewPassword().execute("");
		        	}
		        	else
		        		invokeAlertDialog("Sorry", "Please check the email you have entered", alerter);
		        	return true;
		    	}
				return false;
			} 		       	
		});
        RoundedClose.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// The close button clears only the email; the site field is kept.
            	EmailBox.setText("");
            }
        });
 }   
    
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) 
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(ForgotPasswordActivity.this, SignInActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	private boolean checkEmail(String email) 
    {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
    
    /**
     * A null Title shows a dialog without a title, and a null builder shows nothing.
     */
    void invokeAlertDialog(String Title, String Message, AlertDialog.Builder alerter)
    {
		if(alerter!=null)
		{
			alerter.setTitle(Title);
			alerter.setMessage(Message);
			alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{ 
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) 
			    { 
			    	dialog.dismiss();
			    }
			});
    	 alerter.show();
		 }
	}
    /**
     * All three conditions must hold; no active network gives false.
     */
    private boolean checkInternetConnection() 
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null && 
		        connectivityManager.getActiveNetworkInfo().isAvailable() && 
		        connectivityManager.getActiveNetworkInfo().isConnected());
	}

    private class GetnewPassword extends AsyncTask<String, Void, String> 
	{
		ProgressDialog alert;
	    @Override
	    protected void onPreExecute() 
	    {
	       alert=ProgressDialog.show(ForgotPasswordActivity.this, null, "Sending...");
	    }
	    @Override
	    protected String doInBackground(String... urls) 
	    {
	    	if(!url.startsWith("http://") && !url.startsWith("https://"))
	    		url="http://"+url;
	    	if(!url.endsWith("/"))
	    		url+="/";
	    	return ConnectToNetwork.getData(url+"mobile/Forgot/index.php?"+"email="+URLEncoder.encode(EmailBox.getText().toString().trim()), false);
	    }
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	// Dismissed before parsing, so the progress dialog closes on every outcome.
	    	alert.dismiss();
	       	try
	       	{
	       		JSONObject js=new JSONObject(result); 
	       		Toast.makeText(ForgotPasswordActivity.this, js.getString("Message"), Toast.LENGTH_LONG).show();
	       		// The email is cleared only when the reply parsed and had a "Message".
	       		EmailBox.setText("");
	    	}
	       	catch(Exception e)
	       	{
	       		// Any failure here, including a null or non-JSON reply, is reported as a bad site
	       		// URL when a network is up, and as no connection otherwise.
	       		if(checkInternetConnection())
	       			Toast.makeText(ForgotPasswordActivity.this, "Invalid site URL", Toast.LENGTH_LONG).show();
	       		else
	       			Toast.makeText(ForgotPasswordActivity.this, "No Network Connection", Toast.LENGTH_LONG).show();
	       	}
	    }
	}  
}
