/*
 * Shows the language list with earlier checks restored and reports the selection back on every
 * tap. On Sign up it posts a multipart form built from the extras the earlier steps passed along,
 * plus the checked language codes. The request runs in userPost, and its status code, kept in a
 * field, decides what onPostExecute does: store the account and show the verification view, show
 * an e-mail taken dialog, or show the shared HTTP error dialog. The verification view's Continue
 * finishes every tracked sign-up activity and opens Entrance.
 */
package com.norroza.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.Entrance;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Last email sign-up step: the languages the user wants to learn. Sign up sends everything the
 * steps collected (POST /api/user/) and stores the new account's id and authtoken; the screen then
 * says that the e-mail address awaits its confirmation, offers to send the e-mail again and goes
 * on to Entrance. The selection is returned to Step 3 with result code 95.
 */
public class SignUp_WithEmail_Step_4 extends NorrozaBaseActivity {

	private static final String TAG = "SignUp_WithEmail_Step_4";

	/**
	 * Extras from Step 3 that carry every earlier step's values; they are read again when the form
	 * is built.
	 */
	private Bundle bundle;

	private LinearLayout mainLinearLayout, verificationLinearLayout;
	private ListView languagesListView;
	private Button signUpButton, continueButton;
	private TextView verificationTextView, resendTextView;

	private String[] languagesName, languagesCode;
	private boolean[] insteretedInLanguagesSelected;
	/**
	 * Reused for every result, so its extra always holds the current selection.
	 */
	private Intent restoreIntent = new Intent();

	private LoadingProgressDialog sign_up_loadingProgressDialog;
	private Utilities utilities = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		norrozaApplication.activities.add(this);

		utilities.checkAppLanguage(this);

		setContentView(R.layout.activity_sign_up_withemail_step_4);

		bundle = getIntent().getExtras();

		sign_up_loadingProgressDialog = new LoadingProgressDialog(this);

		mainLinearLayout = (LinearLayout) findViewById(R.id.sign_up_withemail_step_4_linearlayout);
		languagesListView = (ListView) findViewById(R.id.sign_up_withemail_step_4_languages_listview);
		signUpButton = (Button) findViewById(R.id.sign_up_withemail_step_4_sign_up_button);
		verificationLinearLayout = (LinearLayout) findViewById(R.id.sign_up_withemail_step_4_verification_linearlayout);
		verificationTextView = (TextView) findViewById(R.id.sign_up_withemail_step_4_verification_textview);
		resendTextView = (TextView) findViewById(R.id.sign_up_withemail_step_4_resend_textview);
		continueButton = (Button) findViewById(R.id.sign_up_withemail_step_4_continue_button);

		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		// Names and codes must keep the same index order after sorting, because the list shows
		// languagesName[i] while the request sends languagesCode[i] for the same checked position.
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);

		// Indexed like the sorted list; what Step 3 hands back from an earlier visit is checked again.
		insteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");
		// A missing array, or one whose length differs from the current list, is replaced by one
		// with nothing checked.
		if (insteretedInLanguagesSelected == null || insteretedInLanguagesSelected.length != languagesName.length) {
			insteretedInLanguagesSelected = new boolean[languagesName.length];
		}

		languagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		languagesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.custom_list_item_multiple_choice_secondary_text_no_padding_side, languagesName));
		for (int i = 0; i < languagesName.length; i++) {
			// Checks are restored without calling the click listener, so no result is set until
			// the user taps.
			languagesListView.setItemChecked(i, insteretedInLanguagesSelected[i]);
		}

		languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has already toggled the row, so its checked state is copied rather than
				// inverted.
				insteretedInLanguagesSelected[position] = languagesListView.isItemChecked(position);
				restoreIntent.putExtra("insteretedInLanguagesSelected", insteretedInLanguagesSelected);
				// Set on every tap, so leaving with Back returns the latest selection to Step 3.
				setResult(95, restoreIntent);
			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(SignUp_WithEmail_Step_4.this, mainLinearLayout, true)) {
					// Each tap that passes the network check starts a new request.
					new userPost().execute();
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
	 * Says that the address awaits its confirmation; the resend is offered once, and Continue goes
	 * to Entrance, which opens the main page with the stored account.
	 */
	private void showVerification() {
		final String emailAddress = bundle.getString("EMAIL_ADDRESS");
		verificationTextView.setText(getApplicationContext().getResources().getString(R.string.sign_up_verification_message_string, emailAddress));
		verificationLinearLayout.setVisibility(View.VISIBLE);
		// The form is hidden, so Sign up cannot be tapped again from this view.
		mainLinearLayout.setVisibility(View.GONE);

		resendTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the address that the earlier steps carried in the extras.
				utilities.sendAuthenticationEmail(SignUp_WithEmail_Step_4.this, resendTextView, emailAddress);
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignUp_WithEmail_Step_4.this, Entrance.class);
				startActivity(intent);
				NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
				// Finishes every other tracked activity, the earlier sign-up steps among them, and
				// then this one, so Back from Entrance does not return to the form.
				for (Activity activity : norrozaApplication.activities) {
					if (activity != SignUp_WithEmail_Step_4.this) {
						activity.finish();
					}
				}
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Post request for the e-mail sign-up.
	 */
	private class userPost extends AsyncTask<Void, Void, String> {
		/**
		 * Used as the result text for 400 and 409 in place of a body.
		 */
		String api = "USER_POST";
		/**
		 * Written in doInBackground and read in onPostExecute; 0 marks a timeout, an exception or
		 * an unexpected code.
		 */
		int status_code;

		@Override
		protected void onPreExecute() {
			// Called with 0 here and with 1 in onPostExecute, around the request.
			utilities.createLoadingProgressDialog(sign_up_loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				URL url = new URL("https://backend.sample-api.example/api/user/");

				MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
				// Pairs of form name and bundle key; for example the bundle's COUNTRY_CODE is sent
				// as assoc_country and CURRENT_COUNTRY_CODE as country.
				String[][] fields = {{"name", "FULL_NAME"}, {"email", "EMAIL_ADDRESS"}, {"password", "PASSWORD"}, {"gender", "GENDER"},
						{"birthday", "BIRTHDAY"}, {"assoc_country", "COUNTRY_CODE"}, {"native_language", "NATIVE_LANGUAGE_CODE"},
						{"city", "CURRENT_CITY"}, {"latitude", "CURRENT_LATITUDE"}, {"longitude", "CURRENT_LONGITUDE"}, {"country", "CURRENT_COUNTRY_CODE"}};
				// Values a step could not find (a current country code, say) are left out.
				for (String[] field : fields) {
					// Only null values are skipped; all other values are sent as they are.
					if (bundle.getString(field[1]) != null) {
						multipartBuilder.addFormDataPart(field[0], bundle.getString(field[1]));
					}
				}
				// getBoolean defaults to false, so without the flag no spoken[] parts are sent;
				// with it, each code becomes its own spoken[] part.
				if (bundle.getBoolean("ADD_SPOKEN_LANGUAGES")) {
					for (String code : bundle.getStringArray("SPOKEN_LANGUAGES_CODE")) {
						multipartBuilder.addFormDataPart("spoken[]", code);
					}
				}
				for (int i = 0; i < languagesCode.length; i++) {
					if (insteretedInLanguagesSelected[i]) {
						// Sends one interested[] part per checked row; for example checks at
						// positions 0 and 3 send languagesCode[0] and languagesCode[3].
						multipartBuilder.addFormDataPart("interested[]", languagesCode[i]);
					}
				}
				String userPictureFilePath = bundle.getString("USER_PICTURE_FILE_PATH");
				if (userPictureFilePath != null && !userPictureFilePath.equals("")) {
					// The file at the path becomes part pic with the file name pic.jpg; a null or
					// empty path sends no picture.
					multipartBuilder.addFormDataPart("pic", "pic.jpg", RequestBody.create(NorrozaConfig.MEDIA_TYPE_IMAGE, new File(userPictureFilePath)));
				}

				Request request = new Request.Builder()
						.url(url)
						.post(multipartBuilder.build())
						.build();

				Response response = client.newCall(request).execute();
				status_code = response.code();

				// Only 200 keeps the response body. 400 and 409 keep their status with api as the
				// result, and any other code becomes status 0 with "SW".
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The user has been signed up.");
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
						break;
					case 409:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The e-mail address is already signed up.");
						break;
					default:
						results = "SW";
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
			// Called before any branch, so the loading dialog is closed whichever branch follows.
			utilities.createLoadingProgressDialog(sign_up_loadingProgressDialog, 1);

			switch (status_code) {
				case 200:
					SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
					// The id and token come from the 200 body through the inherited jsonParser.
					// commit writes them synchronously before the verification view appears, so
					// Continue finds the account already stored.
					sharedPreferences.edit().putString("USER_NORROZA_ID", jsonParser.getJSONObjectResults(results, "id"))
							.putString("USER_NORROZA_AUTHTOKEN", jsonParser.getJSONObjectResults(results, "norroza_authtoken"))
							.putString("USER_DATA_USER_IS_LOGGED_WITH", "email")
							.commit();
					showVerification();
					break;
				case 409:
					// Only an already registered address gets its own dialog, and the user stays
					// on this step.
					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(SignUp_WithEmail_Step_4.this);
					materialDialog.iconRes(android.R.drawable.ic_dialog_alert);
					materialDialog.title(getApplicationContext().getResources().getString(R.string.sign_up_failed_title_string));
					materialDialog.content(getApplicationContext().getResources().getString(R.string.sign_up_email_taken_message_string));
					materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
					materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
					materialDialog.buttonRippleColorRes(R.color.dialogRipple);
					materialDialog.show();
					break;
				default:
					// Status 400, timeouts, exceptions and unexpected codes all arrive here with
					// their status and result text.
					utilities.createHttpResponseDialog(status_code, results, SignUp_WithEmail_Step_4.this, 0, SignUp_WithEmail_Step_4.this);
					break;
			}
		}
	}
}
