/*
 * Second Facebook sign-up screen: it receives the profile and location values gathered earlier as
 * intent extras and shows a sorted multiple-choice list of languages. The native language is
 * locked as checked, and the user ticks any further spoken languages. Each click keeps
 * spokenLanguagesCodeSelectedArrayList in step with the list and publishes it through
 * restoreIntent with result code 27, so the calling screen can restore the picks after a back
 * press. The next button copies the incoming values and the checked languages into a new bundle,
 * records an analytics event and opens step 3 for result. Whatever step 3 returns with code 27 is
 * merged into the same restoreIntent and passed back.
 */
package com.norroza.signup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.utilities.Utilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUp_WithFB_Step_2 extends NorrozaBaseActivity {
	private ListView languagesListView;
	private Button nextStepButton;
	private LinearLayout mainLinearLayout;

	/**
	 * Extras from the previous step; every key read from it is written again under the same name
	 * when step 3 is started.
	 */
	private Bundle bundle;
	private String user_fb_id;
	private String user_fb_name;
	private String user_fb_gender;
	private String user_fb_birthday;
	private String user_fb_email;
	private String user_fb_accessToken;
	private String user_associated_country_name;
	private String user_associated_country_code;
	private String user_native_language_name;
	private String user_native_language_code;
	
	private String current_city;
	private String current_latitude;
	private String current_longitude;
	private String current_country_code;

	private Utilities utilities = new Utilities();
	private ArrayList<String> arrayList = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	public String[] languages_name;
	public String[] languages_code;
	/**
	 * Checked positions as the ListView reports them; fetched again on each click rather than kept
	 * in sync.
	 */
	public SparseBooleanArray sparseBooleanArray;
	public String[] selectedLanguagesName;
	public String[] selectedLanguagesCode;
	public int listItemCount;
	/**
	 * Index of the native language in the sorted list; stays -1 when no entry equals
	 * user_native_language_name.
	 */
	private int nativeLanguagePosition = -1;
	
	/**
	 * Codes of the ticked spoken languages, one map per language under the key SPOKEN_LANGUAGE;
	 * null until restored from the extras or created by the first click.
	 */
	private ArrayList<HashMap<String, String>> spokenLanguagesCodeSelectedArrayList;
	/**
	 * Interested-in selection coming back from step 3; it is handed on to step 3 again and
	 * returned to the caller.
	 */
	private boolean[] restoreInsteretedInLanguagesSelected;
	/**
	 * One result intent shared by the click handler and onActivityResult, so the spoken and
	 * interested selections returned to the caller build up in a single place.
	 */
	private Intent restoreIntent = new Intent();
	
	/**
	 * Registers the activity in the application's list, reads the extras, builds the list and
	 * installs both listeners, then re-checks restored rows; that restore step needs the adapter
	 * in place because checks are set by position.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorrozaApplication norrozaApplication = (NorrozaApplication)getApplication();
        norrozaApplication.activities.add(this);
        utilities.checkAppLanguage(this);
        setContentView(R.layout.activity_sign_up_withfb_step_2);
        
        bundle            = this.getIntent().getExtras();
        user_fb_id        = bundle.getString("USER_FB_ID");
        user_fb_name      = bundle.getString("USER_FB_NAME");
        user_fb_gender    = bundle.getString("USER_FB_GENDER");
        user_fb_birthday  = bundle.getString("USER_FB_BIRTHDAY");
		user_fb_email     = bundle.getString("USER_FB_EMAIL");
		user_fb_accessToken = bundle.getString("USER_FB_ACCESSTOKEN");
		user_associated_country_name = bundle.getString("USER_ASSOCIATED_COUNTRY_NAME");
		user_associated_country_code = bundle.getString("USER_ASSOCIATED_COUNTRY_CODE");
		user_native_language_name    = bundle.getString("USER_NATIVE_LANGUAGE_NAME");
		user_native_language_code    = bundle.getString("USER_NATIVE_LANGUAGE_CODE");
		current_city			     = bundle.getString("CURRENT_CITY");
		current_latitude		     = bundle.getString("CURRENT_LATITUDE");
		current_longitude		     = bundle.getString("CURRENT_LONGITUDE");
		current_country_code		 = bundle.getString("CURRENT_COUNTRY_CODE");
		
		// The cast relies on the list-of-maps shape that the click handler below writes under this
		// key.
		if (bundle.getSerializable("spokenLanguagesSelected") != null) {
			spokenLanguagesCodeSelectedArrayList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("spokenLanguagesSelected");
		}
		
		if (bundle.getBooleanArray("insteretedInLanguagesSelected") != null) {
			restoreInsteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");
		}
		
		NorrozaApplication.log_i("USER_FB_ID_SIGN_STEP_2", user_fb_id);
		
		languages_name = getApplicationContext().getResources().getStringArray(R.array.languages_name);			
		languages_code = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		// Later code reads languages_name[i] and languages_code[i] as one language, so the two
		// arrays must stay aligned by index after sorting.
		utilities.sortLanguagesByAlphabetical(languages_name, languages_code);
		
		listItemCount = languages_name.length;		        
        for (int i = 0; i < listItemCount; i++)
        	arrayList.add(languages_name[i]);
        
        adapter = new ArrayAdapter<String>(this, R.layout.custom_list_item_multiple_choice_secondary_text_no_padding_side, arrayList);
		
        mainLinearLayout	  = (LinearLayout)findViewById(R.id.sign_up_withfb_step_2_linearlayout);
		languagesListView     = (ListView)findViewById(R.id.sign_up_withfb_step_2_languages_listview);
		nextStepButton        = (Button)findViewById(R.id.sign_up_step_2_next_button);
		
		languagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		languagesListView.setAdapter(adapter);
		
		// There is no break, so if a name occurs twice the last matching index is kept.
		for (int i = 0; i < languages_name.length; i++) {
			if (user_native_language_name.equals(languages_name[i])) {
				nativeLanguagePosition = i;
				Log.d("debug", "nativeLanguagePosition checked at: "+i);
			}
		}
		
		languagesListView.setItemChecked(nativeLanguagePosition, true);
		
		languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Clicks on the native row leave the saved list alone; the else branch checks the
				// row again because the ListView has already toggled it off.
				if (position != nativeLanguagePosition) {
					sparseBooleanArray = languagesListView.getCheckedItemPositions();
									
					if (spokenLanguagesCodeSelectedArrayList == null) {
						spokenLanguagesCodeSelectedArrayList = new ArrayList<HashMap<String,String>>();
			        }
					
					// With entries present, a newly checked row is added only if its code is not
					// already stored, which avoids duplicates when a restored row is clicked; an
					// unchecked row removes the first matching entry.
					if (spokenLanguagesCodeSelectedArrayList.size() != 0) {
						if (sparseBooleanArray.get(position) == true) {
							boolean isInArrayList = false;
							
							for (int i = 0; i < spokenLanguagesCodeSelectedArrayList.size(); i++) {
								if (spokenLanguagesCodeSelectedArrayList.get(i).get("SPOKEN_LANGUAGE").equals(languages_code[position])) {
									isInArrayList = true;
					        		break;
					        	}
							}
							
				        	if (!isInArrayList) {
				        		HashMap<String, String> spokenLanguagesCodeToAdd = new HashMap<String, String>();
				        		spokenLanguagesCodeToAdd.put("SPOKEN_LANGUAGE", languages_code[position]);
				        		spokenLanguagesCodeSelectedArrayList.add(spokenLanguagesCodeToAdd);
				        	}
						
						} else {
							for (int i = 0; i < spokenLanguagesCodeSelectedArrayList.size(); i++) {
								if (spokenLanguagesCodeSelectedArrayList.get(i).get("SPOKEN_LANGUAGE").equals(languages_code[position])) {
									spokenLanguagesCodeSelectedArrayList.remove(i);
					        		break;
					        	}
							}
						}
					} else {
						// With an empty list there is nothing to remove, so only a check adds an
						// entry.
						if (sparseBooleanArray.get(position) == true) {
							HashMap<String, String> spokenLanguagesCodeToAdd = new HashMap<String, String>();
			        		spokenLanguagesCodeToAdd.put("SPOKEN_LANGUAGE", languages_code[position]);
			        		spokenLanguagesCodeSelectedArrayList.add(spokenLanguagesCodeToAdd);
						}
					}
					
					// The result is set again on every click, so leaving the screen at any point
					// hands the current selection to the caller.
					restoreIntent.putExtra("spokenLanguagesSelected", spokenLanguagesCodeSelectedArrayList);
					SignUp_WithFB_Step_2.this.setResult(27, restoreIntent);
				
				} else {
					// The native language cannot be unchecked
					Log.d("debug", "native language checked !");
					languagesListView.setItemChecked(nativeLanguagePosition, true);
				}
			}
		});
		
		nextStepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// When the connectivity check fails, the click does nothing.
				if (utilities.isConnectedToNetwork(SignUp_WithFB_Step_2.this, mainLinearLayout, true)) {
					
			    	Intent go = new Intent(arg0.getContext(), SignUp_WithFB_Step_3.class);
			    	Bundle bundle = new Bundle();
			    	
				    bundle.putString("USER_FB_ID", user_fb_id);
				    bundle.putString("USER_FB_NAME", user_fb_name);
				    bundle.putString("USER_FB_GENDER", user_fb_gender);
					bundle.putString("USER_FB_BIRTHDAY", user_fb_birthday);
					bundle.putString("USER_FB_EMAIL", user_fb_email);
					bundle.putString("USER_FB_ACCESSTOKEN", user_fb_accessToken);
					bundle.putString("USER_ASSOCIATED_COUNTRY_NAME", user_associated_country_name);
					bundle.putString("USER_ASSOCIATED_COUNTRY_CODE", user_associated_country_code);
					bundle.putString("USER_NATIVE_LANGUAGE_NAME", user_native_language_name);
					bundle.putString("USER_NATIVE_LANGUAGE_CODE", user_native_language_code);
					bundle.putString("CURRENT_CITY", current_city);
					bundle.putString("CURRENT_LATITUDE", current_latitude);
					bundle.putString("CURRENT_LONGITUDE", current_longitude);
					bundle.putString("CURRENT_COUNTRY_CODE", current_country_code);
					
					if (restoreInsteretedInLanguagesSelected != null)
						bundle.putBooleanArray("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
					
					// Two passes: count the checked rows to size the arrays, then fill them in
					// list order. For example, with rows 1 and 3 checked out of 5, the count is 2
					// and the arrays hold the names and codes of rows 1 and 3. The native row
					// counts too, since it stays checked.
					sparseBooleanArray = languagesListView.getCheckedItemPositions();		
					
					int listItemsSelected_count = 0;					
					for (int i = 0; i < listItemCount; i++) {						
						if (sparseBooleanArray.get(i) == true) {
							listItemsSelected_count++;
						}
					}
					
					if (listItemsSelected_count != 0) {
						selectedLanguagesName = new String[listItemsSelected_count];
						selectedLanguagesCode = new String[listItemsSelected_count];
						
						int counting = 0;
						for (int i = 0; i < listItemCount; i++) {
							
							if (sparseBooleanArray.get(i) == true) {
								selectedLanguagesName[counting] = languages_name[i];
								selectedLanguagesCode[counting] = languages_code[i];
								
								NorrozaApplication.log_i("SELECTED_LANGUAGES_NAME"+String.valueOf(counting), selectedLanguagesName[counting]);
								NorrozaApplication.log_i("SELECTED_LANGUAGES_CODE"+String.valueOf(counting), selectedLanguagesCode[counting]);
								
								counting++;
							}							
						}	
						
						// ADD_LANGUAGES tells step 3 whether the two string arrays are present.
						bundle.putBoolean("ADD_LANGUAGES", true);
						
						bundle.putStringArray("USER_SPOKEN_LANGUAGES_NAME", selectedLanguagesName);
						bundle.putStringArray("USER_SPOKEN_LANGUAGES_CODE", selectedLanguagesCode);
					
					} else {
						bundle.putBoolean("ADD_LANGUAGES", false);
					}					
					
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					try {
					    JSONObject props = new JSONObject();
					    
					    // selectedLanguagesCode is a field, so it stays set from an earlier tap
					    // even when the current count is zero; the event is sent only when it is
					    // non-null.
					    if (selectedLanguagesCode != null) {
					    	JSONArray mixpanelSpokenLanguages = new JSONArray(Arrays.asList(selectedLanguagesCode));
						    props.put("Spoken languages", mixpanelSpokenLanguages);				    
						    mixpanel.track("FB Sign up Step 2", props);
					    }
					    
					} catch (JSONException e) {
					    e.printStackTrace();
					}
					
					go.putExtras(bundle);
					// The reply from step 3 is handled in onActivityResult, which looks at the
					// result code only.
					startActivityForResult(go, 27);
				    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);			
				}
			}
		});
		
		// Runs after both listeners exist; setItemChecked from code does not fire onItemClick, so
		// the restored list is not changed here.
		if (spokenLanguagesCodeSelectedArrayList != null) {
			for (int i = 0; i < spokenLanguagesCodeSelectedArrayList.size(); i++) {
				for (int j = 0; j < listItemCount; j++) {
					if (languages_code[j].equals(spokenLanguagesCodeSelectedArrayList.get(i).get("SPOKEN_LANGUAGE"))) {
						languagesListView.setItemChecked(j, true);
					}
				}
			}			
		}
    }

	@Override
	protected void onStart() {
	  super.onStart();
	  // Paired with activityStop in onStop so analytics sees when this screen is visible.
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
        // Undoes the add in onCreate so the application's activity list holds only live screens.
        NorrozaApplication norrozaApplication = (NorrozaApplication)getApplication();
        norrozaApplication.activities.remove(this);
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass.
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
		// Only result code 27 is considered. The interested-in selection is kept for the next
		// launch of step 3 and written into restoreIntent, and the result is set again so it
		// travels back together with any spoken selection.
		if (resultCode == 27) {
			if ((data != null) && (data.getExtras() != null) && (data.getExtras().getBooleanArray("insteretedInLanguagesSelected") != null)) {
				restoreInsteretedInLanguagesSelected = data.getBooleanArrayExtra("insteretedInLanguagesSelected");
				restoreIntent.putExtra("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
				this.setResult(27, restoreIntent);
			}
		}
	}
}
