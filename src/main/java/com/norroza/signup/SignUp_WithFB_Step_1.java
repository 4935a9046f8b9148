/*
 * Collects the native language (and the gender when Facebook sent none) on top of the Facebook
 * profile fields the launching intent carries, then passes all of them, with the app-wide last
 * known city and coordinates, to Step 2. The native language is picked from a dialog over two
 * name/code arrays that stay paired by index. restoreIntent lives as long as the screen and
 * gathers this choice plus whatever Step 2 returns. Each change re-sets it as result 27, so the
 * caller can rebuild the screen on a later visit, and those earlier selections arrive back in the
 * extras that onCreate reads.
 */
package com.norroza.signup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Facebook sign-up step for the native language, and for the gender when Facebook gave none. The
 * native language starts as the main language of the chosen country. It starts Step 2 with the
 * Facebook fields, the country and the last known location (request code 27); the choice made here
 * and the selections the next steps send back are returned to the caller with result code 27.
 */
public class SignUp_WithFB_Step_1 extends NorrozaBaseActivity {

	private static final String TAG = "SignUp_WithFB_Step_1";

	private LinearLayout mainLinearLayout;
	private TextView userNameTextView;
	private RadioGroup genderRadioGroup;
	private RadioButton maleRadioButton;
	private RelativeLayout nativeLanguageRelativeLayout;
	private TextView nativeLanguageTextView;
	private Button nextStepButton;

	private Bundle bundle;
	private String user_fb_gender, user_fb_birthday;
	private String native_language_name, native_language_code;

	/**
	 * Selections of the later steps: received from the caller when the user comes back, replaced
	 * by what Step 2 returns in onActivityResult, and forwarded to Step 2 so its lists reopen as
	 * they were. Either may stay null.
	 */
	private ArrayList<HashMap<String, String>> restoreSpokenLanguagesCodeSelectedArrayList;
	private boolean[] restoreInsteretedInLanguagesSelected;
	/**
	 * Created once and only ever added to, so each setResult(27, ...) carries every choice made
	 * during this screen's life, not just the latest.
	 */
	private Intent restoreIntent = new Intent();

	/**
	 * Parallel arrays: index i of one names the language whose two-letter code is at index i of
	 * the other.
	 */
	private String[] languages_name, languages_code;

	private Utilities utilities = new Utilities();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		// Registered so that the last step's enter() can finish this screen; onDestroy removes it
		// again.
		norrozaApplication.activities.add(this);

		utilities.checkAppLanguage(this);

		setContentView(R.layout.activity_sign_up_withfb_step_1);

		// The caller must pass extras: every read below dereferences bundle without a null check.
		bundle = getIntent().getExtras();
		user_fb_gender = bundle.getString("USER_FB_GENDER");
		// Facebook gave no birthday: the e-mail sign-up's default is sent.
		user_fb_birthday = bundle.getString("USER_FB_BIRTHDAY") != null ? bundle.getString("USER_FB_BIRTHDAY") : "2000/01/01";
		if (bundle.getSerializable("spokenLanguagesSelected") != null) {
			restoreSpokenLanguagesCodeSelectedArrayList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("spokenLanguagesSelected");
		}
		restoreInsteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");

		NorrozaApplication.log_i("USER_FB_ID_SIGN_STEP_1", bundle.getString("USER_FB_ID"));

		languages_name = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languages_code = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		// The lookup loop and the dialog both use one index into both arrays, so the two must
		// remain paired after sorting.
		utilities.sortLanguagesByAlphabetical(languages_name, languages_code);

		mainLinearLayout = (LinearLayout) findViewById(R.id.sign_up_withfb_step_1_linearlayout);
		userNameTextView = (TextView) findViewById(R.id.sign_up_withfb_step_1_user_name_textview);
		genderRadioGroup = (RadioGroup) findViewById(R.id.sign_up_withfb_step_1_gender_radio_group);
		maleRadioButton = (RadioButton) findViewById(R.id.sign_up_withfb_step_1_gender_male_radio);
		nativeLanguageRelativeLayout = (RelativeLayout) findViewById(R.id.sign_up_withfb_step_1_native_language_relativelayout);
		nativeLanguageTextView = (TextView) findViewById(R.id.sign_up_withfb_step_1_native_language_content_textview);
		nextStepButton = (Button) findViewById(R.id.sign_up_withfb_step_1_next_button);

		userNameTextView.setText(bundle.getString("USER_FB_NAME"));
		// With a Facebook gender the radio group is hidden and never read; the Next handler then
		// sends the Facebook value instead of a radio choice.
		if (user_fb_gender != null) {
			genderRadioGroup.setVisibility(View.GONE);
		}

		// The language chosen earlier, else the main language of the country, else English.
		String languageCode = bundle.getString("nativeLanguageCode") != null ? bundle.getString("nativeLanguageCode")
				: bundle.getString("LANGUAGE_IN_COUNTRY_CODE") != null ? bundle.getString("LANGUAGE_IN_COUNTRY_CODE") : "en";
		// Keeps the last exact match, and takes English only while nothing has matched yet.
		// Example with "pt": if English sorts before Portuguese, English is set first and then
		// overwritten by Portuguese; if Portuguese comes first, the code is already set and
		// English is skipped; with a code not in the list, English remains.
		for (int i = 0; i < languages_code.length; i++) {
			if (languages_code[i].equals(languageCode) || (native_language_code == null && languages_code[i].equals("en"))) {
				native_language_name = languages_name[i];
				native_language_code = languages_code[i];
			}
		}
		// Stays null, leaving the label empty, only if neither the code nor "en" is in the array.
		nativeLanguageTextView.setText(native_language_name);

		nativeLanguageRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MaterialDialog.Builder languagesSelectionDialog = new MaterialDialog.Builder(SignUp_WithFB_Step_1.this);
				languagesSelectionDialog.title(getApplicationContext().getResources().getString(R.string.what_is_your_native_language_string));
				// The dialog lists the sorted names, so the index it reports selects the matching
				// code too.
				languagesSelectionDialog.items(languages_name);
				languagesSelectionDialog.listSelector(R.drawable.custom_ripple_background_white);
				languagesSelectionDialog.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
						native_language_name = languages_name[i];
						native_language_code = languages_code[i];
						nativeLanguageTextView.setText(native_language_name);

						restoreIntent.putExtra("nativeLanguageName", native_language_name);
						restoreIntent.putExtra("nativeLanguageCode", native_language_code);
						// Setting the result right away means that even leaving with Back hands
						// the new language to the caller.
						setResult(27, restoreIntent);
					}
				});
				languagesSelectionDialog.show();
			}
		});

		nextStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step 2 opens only when the connectivity check passes; otherwise the click does
				// nothing here.
				if (utilities.isConnectedToNetwork(SignUp_WithFB_Step_1.this, mainLinearLayout, true)) {
					NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();

					Intent next_step = new Intent(v.getContext(), SignUp_WithFB_Step_2.class);
					Bundle next_bundle = new Bundle();
					next_bundle.putString("USER_FB_ID", bundle.getString("USER_FB_ID"));
					next_bundle.putString("USER_FB_NAME", bundle.getString("USER_FB_NAME"));
					// Without a Facebook gender: "m" when the male radio is checked, otherwise
					// "f", which includes neither radio being checked.
					next_bundle.putString("USER_FB_GENDER", user_fb_gender != null ? user_fb_gender : (maleRadioButton.isChecked() ? "m" : "f"));
					next_bundle.putString("USER_FB_BIRTHDAY", user_fb_birthday);
					next_bundle.putString("USER_FB_EMAIL", bundle.getString("USER_FB_EMAIL"));
					next_bundle.putString("USER_FB_ACCESSTOKEN", bundle.getString("USER_FB_ACCESSTOKEN"));
					next_bundle.putString("USER_ASSOCIATED_COUNTRY_NAME", bundle.getString("USER_ASSOCIATED_COUNTRY_NAME"));
					next_bundle.putString("USER_ASSOCIATED_COUNTRY_CODE", bundle.getString("USER_ASSOCIATED_COUNTRY_CODE"));
					next_bundle.putString("USER_NATIVE_LANGUAGE_NAME", native_language_name);
					next_bundle.putString("USER_NATIVE_LANGUAGE_CODE", native_language_code);
					// The location SignUp_WithFB_Step_1_b looked up (null when there was no fix)
					next_bundle.putString("CURRENT_CITY", norrozaApplication.lastKnownCity);
					next_bundle.putString("CURRENT_LATITUDE", norrozaApplication.lastKnownLatitude);
					next_bundle.putString("CURRENT_LONGITUDE", norrozaApplication.lastKnownLongitude);
					next_bundle.putString("CURRENT_COUNTRY_CODE", norrozaApplication.lastKnownCountryCode);
					// Forwarded only when known, so Step 2 can show earlier selections again.
					if (restoreSpokenLanguagesCodeSelectedArrayList != null) {
						next_bundle.putSerializable("spokenLanguagesSelected", restoreSpokenLanguagesCodeSelectedArrayList);
					}
					if (restoreInsteretedInLanguagesSelected != null) {
						next_bundle.putBooleanArray("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
					}
					next_step.putExtras(next_bundle);
					// Step 2's answer arrives in onActivityResult, which tests the result code 27,
					// not this request code.
					startActivityForResult(next_step, 27);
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
	public void onDestroy() {
		super.onDestroy();
		NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
		// Keeps the shared list from holding a destroyed screen.
		norrozaApplication.activities.remove(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Step 2 sends back its spoken languages and the learning languages of Step 3; they go on to
		// this screen's caller too.
		if (resultCode == 27 && data != null && data.getExtras() != null) {
			if (data.getExtras().getSerializable("spokenLanguagesSelected") != null) {
				// Kept here as well, so a second trip to Step 2 from this screen starts with these
				// selections.
				restoreSpokenLanguagesCodeSelectedArrayList = (ArrayList<HashMap<String, String>>) data.getExtras().getSerializable("spokenLanguagesSelected");
				restoreIntent.putExtra("spokenLanguagesSelected", restoreSpokenLanguagesCodeSelectedArrayList);
			}
			if (data.getBooleanArrayExtra("insteretedInLanguagesSelected") != null) {
				restoreInsteretedInLanguagesSelected = data.getBooleanArrayExtra("insteretedInLanguagesSelected");
				restoreIntent.putExtra("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
			}
			// Re-set even if only one list came back; restoreIntent still holds the native
			// language and the other list from earlier.
			setResult(27, restoreIntent);
		}
	}
}
