/*
 * Shows the end-of-call screen for a free live-help call. It reads the partner and call details
 * from the fragment arguments, shows the partner's picture, and shows a credits-spent value of
 * zero. It offers two actions that go through the hosting AskNorrozaLive activity: closing the
 * request and aborting the session, or reopening the request and returning to the step-3 waiting
 * fragment. Both actions run only when the network check passes. Like the paid screen, it locks
 * portrait orientation from onCreateView until onStop.
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.utilities.Utilities;

import java.io.Serializable;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AskNorrozaLive_CallEndedFreeFragment extends NorrozaBaseFragment implements Serializable{

	private static final String TAG = AskNorrozaLive_CallEndedFreeFragment.class.getSimpleName();
	private static final String INCOME_WINDOW_SHOW = "WINDOW_SHOW_TMER'";

	/**
	 * The inflated view is kept across onCreateView calls and reused, with its widget fields, when
	 * saved state exists.
	 */
	private View view;
	protected Utilities utilities = new Utilities();
	
	private String partnerName;
	private String partnerFbId;
	private String partnerProfilePic;
	private String callDurationSeconds;
	
	private ImageView partnerProfilePicImageView;
	
	private TextView creditsSpentValueTextView;
	private TextView abortSessionTextView;
	private TextView reachSomeoneElseTextView;

	public static AskNorrozaLive_CallEndedFreeFragment newInstance(){

		AskNorrozaLive_CallEndedFreeFragment fragment = new AskNorrozaLive_CallEndedFreeFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		AskNorrozaLive.getAskLiveHelpHandler.sendEmptyMessage(1);
		
		if (getArguments() != null) {

			this.partnerName = getArguments().getString("LIVE_HELP_CALL_ENDED_PARTNER_NAME");
			this.partnerFbId = getArguments().getString("LIVE_HELP_CALL_ENDED_PARTNER_FB_ID");
			this.partnerProfilePic = getArguments().getString("LIVE_HELP_CALL_ENDED_PARTNER_PROFILE_PIC");
			this.callDurationSeconds = getArguments().getString("LIVE_HELP_CALL_ENDED_CALL_DURATION_SECONDS");
		}

		// The layout is inflated and the widgets looked up only when there is no saved state or no
		// view yet.
		if (savedInstanceState == null || view == null) {

			view = inflater.inflate(R.layout.fragment_ask_live_help_call_ended_free, container, false);

			partnerProfilePicImageView = (ImageView) view.findViewById(R.id.ask_norroza_live_call_ended_free_partner_profile_picture);
			creditsSpentValueTextView = (TextView) view.findViewById(R.id.ask_norroza_live_call_ended_free_credits_spent_textview);
			abortSessionTextView = (TextView) view.findViewById(R.id.ask_live_help_call_ended_free_abort_session_textview);
			reachSomeoneElseTextView = (TextView) view.findViewById(R.id.ask_live_help_call_ended_free_reach_other_user_textview);
		}

		utilities.setUserPicture(this.partnerProfilePic, this.partnerFbId, partnerProfilePicImageView);
		
		// The duration argument must be a decimal integer string, or Integer.parseInt throws. For
		// example, 125 seconds formats as "02:05".
		int callDurationSecondsInt = Integer.parseInt(this.callDurationSeconds);
		int minutes = (callDurationSecondsInt % 3600) / 60;
		int seconds = callDurationSecondsInt % 60;
		
		String timeString = String.format("%02d:%02d", minutes, seconds);
		
		// The credits value is always the fixed "0" passed into the same string resource the paid
		// screen uses.
		creditsSpentValueTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_conversation_credits_spent_value_string, "0"));
		
		abortSessionTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The request is marked "request_closed" on the host before abortSession runs.
				if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.ask_live_help_relativelayout), true)) {

					((AskNorrozaLive) getActivity()).callLiveHelpRequestPut("request_closed");
					((AskNorrozaLive) getActivity()).abortSession();
				}
			}
		});
		
		reachSomeoneElseTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The order is to log the event, mark the request "request_open", reset the step-3
				// waiting timer, and then swap in the step-3 fragment, so the timer restarts
				// before that screen appears.
				if (utilities.isConnectedToNetwork(getActivity(), getActivity().findViewById(R.id.ask_live_help_relativelayout), true)) {

					((AskNorrozaLive) getActivity()).sendPostAgainMixpanelEvent();
					((AskNorrozaLive) getActivity()).callLiveHelpRequestPut("request_open");
					((AskNorrozaLive) getActivity()).resetStep3WaitingTimer();
					((AskNorrozaLive) getActivity()).replaceWithStep3Fragment();	
				}
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Records this screen's name in the static AskNorrozaLive.actualFragment.
		AskNorrozaLive.actualFragment = "call_ended_free_fragment";
	}

	@Override
	public void onStart() {

		super.onStart();

	}
	
	@Override
	public void onStop() {
		
		// Releases the portrait lock set in onCreateView.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		super.onStop();

		
		Log.d(TAG, "onDestroy() from Menu_MessageChat_IncomeCallFragment");
	}
}
