/*
 * Shows the viewed member's photos in a grid and keeps the grid up to date.
 * OthermemberfotoDownload does the first ViewPhotos request, fills mylist and starts one
 * UpdatePhotoGrid poller, which repeats the request every 3 seconds and swaps the new list in on
 * the UI thread. onStop and onDestroy set stopped, which ends the poller and makes its queued UI
 * updates do nothing. onResume starts a fresh poller only if one had already been started. Tapping
 * a photo opens ShowImageMembers with the tapped position.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.MyPhotosGridViewAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherMemberProfilePhotoActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * The adapter wraps mylist itself, so any change to mylist followed by notifyDataSetChanged
	 * redraws the grid.
	 */
	MyPhotosGridViewAdapter adapter;
	ArrayList<String> mylist;
	GridView gridview;
	int count,count1;
	/**
	 * The current poller; one that a resume has replaced ends at its next round.
	 */
	volatile UpdatePhotoGrid thread;
	/**
	 * Volatile because it is written on the UI thread and read by the poller thread.
	 */
	volatile boolean stopped = false;
	public JSONObject json;
	ProgressDialog alert;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.othermemberprofilephoto);
		gridview = (GridView) findViewById(R.id.gridview);
		mylist = new ArrayList<String>();
		adapter=new MyPhotosGridViewAdapter(this,mylist);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		
		new OthermemberfotoDownload().execute("");
		
	}
	@Override
	protected void onDestroy() {
		// Ends the poller and makes pending UI runnables return early; also closes the progress
		// dialog if it is still up.
		stopped = true;
		if(alert != null)
			alert.dismiss();
		if(adapter != null)
		
			adapter.notifyDataSetInvalidated();
		if(mylist != null)
			mylist.clear();
		super.onDestroy();
	}
	@Override
	protected void onStop() {
				// Only raises the flag; the poller sees it at its next check, after the current
				// request or the up to 3-second sleep.
				stopped = true;
		
		super.onStop();
	}
	@Override
	protected void onResume() {
		// Before the first download finishes, thread is null, so onPostExecute starts the poller
		// instead. Replacing thread ends the old poller through its thread == this check, even if
		// a quick stop and resume reset stopped while it was sleeping.
		if(thread != null && stopped){
			thread = new UpdatePhotoGrid();
			stopped = false;
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			}
			
		
		
		super.onResume();
	}
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent in = new Intent(this,ShowImageMembers.class)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Only the tapped position goes to ShowImageMembers.
		in.putExtra("$index", position);
		startActivity(in);
	}
	private class OthermemberfotoDownload extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(OtherMemberProfilePhotoActivity.this, null, "Loading images...");
		}
		
		protected String doInBackground(String... params) {
		 final String url = "ViewPhotos/?id="+OtherMemberProfileActivity._memberprofileid+"&skey="+MainActivity.SESSION_KEY+"&vid="+MainActivity.MY_PROFILE_ID;
		 
		 boolean logout=true;
		 
		 return ConnectToNetwork.getData(url,logout);
		}
		protected void onPostExecute(String result) {
			try{
				if(alert.isShowing()){
				alert.dismiss();
				}
				// The poller starts once, on the first result, before that result is parsed, so it
				// starts even if parsing fails.
				if(thread == null){
					thread = new UpdatePhotoGrid();
					thread.start();
					thread.setPriority(Thread.MAX_PRIORITY);
				}
			JSONObject js = new JSONObject(result);
			// Once count is positive, the array length replaces it; for example, count 5 with 3
			// entries adds 3 photos, and count 5 with an empty array shows "No photos".
			count = js.getInt("count");
			
			if(count > 0){
				JSONArray data = js.getJSONArray("result");
			count = data.length();
			if(count > 0){
				count1 = 20;
				for(int i = 0 ; i< data.length();i++){
					JSONObject e = data.getJSONObject(i);
				
					mylist.add(e.getString("Photo"));
					
				}
				if(adapter !=null)
				adapter.notifyDataSetChanged();
			// Returns so that neither "No photos" toast is shown.
			return;
			}else{
				Toast.makeText(OtherMemberProfilePhotoActivity.this, "No photos ", Toast.LENGTH_LONG).show();
			}
			}else{
				Toast.makeText(OtherMemberProfilePhotoActivity.this, "No photos ", Toast.LENGTH_LONG).show();
			}
			
			}catch (Exception jsoe) {
				CheckJSON.investigateCause(result,OtherMemberProfilePhotoActivity.this);
			}
		
		}	
		
	}
	// Reloads the member's photo list every few seconds until the activity stops
	private class UpdatePhotoGrid extends Thread{
		private final int _WAIT = 3000;
		

		@Override
		public void run() {

			// Runs while not stopped and while this object is still the current poller.
			while(stopped!=true && thread == this){
		
				final String url = "ViewPhotos/?id="+OtherMemberProfileActivity._memberprofileid+"&skey="+MainActivity.SESSION_KEY+"&vid="+MainActivity.MY_PROFILE_ID;
				
				boolean logout=true;
			
				final String resp = ConnectToNetwork.getData(url,logout);
				
				// Checked again after the network call, so a stop that happens during the request
				// skips parsing.
				if(stopped) return;
					try{
					JSONObject js = new JSONObject(resp);
					int _localtotal = js.getInt("count");
					if(_localtotal > 0){
						JSONArray data = js.getJSONArray("result");
					_localtotal = data.length();
					final ArrayList<String> list = new ArrayList<String>();
					
					for(int i = 0 ; i < _localtotal;i++){
						final JSONObject e = data.getJSONObject(i);
						final String str = e.getString("Photo");
						list.add(str);						
						
					}
					if(stopped) return;
					// The new list is built off the UI thread and swapped into mylist on it,
					// because the adapter reads mylist there.
					runOnUiThread(new Runnable() {
						
						public void run() {
							if(stopped || mylist == null ){
								return;
							}
							synchronized (mylist) {							
								mylist.clear();
								for(String val : list)
									mylist.add(val);
								
								list.clear();
							}
					
							if(adapter !=null) 
							adapter.notifyDataSetChanged();
						}
					});
					
					
					}else{
						
						if(stopped) return;
						runOnUiThread(new Runnable() {
							
							public void run() {
								if(stopped || mylist == null )
									return;
								synchronized (mylist) {
								
								mylist.clear();
								if(adapter !=null) 
								adapter.notifyDataSetChanged();
							
							}
						}
						});
					}
					
					}catch (Exception jsoe) {
						// A response that fails to parse is only printed; the loop sleeps and
						// tries again.
						jsoe.printStackTrace();
						if(stopped) return;
					}
		
				try {		
					// Waits _WAIT milliseconds; an interrupt just ends the sleep early and the
					// loop goes on.
					sleep(_WAIT);
				} catch (InterruptedException e) {e.printStackTrace();}
					
					
					
				}
			}
			
	}
		
}
