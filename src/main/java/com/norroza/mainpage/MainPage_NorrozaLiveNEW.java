/*
 * Drives the live-help tab. It reads the lobby of open requests into a list, takes a request by
 * starting an outgoing audio call, and follows that call by polling its request. Every server call
 * is a LiveHelpCall with this fragment as listener, and onLiveHelpCallResult branches on the api
 * name: a successful LIVEHELPCALL_POST leads to startCall, LIVEHELPREQUEST_GET poll results move
 * the call to connected or end it, and a "finished" LIVEHELPCALL_PUT reply removes the call screen
 * and shows the credits card. quickbloxCurrentSession is non-null exactly while a call from this
 * tab exists, and it blocks a second call. The static handler and flag are reachable from outside
 * the fragment.
 */
package com.norroza.mainpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.custom.adapter.NorrozaLiveInviteFacebookFriendsListViewAdapter;
import com.norroza.custom.adapter.NorrozaLiveRecyclerViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.fragments.MainPage_NorrozaLive_ConversationFragment;
import com.norroza.gson.data.LiveHelpData;
import com.norroza.utilities.LiveHelpCall;
import com.norroza.utilities.SettingPut;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCSessionDescription;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.squareup.okhttp.MultipartBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Norroza Live tab of MainPage: asking for live help, the lobby of open live-help requests in
 * the languages the user speaks, giving live help by calling one of them, and inviting Facebook
 * friends. The call given from here owns its session; MainPage's live-help members hand over to
 * this tab. The asker taking the call shows as the call turning "in_call", the asker refusing it
 * as the request leaving the call, the asker hanging up as the call turning "finished" (the
 * request is looked at every few seconds during the call).
 */
public class MainPage_NorrozaLiveNEW extends NorrozaBaseFragment implements LiveHelpCall.Listener {

	/**
	 * Log tag for callLiveHelpCallPost.
	 */
	private final String TAG = "MainPage_NorrozaLiveNEW";
	/**
	 * The tag under which startCall adds the call screen; getConversationFragment finds it by this
	 * same tag.
	 */
	private final String CONVERSATION_FRAGMENT = "norroza_live_conversation_fragment";
	/**
	 * Milliseconds between two polls of the called request, and the delay before the first poll.
	 */
	private final int CALL_CHECK_INTERVAL = 3000;

	/**
	 * 1 and 7 (FloatingDialog's help was taken): the lobby is read again; 2: the lobby is empty,
	 * the presentation shows; 6: live help is offered again after it was set offline.
	 */
	public static Handler getNorrozaLiveHandler;

	/** True while the call given from this tab has reached the asker. */
	public static boolean isConnectedToUser;

	/**
	 * Kept because handler case 6 and SettingPut write to it, and startCall reads the user's own
	 * profile fields from it.
	 */
	private SharedPreferences userData;
	private String userId;
	private String password;

	/**
	 * Shown with mode 0 before user-started requests and hidden with mode 1 in
	 * onLiveHelpCallResult.
	 */
	private LoadingProgressDialog loadingProgressDialog;
	private View presentationCardView;
	private View creditsCardView;
	private TextView creditsTextView;
	private RecyclerView lobbyRecyclerView;
	private View conversationFragmentContainer;
	private NorrozaLiveReceiver norrozaLiveReceiver;

	/**
	 * Parallel arrays: the same index pairs a language code with its name for getLanguageName.
	 */
	private String[] languagesCode;
	private String[] languagesName;

	/**
	 * Set in startCall and cleared in hideConversationFragmentContainer. While it is set, new
	 * calls and request checks are refused, and poll results are acted on only then.
	 */
	private QBRTCSession quickbloxCurrentSession;
	/**
	 * Set before the POST so the poll knows which request to read. It is cleared on a failed POST
	 * and on tear-down, which makes later poll runs skip the request.
	 */
	private String callRequestId;
	/**
	 * Taken from the POST reply. It names the session, is compared against the request's call_id
	 * in every poll, and addresses the PUT.
	 */
	private String callId;
	/**
	 * Kept from the POST reply so the credits card can name the language after the call has ended.
	 */
	private String callTargetLanguage;
	/**
	 * Carries the caller's flag from checkQuickbloxSessionAndCallLiveHelpRequestGetId to the
	 * handling of the LIVEHELPREQUEST_GET_ID result.
	 */
	private boolean isNotificationRead;
	/**
	 * Runs callCheckRunnable on the main thread; it is emptied both on tear-down and in
	 * onDestroyView.
	 */
	private Handler callCheckHandler = new Handler();

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_page_norroza_live, container, false);

		userData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_name);

		loadingProgressDialog = new LoadingProgressDialog(getActivity());

		presentationCardView = view.findViewById(R.id.norroza_live_presentation_cardview);
		creditsCardView = view.findViewById(R.id.norroza_live_credits_cardview);
		creditsTextView = (TextView) view.findViewById(R.id.norroza_live_credits_textview);
		conversationFragmentContainer = view.findViewById(R.id.norroza_live_conversation_fragment_container);
		lobbyRecyclerView = (RecyclerView) view.findViewById(R.id.norroza_live_lobby_recyclerview);
		lobbyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		view.findViewById(R.id.norroza_live_ask_live_help_textview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AskNorrozaLive.class));
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		view.findViewById(R.id.norroza_live_invite_facebook_friends_textview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFacebookFriends();
			}
		});

		view.findViewById(R.id.norroza_live_credits_close_textview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				creditsCardView.setVisibility(View.GONE);
			}
		});

		// A new handler replaces the static one each time the view is created, so messages always
		// reach the current views. In case 6, the local flag is committed first and then sent to
		// the server.
		getNorrozaLiveHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1:
					case 7:
						callLiveHelpLobbyGet();
						break;
					case 2:
						presentationCardView.setVisibility(View.VISIBLE);
						break;
					case 6:
						userData.edit().putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", true).commit();
						new SettingPut(userData, userId, password, "livehelp_available", true).execute();
						break;
				}
			}
		};

		// New and cancelled requests (from GCMIntentService, and the lobby rows running out).
		norrozaLiveReceiver = new NorrozaLiveReceiver();
		// Registered per view and unregistered in onDestroyView; the two calls must stay paired.
		getActivity().registerReceiver(norrozaLiveReceiver, new IntentFilter("GET_LIVEHELP_GCM_UPDATE_ACTION"));

		callLiveHelpLobbyGet();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops polling when the view goes, since callCheckRunnable would otherwise repost itself
		// forever.
		callCheckHandler.removeCallbacks(callCheckRunnable);
		getActivity().unregisterReceiver(norrozaLiveReceiver);
	}

	class NorrozaLiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("TYPE");
			// Only new and cancelled requests trigger a reread. Other TYPE values, or none at all,
			// are ignored; the constant-first comparisons also handle a null type.
			if ("LIVEHELP_NEW_LIVEHELP_TYPE".equals(type) || "LIVEHELP_LIVEHELP_CANCELLED_TYPE".equals(type)) {
				callLiveHelpLobbyGet();
			}
		}
	}

	public QBRTCSession getQuickbloxCurrentSession() {
		return quickbloxCurrentSession;
	}

	// ---------------------------------------------------------------- the lobby

	private void callLiveHelpLobbyGet() {
		// Offline, no request is sent and the lobby keeps its current rows.
		if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.main_drawerlayout), false)) {
			new LiveHelpCall("LIVEHELPREQUEST_LOBBY_GET", "livehelprequest/", null, null, userId, password, this).execute();
		}
	}

	private void setLobby(String results) {
		// Each LiveHelpData becomes one map of LIVEHELP_LOBBY_* keys, and a new adapter replaces
		// the whole list on every read.
		ArrayList<HashMap<String, Object>> lobby = new ArrayList<>();
		for (LiveHelpData liveHelpData : gson.fromJson(results, LiveHelpData[].class)) {
			HashMap<String, Object> item = new HashMap<>();
			item.put("LIVEHELP_LOBBY_REQUEST_ID", liveHelpData.getRequest_id());
			item.put("LIVEHELP_LOBBY_USER_ID", liveHelpData.getUser_id());
			item.put("LIVEHELP_LOBBY_TARGET_LANGUAGE", liveHelpData.getTarget_language());
			item.put("LIVEHELP_LOBBY_TMEDIUM_LANGUAGE", liveHelpData.getMedium_language());
			item.put("LIVEHELP_LOBBY_TYPE", liveHelpData.getType());
			item.put("LIVEHELP_LOBBY_TIMESTAMP_DELIVERED", liveHelpData.getTimestamp_delivered());
			item.put("LIVEHELP_LOBBY_TIMESTAMP_SERVER", liveHelpData.getTimestamp_server());
			item.put("LIVEHELP_LOBBY_ALLOWED_TO_ASSIST", liveHelpData.getAllowed_to_assist());
			item.put("LIVEHELP_LOBBY_USER_NAME", liveHelpData.getUser_name());
			item.put("LIVEHELP_LOBBY_USER_FB_ID", liveHelpData.getUser_fb_id());
			item.put("LIVEHELP_LOBBY_USER_COUNTRY", liveHelpData.getUser_country());
			item.put("LIVEHELP_LOBBY_USER_PROFILE_PIC", liveHelpData.getProfile_pic());
			lobby.add(item);
		}
		lobbyRecyclerView.setAdapter(new NorrozaLiveRecyclerViewAdapter(getActivity(), lobby, utilities, this));
		// Shown exactly when the server returned an empty array.
		presentationCardView.setVisibility(lobby.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The request of a notification or of FloatingDialog: called at once when it is still open
	 * and an auto-call was asked for, shown in the lobby when open, else the user is told it is
	 * gone (unless the notification was read before).
	 */
	public void checkQuickbloxSessionAndCallLiveHelpRequestGetId(String request_id, boolean isNotificationRead) {
		// While a call is in progress, only a toast is shown; no request is sent and no state
		// changes.
		if (quickbloxCurrentSession != null) {
			utilities.createToastMessage(getActivity().getApplicationContext(), getActivity().getApplicationContext().getResources().getString(R.string.norroza_live_already_in_call_string), Toast.LENGTH_LONG);
			return;
		}
		// Remembered here because the decision it controls is made later, when the asynchronous
		// result arrives.
		this.isNotificationRead = isNotificationRead;
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		new LiveHelpCall("LIVEHELPREQUEST_GET_ID", "livehelprequest/" + request_id, null, null, userId, password, this).execute();
	}

	// ---------------------------------------------------------------- giving live help

	/**
	 * POST /api/livehelpcall/: takes the request, then calls the asker.
	 */
	public void callLiveHelpCallPost(String request_id, String request_type, String user_id, String user_country, String user_profile_pic) {
		// A second take during a call is dropped silently.
		if (quickbloxCurrentSession != null) {
			return;
		}
		NorrozaApplication.log_i(TAG, "callLiveHelpCallPost - request " + request_id + " (" + request_type + ") of user " + user_id + ", " + user_country + ", " + user_profile_pic);
		// Stored before the POST so the poll started in startCall can read this request.
		callRequestId = request_id;
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		new LiveHelpCall("LIVEHELPCALL_POST", "livehelpcall/", null, new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("request_id", request_id).build(), userId, password, this).execute();
	}

	/**
	 * The outgoing call to the asker, on the call screen over the tab.
	 */
	private void startCall(String call) {
		// The POST reply supplies the call id, the language and the asker's id and profile fields.
		callId = jsonParser.getJSONObjectResults(call, "call_id");
		callTargetLanguage = jsonParser.getJSONObjectResults(call, "target_language");
		String partnerId = jsonParser.getJSONObjectResults(call, "user_id");
		// Both ids go through Integer.valueOf, so they must be numeric. The same values also serve
		// as the session's user ids, as the user_qb_id arguments below show.
		quickbloxCurrentSession = new QBRTCSession(new QBRTCSessionDescription(callId, Integer.valueOf(userId),
				Arrays.asList(Integer.valueOf(partnerId)), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, null));
		// Stays false until a poll sees "in_call".
		isConnectedToUser = false;

		Bundle arguments = new Bundle();
		arguments.putIntegerArrayList("opponents", new ArrayList<>(quickbloxCurrentSession.getSessionDescription().getOpponents()));
		arguments.putInt("conference_type", QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO.getValue());
		arguments.putInt("start_conversation_reason", MainPage_NorrozaLive_ConversationFragment.StartConversationReason.OUTCOME_CALL_MADE.ordinal());
		arguments.putString("sessionID", callId);
		arguments.putString("user_id", userId);
		arguments.putString("user_qb_id", userId);
		arguments.putString("user_fb_id", userData.getString("USER_FB_ID", ""));
		arguments.putString("user_name", userData.getString("USER_NAME", ""));
		arguments.putString("user_country", userData.getString("USER_ASSOC_COUNTRY", ""));
		arguments.putString("user_profile_pic", userData.getString("USER_DATA_USER_PROFILE_PIC", ""));
		arguments.putString("partner_user_id", partnerId);
		arguments.putString("partner_user_qb_id", partnerId);
		arguments.putString("partner_user_fb_id", jsonParser.getJSONObjectResults(call, "user_fb_id"));
		arguments.putString("partner_user_name", jsonParser.getJSONObjectResults(call, "user_name"));
		arguments.putString("partner_user_country", jsonParser.getJSONObjectResults(call, "user_country"));
		arguments.putString("partner_user_profile_pic", jsonParser.getJSONObjectResults(call, "profile_pic"));
		arguments.putString("live_help_call_id", callId);

		MainPage_NorrozaLive_ConversationFragment conversationFragment = new MainPage_NorrozaLive_ConversationFragment();
		conversationFragment.setArguments(arguments);
		conversationFragmentContainer.setVisibility(View.VISIBLE);
		// commitAllowingStateLoss avoids an exception when the state is already saved.
		// executePendingTransactions adds the fragment at once, so displayConnectingLayout acts on
		// an attached fragment.
		getChildFragmentManager().beginTransaction().replace(R.id.norroza_live_conversation_fragment_container, conversationFragment, CONVERSATION_FRAGMENT).commitAllowingStateLoss();
		getChildFragmentManager().executePendingTransactions();
		conversationFragment.displayConnectingLayout();

		// The first look at the request comes one interval after the call screen appears.
		callCheckHandler.postDelayed(callCheckRunnable, CALL_CHECK_INTERVAL);
	}

	private Runnable callCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipped while there is no request id or no network, but it always reposts. The loop
			// ends only through removeCallbacks, in hideConversationFragmentContainer or
			// onDestroyView.
			if (callRequestId != null && utilities.isConnectedToNetwork(getActivity(), null, false)) {
				new LiveHelpCall("LIVEHELPREQUEST_GET", "livehelprequest/" + callRequestId, null, null, userId, password, MainPage_NorrozaLiveNEW.this).execute();
			}
			callCheckHandler.postDelayed(this, CALL_CHECK_INTERVAL);
		}
	};

	/**
	 * Returns null when no call screen has been added or it has been removed.
	 */
	private MainPage_NorrozaLive_ConversationFragment getConversationFragment() {
		return (MainPage_NorrozaLive_ConversationFragment) getChildFragmentManager().findFragmentByTag(CONVERSATION_FRAGMENT);
	}

	/**
	 * The asker took the call: the free time runs.
	 */
	private void onConnectedToUser() {
		// Set first, so the next poll no longer matches the "not connected and in_call" branch.
		isConnectedToUser = true;
		MainPage_NorrozaLive_ConversationFragment conversationFragment = getConversationFragment();
		conversationFragment.stopOutBeep();
		conversationFragment.hideConnectingLayout();
		conversationFragment.actionButtonsEnabled(true);
		conversationFragment.startFreeTimer();
	}

	/**
	 * The call screen goes and the lobby is read again.
	 */
	public void hideConversationFragmentContainer() {
		// Polling stops before the state is cleared, so no later run queries a request that is
		// already torn down.
		callCheckHandler.removeCallbacks(callCheckRunnable);
		MainPage_NorrozaLive_ConversationFragment conversationFragment = getConversationFragment();
		if (conversationFragment != null) {
			conversationFragment.stopFreeTimer();
			conversationFragment.stopTimer();
			getChildFragmentManager().beginTransaction().remove(conversationFragment).commitAllowingStateLoss();
		}
		conversationFragmentContainer.setVisibility(View.GONE);
		// Clearing the session lets new calls be taken again and makes stray poll results fall out
		// at the null check.
		quickbloxCurrentSession = null;
		callRequestId = null;
		isConnectedToUser = false;
		callLiveHelpLobbyGet();
	}

	/**
	 * PUT /api/livehelpcall/{id}; "finished" answers with the credits earned.
	 */
	public void callLiveHelpCallPut(String status) {
		// The JSONException can come only from put; the PUT goes to the current callId.
		try {
			new LiveHelpCall("LIVEHELPCALL_PUT", "livehelpcall/" + callId, new JSONObject().put("status", status), null, userId, password, this).execute();
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
	}

	public void displayCreditsEarnedOrSpentCardView(String credits, String target_language, String call_duration_minutes, String type) {
		// "earned" picks the earned text, and any other type picks the spent text. For example,
		// credits "5", minutes "3" and language "zh" fill the earned string with the Chinese
		// exception name.
		creditsTextView.setText(getActivity().getApplicationContext().getResources().getString(
				type.equals("earned") ? R.string.norroza_live_credits_earned_string : R.string.norroza_live_credits_spent_string,
				credits, call_duration_minutes, getLanguageName(target_language)));
		creditsCardView.setVisibility(View.VISIBLE);
	}

	/**
	 * GET /api/livehelprating/{id}: the rating the asker gave.
	 */
	public void callLiveHelpRatingGetId(String r_id) {
		// The loading dialog stays up until the LIVEHELPRATING_GET result hides it.
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		new LiveHelpCall("LIVEHELPRATING_GET", "livehelprating/" + r_id, null, null, userId, password, this).execute();
	}

	@Override
	public void onLiveHelpCallResult(String api, int status_code, String results) {
		// Results that arrive after the fragment is detached are dropped, since every branch needs
		// the activity.
		if (getActivity() == null) {
			return;
		}
		// The lobby read, the poll and the PUT never show the loading dialog, so they must not
		// hide it.
		if (!api.equals("LIVEHELPREQUEST_GET") && !api.equals("LIVEHELPREQUEST_LOBBY_GET") && !api.equals("LIVEHELPCALL_PUT")) {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
		}
		switch (api) {
			case "LIVEHELPREQUEST_LOBBY_GET":
				if (status_code == 200) {
					setLobby(results);
				} else {
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
				}
				break;
			case "LIVEHELPREQUEST_GET_ID":
				if (status_code != 200) {
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
				} else if (jsonParser.getJSONObjectResults(results, "status").equals("request_open")) {
					// The auto-call flag is consumed only when the server allows this user to
					// assist. Otherwise the lobby is reread so the request appears there.
					if (MainPage.isNorrozaLiveAutoCall && jsonParser.getJSONObjectResults(results, "allowed_to_assist").equals("true")) {
						MainPage.isNorrozaLiveAutoCall = false;
						callLiveHelpCallPost(jsonParser.getJSONObjectResults(results, "id"), jsonParser.getJSONObjectResults(results, "type"),
								jsonParser.getJSONObjectResults(results, "user_id"), jsonParser.getJSONObjectResults(results, "user_country"),
								jsonParser.getJSONObjectResults(results, "profile_pic"));
					} else {
						callLiveHelpLobbyGet();
					}
				} else if (!isNotificationRead) {
					createResultAlertDialog(R.string.norroza_live_request_no_longer_open_string);
				}
				break;
			case "LIVEHELPCALL_POST":
				if (status_code == 200) {
					startCall(results);
					break;
				}
				// A failed take clears the request id. A 403 means the user is not allowed to
				// assist; a 409 means the request closed, and the lobby is refreshed as well.
				callRequestId = null;
				if (status_code == 403) {
					createResultAlertDialog(R.string.norroza_live_lobby_not_allowed_to_assist_string);
				} else if (status_code == 409) {
					createResultAlertDialog(R.string.norroza_live_request_no_longer_open_string);
					callLiveHelpLobbyGet();
				} else {
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
				}
				break;
			case "LIVEHELPREQUEST_GET":
				// Looked at in the background: a failed look is tried again at the next one.
				if (status_code != 200 || quickbloxCurrentSession == null) {
					break;
				}
				String call_status = jsonParser.getJSONObjectResults(results, "call_status");
				// A different call_id means the request no longer carries this call.
				if (!jsonParser.getJSONObjectResults(results, "call_id").equals(callId)) {
					// The asker refused the call.
					quickbloxCurrentSession.hangUp(new HashMap<String, String>());
					hideConversationFragmentContainer();
				} else if (!isConnectedToUser && call_status.equals("in_call")) {
					onConnectedToUser();
				} else if (isConnectedToUser && call_status.equals("finished")) {
					// The asker hung up.
					quickbloxCurrentSession.hangUp(new HashMap<String, String>());
					callLiveHelpCallPut("finished");
				}
				break;
			case "LIVEHELPCALL_PUT":
				if (status_code != 200) {
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
				} else if (jsonParser.getJSONObjectResults(results, "status").equals("finished")) {
					hideConversationFragmentContainer();
					displayCreditsEarnedOrSpentCardView(jsonParser.getJSONObjectResults(results, "credits_earned"), callTargetLanguage,
							jsonParser.getJSONObjectResults(results, "call_duration_minutes"), "earned");
				}
				break;
			case "LIVEHELPRATING_GET":
				if (status_code == 200) {
					utilities.createResultAlertDialog(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.norroza_live_rating_title_string),
							getActivity().getApplicationContext().getResources().getString(R.string.norroza_live_rating_message_string,
									jsonParser.getJSONObjectResults(results, "user_name"), jsonParser.getJSONObjectResults(results, "stars"),
									jsonParser.getJSONObjectResults(results, "comment")));
				} else {
					utilities.createHttpResponseDialog(status_code, results, getActivity(), 0, getActivity());
				}
				break;
		}
	}

	private void createResultAlertDialog(int message) {
		utilities.createResultAlertDialog(getActivity(), getActivity().getApplicationContext().getResources().getString(R.string.title_activity_ask_live_help),
				getActivity().getApplicationContext().getResources().getString(message));
	}

	private String getLanguageName(String languageCode) {
		// Both "zh" and "zs" map to the single Chinese exception string; every other code is
		// looked up in the parallel arrays.
		if (languageCode.equals("zh") || languageCode.equals("zs")) {
			return getActivity().getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
		}
		return utilities.getLanguageNameFromLanguageCode(languageCode, languagesCode, languagesName);
	}

	// ---------------------------------------------------------------- Facebook friends

	/**
	 * Lets the user's Facebook friends know of Norroza Live: the friends who can be invited, all
	 * picked at first, and a Facebook request to those picked. Needs an open Facebook session.
	 */
	private void inviteFacebookFriends() {
		final Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			createResultAlertDialog(R.string.norroza_live_invite_facebook_friends_no_session_string);
			return;
		}
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,picture");
		// A Graph API GET for the caller's invitable friends, limited to id, name and picture.
		new Request(session, "me/invitable_friends", parameters, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				// Any error or missing body ends with the load-failed dialog, after the loading
				// dialog is hidden.
				if (response.getError() != null || response.getGraphObject() == null) {
					createResultAlertDialog(R.string.norroza_live_invite_facebook_friends_load_failed_string);
					return;
				}
				List<GraphUser> friends = new ArrayList<>();
				JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
				// A missing data array produces an empty list, and the dialog still opens.
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject friend = data.optJSONObject(i);
					GraphUser graphUser = GraphObject.Factory.create(friend, GraphUser.class);
					JSONObject picture = friend.optJSONObject("picture");
					// The picture address is read from picture.data.url; an empty string is stored
					// when the friend has no picture object.
					graphUser.setProperty("picture_url", picture == null ? "" : picture.optJSONObject("data").optString("url"));
					friends.add(graphUser);
				}
				showInviteFacebookFriendsDialog(session, friends);
			}
		}).executeAsync();
	}

	private void showInviteFacebookFriendsDialog(final Session session, List<GraphUser> friends) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_norroza_live_invite_facebook_friends, null);
		TextView inviteTextView = (TextView) dialogView.findViewById(R.id.norroza_live_invite_facebook_friends_invite_textview);
		final NorrozaLiveInviteFacebookFriendsListViewAdapter adapter = new NorrozaLiveInviteFacebookFriendsListViewAdapter(getActivity(), utilities, friends, true, inviteTextView);
		((ListView) dialogView.findViewById(R.id.norroza_live_invite_facebook_friends_listview)).setAdapter(adapter);
		// With no friends, the button reads as a finish button.
		inviteTextView.setText(getActivity().getApplicationContext().getResources().getString(friends.isEmpty() ? R.string.finish_button_string : R.string.norroza_live_waiting_list_friends_let_them_know_text_string));

		final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
				.title(R.string.norroza_live_invite_facebook_friends_string)
				.customView(dialogView, false)
				.show();
		inviteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes first, so a press with nothing selected simply closes it.
				dialog.dismiss();
				if (adapter.countIsSelected() == 0) {
					return;
				}
				Bundle parameters = new Bundle();
				parameters.putString("message", getActivity().getApplicationContext().getResources().getString(R.string.norroza_live_invite_facebook_friends_request_message_string));
				// The selected ids are joined with commas into the single "to" parameter of the
				// request.
				parameters.putString("to", TextUtils.join(",", adapter.getSelectedFriendsId()));
				new WebDialog.RequestsDialogBuilder(getActivity(), session, parameters)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								// The setting is stored only when Facebook returns a request id; a
								// cancel or an error records nothing.
								if (error == null && values != null && values.getString("request") != null) {
									new SettingPut(userData, userId, password, "fb_invites_sent", true).execute();
								}
							}
						})
						.build().show();
			}
		});
	}
}
