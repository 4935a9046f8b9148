/*
 * Runs the in-call screen of a live-help audio or video call. onCreate reads the free-seconds and
 * per-minute price settings and builds a headset receiver, onCreateView reads the call and partner
 * details from the arguments and lays out the views for the call type, and onStart either accepts
 * the activity's current incoming session or starts an outgoing one with a looping beep. Billing
 * has two phases: a countdown over the free seconds, then a chronometer that adds the minute price
 * at each whole minute. The host AskNorrozaLive activity owns the session and receives the charge
 * and hang-up reports, and the static fields actualFragment and isCallInFreeTime on that class
 * carry state out of this fragment.
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.utilities.Utilities;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The annotation only tells lint that API 11 calls are intended; it adds no runtime version check.
 */
@TargetApi(11)
public class AskNorrozaLive_ConversationFragment extends NorrozaBaseFragment implements Serializable {

    /**
     * Fills the partner picture, country flag and country name in initViews.
     */
    protected Utilities utilities = new Utilities();

    private TextView freeTimerTextView, audioCallTextView, videoCallTextView, creditsSpentTextView, partnerCountryTextView;
    private TextView partnerNameTextView;
    private CountDownTimer freeCountDownTimer;
    private Chronometer callTimerChrono;
    /**
     * callDurationSeconds is rewritten on every paid-phase tick; creditsSpent is only ever
     * increased, and both are reported on hang-up and through the string getters.
     */
    private int callDurationSeconds, creditsSpent;

    private LayoutInflater inflater;
    private ViewGroup container;

    private String TAG = AskNorrozaLive_ConversationFragment.class.getSimpleName();
    /**
     * Holds a StartConversationReason ordinal; a missing argument leaves 0, which onStart treats
     * as an incoming call to accept.
     */
    private int startReason;
    private View view, remoteVideoView;

    private ArrayList<Integer> opponents;

    /**
     * Both settings are read as strings with an empty default and parsed only when the free timer
     * starts or a minute is charged; an empty value makes Integer.parseInt throw
     * NumberFormatException at that point.
     */
    private String livehelp_free_seconds;
    private String livehelp_price_minute;

    /**
     * Filled from the arguments in onCreateView and again in onStart; partnerQbId is read only in
     * onStart and is sent only in the outgoing call's user info.
     */
    private String partnerId, partnerFbId, partnerName, partnerProfilePic, partnerCountry, sessionID, partnerQbId;
    private LinearLayout partnerInfoLinearLayout;
    private ToggleButton videocamToggleButton, micToggleButton, speakerToggleButton;
    private ImageButton handUpImageButton;
    private ImageView partnerProfilePicImageView, partnerCountryFlagImageView;

    /**
     * Makes onStart accept or start the call only once per fragment instance, because onStart runs
     * again each time the fragment returns after onStop.
     */
    private boolean isMessageProcessed;

    private boolean isVideoEnabled = true;
    /**
     * Mirrors what the mic button last sent to the session; it starts true, so the first tap
     * mutes.
     */
    private boolean isAudioEnabled = true;
    private ToggleButton switchCameraToggle;
    private View localVideoView;
    private List<QBUser> allUsers = new ArrayList<>();
    /**
     * Compared with the QuickBlox audio and video conference type values; any value other than
     * audio gets the video layout.
     */
    private int qbConferenceType;
    /**
     * Non-null only while the outgoing beep plays; stopOutBeep releases it and sets it back to
     * null.
     */
    private MediaPlayer ringtone;
    /**
     * Each flag keeps its timer from being started twice; the matching stop method clears it so
     * the timer can run again.
     */
    private boolean isFreeTimerStarted = false;
    private boolean isCallTimerStarted = false;

    /**
     * Set once the remote video shows and cleared in onStop; toggleCamera shows the switch-camera
     * button only while it is true.
     */
    private boolean isVideoConnected = false;

    private LinearLayout connectingLinearLayout,creditsSpentLinearLayout;

    private ImageView imgMyCameraOff;

    /**
     * Stays NONE until the user taps the camera button, after which it records only the user's
     * choice, never the automatic switch-off in onPause.
     */
    private CameraState cameraState = CameraState.NONE;

    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NorrozaApplication.log_i(TAG,"onCreate() from "+TAG);

        super.onCreate(savedInstanceState);

        // Records in a static field on the activity class that the conversation screen is now the
        // active one.
        AskNorrozaLive.actualFragment = "conversation_call_fragment";

        // Both values come from the USER_DATA preferences and are only logged here.
        SharedPreferences settings = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        livehelp_free_seconds = settings.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_FREE_SECONDS", "");
        livehelp_price_minute = settings.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_PRICE_MINUTE", "");

        NorrozaApplication.log_i(TAG, "livehelp_free_seconds: " + livehelp_free_seconds);
        NorrozaApplication.log_i(TAG, "livehelp_price_minute: " + livehelp_price_minute);

        // The filter and receiver are built once here; onStart registers the receiver and onStop
        // unregisters it, so each start is paired with one stop.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        audioStreamReceiver = new AudioStreamReceiver();

        // Keep Screen On
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Binds the views and fills the partner name, picture and country, so the partner fields and
     * both country arrays must already be set, which onCreateView does before calling it.
     */
    private void initViews(View view) {
        localVideoView = view.findViewById(R.id.ask_norroza_live_fragment_conversation_local_videoview);
        remoteVideoView = view.findViewById(R.id.ask_norroza_live_fragment_conversation_remote_videoview);

        switchCameraToggle = (ToggleButton)view.findViewById(R.id.ask_norroza_live_fragment_conversation_switchCameraToggle);
        videocamToggleButton = (ToggleButton)view.findViewById(R.id.ask_norroza_live_conversation_videocam_togglebutton);
        speakerToggleButton = (ToggleButton)view.findViewById(R.id.ask_norroza_live_conversation_speaker_togglebutton);
        micToggleButton = (ToggleButton)view.findViewById(R.id.ask_norroza_live_conversation_mic_togglebutton);
        handUpImageButton = (ImageButton)view.findViewById(R.id.ask_norroza_live_conversation_fragment_hand_up_imagebutton);
        partnerInfoLinearLayout = (LinearLayout)view.findViewById(R.id.ask_live_help_fragment_conversation_audio_call_user_info);
        audioCallTextView = (TextView)view.findViewById(R.id.ask_live_help_audio_call_textview);
        videoCallTextView = (TextView)view.findViewById(R.id.ask_live_help_video_call_textview);
        partnerNameTextView = (TextView)view.findViewById(R.id.ask_live_help_partner_name_textview);
        partnerNameTextView.setText(partnerName);
        partnerProfilePicImageView = (ImageView)view.findViewById(R.id.ask_live_help_partner_profile_pic_imageview);
        utilities.setUserPicture(partnerProfilePic,partnerFbId,partnerProfilePicImageView);
        partnerCountryFlagImageView = (ImageView)view.findViewById(R.id.ask_live_help_country_flag_imageview);
        partnerCountryTextView = (TextView)view.findViewById(R.id.ask_live_help_country_textview);
        utilities.setCountryFlag(partnerCountry,partnerCountryFlagImageView);
        // Looks the partner country up in the two parallel arrays loaded in onCreateView.
        utilities.setCountryTextView(countriesCode,countriesName,partnerCountry,partnerCountryTextView);
        imgMyCameraOff = (ImageView) view.findViewById(R.id.ask_live_help_imgMyCameraOff);

        // Starts with the media controls disabled and the mic and speaker hidden; the hang-up
        // button is not among them and stays usable.
        actionButtonsEnabled(false);
    }
    /**
     * Parallel arrays, country code and country name at the same index, loaded from resources in
     * onCreateView.
     */
    private String[] countriesCode,countriesName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to portrait for the call; onStop sets the orientation back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        countriesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        countriesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_name);
        view = inflater.inflate(R.layout.fragment_ask_live_help_conversation, container, false);
        this.inflater = inflater;
        this.container = container;

        // Without arguments every partner field stays null and qbConferenceType stays 0.
        if (getArguments() != null) {
            opponents = getArguments().getIntegerArrayList("opponents");
            qbConferenceType = getArguments().getInt("conference_type");
            startReason = getArguments().getInt("start_conversation_reason");
            sessionID = getArguments().getString("sessionID");
            partnerId = getArguments().getString("partner_user_id");
            partnerFbId = getArguments().getString("partner_user_fb_id");
            partnerName = getArguments().getString("partner_user_name");
            partnerCountry = getArguments().getString("partner_user_country");
            partnerProfilePic = getArguments().getString("partner_user_profile_pic");

            NorrozaApplication.log_i(TAG, "partnerName: " + partnerName);
            NorrozaApplication.log_i(TAG, "partnerFbId: " + partnerFbId);
            NorrozaApplication.log_i(TAG, "partnerProfilePic: " + partnerProfilePic);
        }

        // Order matters: initViews needs the partner fields read above, and initButtonsListener
        // and setUpUiByCallType use the views that initViews binds.
        initViews(view);
        initButtonsListener();
        setUpUiByCallType(qbConferenceType);

        return view;
    }

    /**
     * Hides both video views and the switch-camera button until the call connects, then binds the
     * free-timer text and chronometer that belong to the call type, so later timer calls act on
     * the right pair. The audio branch also hides the camera button and the camera-off image; the
     * connecting block and credits views use the same ids in both branches.
     */
    private void setUpUiByCallType(int qbConferenceType) {
        remoteVideoView.setVisibility(View.INVISIBLE);
        localVideoView.setVisibility(View.INVISIBLE);
        switchCameraToggle.setVisibility(View.INVISIBLE);
        if (qbConferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO.getValue()) {
            connectingLinearLayout = (LinearLayout) view.findViewById(R.id.ask_live_help_fragment_conversation_connecting_linearlayout);
            freeTimerTextView = (TextView) view.findViewById(R.id.ask_live_help_fragment_conversation_audio_free_timer_textview);
            callTimerChrono = (Chronometer)view.findViewById(R.id.ask_live_help_fragment_conversation_audio_call_timer_chronometer);
            creditsSpentLinearLayout = (LinearLayout)view.findViewById(R.id.ask_live_help_conversation_credits_spent_linearlayout);
            creditsSpentTextView = (TextView)view.findViewById(R.id.ask_live_help_conversation_audio_call_credits_spent_textview);
            connectingLinearLayout.setVisibility(View.VISIBLE);
            freeTimerTextView.setVisibility(View.INVISIBLE);
            callTimerChrono.setVisibility(View.INVISIBLE);
            creditsSpentLinearLayout.setVisibility(View.INVISIBLE);
            audioCallTextView.setVisibility(View.VISIBLE);
            videoCallTextView.setVisibility(View.GONE);
            videocamToggleButton.setVisibility(View.GONE);
            imgMyCameraOff.setVisibility(View.INVISIBLE);
        } else {
            connectingLinearLayout = (LinearLayout) view.findViewById(R.id.ask_live_help_fragment_conversation_connecting_linearlayout);
            freeTimerTextView = (TextView) view.findViewById(R.id.ask_live_help_fragment_conversation_video_free_timer_textview);
            callTimerChrono = (Chronometer)view.findViewById(R.id.ask_live_help_fragment_conversation_video_call_timer_chronometer);
            creditsSpentLinearLayout = (LinearLayout)view.findViewById(R.id.ask_live_help_conversation_credits_spent_linearlayout);
            creditsSpentTextView = (TextView)view.findViewById(R.id.ask_live_help_conversation_audio_call_credits_spent_textview);
            connectingLinearLayout.setVisibility(View.VISIBLE);
            freeTimerTextView.setVisibility(View.INVISIBLE);
            creditsSpentLinearLayout.setVisibility(View.INVISIBLE);
            videoCallTextView.setVisibility(View.VISIBLE);
            audioCallTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the partner card for the two video views and marks video as connected, which lets
     * toggleCamera show the switch-camera button again after the camera is re-enabled.
     */
    public void displayVideoViewOnceConnected() {
        partnerInfoLinearLayout.setVisibility(View.GONE);
        remoteVideoView.setVisibility(View.VISIBLE);
        localVideoView.setVisibility(View.VISIBLE);
        isVideoConnected = true;
        switchCameraToggle.setVisibility(View.VISIBLE);
    }

    /**
     * Sets both enabled and activated on the camera, switch-camera, camera-off image, mic and
     * speaker controls, and also shows or hides the mic and speaker buttons. The camera controls
     * stay visible when disabled.
     */
    public void actionButtonsEnabled(boolean enability) {

        // enable or disable the action buttons
        videocamToggleButton.setEnabled(enability);
        switchCameraToggle.setEnabled(enability);
        imgMyCameraOff.setEnabled(enability);
        micToggleButton.setEnabled(enability);
        speakerToggleButton.setEnabled(enability);

        videocamToggleButton.setActivated(enability);
        switchCameraToggle.setActivated(enability);
        imgMyCameraOff.setActivated(enability);
        micToggleButton.setActivated(enability);
        speakerToggleButton.setActivated(enability);

        if(enability == true) {
            micToggleButton.setVisibility(View.VISIBLE);
            speakerToggleButton.setVisibility(View.VISIBLE);
        } else {
            micToggleButton.setVisibility(View.GONE);
            speakerToggleButton.setVisibility(View.GONE);
        }
    }

    private AudioStreamReceiver audioStreamReceiver;
    private IntentFilter intentFilter;
    @Override
    public void onStart() {

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering here delivers the current
        // headset state at once and sets the speaker toggle to match.
        getActivity().registerReceiver(audioStreamReceiver, intentFilter);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStart();

        // Reads the arguments again, this time including the partner QuickBlox id, which
        // onCreateView does not read.
        if (getArguments() != null) {
            partnerId = getArguments().getString("partner_user_id");
            partnerFbId = getArguments().getString("partner_user_fb_id");
            partnerQbId = getArguments().getString("partner_user_qb_id");
            partnerName = getArguments().getString("partner_user_name");
            partnerCountry = getArguments().getString("partner_user_country");
            partnerProfilePic = getArguments().getString("partner_user_profile_pic");
        }

        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_ID",partnerId);
        userInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_FB_ID",partnerFbId);
        userInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_QB_ID",partnerQbId);
        userInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_NAME",partnerName);
        userInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_COUNTRY",partnerCountry);
        userInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_PROFILE_PIC",partnerProfilePic);
        userInfo.put("QB_USER_INFO_CALL_CONTEXT","QB_USER_INFO_CALL_CONTEXT_LIVE_HELP");

        // All partner fields travel to the other side as one JSON string under the single key
        // QB_USER_INFO_JSON, next to a call-context marker for live help.
        JSONObject userInfoObj = new JSONObject(userInfo);
        Map<String, String> userInfoForQb = new HashMap<>();
        userInfoForQb.put("QB_USER_INFO_JSON",userInfoObj.toString());

        // The session comes from the activity and is used without a null check, so a current
        // session must exist by the time this fragment starts.
        QBRTCSession session = ((AskNorrozaLive) getActivity()).getCurrentSession();

        if (!isMessageProcessed) {
            // An incoming call is accepted with the user info the session already carries; any
            // other reason starts a new call with the map built above and plays the waiting beep.
            if (startReason == StartConversationReason.INCOME_CALL_FOR_ACCEPTION.ordinal()) {
                session.acceptCall(session.getUserInfo());
            }else {
                session.startCall(userInfoForQb);
                startOutBeep();
            }
            isMessageProcessed = true;
        }
    }

    private void startOutBeep() {

        // Loops until stopOutBeep stops it, which the hang-up button and onStop both call.
        ringtone =  MediaPlayer.create(getActivity(), R.raw.beep);
        ringtone.setLooping(true);
        ringtone.start();
    }

    /**
     * Can be called any number of times: the null check and the reset to null make later calls do
     * nothing.
     */
    public void stopOutBeep() {

        if (ringtone != null) {
            // An exception from stop is only printed, so release still runs and the field is still
            // cleared.
            try {
                ringtone.stop();

            } catch(IllegalStateException e) {
                e.printStackTrace();
            } catch(Exception e) {
                e.printStackTrace();
            }

            ringtone.release();
            ringtone = null;

        }
    }


    /**
     * Runs once per started free phase: it replaces the connecting block with the free countdown
     * and shows the credits as 0. The countdown lasts the configured seconds, ticking once per
     * second; with 30 free seconds it runs 30000 ms.
     */
    public void startFreeTimer() {
        NorrozaApplication.log_i(TAG, "startFreeTimer !");
        if (!isFreeTimerStarted) {
            isFreeTimerStarted = true;
            AskNorrozaLive.isCallInFreeTime = true;
            connectingLinearLayout.setVisibility(View.GONE);
            callTimerChrono.setVisibility(View.GONE);
            freeTimerTextView.setVisibility(View.VISIBLE);
            creditsSpentLinearLayout.setVisibility(View.VISIBLE);
            creditsSpentTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_conversation_credits_spent_value_string,"0"));
            freeCountDownTimer = new CountDownTimer(Integer.parseInt(livehelp_free_seconds) * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left are shown with a leading minus and zero padding: 45 shows
                    // "- 00:45", 7 shows "- 00:07", and 0 shows "00:00".
                    int timeToDisplay = (int) (millisUntilFinished / 1000);
                    if(timeToDisplay >= 10) {
                        freeTimerTextView.setText("- 00:" + timeToDisplay);
                    } else if(timeToDisplay > 0) {
                        freeTimerTextView.setText("- 00:0" + timeToDisplay);
                    } else {
                        freeTimerTextView.setText("00:00");
                    }
                }

                // When the free time runs out the paid phase starts on its own, with no call from
                // outside.
                public void onFinish() {
                    stopFreeTimer();
                    startCallTimer();
                }
            }.start();
        }
    }
    /**
     * Swaps the free countdown for the chronometer and clears the started flag; the cancel is
     * guarded because onStop calls this even when no countdown was ever created.
     */
    public void stopFreeTimer() {
        NorrozaApplication.log_i(TAG, "stopFreeTimer !");
        freeTimerTextView.setVisibility(View.GONE);
        callTimerChrono.setVisibility(View.VISIBLE);
        isFreeTimerStarted = false;
        if(freeCountDownTimer != null) {
            freeCountDownTimer.cancel();
        }
    }

    /**
     * Marks the call as out of free time and sets the chronometer base to now, so elapsed seconds
     * count from the start of the paid phase rather than from the call's start.
     */
    public void startCallTimer() {
        NorrozaApplication.log_i(TAG, "startCallTimer !");
        if(!isCallTimerStarted) {
            AskNorrozaLive.isCallInFreeTime = false;

            callTimerChrono.setBase(SystemClock.elapsedRealtime());
            callTimerChrono.setVisibility(View.VISIBLE);
            callTimerChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // The chronometer ticks once as it starts and then about every second, so the
                    // first tick sees 0 seconds, and 0 % 60 is 0, which charges the first minute
                    // at once. With a price of 5, credits read 5 at 0 s, 10 at 60 s and 15 at 120
                    // s.
                    long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                    callDurationSeconds = (int)(elapsedMillis / 1000);
                    NorrozaApplication.log_i(TAG, "callDurationSeconds: " + callDurationSeconds);
                    if(callDurationSeconds % 60 == 0) {
                        creditsSpent = creditsSpent + Integer.parseInt(livehelp_price_minute);
                        ((AskNorrozaLive)getActivity()).playBipIndicator();
                        ((AskNorrozaLive)getActivity()).callLiveHelpCallPut("in_call");
                    }
                    NorrozaApplication.log_i(TAG, "creditsSpent: " + creditsSpent);
                    creditsSpentTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_conversation_credits_spent_value_string,String.valueOf(creditsSpent)));
                }
            });
            callTimerChrono.start();
            isCallTimerStarted = true;
        }
    }
    /**
     * The null check covers calls made before onCreateView has bound the chronometer. A later
     * startCallTimer resets the base, so the seconds count restarts at 0 while creditsSpent keeps
     * its total.
     */
    public void stopCallTimer() {
        NorrozaApplication.log_i(TAG, "stopCallTimer !");
        if(callTimerChrono != null) {
            callTimerChrono.setVisibility(View.INVISIBLE);
            callTimerChrono.stop();
            isCallTimerStarted = false;
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        if (cameraState != CameraState.DISABLED_FROM_USER
                && qbConferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO.getValue()) {

        }
    }

    @Override
    public void onPause() {
        // The camera is switched off whenever the fragment pauses, unless the user already turned
        // it off; cameraState is left as it was.
        if (cameraState != CameraState.DISABLED_FROM_USER) {
            toggleCamera(false);
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        // onStop undoes the portrait lock from onCreateView and the keep-screen-on flag from
        // onCreate and onStart. It also stops the beep and the free countdown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Cleared so that toggleCamera will not show the switch-camera button again until
        // displayVideoViewOnceConnected runs.
        isVideoConnected = false;

        super.onStop();
        stopOutBeep();
        stopFreeTimer();
        // Balances the registration in onStart; the keep-screen-on flag set in both onCreate and
        // onStart is cleared next.
        getActivity().unregisterReceiver(audioStreamReceiver);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each handler fetches the session from the activity at tap time and does nothing to the call
     * when there is none.
     */
    private void initButtonsListener() {

        switchCameraToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((AskNorrozaLive) getActivity()).getCurrentSession() != null) {
                    ((AskNorrozaLive) getActivity()).getCurrentSession().switchCapturePosition(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                    NorrozaApplication.log_i(TAG, "Camera was switched!");
                }
            }
        });

        videocamToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between user-disabled and user-enabled; from the starting NONE state the
                // first tap turns the camera off.
                if (cameraState != CameraState.DISABLED_FROM_USER) {
                    toggleCamera(false);
                    cameraState = CameraState.DISABLED_FROM_USER;
                } else {
                    toggleCamera(true);
                    cameraState = CameraState.ENABLED_FROM_USER;
                }
            }
        });

        speakerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only switches the session's audio output; the toggle's checked state is also set
                // by AudioStreamReceiver when the headset state changes.
                if(((AskNorrozaLive) getActivity()).getCurrentSession() != null) {
                    NorrozaApplication.log_i(TAG, "speakerToggleButton - switchAudioOutput");
                    ((AskNorrozaLive) getActivity()).getCurrentSession().switchAudioOutput();
                }
            }
        });

        micToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((AskNorrozaLive) getActivity()).getCurrentSession() != null) {
                    // The flag changes only when a session exists, so it stays in step with what
                    // the session was last told.
                    if(isAudioEnabled) {
                        NorrozaApplication.log_i(TAG, "Mic is off!");
                        ((AskNorrozaLive) getActivity()).getCurrentSession().setAudioEnabled(false);
                        isAudioEnabled = false;
                    } else {
                        NorrozaApplication.log_i(TAG, "Mic is on!");
                        ((AskNorrozaLive) getActivity()).getCurrentSession().setAudioEnabled(true);
                        isAudioEnabled = true;
                    }
                }
            }
        });

        handUpImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is: stop the beep, lock the controls, end the session, open the
                // call-ended screen with the duration and credits as of this tap, marked "Asker",
                // then report the call as finished.
                stopOutBeep();
                actionButtonsEnabled(false);
                NorrozaApplication.log_i(TAG, "Call is stopped");
                ((AskNorrozaLive) getActivity()).hangUpCurrentSession();
                ((AskNorrozaLive)getActivity()).goToCallEnded(String.valueOf(callDurationSeconds),String.valueOf(creditsSpent),"Asker");
                ((AskNorrozaLive)getActivity()).callLiveHelpCallPut("finished");
                // Disabling the hang-up button last keeps a second tap from ending and reporting
                // the call again.
                handUpImageButton.setEnabled(false);
                handUpImageButton.setActivated(false);
            }
        });
    }

    /**
     * First sizes the camera-off image to the local video view's current size so it covers it;
     * before layout both sizes are 0. Without a session only this resizing happens. With one it
     * sends the video state, syncs the camera toggle, and swaps the camera-off image for the
     * switch-camera button, which comes back only if video has connected.
     */
    private void toggleCamera(boolean isNeedEnableCam) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        displaymetrics.setToDefaults();
        ViewGroup.LayoutParams lp = imgMyCameraOff.getLayoutParams();
        lp.height = localVideoView.getHeight();
        lp.width = localVideoView.getWidth();
        imgMyCameraOff.setLayoutParams(lp);

        if (((AskNorrozaLive) getActivity()).getCurrentSession() != null) {
            ((AskNorrozaLive) getActivity()).getCurrentSession().setVideoEnabled(isNeedEnableCam);
            videocamToggleButton.setChecked(isNeedEnableCam);

            if (isNeedEnableCam) {
                if (isVideoConnected) {
                    switchCameraToggle.setVisibility(View.VISIBLE);
                }
                imgMyCameraOff.setVisibility(View.INVISIBLE);
            } else {
                switchCameraToggle.setVisibility(View.INVISIBLE);
                imgMyCameraOff.setVisibility(View.VISIBLE);
            }
        }
    }

    public void vibrate() {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Vibrate for 60 milliseconds
        v.vibrate(60);
    }

    /**
     * Both getters return the last values as decimal strings, for example "75" and "10".
     */
    public String getCallDurationSeconds() {
        return String.valueOf(callDurationSeconds);
    }

    public String getCreditsSpent() {
        return String.valueOf(creditsSpent);
    }

    /**
     * Logs each headset or Bluetooth SCO update and then reads the "state" extra. For a headset
     * plug event, 0 means unplugged and checks the speaker toggle, and 1 means plugged in and
     * unchecks it. SCO updates carry no "state" extra, so the -1 default leaves the toggle as it
     * is and only redraws it.
     */
    private class AudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                NorrozaApplication.log_i(TAG,"ACTION_HEADSET_PLUG "+intent.getIntExtra("state", -1));
            }
            else if(intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                NorrozaApplication.log_i(TAG,"ACTION_SCO_AUDIO_STATE_UPDATED "+intent.getIntExtra("EXTRA_SCO_AUDIO_STATE", -2));
            }


            if(intent.getIntExtra("state", -1) == 0) {
                speakerToggleButton.setChecked(true);
                NorrozaApplication.log_i(TAG, "speakerToggleButton - setChecked(true)");
            } else if(intent.getIntExtra("state", -1) == 1) {
                speakerToggleButton.setChecked(false);
                NorrozaApplication.log_i(TAG, "speakerToggleButton - setChecked(false)");
            }
            speakerToggleButton.invalidate();

        }
    }

    /**
     * Passed as an ordinal in the arguments and matched with ordinal() in onStart, so reordering
     * the constants changes which calls get accepted.
     */
    public enum StartConversationReason {
        INCOME_CALL_FOR_ACCEPTION,
        OUTCOME_CALL_MADE
    }

    /**
     * NONE means the user has not touched the camera button; the other two record the user's last
     * choice.
     */
    private enum CameraState {
        NONE,
        DISABLED_FROM_USER,
        ENABLED_FROM_USER
    }
}
