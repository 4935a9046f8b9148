/*
 * Displays one answer whose fields all arrive as launch extras: the author's name, avatar,
 * country, level and reputation, plus the answer's text, picture, audio clip, comment count, votes
 * and information line. onCreate reads the extras and the stored credentials, binds the views and
 * wires the taps. The name or avatar opens the author's profile, the audio row toggles playback
 * and the comments row opens a comment dialog. answerAudioGet prepares the single shared player
 * off the main thread, then either starts it or restores the idle display, depending on flags that
 * onPause and onDestroy may have set. answerGetId separately requests the answer with HTTP Basic
 * credentials.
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

public class Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer extends NorrozaBaseActivity {
	/**
	 * Raw strings copied from the launch extras in onCreate. Numeric ones are parsed only where
	 * used, and answer_comments is later overwritten by updateAnswerComments.
	 */
	private String answer_id, answer_status, answer_text, answer_timestamp, answer_pic, answer_audio, answer_user_id, 
	answer_user_name, answer_user_fb_id, answer_user_country, answer_user_xp, answer_user_level, 
	answer_user_profile_pic, answer_comments, answer_upvotes, answer_downvotes, answer_value;

	/**
	 * Parallel arrays: countriesName[i] is the display name for the two-letter code in
	 * countriesCode[i].
	 */
	private String[] countriesName, countriesCode;

	private DisplayImageOptions contentOptions;

	private String userId, password;

	private CommentHelper commentHelper;

	/**
	 * Widest size, in pixels, allowed for the answer picture. It is recomputed in
	 * onConfigurationChanged because the screen width can change.
	 */
	private float pictureMaxWidth;

	private RelativeLayout mainRelativeLayout;

	private TextView answerUserNameTextView, answerUserCountryTextView, answerUserLevelTextView, answerTextTextView, 
	answerAudioDurationTextView, answerCommentsCountTextView, answerInformationTextView, 
	answerPlayAudioTextView, answerUpvoteTextView, answerDownvoteTextView;
	
	private ImageView answerUserPicImageView, answerUserFlagImageView, answerPicImageView, answerAudioImageView;

	private RelativeLayout answerRelativeLayout_2;

	private LinearLayout answerCommentsLinearLayout, answerPlayAudioLinearLayout;

	private CircularProgressWheel answerAudioProgressBar, answerPicProgressBar;

	/**
	 * Created only when the answer has an audio clip, so null means no audio; onPause and
	 * onDestroy check for null first. The same instance is reused for every play and is reset
	 * after each stop.
	 */
	private CustomMediaplayer answerCustomMediaplayer = null;
	private Handler answerAudioDurationHandler = new Handler();
	/**
	 * Clip length in milliseconds from the last successful prepare. It stays 0 until one succeeds,
	 * and answerAudioGet uses that to choose between the play label and the duration text.
	 */
	private int answerAudioTotalDuration = 0;
	/**
	 * Kept in a field so onDestroy can remove pending posts of the progress runnable from
	 * answerAudioDurationHandler.
	 */
	private Runnable audioDuationTimaTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onDestroy removes this same entry from the application's activity list.
		norrozaApplication.activities.add(this);
	    setContentView(R.layout.activity_menu_my_questions_closed_questions_show_own_question_answer);

	    // Must come after setContentView, because it looks up the title-bar views in this layout.
	    // It must also come before the lines below, which use those inherited title-bar fields.
	    initTitleBar();
	    
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    // Screen width minus the converted value of twice the 10 margin dimension. For example, if
	    // the conversion yields 40, a 1080-pixel-wide screen gives 1040.
	    pictureMaxWidth = displayMetrics.widthPixels - utilities.getDPFromPX(getApplicationContext(), getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);

	    titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.other_peoples_answers_string));
	    titleBarTextview.setEnabled(false);

	    titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);

	    titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
	    titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    	}
	    });

	    // Credentials for the Basic authorization header built in answerGetId; each falls back to
	    // an empty string when not stored.
	    SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
	    userId = userData.getString("USER_NORROZA_ID", "");
	    password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

	    // getExtras returns null when the intent carries no extras, so the launcher must supply
	    // them. A missing key yields a null string.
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
	    answer_comments = bundle.getString("ANSWER_COMMENTS");
	    answer_upvotes = bundle.getString("ANSWER_UPVOTES");
	    answer_downvotes = bundle.getString("ANSWER_DOWNVOTES");
	    answer_value = bundle.getString("ANSWER_VALUE");
	    
	    countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name);
	    countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);

	    // The fetch touches no views, so it can start before the views below are looked up.
	    new answerGetId().execute();
	    
	    mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_main_relativelayout);
	    
	    answerPicProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_image_progressbar);
	    answerAudioProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_play_audio_progressbar);
	    
	    answerUserPicImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_user_image);
	    answerUserFlagImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_flag_imageview);
	    answerPicImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_imageview);
	    answerAudioImageView = (ImageView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_play_or_stop_audio_imageview);
	    
	    answerUserNameTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_username_textview);
	    answerUserCountryTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_country_textview);
	    answerUserLevelTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_level_textview);
	    answerRelativeLayout_2 = (RelativeLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_relativelayout_2);
	    answerTextTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_textview);
	    answerAudioDurationTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_audio_duration_textview);
	    answerCommentsLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_comment_linearlayout);
	    answerCommentsCountTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_comment_count_textview);
	    answerInformationTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_information_textview);
	    answerPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_play_audio_linearlayout);
	    answerPlayAudioTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_play_audio_textview);
	    answerUpvoteTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_upvote_textview);
	    answerDownvoteTextView = (TextView) findViewById(R.id.menu_my_questions_closedquestions_show_own_question_answer_downvote_textview);
	    
	    // The name and the avatar open the same profile screen with the author id. Both first run
	    // a connectivity check that is given mainRelativeLayout, which is already assigned by the
	    // time a tap can arrive.
	    answerUserNameTextView.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, mainRelativeLayout, true) == true) {
	    			Intent intent = new Intent(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, BrowseUserProfile.class);
	    			Bundle bundle = new Bundle();
	    			bundle.putString("ID", answer_user_id);
	    			intent.putExtras(bundle);
	    			startActivity(intent);
	    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    		}
	    	}
	    });
	    
	    answerUserPicImageView.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, mainRelativeLayout, true) == true) {
	    			Intent intent = new Intent(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, BrowseUserProfile.class);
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

	    // Linear search over the parallel arrays. The loop does not stop at a match, so with
	    // duplicate codes the last match wins, and with no match the view keeps its layout text.
	    // answer_user_country must be non-null, or equals throws.
	    for(int i=0; i<countriesCode.length; i++) {
	    	if(answer_user_country.equals(countriesCode[i])) {
	    		answerUserCountryTextView.setText(countriesName[i]);
	    	}
	    }

	    utilities.setCountryFlag(answer_user_country, answerUserFlagImageView);
	    
	    answerUserLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string, answer_user_level, answer_user_xp));

	    // Null, empty and the literal text "null" all count as no text. In that case the view is
	    // collapsed with GONE rather than left blank.
	    if(answer_text != null && !answer_text.equals("") && !answer_text.equals("null")) {
	    	answerTextTextView.setText(answer_text);
	    	utilities.copyTextAction(this, answerTextTextView, answer_text);
	    }
	    else {
	    	answerTextTextView.setText("");
	    	answerTextTextView.setVisibility(View.GONE);
	    }
	    
		utilities.setQuestionOrAnswerPicture(1, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);

		// The same three absent values as for the text apply here. Without a clip no player is
		// created, the row gets no tap listener and it shows the disabled icon.
		if(answer_audio != null && !answer_audio.equals("") && !answer_audio.equals("null")) {
			answerPlayAudioTextView.setEnabled(true);

			answerCustomMediaplayer = new CustomMediaplayer();
			// When the clip ends on its own, stop and reset return the player to its idle state so
			// the next tap can set the data source again. The display goes back to the play icon
			// and the full length.
			answerCustomMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					answerCustomMediaplayer.stop();
        			answerCustomMediaplayer.reset();
        			answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
        			answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
				}
			});

	    	answerPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			if(utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, mainRelativeLayout, true) == true) {
	    				NorrozaApplication.log_i("utilities.serverDomainAnswerAudioClip + questionAudioClip", "http://media.service.example/audio/answers/" + answer_audio);

	    				// Toggle: load and play when idle, otherwise stop playback
	    				if(!answerCustomMediaplayer.isPlaying()) { 
	    					// Each idle tap starts a new load task, which sets the data source and
	    					// prepares the reset player again.
	    					new answerAudioGet(answerCustomMediaplayer, answerAudioProgressBar, answerPlayAudioTextView, answerAudioDurationTextView, answerAudioImageView, answer_audio).execute();
	    				}
	    				else if(answerCustomMediaplayer.isPlaying()) {
		            		answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
		            		// Same stop-then-reset order as the completion listener, so the player
		            		// accepts a new data source on the next tap.
		            		answerCustomMediaplayer.stop();
		            		answerCustomMediaplayer.reset();
		            		answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
		            	}
	    			}
	    		}
	    	});
	    }
	    else {
	    	answerAudioImageView.setImageResource(R.drawable.audio_play_disable);
	    	answerPlayAudioLinearLayout.setOnClickListener(null);
	    	answerPlayAudioTextView.setEnabled(false);
	    }
	    
	    // Comments are keyed by this answer's id under the answer-comment type.
	    commentHelper = new CommentHelper(this, "COMMENT_ANSWER", answer_id);

		answerCommentsCountTextView.setText(answer_comments);

		answerCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, mainRelativeLayout, true) == true) {
					// answer_comments must hold a decimal integer, or parseInt throws
					// NumberFormatException. After updateAnswerComments runs, the new count is
					// what gets passed here.
					commentHelper.showCommentsDialog(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, Integer.parseInt(answer_comments));
				}
			}
		});

		// answer_timestamp must parse as a long, or parseLong throws and onCreate is aborted.
		answerInformationTextView.setText(utilities.generateAnswerInformation(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, Long.parseLong(answer_timestamp)));
		answerUpvoteTextView.setText(answer_upvotes);
		answerDownvoteTextView.setText(answer_downvotes);
	}

	/**
	 * Binds the title-bar fields inherited from the base activity to views in the current layout.
	 * It relies on the layout containing these ids.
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
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops audible playback and resets the player, showing the full length
		// again. If a load is still running, interrupt is called instead; answerAudioGet's
		// onPostExecute later sees isInterrupted and restores the idle display without starting
		// playback.
		if(answerCustomMediaplayer != null) {
			if (answerCustomMediaplayer.isPlaying()) { 
				answerCustomMediaplayer.stop();
        		answerCustomMediaplayer.reset();
    			answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
        		answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
            }
		    else if(answerCustomMediaplayer.isLoading()) {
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
		
		// Release depends on the player's state. If it is playing, it is stopped, its progress
		// posts are removed and it is released. If it is loading, release is deferred: needToKill
		// flags it, and answerAudioGet's onPostExecute releases it once prepare returns. Otherwise
		// it is released at once.
		if(answerCustomMediaplayer != null) {
			if(answerCustomMediaplayer.isPlaying()) { 
				answerCustomMediaplayer.stop();
            	if(audioDuationTimaTask != null) {
            		answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
            	}
            	answerCustomMediaplayer.release();
			}
			else if(answerCustomMediaplayer.isLoading()) {
            	answerCustomMediaplayer.needToKill();
			}
			else {
            	if(audioDuationTimaTask != null) {
            		answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
            	}
            	answerCustomMediaplayer.release();
			}
		}
		norrozaApplication.activities.remove(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Recomputes the picture width exactly as onCreate does and reloads the picture to fit the
	    // new width.
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    pictureMaxWidth = displayMetrics.widthPixels - utilities.getDPFromPX(getApplicationContext(), getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);
		utilities.setQuestionOrAnswerPicture(1, Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Requests this answer with HTTP Basic credentials and turns the outcome into a string. The
	 * string is the body on 200, the api name on 400 or 401, "CTE" on a socket timeout and "SW"
	 * otherwise. status_code is 0 in the fallback cases.
	 */
	private class answerGetId extends AsyncTask<Void, Void, String> {
		
		URL url;
	  
		int status_code;
	    String api = "ANSWER_GET_ID";
	    
	    @Override
		protected void onPreExecute() {

	    }

		@Override
		protected String doInBackground(Void... params) {
			String text;
			try {   
				OkHttpClient client = new OkHttpClient();
	            // The connect timeout is 10 seconds and the read timeout is 30 seconds; exceeding
	            // either raises SocketTimeoutException.
	            client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);    
	            client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);    
	        
	            url = new URL("https://media.service.example/api/answer/" + answer_id);
	           
	            // OkHttp's Credentials.basic encodes user:password into a Basic authorization
	            // header value.
	            String credential = Credentials.basic(userId, password);
	            Request request = new Request.Builder()
	            .url(url)
	            .addHeader("Authorization",  credential)
	            .build();
	            Response response = client.newCall(request).execute();
	           
	            status_code = response.code();
	            // For example, a 401 response yields text "ANSWER_GET_ID" with status_code 401,
	            // while a 503 yields "SW" with status_code 0.
	            switch (status_code) {
	            case 200:
	            	text = response.body().string();

	            	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");

	            	NorrozaApplication.log_i("JSON", text);

	            	break;
	            case 400:
	            	text = api;
	            	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid answer_status set.");
	    	        
	            	break;
	            case 401:
	            	text = api;
	            	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
	                
	            	break;
	            default:
	            	NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));

	            	// The real code is logged before it is zeroed; after this line only the
	            	// generic failure value remains.
	            	status_code = 0;
	            	text = "SW";
	            	NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
	            	
	            	break;
	            }	                    
			} 
			catch (SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
		    	
				status_code = 0;
		    	text = "CTE";
			}
	        catch (IOException e) {
	        	NorrozaApplication.log_i("IOException: ", e.toString());
	        	
	        	status_code = 0;
	        	text = "SW";
	        }
	      	catch (Exception e) {
	      		NorrozaApplication.log_i("Exception: ", e.toString());
	      	
	    		status_code = 0;
	      		text = "SW";
	      	}
	      
	      	return text;
		}

	    @Override
		protected void onPostExecute(String results) {
	      	if(results != null) {
	      		switch(status_code) {
	      		default:
	      			break;
	      		}
	      	}
	    }
	}
	
	/**
	 * Prepares the shared player on a worker thread. On the main thread it then picks one outcome
	 * in this order: interrupted, kill needed, failed, or started. The flags are set by onPause,
	 * onDestroy and doInBackground.
	 */
	private class answerAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
		
        /**
         * These fields shadow the activity's fields of the same names and hold the references
         * passed to the constructor. answerAudioTotalDuration, answerAudioDurationHandler and
         * audioDuationTimaTask still refer to the activity's fields.
         */
        CustomMediaplayer answerCustomMediaplayer = null;
    	CircularProgressWheel answerAudioProgressBar = null;
    	TextView answerPlayAudioTextView = null;
    	TextView answerAudioDurationTextView = null;
    	ImageView answerAudioImageView = null;
        String path = null;
        
        public answerAudioGet(CustomMediaplayer answerCustomMediaplayer, CircularProgressWheel answerAudioProgressBar, TextView answerPlayAudioTextView, TextView answerAudioDurationTextView, ImageView answerAudioImageView, String answerAudio) {
        	this.answerCustomMediaplayer = answerCustomMediaplayer;
        	this.answerAudioProgressBar = answerAudioProgressBar;
        	this.answerPlayAudioTextView = answerPlayAudioTextView;
        	this.answerAudioDurationTextView = answerAudioDurationTextView;
        	this.answerAudioImageView = answerAudioImageView;
        	
        	// Bare file names are resolved against the answer audio location
        	if(!answerAudio.contains("http")) {
        		path = "http://media.service.example/audio/answers/" + answerAudio;
	    	}
        	else {
        		path = answerAudio;
        	}
        }

	    @Override
		protected void onPreExecute() {
    		// The spinner replaces the play icon while prepare runs.
    		answerAudioProgressBar.setVisibility(View.VISIBLE);
    		answerAudioImageView.setVisibility(View.GONE);
	    }

		@Override
		protected CustomMediaplayer doInBackground(Void... params) {
			// MediaPlayer.prepare blocks, so it runs here off the main thread. Each of the four
			// caught exceptions calls causeException, which onPostExecute reads through
			// isException. The player is returned in every case.
			try { 
        		answerCustomMediaplayer.setDataSource(path);
        		answerCustomMediaplayer.prepare();
        	}
        	catch(IllegalArgumentException e) {
        		answerCustomMediaplayer.causeException();
        		e.printStackTrace();
        	}
        	catch(SecurityException e) {
        		answerCustomMediaplayer.causeException();
        		e.printStackTrace();
        	}
        	catch(IllegalStateException e) {
        		answerCustomMediaplayer.causeException();
        		e.printStackTrace();
        	}
        	catch(IOException e) {
        		answerCustomMediaplayer.causeException();
        		e.printStackTrace();
        	}       
      
	      	return answerCustomMediaplayer;
		}

	    @Override
		protected void onPostExecute(CustomMediaplayer answerCustomMediaplayer) {
    		// Interruption is checked first. For example, if onPause interrupted a load and
    		// onDestroy then set needToKill, this branch resets and releases the player, and the
    		// UI is left alone.
    		if(answerCustomMediaplayer.isInterrupted()) {
    			if(answerCustomMediaplayer.isKillNeeded()) {
    				answerCustomMediaplayer.reset();
    				answerCustomMediaplayer.release(); 
    	    	}
    			else {
    		        // Interrupted but not destroyed: the play icon and the clip length are shown
    		        // and the player is reset, so a later tap loads it again.
    		        answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
    		        answerAudioProgressBar.setVisibility(View.GONE);
    		        answerAudioImageView.setVisibility(View.VISIBLE);
		        	answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
		        	answerAudioDurationTextView.setVisibility(View.VISIBLE);
		        	answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
    				answerPlayAudioTextView.setVisibility(View.GONE);
		        	answerCustomMediaplayer.reset();
    	    	}
    	    }
	        else if(answerCustomMediaplayer.isKillNeeded()) {
	        	// Kill requested without interruption: only the player is released, with no view
	        	// updates.
	        	answerCustomMediaplayer.release();
	        }
	        else if(answerCustomMediaplayer.isException()) {
		        answerAudioImageView.setVisibility(View.VISIBLE);
	        	answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
	        	answerAudioProgressBar.setVisibility(View.GONE);
	        	// A duration of 0 means no prepare has succeeded on this screen, so the play label
	        	// is shown. Otherwise the last known length is kept on display.
	        	if(answerAudioTotalDuration == 0) {
	        		answerPlayAudioTextView.setVisibility(View.VISIBLE);
	    	        answerAudioDurationTextView.setVisibility(View.GONE);
	        	}
	        	else {
	        		answerPlayAudioTextView.setVisibility(View.GONE);
	    	        answerAudioDurationTextView.setVisibility(View.VISIBLE);
	    	        answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
	        	}
	        	answerCustomMediaplayer.reset();
	        	// A kill request that arrived during a failed load is honoured after the reset.
	        	if(answerCustomMediaplayer.isKillNeeded()) {
	        		answerCustomMediaplayer.release();
	        	}
	      	}
	      	else {
		        // Success: the stop icon is shown, the length is recorded and playback starts,
		        // followed by the first progress update 100 ms later.
		        answerAudioImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
		        answerAudioProgressBar.setVisibility(View.GONE);
		        answerAudioImageView.setVisibility(View.VISIBLE);

		    	answerAudioTotalDuration = answerCustomMediaplayer.getDuration();

		    	answerAudioDurationTextView.setVisibility(View.VISIBLE);

		    	answerPlayAudioTextView.setVisibility(View.GONE);
		    
		    	answerCustomMediaplayer.start();

		    	// Refresh the playback position every 100 ms while playing
		    	audioDuationTimaTask = new Runnable() {
	    			public void run() {
	    				// Reschedules itself only while playing, so it stops on its own once the
	    				// clip ends or is stopped. A 3-second clip gets about 30 updates.
	    				if(answerCustomMediaplayer.isPlaying()) {
	    					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerCustomMediaplayer.getCurrentPosition()));

	    	            	answerAudioDurationHandler.postDelayed(this, 100);
	    				}	
	    			}
	    		};

	    		answerAudioDurationHandler.postDelayed(audioDuationTimaTask, 100);
	      	}
	    }
	}
	
	/**
	 * Updates the stored count and the visible count together, so the next tap on the comments row
	 * opens the dialog with the new number.
	 */
	public void updateAnswerComments(String answersComments) {
		answer_comments = answersComments;
		answerCommentsCountTextView.setText(answer_comments);
	}
}
