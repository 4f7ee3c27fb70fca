/*
 * Shows a filtered list of events fetched as a JSON array over HTTP, and falls back to the last
 * cached response when there is no network. Two preference values, a minimum index and a sport id,
 * shape both the request URL and the local filter in ProcessEvents. EventsApiAsync runs the fetch,
 * caches a successful body and hands it to ProcessEvents. ProcessEvents builds the list adapter
 * and then, when an account is linked, starts a second task whose JSON is saved as
 * per-notification performance data. A resume refetches only when the last list held an in-play
 * event, and tapping a row opens a detail screen with that event's JSON text.
 */
package com.belsavex;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsResultActivity extends ListActivity {

    /**
     * Intent extra key under which a tapped row's event JSON text is sent to the detail screen.
     */
    public final static String POUNCE_MESSAGE = "com.example.belsavex.POUNCEMESSAGE";
    /**
     * Minimum index an event needs in order to be listed; it comes from the N_PBI preference
     * (default 30) and is also sent as a path segment of the request.
     */
    private int pbiFilter;
    /**
     * Sport id to keep, read from N_Sport; 0 keeps every sport.
     */
    private int sportFilter;
    /**
     * Set in onCreate so that the onResume directly following creation skips a second fetch.
     */
    private boolean firstLoad = false;
    /**
     * Recomputed on each ProcessEvents call; it decides whether later resumes refetch.
     */
    private boolean haveInPlayEvent = false;
    /**
     * Latest fetch task, kept so onDestroy can cancel it and close its dialog; GetEvents replaces
     * it on every call.
     */
    private EventsApiAsync apiTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Activity layout
        setContentView(R.layout.activity_events_result);

        try {
            // The platform action bar title is looked up by resource name. If any step fails, such
            // as the id not resolving or the font asset being absent, the exception is ignored and
            // the default title style stays.
            int titleId = getResources().getIdentifier("action_bar_title", "id",
                    "android");

            TextView actionBarTitle = (TextView) findViewById(titleId);
            Typeface face = Typeface.createFromAsset(getAssets(),
                    "fonts/OpenSans-CondLight.ttf");
            actionBarTitle.setTypeface(face);
            actionBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        } catch (Exception e) {
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String N_PBI = sharedPref.getString("N_PBI", "30");
        String N_Sport = sharedPref.getString("N_Sport", "0");

        // Both preferences are stored as strings and must hold decimal integers, otherwise
        // parseInt throws here.
        this.pbiFilter = Integer.parseInt(N_PBI);
        this.sportFilter = Integer.parseInt(N_Sport);

        this.firstLoad = true;

        if (!CommonUtilities.hasNetworkConnection(this)) {
            // When offline, the last successful response body saved by EventsApiAsync is shown
            // instead; with nothing cached the list stays empty and only the message appears.
            if (CommonUtilities.getSharedPref(getApplicationContext(),
                    CommonUtilities.EVENTS_PREFNAME) != null) {
                ProcessEvents(CommonUtilities.getSharedPref(getApplicationContext(),
                        CommonUtilities.EVENTS_PREFNAME));
                Toast.makeText(
                        this,
                        "No data connection available, showing cached list, please try again later",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "No data connection available, please try again later",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            GetEvents();
        }
    }

    private void GetEvents() {
        // With the defaults 30 and 0 this builds .../api/Events/30?sportFilter=0; the same two
        // values are applied again locally in ProcessEvents.
        String url = String.format("%s/%s?sportFilter=%s", "https://mobile-api.example/api/Events",
                pbiFilter, sportFilter);

        apiTask = new EventsApiAsync();
        apiTask.execute(url);
    }

    private class EventsApiAsync extends AsyncTask<String, String, String> {

        private ProgressDialog progDailog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is cancelable, but cancelling it only closes it: the request keeps
            // running and its result is still processed.
            progDailog = new ProgressDialog(EventsResultActivity.this,
                    ProgressDialog.THEME_HOLO_DARK);
            progDailog.setMessage("Refreshing Pounces...");
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(true);
            progDailog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // A failure while opening the connection or its stream is printed and turned into an
            // empty string, which onPostExecute treats as no result.
            String urlString = params[0];
            HttpURLConnection urlConnection = null;
            InputStream in;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream());
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return "";
            }

            return convertStreamToString(in);
        }

        @Override
        protected void onPostExecute(String result) {
            progDailog.dismiss();
            // Only a non-empty body replaces the cache and the list, so a failed fetch keeps
            // whatever is already shown.
            if (result != null && !result.equals("")) {
                CommonUtilities.setSharedPref(getApplicationContext(),
                        CommonUtilities.EVENTS_PREFNAME, result);
                ProcessEvents(result);
            }
        }

        public String convertStreamToString(InputStream is) {
            // The \A delimiter matches only at the start of input, so the first token is the whole
            // stream; an empty stream gives an empty string.
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    /**
     * Rebuilds the list from a JSON array of event objects. It keeps each event whose SID matches
     * sportFilter (any SID when that is 0) and whose PBI is at least pbiFilter; with pbiFilter 30,
     * an event with PBI 29 is dropped and one with PBI 30 is kept. Each list item is the event's
     * JSON text, not a parsed object.
     */
    private void ProcessEvents(String pounceMatches) {
        haveInPlayEvent = false;
        // values is assigned only after the whole array parses, so one malformed element or
        // missing field leaves the adapter empty rather than partly filled.
        String[] values = new String[] {};
        try {
            JSONArray eventsArray = new JSONArray(pounceMatches);

            ArrayList<String> eventArrayList = new ArrayList<String>();
            for (int i = 0; i < eventsArray.length(); i++) {
                String event = eventsArray.getString(i);
                JSONObject jsonEvent = new JSONObject(event);
                int pbIndex = jsonEvent.getInt("PBI");
                int sportId = jsonEvent.getInt("SID");

                if ((sportFilter == 0 || sportFilter == sportId) && pbIndex >= pbiFilter) {
                    eventArrayList.add(event);

                    // A result code of -2 marks an in-play event
                    if (jsonEvent.getInt("R") == -2) {
                        haveInPlayEvent = true;
                    }
                }
            }
            values = eventArrayList.toArray(new String[eventArrayList.size()]);
        } catch (JSONException e) {
            ServerUtilities.logError(this, "Error parsing events list JSON - " + e.getMessage());
            e.printStackTrace();
        }

        EventsArrayAdaptor adapter = new EventsArrayAdaptor(this, values);
        setListAdapter(adapter);

        // Runs after every rebuild, including ones from the cache or after a failed parse.
        GetUserPerformance();
    }

    @Override
    protected void onResume() {
        // The first resume after onCreate is skipped because onCreate already fetched or loaded
        // the cache; after that, a resume refetches only when the shown list contains an in-play
        // event.
        if (firstLoad) {
            firstLoad = false;
        } else if (haveInPlayEvent) {
            GetEvents();
        }

        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // A fetch still running is dropped with its dialog, so its result never lands on a
        // destroyed window. A recreated screen fetches again in onCreate.
        if (apiTask != null) {
            apiTask.cancel(true);
            apiTask.progDailog.dismiss();
        }
        super.onDestroy();
    }

    private void GetUserPerformance() {
        // Skipped entirely when no account is linked, so stored performance data is left
        // unchanged.
        if (CommonUtilities.IsBetfairConnected(this)) {
            new GetUserPerformanceAsync().execute("https://bf.site.example/api/performance");
        }
    }

    private class GetUserPerformanceAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String urlString = params[0];
            return ServerUtilities.getBetfairRequest(getApplicationContext(), urlString);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply is ignored; any other text goes to SaveUserPerformance for parsing.
            if (result != null) {
                SaveUserPerformance(result);
            }
        }
    }

    /**
     * Parses a JSON array of per-notification results into a map keyed by the decimal text of
     * NotificationId, so a repeated id keeps its last entry. The map is saved under
     * USER_PERF_PREF. An empty array saves nothing, and any parse failure is ignored, which leaves
     * earlier saved data in place.
     */
    private void SaveUserPerformance(String jsonResult) {
        try {
            Map<String, JSONObject> performanceMap = new HashMap<String, JSONObject>();

            JSONArray performanceArray = new JSONArray(jsonResult);
            if (performanceArray != null && performanceArray.length() > 0) {
                for (int i = 0; i < performanceArray.length(); i++) {
                    JSONObject userPnl = performanceArray.getJSONObject(i);
                    String notificationId = String.valueOf(userPnl
                            .getInt("NotificationId"));

                    performanceMap.put(notificationId, userPnl);
                }

                CommonUtilities.savePerformancePref(CommonUtilities.USER_PERF_PREF,
                        getApplicationContext(), performanceMap);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item is the event's JSON text as stored by ProcessEvents.
        String item = (String) getListAdapter().getItem(position);

        Intent intent = new Intent(getApplicationContext(), PounceViewActivity.class);
        intent.putExtra(POUNCE_MESSAGE, item);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (CommonUtilities.IsBetfairConnected(getApplicationContext())) {
            getMenuInflater().inflate(R.menu.result_connected, menu);
        } else {
            getMenuInflater().inflate(R.menu.result, menu);
        }
        return true;
    }

    @TargetApi(11)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);

                return true;

            case R.id.action_betfairLink:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.site.example/signup.html"));
                startActivity(browserIntent);

                return true;

            case R.id.action_betfairConnect:
                Intent intent = new Intent(getApplicationContext(), LinkBetfairActivity.class);
                intent.putExtra(PounceViewActivity.BF_LINK_CLICKED_MESSAGE, true);
                startActivity(intent);

                return true;

            case R.id.betfair_settings:
                Intent betfairSettingsIntent = new Intent(getApplicationContext(),
                        BetfairSettingsActivity.class);
                startActivity(betfairSettingsIntent);

                return true;

            case R.id.action_refresh:
                // Refresh fetches even when offline; without a connection the request fails,
                // returns an empty string, and the current list stays.
                GetEvents();

                return true;

            case R.id.action_faq:
                Intent faqIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.site.example/faq/mobile/"));
                startActivity(faqIntent);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
