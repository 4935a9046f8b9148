/*
 * Shows the waiting screen for an open live-help request. It has a description built from the
 * student's target and medium languages and the configured countdown minutes, a countdown text and
 * an abort link. onCreate loads and sorts the language arrays and reads the minutes, so
 * onCreateView can then format them into the description. Creating the view also starts the
 * activity's step-3 waiting timer, and setWaitingTimerText is the method that writes the countdown
 * text. onAttach requires the host activity to implement OnFragmentInteractionListener.
 */
package com.norroza.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaBaseFragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AskNorrozaLive_Step3Fragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link AskNorrozaLive_Step3Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AskNorrozaLive_Step3Fragment extends NorrozaBaseFragment {

    public static final String TAG = "AskNorrozaLive_Step3Fragment";

    private OnFragmentInteractionListener mListener;

    private String livehelp_countdown_minutes;

    private String[] languagesCode;
    private String[] languagesName;

    TextView descriptionTextView;
    TextView countDownTimerTextView;
    TextView abortSessionTextView;

    public AskNorrozaLive_Step3Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AskNorrozaLive_Step3Fragment.
     */
    public static AskNorrozaLive_Step3Fragment newInstance() {
        // The fragment gets no arguments attached, so getArguments() returns null in onCreate.
        AskNorrozaLive_Step3Fragment fragment = new AskNorrozaLive_Step3Fragment();
        Bundle args = new Bundle();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The incoming-call screen's reject handler comes back to this screen when
        // fragmentBeforeIncomingCall holds this same name.
        AskNorrozaLive.actualFragment = "step_3_fragment";

        if (getArguments() != null) {
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Defaults to "3" when the configuration has no countdown value; it is used only as
        // display text in the description.
        this.livehelp_countdown_minutes = prefs.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_COUNTDOWN_MINUTES", "3");

        // get languages array
        languagesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
        // Loaded and sorted here, before onCreateView looks language names up in these arrays.
        languagesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.languages_name);

        // sort languages arrays
        utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);

        // Cleared again in onStop, together with the orientation reset.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ask_live_help_step3, container, false);

        descriptionTextView = (TextView)view.findViewById(R.id.ask_live_help_step3_description_textview);

        String targetLanguage;
        // Both "zh" and "zs" map to one fixed Chinese label from resources instead of an array
        // lookup; every other code goes through getLanguageNameFromLanguageCode.
        if(((AskNorrozaLive)getActivity()).getStdTargetLanguage().equals("zh") || ((AskNorrozaLive)getActivity()).getStdTargetLanguage().equals("zs")){
            targetLanguage = getActivity().getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
        }else{
            targetLanguage = utilities.getLanguageNameFromLanguageCode(((AskNorrozaLive)getActivity()).getStdTargetLanguage(), languagesCode, languagesName);
        }
        String mediumLanguage;
        if(((AskNorrozaLive)getActivity()).getStdMediumLanguage().equals("zh") || ((AskNorrozaLive)getActivity()).getStdMediumLanguage().equals("zs")){
            mediumLanguage = getActivity().getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
        }else{
            mediumLanguage = utilities.getLanguageNameFromLanguageCode(((AskNorrozaLive)getActivity()).getStdMediumLanguage(), languagesCode, languagesName);
        }
        // Format arguments go in this order: target language name, medium language name, countdown
        // minutes; with default settings the last one is "3".
        descriptionTextView.setText(getActivity().getApplicationContext().getResources().getString(
                R.string.ask_live_help_step3_description_string, targetLanguage, mediumLanguage, this.livehelp_countdown_minutes));

        // Filled only through setWaitingTimerText; startStep3WaitingTimer is called at the end of
        // this method, after this field is bound.
        countDownTimerTextView = (TextView) view.findViewById(R.id.ask_live_help_step3_count_down_timer_textview);

        abortSessionTextView = (TextView)view.findViewById(R.id.ask_live_help_step3_abort_session_textview);
        abortSessionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless the network check passes. When online, the waiting timer
                // is stopped first, then the request is marked "request_closed" through
                // callLiveHelpRequestPut, and then the session is aborted.
                if(utilities.isConnectedToNetwork(getActivity(),
                        getActivity().findViewById(R.id.ask_live_help_relativelayout), true)){

                    ((AskNorrozaLive)getActivity()).stopStep3WaitingTimer();
                    ((AskNorrozaLive)getActivity()).callLiveHelpRequestPut("request_closed");
                    ((AskNorrozaLive)getActivity()).abortSession();
                }
            }
        });

        ((AskNorrozaLive)getActivity()).startStep3WaitingTimer();

        return view;
    }

    /**
     * Swallows the NullPointerException raised if this is called before onCreateView has bound
     * countDownTimerTextView.
     */
    public void setWaitingTimerText(String timeToDisplay){
        try {
            countDownTimerTextView.setText(timeToDisplay);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // event trigger
    public void onButtonPressed(Uri uri) {
        // Does nothing after onDetach has cleared the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host activity does not implement the listener, rethrowing
        // with the activity named in the message.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the portrait lock from onCreateView and the keep-screen-on flag from onCreate.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
