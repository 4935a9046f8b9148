/*
 * Shows every language from the app's resource arrays as a multiple-choice list, pre-checks the
 * user's native language and the cached spoken languages from the USER_DATA preferences, and posts
 * the checked language codes to the server when the title bar's save button is pressed. onCreate
 * builds the list and wires the buttons. The save click copies the checked positions into
 * selectedLanguagesCode, which the spokenlanguagePost task reads on its background thread. A 200
 * reply is cached as the new spoken-languages JSON, starts userGet to refresh the cached profile,
 * and closes the screen; any other outcome shows a response dialog. Both tasks authenticate with
 * HTTP Basic credentials built from the stored user id and token.
 */
package com.norroza.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Settings_SpokenLanguages extends NorrozaBaseActivity
{
	private final String TAG = "Settings_SpokenLanguages";

	private ListView						spokenLanguagesListView;
	public boolean							checkLanguageNeedToBeDelete = false;
	/**
	 * Index of the native language in the sorted arrays. It stays -1 if the stored native code
	 * matches no entry, and if several entries match, the last one wins.
	 */
	private int								nativeLanguagePosition = -1;
	/**
	 * Codes parsed from the cached spoken-languages JSON. This is only set when that JSON is
	 * non-empty and not "[]".
	 */
	private String[] 						spokenLanguagesCode;
	private String[] 						selectedLanguagesName;
	/**
	 * Filled by the save click in list order and read by spokenlanguagePost on its background
	 * thread, which sends one form part per entry.
	 */
	private String[] 						selectedLanguagesCode;
	private ArrayList<String>				arrayList = new ArrayList<String>();
	private ArrayAdapter<String>			adapter;
	/**
	 * Number of rows in the list, equal to languagesCode.length. The save click scans positions 0
	 * to listItemCount-1.
	 */
	public int								listItemCount;
	public int								selectedItemCount = 0;
	private String[] 						languagesName;
	private String[] 						languagesCode;
	/**
	 * Snapshot of the ListView's checked positions, taken at each save click. Positions missing
	 * from it read as false.
	 */
	public SparseBooleanArray 				sparseBooleanArray;

	/**
	 * Credentials and native language code are read from USER_DATA in onCreate; missing keys
	 * become empty strings.
	 */
	private String							userId;
	private String							password;
	private String							nativeLanguageCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers this screen in the application-wide activity list; onDestroy removes it again.
		norrozaApplication.activities.add(this);

		setContentView(R.layout.activity_settings_spoken_languages);

		// initTitleBar looks views up in the content view, so it has to run after setContentView.
		initTitleBar();
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_spoken_languages));
		titleBarTextview.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		// The right button only gets its save listener at the end of onCreate, after the list has
		// been filled and checked.
		titleBarRightButton.setImageResource(R.drawable.save_n);

		// Both the show call and the dismiss call in spokenlanguagePost use this dialog, so it
		// must exist before the first save click.
		loadingProgressDialog = new LoadingProgressDialog(this);

		spokenLanguagesListView			= (ListView) findViewById(R.id.settings_spoken_languages_listview);

		// All persisted user state lives in the private USER_DATA preferences file, and both tasks
		// below write back to the same file.
		SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId							= userData.getString("USER_NORROZA_ID", "");
		password						= userData.getString("USER_NORROZA_AUTHTOKEN", "");
		nativeLanguageCode				= userData.getString("USER_NATIVE_LANGUAGE", "");

		languagesName 			= getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode 			= getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);

		// From here on, row position i stands for languagesName[i] and languagesCode[i]. The two
		// arrays must therefore stay index-aligned and of equal length.
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);

		// The row count comes from the code array, and the loop copies the names in the same
		// order, so adapter position equals array index.
		listItemCount 			= languagesCode.length;
		for(int i=0; i<listItemCount; i++)
		{
			arrayList.add(languagesName[i]);
		}
		// Each row uses a multiple-choice layout. With CHOICE_MODE_MULTIPLE the ListView itself
		// tracks which rows are checked, and the save click reads that state.
		adapter = new ArrayAdapter<String>(Settings_SpokenLanguages.this, R.layout.custom_list_item_multiple_choice_primary_text, arrayList);
		spokenLanguagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		spokenLanguagesListView.setSelector(getApplicationContext().getResources().getDrawable(R.drawable.custom_list_item_white_bg_selector));
		spokenLanguagesListView.setAdapter(adapter);

		// Linear search for the stored native code; with no match, nativeLanguagePosition stays
		// -1.
		for(int i=0; i<languagesName.length; i++)
		{
			if(nativeLanguageCode.equals(languagesCode[i]))
			{
				nativeLanguagePosition			= i;
				Log.d("debug", "nativeLanguagePosition checked at: "+i);
			}
		}
		spokenLanguagesListView.setItemChecked(nativeLanguagePosition, true);

		// Spoken languages are pre-checked only when the cached JSON is present, not empty, and
		// not the empty array "[]".
		if(userData.getString("USER_SPOKEN_LANGUAGES_JSON", "") != null && !userData.getString("USER_SPOKEN_LANGUAGES_JSON", "").equals("") && !userData.getString("USER_SPOKEN_LANGUAGES_JSON", "").equals("[]"))
		{
			// Pulls the "language" field out of each element of the cached array, giving codes
			// that can be compared with languagesCode.
			spokenLanguagesCode		= jsonParser.getJSONArrayResults(userData.getString("USER_SPOKEN_LANGUAGES_JSON", ""), "language");

			// A click toggles the row's checked state before this listener runs. Re-checking the
			// native row undoes any uncheck, so that row cannot be cleared.
			spokenLanguagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					NorrozaApplication.log_i(TAG, "onItemClick - position: "+position);
					// The native language always stays checked
					if(position == nativeLanguagePosition)
					{
						spokenLanguagesListView.setItemChecked(position, true);
					}
				}
			});

			// k is shared across all spoken languages, so only the first one scrolls the list
			int k = 0;
			// Example: with spoken codes {"de","fr"} and "de" at index 4, the inner loop calls
			// setSelection(4) and sets k to the array length. For "fr" the inner loop then does
			// not run at all.
			for(int i=0; i<spokenLanguagesCode.length; i++)
			{
				for(; k<languagesCode.length; k++)
				{
					if(spokenLanguagesCode[i].equals(languagesCode[k]))
					{
						spokenLanguagesListView.setSelection(k);
						k = languagesCode.length;
					}
				}
			}

			// Checks every row whose code appears in the spoken list. The native row is skipped
			// because it was already checked above, and codes absent from languagesCode are
			// ignored.
			for(int i=0; i<spokenLanguagesCode.length; i++)
			{
				for(int j=0; j<languagesCode.length; j++)
				{
					if(spokenLanguagesCode[i].equals(languagesCode[j]))
					{
						if(j != nativeLanguagePosition)
						{
							spokenLanguagesListView.setItemChecked(j, true);
						}
					}
				}
			}
		}

		titleBarRightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the checked state at click time, so the native row and any changes the
				// user made are included.
				sparseBooleanArray = spokenLanguagesListView.getCheckedItemPositions();
				// Reset on each click so that repeated saves do not accumulate counts.
				selectedItemCount = 0;
				for(int i=0; i<listItemCount; i++)
				{
					if(sparseBooleanArray.get(i))
					{
						selectedItemCount ++;
					}
				}

				// The arrays are sized by a first counting pass and filled by a second. Example:
				// rows 2 and 5 checked gives a count of 2 and selectedLanguagesCode =
				// {languagesCode[2], languagesCode[5]}.
				if(selectedItemCount != 0)
				{
					selectedLanguagesName 	= new String[selectedItemCount];
					selectedLanguagesCode	= new String[selectedItemCount];

					// at is the next free slot in the selected arrays and ends equal to
					// selectedItemCount.
					int at = 0;
					for(int i=0; i<listItemCount; i++)
					{
						if(sparseBooleanArray.get(i))
						{
							selectedLanguagesName[at] = languagesName[i];
							selectedLanguagesCode[at] = languagesCode[i];

							NorrozaApplication.log_i("SELECTED_LANGUAGES_NAME"+String.valueOf(at), selectedLanguagesName[at]);
							NorrozaApplication.log_i("SELECTED_LANGUAGES_CODE"+String.valueOf(at), selectedLanguagesCode[at]);

							at ++;
						}
					}
				}

				// Starts the upload. The task reads selectedLanguagesCode, which this click has
				// just filled when at least one row is checked.
				new spokenlanguagePost().execute();
			}
		});
	}

	/**
	 * Binds the four title bar views from the current content view into the fields that onCreate
	 * configures.
	 */
	private void initTitleBar()
	{
		titleBarRelativeLayout	= (RelativeLayout) 	findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview 		= (TextView) 		findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton 		= (ImageView) 		findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton 	= (ImageView) 		findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	// ----------------------------------------------------------------
	// Google Analytics - start session
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	// Google Analytics - stop session
	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// Remove this activity from the application activity array list
	public void onDestroy()
	{
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Uploads the selected codes as a multipart form, then on the UI thread either caches the
	 * reply and closes the screen or shows a dialog. doInBackground returns the body on 200, the
	 * api string on 400 or 500, "CTE" on a socket timeout and "SW" otherwise. status_code is set
	 * alongside and chooses the branch in onPostExecute.
	 */
	private class spokenlanguagePost extends AsyncTask<Void, Void, String>
	{
		/**
		 * Returned as the result on 400 and 500 replies, and passed to the response dialog in
		 * those cases.
		 */
		private String api = "SPOKENLANGUAGE_POST";

		/**
		 * Written in doInBackground and read in onPostExecute. Every failure path other than 400
		 * and 500 sets it to 0.
		 */
		int status_code;
		@Override
		protected void onPreExecute()
		{
			// Shows the loading dialog before the request; onPostExecute calls the same helper
			// with 1 on completion.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}
		@Override
		protected String doInBackground(Void... params)
		{
			URL url;
			try
			{
				OkHttpClient client = new OkHttpClient();
				// Connect attempts give up after 10 seconds and reads after 30 seconds, raising
				// SocketTimeoutException either way.
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				url								= new URL("https://api.host.example/api/spokenlanguage/");

				MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

				// Adds one "spoken[]" form part per selected code, so the server receives an
				// array. Example: {"en","es"} yields two parts with those values.
				if(selectedLanguagesCode != null && selectedLanguagesCode.length > 0)
				{
					for(int i=0; i<selectedLanguagesCode.length; i++)
					{
						multipartBuilder.addFormDataPart("spoken[]", selectedLanguagesCode[i]);
					}
				}
				else if(selectedLanguagesCode == null || selectedLanguagesCode.length == 0)
				{
					// With nothing selected, a single empty "spoken[]" part is still sent, so the
					// form always carries the field.
					multipartBuilder.addFormDataPart("spoken[]", "");
				}

				RequestBody body = multipartBuilder.build();

				// Credentials.basic encodes userId and password as an HTTP Basic value, which is
				// sent as the Authorization header.
				final String credential = Credentials.basic(userId, password);

				Request request = new Request.Builder()
						.url(url)
						.post(body)
						.addHeader("Authorization", credential)
						.build();

				// execute() blocks this background thread until the reply arrives or a timeout
				// fires.
				Response response	= client.newCall(request).execute();
				String jsonData		= "";

				status_code			= response.code();
				switch(status_code)
				{
					case HttpURLConnection.HTTP_OK:
						// The body is read only on 200. It becomes the task result and is later
						// cached as the spoken-languages JSON.
						jsonData	= response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Spoken languages have been updated");
						NorrozaApplication.log_i("JSON", jsonData);
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Not all required parameters have been submitted.");
						return api;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Internal Server Error.");
						return api;
					default:
						NorrozaApplication.log_i("status_code", String.valueOf(status_code));
						// Any other status is folded into 0 so that onPostExecute routes it to the
						// generic dialog. The original code is logged just above.
						status_code	= 0;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Something went wrong.");
						return "SW";
				}
				return jsonData;
			}catch (SocketTimeoutException ste){
				NorrozaApplication.log_i("Socket Timeout Exception: ", ste.toString());
				status_code	= 0;
				return "CTE";
			}catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code	= 0;
				return "SW";
			}
		}
		@Override
		protected void onPostExecute(String results)
		{
			// Dismisses the loading dialog first, whatever the outcome.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

			if(results != null)
			{
				switch(status_code)
				{
					case HttpURLConnection.HTTP_OK:
						// Starts a full profile refresh. Its results are written to USER_DATA in
						// its own onPostExecute, even though this screen finishes right after.
						new userGet().execute();

						NorrozaApplication.log_i("language", results);
						SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
						// Caches the server's reply under the key onCreate reads, so reopening
						// this screen pre-checks the languages parsed from it.
						userData.edit().putString("USER_SPOKEN_LANGUAGES_JSON", results).commit();
						finish();
						// Replaces the default close animation with a fade.
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						// 400, 500 and 0 all show the same response dialog. Its inputs are
						// status_code and the result string: the api name, "CTE" or "SW".
						utilities.createHttpResponseDialog(status_code, results, Settings_SpokenLanguages.this, 0, Settings_SpokenLanguages.this);
						break;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						utilities.createHttpResponseDialog(status_code, results, Settings_SpokenLanguages.this, 0, Settings_SpokenLanguages.this);
						break;
					case 0:
						utilities.createHttpResponseDialog(status_code, results, Settings_SpokenLanguages.this, 0, Settings_SpokenLanguages.this);
						break;
				}
			}
		}
	}
	/**
	 * Fetches the full user record and copies it into USER_DATA: flat fields from "User", the
	 * "Languages" object, boolean flags from "Settings", and the "Spoken" and "Interested" arrays.
	 * Only a 200 reply changes stored data; any other outcome is logged and otherwise dropped.
	 */
	private class userGet extends AsyncTask<Void, Void, String>
	{
		private String api = "USER_GET";

		URL url;
		int status_code;
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				// The user id is both the path segment and the Basic username; the 400 log text
				// below describes a mismatch between the two.
				url 		= new URL("https://api.host.example/api/user/"+userId);

				final String credential = Credentials.basic(userId, password);

				Request request = new Request.Builder()
						.url(url)
						.addHeader("Authorization", credential)
						.build();

				Response response	= client.newCall(request).execute();
				String jsonData		= "";

				// Only 200 keeps the body. 400 and 401 return api, and any other code becomes
				// status 0 with "SW".
				status_code			= response.code();
				switch(status_code)
				{
					case HttpURLConnection.HTTP_OK:
						jsonData	= response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", "length: "+jsonData.length());
						break;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
						return api;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "HTTP Basic Authentication failed.");
						return api;
					default:
						status_code	= 0;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Something wrong.");
						return "SW";
				}
				return jsonData;
			}catch (SocketTimeoutException ste){
				NorrozaApplication.log_i("Socket Timeout Exception: ", ste.toString());
				status_code	= 0;
				return "CTE";
			}
			catch (IOException ioe) {
				NorrozaApplication.log_i("IOException: ", ioe.toString());
				status_code	= 0;
				return "SW";
			}catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code	= 0;
				return "SW";
			}
		}
		@Override
		protected void onPostExecute(String results)
		{
			if(results != null)
			{
				// Only the 200 case is handled; for 0, 400 or 401 nothing is shown or stored.
				switch(status_code)
				{
					case HttpURLConnection.HTTP_OK:
						// Splits the reply into its five top-level sections as JSON strings; the
						// nested fields are read from userJson below.
						String userJson				= jsonParser.getJSONObjectResults(results, "User");
						String languagesJson		= jsonParser.getJSONObjectResults(results, "Languages");
						String settingsJson			= jsonParser.getJSONObjectResults(results, "Settings");
						String spokenLanguagesJson	= jsonParser.getJSONObjectResults(results, "Spoken");
						String interestedLanguagesJson= jsonParser.getJSONObjectResults(results, "Interested");

						SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
						// One editor writes every profile field and commits once, stamping
						// USER_DATA_UPDATE_TIME with utilities.getCurrentUnixTimeStamp in the same
						// commit. spam_count and is_tutor go through Integer.parseInt, so they
						// must hold integer text.
						userData.edit()
								.putString("USER_NAME", jsonParser.getJSONObjectResults(userJson, "name"))
								.putString("USER_EMAIL", jsonParser.getJSONObjectResults(userJson, "email"))
								.putString("USER_DATA_USER_PROFILE_PIC", jsonParser.getJSONObjectResults(userJson, "profile_pic"))
								.putString("USER_FB_ID", jsonParser.getJSONObjectResults(userJson, "fb_id"))
								.putString("USER_FB_AUTHTOKEN", jsonParser.getJSONObjectResults(userJson, "fb_authtoken"))
								.putString("USER_NATIVE_LANGUAGE", jsonParser.getJSONObjectResults(userJson, "native_language"))
								.putString("USER_ASSOC_COUNTRY", jsonParser.getJSONObjectResults(userJson, "assoc_country"))
								.putString("USER_BIRTHDAY", jsonParser.getJSONObjectResults(userJson, "birthday"))
								.putString("USER_GENDER", jsonParser.getJSONObjectResults(userJson, "gender"))
								.putString("USER_CREDITS", jsonParser.getJSONObjectResults(userJson, "credits"))
								.putString("USER_EXPERIENCE", jsonParser.getJSONObjectResults(userJson, "experience"))
								.putString("USER_LOCATION_CITY", jsonParser.getJSONObjectResults(userJson, "city"))
								.putString("USER_LOCATION_COUNTRY", jsonParser.getJSONObjectResults(userJson, "country"))
								.putString("USER_LOCATION_CONTINENT", jsonParser.getJSONObjectResults(userJson, "continent"))
								.putInt("USER_SPAM_COUNT", Integer.parseInt(jsonParser.getJSONObjectResults(userJson, "spam_count")))
								.putInt("USER_IS_TUTOR", Integer.parseInt(jsonParser.getJSONObjectResults(userJson, "is_tutor")))
								.putString("USER_STATUS", jsonParser.getJSONObjectResults(userJson, "status"))
								.putString("USER_STD_TARGET_LANGUAGE", jsonParser.getJSONObjectResults(userJson, "std_target_language"))
								.putString("USER_STD_MEDIUM_LANGUAGE", jsonParser.getJSONObjectResults(userJson, "std_medium_language"))
								.putString("USER_STD_TARGET_GENDER", jsonParser.getJSONObjectResults(userJson, "std_target_gender"))
								.putString("USER_STD_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(userJson, "std_target_age_from"))
								.putString("USER_STD_TARGET_AGE_TO", jsonParser.getJSONObjectResults(userJson, "std_target_age_to"))
								.putString("USER_STD_TARGET_LOCATION", jsonParser.getJSONObjectResults(userJson, "std_target_location"))
								.putString("USER_STD_TARGET_FLUENCY", jsonParser.getJSONObjectResults(userJson, "std_target_fluency"))
								.putString("USER_STD_TARGET_COUNTRY", jsonParser.getJSONObjectResults(userJson, "std_target_country"))
								.putString("USER_BROWSE_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(userJson, "browse_target_language"))
								.putString("USER_BROWSE_INTEREST_LANGUAGE", jsonParser.getJSONObjectResults(userJson, "browse_interest_language"))
								.putString("USER_BROWSE_TARGET_GENDER", jsonParser.getJSONObjectResults(userJson, "browse_target_gender"))
								.putString("USER_BROWSE_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(userJson, "browse_target_age_from"))
								.putString("USER_BROWSE_TARGET_AGE_TO", jsonParser.getJSONObjectResults(userJson, "browse_target_age_to"))
								.putString("USER_BROWSE_TARGET_AGE_LOCATION", jsonParser.getJSONObjectResults(userJson, "browse_target_location"))
								.putString("USER_BROWSE_TARGET_AGE_FLUENCY", jsonParser.getJSONObjectResults(userJson, "browse_target_fluency"))
								.putString("USER_BROWSE_TARGET_AGE_COUNTRY", jsonParser.getJSONObjectResults(userJson, "browse_target_country"))
								.putString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(userJson, "current_question_target_language"))
								.putString("USER_CURRENT_QUESTION_TAEGET_GENDER", jsonParser.getJSONObjectResults(userJson, "current_question_target_gender"))
								.putString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", jsonParser.getJSONObjectResults(userJson, "current_question_target_age_from"))
								.putString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", jsonParser.getJSONObjectResults(userJson, "current_question_target_age_to"))
								.putString("USER_CURRENT_QUESTION_TAEGET_LOCATION", jsonParser.getJSONObjectResults(userJson, "current_question_target_location"))
								.putString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", jsonParser.getJSONObjectResults(userJson, "current_question_target_country"))
								.putString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", jsonParser.getJSONObjectResults(userJson, "current_question_target_fluency"))
								.putString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", jsonParser.getJSONObjectResults(userJson, "current_question_minimum_credits"))
								.putString("USER_LANGUAGES_JSON", languagesJson)
								.putLong("USER_DATA_UPDATE_TIME", utilities.getCurrentUnixTimeStamp())
								.commit();



						// Settings are applied only when the array has entries. setting_type and
						// setting_status are parallel arrays indexed by i, so each needs at least
						// settingsCount entries.
						int settingsCount = jsonParser.getJSONArrayCount(settingsJson);
						if(settingsCount > 0)
						{
							// The raw settings JSON is committed first. Then each known type sets
							// a boolean flag: true only when its status is exactly "active", and
							// false for any other status.
							SharedPreferences.Editor editor = userData.edit();
							editor.putString("USER_DATA_USER_SETTINGS_JSON", settingsJson).commit();
							String[] setting_type		= jsonParser.getJSONArrayResults(settingsJson, "setting_type");
							String[] setting_status		= jsonParser.getJSONArrayResults(settingsJson, "setting_status");

							// Example: type "new_xp_email" with status "inactive" stores
							// USER_SETTING_NEW_XP_EMAIL = false. A type that matches no branch
							// changes nothing.
							for(int i=0; i<settingsCount; i++)
							{
								if(setting_type[i].equals("new_answer_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", false);
									}
								}
								else if(setting_type[i].equals("new_answer_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true);
									}
									else
									{

										editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", false);
									}
								}
								else if(setting_type[i].equals("new_question_email"))
								{
									if(setting_status[i].equals("active"))
									{
										// Some branches commit at once and others only stage the
										// value; the editor.commit after the loop writes whatever
										// is still staged.
										editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", true).commit();
									}
									else
									{

										editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false).commit();
									}
								}
								else if(setting_type[i].equals("new_question_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true).commit();
									}
									else
									{

										editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", false).commit();
									}
								}
								else if(setting_type[i].equals("new_comment_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true).commit();
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", false).commit();
									}
								}
								else if(setting_type[i].equals("new_comment_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true).commit();
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", false).commit();
									}
								}
								else if(setting_type[i].equals("new_follower_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", false);
									}
								}
								else if(setting_type[i].equals("new_follower_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", false);
									}
								}
								else if(setting_type[i].equals("answer_classified_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", false);
									}
								}
								else if(setting_type[i].equals("answer_classified_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", false);
									}
								}
								else if(setting_type[i].equals("new_xp_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", false);
									}
								}
								else if(setting_type[i].equals("new_xp_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", false);
									}
								}
								else if(setting_type[i].equals("new_credits_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", false);
									}
								}
								else if(setting_type[i].equals("new_credits_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", false);
									}
								}
								else if(setting_type[i].equals("question_closed_distribute_mobile"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", false);
									}
								}
								else if(setting_type[i].equals("question_closed_distribute_email"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", false);
									}
								}
								else if(setting_type[i].equals("fb_share_question"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", false);
									}
								}
								else if(setting_type[i].equals("fb_share_answer"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", false);
									}
								}
								else if(setting_type[i].equals("native_language_changed"))
								{
									if(setting_status[i].equals("active"))
									{
										// This type writes USER_NATIVE_LANGUAGE_CHANGED, without
										// the USER_SETTING_ prefix the other flags use.
										editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", true);
									}
									else
									{
										editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", false);
									}
								}
								else if(setting_type[i].equals("quickblox_signed_up"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", false);
									}
								}
								else if(setting_type[i].equals("livehelp_available"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", false);
									}
								}
								else if(setting_type[i].equals("livehelp_requested"))
								{
									if(setting_status[i].equals("active"))
									{
										editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", true);
									}
									else
									{
										editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", false);
									}
								}
							}
							// The final commit persists the flags staged by branches that did not
							// commit themselves.
							editor.commit();
						}


						// The spoken array replaces the cached one only when it is non-empty. An
						// empty "Spoken" leaves in place the copy saved by spokenlanguagePost.
						int spokenLanguagesCount = jsonParser.getJSONArrayCount(spokenLanguagesJson);
						NorrozaApplication.log_i("spokenLanguagesCount", String.valueOf(spokenLanguagesCount));
						if(spokenLanguagesCount > 0)
						{
							SharedPreferences.Editor editor = userData.edit();
							editor.putString("USER_SPOKEN_LANGUAGES_JSON", spokenLanguagesJson).commit();

						}


						// The same rule applies to interested languages: an empty array keeps the
						// previously cached value.
						int interestedLanguagesCount = jsonParser.getJSONArrayCount(interestedLanguagesJson);
						NorrozaApplication.log_i("interestedLanguagesCount", String.valueOf(interestedLanguagesCount));
						if(interestedLanguagesCount > 0)
						{
							SharedPreferences.Editor editor = userData.edit();
							editor.putString("USER_INTERESTED_LANGUAGES_JSON", interestedLanguagesJson).commit();
						}
						break;
				}
			}
		}
	}
}
