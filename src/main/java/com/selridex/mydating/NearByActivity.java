package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.NearByAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GenderFinder;
import com.selridex.mydating.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearByActivity extends Activity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {

	private LocationManager locationManager;

	// Last known location
	Location loc;

	// gps status
	public boolean enabled = false;

	// latitude and longiitude of the user's location
	double _lat, _long;
	// Gps setings message id
	final int _ACTIONSETTINGS = 453;
	// A gps disabled dialog
	public Dialog noGpsDialogue;

	private ArrayList<HashMap<String, String>> nearbylist = null;
	NearByAdapter nearbyadapter;
	protected Handler handler = new Handler();
	boolean _firstRun = true, _isLoading = false;
	ListView nearbyLV = null;
	// Footer view
	View footer;
	// For retreiving static inflators
	LayoutInflater inflat;
	// The scroll state of the list view
	int scrollstate;
	// Total nearby users available
	int total;
	// The Nearby url string location
	String nearbyurl;
	public ImageButton back_button;
	// Timer variables
	TimerTask timerNotificationTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list and adapter are created up front, because getSize and the downloader rely on
		// nearbylist being non-null.
		setContentView(R.layout.nearby);
		nearbylist = new ArrayList<HashMap<String, String>>();
		nearbyadapter = new NearByAdapter(this, nearbylist);
		nearbyLV = (ListView) findViewById(R.id.list_nearby);
		/** Receive the longitude and latitude from the starting intent **/
		_lat = getIntent().getExtras().getDouble("$latitude");
		_long = getIntent().getExtras().getDouble("$longitude");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		enabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		checkGps();
	}

	// Method when all the provided features are satisfied
	public void callNearDownloader() {
		loc = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		/** if the lat and lon is 0 then use the last known location **/
		if (_lat == 0 || _long == 0) {
			_lat = loc.getLatitude();
			_long = loc.getLongitude();
		}

		/** sending the location to the server **/
		String resp = "insertlocation/?pid=" + MainActivity.MY_PROFILE_ID
				+ "&lon=" + _long + "&lat=" + _lat + "&skey="
				+ MainActivity.SESSION_KEY;

		// The location upload is fire-and-forget: its reply is ignored and does not delay the
		// member list request.
		new LocUpdator().execute(resp);

		inflat = getLayoutInflater();
		// Paging uses the current list size as the start offset with pages of 20, e.g. the third
		// page starts at 40.
		nearbyurl = "maplocation/?pid=" + MainActivity.MY_PROFILE_ID + "&lon="
				+ _long + "&lat=" + _lat + "&skey="
				+ MainActivity.SESSION_KEY + "&start=" + getSize()
				+ "&limit=20";

		new NearDownloader().execute(nearbyurl);
		nearbyLV.setOnScrollListener(this);
		nearbyLV.setOnItemClickListener(this);
	}

	int getSize() {
		return nearbylist.size();
	}

	// Check if gps is enabled and a location is known, otherwise show a dialog
	// to switch it on
	public void checkGps() {

		loc = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		enabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// check if enabled and if not send user to the GSP settings
		if (loc != null && enabled) {
			callNearDownloader();
		} else {
			// go to your settings Page to switch on gps
			noGpsDialogue = new Dialog(this);
			noGpsDialogue.setCancelable(false);
			noGpsDialogue.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noGpsDialogue.setContentView(R.layout.locationsettings);
			Button settings_randmatch = (Button) noGpsDialogue
					.findViewById(R.id.gotosettings);
			settings_randmatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noGpsDialogue.dismiss();
					startActivityForResult(new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
							_ACTIONSETTINGS);
				}
			});
			Button skip_randmatch = (Button) noGpsDialogue.findViewById(R.id.skip);
			skip_randmatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noGpsDialogue.dismiss();
					startActivity(new Intent(NearByActivity.this, HomeScreenActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				}
			});
			noGpsDialogue.show();
		}// else
	}

	// Returns whether both the network and the gps location providers are
	// enabled
	public boolean getTraceStats() {
		if (locationManager == null)
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean wifi = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return (wifi && gps);
	}

	/** Called when returning from the location settings **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == _ACTIONSETTINGS) {
			// After returning from settings both providers must be on and a position known,
			// otherwise the user is sent to the home screen.
			if (getTraceStats() && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
				callNearDownloader();
			} else {
				startActivity(new Intent(this,HomeScreenActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}
	}
	/** Callbacks **/
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}
	/**
	 * It is a onKeyDown listener method which is fired when any event is
	 * triggered by the user. There are few events which are handled through
	 * this method
	 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		/** The back button is pressed **/
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always goes to the home screen instead of finishing, with CLEAR_TOP reusing an
			// existing instance.
			startActivity(new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			returnValue = true;
		} else 
			returnValue = super.onKeyDown(keyCode, event);
		return returnValue;
	}
	@Override
	protected void onDestroy() {
		if(nearbyadapter != null)
			nearbyadapter.notifyDataSetInvalidated();
		if(nearbylist != null)
			nearbylist.clear();
		super.onDestroy();
	}

	// Async task to send the location to server
	private class LocUpdator extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			ConnectToNetwork.getData(params[0], true);
			return null;
		}
	}

	// Async task to download data from server
	private class NearDownloader extends AsyncTask<String, Void, String> {
		JSONObject js;
		ProgressDialog alert;
		@Override
		protected void onPreExecute() {
			// The footer is inflated only on the first run and re-added on later pages;
			// onPostExecute removes it on success.
			if (_firstRun == true) {
				footer = inflat.inflate(R.layout.loadmorelistfooter, null);
				nearbyLV.addFooterView(footer, null, false);
			} else {
				nearbyLV.addFooterView(footer, null, false);
			}
			// The progress dialog appears only for the first page, and onPostExecute dismisses it
			// under the same empty-list check.
			if (getSize() < 1) {
				alert = ProgressDialog.show(NearByActivity.this, null, "Loading members");
			}// if
		}

		@Override
		protected String doInBackground(String... params) {
			return ConnectToNetwork.getData(params[0], true);
		}

		@Override
		protected void onPostExecute(String data) {
			try {
				if (getSize() < 1) {
					if (alert.isShowing()) {
						alert.dismiss();
					}
				}
					js = new JSONObject(data);
					// "Total rows" is the server's full count, used by onScroll to stop paging
					// once the list holds that many.
					total = js.getInt("Total rows");				    
					if (total > 0) {
						JSONArray jarr = js.getJSONArray("result");
						for (int i = 0, L = jarr.length(); i < L; i++) {
							js = jarr.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("$sex", GenderFinder.getGenderFrom(js.getString("sex")));
							map.put("$sexint",String.valueOf(js.getInt("sex")));
							map.put("$distance", StringUtility.stringNullFilter(js.getString("D") + " Kilometers Away"));
							map.put("$pid",StringUtility.stringNullFilter(js.getString("profile_id")));
							map.put("$username", StringUtility.stringNullFilter(js.getString("username")));
							map.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
							map.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));
							nearbylist.add(map);
						}// for

						if (_firstRun == true) {
								nearbyLV.setAdapter(nearbyadapter);
						}
						nearbyadapter.notifyDataSetChanged();
						// The loading flag is cleared on success and on a failed page (see the
						// catch), so a failed page is asked for again on the next scroll.
						_isLoading = false;

					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(NearByActivity.this);
						alert.setTitle("Sorry");
						alert.setMessage("No members available");
						alert.setCancelable(false);
						alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Do nothing but close the dialog
										dialog.dismiss();
									}
								});
						alert.show();
					}
			} catch (Exception e) {
				_isLoading = false;
				CheckJSON.investigateCause(data, NearByActivity.this);
			}// catch
			finally {
				// Removal is repeated until no footers remain, since a second page load
				// can add the footer again before the first ends.
				while (nearbyLV.getFooterViewsCount() > 0) {
					nearbyLV.removeFooterView(footer);
				}
			}

		}// end onpost exec
	}

	/*
	 * This method is fired when a user clicks on a list item
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		synchronized( nearbylist ){
			HashMap<String, String> map = nearbylist.get (position);
			
			Intent i = new Intent(this, OtherMemberProfileActivity.class);
			i.putExtra("$from", 10);
			i.putExtra("$memberid",map.get("$pid").toString());
			startActivity(i);
		}
	} 
	private void downloadmore() {
		_firstRun = false;
		_isLoading = true;
		nearbyurl = "maplocation/?pid=" + MainActivity.MY_PROFILE_ID + "&lon="
				+ _long + "&lat=" + _lat + "&skey=" + MainActivity.SESSION_KEY
				+ "&start=" + getSize() + "&limit=20";
		new NearDownloader().execute(nearbyurl);
	}
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean loads = true;
		// Loading starts only near the bottom, beyond the first row, while the user is touching or
		// flinging, with no load running and rows still left.
		loads &= ((firstVisibleItem + 1 + visibleItemCount) > totalItemCount);
		loads &= ((firstVisibleItem + 1) > 1);
		loads &= (scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		if (loads & (!_isLoading & !(getSize() >= total))) {
			downloadmore();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrollstate = scrollState;
	}

}
