/*
 * Lets the user pick Facebook friends and send them an app request. onCreate wires the title bar
 * and the handler, then, with an open session, fetches invitable friends asynchronously into the
 * friends list. The callback either shows a message or builds the adapter with everyone selected.
 * The list and the done button are shared with the adapter, which also reports through the static
 * handler. Sending joins the adapter's selected ids, opens Facebook's request dialog, and after a
 * sent request saves a setting and closes the screen.
 */
package com.norroza;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.InviteFacebookFriendsListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.utilities.SettingPut;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Invites the user's Facebook friends to the app. The invitable friends come from the open
 * Facebook session; without one the screen says so. The select-all box follows
 * getInviteFriendsHandler, which the adapter notifies (1 = all selected, 0 = not all), and the
 * done button in the title bar, shown while a friend is selected, sends the invitations.
 */
public class InviteFacebookFriends extends NorrozaBaseActivity {

	private static String TAG = "InviteFacebookFriends";

	/**
	 * Static so the adapter can reach it without a reference to this screen; each onCreate
	 * replaces it, so the newest instance receives the messages.
	 */
	public static Handler getInviteFriendsHandler;

	private TextView messageTextView;
	private CheckBox selectAllCheckBox;
	private ListView friendsListView;
	private InviteFacebookFriendsListViewAdapter adapter;
	/**
	 * Filled only by the friends request callback and handed to every adapter setAdapter builds;
	 * it starts empty, so a failed or missing request leaves nothing to show.
	 */
	private List<GraphUser> friends = new ArrayList<GraphUser>();

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		norrozaApplication.activities.add(this);

		setContentView(R.layout.activity_invite_facebook_friends);

		// Must run before the lines below, which use the title bar views it looks up.
		initTitleBar();

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_invite_facebook_friends));
		titleBarTextview.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The done button; the adapter shows it while at least one friend is selected.
		titleBarRightButton.setImageResource(R.drawable.ic_done_white_48dp);
		// INVISIBLE rather than GONE keeps the button's space in the title bar while it is hidden.
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvitations();
			}
		});

		// Must exist before invitableFriendsRequest, which passes it to
		// createLoadingProgressDialog.
		loadingProgressDialog = new LoadingProgressDialog(this);

		messageTextView = (TextView) findViewById(R.id.invite_facebook_friends_message_textview);
		selectAllCheckBox = (CheckBox) findViewById(R.id.invite_facebook_friends_select_all_checkbox);
		friendsListView = (ListView) findViewById(R.id.invite_facebook_friends_listview);

		// Created on the main thread, so its messages are handled there; any what other than 1
		// clears the box.
		getInviteFriendsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				selectAllCheckBox.setChecked(msg.what == 1);
			}
		};

		// The box has already toggled when this runs: rebuild the list all selected or none.
		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAdapter(selectAllCheckBox.isChecked());
			}
		});

		Session session = Session.getActiveSession();
		// With no open session nothing is requested and the list stays hidden behind the message.
		if (session == null || !session.isOpened()) {
			NorrozaApplication.log_i(TAG, "no open Facebook session");
			showMessage(R.string.invite_facebook_friends_no_session_string);
		} else {
			invitableFriendsRequest(session);
		}
	}

	private void initTitleBar() {
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}

	/**
	 * Hides the list and the select-all box together, so the screen shows only the message; used
	 * for no session, a load failure and no friends.
	 */
	private void showMessage(int stringId) {
		messageTextView.setText(getApplicationContext().getResources().getString(stringId));
		messageTextView.setVisibility(View.VISIBLE);
		selectAllCheckBox.setVisibility(View.GONE);
		friendsListView.setVisibility(View.GONE);
	}

	/**
	 * Each call builds a new adapter over the same friends, so single selections made before are
	 * replaced by all or none. The done button follows the choice: all selected shows it, none
	 * hides it.
	 */
	private void setAdapter(boolean isSelectAll) {
		adapter = new InviteFacebookFriendsListViewAdapter(this, utilities, friends, isSelectAll, titleBarRightButton);
		friendsListView.setAdapter(adapter);
		titleBarRightButton.setVisibility(isSelectAll ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Asks Facebook for the friends who can be invited; each gets its picture as "picture_url",
	 * which the adapter shows.
	 */
	private void invitableFriendsRequest(Session session) {
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);

		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,picture");
		Request request = new Request(session, "me/invitable_friends", parameters, HttpMethod.GET, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				// Runs before the failure return, so it is paired with the call above on every
				// outcome.
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				NorrozaApplication.log_i(TAG, "invitableFriendsRequest - response: " + response);

				// On an error or an empty body only the failure message is shown and friends stays
				// empty.
				if (response.getError() != null || response.getGraphObject() == null) {
					showMessage(R.string.invite_facebook_friends_load_failed_string);
					return;
				}
				JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
				// A missing data array skips the loop and ends in the no-friends message below.
				for (int i = 0; data != null && i < data.length(); i++) {
					JSONObject friend = data.optJSONObject(i);
					GraphUser graphUser = GraphObject.Factory.create(friend, GraphUser.class);
					JSONObject picture = friend.optJSONObject("picture");
					// A friend without a picture object gets an empty picture_url.
					graphUser.setProperty("picture_url", picture == null ? "" : picture.optJSONObject("data").optString("url"));
					friends.add(graphUser);
				}
				if (friends.isEmpty()) {
					showMessage(R.string.invite_facebook_friends_no_friends_string);
				} else {
					// The first list shows every friend selected, so the done button shows at
					// once.
					setAdapter(true);
				}
			}
		});
		request.executeAsync();
	}

	/**
	 * Sends the Facebook app request to the selected friends; once sent, the fb_invites_sent
	 * setting is marked and the screen closes.
	 */
	private void sendInvitations() {
		Bundle parameters = new Bundle();
		parameters.putString("message", getApplicationContext().getResources().getString(R.string.invite_facebook_friends_request_message_string));
		// The recipients are the selected ids joined by commas; ids a1 and b2 give a1,b2.
		parameters.putString("to", TextUtils.join(",", adapter.getSelectedFriendsId()));

		// Uses whatever session is active when the button is tapped.
		WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), parameters)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Without an error and a request id the user closed the dialog.
						if (error == null && values != null && values.getString("request") != null) {
							SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
							// The setting is sent in the background with the stored id and token,
							// and the screen closes without waiting for its result.
							new SettingPut(userData, userData.getString("USER_NORROZA_ID", ""), userData.getString("USER_NORROZA_AUTHTOKEN", ""), "fb_invites_sent", true).execute();
							finish();
						}
					}
				})
				.build();
		requestsDialog.show();
	}
}
