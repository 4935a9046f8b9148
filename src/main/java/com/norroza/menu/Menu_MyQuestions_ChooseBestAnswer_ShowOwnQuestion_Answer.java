/*
 * Shows one answer to the user's own question, filled entirely from intent extras, and lets the
 * asker mark it helpful, not helpful or spam while the question is waiting for credit
 * distribution. onCreate reads the stored credentials and the answer fields, binds the views and
 * wires the listeners. A rating click runs answerPut, which sends a PUT with the chosen status and
 * finishes the screen with result 0 on success. Audio streams through one CustomMediaplayer
 * prepared off the main thread by answerAudioGet. onPause and onDestroy stop, interrupt or release
 * that player depending on whether it is playing or still loading, and they share
 * answerAudioTotalDuration and audioDuationTimaTask with the task.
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
import android.text.Html;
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
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every answer field arrives as a String extra, including the numeric ones, so counts and
 * timestamps are parsed only where they are used (comment count on click, timestamp during
 * onCreate).
 */
public class Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer extends NorrozaBaseActivity {

	/**
	 * Codes passed to answerPut and mapped in its switch: HELPFUL sends "helpful", NOT_HELPFUL
	 * sends "not_helpful" and SPAM sends "flagged" as answer_status.
	 */
	private final int HELPFUL = 0;
	private final int NOT_HELPFUL = 1;
	private final int SPAM = 2;
	private String answer_id;
	private String answer_status;
	private String answer_text;
	private String answer_timestamp;
	private String answer_pic;
	private String answer_audio;
	private String answer_user_id;
	private String answer_user_name;
	private String answer_user_fb_id;
	private String answer_user_country;
	private String answer_user_xp;
	private String answer_user_level;
	private String answer_user_profile_pic;
	/**
	 * Kept as text and shown as is, then parsed with Integer.parseInt when the comments dialog
	 * opens; updateAnswerComments replaces it so the dialog gets the newest count.
	 */
	private String answer_comments;
	private String answer_upvotes;
	private String answer_downvotes;
	private String answer_value;
	/**
	 * Read from the USER_DATA preferences with "" as the default and sent as HTTP Basic
	 * credentials on every request.
	 */
	private String userId;
	private String password;
	/**
	 * Parallel arrays: the name at index i belongs to the two-letter code at the same index, which
	 * is how the country lookup in onCreate pairs them.
	 */
	private String[] countriesName;
	private String[] countriesCode;
	private String question_status;
	/**
	 * Screen width in pixels less twice a margin, used as the upper bound when the answer picture
	 * is laid out; recomputed on configuration changes.
	 */
	private float pictureMaxWidth;
	private RelativeLayout mainRelativeLayout;
	private RelativeLayout helpfulRelativeLayout;
	private RelativeLayout notHelpfulRelativeLayout;
	private DisplayImageOptions contentOptions;
	/**
	 * Stays null when the answer has no audio, so onPause and onDestroy check for null before
	 * touching it.
	 */
	private CustomMediaplayer answerCustomMediaplayer = null;
	private CircularProgressWheel answerPicProgressBar;
	private CircularProgressWheel answerAudioProgressBar;
	private CommentHelper commentHelper;
	private LinearLayout answerPlayAudioLinearLayout;
	private LinearLayout answerCommentsLinearLayout;
	private LinearLayout markAnswerLinearLayout;
	private TextView answerUserNameTextView;
	private TextView answerUserCountryTextView;
	private TextView answerUserLevelTextView;
	private TextView answerTextTextView;
	private TextView answerCommentsCountTextView;	
	private TextView answerPlayAudioTextView;	
	private TextView answerAudioDurationTextView;
	private TextView answerInformationTextView;
	private TextView spamTextView;
	private TextView answerStatusInfoTextView;
	private TextView answerUpvoteTextView;
	private TextView answerDownvoteTextView;
	private ImageView answerUserFlagImageView;	
	private ImageView answerUserPicImageView;
	private ImageView answerPicImageView;
	private ImageView answerAudioImageView;
	private RelativeLayout answerRelativeLayout_2;
    /**
     * Created only when playback actually starts; it reposts itself every 100 ms while the clip
     * plays and is removed in onDestroy.
     */
    private Runnable audioDuationTimaTask;
    private Handler answerAudioDurationHandler = new Handler();
    /**
     * Clip length in milliseconds, 0 until a prepare has succeeded. It restores the duration label
     * after a stop, and answerAudioGet uses 0 to decide whether to show the play text or the
     * duration after a failure.
     */
    private int answerAudioTotalDuration = 0;
	  	
   	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the application's activity list; onDestroy removes it, so the
        // two calls must stay paired.
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_menu_my_questions_choose_best_answer_show_own_question_answer);
        // Must run before the title bar setup below, because it assigns the base-class title bar
        // fields that the following lines dereference.
        initTitleBar();        
        
        
        //Get info of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);   
        // The margin is doubled before conversion, so both sides are subtracted at once; for
        // example, if the doubled margin converts to 20 on a 1080 px wide screen, the picture may
        // be at most 1060 wide.
        pictureMaxWidth = (float)metrics.widthPixels - utilities.getDPFromPX(getApplicationContext(), getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2.0f);
        
        // The title bar keeps only a back arrow: the title text is blanked and disabled, and the
        // right button is hidden and disabled.
        titleBarTextview.setText("");
        titleBarTextview.setEnabled(false);
        titleBarRightButton.setVisibility(View.INVISIBLE);
        titleBarRightButton.setEnabled(false);
        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
               
        loadingProgressDialog = new LoadingProgressDialog(this);
        
        SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);     
        
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
        
        // Assumes the launching intent always carries extras; every field below is read from them
        // without a null check on the bundle.
        Bundle bundle = getIntent().getExtras();
    	answer_id = bundle.getString("ANSWER_ID");
    	answer_status = bundle.getString("ANSWER_STATUS");
    	answer_text = bundle.getString("ANSWER_TEXT");
    	answer_timestamp = bundle.getString("ANSWER_TIMESTAMP");
    	answer_pic = bundle.getString("ANSWER_PIC");
    	answer_audio = bundle.getString("ANSWER_AUDIO");
    	answer_user_id = bundle.getString("ANSWER_USER_ID");
    	answer_user_name = bundle.getString("ANSWER_USER_NAME");
    	answer_user_fb_id = bundle.getString("ANSWER_USER_FB_ID");
    	answer_user_country = bundle.getString("ANSWER_USER_COUNTRY");
    	answer_user_xp = bundle.getString("ANSWER_USER_XP");
    	answer_user_level = bundle.getString("ANSWER_USER_LEVEL");
    	answer_user_profile_pic = bundle.getString("ANSWER_USER_PROFILE_PIC");
    	question_status = bundle.getString("QUESTION_STATUS");
    	answer_comments = bundle.getString("ANSWER_COMMENTS");
    	answer_upvotes = bundle.getString("ANSWER_UPVOTES");
    	answer_downvotes = bundle.getString("ANSWER_DOWNVOTES");
    	answer_value = bundle.getString("ANSWER_VALUE");

    	countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name); 
	    countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
	    // Starts the background GET for this answer. Its onPostExecute touches no views, so
	    // starting it before the views are bound causes no ordering problem.
	    new answerGetId().execute();
        
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_main_relativelayout);
        answerPicProgressBar  = (CircularProgressWheel) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_image_progressbar);
		answerAudioProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_play_audio_progressbar);
		answerUserPicImageView = (ImageView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_user_image);
		answerUserFlagImageView = (ImageView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_flag_imageview);
		answerPicImageView = (ImageView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_imageview);
		answerAudioImageView = (ImageView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_play_or_stop_audio_imageview);
	    answerUserNameTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_username_textview);
	    answerUserCountryTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_country_textview);
	    answerUserLevelTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_level_textview);
	    answerRelativeLayout_2 = (RelativeLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_relativelayout_2);
	    answerTextTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_textview);
	    answerAudioDurationTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_audio_duration_textview);
	    answerCommentsLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_comment_linearlayout);
	    answerCommentsCountTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_comment_count_textview);	    
	    answerInformationTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_information_textview);    
	    markAnswerLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_mark_answer_as_linearlayout);
	    helpfulRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_helpful_relativelayout);
	    notHelpfulRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_not_helpful_relativelayout);
	    spamTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_mark_this_answer_as_spam_textview);
	    answerStatusInfoTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_status_information_textview);
	    answerPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_play_audio_linearlayout);
	    answerPlayAudioTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_play_audio_textview);
	    answerUpvoteTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_upvote_textview);
	    answerDownvoteTextView = (TextView) findViewById(R.id.menu_my_questions_choosebestanswer_show_own_question_answer_downvote_textview);
	    
	    // Tapping the name or the picture opens BrowseUserProfile for the answerer, passing the id
	    // under "ID", but only when the network check succeeds.
	    answerUserNameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, mainRelativeLayout, true)) {
					Intent intent = new Intent(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, BrowseUserProfile.class);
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
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, mainRelativeLayout, true)) {
					Intent intent = new Intent(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, BrowseUserProfile.class);
					Bundle bundle = new Bundle();
					bundle.putString("ID", answer_user_id);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
	    	
	    });
		
		//Display user image and user name
		utilities.setUserPicture(answer_user_profile_pic, answer_user_fb_id, answerUserPicImageView);
		answerUserNameTextView.setText(answer_user_name);
		
	    // The loop has no break, so if a code appeared twice the last matching name would win;
	    // with no match the country text is left as the layout sets it.
	    for(int i = 0; i < countriesCode.length; i++) {
        	if(answer_user_country.equals(countriesCode[i])) {
        		answerUserCountryTextView.setText(countriesName[i]);
        	}
        }
		//Display username and country
		answerUserNameTextView.setText(answer_user_name);
	                
        //display this user's country
        for(int i = 0; i < countriesCode.length; i++) {
        	if(answer_user_country.equals(countriesCode[i])) {
        		answerUserCountryTextView.setText(countriesName[i]);
        	}
        }
        
        //Display user country flag
        utilities.setCountryFlag(answer_user_country, answerUserFlagImageView);
        
        //Display level and reputation
        answerUserLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string, answer_user_level, answer_user_xp));
        
        //Display text of this answer
        if(answer_text != null && !answer_text.equals("") && !answer_text.equals("null")) {	    
        	// Text is shown only when present, non-empty and not the literal string "null"; the
        	// copy action is attached only in that case.
        	answerTextTextView.setText(answer_text);
    		utilities.copyTextAction(this, answerTextTextView, answer_text);	        
	    } else {
	    	// Without text the view is collapsed, so it takes no space in the layout.
	    	answerTextTextView.setText("");
	    	answerTextTextView.setVisibility(View.GONE);
	    }
        
        //Display image of this answer
		utilities.setQuestionOrAnswerPicture(1, this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);
        
        //Set up playback of the answer's audio clip
        if(answer_audio != null && !answer_audio.equals("") && !answer_audio.equals("null")) {
        	// With a clip, one player instance is created here and reused for every playback; the
        	// task below sets its data source and prepares it again on each play.
        	answerPlayAudioTextView.setEnabled(true);
        	answerCustomMediaplayer = new CustomMediaplayer();
        	answerCustomMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Stop and then reset return the player to the idle state, which the next
					// answerAudioGet needs before it can call setDataSource again; the label falls
					// back to the total length.
					answerCustomMediaplayer.stop();
					answerCustomMediaplayer.reset();
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
					
				}
        		
        	});
        	answerPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NorrozaApplication.log_i("utilities.serverDomainAnswerAudioClip + questionAudioClip", "http://dynamic.qa-backend.example/audio/answers/" + answer_audio);
					// Each tap while idle prepares the clip from scratch, because the player is
					// reset after every stop or completion. A tap while playing stops it instead
					// and restores the play icon.
					if(!answerCustomMediaplayer.isPlaying()) {
			    		new answerAudioGet(answerCustomMediaplayer, answerAudioProgressBar, answerPlayAudioTextView, answerAudioDurationTextView, answerAudioImageView, answer_audio).execute();
			    	} else if(answerCustomMediaplayer.isPlaying()) {
			    		answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerCustomMediaplayer.stop();
						answerCustomMediaplayer.reset();
						answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
			    	}
				}
        		
        	});
        } else {
        	// Without a clip the play control shows a disabled icon and has no listener, so
        	// answerCustomMediaplayer stays null.
        	answerAudioImageView.setImageResource(R.drawable.audio_play_disable);
        	answerPlayAudioLinearLayout.setOnClickListener(null);
        	answerPlayAudioTextView.setEnabled(false);
        }
        
        // One helper per screen, keyed by the comment type and this answer's id, so every comments
        // dialog opened here targets the same answer.
        commentHelper = new CommentHelper(this, "COMMENT_ANSWER", answer_id);
        
        //Set comment_count
        answerCommentsCountTextView.setText(answer_comments);
		
		//On click -> show the comments dialog
		answerCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, mainRelativeLayout, true)) {
					// The stored count must be numeric text; a non-numeric value makes parseInt
					// throw before the dialog opens.
					commentHelper.showCommentsDialog(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, Integer.parseInt(answer_comments));
				}
			}
			
		});
		        
        // answer_timestamp must parse as a long; generateAnswerInformation builds the information
        // line from it.
        answerInformationTextView.setText(utilities.generateAnswerInformation(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, Long.parseLong(answer_timestamp)));
        
        // Rating controls exist only while the question is waiting for credit distribution; in
        // every other state the mark section and the spam link are hidden.
        if(question_status.equals("waiting_for_credit_distribution")) {
        	markAnswerLinearLayout.setVisibility(View.VISIBLE);
        	spamTextView.setText(Html.fromHtml("<u>" + getApplicationContext().getResources().getString(R.string.spam_alertdialog_title_string) + "</u>"));
                  
            // Only the rating that would change the current status is offered. For example, an
            // answer already marked helpful shows just the not-helpful button and the spam link,
            // plus an info line with the current status in bold.
            if(answer_status.equals("helpful")) {
            	helpfulRelativeLayout.setVisibility(View.GONE);
            	notHelpfulRelativeLayout.setVisibility(View.VISIBLE);
            	spamTextView.setVisibility(View.VISIBLE);
            	answerStatusInfoTextView.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.mark_this_answer_as_string, "<b>" + getApplicationContext().getResources().getString(R.string.status_helpful_string) + "</b>")));
            } else if(answer_status.equals("not_helpful")) { 
            	helpfulRelativeLayout.setVisibility(View.VISIBLE);
            	notHelpfulRelativeLayout.setVisibility(View.GONE);
            	spamTextView.setVisibility(View.VISIBLE); 
            	answerStatusInfoTextView.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.mark_this_answer_as_string, "<b>" + getApplicationContext().getResources().getString(R.string.status_not_helpful_string) + "</b>")));
            } else if(answer_status.equals("flagged")) {
            	// A flagged answer cannot be rated again: every control and the info line are
            	// hidden.
            	helpfulRelativeLayout.setVisibility(View.GONE);
            	notHelpfulRelativeLayout.setVisibility(View.GONE);
            	spamTextView.setVisibility(View.GONE);
            	answerStatusInfoTextView.setVisibility(View.GONE);
            	
            } else if(answer_status.equals("read") || answer_status.equals("unread")) {
            	// An answer not yet rated offers both buttons and spam, and shows no status line.
            	// Any other status leaves the layout's default visibility untouched.
            	helpfulRelativeLayout.setVisibility(View.VISIBLE);
            	notHelpfulRelativeLayout.setVisibility(View.VISIBLE);
            	spamTextView.setVisibility(View.VISIBLE);
            	answerStatusInfoTextView.setVisibility(View.GONE);
            } 
            //Display upvotes number and downvotes number
            answerUpvoteTextView.setText(answer_upvotes);
            answerDownvoteTextView.setText(answer_downvotes);
            
            // Listeners are attached whatever the status; buttons hidden above simply cannot be
            // tapped.
            helpfulRelativeLayout.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, mainRelativeLayout, true)) {
    					new answerPut(HELPFUL).execute();
    				}
    			}
            	
            });
            
            notHelpfulRelativeLayout.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, mainRelativeLayout, true)) {
    					new answerPut(NOT_HELPFUL).execute();
    				}
    			}
            	
            });
            
            // Spam is not sent directly; it first goes through a confirmation dialog whose OK
            // button starts the request.
            spamTextView.setOnClickListener(new View.OnClickListener() {

    			@Override
    			public void onClick(View v) {
    				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, mainRelativeLayout, true)) {
    					createSpamAlertDialog();
    				}
    			}
    			
            });
        } else {
        	markAnswerLinearLayout.setVisibility(View.GONE);
        	spamTextView.setVisibility(View.GONE); 
        }        
    }
	
	/**
	 * Binds the base-class title bar fields from the shared custom title bar layout.
	 */
	private void initTitleBar() {
    	titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	
	/**
	 * Analytics start and stop are paired between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//GOOGLE ANALYTICS
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * A playing clip is stopped and reset so it does not continue in the background. A clip still
	 * preparing is marked interrupted, and answerAudioGet.onPostExecute then shows the duration
	 * without starting playback.
	 */
	@Override
    public void onPause() {
        super.onPause();
        if (answerCustomMediaplayer != null) {
	    	if (answerCustomMediaplayer.isPlaying()) {
	    		answerCustomMediaplayer.stop();
	    		answerCustomMediaplayer.reset();
	    		answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
	    		answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
	    		
	    	} else if(answerCustomMediaplayer.isLoading()) {
	    		answerCustomMediaplayer.interrupt();
	    	}
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//GOOGLE ANALYTICS
		EasyTracker.getInstance(this).activityStop(this);
	}
    
    /**
     * Release depends on the player's state. A playing clip is stopped, its ticker removed and the
     * player released. A clip still preparing is only marked with needToKill, leaving the release
     * to answerAudioGet.onPostExecute once prepare returns. An idle player is released at once.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(answerCustomMediaplayer != null) {
    		
    		if(answerCustomMediaplayer.isPlaying()) {
    			answerCustomMediaplayer.stop();
    			if (audioDuationTimaTask != null) {
    				answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
    			}
    			answerCustomMediaplayer.release();
    		} else if(answerCustomMediaplayer.isLoading()) {
    			answerCustomMediaplayer.needToKill();
    		} else {
    			if (audioDuationTimaTask != null) {
    				answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
    			}
    			answerCustomMediaplayer.release();
    		}
    	}
    	norrozaApplication.activities.remove(this);
    }
	
	/**
	 * After a size or orientation change the width limit is recomputed and the picture is laid out
	 * again with the new value.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);

        //Get info of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);   
        pictureMaxWidth = (float)metrics.widthPixels - utilities.getDPFromPX(getApplicationContext(), getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2.0f);
        
        utilities.setQuestionOrAnswerPicture(1, this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Confirmation for spam: OK sends answerPut(SPAM); Cancel has no callback and only dismisses
	 * the dialog.
	 */
	private void createSpamAlertDialog() {
		MaterialDialog.Builder spamAlertDialog = new MaterialDialog.Builder(this);        
		
		spamAlertDialog.iconRes(android.R.drawable.ic_menu_info_details);
		
		spamAlertDialog.title(getApplicationContext().getResources().getString(R.string.spam_alertdialog_title_string));            	           	
		 
		spamAlertDialog.content(getApplicationContext().getResources().getString(R.string.spam_alertdialog_message_string));
		
		spamAlertDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
            	
		spamAlertDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));

		spamAlertDialog.positiveColorRes(R.color.dialogActionTextPositive);
		spamAlertDialog.negativeColorRes(R.color.dialogActionTextNegative);
		
		spamAlertDialog.buttonRippleColorRes(R.color.dialogRipple);
		
		spamAlertDialog.callback(new MaterialDialog.ButtonCallback() {
                    		
			@Override
            public void onPositive(MaterialDialog dialog) {
                new answerPut(SPAM).execute();
                
            }
		});
		
		spamAlertDialog.show();           	

	}
	
	/**
	 * Updates both the stored count and the visible label, so the count on screen and the next
	 * dialog open stay in step.
	 */
	public void updateAnswerComments(String answersComments) {
		answer_comments = answersComments;
		answerCommentsCountTextView.setText(answer_comments);
	}	
	
    /**
     * GETs this answer by id with Basic auth. The result is the response body on 200, the api name
     * on 400 or 401, "SW" on any other code or error, and "CTE" on a socket timeout; status_code
     * becomes 0 for every failure that is not 400 or 401.
     */
    private class answerGetId extends AsyncTask<Void, Void, String> { 
    	
       	URL url;
    	
    	int status_code;
    	
    	String api = "ANSWER_GET_ID";
    	
    	@Override
    	protected void onPreExecute() { 
        }
    	
        protected String doInBackground(Void...params ) {
        	
        	//default
        	String results = api;
        	
            try {                				
				OkHttpClient client = new OkHttpClient();
				
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				// Each request builds its own client with a 10 s connect timeout and a 30 s read
				// timeout.
				url = new URL("https://dynamic.qa-backend.example/api/answer/" + answer_id);
				String credential = Credentials.basic(userId, password);
				Request requests = new Request.Builder()
					.url(url)					
					.addHeader("Authorization", credential) 
					.build();
				
				Response response = client.newCall(requests).execute();
				
				status_code = response.code();
				
				switch(status_code){
					
				case 200:
				{									
					results = response.body().string();
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
					NorrozaApplication.log_i("JSON", results);
				}
				break;            

				
				case 400:
					    results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid answer_status set.");
						break;
					
				case 401:
					results = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
					break;

					
				default:
		        	NorrozaApplication.log_i("STATUS_CODE",String.valueOf(status_code));
					status_code = 0;
		        	results = "SW";
		        	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
		            break;
				}
        
	        } catch (SocketTimeoutException e) {
	        	status_code = 0;
	    		NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
	        	results = "CTE";
	        } catch (IOException e) {
	        	status_code = 0;
	        	NorrozaApplication.log_i("IOException: ", e.toString());
	        	results = "SW";
	        } catch (Exception e) {
	        	status_code = 0;
	            NorrozaApplication.log_i("Exception: ", e.toString());
	            results = "SW";
	        } 
        
        return results;
    }

        /**
         * No status code has its own branch here, so the fetched result changes nothing on screen.
         */
        protected void onPostExecute(String results) {
        	if(results != null) { 
        		switch(status_code){
				default:
		            break;
				}  	
        	
            }
        }	
    }
    
    /**
     * Sends the asker's rating as a PUT. A loading dialog covers the screen from onPreExecute
     * until onPostExecute, so a second rating cannot be started in between.
     */
    private class answerPut extends AsyncTask<Void, Void, String> { 
    	
       	URL url;
    	
    	int status_code;
    	
    	String api = "ANSWER_PUT";
    	
    	int save_status;
    	
    	/**
    	 * save_status must be one of HELPFUL, NOT_HELPFUL or SPAM; any other value leaves the JSON
    	 * body empty.
    	 */
    	public answerPut(int save_status) {
    		this.save_status = save_status;
    	}
    	
    	@Override
    	protected void onPreExecute() { 
    		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }
    	
        protected String doInBackground(Void...params ) {
        	
            // Body is a single field, for example {"answer_status":"not_helpful"} for NOT_HELPFUL.
            JSONObject answerStatusJson = new JSONObject();
    		
    		try {
    			switch(save_status) {
    			case HELPFUL:
    				answerStatusJson.put("answer_status", "helpful");
    				break;
    			case NOT_HELPFUL:
    				answerStatusJson.put("answer_status", "not_helpful");
    				break;
    			case SPAM:
    				answerStatusJson.put("answer_status", "flagged");
    				break;
    			}
    			
    			
				
				NorrozaApplication.log_i("SAVE_JSON_OBJECT", answerStatusJson.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}    		
    		
    		String results;
    		
            try {                				
				OkHttpClient client = new OkHttpClient();
				
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
				url = new URL("https://dynamic.qa-backend.example/api/answer/" + answer_id);
				
				// The body is sent as UTF-8 JSON under the same Basic credentials and timeouts as
				// the GET.
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody body = RequestBody.create(JSON, answerStatusJson.toString());
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
					.url(url)
					.put(body)
					.addHeader("Authorization", credential)
					.build();
				
				Response response = client.newCall(request).execute();
				
				status_code = response.code();
				
				// Unlisted codes are folded into status 0 with "SW". For example, a 500 response
				// reaches onPostExecute as status 0, which shows the generic response dialog.
				switch(status_code){
				
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
	
				
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid answer_status set.");
						break;
					
					case 401:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
						break;
	
					default:
						status_code = 0;
						results = "SW";
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
						break;
				}
	
	        } catch (SocketTimeoutException e) {
	        	// This catch is ordered before IOException for the same reason as in answerGetId;
	        	// a timeout yields "CTE" with status 0.
	        	status_code = 0;
	    		NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
	        	results = "CTE";
	        } catch (IOException e) {
	        	status_code = 0;
	        	NorrozaApplication.log_i("IOException: ", e.toString());
	        	results = "SW";
	        } catch (Exception e) {
	        	status_code = 0;
	            NorrozaApplication.log_i("Exception: ", e.toString());
	            results = "SW";
	        }
        
        return results;
    }

        protected void onPostExecute(String results) {
        	// The loading dialog is dismissed first, so it closes on every outcome, including the
        	// error dialogs below.
        	utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
        	
        	if(results != null) { 
        		switch(status_code){
        		
				case 0:
					// Status 0 covers timeouts, IO errors and unexpected codes, and results tells
					// them apart ("CTE" or "SW").
					utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, 0, Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this);
					break;
        		
				case 200:
				{									
					// On success the returned id and status are only logged. Result 0 tells the
					// caller the rating was saved, and the screen closes with a fade.
					NorrozaApplication.log_i("answerPut: answer_id", jsonParser.getJSONObjectResults(results, "answer_id"));
					NorrozaApplication.log_i("answerPut: answer_status", jsonParser.getJSONObjectResults(results, "answer_status"));
					
					setResult(0);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
				break;            

				
				case 400:
					// On 400 or 401 the caller gets result 999 and the screen stays open behind
					// the response dialog.
					setResult(999);
					utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, 1, Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this);
					break;
					
				case 401:
					setResult(999);
					utilities.createHttpResponseDialog(status_code, results, Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this, 1, Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.this);
					break;

					
				default:

		            break;
				}
            }
        }	
    }
   
	/**
	 * Prepares and starts the clip off the main thread. The fields here shadow the activity's
	 * fields of the same names, so inside this class they refer to the constructor arguments,
	 * which are the same objects the activity passes in.
	 */
	private class answerAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
		
		CustomMediaplayer answerCustomMediaplayer = null;
		CircularProgressWheel answerAudioProgressBar = null;
		TextView answerPlayAudioTextView = null;
		TextView answerAudioDurationTextView = null;
		ImageView answerAudioImageView = null;
		String path = null;
		
		public answerAudioGet(CustomMediaplayer answerCustomMediaplayer, CircularProgressWheel answerAudioProgressBar, TextView answerPlayAudioTextView, TextView answerAudioDurationTextView, ImageView answerAudioImageView, String path) {
			this.answerCustomMediaplayer = answerCustomMediaplayer;
			this.answerAudioProgressBar = answerAudioProgressBar;
			this.answerPlayAudioTextView = answerPlayAudioTextView;
			this.answerAudioDurationTextView = answerAudioDurationTextView;
			this.answerAudioImageView = answerAudioImageView;
			// Bare file names get the audio base prefix; any path already containing "http" is
			// used unchanged.
			if(!path.contains("http"))
				this.path = "http://dynamic.qa-backend.example/audio/answers/" + path;
			else this.path = path;
		}
		
		@Override
		protected void onPreExecute() {
			// The spinner replaces the play icon while prepare runs.
			answerAudioProgressBar.setVisibility(View.VISIBLE);
			answerAudioImageView.setVisibility(View.GONE);
       	}
		
		@Override
		protected CustomMediaplayer doInBackground( Void... voids ) {
			try {
				// prepare is synchronous and may block for the whole download. Each failure marks
				// the player with causeException instead of propagating, and the player is
				// returned either way so onPostExecute can decide what to show.
				answerCustomMediaplayer.setDataSource(path);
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
	    
		@Override
		protected void onPostExecute(final CustomMediaplayer answerCustomMediaplayer) {
			if(answerCustomMediaplayer.isInterrupted()) {
				if(answerCustomMediaplayer.isKillNeeded()) {
					answerCustomMediaplayer.reset();
					answerCustomMediaplayer.release();	
				} else {
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					answerAudioProgressBar.setVisibility(View.GONE);
					answerAudioImageView.setVisibility(View.VISIBLE);
					// Duration is read while the player is still prepared, then reset returns it
					// to idle so a later tap can prepare it again.
					answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
					answerAudioDurationTextView.setVisibility(View.VISIBLE);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
					answerPlayAudioTextView.setVisibility(View.GONE);
					answerCustomMediaplayer.reset();
				}
			} else {
				if(answerCustomMediaplayer.isKillNeeded()) {
					answerCustomMediaplayer.release();	
				} else {
					if(answerCustomMediaplayer.isException()) {
						answerAudioImageView.setVisibility(View.VISIBLE);
						answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerAudioProgressBar.setVisibility(View.GONE);
						// A total of 0 means no prepare has ever succeeded, so the play text comes
						// back. If an earlier play had succeeded, the length recorded then is
						// shown instead.
						if(answerAudioTotalDuration == 0) {
							answerPlayAudioTextView.setVisibility(View.VISIBLE);
							answerAudioDurationTextView.setVisibility(View.GONE);
						} else {
							answerPlayAudioTextView.setVisibility(View.GONE);
							answerAudioDurationTextView.setVisibility(View.VISIBLE);
							answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));	
						}
						// The player is reset after a failure so the next tap can set a data
						// source again; if a kill was requested meanwhile, it is also released.
						answerCustomMediaplayer.reset();
						if(answerCustomMediaplayer.isKillNeeded()) {
							answerCustomMediaplayer.release();	
						}
			    	} else {
						// Normal path: the stop icon signals that a tap will now stop playback,
						// and the total length is stored before start for later restores of the
						// label.
						answerAudioImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
						answerAudioProgressBar.setVisibility(View.GONE);
						answerAudioImageView.setVisibility(View.VISIBLE);
						answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
						answerAudioDurationTextView.setVisibility(View.VISIBLE);
						answerPlayAudioTextView.setVisibility(View.GONE);
						answerCustomMediaplayer.start();
						//Show current progress of audio clip (in time) 
						audioDuationTimaTask = new Runnable() {
							
						    @Override
						    public void run() {
						    	if(answerCustomMediaplayer.isPlaying()) {
									answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerCustomMediaplayer.getCurrentPosition()));
									answerAudioDurationHandler.postDelayed(this, 100);
						    	} 
						    }  
						};
						// The first tick is delayed 100 ms, after which the runnable keeps
						// scheduling itself.
						answerAudioDurationHandler.postDelayed(audioDuationTimaTask, 100);					
			    	}
				}
			}			
		}
	}
}
