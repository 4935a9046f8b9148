/*
 * Shows one answer whose data arrives entirely as string extras in onCreate: the author's picture,
 * name, country, flag, level and reputation, plus the answer's text, picture, optional audio clip,
 * comment entry and vote score. The extras are kept in fields, and the click listeners read those
 * fields later. updateAnswerComments and updateAnswerUpDownvote let other code replace the comment
 * count and vote values; the vote update also redraws the score. One CustomMediaplayer is shared
 * by the play button, the answerAudioGet task that prepares it off the UI thread, and
 * onPause/onDestroy. These coordinate through the player's loading, interrupt, kill and exception
 * flags, so their order matters. Voting goes through a two-item dialog that starts AnswerupvotePut
 * or AnswerdownvotePut with the stored credentials.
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

public class Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer extends NorrozaBaseActivity{
	private DisplayImageOptions contentOptions;
	/**
	 * Read from the USER_DATA preferences in onCreate, defaulting to empty strings when the keys
	 * are missing, and passed unchanged to the vote tasks.
	 */
	private String userId=null, password=null;
	// answer Data Strings
	private String answer_id=null,answer_status=null,answer_text=null,answer_timestamp=null,answer_pic=null,
			answer_audio=null,answer_user_id=null,answer_user_name=null,answer_user_fb_id=null,answer_user_country=null,
			answer_user_xp=null,answer_user_level=null,answer_user_profile_pic=null,answer_comments=null,answer_upvotes=null,
			answer_downvotes=null,answer_value=null;
	/**
	 * Parallel resource arrays: the code at index i in countriesCode pairs with the name at index
	 * i in countriesName.
	 */
	private String[] countriesCode,countriesName;
	/**
	 * Screen width in pixels minus twice the 10 margin as converted by getDPFromPX; computed in
	 * onCreate and recomputed in onConfigurationChanged.
	 */
	private float pictureMaxWidth;
	private ImageView answerUserPicImageView=null, answerUserFlagImageView=null,answerPicImageView=null, answerAudioImageView=null, answerUpDownvoteImageView=null;
	private TextView  answerUserCountryTextView=null, answerUserLevelTextView=null,answerTextTextView=null,answerAudioDurationTextView=null,
	answerInformationTextView=null,answerUpDownvoteTextView=null,answerUserNameTextView=null;
	private LinearLayout answerCommentsLinearLayout=null,answerPlayAudioLinearLayout=null,answerUpDownvoteLinearLayout=null;
	private RelativeLayout mainRelativeLayout=null,answerRelativeLayout_2=null;
	private CircularProgressWheel answerPicProgressBar=null,answerAudioProgressBar=null;
	private CommentHelper commentHelper;
	
	/**
	 * Stays null when the answer has no audio, which is why onPause and onDestroy test it before
	 * use.
	 */
	private CustomMediaplayer answerCustomMediaplayer = null;
	/**
	 * Created with the activity, so on the main thread; runnables posted to it run there and may
	 * touch views.
	 */
	private Handler answerAudioDurationHandler = new Handler();
	/**
	 * Length in milliseconds of the last prepared clip; 0 means no length is known yet, and the
	 * error branch of onPostExecute then hides the duration label.
	 */
	private int answerAudioTotalDuration = 0;
	/**
	 * The repeating progress updater, kept in a field so onDestroy can remove its pending posts.
	 */
	private Runnable audioDuationTimaTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here: setContentView must run before initTitleBar and every
		// findViewById, or those lookups return null.
		super.onCreate(savedInstanceState);

		//Add this class to the activities list of the application
		norrozaApplication.activities.add(this);

		// Inflate the layout with a custom title bar
		setContentView(R.layout.activity_menu_my_answers_open_and_closed_questions_show_own_answer_answer);

		//Initialize the CustomTitleBar
		initTitleBar();

		//calculate screen max width for pictures
		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Worked example: with widthPixels 1080 and getDPFromPX returning 40 for the doubled
		// margin, pictureMaxWidth is 1040.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		pictureMaxWidth = displayMetrics.widthPixels-utilities.getDPFromPX(getApplicationContext(), getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10)*2);

		//Update the Activity title bar
		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.other_peoples_answers_string));
		// The title and the right button are disabled, and the right button is hidden, so back is
		// the only active control in the title bar.
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		//Set the left button
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		//The onClick Listener of the left button
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes only this screen and returns to the one below it.
				finish();
			}
		});

		//get user data from Shared Preferences
		userId = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_ID", "");
		// The user id and token stored here are the credentials the vote tasks send later.
		password = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_AUTHTOKEN", "");
		//get The extras from the intent
		Bundle extras = getIntent().getExtras();
		// getIntent().getExtras() must be non-null. A missing key gives null, and
		// ANSWER_USER_COUNTRY, ANSWER_COMMENTS and ANSWER_TIMESTAMP are later dereferenced or
		// parsed as numbers.
		answer_id = extras.getString("ANSWER_ID");
		answer_status = extras.getString("ANSWER_STATUS");
		answer_text = extras.getString("ANSWER_TEXT");
		answer_timestamp = extras.getString("ANSWER_TIMESTAMP");
		answer_pic = extras.getString("ANSWER_PIC");
		answer_audio = extras.getString("ANSWER_AUDIO");
		answer_user_id = extras.getString("ANSWER_USER_ID");
		answer_user_name = extras.getString("ANSWER_USER_NAME");
		answer_user_fb_id = extras.getString("ANSWER_USER_FB_ID");
		answer_user_country = extras.getString("ANSWER_USER_COUNTRY");
		answer_user_xp= extras.getString("ANSWER_USER_XP");
		answer_user_level= extras.getString("ANSWER_USER_LEVEL");
		answer_user_profile_pic= extras.getString("ANSWER_USER_PROFILE_PIC");
		answer_comments= extras.getString("ANSWER_COMMENTS");
		answer_upvotes= extras.getString("ANSWER_UPVOTES");
		answer_downvotes= extras.getString("ANSWER_DOWNVOTES");
		answer_value = extras.getString("ANSWER_VALUE");

		// Loaded before the country lookup below, which walks both arrays by the same index.
		countriesName =  getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countriesCode =  getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		
		//Initialize xml components
		mainRelativeLayout = (RelativeLayout) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_main_relativelayout);
		answerPicProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_image_progressbar);
		answerAudioProgressBar = (CircularProgressWheel) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_play_audio_progressbar);
		answerUserPicImageView =(ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_user_image);
		answerUserFlagImageView =(ImageView) findViewById(R.id.menu_my_answers_openandclosedquestions_show_own_answer_answer_flag_imageview);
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
		
		//onClickListeners
		//if the user clicks on the username of the answer author
		answerUserNameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile opens only when the network check passes; the author id goes under
				// the key "ID".
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
					Intent intent = new Intent(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this,BrowseUserProfile.class );
					Bundle extras = new Bundle();  
					extras.putString("ID", answer_user_id);
					intent.putExtras(extras);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			}
		});
		
		//if the user clicks on the user picture of the answer author
		answerUserPicImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)) {
					Intent intent = new Intent(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this,BrowseUserProfile.class );
					Bundle extras = new Bundle();  
					extras.putString("ID", answer_user_id);
					intent.putExtras(extras);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			}
		});
		
		//set user picture
		utilities.setUserPicture(answer_user_profile_pic, answer_user_fb_id, answerUserPicImageView);
		
		//set user name
		answerUserNameTextView.setText(answer_user_name);

		//set user country
		for (int i = 0; i < countriesCode.length; i++) {
			// The scan has no break, so the last matching code wins. If no code matches, the
			// country view keeps its layout text.
			if (answer_user_country.equals(countriesCode[i])) {
				answerUserCountryTextView.setText(countriesName[i]);
			}
		}

		//set user flag
		utilities.setCountryFlag(answer_user_country, answerUserFlagImageView);
		
		//set user level and reputation
		answerUserLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string,answer_user_level,answer_user_xp));
		
		//set answer text if exists
		if(answer_text == null || answer_text.equals("") || answer_text.equals("null")){
			// Missing text means null, empty or the literal "null"; the view is then removed from
			// the layout with GONE.
			answerTextTextView.setText("");
			answerTextTextView.setVisibility(View.GONE);
		}else{
			answerTextTextView.setText(answer_text);
			// The copy action is attached only when there is real text to copy.
			utilities.copyTextAction(this, answerTextTextView, answer_text);
		}

		//answer picture
		utilities.setQuestionOrAnswerPicture(1,this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);

		// The same three empty forms as for the text hide the audio row; no player is created, so
		// answerCustomMediaplayer stays null.
		if(answer_audio == null || answer_audio.equals("") || answer_audio.equals("null")){
			answerPlayAudioLinearLayout.setVisibility(View.GONE);
		}else{
			// A single player is reused for every play. It is reset after each stop, so each play
			// runs a fresh setDataSource and prepare.
			answerCustomMediaplayer = new CustomMediaplayer();

			//if media player playing on stop do the necessary actions
			answerCustomMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Stop plus reset returns the player to idle, so the next tap can set the data
					// source again. The label falls back to the clip's total length.
					answerCustomMediaplayer.stop();
					answerCustomMediaplayer.reset();
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
				}
			});


			// A tap toggles playback: when idle it starts an answerAudioGet task, and when playing
			// it stops and resets.
			answerPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(utilities.isConnectedToNetwork(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, mainRelativeLayout, true)){
						// Logs the full clip address built from the server prefix and the stored
						// file name.
						NorrozaApplication.log_i("utilities.serverDomainAnswerAudioClip + questionAudioClip", "http://dynamic.api-host.example/audio/answers/"+answer_audio);
						//checking if media player is playing
						if(answerCustomMediaplayer.isPlaying() == false){
							// The task gets the shared player and views; it shows a spinner while
							// preparing and starts playback itself on success.
							new answerAudioGet(answerCustomMediaplayer, answerAudioProgressBar, answerAudioDurationTextView, answerAudioImageView, answer_audio).execute();
						}else if(answerCustomMediaplayer.isPlaying()){
							// Stopping makes isPlaying false, which also ends the progress
							// runnable's self-reposting chain.
							answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
							answerCustomMediaplayer.stop();
							answerCustomMediaplayer.reset();
							answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
						}
					}
				}
			});
		}
		
		//set comment image with comment label
		commentHelper = new CommentHelper(this, "COMMENT_ANSWER", answer_id);
		// The comment dialog receives the current count parsed from answer_comments.
		// updateAnswerComments keeps that count in step, and a non-numeric value throws
		// NumberFormatException.
		answerCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this,mainRelativeLayout, true)) {
					commentHelper.showCommentsDialog(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, Integer.parseInt(answer_comments));
				}
			}
		});
		
		//generate and set answer information
		answerInformationTextView.setText(utilities.generateAnswerInformation(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, Long.parseLong(answer_timestamp)));

		//up and down vote
		setAnswerUpDownvoteTextView();
		// Sets the vote icon from answer_value; setAnswerUpDownvoteTextView above also sets it.
		utilities.setUpDownvoteImageView(answer_value, answerUpDownvoteImageView);
		answerUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this,mainRelativeLayout, true)) {
					// The vote dialog opens only after the network check passes.
					createAnswerUpDownvoteAndSpamDialog();
				}
			}
		});
	}
	
	//////////////////////////////////////////////////////////////
	// Functions
	//////////////////////////////////////////////////////////////
	//Initialize the CustomTitleBar
	private void initTitleBar(){
		// Fills title bar fields declared in the base activity. It must run after setContentView,
		// and onCreate uses these fields right after.
		titleBarRelativeLayout = (RelativeLayout)findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView)findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView)findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView)findViewById(R.id.custom_title_bar_right_imageview_button);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop for analytics tracking of this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		// If playing, the clip is stopped and reset so the next tap starts over. If still loading,
		// it is interrupted, and onPostExecute then resets the player without starting it.
		if(answerCustomMediaplayer != null){
			////////////////////////////////////
			//Answer audio stop & kill
			////////////////////////////////////
			if(answerCustomMediaplayer.isPlaying()){
				//stop voice play
				answerCustomMediaplayer.stop();
				answerCustomMediaplayer.reset();
				answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
			}else if(answerCustomMediaplayer.isLoading()){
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
		
		// Three cases. When playing, stop, cancel the updater and release. When loading, only mark
		// for killing, because the running task's onPostExecute releases it. When idle, cancel the
		// updater and release.
		if(answerCustomMediaplayer != null){
			//////////////////////////////////////////
			//Answer audio stop & memory kill
			//////////////////////////////////////////
			if(answerCustomMediaplayer.isPlaying()){
				//stop voice play
				answerCustomMediaplayer.stop();
				if(audioDuationTimaTask != null)
					answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
				answerCustomMediaplayer.release();
			}else if(answerCustomMediaplayer.isLoading()){
				// Releasing here while prepare runs in the background would pull the player out
				// from under the task, so release is deferred to onPostExecute's isKillNeeded
				// branches.
				answerCustomMediaplayer.needToKill();
			}else{
				// The updater stops re-posting itself once playback ends, but one post may still
				// be pending, so it is removed before releasing.
				if(audioDuationTimaTask != null)
					answerAudioDurationHandler.removeCallbacks(audioDuationTimaTask);
				answerCustomMediaplayer.release();
			}
		}
		//Remove this class from the activities list of the application
		norrozaApplication.activities.remove(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//calculate screen max width for pictures
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// When this callback runs after a rotation, the width is recomputed and the picture is
		// drawn again to fit the new width.
		pictureMaxWidth = displayMetrics.widthPixels-utilities.getDPFromPX(getApplicationContext(), getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10)*2);
		//answer picture
		utilities.setQuestionOrAnswerPicture(1,this, answer_pic, answerPicImageView, answerPicProgressBar, contentOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	//update answer comments
	public void updateAnswerComments(String answersComments){
		// Stores the new comment count as a string; the comment row click parses it.
		answer_comments = answersComments;
	}
	
	//Answer up and downvote
	public void setAnswerUpDownvoteTextView(){
		utilities.setUpDownvoteImageView(answer_value, answerUpDownvoteImageView);
		// Worked cases: null, "" or "null" show "0"; "0" shows "0"; "5" shows "+5"; "-3" shows
		// "-3". Any other non-numeric value throws NumberFormatException at parseInt.
		if(answer_value == null || answer_value.equals("") || answer_value.equals("null")){
			answerUpDownvoteTextView.setText("0");
		}else{
			if (Integer.parseInt(answer_value)==0) {
				//If voting is equal to zero 
				answerUpDownvoteTextView.setText("0");
			}else if (Integer.parseInt(answer_value)>0){
				//If voting is a positive number 
				answerUpDownvoteTextView.setText("+"+answer_value);
			}else if (Integer.parseInt(answer_value)<0) {
				//If voting is a negative number
				answerUpDownvoteTextView.setText(""+answer_value);
			}
		}
	}
	/**
	 * Replaces all three vote values and redraws the score and icon; only answer_value feeds the
	 * display.
	 */
	public void updateAnswerUpDownvote(String up,String down,String va){
		answer_upvotes = up;
		answer_downvotes = down;
		answer_value = va;
		setAnswerUpDownvoteTextView();
	}
	//Dialog to upvote or downvote an answer
	private void createAnswerUpDownvoteAndSpamDialog(){
		MaterialDialog.Builder materialDialog = null;
		materialDialog = new MaterialDialog.Builder(this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		// Item 0 is the good-answer choice and item 1 the bad-answer choice; the switch in
		// onPositive relies on this order.
		String[]itemTitle={getApplicationContext().getResources().getString(R.string.good_answer_string),
				getApplicationContext().getResources().getString(R.string.bad_answer_string)};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(this,itemTitle);
		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int selection,CharSequence text) {
				// Tapping an item only records the choice in the adapter; nothing is sent until OK
				// is pressed.
				adapter.setSelected(selection);
				adapter.notifyDataSetChanged();
			}
		});
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {   
				// 0 sends an upvote and 1 a downvote, each with the stored credentials and the
				// answer id.
				switch (adapter.getSelectedPosition()) {
				case 0:
					new AnswerupvotePut(userId, password, Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, answer_id, utilities).execute();
					break;
				case 1:
					new AnswerdownvotePut(userId, password, Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.this, answer_id, utilities).execute();
					break;
				// Any other selected position sends no request.
				default:
					break;
				}
			}	
		});
		// Gives the adapter a built dialog instance before the builder's show is called.
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}
	//////////////////////////////////////////////
	//Audio
	/////////////////////////////////////////////
	//get answer audio
	private class answerAudioGet extends AsyncTask<Void, Void, CustomMediaplayer>{
		/**
		 * These fields shadow the outer ones of the same names, so inside the task they refer to
		 * the constructor arguments. answerAudioTotalDuration, audioDuationTimaTask,
		 * answerAudioDurationHandler and utilities still resolve to the activity.
		 */
		CustomMediaplayer answerCustomMediaplayer = null;
		CircularProgressWheel answerAudioProgressBar = null;
		TextView answerAudioDurationTextView = null;
		ImageView answerAudioImageView = null;
		String path = null;
		public answerAudioGet(CustomMediaplayer _answerCustomMediaplayer, CircularProgressWheel _answerAudioProgressBar, TextView _answerAudioDurationTextView, ImageView _answerAudioImageView, String _path){
			answerCustomMediaplayer = _answerCustomMediaplayer;
			answerAudioProgressBar = _answerAudioProgressBar;
			answerAudioDurationTextView = _answerAudioDurationTextView;
			answerAudioImageView = _answerAudioImageView;
			//a full url is used as is, a file name is resolved on the audio server
			if(_path.contains("http")){
				path = _path;
			}else{
				path = "http://dynamic.api-host.example/audio/answers/"+_path;
			}
			
		}

		@Override
		protected void onPreExecute() {
			// Swaps the play button for the spinner; the last line of onPostExecute brings the
			// button back in every branch.
			answerAudioProgressBar.setVisibility(View.VISIBLE);
			answerAudioImageView.setVisibility(View.GONE);
		}

		@Override
		protected CustomMediaplayer doInBackground(Void... arg0) {
			// Runs off the UI thread because prepare blocks while the clip downloads and buffers.
			try {
				// Each exception marks the player with causeException(). onPostExecute decides what
				// to show from the player's own flags.
				answerCustomMediaplayer.setDataSource(path);
				// Each of the four exception types marks the player with causeException, and
				// onPostExecute reads that flag back through isException.
				answerCustomMediaplayer.prepare(); // might take long! (for buffering, etc)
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
			// Returns the same shared player whether or not preparing succeeded; onPostExecute
			// decides from its flags.
			return answerCustomMediaplayer;
		}

		@Override
		protected void onPostExecute(final CustomMediaplayer answerCustomMediaplayer) {
			//check if the asyncTask has been interrupted to kill it
			if(answerCustomMediaplayer.isInterrupted()){
				// Interrupted and marked for killing means the screen was destroyed during
				// loading, so the player is reset and released.
				if(answerCustomMediaplayer.isKillNeeded()){
					//stop and kill
					answerCustomMediaplayer.reset();
					answerCustomMediaplayer.release();

				}else{
					//stop and do stuffs
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					// Interrupted without a kill mark means onPause stopped the load. The play
					// icon and the clip's length are shown, and the player is left idle.
					answerAudioProgressBar.setVisibility(View.GONE);
					answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
					answerAudioDurationTextView.setVisibility(View.VISIBLE);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
					// Resetting lets the next tap prepare the clip again from the start.
					answerCustomMediaplayer.reset();
				}
			}else{

				//check if when the asyncTask is not Interrupted is need to kill(it's for problem resolve when it is stoped and destroyed)
				if(answerCustomMediaplayer.isKillNeeded()){
					// Not interrupted but marked for killing means onDestroy ran while loading, so
					// the player is only released.
					answerCustomMediaplayer.release();

				}else{

					//check if preparing the media player failed
					if(answerCustomMediaplayer.isException()){
						//stop and do stuffs
						answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						// On a prepare failure the play icon returns and the spinner hides.
						answerAudioProgressBar.setVisibility(View.GONE);
						// With no known length (0) the duration label is hidden; otherwise it
						// keeps showing the last known length.
						if(answerAudioTotalDuration == 0){
							answerAudioDurationTextView.setVisibility(View.GONE);
						}else{
							answerAudioDurationTextView.setVisibility(View.VISIBLE);
							answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
						}
						// Reset makes the player reusable for a retry. It is still released if a
						// kill mark was set.
						answerCustomMediaplayer.reset();
						if(answerCustomMediaplayer.isKillNeeded()){
							answerCustomMediaplayer.release();
						}

					}else{

						//here we know that the asyncTask has finish with successfully
						//get the duration and start animation
						answerAudioImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
						// Success: the button turns into a stop button, and the length is stored
						// so later stops can restore the label.
						answerAudioProgressBar.setVisibility(View.GONE);
						// answerAudioTotalDuration is the total length that the stop and
						// completion paths write back to the label.
						answerAudioTotalDuration = answerCustomMediaplayer.getDuration();
						answerAudioDurationTextView.setVisibility(View.VISIBLE);
						// Starts playback before the first progress tick is posted.
						answerCustomMediaplayer.start();


						// Updating audio duration progress by every 100 milliseconds
						audioDuationTimaTask = new Runnable() {
							// Each tick shows the current position, for example 2500 ms through
							// milliSecondsToTimer, and reposts itself in 100 ms while playing.
							// Once playback stops, no new post is made and the chain ends.
							@Override
							public void run() {
								// Check to see if the audio finish to prevent error
								if(answerCustomMediaplayer.isPlaying()){
									// Set the text with the last time gone by audio
									answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerCustomMediaplayer.getCurrentPosition()));
									// Schedule again in 100 milliseconds to update the duration of the audio play in the screen
									answerAudioDurationHandler.postDelayed(this, 100);
								}
							}
						};

						// The duration of the audio will start to update in 100 milliseconds
						answerAudioDurationHandler.postDelayed(audioDuationTimaTask, 100);

					}
				}

			}
			// Restores the play/stop button after every outcome, since onPreExecute hid it.
			answerAudioImageView.setVisibility(View.VISIBLE);
		}
	}
}
