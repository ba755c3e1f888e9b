/*
 * Shows the comment thread for one news-feed entry in a window sized to the screen and lets the
 * user post a new comment. onCreate reads the entry id and list position from the intent, ties
 * comment_list to the adapter and starts CommentDownloader, which fills that list on the UI thread
 * once the fetch returns. Posting sends the text on a plain thread, then goes back to the UI
 * thread to append a row built from the typed text and the server's time. A text watcher warns
 * once when the text passes 255 characters.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.selridex.mydating.adapters.NewsCommentAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.newsfeed.actions.Comment;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.StringUtility;
import com.selridex.mydating.util.TimeUpdate;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Newsfeed_Comment extends Activity {

	/**
	 * Rows shown by the adapter, each keyed "$pid", "$name", "$comment", "$time", "$profpic" and
	 * "$sex"; both the download and a successful post append to it, and onDestroy empties it.
	 */
	ArrayList<HashMap<String, String>> comment_list;
	NewsCommentAdapter commadapter;
	String comment,eid;
	EditText commentET;
	ListView comment_List;
	HashMap<String,String> map;
	Button Ok;
	/**
	 * Position of the entry in the caller's feed; it is passed to Comment.posted after a
	 * successful post.
	 */
	int pos;
	/**
	 * Set once the limit dialog has been shown, so each further keystroke does not open another;
	 * it clears when the length is back to 255 or less.
	 */
	boolean alert=false;
	AlertDialog.Builder alerter;
	DisplayMetrics metrics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.belnevio.mydating.R.layout.newsfeed_comment);
		metrics=new DisplayMetrics();
		// The caller must supply the "$eid" and "$pos" extras; with no extras at all getExtras()
		// returns null and onCreate fails here.
		eid=getIntent().getExtras().getString("$eid");
		pos=getIntent().getExtras().getInt("$pos");
		// metrics has to be filled before the setLayout call below reads widthPixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		comment_List = (ListView)findViewById(com.belnevio.mydating.R.id.list_comment_view);
		comment_list =new ArrayList<HashMap<String,String>>();
		commadapter=new NewsCommentAdapter(this, comment_list);
		comment_List.setAdapter(commadapter);
		commentET=(EditText)findViewById(com.belnevio.mydating.R.id.comment_txt);
		alerter = new AlertDialog.Builder(this);
		new Newsfeed_Comment.CommentDownloader().execute("");
		// The window is 20 pixels narrower than the screen, e.g. 1080 wide gives 1060, and its
		// height follows the content.
		getWindow().setLayout(metrics.widthPixels-20, LayoutParams.WRAP_CONTENT);
		commentET.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			public void afterTextChanged(Editable s) {
				int strlength;

				strlength = s.toString().length();
				// Example: at 256 characters 255-256 is -1, so with alert false the dialog opens
				// and alert turns true; at 257 no second dialog appears.
				if ((255 - strlength < 0) & !alert) {
					invokeAlertDialog(null,"You have reached the maximum limit",alerter);
					alert = !alert;

				}

				// After deleting back to 255 or fewer the flag resets, so crossing the limit again
				// warns again.
				if ((255 - strlength) >= 0)
					alert = false;
			}

		});

		Ok = (Button) findViewById(com.belnevio.mydating.R.id.comment_postbtn);
		Ok.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				comment=commentET.getText().toString();
				// Empty or whitespace-only text sends nothing and shows no message.
				if(comment.trim().length()<1)
					return;
				else{
					// This local ProgressDialog, also named alert, hides the boolean field inside
					// the handler.
					final ProgressDialog alert=ProgressDialog.show(Newsfeed_Comment.this, null, "Posting comment...");
					new Thread(new Runnable(){
						@Override
						public void run(){
							// Only the text is URL-encoded, with the platform default charset of
							// one-argument URLEncoder.encode. The call blocks, so it runs off the
							// UI thread, and the reply is handed back through runOnUiThread
							// because views may only be changed there.
							final String resp=ConnectToNetwork.getData("News_Feed_Comment/?pid="+MainActivity.MY_PROFILE_ID+"&eid="+eid+"&text="+URLEncoder.encode(comment)+"&skey="+MainActivity.SESSION_KEY, true);
							runOnUiThread(new Runnable() {

								public void run(){
									alert.dismiss();
									JSONObject js;
									try {
										js=new JSONObject(resp);
										// The reply must hold "Message"; any value other than
										// "success" is shown as a toast, and bad JSON or a missing
										// key goes to the catch.
										if(js.getString("Message").equalsIgnoreCase("success")){
											Comment.posted(pos);
											HashMap<String,String> map=new HashMap<String,String>();
											map.put("$name","Me");
											map.put("$pid", MainActivity.MY_PROFILE_ID);
											map.put("$comment", comment);
											map.put("$time", TimeUpdate.timeset(js.getString("Time")));
											// The gender is added as a query suffix, e.g. "...?1"
											// when MY_GENDER is 1.
											map.put("$profpic", MainActivity.MY_PROFILE_IMAGE_URL+"?"+MainActivity.MY_GENDER);
											map.put("$sex", String.valueOf(MainActivity.MY_GENDER));
											// Appended at index size, so the new comment is last,
											// and setSelection below scrolls to it.
											comment_list.add((comment_list.size()),map);
											// Made visible here because the download only does so
											// when it returned rows.
											comment_List.setVisibility(View.VISIBLE);
											commentET.setText("");
											commadapter.notifyDataSetChanged();
											comment_List.setSelection(comment_List.getCount()-1);
										}else
											Toast.makeText(Newsfeed_Comment.this, js.getString("Message"), Toast.LENGTH_LONG).show();
									}catch (Exception e) {
										// Any failure while handling the reply, a null reply
										// included, passes the raw text to
										// CheckJSON.investigateCause.
										CheckJSON.investigateCause(resp, Newsfeed_Comment.this);
									}
								}
							});
						}
					}).start();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RESULT_OK goes back to the caller every time back closes this screen, whether or not
			// a comment was posted.
			setResult(RESULT_OK);
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Reads the display again after a rotation so the window still spans the screen width
		// minus 20.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		getWindow().setLayout(metrics.widthPixels-20, LayoutParams.WRAP_CONTENT);
		super.onConfigurationChanged(newConfig);
	}

	protected void onDestroy() {

		if(commadapter!=null){
			commadapter.notifyDataSetInvalidated();
		}
		if(comment_list!=null){
			comment_list.clear();
		}
		super.onDestroy();
	}

	/**
	 * Called from a row view whose tag holds the row index as an Integer; the cast fails for any
	 * other tag.
	 */
	public void onCommentProfileClicked(View v){
		int pos=(Integer)v.getTag();
		String id=comment_list.get(pos).get("$pid").toString();
		// The user's own id opens MyProfileActivity, a "$pid" of "0" opens nothing, and any other
		// id opens OtherMemberProfileActivity.
		if(id.equals(MainActivity.MY_PROFILE_ID)){
			Intent in=new Intent(Newsfeed_Comment.this,MyProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from", MainActivity._FROMNEWSFEED);
			startActivity(in);
		}else if(!id.equals("0")){
			Intent in=new Intent(Newsfeed_Comment.this,OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from",MainActivity._NEWSFEED);
			in.putExtra("$memberid", id);
			startActivity(in);
		}
	}

	/**
	 * Reuses the one builder: each call overwrites its title, message and button and shows a new
	 * dialog that cannot be cancelled; a null builder shows nothing.
	 */
	void invokeAlertDialog(String Title,String Message, AlertDialog.Builder alerter) {
		if(alerter!=null){
			alerter.setTitle(Title);
			alerter.setCancelable(false);
			alerter.setMessage(Message);
			alerter.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alerter.show();
		}
	}


	private class CommentDownloader extends AsyncTask<String, Void, String>{
		ProgressDialog alert;
		@Override
		protected void onPreExecute(){
			alert=ProgressDialog.show(Newsfeed_Comment.this, null,"Loading comments...");
		}
		@Override
		protected String doInBackground(String... arg0) {
			final String url="News_Comment_View/?eid="+eid+"&pid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY;
			return ConnectToNetwork.getData(url, true);
		}
		@Override
		protected void onPostExecute(String result){
			try{
				// Dismissed before parsing so the spinner closes even when the reply fails to
				// parse.
				alert.dismiss();
				JSONObject js=new JSONObject(result);
				// "count" only has to be positive; the array's own length then sets how many rows
				// are read, e.g. count 5 with three entries gives three rows.
				int count=js.getInt("count");
				if(count>0){
					JSONArray jarr=js.getJSONArray("result");
					count=jarr.length();
					if(count>0){
						comment_List.setVisibility(View.VISIBLE);
						JSONObject js1;
						String pid;
						for(int i=0;i<count;i++){
							map=new HashMap<String,String>();
							js1=jarr.getJSONObject(i);
							pid=StringUtility.stringNullFilter(js1.getString("profile_id"));
							map.put("$pid",pid);
							// The user's own comments are labelled "Me", matching rows added after
							// posting.
							map.put("$name",pid.equals(MainActivity.MY_PROFILE_ID)?"Me":StringUtility.stringNullFilter(js1.getString("username")));
							map.put("$comment",StringUtility.stringNullFilter(js1.getString("text")));
							map.put("$time",TimeUpdate.timeset(js1.getString("create_time")));
							map.put("$profpic", StringUtility.stringNullFilter(js1.getString("Profile_Pic")));
							map.put("$sex", StringUtility.sexNullFilter(js1.getString("sex")));
							comment_list.add(map);
						}
						// One notify after the whole batch, not per row.
						commadapter.notifyDataSetChanged();	
					}
				}
			}catch(Exception e){
				CheckJSON.investigateCause(result, Newsfeed_Comment.this);
			}
		}
	}
}
