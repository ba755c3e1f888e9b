/*
 * Shows the results of one saved search, loading them 20 rows at a time as the user scrolls.
 * onCreate reads the criterion id from the intent, builds an empty list and adapter, and requests
 * the first page. downloadmore requests later pages, using the current list size as the start
 * offset. DownloadSearches appends parsed rows to _newsearcharraylist, which the adapter shares,
 * so the list size is both the shown row count and the next offset. isLoading, firstRun and total
 * let onScroll ask for a page only after the previous one has finished and only while fewer rows
 * than total are loaded.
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

public class SearchFromSavedActivity extends Activity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	TextView headline;
	/**
	 * Set true by downloadmore and cleared in onPostExecute once a page's rows are appended; while
	 * true, onScroll starts no new request.
	 */
	boolean isLoading = false;
	View footer;
	/**
	 * True until downloadmore first runs; it decides whether the footer is inflated, the count
	 * toast shown and the adapter attached.
	 */
	boolean firstRun = true;
	ListView searchList;
	String criterionid;
	/**
	 * Row total reported by the server; onScroll compares it with the list size to stop paging.
	 */
	int total;
	ArrayList<HashMap<String, String>> _newsearcharraylist;
	NewSearchResultsAdapter _newSearchAdapter;
	private TextView SaveButton;
	LayoutInflater inflat;
	String savesearchnamevalue;
	AlertDialog.Builder alerter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearchresults);
		headline = (TextView) findViewById(R.id.toolbarnewsearchhead);
		headline.setTypeface(MainActivity.Ubuntu(this));
		// The "$criterionid" extra must be present; SavedSearchMembersActivity.onItemClick sets
		// it.
		criterionid = getIntent().getExtras().getString("$criterionid");

		alerter = new AlertDialog.Builder(this);
		searchList = (ListView) findViewById(R.id.list_newsearchresults);
		searchList.setFooterDividersEnabled(false);
		_newsearcharraylist = new ArrayList<HashMap<String, String>>();
		_newSearchAdapter = new NewSearchResultsAdapter(
				SearchFromSavedActivity.this, _newsearcharraylist);
		SaveButton = (TextView) findViewById(R.id.Save_Button);
		SaveButton.setVisibility(View.GONE);

		inflat = getLayoutInflater();
		setContentsOfSearch();

		searchList.setOnItemClickListener(this);
		searchList.setOnScrollListener(this);
	}

	String searchurl = "";

	private void setContentsOfSearch() {
		// start is the number of rows already loaded, so the first call asks from 0 and, after 20
		// rows arrive, the next asks from 20.
		searchurl = "Fetch_SearchByLimit/?id=" + criterionid + "&pid="
				+ MainActivity.MY_PROFILE_ID + "&skey="
				+ MainActivity.SESSION_KEY + "&start=" + (getArraySize())
				+ "&limit=" + 20;
		new DownloadSearches().execute(searchurl);
	}

	int getArraySize() {
		return _newsearcharraylist.size();
	}

	void invokeAlertDialog(String Title, String Message,
			android.app.AlertDialog.Builder _instance) {
		if (_instance != null) {
			_instance.setTitle(Title);
			_instance.setMessage(Message);
			_instance.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			_instance.show();
		}
	}

	@Override
	protected void onDestroy() {
		if (_newSearchAdapter != null) {
			_newSearchAdapter.notifyDataSetInvalidated();
		}
		if (_newsearcharraylist != null) {
			_newsearcharraylist.clear();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// CLEAR_TOP with SINGLE_TOP brings an existing SearchMembersActivity forward and
			// removes the activities above it, instead of only finishing this screen.
			startActivity(new Intent(SearchFromSavedActivity.this,
					SearchMembersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class DownloadSearches extends AsyncTask<String, Void, String> {

		ProgressDialog alert;
		JSONObject js;

		@Override
		protected void onPreExecute() {
			// The footer is inflated once and reused; every page adds it again, and onPostExecute
			// removes it after rows arrive.
			if (firstRun == true) {
				footer = inflat.inflate(R.layout.loadmorelistfooter, null);
				searchList.addFooterView(footer, null, false);
			} else {
				searchList.addFooterView(footer, null, false);
			}
			// The progress dialog appears only for the first, empty page; later pages show only
			// the footer.
			if (getArraySize() < 1) {
				alert = ProgressDialog.show(SearchFromSavedActivity.this, null, "Loading results...");
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Repeats the onPreExecute test, since rows are appended only below, so alert is
				// dismissed only when it was created.
				if (getArraySize() == 0) {
					alert.dismiss();
				}
				js = new JSONObject(result);
				// The key contains a space, as the server sends it.
				total = js.getInt("Total rows");
				if (total > 0) {
					JSONArray jarr = js.getJSONArray("result");

					for (int i = 0; i < jarr.length(); i++) {
						js = jarr.getJSONObject(i);

						HashMap<String, String> map = new HashMap<String, String>();
						// "$sex" holds the label from GenderFinder, while "$sexint" keeps the raw
						// integer.
						map.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
						map.put("$sexint", String.valueOf(js.getInt("sex")));
						map.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
						map.put("$lcountry", StringUtility.stringNullFilter(js.getString("Country_str_name")));
						map.put("$pid", StringUtility.stringNullFilter(js.getString("profile_id")));
						map.put("$username", StringUtility.stringNullFilter(js.getString("username")));
						map.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
						map.put("$picurl", StringUtility.stringNullFilter((js.getString("Profile_Pic"))));
						_newsearcharraylist.add(map);
					}
					// The adapter is attached only on the first page; later pages only notify it,
					// keeping the scroll position.
					if (firstRun == true) {

						if (total == 1) {
							Toast.makeText(SearchFromSavedActivity.this,
									total + " result found.", Toast.LENGTH_LONG)
									.show();
						} else if (total > 1) {
							Toast.makeText(SearchFromSavedActivity.this,
									"Total " + total + " results found.",
									Toast.LENGTH_LONG).show();
						}
						searchList.setAdapter(_newSearchAdapter);
					}
					_newSearchAdapter.notifyDataSetChanged();
					// Loops until no footer remains, because onPreExecute adds the footer on every
					// page.
					while (searchList.getFooterViewsCount() > 0)
						searchList.removeFooterView(footer);
					isLoading = false;
				} else {

					// A total of zero shows a dialog that cannot be cancelled, and its OK button
					// returns to SearchMembersActivity.
					AlertDialog.Builder alert = new AlertDialog.Builder(SearchFromSavedActivity.this);
					alert.setTitle("Sorry");
					alert.setMessage("No serach results available");
					alert.setCancelable(false);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									startActivity(new Intent(
											SearchFromSavedActivity.this,
											SearchMembersActivity.class)
											.addFlags(
											Intent.FLAG_ACTIVITY_CLEAR_TOP
													| Intent.FLAG_ACTIVITY_SINGLE_TOP
											));
								}
							});
					alert.show();
				}
			} catch (Exception e) {
				CheckJSON.investigateCause(result,SearchFromSavedActivity.this);
			}
		}
	}

	@Override
	public void onScroll(AbsListView alist, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fetch the next page once the user scrolls to the end of the list
		boolean loadMore = (firstVisibleItem + 1) + visibleItemCount > totalItemCount
				& firstVisibleItem + 1 > 1;
		// Paging happens only while the user is scrolling or flinging, not when idle, using the
		// state saved by onScrollStateChanged.
		if ((scrollstate == SCROLL_STATE_FLING | scrollstate == SCROLL_STATE_TOUCH_SCROLL)
				& loadMore & !isLoading & getArraySize() < total) {
			downloadmore();
		}
	}

	/**
	 * Last state from onScrollStateChanged; its default of 0 equals SCROLL_STATE_IDLE.
	 */
	int scrollstate;

	@Override
	public void onScrollStateChanged(AbsListView aList, int state) {
		scrollstate = state;
	}

	private void downloadmore() {
		// Cleared before the request so the new page only notifies the adapter already attached.
		firstRun = false;
		isLoading = true;
		searchurl = "Fetch_SearchByLimit/?id=" + criterionid + "&pid="
				+ MainActivity.MY_PROFILE_ID + "&skey="
				+ MainActivity.SESSION_KEY + "&start=" + (getArraySize())
				+ "&limit=" + 20;
		new DownloadSearches().execute(searchurl);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		synchronized (_newsearcharraylist) {
			// Position maps straight to the list because the only footer is added as not
			// selectable.
			HashMap<String, String> map = _newsearcharraylist.get(position);
			Intent intent = new Intent(this, OtherMemberProfileActivity.class);
			intent.putExtra("$from", MainActivity._SEARCH);
			intent.putExtra("$memberid", map.get("$pid").toString());
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
