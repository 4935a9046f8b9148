/*
 * Builds a thank-you list of translators inside a LinearLayout from four string-array resources.
 * For each name in contributor_name it inflates one row showing " - " plus the name, and fills in
 * the language name whose two-letter code matches that contributor's code. Rows are separated by
 * blank spacer views whose height comes from a dimension resource. Nothing is loaded after
 * onCreate; the list is fixed for the lifetime of the screen.
 */
package com.norroza.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaBaseActivity;

public class Settings_HelpUsTranslateThisApp extends NorrozaBaseActivity {
	
	private LinearLayout thanksToLinearLayout;
	
	/**
	 * Used as parallel arrays: languagesName[j] belongs to languagesCode[j], and
	 * contributorLanguage[i] belongs to contributorName[i].
	 */
	private String[] languagesName, languagesCode, contributorName, contributorLanguage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_settings_help_us_translate_this_app);
		initTitleBar();

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.settings_help_us_translate_this_app_content_title_1_string));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings_HelpUsTranslateThisApp.this.finish();
			}
		});
		
		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		contributorName = getApplicationContext().getResources().getStringArray(R.array.contributor_name);
		contributorLanguage = getApplicationContext().getResources().getStringArray(R.array.contributor_language);
		
		thanksToLinearLayout = (LinearLayout) findViewById(R.id.settings_help_us_translate_this_app_thanks_to_linearlayout);
				
		// contributorLanguage must be at least as long as contributorName, and languagesName at
		// least as long as languagesCode, or the indexing below throws.
		for(int i = 0;i < contributorName.length;i++) {
			
			// A spacer is added before every row except the first, so three contributors give row,
			// spacer, row, spacer, row.
			if(i != 0) {
				//--- divider
				View divider = new View(this);
				// No background is set, so the view only adds vertical space of marginOrPadding_5
				// at full width.
				LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getApplicationContext().getResources().getDimensionPixelSize(R.dimen.marginOrPadding_5));
				divider.setLayoutParams(dividerLayoutParams);
				thanksToLinearLayout.addView(divider);
			}
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent, the row's root layout_ attributes are not applied; addView gives
			// it the LinearLayout's default params instead.
			View contributorView = inflater.inflate(R.layout.custom_thanks_to_layout, null);
						
			TextView contributorNameTextView = (TextView) contributorView.findViewById(R.id.custom_thanks_to_contributor_name_textview);
			contributorNameTextView.setText(" - "+contributorName[i]);
			
			// There is no break, so if several codes match, the last one wins; if none match, the
			// language TextView keeps whatever the row layout gives it.
			for(int j = 0;j < languagesCode.length;j++) {
				if(contributorLanguage[i].equals(languagesCode[j])) {
					TextView languageNameTextView = (TextView) contributorView.findViewById(R.id.custom_thanks_to_language_name_textview);
					languageNameTextView.setText(languagesName[j]);
				}
			}
			
			thanksToLinearLayout.addView(contributorView);
		}
	}

	private void initTitleBar() {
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
	public void onDestroy() {
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
