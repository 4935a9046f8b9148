/*
 * Shows the signed-in user's followers in a list, fetched once per creation from a followers
 * endpoint using HTTP Basic credentials read from shared preferences. onCreate binds the title bar
 * and views and creates the empty followerList, then starts the background task. That task returns
 * either the response body or a short marker string, and it sets status_code to 200, 401 or 0.
 * onPostExecute uses both of these to fill the list and adapter, show the empty-state views, or
 * open a response dialog. onResume installs the row click handler, which reads the same
 * followerList to open the tapped follower's profile.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuFollowerListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.gson.data.MenuFollowerData;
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

import org.json.JSONArray;
import org.json.JSONException;

public class Menu_Follower extends NorrozaBaseActivity {

	private 						RelativeLayout 					noFollowersRelativeLayout;
    private TextView                noFollowersTextView;
    private ListView 				followerListView;
    private LinearLayout			mainLinearLayout;
    
    /**
     * Written only by the task's onPostExecute and read by the click handler. The adapter is built
     * over this same list, so a row position is also its index here.
     */
    public	ArrayList<HashMap<String,String>>  	followerList;
	
	private String userId;
	private String password;
	/**
	 * Parsed element count of the response array. It sizes the data array and bounds the parsing
	 * loop.
	 */
	private int follower_count;

	public MenuFollowerListViewAdapter	adapter;


	private class followersGet extends AsyncTask<Void, Void, String> {

		/**
		 * Kept as a field so onPostExecute can branch on the value set in doInBackground. After
		 * the background step it holds only 200, 401 or 0, because every other code and every
		 * caught exception collapse to 0.
		 */
		int status_code;
		MenuFollowerData[] data;
		URL url;
		/**
		 * Serves both as the json marker returned on a 401 and as the log-tag prefix for parse
		 * errors.
		 */
		String api = "FOLLOWING_GET";

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so loadingProgressDialog must already
			// exist when execute is called.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String json = null;
			try {

			    OkHttpClient okHttpClient = new OkHttpClient();
                // A connect attempt over 10 s or a read stall over 30 s throws
                // SocketTimeoutException, which is reported as "CTE".
                okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                okHttpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);

                url = new URL("https://api.example/api/followers/");

                // Produces "Basic " followed by the Base64 of userId:password, as defined by HTTP
                // Basic authentication.
                String credential = Credentials.basic(userId, password);
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", credential)
                        .build();

                Response response = okHttpClient.newCall(request).execute();

                status_code = response.code();
			    // The body is read only on 200. Every other outcome replaces json with a marker
			    // string that the response dialog later receives.
			    switch (status_code) {
                    case 200:
                        json = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        NorrozaApplication.log_i("JSON", json);
                        break;

                    case 401:
                        json = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;

                    default:
                        // Logs the real code before it is overwritten with 0, because afterwards
                        // only the "SW" marker is left.
                        NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
                        status_code = 0;
                        json = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
                        break;
                }

            } catch (SocketTimeoutException e) {
				// Caught ahead of IOException because it is a subclass of it. A timeout therefore
				// gets its own "CTE" marker rather than "SW".
				status_code = 0;
				json = "CTE"; // connection timeout error
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
			} catch (IOException e) {
                status_code = 0;
                json = "SW";
                NorrozaApplication.log_i("IOException: ", e.toString());
            } catch (Exception e) {
                // Any other failure, such as a malformed URL or an unchecked exception, is treated
                // the same as an I/O error: status 0 with "SW".
                status_code = 0;
                json = "SW";
                NorrozaApplication.log_i("Exception: ", e.toString());
            }
			return json;
		}

		@Override
		protected void onPostExecute(String json) {
			
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			
			if(json != null) {
				switch (status_code) {

				case 200:
					// An empty array gives 0 and shows the no-followers views. Each element
					// becomes one row map with fixed keys.
					follower_count = jsonParser.getJSONArrayCount(json);
					if(follower_count > 0) {
						
						followerListView.setVisibility(View.VISIBLE);
						noFollowersTextView.setVisibility(View.GONE);
						noFollowersRelativeLayout.setVisibility(View.GONE);

						// If a JSONException stops the loop partway, the rows already added stay
						// in followerList. The adapter below is still built over them.
						try {
							JSONArray jsonArray = new JSONArray(json);
							data = new MenuFollowerData[follower_count];
							for(int i=0; i<follower_count; i++) {
								data[i] = gson.fromJson(jsonArray.getString(i), MenuFollowerData.class);
								HashMap<String,String>	hashMap = new HashMap<String,String>();
								hashMap.put("USER_ID", data[i].getUser_id());
								hashMap.put("USER_NAME", data[i].getUser_name());
								hashMap.put("USER_FB_ID", data[i].getUser_fb_id());
								hashMap.put("USER_COUNTRY", data[i].getUser_country());
								hashMap.put("USER_XP", data[i].getUser_xp());
								hashMap.put("USER_LEVEL", data[i].getUser_level());
								hashMap.put("USER_PROFILE_PIC", data[i].getUser_profile_pic());
								// Every parsed row gets the same FOLLOWER_STATUS value. Nothing in
								// the response sets this value.
								hashMap.put("FOLLOWER_STATUS", "not_blocked");
								followerList.add(hashMap);
							}
						} catch (JSONException e) {
							NorrozaApplication.log_i(api + " JSONException", e.toString());
						}
						adapter = new MenuFollowerListViewAdapter(Menu_Follower.this, followerList);
						followerListView.setAdapter(adapter);
						
					} else {
						followerListView.setVisibility(View.GONE);
						noFollowersTextView.setVisibility(View.VISIBLE);
						noFollowersRelativeLayout.setVisibility(View.VISIBLE);
					}
					break;

				case 401:
					utilities.createHttpResponseDialog(status_code, json, Menu_Follower.this, 1, Menu_Follower.this);
					break;

				case 0:
					// Both 401 and 0 go to the same dialog, which tells them apart by the status
					// and the marker ("FOLLOWING_GET", "CTE" or "SW").
					utilities.createHttpResponseDialog(status_code, json, Menu_Follower.this, 1, Menu_Follower.this);
					break;

				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Assigns title bar fields inherited from the base activity. It must run after setContentView,
	 * or findViewById returns null.
	 */
	private void initTitleBar() {
		titleBarRelativeLayout = (RelativeLayout)findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView)findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView)findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Paired with the remove in onDestroy, so the application's list holds this activity only
        // while it is alive.
        norrozaApplication.activities.add(this);
        
        setContentView(R.layout.activity_menu_follower);
        
        initTitleBar();
		
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_follower));
		titleBarTextview.setEnabled(false);
		
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        // Created before the task starts, because onPreExecute passes it to the dialog helper.
        loadingProgressDialog = new LoadingProgressDialog(this);

        // Missing keys fall back to empty strings.
        SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

        mainLinearLayout = (LinearLayout)findViewById(R.id.menu_follower_main_linearlayout);
		followerListView = (ListView)findViewById(R.id.menu_follower_listview);
        noFollowersTextView = (TextView)findViewById(R.id.menu_follower_no_followers_textview);
        noFollowersRelativeLayout = (RelativeLayout)findViewById(R.id.menu_follower_no_followers_relativelayout);

        // Must exist before execute, since onPostExecute appends to it and the click handler
        // indexes into it.
        followerList = new ArrayList<HashMap<String, String>>();

        new followersGet().execute();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the analytics session covers the time the screen
		// is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only passes through to the base handler, so back and other keys behave as in the base
		// activity.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();

		// Set again on every resume, and each call replaces the previous listener. A tap before
		// the task finishes cannot reach a row, because the list has no adapter yet.
		followerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				// Navigation happens only when the network check passes. Otherwise the tap does
				// nothing here.
				if(utilities.isConnectedToNetwork(Menu_Follower.this, mainLinearLayout, true)) {
					Intent intent = new Intent(Menu_Follower.this, BrowseUserProfile.class);
					Bundle bundle = new Bundle();
					bundle.putString("PACKAGE_NAME", getPackageName());
					// Sends the follower's user id to the profile screen under the "ID" key. The
					// package name is passed alongside it.
					bundle.putString("ID", followerList.get(pos).get("USER_ID"));
					intent.putExtras(bundle);
					startActivity(intent);
					
					NorrozaApplication.log_i("CLICK_POS", String.valueOf(pos));
				}
			}
		});
	}
}
