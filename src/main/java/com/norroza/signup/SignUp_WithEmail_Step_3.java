/*
 * Third step of the email sign-up flow: it receives the profile values gathered so far as intent
 * extras and shows an alphabetized multiple-choice list of languages for the user to mark as
 * spoken. The native language row is checked on entry and forced to stay checked. Each toggle of
 * another row updates a list of selected language codes, which is placed in restoreIntent and set
 * as result 95, so the calling step can restore the choices. The Next button forwards every extra
 * plus the checked languages to step 4 for result 95. A result 95 coming back from step 4 carries
 * interested-in choices, which are kept for the next forward and also added to restoreIntent.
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

public class SignUp_WithEmail_Step_3 extends NorrozaBaseActivity {
	
	private String fullName;
	private String emailAddress;
	private String password;
	private String userPictureFilePath;
	private String gender;
	private String birthday;
	private String countryName;
	private String countryCode;
	private String nativeLanguageName;
	private String nativeLanguageCode;
	private String current_city;
	private String current_country_code;
	private String current_latitude;
	private String current_longitude;
	
	private Bundle bundle;
	
	private LinearLayout mainLinearLayout;
	
	private ListView languagesListView;
	private Button nextStepButton;
	
	/**
	 * Checked states read from the list view, refreshed on each row click and each Next press
	 * rather than cached.
	 */
	public SparseBooleanArray sparseBooleanArray;
	public String[] languagesName;
	public String[] languagesCode;
	public int listItemCount;
	
	public String[] selectedLanguagesName;
	public String[] selectedLanguagesCode;
	
	private Utilities utilities = new Utilities();
	
	private ArrayAdapter<String> adapter;
	
	private ArrayList<String> arrayList = new ArrayList<String>();
	
	/**
	 * Index of the native language in the sorted list; stays -1 until a matching name is found in
	 * onCreate.
	 */
	private int nativeLanguagePosition = -1;
	public boolean checkLanguageNeedToBeDelete = false;
	
	/**
	 * Spoken-language selections, each entry a map with one key, "SPOKEN_LANGUAGE", holding a
	 * two-letter code; either restored from the incoming extras or created on the first row click.
	 */
	private ArrayList<HashMap<String,String>> spokenLanguagesCodeSelectedArrayList;
	
	/**
	 * Interested-in choices handed back from step 4; they are forwarded unchanged to step 4 when
	 * Next is pressed again.
	 */
	private boolean[] restoreInsteretedInLanguagesSelected;
	
	/**
	 * Reused for every setResult call, so extras added at different times (spoken languages,
	 * interested-in languages) accumulate in one result intent.
	 */
	private Intent restoreIntent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NorrozaApplication app = (NorrozaApplication) getApplication();
		// Registers this activity in the application's activity list; onDestroy removes it again.
		app.activities.add(this);
		
		utilities.checkAppLanguage(this);
		
		setContentView(R.layout.activity_sign_up_withemail_step_3);
		
		bundle = getIntent().getExtras();
		
		fullName = bundle.getString("FULL_NAME");
		emailAddress = bundle.getString("EMAIL_ADDRESS");
		password = bundle.getString("PASSWORD");
		userPictureFilePath = bundle.getString("USER_PICTURE_FILE_PATH");
		gender = bundle.getString("GENDER");
		birthday = bundle.getString("BIRTHDAY");
		countryName = bundle.getString("COUNTRY_NAME");
		countryCode = bundle.getString("COUNTRY_CODE");
		nativeLanguageName = bundle.getString("NATIVE_LANGUAGE_NAME");
		nativeLanguageCode = bundle.getString("NATIVE_LANGUAGE_CODE");
		current_city = bundle.getString("CURRENT_CITY");
		current_latitude = bundle.getString("CURRENT_LATITUDE");
		current_longitude = bundle.getString("CURRENT_LONGITUDE");
		current_country_code = bundle.getString("CURRENT_COUNTRY_CODE");
		
		//CHECK THE SELECTED SPOKEN LANGUAGES
		if (bundle.getSerializable("spokenLanguagesSelected") != null)
		  spokenLanguagesCodeSelectedArrayList = (ArrayList<HashMap<String, String>>)bundle.getSerializable("spokenLanguagesSelected");
		
		//CHECK THE SELECTED INTERESTED IN LANGUAGES
		if (bundle.getBooleanArray("insteretedInLanguagesSelected") != null)
			restoreInsteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");
			
		NorrozaApplication.log_i("fullName",fullName);
		NorrozaApplication.log_i("emailAddress",emailAddress);
		NorrozaApplication.log_i("gender",gender);
		NorrozaApplication.log_i("birthday",birthday);
		NorrozaApplication.log_i("userPictureFilePath",userPictureFilePath);
		NorrozaApplication.log_i("countryName",countryName);
		NorrozaApplication.log_i("countryCode",countryCode);
		NorrozaApplication.log_i("nativeLanguageName",nativeLanguageName);
		NorrozaApplication.log_i("nativeLanguageCode",nativeLanguageCode);
		NorrozaApplication.log_i("current_city",current_city);
		NorrozaApplication.log_i("current_latitude",current_latitude);
		NorrozaApplication.log_i("current_longitude",current_longitude);
		NorrozaApplication.log_i("current_country_code",current_country_code);
		
		
		
		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		
		// Everything below treats index i of languagesName and languagesCode as the same language,
		// so list positions map to codes purely by index.
		utilities.sortLanguagesByAlphabetical(languagesName,languagesCode);
		
		listItemCount = languagesName.length;
		
		for (int i = 0;i < listItemCount;i++)
			arrayList.add(languagesName[i]);
		
		mainLinearLayout = (LinearLayout)findViewById(R.id.sign_up_withemail_step_3_linearlayout);
		languagesListView = (ListView) findViewById(R.id.sign_up_withemail_step_5_languages_listview);
		nextStepButton = (Button) findViewById(R.id.sign_up_withemail_step_5_next_button);
				
		languagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		// The adapter shows only names; codes are looked up from languagesCode with the same
		// position.
		adapter = new ArrayAdapter<String>(this,R.layout.custom_list_item_multiple_choice_secondary_text_no_padding_side, arrayList);
		
		languagesListView.setAdapter(adapter);
		
		//SELECT THE NATIVE LANGUAGE, CANNOT UNSELECT THE NATIVE LANGUAGE
		for (int i = 0;i < languagesName.length; i++)
		{
			if (nativeLanguageName.equals(languagesName[i]))
			{
				nativeLanguagePosition = i;
				Log.d("debug", "nativeLanguagePosition checked at: "+i);
			}
		}
		
		// Checked before the click listener is attached, so this initial check does not go through
		// the add/remove bookkeeping.
		languagesListView.setItemChecked(nativeLanguagePosition, true);
		languagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long l)
			{
				if (position != nativeLanguagePosition)
				{
					// Read after the click has already toggled the row, so get(position) reports
					// the new state: true means the row was just checked.
					sparseBooleanArray = languagesListView.getCheckedItemPositions();
				
					if (spokenLanguagesCodeSelectedArrayList == null)
							spokenLanguagesCodeSelectedArrayList = new ArrayList<HashMap<String, String>>();
					
					// Non-empty list: a newly checked code is added only if not already present,
					// and an unchecked code has its first matching entry removed.
					if (spokenLanguagesCodeSelectedArrayList.size() != 0) //THERE IS AN ARRAY BUT NOT EMPTY
					{
							if (sparseBooleanArray.get(position))
							{
							  boolean is_in_arraylist = false;
							  for (int i = 0;i < spokenLanguagesCodeSelectedArrayList.size(); i++)
							  {
								if (spokenLanguagesCodeSelectedArrayList.get(i).get("SPOKEN_LANGUAGE").equals(languagesCode[position]))
								{
									is_in_arraylist = true;
									break;
								}
							  }
							
							  if (!is_in_arraylist)
							  {
										HashMap<String, String> hashmap = new HashMap<String, String>();
										hashmap.put("SPOKEN_LANGUAGE", languagesCode[position]);	
										spokenLanguagesCodeSelectedArrayList.add(hashmap);
							  }
							}
							else
							{
								for (int i = 0;i < spokenLanguagesCodeSelectedArrayList.size(); i++)
								{
									if (spokenLanguagesCodeSelectedArrayList.get(i).get("SPOKEN_LANGUAGE").equals(languagesCode[position]))
									{
										spokenLanguagesCodeSelectedArrayList.remove(i);
										break;
									}
								}
							}
						}
						else
						{															
							// Empty list: there is nothing to remove, so only a check adds an
							// entry.
							if (sparseBooleanArray.get(position))
							{
								HashMap<String, String> hashmap = new HashMap<String, String>();
								hashmap.put("SPOKEN_LANGUAGE", languagesCode[position]);	
								spokenLanguagesCodeSelectedArrayList.add(hashmap);
							}
						}
					
						// Updating the result after every toggle lets the previous step read the
						// current selection whenever this activity finishes.
						restoreIntent.putExtra("spokenLanguagesSelected",spokenLanguagesCodeSelectedArrayList);
						setResult(95, restoreIntent);
					}
					else //NATIVE LANGUAGE, NOT ALLOW TO UNCHECK
					{
					Log.d("debug", "native language checked !");
					// The click has just unchecked the native row, so it is checked again to keep
					// it permanently selected.
					languagesListView.setItemChecked(nativeLanguagePosition, true);
				}
			}
		});
	         
		nextStepButton.setOnClickListener(new View.OnClickListener() {
	             public void onClick(View v) {
	          
	            	// The rest of the handler runs only when this returns true; otherwise nothing
	            	// is forwarded and no activity starts.
	            	boolean isConnected = utilities.isConnectedToNetwork(SignUp_WithEmail_Step_3.this,mainLinearLayout,true);
	          	    
	          	    if (isConnected) {
	          	    	
	          	    	NorrozaApplication.log_i("fullName",fullName);
	          	    	NorrozaApplication.log_i("emailAddress",emailAddress);
	          	    	NorrozaApplication.log_i("gender",gender);
	          	    	NorrozaApplication.log_i("birthday",birthday);
	          	    	NorrozaApplication.log_i("userPictureFilePath",userPictureFilePath);
	          	    	NorrozaApplication.log_i("countryName",countryName);
	          	    	NorrozaApplication.log_i("countryCode",countryCode);
	          	    	NorrozaApplication.log_i("nativeLanguageName",nativeLanguageName);
	          	    	NorrozaApplication.log_i("nativeLanguageCode",nativeLanguageCode);
	          	    		          	    		
	          	    	Intent intent = new Intent(v.getContext(), SignUp_WithEmail_Step_4.class);
	          		
	          	    	Bundle bundle2 = new Bundle();
	          	    	bundle2.putString("FULL_NAME", fullName);
	          	    	bundle2.putString("EMAIL_ADDRESS", emailAddress);
	          	    	bundle2.putString("PASSWORD", password);
	          	    	bundle2.putString("USER_PICTURE_FILE_PATH", userPictureFilePath);
	          	    	bundle2.putString("GENDER", gender);
	          	    	bundle2.putString("BIRTHDAY", birthday);
	          	    	bundle2.putString("COUNTRY_NAME", countryName);
	          	    	bundle2.putString("COUNTRY_CODE", countryCode);
	          	    	bundle2.putString("NATIVE_LANGUAGE_NAME", nativeLanguageName);
	          	    	bundle2.putString("NATIVE_LANGUAGE_CODE", nativeLanguageCode);
	          	    	bundle2.putString("CURRENT_CITY", current_city);
	          	    	bundle2.putString("CURRENT_LATITUDE", current_latitude);
	          	    	bundle2.putString("CURRENT_LONGITUDE", current_longitude);
	          	    	bundle2.putString("CURRENT_COUNTRY_CODE", current_country_code);
	          	    	
	          	    	//PASS THE SELECTED INTERESTED IN LANGUAGES
	          	    	if (restoreInsteretedInLanguagesSelected != null)
	          	    		bundle2.putBooleanArray("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
	          	    	
	          	    	// Two passes over the checked states: the first counts checked rows to
	          	    	// size the arrays, the second fills them in list order. For example, with
	          	    	// rows 2 and 5 checked, j becomes 2, and the arrays get languagesName[2],
	          	    	// languagesName[5] and the matching codes at indexes 0 and 1.
	          	    	sparseBooleanArray = languagesListView.getCheckedItemPositions();
	          	    			
	          	    	int i;
	          	    	int j = 0;
	          	    			
	          	    	for (i = 0; i < listItemCount; i++)
	          	    	{
	          	    	    if (sparseBooleanArray.get(i))
	          	    	    	j++;
	          	    	}
	          	    			
	          	    	if (j != 0) //USER CHECKED AT LEAST ONE LANGUAGE SPOKEN
	          	    	{
	          	    	   selectedLanguagesName = new String[j];  
	          	    	   selectedLanguagesCode = new String[j];
	          	    			
	          	    	   j = 0;
	          	    			
	          	    	   for (i = 0; i < listItemCount; i++)
	          	    			{
		          	    	        if (sparseBooleanArray.get(i))
		          	    	        {
			          	    	          	selectedLanguagesName[j] = languagesName[i];
			          	    	          	selectedLanguagesCode[j] = languagesCode[i];
			          	    	          	NorrozaApplication.log_i("SELECTED_LANGUAGES_NAME"+String.valueOf(j),selectedLanguagesName[j]);
			          	    	          	NorrozaApplication.log_i("SELECTED_LANGUAGES_CODE"+String.valueOf(j),selectedLanguagesCode[j]);
			          	    	          	j++;
		          	    	        }
	          	    	    }
	          	    			
	          	    	   // Tells step 4 whether the two spoken-language arrays are present in
	          	    	   // the bundle.
	          	    	   bundle2.putBoolean("ADD_SPOKEN_LANGUAGES",true);
	          	    	   bundle2.putStringArray("SPOKEN_LANGUAGES_NAME", selectedLanguagesName);
	          	    	   bundle2.putStringArray("SPOKEN_LANGUAGES_CODE", selectedLanguagesCode);
	          	    	}
	          	    	else //USER DID NOT CHECK ANY LANGUAGE SPOKEN
	          	    	   bundle2.putBoolean("ADD_SPOKEN_LANGUAGES",false);
	          	    	
	          	    	mixpanel =  MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
	          	    	try {
		          	        
		          	    	// selectedLanguagesCode is a field, so it holds whatever the most
		          	    	// recent Next press with at least one checked row assigned; when it is
		          	    	// set, the event carries the codes as a JSON array.
		          	    	if (selectedLanguagesCode != null)
		          	    	{
		          	    		JSONObject props = new JSONObject();
		          	    		JSONArray mixpanelSpokenLanguages = new JSONArray(Arrays.asList(selectedLanguagesCode));
		          	    		props.put("Spoken languages", mixpanelSpokenLanguages);
		          	    		mixpanel.track("Email Sign up Step 3", props);
		          	    	}
		          	    	else
		          	    	{
		          	    		mixpanel.track("Email Sign up Step 3", null);
		          	    	}
	          	    	}
	          	    	catch (JSONException e) {
	          	    		// A JSON failure only skips the analytics event; the intent is still
	          	    		// sent below.
	          	    		e.printStackTrace();
	          	    	}
	          	  	    
	          	    	intent.putExtras(bundle2);
	          	    	// Request code 95 matches the result code that onActivityResult looks for
	          	    	// when step 4 returns.
	          	    	startActivityForResult(intent, 95);
	          	    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	          	    }
        	
	             }
	         });
	         
	     // Restores the earlier selection by checking every row whose code matches an entry in the
	     // list; it compares each entry against every row, so the cost is entries times rows.
	     if (spokenLanguagesCodeSelectedArrayList != null)
	     {
	    	 for (int i = 0;i < spokenLanguagesCodeSelectedArrayList.size(); i++)
	 		 {
	    		 for (int m= 0;m < listItemCount; m++)
	       		  {
	    			 if (languagesCode[m].equals(spokenLanguagesCodeSelectedArrayList.get(i).get("SPOKEN_LANGUAGE")))
				     languagesListView.setItemChecked(m, true);
	       		  }
	       		  
	 		 }
	    	 
	     }
	          		
	}
	
	@Override
    protected void onStart() {
       super.onStart();
       // Starts analytics tracking for this screen; onStop ends it, so the two calls stay paired.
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
	   NorrozaApplication app = (NorrozaApplication) getApplication();
	   // Removes the entry added in onCreate so the application list does not keep a destroyed
	   // activity.
	   app.activities.remove(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The request code is not checked; any result 95 carrying an interested-in array is
        // accepted.
        if (resultCode == 95)
        {
        	if (data != null)
        	{
	        	if (data.getExtras() != null)
	        	{
	        	  	if (data.getExtras().getBooleanArray("insteretedInLanguagesSelected") != null)
	        	  	{
	        	  		// Stored for the next Next press, then added to restoreIntent next to any
	        	  		// spoken-language list so the caller of this step receives both.
	        	  		restoreInsteretedInLanguagesSelected = data.getBooleanArrayExtra("insteretedInLanguagesSelected");
    
	        	  		restoreIntent.putExtra("insteretedInLanguagesSelected",restoreInsteretedInLanguagesSelected);
	        	  		setResult(95, restoreIntent);
	        	  	}
	        	}	
        	}
        }
        
	}
}
