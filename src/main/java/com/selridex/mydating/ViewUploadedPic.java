/*
 * Shows one uploaded photo at full size. It takes the thumbnail path from the $picpath extra,
 * downloads the full-size image on a worker thread behind a cancellable progress dialog, and sets
 * it on the UI thread. The stopped flag, set by cancelling, makes both the worker and the UI
 * callback drop the result. The bitmap stays in a field for the save menu item and is recycled in
 * onDestroy; Back, cancel, failure and low memory all return to the news feed.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ImageSave;
import com.selridex.mydating.util.SetImage;

public class ViewUploadedPic extends Activity {
	final String TAG = "ViewUploadedPic";
	ImageView img;
	boolean stopped = false;
	String path = "";
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewuploadedimg);
		img = ((ImageView) findViewById(R.id.viewuploadedimg_view));
		Intent intent = getIntent();
		String picPath = intent.getExtras().getString("$picpath");
		if (picPath != null)
			try {
				path = picPath;
				// For example photos/thumb_7.jpg becomes photos/full_size_7.jpg; with no extra,
				// path stays empty and the request goes to IMAGE_URL alone.
				picPath = picPath.replaceAll("thumb_", "full_size_");
				path = picPath;
			} catch (Exception e) {
				path = "";
			}
		final ProgressDialog alert = ProgressDialog.show(this, null,
				"Loading image");
		alert.setCancelable(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				stopped = true;
				ViewUploadedPic.this.startActivity(new Intent(
						ViewUploadedPic.this, NFeedActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		});
		Thread th = new Thread(new Runnable() {

			public void run() {
				if (stopped)
					return;
				bitmap = SetImage.downloadFile(MainActivity.IMAGE_URL + path,
						ViewUploadedPic.this, true);
				// Checked again after the blocking download so that a cancel made while it ran
				// skips the UI update.
				if (stopped)
					return;
				ViewUploadedPic.this.runOnUiThread(new Runnable() {

					public void run() {
						if (alert.isShowing())
							alert.dismiss();
						int fmem = (int) (Runtime.getRuntime().freeMemory() / 1024);
						if (bitmap != null) {
							// Size in KB is row bytes times height: 4000 bytes by 1000 rows gives
							// 3906 KB, and the image is shown only if the free KB exceeds that,
							// otherwise the viewer leaves for the feed.
							int bitSize = bitmap.getRowBytes()
									* bitmap.getHeight() / 1024;

							if (!stopped) {
								if ((fmem - bitSize) > 0)
									img.setImageBitmap(bitmap);
								else {
									Toast.makeText(ViewUploadedPic.this,
											"Job closed as memory is low.",
											Toast.LENGTH_LONG).show();
									ViewUploadedPic.this.startActivity(new Intent(
											ViewUploadedPic.this,
											NFeedActivity.class)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
													| Intent.FLAG_ACTIVITY_SINGLE_TOP));
									System.gc();
								}
							}
						} else {
							Toast.makeText(ViewUploadedPic.this,
									"Could not load the image!",
									Toast.LENGTH_LONG).show();
							ViewUploadedPic.this.startActivity(new Intent(
									ViewUploadedPic.this, NFeedActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_SINGLE_TOP));
						}
					}
				});
			}
		});
		th.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_photo_view, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.my_photo_download:
			// bitmap is null while the download is still running or after it failed, so saving at
			// that point only shows an error.
			if (bitmap != null)
				ImageSave.savePhoto(bitmap, ViewUploadedPic.this);
			else
				Toast.makeText(this, "Error saving image!",
						Toast.LENGTH_LONG).show();
			break;
		}
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ViewUploadedPic.this.startActivity(new Intent(
					ViewUploadedPic.this, NFeedActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected void onDestroy() {
		// Frees the pixel memory held since the download; the bitmap cannot be drawn after this.
		if (bitmap != null)
			bitmap.recycle();
		super.onDestroy();
	}

}
