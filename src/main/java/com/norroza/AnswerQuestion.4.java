package com.norroza;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.norroza.mainpage.MainPage_Conversation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity {
	private RelativeLayout answerQuestionMainRelativeLayout;
	private TextView questionNoticeTextView, questionInformationTextView,
			countDownTextView, questionCreditsTextView, askerNameTextView,
			askerCountryTextView, askerLevelTextView, questionTextTextView,
			questionAudioDurationTextView;
	private CardView answerQuestionCardView;
	private RelativeLayout questionCreditsRelativeLayout;
	private LinearLayout countDownLinearLayout, questionCreditsLXRLinearLayout,
			questionCommentsLinearLayout, questionPlayAudioLinearLayout,
			questionUpDownvoteLinearLayout;
	private ImageView askerPictureImageView, settingsIconImageView,
			questionCreditsVIPImageView, askerFlagImageView,
			questionImageImageView, questionAudioPlayOrStopImageView,
			questionBookmarkImageView, questionUpDownvoteImageView;
	private ImageButton answerAttachAudioImageButton;
	private CircularProgressWheel questionImageProgressBar,
			questionAudioPlayProgressBar;

	private String questionId, askerId, askerName, askerCountry, askerLevel,
			questionCredits, questionText, questionComments, askerFBId,
			fb_id, fb_authtoken, askerXP, questionTimeStamp, questionAnswers,
			questionType, allowedToAnswer, hasAlreadyAnswered, userId,
			askerProfilePic, questionPicture, beforeActivityName,
			questionAudio, questionBookmarkStatus, questionValue;

	private int maxCreditsQuestion, vipCredits;
	private float pictureMaxWidth;
	private DisplayImageOptions contentOptions;
	private CustomMediaplayer questionCustomMediaPlayer,
			answerCustomMediaPlayer;
	private String[] countriesCode, countriesName;
	private CommentHelper commentHelper;
	private long quickAnswerTime, audioTotalDuration;
	private boolean isLinkingWithFacebookAccount, isFbUserGetRunning;
	private Session.StatusCallback callback;

	private void createAnswerQuestionLayout() {
		utilities.setUserPicture(askerProfilePic, askerFBId, askerPictureImageView);

		// The literal string "null" is treated the same as a missing value throughout this method.
		if (askerName != null && !askerName.equals("")
				&& !askerName.equals("null")) {
			askerNameTextView.setText(askerName);
		}

		utilities.setCountryFlag(askerCountry, askerFlagImageView);
		if (askerCountry != null && !askerCountry.equals("")
				&& !askerCountry.equals("null")) {
			// With no matching country code the country label keeps its current text.
			for (int i = 0; i < countriesCode.length; i++) {
				if (askerCountry.equals(countriesCode[i])) {
					askerCountryTextView.setText(countriesName[i]);
				}
			}
		}
		if (askerLevel != null && !askerLevel.equals("")
				&& !askerLevel.equals("null") && askerXP != null
				&& !askerXP.equals("") && !askerXP.equals("null")) {
			askerLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string, askerLevel, askerXP));
		}
				
		
		if (questionCredits != null && !questionCredits.equals("")
				&& !questionCredits.equals("null") && questionType != null) {
			// A NullPointerException from the credits label is only logged, so the rest of the
			// layout is still built.
			try {
				utilities.setCreditsLabel(this, maxCreditsQuestion, vipCredits, questionCredits, questionCreditsRelativeLayout, questionCreditsVIPImageView, questionCreditsLXRLinearLayout, questionCreditsTextView, askerNameTextView, false, questionType, settingsIconImageView);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}

		if (questionText != null && !questionText.equals("")
				&& !questionText.equals("null")) {
			questionTextTextView.setText(questionText);
			utilities.copyTextAction(this, questionTextTextView, questionText);
		}
		// The comments row gets a click handler only when a count is present, and that count must
		// parse as an int when tapped.
		if (questionComments != null && !questionComments.equals("")) {

			commentHelper = new CommentHelper(this, "COMMENT_QUESTION",
					questionId);

			questionCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(AnswerQuestion.this,
							answerQuestionMainRelativeLayout, true)) {
						commentHelper.showCommentsDialog(AnswerQuestion.this,
								Integer.parseInt(questionComments));
					}

				}
			});

		}
		if (questionTimeStamp != null && !questionTimeStamp.equals("")
				&& !questionTimeStamp.equals("null") && questionAnswers != null
				&& !questionAnswers.equals("")
				&& !questionAnswers.equals("null")) {
			questionInformationTextView.setText(utilities
					.generateQuestionInformation(AnswerQuestion.this,
							Long.parseLong(questionTimeStamp), questionAnswers));
		}

		utilities.setQuestionOrAnswerPicture(0, AnswerQuestion.this,
				questionPicture, questionImageImageView,
				questionImageProgressBar, contentOptions,
				NorrozaApplication.animateFirstListener, pictureMaxWidth);

		if (questionAudio != null && !questionAudio.equals("")
				&& !questionAudio.equals("null")) {

			questionCustomMediaPlayer = new CustomMediaplayer();

			questionCustomMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// Stopping and resetting on completion returns the player to an idle
						// state, so the next tap fetches and prepares the clip again through
						// questionAudioGet.
						public void onCompletion(MediaPlayer mp) {
							questionCustomMediaPlayer.stop();
							questionCustomMediaPlayer.reset();

							questionAudioPlayOrStopImageView
									.setImageResource(R.drawable.custom_audio_play_button);

							questionAudioDurationTextView.setText(utilities
									.milliSecondsToTimer(audioTotalDuration));
						}
					});

			questionPlayAudioLinearLayout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							NorrozaApplication
									.log_i("utilities.serverDomainAudioClip + questionAudioClip",
											"http://media.example/audio/questions/"
													+ questionAudio);

							// Any playing answer clip is stopped first so only one clip plays at a
							// time.
							if (answerCustomMediaPlayer != null
									&& answerCustomMediaPlayer.isPlaying()) {

								answerAttachAudioImageButton
										.setImageResource(R.drawable.custom_audio_play_dark_button);
								answerCustomMediaPlayer.stop();
							}

							if (!questionCustomMediaPlayer.isPlaying()) {

								new questionAudioGet(
										questionCustomMediaPlayer,
										questionAudioPlayProgressBar,
										questionAudioDurationTextView,
										questionAudioPlayOrStopImageView,
										questionAudio).execute();

							} else if (questionCustomMediaPlayer.isPlaying()) {

								questionAudioPlayOrStopImageView
										.setImageResource(R.drawable.custom_audio_play_button);
								questionCustomMediaPlayer.stop();
								questionCustomMediaPlayer.reset();

								questionAudioDurationTextView
										.setText(utilities
												.milliSecondsToTimer(audioTotalDuration));
							}

						}
					});

		} else {
			questionPlayAudioLinearLayout.setVisibility(View.GONE);
		}

		if (questionBookmarkStatus != null
				&& !questionBookmarkStatus.equals("")) {

			// Statuses other than "active" and "deactivated" leave the bookmark image unchanged.
			if (questionBookmarkStatus.equals("active")) {

				questionBookmarkImageView
						.setImageResource(R.drawable.custom_bookmark_v4_on_button);

			} else if (questionBookmarkStatus.equals("deactivated")) {

				questionBookmarkImageView
						.setImageResource(R.drawable.custom_bookmark_v4_off_button);
			}

		}

		questionBookmarkImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new bookmarkPut().execute();
			}
		});
		
		setQuestionUpDownvoteTextView();
		
		// Askers cannot vote on their own question, so the control is greyed out and its listener
		// removed. userId must be non-null here.
		if (userId.equals(askerId)) {
			
			questionUpDownvoteTextView.setEnabled(false);
			questionUpDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
			questionUpDownvoteLinearLayout.setOnClickListener(null);
		} else {
			
			questionUpDownvoteTextView.setEnabled(true);
			utilities.setUpDownvoteImageView(questionValue, questionUpDownvoteImageView);
			questionUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(AnswerQuestion.this,
							answerQuestionMainRelativeLayout, true)) {
						createUpDownvoteAndSpamDialog();
					}
							
				}
			});
		}

		if (allowedToAnswer != null && !allowedToAnswer.equals("") && !allowedToAnswer.equals("null")
				&& hasAlreadyAnswered != null && !hasAlreadyAnswered.equals("")
				&& !hasAlreadyAnswered.equals("null")) {
			// The countdown starts whether or not answering is allowed. Nothing changes when
			// either flag is missing or holds a value other than "true" or "false".
			if (allowedToAnswer.equals("true")) {

				// A hasAlreadyAnswered value other than "true" or "false" leaves the notice and
				// card visibility as they were.
				if (hasAlreadyAnswered.equals("true")) {
					questionNoticeTextView.setText(getApplicationContext().getResources().getString(R.string.answer_question_you_hava_already_ansered_this_question_notice_string));
					questionNoticeTextView.setVisibility(View.VISIBLE);
					answerQuestionCardView.setVisibility(View.GONE);
				} else if (hasAlreadyAnswered.equals("false")) {
					questionNoticeTextView.setVisibility(View.GONE);
					answerQuestionCardView.setVisibility(View.VISIBLE);

				}

				showCountDownTimer();

			} else if (allowedToAnswer.equals("false")) {
				questionNoticeTextView.setText(getApplicationContext().getResources().getString(R.string.answer_question_you_are_not_allowed_to_answer_notice_string));
				questionNoticeTextView.setVisibility(View.VISIBLE);

				answerQuestionCardView.setVisibility(View.GONE);

				showCountDownTimer();

			}

		}

	}

	private void showCountDownTimer() {

		// questionTimeStamp holds Unix seconds, so the elapsed time is scaled by 1000 to compare
		// with quickAnswerTime in milliseconds. It must parse as a long; this method is reached
		// without the null and "null" checks used elsewhere.
		if (((utilities.getCurrentUnixTimeStamp() - Long
				.parseLong(questionTimeStamp)) * 1000L) > quickAnswerTime) {
		
			countDownLinearLayout.setVisibility(View.INVISIBLE);

		} else {
		
			countDownLinearLayout.setVisibility(View.VISIBLE);
			long countUntill;
			// A zero or negative elapsed time, such as a timestamp ahead of the device clock,
			// restarts the full window rather than counting longer than quickAnswerTime.
			if (((utilities.getCurrentUnixTimeStamp() - Long
					.parseLong(questionTimeStamp)) * 1000L) <= 0) {
				countUntill = quickAnswerTime;

			} else {
				// Remaining time is the window minus the elapsed milliseconds; with
				// quickAnswerTime 300000 and a question posted 120 s ago, the timer runs for
				// 180000 ms (3:00).
				countUntill = (quickAnswerTime - ((utilities
						.getCurrentUnixTimeStamp() - Long
						.parseLong(questionTimeStamp)) * 1000L));
			}

			CountDownTimer countDownTimer = new CountDownTimer(countUntill, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

					countDownTextView.setText(utilities
							.milliSecondsToTimer(millisUntilFinished));
				}

				@Override
				public void onFinish() {

					countDownTextView.setText("0:00");

					// Fade out animation
					Animation animationFadeOut = new AlphaAnimation(1, 0);
					animationFadeOut.setInterpolator(new DecelerateInterpolator());
					animationFadeOut.setStartOffset(0);
					animationFadeOut.setDuration(2000);

					animationFadeOut
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								// Hiding the row and dropping its listener once the 2000 ms fade
								// ends stops the quick-answer info dialog from opening after the
								// countdown is over.
								@Override
								public void onAnimationEnd(Animation animation) {

									countDownLinearLayout
											.setVisibility(View.INVISIBLE);

									countDownLinearLayout
											.setOnClickListener(null);
								}
							});

					countDownLinearLayout.startAnimation(animationFadeOut);

				}
			};
			countDownTimer.start();

			countDownLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final Dialog dialog = new Dialog(AnswerQuestion.this, R.style.CustomDialog);
					dialog.setContentView(R.layout.custom_quick_answer_time_information_dialog_layout);
					Window window = dialog.getWindow();
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displaymetrics);
					// The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px display,
					// with its height wrapping the content.
					window.setLayout(
							(int) (displaymetrics.widthPixels * 0.9),
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.getAttributes().alpha = 1.0f;
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}

			});
		}
	}

	private void createLinkAccountWithFacebookDialog(
			final SharedPreferences preference) {
		CharSequence[] dialogItems;

		dialogItems = new CharSequence[] { 
				getApplicationContext().getResources().getString(R.string.link_account_with_facebook_dont_ask_me_again) };

		MaterialDialog.Builder preciseLocationBuilder = new MaterialDialog.Builder(this);

		// The bonus shown in the title falls back to "50" when no configuration value has been
		// stored.
		preciseLocationBuilder.title(getString(R.string.link_account_with_facebook_answer_question_title, preference.getString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", "50")));
		preciseLocationBuilder.iconRes(android.R.drawable.ic_dialog_info);
		preciseLocationBuilder.cancelable(false);

		// A one-element array lets the anonymous callback flip the flag, since captured locals
		// must be final.
		final boolean[] isChecked = new boolean[1];
		isChecked[0] = false;
		preciseLocationBuilder.items(dialogItems);
		preciseLocationBuilder.widgetColorRes(R.color.dialogWidget);
		preciseLocationBuilder.listSelector(R.drawable.custom_ripple_background_white);
		preciseLocationBuilder.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
			
			@Override
			public boolean onSelection(MaterialDialog dialog, Integer[] which,
					CharSequence[] text) {
				
				// Each tap on the single item toggles the checkbox state, and the preference
				// stores the inverse: ticking "don't ask me again" saves false, unticking saves
				// true.
				isChecked[0] = !isChecked[0];
				preference.edit().putBoolean("USER_ANSWER_QUESTION_SHOW_LINK_WITH_FB_ACCOUNT_DIALOG", !isChecked[0]).commit();
				
				return true;
			}
		});
 
		
		preciseLocationBuilder.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		preciseLocationBuilder.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		preciseLocationBuilder.positiveColorRes(R.color.dialogActionTextPositive);
		preciseLocationBuilder.negativeColorRes(R.color.dialogActionTextNegative);
		preciseLocationBuilder.buttonRippleColorRes(R.color.dialogRipple);
		preciseLocationBuilder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {

				// Both flags are raised before the login starts. linkAccountToFacebook clears
				// isLinkingWithFacebookAccount only after a user is fetched, so a failed request
				// leaves it set.
				isLinkingWithFacebookAccount = true;
				isFbUserGetRunning = true;

				// The button is never added to a layout; it only serves to start the login flow
				// with the listed read permissions.
				LoginButton loginButton = new LoginButton(AnswerQuestion.this);

				loginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));

				loginButton.performClick();

			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {

				// Coming from MainPage_Conversation, the result is returned to it. From anywhere
				// else that page is opened with the question id instead. Both paths then close
				// this screen with a fade.
				if (beforeActivityName.equals(MainPage_Conversation.class.getName())) {

					setResult(RESULT_CANCELED);

				} else {

					norrozaApplication.isAnswerFromMainPage = true;

					Intent backIntent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
					backIntent.putExtra("QUESTION_ID", questionId);
					startActivity(backIntent);
				}

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		});
		preciseLocationBuilder.show();
	}

	private void linkAccountToFacebook(final Session session) {

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {

				// A response for a session that is no longer the active one is ignored, as is a
				// null user.
				if (session == Session.getActiveSession()) {

					if (user != null) {

						fb_id = user.getId();
						fb_authtoken = session.getAccessToken();

						isLinkingWithFacebookAccount = false;

						new fbUserGet(fb_id, fb_authtoken).execute();
					}
				}
			}
		});
		request.executeAsync();
	}

	private void createAttachFileExceptionAlertDialog(int typeOfMedia) {

		MaterialDialog.Builder attachFileExceptionDialogBuilder = new MaterialDialog.Builder(this);

		// 0 selects the audio texts and 1 the picture texts. Any other value shows a dialog with
		// only the OK button.
		switch (typeOfMedia) {

		// audio
		case 0:

			attachFileExceptionDialogBuilder.title(getApplicationContext().getResources().getString(R.string.attach_audio_exception_title_string));

			attachFileExceptionDialogBuilder.content(getApplicationContext().getResources().getString(R.string.attach_audio_exception_message_string));

			break;

		// picture
		case 1:

			attachFileExceptionDialogBuilder.title(getApplicationContext().getResources().getString(R.string.attach_picture_exception_title_string));

			attachFileExceptionDialogBuilder.content(getApplicationContext().getResources().getString(R.string.attach_picture_exception_message_string));

			break;
		}

		
		attachFileExceptionDialogBuilder.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		attachFileExceptionDialogBuilder.positiveColorRes(R.color.dialogActionTextPositive);
		attachFileExceptionDialogBuilder.buttonRippleColorRes(R.color.dialogRipple);
		attachFileExceptionDialogBuilder.show();
	}
}
