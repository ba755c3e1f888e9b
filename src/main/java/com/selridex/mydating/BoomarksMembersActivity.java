/*
 * Shows the signed-in member's bookmarked members in a list that loads 20 rows at a time from the
 * server and asks for the next page as the user scrolls to the end. onCreate starts the first
 * BookMarkMemberDownloader; onScroll calls downloadmore, which builds the next request from limit
 * and starts another downloader. Each downloader parses the JSON rows into maps, appends them to
 * bookmrkdmem_list (which MemberResultsAdapter displays) and advances limit. is_Loading, limit and
 * total are shared between the scroll callbacks and the tasks to hold back further page requests
 * and to stop once every row is loaded. Tapping a row opens that member's profile.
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

public class BoomarksMembersActivity extends Activity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{

	/**
	 * Each map holds one member under "$"-prefixed keys such as $pid and $username. Rows are only
	 * added in onPostExecute on the UI thread, each batch followed by notifyDataSetChanged, and
	 * onDestroy clears the list.
	 */
	private ArrayList<HashMap<String, String>> bookmrkdmem_list = null;
	MemberResultsAdapter bookmrk_adapter;

	/**
	 * Start offset sent with the next page request; it grows by 20 after each page that returned
	 * rows.
	 */
	int limit = 0;
	/**
	 * Stays true until downloadmore runs, and decides whether the footer is inflated and the
	 * adapter attached.
	 */
	boolean first_Run = true;
	boolean is_Loading = false;
	ListView bookmrk_List = null;

	String bookmarkd_url;
	/**
	 * Last state reported by onScrollStateChanged; onScroll only pages while the user is
	 * touch-scrolling or flinging.
	 */
	int scrollstate;
	/**
	 * Row count reported by the server as "Total rows"; paging stops once limit is no longer below
	 * it.
	 */
	int total;

	LayoutInflater inflat;
	View footer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarksmembers);

		bookmrkdmem_list = new ArrayList<HashMap<String,String>>();
		bookmrk_adapter = new MemberResultsAdapter(this, bookmrkdmem_list);
		bookmrk_List = (ListView)findViewById(R.id.list_bookmarhed_members);


		inflat = getLayoutInflater();

		// The first request starts at offset 0 and carries the profile id and session key as query
		// parameters.
		bookmarkd_url = "BookMarked_MembersByLimit/?pid="
				+ MainActivity.MY_PROFILE_ID +"&skey="+MainActivity.SESSION_KEY
				+ "&start="+limit+"&limit=20";

		new BookMarkMemberDownloader().execute(bookmarkd_url);

		bookmrk_List.setOnScrollListener(this);
		bookmrk_List.setOnItemClickListener(this);

	}

	/**
	 * Used to show the progress dialog only while the list is still empty.
	 */
	int getSize()
	{
		return bookmrkdmem_list.size();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent in = new Intent(this,HomeScreenActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(in);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onDestroy() {
		if(bookmrk_adapter !=null)
		{
			bookmrk_adapter.notifyDataSetInvalidated();
		}
		if(bookmrkdmem_list != null)
		{
			bookmrkdmem_list.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes straight into the list; the member's $pid goes to the profile screen as
		// "$memberid", with _BOOKMARK as "$from".
		synchronized (bookmrkdmem_list) {

			HashMap<String, String> data =bookmrkdmem_list.get(pos);
			Intent in = new Intent(this,OtherMemberProfileActivity.class);
			in.putExtra("$from",MainActivity._BOOKMARK);
			in.putExtra("$memberid",data.get("$pid").toString());

			startActivity(in);

		}
	}

	private class BookMarkMemberDownloader extends AsyncTask<String, Void, String> {

		ProgressDialog alert;
		JSONObject js;

		@Override
		protected void onPreExecute() {


			// The footer view is inflated once and reused for later pages; the finally block in
			// onPostExecute takes it off again after each result.
			if(first_Run)
			{
				footer = inflat.inflate(R.layout.loadmorelistfooter, null);
				bookmrk_List.addFooterView(footer, null, false);
			}
			else
			{
				bookmrk_List.addFooterView(footer, null, false);
			}
			// onPostExecute dismisses under the same size check, which still holds because rows
			// are only appended after the dismiss.
			if(getSize() < 1){
				alert = ProgressDialog.show(BoomarksMembersActivity.this,null, "Loading members");
			}
		}

		@Override
		protected String doInBackground(String... params) {

			return ConnectToNetwork.getData(params[0],true);
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				if(getSize() < 1)
				{
					alert.dismiss();
				}
				js = new JSONObject(result);

				// A total of zero or less shows the "No members available" dialog instead of
				// appending rows.
				total = js.getInt("Total rows");
				if(total > 0)
				{
					JSONArray jarr = js.getJSONArray("result");
					for (int i = 0; i < jarr.length(); i++) {

						js = jarr.getJSONObject(i);
						HashMap<String, String> mem = new HashMap<String, String>();
						mem.put("$sex",GenderFinder.getGenderFrom(js.getString("sex")));
						mem.put("$sexint",String.valueOf(js.getInt("sex")));
						mem.put("$lcity",StringUtility.stringNullFilter(js.getString("custom_location")));
						mem.put("$lcountry",StringUtility.stringNullFilter(js.getString("Country_str_name")));
						mem.put("$pid",StringUtility.stringNullFilter(js.getString("profile_id")));
						mem.put("$username",StringUtility.stringNullFilter(js.getString("username")));
						mem.put("$dob",StringUtility.stringNullFilter(js.getString("DOB")));
						mem.put("$picurl",StringUtility.stringNullFilter(js.getString("Profile_Pic")));

						bookmrkdmem_list.add(mem);
					}

					// The adapter is attached only once the first rows have arrived; later pages
					// only notify it.
					if(first_Run)
					{
						bookmrk_List.setAdapter(bookmrk_adapter);
					}

					bookmrk_adapter.notifyDataSetChanged();


					is_Loading = false;
					// With 45 rows in total, pages start at 0, 20 and 40; limit then becomes 60,
					// which is not below 45, so paging stops.
					limit = limit + 20;

				}
				else
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(BoomarksMembersActivity.this);
					alert.setTitle("Sorry");
					alert.setMessage("No members available");
					alert.setCancelable(false);

					alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});
					alert.show();
				}

			} catch (Exception e) {
				// A failed page clears is_Loading, so the next scroll asks for it again.
				is_Loading = false;
				CheckJSON.investigateCause(result,BoomarksMembersActivity.this);
			} finally {
				// The footer may have been added more than once, so every copy is removed, whatever
				// the page brought.
				while (bookmrk_List.getFooterViewsCount() > 0) {

					bookmrk_List.removeFooterView(footer);
				}
			}
		}
	}

	/**
	 * Marks the run as no longer first and sets is_Loading before requesting the page at the
	 * current offset.
	 */
	private void downloadmore()
	{
		first_Run = false;
		is_Loading = true;

		bookmarkd_url = "BookMarked_MembersByLimit/?pid="
				+ MainActivity.MY_PROFILE_ID +"&skey="+MainActivity.SESSION_KEY
				+ "&start="+limit+"&limit=20";

		new BookMarkMemberDownloader().execute(bookmarkd_url);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

		// With firstVisibleItem 12, 8 visible and 20 items, lastInScreen is 13 and 13 + 8 = 21 >
		// 20, so the end of the list is visible. A firstVisibleItem of 0 gives lastInScreen 1,
		// which never counts.
		int lastInScreen = firstVisibleItem + 1;
		boolean loadMore = lastInScreen + visibleItemCount > totalItemCount
				& lastInScreen > 1;
		// Another page is requested only while the user is scrolling, no page request is marked as
		// loading, and more rows remain on the server.
		if (loadMore & (scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) & !is_Loading & (limit < total)) {
			downloadmore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollstate) {

		this.scrollstate = scrollstate;		
	}

}
