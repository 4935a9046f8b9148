/*
 * Shows a feed of friend activity entries fetched from an authenticated web endpoint, with
 * pull-to-refresh and endless scrolling for older entries. onCreate wires the title bar, the
 * list's header and footer and the refresh listener, then starts a first load. Every load runs the
 * inner AsyncTask, whose mode is chosen by the shared flags isInit, isPullToFresh and isShowMore,
 * set before execute(). The task fetches JSON off the UI thread, then on the UI thread turns each
 * entry into a string map in friendActivityList, which the list adapter shows. lastStreamTimestamp
 * carries the last loaded entry into the next show-more request, while isLoadingData and
 * isNoMoreData gate further scroll loads.
 */
package com.norroza.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuFriendActivityListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.gson.data.MenuFriendActivityData;
import com.norroza.mainpage.MainPage;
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

public class Menu_FriendActivity extends NorrozaBaseActivity
{
	private SwipeRefreshLayout friendActivitySwipeRefreshLayout;
	private View friendActivityListViewFooter;
	private CircularProgressWheel showMoreProgressBar;
	private LinearLayout mainLinearLayout;
	private LinearLayout emptyViewLinearLayout;
	private LoadingProgressDialog loadingProgressDialog;
	/**
	 * Created on the first 200 response and then reused; while it is null, every load is treated
	 * like an initial one and shows the blocking progress dialog.
	 */
	private MenuFriendActivityListViewAdapter adapter = null;
	
	/**
	 * Backing list handed to the adapter by reference, so refreshes clear it in place and
	 * show-more appends to it; the adapter is never given a new list.
	 */
	public ArrayList<HashMap<String, String>> friendActivityList;
	/**
	 * True until the first 200 response is handled; a failed first load leaves it true.
	 */
	public boolean isInit = true;
	public boolean isPullToFresh = false;
	public boolean isShowMore = false;
	/**
	 * Set at the start of onPreExecute and cleared at the end of onPostExecute, so the scroll
	 * listener cannot start a second request while one is in flight.
	 */
	public boolean isLoadingData = false;
	/**
	 * Set when a show-more returns an empty array; cleared again by a pull-to-refresh or an
	 * initial load.
	 */
	public boolean isNoMoreData = false;
	
	/**
	 * Read from private preferences in onCreate, defaulting to empty strings, and sent as Basic
	 * credentials on every request.
	 */
	private String userId, password;
	/**
	 * Stream timestamp of the last entry in the most recent non-empty page; set to null after an
	 * empty page.
	 */
	private String lastStreamTimestamp;
	
	Resources getAppResources;
	
	private ListView friendActivityListView;
	/**
	 * Entry count of the last 200 response; onPause and onDestroy touch the adapter's media player
	 * only while it is positive.
	 */
	private int friendactivity_count;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_friend_activity);
		getAppResources = getApplicationContext().getResources();
		
		initTitleBar();
		titleBarTextview.setText(getAppResources.getString(R.string.title_activity_menu_friend_activity));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		// Credentials are read once here, so values changed later in preferences are not seen
		// until the activity is recreated.
		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		loadingProgressDialog = new LoadingProgressDialog(this);
		mainLinearLayout = (LinearLayout)findViewById(R.id.menu_friend_activity_linearlayout);
		
		// Footer layout for Friend Activity ListView on show more
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		friendActivityListViewFooter = layoutInflater.inflate(R.layout.custom_listview_footer_layout, null, false); // Do not attach to root

		friendActivitySwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.menu_friend_activity_swipe_refresh_layout);
		friendActivitySwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1), getAppResources.getColor(R.color.swipeRefreshProgress2), getAppResources.getColor(R.color.swipeRefreshProgress3));
		friendActivityListView = (ListView)findViewById(R.id.menu_friend_activity_listview);
		
		emptyViewLinearLayout = (LinearLayout)findViewById(R.id.custom_no_items_messages_and_picture_view_main_linearlayout);
		// The empty-state panel starts hidden and is shown only when an initial load or refresh
		// returns no entries.
		emptyViewLinearLayout.setVisibility(View.GONE);
		TextView noRecordTextView = (TextView)findViewById(R.id.custom_no_items_messages_and_picture_view_textview);
		setNoFriendActivitiesTextView(noRecordTextView);

		LayoutInflater layoutInflaterForEmptyView = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View emptyView = layoutInflaterForEmptyView.inflate(R.layout.custom_listview_header_empty_layout, null, false); // Do not attach to root
		// With this header at position 0, the first data row sits at list position 1, and
		// getCount() is the data rows plus two.
		friendActivityListView.addHeaderView(emptyView);

		showMoreProgressBar = (CircularProgressWheel)friendActivityListViewFooter.findViewById(R.id.show_more_progressbar);
		// Header and footer are both added before any setAdapter call, which older Android
		// versions require.
		friendActivityListView.addFooterView(friendActivityListViewFooter);
		
		friendActivitySwipeRefreshLayout.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener(){
				@Override
				public void onRefresh(){
					// When offline, the spinner is stopped at once and no task starts, so
					// isPullToFresh stays false.
					if(utilities.isConnectedToNetwork(Menu_FriendActivity.this, mainLinearLayout, true))
					{
						isPullToFresh = true;
						new friendactivityGet().execute();
					}
					else
					{
						friendActivitySwipeRefreshLayout.setRefreshing(false);
					}
				}
			}
		);

		// First load runs with isInit true and no scroll listener attached; endless scrolling is
		// only enabled after a non-empty result.
		new friendactivityGet().execute();
	}
	
	// Used to implement Endless Scrolling Implementation
	public AbsListView.OnScrollListener friendActivityListListener = new AbsListView.OnScrollListener(){

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState)
		{
			// getCount() includes the header and footer views, so this fires only once scrolling
			// stops with the footer row showing.
			if(scrollState == SCROLL_STATE_IDLE && absListView.getLastVisiblePosition() == absListView.getCount() - 1)
			{
				// Prevents overlapping requests and stops polling once a show-more has come back
				// empty.
				if(!isNoMoreData && !isLoadingData)
				{
			    	isShowMore = true;
					new friendactivityGet().execute();
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{				
		}
	};
	
    /**
     * The result string means different things by status: the JSON body on 200, the api name on
     * 401, and "SW" or "CTE" with status_code forced to 0 on any other status or exception.
     */
    private class friendactivityGet extends AsyncTask<Void, Void, String>
	{
		int status_code;
		/**
		 * Returned as the result on 401 and used as the log tag prefix for parse errors.
		 */
		String api = "FRIENDACTIVITY_GET";
		URL url;
		MenuFriendActivityData[] data;
		
		@Override
		protected void onPreExecute()
		{
			isLoadingData = true;
			
			if(friendActivityList == null)
			{
				// Created on the first run only; every later run fills this same list.
				friendActivityList = new ArrayList<HashMap<String, String>>();
			}
			
			if(isPullToFresh)
			{
				isNoMoreData = false;
				
				// Stop any audio still playing before refreshing
				if(adapter != null)
				{
					adapter.stopAndResetMediaPlayer();
				}
				
				// Re-enable endless scrolling
				friendActivityListView.setOnScrollListener(friendActivityListListener);
			}
			
			// Paired with the call passing 1 under the same condition in onPostExecute, so the
			// dialog opened here is the one closed there.
			if(isInit || adapter == null)
			{
				isNoMoreData = false;
				utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
			}
			
			// The footer spinner shows during show-more, and any playing audio is stopped first
			// because rows are about to change.
			if(isShowMore)
			{
				// Stop any audio still playing before loading more
				if(adapter != null)
				{
					adapter.stopAndResetMediaPlayer();
				}
				
				showMoreProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			String results;
			
			try
			{
				OkHttpClient okHttpClient = new OkHttpClient();
				okHttpClient.setConnectTimeout(10000, TimeUnit.MILLISECONDS); // connect timeout
				okHttpClient.setReadTimeout(30000, TimeUnit.MILLISECONDS); // read timeout (socket timeout) 
				
				// Initial loads and refreshes fetch the newest page; show-more adds a cursor, e.g.
				// if the last loaded entry's stream timestamp is 1500, the URL ends in
				// ?before=1500.
				if(isInit || isPullToFresh)
				{
					url = new URL("https://service.example/api/friendactivity/");
				}
				
				else
				{
					if(isShowMore)
					{
						url = new URL("https://service.example/api/friendactivity/" + "?before=" + lastStreamTimestamp);
					}
					
					else
					{
						url = new URL("https://service.example/api/friendactivity/");
					}
				}
			
				String authorization = Credentials.basic(userId, password); // Create authorization for Basic Authentication

				Request request = new Request.Builder() // Request.Builder() contains method chaining
		        .url(url) // replaces request URL.
		        .addHeader("Authorization", authorization)
		        .build();
			    
			    Response response = okHttpClient.newCall(request).execute(); // Invoke the request
			    
			    // Kept in a field so onPostExecute can branch on it alongside the returned string.
			    status_code = response.code();

				switch(status_code)
				{
					case 200:
						results = response.body().string(); // Response data
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						// Unexpected statuses are logged with their real code, then collapsed to 0
						// so onPostExecute handles them like a network failure.
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			}
			catch(SocketTimeoutException e)
			{
				status_code = 0;
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				results = "CTE";
			}
			catch(IOException e)
			{
				status_code = 0;
				NorrozaApplication.log_i("IOException: ", e.toString());
				results = "SW";
			}
			catch(Exception e)
			{
				status_code = 0;
				NorrozaApplication.log_i("Exception: ", e.toString());
				results = "SW";
			}
			
			return results;
		}

		@Override
		protected void onPostExecute(String results)
		{
			// Checked before the adapter is created below, so it matches the condition that opened
			// the dialog.
			if(isInit || adapter == null)
			{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			}
			
			if(results != null)
			{
				switch(status_code)
				{
					// On failure, a show-more or refresh just resets its own indicator; only a
					// plain load reports the error through a dialog.
					case 0:
						if(isShowMore)
						{
							isShowMore = false;
							showMoreProgressBar.setVisibility(View.GONE);
						}
						else if(isPullToFresh)
						{
				            friendActivitySwipeRefreshLayout.setRefreshing(false);
							isPullToFresh = false;
						}
						else
						{
							utilities.createHttpResponseDialog(status_code, results, Menu_FriendActivity.this, 1, Menu_FriendActivity.this);
						}
						break;
					case 200:
						// The count decides everything below: a positive count fills the list,
						// zero takes the empty-page branch.
						friendactivity_count = jsonParser.getJSONArrayCount(results);
						if(friendactivity_count > 0)
						{
							data = new MenuFriendActivityData[friendactivity_count];
							emptyViewLinearLayout.setVisibility(View.GONE);
							
							// Initial loads and refreshes replace the list contents, while
							// show-more appends after the rows already shown.
							if(!isShowMore)
							{
								friendActivityList.clear();
							}
							
							try 
							{
								HashMap<String, String> map;
								JSONArray jsonArray = new JSONArray(results);
								
								for(int x = 0; x < friendactivity_count; x++)
								{
									// Each array element is re-parsed by Gson from its string
									// form, then copied field by field into a map under fixed
									// string keys.
									data[x] = gson.fromJson(jsonArray.getString(x), MenuFriendActivityData.class);
									
									map = new HashMap<String, String>();
									map.put("STREAM_TIMESTAMP", data[x].getStream_timestamp());
									map.put("STREAM_TYPE", data[x].getStream_type());
									map.put("QUESTION_ID", data[x].getQuestion_id());
									map.put("QUESTION_TYPE", data[x].getQuestion_type());
									map.put("QUESTION_CREDITS", data[x].getQuestion_credits());
									map.put("QUESTION_TEXT", data[x].getQuestion_text());
									map.put("QUESTION_TIMESTAMP", data[x].getQuestion_timestamp());
									map.put("QUESTION_PICTURE", data[x].getQuestion_picture());
									map.put("QUESTION_AUDIO_CLIP", data[x].getQuestion_audio_clip());
									map.put("QUESTION_ANSWERS", data[x].getQuestion_answers());
									map.put("QUESTION_USER_ID", data[x].getUser_id());
									map.put("QUESTION_USER_NAME", data[x].getUser_name());
									map.put("QUESTION_USER_FB_ID ", data[x].getUser_fb_id());
									map.put("QUESTION_USER_COUNTRY", data[x].getUser_country());
									map.put("QUESTION_USER_XP", data[x].getUser_xp());
									map.put("QUESTION_USER_LEVEL", data[x].getUser_level());
									map.put("QUESTION_USER_PROFILE_PIC", data[x].getProfile_pic());
									map.put("ANSWER_ID", data[x].getAnswer_id());
									map.put("ANSWER_QUESTION_ID", data[x].getAnswer_question_id());
									map.put("ANSWER_TEXT", data[x].getAnswer_text());
									map.put("ANSWER_TIMESTAMP", data[x].getAnswer_timestamp());
									map.put("ANSWER_STATUS", data[x].getAnswer_status());
									map.put("ANSWER_PIC", data[x].getAnswer_pic());
									map.put("ANSWER_AUDIO", data[x].getAnswer_audio());
									map.put("ANSWER_USER_ID", data[x].getAnswer_user_id());
									map.put("ANSWER_USER_NAME", data[x].getAnswer_user_name());
									map.put("ANSWER_USER_FB_ID", data[x].getAnswer_user_fb_id());
									map.put("ANSWER_USER_COUNTRY", data[x].getAnswer_user_country());
									map.put("ANSWER_USER_XP", data[x].getAnswer_user_xp());
									map.put("ANSWER_USER_LEVEL", data[x].getAnswer_user_level());
									map.put("ANSWER_USER_PROFILE_PIC", data[x].getAnswer_profile_pic());
									map.put("false", "false");
									friendActivityList.add(map);
								}

							}
							catch(JSONException e)
							{
								// A parse error is only logged; maps added before the failure stay
								// in the list.
								NorrozaApplication.log_i(api + " JSONException", e.toString());
							}
							
							// The first success creates the adapter; later refreshes re-set the
							// same adapter, which scrolls the list back to the top. Show-more only
							// notifies, so the scroll position is kept.
							if(adapter == null)
							{
								adapter = new MenuFriendActivityListViewAdapter(Menu_FriendActivity.this, friendActivityList);
								friendActivityListView.setAdapter(adapter);
							}
							else if(adapter != null && !isShowMore)
							{
								friendActivityListView.setAdapter(adapter);
							}
							if(isShowMore)
							{
								adapter.notifyDataSetChanged();
							}
							
							// The next show-more request asks for entries before this timestamp.
							lastStreamTimestamp = data[data.length-1].getStream_timestamp();
							
							// Set the onScrollListener back for continously pulling data
							friendActivityListView.setOnScrollListener(friendActivityListListener);
						}
						else
						{
							lastStreamTimestamp = null;
							
							// Remove the scroll listener so while the list is empty it does not load
							friendActivityListView.setOnScrollListener(null);
							
							// An empty page on an initial load or refresh clears the list and
							// shows the empty panel; an empty show-more leaves the existing rows
							// in place.
							if(isInit || isPullToFresh || adapter == null)
							{
								friendActivityList.clear();
								
								if(adapter == null)
								{
									adapter = new MenuFriendActivityListViewAdapter(Menu_FriendActivity.this, friendActivityList);
									friendActivityListView.setAdapter(adapter);
								}
								else
								{
									adapter.notifyDataSetChanged();
								}
								
								emptyViewLinearLayout.setVisibility(View.VISIBLE);
							}
						}
						
						if(isInit)
						{
							isInit = false;
						}
						if(isPullToFresh)
						{
							friendActivitySwipeRefreshLayout.setRefreshing(false);
							isPullToFresh = false;
						}
						// A show-more that returns nothing marks the end of the feed, so the
						// scroll listener stops asking for more until the next refresh.
						if(isShowMore)
						{
							isShowMore = false;
							
							if(friendactivity_count > 0)
							{
								showMoreProgressBar.setVisibility(View.INVISIBLE);
							}
							else
							{
								isNoMoreData = true;
								showMoreProgressBar.setVisibility(View.INVISIBLE);
							}
						}
						break;
					// A 401 resets a show-more or refresh quietly; a plain load passes the api
					// name to the response dialog.
					case 401:
						if(isShowMore)
						{
							isShowMore = false;
							showMoreProgressBar.setVisibility(View.INVISIBLE);
						}
						else if(isPullToFresh)
						{
				            friendActivitySwipeRefreshLayout.setRefreshing(false);
							isPullToFresh = false;
						}
						else
						{
							utilities.createHttpResponseDialog(status_code, results, Menu_FriendActivity.this, 1, Menu_FriendActivity.this);
						}
						break;
				}
			}
			
			// Cleared last so that every branch above finishes before another scroll load can
			// start.
			isLoadingData = false;
		}
	}
	
    /**
     * Binds the title bar views held by the base activity; onCreate must call it before setting
     * their text or listeners.
     */
    private void initTitleBar()
	{
		titleBarRelativeLayout = (RelativeLayout)findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView)findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView)findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView)findViewById(R.id.custom_title_bar_right_imageview_button);
	}
  
    @Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
   
    @Override
	public void onResume()
	{	
		super.onResume();
	}
   
    @Override
	public void onPause()
	{		
		// Stops any playing audio when the screen leaves the foreground, but only if the last
		// response had entries.
		if(friendactivity_count > 0)
		{
			adapter.stopAndResetMediaPlayer();
		}
		
		super.onPause();
	}
  
    @Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy()
	{
		// Releases the adapter's media player and removes this activity from the application's
		// list of open activities, undoing the add in onCreate.
		if(friendactivity_count > 0)
		{
			adapter.stopAndResetMediaPlayer();
			adapter.destroyMediaPlayer();
		}
		norrozaApplication.activities.remove(this);
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Fills the empty-state message from an HTML string resource and makes it a link back to the
     * main page.
     */
    public void setNoFriendActivitiesTextView(TextView view)
    {
    	String noFriendActivitiesMessage = getApplicationContext().getResources().getString(R.string.empty_friend_activity_information_string);
    	view.setText(Html.fromHtml(noFriendActivitiesMessage));
    	view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The extra tells MainPage the user came from an empty feed; REORDER_TO_FRONT
				// brings an existing MainPage forward instead of stacking a new one, and this
				// screen then finishes.
				Intent mainPageIntent = new Intent(Menu_FriendActivity.this, MainPage.class);
				mainPageIntent.putExtra("NO_FRIEND_ACTIVITY", true);
				mainPageIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Menu_FriendActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				Menu_FriendActivity.this.startActivity(mainPageIntent);
				Menu_FriendActivity.this.finish();
			}
    	});
    }
}
