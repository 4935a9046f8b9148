package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.custom.adapter.MainPageNotificationsListViewAdapter;
import com.norroza.gson.data.MainPageNotificationContentData;
import com.norroza.gson.data.MainPageNotificationData;
import com.norroza.menu.Menu_Follower;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion;
import com.norroza.menu.Menu_Store;
import com.norroza.utilities.NotificationPut;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Silences the lint HandlerLeak warning for the anonymous Handler subclass created in
 * onCreateView.
 */
@SuppressLint("HandlerLeak")
public class MainPage_Notifications extends NorrozaBaseFragment
{

	private static String TAG = "MainPage_Notifications";
	
	Resources getAppResources;

	private RelativeLayout mainPageNotificationsRelativeLayout;
	private SwipeRefreshLayout notificationsSwipeRefreshLayout;
	private ListView notificationsListView;
	private LinearLayout emptyViewLinearLayout;
	private LinearLayout loadingDataLinearLayout;
	
	private static final String KEY_CONTENT = "TestFragment:Content";
	private String mContent = "???";

	public static Handler getNotificationsHandler;

	/**
	 * notificationsList holds every parsed notification, at most 200. notificationsListFinal is
	 * what the adapter shows: the leading partitions of notificationsList, in order.
	 */
	private ArrayList<HashMap<String, String>> notificationsList;
	public ArrayList<HashMap<String, String>> notificationsListFinal;
	private MainPageNotificationsListViewAdapter adapter;

	private int notifications_count;
	private int unreadNotifications_count;
	/**
	 * Index of the last partition appended to notificationsListFinal, next to the total number of
	 * partitions.
	 */
	private int currentNotificationsPartitions;
	private int notificationsPartitions_count;
	
	private boolean isOnItemLongClicked = false;
	
	/**
	 * First visible row and its pixel offset, recorded when scrolling stops and reapplied after
	 * each adapter rebind.
	 */
	private int lastItemPosition = 0;
	private int lastItemPositionFromTop = 0;
	/**
	 * Number of rows per partition, and so per append.
	 */
	public int partitionNotificationsNb = 50;
	public boolean isPullToRefresh = false;
	public boolean isUpdateNotificationsByLongClick = false;
	/**
	 * True until the first parse finishes, whether it comes from the cache or the network.
	 */
	private boolean isInit = true;
	/**
	 * Raw JSON of the last parse, written to CACHE_DATA on save and destroy. It is emptied after a
	 * delete.
	 */
	public String notificationsToCache = "";
	public String notificationsFromCache = "";
	List<List<HashMap<String, String>>> notificationsListPartitions;


	/**
	 * Creates a fragment whose content is the given text repeated 20 times.
	 */
	public static MainPage_Notifications newInstance(String content)
	{
		// The loop always runs 20 times, so the builder is never empty when the trailing separator
		// is removed. Content "a" gives 20 copies with 19 spaces, 39 characters in all.
		// StringBuilder appends a null content as "null".
		MainPage_Notifications fragment = new MainPage_Notifications();

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 20; i++)
		{
			builder.append(content).append(" ");
		}
		builder.deleteCharAt(builder.length() - 1);
		fragment.mContent = builder.toString();

		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A fragment the system recreates starts with "???". The text saved by onSaveInstanceState
		// is restored here when it is present.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT))
		{
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		getAppResources = getActivity().getApplicationContext().getResources();

		utilities.checkAppLanguage(getActivity().getApplicationContext());
		
		View rootView = inflater.inflate(R.layout.activity_main_page_notifications, container, false);

		NorrozaApplication.log_i("MAINPAGE_Q_LIFECYCLE", "onCreateView");
		
		mainPageNotificationsRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.main_page_notification_relativelayout);
		
		notificationsSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.main_notification_swipe_refresh_layout);
		notificationsSwipeRefreshLayout.setColorSchemeColors(
        		getAppResources.getColor(R.color.swipeRefreshProgress1),
        		getAppResources.getColor(R.color.swipeRefreshProgress2),
        		getAppResources.getColor(R.color.swipeRefreshProgress3));
		notificationsListView = (ListView) rootView.findViewById(R.id.main_notification_listview);
		emptyViewLinearLayout = (LinearLayout) rootView.findViewById(R.id.custom_main_notifications_no_notifications_view_main_linearlayout);
		// Stays hidden until a parse finds no notifications.
		emptyViewLinearLayout.setVisibility(View.GONE);
		loadingDataLinearLayout = (LinearLayout) rootView.findViewById(R.id.main_notification_loading_data_linearlayout);
		
		
		/**
		 * Pull to Refresh Event Listener
		 */
		notificationsSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh() {
				
				// Without a connection the indicator started by the pull gesture is turned off at
				// once. With one, message 4 and the fetch both start.
				if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
				{
					isPullToRefresh = true;
					getNotificationsHandler.sendEmptyMessage(4);
					new notificationGet().execute();
				}
				else
				{
					notificationsSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});
		
		
		/**
		 * Notifications ListView OnScroll Event Listener
		 */
		notificationsListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
	    		// The position is recorded only when scrolling stops, not on every frame.
	    		if(scrollState == SCROLL_STATE_IDLE && view != null)
	    		{
	    	    	lastItemPosition = notificationsListView.getFirstVisiblePosition();

	    	    	View v = view.getChildAt(0);
	    			if(v != null)
	    			{
	    				// getTop() of the first child is 0 or negative when that row is partly
	    				// scrolled off. Passing it back to setSelectionFromTop restores the exact
	    				// offset.
	    				lastItemPositionFromTop = view.getChildAt(0).getTop();
	    			}
	    			else
	    			{
	    				lastItemPositionFromTop = 0;
	    			}
	    			
					/**
					 * At the end of the list, append the next partition
					 */
					if ((view.getLastVisiblePosition() == (view.getCount() - 1)) &&
							adapter != null && notificationsList != null && notificationsList.size() != 0 &&
							currentNotificationsPartitions < (notificationsPartitions_count - 1))
					{
						// Reached only when the list rests on its last row and another partition
						// exists. The guard currentNotificationsPartitions <
						// notificationsPartitions_count - 1 keeps get(current + 1) in range: with
						// 3 partitions it allows indices 1 and 2 and then stops. An empty ListView
						// also satisfies the last-row test, because -1 == 0 - 1, so the size check
						// on notificationsList is what blocks an append there.
						NorrozaApplication.log_i(TAG, "Add partition " + (currentNotificationsPartitions+1));
						for(int i = 0; i < notificationsListPartitions.get(currentNotificationsPartitions + 1).size(); i++)
						{
							notificationsListFinal.add(notificationsListPartitions.get(currentNotificationsPartitions + 1).get(i));
						}
						NorrozaApplication.log_i(TAG, "notificationsListFinal_count: " + notificationsListFinal.size());
						// Binding a new adapter resets the scroll to the top. setSelectionFromTop
						// then puts back the first visible row and its pixel offset, recorded at
						// the start of this idle callback.
						adapter = new MainPageNotificationsListViewAdapter(getActivity(), notificationsListFinal);
						notificationsListView.setAdapter(adapter);
						notificationsListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
						// Incremented only after the append, so the next idle stop at the bottom
						// takes the following partition. Each partition is added exactly once.
						currentNotificationsPartitions++;						
					}
	    		}				
			}
			/**
			 * Do nothing... Override method
			 */
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});

		
		/**
		 * Notifications ListView onClick Event Listener
		 */
		notificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int pos, long id)
			{
				if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
				{
					// A long press also ends in a click, because the long-click listener returns
					// false. This flag stays true while the mark-as dialog is open, so that click
					// neither marks the item read nor opens anything.
					if(!isOnItemLongClicked)
					{
						// position is pos + 1 and every lookup below uses position - 1, so the
						// entry read is the one at the tapped row's own index. That works only
						// while row i of notificationsListFinal, which the adapter shows, is entry
						// i of notificationsList. It holds because notificationsListFinal is built
						// from the leading partitions of notificationsList in the same order.
						int position = pos + 1;
						
						/** update notification status to read / unread **/
						if(notificationsList.get(position - 1).get("NOTIFICATION_STATUS").equals("unread"))
						{
							// The server update runs asynchronously. The local status and the
							// counter change immediately, without waiting for it.
							new NotificationPut(notificationsList.get(position - 1).get("NOTIFICATION_ID"), "read", MainPage.userId, MainPage.password).execute();
							notificationsList.get(position - 1).put("NOTIFICATION_STATUS", "read");
							adapter.notifyDataSetChanged();
							/**
							 * Update notification counter
							 */
							countUnreadNotifications();
						}
						
						// Navigation depends on NOTIFICATION_TYPE and, for several types, on
						// QUESTION_STATUS. A status other than the three listed opens nothing.
						if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_answer"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution"))
							{
								actionOfNotification(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), "question");	
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), "question");
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), "question");
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_question"))
						{
							/** redirect to conversation(MainPage_Conversation) **/					
							Intent intent = new Intent(getActivity(), MainPage_Conversation.class);
							intent.putExtra("QUESTION_ID", notificationsList.get(position - 1).get("QUESTION_ID"));
							intent.putExtra("QUESTION_TYPE", "question");
							startActivity(intent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_nl_question"))
						{
							/** redirect to conversation(MainPage_Conversation) **/					
							Intent intent = new Intent(getActivity(), MainPage_Conversation.class);
							intent.putExtra("QUESTION_ID", notificationsList.get(position - 1).get("QUESTION_ID"));
							intent.putExtra("QUESTION_TYPE", "question");
							startActivity(intent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_lxr"))
						{
							/** redirect to conversation(MainPage_Conversation) **/					
							Intent intent = new Intent(getActivity(), MainPage_Conversation.class);
							intent.putExtra("QUESTION_ID", notificationsList.get(position - 1).get("QUESTION_ID"));
							intent.putExtra("QUESTION_TYPE", "lxr");
							startActivity(intent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_lxr_answer"))
						{
							/** redirect to conversation(MainPage_Conversation) **/					
							Intent intent = new Intent(getActivity(), MainPage_Conversation.class);
							intent.putExtra("QUESTION_ID", notificationsList.get(position - 1).get("QUESTION_ID"));
							intent.putExtra("QUESTION_TYPE", "lxr");
							startActivity(intent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_livehelp"))
						{
							MainPage.mainPageHandler.sendEmptyMessage(6);
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("livehelp_credits_spent"))
						{
							// The "spent" argument below tells the card which kind of amount it shows.
							String credits_spent = notificationsList.get(position - 1).get("CREDITS_SPENT");
				    		String call_target_language = notificationsList.get(position - 1).get("CALL_TARGET_LANGUAGE");
				    		String call_duration_minute = notificationsList.get(position - 1).get("CALL_DURATION_MINUTES");
				    		
				    		MainPage.mainPageHandler.sendEmptyMessage(6);
							
				    		((MainPage) getActivity()).norrozaLiveDisplayCreditsEarnedOrSpentCardView(credits_spent, call_target_language, call_duration_minute, "spent");
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("livehelp_credits_earned"))
						{
							String credits_earned = notificationsList.get(position - 1).get("CREDITS_EARNED");
				    		String call_target_language = notificationsList.get(position - 1).get("CALL_TARGET_LANGUAGE");
				    		String call_duration_minute = notificationsList.get(position - 1).get("CALL_DURATION_MINUTES");
							
							MainPage.mainPageHandler.sendEmptyMessage(6);
							
								((MainPage) getActivity()).norrozaLiveDisplayCreditsEarnedOrSpentCardView(credits_earned, call_target_language, call_duration_minute, "earned");
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_follower"))
						{
							Intent intent = new Intent(getActivity(), Menu_Follower.class);
							startActivity(intent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("answer_classified"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution"))
							{
								actionOfNotification(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), "question");
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_xp") || notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_quick_xp"))
						{
							actionOfNotification(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_credits"))
						{
							actionOfNotification(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("question_closed_distribute"))
						{
							actionOfNotification(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_question_comment"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution"))
							{
								actionOfNotification(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), "question");								
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("new_answer_comment"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution") ||
									notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("upvote_answer"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution") ||
									notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("downvote_answer"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution") ||
									notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}

						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("answer_downvoter"))
						{
							actionOfNotification(MainPage_Conversation.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("upvote_question"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution"))
							{
								actionOfNotification(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("downvote_question"))
						{
							if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("waiting_for_credit_distribution"))
							{
								actionOfNotification(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), "question");
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("distributed"))
							{
								actionOfNotification(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("QUESTION_STATUS").equals("closed"))
							{
								actionOfNotification(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
						}
						else if(notificationsList.get(position - 1).get("NOTIFICATION_TYPE").equals("system_message"))
						{
							// SYSTEM_MESSAGE_ID is matched as text, but parseNotificationsData
							// chose the stored fields with Integer.parseInt. An id of "07"
							// therefore gets the fields for 7, matches none of these strings and
							// shows the unknown-message dialog. Ids outside the parsed ranges are
							// stored as "null" and end up in the final else as well.
							if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("1"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_welcome_to_norroza_string,
												getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NAME", "")),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_welcome_to_norroza_dialog_string),
										"1");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("2"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_200_credits_dialog_string),
										"2");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("3"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_500_credits_dialog_string),
										"3");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("4"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_1500_credits_dialog_string),
										"4");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("5"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_year_dialog_string),
										"5");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("6"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_expired_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_expired_dialog_string),
										"6");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("7"))
							{
								// Message 7 shows half of CONFIGURATION_DATA_STARTING_CREDITS
								// using integer division: "25" gives 12, and the "0" default gives
								// 0.
								SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_dialog_string,
												String.valueOf(Integer.parseInt(
														userData.getString("CONFIGURATION_DATA_STARTING_CREDITS",
																"0")) / 2)),
										"7");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("8"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_credits_dialog_string,
												notificationsList.get(position - 1).get("AMOUNT")),
										"8");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("9"))
							{
								SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "POS: " + String.valueOf(position - 1));
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "MSG ID: " + notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID"));
								// get("AMOUNT") is the literal "null" when the stored id did not
								// fall in 8–11 or 16, and never a null reference, so toString()
								// here receives a string.
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "AMOUNT: " + notificationsList.get(position - 1).get("AMOUNT").toString());
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "VIP CREDITS: " + userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0"));
								
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_days_dialog_string,
												notificationsList.get(position - 1).get("AMOUNT"), userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0")),
										"9");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("10"))
							{
								SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_months_dialog_string,
												notificationsList.get(position - 1).get("AMOUNT"), userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0")),
										"10");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("11"))
							{
								SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_years_dialog_string,
												notificationsList.get(position - 1).get("AMOUNT"), userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0")),
										"11");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("12"))
							{
								actionOfNotification(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, notificationsList.get(position - 1).get("QUESTION_ID"), notificationsList.get(position - 1).get("QUESTION_TYPE"));
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("13"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_month_dialog_string),
										"13");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("14"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_3_months_dialog_string),
										"14");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("15"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_6_months_dialog_string),
										"15");
							}
							else if(notificationsList.get(position - 1).get("SYSTEM_MESSAGE_ID").equals("16"))
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.notification_tab_referral_successful_dialog_title_string),
										getActivity().getApplicationContext().getResources().getString(R.string.notification_tab_referral_successful_dialog_message_string,
												notificationsList.get(position - 1).get("EMAIL"), notificationsList.get(position - 1).get("AMOUNT")),
										"16");
							}
							else
							{
								createNotificationDialog(
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_string),
										getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_dialog_string),
										null);
							}
						}
						else
						{
							createNotificationDialog(
									getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_string),
									getActivity().getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_dialog_string),
									null);
						}
						
						// Message 5 goes to MainPage after every click handled while connected,
						// whatever the type.
						MainPage.mainPageHandler.sendEmptyMessage(5);
					}
				}
			}
		});

		
		/**
		 * Notifications ListView onLongClick Event Listener
		 */
		notificationsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int pos, long id) {
			
				if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
				{
					isOnItemLongClicked = true;
					
					final String read = getActivity().getApplicationContext().getResources().getString
							(R.string.read_string);
					final String unread = getActivity().getApplicationContext().getResources().getString
							(R.string.unread_string);
					final String archieved = getActivity().getApplicationContext().getResources().getString
							(R.string.archive_string);
					
					final int position = pos + 1;
					final String[] items;
	
					// The first item toggles the current state. Archive is always the second item.
					if(notificationsList.get(position - 1).get("NOTIFICATION_STATUS").equals("read"))
					{
						items = new String[]{unread, archieved};
					}
					else if(notificationsList.get(position - 1).get("NOTIFICATION_STATUS").equals("unread"))
					{
						items = new String[]{read, archieved};
					}
					else
					{
						items = new String[]{null, archieved};
					}
					
					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
					materialDialog.title(getActivity().getApplicationContext().getResources().getString(R.string.mark_this_notification_as_string));
					materialDialog.iconRes(android.R.drawable.ic_dialog_info);
					materialDialog.items(items);
					materialDialog.listSelector(R.drawable.custom_ripple_background_white);
					materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
						
						@Override
						public void onSelection(MaterialDialog materialDialog, View view,
								int which, CharSequence charSequence) {
						
							// The three checks are separate ifs, and each compares the chosen
							// label with a resource string.
							if(items[which].equals(read))
							{
								// Setting this makes the next message 0 skip its reload once (see
								// handleNotificationMessage), so the status just changed here is
								// not replaced right away by a refetch.
								isUpdateNotificationsByLongClick = true;
								
								new NotificationPut(notificationsList.get(position - 1).get("NOTIFICATION_ID"), "read", MainPage.userId, MainPage.password).execute();
								notificationsList.get(position - 1).put("NOTIFICATION_STATUS", "read");
								adapter.notifyDataSetChanged();
								/**
								 * Update notification counter
								 */
								countUnreadNotifications();
							}
							
							if(items[which].equals(unread))
							{
								isUpdateNotificationsByLongClick = true;
								
								new NotificationPut(notificationsList.get(position - 1).get("NOTIFICATION_ID"), "unread", MainPage.userId, MainPage.password).execute();
								notificationsList.get(position - 1).put("NOTIFICATION_STATUS", "unread");
								adapter.notifyDataSetChanged();
								/**
								 * Update notification counter
								 */
								countUnreadNotifications();
							}
							
							if(items[which].equals(archieved))
							{
								isUpdateNotificationsByLongClick = true;
								
								new NotificationPut(notificationsList.get(position - 1).get("NOTIFICATION_ID"), "archived", MainPage.userId, MainPage.password).execute();
								// The entry leaves notificationsList, so the recount below no
								// longer includes it.
								notificationsList.remove(position -1);
								notificationsListFinal.remove(position -1);
								// The adapter holds its own copy of the rows, so it is bound anew.
								adapter = new MainPageNotificationsListViewAdapter(getActivity(), notificationsListFinal);
								notificationsListView.setAdapter(adapter);
								notificationsListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
								/**
								 * Update notification counter
								 */
								countUnreadNotifications();
							}
							
							// As elsewhere, message 5 follows every change made from the dialog.
							MainPage.mainPageHandler.sendEmptyMessage(5);
						}
					});
					materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							isOnItemLongClicked = false;
						}
					});
					materialDialog.show();
				}
				
				// Returning false leaves the long press unconsumed, so the ListView still delivers
				// the ordinary click when the finger lifts. isOnItemLongClicked is set before the
				// dialog opens, and that is what stops the click from navigating too. The dismiss
				// listener clears it again.
				return false;
			}
		});
		
		// The static flag is cleared before the fetch, so it triggers only one load. Message 2 at
		// the end of this method may start another.
		if(MainPage.isFromNotification)
		{
			MainPage.isFromNotification = false;
			if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
			{
		    	new notificationGet().execute();
			}
		}
		
		// Public and static, so any code holding the class can send it messages. Each onCreateView
		// replaces it, and only the latest view receives them.
		getNotificationsHandler = new Handler()
		{
			// Override handleMessage to implement custom handling.
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				// Messages can arrive while the fragment is detached, when getActivity() returns
				// null.
				if(getActivity() != null)
				{
					NorrozaApplication.log_i("getActivity()", "!=null");
					
					SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
					handleNotificationMessage(msg.what, userData);
				}
				else
				{
					try
					{
						SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
						handleNotificationMessage(msg.what, userData);
					}
					catch(Exception e)
					{
						Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
						sendMail.setType("message/rfc822");
						sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"});
						sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT, "OPEN NOTFICATON FAILED");
						sendMail.putExtra(android.content.Intent.EXTRA_TEXT, e.toString());
						try
						{
							startActivity(Intent.createChooser(sendMail, "Send mail..."));
						}
						catch(ActivityNotFoundException | IllegalStateException ex)
						{
							NorrozaApplication.log_i("android.content.ActivityNotFoundException", ex.toString());
						}
					}
					NorrozaApplication.log_i("getActivity()", "null");
				}
			}
		};
		// Queued rather than handled inline, so the first load runs after onCreateView returns and
		// the views found above exist.
		getNotificationsHandler.sendEmptyMessage(2);

		
		return rootView;
	}
	
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Besides mContent, the unread count and the raw notification text are written
		// synchronously with commit(), so the next start can show the cache before the network
		// answers.
		outState.putString(KEY_CONTENT, mContent);
		
		SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userData.edit().putInt("NOTIFICATIONS_UNREAD_COUNT", unreadNotifications_count).commit();
		SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
		cacheData.edit().putString("CACHE_DATA_NOTIFICATIONS", notificationsToCache).commit();
	}	
	
	@Override
	public void onDestroyView()
	{
	    super.onDestroyView();
	    // Same persistence as onSaveInstanceState, so a destroyed view without a saved state still
	    // leaves the count and cache behind.
	    SharedPreferences userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userData.edit().putInt("NOTIFICATIONS_UNREAD_COUNT", unreadNotifications_count).commit();
	    SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
		cacheData.edit().putString("CACHE_DATA_NOTIFICATIONS", notificationsToCache).commit();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    /**
     * Counts unread entries over all parsed notifications, not just the partitions shown, and
     * stores the result in NOTIFICATIONS_UNREAD_COUNT. Three unread out of five gives 3.
     */
    private void countUnreadNotifications()
    {
    	NorrozaApplication.log_i(TAG, "notificationsList.size(): " + notificationsList.size());
		unreadNotifications_count = 0;
		for(int i = 0; i < notificationsList.size(); i++)
		{
			if(notificationsList.get(i).get("NOTIFICATION_STATUS").equals("unread"))
			{
				unreadNotifications_count++;
			}
		}
		getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().putInt("NOTIFICATIONS_UNREAD_COUNT", unreadNotifications_count).commit();
    }   
    
    /**
     * The question id and type go into the intent as extras, and the screen change uses a fade.
     */
    private void actionOfNotification(Class<?> nextClass, String question_id, String question_type)
    {
    	Intent intent = new Intent(getActivity(), nextClass);
		Bundle bundle = new Bundle();
		bundle.putString("QUESTION_ID", question_id);
		// No parse branch stores a QUESTION_TYPE key, so every map lookup of it passes null. That
		// null becomes "question" here, which means all screens opened from this fragment receive
		// "question" unless a caller passes "lxr" or "question" itself.
		bundle.putString("QUESTION_TYPE", (question_type == null) ? "question" : question_type);
		intent.putExtras(bundle);
		startActivity(intent);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    
    public void parseNotificationsData(String results, boolean requestFromCache)
    {
		// Stored before any parsing, so even input that fails to parse is the text written to
		// CACHE_DATA in onSaveInstanceState and onDestroyView. The full response is cached,
		// including entries past the 200 cap.
		notificationsToCache = results;
		    	
    	try
    	{
	    	notifications_count = jsonParser.getJSONArrayCount(results);

	    	NorrozaApplication.log_i(TAG, "notifications_count: " + notifications_count);
	    			
	    	// Only the first 200 array entries are decoded. With 350 notifications, entries at
	    	// indexes 200–349 never reach notificationsList, and they are not counted as unread
	    	// either.
	    	int notifications_max = 200;

	    	if(notifications_count > 0)
	    	{
    			emptyViewLinearLayout.setVisibility(View.GONE);
    			
	    		if(notifications_count > notifications_max)
	    		{
	    			notifications_count = notifications_max;
	    		}
	
	    		// The old list is emptied before decoding starts. An exception during decoding
	    		// leaves notificationsList empty or partly filled, and the catch at the end only
	    		// logs it.
	    		notificationsList.clear();
	    		JSONArray jsonArray = new JSONArray(results);
	
	    		// All entries are decoded first and mapped afterwards, so one malformed element
	    		// fails the parse before any map is built.
	    		MainPageNotificationData[] data = new MainPageNotificationData[notifications_count];
	    		for(int i = 0; i < notifications_count; i++)
	    		{
	    			data[i] = gson.fromJson(jsonArray.getString(i), MainPageNotificationData.class);
	    		}
	
	    		for(int i = 0; i < notifications_count; i++)
	    		{
	    			HashMap<String, String> map = new HashMap<String, String>();
	
					map.put("NOTIFICATION_ID", data[i].getNotification_id());
					map.put("NOTIFICATION_TYPE", data[i].getNotification_type());
					map.put("NOTIFICATION_STATUS", data[i].getNotification_status());
					map.put("NOTIFICATION_TIMESTAMP", data[i].getNotification_timestamp());
					
	
					// The content field is itself JSON text inside the notification, so it needs a
					// second decode into MainPageNotificationContentData.
					MainPageNotificationContentData contentData = gson.fromJson(data[i].getNotification_content(), MainPageNotificationContentData.class);
	
					// Every branch calls putItemInHashMap with all 29 value slots in the same
					// fixed order. Slots a type does not use get the literal text "null", so every
					// map has every key. All parameters are String, so a value in the wrong slot
					// compiles and ends up under the wrong key.
					if(data[i].getNotification_type().equals("new_answer"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								contentData.getQuestion_status(),
								
								contentData.getAnswer_id(),
								contentData.getAnswer_text(),
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_question"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_nl_question"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_lxr"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_lxr_answer"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								contentData.getComment_id(),
								
								contentData.getComment_text(),
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_livehelp"))
					{
						// This type reads getTarget_language(), while the two credit types read
						// getCallTarget_language(). All three are stored under
						// CALL_TARGET_LANGUAGE.
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								contentData.getTarget_language(),
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("livehelp_credits_spent"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								contentData.getCallTarget_language(),
								
								contentData.getCredits_spent(),
								"null",
								contentData.getCall_duration_minutes()
						);
					}
					else if(data[i].getNotification_type().equals("livehelp_credits_earned"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								contentData.getCallTarget_language(),
								
								"null",
								contentData.getCredits_earned(),
								contentData.getCall_duration_minutes()
						);
					}
					else if(data[i].getNotification_type().equals("new_follower"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("answer_classified"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								"null",
								contentData.getQuestion_status(),
								
								"null",
								contentData.getAnswer_text(),
								contentData.getAnswer_status(),
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_xp"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								contentData.getXp_amount(),
								contentData.getUser_xp(),
								contentData.getUser_level(),
								contentData.getPoints_to_go(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);				
					}
					else if(data[i].getNotification_type().equals("new_quick_xp"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								contentData.getXp_amount(),
								contentData.getUser_xp(),
								contentData.getUser_level(),
								contentData.getPoints_to_go(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getXp_reward(),
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);		
					}
					else if(data[i].getNotification_type().equals("new_credits"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								contentData.getCredits(),
								
								contentData.getUser_credits(),
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("question_closed_distribute"))
					{
						putItemInHashMap
						(
								map,
								
								"null",
								"null",
								"null",
								"null",
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								contentData.getQuestion_credits(),
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_question_comment"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								contentData.getQuestion_status(),
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								contentData.getComment_id(),
								
								contentData.getComment_text(),
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("new_answer_comment"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								"null",
								contentData.getQuestion_status(),
								
								contentData.getAnswer_id(),
								contentData.getAnswer_text(),
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								contentData.getComment_id(),
								
								contentData.getComment_text(),
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("upvote_answer"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								"null",
								contentData.getQuestion_status(),
								
								contentData.getAnswer_id(),
								contentData.getAnswer_text(),
								"null",
								
								"null",
								contentData.getUser_xp(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getRep_amount(),
								contentData.getUpvote_rep_quota(),
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("downvote_answer"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								"null", //don't display user name in notification
								"null",
								"null",
								
								contentData.getQuestion_id(),
								"null",
								contentData.getQuestion_status(),
								
								contentData.getAnswer_id(),
								contentData.getAnswer_text(),
								"null",
								
								"null",
								contentData.getUser_xp(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getRep_amount(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("answer_downvoter"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								"null",
								contentData.getQuestion_status(),
								
								contentData.getAnswer_id(),
								contentData.getAnswer_text(),
								"null",
								
								"null",
								contentData.getUser_xp(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getRep_amount(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("upvote_question"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								contentData.getUser_name(),
								contentData.getUser_fb_id(),
								contentData.getUser_profilepic(),
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								contentData.getQuestion_status(),
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getUser_xp(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getRep_amount(),
								contentData.getUpvote_rep_quota(),
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					else if(data[i].getNotification_type().equals("downvote_question"))
					{
						putItemInHashMap
						(
								map,
								
								contentData.getUser_id(),
								"null", //don't display user name in notification
								"null",
								"null",
								
								contentData.getQuestion_id(),
								contentData.getQuestion_text(),
								contentData.getQuestion_status(),
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getUser_xp(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								contentData.getRep_amount(),
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					/**
					 * NorroZa System Notifications
					 */
					else if(data[i].getNotification_type().equals("system_message"))
					{
						// The id is parsed to an int to pick which fields to keep. For ids 1–7
						// only the id is kept. For 8–11 the id and AMOUNT are kept, for 12 the
						// question id and text, for 13–15 the id, and for 16 AMOUNT and EMAIL. Any
						// other id stores "null" even for SYSTEM_MESSAGE_ID. A non-numeric id
						// throws NumberFormatException, which aborts the whole parse into the
						// catch at the end of this method.
						if(Integer.parseInt(contentData.getSystem_message_id()) <= 7)
						{
							putItemInHashMap
							(
									map,
									
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									contentData.getSystem_message_id(),
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null"
							);						
						}
						else if(Integer.parseInt(contentData.getSystem_message_id()) > 7 && Integer.parseInt(contentData.getSystem_message_id()) <= 11)
						{
							putItemInHashMap
							(
									map,
									
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									contentData.getSystem_message_id(),
									
									contentData.getAmount(),
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null"
							);
						}
						else if( Integer.parseInt(contentData.getSystem_message_id()) == 12)
						{
							putItemInHashMap
							(
									map,
									
									"null",
									"null",
									"null",
									"null",
									
									contentData.getQuestion_id(),
									contentData.getQuestion_text(),
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									contentData.getSystem_message_id(),
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null"
							);
						}
						else if( Integer.parseInt(contentData.getSystem_message_id()) > 12 && Integer.parseInt(contentData.getSystem_message_id()) <= 15)
						{
							putItemInHashMap
							(
									map,
									
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									contentData.getSystem_message_id(),
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null"
							);
						}
						else if( Integer.parseInt(contentData.getSystem_message_id()) == 16)
						{
							putItemInHashMap
							(
									map,
									
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									contentData.getSystem_message_id(),
									
									contentData.getAmount(),
									"null",
									"null",
									
									"null",
									"null",
									"null",
									contentData.getEmail(),
									"null",
									
									"null",
									"null",
									"null"
							);
						}
						else
						{
							putItemInHashMap
							(
									map,
									
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null",
									"null",
									"null",
									
									"null",
									"null",
									"null"
							);
						}
					}
					else
					{
						putItemInHashMap
						(
								map,
								
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null",
								"null",
								"null",
								
								"null",
								"null",
								"null"
						);
					}
					
					
					
					// Maps are appended in array order, so list order follows the server's order.
					notificationsList.add(map);
	    		}
	    		
	    		
	    		// Only partition 0 is shown at first. The scroll listener appends the rest one at
	    		// a time as the user reaches the bottom, and currentNotificationsPartitions
	    		// restarts at 0 on every parse.
	    		notificationsListPartitions = utilities.splitListToSubList(notificationsList, partitionNotificationsNb);
	    		notificationsPartitions_count = notificationsListPartitions.size();
	    		NorrozaApplication.log_i(TAG, "notificationsPartitions_count: " + notificationsPartitions_count);
	    		currentNotificationsPartitions = 0;
				// A new list, so the appends in the scroll listener grow only
				// notificationsListFinal and never the first partition or notificationsList.
				notificationsListFinal = new ArrayList<>(notificationsListPartitions.get(0));
				
				/**
				 * Lazy Adapter
				 */
				adapter = new MainPageNotificationsListViewAdapter(getActivity(), notificationsListFinal);
				notificationsListView.setAdapter(adapter);
				notificationsListView.setVisibility(View.VISIBLE);
				// Reapplies the last recorded scroll position after rebinding, so a refresh keeps
				// the user's place.
				notificationsListView.setSelectionFromTop(lastItemPosition, lastItemPositionFromTop);
	    	}
	    	else
	    	{
	    		emptyViewLinearLayout.setVisibility(View.VISIBLE);
	    		
	    		// On the first load, or when an update is flagged, an empty result replaces
	    		// whatever rows were bound. Otherwise the adapter already present is reused.
	    		if(isInit || ((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate)
	    		{
		    		notificationsList.clear();
		            if(adapter == null)
		            {
	    		    	adapter = new MainPageNotificationsListViewAdapter(getActivity(), notificationsList);
	    				notificationsListView.setAdapter(adapter);
		            }
		            else
		            {
		    			adapter.notifyDataSetChanged();
		    			notificationsListView.setAdapter(adapter);
				        notificationsListView.setVisibility(View.INVISIBLE);
		            }
	    		}

				notificationsList.clear();
				notificationsListView.setVisibility(View.INVISIBLE);
    	        adapter.notifyDataSetChanged();
	    	}
	    	
	    	// The loading view is shown only while isInit is true (see both onPreExecute methods),
	    	// so it is hidden under the same conditions.
	    	if(isInit || ((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate)
	    	{
	    		loadingDataLinearLayout.setVisibility(View.GONE);
	    	}

            /**
             * First load done
             */
	    	if(isInit)
			{
				isInit = false;
			}

			/**
			 * Reset the update flag
			 */
			if(((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate)
			{
				((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate = false;
				getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit().putBoolean("UPDATE_NOTIFICATIONS_CHECK", false).commit();
			}
			
			// Data served from the cache neither recounts unread items nor sends message 5. The
			// stored unread count changes only when a network response is parsed.
			if(!requestFromCache)
			{
				/**
				 * Update notification counter
				 */
				countUnreadNotifications();
				MainPage.mainPageHandler.sendEmptyMessage(5);
			}
	    }
	    catch(Exception e)
	    {
	    	NorrozaApplication.log_i("Notification Get", e.toString());
	    }
    }
    
    
    private class notificationGet extends AsyncTask<Void, Void, String>
    {

		int status_code;
    	URL url;
		String api = "NOTIFICATION_GET";
		
		protected void onPreExecute() 
		{
			NorrozaApplication.log_i(TAG, "notificationGet::onPreExecute");
			
	    	if(!isInit && ((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate)
	    	{
	    	}
	    	
	    	// The loading view appears only for the very first load, not for later refreshes.
	    	if(isInit)
	    	{
	    		loadingDataLinearLayout.setVisibility(View.VISIBLE);
	    	}
	    	
	    	// parseNotificationsData writes into notificationsList, so it must exist before the
	    	// result arrives.
	    	if(notificationsList == null)
	    	{
	    		notificationsList = new ArrayList<HashMap<String, String>>();
	    	}
		}

	
		@Override
		protected String doInBackground(Void... params) {

			String results;
			
			try
			{
				OkHttpClient client = new OkHttpClient();
				// 10 s to connect and 30 s to read before SocketTimeoutException.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				
				url = new URL("https://api.service.example/api/notification/");
				// HTTP Basic credentials are built from MainPage.userId and MainPage.password at
				// the moment of the request.
				final String credential = Credentials.basic(MainPage.userId, MainPage.password);
				Request request = new Request.Builder().url(url)
					    .addHeader("Authorization", credential)
					    .build();
				
				Response response = client.newCall(request).execute();
				status_code = response.code();            					
				
				// Only 200 returns the body. 401 returns the api name, and every other code
				// returns "SW" with status_code forced to 0. Since onPostExecute parses only on
				// 200, any other outcome leaves the shown list unchanged.
				switch(status_code)
				{
					case 200:
						// The body is read completely into one string; an OkHttp response body can
						// be read only once.
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_NOTOFICATION_GET" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}            			
        	}
        	catch (SocketTimeoutException e)
        	{
        		// SocketTimeoutException is a subclass of IOException, so it has to be caught
        		// first. It is the only failure reported as "CTE".
        		NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
        		status_code = 0;
				results = "CTE";
        	}
			catch(IOException e)
			{
        		NorrozaApplication.log_i("IOException: ", e.toString());
        		status_code = 0;
				results = "SW";
			}
			catch (Exception e)
			{
       			NorrozaApplication.log_i("Exception: ", e.toString());
       			status_code = 0;
				results = "SW";
			}

			return results;
		}

		
		@Override
		protected void onPostExecute(String results)
		{
			NorrozaApplication.log_i(TAG, "notificationGet::onPostExecute");
			
			try
			{
				// doInBackground assigns results on every path, so the loading view is hidden
				// whatever the outcome.
				if(results != null)
				{
					loadingDataLinearLayout.setVisibility(View.GONE);
					
					switch(status_code)
					{
						case 200:
							parseNotificationsData(results, false);						
							break;
						default:
							break;
					}
					
					if(isPullToRefresh)
					{
						isPullToRefresh = false;	        			
	        		}
				}
				// The pull-to-refresh indicator is stopped after every network result, success or
				// not.
				notificationsSwipeRefreshLayout.setRefreshing(false);
			}
			catch(Exception e)
			{
				NorrozaApplication.log_i("Notification Get", e.toString());
				cancel(true);
			}
			
		}
    	
    }
    
    
    /**
     * Only message 6 gets an action on its OK button, which opens Menu_Store. Every other dialog
     * just closes. Unknown messages pass null.
     */
    private void createNotificationDialog(String title, String message, String sys_message_id)
    {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(getActivity());
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.title(title);
		materialDialog.content(message);
		materialDialog.positiveText(getActivity().getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		// The null check lets unknown messages pass null without a separate branch.
		if(sys_message_id != null && sys_message_id.equals("6"))
		{
			materialDialog.callback(new MaterialDialog.ButtonCallback()
	        {
				@Override
				public void onPositive(MaterialDialog dialog)
				{
					Intent intent = new Intent(getActivity(), Menu_Store.class);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		}
		
		materialDialog.show();   	
    }
    
    
    /**
     * Messages sent to getNotificationsHandler: 0 reloads unless skipped; 1 clears everything and
     * asks the server to delete; 2 loads from cache and then from the network; 3 refreshes and
     * scrolls to the top; 4 shows the refresh indicator. Other values do nothing.
     */
    private void handleNotificationMessage(int msgWhat, SharedPreferences userData)
	{
	switch (msgWhat)
        {
	        case 0:
	            {
	    	    	// One-shot skip after a change made from the long-click dialog. The else-ifs
	    	    	// below are not checked on that pass.
	    	    	if(isUpdateNotificationsByLongClick)
	    	    	{
	    	    		isUpdateNotificationsByLongClick = false;
	    	    	}
	    	    	else if(adapter == null)
	    	    	{
	    	    		notificationsFromCache = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE).getString("CACHE_DATA_NOTIFICATIONS", "");
	    	 			if(!notificationsFromCache.equals(""))
	    	 			{
	    	 		    	new notificationGetFromCache().execute();
	    	 			}
	    	 			else
	    	 			{
	    		    		if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
	    		    		{
	    		    			/**
	    		    			 * Get all notifications list
	    		    			 */
	    		    	    	new notificationGet().execute();
	    		    		}
	    	 			}
	    	    	}
					else if(adapter != null && ((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate)
					{
			    		if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
			    		{
			    			/**
			    			 * Get all notifications list
			    			 */
			    	    	new notificationGet().execute();
			    		}
					}
	    	    	
	    	    	NorrozaApplication.log_i("MainPage_Notifications", "HANDLER");
		    	}
	            break;
	        case 1:
	            {
	    	    	NorrozaApplication.log_i(TAG, "Delete notification - notificationsList: " + notificationsList);
	    	    	/**
	    	    	 * Display empty view
	    	    	 */
			        if(adapter != null && notificationsList != null)
			        {
	    	    		NorrozaApplication.log_i(TAG, "notificationsList.clear()");
				    	notificationsList.clear();
				        adapter.notifyDataSetChanged();
				        notificationsListView.setVisibility(View.INVISIBLE);
				        
				        /**
						 * Update notification counter
						 */
				        userData.edit().putInt("NOTIFICATIONS_UNREAD_COUNT", 0).commit();
				        
				        /**
				         * Flag the notifications for an update
				         */
						((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate = true;
				        
				        MainPage.mainPageHandler.sendEmptyMessage(5);
			        }
			        // The empty view is shown and the delete request is sent even when no adapter
			        // exists yet.
			        emptyViewLinearLayout.setVisibility(View.VISIBLE);
			        new notificationDelete().execute();
		    	}
	            break;
	        case 2:
	        	/**
	        	 * Load notifications from cache, else from the network
	        	 */
	        	notificationsFromCache = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE).getString("CACHE_DATA_NOTIFICATIONS", "");
	 			if(!notificationsFromCache.equals(""))
	 			{
	 		    	new notificationGetFromCache().execute();
	 			}
	 			else
	 			{
		    		if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
		    		{
		    			/**
		    			 * Get all notifications list
		    			 */
		    	    	new notificationGet().execute();
		    		}
	 			}
	            break;
	        case 3:
        		// Skipped while a refresh is running, so no second fetch starts alongside it.
        		if(!notificationsSwipeRefreshLayout.isRefreshing())
        		{
        			if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
		    		{
		    			/**
		    			 * Get all notifications list
		    			 */
		    	    	new notificationGet().execute();
			            // Posted rather than run inline, so the scroll happens after this message
			            // is handled. The new Handler uses the current thread's looper, which is
			            // the main one because getNotificationsHandler is created in onCreateView.
			            new Handler().post(new Runnable()
			            {
							@Override
							public void run() {
								if(adapter != null)
								{
							        // When the list is far down, it jumps to row 5 first so the
							        // smooth scroll covers at most five rows. From row 120 it
							        // jumps to 5 and then animates to 0.
							        if(notificationsList.size() > 5 && notificationsListView.getFirstVisiblePosition() > 5)
							        {
							        	notificationsListView.setSelection(5);
							        }
							        notificationsListView.smoothScrollToPositionFromTop(0, 0);
								}
							}
						});
		    		}
        		}
	        	break;
	        case 4:
	        	// Sent by pull-to-refresh before the fetch starts. onPostExecute of
	        	// notificationGet turns it off again.
	        	notificationsSwipeRefreshLayout.setRefreshing(true);
	            break;
        }
	}
    
    
    private class notificationGetFromCache extends AsyncTask<Void, Void, String>
    {
		
		protected void onPreExecute() 
		{
			NorrozaApplication.log_i(TAG, "notificationGetFromCache::onPreExecute");
			
			/**
			 * Hide empty view
			 */
    	    emptyViewLinearLayout.setVisibility(View.GONE);
	    	
	    	// On the first load, or when an update is flagged, old rows are dropped before the
	    	// cached text is parsed.
	    	if(isInit || ((NorrozaApplication) getActivity().getApplication()).isNotificationNeedUpdate)
	    	{
	    		if(notificationsList != null)
				{
		    		notificationsList.clear();
				}
	    	}
	    	
	    	if(isInit)
	    	{
	    		loadingDataLinearLayout.setVisibility(View.VISIBLE);
	    	}
	    	
	    	if(notificationsList == null)
	    	{
	    		notificationsList = new ArrayList<HashMap<String, String>>();
	    	}
		}

	
		@Override
		protected String doInBackground(Void... params) {
			try
			{
		   	 	// getActivity() is null once the fragment is detached. The catch then returns the
		   	 	// value already read into notificationsFromCache before execute().
		   	 	SharedPreferences cacheData = getActivity().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
		   	 	notificationsFromCache = cacheData.getString("CACHE_DATA_NOTIFICATIONS", "");
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}

			return notificationsFromCache;
		}

		
		@Override
		protected void onPostExecute(String results)
		{
			NorrozaApplication.log_i(TAG, "notificationGetFromCache::onPostExecute");
			
			if(results != null)
			{
				try
				{
					parseNotificationsData(results, true);					
					if(isPullToRefresh)
					{
						// A refresh answered from the cache also stops the indicator.
						notificationsSwipeRefreshLayout.setRefreshing(false);
						isPullToRefresh = false;
					}
				}
				catch(Exception e)
				{
					NorrozaApplication.log_i("Notification Get", e.toString());
					cancel(true);
				}
			}
			
			// A network fetch always follows a cache load when connected, whether or not the
			// cached text parsed. The cache only fills the screen until fresh data arrives.
			if(utilities.isConnectedToNetwork(getActivity(), mainPageNotificationsRelativeLayout, true))
			{
				/**
				 * Get all notifications list
				 */
		    	new notificationGet().execute();
			}
		}
    	
    }
    
    
    private class notificationDelete extends AsyncTask<Void, Void, String>
    {

		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these two steps in
		 * that order.
		 */
		int status_code;
		String api = "NOTIFICATION_DELETE";
		
		protected void onPreExecute() 
		{

		}
	
	
		@Override
		protected String doInBackground(Void... params) {

			String results;
			
			try
			{
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				final String credential = Credentials.basic(MainPage.userId, MainPage.password);
				URL url = new URL("https://api.service.example/api/notification/");
				Request request = new Request.Builder()
	                .url(url)
	                .addHeader("Authorization", credential)
	                .build();

				Response response = client.newCall(request).execute();
				status_code = response.code();  
				
				switch (status_code) 
				{
					case 200:	/** Request successful. **/
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_NOTIFICATION_PUT" + String.valueOf(status_code), "Request successful.");
						break;
					case 401:	/** HTTP Basic Authentication failed. *
								 * accessing to a page or a file without being logged (or having incorrect authentication) **/
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					case 500:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error");
						break;
					default:
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
				
        	}
        	catch (SocketTimeoutException e)
        	{
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";
        	}
			catch(IOException e)
			{
	    		NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			catch (Exception e)
			{
   			NorrozaApplication.log_i("Exception: ", e.toString());
   			status_code = 0;
				results = "SW";
			}		
					
			return results;
		}

		
		@Override
		protected void onPostExecute(String results)
		{

			if(results != null)
			{
				switch(status_code)
				{
					case 0:
						utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
						break;
					case 200:
						// Only a 200 answer removes the app's status-bar notifications, through
						// NotificationManager.cancelAll(). Codes 0, 401 and 500 show a response
						// dialog instead.
						NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				        manager.cancelAll();
				        break;
					case 401: 
						utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
						break;
					case 500:
						utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
						break;
				}
				// Emptying the raw cache text means onSaveInstanceState and onDestroyView store an
				// empty cache, not the deleted list.
				notificationsToCache = "";
			}
		}
    	
    }
    

	/**
	 * Writes the same 29 keys into every map, next to the four NOTIFICATION_* keys from the parse
	 * loop. Callers must pass the values in parameter order.
	 */
	private void putItemInHashMap
	(
			HashMap<String, String> map,
			String user_id,
			String user_name,
			String user_fb_id,
			String user_profilepic,
			
			String question_id,
			String question_text,
			String question_status,
			
			String answer_id,
			String answer_text,
			String answer_status,
			
			String xp_amount,
			String user_xp,
			String user_level,
			String points_to_go,
			String credits,
			
			String user_credits,
			String question_credits,
			String system_message_id,
			
			String amount,
			String xp_reward,
			String comment_id,
			
			String comment_text,
			String rep_amount,
			String upvote_rep_quota,
			String email,
			String target_language,
			
			String credits_spent,
			String credits_earned,
			String call_duration_minutes
	)
	{
		map.put("USER_ID", user_id);
		map.put("USER_NAME", user_name);
		map.put("USER_FB_ID", user_fb_id);
		map.put("USER_PROFILE_PIC", user_profilepic);
		
		map.put("QUESTION_ID", question_id);
		map.put("QUESTION_TEXT", question_text);
		map.put("QUESTION_STATUS", question_status);
		
		map.put("ANSWER_ID", answer_id);
		map.put("ANSWER_TEXT", answer_text);
		map.put("ANSWER_STATUS", answer_status);
		
		map.put("XP_AMOUNT", xp_amount);
		map.put("USER_XP", user_xp);
		map.put("USER_LEVEL", user_level);
		map.put("POINTS_TO_GO", points_to_go);
		map.put("CREDITS", credits);
		
		map.put("USER_CREDITS", user_credits);
		map.put("QUESTION_CREDITS", question_credits);
		map.put("SYSTEM_MESSAGE_ID", system_message_id);
		
		map.put("AMOUNT", amount);
		map.put("XP_REWARD", xp_reward);
		map.put("COMMENT_ID", comment_id);
		
		map.put("COMMENT_TEXT", comment_text);
		map.put("REP_AMOUNT", rep_amount);
		map.put("UPVOTE_REP_QUOTA", upvote_rep_quota);
		map.put("EMAIL", email);
		map.put("CALL_TARGET_LANGUAGE", target_language);
		
		map.put("CREDITS_SPENT", credits_spent);
		map.put("CREDITS_EARNED", credits_earned);
		map.put("CALL_DURATION_MINUTES", call_duration_minutes);
	}

}
