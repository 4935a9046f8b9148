/*
 * Builds the home screen from two pairs of parallel lists filled in onCreate: tab titles with
 * fragment classes, and menu titles with intents. Tabs are found by class through indexOf, so the
 * order of the add calls alone sets their positions. The pager adapter records each fragment it
 * makes in tabsInstance, which the title bar, reselect and live-help methods read. Static handlers
 * and fields let the tabs and other screens reach this activity. When online, onCreate also starts
 * UserGet and configurationGet, whose results reach USER_DATA and the tabs.
 */
package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.norroza.InviteFacebookFriends;
import com.norroza.R;
import com.norroza.menu.Menu_Follower;
import com.norroza.menu.Menu_Following;
import com.norroza.menu.Menu_FriendActivity;
import com.norroza.menu.Menu_Leaderboards;
import com.norroza.menu.Menu_Message;
import com.norroza.menu.Menu_MyAnswers;
import com.norroza.menu.Menu_MyQuestions;
import com.norroza.menu.Menu_BookmarkedQuestions;
import com.norroza.menu.Menu_Settings;
import com.norroza.menu.Menu_Store;
import com.norroza.settings.Settings_OwnProfile;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.layout.SmoothViewPager;
import com.norroza.utilities.GCMPut;
import com.norroza.utilities.UserGet;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.viewpagerindicator.TabPageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The home screen after log-in: the tabs in a pager under a tab indicator, and the menu in a
 * drawer opened from the title bar. Owns the credentials and browse language its tabs and adapters
 * read, and the handlers they notify. On start it keeps the account data and the server
 * configuration in USER_DATA up to date.
 */
public class MainPage extends NorrozaBaseActivity implements FragmentCommunicator {

	private final String TAG = "MainPage";

	/**
	 * Read from USER_DATA in each onCreate, empty when nothing is stored. Being static, they
	 * outlive the activity.
	 */
	public static String userId, password;
	public static String browse_target_language_code, browse_target_language_name;
	public static String latest_livehelp_request_id;
	/**
	 * isFromNotification is set in onCreate. isNorrozaLiveAutoCall is set by showIntentExtras from
	 * the AUTO_CALL extra.
	 */
	public static boolean isFromNotification, isNorrozaLiveAutoCall, isNorrozaLiveRequestClickedToDisplay;

	/**
	 * Message codes: 5 the Notifications tab changed the unread count (its title shows it). 2 the People tab has (re)read the browse filter, so the browse language is
	 * taken again from USER_DATA. 6 and 9 (FloatingDialog's help taken) show the Norroza Live tab;
	 * 10 hides the page while FloatingDialog shows over it, 11 shows it again. inviteFbFriendsPromoHandler: any message (the
	 * feed's invite banner) opens InviteFacebookFriends.
	 */
	public static Handler mainPageHandler;
	public static Handler inviteFbFriendsPromoHandler;

	private SharedPreferences userData;
	private BroadcastReceiver notificationRefreshReceiver;

	private DrawerLayout drawerLayout;
	private ListView menuListView;
	private SmoothViewPager viewPager;
	private TabPageIndicator tabPageIndicator;

	// The tabs and the menu rows, in the order they show; filled in onCreate, a line each.
	private ArrayList<String> tabsTitle							= new ArrayList<>();
	private ArrayList<Class<? extends Fragment>> tabsFragment		= new ArrayList<>();
	/**
	 * Entry i is the fragment at pager position i, null until the adapter has made it.
	 */
	private Fragment[] tabsInstance;
	private ArrayList<String> menuTitle								= new ArrayList<>();
	private ArrayList<Intent> menuIntent							= new ArrayList<>();

	/**
	 * Null until the questions tab reports one; setTitleBar then shows the app name.
	 */
	private String questionFilterLanguage;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		// Counted for the rate prompt of the questions tab.
		userData.edit().putInt("USER_RATE_NORROZA_LAUNCHES", userData.getInt("USER_RATE_NORROZA_LAUNCHES", 0) + 1).commit();

		// Opened from a notification: the Notifications tab reads the notifications anew as it is made.
		isFromNotification = getIntent().getBooleanExtra("REFRESH_NOTIFICATIONS", false);

		// initTitleBar needs the content view set, and the listeners and setTitleBar below use the
		// title bar fields it fills.
		setContentView(R.layout.activity_main_page);
		initTitleBar();

		// Shown by GCMPut during log-out.
		loadingProgressDialog = new LoadingProgressDialog(this);

		// The tabs: a line each (title, fragment).
		addTab(R.string.main_page_questions_tab_string, MainPage_QuestionsRV.class);
		addTab(R.string.title_fragment_people, MainPage_PeopleRV.class);
		addTab(R.string.title_fragment_norroza_live, MainPage_NorrozaLiveNEW.class);
		addTab(R.string.title_fragment_notifications, MainPage_Notifications.class);

		// The menu: a line each (title, the screen it opens).
		addMenuItem(R.string.title_activity_menu_store, new Intent(this, Menu_Store.class));
		addMenuItem(R.string.title_activity_menu_message, new Intent(this, Menu_Message.class).putExtra("PACKAGE_NAME", getPackageName()));
		addMenuItem(R.string.title_activity_settings_basic_info, new Intent(this, Settings_OwnProfile.class));
		addMenuItem(R.string.title_activity_menu_settings, new Intent(this, Menu_Settings.class));
		addMenuItem(R.string.title_activity_menu_follower, new Intent(this, Menu_Follower.class));
		addMenuItem(R.string.title_activity_menu_following, new Intent(this, Menu_Following.class));
		addMenuItem(R.string.title_activity_menu_leaderboards, new Intent(this, Menu_Leaderboards.class));
		addMenuItem(R.string.title_activity_menu_friend_activity, new Intent(this, Menu_FriendActivity.class));
		addMenuItem(R.string.title_activity_menu_bookmarked_questions, new Intent(this, Menu_BookmarkedQuestions.class));
		addMenuItem(R.string.title_activity_menu_my_questions, new Intent(this, Menu_MyQuestions.class));
		addMenuItem(R.string.title_activity_menu_my_answers, new Intent(this, Menu_MyAnswers.class));
		// No screen: logs out (GCMPut)
		addMenuItem(R.string.main_page_log_out_string, null);

		drawerLayout = (DrawerLayout) findViewById(R.id.main_drawerlayout);
		menuListView = (ListView) findViewById(R.id.main_page_menu_listview);
		viewPager = (SmoothViewPager) findViewById(R.id.main_page_tab_view_pager);
		tabPageIndicator = (TabPageIndicator) findViewById(R.id.main_page_tab_page_indicator);

		// On the questions tab the title names the language filter and opens it, and the right
		// button opens the quick settings; on the Notifications tab the right button clears all
		// notifications.
		titleBarTextview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry may still be null. instanceof is then false and the tap does nothing.
				Fragment fragment = tabsInstance[viewPager.getCurrentItem()];
				if (fragment instanceof MainPage_QuestionsRV) {
					((MainPage_QuestionsRV) fragment).displayQuestionLanguageFilter();
				}
			}
		});
		titleBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tab other than questions sends the clear message, which is sound because
				// setTitleBar shows the button only on the questions and notifications tabs.
				if (tabsFragment.get(viewPager.getCurrentItem()) == MainPage_QuestionsRV.class) {
					MainPage_QuestionsRV.quickSettingsDialog.show();
				} else if (MainPage_Notifications.getNotificationsHandler != null) {
					// Message 1 clears all notifications. The null check skips it when no handler
					// is set.
					MainPage_Notifications.getNotificationsHandler.sendEmptyMessage(1);
				}
			}
		});
		titleBarLeftButton.setImageResource(R.drawable.main_page_menu_button);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					drawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});

		menuListView.setAdapter(new ArrayAdapter<String>(this, R.layout.custom_main_page_menu_item, R.id.main_page_menu_item_textview, menuTitle));
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				// A null intent marks the log-out row. Both branches require a network connection,
				// so offline a tap only closes the drawer.
				if (menuIntent.get(position) == null && utilities.isConnectedToNetwork(MainPage.this, drawerLayout, true)) {
					new GCMPut(loadingProgressDialog, MainPage.this, GCMRegistrar.getRegistrationId(MainPage.this), userId, password,
							userData.getString("USER_FB_ID", ""), userData).execute();
				} else if (menuIntent.get(position) != null && utilities.isConnectedToNetwork(MainPage.this, drawerLayout, true)) {
					startActivity(menuIntent.get(position));
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});

		// Sized after every addTab call and before setAdapter, because instantiateItem writes into
		// it.
		tabsInstance = new Fragment[tabsTitle.size()];
		viewPager.setAdapter(new MainPageTabAdapter(getSupportFragmentManager()));
		// Every tab stays alive, so the handlers they register keep working while another tab shows.
		viewPager.setOffscreenPageLimit(Math.max(1, tabsTitle.size() - 1));
		tabPageIndicator.setViewPager(viewPager);
		tabPageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				norrozaApplication.mainPagePosition = position;
				setTitleBar();
			}
		});
		// A tap on the tab that shows brings its list back to the top.
		tabPageIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
			@Override
			public void onTabReselected(int position) {
				if (tabsInstance[position] instanceof MainPage_QuestionsRV) {
					MainPage_QuestionsRV.getQuestionHandler.sendEmptyMessage(2);
				}
			}
		});
		// The page-change listener fires only on changes, so the title bar for the first page is
		// set here.
		norrozaApplication.mainPagePosition = viewPager.getCurrentItem();
		setTitleBar();

		// Created on the main thread, so its messages run there. Each onCreate replaces the static
		// reference.
		mainPageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
					case 2:
						setBrowseTargetLanguage();
						break;
					case 5:
						// The notifications tab changed the unread count: its title shows it.
						int unread = userData.getInt("NOTIFICATIONS_UNREAD_COUNT", 0);
						// Example: an unread count of 3 gives the unread title formatted with 3,
						// and 0 gives the plain title. notifyDataSetChanged makes the indicator
						// read getPageTitle again.
						tabsTitle.set(tabsFragment.indexOf(MainPage_Notifications.class), unread > 0
								? getApplicationContext().getResources().getString(R.string.title_fragment_notifications_unread, unread)
								: getApplicationContext().getResources().getString(R.string.title_fragment_notifications));
						tabPageIndicator.notifyDataSetChanged();
						break;
					case 6:
					case 9:
						// Also undoes a hide by message 10, then selects the live tab by its class
						// position.
						findViewById(R.id.main_page_linearlayout).setVisibility(View.VISIBLE);
						viewPager.setCurrentItem(tabsFragment.indexOf(MainPage_NorrozaLiveNEW.class));
						break;
					case 10:
					case 11:
						findViewById(R.id.main_page_linearlayout).setVisibility(msg.what == 10 ? View.INVISIBLE : View.VISIBLE);
						break;
				}
			}
		};
		// Fills the browse fields from stored data at once; UserGet refreshes them after the
		// server answers.
		setBrowseTargetLanguage();

		// GCMIntentService asks the page in front to bring its notifications up to date.
		notificationRefreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (MainPage_Notifications.getNotificationsHandler != null) {
					// Message 0 makes the notifications tab read its notifications again.
					MainPage_Notifications.getNotificationsHandler.sendEmptyMessage(0);
				}
			}
		};
		// Unregistered in onDestroy, so the receiver lives exactly as long as the activity.
		registerReceiver(notificationRefreshReceiver, new IntentFilter("REFRESH_NOTIFICATION_ACTION"));

		inviteFbFriendsPromoHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				startActivity(new Intent(MainPage.this, InviteFacebookFriends.class));
			}
		};

		// What the page was opened for is shown once the tabs are made.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				showIntentExtras(getIntent());
			}
		});

		// Offline, neither refresh runs, and the page keeps what USER_DATA already holds.
		if (utilities.isConnectedToNetwork(this, drawerLayout, false)) {
			new UserGet(TAG, userData, utilities, userId, password) {
				@Override
				protected void onPostExecute(String results) {
					super.onPostExecute(results);
					// The People tab's header names the browse language the account data holds now.
					setBrowseTargetLanguage();
					// A questions tab shown already reloads with the filter the account data holds
					// now; one not made yet reads it when it is.
					for (Fragment fragment : tabsInstance) {
						if (fragment instanceof MainPage_QuestionsRV && fragment.getView() != null) {
							MainPage_QuestionsRV.getQuestionHandler.sendEmptyMessage(1);
							// The invite banner is for an account linked to Facebook.
							String fbId = userData.getString("USER_FB_ID", "");
							// Message 3 is sent when a Facebook id is stored, and message 4 when
							// it is empty or the text "null".
							MainPage_QuestionsRV.getQuestionHandler.sendEmptyMessage(fbId.equals("") || fbId.equals("null") ? 4 : 3);
						} else if (fragment instanceof MainPage_PeopleRV && ((MainPage_PeopleRV) fragment).adapter != null) {
							((MainPage_PeopleRV) fragment).adapter.notifyItemChanged(0);
						}
					}
				}
			}.execute();
			// Runs independently of UserGet and its result.
			new configurationGet().execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(notificationRefreshReceiver);
	}

	/**
	 * GCMIntentService's notifications bring the page to the front (FLAG_ACTIVITY_REORDER_TO_FRONT): the Notifications tab,
	 * made already, reads the notifications anew.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent calls would still return the intent that first
		// started the page.
		setIntent(intent);
		if (intent.getBooleanExtra("REFRESH_NOTIFICATIONS", false) && MainPage_Notifications.getNotificationsHandler != null) {
			// The flag is set before the message is queued, so the tab sees it when it handles the
			// message.
			norrozaApplication.isNotificationNeedUpdate = true;
			MainPage_Notifications.getNotificationsHandler.sendEmptyMessage(0);
		}
		showIntentExtras(intent);
	}

	/**
	 * What GCMIntentService's notifications and FloatingDialog open the page for: the cached notification lines go
	 * (CLEAR_NOTIFICATION); a live-help request shows on the Norroza Live tab, called at once for FloatingDialog (AUTO_CALL);
	 * the credits a call earned; the asker's rating; live help set offline (the Norroza Live tab).
	 */
	private void showIntentExtras(Intent intent) {
		// The checks are independent, so one intent may trigger several of them.
		if (intent.getBooleanExtra("CLEAR_NOTIFICATION", false)) {
			norrozaApplication.notificationsJsonArray = null;
		}
		if (intent.getBooleanExtra("LIVEHELP_NEW_LIVEHELP_AUTO_DISPLAY", false)) {
			// Stored statically before message 6 switches to the live tab. The request id then
			// goes to that tab with isNotificationRead false.
			latest_livehelp_request_id = intent.getStringExtra("LIVEHELP_NEW_LIVEHELP_REQUEST_ID");
			isNorrozaLiveAutoCall = intent.getBooleanExtra("LIVEHELP_NEW_LIVEHELP_AUTO_CALL", false);
			mainPageHandler.sendEmptyMessage(6);
			checkQuickbloxSessionAndCallLiveHelpRequestGetId(latest_livehelp_request_id, false);
		}
		if (intent.getBooleanExtra("LIVEHELP_CREDITS_EARNED_AUTO_DISPLAY", false)) {
			// The card type is "earned". The method called also sends message 6 to show the live
			// tab.
			norrozaLiveDisplayCreditsEarnedOrSpentCardView(intent.getStringExtra("LIVEHELP_CREDITS_EARNED_CREDITS_EARNED"),
					intent.getStringExtra("LIVEHELP_CREDITS_EARNED_CALL_TARGET_LANGUAGE"), intent.getStringExtra("LIVEHELP_CREDITS_EARNED_CALL_DURATION_MINUTES"), "earned");
		}
		if (intent.getBooleanExtra("LIVEHELP_LIVEHELP_RATING_AUTO_DISPLAY", false)) {
			callLiveHelpRatingGetId(intent.getStringExtra("LIVEHELP_LIVEHELP_RATING_RATING_ID"));
		}
		if (intent.getBooleanExtra("BUNDLE_EXTRA_LIVEHELP_STATUS_SET_TO_OFFLINE", false)) {
			mainPageHandler.sendEmptyMessage(6);
		}
	}

	private void addTab(int title, Class<? extends Fragment> fragment) {
		// Title and class go in at the same index, and the adapter and lookups rely on the two
		// lists staying aligned.
		tabsTitle.add(getApplicationContext().getResources().getString(title));
		tabsFragment.add(fragment);
	}

	private void addMenuItem(int title, Intent intent) {
		menuTitle.add(getApplicationContext().getResources().getString(title));
		// A null intent is allowed and means log-out to the item click listener.
		menuIntent.add(intent);
	}

	/**
	 * The browse language of the People tab (group chat id and name), from USER_DATA.
	 */
	private void setBrowseTargetLanguage() {
		String[] languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		String[] languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		// Defaults to empty when nothing is stored. The two arrays above are parallel code and
		// name lists for the lookup.
		browse_target_language_code = userData.getString("USER_BROWSE_TAEGET_LANGUAGE", "");
		browse_target_language_name = utilities.getLanguageNameFromLanguageCode(browse_target_language_code, languagesCode, languagesName);
	}

	// Norroza Live: the live help given from its tab, whose members these hand over to.

	private MainPage_NorrozaLiveNEW getNorrozaLiveFragment() {
		// Finds the live tab by its class position. The entry is null until the pager has made
		// that tab, so every method below needs the tab made first.
		return (MainPage_NorrozaLiveNEW) tabsInstance[tabsFragment.indexOf(MainPage_NorrozaLiveNEW.class)];
	}

	public QBRTCSession getQuickbloxCurrentSession() {
		return getNorrozaLiveFragment().getQuickbloxCurrentSession();
	}

	public void hideNorrozaLiveFragmentContainer() {
		getNorrozaLiveFragment().hideConversationFragmentContainer();
	}

	public void norrozaLiveCallLiveHelpCallPut(String status) {
		getNorrozaLiveFragment().callLiveHelpCallPut(status);
	}

	public void norrozaLiveDisplayCreditsEarnedOrSpentCardView(String credits, String target_language, String call_duration_minutes, String type) {
		// The message is only queued, so the tab switch happens after the card has been set up by
		// the next line.
		mainPageHandler.sendEmptyMessage(6);
		getNorrozaLiveFragment().displayCreditsEarnedOrSpentCardView(credits, target_language, call_duration_minutes, type);
	}

	public void checkQuickbloxSessionAndCallLiveHelpRequestGetId(String request_id, boolean isNotificationRead) {
		getNorrozaLiveFragment().checkQuickbloxSessionAndCallLiveHelpRequestGetId(request_id, isNotificationRead);
	}

	public void callLiveHelpRatingGetId(String r_id) {
		getNorrozaLiveFragment().callLiveHelpRatingGetId(r_id);
	}

	/**
	 * The questions tab names the language its feed is filtered by (null when none is known).
	 */
	@Override
	public void getQuestionFilterLanguage(String language) {
		NorrozaApplication.log_i(TAG, "getQuestionFilterLanguage: " + language);
		questionFilterLanguage = language;
		// The questions tab calls this also while the pager lays it out, when a new title would
		// keep the old one's size: the title is set once that pass is over.
		titleBarTextview.post(new Runnable() {
			@Override
			public void run() {
				setTitleBar();
			}
		});
	}

	/**
	 * The title bar of the tab that shows: the questions tab names its filter and offers the quick
	 * settings, the Notifications tab offers clear all; the other tabs show the app's name.
	 */
	private void setTitleBar() {
		// Both checks go by the class at the current position, so they work before the fragment
		// exists.
		boolean isQuestionsTab = tabsFragment.get(viewPager.getCurrentItem()) == MainPage_QuestionsRV.class;
		// The filter name shows only on the questions tab and only once it is known; otherwise the
		// app name shows.
		if (isQuestionsTab && questionFilterLanguage != null) {
			titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.question_for_speaker_string, questionFilterLanguage));
		} else {
			titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.app_name));
		}
		boolean isNotificationsTab = tabsFragment.get(viewPager.getCurrentItem()) == MainPage_Notifications.class;
		titleBarRightButton.setImageResource(isQuestionsTab ? R.drawable.main_page_quick_settings_button : R.drawable.ic_clear_all_white_48dp);
		// INVISIBLE keeps the button's space, so the title does not move between tabs.
		titleBarRightButton.setVisibility(isQuestionsTab || isNotificationsTab ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Un-bookmarking in the bookmarks list changes the feed rows.
		if (Menu_BookmarkedQuestions.needRefreshMainPageQuestions) {
			// Message 1 reloads the questions feed.
			MainPage_QuestionsRV.getQuestionHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the page only when the drawer is closed.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * One fragment per tab, made from its class; the instances are kept for the title bar.
	 */
	class MainPageTabAdapter extends FragmentPagerAdapter {

		public MainPageTabAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// Called only when the fragment manager holds no fragment for this position.
			// Fragment.instantiate needs a public no-argument constructor.
			return Fragment.instantiate(MainPage.this, tabsFragment.get(position).getName());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After recreation the manager reuses the old fragments without calling getItem, so
			// instances are recorded here, which both paths pass through.
			tabsInstance[position] = (Fragment) super.instantiateItem(container, position);
			return tabsInstance[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabsTitle.get(position);
		}

		@Override
		public int getCount() {
			return tabsTitle.size();
		}
	}

	/**
	 * The server configuration (GET /api/configuration/): the values the screens read from
	 * USER_DATA under CONFIGURATION_DATA_*, and the level list under CONFIGURATION_DATA_LEVELS_JSON.
	 */
	private class configurationGet extends AsyncTask<Void, Void, String> {

		String api = "CONFIGURATION_GET";
		/**
		 * 200 on success. Every failure path sets 0, which onPostExecute turns into the error
		 * dialog.
		 */
		int status_code;

		@Override
		protected String doInBackground(Void... params) {
			String data;
			try {
				OkHttpClient client = new OkHttpClient();
				// Gives up after 10 s without a connection and after 30 s without data.
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.example/api/configuration/");
				Request request = new Request.Builder()
						.url(url)
						.build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				// Only 200 keeps the body. Any other code is reported like a failure, with status
				// 0.
				switch (status_code) {
					case 200:
						data = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", data);
						break;
					default:
						data = "SW";
						status_code = 0;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				data = "CTE";
				status_code = 0;
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				data = "SW";
				status_code = 0;
			}
			return data;
		}

		@Override
		protected void onPostExecute(String data) {
			switch (status_code) {
				case 200:
					try {
						// A missing key makes getString throw before commit, so either every value
						// is written or none is.
						JSONObject configuration = new JSONObject(jsonParser.getJSONObjectResults(data, "Configuration"));
						userData.edit()
								.putString("CONFIGURATION_DATA_STARTING_CREDITS", configuration.getString("starting_credits"))
								.putString("CONFIGURATION_DATA_VIP_CREDITS", configuration.getString("vip_credits"))
								.putString("CONFIGURATION_DATA_MAX_CREDITS_QUESTION", configuration.getString("max_credits_question"))
								.putString("CONFIGURATION_DATA_MIN_POINTS_NEEDED", configuration.getString("min_points_needed"))
								.putString("CONFIGURATION_DATA_QUICK_ANSWER_TIME", configuration.getString("quick_answer_time"))
								.putString("CONFIGURATION_DATA_CREDITS_SHARING_CONTENT", configuration.getString("credits_sharing_content"))
								.putString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", configuration.getString("connect_fb_bonus_credits"))
								.putString("CONFIGURATION_DATA_MIN_FB_FRIENDS_TO_INVITE", configuration.getString("min_fb_friends_to_invite"))
								.putString("_CONFIGURATION_DATA_LIKE_FANPAGE_BONUS_CREDITS", configuration.getString("like_fanpage_bonus_credits"))
								.putString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_COUNTDOWN_MINUTES", configuration.getString("live_help_countdown_minutes"))
								.putString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_FREE_SECONDS", configuration.getString("live_help_free_seconds"))
								.putString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_PRICE_MINUTE", configuration.getString("live_help_price_minute"))
								.putString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_EARNING_MINUTE", configuration.getString("live_help_earning_minute"))
								.putString("USER_DATA_CONFIGURATION_DATA_LIVEHELP_AUTO_OFFLINE_HOURS", configuration.getString("livehelp_auto_offline_hours"))
								.putString("CONFIGURATION_DATA_LEVELS_JSON", jsonParser.getJSONObjectResults(data, "Levels"))
								.commit();
					} catch (JSONException e) {
						NorrozaApplication.log_i(TAG, "configurationGet: " + e.toString());
					}
					break;
				case 0:
					// Passes the failure marker set in doInBackground to the response dialog.
					utilities.createHttpResponseDialog(status_code, data, MainPage.this, 0, MainPage.this);
					break;
			}
		}
	}

	private void initTitleBar() {
		// These views belong to the custom title bar inside activity_main_page, so this must run
		// after setContentView.
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
}
