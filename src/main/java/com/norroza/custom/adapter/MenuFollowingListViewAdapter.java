/*
 * Binds a list of users, one string map per row, to rows that show a picture, name, country flag,
 * country name and a follow toggle button. Tapping the button, once the network check passes,
 * starts a background task. The task first flips the row's FOLLOWING_STATUS and the button look on
 * the UI thread. It then sends a PUT asking for the opposite status, using the stored id and token
 * as Basic credentials. Finally it shows the status the server returns, or restores the earlier
 * status when the request fails. The caller's list is edited in place, and notifyDataSetChanged
 * redraws the rows after each change.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
import com.norroza.utilities.Utilities;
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
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFollowingListViewAdapter extends BaseAdapter{

	private Activity activity;
	/**
	 * Row maps keyed by USER_PROFILE_PIC, USER_FB_ID, USER_NAME, USER_COUNTRY, FOLLOWING_STATUS
	 * and USER_ID. The list is held by reference, so status edits made by followPut land in the
	 * caller's maps.
	 */
	private ArrayList<HashMap<String, String>> data;
	private JSONParser jsonParser 				= new JSONParser();
	private String userId;
	private String password;
	/**
	 * Parallel to countriesCode: the name at index i belongs to the code at index i, and getView
	 * relies on both arrays having the same order and length.
	 */
	private String[] countriesName;
	private String[] countriesCode;
	private Utilities utilities = new Utilities();
	
	public MenuFollowingListViewAdapter(Activity activity, 
			ArrayList<HashMap<String, String>> data) {
		super();
		this.activity 				= activity;
		this.data 					= data;

		// Credentials are read once, when the adapter is built, and default to an empty string if
		// missing; later changes to these preferences are not seen by this adapter.
		SharedPreferences userData 	= this.activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId 						= userData.getString("USER_NORROZA_ID", "");
		password 					= userData.getString("USER_NORROZA_AUTHTOKEN", "");
		countriesName				= this.activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countriesCode				= this.activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		
	}

	@Override
	public int getCount() {		
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi =convertView;
		final ViewHolder viewHolder;

		// Inflates and looks up child views only when there is no recycled row; a recycled row
		// reuses the holder stored in its tag.
		if(convertView==null){
			final LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
			vi = infalInflater.inflate(R.layout.custom_following_list, null);

			viewHolder = new ViewHolder();			
			viewHolder.mainRelativeLayout = (RelativeLayout) vi.findViewById(R.id.custom_following_list_relativelayout_1);
			viewHolder.userLinearLayout = (LinearLayout) vi.findViewById(R.id.custom_following_list_user_name_and_country_linearlayout);
			viewHolder.userImageView = (ImageView) vi.findViewById(R.id.custom_following_list_user_image);
			viewHolder.userNameTextView  = (TextView) vi.findViewById(R.id.custom_following_list_username_textview);
			viewHolder.userCountryFlagImageView = (ImageView) vi.findViewById(R.id.custom_following_list_flag_imageview);
			viewHolder.userCountryTextView = (TextView) vi.findViewById(R.id.custom_following_list_country_textview);
			viewHolder.followUnfollowButton = (Button) vi.findViewById(R.id.custom_following_list_follow_or_unfollow_button);

			vi.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) vi.getTag();
		}

		utilities.setUserPicture(data.get(position).get("USER_PROFILE_PIC"), data.get(position).get("USER_FB_ID"), viewHolder.userImageView);
		viewHolder.userNameTextView.setText(data.get(position).get("USER_NAME"));
		utilities.setCountryFlag(data.get(position).get("USER_COUNTRY"), viewHolder.userCountryFlagImageView);
		// Linear scan matching USER_COUNTRY against the codes; a match at index 3 shows
		// countriesName[3]. With no match the country text keeps whatever the recycled view last
		// showed, and every row must have USER_COUNTRY set because equals is called on it.
		for(int i=0;i<countriesCode.length;i++) {
			if(data.get(position).get("USER_COUNTRY").equals(countriesCode[i])) {
				viewHolder.userCountryTextView.setText(countriesName[i]);
			}
		}
		
		// Only "following" and "not_following" are styled; any other status leaves the button as
		// the recycled view had it.
		if(data.get(position).get("FOLLOWING_STATUS").equals("following")) {
			viewHolder.followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.following_string));
			viewHolder.followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
		}
		else if(data.get(position).get("FOLLOWING_STATUS").equals("not_following")) {
			viewHolder.followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.follow_string));
			viewHolder.followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
		}

		
		// Final copy captured by the listener so the task updates the button of this exact row.
		final Button tempFollowUnfollowButton = viewHolder.followUnfollowButton;
		// The listener is replaced on every bind so a recycled view sends the request for its
		// current position, not an earlier one.
		viewHolder.followUnfollowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing is sent when the network check fails.
				if(utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_following_main_linearlayout), true)) {
					new followPut(data.get(position).get("USER_ID"), position, tempFollowUnfollowButton).execute();
				}
			}
		});
		
		
		return vi;
	}

	/**
	 * One-shot task per click; the target user, position and button are fixed when it is created,
	 * and execute() runs onPreExecute, doInBackground and onPostExecute in that order.
	 */
	private class followPut extends AsyncTask<Void, Void, String> {

		String api			= "FOLLOW_PUT";
		int position;
		/**
		 * Set in doInBackground and read in onPostExecute; 0 marks any failure that is not a 200,
		 * 400 or 401 reply.
		 */
		int status_code;
		String user_id; 
		Button followUnfollowButton;
		/**
		 * Status before the tap; it drives both the request body and the rollback on failure.
		 */
		String before_follow_status;
		
		public followPut(String user_id,int position, Button followUnfollowButton) {
			this.user_id = user_id;
			this.position = position;
			this.followUnfollowButton = followUnfollowButton;
		}

		@Override
		protected void onPreExecute() {

			NorrozaApplication.log_i("FOLLOW_PUT_PREEXCUTE", data.get(position).get("FOLLOWING_STATUS"));
			// Must be captured before the flip below, which overwrites the same map entry.
			before_follow_status = data.get(position).get("FOLLOWING_STATUS");
			
			// Optimistic toggle, so the button shows the new state before the server answers:
			// "following" becomes "not_following", and the reverse.
			if(data.get(position).get("FOLLOWING_STATUS").equals("following")) {
				followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.follow_string));
				followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
				data.get(position).put("FOLLOWING_STATUS", "not_following");
			}
			else if(data.get(position).get("FOLLOWING_STATUS").equals("not_following"))  {
				followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.following_string));
				followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
				data.get(position).put("FOLLOWING_STATUS", "following");
			}
			
			notifyDataSetChanged();
			
		}

		@Override
		protected String doInBackground(Void... params) {

			String results = null;
			
			// Building Parameters
			JSONObject json = new JSONObject();
			try {	
				// Asks the server for the opposite of the snapshot, e.g. a snapshot of "following"
				// sends {"following_status":"not_following"}. Any other snapshot sends an empty
				// object.
				if(before_follow_status.equals("following")) {
					json.put("following_status", "not_following");
				}
				else if(before_follow_status.equals("not_following"))  {
					json.put("following_status", "following");
				}
				
				NorrozaApplication.log_i("SAVE_JSON_OBJECT", json.toString());
			} catch (JSONException e) {			
				e.printStackTrace();
			}

			try {
				OkHttpClient client = new OkHttpClient();
				// Waits up to 10 seconds to connect and 30 seconds for a reply.
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				// Building Request
				URL url = new URL("https://dynamic.api-host.example/api/follow/"+user_id);
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, json.toString());
				// Basic auth built from the id and token read in the constructor.
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
				.url(url)
				.put(body)
				.addHeader("Authorization", credential)
				.build();

				Response response = client.newCall(request).execute();

				// Getting response status code
				status_code = response.code();

				// A 200 returns the body for parsing. A 400 or 401 returns the "FOLLOW_PUT" tag
				// and keeps its code. Any other code is collapsed to 0 with "SW".
				switch (status_code) {
				
				case 200:
					results = response.body().string();					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),"Put request successful.");
					NorrozaApplication.log_i("JSON", results);
					break;
				case 401:
					results = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),"HTTP Basic Authentication failed.");
					break;
				case 400:
					results = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),"Bad Request - Not all required fields had been set in JSON payload or invalid following_status set.");
					break;
				default:
					status_code = 0;
					results = "SW";
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),"Something went wrong.");
					break;
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				results = "CTE";//connection timeout exception
				status_code = 0;
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				results = "SW";
				status_code = 0;
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				results = "SW";
				status_code = 0;
			}

			return results;
		}

		@Override
		protected void onPostExecute(final String results) {
			
			// Branches on status_code, not on the result text.
			if(results != null) {
				switch (status_code) {
				// The button follows the server's following_status; the map keeps the value set in
				// onPreExecute.
				case 200:
					
					String userId = jsonParser.getJSONObjectResults(results, "user_id");
					String targetUserId = jsonParser.getJSONObjectResults(results, "target_user_id");
					String followingStatus = jsonParser.getJSONObjectResults(results, "following_status");
					
					NorrozaApplication.log_i("userId", userId);
					NorrozaApplication.log_i("targetUserId", targetUserId);
					NorrozaApplication.log_i("following_status", followingStatus);

					if(followingStatus.equals("following")) {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.following_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
					}
					else if(followingStatus.equals("not_following"))  {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.follow_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
					}					
					break;
				// The 400, 401 and 0 branches all put the snapshot back into the map and restyle
				// the button to match it, undoing the optimistic flip.
				case 400:
					
					data.get(position).put("FOLLOWING_STATUS", before_follow_status);
					
					if(before_follow_status.equals("following")) {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.following_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
					}
					else if(before_follow_status.equals("not_following"))  {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.follow_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
					}
					break;
				case 401:
					
					data.get(position).put("FOLLOWING_STATUS", before_follow_status);
					
					if(before_follow_status.equals("following")) {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.following_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
					}
					else if(before_follow_status.equals("not_following"))  {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.follow_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
					}
					break;
				case 0:
					
					data.get(position).put("FOLLOWING_STATUS", before_follow_status);
					
					if(before_follow_status.equals("following")) {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.following_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_follow);
					}
					else if(before_follow_status.equals("not_following"))  {
						followUnfollowButton.setText(activity.getApplicationContext().getResources().getString(R.string.follow_string));
						followUnfollowButton.setBackgroundResource(R.drawable.custom_following_button_status_not_follow);
					}
					break;
				default:
					break;
				}			
				
				// Redraws so every visible row reflects the current maps.
				notifyDataSetChanged();
				
			}
		}
	}
	
	/**
	 * Caches the row's child views so a recycled row skips findViewById.
	 */
	private class ViewHolder {

		RelativeLayout mainRelativeLayout;
		LinearLayout userLinearLayout;
		ImageView userImageView;
		TextView userNameTextView;
		ImageView userCountryFlagImageView;
		TextView userCountryTextView;
		Button followUnfollowButton;
		
	}
}
