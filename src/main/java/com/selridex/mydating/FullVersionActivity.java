/*
 * Loads the site's base address into a WebView and also opens MainActivity.SITE_URL in an external
 * viewer through ACTION_VIEW; Back returns to the home screen.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnevio.mydating.R;

public class FullVersionActivity extends Activity 
{
	public TextView Termsofuse_Label;
	WebView webv;
	String txt;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullversion);
		webv=(WebView)findViewById(R.id.webview1);
		txt=MainActivity.IMAGE_URL;
		if(txt.endsWith("/"))
			txt=txt.substring(0, txt.length()-1);
		
	     webv.loadUrl(txt);
	     /*====open the site in the browser===*/
	     Intent intent = new Intent(Intent.ACTION_VIEW, 
	     			Uri.parse(MainActivity.SITE_URL));
	     // This starts on top of the activity, so the browser covers the WebView as soon as the
	     // screen opens.
	     startActivity(intent);
	}
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) 
	{
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			startActivity(new Intent(FullVersionActivity.this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

}
