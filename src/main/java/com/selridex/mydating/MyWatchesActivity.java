/*
 * Lists the members the user watches, 20 per page. onCreate requests the first page; onScroll
 * calls downloadmore when the user drags or flings to the list's end while no load is running and
 * limit is below the server's total. Each MyWatchesDownloader adds a loading footer, turns the
 * "result" rows into maps for MemberResultsAdapter, moves limit on by 20 and then removes the
 * footer. Tapping a row opens that member's profile using its "$pid".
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

public class MyWatchesActivity extends Activity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Shared with the adapter, which reads this same list, so rows added here show after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> mywatchmem_list = null;
	MemberResultsAdapter mywatch_adapter;
	LayoutInflater inflat;
	View footer;
	/**
	 * total is "Total rows" from the last reply; scrollstate is the last state given to
	 * onScrollStateChanged.
	 */
	int total, scrollstate;
	/**
	 * Offset of the next page; it grows by 20 only after a page loads, e.g. after three pages
	 * start=60.
	 */
	int limit = 0;
	/**
	 * first_Run stays true until downloadmore runs; it decides whether the footer is inflated and
	 * the adapter set. is_Loading blocks a second request while one is pending.
	 */
	boolean first_Run = true, is_Loading = false;
	ListView mywatches_list = null;
	String mywatch_url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mywatches);
		mywatchmem_list = new ArrayList<HashMap<String, String>>();
		mywatch_adapter = new MemberResultsAdapter(MyWatchesActivity.this,
				mywatchmem_list);

		mywatches_list = (ListView) findViewById(R.id.list_mywatches);
		inflat = getLayoutInflater();

		mywatch_url = "MyWatches_ByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit
				+ "&limit=20";
		new MyWatchesDownloader().execute(mywatch_url);

		mywatches_list.setOnScrollListener(this);
		mywatches_list.setOnItemClickListener(this);
	}

	int getSize() {
		return mywatchmem_list.size();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(MyWatchesActivity.this,
					HomeScreenActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	protected void onDestroy() {
		// Invalidates the adapter, then empties the shared list it reads from.
		if (mywatch_adapter != null) {
			mywatch_adapter.notifyDataSetInvalidated();
		}

		if (mywatchmem_list != null) {
			mywatchmem_list.clear();
		}
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		synchronized (mywatchmem_list) {
			// The position is used directly as the list index; no headers are added and the footer
			// is added as not selectable.
			HashMap<String, String> map = mywatchmem_list.get(arg2);
			Intent i = new Intent(MyWatchesActivity.this,
					OtherMemberProfileActivity.class);
			i.putExtra("$from", MainActivity._MYWATCH);
			i.putExtra("$memberid", map.get("$pid").toString());
			startActivity(i);
		}
	}

	private class MyWatchesDownloader extends
			AsyncTask<String, Void, String> {

		ProgressDialog alert;
		JSONObject js;

		@Override
		protected void onPreExecute() {
			// The footer is inflated once and the same view is re-added on later pages.
			if (first_Run) {
				footer = inflat.inflate(R.layout.loadmorelistfooter, null);
				mywatches_list.addFooterView(footer, null, false);
			} else {
				mywatches_list.addFooterView(footer, null, false);
			}
			// The dialog shows only while the list is empty, that is on the first page;
			// onPostExecute tests the same size before adding rows, so it dismisses that same
			// dialog.
			if (getSize() < 1) {
				alert = ProgressDialog.show(MyWatchesActivity.this, null,
						"Loading members");
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			return ConnectToNetwork.getData(arg0[0], true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (getSize() < 1) {
					alert.dismiss();
				}

				js = new JSONObject(result);
				total = js.getInt("Total rows");

				// On a "Total rows" of zero the footer is taken away and is_Loading is not reset,
				// but the scroll check on limit < total also blocks further loads.
				if (total > 0) {
					JSONArray jarr = js.getJSONArray("result");
					for (int i = 0; i < jarr.length(); i++) {

						js = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("$sex",
								GenderFinder.getGenderFrom(js.getString("sex")));
						// "$sex" holds the text label and "$sexint" the raw number for the
						// adapter.
						map.put("$sexint", String.valueOf(js.getInt("sex")));
						map.put("$lcity", StringUtility.stringNullFilter(js
								.getString("custom_location")));
						map.put("$lcountry", StringUtility.stringNullFilter(js
								.getString("country_str_name")));
						map.put("$pid", StringUtility.stringNullFilter(js
								.getString("profile_id")));
						map.put("$username", StringUtility.stringNullFilter(js
								.getString("username")));
						map.put("$dob", StringUtility.stringNullFilter(js
								.getString("DOB")));
						map.put("$picurl", StringUtility.stringNullFilter(js
								.getString("Profile_Pic")));
						mywatchmem_list.add(map);
					}

					// The adapter is attached only once, on the first page that has rows.
					if (first_Run) {
						mywatches_list
								.setAdapter(mywatch_adapter);
					}

					mywatch_adapter.notifyDataSetChanged();
					is_Loading = false;
					// Moved on only after a page parses, so a failed page is asked for again at
					// the same offset.
					limit += 20;
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							MyWatchesActivity.this);
					alert.setTitle("Sorry");
					alert.setMessage("No members available");
					alert.setCancelable(false);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

								}
							});
					alert.show();
					return;
				}

			} catch (Exception e) {
				// A failed page clears is_Loading, so the next scroll asks for it again.
				is_Loading = false;
				CheckJSON.investigateCause(result,
						MyWatchesActivity.this);
			} finally {
				// Removes every copy of the footer, since each download adds it again; this runs
				// after a full, empty or failed page alike.
				while (mywatches_list.getFooterViewsCount() > 0) {
					mywatches_list.removeFooterView(footer);
				}
			}
		}

	}

	/**
	 * is_Loading is set before the request, so onScroll calls made meanwhile do nothing until
	 * onPostExecute clears it.
	 */
	private void downloadmore() {
		first_Run = false;
		is_Loading = true;
		mywatch_url = "MyWatches_ByLimit/?id=" + MainActivity.MY_PROFILE_ID
				+ "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit
				+ "&limit=20";
		new MyWatchesDownloader().execute(mywatch_url);
	}

	public void onScroll(AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
		final int lastItem = firstVisibleItem + visibleItemCount;
		// Fires only at the end of a list scrolled past the first row, and only while the user
		// drags or flings.
		if (lastItem >= totalItemCount & firstVisibleItem > 0) {
			if (scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL | scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				if (!is_Loading) {
					// For example, with a total of 45, pages start at 0, 20 and 40; after that
					// limit is 60, and loading stops.
					if (limit < total) {
						downloadmore();
					}
				}
			}
		}
	}

	public void onScrollStateChanged(final AbsListView view,
			final int scrollState) {
		// Remembered so onScroll can load only during a touch scroll or fling.
		scrollstate = scrollState;
	}

}
