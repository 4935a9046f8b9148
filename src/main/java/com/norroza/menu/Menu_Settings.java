/*
 * Settings menu screen that binds the title bar and each row of its layout, then opens the
 * matching settings screen with a fade transition when a row is tapped. Most rows first call
 * utilities.isConnectedToNetwork with the root layout and open their screen only when it returns
 * true; the languages, translation-help and about rows skip that check. The activity adds itself
 * to the application's shared activities list on create and removes itself on destroy. Analytics
 * tracking starts in onStart and stops in onStop.
 */
package com.norroza.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.settings.Settings_About;
import com.norroza.settings.Settings_AppLanguage;
import com.norroza.settings.Settings_BlockedUsers;
import com.norroza.settings.Settings_EditBasicInfo;
import com.norroza.settings.Settings_Feedback;
import com.norroza.settings.Settings_General;
import com.norroza.settings.Settings_HelpUsTranslateThisApp;
import com.norroza.settings.Settings_Languages;
import com.norroza.settings.Settings_Notification;
import com.norroza.settings.Settings_Privacy;

public class Menu_Settings extends NorrozaBaseActivity {
	
	/**
	 * Root layout of the screen, passed into every network check; the remaining fields are the
	 * tappable rows, each given its own click listener in onCreate.
	 */
	private RelativeLayout mainRelativeLayout;
	private LinearLayout basicInfoLinearLayout;
	private LinearLayout generalLinearLayout;
	private LinearLayout privacyLinearLayout;
	private LinearLayout blockedUsersLinearLayout;
	private LinearLayout notificationLinearLayout;
	private LinearLayout appLanguageLinearLayout;
	private LinearLayout sendFeadbackLinearLayout;
	private LinearLayout helpUsTranslateThisAppLinearLayout;
	private LinearLayout aboutLinearLayout;
	private LinearLayout languagesLinearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this screen in the application-wide list; onDestroy removes it again, so the
		// list does not keep holding a destroyed activity.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_settings);
		// Must run after setContentView, because findViewById only searches the inflated layout,
		// and before the title bar lines below, which use the fields it assigns.
		initTitleBar();
		
		//Initialize the TitleBar
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_menu_settings));
		// The title is display-only and the right button is unused here; INVISIBLE hides it but
		// still reserves its space, so the title keeps its position.
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);		
		titleBarLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing this activity returns to whichever screen launched it.
				finish();
			}
		});
		
		// These lookups depend on the layout set above; an id absent from that layout yields null,
		// and the setOnClickListener call on it would then throw.
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_settings_main_relative_layout);
		basicInfoLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_basic_info_linearlayout);
		generalLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_general_linearlayout);
		privacyLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_privacy_linearlayout);
		blockedUsersLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_bloked_users_linearlayout);
		notificationLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_notification_settings_linearlayout);		
		languagesLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_languages_settings_linearlayout);
		appLanguageLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_app_language_linearlayout);
		sendFeadbackLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_send_feadback_linearlayout);
		helpUsTranslateThisAppLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_help_us_translate_this_app_linearlayout);
		aboutLinearLayout = (LinearLayout) findViewById(R.id.menu_settings_about_linearlayout);		
		
		basicInfoLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the check returns false, nothing is started and the tap has no further
				// effect here.
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this, Settings_EditBasicInfo.class);
					// Missing keys fall back to an empty string, so each extra is always a
					// non-null String. The country value is read from the key USER_ASSOC_COUNTRY
					// but sent under the extra name USER_COUNTRY_CODE.
					SharedPreferences preferences = getSharedPreferences("USER_DATA", MODE_PRIVATE);
					i.putExtra("USER_NAME", preferences.getString("USER_NAME", ""));
					i.putExtra("USER_BIRTHDAY", preferences.getString("USER_BIRTHDAY", ""));
					i.putExtra("USER_COUNTRY_CODE", preferences.getString("USER_ASSOC_COUNTRY", ""));
					startActivity(i);
					// Called right after startActivity so that the fade applies to this transition
					// instead of the default animation.
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		generalLinearLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this, Settings_General.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		privacyLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this, Settings_Privacy.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		blockedUsersLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this,  Settings_BlockedUsers.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		notificationLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this, Settings_Notification.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
		languagesLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens without a network check, unlike the rows above.
				Intent i = new Intent(Menu_Settings.this, Settings_Languages.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		appLanguageLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this, Settings_AppLanguage.class);
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);					
				}
			}
		});
		
		sendFeadbackLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_Settings.this, mainRelativeLayout, true))
				{
					Intent i = new Intent(Menu_Settings.this, Settings_Feedback.class);
					// The feedback screen receives the type "general" for feedback sent from this
					// menu.
					i.putExtra("type", "general");
					startActivity(i);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);					
				}
			}
		});
		
		helpUsTranslateThisAppLinearLayout.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens without a network check.
				Intent i = new Intent(Menu_Settings.this, Settings_HelpUsTranslateThisApp.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		aboutLinearLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens without a network check.
				Intent i = new Intent(Menu_Settings.this, Settings_About.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}
	
	/**
	 * Assigns title bar fields inherited from NorrozaBaseActivity, looked up from the custom title
	 * bar views in this screen's layout.
	 */
	private void initTitleBar()
	{
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so that analytics counts only the time this screen is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Counterpart of the registration in onCreate.
		norrozaApplication.activities.remove(this);
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) 
	{        
	    // No key is handled here; every key event, including back, goes to the default handling,
	    // where back finishes the activity just as the left title button does.
	    return super.onKeyDown(keyCode, e);	    
	}
}
