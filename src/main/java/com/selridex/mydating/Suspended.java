/*
 * Shows the suspended-account screen and, on Back, notifies a sign-out callback before returning
 * to the sign-in screen. The callback lives in a static field set through
 * LogOff.addLogOffListener, so it outlives any one instance and each registration replaces the
 * last.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.belnevio.mydating.R;

public class Suspended extends Activity {
    public static interface SignOutListener{
		void onLoggedOff();
	}
	static SignOutListener listener1;
	public static class LogOff{
		
		static void addLogOffListener(
				SignOutListener listen ){
			Suspended.listener1 = listen;
		}
	}
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unregisterview);
           
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    }
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	if(listener1!=null){
        	   listener1.onLoggedOff() ;
        	}
            // CLEAR_TOP with SINGLE_TOP reuses a sign-in instance already in the task and finishes
            // everything above it.
            startActivity(new Intent(this,SignInActivity.class).addFlags(
            		Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
          
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
