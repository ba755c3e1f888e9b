/*
 * Fetches the terms-of-use text from the site's Terms endpoint on a thread of its own when the screen
 * is created and shows it as HTML in a web view; Back goes to the home screen.
 */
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

public class TermsofUseInformationActivity extends Activity {
	public TextView Text_Aboutus;
	Map<String, String>result=new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = ConnectToNetwork.getData(MainActivity.SITE_URL + "Terms",
						false);
				// If the response is not JSON or lacks a Terms field, the error is only printed and msg
				// keeps the raw response, which is then loaded as it is.
				try {
					JSONObject objResult = new JSONObject(msg);
					msg = objResult.getString("Terms");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String page = msg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView wv = ((WebView) findViewById(R.id.webview));
						wv.loadData(Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
								"text/html; charset=utf-8", "base64");
					}
				});
			}
		}).start();
		
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Brings an existing home screen forward and finishes the activities above it.
            startActivity(new Intent(this,HomeScreenActivity.class).addFlags(
            		Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
