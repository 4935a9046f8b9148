/*
 * Binds each question map in the list to a feed row, using settings and credentials read once from
 * the USER_DATA preferences when the adapter is built. Row taps check the network, then open the
 * answer screen or a vote dialog whose choice starts a vote or flag request. One player is shared
 * by all rows, and audioPosition records which row owns it. A clip tap stops any clip, marks the
 * new row and starts audioGet. Each state change calls notifyDataSetChanged so every row redraws
 * its audio controls from the player's state.
 */
package com.norroza.custom.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.AnswerQuestion;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.norroza.mainpage.MainPage;
import com.norroza.utilities.FlagPut;
import com.norroza.utilities.QuestiondownvotePut;
import com.norroza.utilities.QuestionupvotePut;
import com.norroza.utilities.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the question feed (MainPage_QuestionsRV), one per question of questionsList, keyed as
 * MainPage_QuestionsRV.parseQuestionsData puts them. A row shows the asker, the credits, the
 * question with its picture and audio, the time left for a quick answer, the comments and the
 * votes; a tap on it opens the question to answer it. One clip plays at a time.
 */
public class MainPageQuestionsRecyclerViewAdapter extends RecyclerView.Adapter<MainPageQuestionsRecyclerViewAdapter.ItemViewHolder> {

	/**
	 * Tag for the log line written when a clip fails to load.
	 */
	public final String TAG = "MainPageQuestionsRecyclerViewAdapter";

	private FragmentActivity activity;
	private ArrayList<HashMap<String, Object>> data;
	private Utilities utilities;

	/**
	 * Resources of the application context, used for strings, plurals and dimensions.
	 */
	private Resources getAppResources;
	/**
	 * Passed as a pair to setCountryTextView, together with the asker's country code.
	 */
	private String[] countriesCode;
	private String[] countriesName;
	/**
	 * These settings are read once in the constructor, so later changes to the preferences are not
	 * seen by this adapter.
	 */
	private int maxCreditsQuestion;
	private int vipCredits;
	private long quickAnswerTime;
	/**
	 * Widest a question picture may be drawn, in pixels.
	 */
	private float pictureMaxWidth;
	/**
	 * Sent with every vote and flag request; empty strings when nothing is stored.
	 */
	private String userId, password;

	/**
	 * Created lazily by audioGet.onPreExecute and reused for later clips; set back to null by
	 * destroyMediaPlayer.
	 */
	private CustomMediaplayer customMediaPlayer;
	/**
	 * The row whose clip is loading or playing, -1 when none.
	 */
	private int audioPosition = -1;
	/**
	 * Length in milliseconds of the last clip that loaded, shown on the row that plays it.
	 */
	private int audioDuration;

	/**
	 * The list is kept by reference, so the caller, getData and the spam removal all work on the
	 * same list.
	 */
	public MainPageQuestionsRecyclerViewAdapter(FragmentActivity fragmentActivity, ArrayList<HashMap<String, Object>> questionsList, Utilities utilities) {
		this.activity = fragmentActivity;
		this.data = questionsList;
		this.utilities = utilities;

		getAppResources = activity.getApplicationContext().getResources();
		countriesCode = getAppResources.getStringArray(R.array.countries_code_2_digits);
		countriesName = getAppResources.getStringArray(R.array.countries_name);

		SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		// Integer.parseInt throws NumberFormatException if a stored value is not a whole number.
		maxCreditsQuestion = Integer.parseInt(userData.getString("CONFIGURATION_DATA_MAX_CREDITS_QUESTION", "0"));
		vipCredits = Integer.parseInt(userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "25"));
		// The stored value is in minutes.
		quickAnswerTime = Long.parseLong(userData.getString("CONFIGURATION_DATA_QUICK_ANSWER_TIME", "1")) * 60 * 1000;

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen width minus four margins; for example, 1080 px with a 30 px margin gives 960 px.
		pictureMaxWidth = metrics.widthPixels - getAppResources.getDimension(R.dimen.marginOrPadding_10) * 4;
	}

	/**
	 * The same list the rows show; a change made through it only appears after a notify call.
	 */
	public ArrayList<HashMap<String, Object>> getData() {
		return data;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_main_question_item, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ItemViewHolder holder, int position) {
		// Every key read below must be present, since a missing key makes toString throw
		// NullPointerException.
		final HashMap<String, Object> question = data.get(position);

		final String question_id = question.get("QUESTION_ID").toString();
		final String question_type = question.get("QUESTION_TYPE").toString();
		String question_text = question.get("QUESTION_TEXT").toString();
		String question_timestamp = question.get("QUESTION_TIME_STAMP").toString();
		final String comments = question.get("COMMENTS").toString();

		utilities.setUserPicture(question.get("ASKER_PROFILE_PIC").toString(), question.get("ASKER_FB_ID").toString(), holder.askerImageView);
		holder.askerNameTextView.setText(question.get("ASKER_NAME").toString());
		utilities.setCountryFlag(question.get("ASKER_COUNTRY").toString(), holder.flagImageView);
		// Cleared first so a recycled row does not start with the previous question's country
		// text.
		holder.countryTextView.setText("");
		utilities.setCountryTextView(countriesCode, countriesName, question.get("ASKER_COUNTRY").toString(), holder.countryTextView);

		utilities.setCreditsLabel(activity, maxCreditsQuestion, vipCredits, question.get("QUESTION_CREDITS").toString(),
				holder.creditsRelativeLayout, holder.creditsVIPImageView, holder.creditsLXRLinearLayout, holder.creditsTextView,
				holder.askerNameTextView, false, question_type, holder.settingsImageView);

		// A question without text carries the literal string "null", not a Java null.
		if (!question_text.equals("null")) {
			holder.questionTextView.setVisibility(View.VISIBLE);
			holder.questionTextView.setText(question_text);
		} else {
			holder.questionTextView.setVisibility(View.GONE);
		}

		// The timestamp is in seconds, which is why createCountDownTimer multiplies it by 1000.
		holder.informationTextView.setText(utilities.generateQuestionInformation(activity, Long.parseLong(question_timestamp),
				question.get("QUESTION_ANSWERS").toString()));

		utilities.setQuestionOrAnswerPicture(0, activity, question.get("QUESTION_PICTURE").toString(), holder.pictureImageView,
				holder.pictureProgressBar, null, NorrozaApplication.animateFirstListener, pictureMaxWidth);

		// The adapter position is compared with audioPosition to tell whether this row owns the
		// player.
		createAudio(holder, question.get("QUESTION_AUDIO_CLIP").toString(), holder.getAdapterPosition());

		// Rebinding replaces any timer the recycled holder still runs.
		createCountDownTimer(holder, Long.parseLong(question_timestamp));

		// COMMENTS holds a count as text; the same string is parsed again when the dialog opens.
		int commentsCount = Integer.parseInt(comments);
		holder.commentsTextView.setText(getAppResources.getQuantityString(R.plurals.main_page_question_comments_plurals, commentsCount, commentsCount));
		holder.commentsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((CommentHelper) question.get("COMMENTS_HELPER")).showCommentsDialog((MainPage) activity, Integer.parseInt(comments));
			}
		});

		holder.upDownvoteTextView.setText(question.get("VALUE").toString());
		// The own question takes no votes.
		if (userId.equals(question.get("ASKER_ID").toString())) {
			holder.upDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
			// Cleared because a recycled holder may still carry the listener of another question.
			holder.upDownvoteLinearLayout.setOnClickListener(null);
		} else {
			utilities.setUpDownvoteImageView(question.get("VALUE").toString(), holder.upDownvoteImageView);
			holder.upDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {
						// The position is taken at tap time, so the dialog targets the row's
						// current place after insertions or removals.
						createUpDownvoteAndSpamDialog(holder.getAdapterPosition());
					}
				}
			});
		}

		// Captures this binding's id and type, which are replaced when the holder is bound again.
		holder.mainLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {
					goToQuestion(question_id, question_type);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	/**
	 * Votes on the question of a row, or reports it as spam after asking again; a question
	 * reported leaves the feed, as the feed hides flagged questions.
	 */
	private void createUpDownvoteAndSpamDialog(final int position) {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
		materialDialog.title(getAppResources.getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getAppResources.getString(R.string.dialog_positive_3_string));
		materialDialog.negativeText(getAppResources.getString(R.string.dialog_negative_2_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);

		String[] itemTitle = {getAppResources.getString(R.string.good_question_string),
				getAppResources.getString(R.string.bad_question_string),
				getAppResources.getString(R.string.spam_string)};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(activity, itemTitle);
		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {
			@Override
			public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
				// Choosing an item only marks it in the list; nothing is sent until the positive
				// button.
				adapter.setSelected(which);
				adapter.notifyDataSetChanged();
			}
		});
		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Only the three listed choices act; any other value falls through the switch with
				// no effect.
				switch (adapter.getSelectedPosition()) {
					case 0:
						// The vote tasks receive this adapter and the row position along with the
						// credentials.
						new QuestionupvotePut(userId, password, (MainPage) activity, MainPageQuestionsRecyclerViewAdapter.this, position, utilities).execute();
						break;
					case 1:
						new QuestiondownvotePut(userId, password, (MainPage) activity, MainPageQuestionsRecyclerViewAdapter.this, position, utilities).execute();
						break;
					case 2:
						MaterialDialog.Builder spamDialog = new MaterialDialog.Builder(activity);
						spamDialog.title(getAppResources.getString(R.string.flag_question_dialog_item_report_mark_as_spam_title));
						spamDialog.iconRes(android.R.drawable.ic_dialog_info);
						spamDialog.content(getAppResources.getString(R.string.flag_question_dialog_item_report_mark_as_spam_message));
						spamDialog.positiveText(getAppResources.getString(android.R.string.ok));
						spamDialog.negativeText(getAppResources.getString(android.R.string.cancel));
						spamDialog.positiveColorRes(R.color.dialogActionTextPositive);
						spamDialog.negativeColorRes(R.color.dialogActionTextNegative);
						spamDialog.buttonRippleColorRes(R.color.dialogRipple);
						spamDialog.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								// The position was fixed when the first dialog opened, and the id
								// is read again from the list at that position. The request starts
								// before the row leaves the list. notifyItemRemoved follows the
								// removal so the RecyclerView matches the list.
								new FlagPut(userId, password, data.get(position).get("QUESTION_ID").toString()).execute();
								data.remove(position);
								notifyItemRemoved(position);
							}
						});
						spamDialog.show();
						break;
				}
			}
		});
		// The list adapter gets the built dialog.
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}

	/**
	 * The question opens to be answered; AnswerQuestion goes on to its conversation afterwards.
	 */
	private void goToQuestion(String question_id, String question_type) {
		Intent intent = new Intent(activity, AnswerQuestion.class);
		intent.putExtra("QUESTION_ID", question_id);
		intent.putExtra("QUESTION_TYPE", question_type);
		// Names the class of the calling screen.
		intent.putExtra("BEFORE_ACTIVITY", MainPage.class.getName());
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * The time left to answer quickly, from the question's time and CONFIGURATION_DATA_QUICK_ANSWER_TIME;
	 * hidden once it is over.
	 */
	private void createCountDownTimer(final ItemViewHolder holder, long questionTimestamp) {
		// A recycled holder may still run the timer of its previous question.
		if (holder.countDownTimer != null) {
			holder.countDownTimer.cancel();
			holder.countDownTimer = null;
		}

		// Seconds to milliseconds; with the default 1 minute (60000 ms), a question 20 s old gives
		// 20000.
		long elapsed = (utilities.getCurrentUnixTimeStamp() - questionTimestamp) * 1000L;
		// Exactly at the limit, the row stays visible and the timer runs for 0 ms, then hides the
		// row in onFinish.
		if (elapsed > quickAnswerTime) {
			holder.countDownLinearLayout.setVisibility(View.INVISIBLE);
			return;
		}

		holder.countDownLinearLayout.setVisibility(View.VISIBLE);
		// In the example the timer runs 40000 ms. A question time ahead of the device clock gives
		// elapsed at or below zero, and then the full time is used.
		holder.countDownTimer = new CountDownTimer(elapsed <= 0 ? quickAnswerTime : quickAnswerTime - elapsed, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Called about once a second with the time still left.
				holder.countDownTextView.setText(utilities.milliSecondsToTimer(millisUntilFinished));
			}

			@Override
			public void onFinish() {
				holder.countDownLinearLayout.setVisibility(View.INVISIBLE);
			}
		};
		holder.countDownTimer.start();
	}

	/**
	 * Shows the row's clip, if it has one. The shared player plays one row at a time; a tap on
	 * the playing row stops it.
	 */
	private void createAudio(final ItemViewHolder holder, final String path, final int position) {
		// Rows without a clip hide the audio area; both an empty path and the text "null" count as
		// no clip.
		if (path.equals("") || path.equals("null")) {
			holder.audioLinearLayout.setVisibility(View.GONE);
			return;
		}
		holder.audioLinearLayout.setVisibility(View.VISIBLE);
		// Only the owning row reflects the player; every other row shows the plain play state.
		boolean isThisRow = (position == audioPosition) && (customMediaPlayer != null);
		// A loading clip shows the progress wheel in place of the icon, and a playing clip shows
		// the stop icon.
		holder.audioImageView.setImageResource(isThisRow && customMediaPlayer.isPlaying() ? R.drawable.custom_audio_stop_dark_button : R.drawable.custom_audio_play_dark_button);
		holder.audioImageView.setVisibility(isThisRow && customMediaPlayer.isLoading() ? View.GONE : View.VISIBLE);
		holder.audioProgressBar.setVisibility(isThisRow && customMediaPlayer.isLoading() ? View.VISIBLE : View.GONE);
		// The duration is known only after the player is prepared; until then the row shows the
		// play label.
		if (isThisRow && !customMediaPlayer.isLoading()) {
			holder.audioDurationTextView.setText(utilities.milliSecondsToTimer(audioDuration));
		} else {
			holder.audioDurationTextView.setText(getAppResources.getString(R.string.main_page_question_play_audio_string));
		}

		holder.audioLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at tap time, so it matches audioPosition even after rows have moved.
				int clickedPosition = holder.getAdapterPosition();
				boolean wasThisRow = (clickedPosition == audioPosition);
				// Stopping always comes first. A tap on the owning row therefore only stops it,
				// while a tap on another row switches the clip to that row.
				stopAndResetMediaPlayer();
				if (!wasThisRow) {
					audioPosition = clickedPosition;
					// A fresh task each time, since an AsyncTask instance can run only once.
					new audioGet(path).execute();
				}
				// Every row is redrawn, so the old row loses its stop icon and the new row shows
				// the wheel.
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Stops the clip that plays; one still loading is stopped when it is ready.
	 */
	private void stopAndResetMediaPlayer() {
		// A loading player cannot be stopped while it prepares; interrupt only flags it, and
		// onPostExecute resets it.
		if (customMediaPlayer != null) {
			if (customMediaPlayer.isLoading()) {
				customMediaPlayer.interrupt();
			} else {
				if (customMediaPlayer.isPlaying()) {
					customMediaPlayer.stop();
				}
				customMediaPlayer.reset();
			}
		}
		// Cleared in every case, including when there is no player.
		audioPosition = -1;
	}

	/**
	 * Releases the player; one still loading is released when it is ready.
	 */
	public void destroyMediaPlayer() {
		// A loading player is only flagged here, because the background prepare still uses it;
		// onPostExecute releases it.
		if (customMediaPlayer != null) {
			if (customMediaPlayer.isLoading()) {
				customMediaPlayer.needToKill();
			} else {
				customMediaPlayer.release();
			}
			// With the field null, the next clip tap builds a new player.
			customMediaPlayer = null;
		}
	}

	/**
	 * Sets the data source and prepares the player off the UI thread, then starts it unless the
	 * clip was stopped meanwhile or could not be loaded.
	 */
	private class audioGet extends AsyncTask<Void, Void, CustomMediaplayer> {

		/**
		 * Full address of the clip, built in the constructor.
		 */
		String path;
		/**
		 * The task keeps its own reference, so it can still release or reset the player after
		 * destroyMediaPlayer has nulled the field.
		 */
		CustomMediaplayer customMediaplayer;

		public audioGet(String path) {
			// A bare file name is a question clip on the backend.
			if (!path.contains("http")) {
				this.path = "http://media.example/audio/questions/".concat(path);
			} else {
				this.path = path;
			}
		}

		@Override
		protected void onPreExecute() {
			// The shared player is reused across clips, since stop, completion and failure all
			// reset it.
			if (customMediaPlayer == null) {
				customMediaPlayer = new CustomMediaplayer();
			}
			customMediaplayer = customMediaPlayer;
			// Marks the player as loading, so rows draw the wheel and the stop and destroy methods
			// only set flags.
			customMediaplayer.loading();
		}

		@Override
		protected CustomMediaplayer doInBackground(Void... params) {
			try {
				// prepare blocks until the stream is ready, which is why it runs off the UI
				// thread.
				customMediaplayer.setDataSource(path);
				customMediaplayer.prepare();
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				NorrozaApplication.log_i(TAG, "audioGet: " + e.toString());
				// The failure is only flagged; the player is still returned so that onPostExecute
				// handles each outcome in one place.
				customMediaplayer.causeException();
			}
			return customMediaplayer;
		}

		@Override
		protected void onPostExecute(CustomMediaplayer customMediaplayer) {
			// Checked first: the adapter has already dropped this player, so it is released
			// without touching the rows.
			if (customMediaplayer.isKillNeeded()) {
				customMediaplayer.release();
				return;
			}
			// Reset leaves the player ready for another data source, and clearing audioPosition
			// returns every row to the play state.
			if (customMediaplayer.isInterrupted() || customMediaplayer.isException()) {
				customMediaplayer.reset();
				audioPosition = -1;
			} else {
				customMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						// Reset after the clip ends, so the shared player can take the next data
						// source.
						customMediaPlayer.reset();
						audioPosition = -1;
						notifyDataSetChanged();
					}
				});
				// In milliseconds, for the row's duration label.
				audioDuration = customMediaplayer.getDuration();
				customMediaplayer.start();
			}
			// Redraws the rows, since the owning row leaves the loading state in both branches.
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the row's views, found once, plus the row's own countdown timer.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public LinearLayout mainLinearLayout;
		public ImageView askerImageView;
		public TextView askerNameTextView;
		public ImageView flagImageView;
		public TextView countryTextView;
		public RelativeLayout creditsRelativeLayout;
		public ImageView creditsVIPImageView;
		public LinearLayout creditsLXRLinearLayout;
		public TextView creditsTextView;
		public ImageView settingsImageView;
		public TextView questionTextView;
		public ImageView pictureImageView;
		public CircularProgressWheel pictureProgressBar;
		public LinearLayout audioLinearLayout;
		public ImageView audioImageView;
		public CircularProgressWheel audioProgressBar;
		public TextView audioDurationTextView;
		public TextView informationTextView;
		public LinearLayout countDownLinearLayout;
		public TextView countDownTextView;
		public TextView commentsTextView;
		public LinearLayout upDownvoteLinearLayout;
		public ImageView upDownvoteImageView;
		public TextView upDownvoteTextView;
		/**
		 * The timer running for this row, if any; replaced or cancelled at each bind.
		 */
		public CountDownTimer countDownTimer;

		/**
		 * Looks up every view once, so binding does no view lookups.
		 */
		public ItemViewHolder(View v) {
			super(v);
			mainLinearLayout = (LinearLayout) v.findViewById(R.id.custom_main_question_main_linearlayout);
			askerImageView = (ImageView) v.findViewById(R.id.custom_main_question_asker_imageview);
			askerNameTextView = (TextView) v.findViewById(R.id.custom_main_question_askername_textview);
			flagImageView = (ImageView) v.findViewById(R.id.custom_main_question_flag_imageview);
			countryTextView = (TextView) v.findViewById(R.id.custom_main_question_country_textview);
			creditsRelativeLayout = (RelativeLayout) v.findViewById(R.id.custom_main_question_credits_relativelayout);
			creditsVIPImageView = (ImageView) v.findViewById(R.id.custom_main_question_credits_vip_imageview);
			creditsLXRLinearLayout = (LinearLayout) v.findViewById(R.id.custom_main_question_credits_lxr_linearlayout);
			creditsTextView = (TextView) v.findViewById(R.id.custom_main_question_credits_textview);
			settingsImageView = (ImageView) v.findViewById(R.id.custom_main_question_settings_imageview);
			questionTextView = (TextView) v.findViewById(R.id.custom_main_question_question_textview);
			pictureImageView = (ImageView) v.findViewById(R.id.custom_main_question_picture_imageview);
			pictureProgressBar = (CircularProgressWheel) v.findViewById(R.id.custom_main_question_picture_progressbar);
			audioLinearLayout = (LinearLayout) v.findViewById(R.id.custom_main_question_audio_linearlayout);
			audioImageView = (ImageView) v.findViewById(R.id.custom_main_question_audio_imageview);
			audioProgressBar = (CircularProgressWheel) v.findViewById(R.id.custom_main_question_audio_progressbar);
			audioDurationTextView = (TextView) v.findViewById(R.id.custom_main_question_audio_duration_textview);
			informationTextView = (TextView) v.findViewById(R.id.custom_main_question_information_textview);
			countDownLinearLayout = (LinearLayout) v.findViewById(R.id.custom_main_question_countdown_linearlayout);
			countDownTextView = (TextView) v.findViewById(R.id.custom_main_question_countdown_textview);
			commentsTextView = (TextView) v.findViewById(R.id.custom_main_question_comments_textview);
			upDownvoteLinearLayout = (LinearLayout) v.findViewById(R.id.custom_main_question_up_downvote_linearlayout);
			upDownvoteImageView = (ImageView) v.findViewById(R.id.custom_main_question_up_downvote_imageview);
			upDownvoteTextView = (TextView) v.findViewById(R.id.custom_main_question_up_downvote_textview);
		}
	}
}
