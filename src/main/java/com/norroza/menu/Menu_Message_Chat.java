/*
 * Runs a one-to-one chat and, in the same screen, QuickBlox audio and video calls with that
 * partner. messageGet loads the partner and the conversation into messagesList, which is the one
 * list the adapter also holds, so later edits need only notifyDataSetChanged. The send and record
 * buttons append rows locally, and push broadcasts either reload the list or mark rows read.
 * currentSession holds at most one call: it is set by startCall or onReceiveNewSession and cleared
 * on hang-up. The call fragments share a container that stays hidden until the handler receives
 * what 4. onDestroy undoes the receiver, the listener, recording, playback, the call and the
 * partner id that onCreate set up.
 */
package com.norroza.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuMessageChatListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.fragments.Menu_MessageChat_ConversationFragment;
import com.norroza.fragments.Menu_MessageChat_IncomeCallFragment;
import com.norroza.gson.data.MenuMessageChatMessageData;
import com.norroza.gson.data.MenuMessageChatPartnerData;
import com.norroza.mainpage.MainPage;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCSessionDescription;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-to-one chat with the partner of the PARTNER_USER_ID extra: lists the conversation through
 * MenuMessageChatListViewAdapter, which also posts the text and voice messages added here. The
 * list reloads on a "GET_NEW_MESSAGE_ACTION" broadcast with TYPE "MESSAGE" and marks own messages
 * read on TYPE "MESSAGE_READ". It owns the QuickBlox call session and shows the incoming-call and
 * conversation fragments over the chat.
 */
public class Menu_Message_Chat extends NorrozaBaseActivity implements QBRTCClientSessionCallbacks
{
	private final String TAG = "Menu_Message_Chat";

	/**
	 * The call fragments send what 4 when their screen is built: the call container is shown over
	 * the chat.
	 */
	public static Handler getMessageChatHandler;

	/**
	 * Both are read from USER_DATA and default to an empty string. They serve as the Basic-auth
	 * pair for messageGet, and userId is also the QuickBlox id and the SENDER_ID of new rows.
	 */
	private String userId;
	private String password;
	/**
	 * PACKAGE_NAME extra; stays null when the screen starts without extras, and then back behaves
	 * normally.
	 */
	private String packageName;

	/**
	 * Only the id comes from the intent. Name, Facebook id and picture stay null until messageGet
	 * succeeds, which is why the call button starts disabled.
	 */
	private String partnerUserId;
	private String partnerName;
	private String partnerFbId;
	private String partnerProfilePic;

	/**
	 * The adapter is built with this same instance, and messageGet clears and refills it instead
	 * of replacing it, so the adapter's reference never goes stale.
	 */
	private ArrayList<HashMap<String, String>> messagesList = new ArrayList<HashMap<String, String>>();
	/**
	 * Null until the first messageGet with status 200 finishes, even if its JSON then fails to
	 * parse. The send, record and receiver paths check it first.
	 */
	private MenuMessageChatListViewAdapter adapter;

	private RelativeLayout mainRelativeLayout;
	private ListView messageChatListView;
	private EditText messageEditText;
	private ImageView sendImageView;
	private ImageView recordImageView;
	private FrameLayout callFragmentContainer;

	private MessageReceiver messageReceiver;

	private MediaRecorder mediaRecorder;
	private File recordFile;
	/**
	 * True only between a successful mediaRecorder.start() and stopRecording; a failed prepare or
	 * start leaves it false, so the next tap tries again.
	 */
	private boolean isRecording = false;

	/**
	 * At most one call at a time: startCall and onReceiveNewSession both refuse while this is set,
	 * and every hang-up path sets it back to null.
	 */
	private QBRTCSession currentSession;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		norrozaApplication.activities.add(this);

		setContentView(R.layout.activity_menu_message_chat);

		initTitleBar();

		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		// QuickBlox knows the user by the Norroza id; the partner's calls come in while the chat is open.
		QBChatService.getInstance().login(new QBUser(Integer.valueOf(userId), null));
		// Routes QuickBlox session callbacks such as onReceiveNewSession to this activity;
		// onDestroy removes the listener.
		QBRTCClient.getInstance(this).addSessionCallbacksListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			packageName = bundle.getString("PACKAGE_NAME");
			partnerUserId = bundle.getString("PARTNER_USER_ID");
			// Opened from the message notification: its cached message lines are dropped.
			if (bundle.getBoolean("CLEAR_NOTIFICATION", false))
				norrozaApplication.messagesJsonArray = null;
		}

		// GCMIntentService compares the sender of a pushed message with this id to refresh the
		// open chat instead of notifying.
		norrozaApplication.menu_message_chat_partner_user_id = partnerUserId;

		// Blank until messageGet puts the partner's name here.
		titleBarTextview.setText("");
		titleBarTextview.setEnabled(false);

		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The call button is usable once the partner is loaded.
		titleBarRightButton.setImageResource(R.drawable.ic_call_white_48dp);
		titleBarRightButton.setEnabled(false);
		titleBarRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				chooseCallType();
			}
		});

		loadingProgressDialog = new LoadingProgressDialog(this);

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_message_chat_main_relativelayout);
		messageChatListView = (ListView) findViewById(R.id.menu_message_chat_listview);
		messageEditText = (EditText) findViewById(R.id.menu_message_chat_message_edittext);
		callFragmentContainer = (FrameLayout) findViewById(R.id.menu_message_chat_call_fragment_container);
		// Hidden until a call fragment sends what 4 through getMessageChatHandler, and hidden
		// again by removeCallFragments.
		callFragmentContainer.setVisibility(View.GONE);

		sendImageView = (ImageView) findViewById(R.id.menu_message_chat_send_imageview);
		sendImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimmed, so text made only of spaces is never sent. Before the first load the
				// adapter is null and the tap is ignored, because addNewMessage needs the adapter.
				String text = messageEditText.getText().toString().trim();
				if (adapter != null && !text.equals(""))
				{
					addNewMessage(text, "null");
					messageEditText.setText("");
				}
			}
		});

		// The first tap starts recording a voice message, the second stops it and sends it.
		recordImageView = (ImageView) findViewById(R.id.menu_message_chat_record_imageview);
		recordImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isRecording)
				{
					stopRecording();
					// stopRecording sets recordFile to null when the recorder failed to stop, so a
					// broken recording is never sent.
					if (recordFile != null)
						addNewMessage("", recordFile.getAbsolutePath());
				}
				else if (adapter != null)
				{
					startRecording();
				}
			}
		});

		getMessageChatHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				// Before the call screen covers the chat, any voice message that is playing is
				// stopped and the keyboard is closed.
				if (msg.what == 4)
				{
					if (adapter != null)
						adapter.stopAndResetMediaPlayer();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
					callFragmentContainer.setVisibility(View.VISIBLE);
				}
			}
		};

		// Without a network the first load is skipped and the adapter stays null until a MESSAGE
		// broadcast triggers a load.
		if (utilities.isConnectedToNetwork(this, mainRelativeLayout, true))
			new messageGet().execute();

		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("GET_NEW_MESSAGE_ACTION");
		registerReceiver(messageReceiver, filter);

		utilities.deleteMessageNotificationFromStatusBar(this);
	}

	private void initTitleBar()
	{
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

		if (adapter != null)
			adapter.stopAndResetMediaPlayer();
	}

	@Override
	public void onDestroy()
	{
		// Teardown mirrors onCreate. Any call still running is hung up so it does not outlive the
		// screen. Clearing menu_message_chat_partner_user_id makes pushes from this partner notify
		// again instead of refreshing a closed chat.
		super.onDestroy();

		NorrozaApplication.log_i(TAG, "onDestroy");

		unregisterReceiver(messageReceiver);
		QBRTCClient.getInstance(this).removeSessionCallbacksListener(this);

		if (isRecording)
			stopRecording();

		if (adapter != null)
			adapter.destroyMediaPlayer();

		if (currentSession != null)
			currentSession.hangUp(new HashMap<String, String>());

		norrozaApplication.menu_message_chat_partner_user_id = null;
		norrozaApplication.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A call on screen is ended by its own buttons only.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (callFragmentContainer.getVisibility() == View.VISIBLE))
		{
			// Consuming back keeps a running call from being left by the back key.
			return true;
		}
		// Opened from a notification while another app was in front (PACKAGE_NAME "NOT_NORROZA"):
		// back leads into MainPage, as in Menu_Message.
		else if ((keyCode == KeyEvent.KEYCODE_BACK) && (packageName != null) && !packageName.equals(getPackageName()))
		{
			Intent intent = new Intent(this, MainPage.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			// CLEAR_TOP reuses a MainPage already on the stack and drops the activities above it.
			// This activity finishes before the start so it is not left behind.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds an own message row; the adapter posts rows whose MESSAGE_ID is NEW_MESSAGE when it binds
	 * them. audioUrl is the recorded file for a voice message, "null" for text.
	 */
	private void addNewMessage(String text, String audioUrl)
	{
		// The row waits for the adapter, which posts it on binding. Its "NEW_MESSAGE" id does not
		// match the digits-only test in MessageReceiver, so read receipts skip it until a reload
		// brings the server's id.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("MESSAGE_ID", "NEW_MESSAGE");
		map.put("SENDER_ID", userId);
		map.put("RECEIVER_ID", partnerUserId);
		map.put("MSG_TXT", text);
		map.put("MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
		map.put("MSG_STATUS", "unread");
		map.put("AUDIO_URL", audioUrl);
		messagesList.add(map);
		adapter.notifyDataSetChanged();
		// Scrolls to the new row; with 5 rows the selection is index 4.
		messageChatListView.setSelection(messagesList.size() - 1);
	}

	private void startRecording()
	{
		// The same file name is used every time, so each recording replaces the previous temp
		// file.
		recordFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPMCRecording.3gp");

		mediaRecorder = new MediaRecorder();
		// MediaRecorder needs this order: source, then output format, then output file and
		// encoder, and only then prepare and start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try
		{
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecording = true;
			recordImageView.setImageResource(R.drawable.custom_record_stop_button);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void stopRecording()
	{
		// The flag and the icon are reset first, so the button returns to the record state even if
		// stop fails.
		isRecording = false;
		recordImageView.setImageResource(R.drawable.custom_record_button);
		try
		{
			// stop() throws a RuntimeException when nothing valid was recorded, for example when
			// stopped right after starting. The file is then deleted and dropped so it is not
			// sent.
			mediaRecorder.stop();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			recordFile.delete();
			recordFile = null;
		}
		// The recorder is released on both paths and the field is cleared, so each recording
		// builds a new MediaRecorder.
		mediaRecorder.release();
		mediaRecorder = null;
	}

	// ---------------------------------------------------------------- calls (QuickBlox)

	public QBRTCSession getCurrentSession()
	{
		// Returns the running call, or null when there is none.
		return currentSession;
	}

	private void chooseCallType()
	{
		final String audioCall = getApplicationContext().getResources().getString(R.string.menu_message_chat_audio_call_string);
		final String videoCall = getApplicationContext().getResources().getString(R.string.menu_message_chat_video_call_string);
		final CharSequence[] items = {audioCall, videoCall};

		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.menu_message_chat_call_title_string, partnerName));
		materialDialog.items(items);
		materialDialog.itemsCallback(new MaterialDialog.ListCallback()
		{
			@Override
			public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence)
			{
				// Video is chosen only when the picked text equals the video label; every other
				// choice starts an audio call.
				startCall(items[which].equals(videoCall) ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
			}
		});
		materialDialog.show();
	}

	/**
	 * Calls the partner; the conversation fragment starts the session with the user info. Users
	 * are known to QuickBlox by their Norroza id.
	 */
	private void startCall(QBRTCTypes.QBConferenceType conferenceType)
	{
		// A tap while a call is running does nothing.
		if (currentSession != null)
			return;

		ArrayList<Integer> opponents = new ArrayList<Integer>();
		opponents.add(Integer.valueOf(partnerUserId));
		// The session gets a random UUID as its id, this user as caller and the partner as its
		// only opponent, both by their app ids parsed as integers.
		currentSession = new QBRTCSession(new QBRTCSessionDescription(UUID.randomUUID().toString(), Integer.valueOf(userId), opponents, conferenceType, null));

		showConversationFragment(Menu_MessageChat_ConversationFragment.StartConversationReason.OUTCOME_CALL_MADE, partnerName, partnerFbId, partnerProfilePic);
	}

	/**
	 * QuickBlox hands an incoming call here. The caller's user info (QB_USER_INFO_JSON) names the
	 * partner shown on the incoming-call screen; a second call while one is running is refused.
	 */
	public void onReceiveNewSession(QBRTCSession session)
	{
		// A second incoming call is hung up at once and the running one is kept.
		if (currentSession != null)
		{
			session.hangUp(new HashMap<String, String>());
			return;
		}
		currentSession = session;

		// Starts as an empty object, so when the user info is missing or unparseable every
		// optString below returns "" and the call still rings, with blank names.
		JSONObject callerInfo = new JSONObject();
		try
		{
			callerInfo = new JSONObject(session.getUserInfo().get("QB_USER_INFO_JSON"));
		}
		catch (JSONException e)
		{
			NorrozaApplication.log_i(TAG, "onReceiveNewSession: " + e.toString());
		}
		catch (NullPointerException e)
		{
			NorrozaApplication.log_i(TAG, "onReceiveNewSession: no user info");
		}

		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("opponents", new ArrayList<Integer>(session.getSessionDescription().getOpponents()));
		bundle.putSerializable("sessionDescription", session.getSessionDescription());
		bundle.putInt("conference_type", session.getConferenceType().getValue());
		bundle.putString("partner_user_id", callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_ID"));
		bundle.putString("partner_user_fb_id", callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_FB_ID"));
		bundle.putString("partner_user_name", callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_NAME"));
		bundle.putString("partner_user_profile_pic", callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_PROFILE_PIC"));

		Menu_MessageChat_IncomeCallFragment fragment = new Menu_MessageChat_IncomeCallFragment();
		fragment.setArguments(bundle);
		// commitAllowingStateLoss lets the fragment be placed even if the activity state was
		// already saved when the callback arrives. replace keeps only one call fragment in the
		// container.
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_message_chat_call_fragment_container, fragment, "income_call_fragment").commitAllowingStateLoss();
	}

	/**
	 * QuickBlox reports the call connected: the conversation screen stops ringing and shows its
	 * controls (and the video views of a video call).
	 */
	public void onConnectedToUser(QBRTCSession session)
	{
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("conversation_call_fragment");
		// Callbacks from a session other than currentSession, or arriving when no conversation
		// fragment tagged "conversation_call_fragment" exists, are ignored.
		if (session == currentSession && fragment != null)
		{
			Menu_MessageChat_ConversationFragment conversationFragment = (Menu_MessageChat_ConversationFragment) fragment;
			conversationFragment.stopOutBeep();
			conversationFragment.hideConnectingLayout();
			conversationFragment.startTimer();
			conversationFragment.displayControlsOnceConnected();
			conversationFragment.actionButtonsEnabled(true);
			if (session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
				conversationFragment.displayVideoViewOnceConnected();
		}
	}

	/**
	 * QuickBlox reports that the partner hung up or refused the call.
	 */
	public void onReceiveHangUpFromUser(QBRTCSession session)
	{
		// A hang-up from a refused or stale session leaves the running call untouched.
		if (session == currentSession)
		{
			currentSession = null;
			removeCallFragments();
		}
	}

	/**
	 * Shows the conversation screen for an accepted incoming call, reparsing the caller's user
	 * info because only the session was kept. currentSession must be set; showConversationFragment
	 * dereferences it.
	 */
	public void addConversationFragmentReceiveCall()
	{
		JSONObject callerInfo = new JSONObject();
		try
		{
			callerInfo = new JSONObject(currentSession.getUserInfo().get("QB_USER_INFO_JSON"));
		}
		catch (JSONException e)
		{
			NorrozaApplication.log_i(TAG, "addConversationFragmentReceiveCall: " + e.toString());
		}
		catch (NullPointerException e)
		{
			NorrozaApplication.log_i(TAG, "addConversationFragmentReceiveCall: no user info");
		}
		showConversationFragment(Menu_MessageChat_ConversationFragment.StartConversationReason.INCOME_CALL_FOR_ACCEPTION,
				callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_NAME"),
				callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_FB_ID"),
				callerInfo.optString("QB_SINGLE_CHAT_USER_INFO_USER_PROFILE_PIC"));
	}

	private void showConversationFragment(Menu_MessageChat_ConversationFragment.StartConversationReason reason, String name, String fbId, String profilePic)
	{
		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);

		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("opponents", new ArrayList<Integer>(currentSession.getSessionDescription().getOpponents()));
		bundle.putInt("conference_type", currentSession.getConferenceType().getValue());
		// The reason travels as its ordinal, so the fragment must map it back with the same enum
		// order; reordering the constants would change its meaning.
		bundle.putInt("start_conversation_reason", reason.ordinal());
		bundle.putString("sessionID", currentSession.getSessionDescription().getSessionId());
		bundle.putString("partner_user_name", name);
		bundle.putString("partner_user_fb_id", fbId);
		bundle.putString("partner_user_profile_pic", profilePic);
		bundle.putString("user_id", userId);
		bundle.putString("user_fb_id", userData.getString("USER_FB_ID", ""));
		// Equals user_id because QuickBlox users here are registered under the app's own ids.
		bundle.putString("user_qb_id", userId);
		bundle.putString("user_name", userData.getString("USER_NAME", ""));
		bundle.putString("user_country", userData.getString("USER_ASSOC_COUNTRY", ""));
		bundle.putString("user_profile_pic", userData.getString("USER_DATA_USER_PROFILE_PIC", ""));

		Menu_MessageChat_ConversationFragment fragment = new Menu_MessageChat_ConversationFragment();
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_message_chat_call_fragment_container, fragment, "conversation_call_fragment").commitAllowingStateLoss();
	}

	/**
	 * Ends the call and takes the call screen down.
	 */
	public void hangUpCurrentSession()
	{
		if (currentSession != null)
		{
			currentSession.hangUp(new HashMap<String, String>());
			currentSession = null;
		}
		removeCallFragments();
	}

	/**
	 * Ends the call but leaves the fragments in place; removeIncomeCallFragment takes them down
	 * separately.
	 */
	public void rejectCurrentSession()
	{
		if (currentSession != null)
		{
			currentSession.hangUp(new HashMap<String, String>());
			currentSession = null;
		}
	}

	public void removeIncomeCallFragment()
	{
		removeCallFragments();
	}

	private void removeCallFragments()
	{
		// Removes whichever fragment occupies the container, incoming or conversation, then hides
		// the container.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_message_chat_call_fragment_container);
		if (fragment != null)
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		callFragmentContainer.setVisibility(View.GONE);
	}

	// ---------------------------------------------------------------- pushes

	class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every GET_NEW_MESSAGE_ACTION broadcast must carry extras with TYPE; other TYPE
			// values are ignored.
			String msg_type = intent.getExtras().getString("TYPE");
			if (msg_type.equals("MESSAGE"))
			{
				NorrozaApplication.log_i(TAG, "onReceive - message action received!");

				// Rows still being posted would be lost by a reload; the next message reloads.
				if ((adapter == null || adapter.sendMessageThreadCount == 0) && utilities.isConnectedToNetwork(Menu_Message_Chat.this, mainRelativeLayout, true))
					new messageGet().execute();
			}
			else if (msg_type.equals("MESSAGE_READ"))
			{
				// The partner read the user's messages up to MESSAGE_READ_ID.
				if (partnerUserId.equals(intent.getExtras().getString("MESSAGE_READ_RECEIVER_ID")) && adapter != null)
				{
					// Only the user's own rows with numeric server ids are compared. With readId
					// 120, rows 118 and 120 become read, while 121 and rows still marked
					// NEW_MESSAGE stay unchanged.
					long readId = Long.parseLong(intent.getExtras().getString("MESSAGE_READ_ID"));
					for (int i = 0; i < messagesList.size(); i++)
					{
						HashMap<String, String> map = messagesList.get(i);
						if (map.get("SENDER_ID").equals(userId) && map.get("MESSAGE_ID").matches("\\d+") && Long.parseLong(map.get("MESSAGE_ID")) <= readId)
						{
							map.put("MSG_STATUS", "read");
							adapter.setMessageReadTextView(i);
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- backend

	/**
	 * Fetches the partner and the conversation (the server marks the partner's messages read) and
	 * shows them.
	 */
	private class messageGet extends AsyncTask<Void, Void, String>
	{
		String api = "MESSAGE_GET";
		int status_code;

		@Override
		protected void onPreExecute()
		{
			NorrozaApplication.log_i(TAG, "messageGet::onPreExecute");

			// Only the first load shows the loading dialog; reloads triggered by broadcasts
			// refresh quietly.
			if (adapter == null)
				utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;

			try
			{
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				// The partner id is the last path segment, and the user's id and token go in as
				// Basic credentials.
				URL url = new URL("https://api.chat-service.example/api/message/" + partnerUserId);
				Request request = new Request.Builder()
				.url(url)
				.addHeader("Authorization", Credentials.basic(userId, password))
				.build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				// 200 keeps the body. 400 and 401 keep the api name for the response dialog. Every
				// other code becomes 0 with "SW", like a thrown failure.
				switch (status_code)
				{
					case 200:
						result = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						break;
					case 400:
					case 401:
						result = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Unknown partner or HTTP Basic Authentication failed.");
						break;
					default:
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						status_code = 0;
						result = "SW";
						break;
				}
			}
			catch (SocketTimeoutException stex)
			{
				status_code = 0;
				result = "CTE";
				NorrozaApplication.log_i("Socket Timeout Exception: ", stex.toString());
			}
			catch (IOException ioex)
			{
				status_code = 0;
				result = "SW";
				NorrozaApplication.log_i("IOException: ", ioex.toString());
			}
			catch (Exception ex)
			{
				status_code = 0;
				result = "SW";
				NorrozaApplication.log_i("Exception: ", ex.toString());
			}

			return result;
		}

		@Override
		protected void onPostExecute(String results)
		{
			NorrozaApplication.log_i(TAG, "messageGet::onPostExecute");

			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

			if (results == null)
				return;

			// Failures go to the shared response dialog with 1 and leave the list as it was.
			if (status_code != 200)
			{
				utilities.createHttpResponseDialog(status_code, results, Menu_Message_Chat.this, 1, Menu_Message_Chat.this);
				return;
			}

			try
			{
				// Expects an object with a "Partner" object and a "Messages" array. Each message
				// element goes through Gson and is copied into a map with the same keys
				// addNewMessage uses.
				JSONObject jsonObject = new JSONObject(results);
				MenuMessageChatPartnerData partner = gson.fromJson(jsonObject.getJSONObject("Partner").toString(), MenuMessageChatPartnerData.class);
				partnerName = partner.getUser_name();
				partnerFbId = partner.getUser_fb_id();
				partnerProfilePic = partner.getUser_profile_pic();

				titleBarTextview.setText(partnerName);
				// The partner is known from here on, so the call dialog can name them and
				// startCall can parse their id.
				titleBarRightButton.setEnabled(true);

				JSONArray jArray = jsonObject.getJSONArray("Messages");
				// Clearing replaces all local rows, including NEW_MESSAGE ones, with the server's
				// list. If parsing fails partway, the rows read so far stay.
				messagesList.clear();
				for (int i = 0; i < jArray.length(); i++)
				{
					MenuMessageChatMessageData data = gson.fromJson(jArray.getString(i), MenuMessageChatMessageData.class);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("MESSAGE_ID", data.getId());
					map.put("SENDER_ID", data.getSender_id());
					map.put("RECEIVER_ID", data.getReceiver_id());
					map.put("MSG_TXT", data.getMsg_txt());
					map.put("MSG_TIMESTAMP_SENT", data.getMsg_timestamp_sent());
					map.put("MSG_STATUS", data.getMsg_status());
					map.put("AUDIO_URL", data.getAudio_url());
					messagesList.add(map);
				}
			}
			catch (JSONException jex)
			{
				NorrozaApplication.log_i(api + " JSONException", jex.toString());
			}

			// The adapter is created once, on the first 200 response, with the same list; later
			// loads only notify it.
			if (adapter == null)
			{
				SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
				adapter = new MenuMessageChatListViewAdapter(Menu_Message_Chat.this, messagesList, messageChatListView, messageEditText,
						userId, userData.getString("USER_FB_ID", ""), userData.getString("USER_DATA_USER_PROFILE_PIC", ""),
						partnerUserId, partnerFbId, partnerProfilePic);
				messageChatListView.setAdapter(adapter);
			}
			else
				adapter.notifyDataSetChanged();

			// Shows the newest message; an empty list gives -1.
			messageChatListView.setSelection(messagesList.size() - 1);
		}
	}
}
