/*
 * Shows paged member-search results for criteria passed in through the launching Intent's extras.
 * onCreate reads the criteria and sends the first request. DownloadSearches fetches each page in
 * the background, parses its JSON rows into maps appended to the shared list behind the adapter,
 * and then refreshes the ListView. onScroll asks for the next page once the end of the list is in
 * view during a user scroll, and the is_Loading flag and the server's row total keep requests from
 * overlapping or running past the last row. Tapping a row opens that member's profile, and the
 * Save button passes the same criteria to SaveSearchUi.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.NewSearchResultsAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GenderFinder;
import com.selridex.mydating.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewSearchResultsActivity extends Activity implements
AbsListView.OnScrollListener,AdapterView.OnItemClickListener{

	/**
	 * Search criteria copied from the launching Intent; every page request and the save screen
	 * reuse them unchanged.
	 */
	String matchfrom,matchto,withpicstatus,onlinestatus,miles,zip,country,state,city,savesearchnamevalue;
	int imgender,imlooking;
	/**
	 * is_Loading is true while a scroll-triggered page request is in flight. first_Run stays true
	 * until the first scroll-triggered load, and it decides whether the footer is inflated and
	 * whether the adapter is attached and the result count toasted.
	 */
	boolean is_Loading=false,first_Run=true;
	NewSearchResultsAdapter _newSearchAdapter;
	ListView _searchLV;
	/**
	 * Rows behind the adapter, one map per member; its size is also the start offset of the next
	 * page.
	 */
	ArrayList<HashMap<String, String>> _newsearcharraylist;
	AlertDialog.Builder alerter;
	TextView headline;
	String _searchurl="";
	View footer;
	/**
	 * total holds "Total rows" from the latest response and stays 0 until the first response
	 * arrives, which blocks scroll loading before then; scrollstate is the last state reported to
	 * onScrollStateChanged.
	 */
	int total,scrollstate;
	LayoutInflater inflat;
	private TextView SaveButton;
	EditText txt;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearchresults);
		headline=(TextView)findViewById(R.id.toolbarnewsearchhead);
		headline.setTypeface(MainActivity.Ubuntu(this));

		// getExtras() is dereferenced directly, so the launching Intent has to carry these extras.
		imgender=getIntent().getExtras().getInt("$im_gender");
		imlooking=getIntent().getExtras().getInt("$im_lookingfor");
		matchfrom=getIntent().getExtras().getString("$match_from");
		matchto=getIntent().getExtras().getString("$match_to");
		withpicstatus=getIntent().getExtras().getString("$with_pic");
		onlinestatus=getIntent().getExtras().getString("$online");
		miles=getIntent().getExtras().getString("$miles");
		zip=getIntent().getExtras().getString("$zip");
		country=getIntent().getExtras().getString("$country");
		state=getIntent().getExtras().getString("$state");
		city=getIntent().getExtras().getString("$city");
		//alert box
		alerter=new AlertDialog.Builder(NewSearchResultsActivity.this);
		//search lv
		_searchLV=(ListView)findViewById(R.id.list_newsearchresults);
		_searchLV.setFooterDividersEnabled(false);
		//arraylist
		_newsearcharraylist=new ArrayList<HashMap<String, String>>();
		//adapter
		_newSearchAdapter=new NewSearchResultsAdapter(this, _newsearcharraylist);
		SaveButton = (TextView)findViewById(R.id.Save_Button);
		//inflater
		inflat=getLayoutInflater();
		// Hands the current criteria to SaveSearchUi under unprefixed keys, unlike the
		// "$"-prefixed keys this screen reads.
		SaveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0)
			{
					Intent in=new Intent(NewSearchResultsActivity.this, SaveSearchUi.class);
					in.putExtra("imgender", imgender);
					in.putExtra("imlooking", imlooking);
					in.putExtra("onlinestatus", onlinestatus);
					in.putExtra("withpicstatus", withpicstatus);
					in.putExtra("matchfrom", matchfrom);
					in.putExtra("matchto", matchto);
					in.putExtra("miles", miles);
					in.putExtra("zip", zip);
					in.putExtra("country", country);
					in.putExtra("state", state);
					in.putExtra("city", city);
					startActivity(in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
		// The list is still empty here, so this first request asks for start=0.
		setContentsOfSearch();
		_searchLV.setOnItemClickListener(this);
		_searchLV.setOnScrollListener(this);
	}

	private void setContentsOfSearch()
	{
		// start is the number of rows already held, so with 40 rows loaded the request asks for
		// rows 40 to 59 (limit 20).
		_searchurl="SearchByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&sex="+imgender+"&matchSex="+imlooking+"&ageRangeFrom="+matchfrom+"&ageRangeTo="+matchto+"&milesFrom="+miles+"&zip="+zip+"&onlineOnly="+onlinestatus+"&withPhotoOnly="+withpicstatus+"&country_id="+country+"&state_id="+state+"&city_id="+city+"&start="+getArraySize()+"&limit=20";
		new DownloadSearches().execute(_searchurl);
	}

	int getArraySize()
	{
		return _newsearcharraylist.size();
	}

	void invokeAlertDialog(String Title, String Message, AlertDialog.Builder _instance)
	{
		if(_instance!=null)
		{
			_instance.setTitle(Title);
			_instance.setMessage(Message);
			_instance.setPositiveButton("OK", new AlertDialog.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			_instance.show();
		}
	}

	@Override
	protected void onDestroy() 
	{
		// Detaches the adapter's views from the data and empties the shared list before the
		// activity goes away.
		if(_newSearchAdapter!=null)
			_newSearchAdapter.notifyDataSetInvalidated();
		if(_newsearcharraylist!=null)
		{
			_newsearcharraylist.clear();
		}
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean flag=false;
		// Back is consumed and returns to SearchMembersActivity; CLEAR_TOP with SINGLE_TOP brings
		// an existing instance in the task forward instead of stacking a new one.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{

			Intent goBacktomanagesearch=new Intent(NewSearchResultsActivity.this, SearchMembersActivity.class);
			startActivity(goBacktomanagesearch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			flag=true;
		}
		else
		{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// True when the last item is on screen and the list is scrolled past its first row; e.g.
		// 20 items, with the first visible item at 14 and 6 visible, gives 21 > 20 and 15 > 1. The
		// non-short-circuit & gives the same result as a logical AND here.
		boolean isLoadingViewVisible = firstVisibleItem+1 + visibleItemCount > totalItemCount&firstVisibleItem+1 > 1;
		// Loads only during a drag or fling, so scroll callbacks that arrive while the list is
		// idle, such as after a layout pass, start no request.
		boolean isLoadable = scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL | scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
		// Nothing more is requested once the list holds total rows, e.g. 45 of 45.
		boolean isNotLoading = !is_Loading & (getArraySize()<total);

		if(isLoadingViewVisible&isLoadable&isNotLoading)
		{
			downloadmore();
		}

	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		scrollstate=scrollState;
	}

	private void downloadmore()
	{
		// Cleared so that this response skips the toast and adapter setup; is_Loading keeps
		// onScroll from starting a second request until this one finishes.
		first_Run=false;
		is_Loading=true;
		_searchurl="SearchByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&sex="+imgender+"&matchSex="+imlooking+"&ageRangeFrom="+matchfrom+"&ageRangeTo="+matchto+"&milesFrom="+miles+"&zip="+zip+"&onlineOnly="+onlinestatus+"&withPhotoOnly="+withpicstatus+"&country_id="+country+"&state_id="+state+"&city_id="+city+"&start="+getArraySize()+"&limit=20";
		new DownloadSearches().execute(_searchurl);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// position indexes the list directly, because the list has no header views and the footer
		// is added as not selectable.
		synchronized (_newsearcharraylist) 
		{

			HashMap<String, String> _newsearchitemdetails = _newsearcharraylist.get(position);
			Intent showmember = new Intent(NewSearchResultsActivity.this, OtherMemberProfileActivity.class);
			showmember.putExtra("$from", MainActivity._SEARCH);
			showmember.putExtra("$memberid", _newsearchitemdetails.get("$pid").toString());
			startActivity(showmember);
		}
	}



	@SuppressWarnings("deprecation")
	private class DownloadSearches extends AsyncTask<String, Void, String>
	{
		/**
		 * alert exists only for the first page; js holds the whole response first and is then
		 * reused for each row.
		 */
		ProgressDialog alert;JSONObject js;

		@Override
		protected void onPreExecute() 
		{
			// The footer shows while a page loads; it is inflated once and re-added for later
			// pages, because onPostExecute removes it.
			if(first_Run)
			{
				footer = inflat.inflate(R.layout.loadmorelistfooter,null);
				_searchLV.addFooterView(footer,null,false);
			}
			else
			{
				_searchLV.addFooterView(footer,null,false);
			}
			// A blocking progress dialog appears only while the list is empty, that is, for the
			// first page.
			if(getArraySize()<1) 
				alert=ProgressDialog.show(NewSearchResultsActivity.this, null, "Loading results...");
		}

		@Override
		protected String doInBackground(String... params) 
		{
			// Runs off the UI thread; text that fails to parse is handled by the catch in
			// onPostExecute.
			return ConnectToNetwork.getData(params[0],true);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{

				// Uses the same condition as onPreExecute, so the dialog is dismissed only when it
				// was shown.
				if(getArraySize()==0)
				{
					alert.dismiss();
				}
				js=new JSONObject(result);
				total=js.getInt("Total rows");
				// When there are zero rows, the "Sorry" alert is shown, and its OK button returns
				// to SearchMembersActivity.
				if(total>0)
				{
					JSONArray jarr=js.getJSONArray("result");
					for(int i=0;i<jarr.length();i++)
					{
						js=jarr.getJSONObject(i);
						HashMap<String, String> _newSearchitemdetails=new HashMap<String, String>();
						// "$sex" holds the display text from GenderFinder and "$sexint" holds the
						// raw number; the other text fields pass through stringNullFilter.
						_newSearchitemdetails.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
						_newSearchitemdetails.put("$sexint", String.valueOf(js.getInt("sex")));
						_newSearchitemdetails.put("$lcity",StringUtility.stringNullFilter(js.getString("custom_location")));
						_newSearchitemdetails.put("$lcountry",StringUtility.stringNullFilter(js.getString("Country_str_name")));
						_newSearchitemdetails.put("$pid",StringUtility.stringNullFilter(js.getString("profile_id")));
						_newSearchitemdetails.put("$username",StringUtility.stringNullFilter(js.getString("username")));
						_newSearchitemdetails.put("$dob",StringUtility.stringNullFilter(js.getString("DOB")));
						_newSearchitemdetails.put("$picurl",StringUtility.stringNullFilter(js.getString("Profile_Pic")));
						
						_newsearcharraylist.add(_newSearchitemdetails);
					}
					// Only the first response attaches the adapter and toasts the total, e.g.
					// "Total 45 results found."; later pages just notify the adapter of the
					// appended rows.
					if(first_Run)
					{
						if(total==1)
							Toast.makeText(NewSearchResultsActivity.this,total +" result found.", Toast.LENGTH_LONG).show();
						else if(total>1)
							Toast.makeText(NewSearchResultsActivity.this, "Total "+total +" results found.", Toast.LENGTH_LONG).show();
						_searchLV.setAdapter(_newSearchAdapter);
					}

					_newSearchAdapter.notifyDataSetChanged();

					// Removes the footer once the page is shown, and clearing is_Loading lets the
					// next scroll request another page.
					while (_searchLV.getFooterViewsCount()>0) 
					{
						_searchLV.removeFooterView(footer);
					}
					is_Loading=false;
				}
				else
				{
					AlertDialog.Builder alert=new AlertDialog.Builder(NewSearchResultsActivity.this);
					alert.setTitle("Sorry");
					alert.setMessage("No search results available");
					alert.setCancelable(false);
					alert.setPositiveButton("OK", new AlertDialog.OnClickListener() 
					{

						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							startActivity(new Intent(NewSearchResultsActivity.this, SearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
						}
					});
					alert.show();
				}
			}
			catch (Exception e) 
			{
				// Any parse or network failure ends here; the footer goes and is_Loading is reset,
				// so the next scroll asks for the page again.
				while (_searchLV.getFooterViewsCount()>0) 
				{
					_searchLV.removeFooterView(footer);
				}
				is_Loading=false;
				CheckJSON.investigateCause(result, NewSearchResultsActivity.this);
			}
		}
	}

}
