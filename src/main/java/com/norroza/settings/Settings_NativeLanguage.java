/*
 * Lets the user pick a native language from a single-choice list and, after confirmation, sends it
 * to the server and refreshes the locally stored user profile. onCreate reads the stored
 * credentials and current language code from the USER_DATA preferences, fills the list and checks
 * the current language; clicking a different language reveals the save button. Save opens a
 * confirmation dialog whose OK button starts nativeLanguagePut, a background PUT with Basic
 * authentication. On HTTP 200 that task sets a changed flag, starts userGet and finishes the
 * activity; userGet then fetches the user record and rewrites the profile, settings and language
 * lists in the same preferences. The code and name arrays must stay index-aligned, because list
 * positions index both.
 */
package com.norroza.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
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
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared in this class, such as the title bar views,
 * loadingProgressDialog, utilities, jsonParser and norrozaApplication, are inherited from
 * NorrozaBaseActivity.
 */
public class Settings_NativeLanguage extends NorrozaBaseActivity {
	
	// View
	private ListView nativeLanguageListView;

	private ArrayAdapter<String> adapter;
	private ArrayList<String> arrayList = new ArrayList<String>();	
	/**
	 * Number of languages after sorting; it bounds both the loop that fills arrayList and the
	 * search for the stored code.
	 */
	public int listItemCount;
	
	// Variables
	private String nativeLanguageCode;
	/**
	 * Code of the most recently clicked row; it stays null until the first click, which is also
	 * the earliest point the save button can be enabled.
	 */
	private String newNativeLanguageCode; 
	/**
	 * Parallel to languagesName: languagesCode[i] is the code for the name shown at
	 * languagesName[i].
	 */
	private String languagesCode[];
	private String languagesName[];
	
	// Credentials
	private String userId;
	/**
	 * Auth token read from USER_NORROZA_AUTHTOKEN; both requests send it as the Basic-auth
	 * password, with userId as the user name.
	 */
	private String password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Adding this activity to the activity list
        norrozaApplication.activities.add(this);
        
        // The layout must be set before initTitleBar and findViewById, since both look views up in
        // it.
        setContentView(R.layout.activity_settings_native_language);       
		
        // Calling custom title bar
        initTitleBar();		
		
        // Title
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_native_language));
		titleBarTextview.setEnabled(false);
		
		// Left button
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings_NativeLanguage.this.finish();
			}
		});
		
		// Right button - save button
		titleBarRightButton.setImageResource(R.drawable.save_n);
		// The save button starts hidden and disabled, and only a click on a language other than
		// the stored one reveals it.
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		
		// Adding the progress dialog from imported class
		loadingProgressDialog = new LoadingProgressDialog(this);
		
		// List view
		nativeLanguageListView = (ListView) findViewById(R.id.settings_native_languages_listview); 
		
		// Shared Preferences
		SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		// Missing keys give empty strings; userId is also appended to both request URLs.
		userId = sharedPreferences.getString("USER_NORROZA_ID", ""); 
		password = sharedPreferences.getString("USER_NORROZA_AUTHTOKEN", "");
		// Compared against languagesCode entries both to pre-check a row and to decide whether a
		// clicked row differs from the saved language.
		nativeLanguageCode = sharedPreferences.getString("USER_NATIVE_LANGUAGE", ""); 
		
		// Languages
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		
		// Code and name arrays are passed together; afterwards index i must still pair a code with
		// its name, or clicks and the dialog would send one language while showing another.
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);		
		
		listItemCount = languagesName.length;
		
		for(int i=0; i<listItemCount; i++){
			arrayList.add(languagesName[i]);
		}
		
		// The adapter is backed by languagesName itself, so a row position is directly an index
		// into languagesName and languagesCode.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, languagesName);
		nativeLanguageListView.setAdapter(adapter);
		nativeLanguageListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Checks every row whose code equals the stored one; if none matches, no row starts
		// checked and saving needs a click on any row.
		for(int i=0; i<listItemCount; i++){
			if(languagesCode[i].equals(nativeLanguageCode)){	// Check the current native language
				// setSelection scrolls the list so the checked row is visible, and setItemChecked
				// shows its radio mark.
				nativeLanguageListView.setSelection(i);
				nativeLanguageListView.setItemChecked(i, true);
			}
		}	
				
		nativeLanguageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// For example, with "en" stored, clicking the row coded "de" shows the save
				// button, and clicking back on "en" hides it again.
				newNativeLanguageCode = languagesCode[position];
				
				if(!newNativeLanguageCode.equals(nativeLanguageCode)){
					titleBarRightButton.setVisibility(View.VISIBLE);
					titleBarRightButton.setEnabled(true);
				}
				else{
					titleBarRightButton.setVisibility(View.INVISIBLE);
					titleBarRightButton.setEnabled(false);
				}
			}
		});	
		
		// Right button - save button
		titleBarRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NorrozaApplication.log_i("OLD_NATIVE_LANGUAGE_CODE", nativeLanguageCode);
				NorrozaApplication.log_i("NEW_NATIVE_LANGUAGE_CODE", newNativeLanguageCode);
				// newNativeLanguageCode is set here because the button is only enabled after a row
				// click has assigned it.
				showChangeLanguageWarningDialog(newNativeLanguageCode);
			}
		});		
		
	}

	/**
	 * Binds the title bar views from the layout into the inherited fields; onCreate calls it right
	 * after setContentView.
	 */
	private void initTitleBar(){
		// Calling custom title bar
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	/**
	 * Starts the analytics session paired with activityStop in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Google analytics: the easy way
		EasyTracker.getInstance(this).activityStart(this);		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Google analytics: the easy way
		EasyTracker.getInstance(this).activityStop(this);		
	}	
	
	/**
	 * Undoes the add to norrozaApplication.activities made in onCreate, so the list does not keep
	 * this finished activity.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();        
        // Remove the current activity from activity list
        norrozaApplication.activities.remove(this);
    }

	/**
	 * Builds a confirmation dialog naming the chosen language; the parameter shadows the field of
	 * the same name, so the value passed in from the click handler is what gets sent.
	 */
	private void showChangeLanguageWarningDialog(final String newNativeLanguageCode){
		String tempNewNativeLanguageName = "";
		
		// Looks up the display name by scanning for the matching code; if no code matches, the
		// name stays empty and the message is shown without one.
		for (int i=0; i<languagesName.length; i++){
			if(newNativeLanguageCode.equals(languagesCode[i])){
				tempNewNativeLanguageName = languagesName[i];
			}
		}
		
		final String newNativeLanguageName = tempNewNativeLanguageName;
		
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
		// The message string is formatted with the language name, for example showing the name
		// found at the same index as the chosen code.
		materialDialog.content(getApplicationContext().getResources().getString(R.string.settings_are_you_sure_to_change_native_language_warning_dialog_message_string, newNativeLanguageName));
		materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));	
		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		// Only onPositive is overridden, so Cancel just closes the dialog and the list selection
		// and save button stay as they were.
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// A new task object is created for each confirmation because an AsyncTask can be
				// executed only once.
				new nativeLanguagePut(newNativeLanguageCode).execute();
			}
		});
					
		materialDialog.show();		
	}

	// A task to PUT the change of the native language 
	private class nativeLanguagePut extends AsyncTask<Void, Void, String>{
		/**
		 * Per-task copy of the confirmed code, so the request sends the value chosen when OK was
		 * pressed.
		 */
		String newNativeLanguageCode;
		/**
		 * Written in doInBackground and read in onPostExecute; by the time onPostExecute runs it
		 * holds 200, 400, 401, 402 or 0.
		 */
		int status_code;
		/**
		 * Returned as the result on 400, 401 and 402 so the response dialog can tell which call
		 * failed.
		 */
		String api = "NATIVELANGUAGE_PUT";
		
		public nativeLanguagePut(String newNativeLanguageCode){
			this.newNativeLanguageCode = newNativeLanguageCode;
		}
		
		@Override
		protected void onPreExecute() {
			// Paired with the call passing 1 in onPostExecute, which runs on every outcome
			// including errors.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... arg0) {	
			
			String result = null;
		
			JSONObject json = new JSONObject();
			
	        try {
	            // The body becomes {"native_language": code}; if put fails, the object stays empty
	            // and the request is still sent.
	            json.put("native_language", newNativeLanguageCode);  
	        } catch (JSONException e) {
	        	NorrozaApplication.log_i("JSONException", e.toString());
	        }	
	        
			try{
				OkHttpClient okClient = new OkHttpClient();
				// Connect timeout 10000 ms and read timeout 30000 ms; exceeding either ends in the
				// SocketTimeoutException branch.
				okClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				okClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				
				// The user id is part of the path, so the PUT targets the account named by the
				// stored USER_NORROZA_ID.
				URL url = new URL("https://api.langapp.example/api/nativelanguage/"+userId);
	   	     
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				
				// JSON payload
				RequestBody body = RequestBody.create(JSON, json.toString());
				
				String credential = Credentials.basic(userId, password);
				
				Request request = new Request.Builder()
				.url(url)
				.put(body)
				.addHeader("Authorization", credential)
				.build();
				
				// execute() blocks until the response arrives, which is why this runs in
				// doInBackground and not on the main thread.
				Response response = okClient.newCall(request).execute();	
				
				status_code = response.code();	
								
				// Maps the response to the pair read in onPostExecute: 200 gives the body text,
				// 400/401/402 give the api tag, and any other code is folded into status 0 with
				// "SW".
				switch(status_code){
				case 200:
					result = response.body().string();
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Native language was changed successfully.");
					NorrozaApplication.log_i("JSON", result);
					break;
					
				case 400:
					result = api;
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload.");
					break;
						
				case 401:		
					result = api;
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "HTTP Basic Authentication failed.");
					break;	
					
				case 402:
					result = api;
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "User has already changed the native language before and is no more allowed to do so.");
					break;
					
				default: 
					// Resetting to 0 makes any unlisted code, for example 500, reach onPostExecute
					// as status 0 and take its default branch.
					status_code = 0;
					result = "SW";
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Something went wrong.");	
				
				}			
			} catch (SocketTimeoutException e) {
	            // SocketTimeoutException is a subclass of IOException, so it must be caught first
	            // to get its own "CTE" result instead of "SW".
	            status_code = 0;
	            result = "CTE"; 
	            NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
	        } catch (IOException e) {
				status_code = 0;
				result = "SW";
				NorrozaApplication.log_i("IOException: ", e.toString());
			} catch (Exception e) {
				status_code = 0;
				result = "SW";
				NorrozaApplication.log_i("Exception: ", e.toString());
			}
			
			return result;		
		}
		
		@Override
		protected void onPostExecute(String results) {
			// Runs on the main thread after doInBackground, so the UI and preferences can be
			// touched here.
			NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));	
			
			// Dismissal happens before the switch so every outcome, success or error dialog,
			// starts with the progress dialog gone.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
	    	
			switch(status_code){
			// Set the flag USER_NATIVE_LANGUAGE_CHANGED as true since we have updated the native language to the server
			// Run USER_GET api to obtain new data
			// Finish current activity
			case 200:
				SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE);
				// commit() writes synchronously, so the flag is stored before userGet starts and
				// before the activity finishes.
				sharedPreferences.edit().putBoolean("USER_NATIVE_LANGUAGE_CHANGED", true).commit();
				// userGet is an inner class holding a reference to this activity, so it still
				// reads userId and password and writes preferences after finish() below.
				new userGet().execute();				
				finish();				
				// Replaces the default close animation with a fade, and must follow finish() to
				// apply to it.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;	
				
			// User has already changed the native language
			case 402:
				// Differs from the default branch only in the fourth argument, passing 1 instead
				// of 0 for the 402 case.
				utilities.createHttpResponseDialog(status_code, results, Settings_NativeLanguage.this, 1, Settings_NativeLanguage.this);
				break;
				
			default:
				// Covers 400, 401 and 0; results carries the api tag, "SW" or "CTE" to describe
				// the failure.
				utilities.createHttpResponseDialog(status_code, results, Settings_NativeLanguage.this, 0, Settings_NativeLanguage.this);
			}
			
			super.onPostExecute(results);
		}
	}
	
	// A task to get the data from the server for refreshing the user_data just after user had changed the native language
	private class userGet extends AsyncTask<Void, Void, String>{
		/**
		 * Kept as a field, though it is only used inside doInBackground.
		 */
		URL url;
		int status_code;
		/**
		 * Tag returned on 400 and 401, matching the error convention of nativeLanguagePut.
		 */
		String api = "USER_GET";
		
		/**
		 * Shows no progress dialog; this task is started immediately before the activity finishes
		 * and reports nothing visible.
		 */
		@Override
		protected void onPreExecute() {	
		}
		
		@Override
		protected String doInBackground(Void... arg0) {		
			
			String result = null;	
			
			try{
				OkHttpClient okClient = new OkHttpClient();
				okClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				okClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);				
				
				// Fetches the full user record for the same account the PUT just updated.
				url = new URL("https://api.langapp.example/api/user/"+userId);
				
				String credential = Credentials.basic(userId, password);
				
				Request request = new Request.Builder()
				.url(url)
				.addHeader("Authorization", credential)
				.build();
				
				Response response = okClient.newCall(request).execute();	
				
				status_code = response.code();	
								
				// Same mapping as the PUT task but without a 402 case, so 402 falls to status 0
				// with "SW".
				switch(status_code){
				case 200:			
					result = response.body().string();
					
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Get request successful.");
					break;
						
				case 400:		
					result = api;					
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
					break;			
				
				case 401:		
					result = api;					
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "HTTP Basic Authentication failed.");
					break;	
										
				default: 
					status_code = 0;
					result = "SW";					
					NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code), "Something went wrong.");	
				}			
			} catch (SocketTimeoutException e) {
	            status_code = 0;
	            result = "CTE";	            
	            NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
	        } catch (IOException e) {
				status_code = 0;
				result = "SW";			
				NorrozaApplication.log_i("IOException: ", e.toString());
			} catch (Exception e) {
				status_code = 0;
				result = "SW";					
				NorrozaApplication.log_i("Exception: ", e.toString());
			}
			
			return result;		
		}
		
		@Override
		protected void onPostExecute(String results) {
			
			// Guard against a null result; the statuses are then checked only for 200.
			if (results == null) {
				return;
			}
			
			// Only a 200 response updates stored data; every error status is dropped without a
			// dialog, leaving the previous preferences unchanged.
			switch(status_code){
			case 200:
				// Get different JSONObject from the whole json result
				String User = jsonParser.getJSONObjectResults(results, "User"); 
				String Languages = jsonParser.getJSONObjectResults(results, "Languages");
				String Settings = jsonParser.getJSONObjectResults(results, "Settings");	
				String Spoken = jsonParser.getJSONObjectResults(results, "Spoken");	
				// The User fields below go into one editor chain committed once, together with the
				// raw Languages JSON and an update timestamp; USER_NATIVE_LANGUAGE is overwritten
				// with the server's value, and spam_count and is_tutor go through
				// Integer.parseInt, so they must arrive as numeric text.
				String Interested = jsonParser.getJSONObjectResults(results, "Interested");	
				
				// Shared preferences
				SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE);
				
				// Writing USER_DATA JSONObject data into shared preferences
				sharedPreferences.edit()
				.putString("USER_NAME", jsonParser.getJSONObjectResults(User, "name")) 
				.putString("USER_EMAIL", jsonParser.getJSONObjectResults(User, "email"))	
				.putString("USER_DATA_USER_PROFILE_PIC", jsonParser.getJSONObjectResults(User, "profile_pic"))
				.putString("USER_FB_ID", jsonParser.getJSONObjectResults(User, "fb_id"))	
				.putString("USER_FB_AUTHTOKEN", jsonParser.getJSONObjectResults(User, "fb_authtoken"))	
				.putString("USER_NATIVE_LANGUAGE", jsonParser.getJSONObjectResults(User, "native_language"))	
				.putString("USER_ASSOC_COUNTRY", jsonParser.getJSONObjectResults(User, "assoc_country"))	
				.putString("USER_BIRTHDAY", jsonParser.getJSONObjectResults(User, "birthday"))	
				.putString("USER_GENDER", jsonParser.getJSONObjectResults(User, "gender"))	
				.putString("USER_CREDITS", jsonParser.getJSONObjectResults(User, "credits"))	
				.putString("USER_EXPERIENCE", jsonParser.getJSONObjectResults(User, "experience"))	
				.putString("USER_LOCATION_CITY", jsonParser.getJSONObjectResults(User, "city"))	
				.putString("USER_LOCATION_COUNTRY", jsonParser.getJSONObjectResults(User, "country"))	
				.putString("USER_LOCATION_CONTINENT", jsonParser.getJSONObjectResults(User, "continent"))	
				.putInt("USER_SPAM_COUNT", Integer.parseInt(jsonParser.getJSONObjectResults(User, "spam_count")))	
				.putInt("USER_IS_TUTOR", Integer.parseInt(jsonParser.getJSONObjectResults(User, "is_tutor")))	
				.putString("USER_STATUS", jsonParser.getJSONObjectResults(User, "status"))	
				.putString("USER_STD_TARGET_LANGUAGE", jsonParser.getJSONObjectResults(User, "std_target_language"))
				.putString("USER_STD_MEDIUM_LANGUAGE", jsonParser.getJSONObjectResults(User, "std_medium_language"))
				.putString("USER_STD_TARGET_GENDER", jsonParser.getJSONObjectResults(User, "std_target_gender"))	
				.putString("USER_STD_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(User, "std_target_age_from"))	
				.putString("USER_STD_TARGET_AGE_TO", jsonParser.getJSONObjectResults(User, "std_target_age_to"))	
				.putString("USER_STD_TARGET_LOCATION", jsonParser.getJSONObjectResults(User, "std_target_location"))	
				.putString("USER_STD_TARGET_FLUENCY", jsonParser.getJSONObjectResults(User, "std_target_fluency"))	
				.putString("USER_STD_TARGET_COUNTRY", jsonParser.getJSONObjectResults(User, "std_target_country"))	
				.putString("USER_BROWSE_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(User, "browse_target_language"))	
				.putString("USER_BROWSE_INTEREST_LANGUAGE", jsonParser.getJSONObjectResults(User, "browse_interest_language"))
				.putString("USER_BROWSE_TARGET_GENDER", jsonParser.getJSONObjectResults(User, "browse_target_gender"))
				.putString("USER_BROWSE_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(User, "browse_target_age_from"))
				.putString("USER_BROWSE_TARGET_AGE_TO", jsonParser.getJSONObjectResults(User, "browse_target_age_to"))	
				.putString("USER_BROWSE_TARGET_AGE_LOCATION", jsonParser.getJSONObjectResults(User, "browse_target_location"))
				.putString("USER_BROWSE_TARGET_AGE_FLUENCY", jsonParser.getJSONObjectResults(User, "browse_target_fluency"))
				.putString("USER_BROWSE_TARGET_AGE_COUNTRY", jsonParser.getJSONObjectResults(User, "browse_target_country"))	
				.putString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(User, "current_question_target_language"))	
				.putString("USER_CURRENT_QUESTION_TAEGET_GENDER", jsonParser.getJSONObjectResults(User, "current_question_target_gender"))	
				.putString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", jsonParser.getJSONObjectResults(User, "current_question_target_age_from"))	
				.putString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", jsonParser.getJSONObjectResults(User, "current_question_target_age_to"))	
				.putString("USER_CURRENT_QUESTION_TAEGET_LOCATION", jsonParser.getJSONObjectResults(User, "current_question_target_location"))	
				.putString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", jsonParser.getJSONObjectResults(User, "current_question_target_country"))
				.putString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", jsonParser.getJSONObjectResults(User, "current_question_target_fluency"))
				.putString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", jsonParser.getJSONObjectResults(User, "current_question_minimum_credits"))	
				.putString("USER_LANGUAGES_JSON", Languages)
				.putLong("USER_DATA_UPDATE_TIME", utilities.getCurrentUnixTimeStamp())
				.commit();
			
				// Writing User Settings JSONArray data into shared preferences				
				int settingsCount = jsonParser.getJSONArrayCount(Settings);
				
				// With zero settings nothing below runs, so settings keys from earlier runs keep
				// their old values.
				if (settingsCount > 0){				
					
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Stores the raw settings array first; the loop then derives one boolean key
					// per known setting type.
					editor.putString("USER_DATA_USER_SETTINGS_JSON", Settings).commit();
					
					// Get settings array from parser
					String[] setting_type = jsonParser.getJSONArrayResults(Settings, "setting_type");
					// Parallel arrays read with the same index i, for 0 <= i < settingsCount, so
					// both must have at least settingsCount entries.
					String[] setting_status = jsonParser.getJSONArrayResults(Settings, "setting_status");
					
					// this will select exact setting_type
					for (int i=0; i<settingsCount; i++) {
						
						// Each known setting_type maps to one boolean key: the status "active"
						// stores true and any other status stores false; unknown types are
						// skipped.
						if(setting_type[i].equals("new_answer_mobile")){
							
							// store whether the setting is active in shared preferences
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", false);
							}
						}
							
						else if (setting_type[i].equals("new_answer_email")){
							
							if(setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", false);
							}
						}
							
						else if (setting_type[i].equals("new_question_email")){
							
							if (setting_status[i].equals("active")){
								// This branch and the next few commit right away, while the rest
								// wait for the commit after the loop; both end up persisted.
								editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", true).commit();
							}else{
								editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false).commit();
							}
						}
							
						else if (setting_type[i].equals("new_question_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true).commit();
							}else{
								editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", false).commit();
							}
						}
							
						else if (setting_type[i].equals("new_comment_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true).commit();	
							}else{
								editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", false).commit();
							}
						}
							
						else if (setting_type[i].equals("new_comment_email")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true).commit();		
							}else{
								editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", false).commit();
							}
						}
							
						else if (setting_type[i].equals("new_follower_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", false);
							}
						}
							
						else if (setting_type[i].equals("new_follower_email")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", false);
							}
						}
							
						else if (setting_type[i].equals("answer_classified_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true);
							}else{
								editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", false);
							}
						}
							
						else if (setting_type[i].equals("answer_classified_email")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true);
							}else{
								editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", false);
							}
						}
							
						else if (setting_type[i].equals("new_xp_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", false);
							}
						}
							
						else if (setting_type[i].equals("new_xp_email")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", false);
							}
						}
							
						else if (setting_type[i].equals("new_credits_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", false);
							}
						}
							
						else if (setting_type[i].equals("new_credits_email")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true);
							}else{
								editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", false);
							}
						}
							
						else if (setting_type[i].equals("question_closed_distribute_mobile")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", true);
							}else{
								editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", false);
							}
						}
							
						else if (setting_type[i].equals("question_closed_distribute_email")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", true);
							}else{
								editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", false);
							}
						}
							
						else if (setting_type[i].equals("fb_share_question")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", true);
							}else{
								editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", false);
							}
						}
							
						else if (setting_type[i].equals("fb_share_answer")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", true);
							}else{
								editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", false);
							}
						}
							
						else if (setting_type[i].equals("native_language_changed")){
							
							if (setting_status[i].equals("active")){
								// When the server sends this setting, it overwrites the true flag
								// stored by nativeLanguagePut on success, so the server's value
								// wins.
								editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", true);
							}else{
								editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", false);
							}
						}
							
						else if (setting_type[i].equals("quickblox_signed_up")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", true);
							}else{
								editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", false);
							}
						}
							
						else if (setting_type[i].equals("livehelp_available")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", true);
							}else{
								editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", false);
							}
						}
							
						else if (setting_type[i].equals("livehelp_requested")){
							
							if (setting_status[i].equals("active")){
								editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", true);
							}else{
								editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", false);
							}
						}
					}
					// Persists every value put during the loop, including branches that did not
					// commit themselves.
					editor.commit();
				}
				
				// Writing spoken language JSONArray data into shared preferences				
				int spokenLanguagesCount = jsonParser.getJSONArrayCount(Spoken);
				NorrozaApplication.log_i("spokenLanguagesCount", String.valueOf(spokenLanguagesCount));
				
				// An empty spoken list writes nothing, so a previously stored
				// USER_SPOKEN_LANGUAGES_JSON stays in place.
				if (spokenLanguagesCount > 0){				
					
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("USER_SPOKEN_LANGUAGES_JSON", Spoken).commit();
				}
				
				// Writing interested language JSONArray data into shared preferences
				int interestedLanguagesCount = jsonParser.getJSONArrayCount(Interested);
				NorrozaApplication.log_i("interestedLanguagesCount", String.valueOf(interestedLanguagesCount));
				
				// Same rule as spoken languages: only a non-empty array replaces
				// USER_INTERESTED_LANGUAGES_JSON.
				if (interestedLanguagesCount > 0){				
					
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("USER_INTERESTED_LANGUAGES_JSON", Interested).commit();
				}
				
				break;
			
			// Statuses 400, 401 and 0 end here with no preference changes.
			default: 
				break;
			}		
		}
	}

}
