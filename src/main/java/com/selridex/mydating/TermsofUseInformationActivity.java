/*
 * Fetches the terms-of-use text from the site's Terms endpoint on a thread of its own when the screen
 * is created and shows it as HTML in a web view; Back goes to the home screen.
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

public class TermsofUseInformationActivity extends Activity {
	public TextView Text_Aboutus;
	Map<String, String>result=new HashMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		AboutusActivity.showSitePage(this, "Terms", "Terms");
		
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
