/*
 * Lets a user signing up with the FB details choose a country, then passes those details, the
 * country and any earlier language choices on to SignUp_WithFB_Step_1. onCreate reads the incoming
 * extras and stores the GPS provider's last known coordinates, or else the network provider's, on
 * the application. It starts LocationService, registers a receiver for that service's country
 * broadcasts, and preselects a country: the one passed in, else the service's, else the device
 * locale's, else "TW". Each selection is also written into restoreIntent and set as this screen's
 * result with code 27, and languages that the next step returns are merged into that same intent.
 */
package com.norroza.signup;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.service.LocationService;
import com.norroza.utilities.GetLocationJSON;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SignUp_WithFB_Step_1_b extends NorrozaBaseActivity {

	private Button next_step_button;
	private TextView countriesTextView;

	private RelativeLayout countriesRelativeLayout;

	// LocationService & Receiver
	private Intent locationServiceIntent;
	private LocationManager locationManager;
	/**
	 * Written by SignUp_Step_1_Receiver and read by onCreate's preselection.
	 */
	public String country_code_from_service;
	public SignUp_Step_1_Receiver sign_step_1_receiver;
	public int countries_default_from_user_location;
	/**
	 * True once a country arrived in the extras or was tapped in the dialog; after that,
	 * broadcasts from LocationService no longer replace the selection.
	 */
	private boolean countryChosenByUser;

	private String user_fb_name;
	private String user_fb_id;
	private String user_fb_email;
	private String user_fb_birthday;
	private String user_fb_gender;
	private String user_fb_accessToken;

	private String country_name;
	private String country_code;
	private String languageInCountryCode;
	
	/**
	 * Language choices made on the next step, brought back through onActivityResult and sent
	 * forward again on the next click, so moving back and forth keeps them.
	 */
	private String restoreNativeLanguageName;
	private String restoreNativeLanguageCode;
	private ArrayList<HashMap<String, String>> restoreSpokenLanguagesCodeSelectedArrayList;
	private boolean[] restoreInsteretedInLanguagesSelected;


	private Bundle bundle;

	/**
	 * Parallel arrays: every lookup in this class uses one index i across all three, so
	 * countries_name[i], countries_code[i] and languageInCountriesCode[i] must describe the same
	 * country.
	 */
	private String[] countries_name;

	private String[] countries_code;

	private String[] languageInCountriesCode;

	private Utilities utilities = new Utilities();
	/**
	 * Holds the country and language extras this screen returns as its result; putExtra on an
	 * existing key overwrites it, so the intent holds the latest value for each key.
	 */
	private Intent restoreIntent=new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NorrozaApplication appState = (NorrozaApplication) getApplication();
		// Added to the application's shared activity list here and removed in onDestroy, so the
		// two calls must stay paired.
		appState.activities.add(this);
		
		utilities.checkAppLanguage(this);
		
		setContentView(R.layout.activity_sign_up_withfb_step_1_b);

		// Precondition: the launching intent carries extras. The FB fields are read
		// unconditionally, and the country and language keys are read only when present, leaving
		// their fields null otherwise.
		bundle = getIntent().getExtras();
		user_fb_id = bundle.getString("USER_FB_ID");
		user_fb_name = bundle.getString("USER_FB_NAME");
		user_fb_gender = bundle.getString("USER_FB_GENDER");
		user_fb_birthday = bundle.getString("USER_FB_BIRTHDAY");
		user_fb_email = bundle.getString("USER_FB_EMAIL");
		user_fb_accessToken = bundle.getString("USER_FB_ACCESSTOKEN");
		
		if(bundle.getString("country_name") != null){
			country_name = bundle.getString("country_name");
		}
		if(bundle.getString("country_code") != null){
			country_code = bundle.getString("country_code");
		}
		if(bundle.getString("nativeLanguageName") != null){
			restoreNativeLanguageName = bundle.getString("nativeLanguageName");
		}
		if(bundle.getString("nativeLanguageCode") != null){
			restoreNativeLanguageCode = bundle.getString("nativeLanguageCode");
		}
		if(bundle.getSerializable("spokenLanguagesSelected") != null){
			restoreSpokenLanguagesCodeSelectedArrayList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("spokenLanguagesSelected");
		}
		if(bundle.getBooleanArray("insteretedInLanguagesSelected") != null){
			restoreInsteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");
		}

		NorrozaApplication.log_i("USER_FB_ID_SIGN_STEP_1", user_fb_id);
		// Only whether the token is present is logged, not its value.
		NorrozaApplication.log_i("USER_FB_ACCESSTOKEN_SIGN_STEP_1", user_fb_accessToken != null ? "present" : "null");

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Prefers the GPS provider's last fix and otherwise uses the network provider's. With
		// neither, nothing is stored and no GetLocationJSON lookup starts. The coordinates are
		// stored as strings on the application and passed to GetLocationJSON.
		if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null
				&& Double.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude()) != null
				&& Double.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude()) != null){
			((NorrozaApplication) getApplication()).lastKnownLatitude = String.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude());
			((NorrozaApplication) getApplication()).lastKnownLongitude = String.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude());
			NorrozaApplication.log_i("SIGN_UP", "GPS_PROVIDER LASTKNOWN " + String.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude() +" "+ String.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude()) ));
			new GetLocationJSON(SignUp_WithFB_Step_1_b.this, String.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude()), String.valueOf(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLongitude())).execute();
		}else if(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null
				&& Double.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude()) != null
				&& Double.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude()) != null){
			((NorrozaApplication) getApplication()).lastKnownLatitude = String.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude());
			((NorrozaApplication) getApplication()).lastKnownLongitude = String.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude());
			NorrozaApplication.log_i("SIGN_UP", "NETWORK_PROVIDER LASTKNOWN " + String.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude() +" "+ String.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude()) ));
			new GetLocationJSON(SignUp_WithFB_Step_1_b.this, String.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLatitude()), String.valueOf(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getLongitude())).execute();
		}		

		countries_name = getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countries_code = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		languageInCountriesCode =  getApplicationContext().getResources().getStringArray(R.array.language_in_countries_code_2_digits);

		// The three arrays are sorted in a single call, so they keep the alignment that the index
		// lookups below depend on.
		utilities.sortCountriesWithMainLanguageByAlphabetical(countries_name, countries_code, languageInCountriesCode);
				
		// The adapter shows countries_name in array order, so a list position in the dialog is
		// also an index into all three arrays.
		final ArrayAdapter<String> countries_name_adapter = new ArrayAdapter<String>(SignUp_WithFB_Step_1_b.this, android.R.layout.simple_list_item_1, countries_name);

		next_step_button = (Button) findViewById(R.id.sign_up_step_1_next_button);
		countriesRelativeLayout = (RelativeLayout) findViewById(R.id.sign_up_step_1_countries_relativelayout);
		countriesTextView = (TextView) findViewById(R.id.sign_up_step_1_countries_content_textview);

		// LocationService 
		locationServiceIntent = new Intent(this, LocationService.class);
		// The service is stopped and the receiver unregistered in onDestroy; only broadcasts with
		// the action "GET_LOCATIONSERVICE_ACTION" reach the receiver.
		startService(locationServiceIntent);
		sign_step_1_receiver = new SignUp_Step_1_Receiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("GET_LOCATIONSERVICE_ACTION");
		registerReceiver(sign_step_1_receiver, intentFilter);

		// Each branch scans countries_code for an exact match and, on a match, sets the label, the
		// three fields and the result. With no match, the label and result stay unset, and the
		// fields keep whatever value they held before the scan.
		if(country_name != null && country_code != null){
			countryChosenByUser = true;
			for (int i = 0; i < countries_code.length; i++) {
				if(country_code.equals(countries_code[i])){
					countriesTextView.setText(countries_name[i]);
					this.country_name = countries_name[i];
					this.country_code = countries_code[i];
					this.languageInCountryCode = languageInCountriesCode[i];
					restoreIntent.putExtra("country_name",countries_name[i]);
					restoreIntent.putExtra("country_code",countries_code[i]);
					// The result code 27 is the value onActivityResult checks for. The caller
					// receives this intent when the screen finishes, including through a back
					// press.
					setResult(27, restoreIntent);
				}
			}
		}else if(country_code_from_service != null){
			for (int i = 0; i < countries_code.length; i++) {
				if(country_code_from_service.equals(countries_code[i])){
					countriesTextView.setText(countries_name[i]);
					this.country_name = countries_name[i];
					this.country_code = countries_code[i];
					this.languageInCountryCode = languageInCountriesCode[i];
					restoreIntent.putExtra("country_name",countries_name[i]);
					restoreIntent.putExtra("country_code",countries_code[i]);
					setResult(27, restoreIntent);
				}
			}    
		}else{

			// The locale's country is empty for a language-only locale such as "en", and that case
			// falls through to the "TW" branch. Example: a locale with country "DE" matches the
			// index whose code is "DE" and shows that country's name.
			country_code = Locale.getDefault().getCountry();
			if(!country_code.equals("") && country_code != null){
				for (int i = 0; i < countries_code.length; i++) {
					if(country_code.equals(countries_code[i])){
						countriesTextView.setText(countries_name[i]);
						this.country_name = countries_name[i];
						this.country_code = countries_code[i];
						this.languageInCountryCode = languageInCountriesCode[i];
						this.restoreIntent.putExtra("country_name",countries_name[i]);
						this.restoreIntent.putExtra("country_code",countries_code[i]);
						this.setResult(27, restoreIntent);
					}
				}
			}
			//FALL BACK TO TAIWAN
			else{
				for (int i = 0; i < countries_code.length; i++) {
					if("TW".equals(countries_code[i])){
						countriesTextView.setText(countries_name[i]);
						this.country_name = countries_name[i];
						this.country_code = countries_code[i];
						this.languageInCountryCode = languageInCountriesCode[i];
						this.restoreIntent.putExtra("country_name",countries_name[i]);
						this.restoreIntent.putExtra("country_code",countries_code[i]);
						this.setResult(27, restoreIntent);
					}
				}
			}
		}

		countriesRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog is built anew on each tap but reuses the one adapter created in
				// onCreate.
				final Dialog countriesSelectionDialog  = new Dialog(SignUp_WithFB_Step_1_b.this, R.style.CustomDialog);
				countriesSelectionDialog.setContentView(R.layout.custom_countries_selection_dialog_layout);

				ListView countriesListView = (ListView) countriesSelectionDialog.findViewById(R.id.custom_countries_selection_listview);
				countriesListView.setAdapter(countries_name_adapter);
				countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int pos, long l) {

						// pos indexes all three arrays directly because the adapter lists
						// countries_name in the same order.
						country_name = countries_name[pos];
						country_code = countries_code[pos];
						languageInCountryCode = languageInCountriesCode[pos];
						// A manual pick takes precedence over later LocationService broadcasts.
						countryChosenByUser = true;

						countriesTextView.setText(country_name);

						restoreIntent.putExtra("country_name",countries_name[pos]);
						restoreIntent.putExtra("country_code",countries_code[pos]);
						setResult(27, restoreIntent);

						countriesSelectionDialog.dismiss();
					}
				});

				//SCROLL TO THE CURRENTLY SELECTED COUNTRY
				for (int i = 0; i < countries_code.length; i++) {
					// The loop has no break, so if a code appeared twice the list would be
					// positioned at the last match.
					if(country_code.equals(countries_code[i])){
						countriesListView.setSelection(i);
					}
				}

				Window window = countriesSelectionDialog.getWindow();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
				//INCREASE DIALOG SIZE TO 95% OF SCREEN SIZE
				window.setLayout((int)(displayMetrics.widthPixels * 0.95),(int)(displayMetrics.heightPixels * 0.95));
				window.getAttributes().alpha = 1.0f;

				countriesSelectionDialog.show();
			}
		});

		next_step_button.setOnClickListener(next_step_listener);
	}

	/**
	 * Builds the next step's extras from the current fields: the FB details, the chosen country
	 * and its language code, plus each restore value only when it is not null. It then starts
	 * SignUp_WithFB_Step_1 for a result.
	 */
	View.OnClickListener next_step_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent next_step;
			Bundle bundle;
			next_step = new Intent(v.getContext(), SignUp_WithFB_Step_1.class);
			bundle = new Bundle();
			bundle.putString("USER_FB_ID", user_fb_id);
			bundle.putString("USER_FB_NAME", user_fb_name);
			bundle.putString("USER_FB_GENDER", user_fb_gender);
			bundle.putString("USER_FB_BIRTHDAY", user_fb_birthday);
			bundle.putString("USER_FB_EMAIL", user_fb_email);
			bundle.putString("USER_FB_ACCESSTOKEN", user_fb_accessToken);	
			
			bundle.putString("USER_ASSOCIATED_COUNTRY_NAME", country_name);
			bundle.putString("USER_ASSOCIATED_COUNTRY_CODE", country_code);
			// This is null if no preselection matched and the user has not picked a country yet.
			bundle.putString("LANGUAGE_IN_COUNTRY_CODE", languageInCountryCode);
			Log.d("debug", "languageInCountryCode: " + languageInCountryCode);
			if(restoreNativeLanguageName != null){
				bundle.putString("nativeLanguageName", restoreNativeLanguageName);
			}
			if(restoreNativeLanguageCode != null){
				bundle.putString("nativeLanguageCode", restoreNativeLanguageCode);
			}
			if(restoreSpokenLanguagesCodeSelectedArrayList != null){
				bundle.putSerializable("spokenLanguagesSelected", restoreSpokenLanguagesCodeSelectedArrayList);
			}
			if(restoreInsteretedInLanguagesSelected != null){
				bundle.putBooleanArray("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
			}
			next_step.putExtras(bundle);
			// The request code is 27, but onActivityResult checks only the result code, not this
			// value.
			startActivityForResult(next_step,27);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// The tracker's start here is paired with its stop in onStop.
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
		// These calls undo onCreate's startService and registerReceiver.
		stopService(locationServiceIntent);
		unregisterReceiver(sign_step_1_receiver);
		
		NorrozaApplication appState = (NorrozaApplication) getApplication();
		appState.activities.remove(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can update
	 * countriesTextView directly.
	 */
	private class SignUp_Step_1_Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The field is stored before the empty check, so a null or empty code is kept too.
			// Unless a country was passed in or picked, the name, the code, the country's language,
			// the label and the result intent change here.
			country_code_from_service = intent.getStringExtra("COUNTRY_CODE");

			if (country_code_from_service==null || country_code_from_service.equals("")) return;
			if (countryChosenByUser) return;
			for (int i = 0; i < countries_code.length; i++)
			{
				if (country_code_from_service.equals(countries_code[i]))
				{
					country_name = countries_name[i];
					country_code = countries_code[i];
					languageInCountryCode = languageInCountriesCode[i];
					countriesTextView.setText(countries_name[i]);
					restoreIntent.putExtra("country_name",countries_name[i]);
					restoreIntent.putExtra("country_code",countries_code[i]);
					SignUp_WithFB_Step_1_b.this.setResult(27, restoreIntent);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 27 with extras is merged. Any other code, such as RESULT_CANCELED,
		// leaves the restore fields and restoreIntent unchanged.
		if(resultCode == 27 && data!=null && data.getExtras() != null){
					
			// Each returned value goes both into a field, which is forwarded on the next click,
			// and into restoreIntent, which is handed back to the earlier screen. This keeps the
			// choices available in both directions.
			if(data.getExtras().getString("nativeLanguageName") != null){
				restoreNativeLanguageName = data.getExtras().getString("nativeLanguageName");
				restoreIntent.putExtra("nativeLanguageName",restoreNativeLanguageName);
			}
			
			if(data.getExtras().getString("nativeLanguageCode") != null){
				restoreNativeLanguageCode = data.getExtras().getString("nativeLanguageCode");
				restoreIntent.putExtra("nativeLanguageCode",restoreNativeLanguageCode);
			}
			
			if(data.getExtras().getSerializable("spokenLanguagesSelected") != null){
				restoreSpokenLanguagesCodeSelectedArrayList =(ArrayList<HashMap<String, String>>) data.getExtras().getSerializable("spokenLanguagesSelected");
				restoreIntent.putExtra("spokenLanguagesSelected",restoreSpokenLanguagesCodeSelectedArrayList);
			}
			
			// Reads straight from the intent rather than from getExtras(), which gives the same
			// array.
			if(data.getBooleanArrayExtra("insteretedInLanguagesSelected") != null){
				restoreInsteretedInLanguagesSelected = data.getBooleanArrayExtra("insteretedInLanguagesSelected");
				restoreIntent.putExtra("insteretedInLanguagesSelected",restoreInsteretedInLanguagesSelected);				
			}
			
			// The result is set again so that the finished screen returns the country and the
			// merged language choices together.
			setResult(27, restoreIntent);
		}
	}
}
