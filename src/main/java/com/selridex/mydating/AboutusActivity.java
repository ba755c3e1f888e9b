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

		showSitePage(this, "About_US", "About_us");
	}

	/**
	 * Fetches a page of the site on a thread of its own and shows it as HTML in the screen's web
	 * view; the information tabs all use it. The response is expected to be a JSON object; if
	 * parsing fails or the field is absent, the raw response text is shown as HTML instead.
	 */
	static void showSitePage(final Activity screen, final String endpoint, final String field) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = ConnectToNetwork.getData(MainActivity.SITE_URL+endpoint,false);
				try {
					JSONObject js = new JSONObject(text);
					text = js.getString(field);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String page = text;
				screen.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WebView wv = (WebView)screen.findViewById(R.id.webview);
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
