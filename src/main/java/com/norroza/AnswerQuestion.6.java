package com.norroza;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.facebook.SessionState;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.adapter.UpDownvoteAndSpamListViewAdapter;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.utilities.FlagPut;
import com.norroza.utilities.QuestiondownvotePut;
import com.norroza.utilities.QuestionupvotePut;
import com.norroza.utilities.SettingPut;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity {

	private String userId;
	private String password;
	private String beforeActivityName;

	private String questionId;
	private String askerId;
	private String questionUpvotes;
	private String questionDownvotes;
	private String questionValue;
	private String questionComments;

	private boolean isFbUserGetRunning = false;
	private boolean isLinkingWithFacebookAccount = false;

	private String credits_sharing_content;

	private boolean pendingPublishReauthorization = false;
	private boolean getNewAccestoken = false;
	private Session.StatusCallback callback;
	private final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	private String fb_id;
	private Bitmap answerBitmap;

	private boolean isAutoSharingToFB = false;
	private CustomMediaplayer questionCustomMediaPlayer;
	private CustomMediaplayer answerCustomMediaPlayer;

	private Dialog reviewDialog;
	private EditText answerEditText;
	private LinearLayout questionUpDownvoteLinearLayout;
	private TextView questionUpDownvoteTextView;
	private ImageView questionUpDownvoteImageView;
	private ImageView questionAudioPlayOrStopImageView;
	private ImageButton answerAttachAudioImageButton;
	private String audioPath;

	private boolean isAttachAudio = false;
	private boolean isAttachPicture = false;
	
	public File recordFile;

	private void deleteRecordingFile(){
		// Deletes only an existing file. The result of delete is ignored.
		if(recordFile != null && recordFile.exists()) {
			recordFile.delete();
		}
	}
	
	private void createAskUserToPostAnswerToFacebookWallDialog() {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
		// This must be null or a decimal integer, or parseInt throws. Null, zero or a negative
		// count gives the title without credits.
		if(credits_sharing_content != null && Integer.parseInt(credits_sharing_content)>0) {
			materialDialog.title(getApplicationContext().getResources().getString(R.string.answer_question_share_to_facebook_message_string, credits_sharing_content));
		} else {
			materialDialog.title(getApplicationContext().getResources().getString(R.string.answer_question_share_to_facebook_message_without_credits_string));
		}
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		// Back and outside taps do nothing, so the user has to press Ok or Cancel.
		materialDialog.cancelable(false);
		
		// A one-element array so the anonymous callback can change the value while the local stays
		// final.
		final boolean[] isChecked = {false};
		final String autoPostToFBWall = getApplicationContext().getResources().getString(R.string.answer_question_automatically_share_question_next_time_message_string);
		final CharSequence[] items = {autoPostToFBWall};
		materialDialog.items(items);
		
		materialDialog.widgetColorRes(R.color.dialogWidget);
		materialDialog.listSelector(R.drawable.custom_ripple_background_white);
		materialDialog.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
			
			@Override
			public boolean onSelection(MaterialDialog dialog, Integer[] which,
					CharSequence[] text) {
				// Each call flips the flag, so with the single item a tap ticks it and a second
				// tap unticks it. Returning true lets the tick show.
				isChecked[0] = !isChecked[0];
				isAutoSharingToFB = isChecked[0];
				return true;
			}
		});

		materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		materialDialog.callback(new MaterialDialog.ButtonCallback(){

			@Override
			public void onPositive(MaterialDialog dialog) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Share on FB - Click Yes", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SharedPreferences settings = getSharedPreferences("USER_DATA", 0);
				// The choice is saved locally first, so the stored flag matches what SettingPut
				// sends.
				settings.edit().putBoolean("USER_SETTING_FB_SHARE_ANSWER", isAutoSharingToFB).commit();
				new SettingPut(settings, userId, password, "fb_share_answer", isAutoSharingToFB).execute();
				// The answer is shared on Ok whatever the box says. The box only sets the saved
				// preference for later answers.
				new fbshareanswerPost(loadingProgressDialog).execute();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Share on FB - Click No", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// beforeActivityName must not be null here. Coming from MainPage_Conversation, the
				// activity only sets a result and finishes. Otherwise it opens
				// MainPage_Conversation on this question.
				if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
					setResult(0);
				} else {
					norrozaApplication.isAnswerFromMainPage = true;
					Intent back = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
					back.putExtra("QUESTION_ID", questionId);
					startActivity(back);
				}
				overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
				finish();
			}
		});
		materialDialog.show();
	}

	private void requestPublishToStreamPermission(){
		Session session = Session.getActiveSession();
		if (session != null){
			NorrozaApplication.log_i("requestPublishToStreamPermission", "ON");
			// Set before the request, so onSessionStateChange can match the OPENED_TOKEN_UPDATED
			// that answers it.
			pendingPublishReauthorization = true;
			Session.NewPermissionsRequest newPermissionsRequest = new Session
					.NewPermissionsRequest(this, PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	/**
	 * False when there is no active session. True only when every entry in PERMISSIONS has been
	 * granted.
	 */
	private boolean checkPublishToStreamPermission() {
		Session session = Session.getActiveSession();
		boolean check = false;
		if (session != null){
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				check = false;
			} else if (isSubsetOf(PERMISSIONS, permissions)) {
				check = true;
			}
		}
		return check;
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			NorrozaApplication.log_i("state", "open");
			// An empty id and the text "null" both count as no linked Facebook id.
			if (fb_id == null || fb_id.equals("") || fb_id.equals("null")) {
				if (isFbUserGetRunning) {
					isFbUserGetRunning = false;
					linkAccountToFacebook(session);
				}
			} else {
				// Only the token update that follows our own publish request counts. The flag is
				// cleared first, so a later token update cannot post twice.
				if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
					pendingPublishReauthorization = false;
					NorrozaApplication.log_i("ONSESSIONSTATECHANGE", "YES");
					// getNewAccestoken chooses between sending the new token and posting the
					// answer.
					if (getNewAccestoken) {
						new fbaccesstokenPut().execute();
					} else if (!getNewAccestoken) {
						new fbshareanswerPost(loadingProgressDialog).execute();
					}

				} else {
					// Cleared before the request, so later open-state callbacks do not ask for the
					// permission again.
					if (isFbUserGetRunning) {
						isFbUserGetRunning = false;
						requestPublishToStreamPermission();
					}
				}
			}
		} else if (state.isClosed()) {
			// A close only navigates away while an account link is in progress. The flag is
			// cleared so this runs once.
			if(isLinkingWithFacebookAccount){
				isLinkingWithFacebookAccount = false;
				if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
					setResult(0);
				} else {
					norrozaApplication.isAnswerFromMainPage = true;
					Intent back = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
					back.putExtra("QUESTION_ID", questionId);
					startActivity(back);
				}
				overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
				finish();
			}
		}
	}

	/**
	 * An empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}



	public void updateQuestionComments(String comment){
		questionComments = comment;
	}

	private void setQuestionUpDownvoteTextView(){
		// userId must not be null. Askers cannot vote on their own question, so the click listener
		// is removed as well as the view disabled.
		if(userId.equals(askerId)){
			questionUpDownvoteTextView.setEnabled(false);
			questionUpDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
			questionUpDownvoteLinearLayout.setOnClickListener(null);
		} else {
			questionUpDownvoteTextView.setEnabled(true);
			utilities.setUpDownvoteImageView(questionValue, questionUpDownvoteImageView);
		}

		// questionValue must parse as an integer or this throws. Positive values get a plus sign,
		// "3" shows "+3". Negative ones show as they are, "-2".
		if(Integer.parseInt(questionValue) == 0) {
			questionUpDownvoteTextView.setText("0");
		} else if(Integer.parseInt(questionValue) > 0) {
			questionUpDownvoteTextView.setText("+" + questionValue);
		}else if(Integer.parseInt(questionValue) < 0) {
			questionUpDownvoteTextView.setText(questionValue);
		}
	}
	/**
	 * Stores the new counts and redraws the vote view from value only. The up and down counts are
	 * not shown here.
	 */
	public void updateQuestionUpDownvote(String votesUp, String votesDown, String value){
		questionUpvotes = votesUp;
		questionDownvotes = votesDown;
		questionValue = value;

		setQuestionUpDownvoteTextView();
	}

	private void createUpDownvoteAndSpamDialog() {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.dialog_positive_3_string));
		materialDialog.negativeText(getApplicationContext().getResources().getString(R.string.dialog_negative_2_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);


		String[] itemTitle = { getApplicationContext().getResources().getString(R.string.good_question_string),getApplicationContext().getResources().getString(R.string.bad_question_string),getApplicationContext().getResources().getString(R.string.spam_string)};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(this, itemTitle);
		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog dialog, View view, int position,
					CharSequence text) {
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();
			}
		});

		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// 0 upvotes, 1 downvotes, 2 asks for spam confirmation. Any other position sends
				// nothing.
				switch(adapter.getSelectedPosition()) {
				case 0:
					try {
						mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
						JSONObject props = new JSONObject();
						props.put("User ID", userId);
						mixpanel.track("Mark good question", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new QuestionupvotePut(userId, password, AnswerQuestion.this, questionId, utilities).execute();
					break;
				case 1:
					try {
						mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
						JSONObject props = new JSONObject();
						props.put("User ID", userId);
						mixpanel.track("Mark bad question", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new QuestiondownvotePut(userId, password, AnswerQuestion.this, questionId, utilities).execute();
					break;
				case 2:
					try {
						mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
						JSONObject props = new JSONObject();
						props.put("User ID", userId);
						mixpanel.track("Mark spam", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
					materialDialog.title(getApplicationContext().getResources().getString(R.string.flag_question_dialog_item_report_mark_as_spam_title));
					materialDialog.iconRes(android.R.drawable.ic_dialog_info);
					materialDialog.content(getApplicationContext().getResources().getString(R.string.flag_question_dialog_item_report_mark_as_spam_message));
					materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
					materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
					materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
					materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
					materialDialog.buttonRippleColorRes(R.color.dialogRipple);
					materialDialog.callback(new MaterialDialog.ButtonCallback(){

						@Override
						public void onPositive(MaterialDialog dialog) {
							// The flag is sent only after this second confirmation. Cancel sends
							// nothing.
							new FlagPut(userId, password, questionId).execute();
						}
					});
					materialDialog.show();
					break;
				}
			}
		});
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}

	private void createPreviewDialog() {
		// The dialog object is reused, but setContentView gives fresh views each time, so text,
		// attachments and listeners reflect the current answer.
		if(reviewDialog == null){
			reviewDialog = new Dialog(this, R.style.CommentDialog);
		}
		reviewDialog.setContentView(R.layout.custom_answer_question_review_layout);
		TextView reviewContentTextView = (TextView) reviewDialog.findViewById(R.id.custom_answer_question_review_content_textview);
		ImageButton reviewPictureImageButton = (ImageButton) reviewDialog.findViewById(R.id.custom_answer_question_review_picture_imagebutton);
		final ImageButton reviewAudioImageButton = (ImageButton) reviewDialog.findViewById(R.id.custom_answer_question_review_audio_imagebutton);
		LinearLayout reviewPositiveLinearLayout = (LinearLayout) reviewDialog.findViewById(R.id.custom_answer_question_review_positive_linearlayout);
		LinearLayout reviewNegativeLinearLayout = (LinearLayout) reviewDialog.findViewById(R.id.custom_answer_question_review_negative_linearlayout);

		reviewContentTextView.setText(answerEditText.getText().toString());
		if(isAttachPicture) {
			reviewPictureImageButton.setImageBitmap(answerBitmap);
			reviewPictureImageButton.setVisibility(View.VISIBLE);
		} else {
			reviewPictureImageButton.setVisibility(View.GONE);
		}
		if(isAttachAudio) {
			reviewAudioImageButton.setVisibility(View.VISIBLE);
			reviewAudioImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any playing or loading question audio is stopped first, so the two clips
					// never play at once.
					if(questionCustomMediaPlayer != null && questionCustomMediaPlayer.isPlaying()) {
						questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
						questionCustomMediaPlayer.stop();
						questionCustomMediaPlayer.reset();
					} else if(questionCustomMediaPlayer != null && questionCustomMediaPlayer.isLoading()) {
						questionCustomMediaPlayer.interrupt();
					}

					// The button toggles. When idle, the answer clip is reset and reloaded from
					// audioPath, so it always plays from the start. When playing, it stops.
					if(answerCustomMediaPlayer != null && !answerCustomMediaPlayer.isPlaying()) {
						reviewAudioImageButton.setImageResource(R.drawable.custom_audio_stop_dark_button);
						answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_stop_dark_button);
						answerCustomMediaPlayer.reset();
						// Failures are only logged. The icons have already switched to the stop
						// image.
						try {
							answerCustomMediaPlayer.setDataSource(audioPath);
							answerCustomMediaPlayer.prepare();
							answerCustomMediaPlayer.start();

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if(answerCustomMediaPlayer != null && answerCustomMediaPlayer.isPlaying()) {
						reviewAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerCustomMediaPlayer.stop();
					}
				}
			});
		} else {
			reviewAudioImageButton.setVisibility(View.GONE);
		}
		
		reviewPositiveLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Review - Click Post", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Dismissed before the post starts, so the review cannot be pressed twice.
				reviewDialog.dismiss();
				new answerPost().execute();
			}
		});
		reviewNegativeLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Review - Click Cancel", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				reviewDialog.dismiss();
			}
		});

		Window window = reviewDialog.getWindow();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 90% of the screen in each direction. A 1080x1920 display gives 972x1728.
		window.setLayout((int) (metrics.widthPixels*0.9),(int) (metrics.heightPixels*0.9));
		window.getAttributes().alpha=1.0f;

		// Only the Post and Cancel areas close the review.
		reviewDialog.setCanceledOnTouchOutside(false);

		reviewDialog.show();
	}
}
