/*
 * Offers three ways to earn credits without buying them, and each row opens another screen. The
 * Facebook and invite rows simply start their activities. The fan-page row sets
 * isOpenFacebookFanPage before leaving the app, and onResume uses that flag on the way back to run
 * fbpagestatusGet once. That task asks the backend about the like, using the stored id and token
 * as Basic credentials. On the UI thread it then shows a credit dialog, nothing, or the shared
 * HTTP response dialog, depending on the status code the background step kept.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.InviteFacebookFriends;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.settings.Settings_OwnProfile;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Menu_EarnFreeCredits.java
 * Purpose: The ways to earn credits without buying them, opened from the out-of-credits dialog of
 * 			Menu_MyQuestions: connecting the account to Facebook (Settings_OwnProfile), liking the
 * 			Facebook fan page (checked with the backend on the way back) and inviting Facebook
 * 			friends (InviteFacebookFriends).
 **/
public class Menu_EarnFreeCredits extends NorrozaBaseActivity {
	private final String TAG = "Menu_EarnFreeCredits";

	/**
	 * Read once in onCreate from the USER_DATA preferences, each defaulting to an empty string.
	 * userId is both the Basic-auth user name and the last path segment of the status request;
	 * password is the Basic-auth password.
	 */
	private String userId, password;

	// Set when the fan page is opened, so that onResume checks the like on the way back
	private boolean isOpenFacebookFanPage = false;

	private LinearLayout mainLinearLayout;
	private LinearLayout connectFacebookLinearLayout;
	private LinearLayout likeFanPageLinearLayout;
	private LinearLayout inviteFriendsLinearLayout;

	/**
	 * setContentView must run before initTitleBar, because findViewById finds nothing until the
	 * layout is set. initTitleBar in turn must run before the title bar is configured, since the
	 * titleBar* fields stay unset until it assigns them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joins the application-wide activity list; onDestroy removes it again, so the list only
		// holds activities that have not been destroyed.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_earn_free_credits);
		initTitleBar();

		SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_earn_free_credits));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Built here and shown or dismissed only by fbpagestatusGet, with 0 to show it and 1 to
		// dismiss it.
		loadingProgressDialog = new LoadingProgressDialog(this);

		mainLinearLayout = (LinearLayout) findViewById(R.id.menu_earn_free_credits_main_linearlayout);
		connectFacebookLinearLayout = (LinearLayout) findViewById(R.id.menu_earn_free_credits_connect_facebook_linearlayout);
		likeFanPageLinearLayout = (LinearLayout) findViewById(R.id.menu_earn_free_credits_like_fan_page_linearlayout);
		inviteFriendsLinearLayout = (LinearLayout) findViewById(R.id.menu_earn_free_credits_invite_friends_linearlayout);

		// The bonuses fall back to the same values as the prompts of the main page
		((TextView) findViewById(R.id.menu_earn_free_credits_connect_facebook_textview)).setText(getApplicationContext().getResources().getString(
				R.string.menu_earn_free_credits_connect_facebook_string, userData.getString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", "50")));
		((TextView) findViewById(R.id.menu_earn_free_credits_like_fan_page_textview)).setText(getApplicationContext().getResources().getString(
				R.string.menu_earn_free_credits_like_fan_page_string, userData.getString("_CONFIGURATION_DATA_LIKE_FANPAGE_BONUS_CREDITS", "25")));
		((TextView) findViewById(R.id.menu_earn_free_credits_invite_friends_textview)).setText(getApplicationContext().getResources().getString(
				R.string.menu_earn_free_credits_invite_friends_string, userData.getString("CONFIGURATION_DATA_MIN_FB_FRIENDS_TO_INVITE", "10")));

		connectFacebookLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Menu_EarnFreeCredits.this, Settings_OwnProfile.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		likeFanPageLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set only after the network check passes, and before the fan page is
				// started so that the next onResume sees it. Without a network the tap does
				// nothing and no check follows.
				if (utilities.isConnectedToNetwork(Menu_EarnFreeCredits.this, mainLinearLayout, true)) {
					isOpenFacebookFanPage = true;
					startActivity(utilities.getOpenFacebookIntent(getApplicationContext()));
				}
			}
		});

		inviteFriendsLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Menu_EarnFreeCredits.this, InviteFacebookFriends.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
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
	public void onResume() {
		super.onResume();
		// The flag is cleared before the task starts, so each fan-page visit yields one request; a
		// later resume, for example after the screen turns off, sends nothing.
		if (isOpenFacebookFanPage) {
			isOpenFacebookFanPage = false;
			new fbpagestatusGet().execute();
		}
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
	 * Asks whether the user likes the fan page now. 200 gives the bonus, 402 means it was given
	 * before and shows nothing; 400 (no Facebook account), 401 and failures show the response dialog.
	 */
	private class fbpagestatusGet extends AsyncTask<Void, Void, String> {
		String api = "FBPAGESTATUS_GET";
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
		 * so the branch in onPostExecute sees the final value.
		 */
		int status_code;

		@Override
		protected void onPreExecute() {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results = null;
			try {
				OkHttpClient client = new OkHttpClient();
				// Allows up to 10 s to connect and 30 s between reads; a timeout raises
				// SocketTimeoutException and lands in the first catch.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.app-service.example/api/fbpagestatus/" + userId);
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder().url(url).addHeader("Authorization", credential).build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				// 200 keeps the JSON body. 400, 401 and 402 keep only the api name. Every other
				// code is turned into 0 with "SW", so onPostExecute treats it like a thrown
				// failure.
				switch (status_code) {
				case 200:
					results = response.body().string();
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + " Get request successful.");
					break;
				case 400:
				case 401:
				case 402:
					results = api;
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code));
					break;
				default:
					status_code = 0;
					results = "SW";
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + " Something went wrong.");
					break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				results = "SW";
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			// The loading dialog is dismissed before any result dialog appears.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			switch (status_code) {
			case 200:
				// The body's "credits" value fills the message; for example a body with credits 25
				// shows the liked message formatted with "25".
				utilities.createResultAlertDialog(Menu_EarnFreeCredits.this,
						getApplicationContext().getResources().getString(R.string.menu_earn_free_credits_fan_page_liked_title_string),
						getApplicationContext().getResources().getString(R.string.menu_earn_free_credits_fan_page_liked_message_string,
								jsonParser.getJSONObjectResults(results, "credits")));
				break;
			// The bonus was already given, so the screen stays quiet.
			case 402:
				break;
			default:
				// Receives 400 or 401 with "FBPAGESTATUS_GET", or 0 with "SW" or "CTE".
				// Menu_Message_Chat calls the same helper with 1 where this passes 0.
				utilities.createHttpResponseDialog(status_code, results, Menu_EarnFreeCredits.this, 0, Menu_EarnFreeCredits.this);
				break;
			}
		}
	}
}
