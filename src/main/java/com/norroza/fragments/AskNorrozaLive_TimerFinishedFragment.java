/*
 * Shows the screen reached once the step-3 waiting time has run out: a text naming the configured
 * countdown minutes and two actions, close the request or post it again. Posting again reopens the
 * request, resets the activity's step-3 waiting timer and replaces this screen with the step-3
 * fragment, whose view creation starts that timer again. The instance is retained, so when
 * restoring, onCreateView reuses the retained view and its text views.
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.utilities.Utilities;

import java.io.Serializable;

public @TargetApi(11) class AskNorrozaLive_TimerFinishedFragment extends NorrozaBaseFragment implements Serializable{
    private static final String TAG = AskNorrozaLive_TimerFinishedFragment.class.getSimpleName();

    private View view;

    private static final String INCOME_WINDOW_SHOW = "WINDOW_SHOW_TMER'";

    private TextView detailsTextView;
    private TextView abortSessionTextView;
    private TextView postAgainTextView;

    protected Utilities utilities = new Utilities();

    /**
     * Takes no arguments; the screen needs only shared preferences and the activity.
     */
    public static AskNorrozaLive_TimerFinishedFragment newInstance() {
        AskNorrozaLive_TimerFinishedFragment fragment = new AskNorrozaLive_TimerFinishedFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Posts what set to 1 to the activity's static handler, where the incoming-call screen
        // posts 0.
        AskNorrozaLive.getAskLiveHelpHandler.sendEmptyMessage(1);

        // Inflates on a fresh start, or when no view was retained; otherwise the retained view and
        // its three text views are reused.
        if (savedInstanceState == null || view == null)
        {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_ask_live_help_timer_finished, container, false);

            detailsTextView = (TextView) view.findViewById(R.id.ask_live_help_timer_finished_resume_textview);
            abortSessionTextView = (TextView) view.findViewById(R.id.ask_live_help_timer_finished_abort_session_textview);
            postAgainTextView = (TextView) view.findViewById(R.id.ask_live_help_timer_finished_post_again_textview);
        }

        // Read on every view creation, so the text follows the current setting; defaults to "3"
        // when unset.
        SharedPreferences prefs = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        String livehelp_countdown_minutes = prefs.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_COUNTDOWN_MINUTES", "3");

        detailsTextView.setText(getActivity().getApplicationContext().getResources().getString(
                R.string.ask_live_help_timer_finished_resume_string, livehelp_countdown_minutes));

        // Listeners are bound again on every call, replacing any set earlier on a reused view.
        abortSessionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(utilities.isConnectedToNetwork(getActivity(),
                        getActivity().findViewById(R.id.ask_live_help_relativelayout), true)){

                    ((AskNorrozaLive)getActivity()).callLiveHelpRequestPut("request_closed");
                    ((AskNorrozaLive)getActivity()).abortSession();
                }
            }
        });

        postAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing happens offline. Otherwise the event is sent, the request reopened with
                // "request_open" and the waiting timer reset, and only after that reset is step 3
                // shown, whose onCreateView starts the timer.
                if(utilities.isConnectedToNetwork(getActivity(),
                        getActivity().findViewById(R.id.ask_live_help_relativelayout), true)){

                    ((AskNorrozaLive)getActivity()).sendPostAgainMixpanelEvent();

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
        // Retention keeps the view field across recreation, which lets onCreateView skip
        // inflation.
        setRetainInstance (true);
        // Records this screen for the activity, in the same static field the incoming-call and
        // step-3 fragments set.
        AskNorrozaLive.actualFragment = "timer_finished_fragment";
        Log.d(TAG, "onCreate() from Menu_MessageChat_IncomeCallFragment");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop() {
        // Releases the portrait lock taken in onCreateView.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onStop();
        Log.d(TAG, "onDestroy() from Menu_MessageChat_IncomeCallFragment");
    }
}
