/*
 * Shows the signed-in user's own photos full screen, one at a time. ImageListDownloader fetches
 * the list once, stores every "Photo" URL in photoList and sets total, then starts ImageDownloader
 * for the entry at index. Flings only move index and start a new ImageDownloader, which reads the
 * cached photoList without fetching it again. The menu saves the shown bitmap, and back plus every
 * failure return to MyPhotoGallery.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowImagePhoto extends Activity implements GestureDetector.OnGestureListener {
	protected int aReasonableSize;
	protected Uri extStorageDirectory;
	protected int quality;
	protected Uri sdcard;
	private GestureDetector gScan;
	Zoom photo;
	TransparentPanel head;
	TextView pindex;
	
	Animation animation;
	int index, total;
	/**
	 * Filled once, in server order, by ImageListDownloader; index points into it and onDestroy
	 * clears it.
	 */
	ArrayList<String> photoList;
	Bitmap current;
	final String TAG = "ShowImagePhoto";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullviewphoto);
		// The extras must be present; a missing "$index" yields 0, the first photo.
		index = getIntent().getExtras().getInt("$index");
		gScan = new GestureDetector(this);
		photo = (Zoom) findViewById(R.id.fullview_image);
		head = (TransparentPanel) findViewById(R.id.fullview_MenuTop);
		pindex = (TextView) findViewById(R.id.fullview_image_count);
		photoList = new ArrayList<String>();
		animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		new ImageListDownloader().execute("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_photo_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.my_photo_download:
			// There is no bitmap before the first load finishes or after a load fails, so the save
			// is refused with a toast.
			if(current!=null)
			ImageSave.savePhoto(current, this);
			else Toast.makeText(this, "Error while saving image", Toast.LENGTH_LONG).show();
			break;
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		// Views get the touch through super, but the gesture detector's result is what is
		// returned.
		return gScan.onTouchEvent(ev);
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		// Same thresholds as the members viewer: over 200 px of horizontal travel at over 250
		// px/s.
		float sensitivity = 200,velocity=250f;
		if (((e1.getX() - e2.getX()) > sensitivity) & (Math.abs(velocityX) > velocity)) {
			// total is 0 until the list arrives, so no swipe can move before then; index stays
			// within 0 to total-1 and is frozen while the image is zoomed.
			if (((index+1) < total) & !photo.isZoomed()) {
				index++;
				photo.clearAnimation();
				// A new thread is made for each swipe; it is built here on the UI thread because
				// its constructor shows a dialog.
				new ImageDownloader().start();
			}
			return true;
		} else if (((e2.getX() - e1.getX()) > sensitivity) & (Math.abs(velocityX) > velocity)) {
			if (((index+1) > 1) & !photo.isZoomed()) {
				index--;
				photo.clearAnimation();
				new ImageDownloader().start();
			}
			return true;
		}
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

	class ImageDownloader extends Thread {
		ProgressDialog alert;
		boolean _stopped=false;
		/**
		 * The dialog is cancelable; cancelling sets _stopped and returns to MyPhotoGallery.
		 */
		public ImageDownloader() {
			alert = ProgressDialog.show(ShowImagePhoto.this, null, "Loading image");
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					_stopped =true;
					 startActivity(new Intent(ShowImagePhoto.this, MyPhotoGallery.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
						
				}
			});
		}

		@SuppressWarnings("static-access")
		@Override
		public void run() {
			// Reads the cached URL at index and turns its thumbnail name into the full-size name
			// before loading.
			if(!_stopped)
			current = SetImage.getImageResource(
					photoList.get(index).replaceAll("thumb_", "full_size_"),
					101, ShowImagePhoto.this);			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						if (alert.isShowing())
							alert.dismiss();
						// Shown only when the heap still available in KiB (free now plus what it can
						// still grow) exceeds the bitmap's size in KiB (rowBytes × height / 1024);
						// otherwise the viewer returns to the gallery.
						Runtime rt = Runtime.getRuntime();
						int fmem = (int) ((rt.maxMemory() - rt.totalMemory() + rt.freeMemory())/1024);
						if (current != null) {
							
							int bitSize = (current.getRowBytes() * current.getHeight())/1024;
							if(!_stopped){
							if (fmem - bitSize > 0) {
								photo.startAnimation(animation);
								photo.setImageBitmap(current);
								pindex.setText(setTextAnchor(index, total));
								head.setVisibility(View.VISIBLE);
							} else{
								Toast.makeText(ShowImagePhoto.this,
										"Job closed as memmory is low.", Toast.LENGTH_LONG).show();
								startActivity(new Intent(ShowImagePhoto.this, MyPhotoGallery.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
								System.gc();
							}
							}
						} else {
							Toast.makeText(ShowImagePhoto.this,
									"Could not load the image", Toast.LENGTH_LONG).show();
							startActivity(new Intent(ShowImagePhoto.this, MyPhotoGallery.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
								
						}
					} catch (Exception e) {
						Toast.makeText(ShowImagePhoto.this, e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
	}
	/**
	 * Zero-based index to one-based text, e.g. index 2 of 4 gives "3/4".
	 */
	String setTextAnchor(int current, int total) {

		return (current + 1) + "/" + total;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){

	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 // With CLEAR_TOP and SINGLE_TOP, an existing MyPhotoGallery in the task is brought
	    	 // forward and this viewer above it is closed.
	    	 startActivity(new Intent(ShowImagePhoto.this, MyPhotoGallery.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
	 	return true;
	   }
	   return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
 		// Empties the URL list and frees the bitmap's pixels as the activity goes away; the bitmap
 		// cannot be drawn after recycle.
 		if(photoList!=null){
			photoList.clear();
		}
		if(current!=null){
			current.recycle();
			
		}
		if(head!=null){
			head.removeAllViews();
		}
		super.onDestroy();
	}
	private class ImageListDownloader extends AsyncTask<String, String, String> {
		ProgressDialog alert;
		protected void onPreExecute() {
			alert = ProgressDialog.show(ShowImagePhoto.this, null, "Loading image queue");
			alert.setCancelable(true);
			alert.setCanceledOnTouchOutside(false);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch, so onPostExecute never fills the list or starts
					// a load.
					cancel(true);
					startActivity(new Intent(ShowImagePhoto.this, MyPhotoGallery.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));
									
				}
			});
		}

		protected String doInBackground(String... params) {
			return ConnectToNetwork
					.getData(
							"ViewPhotos/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY, true);			
		}
	
		protected void onPostExecute(String result) {
			try{
			if (alert.isShowing())
				alert.dismiss();
			
			/* getting and filling total image arrayList */
			JSONObject json = new JSONObject(result);
			JSONArray jarr = json.getJSONArray("result");
			total = jarr.length();			
			// Appends to photoList in server order; this task runs once per onCreate, so entries
			// are not added twice.
			for (int i = 0; i < total; i++) {
				JSONObject js = jarr.getJSONObject(i);
				photoList.add(js.getString("Photo"));
			}
			new ImageDownloader().start();
			}catch(Exception e){
				// Any parse or network failure is handed to CheckJSON along with the raw response.
				CheckJSON.investigateCause(result, ShowImagePhoto.this);
			}
			
		}
	}
}
