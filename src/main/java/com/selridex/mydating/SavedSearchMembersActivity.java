/*
 * Shows the signed-in profile's saved searches as a list and opens the results of one when it is
 * tapped. onCreate starts SavedListDownloader, which fetches a JSON reply in the background using
 * the static profile id and session key held by MainActivity. Back on the UI thread it fills
 * arrlist and binds it to a SimpleAdapter. The click listener is attached only after arrlist is
 * filled, because clicks read arrlist by position. Any failure while parsing the reply hands the
 * raw text to CheckJSON.investigateCause.
 */
package com.selridex.mydating;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedSearchMembersActivity extends ListActivity implements
		AdapterView.OnItemClickListener {
	
	JSONArray jarr;
	public JSONObject json;
	/**
	 * Rows backing the list, each map holding "criterionid" and "criterionname"; stays null until
	 * a reply with a positive count has been parsed.
	 */
	ArrayList<HashMap<String, String>> arrlist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savedsearchmembers);
		
		// The single argument is ignored, since doInBackground builds its own request path.
		new SavedListDownloader().execute("");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// pos indexes arrlist directly, which holds because the adapter was built from this same
		// list with no header rows.
		HashMap<String,String> map = arrlist.get(pos);
		Intent in =new Intent(SavedSearchMembersActivity.this,SearchFromSavedActivity.class)
					.addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
					|Intent.FLAG_ACTIVITY_SINGLE_TOP
					);
		// Passed under "$criterionid", the key SearchFromSavedActivity reads in its onCreate.
		in.putExtra("$criterionid", map.get("criterionid").toString());
        startActivity(in);
	}

	class SavedListDownloader extends AsyncTask<String, Void, String>
	{
		
		ProgressDialog alert;
		JSONObject js;
		
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the request starts and dismissed first thing in
			// onPostExecute.
			alert = ProgressDialog.show(SavedSearchMembersActivity.this, null, "Loading saved searches...");
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork
					.getData("RetriveSearch/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY, true);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				alert.dismiss();
				js = new JSONObject(result);
				// "count" decides between the list and the empty toast; the rows themselves come
				// from the "result" array.
				int count = js.getInt("count");
				if (count > 0) {
					if (count == 1) {
						Toast.makeText(SavedSearchMembersActivity.this,
								count + " saved search available.",
								Toast.LENGTH_LONG).show();
					} else if (count > 1) {
						Toast.makeText(SavedSearchMembersActivity.this,
								count + " saved searches available.",
								Toast.LENGTH_LONG).show();
					}
					arrlist = new ArrayList<HashMap<String, String>>();
					JSONArray jarr = js.getJSONArray("result");
					// Walks the array backwards, so the last JSON entry becomes the first row: a
					// reply of [A, B, C] is shown as C, B, A.
					for (int i = jarr.length() - 1; i >= 0; i--) {
						js = jarr.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("criterionid", js.getString("criterion_id"));
						map.put("criterionname", js.getString("criterion_name"));
						arrlist.add(map);
					}
					// Only "criterionname" is bound to R.id.item_title; "criterionid" stays in the
					// map for onItemClick.
					ListAdapter adapter = new SimpleAdapter(
							SavedSearchMembersActivity.this,
							arrlist,
							R.layout.savedsearchmemberslistitem,
							new String[] { "criterionname" },
							new int[] { R.id.item_title });
					setListAdapter(adapter);
					getListView().setOnItemClickListener(SavedSearchMembersActivity.this);
				}else{
					Toast.makeText(SavedSearchMembersActivity.this,
							"No saved searches available", Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {
				// Reached on any exception here, including a null reply or a missing key.
				CheckJSON.investigateCause(result,SavedSearchMembersActivity.this);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
