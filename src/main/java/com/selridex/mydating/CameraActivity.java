/*
 * Shows a chosen photo, either a local file or one fetched over HTTP, and uploads a JPEG of it as
 * a multipart POST with the member's id, session key and orientation. onCreate reads the path,
 * orientation and "$from" from the intent extras and calls decodeFile, which fills upBitmap for
 * display and data with the compressed bytes. The Upload button runs LongOperation, which posts
 * data and toasts the server's "Message". Cancel, back, errors and a finished upload all go to the
 * home screen when from is 89 and to MyPhotoGallery otherwise. onDestroy deletes the temporary
 * snapshot file when that was the photo shown.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnevio.mydating.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CameraActivity extends Activity {
	private ImageView imgView;
	Button Upload,Cancel;
	String _filepath;
	String _imgOrient;
	int from = 89; //89 returns to the home screen, any other value to the photo gallery
	/**
	 * upBitmap is the decoded photo shown on screen; data holds the JPEG bytes that LongOperation
	 * uploads, and is set to null once the upload response arrives.
	 */
	Bitmap upBitmap;
	byte [] data;

	/**
	 * Shown in place of the server's "Reached maximum limit" message.
	 */
	final String _ERRRESP = "You have reached the limit. You will have to delete the existing"+
			" images in Photos to upload new ones";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		imgView = (ImageView)findViewById(R.id.cam_imageView1);
		Upload = (Button)findViewById(R.id.cam_button1);
		Cancel = (Button)findViewById(R.id.cam_button2);
		
		// The launching intent is expected to carry extras; $orientation may be absent, and for
		// local files decodeFile overwrites it with the EXIF value.
		_filepath = getIntent().getExtras().getString("$path");
		_imgOrient = getIntent().getExtras().getString("$orientation");
		from = getIntent().getExtras().getInt("$from");
		
		decodeFile(_filepath);

		Upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The string argument is not read by doInBackground.
				new LongOperation().execute("");
			}
		});

		Cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(from == 89)
				{
					startActivity(new Intent(CameraActivity.this,HomeScreenActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				else
				{
					startActivity(new Intent(CameraActivity.this,MyPhotoGallery.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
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

			if(from == 89)
			{
				startActivity(new Intent(this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP 
						| Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			else
			{
				Intent launch = new Intent(this,MyPhotoGallery.class);
				launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				startActivity(launch);
			}

			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	private class LongOperation extends AsyncTask<String, Void, String> {

		StringBuilder builder;
		ProgressDialog alert;

		@Override
		protected void onPreExecute() {
			alert = ProgressDialog.show(CameraActivity.this,null,"Uploading image...");

		}

		@Override
		protected String doInBackground(String... params) {

			// Any exception returns the empty string, which then fails JSON parsing in
			// onPostExecute and leads to the connection-error toast.
			String text = "";
			try
			{
				builder = new StringBuilder();	
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost postRequest = new HttpPost(MainActivity.SITE_URL+"UploadImage/index.php");
				// The part names image, id, skey and orientation and the fixed file name are what
				// the upload request sends to UploadImage/index.php.
				ByteArrayBody bab = new ByteArrayBody(data, "flower.jpg");
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("image", bab);
				reqEntity.addPart("id", new StringBody(MainActivity.MY_PROFILE_ID));
				reqEntity.addPart("skey", new StringBody(MainActivity.SESSION_KEY));
				// Sends "0" when neither the intent nor EXIF supplied an orientation.
				reqEntity.addPart("orientation",new StringBody(_imgOrient != null ? _imgOrient : "0"));
				postRequest.setEntity(reqEntity);
				HttpResponse response = httpClient.execute(postRequest);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				String sResponse;

				// Response lines are joined without separators before the JSON is parsed.
				while ((sResponse = reader.readLine()) != null) {
					builder = builder.append(sResponse);
				}
			}
			catch(Exception e)
			{
				return text;
			}
			text = builder.toString();
			return text;
		}

		@Override
		protected void onPostExecute(String result) {

			String resp = "";
			try
			{
				if(alert.isShowing())
				{
					alert.dismiss();
				}
				data = null;
				
				JSONObject js = new JSONObject(result);
				resp  = js.getString("Message");
				// The comparison ignores case.
				if(resp.equalsIgnoreCase("Reached maximum limit"))
				{
					resp = _ERRRESP;
				}
				Toast.makeText(CameraActivity.this,resp,Toast.LENGTH_LONG).show();
			}
			catch (Exception e) {
				// resp is only non-empty if the exception came after the message was read, so a
				// failed parse shows the connection message.
				Toast.makeText(CameraActivity.this,resp.length() < 1 ? "Sorry could not connect with server. Check your connection." : resp,Toast.LENGTH_LONG).show();
				if(from == 89)
				{
					startActivity(new Intent(CameraActivity.this,HomeScreenActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				else
				{
					startActivity(new Intent(CameraActivity.this,MyPhotoGallery.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				return;
			}
			
			if(from == 89)
			{
				startActivity(new Intent(CameraActivity.this,HomeScreenActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			else
			{
				// After a successful upload the gallery is opened with only
				// FLAG_ACTIVITY_CLEAR_TOP.
				startActivity(new Intent(CameraActivity.this,MyPhotoGallery.class).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}

		}
	}

	/**
	 * Loads the photo into upBitmap and data. A path starting with "http" is downloaded on a
	 * background thread at full size; any other path is decoded from disk with sampling and its
	 * EXIF orientation is read. Failures toast a message and leave the screen.
	 */
	public void decodeFile(String filePath)
	    throws OutOfMemoryError{

		BitmapFactory.Options o = new BitmapFactory.Options();
		// o is only used to read the file's dimensions without decoding its pixels.
		o.inJustDecodeBounds = true;

		// The download runs off the UI thread while a progress dialog shows; bitmap, bytes and
		// dialog are all handled through runOnUiThread. The downloaded image is shown unrotated.
		if(filePath.startsWith("http"))
		{
			final ProgressDialog progress= ProgressDialog.show(this,null, "Loading image over internet. Please wait");
			Thread downloadbin = new Thread(new Runnable() {

					@Override
					public void run() {
						HttpURLConnection conn = null;
						InputStream is = null;
						try
						{
							URL url;
							url = new URL(filePath);
							conn = (HttpURLConnection) url.openConnection();
							conn.setDoInput(true);
							conn.connect();
							is = conn.getInputStream();

							// A stream that cannot be decoded leaves upBitmap null, and the
							// compress call below then throws into the catch block.
							upBitmap = BitmapFactory.decodeStream(is);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();

							upBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);

							data = bos.toByteArray();							

							runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(upBitmap == null)
										{
											Toast.makeText(CameraActivity.this,"Error during image decoding.",Toast.LENGTH_LONG).show();
											if(from == 89)
											{
												startActivity(new Intent(CameraActivity.this,HomeScreenActivity.class).addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
											}
											else
											{
												startActivity(new Intent(CameraActivity.this,MyPhotoGallery.class).addFlags(
														Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
											}
										}
										else
										{
											imgView.setImageBitmap(upBitmap); 	
										}
									}
								});
						}
						catch(Exception downloadError)
						{
							upBitmap = null;
							runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(progress.isShowing())
										{
											progress.dismiss();
										}
										Toast.makeText(CameraActivity.this,"Error during image download! Please check your internet connection.",Toast.LENGTH_LONG).show();
										if(from == 89)
										{
											startActivity(new Intent(CameraActivity.this,HomeScreenActivity.class).addFlags(
													Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
										}
										else
										{
											startActivity(new Intent(CameraActivity.this,MyPhotoGallery.class).addFlags(
													Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
										}
									}
								});
							return;
						}
						finally
						{
							// The finally block also runs after the catch block's return, so the
							// dismissal can be posted twice; the isShowing check covers that.
							try { if(is != null) is.close(); } catch(Exception closeError) {}
							if(conn != null) conn.disconnect();
							runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(progress.isShowing())
										{
											progress.dismiss();
										}
										
									}
								});
							
						}
	
					}
				});
			downloadbin.start();
		}
		else
		{
			try
			{
				// With inJustDecodeBounds set, this call returns null and only fills outWidth and
				// outHeight.
				upBitmap = BitmapFactory.decodeFile(filePath, o);
				int imageHeight = o.outHeight;
				int imageWidth = o.outWidth;
				int scale=1;
				// Halves while both halves stay at least 400 pixels. For 3000x2000: 1500x1000
				// gives scale 2, 750x500 gives scale 4, and 375 is below 400, so the image is
				// decoded at scale 4, about 750x500.
				while (imageWidth / 2 >= 400 && imageHeight / 2 >= 400 ) {
	
					imageHeight /= 2;
					imageWidth /= 2;
					scale *= 2;
				}	
				BitmapFactory.Options opts = new BitmapFactory.Options();

				opts.inSampleSize = scale;
				upBitmap = BitmapFactory.decodeFile(filePath, opts);

				// A null result means the file could not be decoded as an image.
				if(upBitmap == null)
				{
					Toast.makeText(this,"Please select valid image file!",Toast.LENGTH_LONG).show();
					if(from == 89)
					{
						startActivity(new Intent(this,HomeScreenActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					}
					else
					{
						startActivity(new Intent(this,MyPhotoGallery.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					}
					return;
				}
				
				else
				{
					try {
						// The EXIF orientation replaces the value from the intent; if reading it
						// fails, the intent value is kept.
						ExifInterface exif = new ExifInterface(filePath);
			            _imgOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			        
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					
					// The unrotated sampled bitmap is compressed at quality 30; the rotation
					// travels separately as the orientation part of the upload.
					upBitmap.compress(Bitmap.CompressFormat.JPEG, 30, bos);
					
					data = bos.toByteArray();
				}
	
				if(upBitmap == null)
				{
					Toast.makeText(this,"Error during image decoding.",Toast.LENGTH_LONG).show();
					if(from == 89)
					{
						startActivity(new Intent(this,HomeScreenActivity.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					}
					else
					{
						startActivity(new Intent(this,MyPhotoGallery.class).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					}
				}
				else
				{
					// images without an orientation tag are shown unrotated
					int orientation = _imgOrient != null ? Integer.parseInt(_imgOrient) : 0;
					imgView.setImageBitmap(rotateImage(orientation, upBitmap));
				}
			}
			catch(OutOfMemoryError ee)
			{
				Toast.makeText(this,"Job closed as memory is low!",Toast.LENGTH_LONG).show();
				if(from == 89)
				{
					startActivity(new Intent(this,HomeScreenActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				else
				{
					startActivity(new Intent(this,MyPhotoGallery.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
				return;
			}
			
		}

	}

	/**
	 * Turns the EXIF orientation into a rotation of 90, 180 or 270 degrees and returns a rotated
	 * copy of the bitmap.
	 */
	private Bitmap rotateImage(int orientation, Bitmap bitmap) {
		Bitmap bit = bitmap;
		try
		{
			Matrix matrix = new Matrix();
			// Any other value, including 0 for a missing tag, keeps the identity matrix.
			switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                matrix.postRotate(90);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                matrix.postRotate(180);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                matrix.postRotate(270);
	                break;
	        }
			// If creating the rotated bitmap throws, the original bitmap is returned.
			bit = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		catch(Exception ee)
		{

		}
		return bit;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.gc();

		try
		{
			// Only the snapshot file at MDATemp/mdasnap.png under external storage is deleted; a
			// photo chosen from elsewhere is kept.
			if(_filepath.equals(Environment.getExternalStorageDirectory()+"/MDATemp/mdasnap.png"))
			{
				File f = new File(_filepath);
				f.delete();
				// The media scanner is asked to refresh the deleted file's entry.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] { _filepath }, null, null);
			}
		}
		catch(Exception ee)
		{

		}

	}
}
