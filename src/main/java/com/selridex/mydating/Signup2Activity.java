/*
 * Second sign-up screen: it collects gender, wanted match, age range, birth date, email (entered
 * twice), country, state and city, plus the age and terms checkboxes, then registers the account
 * with the server. The user name and password arrive in the launching intent's extras. onCreate
 * wires the views, fills the age spinners and loads countries from a raw XML resource on a worker
 * thread. onItemSelected keeps the shared fields mfrom, mto, _country, _state and _city in step
 * with the spinners and chains lookups: a country loads its states, and a state loads its cities.
 * The sign-up button checks all fields in a fixed order before running RegisterUser, which stores
 * the session on MainActivity's static fields and opens the home screen.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.util.ConnectToNetwork;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Signup2Activity extends Activity implements OnItemSelectedListener{

	/**
	 * Passed to showDialog by the three date labels and matched in onCreateDialog to build the
	 * date picker.
	 */
	private static final int DATE_DIALOG_ID = 7;
	TextView Year,Month,day,Termsofuse;
	EditText Mail,ConfirmMail;
	/**
	 * Starting date for the picker: today's month and day, but _MINAGE years back, so the dialog
	 * opens at the youngest allowed birth year.
	 */
	private int current_Month,current_Year,_current_Day;
	
	/**
	 * Chosen birth date; mMonth is 1-based (picker month + 1) because both validateAge and the
	 * birthdate request parameter expect that.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;

	public ImageButton SignUpButton;
	
	CheckBox iamOfAge,agree;
	RadioButton rb1,rb2,rb3,rb4;
	CheckBox c1,c2,c3,c4;
	Calendar calender;
	String _month,_uname,_pass;
	
	private Spinner matchfromSelector;
    private Spinner matchtoSelector;
    private Spinner countrySelector;
    private Spinner stateSelector;
    private Spinner citySelector;
    
    LinearLayout stateContainer;
    LinearLayout cityContainer;
    
    InputMethodManager imm;
    
    final String TAG="Signup2Activity";
    
    /**
     * Bounds of the allowed age; they drive both the match-age spinners (84 entries, 20 to 103)
     * and the birth-date check.
     */
    final int _MINAGE=20;
    final int _MAXAGE=103;
    
    /**
     * Set in onStop; PollingThread's loop reads it as its exit condition.
     */
    boolean stop_d;
    
    PollingThread pollThread;
    
    /**
     * Becomes true once any date is picked. It is checked at submit together with validated_age,
     * which is reset to 0 when the picked age is out of range.
     */
    boolean Yset=false;
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup2);
        
        // Expects the intent to carry extras with these two keys; they are sent unchanged as
        // username and password in RegisterUser.
        _uname = getIntent().getExtras().getString("$user_name");
		_pass = getIntent().getExtras().getString("$password");
        alerter = new AlertDialog.Builder(this);
        calender=new GregorianCalendar();
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        current_Year = calender.get(Calendar.YEAR)-_MINAGE;
        current_Month = calender.get(Calendar.MONTH);
        _current_Day = calender.get(Calendar.DAY_OF_MONTH);
		
        // Moves the calendar back by _MINAGE years, e.g. keeping today's month and day in the year
        // 20 years earlier.
        calender.set(current_Year, current_Month,_current_Day);
		
    	Year = (TextView) findViewById(R.id.spinner_dob_year);
    	Month = (TextView) findViewById(R.id.spinner_dob_month);
    	day = (TextView) findViewById(R.id.spinner_dob_day);
		
    	SignUpButton = (ImageButton) findViewById(R.id.big_signup);
    	Mail=(EditText)findViewById(R.id.myprofile_et_email);
    	ConfirmMail=(EditText)findViewById(R.id.myprofile_et_confirmmail);
    	Mail.clearFocus();
    	ConfirmMail.clearFocus();
    	
    	// On Enter, an empty or badly formed address shows an alert and consumes the key. A valid
    	// one is also consumed, so Enter never reaches the field's default handling.
    	Mail.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					if(Mail.getEditableText().toString().trim().equals("")){
						invokeAlertDialog(null, "Cannot leave email field empty", alerter);
						return true;
					}
					if(!checkEmail(Mail.getText().toString().trim())){
						invokeAlertDialog(null, "Please check the email you have entered", alerter);
						return true;
					}
					consumed=true;
				}
				return consumed;
			}
		});
    	
    	// Unlike the first field, an invalid address here still falls through to hide the
    	// keyboard, and the key is consumed.
    	ConfirmMail.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					if(ConfirmMail.getEditableText().toString().trim().equals("")){
						invokeAlertDialog(null, "Cannot leave email field empty", alerter);
						return true;
					}
					if(!checkEmail(ConfirmMail.getText().toString().trim())){
						invokeAlertDialog(null, "Please check the email you have entered", alerter);
					}
					// Hides the soft keyboard once the confirmation is done; any failure is only
					// printed.
					try {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					consumed=true;
				}
				return consumed;
			}
		});
    	
        rb1=(RadioButton)findViewById(R.id.Button_Iam_Man);
        rb2=(RadioButton)findViewById(R.id.Button_Iam_Women);
        rb3=(RadioButton)findViewById(R.id.Button_Iam_Men_Women);
        rb4=(RadioButton)findViewById(R.id.Button_man_women_a);
        // The four gender buttons act as one group: clicking one unchecks the other three, because
        // they are wired by hand rather than through a RadioGroup.
        rb1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb2.setChecked(false);
				rb3.setChecked(false);
				rb4.setChecked(false);
			}
		});
        rb2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb1.setChecked(false);
				rb3.setChecked(false);
				rb4.setChecked(false);
			}
		});
        rb3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb1.setChecked(false);
				rb2.setChecked(false);
				rb4.setChecked(false);
			}
		});
        rb4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rb1.setChecked(false);
				rb2.setChecked(false);
				rb3.setChecked(false);
			}
		});
    	// Unlike the gender buttons, these checkboxes are independent; the submit handler adds a
    	// distinct value for each checked box.
    	c1=(CheckBox)findViewById(R.id.LookingforButton_Iam_Man1);
    	c2=(CheckBox)findViewById(R.id.LokkingforButton_Iam_Women1);
    	c3=(CheckBox)findViewById(R.id.LookingforButton_Iam_Men_Women1);
    	c4=(CheckBox)findViewById(R.id.LookingforButton_man_women_a1);
    	iamOfAge=(CheckBox)findViewById(R.id.CheckBox_Age);
    	agree=(CheckBox)findViewById(R.id.CheckBox_Terms);
    	matchfromSelector=(Spinner)findViewById(R.id.spinner_mach_from);        
        matchtoSelector=(Spinner)findViewById(R.id.spinner_mach_to);
        countrySelector=(Spinner)findViewById(R.id.spinner_country);
        stateSelector=(Spinner)findViewById(R.id.spinner_state);
        citySelector=(Spinner)findViewById(R.id.spinner_city);
        stateContainer=(LinearLayout)findViewById(R.id.spinner_state_container);
        cityContainer=(LinearLayout)findViewById(R.id.spinner_city_container);
        Termsofuse=(TextView)findViewById(R.id.terms);
        
        
        
        // Names and ids live in parallel adapters: the spinner shows the name adapter, and the
        // same position in the id adapter gives the code sent to the server. Each pair starts with
        // one placeholder row.
        countryname=new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		countryname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryname.add("Select");
		
		countryid=new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		countryid.add("0");
		
		statename=new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		statename.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statename.add("Select");
		
		stateid=new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		stateid.add("0");
		// The state and city spinners show only their placeholder until a country or state
		// selection reloads them.
		stateSelector.setAdapter(statename);
		
		cityname=new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		cityname.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cityname.add("Select");
		
		cityid=new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		cityid.add("0");
		citySelector.setAdapter(cityname);
		
		// From-age list in ascending order, 20..103; the to-age list below is descending so its
		// first entry is the widest upper bound.
		matchfrom = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
        matchfrom.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String x="";
        for(int i=_MINAGE;i<=_MAXAGE;i++){
        	x=Integer.toString(i);
        	matchfrom.add(x);
        }
        matchfromSelector.setAdapter(matchfrom);
        
        matchto = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
        matchto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        for(int i=_MAXAGE;i>=_MINAGE;i--){
        	x=Integer.toString(i);
        	matchto.add(x);
        }
        matchtoSelector.setAdapter(matchto);
        
        // Both age spinners share this activity's onItemSelected, which tells them apart by
        // comparing the parent view.
        matchfromSelector.setOnItemSelectedListener(this);
        matchtoSelector.setOnItemSelectedListener(this);
        
        
        Year.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
        Month.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
        day.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
        
        
        // Reads the country list off the UI thread. Any parse or I/O error is swallowed, leaving
        // the country spinner without an adapter or listener.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					InputStream is = getResources().openRawResource(R.raw.country);
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					Document doc = dbf.newDocumentBuilder().parse(is, null);
					NodeList nodeList = doc.getElementsByTagName("selridex_location_country");
					
					// Drops the "Select"/"0" placeholder pair, so both adapters hold only XML
					// entries. Each Country_str_name and Country_str_code child is appended in
					// document order, keeping name and id positions aligned.
					countryname.clear();
					countryid.clear();
					for(int j=0;j<nodeList.getLength();j++){
						Node nodee = nodeList.item(j);
						for (int i = 0; i <nodee.getChildNodes().getLength(); i++) {
							Node node = nodee.getChildNodes().item(i);
							if(node.getNodeName().equalsIgnoreCase("Country_str_name")){
								countryname.add(node.getTextContent());
							}
							else if(node.getNodeName().equalsIgnoreCase("Country_str_code")){
								countryid.add(node.getTextContent());
							}
						}
					}
					
					// The adapter and the location listeners are attached on the UI thread only
					// after loading, so no country selection is handled before the list is filled.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							countrySelector.setAdapter(countryname);
							countrySelector.setOnItemSelectedListener(Signup2Activity.this);
							stateSelector.setOnItemSelectedListener(Signup2Activity.this);
							citySelector.setOnItemSelectedListener(Signup2Activity.this);
						}
					});
					
					is.close();
				} catch (Exception e) {
				}
			}
		}).start();
        
        
        // Runs the submit checks in order and shows the first failure. The button is made
        // unclickable at once to block repeated taps, and every failure branch makes it clickable
        // again.
        SignUpButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
			public void onClick(View arg0) {
			SignUpButton.setClickable(false);
			Mail.clearFocus();
			ConfirmMail.clearFocus();
				// Only one gender can be set, so imgender is 2, 1, 4 or 8. With no button checked
				// it stays 0, which is rejected below.
				imgender=0;
				if(rb1.isChecked())imgender=2;
				else if(rb2.isChecked())imgender=1;
				else if(rb3.isChecked())imgender=4;
				else if(rb4.isChecked())imgender=8;
				// Looking-for values are summed, so several boxes combine: e.g. c1 and c3 checked
				// give 2 + 4 = 6.
				imlooking=0;
				if(c1.isChecked())imlooking+=2;
				if(c2.isChecked())imlooking+=1;
				if(c3.isChecked())imlooking+=4;
				if(c4.isChecked())imlooking+=8;
				if(imgender==0){
					invokeAlertDialog(null, "Please select your gender", alerter);
					SignUpButton.setClickable(true);
				}
				else if(imlooking==0){
					invokeAlertDialog(null, "Please select the match you looking for", alerter);
					SignUpButton.setClickable(true);
				}
				else{
					// Emptiness is tested on trimmed text, but the match and format checks use the
					// raw text, so a trailing space in only one field counts as a mismatch.
					email=Mail.getText().toString();
					String confEmail=ConfirmMail.getText().toString();
					
					if(email.trim().length() <  1){
						invokeAlertDialog(null,"Please enter your email address", alerter);
						SignUpButton.setClickable(true);
					}
					else if(confEmail.trim().length() <  1){
						invokeAlertDialog(null,"Please confirm your email address", alerter);
						SignUpButton.setClickable(true);
					}
					else if(!email.equals(confEmail)){
						invokeAlertDialog(null, "Email address mismatch", alerter);
						SignUpButton.setClickable(true);
					}
					else if(!checkEmail(email)){
						invokeAlertDialog(null, "Invalid Email Addresses", alerter);
						SignUpButton.setClickable(true);
					}
					else if(validated_age ==0){
						invokeAlertDialog(null, "Select Date of Birth", alerter);
						SignUpButton.setClickable(true);
					}
					else if(Yset==false){
						invokeAlertDialog(null, "Select Date of Birth", alerter);
						SignUpButton.setClickable(true);
					}
					else if(_country.equals("JB")){
						invokeAlertDialog(null, "Please select your country", alerter);
						SignUpButton.setClickable(true);
					}
					else if(_state=="SQQ"){
						invokeAlertDialog(null, "Please select your state", alerter);
						SignUpButton.setClickable(true);
					}
					else if(_city=="SQC"){
						invokeAlertDialog(null, "Please select your city", alerter);
						SignUpButton.setClickable(true);
					}
					else if(!iamOfAge.isChecked()){
						invokeAlertDialog(null, "You have to be minimum 20 years of age to Sign Up", alerter);
						SignUpButton.setClickable(true);
					}
					else if(!agree.isChecked()){
						invokeAlertDialog(null, "You need to agree the Terms of Use",alerter);
						SignUpButton.setClickable(true);
					}
					else{
						// All checks passed; the button stays unclickable until RegisterUser's
						// onPostExecute re-enables it.
						new RegisterUser().execute("");
					}
				}
		}
	});
        
        // Fetches the terms on a worker thread behind a progress dialog, then shows them. Accept
        // ticks the agree box and Decline clears it, so reading the terms can set the last submit
        // condition.
        Termsofuse.setOnClickListener(new OnClickListener() {
        	
        	AlertDialog.Builder termsalert;
			String resp="";
			@Override
			public void onClick(View v) {
				final ProgressDialog loader=ProgressDialog.show(Signup2Activity.this, null, "Loading terms and conditions...");
				termsalert=new AlertDialog.Builder(Signup2Activity.this);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						resp=ConnectToNetwork.getData("Terms/", true);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								loader.dismiss();
								termsalert.setTitle("TERMS AND CONDITIONS");
								try {
									// An empty reply, non-JSON text or a missing "Terms" key all
									// fall back to the same placeholder message.
									if(resp.length()<1){
										termsalert.setMessage("Your terms and conditions");
									}
									else{
										JSONObject js=new JSONObject(resp);
										termsalert.setMessage(js.getString("Terms"));
									}
									
								} catch (Exception e) {
									termsalert.setMessage("Your terms and conditions");
								}
								
								termsalert.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										agree.setChecked(true);
									}
								});
								
								termsalert.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {	
										dialog.dismiss();
										agree.setChecked(false);
									}
								});
								termsalert.show();
							}
						});
					}
				}).start();
			}
		});
        
      // Started once per onCreate; it runs until onStop sets stop_d.
      pollThread=new PollingThread();
      pollThread.start();
        
}
    /**
     * Stores the picked date, shows it only if validateAge returns an age within 20..103, and
     * otherwise zeroes validated_age and puts the placeholder labels back.
     */
    private final DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {	
                	mYear = year;
                    mMonth = monthOfYear + 1;
                    // Month name for display, from the default locale's month names, indexed by
                    // the 0-based picker month.
                    _month=new DateFormatSymbols().getMonths()[monthOfYear];
                    mDay = dayOfMonth;
                    Yset=true;
                    
                    validated_age=validateAge(mYear, mMonth, mDay);
                    if(validated_age>=_MINAGE && validated_age<=_MAXAGE){
                    	 updateDisplay();
                         Mail.clearFocus();
                         ConfirmMail.clearFocus();
                    }
                    else{
                    	validated_age=0;
                    	invokeAlertDialog(null, "Your age should be above "+_MINAGE+ " and below "+_MAXAGE, alerter);
                    	updateDisplay_2(1);
                    }
                }
};

	String email;
	String _country="";
	String _state="";
	String state_name="";
	String _city="";
	String city_name="";
	String _ip="";
	/**
	 * Encoded gender and looking-for values built by the submit handler and sent as sex and
	 * match_sex.
	 */
	int imgender = 0;
	int imlooking = 0;
	/**
	 * Age range defaults to the full 20..103 span until a spinner selection changes it.
	 */
	int mfrom= _MINAGE;
	int mto = _MAXAGE;
	int validated_age=0;
	
	ArrayAdapter<CharSequence> matchfrom = null;
    ArrayAdapter<CharSequence> matchto = null;
    ArrayAdapter<CharSequence> countryid=null;
    ArrayAdapter<CharSequence> countryname=null;
    ArrayAdapter<CharSequence> stateid=null;
    ArrayAdapter<CharSequence> cityid=null;
    ArrayAdapter<CharSequence> statename=null;
    ArrayAdapter<CharSequence> cityname=null;
    
    /**
     * One shared builder reused by invokeAlertDialog; each call overwrites its title, message and
     * button before showing.
     */
    AlertDialog.Builder alerter;
    /**
     * Runs on RegisterUser's background thread. It stores the URL-encoded reply from an external
     * IP service as join_ip; on any exception _ip keeps its previous value, "" at first.
     */
    public void getipaddress(){
    	try{
    			String resp=ConnectToNetwork.getData("http://api.externalip.net/ip/", false);
    			this._ip=URLEncoder.encode(resp);
		}catch(Exception e){}
    }
    
	/**
	 * Does nothing when the builder is null. Each call creates and shows a new dialog with a
	 * single dismissing OK button.
	 */
	void invokeAlertDialog(String Title,String Message,AlertDialog.Builder _instance){
		if(_instance!=null){
			_instance.setTitle(Title);
			_instance.setMessage(Message);
			_instance.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			_instance.show();
		}
	}
    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * matches() requires the whole string to fit the platform email pattern, so surrounding spaces
	 * make it fail.
	 */
	private boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	/**
	 * Back goes to SignUp1Activity with CLEAR_TOP and SINGLE_TOP instead of the default finish; if
	 * that activity is already in the task, it is reused and the activities above it are closed.
	 * The key is consumed.
	 */
	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event)  {
 	    boolean consumed=false;
 	    if (keyCode == KeyEvent.KEYCODE_BACK) {
 	    	startActivity(new Intent(this,SignUp1Activity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
 	    			| Intent.FLAG_ACTIVITY_CLEAR_TOP));
 	    	consumed=true;
 	    }
 	    else{
 	    	consumed =  super.onKeyDown(keyCode, event);
	    }
 	    return consumed;
 	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	// updates the date in the TextViews
	private void updateDisplay() {

		Year.setText(new StringBuilder().append(" ").append(mYear));
		Month.setText(new StringBuilder().append(" ").append(_month));
		day.setText(new StringBuilder().append(" ").append(mDay));
	}
	/**
	 * Resets the labels to their YEAR/MONTH/DATE placeholders; the argument is not read.
	 */
	private void updateDisplay_2(int a) {
		Year.setText(new StringBuilder().append(" ").append("YEAR"));
		Month.setText(new StringBuilder().append(" ").append("MONTH"));
		day.setText(new StringBuilder().append(" ").append("DATE"));
	}
	/**
	 * Builds the picker the first time showDialog is called with DATE_DIALOG_ID; any other id
	 * yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this,
					 mDateSetListener,
					current_Year, current_Month,
					_current_Day);
		}
		return null;
	}
	
	/**
	 * Sends the registration request off the UI thread and, on success, stores the session and
	 * opens the home screen.
	 */
	class RegisterUser extends AsyncTask<String, Void, String>{
		ProgressDialog pDial;
		@Override
		protected void onPreExecute() {
			pDial=ProgressDialog.show(Signup2Activity.this, null, "Registering account...");
		}
		@Override
		protected String doInBackground(String... params) {
			getipaddress();
			// Each text value is URL-encoded and wrapped in %22, the percent-encoding of a double
			// quote, while sex and match_sex go bare. The birth date is not zero-padded: mMonth 3
			// and mDay 7 give "-3-7".
			return ConnectToNetwork.getData(
					"Join/index.php?"+
					"email=%22"+URLEncoder.encode(email)+"%22&"+
					"username=%22"+URLEncoder.encode(_uname)+"%22&"+
					"password=%22"+URLEncoder.encode(_pass)+"%22&"+
					"sex="+imgender+"&"+
					"match_sex="+imlooking+"&"+
					"birthdate=%22"+mYear+"-"+mMonth+"-"+mDay+"%22&"+
					"match_agerange=%22"+mfrom+"-"+mto+"%22&"+
					"country_id=%22"+URLEncoder.encode(_country)+"%22&"+
					"join_ip=%22"+_ip+"%22&"+
					"state_id=%22"+URLEncoder.encode(_state)+"%22&"+
					"city_id=%22"+URLEncoder.encode(_city)+"%22",true);
		}
		@Override
		protected void onPostExecute(String result) {
			JSONObject js1=null;
			SignUpButton.setClickable(true);
			try {
				pDial.dismiss();
				js1=new JSONObject(result);
				String tempId=js1.getString("Profile_Id");
		    	String tempSkey=js1.getString("skey");
		    	String tempProPic=js1.getString("Profile_Pic");
		    	int tempsex=js1.getInt("sex");
		    	// Success needs a Profile_Id other than the literal "NULL" and non-empty, plus a
		    	// non-empty skey. A missing key or an unparsable reply throws and goes to the
		    	// catch branch instead.
		    	boolean result1=!tempId.equals("NULL");
		    	boolean result2=tempId.length()>0;
		    	boolean result3=tempSkey.length()>0;
		    	if(result1&result2&result3){
		    		// These static fields carry the new session to the rest of the app.
		    		MainActivity.MY_PROFILE_ID=tempId;
		    		MainActivity.SESSION_KEY=tempSkey;
		    		MainActivity.MY_PROFILE_IMAGE_URL=tempProPic;
		    		MainActivity.MY_GENDER=tempsex;
		    		Intent ri=new Intent(Signup2Activity.this,HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
		      	    			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(ri);
		    	}
		    	else{
		    		Toast.makeText(Signup2Activity.this, "Server error occured. Signup process is not yet completed", Toast.LENGTH_LONG).show();
		    	}
			} catch (Exception e) {
				SignUpButton.setClickable(true);
				try {
					AlertDialog.Builder alerter=new AlertDialog.Builder(Signup2Activity.this);
					// Reads the reply again for an "Email id exists" message. If the first parse
					// failed, js1 is still null, the call throws, and the outer fallback shows the
					// generic connection error.
					if(js1.getString("Profile_id").equals("NULL")&
							js1.getString("Message").equalsIgnoreCase("Email id exists")){
							alerter.setMessage("Provided email id is already in use. Choose another.");
							alerter.setTitle(null);
							alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Mail.requestFocus();
									SignUpButton.setClickable(true);
								}
							});
							alerter.show();
						}
					else{
							// An empty Message gets the generic text; otherwise the server's
							// message is shown as is.
							if(js1.getString("Message").equals("")){
								alerter.setMessage("Cannot connect with server. Please try later.");
								alerter.setTitle("Oops");
								alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										SignUpButton.setClickable(true);
									}
								});
								alerter.show();
							}
							else{
								alerter.setMessage(js1.getString("Message"));
								alerter.setTitle("Oops");
								alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										SignUpButton.setClickable(true);
									}
								});
								alerter.show();
							}
						}
				}
				catch (Exception e1) {
					AlertDialog.Builder alerter=new AlertDialog.Builder(Signup2Activity.this);
					alerter.setMessage("Cannot connect with server. Please try later.");
					alerter.setTitle("Oops");
					alerter.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SignUpButton.setClickable(true);
						}
					});
					alerter.show();
				}
			}
		}
		
	}
	/**
	 * Handles all five spinners, told apart by comparing the parent view. Each Mail and
	 * ConfirmMail focus is cleared first so a pending keyboard edit does not stay active.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		try {
			Mail.clearFocus();
			ConfirmMail.clearFocus();
		} catch (Exception e2) {
		}
		if(parent==matchfromSelector){
    		 mfrom=Integer.parseInt((parent.getItemAtPosition(pos).toString()));
    		 // Rebuilds the to-age list from 103 down to the chosen lower bound, so the upper
    		 // bound cannot go below it: choosing 30 leaves 74 entries, 103..30. mto is not reset
    		 // here.
    		 matchto.clear();
    		 for(int i=_MAXAGE;i>=mfrom;i--){
    			 String x=Integer.toString(i);
    			 matchto.add(x);
    		 }
    	 }
    	 if(parent==matchtoSelector){
    		 mto=Integer.parseInt((parent.getItemAtPosition(pos).toString()));
    	 }
    	 // A new country resets state and city to their first rows and hides both containers until
    	 // the state lookup replies. _state becomes the placeholder id so submit stays blocked
    	 // meanwhile.
    	 if(parent==countrySelector){
    		 _country=countryid.getItem(pos).toString();
    		 if(stateSelector!=null){
    			 stateSelector.setSelection(0);
    		 }
    		 if(citySelector!=null){
    			 citySelector.setSelection(0);
    		 }
    		 stateContainer.setVisibility(View.GONE);
    		 cityContainer.setVisibility(View.GONE);
    		 
    		 _state="SQQ";
    		 // No state lookup is made for the country id "JB"; the submit check rejects that
    		 // value as no country chosen.
    		 if(!_country.equals("JB")){
    			 new Thread(new Runnable() {
						
						@Override
						public void run() {
								String resp=ConnectToNetwork.getData("getState/?id="+_country, true);
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											JSONObject js=new JSONObject(resp);
											JSONArray jarr=js.getJSONArray("result");
											String id,name;
											// The placeholder "Select State"/"SQQ" is put back at
											// position 0 so later rows keep their name/id
											// alignment. The state container is shown only when
											// the server returned states.
											statename.clear();
											stateid.clear();
											statename.add("Select State");
											stateid.add("SQQ");
											for(int i=0;i<jarr.length();i++){
												JSONObject js1=jarr.getJSONObject(i);	
												id=js1.getString("Code");
												name=js1.getString("Name");
												
												statename.add(name);
												stateid.add(id);
												
											}
											_city="SQC";
											statename.notifyDataSetChanged();
											if(jarr.length()>0){
												stateContainer.setVisibility(View.VISIBLE);
											}
											else stateContainer.setVisibility(View.GONE);
										} catch (Exception e) {
											stateContainer.setVisibility(View.GONE);
											cityContainer.setVisibility(View.GONE);
											// On a network failure or timeout, _state stays at the
											// placeholder and submit remains blocked. Any other
											// failure clears _state and _city so submit does not
											// wait for a state.
											if(resp.equals("no network")|resp.equals("timeout")){
												Toast.makeText(Signup2Activity.this, "Cannot connect with server", Toast.LENGTH_SHORT).show();
												
											}
											else{
												_state="";
												_city="";
											}
										}
									}
								});
						}
					}).start();
    		 }
    	 }
    	 // A new state resets the city to its first row and hides the city container. _city is set
    	 // to the placeholder until a city is picked, and no city lookup is made for the
    	 // placeholder state.
    	 if(parent==stateSelector){
    		 _state=stateid.getItem(pos).toString();
    		 if(citySelector!=null){
    			 citySelector.setSelection(0);
    		 }
    		 cityContainer.setVisibility(View.GONE);
			 _city="SQC";
    		 if(!_state.equals("SQQ")){
    			 new Thread(new Runnable() {
						
						@Override
						public void run() {
								String resp=ConnectToNetwork.getData("getCity/?id="+_state, true);
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											JSONObject js=new JSONObject(resp);
											JSONArray jarr=js.getJSONArray("result");
											String id,name;
											cityname.clear();
											cityid.clear();
											// The "Select City"/"SQC" placeholder is added only
											// when cities exist. An empty result leaves both city
											// adapters empty and the container hidden.
											if(jarr.length()>0){
												cityname.add("Select City");
												cityid.add("SQC");
											}
											for(int i=0;i<jarr.length();i++){
												JSONObject js1=jarr.getJSONObject(i);	
												id=js1.getString("Code");
												name=js1.getString("Name");
												cityname.add(name);
												cityid.add(id);
											}
											cityname.notifyDataSetChanged();
											if(jarr.length()>0){
												cityContainer.setVisibility(View.VISIBLE);
											}
											else cityContainer.setVisibility(View.GONE);
											
										} catch (Exception e) {
											cityContainer.setVisibility(View.GONE);
											if(resp.equals("no network")|resp.equals("timeout")){
												 Toast.makeText(Signup2Activity.this, "Cannot connect with server", Toast.LENGTH_SHORT).show();
												
											}
											else{
												// A failure other than a network failure or timeout
												// clears _city so the city check at submit passes.
												_city="";
											}
										}
									}
								});
						}
					}).start();
    		 }
    	 }
    	 if(parent==citySelector){
    		_city=cityid.getItem(pos).toString();
    	 }
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		return;
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The polling loop sees this within about one sleep step and ends; nothing here sets the
		// flag back to false.
		stop_d=true;
	}
    
    
    // Sleeps in one-second steps until the activity is stopped.
    class PollingThread extends Thread{
		
		@Override
		public void run() {
			do{
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}while(!stop_d);
		}
	}
    
    
    
    /**
     * Returns the age in whole years, or 0 when the difference in calendar years is outside
     * 20..103. For example, a birth year 25 years back with a birthday later this year gives
     * diff_year 25 and diff_month > 0, so 24. With a difference of exactly 20 and a birthday still
     * ahead, the result is 19, which onDateSet rejects.
     */
    private int validateAge(int year,int month,int day){
    	int validate_age=0;
    	// GregorianCalendar months are 0-based, hence month-1 on the 1-based value passed in.
    	Calendar birthdate = new GregorianCalendar(year, month-1, day);
    	Calendar currentdate = new GregorianCalendar();
    	
    	int diff_year = currentdate.get(Calendar.YEAR) -birthdate.get(Calendar.YEAR);
    	if(diff_year>=_MINAGE && diff_year<=_MAXAGE){
    		// Positive differences mean the birthday's month or day lies later in the year than
    		// today.
    		int diff_month = birthdate.get(Calendar.MONTH) - currentdate.get(Calendar.MONTH);
    		int diff_day = birthdate.get(Calendar.DAY_OF_MONTH) - currentdate.get(Calendar.DAY_OF_MONTH);
    		
    		if (diff_year>=_MINAGE && diff_year<=_MAXAGE) {
    			// birthday not yet reached this year
    			if ((diff_month > 0) || (diff_month == 0 && diff_day > 0)) {
    				validate_age=diff_year-1;
    			}
    			else {
    				validate_age=diff_year;
    			}
		    }
		    else if(diff_year>=_MAXAGE && !(diff_month < 0 || (diff_month == 0 && diff_day < 0))){
		    	validate_age=diff_year;
		    }
    	}
    	else{
    		validate_age=0;
    	}
    	return validate_age;
    }

	
}
