/*
 * Shows privacy checkboxes for hiding the user's age and, when a usable FB id is stored, for
 * sharing questions and answers, each initialized from booleans in the USER_DATA preferences.
 * Tapping a checkbox starts a settingPut task, which sends the box's checked state as "active" or
 * "deactivated" in an HTTP PUT authenticated with Basic credentials from the stored user id and
 * auth token. The task records the outcome in status_code on the background thread and reads it
 * again in onPostExecute on the UI thread. On 200, the status the server echoes back is written to
 * the preference keys that onCreate reads next time. On 0, 400 or 401, an error toast is shown.
 */
package com.norroza.settings;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * This class is the class for activity of viewing/changing users' privacy.
 */
public class Settings_Privacy extends NorrozaBaseActivity
{
	private LinearLayout shareQuestionsToFacebookLinearLayout, shareAnswersToFacebookLinearLayout;
	private CheckBox hideMyAgeCheckBox, shareQuestionsToFacebookCheckBox, shareAnswersToFacebookCheckBox;
	
	/**
	 * Read once from USER_DATA in onCreate and passed to every settingPut task; each is an empty
	 * string when nothing is stored.
	 */
	private String userId, password, userFBId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		norrozaApplication.activities.add(this);
		
		setContentView(R.layout.activity_settings_privacy);
		
        initTitleBar();
		
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_privacy));
		titleBarTextview.setEnabled(false);
		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);		
		titleBarLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				finish();
			}
		});
		
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		
		// Declared final so the click listeners below can capture it and pass it to each task.
		final SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		userFBId = userData.getString("USER_FB_ID", "");
		
		shareQuestionsToFacebookLinearLayout = (LinearLayout) findViewById(R.id.settings_privacy_share_questions_to_faceook_linearlayout);
		shareAnswersToFacebookLinearLayout = (LinearLayout) findViewById(R.id.settings_privacy_share_answers_to_faceook_linearlayout);
		
		hideMyAgeCheckBox = (CheckBox) findViewById(R.id.settings_privacy_show_own_age_checkbox);
		
		shareQuestionsToFacebookCheckBox = (CheckBox) findViewById(R.id.settings_privacy_share_questions_to_facebook_checkbox);
		shareAnswersToFacebookCheckBox = (CheckBox) findViewById(R.id.settings_privacy_share_answers_to_facebook_checkbox);
		
		// The initial state comes from USER_SETTING_HIDE_MY_AGE and defaults to false when nothing
		// is stored.
		hideMyAgeCheckBox.setChecked(userData.getBoolean("USER_SETTING_HIDE_MY_AGE", false));
		hideMyAgeCheckBox.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{
				// A CheckBox toggles before its click listener runs, so the task sends the state
				// the user has just chosen; the preference changes only if the server answers 200.
				new settingPut(userData, userId, password, "hide_my_age", hideMyAgeCheckBox).execute();
			}
		});
		
		// A stored FB id counts as present only when it is non-null, non-empty and not the literal
		// text "null".
		if ( userFBId != null && !userFBId.equals("") && !userFBId.equals("null") )
        {
			if ( userFBId != null && !userFBId.equals("") && !userFBId.equals("null") )
	        {
	        	// Both sharing boxes start from their stored values and default to false.
	        	shareQuestionsToFacebookCheckBox.setChecked(userData.getBoolean("USER_SETTING_FB_SHARE_QUESTION", false));
		    	shareAnswersToFacebookCheckBox.setChecked(userData.getBoolean("USER_SETTING_FB_SHARE_ANSWER", false));	        			    	
		    										    				    	
		    	shareQuestionsToFacebookCheckBox.setOnClickListener(new View.OnClickListener() 
				{			
					@Override
					public void onClick(View view) 
					{
						new settingPut(userData, userId, password, "fb_share_question", shareQuestionsToFacebookCheckBox).execute();
					}
				});
		    	
		    	shareAnswersToFacebookCheckBox.setOnClickListener(new View.OnClickListener() 
				{			
					@Override
					public void onClick(View view) 
					{
						new settingPut(userData, userId, password, "fb_share_answer", shareAnswersToFacebookCheckBox).execute();
					}
				});
	        }
        }
		else
		{
			// GONE removes the sharing rows from the layout entirely, so they take no space and
			// their boxes never get listeners.
			shareQuestionsToFacebookLinearLayout.setVisibility(View.GONE);
			shareAnswersToFacebookLinearLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Initialize title bar.
	 */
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
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		norrozaApplication.activities.remove(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{			
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Each instance sends exactly one PUT for one setting. status_code is written in
	 * doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the UI thread.
	 */
	private class settingPut extends AsyncTask<Void, Void, String>
	{
		/**
		 * Returned as the result string on 400 and 401, where onPostExecute only needs a non-null
		 * value to reach its status_code switch.
		 */
		String api = "SETTING_PUT";
		int status_code;
		
		SharedPreferences userData;
		String userId, password, setting_type;
		CheckBox checkBox;
		
		public settingPut(SharedPreferences userData, String userId, String password, String setting_type, CheckBox checkBox)
		{
			this.userData = userData;
			this.userId = userId;
			this.password = password;
			this.setting_type = setting_type;
			this.checkBox = checkBox;
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			/************************************************* Phase One ***********************************************/
			//Phase One create JSON body
			
			JSONObject jsonObject = new JSONObject();
			try 
			{
				// An unchecked box maps to "deactivated" and a checked box to "active"; the body
				// is a single status field.
				if ( !checkBox.isChecked() ) 
					jsonObject.put("status", "deactivated"); //two possible values – ‘active’ and ‘deactivated’
				else
					jsonObject.put("status", "active");
			} 
			catch (JSONException exception) 
			{
				exception.printStackTrace();
			}
		
			/************************************************* Phase Two ***********************************************/
			//Phase Two send HTTP Body
			
			String json = "";
			
			try
			{
				//Send HTTP PUT request		
				OkHttpClient client = new OkHttpClient();
		        // Connect timeout of 10 s and read timeout of 30 s; if either is exceeded, OkHttp
		        // raises the SocketTimeoutException handled below.
		        client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
		        client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
		        
		        // setting_type becomes the last path segment, for example hide_my_age for the age
		        // box.
		        URL url = new URL("https://api.example/api/setting/" + setting_type);  
		         
		        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		        
		        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
		        
		        // Basic credentials pair the stored user id with the auth token used as the
		        // password.
		        String credential = Credentials.basic(userId, password);
		        
		        Request request = new Request.Builder()
		            .url(url)           		
		            .put(body)
		            .addHeader("Authorization", credential)
		        	.build();
		        
		        // Blocking call, which is allowed here because doInBackground runs off the UI
		        // thread.
		        Response response = client.newCall(request).execute();
		        
		        status_code = response.code();
		        
		        /************************************************* Phase Three ***********************************************/
		        //Phase Three handle HTTP RESPONSE
		        
		        switch(status_code)
		        {
		        	// Only a 200 reads the body, and onPostExecute later parses that body for
		        	// setting, status and user_id.
		        	case 200:  //OK
		        		
		        		json = response.body().string();
		        		
		        		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
		        		NorrozaApplication.log_i("JSON", json);
		        		
		        		break;
		        		
		        	case 400: //Bad request
		        		
		        		json = api;
		        		
		        		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or setting type or status set..");
		        		
		        		break;
		        		
		        	case 401: //Not authorized
		        		
		        		json = api;
		        		
		        		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
		        		
		        		break;
		        		
		        	// Any other HTTP code is folded into 0, so onPostExecute shows the same error
		        	// toast as for a network failure.
		        	default: //Unknown error
		        		
		        		json = "SW";
		        		
		        		status_code = 0;
		        		
		        		NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
		        		
		        		break;
		        }	 
			}
			
			catch (SocketTimeoutException socketTimeoutException) 
			{
				//Connection timeout		
				NorrozaApplication.log_i("Socket Timeout Exception: ", socketTimeoutException.toString());
				
		        // Timeouts, I/O errors and any other exception all leave status_code at 0; they
		        // differ only in the returned string ("CTE" or "SW"), which onPostExecute does not
		        // check.
		        status_code = 0;
		        
		        json = "CTE";    			        
			}
			
			catch ( IOException iOException )
	    	{
				NorrozaApplication.log_i("IOException: ", iOException.toString());
				status_code = 0;
		        json = "SW";
			}
			
		    catch ( Exception exception ) 
		    {
		    	NorrozaApplication.log_i("Exception: ", exception.toString());
		    	
		    	status_code = 0;
		        json = "SW";
			}

			return json;
		}
		
		@Override
		protected void onPostExecute(String results) 
		{	
			if (results != null) 
			{				
				// status_code can only hold 0, 200, 400 or 401 at this point, because
				// doInBackground maps every other outcome to 0.
				switch(status_code)
				{
					case 0:
						
						utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						
						break;
						
					case 200:
						
						// The setting and status echoed by the server, not the local checkbox,
						// decide what is stored; for example, setting fb_share_answer with status
						// active stores USER_SETTING_FB_SHARE_ANSWER = true.
						String setting = jsonParser.getJSONObjectResults(results, "setting");
						String status = jsonParser.getJSONObjectResults(results, "status");
						String user_id = jsonParser.getJSONObjectResults(results, "user_id");		
						
						NorrozaApplication.log_i("setting", setting);
						NorrozaApplication.log_i("status", status);
						NorrozaApplication.log_i("user_id", user_id);
						
						// Any status other than "active" is stored as false, and a setting name
						// outside these three writes nothing.
						if ( setting.equals("hide_my_age") )
						{
							if ( status.equals("active") )
							{
								// commit() writes synchronously, so the value is saved before
								// onPostExecute returns and is what onCreate uses to set the box
								// next time.
								userData.edit().putBoolean("USER_SETTING_HIDE_MY_AGE", true).commit();
							}
							else
							{
								userData.edit().putBoolean("USER_SETTING_HIDE_MY_AGE", false).commit();
							}
						}
						else if ( setting.equals("fb_share_question") )
						{
							if ( status.equals("active") )
							{
								userData.edit().putBoolean("USER_SETTING_FB_SHARE_QUESTION", true).commit();
							}
							else
							{
								userData.edit().putBoolean("USER_SETTING_FB_SHARE_QUESTION", false).commit();
							}
						}
						else if ( setting.equals("fb_share_answer") )
						{
							if ( status.equals("active") )
							{
								userData.edit().putBoolean("USER_SETTING_FB_SHARE_ANSWER", true).commit();
							}
							else
							{
								userData.edit().putBoolean("USER_SETTING_FB_SHARE_ANSWER", false).commit();
							}
						}
						
						break;
						
					case 400:
						
						utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						
						break;
					
					case 401:
						
						utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.sorry_there_is_something_wrong_during_changing_setting_string), Toast.LENGTH_SHORT);
						
						break;
						
					default:
						
						break;
				}
			} 				
		}
	}
}
