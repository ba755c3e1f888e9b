/*
 * Shows who liked the news feed entry whose id arrives in the "$feedID" extra. LikeDownloader
 * fetches the likes in the background and fills likes_list, which LikeAdapter displays; an empty
 * result shows the no-likes text instead. Back, or cancelling the loading dialog, opens
 * NFeedActivity with clear-top and single-top flags, and tapping a liker opens either the user's
 * own profile or that member's.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.LikeAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.StringUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Like_details extends Activity {
	String dataID;
	ListView like_list;
	ArrayList<Likes> likes_list;
	LikeAdapter likeadapter;

	TextView no_likes, like_head;

	String likeurl;
	LikeDownloader downloader;

	final String TAG = "Like_details";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_details);
		dataID = getIntent().getExtras().getString("$feedID");
		like_list = (ListView) findViewById(R.id.list_like);
		no_likes = (TextView) findViewById(R.id.list_nolikes);
		like_head = (TextView) findViewById(R.id.list_like_header);
		// The header stays hidden until at least one like has arrived.
		like_head.setVisibility(View.GONE);
		likes_list = new ArrayList<Likes>();
		// The adapter is given likes_list itself, so later additions appear after
		// notifyDataSetChanged.
		likeadapter = new LikeAdapter(this, likes_list);
		like_list.setAdapter(likeadapter);

		likeurl = "News_Like_View/?eid=" + dataID + "&pid="
				+ MainActivity.MY_PROFILE_ID + "&skey="
				+ MainActivity.SESSION_KEY;
		downloader = new LikeDownloader();
		downloader.execute(likeurl);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true skips the default back handling, so this screen is left only through the
		// NFeedActivity intent.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, NFeedActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {

		// The loading dialog goes with the screen, and a pending load is cancelled.
		if (downloader != null) {
			downloader.cancel(true);
			downloader.alerter.dismiss();
		}
		// The adapter is invalidated before the list it reads is emptied.
		if (likeadapter != null)
			likeadapter.notifyDataSetInvalidated();
		if (likes_list != null)
			likes_list.clear();

		super.onDestroy();
	}

	private class LikeDownloader extends AsyncTask<String, Void, String> {
		ProgressDialog alerter;

		/**
		 * Set once the task is cancelled; doInBackground checks it only before starting the
		 * request.
		 */
		volatile boolean stopped = false;

		@Override
		protected void onPreExecute() {
			alerter = ProgressDialog.show(Like_details.this, null,
					"Loading likes...");
			alerter.setCancelable(true);
			alerter.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled task runs onCancelled instead of onPostExecute, so the list
					// stays empty.
					LikeDownloader.this.cancel(true);
					startActivity(new Intent(Like_details.this,
							NFeedActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			return !stopped ? ConnectToNetwork.getData(params[0], true) : null;

		}

		@Override
		protected void onCancelled() {

			stopped = true;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (alerter.isShowing()) {
					alerter.dismiss();
				}

				// A null or malformed result lands in the catch, which prints the trace, tells the
				// list of any likes already added and reports the reply through CheckJSON.
				JSONObject js = new JSONObject(result);
				JSONArray jarr = js.getJSONArray("result");

				if (jarr.length() > 0) {
					no_likes.setVisibility(View.GONE);
					like_head.setVisibility(View.VISIBLE);
					like_list.setVisibility(View.VISIBLE);
					for (int i = 0; i < jarr.length(); i++)
						likes_list
								.add(new Likes(jarr.getJSONObject(i)));

					likeadapter.notifyDataSetChanged();
				}

				else {
					no_likes.setVisibility(View.VISIBLE);
					like_list.setVisibility(View.GONE);
					like_head.setVisibility(View.GONE);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				likeadapter.notifyDataSetChanged();
				CheckJSON.investigateCause(result, Like_details.this);
			}
		}
	}

	/**
	 * One liker's fields as read from a single result entry.
	 */
	public class Likes {

		private String pid, username, time, profilepic;
		private int sex;

		public Likes(JSONObject json) throws JSONException, Exception {

			setProfileId(json.getString("profile_id"));
			setUsername(StringUtility.stringNullFilter(json
					.getString("username")));
			setTime(StringUtility.stringNullFilter(json
					.getString("create_time")));
			setProfilePic(StringUtility.stringNullFilter(json
					.getString("Profile_Pic")));
			String sex = StringUtility.stringNullFilter(json.getString("sex"));
			// An empty sex value defaults to 1; non-numeric text makes parseInt throw, which fails
			// the constructor.
			setSex(sex.length() >= 1 ? Integer.parseInt(sex) : 1);

		}

		public void setProfileId(String pid) {
			this.pid = pid;
		}

		public String getProfileId() {
			return pid;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getUsername() {
			return username;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public String getTime() {
			return time;
		}

		public void setProfilePic(String profilepic) {
			this.profilepic = profilepic;
		}

		public String getProfilePic() {
			return profilepic;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

		public int getSex() {
			return sex;
		}

	}

	public void onLikeProfileClicked(View view) {
		// The clicked view's tag must hold the Integer position of its liker in likes_list.
		int pos = (Integer) view.getTag();
		final Likes data;
		data = likes_list.get(pos);

		// The user's own id opens MyProfileActivity; any other id opens OtherMemberProfileActivity
		// with the member id, each with its own "$from" value.
		if (data.getProfileId().equals(MainActivity.MY_PROFILE_ID)) {

			Intent in = new Intent(this, MyProfileActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from", MainActivity._FROMNEWSFEED);
			startActivity(in);

		} else {
			Intent in = new Intent(this, OtherMemberProfileActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("$from", MainActivity._NEWSFEED);
			in.putExtra("$memberid", data
					.getProfileId());
			startActivity(in);
		}

	}

}
