package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AboutusActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The response is expected to be a JSON object; if parsing fails or "About_us" is absent,
				// the raw response text is shown as HTML instead.
				String aboutus = ConnectToNetwork.getData(MainActivity.SITE_URL+"About_US",false);
				try {
					JSONObject js = new JSONObject(aboutus);
					aboutus = js.getString("About_us");
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String page = aboutus;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView wv = (WebView)findViewById(R.id.webview);
						wv.loadData(Base64.encodeToString(page.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
								"text/html; charset=utf-8", "base64");
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// CLEAR_TOP with SINGLE_TOP returns to an existing home screen rather than stacking a
			// new one.
			Intent in = new Intent(this,HomeScreenActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
