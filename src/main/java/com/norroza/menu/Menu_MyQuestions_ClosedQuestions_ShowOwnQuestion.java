/*
 * Displays one question the signed-in user posted, together with its answers, and keeps the screen
 * in step with the audio player and the activity lifecycle. onCreate reads the stored credentials
 * and the question id, hides the content and starts myquestionsGetId. That task sends an
 * authenticated GET to questionURL() plus the id. Its onPostExecute fills the question views,
 * wires audio and comments, then builds one inflated row per non-flagged answer, helpful answers
 * first. questionAudioGet prepares the shared CustomMediaplayer off the main thread, and
 * onPause/onDestroy stop or release it depending on whether it is playing or still loading.
 * Subclasses can swap the endpoint, the answer screen and the vote hooks.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Fields such as utilities, jsonParser, loadingProgressDialog, norrozaApplication and the title
 * bar views are not declared here, so they come from NorrozaBaseActivity. Every method below
 * depends on them being available once super.onCreate has run.
 */
public class Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion extends NorrozaBaseActivity {
	
	/**
	 * Read from the USER_DATA preferences in onCreate and used only as the HTTP Basic credentials
	 * in myquestionsGetId. A missing entry yields an empty string, which is still sent.
	 */
	private String userId;
	private String password;
	
	/**
	 * Width limit handed to setQuestionOrAnswerPicture. It is computed in onCreate and again in
	 * onConfigurationChanged, so the picture is resized after the screen width changes.
	 */
	private float pictureMaxWidth;
	
	/**
	 * Request code for the answer screen. onActivityResult branches on the result code rather than
	 * on this value.
	 */
	public final static int SHOW_ANSWER_ACTION = 0;
	
	private DisplayImageOptions  contentOptions;
	private RelativeLayout mainRelativeLayout;
	private LinearLayout showOwnQuestionMainLinearLayout;
	private LinearLayout showOwnQuestionLinearLayout_1;
	private LinearLayout showOwnQuestionLinearLayout_2;
	private ImageView questionUserImageView;
	private ImageView questionUserFlagImageView;
	private ImageView questionPictureImageView;
	private ImageView questionAudioImageView;
	private TextView questionUserNameTextView;
	private TextView questionUserCountryTextView;
	private TextView questionUserLevelTextView;
	private RelativeLayout questionCreditsRelativeLayout;
	private ImageView settingsIconImageView;
	private LinearLayout questionCreditsLXRLinearLayout;
	private ImageView questionCreditsVIPImageView;
	private TextView questionCreditsTextView;
	private RelativeLayout questionRelativeLayout_2;
	private TextView questionTextTextView;
	private LinearLayout questionCommentsLinearLayout;
	private TextView questionCommentsCountTextView;
	private TextView questionInformationTextView;
	private TextView questionAudioDurationTextView;
	private CircularProgressWheel questionPictureProgressBar;
	private CircularProgressWheel questionAudioProgressBar;
	private LinearLayout questionPlayAudioLinearLayout;
	private TextView questionPlayAudioTextView;
	
	private CommentHelper commentHelper;
	private TextView questionUpvoteTextView;
	private TextView questionDownvoteTextView;

	/**
	 * Per-answer view arrays, each with one slot for every answer the server returned
	 * (answer_count). A slot is filled only when addAnswerViewToShowOwnQuestionLinearLayout runs
	 * for that index. Flagged answers therefore keep null slots.
	 */
	private View[] answerView;
	private LinearLayout[] answerLinearLayout;
	private LinearLayout[] answerStatusLinearLayout;
	private ImageView[] answerUserPicImageView;
	private ImageView[] answerUserFlagImageView;
	private ImageView[] answerPicImageView;
	private ImageView[] answerAudioImageView;
	private TextView[] answerUserNameTextView;
	private TextView[] answerUserCountryTextView;
	private TextView[] answerUserLevelTextView;
	private TextView[] answerTextTextView;
	private TextView[] answerInformationTextView;
	private RelativeLayout[] answerRelativeLayout;
	private CommentHelper[] answerCommentHelper;
	private LinearLayout[] answerCommentsLinearLayout;
	private TextView[] answerCommentsCountTextView;
	private TextView[] answerUpvoteTextView;
	private TextView[] answerDownvoteTextView;
	
	// MediaPlayer for the question audio
	private CustomMediaplayer questionCustomMediaplayer = null;
	
	// Handles duration of audio playing
	private Handler questionAudioDurationHandler = new Handler();
	/**
	 * Created only when playback actually starts. It reposts itself every 100 ms while the player
	 * is playing. onDestroy removes any pending post.
	 */
	private Runnable audioDuationTimaTask;
	
	/**
	 * Comes from the QUESTION_TYPE extra and falls back to "question". It is only passed on to
	 * setCreditsLabel.
	 */
	private String questionId;	// Get from Intent
	private String questionType;	// Get from Intent
	/**
	 * Milliseconds taken from the player after a prepare. It stays 0 until audio has prepared at
	 * least once, and questionAudioGet uses that 0 to decide between the text label and a duration
	 * after an error.
	 */
	private int questionAudioTotalDuration = 0;
	/**
	 * Both limits are stored as strings and parsed with Integer.parseInt in onCreate. A
	 * non-numeric stored value throws there; a missing one gives 0 for this field and 25 for
	 * vipCredits.
	 */
	private int maxCreditsQuestion = 0;
	private int vipCredits = 0;
	
	/**
	 * Question fields filled from the "Question" JSON object on each successful load.
	 * question_credits and question_picture stay null before the first load, which is what
	 * onConfigurationChanged checks.
	 */
	private String question_id;
	private String question_credits;
	private String question_text;
	private String question_timestamp;
	private String question_picture;
	private String question_audio;
	private String question_answers;
	private String question_target_language;
	private String question_user_id;
	private String question_user_name;
	private String question_user_fb_id;
	private String question_user_country;
	private String question_user_xp;
	private String question_user_level;
	private String question_user_profile_pic;
	private String question_comments;
	private String question_upvotes;
	private String question_downvotes;
	private String question_value;
	private String question_status;
	
	/**
	 * Parallel answer arrays: index i describes the same answer in every array, in the server's
	 * order. The code assumes each array has at least answer_count entries.
	 */
	private int answer_count;
	private String[] answer_id;
	private String[] answer_status;
	private String[] answer_text;
	private String[] answer_timestamp;
	private String[] answer_pic;
	private String[] answer_audio;
	private String[] answer_user_id;
	private String[] answer_user_name;
	private String[] answer_user_fb_id;
	private String[] answer_user_country;
	private String[] answer_user_xp;
	private String[] answer_user_level;
	private String[] answer_user_profile_pic;
	private String[] answer_comments;
	private String[] answer_upvotes;
	private String[] answer_downvotes;
	private String[] answer_value;
	
	/**
	 * Name and code arrays are paired by index. The language pair is re-sorted together in
	 * onCreate, so lookups by code still find the matching name.
	 */
	private String[] countriesName;
	private String[] countriesCode;
	private String[] languagesName;
	private String[] languagesCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity in the application-wide list; onDestroy removes it again.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_menu_my_questions_closed_questions_show_own_question);
		
		initTitleBar();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
        // Subtracts the converted value of twice the marginOrPadding_10 dimension from the screen
        // width in pixels. For example, 1080 pixels minus a converted 20 gives 1060.
        pictureMaxWidth = displayMetrics.widthPixels -
       			utilities.getDPFromPX(getApplicationContext(),
       			getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);
       			
		// The title stays blank until onPostExecute finds the question's target language; the
		// right button is hidden and unclickable on this screen.
		titleBarTextview.setText("");
		titleBarTextview.setEnabled(false);
		
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}    		
    	});
		
		loadingProgressDialog = new LoadingProgressDialog(this);
		SharedPreferences userData = getSharedPreferences("USER_DATA"
				, Context.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
        // Provisional name from preferences; the user_name from the server overwrites it once the
        // question loads.
        question_user_name = userData.getString("USER_NAME", "");
        maxCreditsQuestion = Integer.parseInt(userData.getString("CONFIGURATION_DATA_MAX_CREDITS_QUESTION", "0"));
        vipCredits = Integer.parseInt(userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "25"));
        NorrozaApplication.log_i("userId", userId);
		
		//Get bundle object from the intent
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras. Without them getExtras returns null and this
		// call throws, so QUESTION_ID is effectively required.
		questionId = bundle.getString("QUESTION_ID");
		if (bundle.getString("QUESTION_TYPE") != null) {
			questionType = bundle.getString("QUESTION_TYPE");
		} else {
			questionType = "question";
		}
		NorrozaApplication.log_i("QUESTION_ID", questionId);
		NorrozaApplication.log_i("QUESTION_TYPE", questionType);	
		
		
		countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name);
	    countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
	    languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
	    languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
	    
	    // Sorting must move names and codes together; otherwise the title lookup in onPostExecute
	    // would pair a code with the wrong language name.
	    utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);
	    
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_questions_closed_questions_show_onw_question_main_relativelayout);
		showOwnQuestionMainLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_mian_linearlayout);
		showOwnQuestionLinearLayout_1 = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_linearlayout_1);
		showOwnQuestionLinearLayout_2 = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_linearlayout_2);
		questionUserImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_user_image);
		questionUserFlagImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_flag_imageview);
		questionPictureImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_imageview);
		questionAudioImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_play_or_stop_audio_imageview);
		questionUserNameTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_username_textview);
		questionUserCountryTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_country_textview);
		questionUserLevelTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_level_textview);
		questionCreditsRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_credits_relativelayout);
		settingsIconImageView = (ImageView) findViewById(R.id.question_settings_icon);
		questionCreditsVIPImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_credits_vip_icon_imageview);
		questionCreditsLXRLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_credits_lxr_icon_linearlayout);
		questionCreditsTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_credits_textview);
		questionRelativeLayout_2 = (RelativeLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_relativelayout_2);
		questionTextTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_textview);
		questionCommentsLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_comment_linearlayout);
		questionCommentsCountTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_comment_count_textview);
		questionInformationTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_information_textview);
		questionAudioDurationTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_audio_duration_textview);
		questionPictureProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_image_progressbar);
		questionAudioProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_play_audio_progressbar);
		questionPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_play_audio_linearlayout);
		questionPlayAudioTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_play_audio_textview);
		questionUpvoteTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_upvote_textview);
		questionDownvoteTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_downvote_textview);
		
		//**Hide content until the question is loaded
		showOwnQuestionMainLinearLayout.setVisibility(View.INVISIBLE);
		
		// Without a connection no request is made and the content stays invisible. The true flag
		// is passed to the connectivity check along with the root layout.
		if (utilities.isConnectedToNetwork(this, mainRelativeLayout, true)) {
			new myquestionsGetId().execute();
		}
	}
	
	/**
	 * Binds the shared title bar views from the custom title bar layout. onCreate must call this
	 * before touching titleBarTextview or the buttons.
	 */
	private void initTitleBar() {
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);	
	}
	

	@Override
	protected void onStart() {
		// Paired with activityStop in onStop so the analytics tracker sees matching start and stop
		// calls for this screen.
		super.onStart();		
		//  Google Analytics
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (questionCustomMediaplayer != null) {
			if (questionCustomMediaplayer.isPlaying()) {
				questionCustomMediaplayer.stop();
				questionCustomMediaplayer.reset();
				questionAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(questionAudioTotalDuration));
			} else if (questionCustomMediaplayer.isLoading()) {
				questionCustomMediaplayer.interrupt();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();    
		// Google Analytics    
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (questionCustomMediaplayer != null) {
			if (questionCustomMediaplayer.isPlaying()) {
				questionCustomMediaplayer.stop();
				if (audioDuationTimaTask != null) {
					questionAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
				}
				questionCustomMediaplayer.release();
			} else if (questionCustomMediaplayer.isLoading()) {
				questionCustomMediaplayer.needToKill();
			} else {
				if (audioDuationTimaTask != null) {
					questionAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
				}
				questionCustomMediaplayer.release();
			}
		}
		norrozaApplication.activities.remove(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        if (question_credits != null) {
	        utilities.setCreditsLabel(this, maxCreditsQuestion, vipCredits,
	        		question_credits, questionCreditsRelativeLayout, questionCreditsVIPImageView,
	        		questionCreditsLXRLinearLayout, questionCreditsTextView,
	        		questionUserNameTextView, false, questionType,
	        		settingsIconImageView);
        }
        
        pictureMaxWidth = displayMetrics.widthPixels -
       			utilities.getDPFromPX(getApplicationContext(),
       			getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);
       	if (question_picture != null) {
       		utilities.setQuestionOrAnswerPicture(0, this, question_picture,
       				questionPictureImageView,
       				questionPictureProgressBar, contentOptions,
       				NorrozaApplication.animateFirstListener, pictureMaxWidth);
       	}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NorrozaApplication.log_i("requestCode", String.valueOf(requestCode));
		NorrozaApplication.log_i("resultCode", String.valueOf(resultCode));
		
		switch(resultCode) {
			case 0:
				showOwnQuestionLinearLayout_2.removeAllViews();
				System.gc();
				if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
					new myquestionsGetId().execute();
				}
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return(super.onKeyDown(keyCode, event));
	}
	
	//Add an answer view to the answers linearlayout
	private void addAnswerViewToShowOwnQuestionLinearLayout(final int position) {
		// The row is inflated without a parent and appended at the end of
		// showOwnQuestionLinearLayout_2. The order of calls therefore sets the display order. The
		// view arrays must already be allocated with answer_count slots, and position indexes them
		// and the answer data arrays alike.
		answerView[position] = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE) ).
				inflate(R.layout.custom_my_questions_closed_questions_show_own_question_answer_layout, null);
		answerLinearLayout[position] = (LinearLayout) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_linearlayout_1);
		answerUserPicImageView[position] = (ImageView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_user_image);
		answerUserNameTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_username_textview);
		answerUserFlagImageView[position] = (ImageView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_flag_imageview);
		answerUserCountryTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_country_textview);
		answerUserLevelTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_level_textview);
		answerRelativeLayout[position] = (RelativeLayout) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_relativelayout_2);
		answerTextTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_textview);
		answerInformationTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_information_textview);
		answerPicImageView[position] = (ImageView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_pic_imageview);
		answerAudioImageView[position] = (ImageView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_audio_imageview);
		answerStatusLinearLayout[position] = (LinearLayout) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_status_linearlayout);
		answerCommentsLinearLayout[position] = (LinearLayout) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_comment_linearlayout);
		answerCommentsCountTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_comment_count_textview);
		answerUpvoteTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_upvote_textview);
		answerDownvoteTextView[position] = (TextView) answerView[position].findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_downvote_textview);
		
		//**Status/flag for answer
		if (answer_status[position].equals("helpful")) {
			answerStatusLinearLayout[position].setVisibility(View.VISIBLE);
		} else if (!answer_status[position].equals("helpful")){
			answerStatusLinearLayout[position].setVisibility(View.INVISIBLE);
		}
		//**Provide user information
		answerUserNameTextView[position].setOnClickListener(new View.OnClickListener() {							
			public void onClick(View arg0) {
				if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
					Intent nextActivity = new Intent(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, BrowseUserProfile.class);				
					Bundle bundle = new Bundle();
					bundle.putString("ID", answer_user_id[position]);
					nextActivity.putExtras(bundle);
					startActivity(nextActivity);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		answerUserPicImageView[position].setOnClickListener(new View.OnClickListener() {							
			public void onClick(View arg0) {
				if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
					Intent nextActivity = new Intent(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, BrowseUserProfile.class);				
					Bundle bundle = new Bundle();
					bundle.putString("ID", answer_user_id[position]);
					nextActivity.putExtras(bundle);
					startActivity(nextActivity);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		utilities.setUserPicture(answer_user_profile_pic[position], answer_user_fb_id[position], answerUserPicImageView[position]);
		answerUserNameTextView[position].setText(answer_user_name[position]);			
		// Linear scan over the country codes. If several codes match, the last one wins; with no
		// match, the country text keeps whatever the layout provides.
		for (int j = 0; j < countriesCode.length; j++) {
			if (answer_user_country[position].equals(countriesCode[j])) {
				answerUserCountryTextView[position].setText(countriesName[j]);
			}
		}
		utilities.setCountryFlag(answer_user_country[position], answerUserFlagImageView[position]);
		// The level line is formatted from the answer author's level and xp strings.
		answerUserLevelTextView[position].setText(
				getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string
						, answer_user_level[position], answer_user_xp[position]));
		
		//**Provide answer information
		//**Answer text
		if (answer_text[position] != null && !answer_text[position].equals("") && !answer_text[position].equals("null")) {						
			answerTextTextView[position].setText(answer_text[position]);
			answerTextTextView[position].setOnClickListener(new View.OnClickListener() {							
				public void onClick(View arg0) {
					if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
						goToMenuMyQuestionsClosedQuestionsShowOwnQuestionAnswer(position);
					}
				}
			});
			utilities.copyTextAction(this, answerTextTextView[position], answer_text[position]);
		} else {
			answerTextTextView[position].setOnClickListener(new View.OnClickListener() {							
				public void onClick(View arg0) {
					if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
						goToMenuMyQuestionsClosedQuestionsShowOwnQuestionAnswer(position);
					}
				}
			});
			answerTextTextView[position].setText("");
		}
		
		//**Answer picture
		if (answer_pic[position] != null && !answer_pic[position].equals("") && !answer_pic[position].equals("null")) {
			answerPicImageView[position].setVisibility(View.VISIBLE);
		} else {
			answerPicImageView[position].setVisibility(View.INVISIBLE);
		}	
		//**Answer audio
		if (answer_audio[position] != null && !answer_audio[position].equals("") && !answer_audio[position].equals("null")) {
			answerAudioImageView[position].setVisibility(View.VISIBLE);
		} else {
			answerAudioImageView[position].setVisibility(View.INVISIBLE);
		}
		
		//**Go to comments
		answerCommentHelper[position] = new CommentHelper(this, "COMMENT_ANSWER", answer_id[position]);
		answerCommentsCountTextView[position].setText(answer_comments[position]);
		answerCommentsLinearLayout[position].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
					answerCommentHelper[position].showCommentsDialog(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this
							, position, Integer.parseInt(answer_comments[position]));
				}				
			}
		});
		//**Answer information
		answerInformationTextView[position].setText(utilities.generateAnswerInformation(this, Long.parseLong(answer_timestamp[position])));
		
		//**Go to answers
		answerRelativeLayout[position].setOnClickListener(new View.OnClickListener() {							
			public void onClick(View arg0) {
				if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {						
					goToMenuMyQuestionsClosedQuestionsShowOwnQuestionAnswer(position);
				}
			}
		});

		//**Answer votes
		answerUpvoteTextView[position].setText(answer_upvotes[position]);
		answerDownvoteTextView[position].setText(answer_downvotes[position]);
		
		// Hook that receives the inflated row. It does nothing here, and a subclass may attach
		// vote handling to the row.
		setAnswerVoteActions(answerView[position], position, answer_id[position]);
		showOwnQuestionLinearLayout_2.addView(answerView[position]);
	}

	/**
	 * Every answer field travels to the answer screen as a string extra, plus the question's
	 * status. The screen class comes from answerActivity(), and it is started for a result so that
	 * coming back can trigger the reload in onActivityResult.
	 */
	private void goToMenuMyQuestionsClosedQuestionsShowOwnQuestionAnswer(int position) {
		NorrozaApplication.log_i("answerId", answer_id[position]);
		NorrozaApplication.log_i("answerStatus", answer_status[position]);
		NorrozaApplication.log_i("answerText", answer_text[position]);
		NorrozaApplication.log_i("answerTimestamp", answer_timestamp[position]);
		NorrozaApplication.log_i("answerPic", answer_pic[position]);
		NorrozaApplication.log_i("answerAudio", answer_audio[position]);
		NorrozaApplication.log_i("answerUserId", answer_user_id[position]);
		NorrozaApplication.log_i("answerUserName", answer_user_name[position]);
		NorrozaApplication.log_i("answerUserFBId", answer_user_fb_id[position]);
		NorrozaApplication.log_i("answerUserCountry", answer_user_country[position]);
		NorrozaApplication.log_i("answerUserXP", answer_user_xp[position]);
		NorrozaApplication.log_i("answerUserLevel", answer_user_level[position]);
		NorrozaApplication.log_i("answerUserProfilePic", answer_user_profile_pic[position]);
		NorrozaApplication.log_i("answerComments", answer_comments[position]);
		
		Intent nextActivity = new Intent(this, answerActivity());
		Bundle bundle = new Bundle();
		bundle.putString("ANSWER_ID", answer_id[position]);
		bundle.putString("ANSWER_STATUS", answer_status[position]);
		bundle.putString("ANSWER_TEXT", answer_text[position]);
		bundle.putString("ANSWER_TIMESTAMP", answer_timestamp[position]);
		bundle.putString("ANSWER_PIC", answer_pic[position]);
		bundle.putString("ANSWER_AUDIO", answer_audio[position]);
		bundle.putString("ANSWER_USER_ID", answer_user_id[position]);
		bundle.putString("ANSWER_USER_NAME", answer_user_name[position]);
		bundle.putString("ANSWER_USER_FB_ID", answer_user_fb_id[position]);
		bundle.putString("ANSWER_USER_COUNTRY", answer_user_country[position]);
		bundle.putString("ANSWER_USER_XP", answer_user_xp[position]);
		bundle.putString("ANSWER_USER_LEVEL", answer_user_level[position]);
		bundle.putString("ANSWER_USER_PROFILE_PIC", answer_user_profile_pic[position]);
		bundle.putString("ANSWER_COMMENTS", answer_comments[position]);
		bundle.putString("ANSWER_UPVOTES", answer_upvotes[position]);
		bundle.putString("ANSWER_DOWNVOTES", answer_downvotes[position]);
		bundle.putString("QUESTION_STATUS", question_status);
		// An absent value (null, empty or "null") is sent as "0", so the answer screen always
		// receives a value string.
		if (answer_value[position] != null && !answer_value[position].equals("") && !answer_value[position].equals("null")) {
			bundle.putString("ANSWER_VALUE", answer_value[position]);
		} else {
			bundle.putString("ANSWER_VALUE", "0");
		}
		
		nextActivity.putExtras(bundle);
		startActivityForResult(nextActivity, SHOW_ANSWER_ACTION);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Keeps the stored count and the visible count in step. It is public, so code outside this
	 * class can push a new comment total after the comment dialog.
	 */
	public void updateQuestionComments(String comments) {
		question_comments = comments;
    	questionCommentsCountTextView.setText(question_comments);
    }
	
	/**
	 * position must index the answer arrays and point to a row that was built. For a flagged
	 * answer, answerCommentsCountTextView[position] is null and this throws.
	 */
	public void updateAnswerItemComments(int position,String comments) {
    	answer_comments[position] = comments;
    	answerCommentsCountTextView[position].setText(answer_comments[position]);
    }
	
	/**
	 * question_value is stored but not displayed on this screen; only the two counts are shown.
	 */
	public void updateQuestionUpDownvote(String upvotes, String downvotes, String value) {
		question_upvotes = upvotes;
		question_downvotes = downvotes;
		question_value = value;
		questionUpvoteTextView.setText(question_upvotes);
		questionDownvoteTextView.setText(question_downvotes);
	}
	
	/**
	 * The new value replaces answer_value[position], which
	 * goToMenuMyQuestionsClosedQuestionsShowOwnQuestionAnswer forwards later. A vote change made
	 * here is therefore what the answer screen receives.
	 */
	public void updateAnswerUpDownvote(int position, String upvotes, String downvotes, String value) {
		answer_upvotes[position] = upvotes;
		answer_downvotes[position] = downvotes;
		answer_value[position] = value;
		answerUpvoteTextView[position].setText(answer_upvotes[position]);
		answerDownvoteTextView[position].setText(answer_downvotes[position]);
	}
	
	//The question this screen loads, with its answers: the own question by default
	protected String questionURL() {
		// The question id is appended directly to this string, so it must end with a separator.
		return "https://backend.example/api/myquestions/";
	}
	
	//The screen that shows one answer
	protected Class<?> answerActivity() {
		return Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.class;
	}
	
	//No votes on the own question and its answers; the screens of answered questions add them
	protected void setQuestionVoteActions(String question_id) {
	}
	
	/**
	 * Called once for each answer row built, with the row's view, index and answer id.
	 */
	protected void setAnswerVoteActions(View answerView, int position, String answer_id) {
	}
	
	/**
	 * Drops the references from the previous load before new arrays are parsed. The inflated rows
	 * themselves are removed from the container in onActivityResult, not here.
	 */
	private void recycleAnswerItems() {
		answerView = null;
		answerLinearLayout = null;
		answerStatusLinearLayout = null;
		answerUserPicImageView = null;
		answerUserFlagImageView = null;
		answerPicImageView = null;
		answerAudioImageView = null;
		answerUserNameTextView = null;
		answerUserCountryTextView = null;
		answerUserLevelTextView = null;
		answerTextTextView = null;
		answerInformationTextView = null;
		answerRelativeLayout = null;
		answerCommentHelper = null;
		answerCommentsLinearLayout = null;
		answerCommentsCountTextView = null;
		answerUpvoteTextView = null;
		answerDownvoteTextView = null;
		
		answer_id = null;
		answer_status = null;
		answer_text = null;
		answer_timestamp = null;
		answer_pic = null;
		answer_audio = null;
		answer_user_id = null;
		answer_user_name = null;
		answer_user_fb_id = null;
		answer_user_country = null;
		answer_user_xp = null;
		answer_user_level = null;
		answer_user_profile_pic = null;
		answer_comments = null;
		
		System.gc();
	}
	

	/**
	 * Prepares and starts the question audio in the background. Its fields share names with the
	 * activity's fields, so inside this class the bare names and this. refer to the task's copies.
	 * questionAudioTotalDuration, audioDuationTimaTask and utilities still resolve to the
	 * activity.
	 */
	private class questionAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
		CustomMediaplayer questionCustomMediaplayer = null;
		CircularProgressWheel questionAudioProgressBar = null;
		TextView questionPlayAudioTextView = null;
		TextView questionAudioDurationTextView = null;
		ImageView questionAudioImageView = null;
		String path = null;

		public questionAudioGet(CustomMediaplayer questionCustomMediaplayer
				, CircularProgressWheel questionAudioProgressBar
				, TextView questionPlayAudioTextView
				, TextView questionAudioDurationTextView
				, ImageView questionAudioImageView
				, String question_audio) {
			this.questionCustomMediaplayer = questionCustomMediaplayer;
			this.questionAudioProgressBar = questionAudioProgressBar;
			this.questionPlayAudioTextView = questionPlayAudioTextView;
			this.questionAudioDurationTextView = questionAudioDurationTextView;
			this.questionAudioImageView = questionAudioImageView;
			
			// Any audio value that does not contain "http" anywhere is treated as a file name and
			// gets the audio base prefix; otherwise it is used as-is.
			if (!question_audio.contains("http")) {
				this.path = "http://backend.example/audio/questions/" + question_audio;
			} else {
				this.path = question_audio;
			}
		}

	    @Override
	    protected void onPreExecute() {
	    	this.questionAudioProgressBar.setVisibility(View.VISIBLE);
	    	this.questionAudioImageView.setVisibility(View.GONE);
	    }

		@Override
		protected CustomMediaplayer doInBackground(Void... params) {
			try {
	    		this.questionCustomMediaplayer.setDataSource(path);
	    		this.questionCustomMediaplayer.prepare();  
	    	} catch (IllegalArgumentException e) {
	    		questionCustomMediaplayer.causeException();
	    		e.printStackTrace();
	    	} catch (SecurityException e) {
	    		questionCustomMediaplayer.causeException();
	    		e.printStackTrace();
	    	} catch (IllegalStateException e) {
	    		questionCustomMediaplayer.causeException();
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		questionCustomMediaplayer.causeException();
	    		e.printStackTrace();
	    	}
			return this.questionCustomMediaplayer;
		}

        @Override
        protected void onPostExecute(final CustomMediaplayer questionCustomMediaplayer) {        	
        	if (questionCustomMediaplayer.isInterrupted()) {
        		if (questionCustomMediaplayer.isKillNeeded()) {
        			questionCustomMediaplayer.reset();
        			questionCustomMediaplayer.release();
        		} else {
        			this.questionAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
            		this.questionAudioProgressBar.setVisibility(View.GONE);
            		this.questionAudioImageView.setVisibility(View.VISIBLE);
            		questionAudioTotalDuration = questionCustomMediaplayer.getDuration();
            		this.questionAudioDurationTextView.setVisibility(View.VISIBLE);
		        	this.questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(questionAudioTotalDuration));
		        	this.questionPlayAudioTextView.setVisibility(View.GONE);
            		questionCustomMediaplayer.reset();
        		}
        	} else {
	        	if (questionCustomMediaplayer.isKillNeeded()) {
	        		questionCustomMediaplayer.release();
	        	} else if (questionCustomMediaplayer.isException()) {
	        		this.questionAudioImageView.setVisibility(View.VISIBLE);
	        		this.questionAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
	        		this.questionAudioProgressBar.setVisibility(View.GONE);
	        		// After a failure, the duration label appears only if an earlier prepare
	        		// succeeded. For example, with a stored 12000 ms the timer text is shown; with
	        		// 0 the play text label is shown instead.
	        		if (questionAudioTotalDuration == 0) {
	        			this.questionPlayAudioTextView.setVisibility(View.VISIBLE);
	        			this.questionAudioDurationTextView.setVisibility(View.GONE);
	        		} else {
	        			this.questionPlayAudioTextView.setVisibility(View.GONE);
	        			this.questionAudioDurationTextView.setVisibility(View.VISIBLE);
	        			this.questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(questionAudioTotalDuration));
	        		}
	        		questionCustomMediaplayer.reset();
	        		if (questionCustomMediaplayer.isKillNeeded()) {
	        			questionCustomMediaplayer.release();
	        		}
	        	} else {
		        	this.questionAudioImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
		        	this.questionAudioProgressBar.setVisibility(View.GONE);
		        	this.questionAudioImageView.setVisibility(View.VISIBLE);
		        	questionAudioTotalDuration = questionCustomMediaplayer.getDuration();
		        	this.questionAudioDurationTextView.setVisibility(View.VISIBLE);
		        	this.questionPlayAudioTextView.setVisibility(View.GONE);
		        	questionCustomMediaplayer.start();
		        	
		        	// The ticker reposts itself only while the player is playing. Once stop or
		        	// completion turns isPlaying false, it stops on its own. Each new playback
		        	// replaces the stored runnable.
		        	audioDuationTimaTask = new Runnable() { 
		    			public void run() { 
		    				if (questionCustomMediaplayer.isPlaying()) {
		    					int currentDuration = questionCustomMediaplayer.getCurrentPosition();
		    					questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(currentDuration));
		    					questionAudioDurationHandler.postDelayed(this, 100);
		    				}					
		    			}
		    		};
		    		questionAudioDurationHandler.postDelayed(audioDuationTimaTask, 100);
	        	}
        	}
        }
	}
	

	/**
	 * Loads the question and its answers. status_code is written in doInBackground and read in
	 * onPostExecute. It carries the HTTP code for 200, 400 and 401, and 0 for every other code or
	 * exception, with results holding "SW", "CTE" or this api name.
	 */
	private class myquestionsGetId extends AsyncTask<Void, Void, String> {
		String api = "MYQUESTIONS_GET_ID";
		URL url;
		int status_code;
		
		@Override
		protected void onPreExecute()
		{
			// Mode 0 shows the loading dialog; onPostExecute calls the same helper with 1 before
			// handling any outcome.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}
		
		@Override
	    protected String doInBackground(Void... params) {
			String results = null;
			try
			{
				// A new client for each request, with a 10 s connect timeout and a 30 s read
				// timeout.
				OkHttpClient client = new OkHttpClient();
			    client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
			    client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
			    // The id is appended to questionURL(), so a subclass that overrides questionURL()
			    // changes the endpoint without touching this task.
			    url = new URL(questionURL() + Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this.questionId);
			    String credential = Credentials.basic(userId, password);
			    Request request = new Request.Builder()
			    .url(url)
			    .addHeader("Authorization", credential)
			    .build();    
			 	// A synchronous call on the background thread. Only a 200 response has its body
			 	// read into results.
			 	Response response = client.newCall(request).execute();
			 	status_code = response.code();
				switch(status_code)
				{
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The user who made the request is not the person who posted the question.");
						break;
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
					default:
						NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
						// Unexpected codes are logged first and then folded into 0, so
						// onPostExecute sends them down the generic error dialog path.
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
			}
			catch(SocketTimeoutException e)
		    {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";	
		    }
		    catch(IOException e)
		    {
		    	NorrozaApplication.log_i("IOException: ", e.toString());
		    	status_code = 0;
				results = "SW";
		    }
		    catch (Exception e) {
		    	NorrozaApplication.log_i("Exception: ", e.toString());
		    	status_code = 0;
				results = "SW";
		    }
			return results;
		}
		
		@Override
		protected void onPostExecute(String results)
		{
			// The loading dialog is dismissed before the branch, so it closes on success and on
			// every error path.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			if (results != null) {
				switch(status_code)
				{
					case 0:
						utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, 1, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this);
						break;
					case 200:
						// The body holds a "Question" object and an "Answer" array; each is
						// extracted as a string and parsed field by field below.
						String qeustionJson = jsonParser.getJSONObjectResults(results, "Question");
						String answerJson = jsonParser.getJSONObjectResults(results, "Answer");
						NorrozaApplication.log_i("qeustionJson", qeustionJson);
						NorrozaApplication.log_i("answerJson", answerJson);

						question_id = jsonParser.getJSONObjectResults(qeustionJson, "question_id");
						question_credits = jsonParser.getJSONObjectResults(qeustionJson, "question_credits");
						question_text = jsonParser.getJSONObjectResults(qeustionJson, "question_text");
						question_timestamp = jsonParser.getJSONObjectResults(qeustionJson, "question_timestamp");
						question_picture = jsonParser.getJSONObjectResults(qeustionJson, "question_picture");
						question_audio = jsonParser.getJSONObjectResults(qeustionJson, "question_audio");
						question_answers = jsonParser.getJSONObjectResults(qeustionJson, "question_answers");
						question_target_language = jsonParser.getJSONObjectResults(qeustionJson, "question_target_language");
						question_user_id = jsonParser.getJSONObjectResults(qeustionJson, "user_id");
						// Replaces the provisional name loaded from preferences in onCreate.
						question_user_name = jsonParser.getJSONObjectResults(qeustionJson, "user_name");
						question_user_fb_id = jsonParser.getJSONObjectResults(qeustionJson, "user_fb_id");
						question_user_country = jsonParser.getJSONObjectResults(qeustionJson, "user_country");
						question_user_xp = jsonParser.getJSONObjectResults(qeustionJson, "user_xp");
						question_user_level = jsonParser.getJSONObjectResults(qeustionJson, "user_level");
						question_user_profile_pic = jsonParser.getJSONObjectResults(qeustionJson, "user_profile_pic");
						question_comments = jsonParser.getJSONObjectResults(qeustionJson, "question_comments");
						question_upvotes = jsonParser.getJSONObjectResults(qeustionJson, "question_upvotes");
						question_downvotes = jsonParser.getJSONObjectResults(qeustionJson, "question_downvotes");
						question_value = jsonParser.getJSONObjectResults(qeustionJson, "question_value");
						question_status = jsonParser.getJSONObjectResults(qeustionJson, "question_status");

						NorrozaApplication.log_i("question_id", question_id);
						NorrozaApplication.log_i("question_credits", question_credits);
						NorrozaApplication.log_i("question_text", question_text);
						NorrozaApplication.log_i("question_timestamp", question_timestamp);
						NorrozaApplication.log_i("question_picture", question_picture);
						NorrozaApplication.log_i("question_audio", question_audio);
						NorrozaApplication.log_i("question_answers", question_answers);
						NorrozaApplication.log_i("question_target_language", question_target_language);
						NorrozaApplication.log_i("question_user_id", question_user_id);
						NorrozaApplication.log_i("question_user_name", question_user_name);
						NorrozaApplication.log_i("question_user_fb_id", question_user_fb_id);
						NorrozaApplication.log_i("question_user_country", question_user_country);
						NorrozaApplication.log_i("question_user_xp", question_user_xp);
						NorrozaApplication.log_i("question_user_level", question_user_level);
						NorrozaApplication.log_i("question_user_peofile_pic", question_user_profile_pic);


						//** Set title by target language
						for (int i = 0; i < languagesCode.length; i++) {
							if (question_target_language.equals(languagesCode[i])) {
								titleBarTextview.setText(getApplicationContext()
										.getResources().getString(R.string.question_for_language_speaker_string, languagesName[i]));
							}
						}

						utilities.setUserPicture(question_user_profile_pic, question_user_fb_id, questionUserImageView);
						questionUserNameTextView.setText(question_user_name);			
						for (int i = 0; i < countriesCode.length; i++) {
							if (question_user_country.equals(countriesCode[i])) {
								questionUserCountryTextView.setText(countriesName[i]);
							}
						}			
						utilities.setCountryFlag(question_user_country, questionUserFlagImageView);
						questionUserLevelTextView.setText(
								getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string
										, question_user_level, question_user_xp));

						//**Set credits
						utilities.setCreditsLabel(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this,
								maxCreditsQuestion, vipCredits,
								question_credits, questionCreditsRelativeLayout, questionCreditsVIPImageView,
								questionCreditsLXRLinearLayout, questionCreditsTextView,
								questionUserNameTextView, false, questionType,
								settingsIconImageView);

						//**Provide question information
						questionTextTextView.setText(question_text);
						utilities.copyTextAction(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, questionTextTextView, question_text);

						//**Question picture					
						utilities.setQuestionOrAnswerPicture(0, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this
								, question_picture, questionPictureImageView
								, questionPictureProgressBar, contentOptions
								, NorrozaApplication.animateFirstListener, pictureMaxWidth);

						//**Question audio
						if (question_audio != null && !question_audio.equals("") && !question_audio.equals("null")) {
							questionPlayAudioTextView.setEnabled(true);
							questionCustomMediaplayer = new CustomMediaplayer();
							questionCustomMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer mp) {
									questionCustomMediaplayer.stop();
									questionCustomMediaplayer.reset();
									questionAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						        	questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(questionAudioTotalDuration));
								}
							});
							questionPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {						
								@Override
								public void onClick(View v) {
									NorrozaApplication.log_i("utilities.serverDomainAudioClip + questionAudioClip",
											"http://backend.example/audio/questions/" + question_audio);
									// The tap toggles playback. When not playing, a new
									// questionAudioGet prepares and starts the player. When
									// playing, playback stops, the player is reset and the total
									// duration is shown again.
									if (!questionCustomMediaplayer.isPlaying()) {
										new questionAudioGet(questionCustomMediaplayer
												, questionAudioProgressBar
												, questionPlayAudioTextView
												, questionAudioDurationTextView
												, questionAudioImageView
												, question_audio).execute();
						        	} else if (questionCustomMediaplayer.isPlaying()) {
						        		questionAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						        		questionCustomMediaplayer.stop();
						        		questionCustomMediaplayer.reset();
						        		questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(questionAudioTotalDuration));
						        	} 
								}
							});
						} else {
							// Without audio the icon is disabled and the click listener is
							// removed, so taps do nothing.
							questionAudioImageView.setImageResource(R.drawable.audio_play_disable);
							questionPlayAudioLinearLayout.setOnClickListener(null);
							questionPlayAudioTextView.setEnabled(false);
						}

						//**Comments information
						commentHelper = new CommentHelper(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, "COMMENT_QUESTION", question_id);
						questionCommentsCountTextView.setText(question_comments);
						questionCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, mainRelativeLayout, true)) {
									// The current count is parsed on every tap, so it reflects any
									// value written by updateQuestionComments.
									commentHelper.showCommentsDialog(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this
											, Integer.parseInt(question_comments));
								} 				
							}
						});


						//**Question information
						questionInformationTextView.setText(utilities.generateQuestionInformation(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, Long.parseLong(question_timestamp), question_answers));

						questionUpvoteTextView.setText(question_upvotes);
						questionDownvoteTextView.setText(question_downvotes);
						// Vote hook for the question; it does nothing here and receives the loaded
						// question id.
						setQuestionVoteActions(question_id);

						//** Release memory
						recycleAnswerItems();
						
						// If there is no answer array at all, the answer section keeps whatever
						// visibility it had before.
						if (answerJson != null && !answerJson.equals("")) {
							// answer_count sizes the view arrays. Each field array is read
							// separately and is expected to list the answers in the same order.
							answer_count = jsonParser.getJSONArrayCount(answerJson);
							answer_id = jsonParser.getJSONArrayResults(answerJson, "answer_id");
							answer_status = jsonParser.getJSONArrayResults(answerJson, "status");
							answer_text = jsonParser.getJSONArrayResults(answerJson, "answer_text");
							answer_timestamp = jsonParser.getJSONArrayResults(answerJson, "answer_timestamp");
							answer_pic = jsonParser.getJSONArrayResults(answerJson, "answer_pic");
							answer_audio = jsonParser.getJSONArrayResults(answerJson, "answer_audio");
							answer_user_id = jsonParser.getJSONArrayResults(answerJson, "user_id");
							answer_user_name = jsonParser.getJSONArrayResults(answerJson, "user_name");
							answer_user_fb_id = jsonParser.getJSONArrayResults(answerJson, "user_fb_id");
							answer_user_country = jsonParser.getJSONArrayResults(answerJson, "user_country");
							answer_user_xp = jsonParser.getJSONArrayResults(answerJson, "user_xp");
							answer_user_level = jsonParser.getJSONArrayResults(answerJson, "user_level");
							answer_user_profile_pic = jsonParser.getJSONArrayResults(answerJson, "user_profile_pic");
							answer_comments = jsonParser.getJSONArrayResults(answerJson, "comments");
							answer_upvotes = jsonParser.getJSONArrayResults(answerJson, "upvotes");
							answer_downvotes = jsonParser.getJSONArrayResults(answerJson, "downvotes");
							answer_value = jsonParser.getJSONArrayResults(answerJson, "value");
												
							//** Checks if any answer has been given to this question
							if (answer_count > 0) {
								answerView = new View[answer_count];
								answerLinearLayout = new LinearLayout[answer_count];
								answerStatusLinearLayout = new LinearLayout[answer_count];
								answerUserPicImageView = new ImageView[answer_count];
								answerUserFlagImageView = new ImageView[answer_count];
								answerPicImageView = new ImageView[answer_count];
								answerAudioImageView = new ImageView[answer_count];
								answerUserNameTextView = new TextView[answer_count];
								answerUserCountryTextView = new TextView[answer_count];
								answerUserLevelTextView = new TextView[answer_count];
								answerTextTextView = new TextView[answer_count];
								answerInformationTextView = new TextView[answer_count];
								answerRelativeLayout = new RelativeLayout[answer_count];
								answerCommentHelper = new CommentHelper[answer_count];
								answerCommentsLinearLayout = new LinearLayout[answer_count];
								answerCommentsCountTextView = new TextView[answer_count];
								answerUpvoteTextView = new TextView[answer_count];
								answerDownvoteTextView = new TextView[answer_count];

								for (int i = 0; i < answer_count; i++) {
									NorrozaApplication.log_i("answer_id", answer_id[i]);
									NorrozaApplication.log_i("answer_status", answer_status[i]);
									NorrozaApplication.log_i("answer_text", answer_text[i]);
									NorrozaApplication.log_i("answer_timestamp", answer_timestamp[i]);
									NorrozaApplication.log_i("answer_pic", answer_pic[i]);
									NorrozaApplication.log_i("answer_audio", answer_audio[i]);
									NorrozaApplication.log_i("answer_user_id", answer_user_id[i]);
									NorrozaApplication.log_i("answer_user_name", answer_user_name[i]);
									NorrozaApplication.log_i("answer_user_country", answer_user_country[i]);
									NorrozaApplication.log_i("answer_user_xp", answer_user_xp[i]);
									NorrozaApplication.log_i("answer_user_level", answer_user_level[i]);
									NorrozaApplication.log_i("answer_user_profile_pic", answer_user_profile_pic[i]);
								}

								//** Show helpful answers first
								for (int i = 0; i < answer_count; i++) {
									if (!answer_status[i].equals("flagged")) {
										if (answer_status[i].equals("helpful")) {
											addAnswerViewToShowOwnQuestionLinearLayout(i);
										}
									}
								}
								
								//** Show all other answers next
								for (int i = 0; i < answer_count; i++) {
									if (!answer_status[i].equals("flagged")) {
										if (!answer_status[i].equals("helpful")) {
											addAnswerViewToShowOwnQuestionLinearLayout(i);
										}
									}
								}
								// The section is shown when the server returned answers, even if
								// every one was flagged and no row was added.
								showOwnQuestionLinearLayout_1.setVisibility(View.VISIBLE);
							} else {
								//** No answer(s) for this question
								showOwnQuestionLinearLayout_1.setVisibility(View.GONE);
							}
						}
						
						//**Show the loaded content
						showOwnQuestionMainLinearLayout.setVisibility(View.VISIBLE);
						break;
					case 400:
						// For 400 and 401, results holds the api name, which goes to the response
						// dialog together with the code.
						utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, 1, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this);
						break;
					case 401:
						utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this, 1, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.this);
						break;
				}
			}
		}

	}
}
