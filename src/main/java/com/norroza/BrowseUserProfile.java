package com.norroza;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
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

import org.json.JSONObject;

/**
 * Another user's profile, opened with extra "ID" (and sometimes "PACKAGE_NAME"). Shows the user
 * from GET /api/profile/{id} and lets the logged-in user follow or unfollow and block or unblock
 * them.
 */
public class BrowseUserProfile extends NorrozaBaseActivity {

	private static String TAG = "BrowseUserProfile";

	private String userId, password;
	private String browseUserId;
	private String user_name;
	private String following_status = "not_following";
	private String block_status = "not_blocked";

	private String[] countriesName, countriesCode;
	private String[] languagesName, languagesCode;

	private LinearLayout mainLinearLayout;
	private LinearLayout actionsLinearLayout;
	private ImageView userPictureImageView, flagImageView;
	private TextView nameTextView, countryTextView, levelTextView;
	private TextView nativeLanguageTextView, spokenLanguagesTextView, interestedLanguagesTextView;
	private TextView questionsTextView, answersTextView, followersTextView, followingTextView;
	private Button followButton, blockButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		norrozaApplication.activities.add(this);

		setContentView(R.layout.activity_browse_user_profile);

		initTitleBar();

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_browse_user_profile));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadingProgressDialog = new LoadingProgressDialog(this);

		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		browseUserId = getIntent().getExtras().getString("ID");

		countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);

		mainLinearLayout = (LinearLayout) findViewById(R.id.browse_user_profile_main_linearlayout);
		actionsLinearLayout = (LinearLayout) findViewById(R.id.browse_user_profile_actions_linearlayout);
		userPictureImageView = (ImageView) findViewById(R.id.browse_user_profile_user_pic_imageview);
		flagImageView = (ImageView) findViewById(R.id.browse_user_profile_flag_imageview);
		nameTextView = (TextView) findViewById(R.id.browse_user_profile_name_textview);
		countryTextView = (TextView) findViewById(R.id.browse_user_profile_country_textview);
		levelTextView = (TextView) findViewById(R.id.browse_user_profile_level_textview);
		nativeLanguageTextView = (TextView) findViewById(R.id.browse_user_profile_native_language_textview);
		spokenLanguagesTextView = (TextView) findViewById(R.id.browse_user_profile_spoken_languages_textview);
		interestedLanguagesTextView = (TextView) findViewById(R.id.browse_user_profile_interested_languages_textview);
		questionsTextView = (TextView) findViewById(R.id.browse_user_profile_questions_textview);
		answersTextView = (TextView) findViewById(R.id.browse_user_profile_answers_textview);
		followersTextView = (TextView) findViewById(R.id.browse_user_profile_followers_textview);
		followingTextView = (TextView) findViewById(R.id.browse_user_profile_following_textview);
		followButton = (Button) findViewById(R.id.browse_user_profile_follow_button);
		blockButton = (Button) findViewById(R.id.browse_user_profile_block_button);

		// The logged-in user's own profile has nothing to follow, block or message.
		actionsLinearLayout.setVisibility(browseUserId.equals(userId) ? View.GONE : View.INVISIBLE);

		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(BrowseUserProfile.this, mainLinearLayout, true)) {
					new profilePut("FOLLOW_PUT", "follow", "following_status", following_status.equals("following") ? "not_following" : "following", followButton).execute();
				}
			}
		});

		blockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(BrowseUserProfile.this, mainLinearLayout, true)) {
					if (block_status.equals("blocked")) {
						new profilePut("BLOCK_PUT", "block", "block_status", "not_blocked", blockButton).execute();
					} else {
						createBlockUserAlertDialog();
					}
				}
			}
		});

		new profileGet().execute();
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

	private void setFollowButton() {
		if (following_status.equals("following")) {
			followButton.setText(getApplicationContext().getResources().getString(R.string.following_string));
			followButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
		} else {
			followButton.setText(getApplicationContext().getResources().getString(R.string.follow_string));
			followButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
		}
	}

	private void setBlockButton() {
		if (block_status.equals("blocked")) {
			blockButton.setText(getApplicationContext().getResources().getString(R.string.unblock_string));
			blockButton.setBackgroundResource(R.drawable.custom_follower_button_status_unblock);
		} else {
			blockButton.setText(getApplicationContext().getResources().getString(R.string.block_string));
			blockButton.setBackgroundResource(R.drawable.custom_follower_button_status_block);
		}
	}

	/**
	 * Names of the languages in a [{language}] array, comma separated.
	 */
	private String languageNames(String languagesJson) {
		String[] codes = jsonParser.getJSONArrayResults(languagesJson, "language");
		StringBuilder names = new StringBuilder();
		for (int i = 0; codes != null && i < codes.length; i++) {
			names.append(i == 0 ? "" : ", ").append(utilities.getLanguageNameFromLanguageCode(codes[i], languagesCode, languagesName));
		}
		return names.toString();
	}

	private void createBlockUserAlertDialog() {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.block_dialog_title_string, user_name));
		materialDialog.content(getApplicationContext().getResources().getString(R.string.if_you_block_someone_can_not_see_your_activities_anymore_string, user_name, user_name));
		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.block_string));
		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				new profilePut("BLOCK_PUT", "block", "block_status", "blocked", blockButton).execute();
			}
		});
		materialDialog.show();
	}

	/**
	 * Loads the profile. 400 (no such user), 401 and failures show the response dialog, which
	 * closes the screen.
	 */
	private class profileGet extends AsyncTask<Void, Void, String> {

		String api = "PROFILE_GET";
		int status_code;

		@Override
		protected void onPreExecute() {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				URL url = new URL("https://api.service.example/api/profile/" + browseUserId);
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
						.url(url)
						.addHeader("Authorization", credential)
						.build();

				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Unknown user id.");
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				status_code = 0;
				results = "CTE";
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
			} catch (IOException e) {
				status_code = 0;
				results = "SW";
				NorrozaApplication.log_i("IOException: ", e.toString());
			} catch (Exception e) {
				status_code = 0;
				results = "SW";
				NorrozaApplication.log_i("Exception: ", e.toString());
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

			if (status_code != 200) {
				utilities.createHttpResponseDialog(status_code, results, BrowseUserProfile.this, 1, BrowseUserProfile.this);
				return;
			}

			String user = jsonParser.getJSONObjectResults(results, "User");
			user_name = jsonParser.getJSONObjectResults(user, "name");
			following_status = jsonParser.getJSONObjectResults(user, "following_status");
			block_status = jsonParser.getJSONObjectResults(user, "block_status");
			String country = jsonParser.getJSONObjectResults(user, "assoc_country");

			utilities.setUserPicture(jsonParser.getJSONObjectResults(user, "profile_pic"), jsonParser.getJSONObjectResults(user, "fb_id"), userPictureImageView);
			nameTextView.setText(user_name);
			utilities.setCountryFlag(country, flagImageView);
			utilities.setCountryTextView(countriesCode, countriesName, country, countryTextView);
			levelTextView.setText(getApplicationContext().getResources().getString(R.string.browse_user_profile_level_string,
					jsonParser.getJSONObjectResults(user, "level"), jsonParser.getJSONObjectResults(user, "experience")));
			nativeLanguageTextView.setText(utilities.getLanguageNameFromLanguageCode(jsonParser.getJSONObjectResults(user, "native_language"), languagesCode, languagesName));
			spokenLanguagesTextView.setText(languageNames(jsonParser.getJSONObjectResults(results, "Spoken")));
			interestedLanguagesTextView.setText(languageNames(jsonParser.getJSONObjectResults(results, "Interested")));
			questionsTextView.setText(jsonParser.getJSONObjectResults(user, "questions"));
			answersTextView.setText(jsonParser.getJSONObjectResults(user, "answers"));
			followersTextView.setText(jsonParser.getJSONObjectResults(user, "followers"));
			followingTextView.setText(jsonParser.getJSONObjectResults(user, "following"));

			setFollowButton();
			setBlockButton();
			if (actionsLinearLayout.getVisibility() == View.INVISIBLE) {
				actionsLinearLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * PUT /api/follow/{id} {following_status} or /api/block/{id} {block_status} with the wanted
	 * status; the button changes only when the server agrees. 400, 401 and failures show the
	 * response dialog.
	 */
	private class profilePut extends AsyncTask<Void, Void, String> {

		String api;
		String path;
		String key;
		String value;
		Button button;
		int status_code;

		public profilePut(String api, String path, String key, String value, Button button) {
			this.api = api;
			this.path = path;
			this.key = key;
			this.value = value;
			this.button = button;
		}

		@Override
		protected void onPreExecute() {
			button.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(key, value);

				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				URL url = new URL("https://api.service.example/api/" + path + "/" + browseUserId);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, jsonObject.toString());
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
						.url(url)
						.put(body)
						.addHeader("Authorization", credential)
						.build();

				Response response = client.newCall(request).execute();
				status_code = response.code();
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Invalid " + key + " or user id.");
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				status_code = 0;
				results = "CTE";
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
			} catch (IOException e) {
				status_code = 0;
				results = "SW";
				NorrozaApplication.log_i("IOException: ", e.toString());
			} catch (Exception e) {
				status_code = 0;
				results = "SW";
				NorrozaApplication.log_i("Exception: ", e.toString());
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			button.setEnabled(true);
			if (status_code != 200) {
				utilities.createHttpResponseDialog(status_code, results, BrowseUserProfile.this, 0, BrowseUserProfile.this);
				return;
			}
			if (key.equals("following_status")) {
				following_status = jsonParser.getJSONObjectResults(results, key);
				int followers = Integer.parseInt(followersTextView.getText().toString());
				followersTextView.setText(String.valueOf(following_status.equals("following") ? followers + 1 : followers - 1));
				setFollowButton();
			} else {
				block_status = jsonParser.getJSONObjectResults(results, key);
				setBlockButton();
			}
		}
	}
}
