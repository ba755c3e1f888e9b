/*
 * Builds a member search form and launches the results screen with the chosen criteria. Four
 * gender radio buttons are made exclusive by hand, and the "looking for" checkboxes are summed
 * into one value. A cascading country, state and city picker loads its countries from a bundled
 * XML resource and its states and cities from the web service. That loading runs on worker
 * threads, and the adapters are filled on the UI thread. The selection handler and the search
 * click share the chosen codes in fields, and the placeholder codes "JB", "SQQ" and "SQC" are
 * blanked before the search Intent is sent.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewSearchMembersActivity extends Activity implements OnItemSelectedListener {
	
	private ImageButton Search;
	/**
	 * Gender code from the radio buttons (2, 1, 4 or 8), where 0 means none is checked and blocks
	 * the search.
	 */
	int imgender = 0;
	/**
	 * Lower age bound parsed from the "from" spinner; its starting value 20 matches that spinner's
	 * first entry.
	 */
	int mtfrom=20;
	/**
	 * Sum of the checked "looking for" values, recomputed from zero on each search click.
	 */
	int imlooking=0;
	private Spinner matchfromSelector, matchtoSelector, countrySelector,stateSelector,citySelector;
	RadioButton rb1,rb2,rb3,rb4;//men women
	LinearLayout stateContainer, cityContainer;
	/**
	 * mfrom and mto stay null until their spinner reports a selection, and they are sent as given.
	 */
	String mfrom,mto,onlinestr,withpicstr,miles,zip;
	CheckBox withpic,online;
	CheckBox c1,c2,c3,c4;
	private EditText miles_dist,zip_code;	
	AlertDialog.Builder alerter;
	ArrayAdapter<CharSequence> matchfrom = null; 
	ArrayAdapter<CharSequence> matchto = null;
	/**
	 * Each location list is a pair: the name adapter is shown in the spinner, and the id adapter
	 * holds the code at the same position, so both must be filled in the same order.
	 */
	ArrayAdapter<CharSequence> countryid = null; 
	ArrayAdapter<CharSequence> countryname = null;
	ArrayAdapter<CharSequence> statename = null; 
	ArrayAdapter<CharSequence> stateid = null;
	ArrayAdapter<CharSequence> cityname = null; 
	ArrayAdapter<CharSequence> cityid = null;
	/**
	 * Codes of the current location choice, which may be a placeholder code until the search click
	 * blanks it.
	 */
	String state="",country="",city="";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearchmembers);
		
		// One builder is reused for every validation alert.
		alerter=new AlertDialog.Builder(this);
		Search = (ImageButton) findViewById(R.id.big_search);
		rb1 = (RadioButton)findViewById(R.id.Button_Iam_Man);
		rb2 = (RadioButton)findViewById(R.id.Button_Iam_Women);
		rb3 = (RadioButton)findViewById(R.id.Button_Iam_Men_Women);
		rb4 = (RadioButton)findViewById(R.id.Button_man_women_a);
		
		/* country, state and city selection; states and cities come from the json web service */
		countrySelector = (Spinner)findViewById(R.id.spinner_country_ns);
		stateSelector = (Spinner)findViewById(R.id.spinner_state_ns);
		citySelector = (Spinner)findViewById(R.id.spinner_city_ns);
		stateContainer = (LinearLayout)findViewById(R.id.spinner_state_container_ns);
		cityContainer = (LinearLayout)findViewById(R.id.spinner_city_container_ns);
		// Each click unchecks the other three buttons, so only the clicked gender stays selected.
		rb1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				rb2.setChecked(false); rb3.setChecked(false); rb4.setChecked(false);
			}
		});
		rb2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				rb1.setChecked(false); rb3.setChecked(false); rb4.setChecked(false);
			}
		});
		rb3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				rb1.setChecked(false); rb2.setChecked(false); rb4.setChecked(false);
			}
		});
		rb4.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				rb1.setChecked(false); rb2.setChecked(false); rb3.setChecked(false);
			}
		});
		online = (CheckBox)findViewById(R.id.CheckBox_Online);
		withpic = (CheckBox)findViewById(R.id.CheckBox_Withphoto);
		
		miles_dist = (EditText)findViewById(R.id.Miles);
		zip_code = (EditText)findViewById(R.id.Zip);
		c1 = (CheckBox)findViewById(R.id.LookingforButton_Iam_Man1);
		c2 = (CheckBox)findViewById(R.id.LokkingforButton_Iam_Women1);
		c3 = (CheckBox)findViewById(R.id.LookingforButton_Iam_Men_Women1);
		c4 = (CheckBox)findViewById(R.id.LookingforButton_man_women_a1);
		
		matchfromSelector = (Spinner)findViewById(R.id.spinner_mach_from);
		matchtoSelector = (Spinner)findViewById(R.id.spinner_mach_to);
	
		//match from
		matchfrom = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		matchfrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Ages 20 to 103 in ascending order, 84 entries.
		for(int i=20;i<=103;i++){
			String x=Integer.toString(i);
			matchfrom.add(x);
		}
		matchfromSelector.setAdapter(matchfrom);
		matchfromSelector.setOnItemSelectedListener(this);
		
		//match to
		matchto = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		matchto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Descending order puts 103 first; onItemSelected rebuilds this list whenever the lower
		// bound changes.
		for(int i=103;i>=20;i--){
			String x=Integer.toString(i);
			matchto.add(x);
		}
		matchtoSelector.setAdapter(matchto);
		matchtoSelector.setOnItemSelectedListener(this);
		
		countryname = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		countryname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The "Select"/"0" pair is shown until the XML parse replaces it.
		countryname.add("Select");
		countryid = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		countryid.add("0");
		//parse the country list from the raw xml resource in a background thread
		new Thread(new Runnable() {
			public void run() {
				// The country list comes from a bundled XML resource, so it needs no network.
				// Each country element contributes one name and one code; the stream is closed
				// however the parse ends.
				try (InputStream ins 	= 	getResources().openRawResource(R.raw.country))
				{
					DocumentBuilder db	=	DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc	=	db.parse(ins, null);
					NodeList nlst	=	doc.getElementsByTagName("selridex_location_country");
					// The placeholders are removed so that position i in both lists refers to the
					// i-th country element; an element missing either child would shift every
					// later pair.
					countryname.clear();
					countryid.clear();
					for(int i=0; i<nlst.getLength(); i++)
					{
						Node nodee	=	nlst.item(i);
						for(int j=0; j<nodee.getChildNodes().getLength(); j++)
						{
							Node node	=	nodee.getChildNodes().item(j);
							if(node.getNodeName().equalsIgnoreCase("Country_str_name"))
							{
								countryname.add(node.getTextContent());
							}
							else if(node.getNodeName().equalsIgnoreCase("Country_str_code"))
							{
								countryid.add(node.getTextContent());
							}
						}
					}
					// The adapter and all three location listeners are attached only after the
					// parse, so location selections are handled only once the country list exists.
					runOnUiThread(new Runnable() {
						public void run() {
							countrySelector.setAdapter(countryname);
							countrySelector.setOnItemSelectedListener(NewSearchMembersActivity.this);
							stateSelector.setOnItemSelectedListener(NewSearchMembersActivity.this);
							citySelector.setOnItemSelectedListener(NewSearchMembersActivity.this);
						}
					});
				}catch (Exception e) {}
			}
		}).start();
		
		
		statename = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		statename.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statename.add("Select");
		stateid = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		stateid.add("0");
		stateSelector.setAdapter(statename);
		
		cityname = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		cityname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cityname.add("Select");
		cityid = new ArrayAdapter<CharSequence>(NewSearchMembersActivity.this, android.R.layout.simple_spinner_item);
		cityid.add("0");
		citySelector.setAdapter(cityname);
		
		//request search class when clicked on the big_search button
		Search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Both codes are reset on each click so that repeated searches do not add to the
				// old values.
				imlooking = 0;
				imgender = 0;
				// The first checked button wins; for example, rb2 gives imgender 1.
				if (rb1.isChecked())
					imgender = 2;
				else if (rb2.isChecked())
					imgender = 1;
				else if (rb3.isChecked())
					imgender = 4;
				else if (rb4.isChecked())
					imgender = 8;
				onlinestr = online.isChecked() ? "y" : "n";
				withpicstr = withpic.isChecked() ? "y" : "n";
				// The checkboxes add their values together; for example, c1 and c3 checked give 2
				// + 4 = 6.
				if (c1.isChecked()) imlooking = imlooking +2;
				if (c2.isChecked()) imlooking = imlooking + 1;
				if (c3.isChecked()) imlooking = imlooking + 4;
				if (c4.isChecked()) imlooking = imlooking + 8;

				if (imgender == 0) {
					invokeAlertDialog(null, "Please select your gender",
							alerter);
				} else if (imlooking == 0) {
					invokeAlertDialog(null,
							"Please select the match gender you are looking for",
							alerter);
				} else {

					miles = miles_dist.getText().toString().trim();
					zip = zip_code.getText().toString().trim();
					// Placeholder codes become empty strings, and the fields keep that value until
					// a new selection is made.
					country = (country.equals("JB")) ? "" : country;
					state = (state.equals("SQQ")) ? "" : state;
					city = (city.equals("SQC")) ? "" : city;
					Intent i = new Intent(NewSearchMembersActivity.this, NewSearchResultsActivity.class);
					// With CLEAR_TOP and SINGLE_TOP, a results activity already on the stack is
					// reused and receives these extras through its onNewIntent instead of being
					// recreated.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	|	Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("$im_gender", imgender);
					i.putExtra("$im_lookingfor", imlooking);
					i.putExtra("$match_from",mfrom);
					i.putExtra("$match_to",mto);
					i.putExtra("$with_pic",withpicstr);
					i.putExtra("$online", onlinestr);
					i.putExtra("$miles", miles);
					i.putExtra("$zip", zip);
					/* location sent to the search */
					i.putExtra("$country", country);
					i.putExtra("$state", state);
					i.putExtra("$city", city);
					startActivity(i);
				}
			}
		});
    }
	
	/**
	 * One listener serves all five spinners and tells them apart by comparing parent with each
	 * field.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent == matchfromSelector) {
			mfrom= parent.getItemAtPosition(pos).toString();
			mtfrom = Integer.parseInt(mfrom);
			// The "to" list is rebuilt from 103 down to the chosen lower bound; for example,
			// choosing 30 leaves 74 entries, 103 to 30.
			matchto.clear();
			for(int i=103;i>=mtfrom;i--){
				String x=Integer.toString(i);
				matchto.add(x);
			}
		}
		if (parent == matchtoSelector) {
			mto= parent.getItemAtPosition(pos).toString();
		}
		if (parent == countrySelector) {
			 // The code is read at the same position as the displayed name.
			 country = countryid.getItem(pos).toString();
			 // The state and city selections are reset and their containers hidden before new data
			 // arrives, so no stale choices stay visible.
			 if(stateSelector != null)stateSelector.setSelection(0);
			 if(citySelector != null)citySelector.setSelection(0);
			 stateContainer.setVisibility(View.GONE);
			 cityContainer.setVisibility(View.GONE);
			 // The placeholder country skips the state request, and both containers stay hidden.
			 if(!country.equals("JB"))
			 {
					new Thread(new Runnable() {
						public void run() 
						{
							// The request runs on the worker thread, while parsing and adapter
							// updates happen in runOnUiThread because the adapters are bound to
							// views.
							final String resp	=	ConnectToNetwork.getData("getState/?id="+country, true);
							runOnUiThread(new Runnable() {
								public void run() {
							try
							{
								JSONArray jarr	=	new JSONObject(resp).getJSONArray("result");
								statename.clear();
								stateid.clear();
								// Position 0 holds the "SQQ" placeholder, so choosing it means no
								// state.
								statename.add("Select State");
								stateid.add("SQQ");
								for(int i=0; i<jarr.length(); i++)
								{
									JSONObject js	=	jarr.getJSONObject(i);
									String id	=	js.getString("Code");
									String name	=	js.getString("Name");
									statename.add(name);
									stateid.add(id);
								}
								statename.notifyDataSetChanged();
								stateContainer.setVisibility(View.VISIBLE);
								stateContainer.requestFocus();
							}catch (Exception e) {
								stateContainer.setVisibility(View.GONE);
								cityContainer.setVisibility(View.GONE);
								state = "";
								city = "";
							}
							
								}
							});
						}
					}).start();
			 }
		}
		// When the state changes, the city choice is reset and new cities are fetched for the
		// chosen state code.
		if (parent == stateSelector) {
			state = stateid.getItem(pos).toString();
			if(citySelector != null)citySelector.setSelection(0);
			cityContainer.setVisibility(View.GONE);
			// The placeholder state skips the city request.
			if(!state.equals("SQQ"))
			{
				new Thread(new Runnable() {
					public void run() 
					{
						final String resp	=	ConnectToNetwork.getData("getCity/?id="+state, true);
						runOnUiThread(new Runnable() {
							public void run() {
						try
						{

							JSONArray jarr	=	new JSONObject(resp).getJSONArray("result");
							cityname.clear();
							cityid.clear();
							// The "SQC" placeholder is added only when cities exist; an empty
							// result leaves both lists empty but still shows the container.
							if(jarr.length()>0)
							{
								cityname.add("Select City");
								cityid.add("SQC");
							}
							for(int i=0; i<jarr.length(); i++)
							{
								JSONObject js	=	jarr.getJSONObject(i);
								String id	=	js.getString("Code");
								String name	=	js.getString("Name");
								cityname.add(name);
								cityid.add(id);
							}
							cityname.notifyDataSetChanged();
							cityContainer.setVisibility(View.VISIBLE);
							cityContainer.requestFocus();
						}catch (Exception e) {
							cityContainer.setVisibility(View.GONE);
							city = "";
						}
							}
						});
					}
				}).start();
			}
		}
		if (parent == citySelector) {
			// The city code at the chosen position is stored for the search.
			city = cityid.getItem(pos).toString();
		}
	}

	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result;
		// The back key finishes this screen directly, and all other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
			result	=	true;
		}
		else
			result	=	super.onKeyDown(keyCode, event);
		return result;
	}
    /**
     * Sets the title and message and adds an OK button that dismisses the dialog; a null builder
     * shows nothing.
     */
    void invokeAlertDialog(String Title, String Message, AlertDialog.Builder instance){
		if(instance!=null){
			instance.setTitle(Title);
			instance.setMessage(Message);
			instance.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	        });
			instance.show();
		}
	}
    
    @Override
	protected void onNewIntent(Intent intent) 
	{
		// The new Intent is not passed to setIntent, so getIntent still returns the one that
		// started this activity.
		super.onNewIntent(intent);
	}
    @Override
	protected void onResume()
    {
    	super.onResume();
    	// The looking-for sum is cleared on each return to the screen, and the search click
    	// recomputes it from the checkboxes anyway.
    	imlooking=0;
    }

}
