/*
 * Runs the final Facebook sign-up screen in two phases inside one layout: first a multi-choice
 * list of learning languages, then, after a successful post, a friend-invite panel that replaces
 * it. The sign-up button starts fbUserPost, which builds a multipart form from the extras earlier
 * steps passed in plus the checked languages. On 200 it stores the returned id and token in the
 * USER_DATA preferences before switching phase; any other outcome goes to the shared response
 * dialog. Every exit from the invite phase calls enter(), which opens Entrance and finishes all
 * registered screens.
 */
package com.norroza.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.Entrance;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.adapter.SignUp_WithFB_Step_4_ListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.utilities.GlobalClass;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Last Facebook sign-up step: the languages the user wants to learn. Sign up sends everything the
 * steps collected (POST /api/fbuser/) and stores the new account. The friends Facebook lists as
 * invitable (asked for by SignUp_LogIn) are then offered, all checked, for an app request; Invite
 * or Skip goes on to Entrance. The selection is returned to Step 2 with result code 27.
 */
public class SignUp_WithFB_Step_3 extends NorrozaBaseActivity {

	private static final String TAG = "SignUp_WithFB_Step_3";

	private Bundle bundle;

	private LinearLayout mainLinearLayout, inviteLinearLayout;
	private ListView languagesListView, friendsListView;
	private Button signUpButton, inviteButton, skipButton;

	private String[] languagesName, languagesCode;
	/**
	 * One flag per entry of languagesName, at the same index; onCreate makes the length match,
	 * which the restore loop, the click handler and the form builder rely on.
	 */
	private boolean[] insteretedInLanguagesSelected;
	/**
	 * Accumulates the checked flags and is re-set as result 27 on every click, so Step 2 gets the
	 * latest selection however this screen is left.
	 */
	private Intent restoreIntent = new Intent();

	/**
	 * Created only when the invite phase is shown; the invite button reads its selection.
	 */
	private SignUp_WithFB_Step_4_ListViewAdapter friendsAdapter;
	private LoadingProgressDialog sign_up_loadingProgressDialog;
	private Utilities utilities = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		norrozaApplication.activities.add(this);

		utilities.checkAppLanguage(this);

		setContentView(R.layout.activity_sign_up_withfb_step_3);

		bundle = getIntent().getExtras();

		sign_up_loadingProgressDialog = new LoadingProgressDialog(this);

		mainLinearLayout = (LinearLayout) findViewById(R.id.sign_up_withfb_step_3_linearlayout);
		languagesListView = (ListView) findViewById(R.id.sign_up_withfb_step_3_languages_listview);
		signUpButton = (Button) findViewById(R.id.sign_up_withfb_step_3_sign_up_button);
		inviteLinearLayout = (LinearLayout) findViewById(R.id.sign_up_withfb_step_3_invite_linearlayout);
		friendsListView = (ListView) findViewById(R.id.sign_up_withfb_step_3_friends_listview);
		inviteButton = (Button) findViewById(R.id.sign_up_withfb_step_3_invite_button);
		skipButton = (Button) findViewById(R.id.sign_up_withfb_step_3_skip_button);

		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);

		insteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");
		// A missing array, or one sized for a different language list, is replaced by all-false
		// flags. Example: 40 flags arriving for a 41-entry list give a new array of 41 unchecked
		// entries, so no index runs past either array.
		if (insteretedInLanguagesSelected == null || insteretedInLanguagesSelected.length != languagesName.length) {
			insteretedInLanguagesSelected = new boolean[languagesName.length];
		}

		languagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		languagesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_multiple_choice_secondary_text_no_padding_side, languagesName));
		// Restores the checks from the extras, since the list itself starts with nothing checked.
		for (int i = 0; i < languagesName.length; i++) {
			languagesListView.setItemChecked(i, insteretedInLanguagesSelected[i]);
		}

		languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView in multiple-choice mode toggles the item's checked state before calling
				// this listener, so isItemChecked already gives the new value.
				insteretedInLanguagesSelected[position] = languagesListView.isItemChecked(position);
				restoreIntent.putExtra("insteretedInLanguagesSelected", insteretedInLanguagesSelected);
				setResult(27, restoreIntent);
			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(SignUp_WithFB_Step_3.this, mainLinearLayout, true)) {
					// A fresh task per click, since an AsyncTask instance can be executed only
					// once.
					new fbUserPost().execute();
				}
			}
		});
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
		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		norrozaApplication.activities.remove(this);
	}

	/**
	 * The invitable friends of the Facebook response, each with its "picture_url".
	 */
	private List<GraphUser> invitableFriends() {
		List<GraphUser> friends = new ArrayList<GraphUser>();
		if (GlobalClass.response == null || GlobalClass.response.getGraphObject() == null) {
			return friends;
		}
		// Any missing piece (no response, no graph object or no "data" array) yields an empty
		// list, which sends the user straight to Entrance.
		JSONArray data = GlobalClass.response.getGraphObject().getInnerJSONObject().optJSONArray("data");
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject friend = data.optJSONObject(i);
			GraphUser graphUser = GraphObject.Factory.create(friend, GraphUser.class);
			// Copies the nested picture.data.url up to a flat property on the friend's object.
			graphUser.setProperty("picture_url", friend.optJSONObject("picture").optJSONObject("data").optString("url"));
			friends.add(graphUser);
		}
		return friends;
	}

	private void showInviteFriendsOrEnter() {
		List<GraphUser> friends = invitableFriends();
		// The invite panel needs both friends to show and an active Facebook session for the
		// request dialog; lacking either, the user goes straight on.
		if (friends.isEmpty() || Session.getActiveSession() == null) {
			enter();
			return;
		}

		friendsAdapter = new SignUp_WithFB_Step_4_ListViewAdapter(this, utilities, friends, true, inviteButton);
		friendsListView.setAdapter(friendsAdapter);
		inviteLinearLayout.setVisibility(View.VISIBLE);
		// Hiding the language panel also takes its sign-up button out of reach.
		mainLinearLayout.setVisibility(View.GONE);

		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With every friend unchecked, Invite acts like Skip.
				if (friendsAdapter.countIsSelected() == 0) {
					enter();
					return;
				}
				Bundle params = new Bundle();
				params.putString("message", getApplicationContext().getResources().getString(R.string.invite_your_facebook_friends_string));
				// The selected friend ids, joined with commas, are the recipients of the Facebook
				// app request.
				params.putString("to", TextUtils.join(",", friendsAdapter.getSelectedFriendsId()));
				WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(SignUp_WithFB_Step_3.this, Session.getActiveSession(), params)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values, FacebookException error) {
								NorrozaApplication.log_i(TAG, "requestsDialog - values: " + values + " - error: " + error);
								// Called whether the request was sent, cancelled or failed, so
								// closing the dialog always ends at Entrance.
								enter();
							}
						})
						.build();
				requestsDialog.show();
			}
		});

		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enter();
			}
		});
	}

	/**
	 * Entrance opens the main page with the stored account; the sign-up screens are closed.
	 */
	private void enter() {
		Intent intent = new Intent(SignUp_WithFB_Step_3.this, Entrance.class);
		startActivity(intent);
		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		// Finishes every other registered screen, including the earlier sign-up steps; finish()
		// only schedules destruction, so their onDestroy removals do not run during this loop.
		for (Activity activity : norrozaApplication.activities) {
			if (activity != SignUp_WithFB_Step_3.this) {
				activity.finish();
			}
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Post request for the Facebook sign-up.
	 */
	private class fbUserPost extends AsyncTask<Void, Void, String> {
		/**
		 * Returned as the result for 400 and 409, so the response dialog can tell which call was
		 * refused.
		 */
		String api = "FB_USER_POST";
		/**
		 * Set on the background thread and read in onPostExecute; 0 stands for no usable answer
		 * (timeout, error or unexpected status).
		 */
		int status_code;

		@Override
		protected void onPreExecute() {
			utilities.createLoadingProgressDialog(sign_up_loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				OkHttpClient client = new OkHttpClient();
				// 10 s to connect and 30 s to read; exceeding either lands in the
				// SocketTimeoutException branch with "CTE".
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				URL url = new URL("https://backend.sample-api.example/api/fbuser/");

				MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
				// Each pair maps a form field name to the extra key it is read from.
				String[][] fields = {{"fb_id", "USER_FB_ID"}, {"fb_authtoken", "USER_FB_ACCESSTOKEN"}, {"name", "USER_FB_NAME"},
						{"email", "USER_FB_EMAIL"}, {"gender", "USER_FB_GENDER"}, {"birthday", "USER_FB_BIRTHDAY"},
						{"assoc_country", "USER_ASSOCIATED_COUNTRY_CODE"}, {"native_language", "USER_NATIVE_LANGUAGE_CODE"},
						{"city", "CURRENT_CITY"}, {"latitude", "CURRENT_LATITUDE"}, {"longitude", "CURRENT_LONGITUDE"}, {"country", "CURRENT_COUNTRY_CODE"}};
				// Values a step could not find (no location fix, say) are left out.
				for (String[] field : fields) {
					if (bundle.getString(field[1]) != null) {
						multipartBuilder.addFormDataPart(field[0], bundle.getString(field[1]));
					}
				}
				// Spoken languages are sent only when ADD_LANGUAGES is true, and then
				// USER_SPOKEN_LANGUAGES_CODE must be present; each code becomes its own repeated
				// spoken[] part.
				if (bundle.getBoolean("ADD_LANGUAGES")) {
					for (String code : bundle.getStringArray("USER_SPOKEN_LANGUAGES_CODE")) {
						multipartBuilder.addFormDataPart("spoken[]", code);
					}
				}
				// One interested[] part per checked flag. Example: flags true at indices 2 and 5
				// add two parts carrying languagesCode[2] and languagesCode[5]; with nothing
				// checked, no part is added.
				for (int i = 0; i < languagesCode.length; i++) {
					if (insteretedInLanguagesSelected[i]) {
						multipartBuilder.addFormDataPart("interested[]", languagesCode[i]);
					}
				}

				Request request = new Request.Builder()
						.url(url)
						.post(multipartBuilder.build())
						.build();

				Response response = client.newCall(request).execute();
				status_code = response.code();

				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The facebook user has been signed up.");
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
						break;
					case 409:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The facebook user or the e-mail address is already signed up.");
						break;
					default:
						results = "SW";
						// Any other status is folded into 0, so onPostExecute treats it like a
						// failed request with "SW".
						status_code = 0;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			} catch (SocketTimeoutException e) {
				status_code = 0;
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				results = "CTE";
			} catch (Exception e) {
				status_code = 0;
				NorrozaApplication.log_i("Exception: ", e.toString());
				results = "SW";
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			utilities.createLoadingProgressDialog(sign_up_loadingProgressDialog, 1);

			// Only a 200 stores the account; the other results (api name, "SW" or "CTE") are
			// passed with status_code to the shared dialog.
			switch (status_code) {
				case 200:
					SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
					// The new account's id and auth token are read from the JSON body of the 200
					// answer.
					sharedPreferences.edit().putString("USER_NORROZA_ID", jsonParser.getJSONObjectResults(results, "id"))
							.putString("USER_NORROZA_AUTHTOKEN", jsonParser.getJSONObjectResults(results, "norroza_authtoken"))
							.putString("USER_FB_ID", bundle.getString("USER_FB_ID"))
							.putString("USER_FB_EMAIL", bundle.getString("USER_FB_EMAIL"))
							.putString("USER_DATA_USER_IS_LOGGED_WITH", "fb")
							.commit();
					// commit() has already written synchronously, so the account is saved before
					// the invite phase or Entrance runs.
					showInviteFriendsOrEnter();
					break;
				default:
					utilities.createHttpResponseDialog(status_code, results, SignUp_WithFB_Step_3.this, 0, SignUp_WithFB_Step_3.this);
					break;
			}
		}
	}
}
