/*
 * Shows featured members in a list that grows by pages of 20 as the user scrolls, and opens a
 * member's profile when a row is tapped. onCreate wires the adapter to featuredmemlist and starts
 * the first download. onScroll calls downloadmore when the user drags or flings near the end, but
 * only while no request is pending and rows remain. Each FeaturedMembersDownloader shows a footer,
 * and a progress dialog if the list is empty. It fetches off the UI thread, appends parsed rows to
 * the shared list, advances limit and removes the footer. Back returns to the home screen.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.MemberResultsAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GenderFinder;
import com.selridex.mydating.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeaturedMembersActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener  
{
	/**
	 * Rows shared with the adapter; only onPostExecute adds to it, one map per member keyed
	 * "$sex", "$pid", "$username" and so on.
	 */
	private ArrayList<HashMap<String, String>> featuredmemlist=null;
	ListView featured_List;
	String featured_url;
	MemberResultsAdapter featuredmemadapter;
	LayoutInflater inflat;
	View footer;
	/**
	 * Stays true until downloadmore runs; the downloader uses it to decide whether to inflate the
	 * footer and whether to attach the adapter.
	 */
	boolean first_Run=true;
	/**
	 * Start offset of the next page, advanced by 20 after each page with rows; after two pages it
	 * is 40, so the next request asks for start=40.
	 */
	int limit=0;
	/**
	 * Taken from "Total rows" in the latest response; it is 0 until the first reply, so scroll
	 * loading cannot start before then.
	 */
	int total;
	boolean is_Loading=false;
	int scrollstate;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.featuredmembers);
		featured_List=null;
		
		featuredmemlist=new ArrayList<HashMap<String,String>>();
		featuredmemadapter=new MemberResultsAdapter(FeaturedMembersActivity.this, featuredmemlist);
		featured_List=(ListView)findViewById(R.id.list_featured_members);
		inflat=getLayoutInflater();
		// The first page always starts at offset 0, since limit is still 0 here.
		featured_url="Featured_MembersByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=20";
		new FeaturedMembersDownloader().execute(new String[]{featured_url});
		featured_List.setOnScrollListener(this);
		featured_List.setOnItemClickListener(this);
	}
	/**
	 * The downloader calls this before the request and after the reply; rows are added only after
	 * the second call, so the progress dialog is dismissed only when it was shown.
	 */
	int getSize()
	{
		return featuredmemlist.size();
	}

	@Override
		public boolean onKeyDown( int keyCode, KeyEvent event) 
		{
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				// Brings an existing home screen to the front and clears the activities above it,
				// instead of just finishing this one.
				startActivity(new Intent(FeaturedMembersActivity.this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				return true;
			}
			else
				return super.onKeyDown(keyCode, event);
		}
		
	@Override
	protected void onDestroy() 
	{
		if(featuredmemadapter!=null)
		 	featuredmemadapter.notifyDataSetInvalidated();
		if(featuredmemlist!=null)
		 	featuredmemlist.clear();
		super.onDestroy();
	} 
	
		
	 @Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
		{
			synchronized(featuredmemlist)
			 {
				 // The list has no header views, so position indexes featuredmemlist directly.
				 HashMap<String, String> member = featuredmemlist.get(position);
				 Intent i=new Intent(FeaturedMembersActivity.this, OtherMemberProfileActivity.class);
				 i.putExtra("$from", MainActivity._FEATURED);
				 i.putExtra("$memberid", member.get("$pid").toString());
				 startActivity(i);
			 }
		}


		
		private void downloadmore()
		{
			// Clearing first_Run makes the next download reuse the existing footer and skip
			// setAdapter; setting is_Loading blocks overlapping requests from further scroll
			// events.
			first_Run=false;
			is_Loading=true;
			featured_url="Featured_MembersByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=20";
			new FeaturedMembersDownloader().execute(new String[]{featured_url});
		}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// True when the last visible row reaches the end and the list is not at the top;
				// for example, first=12, visible=8, total=20 gives 12+1+8=21>20 and 13>1.
				boolean loadMore = firstVisibleItem + 1 + visibleItemCount > totalItemCount & firstVisibleItem + 1 >1;
				// Loading starts only during a drag or a fling, so scroll callbacks from an idle
				// list or a layout pass do not start a request.
				loadMore=loadMore & (scrollstate==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollstate==AbsListView.OnScrollListener.SCROLL_STATE_FLING);
				
				// is_Loading stops a second request while one is in flight; it is cleared after a
				// page with rows or a failed one, so a failed page is asked for again on the next
				// scroll.
				if(loadMore & !is_Loading && limit<total)
				{
					downloadmore();
				}	
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Remembered for onScroll, which does not receive the scroll state itself.
				scrollstate = scrollState;                       
			}
	
	 /**
	  * Fetches one page, using the URL passed to execute, and merges it into the list on the UI
	  * thread.
	  */
	 private class FeaturedMembersDownloader extends AsyncTask<String, Void, String> 
	 {
		ProgressDialog alert;
		JSONObject js;
	    @Override
	    protected void onPreExecute() 
	    {
	    	// The footer is inflated once on the first run and later reattached; the finally block
	    	// in onPostExecute detaches it.
	    	if(first_Run)
	    	{
	    		footer = inflat.inflate(R.layout.loadmorelistfooter, null);
		    	featured_List.addFooterView(footer,null,false);
	    	}
	    	else
	    	{
	    		featured_List.addFooterView(footer,null,false);
	    	}
	    	if(getSize()<1)
	    		alert=ProgressDialog.show(FeaturedMembersActivity.this, null, "Loading members");
	    } 
	    @Override
	    protected String doInBackground(String... urls) 
	    {
	    	return ConnectToNetwork.getData(urls[0], true);
	    }
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	try
	    	{
	    		// Dismissing before parsing closes the dialog even when the response is not valid
	    		// JSON.
	    		if(getSize()<1)
	    			alert.dismiss();
	    		js=new JSONObject(result);
				total=js.getInt("Total rows");
				if(total>0)
				{
				JSONArray jarr=js.getJSONArray("result");
				for(int i1=0;i1<jarr.length();i1++)
				{
					js=jarr.getJSONObject(i1);
					HashMap<String, String> member=new HashMap<String, String>();
					// "$sex" holds the label from GenderFinder, and "$sexint" keeps the raw
					// number.
					member.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
					member.put("$sexint", String.valueOf(js.getInt("sex")));
					member.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
					member.put("$lcountry", StringUtility.stringNullFilter(js.getString("Country_str_name")));
					member.put("$pid", StringUtility.stringNullFilter(js.getString("profile_id")));
					member.put("$username",StringUtility.stringNullFilter(js.getString("username")));
					member.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
					member.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));
					featuredmemlist.add(member);
				}
				// The adapter is attached only after the first page arrives; later pages only
				// notify it.
				if(first_Run)
					featured_List.setAdapter(featuredmemadapter);
				featuredmemadapter.notifyDataSetChanged();
				 
				is_Loading=false;
				// Advanced only when rows were parsed, so a reply with a total of 0 leaves the
				// offset unchanged.
				limit+=20;
				   }
				  else
				  {
	       			// A total of 0 shows a blocking "No members available" dialog and adds no
	       			// rows.
	       			AlertDialog.Builder alert=new AlertDialog.Builder(FeaturedMembersActivity.this);
	       			alert.setTitle("Sorry");
	       			alert.setMessage("No members available");
	       			alert.setCancelable(false);
	       			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
	       			{
	       					@Override
	       					public void onClick(DialogInterface dialog, int which) 
	       					{
	       						dialog.dismiss();
	       					}
	       			});
	       			alert.show();
	       		 }
			}
	    	catch(Exception e)
	    	{
				// Clearing the flag lets the next scroll request the same offset again;
				// CheckJSON.investigateCause gets the raw response to report the cause.
				is_Loading=false;
	    		CheckJSON.investigateCause(result, FeaturedMembersActivity.this);
	    	}	
	    	finally
	    	{
				//------------------------------removing footer
				while(featured_List.getFooterViewsCount()>0)
					featured_List.removeFooterView(footer);
	    	}
	    }
	}
}
