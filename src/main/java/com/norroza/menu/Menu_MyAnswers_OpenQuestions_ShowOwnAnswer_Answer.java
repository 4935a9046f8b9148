/*
 * Shows one answer whose data arrives entirely as string extras on the launching intent. The
 * answer's author, country, level, text, picture, vote score and comment entry are shown, plus an
 * optional audio clip. onCreate fills the views once. The inner AsyncTask prepares the shared
 * CustomMediaplayer off the UI thread, then starts playback and a 100 ms handler tick that shows
 * the elapsed time. onPause, onDestroy and the task's onPostExecute coordinate through the
 * player's interrupt, kill and exception flags. A vote dialog sends an upvote or downvote request,
 * and the public update methods refresh the stored vote and comment values.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.adapter.UpDownvoteAndSpamListViewAdapter;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.norroza.utilities.AnswerdownvotePut;
import com.norroza.utilities.AnswerupvotePut;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;

/**
 * The title bar views, utilities and norrozaApplication used throughout are not declared here, so
 * they come from NorrozaBaseActivity.
 */
public class Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer extends NorrozaBaseActivity {

	//Misc
	private String password = null;
	/**
	 * userId and password are read from the "USER_DATA" preferences in onCreate and sent with
	 * every vote request from the dialog.
	 */
	private String userId = null;
	private CircularProgressWheel answerPicProgressBar = null;
	private RelativeLayout mainRelativeLayout = null;
	private String[] countriesName = null;
	private String[] countriesCode = null;
	/**
	 * The widest the answer picture may be drawn, in pixels. It is computed in onCreate and
	 * recomputed in onConfigurationChanged before the picture is reloaded.
	 */
	private float pictureMaxWidth = 0f;
	private DisplayImageOptions contentOptions = null;
	
	//Answer
	private ImageView answerUserPicImageView = null;
	private TextView answerUserNameTextView = null;
	private TextView answerUserCountryTextView = null;
	private ImageView answerUserFlagImageView = null;
	private TextView answerUserLevelTextView = null;
	private RelativeLayout answerRelativeLayout_2 = null;
	private TextView answerTextTextView = null;
	private ImageView answerPicImageView = null;
	private CircularProgressWheel answerAudioProgressBar = null;
	private TextView answerAudioDurationTextView = null;
	private ImageView answerAudioImageView = null;
	private CustomMediaplayer answerCustomMediaplayer = null;
	/**
	 * This handler is created with the activity on the main thread, so the elapsed-time tick it
	 * runs can touch the views directly.
	 */
	private Handler answerAudioDurationHandler = new Handler();
	/**
	 * Assigned only when playback actually starts in onPostExecute. It stays null if audio never
	 * played, which is why onDestroy checks it before removing callbacks.
	 */
	private Runnable audioDuationTimaTask = null;
	/**
	 * Total clip length in milliseconds. It is 0 until a prepare succeeds, and is then used to
	 * restore the label after stop or completion.
	 */
	private int answerAudioTotalDuration = 0;
	private String answer_pic = null;
	private String answer_text = null;
	private String answer_status = null;
	private String answer_audio = null;
	private String answer_timestamp = null;
	private String answer_id = null;
	private String answer_user_id = null;
	private String answer_user_fb_id = null;
	private String answer_user_name = null;
	private String answer_user_country = null;
	private String answer_user_xp = null;
	private String answer_user_level = null;
	private String answer_user_profile_pic = null;
	/**
	 * Comment count as a string. It is parsed to an int each time the comments dialog opens and
	 * can be replaced through updateAnswerComments.
	 */
	private String answer_comments = null;
	private String answer_upvotes = null;
	private String answer_downvotes = null;
	private TextView answerInformationTextView = null;
	private LinearLayout answerCommentsLinearLayout = null;
	private CommentHelper commentHelper = null;
	private LinearLayout answerPlayAudioLinearLayout = null;
	private LinearLayout answerUpDownvoteLinearLayout = null;
	private ImageView answerUpDownvoteImageView = null;
	private TextView answerUpDownvoteTextView = null;
	/**
	 * Net vote score as a string, which may be null, empty or the literal "null".
	 * setAnswerUpDownvoteTextView formats it and updateAnswerUpDownvote replaces it.
	 */
	private String answer_value = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Registers this activity in the application-wide list. onDestroy removes it again, so the
		// two must stay paired.
		norrozaApplication.activities.add(this);
		
		setContentView(R.layout.activity_menu_my_answers_open_and_closed_questions_show_own_answer_answer);
		
		initTitleBar();
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width minus twice the 10 margin after conversion. For example, a 1080 px wide
		// screen with a converted result of 40 leaves 1040 px for the picture.
		this.pictureMaxWidth = dm.widthPixels - utilities.getDPFromPX(getApplicationContext(), (getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2));
		
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.other_peoples_answers_string));
		// Disabled so the title cannot react to taps.
		titleBarTextview.setEnabled(false);
		
		titleBarRightButton.setVisibility(View.INVISIBLE);
		// Hidden and disabled, because this screen has no right-hand action.
		titleBarRightButton.setEnabled(false);
		
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Both values default to an empty string when the preference was never stored.
		userId = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_ID", "");
		password = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_AUTHTOKEN", "");
		
		// The launching intent must carry these extras. getExtras() returns null without them, and
		// the first getString call would then throw.
		Bundle bundle = getIntent().getExtras();
		this.answer_id = bundle.getString("ANSWER_ID");
		this.answer_status = bundle.getString("ANSWER_STATUS");
		this.answer_text = bundle.getString("ANSWER_TEXT");
		this.answer_timestamp = bundle.getString("ANSWER_TIMESTAMP");
		this.answer_pic = bundle.getString("ANSWER_PIC");
		this.answer_audio = bundle.getString("ANSWER_AUDIO");
		this.answer_user_id = bundle.getString("ANSWER_USER_ID");
		this.answer_user_name = bundle.getString("ANSWER_USER_NAME");
		this.answer_user_fb_id = bundle.getString("ANSWER_USER_FB_ID");
		this.answer_user_country = bundle.getString("ANSWER_USER_COUNTRY");
		this.answer_user_xp = bundle.getString("ANSWER_USER_XP");
		this.answer_user_level = bundle.getString("ANSWER_USER_LEVEL");
		this.answer_user_profile_pic = bundle.getString("ANSWER_USER_PROFILE_PIC");
		this.answer_comments = bundle.getString("ANSWER_COMMENTS");
		this.answer_upvotes = bundle.getString("ANSWER_UPVOTES");
		this.answer_downvotes = bundle.getString("ANSWER_DOWNVOTES");
		this.answer_value = bundle.getString("ANSWER_VALUE");
		
		// The two arrays are parallel: the name at index i belongs to the two-letter code at index
		// i.
		this.countriesName = this.getApplicationContext().getResources().getStringArray(R.array.countries_name);
		this.countriesCode = this.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_main_relativelayout);	
		
		answerPicProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_image_progressbar);
		answerAudioProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_play_audio_progressbar);
		answerUserPicImageView = (ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_user_image);
		answerUserFlagImageView = (ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_flag_imageview);
		answerPicImageView = (ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_imageview);
		answerAudioImageView = (ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_play_or_stop_audio_imageview);
		answerUserNameTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_username_textview);
		answerUserCountryTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_country_textview);
		answerUserLevelTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_level_textview);
		answerRelativeLayout_2 = (RelativeLayout) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_relativelayout_2);
		answerTextTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_textview);
		answerAudioDurationTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_audio_duration_textview);
		answerCommentsLinearLayout = (LinearLayout) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_comment_linearlayout);
		answerInformationTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_information_textview);
		answerPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_play_audio_linearlayout);
		answerUpDownvoteLinearLayout = (LinearLayout) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_up_downvote_linearlayout);
		answerUpDownvoteImageView = (ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_up_downvote_imageview);
		answerUpDownvoteTextView = (TextView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_up_downvote_textview);
		
		// Tapping the author's name or picture opens the author's profile by id, but only when the
		// network check passes.
		answerUserNameTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
				
					Intent intent = new Intent(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, BrowseUserProfile.class);
	
					Bundle bundle = new Bundle();
					bundle.putString("ID", answer_user_id);
	
					intent.putExtras(bundle);
					startActivity(intent);
	
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				}
				
			}
			
		});
		
		answerUserPicImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
				
					Intent intent = new Intent(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, BrowseUserProfile.class);
	
					Bundle bundle = new Bundle();
					bundle.putString("ID", answer_user_id);
	
					intent.putExtras(bundle);
					startActivity(intent);
	
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				}
			}
			
		});
						
		utilities.setUserPicture(answer_user_profile_pic, answer_user_fb_id, answerUserPicImageView);
		
		answerUserNameTextView.setText(answer_user_name); 
		
		// A linear scan with no break, so if a code occurred twice the last match would win. With
		// no match, the country text keeps its layout default. answer_user_country must be
		// non-null or equals throws.
		for (int i = 0; i < countriesCode.length; i++) {
			
    		if (answer_user_country.equals(countriesCode[i])) {
    			answerUserCountryTextView.setText(countriesName[i]);
    		}
    	}
    
		utilities.setCountryFlag(answer_user_country, answerUserFlagImageView);
		// The level and XP strings fill the two format arguments of the level-and-reputation
		// string.
		answerUserLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string, answer_user_level, answer_user_xp));
		
		// Text counts as absent when it is null, empty or the literal "null". The view is then
		// collapsed with GONE so it takes no space.
		if (answer_text != null && !answer_text.equals("") && !answer_text.equals("null")) {
        	
        	answerTextTextView.setText(answer_text);
        	// The copy action is attached only when real text exists.
        	utilities.copyTextAction(this, answerTextTextView, answer_text);
        	
        } else {
        	
        	answerTextTextView.setText("");
        	answerTextTextView.setVisibility(View.GONE);
        	
        }
		
		// The picture is bounded by pictureMaxWidth, with its own progress wheel.
		// onConfigurationChanged repeats this same call after recomputing the width.
		utilities.setQuestionOrAnswerPicture(1, this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);
		
		// Audio uses the same three-way absence test. When it is absent the player is never
		// created and stays null, which is why onPause and onDestroy null-check it.
		if (answer_audio != null && !answer_audio.equals("") && !answer_audio.equals("null")) {
			
			answerCustomMediaplayer = new CustomMediaplayer();
	    	// On completion, stop followed by reset returns the player to its idle state, so the
	    	// next tap can set a data source again. The label goes back to the total length.
	    	answerCustomMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					
					answerCustomMediaplayer.stop();
					answerCustomMediaplayer.reset();
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
					
				}
				
			});
	    	
			// The audio row toggles playback. While not playing, each tap starts a fresh
			// download-and-prepare, because every stop path resets the player and clears its data
			// source.
			answerPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
						
						// Logs the fully resolved audio location for the clip before playback is
						// attempted.
						NorrozaApplication.log_i("utilities.serverDomainAnswerAudioClip + questionAudioClip", "http://dynamic.api-host.example/audio/answers/" + answer_audio);	
						
						if (!answerCustomMediaplayer.isPlaying()) {
				        	
							// The same player instance is handed to the task, so the task and the
							// lifecycle methods act on one shared object.
							new answerAudioGet(answerCustomMediaplayer, answerAudioProgressBar, answerAudioDurationTextView, answerAudioImageView, answer_audio).execute();
								
				        } else {
				        	
				        	if (answerCustomMediaplayer.isPlaying()) {
				        		answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				        		answerCustomMediaplayer.stop();
				        		// Reset after stop keeps the player reusable for the next load,
				        		// and the label switches from elapsed time back to total time.
				        		answerCustomMediaplayer.reset();
				        		answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
				        	}
				        	
				        }
						
					}
					
				}

			});
			
		} else {
			answerPlayAudioLinearLayout.setVisibility(View.GONE);
		}
		
		// The helper is keyed by the "COMMENT_ANSWER" kind and this answer's id.
		commentHelper = new CommentHelper(this, "COMMENT_ANSWER", answer_id);

		answerCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
					// The count is parsed on each tap, so a value stored by updateAnswerComments
					// is used. A non-numeric string throws NumberFormatException here.
					commentHelper.showCommentsDialog(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, Integer.parseInt(answer_comments));
				}

			}

		});
		
		// The timestamp extra must be a numeric string, since Long.parseLong throws on anything
		// else, including null.
		answerInformationTextView.setText(utilities.generateAnswerInformation(this, Long.parseLong(answer_timestamp)));

		setAnswerUpDownvoteTextView();
		utilities.setUpDownvoteImageView(answer_value, answerUpDownvoteImageView);
		
		answerUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
					// Voting goes through a dialog rather than acting on the tap directly, and
					// only when the network check passes.
					createAnswerUpDownvoteAndSpamDialog();
				}

			}

		});
		
	}

	/**
	 * Must run after setContentView, because it looks these views up in the layout just set and
	 * stores them in the inherited fields.
	 */
	private void initTitleBar() {
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// When the screen leaves the foreground, a playing clip is stopped, reset and its UI
		// restored. A clip still loading is only interrupted, so onPostExecute later shows its
		// duration and resets it instead of starting playback.
		if (answerCustomMediaplayer != null) {

			if (answerCustomMediaplayer.isPlaying()) {
				
				answerCustomMediaplayer.stop();
				answerCustomMediaplayer.reset();
				answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
				
			} else if (answerCustomMediaplayer.isLoading()) {
				answerCustomMediaplayer.interrupt();
			}

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// There are three cases. A playing clip is stopped, has its tick removed and is released.
		// A loading clip is flagged with needToKill, so onPostExecute releases it once the task
		// finishes. An idle player is released at once.
		if (answerCustomMediaplayer != null) {

			if (answerCustomMediaplayer.isPlaying()) {
				
				answerCustomMediaplayer.stop();
				
				if (audioDuationTimaTask != null) {
					answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
				}
				
				answerCustomMediaplayer.release();
				
			} else if (answerCustomMediaplayer.isLoading()) {
				answerCustomMediaplayer.needToKill();
			} else {
				if (audioDuationTimaTask != null) {
					answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
				}
				answerCustomMediaplayer.release();
			}

		}

		// Unregisters the activity added to the application list in onCreate.
		norrozaApplication.activities.remove(this);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width depends on the current orientation, so it is recomputed before the picture is
		// reloaded at the new bound.
		this.pictureMaxWidth = dm.widthPixels - utilities.getDPFromPX(getApplicationContext(), (getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2));
		
		utilities.setQuestionOrAnswerPicture(1, this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Only stores the new count, which takes effect the next time the comments dialog is opened.
	 */
	public void updateAnswerComments(String comments) {
		
		answer_comments = comments;
		
	}
	
	/**
	 * Refreshes the vote icon and formats the score. For example, "5" becomes "+5", "-3" stays
	 * "-3", and "0", null, "" and "null" all show "0". A non-numeric value throws
	 * NumberFormatException.
	 */
	public void setAnswerUpDownvoteTextView() {
		
		utilities.setUpDownvoteImageView(answer_value, answerUpDownvoteImageView);

		if (answer_value != null && !answer_value.equals("") && !answer_value.equals("null")) {
			
			if (Integer.parseInt(answer_value) == 0) {
				
				answerUpDownvoteTextView.setText("0");
				
			} else if (Integer.parseInt(answer_value) > 0) {
				
				answerUpDownvoteTextView.setText("+" + answer_value);
				
			} else if (Integer.parseInt(answer_value) < 0) {
				
				answerUpDownvoteTextView.setText(answer_value);
				
			}

		} else {
			answerUpDownvoteTextView.setText("0");
		}

	}
	
	/**
	 * All three values are stored, but only value affects what is displayed.
	 */
	public void updateAnswerUpDownvote(String upvotes, String downvotes, String value) {
		
		answer_upvotes = upvotes;
		answer_downvotes = downvotes;
		answer_value = value;
		
		setAnswerUpDownvoteTextView();
		
	}
 	
 	/**
 	 * The task's fields share their names with the activity's fields. Inside the task, those names
 	 * refer to the references passed to the constructor, while answerAudioTotalDuration,
 	 * audioDuationTimaTask and the handler are still the activity's own.
 	 */
 	private class answerAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {

		CustomMediaplayer answerCustomMediaplayer = null;
		CircularProgressWheel answerAudioProgressBar = null;
		TextView answerAudioDurationTextView = null;
		ImageView answerAudioImageView = null;
		
		String path = null;

		public answerAudioGet(CustomMediaplayer answerCustomMediaplayer, CircularProgressWheel answerAudioProgressBar, TextView answerAudioDurationTextView, ImageView answerAudioImageView, String answer_audio) {

			this.answerCustomMediaplayer = answerCustomMediaplayer;
			this.answerAudioProgressBar = answerAudioProgressBar;
			this.answerAudioDurationTextView = answerAudioDurationTextView;
			this.answerAudioImageView = answerAudioImageView;
			
			// Bare file names are resolved against the answer audio server
			if (!answer_audio.contains("http")) {
				this.path = "http://dynamic.api-host.example/audio/answers/" + answer_audio;
			} else {
				this.path = answer_audio;
			}
			
		}

		/**
		 * Runs on the UI thread before loading, replacing the play button with the progress wheel
		 * until onPostExecute restores it.
		 */
		protected void onPreExecute() {
			
			answerAudioProgressBar.setVisibility(View.VISIBLE);
			answerAudioImageView.setVisibility(View.GONE);
			
		}

		@Override
		protected CustomMediaplayer doInBackground(Void... unused) {

			// Each exception marks the player with causeException() and the player is returned
			// either way; onPostExecute tells failure apart through the player's isException() flag.
			try {
				// The prepare call is synchronous and may block while fetching the clip, which is
				// why it runs here on the worker thread.
				answerCustomMediaplayer.setDataSource(this.path);
				answerCustomMediaplayer.prepare();

			} catch (IllegalArgumentException e) {
				answerCustomMediaplayer.causeException();
				e.printStackTrace();
			} catch (SecurityException e) {
				answerCustomMediaplayer.causeException();
				e.printStackTrace();
			} catch (IllegalStateException e) {
				answerCustomMediaplayer.causeException();
				e.printStackTrace();
			} catch (IOException e) {
				answerCustomMediaplayer.causeException();
				e.printStackTrace();
			}

			return answerCustomMediaplayer;
			
		}
		
		/**
		 * The interrupt flag, set by onPause during loading, is checked first, then the kill flag
		 * set by onDestroy. An interrupted load shows its duration but never plays. A killed
		 * player is only released. Otherwise the exception flag chooses between an error state and
		 * starting playback.
		 */
		protected void onPostExecute(final CustomMediaplayer answerCustomMediaplayer) {
			
			if (answerCustomMediaplayer.isInterrupted()) {
				
				if (answerCustomMediaplayer.isKillNeeded()) {
					answerCustomMediaplayer.reset();
					answerCustomMediaplayer.release();
				} else {
					
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					answerAudioProgressBar.setVisibility(View.GONE);
					
					// After a successful prepare the duration is recorded, so later stop paths can
					// show the full length.
					answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
					answerAudioDurationTextView.setVisibility(View.VISIBLE);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
					
					answerCustomMediaplayer.reset();
				}
				
			} else {

				if (answerCustomMediaplayer.isKillNeeded()) {

					answerCustomMediaplayer.release();

				} else {

					if (answerCustomMediaplayer.isException()) {
						
						answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerAudioProgressBar.setVisibility(View.GONE);

						// If no clip has ever prepared, the total is still 0 and the label is
						// hidden. After an earlier success of, say, 65000 ms, that duration stays
						// visible.
						if (answerAudioTotalDuration == 0) {
							answerAudioDurationTextView.setVisibility(View.GONE);
						} else {
							answerAudioDurationTextView.setVisibility(View.VISIBLE);
							answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
						}
						
						answerCustomMediaplayer.reset();
						
						// The kill flag is checked again after reset, so a player flagged by
						// onDestroy is released here.
						if (answerCustomMediaplayer.isKillNeeded()) {
							answerCustomMediaplayer.release();
						}
						
					} else {

						answerAudioImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
						answerAudioProgressBar.setVisibility(View.GONE);

						answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
						answerAudioDurationTextView.setVisibility(View.VISIBLE);
						// Playback starts before the first tick is scheduled, so isPlaying is
						// already true when the tick first runs.
						answerCustomMediaplayer.start();

						// Each tick writes the current position and reschedules itself only while
						// playing. Stop or completion therefore ends the chain, and a 3-second
						// clip gets about 30 updates.
						audioDuationTimaTask = new Runnable() {
							public void run() {
									
								if (answerCustomMediaplayer.isPlaying()) {
									answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerCustomMediaplayer.getCurrentPosition()));
									answerAudioDurationHandler.postDelayed(this, 100);
								}
								
							}
							
						};
						// The runnable is kept in the activity field so onDestroy can remove a
						// pending tick.
						answerAudioDurationHandler.postDelayed(audioDuationTimaTask, 100);
					}

				}

			}

			// Every branch ends here, making the button visible again to undo the GONE from
			// onPreExecute.
			answerAudioImageView.setVisibility(View.VISIBLE);

		}
		
	}
 	
 	/**
 	 * Builds a two-item dialog where a tap only marks a choice in the adapter. The positive button
 	 * then sends an upvote for position 0 or a downvote for position 1, and any other selected
 	 * position sends nothing.
 	 */
 	private void createAnswerUpDownvoteAndSpamDialog() {

		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.dialog_positive_3_string));
		materialDialog.negativeText(getApplicationContext().getResources().getString(R.string.dialog_negative_2_string));
		
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);

		String[] itemTitle = {
				getApplicationContext().getResources().getString(R.string.good_answer_string),
				getApplicationContext().getResources().getString(R.string.bad_answer_string)
				};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(this, itemTitle);

		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				
				// Selecting an item only updates the highlight, and no request is made until the
				// positive button is pressed.
				adapter.setSelected(which);
				adapter.notifyDataSetChanged();

			}

		});

		materialDialog.callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {

				switch (adapter.getSelectedPosition()) {

					case 0:
						// Each vote task receives the stored credentials, this activity, the
						// answer id and the utilities helper, and is started asynchronously.
						new AnswerupvotePut(userId, password, Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, answer_id, utilities).execute();
						break;
					case 1:
						new AnswerdownvotePut(userId, password, Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.this, answer_id, utilities).execute();
						break;
				}

			}

		});

		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();

	}
 	
}
