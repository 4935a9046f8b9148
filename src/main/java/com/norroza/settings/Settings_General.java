/*
 * Shows one checkbox that controls whether closed questions are shown, starting from the locally
 * stored preference, which counts as checked when no value is stored. Each click sends the
 * checkbox's new state as a JSON "status" to the setting endpoint by HTTP PUT on a background
 * task, using the stored user id and auth token for Basic authentication. Only a 200 reply changes
 * the stored preference, and the new value comes from the "setting" and "status" fields in the
 * server's response, not from the checkbox. A 400, a 401 or any other failure shows the same toast
 * and leaves the stored value as it was.
 */
package com.norroza.settings;

import android.content.Context;
import android.content.SharedPreferences;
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

public class Settings_General extends NorrozaBaseActivity {

	private CheckBox showClosedQuestionCheckBox;

	private String userId, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_settings_general);
		initTitleBar();

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.settings_general_title));
		titleBarTextview.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings_General.this.finish();
			}
		});

		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);

		// final so the click listener can capture it and hand it to the task, which writes the
		// confirmed value back.
		final SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		showClosedQuestionCheckBox = (CheckBox) findViewById(R.id.settings_general_general_show_closed_questions_checkbox);
		// Defaults to true, so a user with no stored value sees the box checked.
		showClosedQuestionCheckBox.setChecked(userData.getBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", true));
		showClosedQuestionCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so the task reads the new
				// state. The string is used both as the URL path segment and as the setting name
				// checked in onPostExecute.
				new settingPut(userData, userId, password, "show_closed_questions", showClosedQuestionCheckBox).execute();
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
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/* ----------------------------------------------------------------------------
    -------------------------------------------------------------------------------
     						AsyncTask HTTP Put
	 -------------------------------------------------------------------------------
	 ---------------------------------------------------------------------------- */

	private class settingPut extends AsyncTask<Void, Void, String> {

		String api = "SETTING_PUT";
		/**
		 * Set in doInBackground and read in onPostExecute; 0 covers every outcome other than 200,
		 * 400 and 401.
		 */
		int status_code;
		SharedPreferences userData;
		/**
		 * Copies of the activity's values, passed in at click time.
		 */
		String userId, password, setting_type;
		CheckBox checkBox;

		public settingPut(SharedPreferences sp, String uId, String pw, String st, CheckBox cb) {
			userData = sp;
			userId = uId;
			password = pw;
			setting_type = st;
			checkBox = cb;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			JSONObject jsonObject = new JSONObject();
			try {
				// Unchecked maps to "deactivated" and checked to "active", so for example clicking
				// a checked box sends {"status":"deactivated"}.
				if (!checkBox.isChecked()) {
					jsonObject.put("status", "deactivated");
				} else {
					jsonObject.put("status", "active");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String updateSettingResults = null;
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);//----------connect timeout: 10 seconds.
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);//-------------read timeout: 30 seconds.

				// For example, "show_closed_questions" gives the path
				// /api/setting/show_closed_questions.
				URL url = new URL("https://api.sample-service.example/api/setting/" + setting_type);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				// The JSON body is sent as UTF-8 text under the application/json media type.
				RequestBody body = RequestBody.create(JSON, jsonObject.toString());
				String credential = Credentials.basic(userId, password);

				Request request = new Request.Builder()
						.url(url)
						.put(body)
						.addHeader("Authorization", credential)
						.build();

				// Blocking call; allowed because this runs on the task's background thread.
				Response response = client.newCall(request).execute();

				status_code = response.code();

				switch (status_code) {
					case 200:
						updateSettingResults = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
						NorrozaApplication.log_i("JSON", updateSettingResults);
						break;
					case 400:
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or setting type or status set..");
						updateSettingResults  = api;
						break;
					case 401:
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						updateSettingResults  = api;
						break;
					default:
						// Unexpected codes such as 404 or 500 are reduced to 0, so onPostExecute
						// handles them like an exception.
						status_code = 0;
						updateSettingResults  = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				updateSettingResults  = "CTE";
				status_code = 0;
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				updateSettingResults  = "SW";
				status_code = 0;
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				updateSettingResults  = "SW";
				status_code = 0;
			}
			return updateSettingResults;
		}

		@Override
		protected void onPostExecute(String results) {
			if (results != null) {
				switch (status_code) {
					case 200:
						// The values are parsed from the response body, so the preference reflects
						// what the server confirmed, not the checkbox.
						String type = jsonParser.getJSONObjectResults(results, "setting");
						String status = jsonParser.getJSONObjectResults(results, "status");
						String user_id = jsonParser.getJSONObjectResults(results, "user_id");
						NorrozaApplication.log_i("setting", type);
						NorrozaApplication.log_i("status", status);
						NorrozaApplication.log_i("user_id", user_id);
						// Only the show_closed_questions setting is saved here; any status other
						// than "active" stores false.
						if (type.equals("show_closed_questions")) {
							if (status.equals("active")) {
								// commit writes synchronously on the UI thread before the branch
								// ends.
								userData.edit().putBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", true).commit();
							} else {
								userData.edit().putBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", false).commit();
							}
						}
						break;
					case 400:
						// The 400, 401 and 0 cases all show the same message, so the cause appears
						// only in the log.
						utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						break;
					case 401:
						utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						break;
					case 0:
						utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						break;
				}
			}
		}
	}
}
