/*
 * Shows new members in a ListView, 20 at a time, from a server endpoint that takes the profile id,
 * session key and a start offset. onCreate sends the first request, and onScroll sends later ones
 * through downloadmore once the user scrolls to the end. The field limit holds the next start
 * offset and total holds the server's row count. Each NewMembersDownloader adds a footer, parses
 * the JSON into maps with "$" keys and removes the footer again. is_Loading is set in downloadmore
 * and cleared after each parsed or failed page, so onScroll cannot start a second request while
 * one is pending.
 */
package com.selridex.mydating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnevio.mydating.R;
import com.selridex.mydating.adapters.MemberResultsAdapter;
import com.selridex.mydating.checks.CheckJSON;
import com.selridex.mydating.util.ConnectToNetwork;
import com.selridex.mydating.util.GenderFinder;
import com.selridex.mydating.util.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the list of new members fetched from the server, loading more pages while scrolling.
 */

public class NewMembersActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Backing list shared with newmem_adapter; rows are only appended in onPostExecute and removed
     * in onDestroy.
     */
    private ArrayList<HashMap<String, String>> newmem_list = null;
    boolean firstRun = true;
    boolean is_Loading = false;
    /**
     * Start offset for the next request; it grows by 20 only after a page with rows is parsed, so
     * a failed page is asked for again from the same offset.
     */
    int limit = 0;
    /**
     * Server's "Total rows" from the latest response; it is zero until the first response, so
     * has_more stays false and onScroll cannot load before then.
     */
    int total;
    ListView newmemList = null;
    View footer;
    MemberResultsAdapter newmem_adapter;
    LayoutInflater inflat;
    String newmem_url;
    /**
     * Last state reported by onScrollStateChanged; onScroll loads only during a fling or touch
     * scroll, so onScroll calls made while the list is idle start no request.
     */
    int scrollstate;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newmembers);

        newmem_list = new ArrayList<HashMap<String, String>>();
        newmem_adapter = new MemberResultsAdapter(this, newmem_list);
        newmemList = (ListView) findViewById(R.id.list_new_members);
        inflat = getLayoutInflater();
        // limit is still 0 here, so the first request asks for rows 0 to 19.
        newmem_url = "New_MembersByLimit/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit + "&limit=20";

        new NewMembersDownloader().execute(newmem_url);

        newmemList.setOnScrollListener(this);
        newmemList.setOnItemClickListener(this);

    }

    int getSize() {
        return newmem_list.size();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // CLEAR_TOP with SINGLE_TOP reuses a home screen already in the task and removes the
            // activities above it, this one included.
            Intent hScreen = new Intent(NewMembersActivity.this, HomeScreenActivity.class);
            // Back always opens the home screen instead of finishing this activity.
            hScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(hScreen);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Invalidates the adapter before clearing the list it reads from.
        if(newmem_adapter != null)
            newmem_adapter.notifyDataSetInvalidated();
        if(newmem_list != null)
            newmem_list.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
        synchronized (newmem_list) {
            HashMap<String, String> selected_member = newmem_list.get(position);
            Intent getProfile = new Intent(NewMembersActivity.this, OtherMemberProfileActivity.class);
            getProfile.putExtra("$from", MainActivity._NEW);//From new member screen
            // The "$pid" value stored from "profile_id" is what tells the profile screen which
            // member to show.
            getProfile.putExtra("$memberid", selected_member.get("$pid").toString());
            startActivity(getProfile);
        }
    }

    private class NewMembersDownloader extends AsyncTask<String, Void, String> {

        ProgressDialog alert;
        JSONObject js;

        @Override
        protected void onPreExecute() {

            // The footer is inflated once; later requests re-add the same view, which the finally
            // block in onPostExecute removes again.
            if (firstRun) {
                footer = inflat.inflate(R.layout.loadmorelistfooter, null);
                newmemList.addFooterView(footer, null, false);
            } else {
                newmemList.addFooterView(footer, null, false);
            }

            // The progress dialog appears only while the list is empty. onPostExecute dismisses it
            // under the same test, before any rows are added, so the two checks agree.
            if (getSize() < 1) {
                alert = ProgressDialog.show(
                        NewMembersActivity.this, null,
                        "Loading members");
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs off the UI thread and returns the raw response text for onPostExecute to parse.
            return ConnectToNetwork.getData(params[0], true);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (getSize() < 1) {
                    alert.dismiss();
                }
                js = new JSONObject(result);
                // A missing key makes getInt throw, which sends control to the catch block.
                total = js.getInt("Total rows");
                if (total > 0) {
                    JSONArray jarr = js.getJSONArray("result");
                    for (int i = 0; i < jarr.length(); i++) {
                        js = jarr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // "$sex" takes the gender label from the raw value, while "$sexint" keeps
                        // the raw value with an empty string replaced by "0".
                        String sexx = StringUtility.stringNullFilter(js.getString("sex"));
                        map.put("$sex", GenderFinder.getGenderFrom(sexx));
                        if(sexx.length() < 1){
                            sexx = "0";
                        }
                        map.put("$sexint", sexx);
                        map.put("$lcity", StringUtility.stringNullFilter(js.getString("custom_location")));
                        map.put("$lcountry", StringUtility.stringNullFilter(js.getString("Country_str_name")));
                        map.put("$pid", StringUtility.stringNullFilter(js.getString("profile_id")));
                        map.put("$username", StringUtility.stringNullFilter(js.getString("username")));
                        map.put("$dob", StringUtility.stringNullFilter(js.getString("DOB")));
                        map.put("$picurl", StringUtility.stringNullFilter(js.getString("Profile_Pic")));

                        newmem_list.add(map);
                    }
                    // The adapter is attached only on the first run; later pages only notify it.
                    if (firstRun) {
                        newmemList.setAdapter(newmem_adapter);
                    }
                    newmem_adapter.notifyDataSetChanged();
                    is_Loading = false;
                    // For example, after the first page limit goes from 0 to 20, so the next
                    // request asks for start=20&limit=20.
                    limit = limit + 20;
                } else {
                    // When Total rows is zero or less, only this dialog is shown, and limit and
                    // is_Loading stay as they were. The local builder hides the progress-dialog
                    // field of the same name.
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            NewMembersActivity.this);
                    alert.setTitle("Sorry");
                    alert.setMessage("No members available");
                    alert.setCancelable(false);
                    alert.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    alert.show();
                }

            } catch (Exception e) {
                // Any parse or key failure, including a null response, is handed over with the raw
                // response text; is_Loading is cleared, so the next scroll asks for the page
                // again.
                is_Loading = false;
                CheckJSON.investigateCause(result, NewMembersActivity.this);
            } finally {
                // Removes every copy of the footer, since each request adds it again in
                // onPreExecute; this runs after a full, empty or failed page alike.
                while (newmemList.getFooterViewsCount() > 0) {
                    newmemList.removeFooterView(footer);
                }
            }
        }

    }

    private void downloadmore() {
        // Clearing firstRun makes onPreExecute reuse the existing footer and keeps onPostExecute
        // from setting the adapter again; is_Loading blocks onScroll until this page finishes.
        firstRun = false;
        is_Loading = true;
        newmem_url = "New_MembersByLimit/?id=" + MainActivity.MY_PROFILE_ID + "&skey=" + MainActivity.SESSION_KEY + "&start=" + limit + "&limit=20";
        new NewMembersDownloader().execute(newmem_url);

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // True once the first visible row is past row 0.
        boolean reached = firstVisibleItem + 1 > 1;
        // For example, with firstVisibleItem 12, visibleItemCount 8 and totalItemCount 20,
        // 12+1+8=21 > 20, so it is true: the last visible row is the last item.
        boolean endOfList = firstVisibleItem + 1 + visibleItemCount > totalItemCount;
        boolean scrolling = ((scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_FLING) || (scrollstate == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        boolean not_loading = !is_Loading;
        // For example, with limit 40 and total 45 it is true; after the next page limit becomes 60
        // and loading stops.
        boolean has_more = limit < total;

        // The non-short-circuit & evaluates all five flags, and a load starts only when every one
        // is true.
        if ((reached & endOfList & scrolling & not_loading & has_more) == true) {

            downloadmore();

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Saved so that onScroll can tell user scrolling from the idle state.
        scrollstate = scrollState;
    }

}
