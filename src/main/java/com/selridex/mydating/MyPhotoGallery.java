/*
 * Shows the signed-in member's own photos in a grid and lets them add or delete photos, while
 * keeping a chat-notification counter up to date. On create, an ImageDownloader task fetches the
 * photo list, fills the shared mylist and refreshes the adapter. Long-press deletion runs
 * DeleteImage, which removes the entry at the same list index once the server answers. New photos
 * come from the camera or a picker and are handed to CameraActivity through onActivityResult. An
 * UpdateNotif thread polls MainActivity's chat count every few seconds until onDestroy sets
 * stopped.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.MyPhotosGridViewAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own grid click and long-click listener, so onItemClick and onItemLongClick receive
 * positions that index straight into mylist.
 */
public class MyPhotoGallery extends Activity implements OnItemClickListener,OnItemLongClickListener{
	/**
	 * Shared by the grid adapter and both async tasks, and only ever changed on the UI thread in
	 * their onPostExecute methods, so grid positions and list indexes stay in step.
	 */
	ArrayList<String> mylist;
	GridView gridview;
	int total;
	MyPhotosGridViewAdapter adapter;
	
	 public JSONObject json;
	 ImageButton HideButton;
	 TextView Notification_Number;
	 RelativeLayout bottomtoolbar;
	 /**
	  * Holds the chat count seen when the toolbar was hidden; the polling thread brings the
	  * toolbar back once the live count differs from it.
	  */
	 int previous_chatcount = 0;
	 /**
	  * Set only in onDestroy; it is the sole way the endless UpdateNotif loop ends.
	  */
	 volatile boolean stopped = false;
	 boolean _hidden = false;
	 ImageButton AddPhoto;
	 
	 AlertDialog alert;
	 
	
	/**
	 * Request codes that onActivityResult switches on to tell a gallery pick from a camera
	 * capture.
	 */
	private static final int PICK_IMAGE = 0;
	private static final int CAMERA_REQUEST = 1;
	String path = "";
	/**
	 * Never changed here, so "0" is what always reaches CameraActivity as the orientation extra.
	 */
	String imgOrient = "0";
	String savePath;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	  super.onCreate(savedInstanceState);
    	  setContentView(R.layout.myphotos);
    	  
    	  mylist = new ArrayList<String>();
    	  gridview = (GridView) findViewById(R.id.mygallerygrid);
          adapter = new MyPhotosGridViewAdapter(this,mylist);
          gridview.setAdapter(adapter);
          gridview.setOnItemClickListener(this);
          gridview.setOnItemLongClickListener(this);
          HideButton = (ImageButton) findViewById(R.id.MyphotosHideButton);
          Notification_Number = (TextView) findViewById(R.id.MyphotosNotification_Number);
  		  bottomtoolbar = (RelativeLayout) findViewById(R.id.MyphotosBottomNavigationBar);
  		  
  		  AddPhoto = (ImageButton) findViewById(R.id.myphotos_addphoto);
        
          
          // The execute argument is ignored; the task builds its URL from MainActivity's profile
          // id and session key.
          new ImageDownloader().execute("");
         
          Notification_Number.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
          
          
          HideButton.setOnClickListener(new OnClickListener()
  		{
  			public void onClick(View v)
  			{
  				bottomtoolbar.setVisibility(RelativeLayout.GONE);
  				_hidden = true;
  				// Records the count at the moment of hiding, so only a later change in chat
  				// notifications shows the toolbar again.
  				previous_chatcount = MainActivity.MY_NOTIFICATIONS_CHAT;
  			}
  		});
  			
  			
  			Notification_Number.setOnClickListener(new OnClickListener()
  	  		{
  	  			public void onClick(View v)
  	  			{ 
  	  				if(MainActivity.MY_NOTIFICATIONS_CHAT > 0){
  	  					startActivity(new Intent(MyPhotoGallery.this,NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  	  				}else
  	  					Toast.makeText(MyPhotoGallery.this, "You don't have any chat notifications", Toast.LENGTH_LONG).show();
  	  			}
  	  		});
  			
  			// Started once per activity instance and never joined; it stops within one sleep
  			// period after onDestroy.
  			new UpdateNotif().start();
  			
  			
  			AddPhoto.setOnClickListener(new OnClickListener()
  	        {
  	            public void onClick(View v)
  	            {
  	            	ShowOptions();
  	            }
  	        });

      }
    @Override
    protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    
    }
    
    @Override
    protected void onDestroy() {
        if(adapter !=null){
        	 adapter.notifyDataSetInvalidated();
        }
        if(mylist!=null)
        	mylist.clear();
        
        stopped = true;
       
        super.onDestroy();
    }
    
    private void ShowOptions(){
  		
  		final CharSequence [] items = {"Take New Photo","Choose from Library","Cancel"};
  		
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		 builder.setItems(items, new DialogInterface.OnClickListener() {
  			    public void onClick(DialogInterface dialog, int item) {
  			       
  			    	// Item indexes follow the items array: 0 opens the camera, 1 opens the picker,
  			    	// and anything else closes the dialog.
  			    	if(item == 0){
  			    		captureImage();
  			    	}else if(item == 1){
  			    		UploadFromSDCard();
  			    	}else{
  			    		alert.cancel();
  			    	}
  			    }
  			});
  		 alert = builder.create();
  		 alert.show();
  	}
   
    protected void captureImage() {
	 Intent iCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	 // The camera app is asked to write the full image to the fixed temp file, and CAMERA_REQUEST
	 // later reads from that same path.
	 iCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
	 startActivityForResult(iCapture, CAMERA_REQUEST);
    }
    
    private void UploadFromSDCard(){
  		try{
  			Intent intent = new Intent();
  	        intent.setType("image/*");
  	        intent.setAction(Intent.ACTION_GET_CONTENT);
  	        // Any image MIME type is accepted, and the result comes back under PICK_IMAGE.
  	        startActivityForResult(Intent.createChooser(intent,"Select Picture"), PICK_IMAGE);
  		}catch(Exception ex){
  			Toast.makeText(this, "Error in picking image from SD card "+ ex.getMessage(), Toast.LENGTH_LONG).show();
  		}
  	}
  	
  	@Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  switch(requestCode) { 
	  case PICK_IMAGE: 
	  if(resultCode == RESULT_OK){  
		  // Only RESULT_OK results are handled, so a cancelled pick does nothing.
		  Uri selectedImageUri = data.getData();
		  
		  try{
				String filePath = null;
			
				String filemanagerstring = selectedImageUri.getPath();
				// The media-store DATA column is preferred, and the raw URI path is used only when
				// that query gives no cursor or no row.
				String selectedImagePath = getPath(selectedImageUri);
				if (selectedImagePath != null) { 
				filePath = selectedImagePath;
				} else if (filemanagerstring != null) {
				filePath = filemanagerstring;
				}else{
					Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
				}
				   
				if (filePath != null) { 
				   Intent i = new Intent(MyPhotoGallery.this,CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				   i.putExtra("$path", filePath);
				   i.putExtra("$orientation", imgOrient);
				   // Both result branches pass the same extras, with $from set to the literal 78.
				   i.putExtra("$from", 78);
				   startActivity(i);	
				}
				   }catch(Exception ex){
					   Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
				   }
	
	  }break; 
	  case CAMERA_REQUEST: 
	  {
	  if (resultCode == RESULT_OK) { 
	  // Opening and at once closing the temp file serves only as an existence check; stream stays
	  // null only if it could not be opened.
	  InputStream stream = null; 
	  Uri thisUri = null; 
	  File myfile = getTempFile(); 
	  try {
	   		   stream = new FileInputStream(myfile);
		      stream.close(); 
		   } catch (Exception e) { 
		      e.printStackTrace(); 
		   } 
	  
	   // fall back to the content returned by the camera app
	   if (stream == null) 
	   try { 
	      // Reached only when the temp file could not be opened, and it copies the content URI the
	      // camera returned instead into the temp file.
	      thisUri = data.getData(); 
	      stream = getContentResolver().openInputStream(thisUri); 
	      OutputStream out = new FileOutputStream(myfile);
	      Utils.CopyStream(stream, out);
	      out.close();
	      stream.close(); 
	   } catch (Exception e) { 
	      e.printStackTrace(); 
	   } 
	   
	   Intent i = new Intent(MyPhotoGallery.this,CameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   i.putExtra("$path", Environment.getExternalStorageDirectory()+"/MDATemp/mdasnap.png");
	   i.putExtra("$orientation", imgOrient);
	   i.putExtra("$from", 78);
	   startActivity(i); 
	   
	  } 
 
	  }
	  } 
	  } 
    
    private File getTempFile() { 
    	   // Always rebuilt under external storage, and mkdir creates just the last folder, so the
    	   // storage root must already exist.
    	   savePath = Environment.getExternalStorageDirectory()+"/MDATemp"; 
    	  
    	  File directory = new File(savePath); 
    	  if (!directory.exists()) 
    	    directory.mkdir(); 
    	  
    	  
    	   // Every capture overwrites the same mdasnap.png, so only the newest photo is kept.
    	   path = savePath +"/mdasnap"+".png"; 
    	   File file = new File(path); 
    	  return file; 
    } 
    
    public String getPath(Uri uri) {
		  String[] projection = { MediaStore.Images.Media.DATA }; 
		   // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		   Cursor cursor = managedQuery(uri, projection, null, null, null); 
		   if(cursor!=null) { 
				   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
				   // Reads only the first row, because a single-image URI is expected to match one row;
				   // with no row the raw path is used.
				   if (cursor.moveToFirst())
  		  return cursor.getString(column_index); 
		   } 
		   return null; 
		  }
    
    
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	 Intent in = new Intent(MyPhotoGallery.this, ShowImagePhoto.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	         // Only the grid position is passed, so ShowImagePhoto must resolve the image by
	         // index.
	         in.putExtra("$index", position);
	         startActivity(in);
    }
    
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
    	final CharSequence [] items = {"Delete image","Cancel"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			    // The 'which' argument contains the index position
			    // of the selected item
		    	if(which == 0){
		    		// The photo id is taken from the photo string itself, which must contain at
		    		// least two underscores.
		    		String pid = mylist.get(position);
		    		if(pid.length() > 1){
		    			// Keeps the text between the first and last underscore and then drops
		    			// everything up to the next underscore; for example, "x_12_34_y" gives
		    			// "12_34" and then "34", while "a_b_c" gives "b" because the second
		    			// indexOf returns -1.
		    			pid = pid.substring(pid.indexOf("_")+1,pid.lastIndexOf("_"));
		    			pid = pid.substring(pid.indexOf("_")+1);
		    			// Packs the id and the list position into one "id:position" argument, such
		    			// as "34:5", for the background task to split.
		    			new DeleteImage().execute(pid+":"+ position);
		    		}
		    	}
		    }
		});
    	
		AlertDialog alert = builder.create();
		alert.show();
    	
		return true;
    }
    
    private class DeleteImage extends AsyncTask<String, Void, String> {
  		String pos = "";
  		String pid = "";
  		ProgressDialog alert;
  		
  		@Override
  		protected void onPreExecute(){
  			alert = ProgressDialog.show(MyPhotoGallery.this, "Deleting image", "Please wait...");
  		}
  		
  		@Override
  		protected String doInBackground(String... params){
  			// Splits at the first colon, so "34:5" gives pid "34" and pos "5"; input of one
  			// character or less leaves both empty.
  			if(params[0].length() > 1){
  				pos = params[0].substring(params[0].indexOf(":")+1);
  				pid = params[0].substring(0, params[0].indexOf(":"));
  			}else{
  				pos = pid = "";
  			}
  			
  			// The request is sent even when pid is empty, and only the server's Message field
  			// decides success.
  			String urlString = "Delete_Photo/?photo_id="+pid+"&pid="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY;
  			return ConnectToNetwork.getData(urlString, true);
        }
  		@Override
  		protected void onPostExecute(String result) {
  			try {
  				if(alert.isShowing())
  					alert.dismiss();
  				
  				JSONObject js = new JSONObject(result);
  	         
  	            // The JSON is parsed after the dialog is dismissed, so a bad reply still clears
  	            // the progress dialog before CheckJSON inspects it.
  	            if(js.getString("Message").equals("Success")){
  	            	// remove the deleted photo from the list
  	            	Toast.makeText(MyPhotoGallery.this, "Image deleted", Toast.LENGTH_SHORT).show();
  	            	
  	            	// Removes by the position captured at long-press time, which assumes the list
  	            	// was not reordered while the request was pending.
  	            	if(pos.length() > 0){
  	            		if(!mylist.isEmpty())
  	            			mylist.remove(Integer.parseInt(pos));
  	            		if(adapter != null)
  	            			adapter.notifyDataSetChanged();
  	            	}
  				}
  	            
  			} catch (Exception e) {
  				CheckJSON.investigateCause(result, MyPhotoGallery.this);
  			}
        }
    }
    
    
    private class ImageDownloader extends AsyncTask<String, Void, String> {
  		ProgressDialog alert;
  		
  		@Override
  		protected void onPreExecute(){
  			alert = ProgressDialog.show(MyPhotoGallery.this, null, "Loading my images...");
  		}
  		
  		@Override
  		protected String doInBackground(String... urls){
  		
  			String urlString = "ViewPhotos/?id="+MainActivity.MY_PROFILE_ID+"&skey="+MainActivity.SESSION_KEY;
  			return ConnectToNetwork.getData(urlString, true);
        }
  		@Override
  		protected void onPostExecute(String result) {
  			try {
  				if(alert.isShowing())
  					alert.dismiss();

  				
  				JSONObject js = new JSONObject(result);
  				
  				// The server's count field only gates the parse; the real number of items comes
  				// from the array length.
  				total = js.getInt("count");
  				
  				if(total > 0){
	  	             JSONArray data = js.getJSONArray("result");
	  	            
	  	             // Overwrites count with the actual array size, so a count that disagrees with
	  	             // the array cannot drive the loop past its end.
	  	             total = data.length();
	  	           
	  	             if(total > 0){
	  		            for(int i=0;i<total;i++){
	  		            	JSONObject temp = data.getJSONObject(i);
	  		            	mylist.add(temp.getString("Photo"));
	  		            }
	  		           
	  		           if(adapter != null)
			  		           adapter.notifyDataSetChanged();
	  		            
	  		           // The delete hint is shown only when twenty or more photos were loaded.
	  		           if(total >= 20)
	  		        	   Toast.makeText(MyPhotoGallery.this, "Long press on any image to delete it", Toast.LENGTH_LONG).show();
	  	            }else
	  	            	Toast.makeText(MyPhotoGallery.this, "No photos yet uploaded", Toast.LENGTH_LONG).show();
	
  				}else
  					Toast.makeText(MyPhotoGallery.this, "No photos yet uploaded", Toast.LENGTH_LONG).show();
  			} catch (Exception e) {
  				// Any parse or key failure, including a null or empty reply, is passed to
  				// CheckJSON together with the raw text.
  				CheckJSON.investigateCause(result, MyPhotoGallery.this);
  			}
        }
    }
   
    private class UpdateNotif extends Thread{
    	/**
    	 * Polling interval in milliseconds between refreshes of the notification badge.
    	 */
    	final int _WAIT = 4000;
    	
    	public void run() {
    		while(true){
    			try {
					Thread.sleep(_WAIT);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			// Checked after each sleep so the loop ends without posting work once the activity
    			// is destroyed.
    			if(stopped)
    				return;
    			
    			runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Checked again on the UI thread because onDestroy can run between posting
						// this Runnable and its execution.
						if(stopped)
		    				return;
						
						if(_hidden){
							// Brings the toolbar back only when the chat count has changed since
							// the user hid it; otherwise only the badge number is refreshed.
							if((previous_chatcount != MainActivity.MY_NOTIFICATIONS_CHAT)){
								bottomtoolbar.setVisibility(RelativeLayout.VISIBLE);
		  				        _hidden = false;
							}
						}
						//refresh notification number
						Notification_Number.setText(String.valueOf(MainActivity.MY_NOTIFICATIONS_CHAT));
					
					}
				});
    		}
    	}
    }
    
}
