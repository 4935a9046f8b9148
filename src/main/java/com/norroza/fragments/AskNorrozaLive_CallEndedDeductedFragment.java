/*
 * Shows the end-of-call screen for a paid live-help call, fills it from the fragment arguments,
 * and collects the user's feedback. The screen shows the partner's picture and name, the call
 * length as mm:ss and the credits spent. The user gives a star rating, answers yes or no to
 * calling again, and types a comment. Listeners store these in the live_help_* fields, and the
 * send button passes them to the hosting AskNorrozaLive activity's callLiveHelpRatingPost.
 * onCreateView locks the activity to portrait and onStop releases the lock. The host must be an
 * AskNorrozaLive, because the send handler casts getActivity() to that type.
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.utilities.Utilities;
import com.nineoldandroids.view.ViewHelper;

import java.io.Serializable;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AskNorrozaLive_CallEndedDeductedFragment extends NorrozaBaseFragment implements Serializable{

	private static final String TAG = AskNorrozaLive_CallEndedDeductedFragment.class.getSimpleName();
	private static final String INCOME_WINDOW_SHOW = "WINDOW_SHOW_TMER'";

	/**
	 * The inflated view is kept on the instance. When onCreateView runs again with saved state,
	 * this view and the widget fields found earlier are reused rather than inflated again.
	 */
	private View view;
	protected Utilities utilities = new Utilities();
	
	private String partnerName;
	private String partnerFbId;
	private String partnerProfilePic;
	private String creditsSpent;
	private String callDurationSeconds;
	
	private ImageView partnerProfilePicImageView;
	
	private TextView callEndedTimeTextView;
	private TextView creditsSpentValueTextView;
	private TextView partnerNameTextView;
	private TextView speakWithUserAgainTextView;
	private TextView sendTextView;
	
	private RatingBar ratingBar;
	
	private EditText commentEditText;
	
	private RadioButton radioButtonYes;
	private RadioButton radioButtonNo;
	
	private TextInputLayout commentTextInputLayout;
	
	/**
	 * The defaults match the initial screen: five stars and "Yes". A rating the user never touches
	 * is sent as "5", while a touched one is sent in float form, such as "4.0".
	 */
	private String live_help_rating = "5";
	private String live_help_comment = "";
	private String live_help_call_again = "1";

	/**
	 * The arguments must be attached by the caller. onCreateView parses callDurationSeconds with
	 * Integer.parseInt, which throws NumberFormatException when the value is absent or not a
	 * decimal integer.
	 */
	public static AskNorrozaLive_CallEndedDeductedFragment newInstance(){

		AskNorrozaLive_CallEndedDeductedFragment fragment = new AskNorrozaLive_CallEndedDeductedFragment();
		Bundle args = new Bundle();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Portrait stays locked until onStop resets it to unspecified.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Sends empty message 1 to the static handler on AskNorrozaLive each time the view is
		// created.
		AskNorrozaLive.getAskLiveHelpHandler.sendEmptyMessage(1);
		
		if (getArguments() != null) {

			this.partnerName = getArguments().getString("LIVE_HELP_CALL_ENDED_PARTNER_NAME");
			this.partnerFbId = getArguments().getString("LIVE_HELP_CALL_ENDED_PARTNER_FB_ID");
			this.partnerProfilePic = getArguments().getString("LIVE_HELP_CALL_ENDED_PARTNER_PROFILE_PIC");
			this.creditsSpent = getArguments().getString("LIVE_HELP_CALL_ENDED_CREDITS_SPENT");
			this.callDurationSeconds = getArguments().getString("LIVE_HELP_CALL_ENDED_CALL_DURATION_SECONDS");
			
			NorrozaApplication.log_i(TAG, "callDurationSeconds: " + callDurationSeconds);
		}

		// The layout is inflated and the widgets looked up only when there is no saved state or no
		// view yet.
		if (savedInstanceState == null || view == null) {

			view = inflater.inflate(R.layout.fragment_ask_live_help_call_ended_deducted, container, false);

			partnerProfilePicImageView = (ImageView) view.findViewById(R.id.ask_norroza_live_call_ended_deducted_partner_profile_picture);
			callEndedTimeTextView = (TextView) view.findViewById(R.id.ask_norroza_live_call_ended_deducted_time_textview);
			creditsSpentValueTextView = (TextView) view.findViewById(R.id.ask_norroza_live_call_ended_deducted_credits_spent_textview);
			partnerNameTextView = (TextView) view.findViewById(R.id.ask_live_help_call_ended_deducted_rate_user_textview);
			ratingBar = (RatingBar) view.findViewById(R.id.ask_live_help_call_ended_deducted_ratingbar);
			speakWithUserAgainTextView = (TextView) view.findViewById(R.id.ask_live_help_call_ended_deducted_speak_with_user_again_textview);
			radioButtonYes = (RadioButton) view.findViewById(R.id.ask_live_help_call_ended_deducted_speak_with_user_again_yes_radiobutton);
			radioButtonNo = (RadioButton) view.findViewById(R.id.ask_live_help_call_ended_deducted_speak_with_user_again_no_radiobutton);
			commentTextInputLayout = (TextInputLayout) view.findViewById(R.id.ask_live_help_call_ended_deducted_comment_textinputlayout);
			commentTextInputLayout.setHint(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_call_ended_leave_public_comment_string));
			commentEditText = (EditText) view.findViewById(R.id.ask_live_help_call_ended_deducted_comment_edittext);
			sendTextView = (TextView) view.findViewById(R.id.ask_live_help_call_ended_free_deducted_send_textview);
		}

		utilities.setUserPicture(this.partnerProfilePic, this.partnerFbId, partnerProfilePicImageView);
		
		int callDurationSecondsInt = Integer.parseInt(this.callDurationSeconds);
		// For example, 3725 seconds gives 3725 % 3600 = 125, then 125 / 60 = 2 minutes, and 3725 %
		// 60 = 5 seconds, so the text is "02:05". Whole hours are not shown.
		int minutes = (callDurationSecondsInt % 3600) / 60;
		int seconds = callDurationSecondsInt % 60;
		
		String timeString = String.format("%02d:%02d", minutes, seconds);
		
		callEndedTimeTextView.setText(timeString);
		creditsSpentValueTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_conversation_credits_spent_value_string, this.creditsSpent));
		partnerNameTextView.setText(this.partnerName);
		speakWithUserAgainTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_call_ended_speak_with_user_again_string, this.partnerName));
		
		// Each radio handler sets the on drawable for itself and the off drawable for the other,
		// so exactly one appears selected. It stores "1" for yes and "0" for no.
		radioButtonYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				AskNorrozaLive_CallEndedDeductedFragment.this.live_help_call_again = "1";
				radioButtonYes.setButtonDrawable(getResources().getDrawable(R.drawable.btn_radio_on_material_light));
				radioButtonNo.setButtonDrawable(getResources().getDrawable(R.drawable.btn_radio_off_material_light));
				
				NorrozaApplication.log_i(TAG, "live_help_call_again: " + live_help_call_again);
			}
		});
		
		radioButtonNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AskNorrozaLive_CallEndedDeductedFragment.this.live_help_call_again = "0";
				radioButtonNo.setButtonDrawable(getResources().getDrawable(R.drawable.btn_radio_on_material_light));
				radioButtonYes.setButtonDrawable(getResources().getDrawable(R.drawable.btn_radio_off_material_light));
				
				NorrozaApplication.log_i(TAG, "live_help_call_again: " + live_help_call_again);
				
			}
		});
		
		
		// The rating is set before the change listener is attached at the next block, so the
		// default "5" in live_help_rating is not replaced by "5.0".
		ratingBar.setRating((float) 5);
		// On Lollipop and later the progress drawable is cast to a LayerDrawable and each of its
		// three layers is colored. Earlier versions tint the whole drawable through
		// DrawableCompat.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			stars.getDrawable(0).setColorFilter(getActivity().getApplicationContext().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
			stars.getDrawable(1).setColorFilter(getActivity().getApplicationContext().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
			stars.getDrawable(2).setColorFilter(getActivity().getApplicationContext().getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        }else{
			Drawable progress = ratingBar.getProgressDrawable();
			DrawableCompat.setTint(progress, getActivity().getApplicationContext().getResources().getColor(R.color.colorPrimary));
		}

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The stored rating is the float as text, for example 3.5 becomes "3.5".
				AskNorrozaLive_CallEndedDeductedFragment.this.live_help_rating = String.valueOf(rating);
				NorrozaApplication.log_i(TAG, "ratingBar::onRatingChanged - rating: " + rating);
			}
		});
		
		commentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Send is usable only when the comment is non-empty. Otherwise it is disabled and
				// dimmed to half alpha.
				int count = s.length();
				if (count >= 1) {

					sendTextView.setEnabled(true);
					ViewHelper.setAlpha(sendTextView, 1.0f);

				} else {

					sendTextView.setEnabled(false);
					ViewHelper.setAlpha(sendTextView, 0.5f);

				}
			}
		});
		
		// The watcher fires only on edits, so the empty starting state has to be set by hand here.
		sendTextView.setEnabled(false);
		ViewHelper.setAlpha(sendTextView, 0.5f);
		
		sendTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The comment text is read at click time, and nothing is posted unless
				// isConnectedToNetwork returns true.
				if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.ask_live_help_relativelayout), true)) {

					live_help_comment = commentEditText.getText().toString();
					((AskNorrozaLive) getActivity()).callLiveHelpRatingPost(live_help_rating, live_help_comment, live_help_call_again);

				}
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Records this screen's name in the static AskNorrozaLive.actualFragment.
		AskNorrozaLive.actualFragment = "call_ended_deducted_fragment";
		
		// Keeps the soft keyboard hidden when the screen opens, even though it has a comment
		// field.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onStart() {

		super.onStart();

	}
	
	@Override
	public void onStop() {
		
		// Undoes the portrait lock set in onCreateView before the fragment stops.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		super.onStop();
	}
}
