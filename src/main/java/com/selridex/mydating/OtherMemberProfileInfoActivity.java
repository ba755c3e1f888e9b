/*
 * Fills in the info tab of another member's profile. onCreate finds the views, sets up nested
 * scrolling and the read-more link, then runs MemberInfoDownload. That task shows a progress
 * dialog, requests Profile_View on a worker thread and parses the JSON on the UI thread. It sets
 * the text fields and also writes gend, otheruser, pic and the toolbar name into
 * OtherMemberProfileActivity's static fields, which the chat and mail buttons pass on. A separate
 * thread then loads the profile picture and posts it to the image view.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GenderFinder;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.StringUtility;

import org.json.JSONObject;

public class OtherMemberProfileInfoActivity extends Activity{
	 TextView MIAM,MLOOK,MBIRTH,MREAL,MHEAD,MMATCH;
	 String imageurlresponse;
	 RelativeLayout info;
	 TableLayout linearLayout1;
	private ScrollView scroll_parent;
	ImageView up;
	/**
	 * Holds the downloaded general description; while it is still empty, the read-more link does
	 * nothing.
	 */
	String des = "";
	public ImageView Mprofile_image;
	Bitmap bitmap;
	 TextView menu;
	 TextView MText_Iam, MUserName, MText_LookingFor, MText_RealName, 
	 MText_Headline, MText_DOB,MText_MatchAge, MText_GeneralDescription, readmore;

	 
	 RelativeLayout readmorecontainer;

	 
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.othermemberprofileinfo);
		
		MIAM=(TextView)findViewById(R.id.iam_1);
		// Only these fixed label views get the Ubuntu typeface; MIAM and MREAL may also have their
		// text changed after the download.
		MIAM.setTypeface(MainActivity.Ubuntu(OtherMemberProfileInfoActivity.this));
		
		MLOOK=(TextView)findViewById(R.id.Look_1);
		MLOOK.setTypeface(MainActivity.Ubuntu(OtherMemberProfileInfoActivity.this));
		MBIRTH=(TextView)findViewById(R.id.birth_1);
		MBIRTH.setTypeface(MainActivity.Ubuntu(OtherMemberProfileInfoActivity.this));
		MREAL=(TextView)findViewById(R.id.real_1);
		MREAL.setTypeface(MainActivity.Ubuntu(OtherMemberProfileInfoActivity.this));
		MHEAD=(TextView)findViewById(R.id.head_1);
		MHEAD.setTypeface(MainActivity.Ubuntu(OtherMemberProfileInfoActivity.this));
		MMATCH=(TextView)findViewById(R.id.match_1);
		MMATCH.setTypeface(MainActivity.Ubuntu(OtherMemberProfileInfoActivity.this));
		 Mprofile_image = (ImageView) findViewById(R.id.memberphoto);
		 MUserName = (TextView) findViewById(R.id.tv_username);
		 MText_Iam = (TextView) findViewById(R.id.txt_iam);
		 MText_LookingFor = (TextView) findViewById(R.id.txt_lookingfor);
		
		 MText_RealName = (TextView) findViewById(R.id.txt_realname);
		 MText_Headline = (TextView) findViewById(R.id.txt_heading);
		 MText_DOB = (TextView) findViewById(R.id.txt_dob);
		 MText_MatchAge = (TextView) findViewById(R.id.txt_matchage);
		MText_GeneralDescription = (TextView) findViewById(R.id.txt_generaldescrpiption);
		readmore = (TextView) findViewById(R.id.txt_readmore);
			info = (RelativeLayout) findViewById(R.id.info);
			linearLayout1 = (TableLayout) findViewById(R.id.linearLayout1);
			scroll_parent = (ScrollView) findViewById(R.id.scrollView2);
			
			
			// Lets the description and the headline scroll their own text inside the outer
			// ScrollView.
			MText_GeneralDescription.setMovementMethod(new ScrollingMovementMethod());
			MText_Headline.setMovementMethod(new ScrollingMovementMethod());
			// Touching a text view stops the parent from intercepting, so the text scrolls;
			// touching the outer view allows interception again. Every listener returns false, so
			// normal touch handling still runs.
			scroll_parent.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // Let the parent scroll view intercept touches again when it is touched directly
		            MText_GeneralDescription.getParent().requestDisallowInterceptTouchEvent(false);
		            MText_Headline.getParent().requestDisallowInterceptTouchEvent(false);
		            return false;
		        }
		    });MText_GeneralDescription.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // Disallow the touch request for parent scroll on touch of child view
		        	MText_GeneralDescription.getParent().requestDisallowInterceptTouchEvent(true);
		            return false;
		        }
		    });MText_Headline.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            // Disallow the touch request for parent scroll on touch of child view
		        	MText_Headline.getParent().requestDisallowInterceptTouchEvent(true);
		            return false;
		        }
		    });
			readmore.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
				
					// Only descriptions longer than 50 characters open ReadMore; tapping with a
					// 40-character description does nothing.
					if(des.length() > 50)
					startActivity(new Intent(OtherMemberProfileInfoActivity.this,ReadMore.class).
			addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("$moretxt", des));
				}
			});
			
			// The "" argument is never read by doInBackground.
			new MemberInfoDownload().execute("");
		
	 }
	 /**
	  * onPreExecute and onPostExecute run on the UI thread, doInBackground on a worker thread.
	  */
	 private class MemberInfoDownload extends AsyncTask<String, Void, String>{
		 ProgressDialog alert;

			@Override
			protected void onPreExecute() {
				alert = ProgressDialog.show(OtherMemberProfileInfoActivity.this, null, "Loading member info...");
			}
			@Override
			protected String doInBackground(String... params) {
				// The host sets _memberprofileid in its onCreate before it adds this tab, so the
				// id is in place when this URL is built.
				final String url = "Profile_View/?id="+OtherMemberProfileActivity._memberprofileid+
        			"&skey="+MainActivity.SESSION_KEY+"&vid="+MainActivity.MY_PROFILE_ID;
				
				boolean logout=true;
				
				return ConnectToNetwork.getData(url,logout);
				
	}
			
			protected void onPostExecute(String result) {
		    	try {
			    	// Dismissed first so the dialog closes even when parsing throws.
			    	alert.dismiss();
			    	JSONObject js = new JSONObject(result);
					String resp = js.getString("sex");
					// An empty sex maps to 0; a non-numeric value makes parseInt throw, which
					// lands in the catch below.
					final String sex =StringUtility.stringNullFilter(resp);
					
					OtherMemberProfileActivity.gend = sex.length() < 1 ? 0:Integer.parseInt(sex);
					
					// Values above 3 switch these two labels to the plural wording.
					if(OtherMemberProfileActivity.gend > 3)
					{
						MIAM.setText("We are");
						MREAL.setText("Our real name");
					}
					
					MText_Iam.setText(GenderFinder.getGenderFrom(sex));
					
					resp = StringUtility.stringNullFilter(js.getString("username"));
					MUserName.setText(resp);
					// Saved for the chat and mail extras; the same username also goes to the
					// host's toolbar.
					OtherMemberProfileActivity.otheruser = resp;
					OtherMemberProfileActivity._membername.setText(StringUtility.stringNullFilter(js.getString("username")));
					
					resp = js.getString("match_sex");
					MText_LookingFor.setText(GenderFinder.getGenderFrom(resp));
					
					// Each getString throws on a missing key, so a missing headline, for example,
					// leaves username and real name shown but skips every field below it.
					resp = StringUtility.stringNullFilter(js.getString("real_name"));
					MText_RealName.setText(resp);

					resp = StringUtility.stringNullFilter(js.getString("headline"));
					MText_Headline.setText(resp);
					
					resp = StringUtility.stringNullFilter(js.getString("birthdate"));
					MText_DOB.setText(resp);
					
					resp = StringUtility.stringNullFilter(js.getString("match_agerange"));
					MText_MatchAge.setText(resp);
					
					resp = StringUtility.stringNullFilter(js.getString("general_description"));
					// Kept for the read-more link.
					des = resp;
					MText_GeneralDescription.setText(resp);
					
					// The raw image value is stored for chat and mail before the bitmap is loaded.
					final String ProfPic = js.getString("Profile_Image");
					OtherMemberProfileActivity.pic = ProfPic;
					// The bitmap is loaded off the UI thread and also stored in the static
					// chatmember_bitmap.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// This parse cannot throw here, because the same parse of sex already
							// succeeded at the gender step.
							Bitmap _bmp = SetImage.getImageResource(ProfPic, sex.length() < 1 ? 0:Integer.parseInt(sex),OtherMemberProfileInfoActivity.this);
							
							OtherMemberProfileActivity.chatmember_bitmap = _bmp;
							
							OtherMemberProfileInfoActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Mprofile_image.setImageBitmap(_bmp);
									// Asks the table to measure again now that the image has its
									// real size.
									linearLayout1.requestLayout();
								}
							});
							
						}
					}).start();
		    	}catch (Exception jsoe) {
					CheckJSON.investigateCause(result,OtherMemberProfileInfoActivity.this);
				}		
				}
		
	}

}
