/*
 * Shows the privacy policy by setting the aboutus layout and handing page loading to
 * AboutusActivity.showSitePage with the page keys "Privacy_Policy" and "Privacy".
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belnevio.mydating.R;

import java.util.HashMap;
import java.util.Map;

public class PrivacyPolicyActivity extends Activity {
	public TextView Text_Aboutus;
	Map<String, String> result = new HashMap<String, String>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		AboutusActivity.showSitePage(this, "Privacy_Policy", "Privacy");
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back returns to HomeScreenActivity with CLEAR_TOP and SINGLE_TOP, which removes
			// activities above an existing home instance instead of stacking a new one; returning
			// true consumes the key.
			startActivity(new Intent(PrivacyPolicyActivity.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true ;
		}
		else
		return super.onKeyDown(keyCode, event);
	}


}
