/*
 * Shows another member's photos full screen, one at a time. On create it reads the starting
 * position from the intent. ImageListDownloader then fetches that member's photo list, picks the
 * entry at index and passes its URL to ImageDownloader, which loads the full-size bitmap off the
 * UI thread and displays it. Each horizontal fling changes index and repeats the whole list fetch,
 * so total and currentPic_Url are refreshed every time. The options menu can report or save the
 * shown picture, and back plus every failure path return to OtherMemberProfileActivity.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.ImageSave;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.Zoom;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowImageMembers extends Activity implements GestureDetector.OnGestureListener {
	protected int aReasonableSize;
	protected Uri extStorageDirectory;
	protected int quality;
	protected Uri sdcard;
	private GestureDetector gScan;
	Zoom photo;
	TransparentPanel head;
	TextView pindex;
	Animation animation;
	/**
	 * index is the zero-based position in the server's photo list, seeded from the "$index" extra
	 * and moved by flings; total is the length of the last fetched list and stays 0 until the
	 * first fetch finishes, which blocks forward swipes.
	 */
	int index,total;
	Handler hand;
	/**
	 * Holds the "Photo" value of the current entry; ImageDownloader turns it into the full-size
	 * URL and the report dialog parses the photo id out of it.
	 */
	String currentPic_Url = "";
	/**
	 * Written by the report dialog on the UI thread and read by the report thread to build its
	 * query.
	 */
	String id2 = "";
	/**
	 * The bitmap on screen, replaced by every load, saved by the download item and recycled in
	 * onDestroy.
	 */
	Bitmap current;
	final String SUCCESS = "The image has been sent for review. Thanks for your support";
	final String TAG = "ShowImageMembers";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullviewphoto);
		// The launching intent must carry extras; getInt yields 0 when "$index" is absent, which
		// starts at the first photo.
		index = getIntent().getExtras().getInt("$index");
		gScan = new GestureDetector(this);
		photo = (Zoom) findViewById(R.id.fullview_image);
		head = (TransparentPanel) findViewById(R.id.fullview_MenuTop);
		pindex = (TextView) findViewById(R.id.fullview_image_count);
		hand = new Handler();
		animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		
		// The list must arrive first, because ImageDownloader reads currentPic_Url, which only
		// onPostExecute sets.
		new ImageListDownloader().execute("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.members_photo_view, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		// Recycling frees the pixel memory, after which the bitmap can no longer be drawn, so it
		// is done only as the activity goes away.
		if(current!=null){
			current.recycle();
			
		}
		if(head!=null){
			head.removeAllViews();
		}
		super.onDestroy();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event){

	    if (keyCode == KeyEvent.KEYCODE_BACK) {

	    	// If OtherMemberProfileActivity is already in the task, CLEAR_TOP closes this viewer
	    	// and anything above it, and SINGLE_TOP reuses that instance.
	    	startActivity(new Intent(this, OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
	 	return true;
	   }

	   return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.members_photo_report:
			final CharSequence[] items = { "Report as abusive",
					"Report as offensive", "Report as immoral",
					"Cancel"
					};
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String picid = ShowImageMembers.this.currentPic_Url;
					// Strings shorter than two characters skip parsing, so id2 is empty and the
					// user gets "Invalid request".
					if (picid.length() > 1) {
						// For a name shaped like a_b_c_d, the first cut keeps b_c (between the
						// first and last underscore) and the second keeps c; if the middle part
						// has no underscore, indexOf gives -1 and the whole part is kept.
						String id = picid.substring(picid.indexOf("_") + 1, picid.lastIndexOf("_"));
						id2 = id.substring(id.indexOf("_") + 1, id.length());
					} else {
						id2 = "";
					}				
					/* only images that are neither private nor protected can be reported */
					if (!(id2.equalsIgnoreCase("only")
							| id2.equalsIgnoreCase("protected"))
							& id2.length() > 0) {
						// Positions 0, 1 and 2 send Abusive, Offensive and Immoral; Cancel (3)
						// matches no branch, so nothing is sent.
						if (item == 0) {
							// The request runs on its own thread and the toast is posted back with
							// runOnUiThread, because a Toast cannot be shown from a thread without
							// a looper.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									final String resp =  ConnectToNetwork
											.getData(
													"AddReport/?eid="+id2+"&pid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&text=Abusive", true);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												
												// A "Message" of "success" (any case) becomes the
												// SUCCESS text and any other message is shown as is;
												// a null or unparseable response goes to CheckJSON.
												String res = (new JSONObject(
														resp))
														.getString("Message");
												
												Toast.makeText(
														ShowImageMembers.this,
														res.equalsIgnoreCase("success")?SUCCESS:res,
														Toast.LENGTH_LONG)
														.show();
											
											} catch (Exception e) {
												CheckJSON.investigateCause(resp, ShowImageMembers.this);
											}
										}
									});
								}
							});
							thread.start();
						} else if (item == 1) {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									final String resp =  ConnectToNetwork
											.getData(
													"AddReport/?eid="+id2+"&pid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&text=Offensive", true);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												
												String res = (new JSONObject(
														resp))
														.getString("Message");
												
												Toast.makeText(
														ShowImageMembers.this,
														res.equalsIgnoreCase("success")?SUCCESS:res,
														Toast.LENGTH_LONG)
														.show();
										
											} catch (Exception e) {
												CheckJSON.investigateCause(resp, ShowImageMembers.this);
											}
										}
									});
								}
							});
							thread.start();
						} else if (item == 2) {
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {									
									final String resp =  ConnectToNetwork
											.getData(
													"AddReport/?eid="+id2+"&pid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY+"&text=Immoral", true);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												
												String res = (new JSONObject(
														resp))
														.getString("Message");
												
												Toast.makeText(
														ShowImageMembers.this,
														res.equalsIgnoreCase("success")?SUCCESS:res,
														Toast.LENGTH_LONG)
														.show();
											
											} catch (Exception e) {
												CheckJSON.investigateCause(resp, ShowImageMembers.this);
											}
										}
									});
								}
							});
							thread.start();
						} 
					} else if (id2.length() > 0) {
						Toast.makeText(ShowImageMembers.this,
								"You cannot report to private images", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ShowImageMembers.this,
								"Invalid request", Toast.LENGTH_LONG).show();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle("Report violation");
			alert.show();
			break;
		case R.id.members_photo_download:
			// Saves whatever bitmap the last load left in current.
			ImageSave.savePhoto(current, this);
			break;
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The views, including the zoom view, still receive every touch through super, but the
		// value returned is the gesture detector's, not theirs.
		super.dispatchTouchEvent(ev);
		return gScan.onTouchEvent(ev);
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// A swipe counts only with over 200 px of horizontal travel and over 250 px/s; e.g. a
		// finger moving from x=600 to x=350 at 400 px/s travels 250 px, so it passes both tests
		// and goes to the next photo.
		float sensitivity = 200,velocity=250f;
		if (((e1.getX() - e2.getX()) > sensitivity) & (Math.abs(velocityX) > velocity)) {
			// Stays below total and is ignored while photo.isZoomed() is true, so a pan in a
			// zoomed image does not change the picture.
			if (((index+1) < total) & !photo.isZoomed()) {
				index++;
				photo.clearAnimation();
				// Each swipe refetches the list, and onPostExecute then starts the image load for
				// the new index.
				new ImageListDownloader().execute("");
			}
			return true;
		} else if (((e2.getX() - e1.getX()) > sensitivity) & (Math.abs(velocityX) > velocity)) {
			// index+1 > 1 means index is at least 1, so a backward swipe never goes below 0.
			if (((index+1) > 1) & !photo.isZoomed()) {
				index--;
				photo.clearAnimation();
				new ImageListDownloader().execute("");
			}
			return true;
		}
		// Every fling is consumed, even one that moved no picture.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Tapping toggles the top panel, playing one slide animation when hiding it and the other
		// when showing it.
		head.clearAnimation();
		if(head.getVisibility()==View.VISIBLE){
			head.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slider_from_top));
			head.setVisibility(View.GONE);
		}
		else {
			head.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slider_to_top));
			head.setVisibility(View.VISIBLE);
		}
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Must be constructed on the UI thread because the constructor shows the progress dialog;
	 * start() then does the load. Cancelling the dialog sets _stopped and leaves for the profile
	 * screen.
	 */
	class ImageDownloader extends Thread{
		ProgressDialog alert;
		boolean _stopped = false;
		public ImageDownloader() {
			alert = ProgressDialog.show(ShowImageMembers.this, null, "Loading image");
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					_stopped =true;
					startActivity(new Intent(ShowImageMembers.this,OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			});
			
		}
		@SuppressWarnings("static-access")
		@Override
		public void run() {
			// _stopped is checked before the network load and again before display, so cancelling
			// at either point keeps the picture from being shown.
			if (!_stopped) {
				current = SetImage
						.getImageResource(
								currentPic_Url.replaceAll("thumb_",
										"full_size_"), 101, ShowImageMembers.this);
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (alert.isShowing())
							alert.dismiss();
						// Memory guard in KiB: fmem is what the Java heap still has (free now plus
						// what it can still grow) and bitSize is the bitmap's pixel bytes; a 1000×800
						// bitmap at 4 bytes a pixel gives 4000 × 800 / 1024 = 3125 KiB and is shown
						// only if more than 3125 KiB are available.
						Runtime rt = Runtime.getRuntime();
						int fmem = (int) ((rt.maxMemory() - rt.totalMemory() + rt.freeMemory())/1024);
						if (current != null) {
							
						// memory guard
							int bitSize = (current.getRowBytes() * current.getHeight())/1024;
							if(!_stopped){		
								if (fmem - bitSize > 0) {
									photo.startAnimation(animation);
									photo.setImageBitmap(current);
									pindex.setText(setTextAnchor(index, total));
									head.setVisibility(View.VISIBLE);
								} else {
									
								Toast.makeText(ShowImageMembers.this,
									"Job closed as memory is low.", Toast.LENGTH_LONG).show();	
								startActivity(new Intent(ShowImageMembers.this,OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
								System.gc();
								
								}
							}
						} else {
							Toast.makeText(ShowImageMembers.this,
									"Could not load the image", Toast.LENGTH_LONG).show();
							startActivity(new Intent(ShowImageMembers.this,OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
						}
					} catch (Exception e) {
						// Any display error is reported as a toast with its message, and the user
						// stays on this screen.
						Toast.makeText(ShowImageMembers.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
	}
	/**
	 * Turns the zero-based index into one-based text, e.g. index 0 of 5 gives "1/5".
	 */
	String setTextAnchor(int current, int total) {

		return (current + 1) + "/" + total;
	}
	
	/**
	 * Fetches the viewed member's photo list behind a cancelable progress dialog and starts
	 * ImageDownloader for the entry at index.
	 */
	private class ImageListDownloader extends AsyncTask<String, String, String> {
		ProgressDialog alert;
		protected void onPreExecute() {
			alert = ProgressDialog.show(ShowImageMembers.this, null, "Loading image queue");
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {					
					// cancel(true) interrupts the fetch, and a cancelled AsyncTask skips
					// onPostExecute, so no image load starts.
					cancel(true);
					startActivity(new Intent(ShowImageMembers.this,OtherMemberProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			});
		}

		protected String doInBackground(String... params) {
			// The query names the viewed member (the static id from OtherMemberProfileActivity),
			// the session key and the viewer's own profile id.
			return ConnectToNetwork
					.getData(
							"ViewPhotos/?id="+OtherMemberProfileActivity._memberprofileid+"&skey="+MainActivity.SESSION_KEY+"&vid="+MainActivity.MY_PROFILE_ID, true);			
		}
	
		protected void onPostExecute(String result) {
			try{
				if (alert.isShowing())
					alert.dismiss();
				/* reading the photo list and picking the current image */
				JSONObject json = new JSONObject(result);
				JSONArray jarr = json.getJSONArray("result");
				total = jarr.length();
				if(total>0){
					// With an empty list nothing is loaded and the screen stays blank; an index
					// past the end throws and reaches the catch below.
					JSONObject js = jarr.getJSONObject(index);
					currentPic_Url =  js.getString("Photo");
					new ImageDownloader().start();
				
				}
				
					
			}catch(Exception e){
				// Any failure, such as a null or non-JSON response, a missing "result" array or a
				// bad index, is passed to CheckJSON with the raw response.
				CheckJSON.investigateCause(result, ShowImageMembers.this);
			}
		}
	}
	
}
