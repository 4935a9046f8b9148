/*
 * Fetches the signed-in user's blocked users with an authenticated HTTP GET and shows them in a
 * list, or in an empty-state panel. onCreate reads the id and authtoken from the USER_DATA
 * preferences and starts blockedusersGet once. That task's doInBackground records the outcome in
 * status_code plus a result string. onPostExecute then runs on the UI thread, closes the loading
 * dialog and branches on that code. On success the JSON is split into parallel per-field arrays,
 * which are merged into one map per user and handed to the list adapter.
 */
package com.norroza.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.SettingsBlockedUsersListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Settings_BlockedUsers extends NorrozaBaseActivity {

    //ListView
    private ListView blockedUsersListView;

    //ArrayList
    public ArrayList<HashMap<String, String>> blockedUsersList;

    //BaseAdapter
    public SettingsBlockedUsersListViewAdapter adapter;

    //RelativeLayout
    private RelativeLayout noBlockedUsersRelativeLayout;

    //String
    private String userId, password;
    /**
     * Each array holds one JSON field, in parallel: index i in every array describes the same
     * user.
     */
    private String[] user_id, user_name, user_fb_id, user_country, user_xp, user_level, user_profile_pic;

    //Int
    private int blockedUsers_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_settings_blocked_users);

        initTitleBar();
        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_blocked_users));
        titleBarTextview.setEnabled(false);
        titleBarRightButton.setVisibility(View.INVISIBLE);
        titleBarRightButton.setEnabled(false);

        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Settings_BlockedUsers.this.finish();
            }
        });

        // The dialog is created before the task starts, because onPreExecute uses it.
        loadingProgressDialog = new LoadingProgressDialog(this);

        SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        // When nothing is stored, these are empty strings, and the request is still sent with them
        // as Basic credentials.
        userId = userData.getString("USER_NORROZA_ID", ""); //Grab id from SharedPreferences
        password = userData.getString("USER_NORROZA_AUTHTOKEN", ""); //Grab authtoken from SharedPreferences

        noBlockedUsersRelativeLayout = (RelativeLayout) findViewById(R.id.settings_blocked_users_relativelayout);
        blockedUsersListView = (ListView) findViewById(R.id.settings_blocked_users_listview);
        // This list is created once and the task appends to it. The task is started only from
        // onCreate, so rows are added once per activity instance.
        blockedUsersList = new ArrayList<>();

        new blockedusersGet().execute();
    }

    private void initTitleBar() {
        titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
        titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
        titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
        titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Google Analytics - Start the analytics session.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Google Analytics - Stop the analytics session.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        norrozaApplication.activities.remove(this);
    }

    //Key Down Event Handler
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    //Async AsyncTask - HTTP GET
    private class blockedusersGet extends AsyncTask<Void, Void, String> {

        /**
         * Holds the HTTP code 200 or 401, or 0 for every other outcome. It is written in
         * doInBackground and read in onPostExecute.
         */
        int status_code;
        URL url;
        /**
         * On a 401 response this label is returned as the result and passed on to
         * createHttpResponseDialog.
         */
        String api = "BLOCKEDUSERS_GET";

        @Override
        protected void onPreExecute() {
            // createLoadingProgressDialog is called with 0 here and with 1 in onPostExecute,
            // bracketing the request.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }
        @Override
        protected String doInBackground(Void... voids) {

            String results = null;

            try {

                OkHttpClient client = new OkHttpClient();
                // Connecting may take up to 10 seconds and reading up to 30. Either timeout raises
                // SocketTimeoutException, which is caught before IOException because it is a
                // subclass of it.
                client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

                //GET URL
                url = new URL("https://api.service.example/api/blockedusers/");

                // Credentials.basic builds the "Basic " header value from the Base64 encoding of
                // "userId:password".
                String credential = Credentials.basic(userId, password);
                Request request = new Request.Builder().
                        url(url).
                        addHeader("Authorization", credential).
                        build();

                // This call blocks, which is acceptable because doInBackground runs off the UI
                // thread.
                Response response = client.newCall(request).execute();
                status_code = response.code();

                // The outcomes map as follows: 200 keeps the JSON body; 401 returns the api label;
                // any other code, for example 500, is logged and then reset to 0 with the result
                // "SW".
                switch (status_code) {

                    //Status Code 200: Get request successful. The data requested appears as JSON in the response body.
                    case 200:
                        // string() reads the whole body into memory and can be consumed only once.
                        results = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" +String.valueOf(status_code), "Get request successful.");
                        NorrozaApplication.log_i("JSON", results);
                        break;

                    //Status Code 401: HTTP Basic Authentication failed. User is unauthorized.
                    case 401:
                        results = api;
                        NorrozaApplication.log_i("STATUS_CODE_" +String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;

                    //Status Code default: Something wrong.
                    default:
                        NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
                        // The code is reset after logging, so onPostExecute handles every
                        // unexpected status through the single 0 branch.
                        status_code = 0;
                        results = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" +String.valueOf(status_code), "Something wrong.");
                }

            } catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                // Timeouts give "CTE" instead of "SW", so the response dialog receives a distinct
                // result for them.
                results = "CTE";

            } catch (IOException e) {
                NorrozaApplication.log_i("IOException: ", e.toString());
                status_code = 0;
                results = "SW";

            } catch (Exception e) {
                // This catch-all also turns runtime exceptions into status 0 and "SW", so the task
                // never throws out of doInBackground.
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                results = "SW";
            }

            //Return results (response)
            return results;
        }
        @Override
        protected void onPostExecute(String results) {

            // The dialog is closed before branching, so it is dismissed for every outcome.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

            //Results
            if (results != null) {

                // Only 0, 200 and 401 can arrive here. Status 0 and 401 both go to
                // createHttpResponseDialog with their result string.
                switch (status_code) {

                    //0: HTTP Request - other error
                    case 0: utilities.createHttpResponseDialog(status_code, results, Settings_BlockedUsers.this, 1, Settings_BlockedUsers.this);
                        break;

                    //200: HTTP Request - status code 200
                    case 200:

                        //Get the blocked users count
                        blockedUsers_count = jsonParser.getJSONArrayCount(results); //Get count
                        // Each field is pulled out of the JSON array as its own array. For a count
                        // of 2, user_id[0] and user_name[0] describe the first user, and index 1
                        // describes the second.
                        user_id = jsonParser.getJSONArrayResults(results, "user_id");
                        user_name = jsonParser.getJSONArrayResults(results, "user_name");
                        user_fb_id = jsonParser.getJSONArrayResults(results, "user_fb_id");
                        user_country = jsonParser.getJSONArrayResults(results, "user_country");
                        user_xp = jsonParser.getJSONArrayResults(results, "user_xp");
                        user_level = jsonParser.getJSONArrayResults(results, "user_level");
                        user_profile_pic = jsonParser.getJSONArrayResults(results, "user_profile_pic");

                        // A count of zero shows the empty-state layout and hides the list. The
                        // parsed arrays are then left unused.
                        if (blockedUsers_count > 0) {

                            noBlockedUsersRelativeLayout.setVisibility(View.GONE);
                            blockedUsersListView.setVisibility(View.VISIBLE);

                            //Each blocked user
                            for (int i=0; i<blockedUsers_count; i++) {
                                NorrozaApplication.log_i("user_id", user_id[i]);
                                NorrozaApplication.log_i("user_name", user_name[i]);
                                NorrozaApplication.log_i("user_fb_id", user_fb_id[i]);
                                NorrozaApplication.log_i("user_country", user_country[i]);
                                NorrozaApplication.log_i("user_xp", user_xp[i]);
                                NorrozaApplication.log_i("user_level", user_level[i]);
                                NorrozaApplication.log_i("user_profile_pic", user_profile_pic[i]);

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("USER_ID", user_id[i]);
                                map.put("USER_NAME", user_name[i]);
                                map.put("USER_FB_ID", user_fb_id[i]);
                                map.put("USER_COUNTRY", user_country[i]);
                                map.put("USER_XP", user_xp[i]);
                                map.put("USER_LEVEL", user_level[i]);
                                map.put("USER_PROFILE_PIC", user_profile_pic[i]);
                                // Every row gets the same "blocked" value, since all entries come
                                // from the blocked-users response.
                                map.put("BLOCKED_STATUS", "blocked");

                                blockedUsersList.add(map);
                            }

                            // The adapter is created only after all rows are added, so the list
                            // renders the complete set at once.
                            adapter = new SettingsBlockedUsersListViewAdapter(Settings_BlockedUsers.this, blockedUsersList);
                            blockedUsersListView.setAdapter(adapter);

                        } else {
                            noBlockedUsersRelativeLayout.setVisibility(View.VISIBLE);
                            blockedUsersListView.setVisibility(View.GONE);
                        }
                        break;

                    //401: HTTP Request - status code 401
                    case 401: utilities.createHttpResponseDialog(status_code, results, Settings_BlockedUsers.this, 1, Settings_BlockedUsers.this);
                        break;

                }
            }
        }
    }
}
