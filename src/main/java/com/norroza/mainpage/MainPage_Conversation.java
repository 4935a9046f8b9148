/*
 * Shows one question with all of its answers, fetched as a single JSON reply by conversationGet
 * and turned into views by createConversationLayout, which calls addAnswerView once per answer.
 * The question and answers arrays are shared state: the per-answer view arrays are indexed by the
 * same position, and the public update methods change both the data and the matching views.
 * Question audio goes through one CustomMediaplayer, loaded and started by questionAudioGet and
 * stopped by onPause, the completion listener or releaseQuestionAudio. Votes, spam flags and
 * comments open dialogs that hand the work to separate tasks and helpers. Returning from the
 * answer screens triggers a full reload.
 */
package com.norroza.mainpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.AnswerQuestion;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.adapter.UpDownvoteAndSpamListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.gson.data.MainPageConversationAnswerData;
import com.norroza.gson.data.MainPageConversationQuestionData;
import com.norroza.helper.CommentHelper;
import com.norroza.utilities.AnswerdownvotePut;
import com.norroza.utilities.AnswerupvotePut;
import com.norroza.utilities.FlagPut;
import com.norroza.utilities.QuestiondownvotePut;
import com.norroza.utilities.QuestionupvotePut;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * A question with its answers, opened with QUESTION_ID (and QUESTION_TYPE). A user who may still
 * answer it goes on to AnswerQuestion from here; a tap on an answer shows it in
 * MainPage_ConversationAnswer. Both return here, which then loads the conversation again.
 */
public class MainPage_Conversation extends NorrozaBaseActivity {

	private static final String TAG = "MainPage_Conversation";

	/**
	 * Request codes for startActivityForResult. onActivityResult never compares them, so both
	 * returns lead to the same reload.
	 */
	public final static int ANSWER_QUESTION_ACTION = 0;
	public final static int SHOW_ANSWER_ACTION = 1;

	/**
	 * Read once in onCreate from the USER_DATA preferences. userId is compared with asker and
	 * answerer ids to block self-votes and self-profile taps, and both values go into the Basic
	 * authentication header and every vote or flag task.
	 */
	private String userId, password;
	private String questionId, questionType;
	/**
	 * Handed unchanged to utilities.setCreditsLabel. They are stored as strings and parsed in
	 * onCreate, with 0 and 25 used when the keys are absent.
	 */
	private int maxCreditsQuestion, vipCredits;
	/**
	 * Width limit passed to the picture helpers for the question and every answer. It is computed
	 * once in onCreate from the screen width.
	 */
	private float pictureMaxWidth;

	/**
	 * Parallel arrays: the name at index i belongs to the code at index i. This pairing is how the
	 * title turns a language code into a name and how country labels get their text.
	 */
	private String[] countriesName, countriesCode, languagesName, languagesCode;

	/**
	 * Replaced as a whole by each successful conversationGet. The update methods edit them in
	 * place, so later taps read the current counts. This applies to the comment dialogs and to
	 * goToConversationAnswer.
	 */
	private MainPageConversationQuestionData question;
	private MainPageConversationAnswerData[] answers;

	private RelativeLayout mainRelativeLayout;
	private LinearLayout mainLinearLayout;
	private ImageView askerPictureImageView, askerFlagImageView;
	private TextView askerNameTextView, askerCountryTextView, askerLevelTextView;
	private RelativeLayout questionCreditsRelativeLayout;
	private ImageView questionCreditsVIPImageView, settingsIconImageView;
	private LinearLayout questionCreditsLXRLinearLayout;
	private TextView questionCreditsTextView;
	private TextView questionTextTextView, questionInformationTextView;
	private ImageView questionImageImageView;
	private CircularProgressWheel questionImageProgressBar;
	private LinearLayout questionPlayAudioLinearLayout;
	private ImageView questionAudioPlayOrStopImageView;
	private CircularProgressWheel questionAudioPlayProgressBar;
	private TextView questionAudioDurationTextView;
	private LinearLayout questionCommentsLinearLayout;
	private TextView questionCommentsCountTextView;
	private LinearLayout questionUpDownvoteLinearLayout;
	private ImageView questionUpDownvoteImageView;
	private TextView questionUpDownvoteTextView;
	private Button answerButton;
	private TextView answersTitleTextView;
	private LinearLayout answersLinearLayout;

	/**
	 * One slot per answer, indexed like answers and recreated with it in createConversationLayout.
	 * This lets the update methods reach a row's count and vote views by position alone.
	 */
	private TextView[] answerCommentsCountTextView;
	private ImageView[] answerUpDownvoteImageView;
	private TextView[] answerUpDownvoteTextView;

	private CommentHelper commentHelper;
	private CommentHelper[] answerCommentHelper;

	/**
	 * Non-null only while the loaded question has audio. releaseQuestionAudio sets it back to
	 * null, and so does a reload of a question without audio.
	 */
	private CustomMediaplayer questionCustomMediaPlayer;
	/**
	 * Created with the activity on the main thread, so the posted duration ticker runs on the UI
	 * thread and may touch views.
	 */
	private Handler audioDurationHandler = new Handler();
	private Runnable audioDurationTask;
	/**
	 * Milliseconds from the last successful prepare, or 0 until audio has been loaded once.
	 * Whenever playback stops, the duration label is reset to this value.
	 */
	private long audioTotalDuration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added to the application's activity list here and removed again in onDestroy, so the
		// list only holds live instances.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_main_page_conversation);

		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);

		// The maximum picture width is the full screen width minus twice the 10 margin, after that
		// margin has been passed through utilities.getDPFromPX.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		pictureMaxWidth = displayMetrics.widthPixels - utilities.getDPFromPX(getApplicationContext(),
				getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_main_page_conversation));
		// The title is only text here, and the right button is both hidden and disabled. Because
		// of this, only the back arrow reacts to taps.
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
		// Both configuration values are stored as strings. Integer.parseInt throws
		// NumberFormatException if a stored value is not a plain integer.
		maxCreditsQuestion = Integer.parseInt(userData.getString("CONFIGURATION_DATA_MAX_CREDITS_QUESTION", "0"));
		vipCredits = Integer.parseInt(userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "25"));

		Bundle bundle = getIntent().getExtras();
		questionId = bundle.getString("QUESTION_ID");
		// Defaults to "question" when the caller sent no type. After a successful load, the
		// question's own type replaces it whenever the server provides one.
		questionType = bundle.getString("QUESTION_TYPE") != null ? bundle.getString("QUESTION_TYPE") : "question";
		NorrozaApplication.log_i(TAG, "QUESTION_ID " + questionId + " QUESTION_TYPE " + questionType);

		countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name);
		countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_page_conversation_main_relativelayout);
		mainLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_main_linearlayout);
		askerPictureImageView = (ImageView) findViewById(R.id.main_page_conversation_asker_imageview);
		askerNameTextView = (TextView) findViewById(R.id.main_page_conversation_askername_textview);
		askerFlagImageView = (ImageView) findViewById(R.id.main_page_conversation_flag_imageview);
		askerCountryTextView = (TextView) findViewById(R.id.main_page_conversation_country_textview);
		askerLevelTextView = (TextView) findViewById(R.id.main_page_conversation_level_textview);
		questionCreditsRelativeLayout = (RelativeLayout) findViewById(R.id.main_page_conversation_credits_relativelayout);
		questionCreditsVIPImageView = (ImageView) findViewById(R.id.main_page_conversation_credits_vip_icon_imageview);
		questionCreditsLXRLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_credits_lxr_icon_linearlayout);
		questionCreditsTextView = (TextView) findViewById(R.id.main_page_conversation_credits_textview);
		settingsIconImageView = (ImageView) findViewById(R.id.question_settings_icon);
		questionTextTextView = (TextView) findViewById(R.id.main_page_conversation_question_textview);
		questionImageImageView = (ImageView) findViewById(R.id.main_page_conversation_question_imageview);
		questionImageProgressBar = (CircularProgressWheel) findViewById(R.id.main_page_conversation_question_image_progressbar);
		questionPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_question_play_audio_linearlayout);
		questionAudioPlayOrStopImageView = (ImageView) findViewById(R.id.main_page_conversation_question_play_or_stop_audio_imageview);
		questionAudioPlayProgressBar = (CircularProgressWheel) findViewById(R.id.main_page_conversation_question_play_audio_progressbar);
		questionAudioDurationTextView = (TextView) findViewById(R.id.main_page_conversation_question_audio_duration_textview);
		questionCommentsLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_question_comment_linearlayout);
		questionCommentsCountTextView = (TextView) findViewById(R.id.main_page_conversation_question_comment_count_textview);
		questionInformationTextView = (TextView) findViewById(R.id.main_page_conversation_question_information_textview);
		questionUpDownvoteLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_question_up_downvote_linearlayout);
		questionUpDownvoteImageView = (ImageView) findViewById(R.id.main_page_conversation_question_up_downvote_imageview);
		questionUpDownvoteTextView = (TextView) findViewById(R.id.main_page_conversation_question_up_downvote_textview);
		answerButton = (Button) findViewById(R.id.main_page_conversation_answer_button);
		answersTitleTextView = (TextView) findViewById(R.id.main_page_conversation_answers_title_textview);
		answersLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_answers_linearlayout);

		// Hidden until the conversation is loaded.
		mainLinearLayout.setVisibility(View.INVISIBLE);

		// Loading starts only when a network is available. Otherwise nothing is requested, and
		// mainLinearLayout stays invisible.
		if (utilities.isConnectedToNetwork(this, mainRelativeLayout, true)) {
			new conversationGet().execute();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen stops audio. Audio that is playing is stopped and reset, and its
		// controls are restored to the idle state. Audio that is still preparing is only marked
		// interrupted, so questionAudioGet resets it instead of starting it.
		if (questionCustomMediaPlayer != null) {
			if (questionCustomMediaPlayer.isPlaying()) {
				questionCustomMediaPlayer.stop();
				questionCustomMediaPlayer.reset();
				questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
			} else if (questionCustomMediaPlayer.isLoading()) {
				questionCustomMediaPlayer.interrupt();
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
		// Releasing the player here also cancels the duration ticker, so no posted callback runs
		// after the activity is gone.
		releaseQuestionAudio();
		norrozaApplication.activities.remove(this);
	}

	/**
	 * Frees the current question player, if any, and clears the field. A player that is still
	 * preparing on the background thread cannot be released yet. It is only flagged with
	 * needToKill, and questionAudioGet releases it when prepare returns. createConversationLayout
	 * also calls this before it builds a new player, so a reload never keeps the old one.
	 */
	private void releaseQuestionAudio() {
		if (questionCustomMediaPlayer != null) {
			if (audioDurationTask != null) {
				audioDurationHandler.removeCallbacks(audioDurationTask);
			}
			if (questionCustomMediaPlayer.isLoading()) {
				questionCustomMediaPlayer.needToKill();
			} else {
				questionCustomMediaPlayer.release();
			}
			questionCustomMediaPlayer = null;
		}
	}

	/**
	 * AnswerQuestion finishes with RESULT_CANCELED once an answer is posted (9999 when left
	 * without one); MainPage_ConversationAnswer returns RESULT_CANCELED. Either way the answers or
	 * their votes may have changed, so the conversation is loaded again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NorrozaApplication.log_i(TAG, "onActivityResult " + requestCode + " " + resultCode);
		// Any other result code leaves the page as it is. A reload also needs a network; without
		// one, the current content stays.
		if (resultCode == RESULT_CANCELED && utilities.isConnectedToNetwork(this, mainRelativeLayout, true)) {
			new conversationGet().execute();
		}
	}

	/**
	 * Fills every view from question and answers, so conversationGet must have set both first. It
	 * runs again on each reload, which is why every toggled view is set both ways. Listeners are
	 * either replaced or cleared, and the answer list is emptied before it is rebuilt.
	 */
	private void createConversationLayout() {
		// Finds the name for the target language by its index in the parallel arrays. The loop
		// does not stop early, so the last matching code wins. With no match, the title keeps the
		// generic text set in onCreate.
		for (int i = 0; i < languagesCode.length; i++) {
			if (languagesCode[i].equals(question.getQuestion_target_language())) {
				titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.question_for_language_speaker_string, languagesName[i]));
			}
		}

		utilities.setUserPicture(question.getUser_profile_pic(), question.getUser_fb_id(), askerPictureImageView);
		askerNameTextView.setText(question.getUser_name());
		utilities.setCountryFlag(question.getUser_country(), askerFlagImageView);
		utilities.setCountryTextView(countriesCode, countriesName, question.getUser_country(), askerCountryTextView);
		askerLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string,
				question.getUser_level(), question.getUser_xp()));
		// Tapping the asker's picture or name opens their profile. Both are left without a
		// listener when the asker is the current user.
		setGoToUserProfile(askerPictureImageView, question.getUser_id());
		setGoToUserProfile(askerNameTextView, question.getUser_id());

		// questionType may by now be the server's type rather than the intent extra.
		utilities.setCreditsLabel(this, maxCreditsQuestion, vipCredits, question.getQuestion_credits(), questionCreditsRelativeLayout,
				questionCreditsVIPImageView, questionCreditsLXRLinearLayout, questionCreditsTextView, askerNameTextView, false,
				questionType, settingsIconImageView);

		// The literal string "null" is treated like a missing value, as it is for audio and answer
		// text.
		if (question.getQuestion_text() != null && !question.getQuestion_text().equals("") && !question.getQuestion_text().equals("null")) {
			questionTextTextView.setText(question.getQuestion_text());
			questionTextTextView.setVisibility(View.VISIBLE);
			utilities.copyTextAction(this, questionTextTextView, question.getQuestion_text());
		} else {
			questionTextTextView.setVisibility(View.GONE);
		}

		utilities.setQuestionOrAnswerPicture(0, this, question.getQuestion_picture(), questionImageImageView, questionImageProgressBar,
				null, NorrozaApplication.animateFirstListener, pictureMaxWidth);

		// Any previous player is freed before a new one is made, because a reload reuses this
		// method.
		releaseQuestionAudio();
		if (question.getQuestion_audio() != null && !question.getQuestion_audio().equals("") && !question.getQuestion_audio().equals("null")) {
			questionPlayAudioLinearLayout.setVisibility(View.VISIBLE);
			questionCustomMediaPlayer = new CustomMediaplayer();
			// On natural completion the player is stopped and reset, so the next tap prepares it
			// again from scratch through questionAudioGet.
			questionCustomMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					questionCustomMediaPlayer.stop();
					questionCustomMediaPlayer.reset();
					questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
				}
			});
			questionPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap toggles playback. When idle, it starts a load unless one is already
					// running, so repeated taps while loading do nothing. When playing, it stops,
					// resets, and shows the full duration again.
					if (!questionCustomMediaPlayer.isPlaying()) {
						if (!questionCustomMediaPlayer.isLoading()) {
							new questionAudioGet(question.getQuestion_audio()).execute();
						}
					} else {
						questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
						questionCustomMediaPlayer.stop();
						questionCustomMediaPlayer.reset();
						questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
					}
				}
			});
		} else {
			questionPlayAudioLinearLayout.setVisibility(View.GONE);
		}

		// The helper is rebuilt for each load, so it always targets the current question id.
		commentHelper = new CommentHelper(this, "COMMENT_QUESTION", question.getQuestion_id());
		questionCommentsCountTextView.setText(question.getQuestion_comments());
		questionCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(MainPage_Conversation.this, mainRelativeLayout, true)) {
					// The count is read at tap time, so it includes changes made through
					// updateQuestionComments.
					commentHelper.showCommentsDialog(MainPage_Conversation.this, Integer.parseInt(question.getQuestion_comments()));
				}
			}
		});

		// The timestamp arrives as a string; Long.parseLong throws if it is not numeric.
		questionInformationTextView.setText(utilities.generateQuestionInformation(this,
				Long.parseLong(question.getQuestion_timestamp()), question.getQuestion_answers()));

		setQuestionUpDownvoteTextView();

		// Only a user who may answer and has not answered yet gets the answer button.
		if ("true".equals(question.getAllowed_to_answer()) && "false".equals(question.getHas_already_answered())) {
			answerButton.setVisibility(View.VISIBLE);
			answerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainPage_Conversation.this, AnswerQuestion.class);
					intent.putExtra("QUESTION_ID", question.getQuestion_id());
					intent.putExtra("QUESTION_TYPE", questionType);
					intent.putExtra("BEFORE_ACTIVITY", MainPage_Conversation.class.getName());
					startActivityForResult(intent, ANSWER_QUESTION_ACTION);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});
		} else {
			answerButton.setVisibility(View.GONE);
		}

		// Old rows are removed, and the view arrays are recreated with exactly answers.length
		// slots, before addAnswerView fills slot i for answer i.
		answersLinearLayout.removeAllViews();
		answerCommentsCountTextView = new TextView[answers.length];
		answerUpDownvoteImageView = new ImageView[answers.length];
		answerUpDownvoteTextView = new TextView[answers.length];
		answerCommentHelper = new CommentHelper[answers.length];
		for (int i = 0; i < answers.length; i++) {
			addAnswerView(i);
		}
		// The plural form follows the count. For example, 1 answer selects the singular wording,
		// and 3 selects the plural one with 3 inserted.
		answersTitleTextView.setText(getApplicationContext().getResources().getQuantityString(R.plurals.utilities_answers_plurals,
				answers.length, answers.length));
	}

	/**
	 * Builds one answer row, stores its count and vote views in the position slot, and appends it
	 * to answersLinearLayout. Its listeners capture position rather than the answer, so clicks
	 * read answers[position] at that moment.
	 */
	private void addAnswerView(final int position) {
		final MainPageConversationAnswerData answer = answers[position];
		// Inflated without attaching, so the row gets layout params from answersLinearLayout but
		// is only added at the end, after it is fully set up.
		View answerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.custom_main_page_conversation_answer_layout, answersLinearLayout, false);

		ImageView userPictureImageView = (ImageView) answerView.findViewById(R.id.custom_main_page_conversation_answer_user_imageview);
		TextView userNameTextView = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_username_textview);
		ImageView userFlagImageView = (ImageView) answerView.findViewById(R.id.custom_main_page_conversation_answer_flag_imageview);
		TextView userCountryTextView = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_country_textview);
		TextView userLevelTextView = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_level_textview);
		TextView answerTextTextView = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_textview);
		ImageView answerPictureImageView = (ImageView) answerView.findViewById(R.id.custom_main_page_conversation_answer_pic_imageview);
		CircularProgressWheel answerPictureProgressBar = (CircularProgressWheel) answerView.findViewById(R.id.custom_main_page_conversation_answer_pic_progressbar);
		ImageView answerAudioImageView = (ImageView) answerView.findViewById(R.id.custom_main_page_conversation_answer_audio_imageview);
		TextView answerInformationTextView = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_information_textview);
		LinearLayout answerCommentsLinearLayout = (LinearLayout) answerView.findViewById(R.id.custom_main_page_conversation_answer_comment_linearlayout);
		answerCommentsCountTextView[position] = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_comment_count_textview);
		LinearLayout answerUpDownvoteLinearLayout = (LinearLayout) answerView.findViewById(R.id.custom_main_page_conversation_answer_up_downvote_linearlayout);
		answerUpDownvoteImageView[position] = (ImageView) answerView.findViewById(R.id.custom_main_page_conversation_answer_up_downvote_imageview);
		answerUpDownvoteTextView[position] = (TextView) answerView.findViewById(R.id.custom_main_page_conversation_answer_up_downvote_textview);

		utilities.setUserPicture(answer.getUser_profile_pic(), answer.getUser_fb_id(), userPictureImageView);
		userNameTextView.setText(answer.getUser_name());
		utilities.setCountryFlag(answer.getUser_country(), userFlagImageView);
		utilities.setCountryTextView(countriesCode, countriesName, answer.getUser_country(), userCountryTextView);
		userLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string,
				answer.getUser_level(), answer.getUser_xp()));
		setGoToUserProfile(userPictureImageView, answer.getUser_id());
		setGoToUserProfile(userNameTextView, answer.getUser_id());

		// The text view is only hidden in the else branch, because every inflated row starts from
		// the layout's default visibility.
		if (answer.getAnswer_text() != null && !answer.getAnswer_text().equals("") && !answer.getAnswer_text().equals("null")) {
			answerTextTextView.setText(answer.getAnswer_text());
		} else {
			answerTextTextView.setVisibility(View.GONE);
		}

		utilities.setAnswerPicture(this, answer.getAnswer_pic(), answerPictureImageView, answerPictureProgressBar, answer.getAnswer_id(),
				answer.getStatus(), answer.getAnswer_text(), answer.getAnswer_timestamp(), answer.getAnswer_pic(), answer.getAnswer_audio(),
				answer.getUser_id(), answer.getUser_name(), answer.getUser_fb_id(), answer.getUser_country(), answer.getUser_xp(),
				answer.getUser_level(), answer.getUser_profile_pic(), null, NorrozaApplication.animateFirstListener, pictureMaxWidth);

		// The audio icon only marks that the answer has audio. This screen does not play answer
		// audio.
		answerAudioImageView.setVisibility(answer.getAnswer_audio() != null && !answer.getAnswer_audio().equals("") && !answer.getAnswer_audio().equals("null") ? View.VISIBLE : View.GONE);

		answerInformationTextView.setText(utilities.generateAnswerInformation(this, Long.parseLong(answer.getAnswer_timestamp())));

		answerCommentHelper[position] = new CommentHelper(this, "COMMENT_ANSWER", answer.getAnswer_id());
		answerCommentsCountTextView[position].setText(answer.getComments());
		answerCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(MainPage_Conversation.this, mainRelativeLayout, true)) {
					// Reads the comment count from answers at tap time, so
					// updateAnswerItemComments changes are included.
					answerCommentHelper[position].showCommentsDialog(MainPage_Conversation.this, position,
							Integer.parseInt(answers[position].getComments()));
				}
			}
		});

		// The score is set first, so for the user's own answer the disabled image set next
		// replaces the score image.
		setAnswerUpDownvoteTextView(position);
		// Nobody votes on their own answer.
		if (userId.equals(answer.getUser_id())) {
			answerUpDownvoteTextView[position].setEnabled(false);
			answerUpDownvoteImageView[position].setImageResource(R.drawable.up_downvote_disable);
		} else {
			answerUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(MainPage_Conversation.this, mainRelativeLayout, true)) {
						createAnswerUpDownvoteDialog(position);
					}
				}
			});
		}

		// The row and its text open the answer, as a tap anywhere on it would.
		View.OnClickListener goToAnswer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(MainPage_Conversation.this, mainRelativeLayout, true)) {
					goToConversationAnswer(position);
				}
			}
		};
		answerView.setOnClickListener(goToAnswer);
		answerTextTextView.setOnClickListener(goToAnswer);

		// Rows are appended in loop order, so on-screen order matches the answers array.
		answersLinearLayout.addView(answerView);
	}

	/**
	 * Makes a view open BrowseUserProfile for the given user. A null id or the current user's own
	 * id clears any listener instead. Clearing matters because the asker views are reused on each
	 * reload and would otherwise keep an older listener.
	 */
	private void setGoToUserProfile(View view, final String profileUserId) {
		if (profileUserId == null || profileUserId.equals(userId)) {
			view.setOnClickListener(null);
			return;
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(MainPage_Conversation.this, mainRelativeLayout, true)) {
					Intent intent = new Intent(MainPage_Conversation.this, BrowseUserProfile.class);
					intent.putExtra("ID", profileUserId);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
	}

	/**
	 * Opens one answer with the same ANSWER_* extras as the answer screens of the own questions.
	 */
	private void goToConversationAnswer(int position) {
		// Every value comes from answers at tap time, so the vote and comment counts already
		// include in-place updates.
		MainPageConversationAnswerData answer = answers[position];
		Bundle bundle = new Bundle();
		bundle.putString("ANSWER_ID", answer.getAnswer_id());
		bundle.putString("ANSWER_STATUS", answer.getStatus());
		bundle.putString("ANSWER_TEXT", answer.getAnswer_text());
		bundle.putString("ANSWER_TIMESTAMP", answer.getAnswer_timestamp());
		bundle.putString("ANSWER_PIC", answer.getAnswer_pic());
		bundle.putString("ANSWER_AUDIO", answer.getAnswer_audio());
		bundle.putString("ANSWER_USER_ID", answer.getUser_id());
		bundle.putString("ANSWER_USER_NAME", answer.getUser_name());
		bundle.putString("ANSWER_USER_FB_ID", answer.getUser_fb_id());
		bundle.putString("ANSWER_USER_COUNTRY", answer.getUser_country());
		bundle.putString("ANSWER_USER_XP", answer.getUser_xp());
		bundle.putString("ANSWER_USER_LEVEL", answer.getUser_level());
		bundle.putString("ANSWER_USER_PROFILE_PIC", answer.getUser_profile_pic());
		bundle.putString("ANSWER_COMMENTS", answer.getComments());
		bundle.putString("ANSWER_UPVOTES", answer.getUpvotes());
		bundle.putString("ANSWER_DOWNVOTES", answer.getDownvotes());
		bundle.putString("ANSWER_VALUE", answer.getValue());

		Intent intent = new Intent(this, MainPage_ConversationAnswer.class);
		intent.putExtras(bundle);
		// Started for a result, so closing the answer screen with RESULT_CANCELED reloads this
		// page.
		startActivityForResult(intent, SHOW_ANSWER_ACTION);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Shows the question score and sets the vote control. Reloads and updateQuestionUpDownvote
	 * call it again on the same views, so both branches set the enabled state and the listener.
	 */
	private void setQuestionUpDownvoteTextView() {
		questionUpDownvoteTextView.setText(signedValue(question.getQuestion_value()));
		// Askers cannot vote on their own question.
		if (userId.equals(question.getUser_id())) {
			questionUpDownvoteTextView.setEnabled(false);
			questionUpDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
			questionUpDownvoteLinearLayout.setOnClickListener(null);
		} else {
			questionUpDownvoteTextView.setEnabled(true);
			utilities.setUpDownvoteImageView(question.getQuestion_value(), questionUpDownvoteImageView);
			questionUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(MainPage_Conversation.this, mainRelativeLayout, true)) {
						createQuestionUpDownvoteAndSpamDialog();
					}
				}
			});
		}
	}

	private void setAnswerUpDownvoteTextView(int position) {
		answerUpDownvoteTextView[position].setText(signedValue(answers[position].getValue()));
		utilities.setUpDownvoteImageView(answers[position].getValue(), answerUpDownvoteImageView[position]);
	}

	/**
	 * "+3" for a positive score, "-2" for a negative one, "0" for none.
	 */
	private String signedValue(String value) {
		// A null, empty, "null" or zero value shows "0". Otherwise Integer.parseInt decides the
		// sign: "007" parses to 7 and is shown as "+007", while "-2" is shown unchanged.
		if (value == null || value.equals("") || value.equals("null") || Integer.parseInt(value) == 0) {
			return "0";
		}
		return Integer.parseInt(value) > 0 ? "+" + value : value;
	}

	/**
	 * Store new vote totals in question and redraw the score and icon with the same rules as the
	 * first load.
	 */
	public void updateQuestionUpDownvote(String upvotes, String downvotes, String value) {
		question.setQuestion_upvotes(upvotes);
		question.setQuestion_downvotes(downvotes);
		question.setQuestion_value(value);
		setQuestionUpDownvoteTextView();
	}

	/**
	 * Same as the question update, but for the answer at position, which must be a valid index
	 * into answers and the view arrays.
	 */
	public void updateAnswerUpDownvote(int position, String upvotes, String downvotes, String value) {
		answers[position].setUpvotes(upvotes);
		answers[position].setDownvotes(downvotes);
		answers[position].setValue(value);
		setAnswerUpDownvoteTextView(position);
	}

	/**
	 * Keep the stored count in step with the label, because the comment dialog reads the stored
	 * count when it opens.
	 */
	public void updateQuestionComments(String comments) {
		question.setQuestion_comments(comments);
		questionCommentsCountTextView.setText(comments);
	}

	public void updateAnswerItemComments(int position, String comments) {
		answers[position].setComments(comments);
		answerCommentsCountTextView[position].setText(comments);
	}

	/**
	 * Offers good, bad and spam for the question. A row tap only marks that row in the adapter,
	 * and nothing is sent until the positive button. Then the marked position picks the action; a
	 * position outside 0 to 2 does nothing.
	 */
	private void createQuestionUpDownvoteAndSpamDialog() {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.dialog_positive_3_string));
		materialDialog.negativeText(getApplicationContext().getResources().getString(R.string.dialog_negative_2_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);

		String[] itemTitle = {getApplicationContext().getResources().getString(R.string.good_question_string),
				getApplicationContext().getResources().getString(R.string.bad_question_string),
				getApplicationContext().getResources().getString(R.string.spam_string)};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(this, itemTitle);
		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();
			}
		});
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				switch (adapter.getSelectedPosition()) {
					case 0:
						new QuestionupvotePut(userId, password, MainPage_Conversation.this, questionId, utilities).execute();
						break;
					case 1:
						new QuestiondownvotePut(userId, password, MainPage_Conversation.this, questionId, utilities).execute();
						break;
					case 2:
						// Spam needs a second confirmation. Only its positive button sends the
						// flag.
						MaterialDialog.Builder spamDialog = new MaterialDialog.Builder(MainPage_Conversation.this);
						spamDialog.title(getApplicationContext().getResources().getString(R.string.flag_question_dialog_item_report_mark_as_spam_title));
						spamDialog.iconRes(android.R.drawable.ic_dialog_info);
						spamDialog.content(getApplicationContext().getResources().getString(R.string.flag_question_dialog_item_report_mark_as_spam_message));
						spamDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
						spamDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
						spamDialog.positiveColorRes(R.color.dialogActionTextPositive);
						spamDialog.negativeColorRes(R.color.dialogActionTextNegative);
						spamDialog.buttonRippleColorRes(R.color.dialogRipple);
						spamDialog.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								// FlagPut gets no reference to this activity, so flagging never
								// changes anything on this page.
								new FlagPut(userId, password, questionId).execute();
							}
						});
						spamDialog.show();
						break;
				}
			}
		});
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}

	/**
	 * Same two-step pattern as the question dialog, with only good and bad for one answer. The row
	 * position is passed to the vote task together with that answer's id.
	 */
	private void createAnswerUpDownvoteDialog(final int position) {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.dialog_positive_3_string));
		materialDialog.negativeText(getApplicationContext().getResources().getString(R.string.dialog_negative_2_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);

		String[] itemTitle = {getApplicationContext().getResources().getString(R.string.good_answer_string),
				getApplicationContext().getResources().getString(R.string.bad_answer_string)};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(this, itemTitle);
		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				adapter.setSelected(which);
				adapter.notifyDataSetChanged();
			}
		});
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				switch (adapter.getSelectedPosition()) {
					case 0:
						new AnswerupvotePut(userId, password, MainPage_Conversation.this, position, answers[position].getAnswer_id(), utilities).execute();
						break;
					case 1:
						new AnswerdownvotePut(userId, password, MainPage_Conversation.this, position, answers[position].getAnswer_id(), utilities).execute();
						break;
				}
			}
		});
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}

	/**
	 * Loads the question audio and plays it; bare names are files under /audio/questions/.
	 */
	private class questionAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
		/**
		 * The player is captured when the task is built. If releaseQuestionAudio clears or
		 * replaces the field meanwhile, this task still finishes with, and frees, the player it
		 * started on.
		 */
		CustomMediaplayer player = questionCustomMediaPlayer;
		String path;

		public questionAudioGet(String questionAudio) {
			// A value that contains "http" anywhere is used as given. Any other value is added
			// after the server's question-audio folder.
			path = questionAudio.contains("http") ? questionAudio : "http://dynamic.norroza-api.com/audio/questions/" + questionAudio;
		}

		@Override
		protected void onPreExecute() {
			// The loading flag makes the play tap ignore further taps and makes onPause and
			// releaseQuestionAudio interrupt or defer instead of stopping.
			player.loading();
			questionAudioPlayProgressBar.setVisibility(View.VISIBLE);
			questionAudioPlayOrStopImageView.setVisibility(View.GONE);
		}

		@Override
		protected CustomMediaplayer doInBackground(Void... params) {
			try {
				// setDataSource and prepare block, which is why they run here off the UI thread. A
				// failure only marks the player, and the player is returned either way.
				player.setDataSource(path);
				player.prepare();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				player.causeException();
				NorrozaApplication.log_i(TAG, "questionAudioGet: " + e);
			}
			return player;
		}

		@Override
		protected void onPostExecute(final CustomMediaplayer player) {
			// When a release was deferred while loading, the player is freed here and no views are
			// touched.
			if (player.isKillNeeded()) {
				player.release();
				return;
			}
			questionAudioPlayProgressBar.setVisibility(View.GONE);
			questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
			// An interrupted or failed load restores the idle controls and resets the player, so a
			// later tap can try again.
			if (player.isInterrupted() || player.isException()) {
				questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
				player.reset();
				return;
			}
			audioTotalDuration = player.getDuration();
			questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
			questionAudioDurationTextView.setVisibility(View.VISIBLE);
			player.start();
			// While the player is playing, the ticker shows the position every 100 ms. For
			// example, 3 seconds of playback gives about 30 updates. Once playback stops it does
			// not post itself again, so it ends without being removed.
			audioDurationTask = new Runnable() {
				public void run() {
					if (player.isPlaying()) {
						questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(player.getCurrentPosition()));
						audioDurationHandler.postDelayed(this, 100);
					}
				}
			};
			audioDurationHandler.postDelayed(audioDurationTask, 100);
		}
	}

	/**
	 * GET /api/conversation/{question id}: {Question:{...}, Answer:[...]}.
	 */
	private class conversationGet extends AsyncTask<Void, Void, String> {
		/**
		 * Sent back as the results text for 400 and 401, so the response dialog can tell which
		 * request failed.
		 */
		String api = "CONVERSATION_GET";
		/**
		 * Written in doInBackground and read in onPostExecute. Only 200 leads to parsing; every
		 * other value reaches the response dialog.
		 */
		int status_code;

		@Override
		protected void onPreExecute() {
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected String doInBackground(Void... params) {
			String results;
			try {
				// Each load makes a new client with a 10 second connect limit and a 30 second read
				// limit.
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				URL url = new URL("https://dynamic.norroza-api.com/api/conversation/" + questionId);
				// Basic authentication with the stored user id and auth token.
				String credential = Credentials.basic(userId, password);
				Request request = new Request.Builder()
						.url(url)
						.addHeader("Authorization", credential)
						.build();
				Response response = client.newCall(request).execute();
				status_code = response.code();
				// Maps the HTTP reply to a pair of status_code and results. 200 keeps the body.
				// 400 and 401 keep their code and carry the api name. Anything else becomes 0 with
				// "SW". For example, a 500 reply ends as (0, "SW").
				switch (status_code) {
					case 200:
						results = response.body().string();
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
						NorrozaApplication.log_i("JSON", results);
						break;
					case 400:
						results = api;
						NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The question does not exist.");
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
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				results = "CTE";
			} catch (IOException e) {
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				results = "SW";
			}
			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			// The loading dialog is closed before either branch, so it is also closed on failures.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			switch (status_code) {
				case 200:
					// The Question object and the Answer array are parsed from the same body. Both
					// must be set before createConversationLayout runs.
					question = gson.fromJson(jsonParser.getJSONObjectResults(results, "Question"), MainPageConversationQuestionData.class);
					answers = gson.fromJson(jsonParser.getJSONObjectResults(results, "Answer"), MainPageConversationAnswerData[].class);
					if (question.getQuestion_type() != null) {
						questionType = question.getQuestion_type();
					}
					createConversationLayout();
					// Shown only after a successful build, so a failed first load leaves the
					// content hidden. A failed reload leaves the earlier content in place.
					mainLinearLayout.setVisibility(View.VISIBLE);
					break;
				default:
					utilities.createHttpResponseDialog(status_code, results, MainPage_Conversation.this, 1, MainPage_Conversation.this);
					break;
			}
		}
	}
}
