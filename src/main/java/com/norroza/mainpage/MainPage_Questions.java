/*
 * Shows a paged, pull-to-refresh list of questions fetched over HTTP with basic authentication. It
 * also offers a quick-settings dialog, a one-language question filter, and prompts to rate the app
 * or to link and like a Facebook account. onCreateView builds the views and starts the first load:
 * from the CACHE_DATA preference when it holds text, otherwise from the server. Both
 * questionGetFromCache and questionGet feed parseQuestionsData, which fills questionsList and the
 * adapter. The public flags isInit, isPullToFresh, isChangeFilter, isShowMore, isLoading and
 * isNoMoreData decide which URL is called, whether rows are replaced or appended, and which views
 * show; parseQuestionsData clears them after each load. The static getQuestionHandler carries
 * requests to show the spinner, reload, scroll to top and toggle the invite banner, while the
 * Facebook chain runs dialog, LoginButton, session callback, fbUserGet, then fbupgradePost.
 */
package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.custom.adapter.MainPageQuestionsListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.gson.data.MainPageQuestionData;
import com.norroza.helper.CommentHelper;
import com.norroza.menu.Menu_BookmarkedQuestions;
import com.norroza.settings.Settings_InterestedLanguages;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every AsyncTask below is an inner class that reads and writes this fragment's fields, in
 * onPreExecute and onPostExecute on the main thread. questionGet.doInBackground also reads the
 * load flags from its worker thread.
 */
public class MainPage_Questions extends NorrozaBaseFragment{
	public final String TAG = "MainPage_Questions";
	/**
	 * Bundle key under which onSaveInstanceState stores mContent and onCreate reads it back.
	 */
	private static final String KEY_CONTENT = "TestFragment:Content";
	/**
	 * newInstance replaces this with the repeated content string; the placeholder stays only for
	 * instances created another way.
	 */
	private String mContent = "???";
	
	private SharedPreferences userData;
	/**
	 * Copies of the signed-in account, read from USER_DATA in onCreateView. userId and password
	 * become the HTTP basic credentials of every authenticated request here, and userId also forms
	 * the filter URL path.
	 */
	private String userId,password,credits,membership_type,membership_expiration;

	Resources getAppResources;
	
	private RelativeLayout mainPageQuestionRelativeLayout;
	ImageView settingsIcon;

	/**
	 * Static so other screens can post messages without holding this fragment. Each onCreateView
	 * replaces it with a handler tied to the newest view; the message codes are explained in
	 * handleMessage.
	 */
	public static Handler getQuestionHandler;

	/**
	 * Raw JSON of the last full page, not of a show-more page. It is written to CACHE_DATA in
	 * onSaveInstanceState and onDestroyView, so the next onCreateView can draw the list before the
	 * network answers.
	 */
	public String questionsToCache = "";
	/**
	 * Cached JSON, read at view creation and again by questionGetFromCache. An empty string means
	 * no cache, which sends the first load straight to the server.
	 */
	public String questionsFromCache = "";
	
	private SwipeRefreshLayout questionsSwipeRefreshLayout;
	private ListView questionsListView;
	private View headerView;
	private LinearLayout emptyViewLinearLayout;
	private LinearLayout loadingDataLinearLayout;
	/**
	 * Rows for the adapter, one map per unflagged question, keyed by names such as QUESTION_ID and
	 * ASKER_NAME. Created lazily in the tasks' onPreExecute, and set to null in onResume to force
	 * a rebuild.
	 */
	public ArrayList<HashMap<String,Object>> questionsList;
	private MainPageQuestionsListViewAdapter adapter = null;
	/**
	 * Count of elements in the last parsed JSON array, flagged ones included; onPause skips
	 * stopping media while it is 0.
	 */
	public int questionsCount = 0;

	/**
	 * First visible row and its pixel offset, saved when scrolling stops and reapplied after
	 * setAdapter. Refreshes and filter changes reset both to 0, so a reloaded list starts at the
	 * top.
	 */
	private int lastItemPosition = 0;
	private int lastItemPositionFromTop  =0;

	/**
	 * Load-mode flags. isInit holds until the first parse; isPullToFresh and isChangeFilter mark a
	 * full reload; isShowMore marks a page appended with the before timestamp. parseQuestionsData
	 * clears them, so each load must set its flag before its task executes.
	 */
	public boolean isInit = true;
	public boolean isPullToFresh = false;
	public boolean isChangeFilter = false;
	public boolean isShowMore = false;
	/**
	 * Timestamp of the last element of the last non-empty response, sent as before= for the next
	 * page; it is null after an empty response.
	 */
	private String lastQuestionTimestamp;
	private View questionsListViewFooter;
	private CircularProgressWheel showMoreProgressBar;
	/**
	 * isLoading is true from a task's onPreExecute to its onPostExecute and blocks new show-more
	 * requests. isNoMoreData turns true when a show-more returns zero elements and is cleared by
	 * the next first load, filter change or refresh.
	 */
	public boolean isLoading = false;
	public boolean isNoMoreData = false;

	/**
	 * Parallel arrays: index i of a name array matches index i of its code array, and
	 * sortLanguagesByAlphabetical keeps the language pair aligned.
	 */
	private String[] languagesName;
	private String[] languagesCode;
	private String[] countriesName;
	private String[] countriesCode;
	private String[] userLanguagesCode;
	private String[] userLanguagesName;

	/**
	 * Filter values mirrored from the USER_CURRENT_QUESTION_TAEGET_* preferences by
	 * setQuestionFilterContent. questionfilterPut changes only the language and writes fixed
	 * defaults for the rest.
	 */
	private String currentQuestionTargetLanguage;
	private String currentQuestionTargetGender;
	private String currentQuestionTargetAgeFrom;
	private String currentQuestionTargetAgeTo;
	private String currentQuestionTargetLocation;
	private String currentQuestionTargetCountry;
	private String currentQuestionTargetFluency;
	private String currentQuestionMinimumCredits;

	private LoadingProgressDialog loadingProgressDialog;

	public int currentLiveHelpRequestsNb;
	private Thread currentLiveHelpRequestsReceiveThread;
	private MessageReceiver currentLiveHelpRequestsReceiver;

	/**
	 * Routes every Facebook session state change reported by uiHelper to onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = 
	new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, 
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * isConnectToFacebookClicked lets onSessionStateChange link an account only after the user
	 * chose to connect. isOpenFacebookFanPage makes the next onResume check the fan page status
	 * instead of showing the rate prompt.
	 */
	private boolean isConnectToFacebookClicked = false;
	private boolean isOpenFacebookFanPage = false;

	/**
	 * Static and rebuilt in each onCreateView; the settings icon on the empty view opens it, and
	 * dismissing it triggers a reload.
	 */
	public static MaterialDialog quickSettingsDialog;	
	
	LinearLayout inviteFbFriendsPromoBannerLinearLayout;
	
	/**
	 * Builds the fragment and sets mContent to the argument repeated 20 times with single spaces
	 * between copies.
	 */
	public static MainPage_Questions newInstance(String content){
		MainPage_Questions mainPage_Questions = new MainPage_Questions();
		
		NorrozaApplication.log_i("MainPage_Questions", "Fragment id: " + mainPage_Questions.getId());
		StringBuilder stringBuilder = new StringBuilder();
		for(int i = 0; i < 20; i++){
			stringBuilder.append(content).append(" ");
		}
		// Each pass appends a trailing space, so removing the last character leaves 20 copies
		// joined by 19 spaces. For "Q" that is "Q Q … Q"; an empty argument yields 19 spaces.
		stringBuilder.deleteCharAt(stringBuilder.length() - 1);
	    mainPage_Questions.mContent = stringBuilder.toString();

		return mainPage_Questions;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
		// A recreated fragment keeps its earlier content string instead of the placeholder.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)){
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

		NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onCreate");
		// The helper is created here and fed every lifecycle call below (onResume, onPause,
		// onDestroy, onSaveInstanceState, onActivityResult), so Facebook login results reach
		// statusCallback.
		uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		uiHelper.onCreate(savedInstanceState);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);

		utilities.checkAppLanguage(getActivity().getApplicationContext());

		View mainViewPagerPage = inflater.inflate(R.layout.activity_main_page_questions, null);

		getAppResources = getActivity().getApplicationContext().getResources();

		NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onCreateView");

		loadingProgressDialog = new LoadingProgressDialog(getActivity());

		mainPageQuestionRelativeLayout = (RelativeLayout) mainViewPagerPage.findViewById(R.id.main_page_question_relativelayout);

		questionsSwipeRefreshLayout = (SwipeRefreshLayout) mainViewPagerPage.findViewById(R.id.main_questions_swipe_refresh_layout);
		questionsSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1),
				getAppResources.getColor(R.color.swipeRefreshProgress2),
				getAppResources.getColor(R.color.swipeRefreshProgress3));
		questionsListView = (ListView) mainViewPagerPage.findViewById(R.id.main_questions_listview);

		emptyViewLinearLayout = (LinearLayout) mainViewPagerPage.findViewById(R.id.custom_main_question_no_questions_view_main_linearlayout);
		// The empty view and its settings icon stay hidden until parseQuestionsData sees zero
		// elements on a first load, refresh or filter change.
		emptyViewLinearLayout.setVisibility(View.GONE);
		loadingDataLinearLayout = (LinearLayout) mainViewPagerPage.findViewById(R.id.main_question_loading_data_linearlayout);

		settingsIcon = (ImageView) mainViewPagerPage.findViewById(R.id.custom_main_question_no_questions_view_settings_icon);
		settingsIcon.setVisibility(View.GONE);
		settingsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is assigned later in this method, but the icon only becomes visible
				// from parseQuestionsData after a task finishes, so the dialog exists by the time
				// the icon can be clicked.
				quickSettingsDialog.show();
			}
		});

		LayoutInflater inflate_headerView = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflate_headerView.inflate(R.layout.custom_listview_header_empty_layout, null, false);
		// The empty header counts as a list position, so the first question sits at position 1 and
		// saved positions include it.
		questionsListView.addHeaderView(headerView);

		LayoutInflater inflater_questionsListViewFooter = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		questionsListViewFooter = inflater_questionsListViewFooter.inflate(R.layout.custom_listview_footer_layout, null, false);
		showMoreProgressBar = (CircularProgressWheel)questionsListViewFooter.findViewById(R.id.show_more_progressbar);
		// The footer holds the show-more spinner and is counted by getCount, so the bottom check
		// in the scroll listener fires once the footer row is in view.
		questionsListView.addFooterView(questionsListViewFooter);
		
		languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		// Names and codes are sorted together so later lookups by index stay matched.
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);
		countriesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countriesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		// Runs after the arrays above are loaded because it searches them; it also reports the
		// filter language to the host activity.
		setQuestionFilterContent();

		userData = getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE);
		// Missing keys default to empty strings, so an account that was not stored sends empty
		// basic credentials.
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		credits = userData.getString("USER_CREDITS", "");
		membership_type = userData.getString("USER_MEMBERSHIP_TYPE", "");
		membership_expiration = userData.getString("USER_MEMBERSHIP_EXPIRATION", "");

		SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA",Context.MODE_PRIVATE);
		NorrozaApplication.log_i(TAG, "cacheData: " + cacheData);
		questionsFromCache = cacheData.getString("CACHE_DATA_QUESTIONS", "");
		NorrozaApplication.log_i(TAG, "questionsFromCache: " + questionsFromCache);

		// Pages in more questions. When scrolling stops with the footer visible, no page is
		// loading, and the last show-more was not empty, it sets isShowMore and starts
		// questionGet. Example: 20 questions plus header and footer give getCount 22, so the fetch
		// fires once getLastVisiblePosition reaches 21.
		questionsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
	// While a filter change and a refresh are both marked, scroll events record no position and
	// start no page.
	if(isChangeFilter == true && isPullToFresh == true){

	}else{
		if(scrollState == SCROLL_STATE_IDLE){
			if(view != null){
				// Saved so parseQuestionsData can restore the same row and pixel offset after
				// reattaching the adapter.
				lastItemPosition = view.getFirstVisiblePosition();
				if(view.getChildAt(0) != null){
					lastItemPositionFromTop = view.getChildAt(0).getTop();
				}else
				{
					lastItemPositionFromTop = 0;
				}

				NorrozaApplication.log_i(TAG, "lastItemPosition: " + lastItemPosition);
				NorrozaApplication.log_i(TAG, "lastItemPositionFromTop: " + lastItemPositionFromTop);

				// if last item is visible.
				if (view.getLastVisiblePosition() == view.getCount() -1) {
					// if don't have any more data, do nothing.
					if(isNoMoreData){

					}else{
						// if not is loading, then set isShowMore to true, can pull data from server.
						if(isLoading){

						}else{
							if(utilities.isConnectedToNetwork(getActivity(),mainPageQuestionRelativeLayout,true)){
								// Must be set before execute, because questionGet reads it in
								// onPreExecute to show the footer spinner and in doInBackground to
								// add before= to the URL.
								isShowMore = true;
								new questionGet().execute();
							}
						}
					}
				}
			}
		}
	}
}
@Override
public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
}
		});
		
		// Message codes 0 to 4 are handled below; any other code is ignored.
		getQuestionHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				// 0: shows the pull-to-refresh spinner, but only when a network is available;
				// questionGet.onPostExecute stops it.
				case 0:
					if(utilities.isConnectedToNetwork(getActivity(),mainPageQuestionRelativeLayout,false)){
						questionsSwipeRefreshLayout.setRefreshing(true);
					}
					break;
				// 1: after 100 ms, starts a full reload marked as a refresh, shows the list and
				// clears the bookmarks screen's refresh flag. It also re-reads the filter when
				// main page position 0 is current. It is sent after a filter change, after a cache
				// load and when quick settings closes.
				case 1:
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							if(utilities.isConnectedToNetwork(getActivity(),mainPageQuestionRelativeLayout,true)){
								// A set isPullToFresh means a refresh is already under way, so
								// this second request is dropped.
								if(isPullToFresh){
									return;
								}

								isPullToFresh = true;
								new questionGet().execute();

								questionsListView.setVisibility(View.VISIBLE);

								Menu_BookmarkedQuestions.needRefreshMainPageQuestions = false;

								norrozaApplication = (NorrozaApplication)getActivity().getApplication();
								NorrozaApplication.log_i(TAG, "norrozaApplication.mainPagePosition: " + norrozaApplication.mainPagePosition);
								// The filter is re-read only while the application reports main
								// page position 0.
								if(norrozaApplication.mainPagePosition == 0){
									setQuestionFilterContent();
								}
							}
						}
					}, 100);

					break;
				// 2: scrolls to the top. With more than 5 rows and the view past row 5, it first
				// jumps to row 5, so the smooth scroll covers at most five rows; for example first
				// visible 40 becomes 5, then animates to 0.
				case 2:
					new Handler().post(new Runnable(){
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void run(){
							if(adapter != null){
								if(questionsList.size() > 5){
									if(questionsListView.getFirstVisiblePosition() > 5){
										questionsListView.setSelection(5);
									}
								}
								questionsListView.smoothScrollToPositionFromTop(0, 0);
							}
						}
					});
					break;
				case 3:
					// show Invite facebook friends promo button
					NorrozaApplication.log_i(TAG, "Show Invite Facebook friends promo banner");
					// 3 and 4 only toggle the banner's visibility; the click on it is handled
					// below.
					inviteFbFriendsPromoBannerLinearLayout.setVisibility(View.VISIBLE);
					break;
				case 4:
					// hide Invite facebook friends promo button
					NorrozaApplication.log_i(TAG, "Hide Invite Facebook friends promo banner");
					inviteFbFriendsPromoBannerLinearLayout.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		};

		// Cached JSON is used for the first draw. questionGetFromCache then sends message 1, which
		// refetches from the server 100 ms later.
		if(!cacheData.equals("") && !questionsFromCache.equals("")){
			// If we have cache questions data, then fill it into adapter.
			new questionGetFromCache().execute();
		}else{
			// If don't have cache data, then pull data from server.
			if(utilities.isConnectedToNetwork(getActivity(),mainPageQuestionRelativeLayout,false)){
				new questionGet().execute();
			}
		}

		questionsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {		        
			@Override
			public void onRefresh() {
				// A manual pull marks the load as a refresh, so parseQuestionsData replaces the
				// list and positions reset. Without a network the spinner is stopped at once.
				if(utilities.isConnectedToNetwork(getActivity(),mainPageQuestionRelativeLayout,true))
				{
					//get Question when Refresh starts
					isPullToFresh = true;
					getQuestionHandler.sendEmptyMessage(0);	
					new questionGet().execute();
				}else
				{
					questionsSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		// Same no-cache condition as the first-load branch above; this one also sends message 0
		// before the request so the spinner shows.
		if(adapter == null && questionsFromCache.equals("")){
			if(utilities.isConnectedToNetwork(getActivity(),mainPageQuestionRelativeLayout,false)){
				getQuestionHandler.sendEmptyMessage(0);	
				new questionGet().execute();
			}
		}else{
			NorrozaApplication.log_i("MainPage_Questions", "adapter != null");
		}


		// Quick Settings Dialog
		quickSettingsDialog = new MaterialDialog.Builder(getActivity())
		.customView(R.layout.custom_quick_question_settings_dialog_layout, true)
		.build();

		// Five switches, one per server setting. Their stored states are applied before the
		// listeners are attached, so the initial setChecked calls send no request.
		SwitchCompat questionDisplaySwitch = (SwitchCompat) quickSettingsDialog.getCustomView().findViewById(R.id.quick_notification_settings_question_display_switch);
		SwitchCompat questionNotifySwitch = (SwitchCompat) quickSettingsDialog.getCustomView().findViewById(R.id.quick_notification_settings_question_notify_switch);
		SwitchCompat lxrDisplaySwitch = (SwitchCompat) quickSettingsDialog.getCustomView().findViewById(R.id.quick_notification_settings_lxr_display_switch);
		SwitchCompat lxrNotifySwitch = (SwitchCompat) quickSettingsDialog.getCustomView().findViewById(R.id.quick_notification_settings_lxr_notify_switch);
		SwitchCompat liveHelpNotifySwitch = (SwitchCompat) quickSettingsDialog.getCustomView().findViewById(R.id.quick_notification_settings_norroza_live_notify_switch);

		if(!userData.equals(""))
		{
			// Each missing preference defaults to true, the switched-on state.
			boolean questionDisplay = userData.getBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", true);
			questionDisplaySwitch.setChecked(questionDisplay);

			boolean questionNotify = userData.getBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_NOTIFY", true);
			questionNotifySwitch.setChecked(questionNotify);

			boolean lxrDisplay = userData.getBoolean("USER_DATA_QUICK_SETTINGS_LXR_DISPLAY", true);
			lxrDisplaySwitch.setChecked(lxrDisplay);

			boolean lxrNotify = userData.getBoolean("USER_DATA_QUICK_SETTINGS_LXR_NOTIFY", true);
			lxrNotifySwitch.setChecked(lxrNotify);

			boolean liveHelpNotify = userData.getBoolean("USER_DATA_QUICK_SETTINGS_LIVEHELP_NOTIFY", true);
			liveHelpNotifySwitch.setChecked(liveHelpNotify);
		}

		// Each switch saves its state locally first, then pushes it with settingPut. For
		// hide_question a checked switch sends activate false, since showing questions means
		// hiding is off.
		questionDisplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", isChecked).commit();
				if(isChecked)
				{
					new settingPut(userData, userId, password, "hide_question", false).execute();
				}else
				{
					new settingPut(userData, userId, password, "hide_question", true).execute();
				}
			}
		});

		// disable_question_notifs uses the same inverted pattern: checked sends false, unchecked
		// sends true.
		questionNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_NOTIFY", isChecked).commit();

				if(isChecked)
				{
					new settingPut(userData, userId, password, "disable_question_notifs", false).execute();
				}else
				{
					new settingPut(userData, userId, password, "disable_question_notifs", true).execute();
				}
			}
		});

		lxrDisplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_LXR_DISPLAY", isChecked).commit();

				if(isChecked)
				{
					new settingPut(userData, userId, password, "hide_lxr", false).execute();
				}else
				{
					new settingPut(userData, userId, password, "hide_lxr", true).execute();
				}
			}
		});

		// This setting is named enable rather than disable or hide, so the switch state is sent
		// unchanged: checked sends activate true.
		lxrNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_LXR_NOTIFY", isChecked).commit();
				if(isChecked)
				{
					new settingPut(userData, userId, password, "enable_lxr_notifs", true).execute();
				}else
				{
					new settingPut(userData, userId, password, "enable_lxr_notifs", false).execute();
				}
			}
		});

		// disable_livehelp_notifs follows the inverted pattern: checked sends false.
		liveHelpNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_LIVEHELP_NOTIFY", isChecked).commit();
				if(isChecked)
				{
					new settingPut(userData, userId, password, "disable_livehelp_notifs", false).execute();
				}else
				{
					new settingPut(userData, userId, password, "disable_livehelp_notifs", true).execute();
				}
			}
		});

		// Closing the dialog shows the spinner and asks for a reload, so the list is refetched
		// after settings may have changed.
		quickSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				getQuestionHandler.sendEmptyMessage(0);
				getQuestionHandler.sendEmptyMessage(1);
			}
		});


		// Invite facebook friends promo banner
		inviteFbFriendsPromoBannerLinearLayout = (LinearLayout) mainViewPagerPage.findViewById(R.id.main_page_question_invite_fb_friends_promo_banner);
		inviteFbFriendsPromoBannerLinearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hands the invite flow to MainPage's static handler; this fragment only shows or
				// hides the banner through messages 3 and 4.
				MainPage.inviteFbFriendsPromoHandler.sendEmptyMessage(0);
			}
		});
		
		return mainViewPagerPage;
	}

	/**
	 * Offers the user's stored languages as a single-choice list. Picking one sends
	 * questionfilterPut and shows the spinner; the positive button opens the interested-languages
	 * settings so more can be added.
	 */
	public void displayQuestionLanguageFilter(){
		SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE);
		// Codes come from the language field of each element of the USER_LANGUAGES_JSON array.
		userLanguagesCode = jsonParser.getJSONArrayResults(userData.getString("USER_LANGUAGES_JSON", ""), "language");
		userLanguagesName= new String[userLanguagesCode.length];
		// Looks each user code up in the full code table; a code missing from the table leaves its
		// name null. Example: user codes [x, y] take the names at the indexes where x and y occur
		// in languagesCode.
		for(int i = 0;i<userLanguagesCode.length;i++){
			for(int j = 0;j<languagesCode.length;j++){
				if(userLanguagesCode[i].equals(languagesCode[j])){
					userLanguagesName[i]= languagesName[j];
				}
			}
		}
		
		// Both arrays are sorted together, so the index from the item callback still matches its
		// code.
		utilities.sortLanguagesByAlphabetical(userLanguagesName, userLanguagesCode);
		
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
		
		materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.question_for_speaker_string, ""));
		
		materialDialog.items(userLanguagesName);
		materialDialog.listSelector(R.drawable.custom_ripple_background_white);
		materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
			@Override public void onSelection(MaterialDialog materialDialog, View view, int index, CharSequence text) {
				// index is the row in the sorted list, which addresses the same language in both
				// arrays.
				NorrozaApplication.log_i("TEST_CHOOSE_LANGUAGE", userLanguagesName[index] + " " + userLanguagesCode[index]);
				
				new questionfilterPut(userLanguagesCode[index]).execute();
				
				getQuestionHandler.sendEmptyMessage(0);
				materialDialog.dismiss();
			}
		});
		
		materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.main_page_question_filter_add_languages_button_strung));
		materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		materialDialog.listSelector(R.drawable.custom_ripple_background_white);
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
	    
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				Intent i = new Intent(getActivity(), Settings_InterestedLanguages.class);
				startActivity(i);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				dialog.dismiss();
			}
		});
		
		materialDialog.show();
	}
	
	/**
	 * PUTs a filter with the chosen language and fixed defaults (gender a, ages 9 to 99,
	 * worldwide, professional, minimum credits 0) to the user's filter URL. Only a 200 reply
	 * changes local state.
	 */
	private class questionfilterPut extends AsyncTask<Void, Void, String>{
		int status_code;
		String api = "QUESTIONFILTER_PUT";
		
		String put_currentQuestionTargetLanguage;

		public questionfilterPut(String put_currentQuestionTargetLanguage){
			this.put_currentQuestionTargetLanguage = put_currentQuestionTargetLanguage;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("current_question_target_language", put_currentQuestionTargetLanguage);
				jsonObject.put("current_question_target_gender", "a");
				jsonObject.put("current_question_target_age_from", "9");
				jsonObject.put("current_question_target_age_to", "99");
				jsonObject.put("current_question_target_location", "worldwide");
				jsonObject.put("current_question_target_fluency", "professional");
				jsonObject.put("current_question_minimum_credits", "0");

				NorrozaApplication.log_i("SAVE_JSON_OBJECT", jsonObject.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				OkHttpClient client = new OkHttpClient();
		    	// Connect timeout 10 s and read timeout 30 s; every request in this class uses the
		    	// same values.
		    	client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
		    	client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
		    	URL url = new URL("https://dynamic.qa-backend.example/api/questionfilter/"+userId);

		    	MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		    	RequestBody body = RequestBody.create(JSON, jsonObject.toString());
		    	String credential = Credentials.basic(userId, password);
		    	com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
		    	.url(url)
		    	.put(body)
		    	.addHeader("Authorization", credential)
		    	.build();

		    	com.squareup.okhttp.Response response = client.newCall(request).execute();
		    	status_code = response.code();
		    	// 200, 400 and 401 return the api name. Any other code sets status_code to 0 and
		    	// returns "SW"; socket timeouts return "CTE" and other exceptions "SW". Status 0
		    	// is then reported through the HTTP response dialog.
		    	switch(status_code)
		    	{
		    	case 200: // 200 Put request successful.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
		    		responseText = api;
		    		break;
		    	case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
		    		responseText = api;
		    		break;
		    	case 400: // 400 Bad Request - Not all required fields had been set in JSON payload.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload.");
		    		responseText = api;
		    		break;
		    	default:
		    		status_code = 0;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
		    		responseText = "SW";
		    	}
			} catch (SocketTimeoutException e){
				status_code = 0;
		    	NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
		    	responseText = "CTE";
			} catch (IOException e) {
				status_code = 0;
		    	NorrozaApplication.log_i("IException: ",e.toString());
				responseText = "SW";  
			} catch (Exception e) {
				status_code = 0;
				NorrozaApplication.log_i("Exception: ",e.toString());
				responseText = "SW";
			}

			return responseText;
		}

		@Override
		protected void onPostExecute(String results) {
			if(results == null)
			{
			}else {
				switch(status_code)
				{
				case 0:
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
					break;
				case 200: // 200 Put request successful.
					// On success the fields and preferences take the values just sent. The country
					// keeps its current value because the payload carries none.
					currentQuestionTargetLanguage = put_currentQuestionTargetLanguage;

					SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE);
					userData.edit()
					.putString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", currentQuestionTargetLanguage)
					.putString("USER_CURRENT_QUESTION_TAEGET_GENDER", "a")
					.putString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", "9")
					.putString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", "99")
					.putString("USER_CURRENT_QUESTION_TAEGET_LOCATION", "worldwide")
					.putString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", currentQuestionTargetCountry)
					.putString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", "professional")
					.putString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", "0")
					.commit();

					// Marks the reload as a filter change, so the next parse starts the list over
					// and shows the empty view if nothing matches.
					isChangeFilter = true;
					getQuestionHandler.sendEmptyMessage(1);	
					break;
				case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
					break;
				case 400: // 400 Bad Request - Not all required fields had been set in JSON payload.
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
					break;
				}
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// The session lookup below replays the state of an open or closed session, so a login that
		// finished while paused still reaches onSessionStateChange.
		Session session = Session.getActiveSession();
		if(session == null)
		{
			NorrozaApplication.log_i("MAINPAGE_Q_onResume", "session is null");
		}else{
			NorrozaApplication.log_i("MAINPAGE_Q_onResume", "session is not null");
			NorrozaApplication.log_i("MAINPAGE_Q_onResume_session_state", session.getState().toString());
			NorrozaApplication.log_i("MAINPAGE_Q_onResume_session_isOpen", String.valueOf(session.isOpened()));
			NorrozaApplication.log_i("MAINPAGE_Q_onResume_session_isClosed", String.valueOf(session.isClosed()));
		}

		if(session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}

		NorrozaApplication application = ((NorrozaApplication)getActivity().getApplication());

		// After an answer from this page, the list and adapter are dropped and isInit set, so
		// parseQuestionsData builds a fresh adapter on the next load. This is skipped while a load
		// runs, since that load's parse writes into questionsList.
		if(application.isAnswerFromMainPage && !isLoading){
			questionsList = null;
			adapter = null;
			
			isInit = true;
		}

		// Coming back from the fan page checks with the server whether the like counted; otherwise
		// the rate or like prompt may be shown.
		if(isOpenFacebookFanPage)
		{
			isOpenFacebookFanPage = false;
			new fbpagestatusGet().execute();
		}else
		{
			showRateNorrozaOrLikeUsOnFacebookDialog();
		}
		
		uiHelper.onResume();

		NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onResume");
	}

	@Override
	public void onPause(){
		super.onPause();

		uiHelper.onPause();

		// Playback is stopped only when the last load had questions; errors from the adapter are
		// logged, not thrown.
		if(questionsCount > 0)
		{
			try{
				if (adapter != null) {
					adapter.stopAndResetMediaPlayer();
				}
			}catch(Exception e)
			{
				NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE"+"onPause Exception", e.toString());
			}
		}
		
		NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onPause");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		uiHelper.onDestroy();
		
		// Each release step has its own try block, so a failure in one does not stop the others.
		try{
			if (currentLiveHelpRequestsReceiver != null)
			{
				getActivity().unregisterReceiver(currentLiveHelpRequestsReceiver);
			}
		}catch(Exception e)
		{
			NorrozaApplication.log_i(TAG+" onDestroy Exception", e.toString());
		}
		try{
			if (currentLiveHelpRequestsReceiveThread!= null && !currentLiveHelpRequestsReceiveThread.isInterrupted()) {
				currentLiveHelpRequestsReceiveThread.interrupt();
			}
			if(adapter != null){
				adapter.stopAndResetMediaPlayer();
				adapter.destroyMediaPlayer();
			}
		}catch(Exception e)
		{
			NorrozaApplication.log_i(TAG+" onDestroy Exception", e.toString());
		}

		NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onDestroy");
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		uiHelper.onSaveInstanceState(outState);
		
		// Persists questionsToCache for the next view. A cache load also sets questionsToCache, so
		// the stored JSON survives even when no server load succeeded.
		outState.putString(KEY_CONTENT, mContent);

		SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA",Context.MODE_PRIVATE);
		cacheData.edit().putString("CACHE_DATA_QUESTIONS", questionsToCache).commit();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		
		SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA",Context.MODE_PRIVATE);
		// The same write runs when the view is torn down, covering cases where no state save
		// happens.
		cacheData.edit().putString("CACHE_DATA_QUESTIONS", questionsToCache).commit();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {   
		super.onActivityResult(requestCode, resultCode, data); 

		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns a JSON array into rows. A non-empty response replaces questionsList, or appends to it
	 * for show-more; an empty one shows the empty view for first loads, refreshes and filter
	 * changes. Afterwards it clears the load flags and isAnswerFromMainPage, and sets isNoMoreData
	 * when a show-more came back empty.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void parseQuestionsData(String results){
		// Get result data from Question API and parse to String data.
		// Then put into ArrayList<HashMap<String,Object>> for ListView.
		NorrozaApplication application = (NorrozaApplication)getActivity().getApplication();
		
		// Only full pages are cached; caching an appended page would replace the first page in the
		// cache.
		if(!isShowMore){
			questionsToCache = results;
		}

		try {
			questionsCount = jsonParser.getJSONArrayCount(results);
			NorrozaApplication.log_i("questionsCount", String.valueOf(questionsCount));
			if (questionsCount>0) {
				emptyViewLinearLayout.setVisibility(View.GONE);
				settingsIcon.setVisibility(View.GONE);

				if(!isShowMore){
					// A full load replaces the rows; show-more keeps the existing rows and adds
					// after them.
					questionsList.clear();
				}

				JSONArray jsonArray = new JSONArray(results);

				// Each element is parsed with Gson into MainPageQuestionData; one bad element
				// sends the whole parse to the catch below.
				MainPageQuestionData[] data = new MainPageQuestionData[questionsCount];
				for(int i = 0;i<questionsCount;i++){
					data[i] = gson.fromJson(jsonArray.getString(i), MainPageQuestionData.class);
				}

				NorrozaApplication.log_i("QUESTION_COUNT", String.valueOf(questionsCount));
				for(int i = 0;i<questionsCount;i++){
					NorrozaApplication.log_i("QUESTION_ID", data[i].getQuestion_id());
					NorrozaApplication.log_i("QUESTION_TYPE", data[i].getQuestion_type());
					NorrozaApplication.log_i("STATUS", data[i].getStatus());
					NorrozaApplication.log_i("QUESTION_CREDITS", data[i].getQuestion_credits());
					NorrozaApplication.log_i("QUESTION_TEXT", data[i].getQuestion_text());
					NorrozaApplication.log_i("QUESTION_TIMESTAMP", data[i].getQuestion_timestamp());
					NorrozaApplication.log_i("QUESTION_PICTURE", data[i].getPicture());
					NorrozaApplication.log_i("QUESTION_AUDIO_CLIP", data[i].getAudio_clip());
					NorrozaApplication.log_i("QUESTION_ANSWERS", data[i].getAnswers());
					NorrozaApplication.log_i("ASKER_ID", data[i].getUser_id());
					NorrozaApplication.log_i("ASKER_NAME", data[i].getUser_name());
					NorrozaApplication.log_i("ASKER_FB_ID", data[i].getUser_fb_id());
					NorrozaApplication.log_i("ASKER_COUNTRY_2_DIGITS", data[i].getUser_country());
					NorrozaApplication.log_i("ASKER_XP", data[i].getUser_xp());
					NorrozaApplication.log_i("ASKER_LEVEL", data[i].getUser_level());
					NorrozaApplication.log_i("ASKER_PROFILE_PIC", data[i].getProfile_pic());
					NorrozaApplication.log_i("BOOKMARK_STATUS", data[i].getBookmark_status());
					NorrozaApplication.log_i("COMMENTS", data[i].getComments());
					NorrozaApplication.log_i("UPVOTES", data[i].getUpvotes());
					NorrozaApplication.log_i("DOWNVOTES", data[i].getDownvotes());
					NorrozaApplication.log_i("VLAUE", data[i].getValue());

					// Flagged questions are left out of the list but still counted in
					// questionsCount and still used for lastQuestionTimestamp. Example: 20
					// elements with 2 flagged give 18 rows, and the before value still comes from
					// the twentieth element.
					if(data[i].getStatus().equals("flagged")){
						continue;
					}else
					{
						HashMap<String, Object> hashMap = new HashMap<String,Object>();
						hashMap.put("QUESTION_ID", data[i].getQuestion_id());
						hashMap.put("QUESTION_TYPE", data[i].getQuestion_type());
						hashMap.put("STATUS", data[i].getStatus());
						hashMap.put("QUESTION_CREDITS", data[i].getQuestion_credits());
						hashMap.put("QUESTION_TEXT", data[i].getQuestion_text());
						hashMap.put("QUESTION_TIME_STAMP", data[i].getQuestion_timestamp());
						hashMap.put("QUESTION_PICTURE", data[i].getPicture());
						hashMap.put("QUESTION_ANSWERS", data[i].getAnswers());
						hashMap.put("QUESTION_AUDIO_CLIP", data[i].getAudio_clip());
						hashMap.put("ASKER_ID", data[i].getUser_id());
						hashMap.put("ASKER_NAME", data[i].getUser_name());
						hashMap.put("ASKER_FB_ID", data[i].getUser_fb_id());
						hashMap.put("ASKER_COUNTRY", data[i].getUser_country());
						hashMap.put("ASKER_XP", data[i].getUser_xp());
						hashMap.put("ASKER_LEVEL", data[i].getUser_level());
						hashMap.put("ASKER_PROFILE_PIC", data[i].getProfile_pic());
						hashMap.put("BOOKMARK_STATUS", data[i].getBookmark_status());
						// Every row starts unflagged, and COMMENTS_HELPER gives each row its own
						// helper tied to the question id.
						hashMap.put("FLAG_STATUS", "no");
						hashMap.put("COMMENTS", data[i].getComments());
						hashMap.put("COMMENTS_HELPER", new CommentHelper(getActivity(), "COMMENT_QUESTION",data[i].getQuestion_id()));
						hashMap.put("UPVOTES", data[i].getUpvotes());
						hashMap.put("DOWNVOTES", data[i].getDownvotes());
						hashMap.put("VALUE", data[i].getValue());
						hashMap.put("QUESTION_STATUS", data[i].getQuestion_status());

						questionsList.add(hashMap);
					}
				}

				// An existing adapter is kept unless the user answered from this page. For a full
				// load it is reattached and the saved position restored; for show-more it is left
				// as is and notified below. Otherwise a new adapter is built over questionsList.
				if(adapter != null && !application.isAnswerFromMainPage){
					if(adapter != null){
						// When loading more, keep the current list position instead of resetting the adapter.
						if(!isShowMore){
							questionsListView.setAdapter(adapter);
							questionsListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
						}
					}
				}else{
					adapter = new MainPageQuestionsListViewAdapter(getActivity(), questionsList, utilities);
					questionsListView.setAdapter(adapter);
					questionsListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
				}
				
				if(isShowMore){
					adapter.notifyDataSetChanged();
				}

				// The next show-more asks for questions before this timestamp.
				lastQuestionTimestamp = data[questionsCount-1].getQuestion_timestamp();
			}else {
				// An empty show-more leaves the current rows on screen; only full loads switch to
				// the empty view.
				if(isInit || isChangeFilter || isPullToFresh){
					emptyViewLinearLayout.setVisibility(View.VISIBLE);
					settingsIcon.setVisibility(View.VISIBLE);

					questionsList.clear();

					if(adapter == null)
					{
						adapter = new MainPageQuestionsListViewAdapter(getActivity(), questionsList, utilities);
						questionsListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}else
					{
						adapter.notifyDataSetChanged();
					}
				}
				
				// if load 0 questions data, no question for last question timestamp.
				lastQuestionTimestamp = null;
			}

			// set temp flag for boolean.
			if(isInit){
				isInit = false;
			}
			if(isChangeFilter){
				isChangeFilter = false;
			}
			if(isPullToFresh){
			}

			isPullToFresh = false;

			// A show-more with zero elements sets isNoMoreData, which stops the scroll listener
			// from requesting more pages.
			if(isShowMore){
				isShowMore = false;
				if(questionsCount > 0){
					showMoreProgressBar.setVisibility(View.INVISIBLE);
				}else{
					isNoMoreData = true;
					showMoreProgressBar.setVisibility(View.INVISIBLE);
				}
			}

			if(application.isAnswerFromMainPage){
				application.isAnswerFromMainPage = false;
			}

		} catch (Exception e) {
			// Any exception, such as malformed JSON, is only logged, and the flag resets that come
			// after the failing step are skipped.
			NorrozaApplication.log_i("Question Get", e.toString());
		}
	}

	/**
	 * Loads the cached JSON through the same parse path as the server task, then requests a server
	 * reload with message 1. The cached rows stay visible until that reply arrives.
	 */
	public class questionGetFromCache extends AsyncTask<Void, Void, String> {
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		protected void onPreExecute() {
			NorrozaApplication.log_i(TAG, "questionGetFromCache::onPreExecute");

			// Same setup as questionGet.onPreExecute: marks loading, creates the list, stops media
			// and timers and resets the position on refresh or filter change, and shows the
			// loading view on a first load.
			isLoading = true;

			if(questionsList == null){
				questionsList = new ArrayList<HashMap<String, Object>>();
			}

			if (adapter != null) {
				if(isPullToFresh || isChangeFilter){
					adapter.stopAndResetMediaPlayer();
					adapter.destroyCountDownTimer();

					NorrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
					NorrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));

					lastItemPosition = 0;
					lastItemPositionFromTop = 0;
				}
			}
			if(isInit){
				loadingDataLinearLayout.setVisibility(View.VISIBLE);
			}
			if(isShowMore){

				if (adapter != null) {
					adapter.stopAndResetMediaPlayer();
					adapter.destroyCountDownTimer();
				}

				showMoreProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params){
			try {
				SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA",Context.MODE_PRIVATE);
				// Re-reads the preference on the worker thread. A detached fragment has a null
				// activity; the catch then keeps the value read earlier.
				questionsFromCache = cacheData.getString("CACHE_DATA_QUESTIONS", "");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return questionsFromCache;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onPostExecute(String results) {
			NorrozaApplication.log_i(TAG, "questionGetFromCache::onPostExecute");

			try{
				// The loading view is hidden for first loads and filter changes here; questionGet
				// also covers refresh.
				if(isInit || isChangeFilter){
					isNoMoreData = false;
					loadingDataLinearLayout.setVisibility(View.GONE);
				}

				if(results == null)
				{

				}else {
					parseQuestionsData(results);
				}

				isLoading = false;
				// Requests the server reload, which runs 100 ms later as a refresh.
				getQuestionHandler.sendEmptyMessage(1);
			}catch(Exception e) {
				NorrozaApplication.log_i("Question Get", e.toString());
				cancel(true);
			}
		}
	}
	
	/**
	 * Fetches one page of questions with basic authentication. The flags set before execute decide
	 * the URL and how onPostExecute treats the reply.
	 */
	private class questionGet extends AsyncTask<Void, Void, String>{
		int status_code;
		URL url;
		String api = "QUESTION_GET";

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onPreExecute() {
			NorrozaApplication.log_i(TAG, "questionGet::onPreExecute");

			isLoading = true;

			// Created on first use so parseQuestionsData always has a list to clear or fill.
			if(questionsList == null){
				questionsList = new ArrayList<HashMap<String, Object>>();
			}

			// A refresh or filter change stops playback and countdowns in the old rows and resets
			// the saved scroll position to the top.
			if (adapter != null) {
				if(isPullToFresh || isChangeFilter){
					adapter.stopAndResetMediaPlayer();
					adapter.destroyCountDownTimer();

					NorrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
					NorrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));

					lastItemPosition = 0;
					lastItemPositionFromTop = 0;
				}
			}
			if(isInit){
				loadingDataLinearLayout.setVisibility(View.VISIBLE);
			}
			// Show-more also stops media and timers, then shows the footer spinner until
			// parseQuestionsData or a failure hides it.
			if(isShowMore){

				if (adapter != null) {
					adapter.stopAndResetMediaPlayer();
					adapter.destroyCountDownTimer();
				}

				showMoreProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String responseText = null;

			try {
				OkHttpClient client = new OkHttpClient();
		    	client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
		    	client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

		    	// Only a show-more that is not also a first load, refresh or filter change adds
		    	// before=lastQuestionTimestamp. Example: isShowMore true with the others false
		    	// requests the question list with before=T, T being the last loaded timestamp; any
		    	// full load gets the plain URL.
		    	if(isInit || isPullToFresh || isChangeFilter || !isShowMore){
		    		// Init or pull to refresh or change filter or not show more.
		    		url = new URL("https://dynamic.qa-backend.example/api/question/");
		    	}else{
		    		// Show More.
		    		if(isShowMore)
		    		{
		    			// To determine if now it's doing show more action or not.
		    			url = new URL("https://dynamic.qa-backend.example/api/question/?before="+lastQuestionTimestamp);
		    		}else{
		    			// if now is not doing show more action, just to display questions list.
		    			url = new URL("https://dynamic.qa-backend.example/api/question/");
		    		}
		    	}

		    	String credential = Credentials.basic(userId, password);
		    	com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
		    	.url(url)
		    	.addHeader("Authorization", credential)
		    	.build();

		    	com.squareup.okhttp.Response response = client.newCall(request).execute();
		    	status_code = response.code();
		    	// 200 returns the body and 401 the api name. Any other code becomes status 0 with
		    	// "SW"; socket timeouts give "CTE" and other IO errors "SW".
		    	switch(status_code)
		    	{
		    	case 200: // 200 Get request successful.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
		    		responseText = response.body().string();
		    		NorrozaApplication.log_i("JSON", responseText);
		    		break;
		    	case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
		    		responseText = api;
		    		break;
		    	default:
		    		NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
		    		status_code = 0;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
		    		responseText = "SW";
		    	}

			} catch (SocketTimeoutException e){
				status_code = 0;
		    	NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
		    	responseText = "CTE";
			} catch (IOException e) {
				status_code = 0;
		    	NorrozaApplication.log_i("IOException: ",e.toString());
				responseText = "SW";
			}

			return responseText;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		protected void onPostExecute(final String results) {
			NorrozaApplication.log_i(TAG, "questionGet::onPostExecute");

			try{
				// The swipe spinner stops for every outcome.
				questionsSwipeRefreshLayout.setRefreshing(false);

				// First load, refresh and filter change hide the loading view and allow paging
				// again, whatever the outcome.
				if(isInit || isChangeFilter || isPullToFresh){
					isNoMoreData = false;
					loadingDataLinearLayout.setVisibility(View.GONE);
				}

				if(results == null)
				{

				}else {
					switch(status_code)
					{
					// A failed request ends the pending show-more or refresh without touching the
					// list; for a first load the loading view is already hidden above.
					case 0:
						if(isShowMore){
							isShowMore = false;
							showMoreProgressBar.setVisibility(View.INVISIBLE);
						}else if (isPullToFresh) {
							isNoMoreData = false;
							isPullToFresh = false;
						}
						break;
					case 200: // 200 Get request successful.
						parseQuestionsData(results);
						break;
					// 401 shows the error dialog only when the request was neither a show-more nor
					// a refresh.
					case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
						if(isShowMore){
							isShowMore = false;
							showMoreProgressBar.setVisibility( View.INVISIBLE);
						}else if (isPullToFresh) {
							isPullToFresh = false;
						} else {
							utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
						}
						break;
					}
				}

				// Cleared last, so a new page can be requested only after this reply is handled.
				isLoading = false;
			}catch(Exception e) {
				NorrozaApplication.log_i("Question Get", e.toString());
				cancel(true);
			}
		}
	}

	/**
	 * Reloads the filter fields from USER_DATA and reports the filter's language name to the host
	 * activity through FragmentCommunicator, so the activity must implement that interface. The
	 * name is null when the stored code is not in languagesCode.
	 */
	private void setQuestionFilterContent(){
		SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE);

		currentQuestionTargetLanguage = userData.getString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", "");
		currentQuestionTargetGender = userData.getString("USER_CURRENT_QUESTION_TAEGET_GENDER", "");
		currentQuestionTargetAgeFrom = userData.getString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", "");
		currentQuestionTargetAgeTo = userData.getString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", "");
		currentQuestionTargetLocation = userData.getString("USER_CURRENT_QUESTION_TAEGET_LOCATION", "");
		currentQuestionTargetCountry = userData.getString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", "");
		currentQuestionTargetFluency = userData.getString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", "");
		currentQuestionMinimumCredits = userData.getString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", "");

		String parseCurretnQuestionTargetLanguage = null;
		String parseCurretnQuestionTargetCountry = null;

		for(int i = 0;i<languagesCode.length;i++)
		{
			if(currentQuestionTargetLanguage.equals(languagesCode[i]))
			{
				parseCurretnQuestionTargetLanguage = languagesName[i];
			}
		}

		// For a specific-country location the country name is also looked up, but both branches
		// report only the language.
		if(currentQuestionTargetLocation.equals("specific_country"))
		{
			for(int i = 0;i<countriesCode.length;i++)
			{
				if(currentQuestionTargetCountry.equals(countriesCode[i]))
				{
					parseCurretnQuestionTargetCountry = countriesName[i];
				}
			}
			FragmentCommunicator fragmentCommunicator = (FragmentCommunicator) getActivity();
			fragmentCommunicator.getQuestionFilterLanguage(parseCurretnQuestionTargetLanguage);
		}else if(!currentQuestionTargetLocation.equals("specific_country"))
		{
			FragmentCommunicator fragmentCommunicator = (FragmentCommunicator) getActivity();
			fragmentCommunicator.getQuestionFilterLanguage(parseCurretnQuestionTargetLanguage);
		}
		
	}

	/**
	 * Chooses the prompt to show on resume. With 10 or more launches the Facebook prompt appears
	 * once: a fan page like if a Facebook id is stored, otherwise an account connect. Otherwise,
	 * unless declined for good, a rate prompt appears at 20 launches or satisfaction 5. Example:
	 * launches 12 with the flag still true gives the Facebook prompt and clears the flag; later
	 * resumes at launches 12 and satisfaction 3 show nothing.
	 */
	public void showRateNorrozaOrLikeUsOnFacebookDialog()
	{
		try{
			int launches = getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getInt("USER_RATE_NORROZA_LAUNCHES", 0);
			boolean likeUsOnFacebookShow = getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getBoolean("LIKE_US_ON_FACEBOOK_SHOW", true);

			if(launches >=10 && likeUsOnFacebookShow)
			{
				getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).edit().putBoolean("LIKE_US_ON_FACEBOOK_SHOW", false).commit();

				// A stored id counts only when it is non-empty and not the text null.
				if(getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("USER_FB_ID", "") != null 
						&& !getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("USER_FB_ID", "").equals("") 
						&& !getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("USER_FB_ID", "").equals("null"))
				{
					showLikeUsOnFacebookDialog();
				}else{
					showConnectToFacebookDialog();
				}
			}else 
			{
				if(!getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getBoolean("RATE_NORROZA_DONT_SHOW_AGAIN", false)){
					if(getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getInt("USER_RATE_NORROZA_LAUNCHES", 0) >=20
							|| getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getInt("USER_RATE_NORROZA_USER_SATISFACTION", 0) >=5){

						MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
						
						materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_title_string));
						materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_message_string));
						materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_positive_buttom_string));
						materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_negative_buttom_string));
						materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
						materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
						materialDialog.buttonRippleColorRes(R.color.dialogRipple);
						
						materialDialog.callback(new MaterialDialog.ButtonCallback() {
							
							@Override
							public void onPositive(MaterialDialog dialog) {
								// Accepting stops the prompt for good before the store page opens.
								getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).edit().putBoolean("RATE_NORROZA_DONT_SHOW_AGAIN", true).commit();

								try{
									// Launch Google play to rate our app
									getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.norroza")));
								}
								catch (ActivityNotFoundException e)
								{
									// Falls back to the web store page when no app handles the
									// market scheme.
									getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.norroza")));
								}
							}
							
							@Override
							public void onNegative(MaterialDialog dialog) {
								
								// Declining resets both counters to 0, so the prompt returns only
								// after they climb back to 20 launches or satisfaction 5.
								getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).edit().putInt("USER_RATE_NORROZA_LAUNCHES", 0).putInt("USER_RATE_NORROZA_USER_SATISFACTION", 0).commit();
							}
						});
						
						// Not cancelable, so one of the two buttons must be pressed.
						materialDialog.cancelable(false);
						materialDialog.show();
					}
				}
			}
		}catch(Exception e)
		{
			NorrozaApplication.log_i("RATE NORROZA DIALOG", e.toString());
		}
	}

	/**
	 * Asks the user to like the fan page; the message shows the bonus from the configuration
	 * preference, or 25 when it is unset. Accepting sets isOpenFacebookFanPage, so the next
	 * onResume runs fbpagestatusGet.
	 */
	private void showLikeUsOnFacebookDialog()
	{
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());

		materialDialog.iconRes(android.R.drawable.ic_dialog_info);

		materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_dialog_title_string));
		materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_dialog_message_string, 
				getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("_CONFIGURATION_DATA_LIKE_FANPAGE_BONUS_CREDITS", "25")));
		materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_dialog_positive_button_string));
		materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_negative_buttom_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				isOpenFacebookFanPage = true;
				startActivity(utilities.getOpenFacebookIntent(getActivity().getApplicationContext()));
			}
		});
		
		materialDialog.cancelable(false);
		materialDialog.show();
	}
	/**
	 * Clears any active session so login starts signed out. Accepting sets
	 * isConnectToFacebookClicked and clicks a LoginButton bound to this fragment; its result comes
	 * back through onActivityResult and uiHelper to onSessionStateChange.
	 */
	private void showConnectToFacebookDialog(){
		Session session = Session.getActiveSession();
		if(session != null)
		{
			session.closeAndClearTokenInformation();
		}
		
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
		
		materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.connect_your_facebook_account_dialog_title_string));
		// The bonus shown defaults to 50 when the configuration value is missing.
		materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.connect_your_facebook_account_dialog_message_string,
				getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", "50")));
		materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.connect_your_facebook_account_dialog_positive_button_string).toUpperCase());
		materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_negative_buttom_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				isConnectToFacebookClicked = true;

				LoginButton mLoginButton = new LoginButton(getActivity());
				mLoginButton.setFragment(MainPage_Questions.this);
				mLoginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));
				mLoginButton.performClick();
			}
		});
		
		materialDialog.cancelable(false);
		materialDialog.show();
	}
	/**
	 * Confirms the fan page like, showing the same bonus value as the like prompt.
	 */
	private void showLikeUsOnFacebookSuccessfulDialog(){
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
		
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);

		materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_successful_dialog_title_string));
		materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_successful_dialog_message_string,
				getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("_CONFIGURATION_DATA_LIKE_FANPAGE_BONUS_CREDITS", "25")));
		materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		materialDialog.show();
	}
	/**
	 * Created in onCreate; the lifecycle methods above forward to it.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * An opened session links the account at most once per click, because the flag is cleared
	 * before linking; a closed session has its token cleared.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			NorrozaApplication.log_i("onSessionStateChange", "Logged in...");
			if(session!= null && session.isOpened() && isConnectToFacebookClicked)
			{
				isConnectToFacebookClicked = false;
				
				linkAccountToFacebook(session);
			}
		}else if (state.isClosed()) {
			NorrozaApplication.log_i("onSessionStateChange", "Logged out...");
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Asks the Graph API for the current user. If the session is still the active one when the
	 * reply arrives, it starts fbUserGet with the user id and token; a stale session or a null
	 * user ends the flow silently.
	 */
	private void linkAccountToFacebook(final Session session){
		Request request = Request.newMeRequest(session, 
				new Request.GraphUserCallback() {
			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (session == Session.getActiveSession()) {
					if (user != null) {
						NorrozaApplication.log_i("userFBId", user.getId());

						new fbUserGet(user.getId(),session.getAccessToken()).execute();
					}
				}
			}
		});
		request.executeAsync();
	}

	/**
	 * Checks with the backend whether the Facebook account is already in use. 200 means it is
	 * taken, 204 means it is free and starts fbupgradePost, and 401 or anything else shows a retry
	 * dialog. On 204 the loading dialog is handed to fbupgradePost.
	 */
	private class fbUserGet extends AsyncTask<Void, Void, Integer>{
		URL url;
		String TAG = "FB_USER_GET";
		int status_code = 0;
		LoadingProgressDialog loadingProgressDialog;

		String fb_id,fb_authtoken;
		public fbUserGet(String fb_id,String fb_authtoken){
			this.fb_id = fb_id;
			this.fb_authtoken = fb_authtoken;
		}

		@Override
		protected void onPreExecute() {
			loadingProgressDialog = new LoadingProgressDialog(getActivity());
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try
			{

				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				// No basic authentication here; the only credential sent is the Facebook token in
				// the query string.
				url = new URL("https://dynamic.qa-backend.example/api/fbuser/"+fb_id+"/?access_token="+fb_authtoken);
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.build();

				com.squareup.okhttp.Response response = client.newCall(request).execute();
				status_code = response.code();
				switch(status_code)
				{
				case 200: // 200 The facebook user's credentials are valid and he is on NORROZA already.
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The facebook user's credentials are valid and he is on NORROZA already.");
					// The body is read only for logging.
					NorrozaApplication.log_i(TAG, "JSON: " + response.body().string());
					break;
				case 204: // 204 The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA");
					break;
				case 401: // 401 The access_token is either invalid, has expired or does not match the user id.
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is either invalid, has expired or does not match the user id.");
					break;
				default:
					status_code = 0;
                    NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Something went wrong.");
				}
			}catch(SocketTimeoutException e)
			{
				status_code = 0;
				NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
			}catch(Exception e){
				status_code = 0;
				NorrozaApplication.log_i("HTTPPOST_EXCEPTION",e.toString());
			}

			// 0 stands for any failure, including exceptions and unexpected codes.
			return status_code;
		}

		@Override
		protected void onPostExecute(Integer results) {
			switch(results){
			case 200:
				// 200 The facebook user's credentials are valid and he is on NORROZA already. Can't use this FB user account. 
				final Session session = Session.getActiveSession();
				// A taken account is signed out, and OK reopens the connect prompt so another
				// account can be tried.
				if(session != null)
				{
					session.closeAndClearTokenInformation();
				}
				
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				
				MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
				
				materialDialog.iconRes(android.R.drawable.ic_dialog_info);
				
				materialDialog.content(getActivity().getApplicationContext().getResources().getString(
						R.string.status_200_fbuser_get_message_account_has_been_used_string));
				materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
				materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
				materialDialog.buttonRippleColorRes(R.color.dialogRipple);
				
				materialDialog.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						showConnectToFacebookDialog();
					}
				});
				
				materialDialog.cancelable(false);
				materialDialog.show();
				break;
			// The loading dialog is passed on without a mode 1 call here; fbupgradePost makes that
			// call when it finishes.
			case 204:
				// 204 The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA
				new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
				break;
			case 401:
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				createFBUserGetFailedDialog();
				break;
			default:
				// 0 Something wrong happen.
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				createFBUserGetFailedDialog();
			}
		}

		/**
		 * Retry repeats the lookup with the same id and token; cancel signs out and reopens the
		 * connect prompt.
		 */
		private void createFBUserGetFailedDialog()
		{
			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
			
			materialDialog.iconRes(android.R.drawable.ic_dialog_info);
			
			materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
			materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
			materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.retry_button_string));
			materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
			
			materialDialog.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					new fbUserGet(fb_id, fb_authtoken).execute();
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					// close facebook session and open facebook account connect dialog
					
					final Session session = Session.getActiveSession();
					if(session != null)
					{
						session.closeAndClearTokenInformation();
					}
					
					showConnectToFacebookDialog();
				}
			});
			
			materialDialog.cancelable(false);
			materialDialog.show();
		}
	}

	/**
	 * POSTs fb_id and fb_authtoken as a multipart form, with the user's basic credentials, to link
	 * the account. 200 records an analytics event and, after OK, shows the like prompt; every
	 * other result offers retry or cancel.
	 */
	private class fbupgradePost extends AsyncTask<Void, Void, Integer>{
		URL url;
		String TAG = "FBUPGRADE_POST";
		int status_code = 0;
		LoadingProgressDialog loadingProgressDialog;

		String fb_id,fb_authtoken;
		public fbupgradePost(LoadingProgressDialog loadingProgressDialog,String fb_id,String fb_authtoken){
			this.loadingProgressDialog = loadingProgressDialog;
			this.fb_id = fb_id;
			this.fb_authtoken = fb_authtoken;
		}

		/**
		 * No setup, because the loading dialog comes from fbUserGet; a retry reuses that dialog
		 * object without a new mode 0 call.
		 */
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Integer doInBackground(Void... params) {
			try
			{
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				url = new URL("https://dynamic.qa-backend.example/api/fbupgrade/");

				RequestBody body = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("fb_id", fb_id)
				.addFormDataPart("fb_authtoken", fb_authtoken)
				.build();

				String credential = Credentials.basic(userId, password);
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.post(body)
				.addHeader("Authorization", credential)
				.build();

				com.squareup.okhttp.Response response = client.newCall(request).execute();
				status_code = response.code();
				switch(status_code)
				{
				case 200: // 200 success
					NorrozaApplication.log_i(TAG, "The facebook user's credentials are valid and have been connected to the user's norroza account");
					break;
				case 400: // 400 Not all required parameters have been submitted.
					NorrozaApplication.log_i(TAG, "Not all required parameters have been submitted.");
					break;
				case 401: // 401 The access_token is either invalid, has expired or does not match the user id.
					NorrozaApplication.log_i(TAG, "The access_token is either invalid, has expired or does not match the user id.");
					break;
				case 500: // 500 Internal Server Error.
					NorrozaApplication.log_i(TAG, "Internal Server Error.");
					break;
				default:
					status_code = 0;
                    NorrozaApplication.log_i(TAG, "Something wrong.");
				}
			}catch(SocketTimeoutException e)
			{
				status_code = 0;
				NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
			}catch(FileNotFoundException e)
			{
				status_code = 0;
				NorrozaApplication.log_i("File Not Found Exception: ",e.toString());
			}
			catch(Exception e){
				status_code = 0;
				NorrozaApplication.log_i("Exception: ",e.toString());
			}

			return status_code;
		}

		@Override
		protected void onPostExecute(Integer results) {
			// The helper gets mode 1 once for every result, which is the step fbUserGet left out
			// on 204.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

			switch(results){
			case 200:
				// 200 success
				try{
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					// A failure to build the analytics properties is only printed, and the success
					// dialog still shows.
					mixpanel.track("Upgrade to FB user", props);
				}catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
				materialDialog.iconRes(android.R.drawable.ic_dialog_info);
				
				materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string));
				materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
				materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
				materialDialog.buttonRippleColorRes(R.color.dialogRipple);
				
				materialDialog.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						showLikeUsOnFacebookDialog();
					}
				});
				
				materialDialog.cancelable(false);
				materialDialog.show();
				break;
			case 400:
				// 400 Not all required parameters have been submitted.
				createFBUpgradeFailedDialog();
				break;
			case 401:
				// 401 The access_token is either invalid, has expired or does not match the user id.
				createFBUpgradeFailedDialog();
				break;
			case 500:
				// 500 Internal Server Error.
				createFBUpgradeFailedDialog();
				break;
			default:
				// 0 Something wrong happen.
				createFBUpgradeFailedDialog();
			}
		}
		
		private void createFBUpgradeFailedDialog()
		{
			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
			
			materialDialog.iconRes(android.R.drawable.ic_dialog_info);
			
			materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
			materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
			materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.retry_button_string));
			materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
			
			materialDialog.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					// close facebook session and open facebook account connect dialog
					
					final Session session = Session.getActiveSession();
					if(session != null)
					{
						session.closeAndClearTokenInformation();
					}
					
					showConnectToFacebookDialog();
				}
			});
			
			materialDialog.cancelable(false);
			materialDialog.show();
		}
	}
	
	/**
	 * Asks the backend whether the user now likes the fan page, with the stored user id in the
	 * path. 200 shows the success dialog, 402 shows nothing because the bonus was already given,
	 * and other results offer a retry.
	 */
	private class fbpagestatusGet extends AsyncTask<Void, Void, Integer>{
	    LoadingProgressDialog loadingProgressDialog;
	    
		URL url;
		String TAG = "FBPAGESTATUS_GET";
		int status_code = 0;

		@Override
		protected void onPreExecute() {
			loadingProgressDialog = new LoadingProgressDialog(getActivity());
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try
			{
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				// The path id is read again from preferences, not from the userId field; per the
				// 400 case below, the server rejects a path id that differs from the basic
				// credentials.
				url = new URL("https://dynamic.qa-backend.example/api/fbpagestatus/"+getActivity().getSharedPreferences("USER_DATA",Context.MODE_PRIVATE).getString("USER_NORROZA_ID", ""));
				String credential = Credentials.basic(userId, password);
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.addHeader("Authorization", credential)
				.build();

				com.squareup.okhttp.Response response = client.newCall(request).execute();
				status_code = response.code();
				switch(status_code)
				{
				case 200: // 200 Get request successful.
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Get request successful.");
					break;
				case 400: // 400 Bad Request - The norroza user id from the basic authorization does not match the user id from the request url
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
					break;
				case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "HTTP Basic Authentication failed.");
					break;
				case 402: // 402 The user likes our facebook fanpage but we had previously already given him bonus credits for that.
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The user likes our facebook fanpage but we had previously already given him bonus credits for that.");
					break;
				default:
					status_code = 0;
                    NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Something went wrong.");
				}
			}catch(SocketTimeoutException e)
			{
				status_code = 0;
				NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
			}catch(Exception e){
				status_code = 0;
				NorrozaApplication.log_i("HTTPGET_EXCEPTION",e.toString());
			}

			return status_code;
		}

		@Override
		protected void onPostExecute(Integer results) {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			
			switch(results)
			{
			case 200:
				showLikeUsOnFacebookSuccessfulDialog();
				break;
			case 402:
				// do nothing
				break;
			default:
				createFBPageStatusFailedDialog();
			}
		}
		
		/**
		 * Offers a retry; the cancel button has no callback attached.
		 */
		private void createFBPageStatusFailedDialog()
		{
			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
			
			materialDialog.iconRes(android.R.drawable.ic_dialog_info);
			
			materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
			materialDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
			materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.retry_button_string));
			materialDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
			
			materialDialog.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					new fbpagestatusGet().execute();
				}
			});
			
			materialDialog.cancelable(false);
			materialDialog.show();
			
		}
	}
	
	/**
	 * PUTs {"status": "active"} or {"status": "deactivated"} to the setting path for setting_type,
	 * with the credentials passed at construction. A 200 reply is parsed for setting, status and
	 * user_id and only logged; 400, 401 and failures show a short toast. The switch already wrote
	 * the local preference, which stays changed even when the request fails.
	 */
	private class settingPut extends AsyncTask<Void, Void, String>{
		int status_code;
		String api = "SETTING_PUT";
		
		SharedPreferences userData;
    	String userId;
    	String password;
    	String setting_type;
    	boolean activate;
    	
    	public settingPut(SharedPreferences userData, String userId, String password, String setting_type, boolean activate){
    		this.userData = userData;
    		this.userId = userId;
    		this.password = password;
    		this.setting_type = setting_type;
    		this.activate = activate;
    	}

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jsonObject = new JSONObject();
			try {
				if(activate)
				{
					jsonObject.put("status", "active");
				}else
				{
					jsonObject.put("status", "deactivated");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			String responseText = null;
			URL url = null;
			try {
				OkHttpClient client = new OkHttpClient();
		    	client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
		    	client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
		    	url = new URL("https://dynamic.qa-backend.example/api/setting/"+setting_type);

		    	MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		    	RequestBody body = RequestBody.create(JSON, jsonObject.toString());
		    	String credential = Credentials.basic(userId, password);
		    	com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
		    	.url(url)
		    	.put(body)
		    	.addHeader("Authorization", credential)
		    	.build();

		    	com.squareup.okhttp.Response response = client.newCall(request).execute();
		    	status_code = response.code();
		    	switch(status_code)
		    	{
		    	case 200: // 200 Put request successful.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
		    		responseText = response.body().string();
		    		NorrozaApplication.log_i("JSON", responseText);
		    		break;
		    	case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
		    		responseText = api;
		    		break;
		    	case 400: // 400 Bad Request - Not all required fields had been set in JSON payload or setting type or status set..
		    		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or setting type or status set..");
		    		responseText = api;
		    		break;
		    	default:
		    		status_code = 0;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
		    		responseText = "SW";
		    	}
			} catch (SocketTimeoutException e){
				status_code = 0;
		    	NorrozaApplication.log_i("Socket Timeout Exception: ",e.toString());
		    	responseText = "CTE";
			} catch (IOException e) {
				status_code = 0;
		    	NorrozaApplication.log_i("IOException: ",e.toString());
				responseText = "SW";  
			} catch (Exception e) {
				status_code = 0;
				NorrozaApplication.log_i("Exception: ",e.toString());
				responseText = "SW";
			}

			return responseText;
		}

		@Override
		protected void onPostExecute(String results) {
			if(results == null)
			{
			}else {
				switch(status_code)
				{
				case 200: // 200 Put request successful.
					String setting = jsonParser.getJSONObjectResults(results, "setting");
					String status = jsonParser.getJSONObjectResults(results, "status");
					String user_id = jsonParser.getJSONObjectResults(results, "user_id");

					NorrozaApplication.log_i("setting", setting);
					NorrozaApplication.log_i("status", status);
					NorrozaApplication.log_i("user_id", user_id);

					break;
				case 401: // 401 Not authorized. Basic Authentication itself failed. Response data does not include the scope.
					utilities.createToastMessage(getActivity().getApplicationContext(),
							getActivity().getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
					break;
				case 400: // 400 Bad Request - Not all required fields had been set in JSON payload or setting type or status set..
					utilities.createToastMessage(getActivity().getApplicationContext(),
							getActivity().getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
					break;
				case 0:
					utilities.createToastMessage(getActivity().getApplicationContext(),
							getActivity().getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
					break;
				}
			}
		}
	}

	/**
	 * Acts only on intents whose TYPE extra equals CURRENT_LIVEHELP_REQUESTS_TYPE, and then only
	 * logs the receipt.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getExtras().getString("TYPE").equals("CURRENT_LIVEHELP_REQUESTS_TYPE")){
				NorrozaApplication.log_i("MESSAGE_IN_ACTIVITY","YES");
			}
		}
	}
}
