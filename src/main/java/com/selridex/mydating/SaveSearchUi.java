/*
 * Names and saves a search whose criteria arrive as intent extras. The user types a name of up to
 * 25 characters, and onSaved sends the name and criteria to the SaveSearch endpoint on a worker
 * thread, then reports the outcome with toasts on the UI thread. A non-empty Criterion in the
 * reply means the search was saved and the activity closes. A duplicate-name message leaves it
 * open for renaming, and other failures go to CheckJSON.investigateCause.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.belnevio.mydating.R;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SaveSearchUi extends Activity {

    EditText txt;

    /**
     * Holds the typed name, replaced by its URL-encoded form before sending.
     */
    String savesearchnamevalue;
    String miles;
    String matchfrom;
    String matchto;
    String zip;

    String country;
    String city;
    String state;
    int imgender;
    int imlooking;
    String onlinestatus;
    String withpicstatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.savesearch );
        getWindow().setLayout( LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT );

        // Criteria are read once here; getInt yields 0 for a missing key and getString yields
        // null, and these values are sent as they are.
        imgender = getIntent().getExtras().getInt("imgender");
        imlooking = getIntent().getExtras().getInt("imlooking");
        onlinestatus = getIntent().getExtras().getString("onlinestatus");
        withpicstatus = getIntent().getExtras().getString("withpicstatus");
        matchfrom = getIntent().getExtras().getString("matchfrom");
        matchto = getIntent().getExtras().getString("matchto");
        miles = getIntent().getExtras().getString("miles");
        zip = getIntent().getExtras().getString("zip");
        country = getIntent().getExtras().getString("country");
        state = getIntent().getExtras().getString("state");
        city = getIntent().getExtras().getString("city");
        txt = (EditText) findViewById( R.id.save_field );

        // The length filter stops input beyond 25 characters, so the name never exceeds that
        // length before encoding.
        txt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(25)});
        txt.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

    }


    public void onSaved(View V){
        if(txt!=null)
        {
            savesearchnamevalue = txt.getText().toString();
            // Whitespace-only names are rejected, e.g. "   " trims to length 0, shows a toast and
            // sends no request.
            if( (savesearchnamevalue != null) && savesearchnamevalue.trim().length() < 1 ){
                CharSequence error="Please enter a valid name";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(SaveSearchUi.this, error, duration);
                toast.show();
            }
            else
            {

                // Only the name is encoded; the criteria strings go into the query exactly as
                // received.
                savesearchnamevalue = URLEncoder.encode(savesearchnamevalue);
                final ProgressDialog alert =ProgressDialog.show(SaveSearchUi.this, null, "Saving your search results.");

                (new Thread(new Runnable() {


                    public void run() {



                        final String resp = ConnectToNetwork.getData("SaveSearch/?id="
                                + MainActivity.MY_PROFILE_ID
                                + "&name="+savesearchnamevalue
                                + "&sex="+imgender
                                + "&matchSex="+imlooking
                                + "&ageRangeFrom="+matchfrom
                                + "&ageRangeTo="+matchto
                                + "&milesFrom="+miles
                                + "&zip="+zip
                                + "&onlineOnly="+onlinestatus
                                + "&withPhotoOnly="+withpicstatus
                                + "&skey=" + MainActivity.SESSION_KEY+"&country_id="+country+"&state_id="+state+"&city_id="+city, true);

                        SaveSearchUi.this.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Dismissing first means the progress dialog closes even when
                                    // parsing fails below.
                                    if (alert.isShowing())
                                        alert.dismiss();
                                    org.json.JSONObject js = new JSONObject(resp);

                                    try {
                                        // A reply without Criterion throws into the inner catch,
                                        // which then inspects Message.
                                        String var = js.getString("Criterion") ;
                                        // Any non-empty Criterion counts as saved; an empty one
                                        // shows the failure toast, and both paths finish the
                                        // activity.
                                        if(var.length()>0){
                                            Toast.makeText(SaveSearchUi.this,
                                                    "Search results saved", Toast.LENGTH_LONG)
                                                    .show();
                                            finish();
                                        }
                                        else
                                        {
                                            Toast.makeText(SaveSearchUi.this,
                                                    "Sorry couldn't save the result. Try later.",
                                                    Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                            } catch (Exception rrr) {
                                    // Exact, case-sensitive match; on a duplicate the activity
                                    // stays open so the user can change the name. A reply missing
                                    // Message throws to the outer catch.
                                    if (js.getString("Message").equals(
                                            "Name already exist")) {
                                        Toast.makeText(
                                                SaveSearchUi.this,
                                                "You already have a search saved with the same name Please change the save search name",
                                                Toast.LENGTH_LONG).show();

                                    }

                                    else {
                                        CheckJSON.investigateCause(resp,
                                                SaveSearchUi.this);
                                    }
                            }

                                } catch (Exception err) {
                                    // Also covers replies that are not JSON at all.
                                    CheckJSON.investigateCause(resp,
                                            SaveSearchUi.this);
                                }
                            }
                        });
                    }
                } )).start();
            }




        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the wrap-content window size after a configuration change.
        getWindow().setLayout( LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT );
        super.onConfigurationChanged( newConfig );
    }




    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity without setting any result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

}
