/*
 * Shows the text passed in the "$moretxt" extra in a window 20 pixels narrower than the screen,
 * resized again whenever the configuration changes.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.belnevio.mydating.R;

public class ReadMore extends Activity {
	DisplayMetrics metrics;
	TextView txt;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readmore);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width is the screen width minus 20 pixels, leaving a margin; height wraps the text.
		this.getWindow().setLayout(metrics.widthPixels - 20,
				LayoutParams.WRAP_CONTENT);
		txt = (TextView) findViewById(R.id.readmore_txt);
		// Assumes the launching intent carries an extras bundle; without one getExtras returns
		// null and this line throws.
		String text = getIntent().getExtras().getString("$moretxt");
		txt.setText(text);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The reused metrics object is refreshed because the screen width changes on rotation.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.getWindow().setLayout(metrics.widthPixels - 20,
				LayoutParams.WRAP_CONTENT);
		super.onConfigurationChanged(newConfig);
	}

}
