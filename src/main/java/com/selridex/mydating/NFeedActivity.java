package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.FeedAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.enums.NewsfeedAction;
import com.selridex.mydating.enums.NewsfeedEntity;
import com.selridex.mydating.newsfeed.actions.Comment;
import com.selridex.mydating.newsfeed.actions.Interest;
import com.selridex.mydating.newsfeeds.rows.FeedAnonymous;
import com.selridex.mydating.newsfeeds.rows.FeedBlog;
import com.selridex.mydating.newsfeeds.rows.FeedEvents;
import com.selridex.mydating.newsfeeds.rows.FeedFriendAdd;
import com.selridex.mydating.newsfeeds.rows.FeedImageUpload;
import com.selridex.mydating.newsfeeds.rows.FeedRow;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GifView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class NFeedActivity extends Activity implements Comment.CommentStats {
	/*
	 * All the layout components take place here
	 */
	ListView newsfeed_List;
	// AlertDialog to inform the user about any errors
	AlertDialog.Builder alerter;
	// NewsFeed Adapter to show the data
	FeedAdapter newsfeedAdapter;
	/**
	 * List containing the different type of news feeds
	 */
	ArrayList<FeedRow> newslist;
	// LayoutInflator
	LayoutInflater inflater;
	// The refresh button
	ImageView refresh;
	Hashtable<String, Integer> pool;
	// Like and unlike consts
	final int like = R.drawable.like, unlike = R.drawable.unlike;
	// Log tag
	final String TAG = "NFeedActivity";
	// Stores the total number of feeds
	int total_feeds;
	/**
	 * Format of server time
	 */
	SimpleDateFormat format;
	/**
	 * Format of presentable time
	 */
	SimpleDateFormat pformat;
	/**
	 * Check if user has commented
	 */
	boolean commented = false;

	/**
	 * This is the main method run upon start of the Newsfeed activity
	 * class.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsfeed);
		// Initialize the AlertDialog
		alerter = new AlertDialog.Builder(this);

		/* Initialize all the resources needed in the application
		 */
		refresh = (ImageView)findViewById(R.id.newsfeed_refresh);
		newsfeed_List = (ListView)findViewById(R.id.list_newsfeed);
		newslist = new ArrayList<FeedRow>();
		Comment.addCommentListener(this);
		inflater = getLayoutInflater();
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		pformat = new SimpleDateFormat("MMM dd HH:mm");

		/**
		 * Call the GetValuesNewsfeeds() which downloads all newsfeed data
		 */
		new GetValuesNewsfeed().execute("");

		/*
		 * Set an onClickListener for the refresh button
		 */
		refresh.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				/*
				 * Clears all data from the newslist before proceeding to fetch
				 * new data
				 */
				newslist.clear();
				if(newsfeedAdapter != null)
					newsfeedAdapter.notifyDataSetInvalidated();
				if(newslist != null)
					newslist.clear();
				new GetValuesNewsfeed().execute("");
			}
		});
	}

	/*
	 * Downloads the user's newsfeeds from the server in JSON format and
	 * fills the list with the matching feed rows.
	 */
	class GetValuesNewsfeed extends AsyncTask<String, Void, String>
	{

		ProgressDialog alert;
		/**
		 * Dispose the refresh button for duration of download
		 */
		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(NFeedActivity.this, null, "Loading feeds");
			refresh.setVisibility(View.GONE);
		}
		@Override
		protected String doInBackground(String... params) {
			// The profile id and session key are sent unencoded in the query string, so both must
			// already be URL-safe.
			return ConnectToNetwork.getData("News_Feed_View/?pid=" + MainActivity.MY_PROFILE_ID + "&skey="+MainActivity.SESSION_KEY, true);
		}

		/*
		 * After downloading parse the JSON data into feed rows.
		 */
		@Override
		protected void onPostExecute(String result){
			try{

				// dismiss the progress dialog
				alert.dismiss();
				// Create a json Object from the response
				JSONObject js = new JSONObject(result);
				// Get the total number of newsfeeds
				total_feeds = js.getInt("count");
				// "count" only gates parsing; the loop below trusts the length of "result"
				// instead, so a nonzero count with an empty array still ends in the no-feeds
				// dialog.
				if (total_feeds > 0) {
					JSONArray jarr = js.getJSONArray("result");
					total_feeds = jarr.length();
					if(total_feeds > 0) {
						for (int i = 0; i < total_feeds; i++) {
							// Each feed is routed by comparing its type code with enum ordinals,
							// so reordering NewsfeedEntity silently changes which row class a feed
							// gets.
							js = jarr.getJSONObject(i);
							Newsfeed feed = new Newsfeed(js);
							//Events: group_join, event_add, forum_add_topic
							if (feed.getFeedType() == NewsfeedEntity.blog_post_add.ordinal()) {
								newslist.add(new FeedBlog(inflater,feed));
							} else if (feed.getFeedType() == NewsfeedEntity.friend_add.ordinal()) {
								newslist.add(new FeedFriendAdd(inflater, feed));
							} else if (feed.getFeedType() == NewsfeedEntity.event_add.ordinal() || feed.getFeedType() == NewsfeedEntity.group_join.ordinal() || feed.getFeedType() == NewsfeedEntity.forum_add_topic.ordinal()) {
								newslist.add(new FeedEvents(inflater, feed));
							} else if (feed.getFeedType() == NewsfeedEntity.photo_upload.ordinal()) {
								newslist.add(new FeedImageUpload(inflater, feed));
							} else {
								// Any type code that matches no known entity falls back to the
								// anonymous row, so unknown feed kinds still appear.
								newslist.add(new FeedAnonymous(inflater, feed));
							}
						}

						// initialize the adapter
						refresh.setVisibility(View.VISIBLE);
						// A new adapter is built on every load; the list itself is the same
						// ArrayList, cleared by refresh before refilling.
						newsfeedAdapter = new FeedAdapter(newslist, NFeedActivity.this);
						newsfeed_List.setAdapter(newsfeedAdapter);
					}else{
						refresh.setVisibility(View.VISIBLE);
						invokeAlertDialog("Sorry", "You do not have any feeds to view", alerter);
					}
				} else {
					refresh.setVisibility(View.VISIBLE);
					invokeAlertDialog("Sorry", "You do not have any feeds to view.", alerter);
				}
			}catch(Exception e){
				// Any parse or network failure, including a null result, lands here; the refresh
				// button is restored first so the user can retry.
				refresh.setVisibility(View.VISIBLE);
				CheckJSON.investigateCause(result, NFeedActivity.this);
			}
		}
	}

	/**
	 * The shared builder is reconfigured each call, so every dialog from it carries the latest
	 * title, message and OK button.
	 */
	void invokeAlertDialog(String Title, String Message, AlertDialog.Builder instance)
	{
		if(instance != null)
		{
			instance.setTitle(Title);
			instance.setCancelable(false);
			instance.setMessage(Message);
			instance.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			instance.show();
		}
	}
	/**
	 * Callbacks
	 */
	@Override
	protected void onDestroy() {
		if(newsfeedAdapter != null)
			newsfeedAdapter.notifyDataSetInvalidated();
		if(newslist != null)
			newslist.clear();
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	protected void onPause(){
		super.onPause();

	}
	/**
	 * This method is called when a user clicks like button
	 * 
	 * @param D
	 *            the view is recycled within the list.
	 */
	public void onLikeClick(View D) {
		// The like button's index among its parent's children must match the LIKE_BUTTON ordinal,
		// or the wrong view is hidden.
		final LinearLayout parent = ((LinearLayout)D.getParent());
		final TextView item = (TextView) parent.getChildAt(NewsfeedAction.LIKE_BUTTON.ordinal());
		item.setVisibility(View.GONE);
		final GifView loader = new GifView(this);
		loader.setResource(R.drawable.likeprogress);
		parent.addView(loader);
		// The row position is read from the button's tag, so the adapter must tag each like button
		// with its index in newslist.
		int position = (Integer)item.getTag();
		final Newsfeed data = newslist.get(position).getFeedData();
		// An empty like status means the current user has not liked the feed, so the click sends a
		// like; otherwise it sends an unlike.
		if(data.getLikeStatus().length() < 1)
		{
			Thread like = new Thread(new Runnable() {
				@Override
				public void run() {
					// The network call runs off the UI thread; only the view and adapter updates
					// go back through runOnUiThread.
					final String resp = Interest.makeLike(data.getFeedID());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								if(new JSONObject(resp).getString("Message").equalsIgnoreCase("success"))
								{
									data.addLike();
									item.setText("Unlike");
									item.setVisibility(View.VISIBLE);
									newsfeedAdapter.notifyDataSetChanged();
								}
							}catch(Exception e){return;}
							finally{try{
								item.setVisibility(View.VISIBLE);
								parent.removeView(loader);
							}
							catch(Exception e){}}
						}
					});
				}
			});
			like.start();
		}else{
			Thread unlike =new Thread(new Runnable() {
				@Override
				public void run() {
					final String resp = Interest.unLike(data.getFeedID());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								if(new JSONObject(resp).getString("Message").equalsIgnoreCase("success"))
								{
									data.removeLike();
									item.setText("Like");
									item.setVisibility(View.VISIBLE);
									newsfeedAdapter.notifyDataSetChanged();
								}
							}catch(Exception e){return;}
							finally{
								try{
									item.setVisibility(View.VISIBLE);
									parent.removeView(loader);
								}catch(Exception l){}
							}
						}
					});
				}
			});
			unlike.start();
		}
	}
	/**
	 * This method is called when a user clicks Comment button
	 * 
	 * @param D
	 *            the view is recycled within the list.
	 */
	public void onCommentClick(View D) {
		// Position is carried both to the comment screen and back through madePost, which indexes
		// newslist with it.
		int pos = (Integer) D.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		startActivity(new Intent(this, Newsfeed_Comment.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("$eid", data.getFeedID())
				.putExtra("$pos", pos));

	}
	/**
	 * This method is called when a user clicks on any profile pic
	 * 
	 * @param D
	 *            the view is recycled within the list.
	 */
	public void onProfileClick(View D) {

		int pos = (Integer)D.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		// Tapping one's own picture opens the own-profile screen; any other member id opens the
		// other-member screen with that id.
		if(data.getMemberId().equals(MainActivity.MY_PROFILE_ID))
		{
			Intent in = new Intent(this, MyProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from", MainActivity._FROMNEWSFEED);
			startActivity(in);
		}else{
			Intent in = new Intent(this, OtherMemberProfileActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from", MainActivity._NEWSFEED);
			in.putExtra("$memberid", data.getMemberId());
			startActivity(in);	
		}
	}

	/**
	 * This method is called when a user clicks on a friend profile pic
	 * 
	 * @param D
	 *            the view is recycled within the list.
	 */
	public void onOtherProfileClick(View D) {
		int pos = (Integer)D.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		if(data.getFriendId().equals(MainActivity.MY_PROFILE_ID)){
			Intent in = new Intent(this, MyProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from", MainActivity._FROMNEWSFEED);
			startActivity(in);
			
		}else{
		Intent in = new Intent(this, OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		in.putExtra("$from", MainActivity._NEWSFEED);
		in.putExtra("$memberid", data.getFriendId());
		startActivity(in);
		}
	}

	public void onUploadedImageClick(View D) {
		int pos = (Integer) D.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		startActivity(new Intent(this, ViewUploadedPic.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("$picpath",data.getActionImage()));
	}
	public void onLikeCountClick(View D)
	{
		int pos = (Integer)D.getTag();
		Newsfeed data = newslist.get(pos).getFeedData();
		// The likes list opens only when at least one like exists.
		if(data.getLikeCount() > 0)
		{
			startActivity(new Intent(this, Like_details.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra("$feedID", data.getFeedID()));
		}
	}
	/**
	 * Called back by Comment after a post; the index must still be valid in newslist, which a
	 * refresh in between would empty.
	 */
	@Override
	public void madePost(int index) {
		Newsfeed feed = newslist.get(index).getFeedData();
		feed.addComment();
		newsfeedAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
}
