/*
 * Runs the member home screen: it wires menu buttons to the other screens, reports the device
 * position to the server, and reacts to polled notifications. onCreate builds the mail-icon lookup
 * table, registers click listeners, starts network location updates and a background logo
 * download, then registers with a PollingNotifation whose callbacks update the mail icon, chat
 * count, profile photo and account state. The latitude and longitude fields are filled by
 * onLocationChanged and read when opening the nearby screen. Photo selection goes through
 * ShowOptions, the camera or gallery, then onActivityResult, which hands a file path to
 * CameraActivity. The stopped and loggedoff flags mark teardown and sign-out.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.FileCache;
import com.selridex.mydating.util.SetImage;
import com.selridex.mydating.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Acts as its own location listener, polling listener and sign-out listener, so the callbacks
 * below all run against this activity's fields and views.
 */
public class HomeScreenActivity extends Activity implements
		LocationListener,PollingNotifation.PollingNotificationListener, Suspended.SignOutListener {

	public ImageButton CameraButton, NewsFeed, SearchMenu, MyprofileMenu,
			MailboxMenu, MembersMenu, MyphotosMenu, ProfileButton;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on these two
	 * values to tell gallery picks from camera captures.
	 */
	private static final int PICK_IMAGE = 0;
	Uri uri;
	public ImageButton NewfeedButton;
	private TextView Notification_Number;
	public ImageButton NotificationButton, InfoButton, Nearby;
	public ImageView profile_image, company_logo;
	AlertDialog alert;
	private LocationManager locationManager;
	ProgressDialog alerter;
	private static final int CAMERA_REQUEST = 1;
	Uri mCapturedImageURI;
	/**
	 * stopped is set in onDestroy so late polling callbacks stop touching views; loggedoff is set
	 * once the sign-out call has returned.
	 */
	boolean loggedoff = false, stopped = false;
	PollingNotifation poller;
	String resp;
	/**
	 * Both stay 0 until the first location fix arrives, so the nearby screen receives 0, 0 if
	 * opened before then.
	 */
	double latitude = 0, longitude = 0;
	String savePath, path = "";
	/**
	 * Maps an unread-mail count, 0 to 11, to the mailbox icon drawable showing that count; filled
	 * by setMailNotificationNumber.
	 */
	Hashtable<Integer, Integer> pool;
	FileCache file_obj;
	/**
	 * imgOrient is sent to CameraActivity as the initializer sets it; no line shown here assigns
	 * it again.
	 */
	String Image_Path, imgOrient = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

		InfoButton = (ImageButton) findViewById(R.id.Button_Information);
		SearchMenu = (ImageButton) findViewById(R.id.search_menu);
		MyprofileMenu = (ImageButton) findViewById(R.id.myprofile_menu);
		MyphotosMenu = (ImageButton) findViewById(R.id.myphotos_menu);
		MailboxMenu = (ImageButton) findViewById(R.id.mailbox_menu);
		MembersMenu = (ImageButton) findViewById(R.id.members_menu);
		NewsFeed = (ImageButton) findViewById(R.id.news_feed);
		CameraButton = (ImageButton) findViewById(R.id.CameraButton);
		Notification_Number = (TextView) findViewById(R.id.Notification_Number);
		profile_image = (ImageView) findViewById(R.id.ProfileImage);
		company_logo = (ImageView) findViewById(R.id.Selridex_Icon);
		NewfeedButton = (ImageButton) findViewById(R.id.news_feed);
		Nearby = (ImageButton) findViewById(R.id.near_by);

		// Must run before the last line of onCreate, which reads pool.get(0); without it pool is
		// null and that lookup throws.
		setMailNotificationNumber();
		
		file_obj = new FileCache(this);

		SearchMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(HomeScreenActivity.this,
						SearchMembersActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		MyprofileMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(HomeScreenActivity.this,
						MyProfileActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("$from", MainActivity._FROMHOMESCREEN);
				startActivity(i);

			}
		});

		MyphotosMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(HomeScreenActivity.this,
						MyPhotoGallery.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

			}
		});

		MailboxMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeScreenActivity.this,
						MailboxActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

			}
		});

		MembersMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(HomeScreenActivity.this,
						MembersActivityMod.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);

			}
		});

		NewfeedButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeScreenActivity.this,
						NFeedActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		profile_image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSelectionDialog();

			}
		});

		Notification_Number.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reads the chat count held in MainActivity rather than the number on screen, so a
				// tap can still show the toast while the label shows an older value.
				if (MainActivity.MY_NOTIFICATIONS_CHAT > 0) {
					Intent i = new Intent(HomeScreenActivity.this,
							NotificationActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				} else {

					Toast.makeText(HomeScreenActivity.this,
							"You don't have any chat notifications",
							Toast.LENGTH_LONG).show();

				}
			}
		});

		InfoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeScreenActivity.this,
						InformationActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		CameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowOptions();

			}
		});

		Nearby.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeScreenActivity.this,
						NearByActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Passes the most recent fix from onLocationChanged; with no fix yet both extras
				// are 0.0.
				i.putExtra("$latitude", latitude);
				i.putExtra("$longitude", longitude);
				startActivity(i);
			}
		});

		// Asks for network-provider fixes with a minimum time and distance of 0, so every fix the
		// provider delivers reaches onLocationChanged and posts to the server. A failure, for
		// example a missing permission, is printed and the screen runs without location.
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Network downloads run off the UI thread, and the result is posted back with
		// runOnUiThread because views may only be changed on the UI thread. Any exception is
		// swallowed, leaving the logo as the layout set it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final Bitmap _profimg = SetImage.getImageResource(
							MainActivity.MY_PROFILE_IMAGE_URL, MainActivity.MY_GENDER,
							HomeScreenActivity.this);
					final Bitmap _siteimg = SetImage.downloadFile(MainActivity.SITE_URL+"androidlogo.png", HomeScreenActivity.this, false);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							profile_image.setImageBitmap(_profimg);
							// A null bitmap means the download gave nothing, so the bundled
							// default logo is shown instead.
							if(_siteimg!=null){
								company_logo.setImageBitmap(_siteimg);
							}
							else{
								company_logo.setImageResource(R.drawable.defaultlogo);
							}
						}
					});
					
				} catch (Exception e) {

				}
			}
		}).start();
		

		// Registering this activity with the poller is what makes onNotificationChanged,
		// onProfilePicChanged and onUserStatsChanged run.
		if (poller == null) {
			poller = new PollingNotifation();
			poller.addPoller(this);
		}

		// Starts with the zero-mail icon until the first poll reports a count.
		MailboxMenu.setImageResource(pool.get(0));
		
	}

	void setMailNotificationNumber() {
		// Keys 0 to 11 cover every count the icon can show; a higher count has no key and pool.get
		// returns null.
		pool = new Hashtable<Integer, Integer>(12);
		pool.put(0, R.drawable.custom_mailbox);
		pool.put(1, R.drawable.mail1);
		pool.put(2, R.drawable.mail2);
		pool.put(3, R.drawable.mail3);
		pool.put(4, R.drawable.mail4);
		pool.put(5, R.drawable.mail5);
		pool.put(6, R.drawable.mail6);
		pool.put(7, R.drawable.mail7);
		pool.put(8, R.drawable.mail8);
		pool.put(9, R.drawable.mail9);
		pool.put(10, R.drawable.mail10);
		pool.put(11, R.drawable.mail11);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The back key opens the log-out and profile menu instead of closing the screen; returning
		// true stops the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openSelectionDialog();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	void openSelectionDialog() {
		final CharSequence[] items = { "Log Out", "My Profile", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Item indexes follow the order of items: 0 log out, 1 my profile, 2 cancel.
				if (item == 0) {
					// logout
					alerter = ProgressDialog.show(HomeScreenActivity.this,
							null, "Logging off...");
					// The sign-out request runs on a worker thread while the progress dialog
					// covers the screen; the UI work then goes back through runOnUiThread.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							resp = ConnectToNetwork
									.getData("SignOut/?id="
											+ MainActivity.MY_PROFILE_ID, true);
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										// Dismissing can throw if the window is gone; the finally
										// block makes sure sign-out bookkeeping and the move to
										// the sign-in screen happen anyway, whatever the server
										// answered.
										if (alerter.isShowing())
											alerter.dismiss();
									} catch (Exception e) {

										e.printStackTrace();

									} finally {

										loggedoff = true;
										if (poller != null)
											poller.removePollerCallbacks();

										Intent i = new Intent(
												HomeScreenActivity.this,
												SignInActivity.class);
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(i);
									}
								}
							});
						}
					}).start();
					
				} else if (item == 1) {
					// profile
					Intent i = new Intent(HomeScreenActivity.this,
							MyProfileActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("$from", MainActivity._FROMHOMESCREEN);
					startActivity(i);

				} else {
					// alert is shared by both option dialogs and always holds the last one
					// created, which is the dialog currently showing.
					alert.cancel();
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

	}

	private void ShowOptions() {

		final CharSequence[] items = { "Take New Photo",
				"Choose from Library", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				if (item == 0) {
					// go to camera

					captureImage();

				} else if (item == 1) {
					UploadFromSDCard();
				} else {
					alert.cancel();
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	protected void captureImage() {
		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app is told to write its picture to the fixed temp file, so onActivityResult
		// can read it from the same path.
		Uri outputFileUri = Uri.fromFile(getTempFile());
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		startActivityForResult(cameraIntent, CAMERA_REQUEST);

	}

	private void UploadFromSDCard() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
		} catch (Exception e) {
			Toast.makeText(
					HomeScreenActivity.this,
					"Error in picking image from SD card " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filePath;

		switch (requestCode) {

		case PICK_IMAGE:

			if (resultCode == android.app.Activity.RESULT_OK) {
				// The gallery result carries the image as a content URI; both a resolved file path
				// and the raw URI path are tried below.
				Uri selectedImageUri = data.getData();
				try {
					String filemanagerstring = selectedImageUri.getPath();
					// getPath queries the media store; it returns null when no cursor or no row
					// comes back.
					String selectedImagePath = getPath(selectedImageUri);

					// The media-store path is preferred; the raw URI path is the fallback,
					// covering URIs that are already file paths.
					if (selectedImagePath != null)
						filePath = selectedImagePath;
					else if (filemanagerstring != null)
						filePath = filemanagerstring;
					else {
						filePath = null;
						Toast.makeText(getApplicationContext(), "Unknown path",
								Toast.LENGTH_LONG).show();
					}
					if (filePath != null) {
						Intent i = new Intent(HomeScreenActivity.this,
								CameraActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("$path", filePath);
						i.putExtra("$orientation", imgOrient);
						// The $from extra of 89 is sent on both the gallery and camera routes into
						// CameraActivity.
						i.putExtra("$from", 89);
						startActivity(i);
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Internal error",
							Toast.LENGTH_LONG).show();
				}
			}
			break;

		case CAMERA_REQUEST:
			if (resultCode == android.app.Activity.RESULT_OK) {
				InputStream iStream = null;
				// Opening and closing a stream only probes whether the temp file can be read; when
				// that open throws, the content URI from data is copied into the temp file.
				File tempFile = getTempFile();

				// try the temp file first, then the returned content uri
				try {

					iStream = new FileInputStream(tempFile);

					iStream.close();

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (iStream == null) {
					try {

						Uri u = data.getData();

						iStream = getContentResolver().openInputStream(u);
						OutputStream out = new FileOutputStream(tempFile);
						Utils.CopyStream(iStream, out);
						out.close();

						iStream.close();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				Intent i = new Intent(HomeScreenActivity.this,
						CameraActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Whatever the probes find, CameraActivity receives the same fixed path that
				// getTempFile builds.
				i.putExtra("$path", Environment.getExternalStorageDirectory()
						+ "/MDATemp" + "/mdasnap.png");
				i.putExtra("$orientation", imgOrient);
				i.putExtra("$from", 89);
				startActivity(i);

			}
			break;
		}

	}

	private File getTempFile() {
		// Sets the savePath and path fields as a side effect; mkdir creates only the last
		// directory level, so external storage must already exist.
		savePath = Environment.getExternalStorageDirectory() + "/MDATemp";

		File directory = new File(savePath);

		if (!directory.exists()) {
			directory.mkdir();
		}

		path = savePath + "/mdasnap.png";

		return new File(path);
	}

	public String getPath(Uri uri) {
		String[] projection = { MediaColumns.DATA };
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaColumns.DATA);
			// Only the first row is read; a single-image URI is expected to return one row; with
			// no row the raw path is used.
			if (cursor.moveToFirst())
				return cursor.getString(column_index);
		}
		return null;
	}

	@Override
	protected void onDestroy() {

		// Set first so any polling callback still arriving during teardown is ignored by
		// onNotificationChanged.
		stopped = true;
		// The empty catches cover a locationManager or poller that was never set up, so teardown
		// always reaches super.onDestroy.
		try {
			locationManager.removeUpdates(this);
		} catch (Exception e) {
		}

		try {
			poller.removePollerCallbacks();
		} catch (Exception e) {
		}
		
		if(file_obj!=null) file_obj.clear();

		super.onDestroy();
		System.gc();	//	force garbage collection
	}

	@Override
	public void onLocationChanged(Location location) {

		try {
			latitude = location.getLatitude();
			longitude = location.getLongitude();

			// Builds a relative query path with profile id, longitude, latitude and session key;
			// this local resp hides the field of the same name.
			String resp = "insertlocation/?pid=" + MainActivity.MY_PROFILE_ID
					+ "&lon=" + longitude + "&lat=" + latitude + "&skey="
					+ MainActivity.SESSION_KEY;

			// Each fix starts a new task, so fixes that arrive close together send separate
			// requests.
			new LocUpdator().execute(resp);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the location path on a background thread; the server response is discarded and nothing
	 * runs on completion.
	 */
	private class LocUpdator extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			ConnectToNetwork.getData(params[0], true);

			return null;

		}

	}

	@Override
	public void onProviderDisabled(String provider) {

		Toast.makeText(this, "Position tracker disabled", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onProviderEnabled(String provider) {

		Toast.makeText(this, "Position tracker enabled", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onNotificationChanged(PolledNotification polledNotification) {
		try {
			if (!stopped) {

				// getSessionStatus returning true sends the user to the session-expired screen;
				// otherwise the counts are shown.
				if (!polledNotification.getSessionStatus()) {
					// With, say, 3 unread mails pool.get(3) gives the mail3 icon; a count above 11
					// gives null, the unboxing throws, and the empty catch leaves both icon and
					// chat number unchanged.
					MailboxMenu.setImageResource(pool.get(polledNotification.getMailCount()));
					Notification_Number.setText(String.valueOf(polledNotification.getChatCount()));
					
				} else {
					
					startActivity(new Intent(this,SessionExpirationActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onProfilePicChanged(final PolledNotification polledNotification) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Downloads on a worker thread; a null bitmap passed to setImageBitmap clears the
				// profile image.
				final Bitmap bit = SetImage.getImageResource(polledNotification.getProfilePic(), 
						MainActivity.MY_GENDER, HomeScreenActivity.this);
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						profile_image.setImageBitmap(bit);
					}
				});
			}
		}).start();
	}

	@Override
	public void onUserStatsChanged(PolledNotification polledNotification) {

		// Dismissal and suspension are checked separately; a dismissed user is sent to sign-in,
		// and the branch below then does nothing more unless the user is also suspended.
		if (polledNotification.isUserDismissed()) {
			Toast.makeText(
					getApplicationContext(),
					"You have been un-registered. Contact our support for any concerns",
					Toast.LENGTH_LONG).show();
			Intent i = new Intent(getApplicationContext(), SignInActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);

		}

		if (polledNotification.isUserSuspended()) {
			Intent i = new Intent(this, Suspended.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);

			// Registers for the Suspended screen's sign-out event, which calls onLoggedOff on this
			// activity.
			Suspended.LogOff.addLogOffListener(this);

		} else if (!polledNotification.isUserSuspended()
				& !polledNotification.isUserDismissed()) {
			Intent i = new Intent(getApplicationContext(),
					HomeScreenActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);

		}
	}

	@Override
	public void onLoggedOff() {

		// Same server sign-out as the menu path, but without a progress dialog or a move to the
		// sign-in screen; it only stops polling and marks loggedoff.
		new Thread(new Runnable() {
			@Override
			public void run() {

				ConnectToNetwork.getData("SignOut/?id="+ MainActivity.MY_PROFILE_ID, true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							if (poller != null)
								poller.removePollerCallbacks();

						} catch (Exception e) {

							e.printStackTrace();

						} finally {
							loggedoff = true;
						}
					}
				});

			}
		}).start();

	}
}
