/*
 * Shows another member's profile as two tabs, an info tab and a photos tab, with buttons for chat,
 * mail and bookmarking. onCreate reads the member id from the intent into the static
 * _memberprofileid and clears pic, gend and otheruser. The info tab's download then fills those
 * fields in again, and the chat and mail buttons forward them as extras. Bookmarking shows a
 * dialog, sends the request on a worker thread, and shows the server's message in a toast on the
 * UI thread.
 */
package com.selridex.mydating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;

import org.json.JSONObject;

/**
 * The static fields below hold one value per process, so a second instance of this screen
 * overwrites what the first one set.
 */
@SuppressWarnings("deprecation") 
public class OtherMemberProfileActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Both tab activities read this id to build their request URLs; the chat, mail and bookmark
	 * actions read it too.
	 */
	public static String _memberprofileid = "";
	/**
	 * Stays empty, like pic and gend, until the info tab's download succeeds, so chat or mail
	 * opened before then get empty values and 0.
	 */
	public static String otheruser = "";
	public static String pic = "";
	static int gend = 0;
	TabHost tabHost;
	int _from;
	/**
	 * Static so that the info tab can put the downloaded username into this toolbar view.
	 */
	public static TextView _membername;
	private ImageButton actionbutton, chat, messagebox;
	public static Bitmap chatmember_bitmap;
	/**
	 * Set by openSelectionDialog before the dialog is shown, so the item listener can cancel it.
	 */
	AlertDialog alert;
	static AlertDialog.Builder alert2;
	
	TextView memberstopleft;
 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.othermemberprofile);
        tabHost = getTabHost();
        _membername = (TextView) findViewById(R.id.Membernametoolbar);
        
    	// getExtras() must be non-null here; if "$from" is absent, getInt yields 0, which falls to
    	// the "Back" label unless a MainActivity constant equals 0.
    	_from =  getIntent().getExtras().getInt("$from");
    	
    	_memberprofileid =  getIntent().getExtras().getString("$memberid");
    	// The info tab fills these in again for this member.
    	pic = "";
    	gend = 0;
    	otheruser = "";
    	
    	memberstopleft = (TextView) findViewById(R.id.memberstop_left_btn);
    	
    	actionbutton = (ImageButton) findViewById(R.id.actionmembers);
       addInfoTab();
       addPhotosTab();
       memberstopleft.setOnClickListener(new View.OnClickListener(){

		public void onClick(View v) {
			OtherMemberProfileActivity.this.finish();
		}
    	   
       });
       // The back label names the list the user came from, and tapping it only finishes this
       // screen.
       switch (_from) {
   	case MainActivity._SEARCH:
   		memberstopleft.setText("Results");
   		break;
   	case MainActivity._NEW:
   		memberstopleft.setText("New");
   		break;
   	case MainActivity._ONLINE:
   		memberstopleft.setText("Online");
   		break;
   	case MainActivity._MYWATCH:
   		memberstopleft.setText("Watches");
   		break;
   	case MainActivity._FEATURED:
   		memberstopleft.setText("Featured");
   		break;
   	case MainActivity._BOOKMARK:
   		memberstopleft.setText("Bookmarks");
   		break;
   	case MainActivity._NEWSFEED:
   		memberstopleft.setText("News feed");
   		break;

   	default:
   		memberstopleft.setText("Back");
   		break;
   	}
    	actionbutton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				openSelectionDialog();
			}
    		
    	});
    	chat = (ImageButton) findViewById(R.id.chat);
    	chat.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Chat opens only when a member id is present.
				if(OtherMemberProfileActivity._memberprofileid.length() > 0){
					
					// With CLEAR_TOP and SINGLE_TOP, an existing ChatActivity in the task is
					// brought to the top and reused rather than stacked again.
					Intent i = new Intent(OtherMemberProfileActivity.this, ChatActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				i.putExtra("profile_id", _memberprofileid);
				i.putExtra("pic", pic);
				i.putExtra("gender", gend);
				i.putExtra("name", otheruser);
					startActivity(i);
				}
			}
    		
    	});
    	messagebox = (ImageButton) findViewById(R.id.other_msgbox);
    	messagebox.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				Intent in = new Intent(OtherMemberProfileActivity.this, MailToMemberActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
				in.putExtra("$pid", _memberprofileid);
				in.putExtra("pic", pic);
				in.putExtra("gender", gend);
				in.putExtra("username", otheruser);
				startActivity(in);
			
			}
    		
    	});
      
       tabHost.setOnTabChangedListener(this);
    }

 public void onTabChanged(String tabId) {
}
	  @Override
	    protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	        
	    }

 
 /**
  * The tab content is an activity started from the intent; added first, it becomes the tab shown
  * on open.
  */
 void addInfoTab() 
 {
         TabHost.TabSpec spec = tabHost.newTabSpec("id1");
         Intent w1 = new Intent(this, OtherMemberProfileInfoActivity.class);
         w1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         // Inflated with the tab widget as parent for layout params but not attached, because
         // TabHost attaches the indicator itself.
         View view = LayoutInflater.from(this).inflate(
                 R.layout.tab_info_others, getTabWidget(), false);
         spec.setContent(w1);
         spec.setIndicator(view);
         tabHost.addTab(spec);
 }
 void addPhotosTab() 
 {
         TabHost.TabSpec spec = tabHost.newTabSpec("id2");
         Intent w1 = new Intent(this, OtherMemberProfilePhotoActivity.class);
         w1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         View view = LayoutInflater.from(this).inflate(
                 R.layout.tab_photos_others, getTabWidget(), false);
         spec.setContent(w1);
         spec.setIndicator(view);
         tabHost.addTab(spec);
 }
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 boolean handled = false;
	    // Back finishes this host directly and consumes the key; every other key gets the default
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
	        handled = true;
	    }
	    else{
	    	   handled = super.onKeyDown(keyCode, event);
	    }
	    return handled;
	}
 void openSelectionDialog(){
	
 	// Item 0 bookmarks the member; item 1 only closes the dialog.
 	final CharSequence[] items = {"Bookmark","Cancel"};
 	

 	 AlertDialog.Builder builder = new AlertDialog.Builder(OtherMemberProfileActivity.this);
		  builder.setItems(items, new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int item) {
		      	if(item==0){
		      		alert.cancel();
		    		
		    		// Shown on the UI thread and dismissed inside the runOnUiThread callback once
		    		// the response is back.
		    		final ProgressDialog alert1 = ProgressDialog.show(OtherMemberProfileActivity.this, null, "Please wait");
		    		
		    		new Thread(new Runnable() {
		    			public void run() {
		    	    		// The query carries the user's own profile id as pid, the viewed
		    	    		// member as bid and the session key; the call runs on this worker
		    	    		// thread, off the UI thread.
		    	    		final String url = "Bookmark_Profile/?pid="+MainActivity.MY_PROFILE_ID+"&bid="
		    	    				+_memberprofileid+"&skey="+MainActivity.SESSION_KEY;
		    				
		    	    		boolean logout=true;
		    	    		
		    	    		final String resp = ConnectToNetwork.getData(url,logout);
		    	    		
		    	    		// The toast, the dialog and the toolbar name are touched only on the
		    	    		// UI thread.
		    	    		OtherMemberProfileActivity.this.runOnUiThread(new Runnable() {
		    	    			@Override
		    	    			public void run() {
		    	    				try{
		    	    					
		    	    					// Dismissed before parsing so the dialog closes even when
		    	    					// the response is not valid JSON.
		    	    					alert1.dismiss();
		    	    					JSONObject js = new JSONObject(resp);
				    	    			String resp = js.getString("Message");
				    	    			String shw="";
				    	    			// The match ignores case, so "Already Bookmarked" gives
				    	    			// "<name> has been bookmarked earlier"; any other message,
				    	    			// say "Done", gives "Done <name>".
				    	    			if(resp.equalsIgnoreCase("already bookmarked")){
				    	    				shw=_membername.getText()+" has been bookmarked earlier";
				    	    			}
				    	    			else{
				    	    				shw=resp+" "+_membername.getText();
				    	    			}
				    	    			Toast.makeText(OtherMemberProfileActivity.this, shw, Toast.LENGTH_LONG).show();
		    	    				}
		    	    				catch (Exception jsoe) {
		    							// A response that fails to parse, or that lacks "Message",
		    							// goes raw to CheckJSON.investigateCause.
		    							CheckJSON.investigateCause(resp, OtherMemberProfileActivity.this);
		    						}
		    	    			
		    	    			}
		    	    		});
		    	    		
		    			}
		    		}).start();
		      	}
		      	else{
		      		alert.cancel();
		      		
		      	}
		     
		        	  }
		  });
		   alert = builder.create();
		    alert.show();
	
 }
}
