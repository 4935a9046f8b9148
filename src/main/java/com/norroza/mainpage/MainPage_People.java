/*
 * Shows a scrollable list of people under a header row that opens a group chat, filled first from
 * JSON cached in SharedPreferences and then from an HTTP endpoint that uses basic authentication.
 * Loading is driven through the static getPeopleHandler: message 0 or 1 starts a cache or network
 * load, 2 starts a reload and scrolls to the top, 3 shows the refresh spinner, and 4 rewrites the
 * header text. Each background task fills peopleData and total_user_count, then hands the raw JSON
 * to parsePeopleData. That method turns the first page into peopleList rows and rebuilds the
 * adapter, and the scroll listener appends further pages when the bottom is reached. The last
 * parsed JSON is kept in peopleToCache and written back to the cache when state is saved and when
 * the view is destroyed.
 */
package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.custom.adapter.MainPagePeopleListViewAdapter;
import com.norroza.gson.data.MainPagePeopleData;
import com.norroza.menu.Menu_Message_GroupChat;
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

public class MainPage_People extends NorrozaBaseFragment {
	
	/**
	 * Bundle key under which mContent survives recreation; onCreate reads it back and
	 * onSaveInstanceState writes it.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	private String mContent = "???";
	
	private static String TAG = "MainPage_People";
	
	private String userId;
	private String password;

	private RelativeLayout mainPagePeopleRelativeLayout;
    private SwipeRefreshLayout peopleSwipeRefreshLayout;
    public MainPagePeopleListViewAdapter adapter;
    public ArrayList<HashMap<String, String>> peopleList;
    private ListView peopleListView;
    
    private View headerView;
    private TextView enterGroupChatTextView;
    
	private LinearLayout emptyViewLinearLayout;
	
	Resources getAppResources;
	
	private MainPagePeopleData[] peopleData;
	
	/**
	 * Page size for adding rows; 40 is only the default, and onCreateView replaces it with a value
	 * derived from the screen height.
	 */
	private int show_user_at_one_time = 40; // 40 users
	
	/**
	 * Scroll position recorded when scrolling stops and restored by parsePeopleData after the
	 * adapter is replaced, so a reload keeps the user's place.
	 */
	private int lastItemPosition = 0; // the index of the first visible row
    private int lastItemPositionFromTop = 0; // pixel offset from listView top
    
    /**
     * total_user_count is the number of entries in peopleData, and user_in_list_view_count is how
     * many of them have gone through setDataToPeopleArrayList. peopleList can hold fewer rows than
     * that count, because some entries are skipped.
     */
    private int total_user_count = 0;
    private int user_in_list_view_count = 0;
    
    private LinearLayout loadingDataLinearLayout;
    
    /**
     * peopleToCache holds the JSON of the last parse, which is later written to the cache.
     * peopleFromCache holds whatever was last read from the cache.
     */
    public String peopleToCache = "";
    public String peopleFromCache = "";
    
    /**
     * Static, so code outside this fragment can post message codes 0 to 4; it is reassigned on
     * each onCreateView, so it always points at the newest view.
     */
    public static Handler getPeopleHandler;
    
    /**
     * isPullToFresh stops message 2 from starting a second fetch until parsePeopleData clears it.
     * isChangeFilter is static and is also cleared there.
     */
    private boolean isPullToFresh = false;
    public static boolean isChangeFilter = false;
    
    /**
     * Stays true until the first parsePeopleData; message 0 and the loading view depend on it.
     */
    private boolean is_init = true;
    
    private String[] languagesCode;
    private String[] languagesName;
    private String[] important_languagesCode;
    private String[] important_languagesName;
    
    private String browse_target_language;
    private String browse_interest_language;
    private String browse_target_gender;
    private String browse_target_age_from;
    private String browse_target_age_to;
    private String browse_target_location;
    private String browse_target_fluency;
    private String browse_target_country;
    
	/**
	 * Builds mContent by repeating content 20 times, separated by single spaces. For example, "a"
	 * gives twenty "a"s joined by spaces, 39 characters; deleteCharAt drops only the trailing
	 * space.
	 */
	public static MainPage_People newInstance(String content) {
		
		MainPage_People fragment = new MainPage_People();

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			builder.append(content).append(" ");
		}
		builder.deleteCharAt(builder.length() - 1);
		fragment.mContent = builder.toString();
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		utilities.checkAppLanguage(getActivity().getApplicationContext());
		
		final View rootView = inflater.inflate(R.layout.activity_main_page_people, container, false);
		
		getAppResources = getActivity().getApplicationContext().getResources();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// The height left after the title, a margin and the hint image is integer-divided by the
		// row dimension, then multiplied by 8, so the page size is always a multiple of 8. For
		// example, with 1920 px height, 280 px of deductions and a 300 px row, 1640 / 300 = 5, and
		// 5 * 8 = 40 users per page.
		show_user_at_one_time = (displayMetrics.heightPixels - getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.windowTitleSize) - getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.marginOrPadding_5) - getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.custPeopleHint_2ImageSize)) / getActivity().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.marginOrPadding_100) * 4 * 2;
		
		// These credentials build the Authorization header in peopleGet; both default to an empty
		// string when nothing is stored.
		final SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		
		languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);
		
		important_languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.important_languages_2_digits);
		important_languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.important_languages_name);
		utilities.sortLanguagesByAlphabetical(important_languagesName, important_languagesCode);
		
		mainPagePeopleRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.main_page_people_relativelayout);
		
		peopleSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_people_swipe_refresh_layout);
		peopleSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1), getAppResources.getColor(R.color.swipeRefreshProgress2), getAppResources.getColor(R.color.swipeRefreshProgress3));
		peopleListView = (ListView) rootView.findViewById(R.id.main_people_listview);
		
		emptyViewLinearLayout = (LinearLayout) rootView.findViewById(R.id.custom_main_people_no_people_view_main_linearlayout);
		emptyViewLinearLayout.setVisibility(View.GONE);
		
		loadingDataLinearLayout = (LinearLayout) rootView.findViewById(R.id.main_page_people_loading_data_linearlayout);
		
		// The header takes list position 0, so ListView positions and getCount() include it, and
		// they are one more than the peopleList indexes.
		headerView = inflater.inflate(R.layout.main_people_enter_group_chat_layout, null);
		
		enterGroupChatTextView = (TextView) headerView.findViewById(R.id.enter_group_chat_textview);
		
		// The header is added here, before parsePeopleData sets an adapter, as older ListView
		// versions require headers to be added before setAdapter.
		peopleListView.addHeaderView(headerView);
		
		peopleListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// While both a filter change and a pull refresh are pending, scroll events are
				// ignored, so no position is recorded and no page is appended during the reload.
				if (isChangeFilter && isPullToFresh) {
					
				} else {
					
					if (scrollState == SCROLL_STATE_IDLE) {
						
						if (view != null) {
							
							// The first visible position and its child's top offset are what
							// parsePeopleData passes to setSelectionFromTop; with no child, the
							// offset falls back to 0.
							lastItemPosition = view.getFirstVisiblePosition();
							if (view.getChildAt(0) != null) {
								lastItemPositionFromTop = view.getChildAt(0).getTop();
							} else {
								lastItemPositionFromTop = 0;
							}
							
							NorrozaApplication.log_i(TAG, "lastItemPosition: " + lastItemPosition);
							NorrozaApplication.log_i(TAG, "lastItemPositionFromTop: " + lastItemPositionFromTop);
							
							// The bottom is reached when the last visible position equals
							// getCount() - 1, a count that includes the header row.
							if (view.getLastVisiblePosition() == view.getCount() - 1) {
								
								if (adapter != null && peopleList != null && peopleList.size() != 0) {
									// Load the next page of users into the list
				                    if (user_in_list_view_count != total_user_count) {
				                    	// For example, with 100 users, 40 shown and a page of 40:
				                    	// the 60 remaining exceed 40, so indexes 40 to 79 are
				                    	// added. On the next pass the 20 remaining do not exceed
				                    	// 40, so the else branch adds 80 to 99 and sets the count
				                    	// to 100.
				                    	if (total_user_count - user_in_list_view_count > show_user_at_one_time) {
										
											for (int i = user_in_list_view_count; i < user_in_list_view_count + show_user_at_one_time; i++) {
												
												setDataToPeopleArrayList(i);
											}
											
											user_in_list_view_count += show_user_at_one_time;
											
						                    } else {
						                    	
						                    	// The loop bound works out to total_user_count, so
						                    	// this adds every remaining entry.
						                    	for (int i = user_in_list_view_count; i < user_in_list_view_count + (total_user_count - user_in_list_view_count); i++) {
													
													setDataToPeopleArrayList(i);
												}
						                    	
						                    	user_in_list_view_count = total_user_count;
						                    }
				                    	
				                    	// The adapter was built on this same peopleList object, so
				                    	// notifying it shows the rows just appended.
				                    	adapter.notifyDataSetChanged();
				                    }
								}
								
							}
						}
					}
				}
			}
		});
		
		peopleSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				
				// Without a connection the spinner is stopped at once, because no task will stop
				// it.
				if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
					
					new peopleGet(userData).execute();
				} else {
					peopleSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});
		
		getPeopleHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// The cache is read again for every message, so cases 0 and 1 decide on the JSON
				// stored most recently.
				final SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
				peopleFromCache = cacheData.getString("CACHE_DATA_PEOPLE", "");
				
				switch(msg.what) {
				// Only has an effect before the first parse: it loads from the cache if that holds
				// anything, otherwise it fetches from the network if there is no adapter yet.
				// After is_init turns false, message 0 does nothing.
				case 0:
					
					NorrozaApplication.log_i("MainPage_People", "HANDLER");
					if (!peopleFromCache.equals("") && is_init) { // Load cache
						
						new peopleGetFromCache(userData).execute();
						
					} else {
						
						if (adapter == null && is_init) {
							
							if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
								new peopleGet(userData).execute();
							}
						}
					}
					break;
					
				// Prefers the cache whenever it is not empty. peopleGetFromCache then starts its
				// own network fetch, so the cached list shows first and is replaced by fresh data.
				case 1:
					
					if (!peopleFromCache.equals("")) { // Load cache
						
						new peopleGetFromCache(userData).execute();
						
					} else {
						
						if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
							new peopleGet(userData).execute();
						}
					}
					break;
					
				// Reloads from the network and scrolls to the top. isPullToFresh blocks repeated
				// requests until parsePeopleData resets it.
				case 2:
					
					if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
						
						if (!isPullToFresh) {
							isPullToFresh = true;
							new peopleGet(userData).execute();
							
							// Runs after the current message. Jumping to row 5 first keeps the
							// smooth scroll to position 0 short when the list is scrolled far
							// down.
							new Handler().post(new Runnable() {
								
								@TargetApi(Build.VERSION_CODES.HONEYCOMB)
								@Override
								public void run() {
									
									if (adapter != null) {
										
										NorrozaApplication.log_i(TAG, "peopleListView.getFirstVisiblePosition(): " + peopleListView.getFirstVisiblePosition());
										if (peopleList.size() > 5 && peopleListView.getFirstVisiblePosition() > 5) {
											
											peopleListView.setSelection(5);
										}
										
										peopleListView.smoothScrollToPositionFromTop(0, 0);
									}
								} });
							
							peopleListView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				case 3:
					
					// Shows the spinner only; the onPostExecute of either task hides it again.
					peopleSwipeRefreshLayout.setRefreshing(true);
					break;
					
				case 4:
					
					// Uses MainPage's static language name, while the text set during onCreateView
					// comes from the stored browse language code.
					enterGroupChatTextView.setText(getResources().getString(R.string.main_page_people_enter_group_chat_textview_string, MainPage.browse_target_language_name));
					break;
					
				default:
					
					break;
				
				}
			}
			
		};

		// The first load after the view is built: the cache if present, otherwise the network.
		getPeopleHandler.sendEmptyMessage(1);
		
		// The stored language code is turned into a display name with the language arrays sorted
		// above.
		browse_target_language = userData.getString("USER_BROWSE_TAEGET_LANGUAGE", "");
		
        String browse_target_language_name = utilities.getLanguageNameFromLanguageCode(browse_target_language, languagesCode, languagesName);
        
        NorrozaApplication.log_i(TAG, "browse_target_language_name: " + browse_target_language_name);
        
		enterGroupChatTextView.setText(getResources().getString(R.string.main_page_people_enter_group_chat_textview_string, browse_target_language_name));
        
        // The group chat is opened only when connected, and its id and name come from MainPage's
        // static fields.
        enterGroupChatTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
					
					Intent intent = new Intent(getActivity(), Menu_Message_GroupChat.class);
					intent.putExtra("PACKAGE_NAME", getActivity().getPackageName());
					intent.putExtra("GROUP_ID", MainPage.browse_target_language_code);
					intent.putExtra("GROUP_NAME", MainPage.browse_target_language_name);
					startActivity(intent);
				}
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_CONTENT, mContent);
		
		final SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
		// commit() writes at once, so the next onCreateView can show the list from the cache
		// before the network answers.
		cacheData.edit().putString("CACHE_DATA_PEOPLE", peopleToCache).commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		final SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
		// Writes the cache again here, as the view can be destroyed without onSaveInstanceState
		// being called.
		cacheData.edit().putString("CACHE_DATA_PEOPLE", peopleToCache).commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Expects a task to have set peopleData and total_user_count and created peopleList. It
	 * rebuilds the first page, replaces the adapter, restores the scroll position, re-reads the
	 * browse filters, signals MainPage and clears the loading flags.
	 */
	public void parsePeopleData(String results) {
		
		NorrozaApplication.log_i(TAG, "results: " + results);
		
		peopleToCache = results;
		
		// The list is cleared before every parse, because the rows are added again from the first
		// user.
		peopleList.clear();
		
		// For example, a page size of 40 with 25 users adds all 25, while with 100 users only
		// indexes 0 to 39 are added and the scroll listener adds the rest.
		if (total_user_count > 0) {
			
			if (total_user_count > show_user_at_one_time) {
				user_in_list_view_count = show_user_at_one_time;
			} else {
				user_in_list_view_count = total_user_count;
			}
			
            for (int i = 0; i < user_in_list_view_count; i++) {
                setDataToPeopleArrayList(i);
            }
            
            NorrozaApplication.log_i(TAG, "peopleList.size(): " + peopleList.size());
            
            // Entries lacking both an fb id and a picture are skipped, so a positive total can
            // still leave the list empty and show the empty view.
            if (peopleList.size() > 0) {
            	emptyViewLinearLayout.setVisibility(View.GONE);
            } else {
            	emptyViewLinearLayout.setVisibility(View.VISIBLE);
            }
            
            // setAdapter resets the scroll position, so setSelectionFromTop has to follow it to
            // put back the position saved by the scroll listener.
            adapter = new MainPagePeopleListViewAdapter(getActivity(), peopleList);
            adapter.notifyDataSetChanged();
            peopleListView.setAdapter(adapter);
            peopleListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
            
		} else {
			
            adapter = new MainPagePeopleListViewAdapter(getActivity(), peopleList);
            adapter.notifyDataSetChanged();
            peopleListView.setAdapter(adapter);
            
            NorrozaApplication.log_i(TAG, "peopleList.size(): " + peopleList.size());
            
        	emptyViewLinearLayout.setVisibility(View.VISIBLE);
		}
		
        final SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		browse_target_language = userData.getString("USER_BROWSE_TAEGET_LANGUAGE", "");
		browse_interest_language = userData.getString("USER_BROWSE_INTEREST_LANGUAGE", "");
		browse_target_gender = userData.getString("USER_BROWSE_TARGET_GENDER", "");
		browse_target_age_from = userData.getString("USER_BROWSE_TARGET_AGE_FROM", "");
		browse_target_age_to = userData.getString("USER_BROWSE_TARGET_AGE_TO", "");
		// These values are read with the key strings as stored, including the AGE in the location,
		// fluency and country keys.
		browse_target_location = userData.getString("USER_BROWSE_TARGET_AGE_LOCATION", "");
		browse_target_fluency = userData.getString("USER_BROWSE_TARGET_AGE_FLUENCY", "");
		browse_target_country = userData.getString("USER_BROWSE_TARGET_AGE_COUNTRY", "");
		
		// Sent after every parse, whether the result came from the cache or from the network.
		MainPage.mainPageHandler.sendEmptyMessage(2);
		
		// The loading view is hidden on the first parse only; later reloads leave it alone unless
		// a filter change had shown it.
		if (is_init) {
			loadingDataLinearLayout.setVisibility(View.GONE);
			is_init = false;
		}
		
		if (isPullToFresh) {
			isPullToFresh = false;
		}
		
		if (isChangeFilter) {
			loadingDataLinearLayout.setVisibility(View.GONE);
			isChangeFilter = false;
		}
	}
	
	/**
	 * Adds a row for peopleData[position] only when the user has a non-empty fb id or a non-empty
	 * picture, treating the text "null" as missing. Both branches store the same four keys. For
	 * example, an fb id of "null" with an empty picture adds nothing, so peopleList indexes stop
	 * matching peopleData indexes. Callers keep position below total_user_count.
	 */
	private void setDataToPeopleArrayList(int position) {
		
		NorrozaApplication.log_i("position", String.valueOf(position));
		NorrozaApplication.log_i("id", peopleData[position].getId());
		NorrozaApplication.log_i("user_name", peopleData[position].getUser_name());
		NorrozaApplication.log_i("user_fb_id", peopleData[position].getUser_fb_id());
		NorrozaApplication.log_i("user_profile_pic", peopleData[position].getUser_profile_pic());
		
		HashMap<String, String> map = new HashMap<String, String>();									                    
                    
        if (peopleData[position].getUser_fb_id() != null && !peopleData[position].getUser_fb_id().equals("null") && !peopleData[position].getUser_fb_id().equals("")) {
        	
            map.put("ID", peopleData[position].getId());
            map.put("USER_NAME", peopleData[position].getUser_name());
            map.put("USER_FB_ID", peopleData[position].getUser_fb_id());
            map.put("USER_PROFILE_PIC", peopleData[position].getUser_profile_pic());
            peopleList.add(map);
            
        } else if (peopleData[position].getUser_profile_pic() != null && !peopleData[position].getUser_profile_pic().equals("null") && !peopleData[position].getUser_profile_pic().equals("")) {
        	
        	map.put("ID", peopleData[position].getId());
        	map.put("USER_NAME", peopleData[position].getUser_name());
        	map.put("USER_FB_ID", peopleData[position].getUser_fb_id());
            map.put("USER_PROFILE_PIC", peopleData[position].getUser_profile_pic());
            peopleList.add(map);
            
        }
	}
	
	/**
	 * Fetches the people list over HTTP on a background thread and, on status 200, fills
	 * peopleData and total_user_count for parsePeopleData.
	 */
	private class peopleGet extends AsyncTask<Void, Void, String> {
		
		String api = "PEOPLE_GET";
		
		int status_code;
		URL url;
		
		SharedPreferences userData;
		
		public peopleGet(SharedPreferences userData) {
			this.userData = userData;
		}

		@Override
		protected void onPreExecute() {
			
			// Zeroing both counters before the fetch makes the scroll listener's paging check fail
			// while the task runs.
			total_user_count = 0;
			user_in_list_view_count = 0;
			
			// peopleList is created lazily here, and parsePeopleData and the scroll listener rely
			// on it being non-null.
			if (peopleList == null) {
				peopleList = new ArrayList<HashMap<String,String>>();
			}
			
			if (is_init && adapter == null) {
				loadingDataLinearLayout.setVisibility(View.VISIBLE);
			}
			
			if (isPullToFresh || isChangeFilter) {
				
				if (isChangeFilter) {
				}
				
				NorrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
				NorrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));
				
			} else {
				
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			
			String returnString = "";
			
			OkHttpClient client = null;
			Response response;
			Request request;
			try {
				
				client = new OkHttpClient();
				// A connect or read that exceeds these limits ends in SocketTimeoutException and
				// the CTE result.
				client.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30 * 1000, TimeUnit.MILLISECONDS);
				
				url = new URL("https://people-api.example/api/people/");

				String credential = Credentials.basic(userId, password);
				request = new Request.Builder()
				.url(url)
				.addHeader("Authorization", credential)
				.build();
				
				// execute() blocks, which is only acceptable because this runs on the AsyncTask
				// background thread.
				response = client.newCall(request).execute();
				status_code = response.code();
				
				switch (status_code) {
			
				case 200:
					String JSON = response.body().string();
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
					NorrozaApplication.log_i("JSON", JSON);
					
					// peopleData is replaced only when the count is positive; with 0 the old array
					// stays, but nothing reads past total_user_count.
					total_user_count = jsonParser.getJSONArrayCount(JSON);
					if (total_user_count > 0) {

						peopleData = new MainPagePeopleData[total_user_count];
						
						JSONArray getAllUserJsonArray = new JSONArray(JSON);
						for (int i = 0; i < total_user_count; i++) {
							// Each array element is taken back out as a JSON string and mapped by
							// gson onto MainPagePeopleData.
							peopleData[i] = gson.fromJson(getAllUserJsonArray.getString(i), MainPagePeopleData.class);
						}
					}
					
					returnString = JSON;
					break;
					
				case 401:
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
					
					// For 401 the result is the api label and status_code stays 401, which
					// onPostExecute ignores.
					returnString = api;
					break;
					
				default:
				    
					// Other statuses are reset to 0, so onPostExecute skips parsing.
					status_code = 0;
				    NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
				    
				    NorrozaApplication.log_i("entity", response.body().string());
				    
				    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
				    
				    returnString = "SW";
					break;
				}
				
			} catch (SocketTimeoutException e) {
				
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				
				status_code = 0;
				returnString = "CTE";
				
			} catch (IOException e) {
				
				NorrozaApplication.log_i("IOException: ", e.toString());
				
				status_code = 0;
				returnString = "SW";
				
			} catch (Exception e) {
				
				NorrozaApplication.log_i("Exception: ", e.toString());
				
				status_code = 0;
				returnString = "SW";
			
			}

			return returnString;
		}
		
		@Override
		protected void onPostExecute(String results) {
			
			try {
				
				// The spinner stops and the list is shown whatever the result.
				peopleSwipeRefreshLayout.setRefreshing(false);
				
				peopleListView.setVisibility(View.VISIBLE);
				
				if (results != null) {
					
					// Only status 200 parses; in every other case the current list stays as it is.
					switch (status_code) {
	
					case 200:
						// Parse response data
						parsePeopleData(results);
						break;
						
					case 0:
						break;
						
					default:
						
						break;
					}
				}
				
			} catch (Exception e) {
				
				NorrozaApplication.log_i("People Get", e.toString());
				
				cancel(true);
			}
			
		}
	}
	
	/**
	 * Reads the cached JSON, parses it the same way peopleGet does, shows it, and then starts a
	 * network fetch.
	 */
	private class peopleGetFromCache extends AsyncTask<Void, Void, String> {

		SharedPreferences userData;
		
		public peopleGetFromCache(SharedPreferences userData) {
			this.userData = userData;
		}

		@Override
		protected void onPreExecute() {
			
			total_user_count = 0;
			user_in_list_view_count = 0;
			
			if (peopleList == null) {
				peopleList = new ArrayList<HashMap<String,String>>();
			}
			
			if (is_init && adapter == null) {
				loadingDataLinearLayout.setVisibility(View.VISIBLE);
			}
			
			if (isPullToFresh || isChangeFilter) {
				
				if (isChangeFilter) {
					
				}
				
				NorrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
				NorrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));
				
			} else {
				
			}
		}
	
		@Override
		protected String doInBackground(Void... params) {
			
			try {
				
				final SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
				peopleFromCache = cacheData.getString("CACHE_DATA_PEOPLE", "");
				
				// Reads the same cache key that onSaveInstanceState and onDestroyView write, so
				// the count comes from the last parsed JSON.
				total_user_count = jsonParser.getJSONArrayCount(peopleFromCache);
				if (total_user_count > 0) {

					peopleData = new MainPagePeopleData[total_user_count];
					
					JSONArray getAllUserJsonArray;
					try {
						
						getAllUserJsonArray = new JSONArray(peopleFromCache);
						
						for (int i = 0; i < total_user_count; i++) {
							peopleData[i] = gson.fromJson(getAllUserJsonArray.getString(i), MainPagePeopleData.class);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			} catch (NullPointerException e) {
				
				e.printStackTrace();
				
			}
			
			// Returns the cached string as read; parsePeopleData will copy it into peopleToCache.
			return peopleFromCache;
		}
		
		@Override
		protected void onPostExecute(String results) {
			
			try {
				
				peopleSwipeRefreshLayout.setRefreshing(false);
				
				// Unlike peopleGet, this hides the loading view whatever the cache held.
				loadingDataLinearLayout.setVisibility(View.GONE);
				peopleListView.setVisibility(View.VISIBLE);
				
				if (results != null) {
					
					// No status is checked here, so whatever the cache held is parsed.
					parsePeopleData(results);
				}
				
			} catch (Exception e) {
				
				NorrozaApplication.log_i("People Get", e.toString());
				
				cancel(true);
			}
			
			// Outside the try, so fresh data is requested even when showing the cache threw an
			// exception.
			if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
				new peopleGet(userData).execute();
			}
		}
	}
	
}
