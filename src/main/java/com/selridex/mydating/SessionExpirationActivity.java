/*
 * Session-expired screen whose window is sized to its content. Its only way out is the OK button,
 * which returns to SignInActivity; the back key is swallowed. The wrap-content size is applied in
 * onCreate and again after each configuration change.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.belnevio.mydating.R;

public class SessionExpirationActivity extends Activity {

	Button Ok;
	DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s_expired);
		
		// Wrapping both dimensions keeps the window at the size of its content rather than full
		// screen.
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				  (WindowManager.LayoutParams.WRAP_CONTENT));
		
		Ok = (Button) findViewById(R.id.s_e_okbutton);
		
		Ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// CLEAR_TOP with SINGLE_TOP brings an existing SignInActivity forward and removes
				// every activity above it, this one included.
				Intent in = new Intent(SessionExpirationActivity.this,SignInActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						);
				startActivity(in);
			
			}
		});
     
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes back, so the user cannot return to the screens behind the
			// expired session.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The window layout is set to wrap content again whenever the configuration changes.
		getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				(WindowManager.LayoutParams.WRAP_CONTENT));
		super.onConfigurationChanged(newConfig);
	}

}
