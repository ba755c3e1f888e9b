/*
 * Shows a screen whose only content is the GifView from the dummy layout, set to play the
 * mailloader drawable.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.os.Bundle;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.GifView;

public class Dummy extends Activity {

	GifView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dummy);
		view=(GifView)findViewById(R.id.dummygifView);
		view.setResource(R.drawable.mailloader);
		
	}
}
