/*
 * Shows the signed-in user's notification switches, one per event type and channel, plus local
 * sound and vibrate switches, and keeps them in step with the server. onCreate reads the stored
 * booleans from the USER_DATA preferences to set each checkbox. It then wires each server-backed
 * checkbox to start a settingPut task. That task flips the box at once, sends a PUT, and then
 * either writes the server's reply into the preferences or flips the box back and shows a toast.
 * The sound and vibrate boxes never touch the network and only invert their stored flag.
 */
package com.norroza.settings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for notification settings, built on NorrozaBaseActivity, whose title bar fields,
 * norrozaApplication, jsonParser and utilities it uses without declaring them.
 */
public class Settings_Notification extends NorrozaBaseActivity{

	//Layout:
	private CheckBox newAnswersMobileCheckBox;
	private CheckBox newAnswersMailCheckBox;
	private CheckBox newQuestionsMobileCheckBox;
	private CheckBox newQuestionsMailCheckBox;
	private CheckBox newCommentsMobileCheckBox;
	private CheckBox newCommentsMailCheckBox;
	private CheckBox newFollowersMobileCheckBox;
	private CheckBox newFollowersMailCheckBox;
	private CheckBox newXPEarnedMobileCheckBox;
	private CheckBox newXPEarnedMailCheckBox;
	private CheckBox newCreditsEarnedMobileCheckBox;
	private CheckBox newCreditsEarnedMailCheckBox;
	private CheckBox answerClassificationsMobileCheckBox;
	private CheckBox answerClassificationsMailCheckBox;
	/**
	 * Unlike the boxes above, these two stand for device-only options and have no matching server
	 * setting type.
	 */
	private CheckBox notificationSoundCheckBox;
	private CheckBox notificationVibrateCheckBox;

	//Globals:
	private String userId;
	/**
	 * Both are read once in onCreate from USER_DATA, falling back to an empty string, and every
	 * settingPut sends them as the HTTP Basic user and password.
	 */
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joins the application's activity list, and onDestroy removes it again, so the add and
		// remove must stay paired.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_settings_notification);

		// Must follow setContentView, because findViewById only finds the title bar views once the
		// layout is inflated, and the lines below dereference those fields.
		initTitleBar();

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_notification));
		titleBarTextview.setEnabled(false);

		// Hidden and disabled together, so the invisible area cannot still receive taps.
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);

		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Kept final so the click listeners and every settingPut can share this one preferences
		// object; the boxes shown and the values sent both come from it.
		final SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		//Assign views:
		newAnswersMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_answers_mobile_checkbox);
		newAnswersMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_answers_mail_checkbox);
		newQuestionsMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_questions_mobile_checkbox);
		newQuestionsMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_questions_mail_checkbox);
		newCommentsMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_comment_mobile_checkbox);
		newCommentsMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_comment_mail_checkbox);
		newFollowersMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_followers_mobile_checkbox);
		newFollowersMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_followers_mail_checkbox);
		newXPEarnedMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_xp_earned_mobile_checkbox);
		newXPEarnedMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_xp_earned_mail_checkbox);
		newCreditsEarnedMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_credits_earned_mobile_checkbox);
		newCreditsEarnedMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_new_credits_earned_mail_checkbox);
		answerClassificationsMobileCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_answer_classifications_mobile_checkbox);
		answerClassificationsMailCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_answer_classifications_mail_checkbox);
		notificationSoundCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_sound_checkbox);
		notificationVibrateCheckBox = (CheckBox) findViewById(R.id.settings_notification_settings_vibrate_checkbox);

		//Assign Preferences:
		newAnswersMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true));
		newAnswersMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true));
		newQuestionsMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true));
		// This box alone defaults to false when nothing is stored, and its click listener below
		// passes the same false default; the two defaults must agree, or the first tap would send
		// the wrong status.
		newQuestionsMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false));
		newCommentsMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true));
		newCommentsMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true));
		newFollowersMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true));
		newFollowersMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true));
		newXPEarnedMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_XP_MOBILE", true));
		newXPEarnedMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_XP_EMAIL", true));
		newCreditsEarnedMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true));
		newCreditsEarnedMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true));
		answerClassificationsMobileCheckBox.setChecked(userData.getBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true));
		answerClassificationsMailCheckBox.setChecked(userData.getBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true));
		notificationSoundCheckBox.setChecked(userData.getBoolean("USER_SETTING_NOTIFICATION_SOUND", true));
		notificationVibrateCheckBox.setChecked(userData.getBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true));


		// By the time onClick runs, the CheckBox has already toggled itself, so the handler passes
		// the stored value from before the tap rather than isChecked(). Example: stored true, the
		// user taps, check is true, the task sends status deactivated, and a 200 reply saying
		// deactivated stores false.
		newAnswersMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_answer_mobile", newAnswersMobileCheckBox, userData.getBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true)).execute();
			}
		});

		newAnswersMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_answer_email", newAnswersMailCheckBox, userData.getBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true)).execute();
			}
		});

		newQuestionsMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_question_mobile", newQuestionsMobileCheckBox, userData.getBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true)).execute();
			}
		});

		newQuestionsMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The false default here mirrors the one used when the box was first filled, so an
				// empty preference means "off" both on screen and in the request.
				new settingPut(userData, userId, password, "new_question_email", newQuestionsMailCheckBox, userData.getBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false)).execute();
			}
		});

		newCommentsMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_comment_mobile", newCommentsMobileCheckBox, userData.getBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true)).execute();
			}
		});

		newCommentsMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_comment_email", newCommentsMailCheckBox, userData.getBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true)).execute();
			}
		});

		newFollowersMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_follower_mobile", newFollowersMobileCheckBox, userData.getBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true)).execute();
			}
		});

		newFollowersMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_follower_email", newFollowersMailCheckBox, userData.getBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true)).execute();
			}
		});

		newXPEarnedMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_xp_mobile", newXPEarnedMobileCheckBox, userData.getBoolean("USER_SETTING_NEW_XP_MOBILE", true)).execute();
			}
		});

		newXPEarnedMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_xp_email", newXPEarnedMailCheckBox, userData.getBoolean("USER_SETTING_NEW_XP_EMAIL", true)).execute();
			}
		});

		newCreditsEarnedMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_credits_mobile", newCreditsEarnedMobileCheckBox, userData.getBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true)).execute();
			}
		});

		newCreditsEarnedMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "new_credits_email", newCreditsEarnedMailCheckBox, userData.getBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true)).execute();
			}
		});

		answerClassificationsMobileCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "answer_classified_mobile", answerClassificationsMobileCheckBox, userData.getBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true)).execute();
			}
		});

		answerClassificationsMailCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new settingPut(userData, userId, password, "answer_classified_email", answerClassificationsMailCheckBox, userData.getBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true)).execute();
			}
		});

		notificationSoundCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Inverts the stored flag, not the box state; the CheckBox has toggled itself on
				// the tap, so the two stay in step as long as they began equal, which the load in
				// onCreate ensures.
				if(userData.getBoolean("USER_SETTING_NOTIFICATION_SOUND", true)){
					userData.edit().putBoolean("USER_SETTING_NOTIFICATION_SOUND", false).commit();
				}else{
					userData.edit().putBoolean("USER_SETTING_NOTIFICATION_SOUND", true).commit();
				}
			}
		});

		notificationVibrateCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(userData.getBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true)){
					userData.edit().putBoolean("USER_SETTING_NOTIFICATION_VIBRATE", false).commit();
				}else{
					userData.edit().putBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true).commit();
				}
			}
		});

	}

	/**
	 * Assigns the inherited title bar fields from the custom title bar in the current layout;
	 * calling it before setContentView would leave them null.
	 */
	private void initTitleBar(){
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts Google Analytics tracking for this screen; onStop ends it, so the two calls come
		// in matching pairs across the visible lifetime.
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
		// Drops this activity from the application list it joined in onCreate.
		norrozaApplication.activities.remove(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * One task per tap: it updates the UI first, sends one PUT, then settles the box and the
	 * preferences on the main thread. It reaches the outer activity for jsonParser, utilities and
	 * getApplicationContext, so it only works as an inner class.
	 */
	private class settingPut extends AsyncTask<Void, Void, String> {

		/**
		 * Returned as the result for 400 and 401 replies; onPostExecute only checks that the
		 * result is non-null and branches on status_code, so the text itself is never read.
		 */
		String api = "SETTING_PUT";
		SharedPreferences userData;
		String userId;
		String password;
		String setting_type;
		CheckBox checkBox;
		/**
		 * Stored preference value from before the tap: true means the setting was on and the
		 * request asks to turn it off.
		 */
		boolean check;
		/**
		 * Written in doInBackground and read in onPostExecute; 0 means any failure other than a
		 * 400 or 401, including unexpected codes, timeouts and I/O errors.
		 */
		int status_code;
		public settingPut(SharedPreferences userData, String userId, String password, String setting_type, CheckBox checkBox, boolean check) {
			this.userData = userData;
			this.userId = userId;
			this.password = password;
			this.setting_type = setting_type;
			this.checkBox = checkBox;
			this.check = check;
		}

		@Override
		protected void onPreExecute() {
			NorrozaApplication.log_i("CHECK", String.valueOf(check));
			// Shows the requested state right away, as the inverse of the stored value, so the box
			// is correct while the request runs; onPostExecute restores check if the call fails.
			checkBox.setChecked(!check);
		}

		@Override
		protected String doInBackground(Void... params) {

			String result = null;

			JSONObject jsonObject = new JSONObject();
			try {
				// The body asks for the opposite of the current state: check true gives
				// {"status":"deactivated"}, check false gives {"status":"active"}.
				if(check){
					jsonObject.put("status", "deactivated");
				}else{
					jsonObject.put("status", "active");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				OkHttpClient client = new OkHttpClient();
				// Waits up to 10 s to connect and 30 s for data; a timeout raises
				// SocketTimeoutException and lands in the first catch below.
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.settings-service.example/api/setting/"+setting_type);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, jsonObject.toString());
				// Builds the Basic Authorization header value from the stored user id and token;
				// empty preferences give an empty user and password.
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder().url(url).put(body).addHeader("Authorization", credential).build();
				Response response = client.newCall(request).execute();
				status_code = response.code();

				// Only 200 keeps the response body; 400 and 401 keep their codes for
				// onPostExecute. Any other code, such as 500, is turned into result "SW" with
				// status_code 0, so it follows the same failure path as an exception.
				switch(status_code){
					case 200:
						result = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Put request successful.");
						NorrozaApplication.log_i("JSON", result);
						break;
					case 400:
						result = api;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or setting type or status set..");
						break;
					case 401:
						result = api;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						// Reset to 0 because onPostExecute has no branch for arbitrary codes; with
						// 0 the user still gets the toast and the box reverts.
						result = "SW";
						status_code = 0;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Something went wrong.");
						break;
				}

			}catch(SocketTimeoutException e){
				// SocketTimeoutException extends IOException, so this catch must come before the
				// IOException one, or a timeout would be treated as a plain I/O error.
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				// The timeout gets its own result string, but status_code is 0 as in the other
				// catches, so onPostExecute handles all three exceptions the same way.
				result = "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				result = "SW";
			}catch(Exception e){
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				result = "SW";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String results) {
			// Every path through doInBackground assigns a result, and the switch below chooses by
			// status_code, not by the result text.
			if(results != null){
				switch(status_code){
					case 200:
						// Store the setting state confirmed by the server
						String setting = jsonParser.getJSONObjectResults(results, "setting");
						String status = jsonParser.getJSONObjectResults(results, "status");
						String user_id = jsonParser.getJSONObjectResults(results, "user_id");

						NorrozaApplication.log_i("setting", setting);
						NorrozaApplication.log_i("status", status);
						NorrozaApplication.log_i("user_id", user_id);

						// The box itself is left as onPreExecute set it; the preference is written
						// from the server's setting and status fields, not from check. Any status
						// other than active stores false, and the next tap reads this new value as
						// its check.
						if(setting.equals("new_answer_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", false).commit();
							}
						}else if(setting.equals("new_answer_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", false).commit();
							}
						}else if(setting.equals("new_question_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false).commit();
							}
						}else if(setting.equals("new_question_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", false).commit();
							}
						}else if(setting.equals("new_comment_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", false).commit();
							}
						}else if(setting.equals("new_comment_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", false).commit();
							}
						}else if(setting.equals("new_follower_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", false).commit();
							}
						}else if(setting.equals("new_follower_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", false).commit();
							}
						}else if(setting.equals("answer_classified_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", false).commit();
							}
						}else if(setting.equals("answer_classified_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", false).commit();
							}
						}else if(setting.equals("new_xp_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_XP_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_XP_MOBILE", false).commit();
							}
						}else if(setting.equals("new_xp_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_XP_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_XP_EMAIL", false).commit();
							}
						}else if(setting.equals("new_credits_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", false).commit();
							}
						}else if(setting.equals("new_credits_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", false).commit();
							}
						}else if(setting.equals("question_closed_distribute_mobile")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", false).commit();
							}
						}else if(setting.equals("question_closed_distribute_email")){
							if(status.equals("active")){
								userData.edit().putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", true).commit();
							}else{
								userData.edit().putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", false).commit();
							}
						}

						break;
					case 400:
						utilities.createToastMessage(Settings_Notification.this, getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						// Puts the box back to the stored value from before the tap, so screen and
						// preferences agree again; the preference itself was never changed.
						checkBox.setChecked(check);
						break;
					case 401:
						utilities.createToastMessage(Settings_Notification.this, getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						checkBox.setChecked(check);
						break;
					case 0:
						utilities.createToastMessage(Settings_Notification.this, getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						checkBox.setChecked(check);
						break;
					// status_code is only ever 200, 400, 401 or 0 after doInBackground, so this
					// branch does nothing.
					default:

						break;
				}
			}

		}
	}



}
