package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivacyPolicyActivity extends Activity {
	public TextView Text_Aboutus;
	Map<String, String> result = new HashMap<String, String>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On a parse failure the raw response is shown as-is, since result is overwritten only on
				// success.
				String result = ConnectToNetwork.getData(MainActivity.SITE_URL + "Privacy_Policy", false);
				try {
					org.json.JSONObject jsobj = new JSONObject(result);
					result = jsobj.getString("Privacy");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String page = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final WebView web = (WebView) findViewById(R.id.webview);
						web.loadData(Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
								"text/html; charset=utf-8", "base64");
					}
				});
			}
		}).start();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back returns to the existing home screen, clearing activities above it rather than
			// creating a new one.
			startActivity(new Intent(PrivacyPolicyActivity.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true ;
		}
		else
		return super.onKeyDown(keyCode, event);
	}


}
