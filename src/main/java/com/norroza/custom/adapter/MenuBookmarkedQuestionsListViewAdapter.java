/*
 * Binds a list of question records to rows of a list view for a bookmarked-questions screen, and
 * lets each row's bookmark icon be toggled through an authenticated HTTP PUT. Each record is a
 * string map read by key (USER_ID, QUESTION_ID, QUESTION_TEXT and so on), and a parallel
 * bookmark_status array holds each row's "active" or "deactivated" state by position. A click
 * flips the array entry and icon at once in onPreExecute, sends the opposite status to the server
 * in the background, then keeps the server's answer or restores the earlier state in
 * onPostExecute. Clicking an asker's picture or name opens that user's profile.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
import com.norroza.menu.Menu_BookmarkedQuestions;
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

public class MenuBookmarkedQuestionsListViewAdapter extends BaseAdapter {
	
	/* <====( Initializing variables and classes )====> */
	private Activity activity;
	/**
	 * Rows are read from this list by position. The list is held, not copied, so later size
	 * changes made elsewhere are picked up by getView.
	 */
	private ArrayList<HashMap<String, String>> data;
	/**
	 * Parallel to data by index: bookmark_status[i] is the state of row i, either "active" or
	 * "deactivated".
	 */
	private String[] bookmark_status;
	
	/**
	 * Paired by index with countriesName, so countriesCode[i] is shown as countriesName[i]. Both
	 * resource arrays must keep the same order and length.
	 */
	private String[] countriesCode;
	private String[] countriesName;
	
	private Utilities utilities = new Utilities();
	private JSONParser jsonParser = new JSONParser();
	
	/**
	 * Read once from the USER_DATA preferences and used as the Basic auth user and password for
	 * every bookmark request. A missing value becomes an empty string.
	 */
	private String userId, password;
	
	public MenuBookmarkedQuestionsListViewAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
		
		activity = a;
		data = d;
		// Every row starts as "active". For example, 3 records give {"active","active","active"}.
		bookmark_status = new String[data.size()];
		
		for (int i = 0; i < data.size(); i++) {
			bookmark_status[i] = "active";
		}
		
		// Get user data
		SharedPreferences uData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = uData.getString("USER_NORROZA_ID", "");
		password = uData.getString("USER_NORROZA_AUTHTOKEN", "");
		
		countriesName = activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countriesCode = activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
	}

	@Override
	public int getCount() {
		// Return list count
		return data.size();
	}

	/**
	 * Returns the position boxed as an Integer, not the record map.
	 */
	@Override
	public Object getItem(int position) {
		// Return the position itself
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Return the position itself
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		// A recycled row already carries a ViewHolder in its tag, so view lookups happen only when
		// a row is first inflated.
		if (convertView == null) {
			
			// If convertView is null, inflate layout and
			// add holder items
			
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_bookmark_question_list, null);
			
			holder = new ViewHolder();
			
			holder.askerImageView = (ImageView) convertView.findViewById(
					R.id.custom_bookmark_question_list_asker_image);
			holder.askerNameTextView = (TextView) convertView.findViewById(
					R.id.custom_bookmark_question_list_askername_textview);
			holder.askerCountryFlagImageView = (ImageView) convertView.findViewById(
					R.id.custom_bookmark_question_list_flag_imageview);
			holder.askerCountryTextView = (TextView) convertView.findViewById(
					R.id.custom_bookmark_question_list_country_textview);
			holder.bookmarkImageView = (ImageView) convertView.findViewById(
					R.id.custom_bookmark_question_list_bookmark_imageview);
			holder.questionTextTextView = (TextView) convertView.findViewById(
					R.id.custom_bookmark_question_list_question_textview);
			holder.questionPicAndAudioLinearLayout = (LinearLayout) convertView.findViewById(
					R.id.custom_bookmark_question_list_linearlayout_3);
			holder.questionPicImageView = (ImageView) convertView.findViewById(
					R.id.custom_bookmark_question_list_pic_imageview);
			holder.questionAudioImageView = (ImageView) convertView.findViewById(
					R.id.custom_bookmark_question_list_audio_imageview);
			holder.questionInformationTextView = (TextView) convertView.findViewById(
					R.id.custom_bookmark_question_list_information_textview);
			
			convertView.setTag(holder);
		}
		
		else
			holder = (ViewHolder) convertView.getTag();
		
		// If the data list grew or shrank since the array was built, the array is rebuilt at the
		// new size. Every row is reset to "active", so any "deactivated" marks are dropped.
		if (bookmark_status.length != data.size()) {
			bookmark_status = new String[data.size()];
			for (int i=0; i<data.size(); i++) {
				bookmark_status[i] = "active";
			}
			notifyDataSetChanged();
			NorrozaApplication.log_i("CHAMGE_SIZE", "YESSSS!!!!");
		}
		
		/* Asker Picture */
        utilities.setUserPicture(
				data.get(position).get("USER_PROFILE_PIC"),
				data.get(position).get("USER_FB_ID"),
				holder.askerImageView);
        
        /* If the question was asked by another user,
		 * clicking the picture or name shows that
		 * user's Profile Page */
        if (data.get(position).get("USER_ID").equals(userId)) {
        	// Own questions get no click listener, which also clears a listener left on a recycled
        	// row.
        	holder.askerImageView.setOnClickListener(null);
        	holder.askerNameTextView.setOnClickListener(null);
        }
        else {
        	// The listener opens the profile only when utilities.isConnectedToNetwork reports a
        	// connection.
        	holder.askerImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// If Internet is Connected
					if (utilities.isConnectedToNetwork(
							activity, 
							activity.findViewById(R.id.menu_bookmarked_questions_main_relativelayout), 
							true)) {
						goToUserProfile(position);
					}
				}
			});
			
			holder.askerNameTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// If Internet is Connected
					if (utilities.isConnectedToNetwork(
							activity, 
							activity.findViewById(R.id.menu_bookmarked_questions_main_relativelayout), 
							true)) {
						goToUserProfile(position);
					}
				}
			});
        }
		
        /* Asker Name */
        if (data.get(position).get("USER_NAME") != null
        		&& !data.get(position).get("USER_NAME").equals("")
        		&& !data.get(position).get("USER_NAME").equals("null")) {
        	// The name is set only for a real value. The strings "" and "null" both count as
        	// absent.
        	holder.askerNameTextView.setText(data.get(position).get("USER_NAME"));
        }
        
        /* Asker Country */
        if (data.get(position).get("USER_COUNTRY") != null
        		&& !data.get(position).get("USER_COUNTRY").equals("")
        		&& !data.get(position).get("USER_COUNTRY").equals("null")) {
        	
        	// The flag is set from the two-letter code. The loop then shows the name at the
        	// matching index; for example, if countriesCode[5] equals the code, countriesName[5]
        	// is shown.
        	utilities.setCountryFlag(data.get(position).get("USER_COUNTRY"), holder.askerCountryFlagImageView);
        	for (int i=0; i<countriesCode.length; i++) {
    			if (data.get(position).get("USER_COUNTRY").equals(countriesCode[i]))
    				holder.askerCountryTextView.setText(countriesName[i]);
    		}
        }
        
        /* Question Text */
        if (data.get(position).get("QUESTION_TEXT") != null
        		&& !data.get(position).get("QUESTION_TEXT").equals("")
        		&& !data.get(position).get("QUESTION_TEXT").equals("null")) {
        	holder.questionTextTextView.setText(data.get(position).get("QUESTION_TEXT"));
        } else {
        	// Cleared explicitly so a recycled row doesn't keep another question's text.
        	holder.questionTextTextView.setText("");
        }
        
        /* Question Picture */
        if (data.get(position).get("QUESTION_PIC") != null
        		&& !data.get(position).get("QUESTION_PIC").equals("")
        		&& !data.get(position).get("QUESTION_PIC").equals("null")) {
        	holder.questionPicImageView.setVisibility(View.VISIBLE);
        }
        else {
        	// INVISIBLE rather than GONE, so the icon keeps its space in the layout.
        	holder.questionPicImageView.setVisibility(View.INVISIBLE);
        }
        
        /* Question Audio */
        if (data.get(position).get("QUESTION_AUDIO") != null
        		&& !data.get(position).get("QUESTION_AUDIO").equals("")
        		&& !data.get(position).get("QUESTION_AUDIO").equals("null")) {
        	holder.questionAudioImageView.setVisibility(View.VISIBLE);
        }
        else {
        	holder.questionAudioImageView.setVisibility(View.INVISIBLE);
        }
        
        
        /* Question Information */
        if (data.get(position).get("QUESTION_TIME_STAMP") != null
        		&& !data.get(position).get("QUESTION_TIME_STAMP").equals("")
        		&& !data.get(position).get("QUESTION_TIME_STAMP").equals("null")
        		&& data.get(position).get("QUESTION_ANSWERS") != null
        		&& !data.get(position).get("QUESTION_ANSWERS").equals("")
        		&& !data.get(position).get("QUESTION_ANSWERS").equals("null")) {
        	// Shown only when both the time stamp and the answers value are present, yet only the
        	// time stamp is passed. It must be a decimal number string, as Long.parseLong throws
        	// otherwise.
        	holder.questionInformationTextView.setText(
        			utilities.generateAskInformation(
        					activity,
        					Long.parseLong(data.get(position).get("QUESTION_TIME_STAMP"))));
        }
        
        // Bookmark Image
        if (bookmark_status[position].equals("active")) {
        	holder.bookmarkImageView.setImageResource(R.drawable.custom_bookmark_on_button);
        }
        else if (bookmark_status[position].equals("deactivated")) {
        	holder.bookmarkImageView.setImageResource(R.drawable.custom_bookmark_off_button);
        }
        
        // Captures this row's icon view at bind time so the click task can redraw it directly.
        final ImageView tempBookmarkImageView = holder.bookmarkImageView;
        
        holder.bookmarkImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// If Internet is Connected
				if (utilities.isConnectedToNetwork(
						activity, 
						activity.findViewById(R.id.menu_bookmarked_questions_main_relativelayout), 
						true)) {
					// The current status is passed as the state before the click.
					new bookmarkPut(data.get(position).get("QUESTION_ID"), tempBookmarkImageView,
							position, bookmark_status[position]).execute();
					
					// AsyncTask.execute() runs onPreExecute on this thread before it returns, so
					// bookmark_status[position] has already flipped here. For example, clicking an
					// "active" row sets it to "deactivated", which sets the refresh flag to true.
					if (bookmark_status[position].equals("deactivated"))
						Menu_BookmarkedQuestions.needRefreshMainPageQuestions = true;
					else
						Menu_BookmarkedQuestions.needRefreshMainPageQuestions = false;
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Passes the asker's USER_ID under the key "ID" and fades between screens.
	 */
	private void goToUserProfile(int position) {
		
		Intent userProfileIntent = new Intent(activity, BrowseUserProfile.class);
		
		Bundle b = new Bundle();
		b.putString("ID", data.get(position).get("USER_ID"));
		
		userProfileIntent.putExtras(b);
		
		activity.startActivity(userProfileIntent);
		
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	
	// Holder Items
	private class ViewHolder {
		ImageView askerImageView;
		TextView askerNameTextView;
		ImageView askerCountryFlagImageView;
		TextView askerCountryTextView;
		ImageView bookmarkImageView;
		TextView questionTextTextView;
		LinearLayout questionPicAndAudioLinearLayout;
		ImageView questionPicImageView;
		ImageView questionAudioImageView;
		TextView questionInformationTextView;
	}
	
	/**
	 * Reports the local state, which may still be an unconfirmed, optimistic value while a request
	 * is running.
	 */
	public String getBookmarkStatus(int position) {
		return bookmark_status[position];
	}
	
	/**
	 * Uses the constructor without an image view, so only the array changes and
	 * notifyDataSetChanged redraws the row. Must be called on the UI thread, as the task's
	 * execute() is.
	 */
	public void changeBookmarkStatus(int position) {
		new bookmarkPut(data.get(position).get("QUESTION_ID"),
				position, bookmark_status[position]).execute();
	}
	
	// Bookmark Put task
	private class bookmarkPut extends AsyncTask<Void, Void, String> {
		
		/**
		 * Returned as the result for 400 and 401. onPostExecute branches on status_code, not on
		 * this text.
		 */
		String api = "BOOKMARK_PUT";
		
		String beforeBookmarkStatus;
		/**
		 * Starts as the state before the click. On a 200 response it is replaced by the server's
		 * bookmark_status.
		 */
		String bookmarkStatus;
		String questionId;
		/**
		 * Set in doInBackground and read in onPostExecute. Every outcome other than 200, 400 or
		 * 401, including exceptions, is folded into 0.
		 */
		int position, status_code;
		/**
		 * Null when started from changeBookmarkStatus. Every icon update checks for null first.
		 */
		ImageView questionBookmarkImageView;
		
		public bookmarkPut(String qid, int pos, String bs) {
			questionId = qid;
			position = pos;
			bookmarkStatus = bs;
			// Kept apart from bookmarkStatus so a failed request can restore the state from before
			// the click.
			beforeBookmarkStatus = bookmarkStatus;
			questionBookmarkImageView = null;
		}

		public bookmarkPut(String qid, ImageView iv, int pos, String bs) {
			questionId = qid;
			questionBookmarkImageView = iv;
			position = pos;
			bookmarkStatus = bs;
			beforeBookmarkStatus = bookmarkStatus;
		}
		
		@Override
        protected void onPreExecute() {
			
			// An optimistic flip: "active" becomes "deactivated" and the reverse. The snackbar is
			// shown only when a bookmark is being restored.
			if (bookmarkStatus.equals("active")) {
				if (questionBookmarkImageView != null)
					questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_off_button);
				bookmark_status[position] = "deactivated";
			}
			else if (bookmarkStatus.equals("deactivated")) {
				if (questionBookmarkImageView != null)
					questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_on_button);
				utilities.showBookmarkQuestionSnackbar(
						activity, 
						activity.findViewById(R.id.menu_bookmarked_questions_main_relativelayout));
				bookmark_status[position] = "active";
			}
			
			MenuBookmarkedQuestionsListViewAdapter.this.notifyDataSetChanged();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			String results = "";
			
			JSONObject saveJSONObject = new JSONObject();
			
			try {
				// The body asks for the opposite of the state before the click. For example,
				// "active" sends {"bookmark_status":"deactivated"}. If put throws, the body is
				// "{}".
				if (beforeBookmarkStatus.equals("active"))
					saveJSONObject.put("bookmark_status", "deactivated");
				else if (beforeBookmarkStatus.equals("deactivated"))
					saveJSONObject.put("bookmark_status", "active");
				NorrozaApplication.log_i("SAVE_JSON_OBJECT", saveJSONObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				OkHttpClient client = new OkHttpClient();
				// Connect timeout is 10 s and read timeout is 30 s. A read that runs past 30 s
				// ends in the SocketTimeoutException branch.
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.example/api/bookmark/" + questionId);
				
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				
				RequestBody body = RequestBody.create(JSON, saveJSONObject.toString());
				
				// Builds the HTTP Basic Authorization header value from the stored id and token.
				String credential = Credentials.basic(userId, password);
				
				Request request = new Request.Builder()
			      .url(url)
			      .put(body)
			      .addHeader("Authorization", credential)
			      .build();
				
				// A blocking call. It is allowed here because doInBackground runs off the UI
				// thread.
				Response response = client.newCall(request).execute();
				status_code = response.code();
				
				switch (status_code) {
				case 200:
					results		= response.body().string();
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),  "Put request successful.");
					NorrozaApplication.log_i("JSON", results);
				break;
				case 400:
					results = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),  "Bad Request - Not all required fields had been set in JSON payload or invalid bookmark_status set.");
				break;
				case 401:
					results = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),  "HTTP Basic Authentication failed.");
				break;
				// Any other status, such as 404 or 500, is recorded as 0, so it is treated in
				// onPostExecute like a network failure.
				default:
					status_code = 0;
					results = "SW";
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code),  "Something went wrong.");
				break;
				}
			}
			catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";
			}
			catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			
			return results;
		}
		
		@Override
        protected void onPostExecute(String finalResults) {
			
			if (finalResults != null) {
				/* On success the status returned by the api
				 * is applied; on failure the status from
				 * before the click is restored. */
				
				switch (status_code) {
				// Failure: restore both the icon and the array entry to the state from before the
				// click, undoing onPreExecute.
				case 0:
					if (beforeBookmarkStatus.equals("active")) {
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_on_button);
					}
					else if (beforeBookmarkStatus.equals("deactivated")) {
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_off_button);
					}
					bookmark_status[position] = beforeBookmarkStatus;
					break;
				// Same rollback as case 0, for a rejected payload.
				case 400:
					if (beforeBookmarkStatus.equals("active")) {
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_on_button);
					}
					else if (beforeBookmarkStatus.equals("deactivated")) {
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_off_button);
					}
					bookmark_status[position] = beforeBookmarkStatus;
					break;
				// Same rollback as case 0, for failed authentication.
				case 401:
					if (beforeBookmarkStatus.equals("active")) {
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_on_button);
					}
					else if (beforeBookmarkStatus.equals("deactivated")) {
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_off_button);
					}
					bookmark_status[position] = beforeBookmarkStatus;
					break;
				case 200:
					// The server's reply decides the final state. If the reply has neither known
					// value, the optimistic state from onPreExecute stays.
					bookmarkStatus = jsonParser.getJSONObjectResults(finalResults, "bookmark_status");
					NorrozaApplication.log_i("questionIdFromBookmark", jsonParser.getJSONObjectResults(finalResults, "question_id"));
					NorrozaApplication.log_i("userIdFromBookmark", jsonParser.getJSONObjectResults(finalResults, "user_id"));
					NorrozaApplication.log_i("questionBookmarkStatus", bookmarkStatus);
					
					if (bookmarkStatus.equals("active")) {
						bookmark_status[position] = "active";
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_on_button);
					}
					else if (bookmarkStatus.equals("deactivated")) {
						bookmark_status[position] = "deactivated";
						if (questionBookmarkImageView != null)
							questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_off_button);
					}
					break;
				}
				
				// Redraws the list so getView repaints icons from the settled array, including
				// rows started without an image view.
				MenuBookmarkedQuestionsListViewAdapter.this.notifyDataSetChanged();
			}
		}
	}

}
