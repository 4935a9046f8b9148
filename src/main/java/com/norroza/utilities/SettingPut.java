/*
 * Sends an authenticated HTTP PUT that switches one named setting on the server. On a 200 reply it
 * copies the setting's returned state into a boolean shared preference. doInBackground leaves the
 * status in `status_code`, and onPostExecute acts only when that value is 200, so any other
 * outcome leaves the preferences unchanged and shows nothing.
 */
package com.norroza.utilities;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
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
 * Sets a user setting to active or deactivated on the server and stores the
 * returned state in the shared preferences.
 */
public class SettingPut extends AsyncTask<Void, Void, String> {

	/**
	 * Returned for 400 and 401. onPostExecute ignores those statuses, so the tag is never
	 * inspected.
	 */
	String api = "SETTING_PUT";
	/**
	 * Set on the background thread and read in onPostExecute. The default branch and every
	 * exception reset it to 0.
	 */
	int status_code;
	String userId;
	String password;
	/**
	 * Used only in onPostExecute, where it is written on the UI thread after a successful reply.
	 */
	SharedPreferences userData;
	String setting_type;
	boolean check;

	/**
	 * @param userData  Get Shared Preferences
	 * @param userId     User Id
	 * @param password   Password
	 * @param setting_type     Setting to change
	 * @param check   true to activate the setting, false to deactivate it
	 */
	public SettingPut(SharedPreferences userData, String userId, String password, String setting_type, boolean check) {		
		this.userData = userData;
		this.userId = userId;
		this.password = password;
		this.setting_type = setting_type;
		this.check = check;
	}

	@Override
	protected String doInBackground(Void... v) {
		String jsonArrayResults = null;
	
		//Create http PUT body with needed parameters
		JSONObject JSON_OBJECT = new JSONObject();
		
		try {
			
			// true sends {"status":"active"}, and false sends {"status":"deactivated"}.
			if(check == true){
				JSON_OBJECT.put("status", "active");
			} else {
				JSON_OBJECT.put("status", "deactivated");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		///Execute OKHTTP PUT-Request
		try {	
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
			client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
			// The setting name becomes the last path segment; for example, "fb_share_answer"
			// targets .../api/setting/fb_share_answer.
			URL url = new URL("https://api.qa-service.example/api/setting/" + setting_type);
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, JSON_OBJECT.toString());
			String credential = Credentials.basic(userId, password);

			Request request = new Request.Builder()
					.url(url)
					.put(body)
					.addHeader("Authorization", credential)
					.build();

			Response response = client.newCall(request).execute();
								
			//Get statuscode
			status_code = response.code();	
	
			switch (status_code) {
				case 200:
					jsonArrayResults = response.body().string();
			
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
					NorrozaApplication.log_i("JSON", jsonArrayResults);

					break;
				case 400:
					jsonArrayResults = api;
			
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or setting type or status set..");
				
					break;			
				case 401:
					jsonArrayResults = api;
				
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
			
					break;
				///Catch every other not declared status code.
				default:
					// The real status is replaced by 0 before logging, so the log line reads
					// STATUS_CODE_0 for, say, a 500 reply.
					status_code = 0;
					jsonArrayResults = "SW";
			
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
										
					break;
			}
			
		} catch (SocketTimeoutException se) {
			NorrozaApplication.log_i("Socket Timeout Exception: ", se.toString());
			
			status_code = 0; // timeout
			// "CTE" marks a timeout and "SW" marks other failures. onPostExecute treats both like
			// any other non-200 result.
			jsonArrayResults = "CTE";
		}
		catch (IOException e) {
			NorrozaApplication.log_i("IOException: ", e.toString());
			
			status_code = 0;
			jsonArrayResults = "SW";					
		} 
		catch (Exception e) {
			NorrozaApplication.log_i("Exception: ", e.toString());
			
			status_code = 0;
			jsonArrayResults = "SW";	
		}
		
		return jsonArrayResults;
	}

	@Override
	protected void onPostExecute(String results) {
		//Check results
		if(results != null) {
			
			switch(status_code) {
				case 200:
					
					///Extract relevant parts from JSON response
					JSONParser jsonParser = new JSONParser();
					// The preference is chosen by the setting name in the server's reply, not by
					// the setting_type that was sent.
					String setting = jsonParser.getJSONObjectResults(results, "setting");
					String status = jsonParser.getJSONObjectResults(results, "status");
					String user_id = jsonParser.getJSONObjectResults(results, "user_id");
					
					//Debug
					NorrozaApplication.log_i("setting", setting);					
					NorrozaApplication.log_i("status", status);
					NorrozaApplication.log_i("user_id", user_id);
					
					// Only these three names map to preference keys. Any other setting in the
					// reply is logged and otherwise ignored.
					if(setting.equals("fb_share_question")){
						
						// Any status other than exactly "active", including "deactivated", stores
						// false.
						if(status.equals("active")) {
							// commit() writes to storage synchronously, here on the UI thread
							// because onPostExecute runs there.
							userData.edit().putBoolean("USER_SETTING_FB_SHARE_QUESTION", true).commit();
						} else {
							userData.edit().putBoolean("USER_SETTING_FB_SHARE_QUESTION", false).commit();
						}
						
					} else if(setting.equals("fb_share_answer")){
						
						if(status.equals("active")) {
							userData.edit().putBoolean("USER_SETTING_FB_SHARE_ANSWER", true).commit();
						} else {
							userData.edit().putBoolean("USER_SETTING_FB_SHARE_ANSWER", false).commit();
						}
						
					} else if(setting.equals("quickblox_signed_up")){
						
						if(status.equals("active")) {
							userData.edit().putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", true).commit();
						} else {
							userData.edit().putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", false).commit();
						}
						
					}
					
					break;
	  		 	// Statuses 400, 401 and 0 reach this branch and have no effect beyond the logging
	  		 	// done in doInBackground.
	  		 	default:						
					break;
			}
		}
	}
}
