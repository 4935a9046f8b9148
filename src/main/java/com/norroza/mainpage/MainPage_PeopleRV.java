/*
 * Shows a four-column grid of people loaded from a server and cached as raw JSON in
 * SharedPreferences, adding rows to the grid 40 at a time as the user scrolls. onCreateView builds
 * the grid and then sends message 1 to the static getPeopleHandler. That handler starts either
 * peopleGetFromCache, which reads the cached JSON and then fetches from the server, or peopleGet,
 * which fetches from the server directly. Both tasks fill peopleData and total_user_count before
 * calling parsePeopleData, which rebuilds peopleList from the first batch; the scroll listener
 * appends later batches through setDataToPeopleArrayList. The last parsed JSON is held in
 * peopleToCache and written back to the cache when state is saved or the view is destroyed, while
 * the flags is_init, isPullToFresh and isChangeFilter steer which load runs and which overlays are
 * shown.
 */
package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.custom.adapter.MainPagePeopleRecyclerViewAdapter;
import com.norroza.custom.drawer.PeopleDividerItemDecoration;
import com.norroza.gson.data.MainPagePeopleData;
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

public class MainPage_PeopleRV extends NorrozaBaseFragment {
	/**
	 * Bundle key under which mContent is saved in onSaveInstanceState and restored in onCreate.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	private static String TAG = "MainPage_PeopleRV";

	private LinearLayout emptyViewLinearLayout;
	private LinearLayout loadingDataLinearLayout;

	/**
	 * Public and static so other code can post messages to it; it is replaced on each
	 * onCreateView, so messages reach the most recently built view.
	 */
	public static Handler getPeopleHandler;
	private RecyclerView peopleRecyclerView;
	private RelativeLayout mainPagePeopleRelativeLayout;
	/**
	 * The adapter is built over the same peopleList reference, so adding to peopleList and calling
	 * notifyDataSetChanged is how new rows reach the grid.
	 */
	public MainPagePeopleRecyclerViewAdapter adapter;
	public ArrayList<HashMap<String, String>> peopleList;

	/**
	 * Every parsed user from the last load, while peopleList holds only the rows taken from it so
	 * far that passed the filter in setDataToPeopleArrayList.
	 */
	private MainPagePeopleData[] peopleData;

	private String userId;
	private String password;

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

	private int show_user_at_one_time = 40;
	private int lastItemPosition = 0;
	private int lastItemPositionFromTop = 0;
	private int total_user_count = 0;
	/**
	 * Counts positions of peopleData already consumed, not rows in peopleList, because
	 * setDataToPeopleArrayList can skip an entry without adding a row.
	 */
	private int user_in_list_view_count = 0;

	/**
	 * peopleToCache holds the raw JSON of the last load passed to parsePeopleData; peopleFromCache
	 * holds what was last read back from the CACHE_DATA preferences.
	 */
	public String peopleToCache = "";
	public String peopleFromCache = "";

	/**
	 * Public and static so it can be set from outside; parsePeopleData clears it and hides the
	 * loading overlay once a load completes.
	 */
	public static boolean isChangeFilter = false;

	private SwipeRefreshLayout peopleSwipeRefreshLayout;
	private boolean isPullToFresh = false;

	/**
	 * Stays true until the first load is parsed; it gates the loading overlay and makes message 0
	 * prefer the cache.
	 */
	private boolean is_init = true;

	Resources getAppResources;

	private String mContent = "???";

	/**
	 * The content is repeated 20 times with one space between copies, since the trailing space is
	 * removed; for "ab" this gives 20 copies of "ab" and 59 characters in all.
	 */
	public static MainPage_PeopleRV newInstance(String content) {
		MainPage_PeopleRV fragment = new MainPage_PeopleRV();
		NorrozaApplication.log_i(TAG, "Fragment id: " + fragment.getId());
		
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
		// Restores the repeated content string only when a saved state holds it; otherwise the
		// value from newInstance or the default stays.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		utilities.checkAppLanguage(getActivity().getApplicationContext());
		View root = inflater.inflate(R.layout.activity_main_page_people_rv, container, false);

		getAppResources = getActivity().getApplicationContext().getResources();

		// The id and auth token default to empty strings when absent and are the user name and
		// password of the Basic auth header sent by peopleGet.
		SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		languagesName = getAppResources.getStringArray(R.array.languages_name);
		languagesCode = getAppResources.getStringArray(R.array.languages_code_2_digits);
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);

		important_languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.important_languages_2_digits);
		important_languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.important_languages_name);
		utilities.sortLanguagesByAlphabetical(important_languagesName, important_languagesCode);

		mainPagePeopleRelativeLayout = (RelativeLayout) root.findViewById(R.id.main_page_people_relativelayout);

		peopleSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.main_people_swipe_refresh_layout);
		peopleSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1), getAppResources.getColor(R.color.swipeRefreshProgress2), getAppResources.getColor(R.color.swipeRefreshProgress3));

		peopleRecyclerView = (RecyclerView) root.findViewById(R.id.main_people_recyclerview);

        // With the span sizes below, position 0 fills a whole row, and positions 1 to 4, 5 to 8
        // and so on each share a row of four.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getActivity(),
                4);   //span count: 4
        // The first item (header) spans the full row
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 ? 4 : 1 );
            }
        });

        peopleRecyclerView.setLayoutManager(gridLayoutManager);     //Using GridLayout as RecyclerView Layout Manager. span count: 4
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());

        int marginValue = (int) getAppResources.getDimension(R.dimen.marginOrPadding_12_5);
        // The decoration gets the same span count of 4 as the layout manager, together with the
        // margin read just above.
        peopleRecyclerView.addItemDecoration(new PeopleDividerItemDecoration(4, marginValue));

		emptyViewLinearLayout = (LinearLayout) root.findViewById(R.id.custom_main_people_no_people_view_main_linearlayout);
		emptyViewLinearLayout.setVisibility(View.GONE);

		loadingDataLinearLayout = (LinearLayout) root.findViewById(R.id.main_page_people_loading_data_linearlayout);

        // When scrolling stops, this records the first visible position and its top offset, then
        // appends the next batch if the last adapter item is visible; with 95 users and 40 shown,
        // it adds positions 40 to 79, next time 80 to 94, and after that nothing.
        peopleRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                if ( ! isChangeFilter || ! isPullToFresh ) {
                    if ( scrollState == RecyclerView.SCROLL_STATE_IDLE && recyclerView != null ) {
                        //Check Last Position and Last Position from Top
                        lastItemPosition = ( (LinearLayoutManager) peopleRecyclerView.getLayoutManager() ).findFirstVisibleItemPosition();
                        if ( recyclerView.getChildAt(0) != null ) {
                            lastItemPositionFromTop = recyclerView.getChildAt(0).getTop();
                        } else {
                            lastItemPositionFromTop = 0;
                        }
                        NorrozaApplication.log_i(TAG, "lastItemPosition: " + lastItemPosition);
                        NorrozaApplication.log_i(TAG, "lastItemPositionFromTop: " + lastItemPositionFromTop);

                        // At the end of the list, append the next batch of users
                        int lastPosition = ( (LinearLayoutManager) peopleRecyclerView.getLayoutManager() ).findLastVisibleItemPosition();
                        if ( lastPosition == adapter.getItemCount() - 1 ) {
                            if ( adapter != null && peopleList != null && peopleList.size() != 0 && user_in_list_view_count != total_user_count ) {
                                // More than a full batch remains, so exactly show_user_at_one_time
                                // positions are consumed; otherwise the else branch takes whatever
                                // is left and marks all users as consumed.
                                if ( total_user_count - user_in_list_view_count > show_user_at_one_time ) {
                                    for (int i = user_in_list_view_count; i < ( user_in_list_view_count + show_user_at_one_time ); i++) {
                                        setDataToPeopleArrayList(i);
                                    }
                                    user_in_list_view_count = user_in_list_view_count + show_user_at_one_time;
                                } else {
                                    for (int i = user_in_list_view_count; i < ( user_in_list_view_count + ( total_user_count - user_in_list_view_count ) ); i++) {
                                        setDataToPeopleArrayList(i);
                                    }
                                    user_in_list_view_count = total_user_count;
                                }
                                // One notification after the whole batch, since the adapter reads
                                // the shared peopleList directly.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        });

		//pull to fresh
		peopleSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if ( utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true) ) {
					// Set before the fetch; it is cleared by parsePeopleData on success or by
					// peopleGet.onPostExecute on any other status.
					isPullToFresh = true;
					new peopleGet(userData).execute();
				} else {
					// Without a connection no task runs to stop the spinner, so it is stopped
					// here.
					peopleSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		getPeopleHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// The cache is read again on every message, so each branch decides on the JSON
				// stored at that moment.
				SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
				peopleFromCache = cacheData.getString("CACHE_DATA_PEOPLE", "");

				switch (msg.what) {
					// Message 0 loads from the cache only while is_init is true; otherwise it
					// fetches from the network only if no adapter exists yet, and it does nothing
					// once data is shown.
					case 0:
						NorrozaApplication.log_i("MainPage_People", "HANDLER");

						if (!peopleFromCache.equals("") && is_init) {
							new peopleGetFromCache(userData).execute();
						} else {
							if (adapter == null && is_init) {
								if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
									new peopleGet(userData).execute();
								}
							}
						}

						break;

					// Message 1, sent when the view is created, uses the cache whenever it holds
					// anything and falls back to the network; unlike message 0 it ignores is_init.
					case 1:
						if (!peopleFromCache.equals("")) {
							new peopleGetFromCache(userData).execute();
						} else {
							if ( utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true) ) {
								new peopleGet(userData).execute();
							}
						}

						break;

					// Message 2 forces a network fetch but is ignored while a pull refresh is
					// already under way, since isPullToFresh stays true until that load ends.
					case 2:
						if ( utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true) ) {
							if ( ! isPullToFresh ) {
								isPullToFresh = true;
								new peopleGet(userData).execute();
								peopleRecyclerView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Message 3 only shows the spinner; the tasks' onPostExecute methods are what
					// stop it.
					case 3:
						peopleSwipeRefreshLayout.setRefreshing(true);
						break;

					// Message 5 scrolls to the top; when the first visible position is past 5, it
					// first jumps to position 5 so the smooth scroll covers at most five
					// positions.
					case 5:
						if ( adapter != null ) {
                            int lastFirstVisiblePosition = ( (LinearLayoutManager) peopleRecyclerView.getLayoutManager() ).findFirstVisibleItemPosition();
                            if ( peopleList.size() > 5 && lastFirstVisiblePosition > 5 ) {
                                peopleRecyclerView.scrollToPosition(5);
                            }
						}
                        peopleRecyclerView.smoothScrollToPosition(0);
                        break;

					default:
						break;
				}
			}
		};
		// Starts the first load once the handler and all views above exist, since the handler uses
		// them.
		getPeopleHandler.sendEmptyMessage(1);

		// The target language and its name are read here only to be logged.
		browse_target_language = userData.getString("USER_BROWSE_TAEGET_LANGUAGE", "");
		String browse_target_language_name = utilities.getLanguageNameFromLanguageCode(browse_target_language, languagesCode, languagesName);
		NorrozaApplication.log_i(TAG, "browse_target_language_name: " + browse_target_language_name);

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);

		SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
		// commit writes synchronously before the state is saved; if nothing was parsed yet, this
		// stores an empty string, and the next message 1 then goes to the network.
		cacheData.edit().putString("CACHE_DATA_PEOPLE", peopleToCache).commit();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Same cache write as in onSaveInstanceState, so the list survives the view being torn
		// down without a saved state; after a log-out the cleared cache stays cleared.
		if ( getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).contains("USER_NORROZA_ID") ) {
			SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
			cacheData.edit().putString("CACHE_DATA_PEOPLE", peopleToCache).commit();
		}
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
	 * Reads peopleData and total_user_count, which the caller must set first; results is only kept
	 * for caching. With 25 users all 25 positions are consumed at once, with 100 only 40. The
	 * empty view can still show when users exist but none passes the filter in
	 * setDataToPeopleArrayList.
	 */
	public void parsePeopleData(String results) {
		NorrozaApplication.log_i(TAG, "results: " + results);
		peopleToCache = results;

		// Every load builds the rows below from its first entry, so the list is cleared first.
		peopleList.clear();

		if ( total_user_count > 0 ) {
			if ( total_user_count > show_user_at_one_time ) {
				user_in_list_view_count = show_user_at_one_time;
			} else {
				user_in_list_view_count = total_user_count;
			}

			// The adapter is created once and reused, so later loads only need a notification over
			// the cleared and refilled list.
			if ( adapter == null ) {
				adapter = new MainPagePeopleRecyclerViewAdapter(getActivity(), peopleList, utilities);
				adapter.notifyDataSetChanged();
				peopleRecyclerView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			for (int i = 0; i < user_in_list_view_count; i++) {
				setDataToPeopleArrayList(i);
			}
			NorrozaApplication.log_i(TAG, "peopleList.size(): " + peopleList.size());

			if (peopleList.size() > 0) {
				emptyViewLinearLayout.setVisibility(View.GONE);
			} else {
				emptyViewLinearLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// With no users a new adapter over the empty list replaces any earlier one, and the
			// empty view is shown.
			adapter = new MainPagePeopleRecyclerViewAdapter(getActivity(), peopleList, utilities);
			adapter.notifyDataSetChanged();
			peopleRecyclerView.setAdapter(adapter);

			NorrozaApplication.log_i(TAG, "peopleList.size(): " + peopleList.size());
			emptyViewLinearLayout.setVisibility(View.VISIBLE);
		}

		// The browse filters are read again from USER_DATA after every load under the keys exactly
		// as stored there.
		SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		browse_target_language = userData.getString("USER_BROWSE_TAEGET_LANGUAGE", "");
		browse_interest_language = userData.getString("USER_BROWSE_INTEREST_LANGUAGE", "");
		browse_target_gender = userData.getString("USER_BROWSE_TARGET_GENDER", "");
		browse_target_age_from = userData.getString("USER_BROWSE_TARGET_AGE_FROM", "");
		browse_target_age_to = userData.getString("USER_BROWSE_TARGET_AGE_TO", "");
		browse_target_location = userData.getString("USER_BROWSE_TARGET_AGE_LOCATION", "");

		browse_target_fluency = userData.getString("USER_BROWSE_TARGET_AGE_FLUENCY", "");
		browse_target_country = userData.getString("USER_BROWSE_TARGET_AGE_COUNTRY", "");

		// Tells MainPage's handler with message 2 that a load has been parsed.
		MainPage.mainPageHandler.sendEmptyMessage(2);

		// Clearing is_init here means later message 0 events no longer read the cache.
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
	 * Reads the cached JSON on a background thread and parses each array element with gson into
	 * peopleData, returning the raw string for parsePeopleData. Afterwards it starts a network
	 * fetch so cached rows are replaced by fresh ones.
	 */
	private class peopleGetFromCache extends AsyncTask<Void, Void, String> {
		public peopleGetFromCache(SharedPreferences userData) {
			this.userData = userData;
		}

		SharedPreferences userData;
		@Override
		protected void onPreExecute() {
			// Counters are reset before any load, and peopleList is created only on the first load
			// so the adapter keeps pointing at the same list.
			total_user_count = 0;
			user_in_list_view_count = 0;
			if (peopleList == null) {
				peopleList = new ArrayList<HashMap<String, String>>();
			}

			// The loading overlay appears only on the first load while no adapter exists, so later
			// reloads keep the current grid visible.
			if ( is_init ) {
				if ( adapter == null ) {
					loadingDataLinearLayout.setVisibility(View.VISIBLE);
				}
			}

			if (isPullToFresh || isChangeFilter) {
				if ( isChangeFilter ) {
				}

				NorrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
				NorrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));
			}
		}

		@Override
		protected String doInBackground(Void... param) {
			try {
				SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
				peopleFromCache = cacheData.getString("CACHE_DATA_PEOPLE", "");

				// The element count sizes peopleData; these fragment fields are written from the
				// background thread here, unlike peopleGet, which writes them only in
				// onPostExecute.
				total_user_count = jsonParser.getJSONArrayCount(peopleFromCache);
				if ( total_user_count > 0 ) {
					peopleData = new MainPagePeopleData[total_user_count];

					try {
						JSONArray jsonArray = new JSONArray(peopleFromCache);
						for (int i = 0; i < total_user_count; i++) {
							peopleData[i] = gson.fromJson(jsonArray.getString(i), MainPagePeopleData.class);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return peopleFromCache;
		}

		@Override
		protected void onPostExecute(String results) {
			try {
				peopleSwipeRefreshLayout.setRefreshing(false);
				loadingDataLinearLayout.setVisibility(View.GONE);
                peopleRecyclerView.setVisibility(View.VISIBLE);


				// Any exception while displaying is logged and cancels this task, but the server
				// fetch below still runs.
				if ( results != null ) {
					parsePeopleData(results);
				}
			} catch (Exception e) {
				NorrozaApplication.log_i("People Get", e.toString());
				this.cancel(true);
			}

			// After showing cached data, refresh from the server
			if ( utilities.isActivityRunning(getActivity(), MainPage.class) ) {
				if (utilities.isConnectedToNetwork(getActivity(), mainPagePeopleRelativeLayout, true)) {
					new peopleGet(userData).execute();
				}
			}
		}
	}

	/**
	 * Fetches the people list with HTTP Basic auth on a background thread and keeps parsed users
	 * in its own fields until onPostExecute copies them to the fragment. A 401 returns
	 * "PEOPLE_GET", other statuses and errors return "SW", and a socket timeout returns "CTE";
	 * each failure leaves status_code at 401 or 0.
	 */
	private class peopleGet extends AsyncTask<Void, Void, String> {
		public peopleGet(SharedPreferences userData) {
			this.userData = userData;
		}

		SharedPreferences userData;

		String api = "PEOPLE_GET";

		URL url;

		int status_code;

		int result_count = 0;
		MainPagePeopleData[] result_data;

		@Override
		protected void onPreExecute() {
			total_user_count = 0;
			user_in_list_view_count = 0;
			if (peopleList == null) {
				peopleList = new ArrayList<HashMap<String, String>>();
			}

			if ( is_init ) {
				if ( adapter == null ) {
					loadingDataLinearLayout.setVisibility(View.VISIBLE);
				}
			}

			if (isPullToFresh || isChangeFilter) {
				if ( isChangeFilter ) {
				}

				NorrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
				NorrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));
			}
		}

		@Override
		protected String doInBackground(Void... param) {
			String entity = "";
			try {
				OkHttpClient client = new OkHttpClient();
				// Connection setup may take up to 10 seconds and each read up to 30 seconds before
				// an exception ends the request.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				url = new URL("https://api.service.example/api/people/");

				// Credentials.basic encodes the id and token as a Basic authorization header
				// value.
				String credential = Credentials.basic(userId, password);

				Request request = new Request.Builder()
						.url(url)
						.addHeader("Authorization", credential)
						.build();

				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch ( status_code ) {
					case 200:
						entity = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", entity);

						// A 200 response with an empty array leaves result_count at 0, and
						// parsePeopleData then shows the empty view.
						result_count = jsonParser.getJSONArrayCount(entity);
						if ( result_count > 0 ) {
							result_data = new MainPagePeopleData[result_count];
							JSONArray jsonArray = new JSONArray(entity);
							for (int i = 0; i < result_count; i++) {
								result_data[i] = gson.fromJson(jsonArray.getString(i), MainPagePeopleData.class);
							}
						}
						break;

					case 401:
						entity = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;

					default:
						// Every other status is reset to 0, so onPostExecute treats it like a
						// thrown error; the body is read only to be logged.
						status_code = 0;
						entity = "SW";
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						NorrozaApplication.log_i("entity", response.body().string());
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				return "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				return "SW";
			} catch ( Exception e ) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				return "SW";
			}

			return entity;
		}

		@Override
		protected void onPostExecute(String results) {
			try {

                peopleSwipeRefreshLayout.setRefreshing(false);
				peopleRecyclerView.setVisibility(View.VISIBLE);

				// On failure parsePeopleData is not called, so the pull flag and loading overlay
				// it would clear are reset here.
				if ( status_code != 200 ) {
					isPullToFresh = false;
					loadingDataLinearLayout.setVisibility(View.GONE);
				}

				if ( results != null ) {
					switch ( status_code ) {
						case 200:
							// The task's results are copied into the fragment fields before
							// parsePeopleData, which reads them.
							total_user_count = result_count;
							peopleData = result_data;
							parsePeopleData(results);
							break;

						// On a 401 or any failure the current list stays as it is, and
						// peopleToCache keeps the previous JSON.
						case 401:
							break;

						default: //status_code = 0
							break;
					}
				}
			} catch (Exception e) {
				NorrozaApplication.log_i("People Get", e.toString());
				this.cancel(true);
			}
		}
	}

	// Adds the user at the given position only if they have a Facebook id or a profile picture
	private void setDataToPeopleArrayList(int position) {
		// position must be below the length of peopleData; callers ensure this by never counting
		// past total_user_count.
		NorrozaApplication.log_i("position", String.valueOf(position));
		NorrozaApplication.log_i("id", peopleData[position].getId());
		NorrozaApplication.log_i("user_name", peopleData[position].getUser_name());
		NorrozaApplication.log_i("user_fb_id", peopleData[position].getUser_fb_id());
		NorrozaApplication.log_i("user_profile_pic", peopleData[position].getUser_profile_pic());

		// Both branches store the same four keys; the text "null" counts as absent, and entries
		// lacking both values add no row, so peopleList can be shorter than the positions
		// consumed.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		if ( peopleData[position].getUser_fb_id() != null
				&& !peopleData[position].getUser_fb_id().equals("null")
				&& !peopleData[position].getUser_fb_id().equals("") ) {
			hashMap.put("ID", peopleData[position].getId());
			hashMap.put("USER_NAME", peopleData[position].getUser_name());
			hashMap.put("USER_FB_ID", peopleData[position].getUser_fb_id());
			hashMap.put("USER_PROFILE_PIC", peopleData[position].getUser_profile_pic());
			peopleList.add(hashMap);
		} else if ( peopleData[position].getUser_profile_pic() != null
				&& !peopleData[position].getUser_profile_pic().equals("null")
				&& !peopleData[position].getUser_profile_pic().equals("") ) {
			hashMap.put("ID", peopleData[position].getId());
			hashMap.put("USER_NAME", peopleData[position].getUser_name());
			hashMap.put("USER_FB_ID", peopleData[position].getUser_fb_id());
			hashMap.put("USER_PROFILE_PIC", peopleData[position].getUser_profile_pic());
			peopleList.add(hashMap);
		}
	}
}
