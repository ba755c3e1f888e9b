/*
 * Hosts the mailbox as two tabs, inbox at index 0 and sent at index 1, each running its own
 * activity. The static currentTab and MainActivity.SENT_MESSAGETAB follow the selected tab. On
 * creation the sent tab opens only if SENT_MESSAGETAB is already set. Destroying the activity or
 * pressing Back resets SENT_MESSAGETAB.
 */
package com.selridex.mydating;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnevio.mydating.R;

public class MailboxActivity extends TabActivity implements TabHost.OnTabChangeListener {
	 
	/**
	 * Static, so the last selected tab id is shared across instances until onDestroy resets it to
	 * inbox.
	 */
	static String currentTab="inbox";
	TabHost tabhost;
	ImageButton composebutton;
	TextView headline;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox);
		tabhost = getTabHost();
		composebutton = (ImageButton) findViewById(R.id.compose);
		composebutton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MailboxActivity.this, NewMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
		setInboxTab();
		setSentTab();
		
		// Set before the first tab is chosen, so that choice reaches onTabChanged and currentTab.
		tabhost.setOnTabChangedListener(this);
		// Any exception from the extra click on child 1 is printed and ignored, so the mailbox
		// still opens on the sent tab.
		if(MainActivity.SENT_MESSAGETAB) {
			tabhost.setCurrentTab(1);
			try{(tabhost.getChildAt(1)).performClick();}catch(Exception e){e.printStackTrace();}
		}else tabhost.setCurrentTab(0);
	}

	void setInboxTab() {
		TabHost.TabSpec spec = tabhost.newTabSpec("inbox");
		// Each tab's content is a separate activity started from this intent, inside the tab host.
		Intent intent = new Intent(this, MailboxInboxActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View indicator = LayoutInflater.from(this).inflate(	R.layout.tab_inbox, getTabWidget(), false);
		spec.setIndicator(indicator);
		spec.setContent(intent);
		tabhost.addTab(spec);
	}

	void setSentTab() {
		TabHost.TabSpec spec = tabhost.newTabSpec("sent");
		Intent intent = new Intent(this, MailboxSentActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View indicator = LayoutInflater.from(this).inflate(	R.layout.tab_sent, getTabWidget(), false);
		spec.setIndicator(indicator);
		spec.setContent(intent);
		tabhost.addTab(spec);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Keeps the shared flag in step with the visible tab so a later onCreate reopens the same
		// tab.
		currentTab = tabId;
		if(tabId == "sent")
			MainActivity.SENT_MESSAGETAB = true;
		else
			MainActivity.SENT_MESSAGETAB = false;
	}
	
	@Override
	protected void onDestroy() {
		currentTab = "inbox";
		MainActivity.SENT_MESSAGETAB = false;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void onNewIntent(android.content.Intent intent) { 
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the key, so default back handling does not run after going
			// to the home screen.
			MainActivity.SENT_MESSAGETAB = false;
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
