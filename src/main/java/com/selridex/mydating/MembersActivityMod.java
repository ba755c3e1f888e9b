/*
 * Hosts five member lists as tabs, each an activity started from an Intent and shown under a
 * custom indicator view. onCreate adds the tabs in a fixed order with tags id1 to id5, and
 * onTabChanged maps each tag to the heading text, so the tags in both places must match. The
 * search button opens the member search screen, and back returns to the home screen.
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

public class MembersActivityMod extends TabActivity implements TabHost.OnTabChangeListener{

	TabHost tabhost;
	
	ImageButton searchbtn;
	
	TextView title;


	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.members);
		
		tabhost=getTabHost();
		
		searchbtn=(ImageButton) findViewById(R.id.Search_Button);
		
		title=(TextView) findViewById(R.id.membersscreentitle);
		
		// The tab listener is attached only after the tabs exist, so the first tab's heading is
		// set here by hand.
		title.setText("NEW MEMBERS");
		
		// Tabs appear in call order, so the first call decides which tab shows at start.
		setNewTab();
		
		setOnlineTab();
		
		setMyWatchTab();
		
		setFeaturedTab();
		
		setBookmarkTab();
		
		
		searchbtn.setOnClickListener(new View.OnClickListener(){

			
			public void onClick(View v) {
				
				startActivity(new Intent(MembersActivityMod.this,SearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				
				
			}
			
		});
		
		tabhost.setOnTabChangedListener(MembersActivityMod.this);
		
		
	
		
	}
	
	
	/**
	 * Each tab builder takes the same steps: an Intent for the list activity, an indicator view
	 * inflated against the tab widget without attaching it, and a spec under a fixed tag.
	 */
	void setNewTab(){
		
		Intent i=new Intent(MembersActivityMod.this,NewMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		View view1=LayoutInflater.from(MembersActivityMod.this).inflate(R.layout.tab_newmembers, getTabWidget(), false);
		
		TabHost.TabSpec ts=tabhost.newTabSpec("id1");
		
		ts.setIndicator(view1);

		ts.setContent(i);
		
		tabhost.addTab(ts);
	}
	
	
	void setOnlineTab(){
		
		Intent i=new Intent(MembersActivityMod.this,OnlineMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		View view1=LayoutInflater.from(MembersActivityMod.this).inflate(R.layout.tab_onlinemembers, getTabWidget(), false);
		
		TabHost.TabSpec ts=tabhost.newTabSpec("id2");
		
		ts.setIndicator(view1);

		ts.setContent(i);
		
		tabhost.addTab(ts);
	}


	void setMyWatchTab(){
		
		Intent i=new Intent(MembersActivityMod.this,MyWatchesActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		View view1=LayoutInflater.from(MembersActivityMod.this).inflate(R.layout.tab_mywatches, getTabWidget(), false);
		
		TabHost.TabSpec ts=tabhost.newTabSpec("id3");
		
		ts.setIndicator(view1);

		ts.setContent(i);
		
		tabhost.addTab(ts);}
	
	void setFeaturedTab(){
		
		Intent i=new Intent(MembersActivityMod.this,FeaturedMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		View view1=LayoutInflater.from(MembersActivityMod.this).inflate(R.layout.tab_featuredmembers, getTabWidget(), false);
		
		TabHost.TabSpec ts=tabhost.newTabSpec("id4");
		
		ts.setIndicator(view1);

		ts.setContent(i);
		
		tabhost.addTab(ts);}
	
	void setBookmarkTab(){
		
		Intent i=new Intent(MembersActivityMod.this,BoomarksMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		View view1=LayoutInflater.from(MembersActivityMod.this).inflate(R.layout.tab_bookmarkedmembers, getTabWidget(), false);
		
		TabHost.TabSpec ts=tabhost.newTabSpec("id5");
		
		ts.setIndicator(view1);

		ts.setContent(i);
		
		tabhost.addTab(ts);}
	
	
	@Override
	public boolean onKeyDown(int keycode,KeyEvent kv){
		
		// Starts the home screen but still passes the key on to super, so the default back
		// handling runs as well.
		if(keycode==KeyEvent.KEYCODE_BACK){
			
			
			startActivity(new Intent(MembersActivityMod.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		
		return super.onKeyDown(keycode,kv);
		
		
	}


	
	public void onTabChanged(String tabId) {
		
		// A tag not matched here leaves the heading unchanged.
		if(tabId.equals("id1")){
			
			title.setText("NEW MEMBERS");
			
		}
		
		else if(tabId.equals("id2")){
			
		    title.setText("ONLINE MEMBERS");
				
				}
		else if(tabId.equals("id3")){
			
			title.setText("MY WATCHES");
					
					
		}
		else if(tabId.equals("id4")){
			
			title.setText("FEATURED");
					
					
		}
		else if(tabId.equals("id5")){
			
			title.setText("BOOKMARKS");
					
					
		}
		
		
		
	}
	

	
	@Override
	protected void onNewIntent(Intent intent ){
		
		// Defers to the default only; getIntent still returns the intent this activity was started
		// with.
		super.onNewIntent(intent);
		
	}

	
}
