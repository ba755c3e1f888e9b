/*
 * Hosts two tabs, a new-search form and the saved-search list, each running its own activity
 * inside the TabHost. It keeps the header text matching the selected tab. onCreate adds both tabs
 * before it sets the change listener.
 */
package com.selridex.mydating;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnevio.mydating.R;

public class SearchMembersActivity extends TabActivity implements
		TabHost.OnTabChangeListener {
	
	TextView headtext;
	TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchmembers);
		headtext = (TextView)findViewById(R.id.searchmembershead);
		tabHost = getTabHost();
		addNewSearch();
		addSavedSearch();
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Maps "id1" from addNewSearch and "id2" from addSavedSearch to their header text; any
		// other id leaves the header unchanged.
		if(tabId=="id1"){
			headtext.setText("SEARCH FOR MEMBERS");
		}else if(tabId=="id2"){
			headtext.setText("SAVED SEARCHES");
		}
	}
	
	void addNewSearch(){
		TabHost.TabSpec ts1 = tabHost.newTabSpec("id1");
		Intent in = new Intent(this,NewSearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Inflated against the tab widget with attachToRoot false, so the TabHost attaches it
		// through setIndicator.
		View v = LayoutInflater.from(this).inflate(R.layout.tab_newsearch,
				getTabWidget(), false);
		
		ts1.setContent(in);
		ts1.setIndicator(v);
		tabHost.addTab(ts1);
	}
	
	void addSavedSearch(){
		TabHost.TabSpec ts1 = tabHost.newTabSpec("id2");
		Intent in = new Intent(this,SavedSearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View v = LayoutInflater.from(this).inflate(R.layout.tab_savedsearch, getTabWidget(), false);
		
		ts1.setContent(in);
		ts1.setIndicator(v);
		tabHost.addTab(ts1);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);	
	}
}
