/*
 * Runs the on-screen side of a live-help audio or video call over a QuickBlox WebRTC session that
 * the hosting MainPage activity owns. onCreate reads the free-time and per-minute settings from
 * shared preferences. onCreateView reads the partner details from the arguments and lays out the
 * screen for the call type. onStart, once per fragment instance, either accepts the incoming call
 * or starts the outgoing one with a looping beep. Public methods show the connecting layout, run a
 * free countdown that hands over to a paid chronometer, and reveal the video views; button
 * listeners forward camera, speaker, mic and hang-up actions to the current session.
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
import android.util.Log;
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
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_NorrozaLiveNEW;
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

@TargetApi(11)
public class MainPage_NorrozaLive_ConversationFragment extends NorrozaBaseFragment implements Serializable {

    private static final String TAG = MainPage_NorrozaLive_ConversationFragment.class.getSimpleName();

    private static final String INCOME_WINDOW_SHOW = "WINDOW_SHOW_TMER'";

    private View view;
    private LayoutInflater inflater;
    private ViewGroup container;

    protected Utilities utilities = new Utilities();

    /**
     * Conference type read from the arguments; setUpUiByCallType treats only the audio type's
     * getValue() as audio and every other value as video.
     */
    private int qbConferenceType;
    private List<QBUser> opponentsFromCall = new ArrayList<>();
    private boolean isVideoEnabled = true;
    private boolean isAudioEnabled = true;
    private List<QBUser> allUsers = new ArrayList<>();

    private View actionBar;
    private View localVideoView;
    private View remoteVideoView;
    private ToggleButton videocamToggleButton;
    private TextView videoCallTextView;
    private TextView audioCallTextView;
    private ToggleButton speakerToggleButton;
    private ToggleButton micToggleButton;
    private ImageButton handUpImageButton;
    private ToggleButton switchCameraToggle;
    private ImageView partnerProfilePicImageView;
    private ImageView partnerCountryFlagImageView;
    private ImageView imgMyCameraOff;
    private TextView partnerCountryTextView;
    private TextView partnerNameTextView;
    private LinearLayout partnerInfoLinearLayout;

    private LinearLayout connectingLinearLayout;
    private TextView freeTimerTextView;
    private LinearLayout creditsEarnedLinearLayout;
    private TextView creditsEarnedTextView;
    private Chronometer timerChrono;
    private CountDownTimer freeCountDownTimer;

    private String livehelp_free_seconds;
    private String livehelp_price_minute;
    private String livehelp_earning_minute;

    //Free timer
    private boolean isFreeTimerStarted = false;
    /**
     * Guards startTimer so a second call does not reset the chronometer base while it is already
     * counting.
     */
    private boolean isStarted = false;

    //Call duration
    private int callDurationSeconds;
    /**
     * Running credit total shown in creditsEarnedTextView. Each chronometer tick that falls on a
     * whole minute adds the per-minute earning to it, and stopTimer does not reset it, so a
     * restarted timer keeps adding to the old total.
     */
    private int creditsEarned;

    private Bundle savedInstanceState;

    private String[] countriesCode;
    private String[] countriesName;

    //Video Flag
    private boolean isVideoConnected = false;

    /**
     * Registered in onStart and unregistered in onStop, so it only receives headset broadcasts
     * while the fragment is started.
     */
    private AudioStreamReceiver audioStreamReceiver;

    //Camera states
    private enum CameraState {
        NONE,
        DISABLED_FROM_USER,
        ENABLED_FROM_USER
    }

    /**
     * Starts as NONE, which the videocam listener treats like enabled, so the first tap turns the
     * camera off: NONE -> DISABLED_FROM_USER -> ENABLED_FROM_USER -> DISABLED_FROM_USER.
     */
    private CameraState cameraState = CameraState.NONE;

    private String partnerQbId;
    private String partnerId;
    private String partnerName;
    private String partnerCountry;
    private String partnerProfilePic;
    private String userQbId;

    private String userId;
    private String userName;
    private String userCountry;
    private String userProfilePic;
    private String liveHelpCallId;

    private String partnerFbId;
    private String userFbId;

    private String sessionID;
    /**
     * Holds an ordinal of StartConversationReason, because the arguments carry the enum as an int;
     * onStart compares it with INCOME_CALL_FOR_ACCEPTION.ordinal().
     */
    private int startReason;
    /**
     * Looping beep player created by startOutBeep for outgoing calls; stopOutBeep releases it and
     * sets it back to null.
     */
    private MediaPlayer ringtone;

    private IntentFilter intentFilter;

    /**
     * Set after the first accept or start in onStart, so a later onStart on the same instance does
     * not accept or start the session again.
     */
    private boolean isMessageProcessed;
    private ArrayList<Integer> opponents;

    /**
     * Prepares the headset receiver and its filter, keeps the screen on, and caches the live-help
     * settings that the two timers parse later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Both headset-plug and Bluetooth SCO state broadcasts go to the same receiver, which
        // reacts to the "state" extra either way.
        intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        audioStreamReceiver = new AudioStreamReceiver();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The settings are stored as strings with an empty default; startFreeTimer and startTimer
        // pass them to Integer.parseInt, which throws NumberFormatException for anything that is
        // not an integer.
        SharedPreferences usersData = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        livehelp_free_seconds = usersData.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_FREE_SECONDS", "");
        livehelp_price_minute = usersData.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_PRICE_MINUTE", "");
        livehelp_earning_minute = usersData.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_EARNING_MINUTE", "");

        NorrozaApplication.log_i(TAG, "livehelp_free_seconds" + livehelp_free_seconds);
        NorrozaApplication.log_i(TAG, "livehelp_price_minute" + livehelp_price_minute);
        NorrozaApplication.log_i(TAG, "livehelp_earning_minute" + livehelp_earning_minute);
    }

    /**
     * Locks the activity to portrait and inflates the call layout. The partner fields are read
     * here because initViews fills the name, picture, flag and country views from them before
     * onStart reads the arguments again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view = inflater.inflate(R.layout.fragment_live_help_lobby_conversation, container, false);
        this.inflater = inflater;
        this.container = container;
        Log.d(TAG, "Fragment. Thread id: " + Thread.currentThread().getId());
        countriesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        countriesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_name);
        // Without arguments the partner fields stay null, qbConferenceType stays 0, and the views
        // are filled from those values.
        if (getArguments() != null) {
            opponents = getArguments().getIntegerArrayList("opponents");
            qbConferenceType = getArguments().getInt("conference_type");
            startReason = getArguments().getInt("start_conversation_reason");
            sessionID = getArguments().getString("sessionID");
            partnerName = getArguments().getString("partner_user_name");
            partnerFbId = getArguments().getString("partner_user_fb_id");
            partnerProfilePic = getArguments().getString("partner_user_profile_pic");
            partnerCountry = getArguments().getString("partner_user_country");
        }
        // Order matters: initViews assigns the views that initButtonsListener and
        // setUpUiByCallType dereference, so swapping them would throw NullPointerException.
        initViews(view);
        initButtonsListener();
        setUpUiByCallType(qbConferenceType);
        return view;
    }

    /**
     * Looks up the shared views and fills in the partner's name, picture, flag and country name
     * through Utilities. The country name comes from the countriesCode and countriesName arrays
     * loaded just before this call.
     */
    private void initViews(View view) {
        localVideoView = view.findViewById(R.id.norroza_live_lobby_fragment_conversation_local_videoview);
        remoteVideoView = view.findViewById(R.id.norroza_live_lobby_fragment_conversation_remote_videoview);
        switchCameraToggle = (ToggleButton) view.findViewById(R.id.live_help_lobby_switchCameraToggle);
        videocamToggleButton = (ToggleButton) view.findViewById(R.id.norroza_live_lobby_conversation_videocam_togglebutton);
        speakerToggleButton = (ToggleButton) view.findViewById(R.id.norroza_live_lobby_conversation_speaker_togglebutton);
        micToggleButton = (ToggleButton) view.findViewById(R.id.norroza_live_lobby_conversation_mic_togglebutton);
        handUpImageButton = (ImageButton) view.findViewById(R.id.norroza_live_lobby_conversation_fragment_hand_up_imagebutton);
        partnerInfoLinearLayout = (LinearLayout) view.findViewById(R.id.norroza_live_lobby_fragment_conversation_audio_call_user_info);
        audioCallTextView = (TextView) view.findViewById(R.id.live_help_lobby_audio_call_textview);
        videoCallTextView = (TextView) view.findViewById(R.id.live_help_lobby_video_call_textview);
        partnerNameTextView = (TextView) view.findViewById(R.id.live_help_lobby_partner_name_textview);
        partnerNameTextView.setText(partnerName);
        partnerProfilePicImageView = (ImageView) view.findViewById(R.id.live_help_lobby_partner_profile_pic_imageview);
        utilities.setUserPicture(partnerProfilePic, partnerFbId, partnerProfilePicImageView);
        partnerCountryFlagImageView = (ImageView) view.findViewById(R.id.live_help_lobby_country_flag_imageview);
        partnerCountryTextView = (TextView) view.findViewById(R.id.live_help_lobby_country_textview);
        utilities.setCountryFlag(partnerCountry, partnerCountryFlagImageView);
        utilities.setCountryTextView(countriesCode, countriesName, partnerCountry, partnerCountryTextView);
        imgMyCameraOff = (ImageView) view.findViewById(R.id.live_help_lobby_imgMyCameraOff);
        // Must come after every toggle and imgMyCameraOff are assigned above; the mic and speaker
        // buttons start hidden and disabled.
        actionButtonsEnabled(false);
    }

    /**
     * Hides both video views and the camera switch until displayVideoViewOnceConnected. It then
     * assigns the timer, connecting and credits views, which differ only in which chronometer each
     * branch uses.
     */
    private void setUpUiByCallType(int qbConferenceType) {
        remoteVideoView.setVisibility(View.INVISIBLE);
        localVideoView.setVisibility(View.INVISIBLE);
        switchCameraToggle.setVisibility(View.INVISIBLE);
        // The audio branch uses the audio chronometer and removes the videocam toggle, so the
        // camera cannot be toggled on an audio call.
        if (qbConferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO.getValue()) {
            connectingLinearLayout = (LinearLayout) view.findViewById(R.id.live_help_lobby_fragment_conversation_connecting_linearlayout);
            freeTimerTextView = (TextView) view.findViewById(R.id.live_help_lobby_fragment_conversation_audio_free_timer_textview);
            timerChrono = (Chronometer) view.findViewById(R.id.live_help_lobby_fragment_conversation_audio_call_timer);
            creditsEarnedLinearLayout = (LinearLayout) view.findViewById(R.id.norroza_live_conversation_credits_earned_linearlayout);
            creditsEarnedTextView = (TextView) view.findViewById(R.id.norroza_live_conversation_credits_earned_textview);
            connectingLinearLayout.setVisibility(View.GONE);
            freeTimerTextView.setVisibility(View.INVISIBLE);
            timerChrono.setVisibility(View.INVISIBLE);
            creditsEarnedLinearLayout.setVisibility(View.INVISIBLE);
            audioCallTextView.setVisibility(View.VISIBLE);
            videoCallTextView.setVisibility(View.GONE);
            videocamToggleButton.setVisibility(View.GONE);
            imgMyCameraOff.setVisibility(View.INVISIBLE);
        } else {
            // The video branch binds the video-call chronometer to timerChrono, so every later
            // timer method drives the chronometer that matches the call type.
            connectingLinearLayout = (LinearLayout) view.findViewById(R.id.live_help_lobby_fragment_conversation_connecting_linearlayout);
            freeTimerTextView = (TextView) view.findViewById(R.id.live_help_lobby_fragment_conversation_audio_free_timer_textview);
            timerChrono = (Chronometer) view.findViewById(R.id.live_help_lobby_fragment_conversation_video_call_timer);
            creditsEarnedLinearLayout = (LinearLayout) view.findViewById(R.id.norroza_live_conversation_credits_earned_linearlayout);
            creditsEarnedTextView = (TextView) view.findViewById(R.id.norroza_live_conversation_credits_earned_textview);
            connectingLinearLayout.setVisibility(View.GONE);
            freeTimerTextView.setVisibility(View.INVISIBLE);
            timerChrono.setVisibility(View.INVISIBLE);
            creditsEarnedLinearLayout.setVisibility(View.INVISIBLE);
            videoCallTextView.setVisibility(View.VISIBLE);
            audioCallTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the partner info panel for the local and remote video views. It sets isVideoConnected,
     * which toggleCamera checks before it shows the camera-switch toggle again.
     */
    public void displayVideoViewOnceConnected() {
        partnerInfoLinearLayout.setVisibility(View.GONE);
        remoteVideoView.setVisibility(View.VISIBLE);
        localVideoView.setVisibility(View.VISIBLE);
        isVideoConnected = true;
        switchCameraToggle.setVisibility(View.VISIBLE);
    }

    /**
     * Sets enabled and activated together on every call control except hang-up. Only the mic and
     * speaker buttons are also hidden when disabled, so the camera controls keep their visibility.
     */
    public void actionButtonsEnabled(boolean enability) {
        videocamToggleButton.setEnabled(enability);
        switchCameraToggle.setEnabled(enability);
        imgMyCameraOff.setEnabled(enability);
        micToggleButton.setEnabled(enability);
        speakerToggleButton.setEnabled(enability);

        // Activated is set as well as enabled, presumably so state-based drawables on these
        // buttons follow the same flag.
        videocamToggleButton.setActivated(enability);
        switchCameraToggle.setActivated(enability);
        imgMyCameraOff.setActivated(enability);
        micToggleButton.setActivated(enability);
        speakerToggleButton.setActivated(enability);
        if (enability) {
            micToggleButton.setVisibility(View.VISIBLE);
            speakerToggleButton.setVisibility(View.VISIBLE);
        } else {
            micToggleButton.setVisibility(View.GONE);
            speakerToggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the headset receiver, re-reads the full argument set including the user's own
     * identity, and builds the user info sent with an outgoing call. It then accepts or starts the
     * session held by MainPage.
     */
    @Override
    public void onStart() {
        // Paired with unregisterReceiver in onStop; each start registers once and each stop
        // unregisters once.
        getActivity().registerReceiver(audioStreamReceiver, intentFilter);
        super.onStart();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Arguments are read again on every start; the user_* and live_help_call_id keys are read
        // only here, not in onCreateView.
        if (getArguments() != null) {
            opponents = getArguments().getIntegerArrayList("opponents");
            qbConferenceType = getArguments().getInt("conference_type");
            startReason = getArguments().getInt("start_conversation_reason");
            sessionID = getArguments().getString("sessionID");

            userId = getArguments().getString("user_id");
            userQbId = getArguments().getString("user_qb_id");
            userFbId = getArguments().getString("user_fb_id");
            userName = getArguments().getString("user_name");
            userCountry = getArguments().getString("user_country");
            userProfilePic = getArguments().getString("user_profile_pic");

            partnerId = getArguments().getString("partner_user_id");
            partnerQbId = getArguments().getString("partner_user_qb_id");
            partnerFbId = getArguments().getString("partner_user_fb_id");
            partnerName = getArguments().getString("partner_user_name");
            partnerCountry = getArguments().getString("partner_user_country");
            partnerProfilePic = getArguments().getString("partner_user_profile_pic");
            liveHelpCallId = getArguments().getString("live_help_call_id");
        }

        // Add user info
        Map<String, String> userInfoMap = new HashMap<>();
        // Describes the local user as the helper for the callee; absent argument values go into
        // the map as null.
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_HELPER_ID", userId);
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_HELPER_QB_ID", userQbId);
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_HELPER_FB_ID", userFbId);
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_HELPER_NAME", userName);
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_HELPER_COUNTRY", userCountry);
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_HELPER_PROFILE_PIC", userProfilePic);
        userInfoMap.put("QB_USER_INFO_CALL_CONTEXT", "QB_USER_INFO_CALL_CONTEXT_LIVE_HELP");
        userInfoMap.put("QB_LIVE_HELP_USER_INFO_CALL_ID", liveHelpCallId);
        // The flat map is serialised to JSON and wrapped under the single key QB_USER_INFO_JSON,
        // so the whole record travels as one string value of the session's user info.
        JSONObject userInfoObj = new JSONObject(userInfoMap);
        Map<String, String> userInfoMapFinal = new HashMap<>();
        userInfoMapFinal.put("QB_USER_INFO_JSON", userInfoObj.toString());

        // Assumes the hosting activity is a MainPage with a current session; a null session would
        // throw at acceptCall or startCall.
        QBRTCSession session = ((MainPage) getActivity()).getQuickbloxCurrentSession();
        if (!isMessageProcessed) {
            // An incoming call is accepted with the user info the session already carries, so the
            // JSON built above is used only on outgoing calls.
            if (startReason == StartConversationReason.INCOME_CALL_FOR_ACCEPTION.ordinal()) {
                session.acceptCall(session.getUserInfo());
            } else {
                // An outgoing call sends the wrapped user info and starts the looping beep, which
                // plays until stopOutBeep runs.
                session.startCall(userInfoMapFinal);
                startOutBeep();
            }
            isMessageProcessed = true;
        }
    }

    /**
     * Creates a new looping player on each call; it does not release a player that is already
     * held.
     */
    private void startOutBeep() {
        ringtone = MediaPlayer.create(getActivity(), R.raw.beep);
        ringtone.setLooping(true);
        ringtone.start();
    }

    /**
     * May be called repeatedly, for example from hang-up and then onStop: after the first call
     * ringtone is null and later calls do nothing.
     */
    public void stopOutBeep() {
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Release still runs when stop() threw, because both catches only print the stack
            // trace.
            ringtone.release();
            ringtone = null;
        }
    }

    public void displayConnectingLayout() {
        connectingLinearLayout.setVisibility(View.VISIBLE);
    }

    public void hideConnectingLayout() {
        connectingLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Runs only while no free countdown is active. It shows the free countdown and a zero credit
     * total, then counts down the configured free seconds in one-second ticks. When the countdown
     * finishes, onFinish hands over to the paid chronometer.
     */
    public void startFreeTimer() {
        NorrozaApplication.log_i(TAG, "startFreeTimer !");
        if (!isFreeTimerStarted) {
            isFreeTimerStarted = true;
            // Global flag on AskNorrozaLive; stopFreeTimer leaves it set, as its doc comment
            // notes.
            AskNorrozaLive.isCallInFreeTime = true;
            timerChrono.setVisibility(View.GONE);
            freeTimerTextView.setVisibility(View.VISIBLE);
            creditsEarnedLinearLayout.setVisibility(View.VISIBLE);
            creditsEarnedTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_conversation_credits_spent_value_string, "0"));
            // Duration is the free seconds setting in milliseconds, for example "30" gives 30000
            // ms with a tick every 1000 ms.
            freeCountDownTimer = new CountDownTimer(Integer.parseInt(livehelp_free_seconds) * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, formatted with a leading minus: 45 gives "- 00:45", 7
                    // gives "- 00:07", and 0 gives "00:00".
                    int timeToDisplay = (int) (millisUntilFinished / 1000);
                    if (timeToDisplay >= 10) {
                        freeTimerTextView.setText("- 00:" + timeToDisplay);
                    } else if (timeToDisplay > 0) {
                        freeTimerTextView.setText("- 00:0" + timeToDisplay);
                    } else {
                        freeTimerTextView.setText("00:00");
                    }
                }

                @Override
                public void onFinish() {
                    // Stopping first clears isFreeTimerStarted and shows the chronometer, then
                    // startTimer begins the paid count from zero.
                    stopFreeTimer();
                    startTimer();
                }
            }.start();
        }
    }

    /**
     * AskNorrozaLive.isCallInFreeTime is not reset here.
     */
    public void stopFreeTimer() {
        // Cancels the countdown only if one was created, so calling this before startFreeTimer
        // only updates the view visibility and the flag.
        NorrozaApplication.log_i(TAG, "stopFreeTimer !");
        freeTimerTextView.setVisibility(View.GONE);
        timerChrono.setVisibility(View.VISIBLE);
        isFreeTimerStarted = false;
        if (freeCountDownTimer != null) {
            freeCountDownTimer.cancel();
        }
    }

    /**
     * Starts the paid chronometer from now and, on each tick, derives the elapsed whole seconds.
     * It adds the per-minute earning when that count is a multiple of 60 and shows the new total.
     */
    public void startTimer() {
        if (!isStarted) {
            // Resetting the base to the current elapsed-realtime clock makes elapsed time count
            // from this call, not from when the free timer started.
            timerChrono.setBase(SystemClock.elapsedRealtime());
            timerChrono.setVisibility(View.VISIBLE);
            timerChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                    callDurationSeconds = (int) (elapsedMillis / 1000);

                    NorrozaApplication.log_i(TAG, "callDurationSeconds: " + callDurationSeconds);

                    // Earnings are added on whole-minute ticks: if ticks land at seconds 0, 60 and
                    // 120 with an earning value of 5, the total shows 5, 10, then 15.
                    if (callDurationSeconds % 60 == 0) {
                        creditsEarned += Integer.parseInt(livehelp_earning_minute);
                    }
                    NorrozaApplication.log_i(TAG, "creditsEarned: " + creditsEarned);
                    creditsEarnedTextView.setText(getActivity().getApplicationContext().getResources().getString(R.string.ask_live_help_conversation_credits_spent_value_string, String.valueOf(creditsEarned)));
                }
            });
            timerChrono.start();
            isStarted = true;
        }
    }

    /**
     * Hides and stops the chronometer and clears isStarted, so the next startTimer resets the
     * base; callDurationSeconds and creditsEarned keep their values.
     */
    public void stopTimer() {
        if (timerChrono != null) {
            timerChrono.setVisibility(View.INVISIBLE);
            timerChrono.stop();
            isStarted = false;
        }
    }

    /**
     * Undoes what onStart set up: the beep stops and the receiver is unregistered. Clearing
     * isVideoConnected keeps toggleCamera from showing the camera-switch toggle until
     * displayVideoViewOnceConnected runs again.
     */
    @Override
    public void onStop() {
        isVideoConnected = false;
        super.onStop();
        stopOutBeep();
        getActivity().unregisterReceiver(audioStreamReceiver);
        // This clears the keep-screen-on flag set in onCreate and onStart.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //initButtonsListeners
    private void initButtonsListener() {
        // Each listener looks up the current session on every click and does nothing to the
        // session when it is null.
        switchCameraToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainPage) getActivity()).getQuickbloxCurrentSession() != null) {
                    ((MainPage) getActivity()).getQuickbloxCurrentSession().switchCapturePosition(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    Log.d(TAG, "Camera was switched!");
                }
            }
        });
        // Flips the camera between user-disabled and user-enabled; see cameraState for the order
        // of states.
        videocamToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraState != CameraState.DISABLED_FROM_USER) {
                    toggleCamera(false);
                    cameraState = CameraState.DISABLED_FROM_USER;
                } else {
                    toggleCamera(true);
                    cameraState = CameraState.ENABLED_FROM_USER;
                }
            }
        });
        // Asks the session to switch its audio output; the receiver below sets only the button's
        // checked state and does not call this.
        speakerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainPage) getActivity()).getQuickbloxCurrentSession() != null) {
                    Log.d(TAG, "Dynamic switched!");
                    ((MainPage) getActivity()).getQuickbloxCurrentSession().switchAudioOutput();
                }
            }
        });
        // isAudioEnabled tracks the mic state locally and changes only when a session exists to
        // apply it.
        micToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((MainPage) getActivity()).getQuickbloxCurrentSession() != null) {
                    if (isAudioEnabled) {
                        Log.d(TAG, "Mic is off!");
                        ((MainPage) getActivity()).getQuickbloxCurrentSession().setAudioEnabled(false);
                        isAudioEnabled = false;
                    } else {
                        Log.d(TAG, "Mic is on!");
                        ((MainPage) getActivity()).getQuickbloxCurrentSession().setAudioEnabled(true);
                        isAudioEnabled = true;
                    }
                }
            }
        });
        // Ends the call from this side: it stops the beep, disables the controls, and hangs up the
        // session if one exists. Then, depending on MainPage_NorrozaLiveNEW.isConnectedToUser, it
        // either reports the live-help call as finished or closes the container.
        handUpImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopOutBeep();
                actionButtonsEnabled(false);
                Log.d(TAG, "Call is stopped");

                if (((MainPage) getActivity()).getQuickbloxCurrentSession() != null) {
                    ((MainPage) getActivity()).getQuickbloxCurrentSession().hangUp(new HashMap<String, String>());
                }

                // When connected, the "finished" status goes through MainPage; when not connected,
                // the fragment container is hidden instead.
                if (MainPage_NorrozaLiveNEW.isConnectedToUser) {
                    NorrozaApplication.log_i(TAG, "handUpImageButton clicked -> norrozaLiveCallLiveHelpCallPut FINISHED");
                    ((MainPage) getActivity()).norrozaLiveCallLiveHelpCallPut("finished");
                } else {
                    NorrozaApplication.log_i(TAG, "handUpImageButton clicked -> Not connected to user");
                    ((MainPage) getActivity()).hideNorrozaLiveFragmentContainer();
                }

                // Disabling the hang-up button last stops further taps from repeating the hang-up
                // and the status report.
                handUpImageButton.setEnabled(false);
                handUpImageButton.setActivated(false);
            }
        });
    }

    /**
     * Applies a camera on or off request to the current session and updates the matching views.
     * The camera-off image is sized first, whether or not a session exists.
     */
    private void toggleCamera(boolean isNeedEnableCam) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        displaymetrics.setToDefaults();
        // Gives the camera-off placeholder the local video view's current measured size, so it
        // covers that view exactly when shown.
        ViewGroup.LayoutParams camareOffViewParams = imgMyCameraOff.getLayoutParams();
        camareOffViewParams.height = localVideoView.getHeight();
        camareOffViewParams.width = localVideoView.getWidth();
        imgMyCameraOff.setLayoutParams(camareOffViewParams);
        Log.d(TAG, "Width is: " + (imgMyCameraOff.getLayoutParams()).width + " height is:" + (imgMyCameraOff.getLayoutParams()).height);
        // Without a session the camera state and views are left alone, but the caller still
        // updates cameraState.
        if (((MainPage) getActivity()).getQuickbloxCurrentSession() != null) {
            ((MainPage) getActivity()).getQuickbloxCurrentSession().setVideoEnabled(isNeedEnableCam);
            videocamToggleButton.setChecked(isNeedEnableCam);
            if (isNeedEnableCam) {
                Log.d(TAG, "Camera is on!");
                // The camera-switch toggle comes back only once video has connected, so enabling
                // the camera before connection leaves it hidden.
                if (isVideoConnected) {
                    switchCameraToggle.setVisibility(View.VISIBLE);
                }
                imgMyCameraOff.setVisibility(View.INVISIBLE);
            } else {
                Log.d(TAG, "Camera is off!");
                switchCameraToggle.setVisibility(View.INVISIBLE);
                imgMyCameraOff.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gives a 60 ms vibration through the system vibrator service.
     */
    public void vibrate() {
        Vibrator vibrator = (Vibrator) getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(60L);
    }

    /**
     * Passed in the arguments by ordinal, so the order of these constants must match the ints that
     * callers put under start_conversation_reason.
     */
    public enum StartConversationReason {
        INCOME_CALL_FOR_ACCEPTION,
        OUTCOME_CALL_MADE
    }

    /**
     * Keeps the speaker toggle's checked state in line with the headset: unplugged means checked,
     * plugged in means unchecked.
     */
    private class AudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action checks only choose what to log; the state handling below runs for both
            // actions.
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                Log.d(TAG, "ACTION_HEADSET_PLUG " + intent.getIntExtra("state", -1));
            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                Log.d(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED "
                        + intent.getIntExtra("EXTRA_SCO_AUDIO_STATE", -2));
            }
            // The "state" extra is read whatever the action; an intent without it gets the default
            // -1 and leaves the button unchanged.
            if (intent.getIntExtra("state", -1) == 0) { // plugged off
                speakerToggleButton.setChecked(true);
            } else if (intent.getIntExtra("state", -1) == 1) { // plugged on
                speakerToggleButton.setChecked(false);
            }
            speakerToggleButton.invalidate();
        }
    }
}
