/*
 * Lists the user's chat-message notifications and opens a chat with the sender of a tapped row.
 * DownloadNotifications fetches notif_url off the UI thread and then, on the UI thread, fills
 * notificationlist for the adapter and sets the counter to the server's "IMCount". When the server
 * reports no notifications or no messages, the activity closes with a toast. Coming back from a
 * chat clears the list and downloads it again in onResume.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selridex.mydating.adapters.NotificationAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends Activity implements AdapterView.OnItemClickListener{

	ListView notificationListView;
	ArrayList<HashMap<String,String>> notificationlist;
	HashMap<String,String> map;
	NotificationAdapter adapter;
	TextView number;
	View footer;
	LayoutInflater inflat;
	int scrollstate,total;
	/**
	 * Built when the activity object is created, so it holds MY_PROFILE_ID and SESSION_KEY as they
	 * were then.
	 */
	final String notif_url="Notification/?pid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY;
	/**
	 * Set when a chat is opened so onResume reloads; it stays true afterwards, so each later
	 * resume reloads too.
	 */
	boolean _propagatedChat=false;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		setContentView(com.belnevio.mydating.R.layout.notification);
		notificationListView=(ListView)findViewById(com.belnevio.mydating.R.id.list_notifications);
		number=(TextView)findViewById(com.belnevio.mydating.R.id.Notification_Number);
		// Shows the count held in MainActivity until a download replaces it.
		number.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
		inflat=getLayoutInflater();
		notificationlist=new ArrayList<HashMap<String,String>>();
		adapter=new NotificationAdapter(NotificationActivity.this,notificationlist);
		notificationListView.setAdapter(adapter);
		// The first load comes only from here, since onResume after onCreate sees _propagatedChat
		// still false.
		new DownloadNotifications().execute(notif_url);
		notificationListView.setOnItemClickListener(this);
	}

	int getSize(){
		return notificationlist.size();
	}

	protected void onDestroy(){
		if(adapter!=null){
			adapter.notifyDataSetInvalidated();
		}
		if(notificationlist!=null){
			notificationlist.clear();
		}
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/* start chat with user from selected notification */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// Each row carries "$sender", "$profilepic", "$sex" and "$username", filled in
		// onPostExecute.
		HashMap<String,String> m=notificationlist.get(pos);
		Intent i=new Intent(NotificationActivity.this,ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		String pid=m.get("$sender").toString();
		i.putExtra("profile_id", pid);
		i.putExtra("pic", m.get("$profilepic").toString());
		String sex=m.get("$sex").toString();
		// An empty "$sex" becomes 0; any other value must parse as an int or parseInt throws
		// NumberFormatException.
		i.putExtra("gender", sex.length()<1?0:Integer.parseInt(sex));
		i.putExtra("name", m.get("$username").toString());
		startActivity(i);
		_propagatedChat=true;
	}

	@Override
	protected void onResume(){
		if(_propagatedChat){
			if(notificationlist!=null){
				// The list is cleared before reloading so the new results do not pile on top of
				// the old rows, and the list view is told at once.
				notificationlist.clear();
				adapter.notifyDataSetChanged();
			}
			new DownloadNotifications().execute(notif_url);
		}
		super.onResume();
	}
	private class DownloadNotifications extends AsyncTask<String, Void, String>{
		ProgressDialog alert;
		@Override
		protected void onPreExecute(){

			alert=ProgressDialog.show(NotificationActivity.this, null, "Loading notifications");

		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}
		@Override
		protected void onPostExecute(String result){
			try{
				// Dismissed before parsing so the spinner closes even when parsing fails.
				if(alert.isShowing()) alert.dismiss();
				JSONObject js=new JSONObject(result);
				// Two checks: "Notifications" must be positive, then "IMCount" sets both the
				// counter and how many entries are read, e.g. IMCount 3 reads indexes 0 to 2 of
				// "result".
				total=js.getInt("Notifications");
				if(total>0){
					total=js.getInt("IMCount");
					number.setText(String.valueOf(total));
					if(total>0){
						JSONArray jarr=js.getJSONArray("result");
						JSONObject js1;
						for(int i=0;i<total;i++){
							map=new HashMap<String,String>();
							js1=jarr.getJSONObject(i);
							map.put("$username",js1.getString("im_username"));
							map.put("$time",TimeUpdate.timeset(js1.getString("im_time_stamp")));
							map.put("$text",js1.getString("im_text"));
							map.put("$profilepic",StringUtility.stringNullFilter(js1.getString("im_Profile_Pic")));
							map.put("$sex", StringUtility.stringNullFilter(js1.getString("im_sex")));
							map.put("$sender", js1.getString("im_sender_id"));
							notificationlist.add(map);
						}
						adapter.notifyDataSetChanged();
					}
					else {
						// The toast uses the application context, so it still appears after
						// finish() closes this activity.
						finish();
						Toast.makeText(getApplicationContext(), "Sorry. You don't have any notifications", Toast.LENGTH_LONG).show();
					}
				}else{
					finish();
					Toast.makeText(getApplicationContext(), "Sorry. You don't have any notifications", Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){	
				CheckJSON.investigateCause(result, NotificationActivity.this);	
			}
		}
	}
}
