/*
 * Shows one answer taken from the intent extras and lets the user play its audio, open its
 * comments and vote on it. onCreate reads the stored user id and token, fills every view once and
 * wires the click listeners. The audio is fetched only on a tap: answerAudioGet prepares the
 * single shared CustomMediaplayer off the main thread, then starts it along with a 100 ms Handler
 * loop that shows the position. onPause stops or interrupts playback, and onDestroy ends the loop
 * and either releases the player or marks it to be released. updateAnswerComments and
 * updateAnswerUpDownvote replace the stored counts and refresh the matching views.
 */
package com.norroza.mainpage;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import java.io.IOException;

/**
 * One answer of a conversation with its audio, comments and votes. Everything comes from the
 * ANSWER_* extras (MainPage_Conversation puts them all; Utilities.setAnswerPicture leaves out the
 * counts, which then show as none).
 */
public class MainPage_ConversationAnswer extends NorrozaBaseActivity {

	/**
	 * Used only as the log tag when answerAudioGet fails to prepare the audio.
	 */
	private static final String TAG = "MainPage_ConversationAnswer";

	/**
	 * Read from the USER_DATA preferences in onCreate. userId decides whether the profile link and
	 * voting are offered, and both values go to the vote tasks.
	 */
	private String userId, password;
	/**
	 * Maximum picture width in pixels, computed once in onCreate and handed to
	 * setQuestionOrAnswerPicture.
	 */
	private float pictureMaxWidth;

	private String answer_id, answer_text, answer_timestamp, answer_pic, answer_audio;
	private String answer_user_id, answer_user_name, answer_user_fb_id, answer_user_country, answer_user_xp, answer_user_level,
			answer_user_profile_pic;
	/**
	 * answer_comments is kept as text and parsed only when the comments dialog opens. answer_value
	 * is the net score that setAnswerUpDownvoteTextView shows.
	 */
	private String answer_comments, answer_upvotes, answer_downvotes, answer_value;

	private RelativeLayout mainRelativeLayout;
	private ImageView answerAudioImageView;
	private CircularProgressWheel answerAudioProgressBar;
	private TextView answerAudioDurationTextView;
	private TextView answerCommentsCountTextView;
	private ImageView answerUpDownvoteImageView;
	private TextView answerUpDownvoteTextView;

	private CommentHelper commentHelper;

	/**
	 * Stays null when the answer has no audio, so every lifecycle use checks for null first. When
	 * it exists, the same instance serves every play, and stop plus reset return it to idle before
	 * the next setDataSource.
	 */
	private CustomMediaplayer answerCustomMediaplayer;
	/**
	 * Created with the activity on the main thread, so the position updates posted to it run on
	 * the UI thread.
	 */
	private Handler answerAudioDurationHandler = new Handler();
	/**
	 * Set on each successful start in answerAudioGet; onDestroy removes it from the handler.
	 */
	private Runnable audioDurationTask;
	/**
	 * Stays 0 until a prepare succeeds, so after a failed first play the label shows
	 * milliSecondsToTimer(0).
	 */
	private long answerAudioTotalDuration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added to the application's activity list here and removed in onDestroy; the two calls
		// must stay paired.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_main_page_conversation_answer);

		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width in pixels minus the result of utilities.getDPFromPX applied to twice
		// the marginOrPadding_10 dimension.
		pictureMaxWidth = dm.widthPixels - utilities.getDPFromPX(getApplicationContext(),
				getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.other_peoples_answers_string));
		// Disabled so the title does not react to taps; only the left button acts and closes the
		// screen.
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

		// An empty default means that, when no user is stored, the equality checks against
		// answer_user_id below never match a real id.
		userId = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_ID", "");
		password = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_AUTHTOKEN", "");

		Bundle bundle = getIntent().getExtras();
		answer_id = bundle.getString("ANSWER_ID");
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
		// Only the comment count gets a default of "0", because Integer.parseInt runs on it when
		// the comments row is tapped. The other counts stay null when absent.
		answer_comments = bundle.getString("ANSWER_COMMENTS", "0");
		answer_upvotes = bundle.getString("ANSWER_UPVOTES");
		answer_downvotes = bundle.getString("ANSWER_DOWNVOTES");
		answer_value = bundle.getString("ANSWER_VALUE");

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_page_conversation_answer_main_relativelayout);
		ImageView answerUserPicImageView = (ImageView) findViewById(R.id.main_page_conversation_answer_user_imageview);
		TextView answerUserNameTextView = (TextView) findViewById(R.id.main_page_conversation_answer_username_textview);
		ImageView answerUserFlagImageView = (ImageView) findViewById(R.id.main_page_conversation_answer_flag_imageview);
		TextView answerUserCountryTextView = (TextView) findViewById(R.id.main_page_conversation_answer_country_textview);
		TextView answerUserLevelTextView = (TextView) findViewById(R.id.main_page_conversation_answer_level_textview);
		TextView answerTextTextView = (TextView) findViewById(R.id.main_page_conversation_answer_textview);
		ImageView answerPicImageView = (ImageView) findViewById(R.id.main_page_conversation_answer_imageview);
		CircularProgressWheel answerPicProgressBar = (CircularProgressWheel) findViewById(R.id.main_page_conversation_answer_image_progressbar);
		LinearLayout answerPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_answer_play_audio_linearlayout);
		answerAudioImageView = (ImageView) findViewById(R.id.main_page_conversation_answer_play_or_stop_audio_imageview);
		answerAudioProgressBar = (CircularProgressWheel) findViewById(R.id.main_page_conversation_answer_play_audio_progressbar);
		answerAudioDurationTextView = (TextView) findViewById(R.id.main_page_conversation_answer_audio_duration_textview);
		LinearLayout answerCommentsLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_answer_comment_linearlayout);
		answerCommentsCountTextView = (TextView) findViewById(R.id.main_page_conversation_answer_comment_count_textview);
		TextView answerInformationTextView = (TextView) findViewById(R.id.main_page_conversation_answer_information_textview);
		LinearLayout answerUpDownvoteLinearLayout = (LinearLayout) findViewById(R.id.main_page_conversation_answer_up_downvote_linearlayout);
		answerUpDownvoteImageView = (ImageView) findViewById(R.id.main_page_conversation_answer_up_downvote_imageview);
		answerUpDownvoteTextView = (TextView) findViewById(R.id.main_page_conversation_answer_up_downvote_textview);

		View.OnClickListener goToUserProfile = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (utilities.isConnectedToNetwork(MainPage_ConversationAnswer.this, mainRelativeLayout, true)) {
					Intent intent = new Intent(MainPage_ConversationAnswer.this, BrowseUserProfile.class);
					intent.putExtra("ID", answer_user_id);
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		};
		// On the user's own answer, the name and picture get no listener, so tapping them does
		// nothing.
		if (!userId.equals(answer_user_id)) {
			answerUserNameTextView.setOnClickListener(goToUserProfile);
			answerUserPicImageView.setOnClickListener(goToUserProfile);
		}

		utilities.setUserPicture(answer_user_profile_pic, answer_user_fb_id, answerUserPicImageView);
		answerUserNameTextView.setText(answer_user_name);
		utilities.setCountryTextView(getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits),
				getApplicationContext().getResources().getStringArray(R.array.countries_name), answer_user_country, answerUserCountryTextView);
		utilities.setCountryFlag(answer_user_country, answerUserFlagImageView);
		answerUserLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string,
				answer_user_level, answer_user_xp));

		// A missing value, an empty string and the literal text "null" are all treated as "no
		// text", and the view is removed from the layout.
		if (answer_text != null && !answer_text.equals("") && !answer_text.equals("null")) {
			answerTextTextView.setText(answer_text);
			utilities.copyTextAction(this, answerTextTextView, answer_text);
		} else {
			answerTextTextView.setVisibility(View.GONE);
		}

		utilities.setQuestionOrAnswerPicture(1, this, answer_pic, answerPicImageView, answerPicProgressBar, null,
				NorrozaApplication.animateFirstListener, pictureMaxWidth);

		// The same three-way emptiness check applies here. Without audio, no player is created and
		// the row is hidden, so answerCustomMediaplayer stays null.
		if (answer_audio != null && !answer_audio.equals("") && !answer_audio.equals("null")) {
			answerCustomMediaplayer = new CustomMediaplayer();
			// On natural end, stop and reset bring the player back to idle so a later tap can load
			// the file again, and the label returns to the total duration.
			answerCustomMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					answerCustomMediaplayer.stop();
					answerCustomMediaplayer.reset();
					answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
				}
			});
			answerPlayAudioLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap does one of three things: start a load when the player is idle, do
					// nothing while a load is running, or stop and reset when audio is playing.
					if (utilities.isConnectedToNetwork(MainPage_ConversationAnswer.this, mainRelativeLayout, true)) {
						if (!answerCustomMediaplayer.isPlaying()) {
							if (!answerCustomMediaplayer.isLoading()) {
								// A fresh task is created on every load, because an AsyncTask
								// instance can execute only once.
								new answerAudioGet().execute();
							}
						} else {
							answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
							answerCustomMediaplayer.stop();
							answerCustomMediaplayer.reset();
							answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
						}
					}
				}
			});
		} else {
			answerPlayAudioLinearLayout.setVisibility(View.GONE);
		}

		// Comments are requested under the "COMMENT_ANSWER" kind for this answer id.
		commentHelper = new CommentHelper(this, "COMMENT_ANSWER", answer_id);
		answerCommentsCountTextView.setText(answer_comments);
		answerCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(MainPage_ConversationAnswer.this, mainRelativeLayout, true)) {
					// The current count is passed as an int; updateAnswerComments keeps
					// answer_comments in step so this parse sees the latest value.
					commentHelper.showCommentsDialog(MainPage_ConversationAnswer.this, Integer.parseInt(answer_comments));
				}
			}
		});

		// ANSWER_TIMESTAMP must be present and numeric, since Long.parseLong throws on anything
		// else.
		answerInformationTextView.setText(utilities.generateAnswerInformation(this, Long.parseLong(answer_timestamp)));

		// The score is shown before the voting decision, so the user's own answer still displays
		// its value.
		setAnswerUpDownvoteTextView();
		// Nobody votes on their own answer.
		if (userId.equals(answer_user_id)) {
			answerUpDownvoteTextView.setEnabled(false);
			answerUpDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
		} else {
			answerUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(MainPage_ConversationAnswer.this, mainRelativeLayout, true)) {
						// The tap only opens the dialog; a vote is sent only from its positive
						// button.
						createAnswerUpDownvoteDialog();
					}
				}
			});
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
		// A playing player is stopped and reset, and the view is restored. A loading player is
		// flagged with interrupt, which onPostExecute checks to reset it instead of starting. An
		// idle player is left alone.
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
		if (answerCustomMediaplayer != null) {
			// Removing the position loop keeps it from touching views after the activity is gone.
			if (audioDurationTask != null) {
				answerAudioDurationHandler.removeCallbacks(audioDurationTask);
			}
			// While a background prepare is still running, the player is only flagged;
			// onPostExecute sees isKillNeeded and releases it then.
			if (answerCustomMediaplayer.isLoading()) {
				answerCustomMediaplayer.needToKill();
			} else {
				answerCustomMediaplayer.release();
			}
		}
		norrozaApplication.activities.remove(this);
	}

	/**
	 * Keeps the stored count and the label in sync, so the next comments dialog opens with the new
	 * number.
	 */
	public void updateAnswerComments(String comments) {
		answer_comments = comments;
		answerCommentsCountTextView.setText(comments);
	}

	/**
	 * The icon is chosen from the raw value first. The text then follows these rules: null, "",
	 * "null" or "0" show "0"; "3" shows "+3"; "-2" shows "-2" as it is.
	 */
	private void setAnswerUpDownvoteTextView() {
		utilities.setUpDownvoteImageView(answer_value, answerUpDownvoteImageView);
		if (answer_value == null || answer_value.equals("") || answer_value.equals("null") || Integer.parseInt(answer_value) == 0) {
			answerUpDownvoteTextView.setText("0");
		} else if (Integer.parseInt(answer_value) > 0) {
			answerUpDownvoteTextView.setText("+" + answer_value);
		} else {
			answerUpDownvoteTextView.setText(answer_value);
		}
	}

	/**
	 * All three values are replaced before the display is rebuilt from answer_value.
	 */
	public void updateAnswerUpDownvote(String upvotes, String downvotes, String value) {
		answer_upvotes = upvotes;
		answer_downvotes = downvotes;
		answer_value = value;
		setAnswerUpDownvoteTextView();
	}

	/**
	 * Builds a two-item choice where row 0 is a good answer and row 1 is a bad one. The positive
	 * button sends the vote matching the selected row, and any other position sends nothing.
	 */
	private void createAnswerUpDownvoteDialog() {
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
				// Tapping a row only marks it in the adapter and redraws the list; nothing is sent
				// until the positive button is pressed.
				adapter.setSelected(which);
				adapter.notifyDataSetChanged();
			}
		});
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				switch (adapter.getSelectedPosition()) {
					case 0:
						new AnswerupvotePut(userId, password, MainPage_ConversationAnswer.this, answer_id, utilities).execute();
						break;
					case 1:
						new AnswerdownvotePut(userId, password, MainPage_ConversationAnswer.this, answer_id, utilities).execute();
						break;
				}
			}
		});
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}

	/**
	 * Loads the answer audio and plays it; bare names are files under /audio/answers/.
	 */
	private class answerAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
		/**
		 * The player and the address are fixed when the task is created. A value containing "http"
		 * anywhere is used as a full address; anything else is appended to the answers audio base.
		 */
		CustomMediaplayer player = answerCustomMediaplayer;
		String path = answer_audio.contains("http") ? answer_audio : "http://dynamic.norroza-api.com/audio/answers/" + answer_audio;

		@Override
		protected void onPreExecute() {
			// The loading flag is set on the main thread before the background work, so a second
			// tap sees isLoading and does not start another task.
			player.loading();
			answerAudioProgressBar.setVisibility(View.VISIBLE);
			answerAudioImageView.setVisibility(View.GONE);
		}

		@Override
		protected CustomMediaplayer doInBackground(Void... unused) {
			try {
				// setDataSource and prepare block, so they run here. A failure is recorded with
				// causeException instead of being thrown, which means onPostExecute always
				// receives the player.
				player.setDataSource(path);
				player.prepare();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				player.causeException();
				NorrozaApplication.log_i(TAG, "answerAudioGet: " + e);
			}
			return player;
		}

		@Override
		protected void onPostExecute(final CustomMediaplayer player) {
			// The activity was destroyed during the load: the player is released and no view is
			// touched.
			if (player.isKillNeeded()) {
				player.release();
				return;
			}
			answerAudioProgressBar.setVisibility(View.GONE);
			answerAudioImageView.setVisibility(View.VISIBLE);
			// On an interrupt from onPause or a failed prepare, the play icon comes back and the
			// label shows the last known total. The player is reset so the next tap can load
			// again.
			if (player.isInterrupted() || player.isException()) {
				answerAudioImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
				answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(answerAudioTotalDuration));
				player.reset();
				return;
			}
			// The duration is captured before start so that stop, completion and onPause can
			// restore the label to it.
			answerAudioTotalDuration = player.getDuration();
			answerAudioImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
			answerAudioDurationTextView.setVisibility(View.VISIBLE);
			player.start();
			// Reposts itself every 100 ms only while audio plays, so the loop ends by itself after
			// a stop or completion. For example, at 2500 ms it shows milliSecondsToTimer(2500).
			audioDurationTask = new Runnable() {
				public void run() {
					if (player.isPlaying()) {
						answerAudioDurationTextView.setText(utilities.milliSecondsToTimer(player.getCurrentPosition()));
						answerAudioDurationHandler.postDelayed(this, 100);
					}
				}
			};
			answerAudioDurationHandler.postDelayed(audioDurationTask, 100);
		}
	}
}
