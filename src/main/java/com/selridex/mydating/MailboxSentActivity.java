/*
 * Shows the user's sent mails as a paged list fetched from the SendMailByLimit service, twenty
 * rows per request, and lets the user open or delete them. A DownloadSent task fetches one page,
 * and its onPostExecute turns each JSON row into a map of "$"-keyed strings appended to sentlist,
 * which MailboxAdapter renders. The fields limit (offset of the next page), sent_count (server
 * total) and is_Loading are shared by the scroll listener, both deletion paths and the task. Each
 * deletion lowers limit and sent_count so the next page starts at the right server row.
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
import com.selridex.mydating.adapters.MailboxAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxSentActivity extends Activity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

	

	/**
	 * Rows kept on screen below which a deletion fetches the next page, provided the server still
	 * holds more than this many mails.
	 */
	final int _MAX=15;
	/**
	 * Request code for the message screen, checked in onActivityResult.
	 */
	final int VIEW=34;

	LayoutInflater inflater;
	ListView sentMailList;

	HashMap<String,String> map;
	ArrayList<HashMap<String,String>> sentlist;

	TextView empty;

	MailboxAdapter sent_Adapter;

	/**
	 * True until downloadmore runs; while true, the task inflates the footer and a successful load
	 * attaches the adapter, so both happen once.
	 */
	boolean first_Run=true;

	/**
	 * sent_count is the server total from "Total rows"; scrollstate is the last state from
	 * onScrollStateChanged, read by onScroll.
	 */
	int sent_count,scrollstate;

	String sent_url;

	/**
	 * Set by downloadmore and cleared when a page ends, so onScroll starts at most one fetch at a
	 * time.
	 */
	boolean is_Loading=false;

	/**
	 * Server offset for the next page: 0 at start, plus 20 per loaded page, minus one per deleted
	 * mail. Example: after two pages it is 40, and deleting one mail makes the next request start
	 * at 39, since the server rows after it moved up.
	 */
	int limit=0;

	AlertDialog.Builder alerter;

	View footer;

	/**
	 * Response of the last delete request, written on the worker thread and read in the runnable
	 * that thread posts to the UI thread.
	 */
	String resp="";	
	
	/**
	 * The long-press menu dialog, kept in a field so the menu click handler can reach it.
	 */
	AlertDialog alert11=null;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mailbox_sent);
		
		sentlist=new ArrayList<HashMap<String,String>>();

		
		sentMailList=(ListView) findViewById(R.id.list_mail_sent);

		empty=(TextView) findViewById(R.id.sentmail_list_empty);

		sent_Adapter=new MailboxAdapter(MailboxSentActivity.this,sentlist);

		
		// First page: offset 0, twenty rows.
		sent_url="SendMailByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=20";

		inflater=this.getLayoutInflater();

		alerter=new AlertDialog.Builder(MailboxSentActivity.this);

		// The task's later callbacks run on the UI thread, after the listeners below are set.
		new DownloadSent().execute(sent_url);

		sentMailList.setOnScrollListener(MailboxSentActivity.this);

		sentMailList.setOnItemClickListener(MailboxSentActivity.this);

		sentMailList.setOnItemLongClickListener(MailboxSentActivity.this);


	}

	int getSize(){
		return sentlist.size();
	}

	/**
	 * Fetches one page of sent mail in the background and merges it into the list on the UI
	 * thread.
	 */
	private class DownloadSent extends AsyncTask<String,Void,String>{

		ProgressDialog alert;

		@Override
		protected void onPreExecute() {				

			// On the first run the footer is inflated and shown; on later loads the list is not
			// empty, so the else branch adds it instead. The progress dialog appears only when
			// nothing is loaded yet.
			if(first_Run){
				footer=inflater.inflate(R.layout.loadmorelistfooter_mails, null);
				sentMailList.addFooterView(footer,null,false);}
			if(getSize()<1){
				alert=ProgressDialog.show(MailboxSentActivity.this, null, "Loading mails");
			}else{
				sentMailList.addFooterView(footer,null,false);

			}}
		@Override
		protected String doInBackground(String... params) {

			// Marks the sent tab as active in MainActivity's shared flag; the back key clears it.
			MainActivity.SENT_MESSAGETAB=true;

			return ConnectToNetwork.getData(params[0],true);			    


		}

		@Override
		protected void onPostExecute(String result) {
			try{
				
				// The list size has not changed since onPreExecute, so this holds exactly when the
				// progress dialog was shown.
				if(getSize()<1){
					alert.dismiss();}
				
				JSONObject js=new JSONObject(result);
				
				sent_count=js.getInt("Total rows");
	

				if(sent_count>0){
					
					JSONArray jarr=js.getJSONArray("result");
					
					for(int i=0;i<jarr.length();i++){
						
						JSONObject js1=jarr.getJSONObject(i);
						// A fresh map per row, so each row of sentlist owns its own map.
						map=new HashMap<String,String>();
						map.put("$mid",js1.getString("message_id"));
						map.put("$conv_id",js1.getString("conversation_id"));
						map.put("$conv_no",js1.getString("conversation_number"));
						map.put("$sender_id",js1.getString("sender_id"));
						map.put("$recepient_id",js1.getString("recipient_id"));
						map.put("$subject",js1.getString("subject"));
						
						String username=StringUtility.stringNullFilter(js1.getString("username"));
						
						// An empty name becomes a single space.
						map.put("$username",(username.length()<1)?" ":username);
						map.put("$text",js1.getString("text"));
						map.put("$LR",js1.getString("LR"));
						map.put("$LS",js1.getString("LS"));
						
						String time=js1.getString("Time");
						
						String convertedTime=TimeUpdate.timeset(time);
						
						
						map.put("$time",convertedTime);
						map.put("$profilepic",StringUtility.stringNullFilter(js1.getString("Profile_Pic")));
						map.put("$sex",StringUtility.sexNullFilter(js1.getString("sex")));

						map.put("$readable",js1.getString("is_readable"));

						// Fixed values set on every sent row.
						map.put("$bmread","99");
						map.put("$cnew","0");
						map.put("$from","sent");
						
						
						sentlist.add(map);}
					
					

					// Attached only on the first run; later pages just notify the adapter.
					if(first_Run) sentMailList.setAdapter(sent_Adapter);

					// A list hidden when its last rows were deleted shows again.
					sentMailList.setVisibility(View.VISIBLE);

					empty.setVisibility(View.GONE);

					sent_Adapter.notifyDataSetChanged();


					// Removes the footer until none remains, since onPreExecute can have added it
					// more than once.
					while(sentMailList.getFooterViewsCount()>0){

						sentMailList.removeFooterView(footer);

					}

					is_Loading=false;

					// Advance the offset by one page. Example: with 45 mails the offsets go 0, 20,
					// 40, then limit is 60 and onScroll stops fetching.
					limit+=20;

				}else{

					// No mails: hide the list and show the empty text; on the first run the
					// adapter stays unattached.
					sentMailList.setVisibility(View.GONE);

					empty.setVisibility(View.VISIBLE);	
				}
			}catch(Exception e){
				
				try{
					while(sentMailList.getFooterViewsCount()>0){
						sentMailList.removeFooterView(footer);
				}}catch(Exception e2){}
				
				// A failed page ends the loading too, so the next scroll retries.
				is_Loading=false;
				
				// For any parse failure, including a missing "Total rows", the raw response goes
				// to CheckJSON.investigateCause.
				CheckJSON.investigateCause(result,MailboxSentActivity.this);
				
				
			}

		}




	}

	/**
	 * Requests the next page from the current offset; clearing first_Run keeps the footer and
	 * adapter setup from running again.
	 */
	private void downloadmore(){

		first_Run=false;

		is_Loading=true;

		sent_url="SendMailByLimit/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&start="+limit+"&limit=20";

		new DownloadSent().execute(sent_url);

	}

	@Override
	public boolean onKeyDown(int keycode,KeyEvent kv){

		// Back clears the sent-tab flag and returns to the home screen; returning true consumes
		// the key so the default back action does not run.
		if(keycode==KeyEvent.KEYCODE_BACK){

			MainActivity.SENT_MESSAGETAB=false;

			startActivity(new Intent(MailboxSentActivity.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));

			return true;
		}
		return super.onKeyDown(keycode,kv);
	}




	
	/**
	 * Fills the given builder with a title, message and an OK button that only dismisses, makes it
	 * non-cancelable and shows it; a null builder does nothing.
	 */
	void invokeAlertDialog(String Title,String Message,AlertDialog.Builder instance){

		if(instance!=null){

			instance.setTitle(Title);

			instance.setCancelable(false);

			instance.setMessage(Message);


			instance.setPositiveButton("OK",new DialogInterface.OnClickListener() {

				/* (non-Javadoc)
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();


				}

			});

			instance.show();


		}


	}

	

	@Override
	protected void onDestroy() {

		// Invalidate the adapter before clearing the list it reads from.
		if(sent_Adapter!=null){

			sent_Adapter.notifyDataSetInvalidated();}
        if(sentlist!=null){

        	sentlist.clear();
        
        }

		super.onDestroy();
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Shifted to 1-based so the sum below counts past the last visible row. Example: 20 rows,
		// first index 12 and 8 visible gives 13+8=21 > 20, so the end is reached; the check for
		// more than 1 skips a list still at its top row.
		firstVisibleItem++;
		
		boolean reachedEnd=(firstVisibleItem)+visibleItemCount>totalItemCount & firstVisibleItem>1;
		
		// Only a touch scroll or fling can trigger a load; an idle list does not.
		boolean scrollstate2=scrollstate==AbsListView.OnScrollListener.SCROLL_STATE_FLING | scrollstate==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
		
		// Fetch only when no page is loading and rows remain on the server.
		boolean continue1=reachedEnd & scrollstate2 & !is_Loading & (limit<sent_count);
		
		
		if(continue1){
			
			downloadmore();
			
			}
		
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrollstate=scrollState;
		
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// Passes the tapped row's index as "$index"; the request code VIEW routes the result back
		// to onActivityResult.
		startActivityForResult(new Intent(MailboxSentActivity.this,InsideSentboxMessage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("$index",position),VIEW);
		
		
		
	}
	
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		
		try{
			
		// 8564: the opened message screen reports mails that were deleted there
		if(requestCode==VIEW & resultCode==8564){
			
			// Positions of rows to remove from sentlist.
			ArrayList<Integer> todeleteSet=(ArrayList<Integer>) data.getExtras().getSerializable("deldataset");
			
			if(todeleteSet!=null){
				
				for(Integer deletepos:todeleteSet){
					
					// Positions at or past the current size are skipped.
					if(deletepos<getSize()){
					
					synchronized(sentlist){
						
						sentlist.remove(deletepos.intValue());
					}}
					
					
				}
				
				sent_Adapter.notifyDataSetChanged();
				// Both counters drop by the set's size so later pages start at the right server
				// offset.
				sent_count-=todeleteSet.size();
				
				limit-=todeleteSet.size();
				
				
				// Refills when fewer than 15 rows remain and the server holds more than 15.
				// Example: 20 rows shown, 44 on the server, 6 deleted gives 14 rows and 38 in
				// total, so the next page is fetched from offset 14.
				boolean continue1=getSize()<_MAX & sent_count>_MAX;
				
				if(continue1){
					
					downloadmore();
				}
				
				// All rows gone: show the empty text instead of the list.
				if(getSize()<1){
					
					empty.setVisibility(View.VISIBLE);
					
					sentMailList.setVisibility(View.GONE);
					
				}}}}catch(Exception e){}
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		
		// Captured as final for use in the dialog callbacks.
		final HashMap<String,String> map=sentlist.get(position);
		
		final int position1=position;
		

		AlertDialog.Builder build = new AlertDialog.Builder(MailboxSentActivity.this);

		final CharSequence[] items = {"Delete"};
		

		// A one-item menu; choosing "Delete" opens a confirmation built on a new builder.
		build.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog2, int item) {

				if(item==0){

					AlertDialog.Builder alert=new AlertDialog.Builder(MailboxSentActivity.this);

					ConfirmDeletioninvokeAlert(alert,map,position1);

				}
				
				else{

					alert11.cancel();

				}


			}

		});

		alert11=build.create();

		alert11.show();

		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;

	}
	
	/**
	 * Builds and shows the confirmation; "Delete" dismisses it and runs deleteMsg with the row and
	 * its position, "Cancel" only dismisses.
	 */
	void ConfirmDeletioninvokeAlert(AlertDialog.Builder _instance,final HashMap<String,String> map,final int position){


		if(_instance!=null){


			_instance.setTitle("Delete mail");
			
			_instance.setMessage("Are you sure you want to delete this mail?");

			_instance.setPositiveButton("Delete",new DialogInterface.OnClickListener() {

				/* (non-Javadoc)
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
				
					deleteMsg(map,position);
				}

			});

			_instance.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

				/* (non-Javadoc)
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
				
				
				}

			});



			_instance.show();


		}



	}
	
	/**
	 * The network call runs on a new thread while a progress dialog shows; the reply is handled
	 * back on the UI thread.
	 */
	void deleteMsg(final HashMap<String,String> map,final int position){
		
		final ProgressDialog alert= ProgressDialog.show(MailboxSentActivity.this, null, "Deleting message");
		
		new Thread(new Runnable(){

			public void run() {
				
				// A conversation number above 1 deletes the whole conversation; otherwise only the
				// sender's message is deleted, by recipient and conversation id.
				if(Integer.parseInt(map.get("$conv_no"))>1){
					
					resp=ConnectToNetwork.getData("DeleteConversationNew/?pid="+MainActivity.MY_PROFILE_ID+"&cid="+map.get("$conv_id").toString()+"&skey="+MainActivity.SESSION_KEY,true);
					
				}
				else
				{
					
					resp=ConnectToNetwork.getData("DeleteMessageBySender/?sid="+MainActivity.MY_PROFILE_ID+"&rid="+map.get("$recepient_id").toString()+"&cid="+map.get("$conv_id").toString()+"&skey="+MainActivity.SESSION_KEY,true);
				
				}
				
				

				runOnUiThread(new Runnable(){
					
					public void run(){
						
						try{
							
							alert.dismiss();

							JSONObject js=new JSONObject(resp);

							// Only a "success" message, in any letter case, removes the row; any
							// other reply leaves the list unchanged.
							if(js.getString("Message").equalsIgnoreCase("success")){

								synchronized(sentlist){

									sentlist.remove(position);
								}

								// One row fewer on the server, so the next page starts one row
								// earlier.
								limit--;
								
								sent_count--;
								
								
								if(sentlist.isEmpty()) {sentMailList.setVisibility(View.GONE);
								
								empty.setVisibility(View.VISIBLE);}


								sent_Adapter.notifyDataSetChanged();
								
								 
								
								Toast.makeText(MailboxSentActivity.this,"Successfully deleted mail",Toast.LENGTH_SHORT).show();
								
								// Same refill rule as in onActivityResult.
								boolean continue1=getSize()<_MAX & sent_count>_MAX;
								
								
								if(continue1){
									
									downloadmore();
								}
								
								
								if(getSize()<1){
									
									empty.setVisibility(View.VISIBLE);
									
									sentMailList.setVisibility(View.GONE);
									
								}
								
								
							}

						}catch(Exception e){
							
							// A reply that is not JSON or lacks "Message" goes to
							// CheckJSON.investigateCause.
							CheckJSON.investigateCause(resp,MailboxSentActivity.this);


						}


					}
					
					
					
				});

			}



	}).start();



}

}
