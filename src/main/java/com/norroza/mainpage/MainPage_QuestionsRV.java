/*
 * Shows a paged, pull-to-refresh list of questions, keeps the raw JSON of the latest first page in
 * CACHE_DATA preferences, and hosts a quick-settings dialog plus rating and Facebook prompts.
 * onCreateView starts questionGetFromCache or questionGet. Each task's onPostExecute passes the
 * JSON to parseQuestionsData, which fills questionsList with one HashMap per question and attaches
 * or refreshes the adapter. The public flags isInit, isPullToFresh, isChangeFilter, isShowMore,
 * isLoading and isNoMoreData tell each stage what kind of load is running, so they must be set
 * before a task executes. The static getQuestionHandler lets other code trigger a reload, the
 * spinner, a scroll to top or the invite banner.
 */
package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.norroza.custom.adapter.MainPageQuestionsRecyclerViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.custom.drawer.MarginDividerItemDecoration;
import com.norroza.custom.manager.SmoothScrollLinearLayoutManager;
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
 * Keeps list state in instance fields. getQuestionHandler and quickSettingsDialog are static and
 * each onCreateView replaces them, so posted messages and the settings icon reach only the most
 * recently created view.
 */
public class MainPage_QuestionsRV extends NorrozaBaseFragment {

    public final String TAG = "MainPage_QuestionsRV";

    // Store instance variables
    private String mContent = "???";

    private static final String KEY_CONTENT = "TestFragment:Content";

    Resources getAppResources;

    private LoadingProgressDialog loadingProgressDialog;

    private RelativeLayout mainPageQuestionRelativeLayout;
    private SwipeRefreshLayout questionsSwipeRefreshLayout;
    private LinearLayout emptyViewLinearLayout;
    private LinearLayout loadingDataLinearLayout;
    private View headerView, questionsListViewFooter;
    private CircularProgressWheel showMoreProgressBar;
    ImageView settingsIcon;

    private RecyclerView questionsRecyclerView;

    /**
     * Built anew in each onCreateView and opened from the empty-view settings icon. Dismissing it
     * reloads the list through getQuestionHandler.
     */
    public static Dialog quickSettingsDialog;

    private UiLifecycleHelper uiHelper;
    /**
     * Passed to UiLifecycleHelper in onCreate, so every Facebook session change ends up in
     * onSessionStateChange, including a login finished in another activity.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    /**
     * Set only by the connect dialog's positive button. onSessionStateChange links the account
     * only while this is true and clears it first, so a session that opens for another reason,
     * such as the replay in onResume, starts no linking.
     */
    private boolean isConnectToFacebookClicked = false;
    /**
     * Set just before the fan page is opened. The next onResume clears it and checks the page
     * status on the server instead of showing the rate or like prompt.
     */
    private boolean isOpenFacebookFanPage = false;

    /**
     * Read from USER_DATA in onCreateView. userId and password become the Basic auth credentials
     * of the question, filter and page-status requests, and a missing key yields an empty string.
     */
    private String userId, password, credits;
    private SharedPreferences userData;
    private String membership_type, membership_expiration,
            currentQuestionTargetLanguage, currentQuestionTargetGender,
            currentQuestionTargetAgeFrom, currentQuestionTargetAgeTo,
            currentQuestionTargetLocation, currentQuestionTargetCountry,
            currentQuestionTargetFluency, currentQuestionMinimumCredits;
    private String[] languagesName, languagesCode,
            userLanguagesName, userLanguagesCode,
            countriesName, countriesCode;
    /**
     * Number of elements in the last parsed JSON array, flagged ones included, so it can exceed
     * the number of rows actually added.
     */
    public int questionsCount = 0;
    /**
     * First visible row and its top offset in pixels. They are recorded each time scrolling goes
     * idle and reset to 0 when a refresh or filter change starts a load.
     */
    private int lastItemPosition = 0, lastItemPositionFromTop = 0;
    /**
     * Timestamp of the last element of the latest non-empty page, used as the before cursor of the
     * next show-more request. It is set to null after an empty result.
     */
    private String lastQuestionTimestamp;
    /**
     * Backing list handed to the adapter. It is created in a load task's onPreExecute and cleared
     * in place for a fresh first page, so the adapter keeps pointing at the same list. onResume
     * sets it to null when returning from an answer.
     */
    public ArrayList<HashMap<String, Object>> questionsList;

    // Questions Cache
    public String questionsToCache = "", questionsFromCache = "";

    /**
     * Stays null until the first parse creates it. onResume drops it to force a new adapter after
     * an answer was posted from the main page.
     */
    private MainPageQuestionsRecyclerViewAdapter adapter = null;

    /**
     * isInit marks the first load and is cleared by the first parse that finishes. isPullToFresh
     * marks a refresh, isChangeFilter a filter change and isShowMore a next-page load. isLoading
     * runs from a task's onPreExecute to the end of its onPostExecute and blocks page-end loads.
     * An empty next page sets isNoMoreData, and a fresh load clears it.
     */
    public boolean isInit = true;
    public boolean isPullToFresh = false;
    public boolean isChangeFilter = false;
    public boolean isShowMore = false;
    public boolean isLoading = false;
    public boolean isNoMoreData = false;


    public int currentLiveHelpRequestsNb;

    /**
     * Torn down in onDestroy when set: the receiver is unregistered and the thread is interrupted.
     */
    private Thread currentLiveHelpRequestsReceiveThread;
    private MessageReceiver currentLiveHelpRequestsReceiver;

    LinearLayout inviteFbFriendsPromoBannerLinearLayout;

    /**
     * Repeats content twenty times with single spaces between. For example, "ab" gives twenty
     * copies of ab, 40 letters plus 19 spaces, 59 characters.
     */
    public static MainPage_QuestionsRV newInstance(String content) {

        MainPage_QuestionsRV questions_listview = new MainPage_QuestionsRV();

        NorrozaApplication.log_i(questions_listview.TAG, "Fragment id: "+ questions_listview.getId());

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 20; i++) {

            builder.append(content).append(" ");
        }
        // Drops the trailing space the loop leaves. With empty content the result is nineteen
        // spaces.
        builder.deleteCharAt(builder.length() - 1);
        questions_listview.mContent = builder.toString();

        return questions_listview;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A saved state holding KEY_CONTENT overrides the text built by newInstance.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {

            mContent = savedInstanceState.getString(KEY_CONTENT);
        }
        norrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onCreate");

        // The helper must also get the later lifecycle calls (onResume, onPause,
        // onSaveInstanceState, onDestroy, onActivityResult) so the Facebook session can complete
        // logins and keep its state.
        uiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("HandlerLeak")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Set the correct app language:
        getAppResources = getActivity().getApplicationContext().getResources();
        utilities.checkAppLanguage(getActivity().getApplicationContext());

        // Inflated with a null parent, so the inflater does not apply layout parameters from the
        // layout's root element.
        View view = inflater.inflate(R.layout.activity_main_page_questions_rv, null);

        norrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onCreateView");

        // Initialize:
        loadingProgressDialog = new LoadingProgressDialog(getActivity());
        mainPageQuestionRelativeLayout = (RelativeLayout) view.findViewById(R.id.main_page_question_relativelayout);
        questionsSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.main_questions_swipe_refresh_layout);
        // Set colors for Swipe Refresh Progress wheel:
        questionsSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1),
                getAppResources.getColor(R.color.swipeRefreshProgress2),
                getAppResources.getColor(R.color.swipeRefreshProgress3));
        questionsRecyclerView = (RecyclerView) view.findViewById(R.id.main_questions_recyclerview);
        // The scroll listener and the handler cast this manager to LinearLayoutManager. Any
        // replacement must extend that class or those casts throw ClassCastException.
        questionsRecyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        questionsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // getDimension returns pixels for the current screen; the cast truncates them, so 10.5
        // becomes 10.
        int margin = (int)getActivity().getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10);
        questionsRecyclerView.addItemDecoration(new MarginDividerItemDecoration(margin));
        emptyViewLinearLayout = (LinearLayout) view.findViewById(R.id.custom_main_question_no_questions_view_main_linearlayout);
        // Stays hidden until a parse returns no questions on an initial load, refresh or filter
        // change.
        emptyViewLinearLayout.setVisibility(View.GONE);
        loadingDataLinearLayout = (LinearLayout) view.findViewById(R.id.main_question_loading_data_linearlayout);

        settingsIcon = (ImageView) view.findViewById(R.id.custom_main_question_no_questions_view_settings_icon);
        settingsIcon.setVisibility(View.GONE);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // quickSettingsDialog is assigned further down in this method, before any click
                // can be delivered. The icon is only made visible together with the empty view.
                quickSettingsDialog.show();
            }
        });


        ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_listview_header_empty_layout, null, false);
        // showMoreProgressBar, found in this footer, becomes visible in onPreExecute of a
        // show-more load and invisible again once that load ends.
        questionsListViewFooter  = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_listview_footer_layout, null, false);
        showMoreProgressBar = (CircularProgressWheel) questionsListViewFooter.findViewById(R.id.show_more_progressbar);

        // displayQuestionLanguageFilter and setQuestionFilterContent match names to codes by
        // index. Both arrays must therefore stay the same length and in the same order after
        // sorting.
        languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_name);
        languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
        utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);

        countriesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_name);
        countriesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        // Must run after the language and country arrays are loaded, because it scans them.
        setQuestionFilterContent();

        userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
        credits = userData.getString("USER_CREDITS", "");
        membership_type = userData.getString("USER_MEMBERSHIP_TYPE", "");
        membership_expiration = userData.getString("USER_MEMBERSHIP_EXPIRATION", "");

        final SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);

        norrozaApplication.log_i(TAG, "cacheData: "+ cacheData);

        // An empty string here means no page is cached, which sends startup to the network branch
        // below.
        questionsFromCache = cacheData.getString("CACHE_DATA_QUESTIONS", "");

        norrozaApplication.log_i(TAG, "questionsFromCache: "+ questionsFromCache);

        questionsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!isChangeFilter || !isPullToFresh)
                {
                    // Only act once scrolling has settled
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        if (recyclerView != null)
                        {
                            // The field keeps the first visible row and its pixel offset.
                            lastItemPosition = ((LinearLayoutManager)questionsRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                            // With no rows attached there is no first child, so the offset falls
                            // back to 0.
                            if (recyclerView.getChildAt(0) != null)
                            {
                                // Negative when the first row is partly scrolled off: -40 when its
                                // top 40 pixels are hidden.
                                lastItemPositionFromTop = recyclerView.getChildAt(0).getTop();
                            } else
                            {
                                lastItemPositionFromTop = 0;
                            }
                            norrozaApplication.log_i(TAG, "lastItemPosition: " + lastItemPosition);
                            norrozaApplication.log_i(TAG, "lastItemPositionFromTop: " + lastItemPositionFromTop);

                            int lastVisibleItemPosition = ((LinearLayoutManager) questionsRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                            // Paging starts when the last row is visible. With 20 items, last
                            // visible position 19 equals 20 - 1 and the next page is requested,
                            // unless an empty page stopped paging or a load is already running.
                            if (adapter != null && lastVisibleItemPosition == adapter.getItemCount() - 1) {
                                if (!isNoMoreData && !isLoading) {
                                    // Reached the end of the list: load the next page
                                    if (utilities.isConnectedToNetwork(getActivity(), mainPageQuestionRelativeLayout, true)) {
                                        // Set before execute because onPreExecute shows the footer
                                        // wheel and doInBackground picks the before-cursor URL
                                        // from this flag.
                                        isShowMore = true;
                                        new questionGet().execute();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Created on the main thread, so messages are handled there. Code 0 turns the spinner on,
        // 1 reloads after a delay, 2 scrolls to the top, and 3 and 4 show and hide the invite
        // banner. Any other code is ignored.
        getQuestionHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                switch (msg.what) {

                    case 0:

                        // The spinner is switched on only when online; questionGet turns it off
                        // again in onPostExecute.
                        if (utilities.isConnectedToNetwork(getActivity(), mainPageQuestionRelativeLayout, false)) {

                            questionsSwipeRefreshLayout.setRefreshing(true);
                        }
                        break;

                    case 1:
                        // No reload happens unless MainPage is running, and the reload is deferred
                        // by 100 ms through a new main-thread Handler.
                        if (utilities.isActivityRunning(getActivity(), MainPage.class)) {

                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // A load already marked as a refresh is not started twice.
                                    // Otherwise isPullToFresh is set first, so the load replaces
                                    // the list and resets the remembered scroll position.
                                    if (utilities.isConnectedToNetwork(getActivity(), mainPageQuestionRelativeLayout, true) && (!isPullToFresh)) {

                                        isPullToFresh = true;
                                        new questionGet().execute();
                                        questionsRecyclerView.setVisibility(View.VISIBLE);
                                        // The bookmark screen's flag is cleared because this
                                        // reload brings the list up to date.
                                        Menu_BookmarkedQuestions.needRefreshMainPageQuestions = false;

                                        norrozaApplication = (NorrozaApplication) getActivity().getApplication();
                                        norrozaApplication.log_i(TAG, "norrozaApplication.mainPagePosition: " + norrozaApplication.mainPagePosition);
                                        // The filter label is refreshed from preferences only
                                        // while the main page is at position 0.
                                        if (norrozaApplication.mainPagePosition == 0) {
                                            setQuestionFilterContent();
                                        }
                                    }
                                }
                            }, 100);
                        }
                        break;

                    case 2:
                        if (adapter != null) {
                            int first_item_position = ((LinearLayoutManager) questionsRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                            // Long jumps are shortened. With the first visible row at 40, the list
                            // jumps to row 5 and then smooth-scrolls to 0, so the animation covers
                            // only five rows.
                            if ((questionsList.size() > 5) && (first_item_position > 5)) {
                                questionsRecyclerView.scrollToPosition(5);
                            }
                        }
                        questionsRecyclerView.smoothScrollToPosition(0);
                        break;

                    case 3:

                        // Show Invite Facebook friends promo banner:
                        norrozaApplication.log_i(TAG, "Show Invite Facebook friends promo banner");
                        inviteFbFriendsPromoBannerLinearLayout.setVisibility(View.VISIBLE);
                        break;

                    case 4:

                        // Hide Invite Facebook friends promo banner:
                        norrozaApplication.log_i(TAG, "Hide Invite Facebook friends promo banner");
                        inviteFbFriendsPromoBannerLinearLayout.setVisibility(View.GONE);
                        break;

                }
            }
        };


        // With a cached page the cache task runs first and ends by sending message 1, which starts
        // a network reload 100 ms later. Without a cache the network is queried directly when
        // online.
        if (!cacheData.equals("") && !questionsFromCache.equals("")) {

            new MainPage_QuestionsRV.questionGetFromCache().execute();
        }
        else if (utilities.isConnectedToNetwork(getActivity(), mainPageQuestionRelativeLayout, false))
                {
            new MainPage_QuestionsRV.questionGet().execute();
        }

        questionsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if (utilities.isConnectedToNetwork(getActivity(), mainPageQuestionRelativeLayout, true)) {

                    // Marked as a refresh before execute, so onPreExecute resets the scroll memory
                    // and parseQuestionsData replaces the list instead of appending to it.
                    isPullToFresh = true;
                    getQuestionHandler.sendEmptyMessage(0);
                    new questionGet().execute();
                } else {

                    // Offline, the spinner that the gesture started is stopped at once, because no
                    // load will stop it.
                    questionsSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // With nothing cached and no adapter yet, this also switches the spinner on and starts
        // questionGet.
        if ((adapter == null) && (questionsFromCache.equals(""))) {

            if (utilities.isConnectedToNetwork(getActivity(), mainPageQuestionRelativeLayout, false)) {

                getQuestionHandler.sendEmptyMessage(0);
                new MainPage_QuestionsRV.questionGet().execute();
            }
        } else
        {
            norrozaApplication.log_i(TAG, "adapter != null");
        }

        quickSettingsDialog = new Dialog(getActivity(), R.style.CustomDialog);
        quickSettingsDialog.setContentView(R.layout.custom_quick_question_settings_dialog_layout);
        Window window = quickSettingsDialog.getWindow();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        double quickSettingsDialogScale = 0.9;
        // The dialog is 90 percent of the screen width, so 1080 pixels give 972, and its height
        // wraps the content.
        int quickSettingsDialogWidth = (int) (displayMetrics.widthPixels * quickSettingsDialogScale);
        window.setLayout(quickSettingsDialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.getAttributes().alpha = 1f;
        quickSettingsDialog.setCanceledOnTouchOutside(true);

        SwitchCompat questionDisplaySwitch = (SwitchCompat) quickSettingsDialog.findViewById(R.id.quick_notification_settings_question_display_switch);
        SwitchCompat questionNotifySwitch = (SwitchCompat) quickSettingsDialog.findViewById(R.id.quick_notification_settings_question_notify_switch);
        SwitchCompat lxrDisplaySwitch = (SwitchCompat) quickSettingsDialog.findViewById(R.id.quick_notification_settings_lxr_display_switch);
        SwitchCompat lxrNotifySwitch = (SwitchCompat) quickSettingsDialog.findViewById(R.id.quick_notification_settings_lxr_notify_switch);
        SwitchCompat norrozaLiveNotifySwitch = (SwitchCompat) quickSettingsDialog.findViewById(R.id.quick_notification_settings_norroza_live_notify_switch);

        // The switches show the stored settings now and each time the dialog opens: the account
        // sync that writes them may end after this view is made.
        DialogInterface.OnShowListener quickSettingsReader = new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                if (!userData.equals("")) {

                    boolean questionDisplay = userData.getBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", true);
                    questionDisplaySwitch.setChecked(questionDisplay);

                    boolean questionNotify = userData.getBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_NOTIFY", true);
                    questionNotifySwitch.setChecked(questionNotify);

                    boolean lxrDisplay = userData.getBoolean("USER_DATA_QUICK_SETTINGS_LXR_DISPLAY", true);
                    lxrDisplaySwitch.setChecked(lxrDisplay);

                    boolean lxrNotify = userData.getBoolean("USER_DATA_QUICK_SETTINGS_LXR_NOTIFY", true);
                    lxrNotifySwitch.setChecked(lxrNotify);

                    boolean norrozaLiveNotify = userData.getBoolean("USER_DATA_QUICK_SETTINGS_LIVEHELP_NOTIFY", true);
                    norrozaLiveNotifySwitch.setChecked(norrozaLiveNotify);
                }
            }
        };
        quickSettingsReader.onShow(quickSettingsDialog);
        quickSettingsDialog.setOnShowListener(quickSettingsReader);

        // The check listeners are attached after the first read above, so that read sends nothing.
        // On later shows, setChecked fires a listener only when the stored value differs from the
        // switch, and that listener then sends the value again.
        questionDisplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The local preference is committed before the request. A failed request only
                // shows a toast in settingPut, so the switch and the preference keep the new value
                // either way.
                userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", isChecked).commit();
                if (isChecked) {

                    // The server setting is phrased as hiding, so the polarity is inverted:
                    // display on sends activate false, which the request sends as status
                    // deactivated.
                    new settingPut(userData, userId, password, "hide_question", false).execute();
                } else {

                    new settingPut(userData, userId, password, "hide_question", true).execute();
                }
            }
        });

        questionNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_NOTIFY", isChecked).commit();
                if (isChecked) {

                    // Same inversion: notifications on means the disabling setting is sent as
                    // deactivated.
                    new settingPut(userData, userId, password, "disable_question_notifs", false).execute();
                } else {

                    new settingPut(userData, userId, password, "disable_question_notifs", true).execute();
                }
            }
        });

        lxrDisplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_LXR_DISPLAY", isChecked).commit();
                if (isChecked) {

                    new settingPut(userData, userId, password, "hide_lxr", false).execute();
                } else {

                    new settingPut(userData, userId, password, "hide_lxr", true).execute();
                }
            }
        });

        lxrNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_LXR_NOTIFY", isChecked).commit();
                if (isChecked) {

                    // This setting is phrased as enabling, so the polarity follows the switch
                    // directly: checked sends activate true.
                    new settingPut(userData, userId, password, "enable_lxr_notifs", true).execute();
                } else {

                    new settingPut(userData, userId, password, "enable_lxr_notifs", false).execute();
                }
            }
        });

        norrozaLiveNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                userData.edit().putBoolean("USER_DATA_QUICK_SETTINGS_LIVEHELP_NOTIFY", isChecked).commit();
                if (isChecked) {

                    // Inverted like the other disabling settings: checked sends activate false.
                    new settingPut(userData, userId, password, "disable_livehelp_notifs", false).execute();
                } else {

                    new settingPut(userData, userId, password, "disable_livehelp_notifs", true).execute();
                }
            }
        });

        quickSettingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // After any dismissal the spinner is shown and message 1 reloads the list, so
                // changed display settings take effect. The reload is skipped if a refresh is
                // already pending.
                getQuestionHandler.sendEmptyMessage(0);
                getQuestionHandler.sendEmptyMessage(1);
            }
        });

        // Initialize view for invite Facebook friend promo banner:
        inviteFbFriendsPromoBannerLinearLayout = (LinearLayout) view.findViewById(R.id.main_page_question_invite_fb_friends_promo_banner);
        // A tap only posts message 0 to MainPage's static handler; MainPage runs the invite
        // itself.
        inviteFbFriendsPromoBannerLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Send message to MainPage to invite Facebook friends:
                MainPage.inviteFbFriendsPromoHandler.sendEmptyMessage(0);
            }
        });

        return view;
    }

    /**
     * Lists the user's languages from USER_LANGUAGES_JSON by name. Choosing one saves it as the
     * question filter through questionfilterPut and shows the spinner; the positive button opens
     * the interested-languages settings instead. The local userData hides the field of the same
     * name.
     */
    public void displayQuestionLanguageFilter()
    {
        SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userLanguagesCode = jsonParser.getJSONArrayResults(userData.getString("USER_LANGUAGES_JSON", ""), "language");
        userLanguagesName = new String [userLanguagesCode.length];
        // Each user code is looked up in the full code list. A code with no match leaves a null
        // name at its index, and with duplicate codes the last match wins. For example, codes [x,
        // y] with y unknown give names [X, null].
        for (int i = 0; i < userLanguagesCode.length; i++) {
            for (int j = 0; j < languagesCode.length; j++) {
                if (userLanguagesCode[i].equals(languagesCode[j])) {
                    userLanguagesName[i] = languagesName[j];
                }
            }
        }
        // Names and codes must be reordered together, because the selection callback reads both
        // arrays with the same index which.
        utilities.sortLanguagesByAlphabetical(userLanguagesName, userLanguagesCode);

        MaterialDialog.Builder adQuestionSettingLanguagesDialog = new MaterialDialog.Builder(getActivity());
        // The title resource is formatted with an empty argument.
        adQuestionSettingLanguagesDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.question_for_speaker_string, ""));
        adQuestionSettingLanguagesDialog.items(userLanguagesName);
        adQuestionSettingLanguagesDialog.listSelector(R.drawable.custom_ripple_background_white);
        adQuestionSettingLanguagesDialog.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                norrozaApplication.log_i("TEST_CHOOSE_LANGUAGE", userLanguagesName[which] +" " +userLanguagesCode[which]);
                new questionfilterPut(userLanguagesCode[which]).execute();
                getQuestionHandler.sendEmptyMessage(0);
                dialog.dismiss();
            }
        });
        adQuestionSettingLanguagesDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.main_page_question_filter_add_languages_button_strung));
        adQuestionSettingLanguagesDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
        adQuestionSettingLanguagesDialog.buttonRippleColorRes(R.color.dialogRipple);
        adQuestionSettingLanguagesDialog.listSelector(R.drawable.custom_ripple_background_white);
        adQuestionSettingLanguagesDialog.positiveColorRes(R.color.dialogActionTextPositive);
        adQuestionSettingLanguagesDialog.negativeColorRes(R.color.dialogActionTextNegative);
        adQuestionSettingLanguagesDialog.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                Intent intent = new Intent(getActivity(), Settings_InterestedLanguages.class);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in ,android.R.anim.fade_out);
                dialog.dismiss();
            }
        });
        adQuestionSettingLanguagesDialog.show();

    }

    @Override
    public void onResume() {

        super.onResume();

        final Session session = Session.getActiveSession();
        if (session == null)
        {
            norrozaApplication.log_i("MAINPAGE_Q_onResume", "session is null");
        }
        else
        {
            norrozaApplication.log_i("MAINPAGE_Q_onResume", "session is not null");
            norrozaApplication.log_i("MAINPAGE_Q_onResume_session_state", session.getState().toString());
            norrozaApplication.log_i("MAINPAGE_Q_onResume_session_isOpen", String.valueOf(session.isOpened()));
            norrozaApplication.log_i("MAINPAGE_Q_onResume_session_isClosed", String.valueOf(session.isClosed()));
        }
        // Only an opened or closed session is replayed, so a login finished while paused is
        // handled. A session still opening is left to the callback.
        if ((session != null) && (session.isOpened() || session.isClosed()))
        {
            onSessionStateChange(session, session.getState(), null);
        }

        NorrozaApplication application = (NorrozaApplication) getActivity().getApplication();
        // After an answer is posted from the main page, and unless a load is running, the list and
        // adapter are dropped and isInit is set. The next parse then builds a new adapter and
        // clears isAnswerFromMainPage.
        if (application.isAnswerFromMainPage) {

            if (!isLoading)
            {
                questionsList = null;
                adapter = null;
                isInit = true;
            }
        }

        // Returning from the fan page asks the server whether the like earned credits. Any other
        // resume may show the rate or like prompt instead.
        if (isOpenFacebookFanPage) {

            isOpenFacebookFanPage = false;
            new fbpagestatusGet().execute();
        } else {

            showRateNorrozaOrLikeUsOnFacebookDialog();
        }
        uiHelper.onResume();
        norrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, mContent);

        SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
        // commit writes synchronously, so the page is stored before the state is handed back.
        // onDestroyView stores the same value.
        cacheData.edit().putString("CACHE_DATA_QUESTIONS", questionsToCache).commit();
    }

    @Override
    public void onPause() {

        super.onPause();
        uiHelper.onPause();

        if (questionsCount > 0)
        {
            if (adapter != null)
            {
                try
                {
                } catch (Exception e)
                {
                    norrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE" + "onPause Exception", e.toString());
                }
            }
        }
        norrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onPause");
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        uiHelper.onDestroy();
        // Two separate try blocks: if unregistering the receiver fails, the thread interrupt and
        // the media player teardown still run.
        try {
            if (currentLiveHelpRequestsReceiver != null) {

                getActivity().unregisterReceiver(currentLiveHelpRequestsReceiver);
            }
        } catch (Exception e) {

            norrozaApplication.log_i("MainPage_Questions onDestroy Exception", e.toString());
        }

        try {

            if (currentLiveHelpRequestsReceiveThread != null && !currentLiveHelpRequestsReceiveThread.isInterrupted()) {
                currentLiveHelpRequestsReceiveThread.interrupt();
            }
            if (adapter != null)
            {
                // The adapter's media player is released here, in onDestroy, not in onDestroyView.
                adapter.destroyMediaPlayer();
            }
        } catch (Exception e) {

            norrozaApplication.log_i("MainPage_Questions onDestroy Exception", e.toString());
        }
        norrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onDestroy");
    }

    /**
     * Writes the same cache as onSaveInstanceState, so the latest first page is kept even when no
     * state is saved.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
        cacheData.edit().putString("CACHE_DATA_QUESTIONS", questionsToCache).commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * newInstance builds on it.
     */
    public MainPage_QuestionsRV()
    {

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets the Facebook login that the off-screen LoginButton started
        // complete the session, which then reaches statusCallback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    // Handler:
    public static Handler getQuestionHandler;

    /**
     * Turns a JSON array of questions into rows. A fresh page replaces questionsList, a show-more
     * page appends to it, flagged questions are skipped, and the adapter is created, attached
     * again or notified. The load flags are cleared afterwards. An exception is logged and leaves
     * any flag not yet reached as it was.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(11)
    public void parseQuestionsData(String questionsData) {

        NorrozaApplication application = (NorrozaApplication) getActivity().getApplication();

        // Only fresh pages are cached, so the cache never holds an appended page.
        if (!isShowMore) {

            questionsToCache = questionsData;
        }
        try {

            // Counts the raw elements; a count of 0 takes the empty-result branch below.
            questionsCount = jsonParser.getJSONArrayCount(questionsData);
            norrozaApplication.log_i("questionsCount", String.valueOf(questionsCount));
            if (questionsCount > 0) {

                emptyViewLinearLayout.setVisibility(View.GONE);
                settingsIcon.setVisibility(View.GONE);
                if (!isShowMore) {

                    // Cleared in place rather than replaced, so an existing adapter keeps its
                    // reference to the same list.
                    questionsList.clear();
                }

                JSONArray results = new JSONArray(questionsData);
                MainPageQuestionData[] questionData;
                questionData = new MainPageQuestionData[questionsCount];
                // Every element is deserialized before any row is built, so a malformed element
                // aborts the page before any of its rows is added. On a fresh page the list has
                // already been cleared by then.
                for (int i = 0; i < questionsCount; i++) {

                    questionData[i] = gson.fromJson(results.getString(i), MainPageQuestionData.class);
                }

                norrozaApplication.log_i("QUESTION_COUNT",
                        String.valueOf(questionsCount));

                for (int i = 0; i < questionsCount; i++) {

                    norrozaApplication.log_i("QUESTION_ID",
                            questionData[i].getQuestion_id());
                    norrozaApplication.log_i("QUESTION_TYPE",
                            questionData[i].getQuestion_type());
                    norrozaApplication.log_i("STATUS",
                            questionData[i].getStatus());
                    norrozaApplication.log_i("QUESTION_CREDITS",
                            questionData[i].getQuestion_credits());
                    norrozaApplication.log_i("QUESTION_TEXT",
                            questionData[i].getQuestion_text());
                    norrozaApplication.log_i("QUESTION_TIMESTAMP",
                            questionData[i].getQuestion_timestamp());
                    norrozaApplication.log_i("QUESTION_PICTURE",
                            questionData[i].getPicture());
                    norrozaApplication.log_i("QUESTION_AUDIO_CLIP",
                            questionData[i].getAudio_clip());
                    norrozaApplication.log_i("QUESTION_ANSWERS",
                            questionData[i].getAnswers());
                    norrozaApplication.log_i("ASKER_ID",
                            questionData[i].getUser_id());
                    norrozaApplication.log_i("ASKER_NAME",
                            questionData[i].getUser_name());
                    norrozaApplication.log_i("ASKER_FB_ID",
                            questionData[i].getUser_fb_id());
                    norrozaApplication.log_i("ASKER_COUNTRY_2_DIGITS",
                            questionData[i].getUser_country());
                    norrozaApplication.log_i("ASKER_XP",
                            questionData[i].getUser_xp());
                    norrozaApplication.log_i("ASKER_LEVEL",
                            questionData[i].getUser_level());
                    norrozaApplication.log_i("ASKER_PROFILE_PIC",
                            questionData[i].getProfile_pic());
                    norrozaApplication.log_i("BOOKMARK_STATUS",
                            questionData[i].getBookmark_status());
                    norrozaApplication.log_i("COMMENTS",
                            questionData[i].getComments());
                    norrozaApplication.log_i("UPVOTES",
                            questionData[i].getUpvotes());
                    norrozaApplication.log_i("DOWNVOTES",
                            questionData[i].getDownvotes());
                    norrozaApplication.log_i("VLAUE",
                            questionData[i].getValue());

                    // Flagged questions are left out of the list but still count in questionsCount
                    // and can still supply the paging timestamp below.
                    if (!questionData[i].getStatus().equals("flagged"))
                    {
                        HashMap<String, Object> itemMap = new HashMap<>();

                        itemMap.put("QUESTION_ID", questionData[i].getQuestion_id());
                        itemMap.put("QUESTION_TYPE", questionData[i].getQuestion_type());
                        itemMap.put("STATUS", questionData[i].getStatus());
                        itemMap.put("QUESTION_CREDITS", questionData[i].getQuestion_credits());
                        itemMap.put("QUESTION_TEXT", questionData[i].getQuestion_text());
                        itemMap.put("QUESTION_TIME_STAMP", questionData[i].getQuestion_timestamp());
                        itemMap.put("QUESTION_PICTURE", questionData[i].getPicture());
                        itemMap.put("QUESTION_ANSWERS", questionData[i].getAnswers());
                        itemMap.put("QUESTION_AUDIO_CLIP", questionData[i].getAudio_clip());
                        itemMap.put("ASKER_ID", questionData[i].getUser_id());
                        itemMap.put("ASKER_NAME", questionData[i].getUser_name());
                        itemMap.put("ASKER_FB_ID", questionData[i].getUser_fb_id());
                        itemMap.put("ASKER_COUNTRY", questionData[i].getUser_country());
                        itemMap.put("ASKER_XP", questionData[i].getUser_xp());
                        itemMap.put("ASKER_LEVEL", questionData[i].getUser_level());
                        itemMap.put("ASKER_PROFILE_PIC", questionData[i].getProfile_pic());
                        itemMap.put("BOOKMARK_STATUS", questionData[i].getBookmark_status());
                        // Always no, since flagged questions never reach this point.
                        itemMap.put("FLAG_STATUS", "no");
                        itemMap.put("COMMENTS", questionData[i].getComments());
                        // Each row gets its own CommentHelper, bound to the activity and to that
                        // question's id.
                        itemMap.put("COMMENTS_HELPER", new CommentHelper(getActivity(), "COMMENT_QUESTION", questionData[i].getQuestion_id()));
                        itemMap.put("UPVOTES", questionData[i].getUpvotes());
                        itemMap.put("DOWNVOTES", questionData[i].getDownvotes());
                        itemMap.put("VALUE", questionData[i].getValue());
                        itemMap.put("QUESTION_STATUS", questionData[i].getQuestion_status());

                        questionsList.add(itemMap);
                    }
                }

                // A new adapter is built when none exists or when returning from an answer.
                // Otherwise a fresh page attaches the existing adapter again, which rebinds every
                // row, and a show-more page leaves it attached and relies on the notify below.
                if (adapter != null && !application.isAnswerFromMainPage)
                {
                    if (adapter != null && !isShowMore)
                    {
                        questionsRecyclerView.setAdapter(adapter);
                    }
                }
                else
                {
                    adapter = new MainPageQuestionsRecyclerViewAdapter(getActivity(), questionsList, utilities);
                    questionsRecyclerView.setAdapter(adapter);
                }

                if (isShowMore)
                {
                    adapter.notifyDataSetChanged();
                }
                // Uses the last raw element, flagged or not. With 20 elements, the timestamp of
                // index 19 becomes the next before cursor.
                lastQuestionTimestamp = questionData[questionsCount - 1].getQuestion_timestamp();
            } else {

                // An empty show-more page leaves the shown list untouched. Only an initial load,
                // refresh or filter change empties it and shows the empty view with the settings
                // icon.
                if (isInit || isChangeFilter || isPullToFresh) {

                    emptyViewLinearLayout.setVisibility(View.VISIBLE);
                    settingsIcon.setVisibility(View.VISIBLE);

                    questionsList.clear();
                    if(adapter == null)
                    {
                        adapter = new MainPageQuestionsRecyclerViewAdapter(getActivity(), questionsList, utilities);
                        questionsRecyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                // No cursor is kept after an empty result.
                lastQuestionTimestamp = null;
            }

            if (isInit) {

                isInit = false;
            }

            if (isChangeFilter) {

                isChangeFilter = false;
            }

            if (isPullToFresh) {

            }
            // Cleared whether or not it was set.
            isPullToFresh = false;

            if (isShowMore) {

                isShowMore = false;
                if (questionsCount > 0) {

                    showMoreProgressBar.setVisibility(View.INVISIBLE);
                } else {

                    // An empty page stops further show-more requests until an initial load, a
                    // refresh or a filter change clears isNoMoreData.
                    isNoMoreData = true;
                    showMoreProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            // Cleared only after a parse gets this far, so an earlier answer keeps forcing a new
            // adapter until one is built.
            if (application.isAnswerFromMainPage) {

                application.isAnswerFromMainPage = false;
            }
        } catch (Exception e) {

            norrozaApplication.log_i("Question Get", e.toString());
        }
    }

    /**
     * Reads the stored question filter into fields and reports the chosen language's display name
     * to the hosting activity. The name is null when the stored code is empty or unknown. A
     * country name is looked up only when the location is specific_country.
     */
    private void setQuestionFilterContent() {

        SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        currentQuestionTargetLanguage = userData.getString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", "");
        currentQuestionTargetGender = userData.getString("USER_CURRENT_QUESTION_TAEGET_GENDER", "");
        currentQuestionTargetAgeFrom = userData.getString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", "");
        currentQuestionTargetAgeTo = userData.getString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", "");
        currentQuestionTargetLocation = userData.getString("USER_CURRENT_QUESTION_TAEGET_LOCATION", "");
        currentQuestionTargetCountry = userData.getString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", "");
        currentQuestionTargetFluency = userData.getString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", "");
        currentQuestionMinimumCredits = userData.getString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", "");

        String currentQuestionTargetLanguageName = null;
        // Linear scan over all codes; with duplicate codes the last match wins.
        for (int i = 0; i < languagesCode.length; i++) {
            if (currentQuestionTargetLanguage.equals(languagesCode[i])) {
                currentQuestionTargetLanguageName = languagesName[i];
            }
        }

        String currentQuestionTargetCountryName = null;
        if (currentQuestionTargetLocation.equals("specific_country")) {
            for (int i = 0; i < countriesCode.length; i++) {
                if (currentQuestionTargetCountry.equals(countriesCode[i])) {
                    currentQuestionTargetCountryName = countriesName[i];
                }
            }

            // Both branches make the same call. The hosting activity must implement
            // FragmentCommunicator, or this cast throws ClassCastException.
            FragmentCommunicator fragmentCommunicator = (FragmentCommunicator)getActivity();
            fragmentCommunicator.getQuestionFilterLanguage(currentQuestionTargetLanguageName);
        } else if (!currentQuestionTargetLocation.equals("specific_country")) {

            FragmentCommunicator fragmentCommunicator = (FragmentCommunicator)getActivity();
            fragmentCommunicator.getQuestionFilterLanguage(currentQuestionTargetLanguageName);
        }
    }

    /**
     * Expects an extras bundle with a TYPE string; a matching type is only logged.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().getString("TYPE").equals("CURRENT_LIVEHELP_REQUESTS_TYPE")) {
                norrozaApplication.log_i("MESSAGE_IN_ACTIVITY", "YES");
            }
        }
    }

    /**
     * Fetches one page of questions. doInBackground turns the HTTP outcome into status_code and
     * data, and onPostExecute stops the spinner and dispatches on status_code. The kind of load
     * comes from the outer flags, which must be set before execute.
     */
    private class questionGet extends AsyncTask<Void, Void, String> {

        String api = "QUESTION_GET";
        URL url;
        int status_code;

        @SuppressWarnings("deprecation")
        @TargetApi(11)
        @Override
        protected void onPreExecute() {
            norrozaApplication.log_i(TAG, "questionGet::onPreExecute");
            // Set on the main thread before the request starts, so the scroll listener cannot
            // start a second page-end load in between.
            isLoading = true;

            // Both load tasks create the list lazily, so parseQuestionsData can assume it exists.
            if (questionsList == null) {

                questionsList = new ArrayList<>();
            }

            if (adapter != null) {

                if (isPullToFresh || isChangeFilter) {

                    norrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
                    norrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));
                    // Reset the remembered scroll position
                    lastItemPosition = 0;
                    lastItemPositionFromTop = 0;
                }
              }

            // The full-screen loading view appears only for the first load; onPostExecute hides it
            // again.
            if (isInit) {
                loadingDataLinearLayout.setVisibility(View.VISIBLE);
            }
            if (isShowMore) {
                if (adapter != null) {
                }
                    showMoreProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String data;
            try {
                OkHttpClient client = new OkHttpClient();
                // 10 s to connect and 30 s to read. Exceeding either raises
                // SocketTimeoutException, which yields CTE below.
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                // Paginate with the timestamp of the last loaded question
                if (isInit || isPullToFresh || isChangeFilter || !isShowMore) {

                    // A first page is requested whenever the load is initial, a refresh or a
                    // filter change, or simply not marked show-more.
                    url = new URL("https://api.app-service.example/api/question/");

                } else {

                    if (isShowMore) {
                        // Next page: the cursor is the timestamp of the last element already
                        // loaded, sent as the before query parameter.
                        url = new URL("https://api.app-service.example/api/question/?before="+lastQuestionTimestamp);
                    } else
                    {
                        url = new URL("https://api.app-service.example/api/question/");
                    }
                }
                // Credentials.basic Base64-encodes userId:password for the Authorization header.
                String authHeader = Credentials.basic(userId, password);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .addHeader("Authorization", authHeader)
                        .build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        data = response.body().string();
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        norrozaApplication.log_i("JSON", data);
                        break;
                    case 401:
                        // On 401 the data is this task's API name, which the response dialog in
                        // onPostExecute receives.
                        data = api;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        norrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
                        data = "SW";
                        // Unexpected codes are folded into status 0 with SW, the same path as a
                        // network failure.
                        status_code = 0;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {
                // Caught before IOException because it is a subclass of it; Java rejects a
                // subclass catch placed after its superclass.
                norrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                data = "CTE";
                status_code = 0;
            } catch (IOException e) {
                norrozaApplication.log_i("IOException: ", e.toString());
                data = "SW";
                status_code = 0;
            }
            return data;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(11)
        @Override
        protected void onPostExecute(String data) {
            norrozaApplication.log_i(TAG, "questionGet::onPostExecute");
            try {
                // Stops the pull-to-refresh spinner after every load, successful or not.
                questionsSwipeRefreshLayout.setRefreshing(false);
                // A fresh load, refresh or filter change allows paging again.
                if (isInit || isChangeFilter || isPullToFresh) {
                    // A fresh load enables paging again and hides the loading view before its
                    // result is handled.
                    isNoMoreData = false;
                    loadingDataLinearLayout.setVisibility(View.GONE);
                }
                if (data != null) {

                    switch (status_code) {

                        case 200:
                            parseQuestionsData(data);
                            break;

                        case 0:
                            // On failure the show-more state and footer wheel are reset. For a
                            // refresh, isPullToFresh is cleared so the next swipe or message 1 can
                            // start again. isInit and isChangeFilter stay set until a later
                            // successful parse clears them.
                            if (isShowMore) {
                                isShowMore = false;
                                showMoreProgressBar.setVisibility(View.INVISIBLE);
                            } else if (isPullToFresh) {

                                isNoMoreData = false;
                                isPullToFresh = false;
                            }
                            break;

                        case 401:
                            if (isShowMore) {

                                isShowMore = false;
                                showMoreProgressBar.setVisibility(View.INVISIBLE);
                            } else if (isPullToFresh) {

                                isPullToFresh = false;
                            }
                            else
                            {
                                // A 401 shows the response dialog only for a load that is neither
                                // show-more nor refresh.
                                utilities.createHttpResponseDialog(status_code, data, getActivity(), 0, getActivity());
                            }
                            break;
                    }
                }
                // Cleared only after the result is handled, so a page-end scroll during parsing
                // starts no extra load.
                isLoading = false;
            } catch (Exception e) {
                norrozaApplication.log_i("Question Get", e.toString());
                cancel(true);
            }
        }
    }

    /**
     * Loads the cached first page instead of the network. doInBackground reads CACHE_DATA again
     * off the main thread and returns it, or the field's previous value if the activity is gone.
     * onPostExecute parses it and then asks for a network reload through message 1.
     */
    public class questionGetFromCache extends AsyncTask<Void, Void, String> {

        @SuppressWarnings("deprecation")
        @TargetApi(11)
        @Override
        protected void onPreExecute() {
            norrozaApplication.log_i(TAG, "questionGetFromCache::onPreExecute");

            isLoading = true;

            if (questionsList == null) {

                questionsList = new ArrayList<>();
            }

            if (adapter != null) {

                if (isPullToFresh || isChangeFilter) {

                    norrozaApplication.log_i("isPullToFresh", String.valueOf(isPullToFresh));
                    norrozaApplication.log_i("isChangeFilter", String.valueOf(isChangeFilter));
                    // Reset the remembered scroll position
                    lastItemPosition = 0;
                    lastItemPositionFromTop = 0;
                }
            }

            if (isInit) {
                loadingDataLinearLayout.setVisibility(View.VISIBLE);
            }

            if (isShowMore) {
                if (adapter != null) {
                }
                showMoreProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
                questionsFromCache = cacheData.getString("CACHE_DATA_QUESTIONS", "");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return questionsFromCache;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(11)
        @Override
        protected void onPostExecute(String data) {
            norrozaApplication.log_i(TAG, "questionGetFromCache::onPostExecute");
            try
            {
                // Unlike questionGet, only an initial or filter load enables paging again here.
                if (isInit || isChangeFilter) {
                    isNoMoreData = false;
                    loadingDataLinearLayout.setVisibility(View.GONE);
                }

                if (data != null) {
                    // An empty cached string takes the empty-result branch of parseQuestionsData.
                    parseQuestionsData(data);
                }
                isLoading = false;

                // The cached rows show first and are replaced 100 ms later by a network reload,
                // provided MainPage is running and no refresh is pending.
                getQuestionHandler.sendEmptyMessage(1);

            } catch (Exception e)
            {
                norrozaApplication.log_i("Question Get", e.toString());
                cancel(true);
            }
        }
    }

    /**
     * Decides which prompt, if any, to show on resume. From 10 launches the like-us prompt is
     * offered once: the like dialog if a Facebook id is stored, otherwise the connect dialog.
     * Otherwise the rating dialog appears, unless turned off for good, once launches reach 20 or
     * satisfaction reaches 5. With launches 12, the like flag already cleared and satisfaction 5,
     * the rating dialog shows. An exception is logged and shows nothing.
     */
    public void showRateNorrozaOrLikeUsOnFacebookDialog() {

        try {
            if (getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                    .getInt("USER_RATE_NORROZA_LAUNCHES", 0) >= 10
                    && getActivity()
                    .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                    .getBoolean("LIKE_US_ON_FACEBOOK_SHOW", true)) {

                // Cleared before any dialog is built, so the like-us branch runs at most once.
                getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().putBoolean("LIKE_US_ON_FACEBOOK_SHOW", false).commit();

                // An id counts only if it is neither empty nor the literal string null.
                if (getActivity()
                        .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                        .getString("USER_FB_ID", "") != null
                        && !getActivity()
                        .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                        .getString("USER_FB_ID", "").equals("")
                        && !getActivity()
                        .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                        .getString("USER_FB_ID", "").equals("null")) {

                    showLikeUsOnFacebookDialog();
                } else {

                    showConnectToFacebookDialog();
                }
            } else if (!getActivity()
                    .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                    .getBoolean("RATE_NORROZA_DONT_SHOW_AGAIN", false)
                    && (getActivity()
                    .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                    .getInt("USER_RATE_NORROZA_LAUNCHES", 0) >= 20
                    || getActivity()
                    .getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                    .getInt("USER_RATE_NORROZA_USER_SATISFACTION", 0) >= 5)) {

                MaterialDialog.Builder rateNorrozaDialog = new MaterialDialog.Builder(getActivity());
                rateNorrozaDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_title_string));
                rateNorrozaDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_message_string));
                rateNorrozaDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_positive_buttom_string));
                rateNorrozaDialog.negativeText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_negative_buttom_string));
                rateNorrozaDialog.positiveColorRes(R.color.dialogActionTextPositive);
                rateNorrozaDialog.negativeColorRes(R.color.dialogActionTextNegative);
                rateNorrozaDialog.buttonRippleColorRes(R.color.dialogRipple);
                rateNorrozaDialog.callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {

                        // Choosing to rate turns off future prompts before the store page opens.
                        getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().putBoolean("RATE_NORROZA_DONT_SHOW_AGAIN", true).commit();
                        try {

                            // If no app handles the store intent, startActivity throws
                            // ActivityNotFoundException and the web listing opens instead.
                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norroza")));
                        } catch (ActivityNotFoundException anfe) {

                            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.norroza")));
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {

                        // Declining resets both counters to 0, so counting starts over before the
                        // prompt can return.
                        getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
                                .putInt("USER_RATE_NORROZA_LAUNCHES", 0)
                                .putInt("USER_RATE_NORROZA_USER_SATISFACTION", 0)
                                .commit();
                    }
                });
                // Not cancelable, so the user must choose one of the two buttons.
                rateNorrozaDialog.cancelable(false);
                rateNorrozaDialog.show();
            }
        } catch (Exception e) {
            norrozaApplication.log_i("RATE NORROZA DIALOG", e.toString());
        }
    }

    /**
     * Offers bonus credits for liking the fan page; the amount is read from preferences with 25 as
     * the default. The positive button sets isOpenFacebookFanPage before opening the page, so the
     * next onResume verifies the like through fbpagestatusGet.
     */
    private void showLikeUsOnFacebookDialog() {
        MaterialDialog.Builder likeUsOnFacebookDialog = new MaterialDialog.Builder(getActivity());
        likeUsOnFacebookDialog.iconRes(android.R.drawable.ic_dialog_info);
        likeUsOnFacebookDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_dialog_title_string));
        likeUsOnFacebookDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_dialog_message_string, getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("_CONFIGURATION_DATA_LIKE_FANPAGE_BONUS_CREDITS", "25")));
        likeUsOnFacebookDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_dialog_positive_button_string));
        likeUsOnFacebookDialog.negativeText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_negative_buttom_string));
        likeUsOnFacebookDialog.positiveColorRes(R.color.dialogActionTextPositive);
        likeUsOnFacebookDialog.negativeColorRes(R.color.dialogActionTextNegative);
        likeUsOnFacebookDialog.buttonRippleColorRes(R.color.dialogRipple);
        likeUsOnFacebookDialog.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {

                isOpenFacebookFanPage = true;
                startActivity(utilities.getOpenFacebookIntent(getActivity().getApplicationContext()));
            }
        });
        likeUsOnFacebookDialog.cancelable(false);
        likeUsOnFacebookDialog.show();
    }

    /**
     * Any active session is closed and its token cleared first, so the login below starts fresh.
     * The positive button builds a LoginButton that is never added to a layout and binds it to
     * this fragment so the result returns through onActivityResult. It then clicks the button in
     * code, asking for four read permissions.
     */
    private void showConnectToFacebookDialog() {
        Session session = Session.getActiveSession();
        if (session != null) {

            session.closeAndClearTokenInformation();
        }
        MaterialDialog.Builder connectToFacebookDialog = new MaterialDialog.Builder(getActivity());
        connectToFacebookDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.connect_your_facebook_account_dialog_title_string));
        connectToFacebookDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.connect_your_facebook_account_dialog_message_string, getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", "50")));
        connectToFacebookDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.connect_your_facebook_account_dialog_positive_button_string).toUpperCase());
        connectToFacebookDialog.negativeText(getActivity().getApplicationContext().getResources().getString(R.string.rate_norroza_dialog_negative_buttom_string));
        connectToFacebookDialog.positiveColorRes(R.color.dialogActionTextPositive);
        connectToFacebookDialog.negativeColorRes(R.color.dialogActionTextNegative);
        connectToFacebookDialog.buttonRippleColorRes(R.color.dialogRipple);
        connectToFacebookDialog.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {

                isConnectToFacebookClicked = true;
                LoginButton authButton = new LoginButton(getActivity());
                authButton.setFragment(MainPage_QuestionsRV.this);
                authButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));
                authButton.performClick();
            }
        });
        connectToFacebookDialog.cancelable(false);
        connectToFacebookDialog.show();
    }

    private void showLikeUsOnFacebookSuccessfulDialog() {
        MaterialDialog.Builder likeUsOnFacebookSuccessfulDialog = new MaterialDialog.Builder(getActivity());
        likeUsOnFacebookSuccessfulDialog .iconRes(android.R.drawable.ic_dialog_info);
        likeUsOnFacebookSuccessfulDialog .title(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_successful_dialog_title_string));
        likeUsOnFacebookSuccessfulDialog .content(getActivity().getApplicationContext().getResources().getString(R.string.like_us_on_facebook_successful_dialog_message_string, getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("_CONFIGURATION_DATA_LIKE_FANPAGE_BONUS_CREDITS", "25")));
        likeUsOnFacebookSuccessfulDialog .positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
        likeUsOnFacebookSuccessfulDialog .positiveColorRes(R.color.dialogActionTextPositive);
        likeUsOnFacebookSuccessfulDialog .buttonRippleColorRes(R.color.dialogRipple);
        likeUsOnFacebookSuccessfulDialog .show();
    }

    /**
     * An opened session links the account only after the connect button was pressed; a closed
     * session has its token cleared.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {

        if (state.isOpened()) {
            norrozaApplication.log_i("onSessionStateChange", "Logged in...");
            if (session != null && session.isOpened() && isConnectToFacebookClicked) {
                isConnectToFacebookClicked = false;
                linkAccountToFacebook(session);
            }
        } else if (state.isClosed()) {
            norrozaApplication.log_i("onSessionStateChange", "Logged out...");
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Asks the Graph API for the logged-in user asynchronously. The reply is ignored if another
     * session became active meanwhile or no user came back; otherwise the id and token go to
     * fbUserGet.
     */
    private void linkAccountToFacebook(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (session == Session.getActiveSession()) {
                    if (user != null) {

                        String userFBId = user.getId();
                        String userFBAccessToken = session.getAccessToken();
                        norrozaApplication.log_i("userFBId", userFBId);
                        new fbUserGet(userFBId, userFBAccessToken).execute();
                    }
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Asks the server whether this Facebook account is already known. 200 clears the session and
     * shows a message that leads back to the connect dialog, 204 continues with fbupgradePost, and
     * any other outcome shows a retry dialog.
     */
    private class fbUserGet extends AsyncTask<Void, Void, Integer> {

        String TAG = "FB_USER_GET";
        URL url;
        LoadingProgressDialog loadingProgressDialog;
        int status_code = 0;
        String fb_id, fb_authtoken;

        public fbUserGet(String facebookId, String facebookAccessToken) {

            fb_id = facebookId;
            fb_authtoken = facebookAccessToken;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {

            loadingProgressDialog = new LoadingProgressDialog(getActivity());
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                // The Facebook id and token travel in the URL, and this request sends no Basic
                // credentials.
                url = new URL("https://api.app-service.example/api/fbuser/" + fb_id + "/?access_token=" + fb_authtoken);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The facebook user's credentials are valid and he is on NORROZA already.");
                        // The body is read only to be logged.
                        norrozaApplication.log_i(TAG, "JSON: " + response.body().string());
                        break;
                    case 204:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA");
                        break;
                    case 401:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is either invalid, has expired or does not match the user id.");
                        break;
                    default:
                        status_code = 0;
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Something went wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {

                norrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
            } catch (Exception e) {

                norrozaApplication.log_i("HTTPPOST_EXCEPTION", e.toString());
                status_code = 0;
            }
            return status_code;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Integer status_code) {

            switch (status_code) {
                case 200:
                    Session session = Session.getActiveSession();
                    if (session != null) {

                        session.closeAndClearTokenInformation();
                    }
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                    MaterialDialog.Builder fbUserGetDialog = new MaterialDialog.Builder(getActivity());
                    fbUserGetDialog.iconRes(android.R.drawable.ic_dialog_info);
                    fbUserGetDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.status_200_fbuser_get_message_account_has_been_used_string));
                    fbUserGetDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
                    fbUserGetDialog.positiveColorRes(R.color.dialogActionTextPositive);
                    fbUserGetDialog.buttonRippleColorRes(R.color.dialogRipple);
                    fbUserGetDialog.callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            showConnectToFacebookDialog();
                        }
                    });
                    fbUserGetDialog.cancelable(false);
                    fbUserGetDialog.show();
                    break;
                case 204:
                    // The progress dialog is handed on, so fbupgradePost finishes with the same
                    // dialog after the second request.
                    new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
                    break;
                case 401:
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                    createFBUserGetFailedDialog();
                    break;
                default:
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                    createFBUserGetFailedDialog();
                    break;
            }
        }

        /**
         * Retry sends the same id and token again; cancel clears the session and reopens the
         * connect dialog.
         */
        private void createFBUserGetFailedDialog() {
            MaterialDialog.Builder FBUserGetFailedDialog = new MaterialDialog.Builder(getActivity());
            FBUserGetFailedDialog.iconRes(android.R.drawable.ic_dialog_info);
            FBUserGetFailedDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
            FBUserGetFailedDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
            FBUserGetFailedDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.retry_button_string));
            FBUserGetFailedDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
            FBUserGetFailedDialog.positiveColorRes(R.color.dialogActionTextPositive);
            FBUserGetFailedDialog.negativeColorRes(R.color.dialogActionTextNegative);
            FBUserGetFailedDialog.buttonRippleColorRes(R.color.dialogRipple);
            FBUserGetFailedDialog.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onPositive(MaterialDialog dialog) {

                    new fbUserGet(fb_id, fb_authtoken).execute();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {

                    Session session = Session.getActiveSession();
                    if (session != null) {

                        session.closeAndClearTokenInformation();
                    }
                    showConnectToFacebookDialog();
                }
            });
            FBUserGetFailedDialog.cancelable(false);
            FBUserGetFailedDialog.show();
        }
    }

    /**
     * Links the Facebook account to the signed-in user with a multipart form post. Its
     * onPreExecute does nothing because the progress dialog comes from fbUserGet. On 200 it
     * records an analytics event and shows a success dialog followed by the like dialog; any other
     * outcome shows a retry dialog.
     */
    private class fbupgradePost extends AsyncTask<Void, Void, Integer> {

        String TAG = "FBUPGRADE_POST";
        LoadingProgressDialog loadingProgressDialog;
        int status_code = 0;
        String fb_id, fb_authtoken;

        public fbupgradePost(LoadingProgressDialog loadingProgressDialog, String facebookId, String facebookAccessToken) {

            this.loadingProgressDialog = loadingProgressDialog;
            fb_id = facebookId;
            fb_authtoken = facebookAccessToken;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                URL url = new URL("https://api.app-service.example/api/fbupgrade/");

                RequestBody formBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("fb_id", fb_id)
                        .addFormDataPart("fb_authtoken", fb_authtoken)
                        .build();
                // Unlike fbUserGet, this request carries the user's Basic credentials.
                String authHeader = Credentials.basic(userId, password);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .post(formBody)
                        .addHeader("Authorization", authHeader)
                        .build();

                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        norrozaApplication.log_i(TAG, "The facebook user's credentials are valid and have been connected to the user's norroza account");
                        break;
                    case 400:
                        norrozaApplication.log_i(TAG, "Not all required parameters have been submitted.");
                        break;
                    case 401:
                        norrozaApplication.log_i(TAG, "The access_token is either invalid, has expired or does not match the user id.");
                        break;
                    case 500:
                        norrozaApplication.log_i(TAG, "Internal Server Error.");
                        break;
                    default:
                        status_code = 0;
                        norrozaApplication.log_i(TAG, "Something wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {

                norrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
            } catch (FileNotFoundException e) {

                // FileNotFoundException and the general handler below both end in status 0, like a
                // timeout.
                norrozaApplication.log_i("File Not Found Exception: ", e.toString());
                status_code = 0;
            } catch (Exception e) {

                norrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
            }

            return status_code;
        }

        @Override
        protected void onPostExecute(Integer status_code) {

            // Called before the switch, so every outcome finishes with the progress dialog.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
            switch (status_code) {
                case 200:
                    try {
                        // The event carries the user id. A JSON failure is only printed, and the
                        // success dialog still appears.
                        JSONObject props = new JSONObject();
                        props.put("User ID", userId);
                        mixpanel.track("Upgrade to FB user", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    MaterialDialog.Builder fbUpgradeDialog = new MaterialDialog.Builder(getActivity());
                    fbUpgradeDialog.iconRes(android.R.drawable.ic_dialog_info);
                    fbUpgradeDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string));
                    fbUpgradeDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
                    fbUpgradeDialog.positiveColorRes(R.color.dialogActionTextPositive);
                    fbUpgradeDialog.buttonRippleColorRes(R.color.dialogRipple);
                    fbUpgradeDialog.callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {

                            showLikeUsOnFacebookDialog();
                        }
                    });
                    fbUpgradeDialog.cancelable(false);
                    fbUpgradeDialog.show();
                    break;
                case 400:
                    createFBUpgradeFailedDialog();
                    break;
                case 401:
                    createFBUpgradeFailedDialog();
                    break;
                case 500:
                    createFBUpgradeFailedDialog();
                    break;
                default:
                    createFBUpgradeFailedDialog();
                    break;
            }
        }

        private void createFBUpgradeFailedDialog() {
            MaterialDialog.Builder FBUpgradeFailedDialog = new MaterialDialog.Builder(getActivity());
            FBUpgradeFailedDialog.iconRes(android.R.drawable.ic_dialog_info);
            FBUpgradeFailedDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
            FBUpgradeFailedDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
            FBUpgradeFailedDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.retry_button_string));
            FBUpgradeFailedDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
            FBUpgradeFailedDialog.positiveColorRes(R.color.dialogActionTextPositive);
            FBUpgradeFailedDialog.negativeColorRes(R.color.dialogActionTextNegative);
            FBUpgradeFailedDialog.buttonRippleColorRes(R.color.dialogRipple);
            FBUpgradeFailedDialog.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onPositive(MaterialDialog dialog) {

                    new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {

                    Session session = Session.getActiveSession();
                    if (session != null) {

                        session.closeAndClearTokenInformation();
                    }
                    showConnectToFacebookDialog();
                }
            });
            FBUpgradeFailedDialog.cancelable(false);
            FBUpgradeFailedDialog.show();
        }
    }

    /**
     * Asks the server whether the user liked the fan page. 200 shows the credit message, 402 means
     * credits were already given and shows nothing, and any other outcome shows a retry dialog.
     */
    private class fbpagestatusGet extends AsyncTask<Void, Void, Integer> {

        String TAG = "FBPAGESTATUS_GET";
        URL url;
        LoadingProgressDialog loadingProgressDialog;
        int status_code = 0;

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            loadingProgressDialog = new LoadingProgressDialog(getActivity());
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                // The id in the URL is read from preferences again, while the Basic credentials
                // use the fields read in onCreateView.
                url = new URL("https://api.app-service.example/api/fbpagestatus/" + getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_ID", ""));

                String authHeader = Credentials.basic(userId, password);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .addHeader("Authorization", authHeader)
                        .build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Get request successful.");
                        break;
                    case 400:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
                        break;
                    case 401:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "HTTP Basic Authentication failed.");
                        break;
                    case 402:
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The user likes our facebook fanpage but we had previously already given him bonus credits for that.");
                        break;
                    default:
                        status_code = 0;
                        norrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Something went wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {

                norrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
            } catch (Exception e) {

                norrozaApplication.log_i("HTTPGET_EXCEPTION", e.toString());
                status_code = 0;
            }
            return status_code;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Integer status_code) {
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
            switch (status_code) {
                case 200:
                    showLikeUsOnFacebookSuccessfulDialog();
                    break;
                case 402:
                    break;
                default:
                    createFBPageStatusFailedDialog();
                    break;
            }
        }

        private void createFBPageStatusFailedDialog() {
            MaterialDialog.Builder FBPageStatusFailedDialog = new MaterialDialog.Builder(getActivity());
            FBPageStatusFailedDialog.iconRes(android.R.drawable.ic_dialog_info);
            FBPageStatusFailedDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
            FBPageStatusFailedDialog.content(getActivity().getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
            FBPageStatusFailedDialog.positiveText(getActivity().getApplicationContext().getResources().getString(R.string.retry_button_string));
            FBPageStatusFailedDialog.negativeText(getActivity().getApplicationContext().getResources().getString(android.R.string.cancel));
            FBPageStatusFailedDialog.positiveColorRes(R.color.dialogActionTextPositive);
            FBPageStatusFailedDialog.negativeColorRes(R.color.dialogActionTextNegative);
            FBPageStatusFailedDialog.buttonRippleColorRes(R.color.dialogRipple);
            FBPageStatusFailedDialog.callback(new MaterialDialog.ButtonCallback() {

                @Override
                public void onPositive(MaterialDialog dialog) {

                    new fbpagestatusGet().execute();
                }
            });
            FBPageStatusFailedDialog.cancelable(false);
            FBPageStatusFailedDialog.show();
        }
    }

    /**
     * Saves a new question filter: the chosen language plus fixed values for the other targets. On
     * 200 the same values are written to USER_DATA and a filter-change reload starts; 0, 400 and
     * 401 show a response dialog.
     */
    private class questionfilterPut extends AsyncTask<Void, Void, String> {

        String api = "QUESTIONFILTER_PUT", put_currentQuestionTargetLanguage;
        int status_code;

        public questionfilterPut(String put_currentQuestionTargetLanguage) {
            this.put_currentQuestionTargetLanguage = put_currentQuestionTargetLanguage;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... arg0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("current_question_target_language", put_currentQuestionTargetLanguage);
                // Fixed values for every other target; onPostExecute writes the same values to
                // preferences on success.
                jsonObject.put("current_question_target_gender", "a");
                jsonObject.put("current_question_target_age_from", "9");
                jsonObject.put("current_question_target_age_to", "99");
                jsonObject.put("current_question_target_location", "worldwide");
                jsonObject.put("current_question_target_fluency", "professional");
                jsonObject.put("current_question_minimum_credits", "0");
                norrozaApplication.log_i("SAVE_JSON_OBJECT", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String data;
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                // The filter is stored under the user's id in the path.
                URL url = new URL("https://api.app-service.example/api/questionfilter/" + userId);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());
                String authHeader = Credentials.basic(userId, password);

                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization", authHeader)
                        .build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        // For 200, 400 and 401 the data is just the API name; onPostExecute
                        // dispatches on status_code, not on the body.
                        data = api;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
                        break;
                    case 400:
                        data = api;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload.");
                        break;
                    case 401:
                        data = api;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        data = "SW";
                        status_code = 0;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {

                norrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                data = "CTE";
                status_code = 0;
            } catch (IOException e) {

                norrozaApplication.log_i("IException: ", e.toString());
                data = "SW";
                status_code = 0;
            } catch (Exception e) {

                norrozaApplication.log_i("Exception: ", e.toString());
                data = "SW";
                status_code = 0;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            if (data != null) {

                switch (status_code) {
                    case 200:
                        currentQuestionTargetLanguage = put_currentQuestionTargetLanguage;
                        SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        // Preferences mirror the request. The country key keeps the current field
                        // value, since the request carries no country.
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
                        // Set before message 1, so the reload resets the scroll memory and shows
                        // the empty view if nothing matches the new filter. Message 1 also
                        // refreshes the filter label while the main page is at position 0.
                        isChangeFilter = true;
                        getQuestionHandler.sendEmptyMessage(1);
                        break;
                    case 0:
                    case 400:
                    case 401:
                        utilities.createHttpResponseDialog(status_code, data, getActivity(), 0, getActivity());
                        break;
                }
            }
        }
    }

    /**
     * Turns one account setting on or off on the server with a JSON body whose status is active or
     * deactivated, and keeps its own copies of the credentials. On 200 the returned setting,
     * status and user_id are only logged. 400, 401 and failures show a toast and leave the
     * preference the switch already saved unchanged.
     */
    private class settingPut extends AsyncTask<Void, Void, String> {

        String api = "SETTING_PUT", userId, password, setting_type;
        boolean activate;
        int status_code;
        SharedPreferences userData;

        public settingPut(SharedPreferences userData, String userId, String password, String setting_type, boolean activate) {

            this.userData = userData;
            this.userId = userId;
            this.password = password;
            this.setting_type = setting_type;
            this.activate = activate;
        }

        @Override
        protected String doInBackground(Void... arg0) {
            JSONObject jsonObject = new JSONObject();
            try {
                if (activate) {

                    jsonObject.put("status", "active");
                } else {

                    jsonObject.put("status", "deactivated");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String data;
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

                URL url = new URL("https://api.app-service.example/api/setting/" + setting_type);
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());
                String authHeader = Credentials.basic(userId, password);

                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization", authHeader)
                        .build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        data = response.body().string();
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
                        norrozaApplication.log_i("JSON", data);
                        break;
                    case 400:
                        data = api;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or setting type or status set..");
                        break;
                    case 401:
                        data = api;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        data = "SW";
                        status_code = 0;
                        norrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {

                norrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                data = "CTE";
                status_code = 0;
            } catch (IOException e) {

                norrozaApplication.log_i("IOException: ", e.toString());
                data = "SW";
                status_code = 0;
            } catch (Exception e) {

                norrozaApplication.log_i("Exception: ", e.toString());
                data = "SW";
                status_code = 0;
            }
            return data;
        }

        @Override
        protected void onPostExecute(String data) {
            if (data != null) {

                switch (status_code) {
                    case 200:
                        String setting = jsonParser.getJSONObjectResults(data, "setting");
                        String status = jsonParser.getJSONObjectResults(data, "status");
                        String user_id = jsonParser.getJSONObjectResults(data, "user_id");
                        norrozaApplication.log_i("setting", setting);
                        norrozaApplication.log_i("status", status);
                        norrozaApplication.log_i("user_id", user_id);
                        break;
                    case 400:
                    case 401:
                    case 0:
                        utilities.createToastMessage(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
                        break;
                }
            }
        }
    }
}
