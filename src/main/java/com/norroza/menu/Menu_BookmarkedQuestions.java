/*
 * Shows the signed-in user's bookmarked questions in a list, loaded once from the
 * bookmarked-questions endpoint when the activity is created. onCreate reads the stored user id
 * and auth token, wires the title bar and a long-press handler, then starts
 * bookmarkedquestionsGet, which fetches on a background thread with HTTP basic authentication.
 * doInBackground records a status code and a result string in task fields, and onPostExecute
 * branches on that code on the UI thread. Errors go to a response dialog, while a 200 body is
 * parsed into a data array and a parallel list of row maps that back the adapter. A tap opens the
 * conversation screen for that row, and a long press offers to toggle its bookmark.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.MenuBookmarkedQuestionsListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.gson.data.MenuBookmarkedQuestionsData;
import com.norroza.mainpage.MainPage_Conversation;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class Menu_BookmarkedQuestions extends NorrozaBaseActivity{

	/**
	 * Row maps in server order, handed to the adapter; position pos here matches data[pos] in the
	 * item click handler.
	 */
	private ArrayList<HashMap<String, String>> bookmarkedQuestionsList;
	private ListView bookmarkedQestionsListView;
	private RelativeLayout bookmarkedQestionsMainRelativeLayout, noBookmarkedQuestionsRelativeLayout;
	private TextView noBookmarkedQuestionsTextView;
	/**
	 * Read from the USER_DATA preferences in onCreate and sent as basic-auth credentials; both
	 * default to the empty string when nothing is stored.
	 */
	private String userId, password;
	private int question_count;
	private MenuBookmarkedQuestionsListViewAdapter adapter;
	/**
	 * True from the moment a long-press dialog opens until it is dismissed, so a tap arriving
	 * meanwhile does not open the conversation screen.
	 */
	private boolean isOnItemLongClicked = false;
	public static boolean needRefreshMainPageQuestions = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is added to the application's activity list here and removed in onDestroy,
		// so the two calls must stay paired.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_bookmarked_questions);

		initTitleBar();
		//Set TitleBar content
		titleBarTextview.setText(getApplicationContext().getResources().
				getString(R.string.title_activity_menu_bookmarked_questions));
		titleBarTextview.setEnabled(false);
		//Hide right button of the TitleBar
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		//Set image to the left button of the TitleBar and assign OnClick function
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		loadingProgressDialog = new LoadingProgressDialog(this);
		SharedPreferences data = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = data.getString("USER_NORROZA_ID", "");
		password = data.getString("USER_NORROZA_AUTHTOKEN", "");

		bookmarkedQestionsMainRelativeLayout = (RelativeLayout)findViewById(R.id.menu_bookmarked_questions_main_relativelayout);
		bookmarkedQestionsListView = (ListView)findViewById(R.id.menu_bookmarked_questions_listview);

		noBookmarkedQuestionsTextView = (TextView)findViewById(R.id.menu_bookmarked_questions_no_bookmarked_questions_textview);
		noBookmarkedQuestionsRelativeLayout = (RelativeLayout)findViewById(R.id.menu_bookmarked_questions_no_bookmarked_questions_relativelayout);

		bookmarkedQuestionsList = new ArrayList<HashMap<String, String>>();

		bookmarkedQestionsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int pos,
					long arg3) {

				// With no network no dialog opens and the handler just returns false.
				if (utilities.isConnectedToNetwork(Menu_BookmarkedQuestions.this,
						bookmarkedQestionsMainRelativeLayout, true)){
					isOnItemLongClicked = true;
					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(Menu_BookmarkedQuestions.this);
					materialDialog.iconRes(android.R.drawable.ic_menu_info_details);

					String item = "";
					// The row's current status picks the single menu entry: "active" offers
					// un-bookmark, anything else offers bookmark; a freshly loaded row is
					// "active", so the dialog shows the un-bookmark string.
					if (adapter.getBookmarkStatus(pos).equals("active")){
						item = Menu_BookmarkedQuestions.this.getApplicationContext().
								getResources().getString(R.string.un_bookmark_string);
					}else{
						item = Menu_BookmarkedQuestions.this.getApplicationContext().
			        			getResources().getString(R.string.bookmark_string);
					}
					final CharSequence[] items = {
							item};

					materialDialog.items(items);
					materialDialog.listSelector(R.drawable.custom_ripple_background_white);
					materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
							if (items[i].equals(Menu_BookmarkedQuestions.this.getApplicationContext().
									getResources().getString(R.string.un_bookmark_string)) || 
									items[i].equals(Menu_BookmarkedQuestions.this.getApplicationContext().
											getResources().getString(R.string.bookmark_string))){
								adapter.changeBookmarkStatus(pos);
							}
						}
					});
					materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							isOnItemLongClicked = false;
						}
					});
					materialDialog.show();
				}
				// Returning false leaves the long press unconsumed, so the list may still deliver
				// a click for the same row; isOnItemLongClicked is what stops that click from
				// navigating.
				return false;
			}
		});
		
		// Started only after the views and the row list exist, because onPostExecute writes into
		// them.
		new bookmarkedquestionsGet().execute();
	}

	private void initTitleBar(){
		//Initialize TitleBar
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}

	/**
	 * Sends request to API in background thread to receive the user bookmarked questions at the same time
	 * update the listview item of the conversations given by the response
	 * 
	 * @see AsyncTask
	 */
	@SuppressWarnings("unused")
	private class bookmarkedquestionsGet extends AsyncTask<Void, Void, String>{

		/**
		 * Set in doInBackground and read in onPostExecute to choose the branch; every failure path
		 * other than 401 forces it to 0.
		 */
		int status_code;
		MenuBookmarkedQuestionsData[] data;
		/**
		 * Returned as the result on 401 and used as the log prefix for JSON errors.
		 */
		String api = "BOOKMARKEDQUESTIONS_GET";
		URL url;

		/**
		 * Create loading progress dialog with loading message
		 */
		@Override
		protected void onPreExecute() {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		/**
		 * Requests the bookmarked questions of the user with HTTP basic authentication.
		 * 
		 * @param arg0 : The parameters of the task.
		 * @return the response body, or an error code string on failure.
		 * @see java.net.URL
		 * @see com.squareup.okhttp
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			String result = "";
			try {
				OkHttpClient okHttpClient = new OkHttpClient();
				okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
				okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
				url = new URL("https://api.host.example/api/bookmarkedquestions/");

				// Builds the Authorization header value from the stored id and token.
				String userCredentials = Credentials.basic(userId, password);

				Request okHttpRequest = new Request.Builder() // Makes HTTP GET request to the url passing basic authentication header parameter
						.url(url)
						.addHeader("Authorization", userCredentials)
						.build();

				Response okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();
				status_code = okHttpResponse.code();
				// Maps the HTTP outcome to a result string: 200 keeps the body, 401 keeps the api
				// name, and any other code becomes "SW" with status_code reset to 0; a 500, for
				// example, reaches onPostExecute as status 0 with result "SW".
				switch (status_code){
				case 200:
					result = okHttpResponse.body().string();
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
					NorrozaApplication.log_i("JSON", result);
					break;
				case 401:
					result = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
					break;
				default:
					NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
					result = "SW";
					status_code = 0;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
				}
			} catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				result = "CTE";
				status_code = 0;
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				result = "SW";
				status_code = 0;
			} catch (Exception e) {
				NorrozaApplication.log_i("Exception: ", e.toString());
				result = "SW";
				status_code = 0;
			}
			return result;
		}

		/**
		 * Dismiss the loading progress dialog and update objects from the response JSON
		 * 
		 * @param result : The result of the operation computed by doInBackground()
		 * @see com.norroza.gson.data.MenuBookmarkedQuestionsData
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected void onPostExecute(String result) {
			// The loading dialog is dismissed before branching, so it closes on every outcome.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			if (result != null){
				switch (status_code){
				// Status 0 covers timeouts, I/O errors and unexpected codes; the result string,
				// "CTE" or "SW", goes to the shared dialog helper together with this activity.
				case 0:
					utilities.createHttpResponseDialog(status_code, result,
							Menu_BookmarkedQuestions.this,
							1, Menu_BookmarkedQuestions.this);
					break;
				case 200:		
					// A body that is not a JSON array counts as 0 elements, so it falls through to
					// the empty-state views instead of failing.
					question_count = jsonParser.getJSONArrayCount(result);
					if (question_count > 0){
						bookmarkedQestionsListView.setVisibility(View.VISIBLE);
						noBookmarkedQuestionsTextView.setVisibility(View.GONE);
						noBookmarkedQuestionsRelativeLayout.setVisibility(View.GONE);
						// data and bookmarkedQuestionsList are filled in the same loop, so each
						// list position maps to the same parsed object.
						data = new MenuBookmarkedQuestionsData[question_count];
						HashMap<String, String> map;
						try {
							JSONArray jsonArray = new JSONArray(result);
							for (int i = 0; i < question_count; i++){
								data[i] = gson.fromJson(jsonArray.getString(i), MenuBookmarkedQuestionsData.class);
								map = new HashMap<String, String>();
								map.put("QUESTION_ID", data[i].getQuestion_id());
								map.put("QUESTION_TYPE", data[i].getQuestion_type());
								map.put("QUESTION_TEXT", data[i].getQuestion_text());
								map.put("QUESTION_TIME_STAMP", data[i].getQuestion_timestamp());
								map.put("QUESTION_ANSWERS", data[i].getQuestion_answers());
								map.put("QUESTION_PIC", data[i].getQuestion_pic());
								map.put("QUESTION_AUDIO", data[i].getQuestion_audio());
								// Every fetched row starts as "active", which the long-press
								// handler reads to offer the un-bookmark entry.
								map.put("BOOKMARK_STATUS", "active");
								map.put("USER_ID", data[i].getUser_id());
								map.put("USER_NAME", data[i].getUser_name());
								map.put("USER_FB_ID", data[i].getUser_fb_id());
								map.put("USER_COUNTRY", data[i].getUser_country());
								map.put("USER_XP", data[i].getUser_xp());
								map.put("USER_LEVEL", data[i].getUser_level());
								map.put("USER_PROFILE_PIC", data[i].getUser_profile_pic());
								bookmarkedQuestionsList.add(map);
							}
						} catch (JSONException e) {
							NorrozaApplication.log_i(api + " JSONException", e.toString());
						}

						adapter = new MenuBookmarkedQuestionsListViewAdapter(Menu_BookmarkedQuestions.this, 
								bookmarkedQuestionsList);
						bookmarkedQestionsListView.setAdapter(adapter);

						// Registered only after data is filled, since the handler reads data[pos].
						bookmarkedQestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int pos, long arg3) {
								if (utilities.isConnectedToNetwork(Menu_BookmarkedQuestions.this,
										bookmarkedQestionsMainRelativeLayout, true)){
									// Skipped while a long-press dialog is open; see
									// isOnItemLongClicked.
									if (!isOnItemLongClicked){
										Intent intent = new Intent(Menu_BookmarkedQuestions.this, MainPage_Conversation.class);
										Bundle bundle = new Bundle();
										// Only the question id and type go to the conversation
										// screen, as bundle extras.
										bundle.putString("QUESTION_ID", data[pos].getQuestion_id());
										bundle.putString("QUESTION_TYPE", data[pos].getQuestion_type());
										intent.putExtras(bundle);
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
									}
								}
							}
						});
					}else{
						bookmarkedQestionsListView.setVisibility(View.GONE);
						noBookmarkedQuestionsTextView.setVisibility(View.VISIBLE);
						noBookmarkedQuestionsRelativeLayout.setVisibility(View.VISIBLE);
					}
					break;
				// On 401 the result is the api name, handed to the same dialog helper as in the
				// status-0 case.
				case 401:
					utilities.createHttpResponseDialog(status_code, result,
							Menu_BookmarkedQuestions.this,
							1, Menu_BookmarkedQuestions.this);
					break;
				}
			}
		}
	}
}
