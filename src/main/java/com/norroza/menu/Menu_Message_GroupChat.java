/*
 * Shows one group chat: onCreate reads the signed-in user's id and auth token from the USER_DATA
 * preferences and the group from the intent extras, then starts groupMessageGet for the newest
 * messages. Both background tasks call the server with HTTP Basic credentials built from those two
 * values and pass any non-200 result to utilities.createHttpResponseDialog. messagesList is shared
 * with the list adapter, which is created on the first successful load and only notified after
 * that. Own new rows, older pages and full reloads all change that one list in place. The adapter
 * reports the first row's timestamp through the static handler, and paging backwards cannot start
 * until that has happened.
 */
package com.norroza.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuGroupChatOnlineUsersListViewAdapter;
import com.norroza.custom.adapter.MenuMessageGroupChatListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.gson.data.MenuGroupChatOnlineUserData;
import com.norroza.gson.data.MenuMessageGroupChatMessageData;
import com.norroza.mainpage.MainPage;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The chat of a language group (extras GROUP_ID = language code, GROUP_NAME = language name),
 * listed through MenuMessageGroupChatListViewAdapter, which also posts the text and voice messages
 * added here. Pulling the list down loads the messages before the first one shown; a
 * "GET_NEW_MESSAGE_ACTION" broadcast with TYPE "MESSAGE" reloads the newest ones. The title bar
 * button lists the users online in the group.
 */
public class Menu_Message_GroupChat extends NorrozaBaseActivity
{
	/**
	 * Tag passed to NorrozaApplication.log_i by the activity and its inner tasks.
	 */
	private final String TAG = "Menu_Message_GroupChat";

	/**
	 * The adapter sends the timestamp of the first row under LAST_MESSAGE_TIMESTAMP_TO_LOAD_PREVIOUS
	 * each time it binds it.
	 */
	public static Handler getLastMessageTimestampHandler;

	/**
	 * Application resources, used for the formatted title strings and the swipe refresh colours.
	 */
	Resources getAppResources;

	private String userId;
	private String password;
	private String packageName;
	private String groupId;
	private String groupName;
	/**
	 * Stays null until the adapter has bound a first row; while it is null, a swipe refresh ends
	 * at once without a request. When set, it is passed to groupMessageGet as the "before" value.
	 */
	private String lastMessageTimestamp;

	/**
	 * The adapter is built on this same list object, so every change is made in place with clear,
	 * addAll or add; assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<HashMap<String, String>> messagesList = new ArrayList<HashMap<String, String>>();
	private MenuMessageGroupChatListViewAdapter adapter;

	private RelativeLayout mainRelativeLayout;
	private SwipeRefreshLayout messageSwipeRefreshLayout;
	private ListView messageChatListView;
	private EditText messageEditText;
	private ImageView sendImageView;
	private ImageView recordImageView;

	private MessageReceiver messageReceiver;

	/**
	 * Set only between startRecording and stopRecording; isRecording becomes true only after
	 * prepare and start have both succeeded.
	 */
	private MediaRecorder mediaRecorder;
	private File recordFile;
	private boolean isRecording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registers in the application's list of open activities; onDestroy removes the entry
		// again.
		norrozaApplication.activities.add(this);

		setContentView(R.layout.activity_menu_message_group_chat);

		getAppResources = getApplicationContext().getResources();

		// Must run before the title bar fields are used below, because it is what looks them up.
		initTitleBar();

		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		// Missing values fall back to empty strings, which then become the Basic credentials for
		// every request.
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		Bundle bundle = getIntent().getExtras();
		// Without extras, packageName, groupId and groupName stay null; the title is formatted
		// with null and the requests use null as the group.
		if (bundle != null)
		{
			packageName = bundle.getString("PACKAGE_NAME");
			groupId = bundle.getString("GROUP_ID");
			groupName = bundle.getString("GROUP_NAME");
		}

		titleBarTextview.setText(getAppResources.getString(R.string.menu_message_group_chat_title_string, groupName));
		// Disabled so that tapping the title has no effect; only the two side buttons act.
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

		titleBarRightButton.setImageResource(R.drawable.ic_group_white_48dp);
		titleBarRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (utilities.isConnectedToNetwork(Menu_Message_GroupChat.this, mainRelativeLayout, true))
					new groupOnlineGet().execute();
			}
		});

		// Must exist before the first groupMessageGet below, because that task's onPreExecute
		// shows this dialog.
		loadingProgressDialog = new LoadingProgressDialog(this);

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.custom_menu_group_message_chat_main_relativelayout);
		messageChatListView = (ListView) findViewById(R.id.menu_message_group_chat_listview);
		messageEditText = (EditText) findViewById(R.id.menu_message_group_chat_message_edittext);

		messageSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.menu_message_group_chat_swipe_refresh_layout);
		messageSwipeRefreshLayout.setColorSchemeColors(getAppResources.getColor(R.color.swipeRefreshProgress1), getAppResources.getColor(R.color.swipeRefreshProgress2), getAppResources.getColor(R.color.swipeRefreshProgress3));
		messageSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Paging backwards needs the first row's timestamp. In every other case the
				// spinner must be stopped here, because no task will stop it in onPostExecute.
				if (lastMessageTimestamp != null && utilities.isConnectedToNetwork(Menu_Message_GroupChat.this, mainRelativeLayout, true))
					new groupMessageGet(lastMessageTimestamp).execute();
				else
					messageSwipeRefreshLayout.setRefreshing(false);
			}
		});

		sendImageView = (ImageView) findViewById(R.id.menu_message_group_chat_send_imageview);
		sendImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = messageEditText.getText().toString().trim();
				// Before the first load succeeds there is no adapter to post the row, so the tap
				// is ignored; text that is empty after trimming is ignored as well.
				if (adapter != null && !text.equals(""))
				{
					// The literal string "null" as the audio value marks a text-only row.
					addNewMessage(text, "null");
					messageEditText.setText("");
				}
			}
		});

		// The first tap starts recording a voice message, the second stops it and sends it.
		recordImageView = (ImageView) findViewById(R.id.menu_message_group_chat_record_imageview);
		recordImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// recordFile is null when the recorder failed to stop, so a failed recording is
				// dropped and never sent.
				if (isRecording)
				{
					stopRecording();
					if (recordFile != null)
						addNewMessage("", recordFile.getAbsolutePath());
				}
				else if (adapter != null)
				{
					startRecording();
				}
			}
		});

		// Created on the main thread, so handleMessage runs there and writes lastMessageTimestamp
		// without racing the UI code. Because the field is static, the most recently created
		// activity's handler is the one the adapter reaches.
		getLastMessageTimestampHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				lastMessageTimestamp = msg.getData().getString("LAST_MESSAGE_TIMESTAMP_TO_LOAD_PREVIOUS");
			}
		};

		// The first load passes a null "before", so the newest messages replace the list and the
		// adapter is created.
		if (utilities.isConnectedToNetwork(this, mainRelativeLayout, true))
			new groupMessageGet(null).execute();

		// Registered last and unregistered in onDestroy; each matching broadcast can trigger a
		// full reload.
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("GET_NEW_MESSAGE_ACTION");
		registerReceiver(messageReceiver, filter);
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

		// Stops any voice playback once the screen is no longer visible.
		if (adapter != null)
			adapter.stopAndResetMediaPlayer();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		NorrozaApplication.log_i(TAG, "onDestroy");

		unregisterReceiver(messageReceiver);

		// A recording still running when the screen closes is stopped but not sent.
		if (isRecording)
			stopRecording();

		if (adapter != null)
			adapter.destroyMediaPlayer();

		norrozaApplication.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Started from outside the app: back leads into MainPage, as in Menu_Message.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (packageName != null) && !packageName.equals(getPackageName()))
		{
			// CLEAR_TOP with the HOME category brings MainPage forward in place of leaving the
			// app; this activity finishes before the start call.
			Intent intent = new Intent(this, MainPage.class);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds an own message row; the adapter posts rows whose GROUP_MESSAGE_ID is NEW_MESSAGE when it
	 * binds them. audioUrl is the recorded file for a voice message, "null" for text.
	 */
	private void addNewMessage(String text, String audioUrl)
	{
		// Profile fields are read fresh from preferences, so the row shows the current name and
		// picture rather than values cached in onCreate.
		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("GROUP_MESSAGE_ID", "NEW_MESSAGE");
		map.put("GROUP_SENDER_ID", userId);
		map.put("GROUP_MESSAGE_GROUP_ID", groupId);
		map.put("GROUP_MSG_TXT", text);
		// The sent time is the device's current Unix time, not a server time, until a reload
		// replaces the row with the server's copy.
		map.put("GROUP_MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
		map.put("GROUP_MSG_STATUS", "unread");
		map.put("GROUP_USER_NAME", userData.getString("USER_NAME", ""));
		map.put("GROUP_USER_COUNTRY", userData.getString("USER_ASSOC_COUNTRY", ""));
		map.put("GROUP_USER_FB_ID", userData.getString("USER_FB_ID", ""));
		map.put("GROUP_USER_PROFILE_PIC", userData.getString("USER_DATA_USER_PROFILE_PIC", ""));
		map.put("GROUP_AUDIO_URL", audioUrl);
		// The row goes at the end, which is the newest position, and the list scrolls to it so the
		// user sees the message being posted.
		messagesList.add(map);
		adapter.notifyDataSetChanged();
		messageChatListView.setSelection(messagesList.size() - 1);
	}

	private void startRecording()
	{
		// Every recording uses the same file name, so a new recording overwrites the previous
		// temporary file.
		recordFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPGCRecording.3gp");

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
			// If prepare or start fails, isRecording stays false and the button keeps its record
			// image, so the next tap simply tries again.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void stopRecording()
	{
		// The flag and the button are reset before stop is called, so the UI returns to its idle
		// state even when stop throws.
		isRecording = false;
		recordImageView.setImageResource(R.drawable.custom_record_button);
		try
		{
			// MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
			// example after a very short tap-tap.
			mediaRecorder.stop();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			// The partial file is deleted and recordFile is cleared, which tells the click handler
			// not to send anything.
			recordFile.delete();
			recordFile = null;
		}
		// The recorder is released on both paths so the microphone is freed.
		mediaRecorder.release();
		mediaRecorder = null;
	}

	class MessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts with any other TYPE are ignored by this screen.
			if (intent.getExtras().getString("TYPE").equals("MESSAGE"))
			{
				NorrozaApplication.log_i(TAG, "onReceive - group message received!");

				// Rows still being posted would be lost by a reload; the next message reloads.
				if ((adapter == null || adapter.sendMessageThreadCount == 0) && utilities.isConnectedToNetwork(Menu_Message_GroupChat.this, mainRelativeLayout, true))
					new groupMessageGet(null).execute();
			}
		}
	}

	/**
	 * Fetches the newest group messages (before == null), which replace the list, or the ones
	 * before the given timestamp, which go in front of it.
	 */
	private class groupMessageGet extends AsyncTask<Void, Void, String>
	{
		/**
		 * Returned as the result on 400 or 401, so the response dialog receives this task's name
		 * with the status code.
		 */
		String api = "GROUPMESSAGE_GET";
		String before;
		/**
		 * Written in doInBackground and read in onPostExecute. It is forced to 0 for unexpected
		 * codes and exceptions, so only 200, 400 and 401 reach the dialog unchanged.
		 */
		int status_code;

		groupMessageGet(String before)
		{
			this.before = before;
		}

		@Override
		protected void onPreExecute()
		{
			NorrozaApplication.log_i(TAG, "groupMessageGet::onPreExecute");

			// The blocking progress dialog appears only on the first load; later loads show the
			// swipe spinner or nothing at all.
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
				// Allows 10 seconds to connect and 30 seconds to read the message list.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				// The before query parameter is added only when paging backwards; without it the
				// server's newest page is requested.
				URL url = new URL("https://dynamic.api-host.example/api/groupmessage/" + groupId + (before == null ? "" : "?before=" + before));
				Request request = new Request.Builder()
				.url(url)
				.addHeader("Authorization", Credentials.basic(userId, password))
				.build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch (status_code)
				{
					case 200:
						result = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						break;
					case 400:
					case 401:
						result = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Unknown group or HTTP Basic Authentication failed.");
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
			NorrozaApplication.log_i(TAG, "groupMessageGet::onPostExecute");

			// The progress dialog and the spinner are both cleared before any early return, so
			// neither is left showing after a failure.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			messageSwipeRefreshLayout.setRefreshing(false);

			if (results == null)
				return;

			// An error opens the response dialog and leaves the list and the adapter exactly as
			// they were.
			if (status_code != 200)
			{
				utilities.createHttpResponseDialog(status_code, results, Menu_Message_GroupChat.this, 1, Menu_Message_GroupChat.this);
				return;
			}

			// Rows are parsed into a separate list first. If a JSONException occurs partway
			// through, the rows parsed before it are still applied: an error at index 5 of 20
			// keeps rows 0 to 4.
			ArrayList<HashMap<String, String>> loaded = new ArrayList<HashMap<String, String>>();
			try
			{
				JSONArray jArray = new JSONArray(results);
				for (int i = 0; i < jArray.length(); i++)
				{
					MenuMessageGroupChatMessageData data = gson.fromJson(jArray.getString(i), MenuMessageGroupChatMessageData.class);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("GROUP_MESSAGE_ID", data.getId());
					map.put("GROUP_SENDER_ID", data.getSender_id());
					map.put("GROUP_MESSAGE_GROUP_ID", data.getGroup_id());
					map.put("GROUP_MSG_TXT", data.getMsg_txt());
					map.put("GROUP_MSG_TIMESTAMP_SENT", data.getMsg_timestamp_sent());
					map.put("GROUP_MSG_STATUS", data.getMsg_status());
					map.put("GROUP_USER_NAME", data.getUser_name());
					map.put("GROUP_USER_COUNTRY", data.getUser_country());
					map.put("GROUP_USER_FB_ID", data.getUser_fb_id());
					map.put("GROUP_USER_PROFILE_PIC", data.getUser_profile_pic());
					map.put("GROUP_AUDIO_URL", data.getAudio_url());
					loaded.add(map);
				}
			}
			catch (JSONException jex)
			{
				NorrozaApplication.log_i(api + " JSONException", jex.toString());
			}

			// A reload replaces the whole list, which also replaces any own rows still marked
			// NEW_MESSAGE. A page of older messages goes in front of the existing rows.
			if (before == null)
			{
				messagesList.clear();
				messagesList.addAll(loaded);
			}
			else
				messagesList.addAll(0, loaded);

			if (adapter == null)
			{
				// The adapter receives the input field, the user and the group along with the
				// shared list and the ListView.
				adapter = new MenuMessageGroupChatListViewAdapter(Menu_Message_GroupChat.this, messagesList, messageChatListView, messageEditText, userId, groupId);
				messageChatListView.setAdapter(adapter);
			}
			else
				adapter.notifyDataSetChanged();

			// After a reload the view jumps to the newest row. After paging it keeps the user's
			// place: if 20 older rows are put in front of 30, index 20 is the row that was first
			// before.
			messageChatListView.setSelection(before == null ? messagesList.size() - 1 : loaded.size());
		}
	}

	/**
	 * Fetches the users seen in the group in the last minutes and lists them in a dialog.
	 */
	private class groupOnlineGet extends AsyncTask<Void, Void, String>
	{
		/**
		 * Returned as the result on 400 or 401 and shown by the response dialog.
		 */
		String api = "GROUPONLINE_GET";
		int status_code;

		@Override
		protected void onPreExecute()
		{
			// Unlike message loading, this always blocks with the progress dialog until the list
			// arrives.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String result = null;

			try
			{
				OkHttpClient client = new OkHttpClient();
				// Uses the same 10-second connect and 30-second read timeouts as message loading.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				URL url = new URL("https://dynamic.api-host.example/api/grouponline/" + groupId);
				Request request = new Request.Builder()
				.url(url)
				.addHeader("Authorization", Credentials.basic(userId, password))
				.build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch (status_code)
				{
					case 200:
						result = response.body().string();
						break;
					case 400:
					case 401:
						result = api;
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
			// Dismissed first, so the dialog is gone on both the success path and the error path.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

			if (results == null)
				return;

			if (status_code != 200)
			{
				utilities.createHttpResponseDialog(status_code, results, Menu_Message_GroupChat.this, 0, Menu_Message_GroupChat.this);
				return;
			}

			// A JSONException keeps the users parsed before it, and the title count reflects only
			// those users.
			ArrayList<HashMap<String, Object>> onlineUsers = new ArrayList<HashMap<String, Object>>();
			try
			{
				JSONArray jArray = new JSONArray(results);
				for (int i = 0; i < jArray.length(); i++)
				{
					MenuGroupChatOnlineUserData data = gson.fromJson(jArray.getString(i), MenuGroupChatOnlineUserData.class);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("GROUP_ONLINE_USER_ID", data.getUser_id());
					map.put("GROUP_ONLINE_USER_NAME", data.getUser_name());
					map.put("GROUP_ONLINE_USER_COUNTRY", data.getUser_country());
					map.put("GROUP_ONLINE_USER_FB_ID", data.getUser_fb_id());
					map.put("GROUP_ONLINE_USER_PROFILE_PIC", data.getUser_profile_pic());
					onlineUsers.add(map);
				}
			}
			catch (JSONException jex)
			{
				NorrozaApplication.log_i(api + " JSONException", jex.toString());
			}

			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_Message_GroupChat.this);
			// The title is formatted with the number of users parsed; an empty array still opens
			// the dialog, showing zero.
			materialDialog.title(getAppResources.getString(R.string.menu_message_group_chat_online_users_title_string, onlineUsers.size()));
			// The row adapter receives utilities and the current user id as well as the parsed
			// user maps.
			materialDialog.adapter(new MenuGroupChatOnlineUsersListViewAdapter(Menu_Message_GroupChat.this, onlineUsers, utilities, userId), null);
			materialDialog.positiveText(getAppResources.getString(android.R.string.ok));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.show();
		}
	}
}
