/*
 * Shows a settings screen with three tappable rows for native, spoken and interested languages,
 * and each row acts only when utilities.isConnectedToNetwork reports a connection. The spoken and
 * interested rows open their own settings activities directly. The native row first reads the
 * USER_NATIVE_LANGUAGE_CHANGED flag from the USER_DATA preferences and then shows one of two
 * confirmation dialogs. One dialog leads to Settings_NativeLanguage; the other leads to
 * Settings_Feedback and shows the current native language name, which getUserNativeLanguageName
 * resolves from the stored code. The activity adds itself to norrozaApplication.activities in
 * onCreate, removes itself in onDestroy, and reports start and stop to EasyTracker.
 */
package com.norroza.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;

/**
 * This class is the class for activity of setting languages.
 */
public class Settings_Languages extends NorrozaBaseActivity
{	
	/**
	 * Root layout that is handed to every network check; the rows are the three containers that
	 * get click listeners in onCreate.
	 */
	private RelativeLayout mainRelativeLayout;
	private LinearLayout nativeLanguageLinearLayout, spokenLanguagesLinearLayout, interestedLanguagesLinearLayout;
	/**
	 * Parallel arrays filled lazily by getUserNativeLanguageName, where index i of languagesCode
	 * pairs with index i of languagesName.
	 */
	private String[] languagesCode, languagesName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Registered here and removed in onDestroy, so the application-wide list holds this
		// activity only while it exists.
		norrozaApplication.activities.add(this);
		
		setContentView(R.layout.activity_settings_languages);
		
		// Must run after setContentView and before the title bar fields are used below, because it
		// assigns them from the inflated layout.
		initTitleBar();
		
		// getExtras() returns null for an intent without extras, and the exception that follows is
		// caught, so a plain launch only logs false.
		try
		{
			if ( getIntent().getExtras().getBoolean("START_FROM_SETTINGS_BASIC_INFO", false) )
			{
				// Setting RESULT_OK up front means the caller receives it whenever this screen
				// later finishes, whichever way the user leaves.
				setResult(RESULT_OK);
				
				NorrozaApplication.log_i("START_FROM_SETTINGS_BASIC_INFO", String.valueOf(true));
			}
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
			
			NorrozaApplication.log_i("START_FROM_SETTINGS_BASIC_INFO", String.valueOf(false));
		}
		
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_languages));
		titleBarTextview.setEnabled(false);
		
		// This screen has no action for the right title button, so it is hidden but keeps its
		// space in the bar.
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);		
		titleBarLeftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				finish();
			}
		});
		
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_settings_main_relativelayout);
		nativeLanguageLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_native_langages_settings_linearlayout);
		spokenLanguagesLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_spoken_langages_settings_linearlayout);
		interestedLanguagesLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_interested_langages_settings_linearlayout);
		
		nativeLanguageLinearLayout.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View view) 
			{
				
				// The activity and mainRelativeLayout are passed along with true; when the check
				// reports no connection the tap does nothing here.
				if(utilities.isConnectedToNetwork(Settings_Languages.this, mainRelativeLayout, true))
				{					
					// A user whose native language was already changed once is sent toward
					// feedback, otherwise toward the warning and then the editor; the flag counts
					// as false when it was never stored.
					if ( getSharedPreferences("USER_DATA", MODE_PRIVATE).getBoolean("USER_NATIVE_LANGUAGE_CHANGED", false) )
					{
						showChangeNativeLanguageNeedsFeedbackDialog();
					}
					else
					{
						showChangeNativeLanguageWarningDialog();
					}
				}
			}
		});
		
		spokenLanguagesLinearLayout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				if(utilities.isConnectedToNetwork(Settings_Languages.this, mainRelativeLayout, true))
				{
					Intent intent = new Intent(Settings_Languages.this, Settings_SpokenLanguages.class);
					startActivity(intent);
					// Swaps the default transition for a fade, and must directly follow
					// startActivity to take effect.
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		interestedLanguagesLinearLayout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				if(utilities.isConnectedToNetwork(Settings_Languages.this, mainRelativeLayout, true))
				{
					Intent intent = new Intent(Settings_Languages.this, Settings_InterestedLanguages.class);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
	}
	
	/**
	 * Initialize title bar.
	 */
    private void initTitleBar()
	{	
		// Looks up the shared title bar views by id and stores them in title bar fields that are
		// not declared in this class.
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		norrozaApplication.activities.remove(this);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{			
		return super.onKeyDown(keyCode, event);
	}
	
	private void showChangeNativeLanguageWarningDialog()
    {	
        // The positive button opens Settings_NativeLanguage, and Cancel has no handler of its own
        // here.
        final MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
        materialDialog.iconRes(android.R.drawable.ic_menu_info_details);
        materialDialog.title(getApplicationContext().getResources().getString(R.string.settings_change_native_language_warning_dialog_title_string));
        materialDialog.content(getApplicationContext().getResources().getString(R.string.settings_change_native_language_warning_dialog_message_string));
        materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
        materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
        materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
        materialDialog.buttonRippleColorRes(R.color.dialogRipple);
        materialDialog.callback(new MaterialDialog.ButtonCallback() 
        {
        	@Override
            public void onPositive(
            		@SuppressWarnings("unused") MaterialDialog dialog) 
        	{
        		Intent intent = new Intent(Settings_Languages.this, Settings_NativeLanguage.class);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        materialDialog.show();
    }
	
	private void showChangeNativeLanguageNeedsFeedbackDialog()
    {	
        final MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
        materialDialog.iconRes(android.R.drawable.ic_menu_info_details);
        materialDialog.title(getApplicationContext().getResources().getString(R.string.settings_change_native_language_title_string));
        // Builds the message as label, ": ", current language name, a blank line, then the
        // explanation; the name part is empty when the stored code matches no entry.
        materialDialog.content(getApplicationContext().getResources().getString(R.string.settings_native_language_title) + ": " + getUserNativeLanguageName() + "\n\n" + getApplicationContext().getResources().getString(R.string.settings_change_native_language_message_string));
        materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
        materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
        materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
        materialDialog.buttonRippleColorRes(R.color.dialogRipple);
        materialDialog.callback(new MaterialDialog.ButtonCallback() 
        {
        	@Override
            public void onPositive(
            		@SuppressWarnings("unused") MaterialDialog dialog) 
        	{
        		Intent intent = new Intent(Settings_Languages.this, Settings_Feedback.class);
				// Tags the feedback launch with type "setting" so the feedback screen receives
				// that context.
				intent.putExtra("type", "setting");
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        materialDialog.show();
    }
	
	private String getUserNativeLanguageName()
	{
		String nativeLnaguageName = "";		
		
		// Reads the resource arrays on the first call only and reuses them on later calls.
		if ( languagesCode == null || languagesName == null )
		{
			languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
			languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		}
		
		// A missing preference yields the default "" and is then compared like any other stored
		// code.
		String nativeLnaguageCode = getSharedPreferences("USER_DATA", MODE_PRIVATE).getString("USER_NATIVE_LANGUAGE", "");
		
		// Linear scan that keeps the first match; for example, a stored code equal to
		// languagesCode[3] returns languagesName[3], and no match returns the initial value.
		for ( int i = 0; i < languagesCode.length; i ++)
		{
			if ( nativeLnaguageCode.equals(languagesCode[i]) )
			{
				nativeLnaguageName = languagesName[i];
				
				break;
			}
		}
		
		return nativeLnaguageName;
	}
}
