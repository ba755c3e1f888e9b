/*
 * Shows the splash layout and wires its two buttons, each of which starts another screen on top of
 * this one. The splash is not finished, so going back returns here.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belnevio.mydating.R;

/**
 * The launcher: its two buttons open sign-in and sign-up.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// The intents carry no extras, so the next screen starts with nothing from this one.
		findViewById(R.id.splash_signin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity.this, SignInActivity.class));
			}
		});
		findViewById(R.id.splash_signup).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SplashActivity.this, SignUp1Activity.class));
			}
		});
	}
}
