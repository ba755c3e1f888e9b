/*
 * Shows a four-tab information screen, each tab hosting its own activity: about us, terms of use,
 * privacy policy and full version. onCreate takes the TabHost and calls one builder per tab, and
 * the call order sets the tab order. Each builder pairs an activity intent with an indicator view
 * inflated from its own layout and adds it to the host.
 */
package com.selridex.mydating;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.belnevio.mydating.R;

public class InformationActivity extends TabActivity implements OnTabChangeListener {

	TabHost tabHost;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The information layout must hold the TabHost and tab widget ids that TabActivity
		// expects, or getTabHost fails.
		setContentView(R.layout.information);
		
		tabHost = getTabHost();
		
		// The first tab added, about us, is the one shown when the screen opens.
		Aboutus();
		TermsOfUse();
		PrivacyPolicy();
		FullVersion();
		
		tabHost.setOnTabChangedListener(this);
			
			}

	void Aboutus(){

		Intent in = new Intent(this, AboutusActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The tags id1 to id4 must be unique within the host; a tab can be looked up or selected
		// later by its tag.
		TabSpec spec = tabHost.newTabSpec("id1");

		// Inflating with getTabWidget as parent but without attaching gives the indicator the
		// widget's layout params; addTab then attaches it.
		View vw = LayoutInflater.from(this).inflate(R.layout.tab_aboutus, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);		
	}

	void TermsOfUse(){

		Intent in = new Intent(this, TermsofUseInformationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabSpec spec = tabHost.newTabSpec("id2");

		View vw = LayoutInflater.from(this).inflate(R.layout.tab_termsuse, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);		
	}

	void PrivacyPolicy(){

		Intent in = new Intent(this, PrivacyPolicyActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabSpec spec = tabHost.newTabSpec("id3");

		View vw = LayoutInflater.from(this).inflate(R.layout.tab_privacypolicy, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);		
	}

	void FullVersion(){

		Intent in = new Intent(this, FullVersionActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TabSpec spec = tabHost.newTabSpec("id4");

		View vw = LayoutInflater.from(this).inflate(R.layout.tab_fullversion, getTabWidget(), false);
		spec.setContent(in);
		spec.setIndicator(vw);
		tabHost.addTab(spec);		
	}

	@Override
	public void onTabChanged(String idn) {

	}
	
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		
	}
}
