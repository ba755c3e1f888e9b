/*
 * Shows online members twenty at a time and opens a profile for a tapped row. NewMembersDownloader
 * fetches one page, appends it to onlinemem_list and advances limit by 20; onScroll requests the
 * next page through downloadmore when the user scrolls near the end, no fetch is running and limit
 * is below the server's total. A loading footer is added before each fetch and removed afterwards,
 * and a progress dialog appears only while the list is empty.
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

public class OnlineMembersActivity extends Activity  implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	/**
	 * Backs the adapter; pages are appended in onPostExecute on the UI thread and rows are read by
	 * position in onItemClick.
	 */
	private ArrayList<HashMap<String,String>> onlinemem_list=null;
	String online_url;
	/**
	 * True until downloadmore first runs; it decides whether the footer is inflated and whether
	 * the adapter is attached.
	 */
	boolean first_Run=true;
	/**
	 * limit is the start offset of the next page and grows by 20 after each non-empty page; total
	 * is the last "Total rows"; scrollstate is the latest scroll state.
	 */
	int scrollstate,total,limit=0;
	View footer;
	LayoutInflater inflat;
	/**
	 * Stops a second page fetch from starting while one is running; downloadmore sets it and
	 * onPostExecute clears it.
	 */
	boolean is_Loading=false;
	MemberResultsAdapter onlinemem_adapter;
	ListView _onlinemember_list=null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(com.belnevio.mydating.R.layout.onlinemembers);
		onlinemem_list=new ArrayList<HashMap<String,String>>();
		onlinemem_adapter = new MemberResultsAdapter(this, onlinemem_list);
		_onlinemember_list=(ListView)findViewById(com.belnevio.mydating.R.id.list_online_members);
		inflat=getLayoutInflater();
		// limit is still 0 here, so the first request asks for start=0&limit=20.
		online_url="Online_MembersByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=20";
		new NewMembersDownloader().execute(online_url);
		_onlinemember_list.setOnScrollListener(this);
		_onlinemember_list.setOnItemClickListener(this);
		
	}

	int getSize(){
		return onlinemem_list.size();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does not finish this screen; it brings HomeScreenActivity forward, and
			// CLEAR_TOP closes activities above it when it is already in the task.
			startActivity(new Intent(OnlineMembersActivity.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy(){
		if(onlinemem_adapter!=null){
			onlinemem_adapter.notifyDataSetInvalidated();
		}
		if(onlinemem_list!=null){
			onlinemem_list.clear();
		}
		super.onDestroy();
	}
	
	/* clicks on the user details from the online members list */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		synchronized(onlinemem_list){
			HashMap<String,String> m=onlinemem_list.get(position);
			Intent i =new Intent(OnlineMembersActivity.this,OtherMemberProfileActivity.class);
				i.putExtra("$from", MainActivity._ONLINE);
				i.putExtra("$memberid", m.get("$pid").toString());	
				startActivity(i);
		}
	}
	
	private void downloadmore(){
		first_Run=false;
		is_Loading=true;
		// Same request as the first one but starting at the current limit, e.g. start=40 after two
		// pages.
		online_url="Online_MembersByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=20";
		new NewMembersDownloader().execute(online_url);
	}
	
	/* scroll listener that loads more members near the end of the list */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
		// True when the last item is at or just past the visible window and the list has scrolled
		// off its first row, e.g. first 15, visible 6, total 21 gives 22>21 and 16>1.
		// totalItemCount counts the footer too.
		boolean islast=((firstVisibleItem+1)+ visibleItemCount>totalItemCount)&(firstVisibleItem+1>1);
	
		// Paging starts only while the user is touching or flinging, not on onScroll calls made by
		// layout changes.
		if(((scrollstate== SCROLL_STATE_FLING)|(scrollstate== SCROLL_STATE_TOUCH_SCROLL))& 
				islast & !is_Loading & (limit<total)) {
			downloadmore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrollstate=scrollState;
	}
	
	/* building online members data */
	private class NewMembersDownloader extends AsyncTask<String, Void, String>{

		ProgressDialog alert;
		JSONObject js;

		protected void onPreExecute(){

			// The footer is inflated once and added again for each later page; the finally block
			// in onPostExecute takes it out every time.
			if (first_Run) {
				footer = inflat.inflate(R.layout.loadmorelistfooter, null);
				_onlinemember_list.addFooterView(footer, null, false);
			}
			else
			{
				_onlinemember_list.addFooterView(footer, null, false);
			}
			// The dialog is shown only for an empty list, i.e. the first page or when earlier
			// pages were empty.
			if(getSize()<1)
			alert=ProgressDialog.show(OnlineMembersActivity.this, null, "Loading members");
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}
		@Override
		protected void onPostExecute(String result) {
			try{
				// Must run before rows are appended, because the same empty-list test decides
				// whether a dialog was created to dismiss.
				if(getSize()<1)alert.dismiss();
				js=new JSONObject(result);
				// A total of 0 shows "No members available!" and leaves limit unchanged.
				total=js.getInt("Total rows");
				if(total>0){
					JSONObject js1;
					JSONArray jarr=js.getJSONArray("result");
					HashMap<String,String> m;
					for(int i=0;i<jarr.length();i++){
						js1=jarr.getJSONObject(i);
						m=new HashMap<String,String>();
						m.put("$sex",GenderFinder.getGenderFrom(js1.getString("sex")));
						// Keeps the raw numeric sex next to the text from GenderFinder; getInt
						// throws if the value is not numeric.
						m.put("$sexint", String.valueOf(js1.getInt("sex")));
						m.put("$lcity",StringUtility.stringNullFilter(js1.getString("custom_location")));
						m.put("$lcountry",StringUtility.stringNullFilter(js1.getString("Country_str_name")));
						m.put("$pid", StringUtility.stringNullFilter(js1.getString("profile_id")));
						m.put("$username", StringUtility.stringNullFilter(js1.getString("username")));
						m.put("$dob", StringUtility.stringNullFilter(js1.getString("DOB")));
						m.put("$picurl",  StringUtility.stringNullFilter(js1.getString("Profile_Pic")));
						onlinemem_list.add(m);
					}
					if(first_Run){
						// The adapter is attached only after the first page arrives; the footer
						// was already added in onPreExecute, which older Android versions require
						// before setAdapter.
						_onlinemember_list.setAdapter(onlinemem_adapter);
					}
					onlinemem_adapter.notifyDataSetChanged();
					// Also reset after a failed response (see the catch), so the next scroll asks
					// for that page again; after an empty one limit<total stops paging.
					is_Loading=false;
					// limit grows by 20 however many rows this page held.
					limit+=20;
				}else{
					AlertDialog.Builder alert=new AlertDialog.Builder(OnlineMembersActivity.this);
					alert.setTitle("Sorry");
					alert.setMessage("No members available!");
					alert.setCancelable(false);
					alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				}
			}catch (Exception e) {
				is_Loading=false;
				CheckJSON.investigateCause(result, OnlineMembersActivity.this);	
			}finally{
				// Removes the footer as many times as it was added, because repeated
				// addFooterView calls can leave it in more than once; after a full, empty or
				// failed page alike.
				while(_onlinemember_list.getFooterViewsCount()>0){
					_onlinemember_list.removeFooterView(footer);
				}
			}
		}
	}
}
