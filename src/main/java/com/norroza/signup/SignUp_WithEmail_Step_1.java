/*
 * Collects and validates three fields, then starts Step 2 with them layered over whatever the
 * later steps last returned. A country lookup runs in the background from the moment the screen is
 * created: the receiver is registered, the service is started, and the code is stored in a static
 * field for Step 2 to read. Both are undone in onDestroy. The screen also adds itself to the
 * application's activity list, so the last step can finish the whole chain.
 */
package com.norroza.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.service.LocationService;
import com.norroza.utilities.Utilities;

/**
 * First email sign-up step: name, e-mail address and password, checked here before Step 2 starts
 * (request code 95). It also starts LocationService, whose country code Step 2 reads from
 * location_country_code. What Step 2 sends back under result code 95 is handed to it again on the
 * next start, so going back and forth keeps the choices.
 */
public class SignUp_WithEmail_Step_1 extends NorrozaBaseActivity {

	private static final String TAG = "SignUp_WithEmail_Step_1";

	/**
	 * Static so Step 2 can read it without a reference to this activity. It stays null until a
	 * non-empty code arrives and keeps its last value across instances.
	 */
	public static String location_country_code;

	private ScrollView mainScrollView;
	private TextInputLayout fullNameTextInputLayout, emailTextInputLayout, passwordTextInputLayout;
	private EditText fullNameEditText, emailEditText, passwordEditText;
	private Button nextStepButton;

	private Intent locationServiceIntent;
	private LocationReceiver locationReceiver = new LocationReceiver();

	/**
	 * Extras that Step 2 last returned with result code 95; null until then.
	 */
	private Bundle restoreBundle;

	private Utilities utilities = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		// Removed again in onDestroy; Step 4 finishes every activity in this list when sign-up
		// completes.
		norrozaApplication.activities.add(this);

		utilities.checkAppLanguage(this);

		setContentView(R.layout.activity_sign_up_withemail_step_1);

		mainScrollView = (ScrollView) findViewById(R.id.sign_up_withemail_step_1_scrollview);
		fullNameTextInputLayout = (TextInputLayout) findViewById(R.id.sign_up_withemail_step_1_full_name_textinputlayout);
		fullNameTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.hint_full_name_edittext_string));
		emailTextInputLayout = (TextInputLayout) findViewById(R.id.sign_up_withemail_step_1_email_textinputlayout);
		emailTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.hint_email_edittext_string));
		passwordTextInputLayout = (TextInputLayout) findViewById(R.id.sign_up_withemail_step_1_password_textinputlayout);
		passwordTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.hint_password_edittext_string));
		fullNameEditText = (EditText) findViewById(R.id.sign_up_withemail_step_1_full_name_edittext);
		emailEditText = (EditText) findViewById(R.id.sign_up_withemail_step_1_email_edittext);
		passwordEditText = (EditText) findViewById(R.id.sign_up_withemail_step_1_password_edittext);
		nextStepButton = (Button) findViewById(R.id.sign_up_withemail_step_1_next_step_button);

		// LocationService
		registerReceiver(locationReceiver, new IntentFilter("GET_LOCATIONSERVICE_ACTION"));
		locationServiceIntent = new Intent(this, LocationService.class);
		// The receiver is registered before the service starts, so a quick broadcast cannot arrive
		// unheard.
		startService(locationServiceIntent);

		nextStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fullName = fullNameEditText.getText().toString().trim();
				String emailAddress = emailEditText.getText().toString().trim();
				// Name and address are trimmed but the password is not, so surrounding spaces
				// count: "  abc " is six characters and passes.
				String password = passwordEditText.getText().toString();

				// Each field shows its own error; all three are checked on every tap.
				fullNameTextInputLayout.setError(fullName.equals("") ? getApplicationContext().getResources().getString(R.string.full_name_empty_error_string) : null);
				emailTextInputLayout.setError(!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches() ? getApplicationContext().getResources().getString(R.string.email_invalid_error_string) : null);
				// Fewer than six characters fails; for example "abcde" has length 5.
				passwordTextInputLayout.setError(password.length() < 6 ? getApplicationContext().getResources().getString(R.string.password_too_short_error_string) : null);

				// All three errors were just set or cleared, so a non-null error means that field
				// failed on this tap.
				if (fullNameTextInputLayout.getError() != null || emailTextInputLayout.getError() != null || passwordTextInputLayout.getError() != null) {
					return;
				}

				if (utilities.isConnectedToNetwork(SignUp_WithEmail_Step_1.this, mainScrollView, true)) {
					// The password is left out of the log.
					NorrozaApplication.log_i(TAG, "fullName: " + fullName + " - emailAddress: " + emailAddress);

					Intent intent = new Intent(v.getContext(), SignUp_WithEmail_Step_2.class);
					Bundle bundle = new Bundle();
					if (restoreBundle != null) {
						// Saved values go in first and the three fields after, so an edited name
						// or address replaces the stale copy from the last visit.
						bundle.putAll(restoreBundle);
					}
					bundle.putString("FULL_NAME", fullName);
					bundle.putString("EMAIL_ADDRESS", emailAddress);
					bundle.putString("PASSWORD", password);
					intent.putExtras(bundle);
					// The request code is not checked on return; only result code 95 is.
					startActivityForResult(intent, 95);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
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
	protected void onDestroy() {
		super.onDestroy();
		// Stops the lookup if it is still running and removes the receiver, pairing with the two
		// calls in onCreate.
		stopService(locationServiceIntent);
		unregisterReceiver(locationReceiver);

		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		norrozaApplication.activities.remove(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Step 2's choices (gender, birthday, picture and what later steps chose), kept for its next start.
		if (resultCode == 95 && data != null && data.getExtras() != null) {
			// Replaces the saved extras entirely, so the latest return always wins.
			restoreBundle = data.getExtras();
		}
	}

	/**
	 * Receives the country code broadcast by LocationService.
	 */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null or empty codes are ignored, which keeps any code received earlier.
			if (intent.getStringExtra("COUNTRY_CODE") != null && !intent.getStringExtra("COUNTRY_CODE").equals("")) {
				location_country_code = intent.getStringExtra("COUNTRY_CODE");
			}
		}
	}
}
