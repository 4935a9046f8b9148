/*
 * Shows a ranked list of users, filtered by a language spinner and a timeframe spinner, loaded
 * over HTTP with basic authentication. onCreate reads the signed-in user's details and spoken
 * languages from the USER_DATA preferences, builds the spinner arrays and starts one fetch. After
 * that, spinner changes and pull-to-refresh each start a new leaderboardGet task with the current
 * spinner positions. The task turns those positions into query values, downloads and parses a JSON
 * array on a background thread, then on the UI thread caches the raw JSON, rebuilds the list
 * adapter and fills a separate row with the user's own rank. Activity fields such as check_init,
 * isInit, isChangeFilter and the saved scroll position coordinate the listeners and tasks across
 * runs.
 */
package com.norroza.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuLeaderboardListViewAdapter;
import com.norroza.gson.data.MenuLeaderboardsData;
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

/**
 * Fields used here but not declared here, such as norrozaApplication, utilities, jsonParser, gson
 * and the title bar views, are inherited from NorrozaBaseActivity.
 */
public class Menu_Leaderboards extends NorrozaBaseActivity {
	
	public static String TAG = "Menu_Leaderboards";
	
	/**
	 * Application-level resources, used for every string, string array and color this screen
	 * loads.
	 */
	Resources getAppResources;

	// Spinner Values
	private String[] languagesCode;
	/**
	 * Holds the display names of languagesCode. A language name at spinner_1 position p is looked
	 * up as languagesName[p - 1] and sent as languagesCode[p - 1]. Position 0 sends an empty
	 * language.
	 */
	private String[] languagesName;
	/**
	 * globalAndLanguages backs spinner_1: the global entries come first, followed by every entry
	 * of languagesName.
	 */
	private String[] global, globalAndLanguages;
	/**
	 * time backs spinner_2 and timeFrame holds the query values. Position p > 0 sends timeFrame[p
	 * - 1], so the default position 2 sends timeFrame[1]. Position 0 sends an empty timeframe.
	 */
	private String[] time, timeFrame;
	/**
	 * Language values parsed from the stored JSON. When the user has no row in the results, they
	 * decide whether a zero-point placeholder row is shown for the selected language.
	 */
	private String[] userSpokenLanguages;
	
	// Leaderboard List View
	private ListView leaderboardsListView;
	/**
	 * One map per row, keyed POSITION, POINTS, USER_ID and so on. The adapter shows this list and
	 * the click handler reads USER_ID from it by row index. It is created once and then cleared
	 * and refilled on each successful load.
	 */
	private ArrayList<HashMap<String, String>> leaderboardsList;
	/**
	 * Stays null until the first successful load. The spinner listeners use this to tell whether
	 * there is a list to scroll back to the top.
	 */
	private MenuLeaderboardListViewAdapter adapter;
	/**
	 * Its refreshing state also gates the scroll listener, so the scroll position is captured only
	 * while a load is running.
	 */
	private SwipeRefreshLayout leaderboardsSwipeRefreshLayout;
	
	// View Objects
	private Spinner spinner_1, spinner_2;
	private ImageView spinner_1_arrow, spinner_2_arrow;
	private int rotateAnimationSpeed = 150;
	private LinearLayout mainLinearLayout, loadingDataLinearLayout;
	private LinearLayout emptyViewLinearLayout;
	
	// Listview Animation
	private int lastItemPosition = 0;
	/**
	 * lastItemPositionFromTop is the pixel top of the first visible child. For example, -40 means
	 * the top row is scrolled 40 px off screen. setSelectionFromTop uses it to restore the exact
	 * offset.
	 */
	private int lastItemPositionFromTop = 0;
	/**
	 * Set by either spinner listener so the next load leaves the list at the top instead of
	 * restoring the saved position. Cleared at the end of every leaderboardGet result.
	 */
	public boolean isChangeFilter = false;
	
	/**
	 * Current spinner indexes, copied into each new leaderboardGet. A task uses the values from
	 * when it was created, not later changes.
	 */
	private int spinner_1_position = 0;
	private int spinner_2_position = 0;
	private boolean isFilterInit = true;
	
	// User Info
	private String userId, userName, userCountry, userFbId, userProfilePicture, password;
	
	// Leaderboards list data
	private int leaderboards_count;
	/**
	 * Stays true until the first 200 response is handled. Until then, spinner selection callbacks,
	 * including those fired by the setSelection calls in onCreate, do not start extra fetches.
	 */
	private boolean check_init = true;
	
	// User Current Rank Variables
	private LinearLayout userCurrentRankLinearLayout;
	private TextView userCurrentRankTextView, userCurrentNameTextView;
	private TextView userCurrentReputationTextView;
	private ImageView userCurrentProfilePicImageView, userCurrentFlagImageView;
	/**
	 * Index into the task's data array of the signed-in user's row. If a later load does not
	 * contain the user, the index from an earlier load is kept.
	 */
	private int userCurrentRankPosition = 0;
	
	/**
	 * Makes the centered loading view appear only for the first task. It is cleared after that
	 * task finishes, whether it succeeded or failed.
	 */
	private boolean isInit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in the application-wide list. onDestroy removes it again.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_leaderboards);
		getAppResources = getApplicationContext().getResources();
		
		// Sets the title bar's title, right button and left button of the activity
		initTitleBar();
		titleBarTextview.setText(getAppResources.getString(R.string.title_activity_menu_leaderboards));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE); // Hides right button
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Missing keys read as empty strings. The stored auth token is used below as the
		// basic-auth password, with the user id as the user name.
		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userName = userData.getString("USER_NAME", "");
		userCountry = userData.getString("USER_ASSOC_COUNTRY", "");
		userId = userData.getString("USER_NORROZA_ID", "");
		userFbId = userData.getString("USER_FB_ID", "");
		userProfilePicture = userData.getString("USER_DATA_USER_PROFILE_PIC", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		
		// Defaults to an empty JSON array, so the parser gets valid input when no languages were
		// saved.
		String responseMessage = userData.getString("USER_SPOKEN_LANGUAGES_JSON", "[]");
		userSpokenLanguages = jsonParser.getJSONArrayResults(responseMessage, "language");
		
		// Get the languages resources for the choose language spinner
		languagesCode = getAppResources.getStringArray(R.array.languages_code_2_digits);
		languagesName = getAppResources.getStringArray(R.array.languages_name);
		
		// Sort the languages array in alphabetical order
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);
		
		// Initialize adapters for filter spinners
		global = getAppResources.getStringArray(R.array.leaderboards_global);
		globalAndLanguages = utilities.mergeStringArray(global, languagesName);
		time = getAppResources.getStringArray(R.array.leaderboards_time);
		timeFrame = getAppResources.getStringArray(R.array.leaderboards_timeframe);
		
		ArrayAdapter<String> adapter_1 = new ArrayAdapter<String>(this, R.layout.custom_spinner_item_orange_bg, globalAndLanguages);
		ArrayAdapter<String> adapter_2 = new ArrayAdapter<String>(this, R.layout.custom_spinner_item_orange_bg, time);
		adapter_1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter_2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mainLinearLayout = (LinearLayout) findViewById(R.id.menu_leaderboards_main_linearlayout);
		loadingDataLinearLayout = (LinearLayout) findViewById(R.id.menu_leaderboards_loading_data_linearlayout);
		spinner_1 = (Spinner) findViewById(R.id.menu_leaderboards_user_spinner_1);
		spinner_2 = (Spinner) findViewById(R.id.menu_leaderboards_user_spinner_2);
		spinner_1_arrow = (ImageView) findViewById(R.id.menu_leaderboards_user_spinner_1_arrow);
		spinner_2_arrow = (ImageView) findViewById(R.id.menu_leaderboards_user_spinner_2_arrow);
		leaderboardsSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_leaderboards_swipe_refresh_layout);
		leaderboardsSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1),
				getAppResources.getColor(R.color.swipeRefreshProgress2),
				getAppResources.getColor(R.color.swipeRefreshProgress3));
		leaderboardsListView = (ListView) findViewById(R.id.menu_leaderboards_listview);
		emptyViewLinearLayout = (LinearLayout) findViewById(R.id.custom_main_people_no_people_view_main_linearlayout);
		emptyViewLinearLayout.setVisibility(View.GONE);
		
		userCurrentRankLinearLayout = (LinearLayout) findViewById(R.id.menu_leaderboards_user_current_rank_linearlayout);
		userCurrentRankTextView = (TextView) findViewById(R.id.menu_leaderboards_user_current_rank_textview);
		userCurrentNameTextView = (TextView) findViewById(R.id.menu_leaderboards_user_current_rank_name_textview);
		userCurrentReputationTextView = (TextView) findViewById(R.id.menu_leaderboards_user_current_rank_credits_textview);
		userCurrentProfilePicImageView = (ImageView) findViewById(R.id.menu_leaderboards_user_current_rank_profile_pic_imagevie);
		userCurrentFlagImageView = (ImageView) findViewById(R.id.menu_leaderboards_user_current_rank_flag_imageview);
		
		spinner_1.setAdapter(adapter_1); // Sets the adapter of the spinner
		spinner_2.setAdapter(adapter_2); // Sets the adapter of the spinner
		// Must come after setAdapter, because setSelection needs the adapter's items. It sets
		// spinner_1_position before the initial fetch below, so the first request uses the user's
		// native language.
		setSpinner1AsNativeLanguage();
		
		// Selects the third timeframe entry by default, which maps to timeFrame[1].
		spinner_2_position = 2;
		spinner_2.setSelection(spinner_2_position);
		
		// Runs only when online. It records the new position and marks a filter change. If the
		// list has more than 5 rows and is scrolled past row 5, it first jumps to row 5 so the
		// smooth scroll to the top stays short.
		spinner_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long l) {
				if (utilities.isConnectedToNetwork(Menu_Leaderboards.this, mainLinearLayout, true)) {
					NorrozaApplication.log_i("SPINNER_1", globalAndLanguages[pos]);
					NorrozaApplication.log_i("SPINNER_1", spinner_1.getItemAtPosition(pos).toString());
					spinner_1_position = pos;
					isChangeFilter = true;
					
					if (adapter != null) {
						if (leaderboardsList.size() > 5) {
							if (leaderboardsListView.getFirstVisiblePosition() > 5)
								leaderboardsListView.setSelection(5);
						}
						leaderboardsListView.smoothScrollToPosition(0);
					}
					
					// Before the first successful load this callback only records the position.
					// That stops the initial spinner callbacks from duplicating the fetch started
					// at the end of onCreate.
					if (!check_init) {
						new leaderboardGet(userId, password, spinner_1_position, spinner_2_position).execute();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		// Same flow as spinner_1, for the timeframe spinner.
		spinner_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int pos, long l) {
				if (utilities.isConnectedToNetwork(Menu_Leaderboards.this, mainLinearLayout, true)) {
					NorrozaApplication.log_i("SPINNER_2", time[pos]);
					NorrozaApplication.log_i("SPINNER_2", spinner_2.getItemAtPosition(pos).toString());
					spinner_2_position = pos;
					isChangeFilter = true;
					
					if (adapter != null) {
						if (leaderboardsList.size() > 5) {
							if (leaderboardsListView.getFirstVisiblePosition() > 5)
								leaderboardsListView.setSelection(5);
						}
						leaderboardsListView.smoothScrollToPosition(0);
					}
					
					if (!check_init) {
						new leaderboardGet(userId, password, spinner_1_position, spinner_2_position).execute();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		if (isFilterInit) {
			isFilterInit = false;
		}
		
		// Pull-to-refresh reuses the current positions. isChangeFilter stays false, so the result
		// restores the scroll position saved while refreshing.
		leaderboardsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (utilities.isConnectedToNetwork(Menu_Leaderboards.this, mainLinearLayout, true))
					new leaderboardGet(userId, password, spinner_1_position, spinner_2_position).execute();
			}
		});
		
		// check_init still holds its initial true value here, so exactly one fetch starts when the
		// screen is created.
		if (check_init) {
			// Read the cached leaderboards data; both branches fetch fresh data
			SharedPreferences cacheData = getSharedPreferences("CACHE_DATA", MODE_PRIVATE);
			leaderboardsDataFromCache = cacheData.getString("CACHE_DATA_LEADERBOARDS", "");
			
			if (!cacheData.equals("") && !leaderboardsDataFromCache.equals("")) {
				new leaderboardGet(userId, password, spinner_1_position, spinner_2_position).execute();
			} else {
				new leaderboardGet(userId, password, spinner_1_position, spinner_2_position).execute();
			}
		}
		
		// Saves the list position only when the list comes to rest while a refresh is running. The
		// saved position is what leaderboardGet restores after reloading the rows.
		leaderboardsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	if (leaderboardsSwipeRefreshLayout.isRefreshing() &&
            			scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
            			view != null) {
		            lastItemPosition = view.getFirstVisiblePosition();
		            if (view.getChildAt(0) != null)
		            	lastItemPositionFromTop = view.getChildAt(0).getTop();
		            else
		            	lastItemPositionFromTop = 0;
		            NorrozaApplication.log_i(TAG, "lastItemPosition: "
		            		+ lastItemPosition);
		            NorrozaApplication.log_i(TAG, "lastItemPositionFromTop: "
		            		+ lastItemPositionFromTop);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });
	}	// End of onCreate()
	
	/* Function: initTitleBar()
	 * This function initializes the title bar view objects of the activity. */
	private void initTitleBar() {
		// Must run after setContentView, because findViewById searches the inflated layout. The
		// inherited title bar fields are null until this runs.
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}	// End of initTitleBar()
	
	/* Function: setSpinner1AsNativeLanguage()
	 * This function retrieves the user's native language code, looks it up
	 * in the languages codes and sets spinner_1's position and selection
	 * accordingly. */
	void setSpinner1AsNativeLanguage() {
		// Retrieve user's native language code
		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		// An empty or unknown code matches nothing, which leaves spinner_1 on position 0, the
		// global entry.
		String nativeLanguageCode = userData.getString("USER_NATIVE_LANGUAGE", "");
		
		// Set the native language to spinner_1
		for (int i = 0; i < languagesCode.length; i++) {
			if (languagesCode[i].equals(nativeLanguageCode)) {
				// Offset by one because position 0 of spinner_1 is the global entry. For example,
				// a code at languagesCode[3] selects position 4. There is no break, so the last
				// matching code wins.
				spinner_1_position = i + 1;
		        spinner_1.setSelection(spinner_1_position);
			}
		}
	}	// End of setSpinner1AsNativeLanguage()
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session for this screen. onStop ends it.
		EasyTracker.getInstance(this).activityStart(this);
	}	// End of onStart()
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	// End of onStop()
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}	// End of onDestroy()
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}	// End of onKeyDown()
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reattached on every resume. The clicked row index pos indexes leaderboardsList, which is
		// the list the adapter shows, and that row's USER_ID is passed to BrowseUserProfile under
		// the ID key.
		leaderboardsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int pos, final long id) {
				if (utilities.isConnectedToNetwork(Menu_Leaderboards.this, mainLinearLayout, true)) {
					// Perform intent to go to the browse user's profile
					Intent intent = new Intent(Menu_Leaderboards.this, BrowseUserProfile.class);
					Bundle bundle = new Bundle();
					bundle.putString("PACKAGE_NAME", getPackageName());
					bundle.putString("ID", leaderboardsList.get(pos).get("USER_ID"));
					intent.putExtras(bundle);
					startActivity(intent);
					
					NorrozaApplication.log_i("CLICK_POS", String.valueOf(pos));
				}
            }
        });
	}	// End of onResume()
	
	// Handle json data to cache for leaderboards data
	public String leaderboardsDataToCache = "";
	public String leaderboardsDataFromCache = "";
	
	@SuppressWarnings("unused")
	private class leaderboardGetFromCache extends AsyncTask<Void, Void, String> {
		MenuLeaderboardsData[] data;
		String api = "LEADERBOARD_GET";
		int status_code;	// API Response Status Code
		String userId, password;
		int spinner_1_pos, spinner_2_pos;
		String spinner_1_value, spinner_2_value;
		boolean isUserInRank = false;
		
		/**
		 * Resolves spinner positions into query values in the same way as the leaderboardGet
		 * constructor.
		 */
		public leaderboardGetFromCache(String uId, String pass, int sp_1_pos, int sp_2_pos) {
			userId = uId;
			password = pass;
			spinner_1_pos = sp_1_pos;
			spinner_2_pos = sp_2_pos;
			
			if (spinner_1_pos == 0) {
				spinner_1_value = "";
			} else if (spinner_1_pos > 0) {
				for (int i = 1; i < globalAndLanguages.length; i++) {
					if (globalAndLanguages[spinner_1_pos].equals(languagesName[i - 1])) {
						spinner_1_value = languagesCode[i - 1];
					}
				}
			}
			NorrozaApplication.log_i("spinner_1_value", spinner_1_value);
			
			if (spinner_2_pos == 0) {
				spinner_2_value = "";
			} else if (spinner_2_pos > 0) {
				for (int i = 1; i < time.length; i++) {
					if (time[spinner_2_pos].equals(time[i])) {
						spinner_2_value = timeFrame[i - 1];
					}
				}
			}
			NorrozaApplication.log_i("spinner_2_value", spinner_2_value);
		}
		
		/**
		 * Replaces the list with a new instance, while leaderboardGet keeps the existing one.
		 */
		@Override
		protected void onPreExecute() {
			// Display loading spinner in the middle of the listview
			if (isInit) {
				loadingDataLinearLayout.setVisibility(View.VISIBLE);
			}
			// Display swipe refresh loading view
			leaderboardsSwipeRefreshLayout.setRefreshing(true);
			// Initialize leaderboards list array
			leaderboardsList = new ArrayList<HashMap<String, String>>();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Retrieve cached data
			SharedPreferences cacheData = getSharedPreferences("CACHE_DATA", MODE_PRIVATE);
			leaderboardsDataFromCache = cacheData.getString("CACHE_DATA_NOTIFICATIONS", "");
			
			return leaderboardsDataFromCache;
		}	// End of doInBackground()

		@Override
		protected void onPostExecute(String results) {
			if (results != null) {
				leaderboardsList.clear();
				if (leaderboards_count > 0) {
					emptyViewLinearLayout.setVisibility(View.GONE);
					for (int i = 0; i < leaderboards_count; i++) {
						if (userId.equals(data[i].getUser_id())) {
							isUserInRank = true;
							userCurrentRankPosition = i;
						}
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("POSITION", data[i].getPosition());
						hashMap.put("POINTS", data[i].getPoints());
						hashMap.put("USER_ID", data[i].getUser_id());
						hashMap.put("USER_NAME", data[i].getUser_name());
						hashMap.put("USER_FB_ID", data[i].getUser_fb_id());
						hashMap.put("USER_COUNTRY", data[i].getUser_country());
						hashMap.put("USER_XP", data[i].getUser_xp());
						hashMap.put("USER_LEVEL", data[i].getUser_level());
						hashMap.put("USER_PROFILE_PIC", data[i].getUser_profile_pic());
						leaderboardsList.add(hashMap);
					}
					
					// Initialize listview with adapter
					adapter = new MenuLeaderboardListViewAdapter(Menu_Leaderboards.this, leaderboardsList, userId);
					leaderboardsListView.setAdapter(adapter);
					
					// Show the user's own rank if the user is in the results
					if (isUserInRank) {
						if (!userProfilePicture.equals("") &&
								!data[userCurrentRankPosition].getUser_fb_id().equals("null"))
							utilities.setUserPicture(data[userCurrentRankPosition].getUser_profile_pic(), data[userCurrentRankPosition].getUser_fb_id(), userCurrentProfilePicImageView);
						userCurrentRankTextView.setText(data[userCurrentRankPosition].getPosition());
						userCurrentNameTextView.setText(data[userCurrentRankPosition].getUser_name());
						userCurrentReputationTextView.setText(getApplicationContext().getResources().getString(R.string.pts_string, data[userCurrentRankPosition].getPoints()));
						utilities.setCountryFlag(data[userCurrentRankPosition].getUser_country(), userCurrentFlagImageView);
						userCurrentRankLinearLayout.setVisibility(View.VISIBLE);
					} else {
						// Set boolean value response
						boolean isSpoken = false;
						// Loop the user's languages spoken to check of its corresponding to the
						//   selected language to filter
						for (int i = 0; i < userSpokenLanguages.length; i++) {
							if (spinner_1_value.equals(userSpokenLanguages[i])) {
								isSpoken = true;
							}
						}
						if (isSpoken) {
							userCurrentRankTextView.setText("");
							userCurrentNameTextView.setText(userName);
							userCurrentReputationTextView.setText(getApplicationContext().getResources().getString(R.string.pts_string, "0"));
							utilities.setCountryFlag(userCountry, userCurrentFlagImageView);
							if (!userProfilePicture.equals("") &&
									!data[userCurrentRankPosition].getUser_fb_id().equals("null"))
								utilities.setUserPicture(userProfilePicture, data[userCurrentRankPosition].getUser_fb_id(), userCurrentProfilePicImageView);
							userCurrentRankLinearLayout.setVisibility(View.VISIBLE);
						} else {
							userCurrentRankLinearLayout.setVisibility(View.GONE);
						}
					}
				} else {
					emptyViewLinearLayout.setVisibility(View.VISIBLE);
					leaderboardsList.clear();
					adapter = new MenuLeaderboardListViewAdapter(Menu_Leaderboards.this, leaderboardsList, userId);
					leaderboardsListView.setAdapter(adapter);
					userCurrentRankLinearLayout.setVisibility(View.GONE);
				}
				check_init = false;
			}
			if (leaderboardsSwipeRefreshLayout.isRefreshing())
				leaderboardsSwipeRefreshLayout.setRefreshing(false);
			if (isInit) {
				loadingDataLinearLayout.setVisibility(View.GONE);
				isInit = false;
			}
		}	// End of onPostExecute()
	}
	
	/**
	 * One instance per request, because an AsyncTask can be executed only once. The constructor
	 * runs on the UI thread and doInBackground runs on a worker thread. onPostExecute applies the
	 * result to the views and to activity state. Its own userId and password fields take
	 * precedence over the activity's fields inside this class.
	 */
	private class leaderboardGet extends AsyncTask<Void, Void, String> {
		MenuLeaderboardsData[] data;
		URL url;
		String api = "LEADERBOARD_GET";
		int status_code;	// API Response Status Code
		String userId, password;
		int spinner_1_pos, spinner_2_pos;
		String spinner_1_value, spinner_2_value;
		boolean isUserInRank = false;
		
		/**
		 * Converts positions to query values at creation. A language name is matched against
		 * languagesName and the last match wins. For timeframes, with distinct entries only i ==
		 * spinner_2_pos matches, so position 2 sends timeFrame[1].
		 */
		public leaderboardGet(String uId, String pass, int sp_1_pos, int sp_2_pos) {
			userId = uId;
			password = pass;
			spinner_1_pos = sp_1_pos;
			spinner_2_pos = sp_2_pos;
			
			if (spinner_1_pos == 0) {
				spinner_1_value = "";
			} else if (spinner_1_pos > 0) {
				for (int i = 1; i < globalAndLanguages.length; i++) {
					if (globalAndLanguages[spinner_1_pos].equals(languagesName[i - 1])) {
						spinner_1_value = languagesCode[i - 1];
					}
				}
			}
			NorrozaApplication.log_i("spinner_1_value", spinner_1_value);
			
			if (spinner_2_pos == 0) {
				spinner_2_value = "";
			} else if (spinner_2_pos > 0) {
				for (int i = 1; i < time.length; i++) {
					if (time[spinner_2_pos].equals(time[i])) {
						spinner_2_value = timeFrame[i - 1];
					}
				}
			}
			NorrozaApplication.log_i("spinner_2_value", spinner_2_value);
		}
		
		@Override
		protected void onPreExecute() {
			NorrozaApplication.log_i(TAG, "leaderboardGet::onPreExecute");
			// Display loading spinner in the middle of the listview
			if (isInit) {
				loadingDataLinearLayout.setVisibility(View.VISIBLE);
			}
			// Display swipe refresh loading view
			leaderboardsSwipeRefreshLayout.setRefreshing(true);
			// Initialize leaderboards list array
			if (leaderboardsList == null)
				leaderboardsList = new ArrayList<HashMap<String, String>>();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String getJson;
			try {
				// A new client per request, with 10 s to connect and 30 s per read. A read that
				// exceeds 30 s raises SocketTimeoutException, which is caught below.
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				// Both values are appended as they are. With spinner positions 0 and 0 the query
				// becomes language=&timeframe=.
				url = new URL("https://api.leaderboard-service.example/api/leaderboard/?language=" + spinner_1_value + "&timeframe=" + spinner_2_value);
				// Builds the HTTP Basic Authorization header from the user id and the stored auth
				// token.
				String credential = Credentials.basic(userId, password);

				Request request = new Request.Builder()
				 .url(url)
				 .addHeader("Authorization", credential)
				 .build();
				
				// A blocking call, which is acceptable here because doInBackground runs off the UI
				// thread.
				Response response = client.newCall(request).execute();
				
				status_code = response.code();
				// The status code is kept in a field for onPostExecute. 200 returns the JSON body,
				// 401 returns the api name as the message text, and any other code is folded into
				// 0 with a marker string.
				switch (status_code) {
					case 200:
						getJson = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("MESSAGE_JSON", getJson);
						
						// Retrieve the built array count
						leaderboards_count = jsonParser.getJSONArrayCount(getJson);
						if (leaderboards_count > 0) {
							data = new MenuLeaderboardsData[leaderboards_count];
							
							try {
								// Convert JSON string to JSON array
								JSONArray jsonArray = new JSONArray(getJson);

								// Each element is read back as a JSON string and mapped onto
								// MenuLeaderboardsData by Gson.
								for(int i = 0 ;i<leaderboards_count;i++){
									// Extract data from the JSON string
									data[i] = gson.fromJson(jsonArray.getString(i), MenuLeaderboardsData.class);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						break;
					case 401:
						getJson = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed or requesting user is not the question asker.");
						break;
					default:
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						NorrozaApplication.log_i("entity", response.body().string());
						// Resetting to 0 routes every unexpected code through the failure dialog
						// in onPostExecute. For example, a 500 response is reported as status 0.
						status_code = 0;
						getJson = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				getJson = "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				getJson = "SW";
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				getJson = "SW";
			}
			
			return getJson;
		}	// End of doInBackground()
		
		@Override
		protected void onPostExecute(String results) {
			NorrozaApplication.log_i(TAG, "leaderboardGet::onPostExecute");
			if (results != null) {
				// Status 0 and 401 both open the response dialog with the code and the result
				// text. 200 rebuilds the list, and any other value changes only the loading views
				// below.
				switch (status_code) {
					case 0:
						// Bring up the dialog that informs
						//   the user that the request failed
						utilities.createHttpResponseDialog(status_code, results, Menu_Leaderboards.this, 1, Menu_Leaderboards.this);
						break;
					case 401:
						// Bring up the dialog that informs the user
						//   that the authentication failed
						utilities.createHttpResponseDialog(status_code, results, Menu_Leaderboards.this, 1, Menu_Leaderboards.this);
						break;
					case 200:
						// Handle successful status code
						
						// Store json data to cache
						leaderboardsDataToCache = results;
						
						// Save json data to cache
						SharedPreferences cacheData = getSharedPreferences("CACHE_DATA", MODE_PRIVATE);
						// commit writes synchronously on the UI thread. Only a 200 response
						// replaces the cached JSON.
						cacheData.edit().putString("CACHE_DATA_LEADERBOARDS", leaderboardsDataToCache).commit();
						
						// Cleared before filling, so repeated loads replace the rows instead of
						// appending to them.
						leaderboardsList.clear();
						if (leaderboards_count > 0) {
							emptyViewLinearLayout.setVisibility(View.GONE);
							NorrozaApplication.log_i(TAG, "leaderboards_count: " + leaderboards_count);
							for (int i = 0; i < leaderboards_count; i++) {
								// Marks the signed-in user's row while the maps are built. If the
								// id appears more than once, the last index wins.
								if (userId.equals(data[i].getUser_id())) {
									isUserInRank = true;
									userCurrentRankPosition = i;
								}
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("POSITION", data[i].getPosition());
								hashMap.put("POINTS", data[i].getPoints());
								hashMap.put("USER_ID", data[i].getUser_id());
								hashMap.put("USER_NAME", data[i].getUser_name());
								hashMap.put("USER_FB_ID", data[i].getUser_fb_id());
								hashMap.put("USER_COUNTRY", data[i].getUser_country());
								hashMap.put("USER_XP", data[i].getUser_xp());
								hashMap.put("USER_LEVEL", data[i].getUser_level());
								hashMap.put("USER_PROFILE_PIC", data[i].getUser_profile_pic());
								leaderboardsList.add(hashMap);
							}
							
							// Initialize listview with adapter
							adapter = new MenuLeaderboardListViewAdapter(Menu_Leaderboards.this, leaderboardsList, userId);
							leaderboardsListView.setAdapter(adapter);
							if (!isChangeFilter)
								leaderboardsListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
							
							// Show the user's own rank if the user is in the results
							if (isUserInRank) {
								// The picture is set only when a stored profile picture exists and
								// the row's value is not the literal string "null".
								if (!userProfilePicture.equals("") &&
										!data[userCurrentRankPosition].getUser_fb_id().equals("null"))
									utilities.setUserPicture(data[userCurrentRankPosition].getUser_profile_pic(), data[userCurrentRankPosition].getUser_fb_id(), userCurrentProfilePicImageView);
								userCurrentRankTextView.setText(data[userCurrentRankPosition].getPosition());
								userCurrentNameTextView.setText(data[userCurrentRankPosition].getUser_name());
								// pts_string is formatted with the row's points, for example "120"
								// pts.
								userCurrentReputationTextView.setText(getApplicationContext().getResources().getString(R.string.pts_string, data[userCurrentRankPosition].getPoints()));
								utilities.setCountryFlag(data[userCurrentRankPosition].getUser_country(), userCurrentFlagImageView);
								userCurrentRankLinearLayout.setVisibility(View.VISIBLE);
							} else {
								// Set boolean value response
								boolean isSpoken = false;
								// Loop the user's languages spoken to check of its corresponding to the
								//   selected language to filter
								for (int i = 0; i < userSpokenLanguages.length; i++) {
									if (spinner_1_value.equals(userSpokenLanguages[i])) {
										isSpoken = true;
									}
								}
								if (isSpoken) {
									userCurrentRankTextView.setText("");
									userCurrentNameTextView.setText(userName);
									userCurrentReputationTextView.setText(getApplicationContext().getResources().getString(R.string.pts_string, "0"));
									utilities.setCountryFlag(userCountry, userCurrentFlagImageView);
									NorrozaApplication.log_i(TAG, "userCurrentRankPosition: " + userCurrentRankPosition);
									userCurrentRankLinearLayout.setVisibility(View.VISIBLE);
								} else {
									userCurrentRankLinearLayout.setVisibility(View.GONE);
								}
							}
						} else {
							// An empty result shows the empty view, sets an empty adapter so old
							// rows disappear, and hides the own-rank row.
							emptyViewLinearLayout.setVisibility(View.VISIBLE);
							leaderboardsList.clear();
							adapter = new MenuLeaderboardListViewAdapter(Menu_Leaderboards.this, leaderboardsList, userId);
							leaderboardsListView.setAdapter(adapter);
							userCurrentRankLinearLayout.setVisibility(View.GONE);
						}
						// Only a 200 response clears this. After a failed first load, spinner
						// changes still do not fetch until a refresh succeeds.
						check_init = false;
						break;
					default:
						break;
				}
			}
			// Runs for every outcome, so the refresh indicator stops and the first-load overlay
			// hides even after an error.
			if (leaderboardsSwipeRefreshLayout.isRefreshing())
				leaderboardsSwipeRefreshLayout.setRefreshing(false);
			if (isInit) {
				loadingDataLinearLayout.setVisibility(View.GONE);
				isInit = false;
			}
			// Reset after each load, so the next pull-to-refresh restores the saved scroll
			// position again.
			if (isChangeFilter) {
				isChangeFilter = false;
			}
		}	// End of onPostExecute()
	}

}
