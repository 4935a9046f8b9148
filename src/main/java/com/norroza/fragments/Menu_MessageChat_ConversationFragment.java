/*
 * Runs the screen for a one-to-one audio or video call on a QuickBlox WebRTC session that the
 * hosting Menu_Message_Chat activity owns. onCreateView reads the partner details and call type
 * from the arguments, binds the views and hides the video surfaces, controls and timer. onStart
 * then either accepts or starts the call, once per instance, and plays a looping beep for outgoing
 * calls. Public methods let the host show the connecting layout, the video, the controls and the
 * timer. Button listeners pass camera, speaker, mic and hang-up actions to the activity's current
 * session, and cameraState records the user's camera choice so that onResume and onPause don't
 * override it.
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.menu.Menu_Message_Chat;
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
 * Targets API 11, the level where View.setActivated, used in actionButtonsEnabled, first appears.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Menu_MessageChat_ConversationFragment extends NorrozaBaseFragment implements Serializable {

    protected Utilities utilities = new Utilities();
    private ViewGroup container;
    private LayoutInflater inflater;
    private String TAG = Menu_MessageChat_ConversationFragment.class.getSimpleName();
    private boolean isVideoEnabled = true;
    /**
     * Mirrors the mic state pushed into the session by micToggleButton; it starts true, so the
     * first tap mutes.
     */
    private boolean isAudioEnabled = true;
    private ArrayList<Integer> opponents;
    /**
     * Integer value of a QBConferenceType taken from the arguments, compared with the AUDIO and
     * VIDEO values in setUpUiByCallType and onResume.
     */
    private int qbConferenceType;
    private View remoteVideoView;
    private View localVideoView;
    private IntentFilter intentFilter;
    private AudioStreamReceiver audioStreamReceiver;
    private List<QBUser> allUsers = new ArrayList<QBUser>();
    /**
     * Makes the accept or start step in onStart happen once per instance, although onStart runs
     * again each time the fragment becomes visible.
     */
    private boolean isMessageProcessed;
    /**
     * Ordinal of StartConversationReason; a missing argument reads as 0, which is the ordinal of
     * INCOME_CALL_FOR_ACCEPTION and so takes the accept path.
     */
    private int startReason;
    private View view;

    // Bottom buttons
    private ToggleButton switchCameraToggle;
    private ToggleButton videocamToggleButton;
    private ToggleButton micToggleButton;
    private ImageButton handUpImageButton;
    private ToggleButton speakerToggleButton;
    private ImageView imgMyCameraOff;
    private RelativeLayout partnerInfoRelativeLayout;

    private TextView audioCallTextView;
    private TextView videoCallTextView;
    private TextView partnerNameTextView;

    /**
     * Bound in setUpUiByCallType to the audio or the video chronometer, depending on the call
     * type, and stays null until then.
     */
    private Chronometer timerChrono;
    /**
     * Stops a second startTimer call from resetting the chronometer base during a running call.
     */
    private boolean isStarted = false;
    private ImageView partnerProfilePicImageView;
    private LinearLayout buttonControlsLinearLayout;
    private LinearLayout connectingLinearLayout;
    /**
     * Looping outgoing beep; it is non-null only between startOutBeep and stopOutBeep.
     */
    private MediaPlayer ringtone;
    private String userId;
    private String userFbId;
    private String userQbId;
    private String userName;
    private String userCountry;
    private String userProfilePic;
    private String partnerFbId;
    private String partnerName;
    private String partnerProfilePic;
    private boolean isVideoConnected = false;
    private String sessionID;
    /**
     * NONE until the user taps the camera toggle; DISABLED_FROM_USER stops onResume from turning
     * the camera back on.
     */
    private CameraState cameraState = CameraState.NONE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Locks portrait while the call screen is up; onStop sets the orientation back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        view = inflater.inflate(R.layout.menu_message_chat_fragment_conversation, container, false);
        this.inflater = inflater;
        this.container = container;

        // Partner fields must be read before initViews, which writes partnerName and the profile
        // picture into the views.
        if (getArguments() != null) {
            opponents = getArguments().getIntegerArrayList("opponents");
            qbConferenceType = getArguments().getInt("conference_type");
            startReason = getArguments().getInt("start_conversation_reason");
            sessionID = getArguments().getString("sessionID");
            partnerFbId = getArguments().getString("partner_user_fb_id");
            partnerName = getArguments().getString("partner_user_name");
            partnerProfilePic = getArguments().getString("partner_user_profile_pic");
            Log.d(TAG, "partnerName: " + partnerName);
            Log.d(TAG, "partnerFbId: " + partnerFbId);
            Log.d(TAG, "partnerProfilePic: " + partnerProfilePic);
        }

        // Order matters: initViews fills the view fields that initButtonsListener and
        // setUpUiByCallType then dereference.
        initViews(view);
        initButtonsListener();
        setUpUiByCallType(qbConferenceType);
        return view;
    }

    /**
     * Starts with every call-dependent element hidden and chooses the chronometer by call type; an
     * audio call also removes the camera toggle and the camera-off image, and any other value
     * takes the video branch.
     */
    private void setUpUiByCallType(int qbConferenceType) {
        remoteVideoView.setVisibility(View.INVISIBLE);
        localVideoView.setVisibility(View.INVISIBLE);
        switchCameraToggle.setVisibility(View.INVISIBLE);

        buttonControlsLinearLayout.setVisibility(View.INVISIBLE);
        // connectingLinearLayout is only looked up here, so displayConnectingLayout and
        // hideConnectingLayout work only after onCreateView has run.
        connectingLinearLayout = (LinearLayout) view.findViewById(R.id.fragment_conversation_connecting_linearlayout);
        connectingLinearLayout.setVisibility(View.GONE);

        if (qbConferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO.getValue()) {

    		audioCallTextView.setVisibility(View.VISIBLE);
    		videoCallTextView.setVisibility(View.INVISIBLE);
            timerChrono = (Chronometer) view.findViewById(R.id.fragment_conversation_audio_call_timer);
            timerChrono.setVisibility(View.INVISIBLE);
    		videocamToggleButton.setVisibility(View.GONE);
            imgMyCameraOff.setVisibility(View.INVISIBLE);
        }
        else {
        	videoCallTextView.setVisibility(View.VISIBLE);
    		audioCallTextView.setVisibility(View.INVISIBLE);
            timerChrono = (Chronometer) view.findViewById(R.id.fragment_conversation_video_call_timer);
            timerChrono.setVisibility(View.INVISIBLE);
        }
    }

    public void displayConnectingLayout() {
        connectingLinearLayout.setVisibility(View.VISIBLE);
    }

    public void hideConnectingLayout() {
        connectingLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Replaces the partner info card with the video surfaces and sets isVideoConnected, which
     * toggleCamera reads before it shows the switch-camera button again.
     */
    public void displayVideoViewOnceConnected() {
        partnerInfoRelativeLayout.setVisibility(View.GONE);
        remoteVideoView.setVisibility(View.VISIBLE);
        localVideoView.setVisibility(View.VISIBLE);
        isVideoConnected = true;
        switchCameraToggle.setVisibility(View.VISIBLE);
    }

    public void displayControlsOnceConnected() {
        buttonControlsLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Enabled and activated state are set together so the button styling follows usability; the
     * hang-up button is left out, so it stays usable while the others are disabled from initViews
     * on.
     */
    public void actionButtonsEnabled(boolean enability) {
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
    }

    @Override
    public void onStart() {
        // Registered before super.onStart and paired with unregisterReceiver in onStop, so each
        // start/stop cycle registers exactly once.
        getActivity().registerReceiver(audioStreamReceiver, intentFilter);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStart();

        if (getArguments() != null) {
            userId = getArguments().getString("user_id");
            userFbId = getArguments().getString("user_fb_id");
            userQbId = getArguments().getString("user_qb_id");
            userName = getArguments().getString("user_name");
            userCountry = getArguments().getString("user_country");
            userProfilePic = getArguments().getString("user_profile_pic");
        }

        // The user's details go into an inner map that is serialized to JSON and sent as one
        // string under QB_USER_INFO_JSON, with the call context marked as single chat.
        Map<String, String> userInfoMap = new HashMap<String, String>();
        userInfoMap.put("QB_SINGLE_CHAT_USER_INFO_USER_ID", userId);
        userInfoMap.put("QB_SINGLE_CHAT_USER_INFO_USER_FB_ID", userFbId);
        userInfoMap.put("QB_SINGLE_CHAT_USER_INFO_USER_QB_ID", userQbId);
        userInfoMap.put("QB_SINGLE_CHAT_USER_INFO_USER_NAME", userName);
        userInfoMap.put("QB_SINGLE_CHAT_USER_INFO_USER_COUNTRY", userCountry);
        userInfoMap.put("QB_SINGLE_CHAT_USER_INFO_USER_PROFILE_PIC", userProfilePic);
        userInfoMap.put("QB_USER_INFO_CALL_CONTEXT", "QB_USER_INFO_CALL_CONTEXT_SINGLE_CHAT");

        JSONObject userInfoObj = new JSONObject(userInfoMap);

        Map<String, String> userInfoMapFinal = new HashMap<String, String>();
        userInfoMapFinal.put("QB_USER_INFO_JSON", userInfoObj.toString());

        // The activity must already hold a current session here; unlike the button listeners, this
        // path dereferences it without a null check.
        QBRTCSession session = ((Menu_Message_Chat) getActivity()).getCurrentSession();
        if (!isMessageProcessed) {
            // An incoming call is accepted by echoing the session's own user info back; an
            // outgoing call sends the map built above and starts the ringback beep.
            if (startReason == StartConversationReason.INCOME_CALL_FOR_ACCEPTION.ordinal()) {
                session.acceptCall(session.getUserInfo());
            } else {
                session.startCall(userInfoMapFinal);
                startOutBeep();
            }
            isMessageProcessed = true;
        }
    }

	/**
	 * Loops the beep until stopOutBeep is called from hang-up, from onStop or from outside.
	 */
	private void startOutBeep() {
		    	
		ringtone = MediaPlayer.create(getActivity(), R.raw.beep);
        ringtone.setLooping(true);
        ringtone.start();
	}
	
	/**
	 * stop() can throw when the player is in the wrong state, so both catches let release() and
	 * the nulling still run; the null check lets repeated calls do nothing.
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
            ringtone.release();
            ringtone = null;
        }
		
	}
	
	/**
     * Starts the timer
     */
    public void startTimer() {
        if (!isStarted) {
            // The base is the current elapsed realtime, so the display counts up from 00:00
            // whenever the timer starts.
            timerChrono.setBase(SystemClock.elapsedRealtime());
            timerChrono.setVisibility(View.VISIBLE);
            timerChrono.start();
            isStarted = true;
        }
    }

    /**
     * Stops the timer
     */
    public void stopTimer() {
        // Null check because timerChrono is only bound once onCreateView has run; clearing
        // isStarted lets the next startTimer begin again from zero.
        if (timerChrono != null) {
            timerChrono.setVisibility(View.INVISIBLE);
            timerChrono.stop();
            isStarted = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() from " + TAG);
        super.onCreate(savedInstanceState);

        // Headset plug and Bluetooth SCO changes feed AudioStreamReceiver, which keeps the speaker
        // toggle in step.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        audioStreamReceiver = new AudioStreamReceiver();
        // The keep-screen-on flag is added again in onStart and cleared in onStop.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initViews(View view) {
        // Sends what-code 4 to the activity's static handler before any views are bound.
        Menu_Message_Chat.getMessageChatHandler.sendEmptyMessage(4);

        localVideoView = view.findViewById(R.id.localVideoVidew);
        remoteVideoView = view.findViewById(R.id.remoteVideoView);

        buttonControlsLinearLayout = (LinearLayout) view.findViewById(R.id.single_chat_conversation_fragment_controls_linearlayout);

        switchCameraToggle = (ToggleButton) view.findViewById(R.id.switchCameraToggle);
        videocamToggleButton = (ToggleButton) view.findViewById(R.id.single_chat_conversation_videocam_togglebutton);
        speakerToggleButton = (ToggleButton) view.findViewById(R.id.single_chat_live_conversation_speaker_togglebutton);
        micToggleButton = (ToggleButton) view.findViewById(R.id.single_chat_conversation_mic_togglebutton);
        handUpImageButton = (ImageButton) view.findViewById(R.id.single_chat_conversation_fragment_hand_up_imagebutton);
        
        partnerInfoRelativeLayout = (RelativeLayout) view.findViewById(R.id.fragment_conversation_audio_call_user_info);
        
        audioCallTextView = (TextView) view.findViewById(R.id.audioCall);
        videoCallTextView = (TextView) view.findViewById(R.id.videoCall);
        
        partnerNameTextView = (TextView) view.findViewById(R.id.partnerName);
        partnerNameTextView.setText(partnerName);
        
        partnerProfilePicImageView = (ImageView) view.findViewById(R.id.menu_message_chat_live_help_partner_imageview);
        utilities.setUserPicture(partnerProfilePic, partnerFbId, partnerProfilePicImageView);

        imgMyCameraOff = (ImageView) view.findViewById(R.id.imgMyCameraOff);

        // Call controls start inert and wait for the host to enable them through
        // actionButtonsEnabled.
        actionButtonsEnabled(false);
    }

    @Override
    public void onResume() {
        // NONE and ENABLED_FROM_USER both turn the camera back on for video calls; only an
        // explicit user disable keeps it off.
        super.onResume();

        // For video call
        if (
        		cameraState != CameraState.DISABLED_FROM_USER
                && qbConferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO.getValue()) {
            toggleCamera(true);
        }
    }

    @Override
    public void onPause() {
        // Turns the camera off while paused for any call type unless the user already did, so
        // onResume's re-enable matches it.
        if (cameraState != CameraState.DISABLED_FROM_USER) {
            toggleCamera(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        
    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);  
    	// Clearing this keeps the switch-camera button hidden in later toggleCamera calls until
    	// displayVideoViewOnceConnected runs again.
    	isVideoConnected = false;
        super.onStop();

        stopOutBeep();

        // Pairs with the registration in onStart.
        getActivity().unregisterReceiver(audioStreamReceiver);

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initButtonsListener() {
        // Flips between front and back capture on the current session; the completion callback
        // does nothing.
        switchCameraToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Menu_Message_Chat) getActivity()).getCurrentSession() != null) {
                    ((Menu_Message_Chat) getActivity()).getCurrentSession().switchCapturePosition(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    Log.d(TAG, "Camera was switched!");
                }
            }
        });

        videocamToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // NONE counts as camera on, so the first tap turns the camera off; cameraState
                // changes even when there is no session, although toggleCamera then leaves the
                // session alone.
                if (cameraState != CameraState.DISABLED_FROM_USER) {
                    toggleCamera(false);
                    cameraState = CameraState.DISABLED_FROM_USER;
                } else {
                    toggleCamera(true);
                    cameraState = CameraState.ENABLED_FROM_USER;
                }

            }
        });

        speakerToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((Menu_Message_Chat) getActivity()).getCurrentSession() != null) {
                    Log.d(TAG, "Dynamic switched!");
                    ((Menu_Message_Chat) getActivity()).getCurrentSession().switchAudioOutput();
                }
            }
        });

        micToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAudioEnabled flips only when a session exists, which keeps it in step with
                // what the session was told.
                if (((Menu_Message_Chat) getActivity()).getCurrentSession() != null) {
                    if (isAudioEnabled) {
                        Log.d(TAG, "Mic is off!");
                        ((Menu_Message_Chat) getActivity()).getCurrentSession().setAudioEnabled(false);
                        isAudioEnabled = false;
                    } else {
                        Log.d(TAG, "Mic is on!");
                        ((Menu_Message_Chat) getActivity()).getCurrentSession().setAudioEnabled(true);
                        isAudioEnabled = true;
                    }
                }
            }
        });

        handUpImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the beep and disables every control, including hang-up itself, before
                // handing over to the activity, so repeated taps can't hang up twice.
                stopOutBeep();
                actionButtonsEnabled(false);
                handUpImageButton.setEnabled(false);   
                NorrozaApplication.log_i(TAG, "Call is stopped");
                ((Menu_Message_Chat) getActivity()).hangUpCurrentSession();
                handUpImageButton.setEnabled(false);
                handUpImageButton.setActivated(false);
            }
        });
    }

    /**
     * Sizes the camera-off image to the local video view so the placeholder covers it exactly;
     * before layout both sizes read 0. setChecked here does not fire the click listener, so it
     * cannot loop back into toggleCamera.
     */
    private void toggleCamera(boolean isNeedEnableCam) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        displaymetrics.setToDefaults();

        ViewGroup.LayoutParams layoutParams = imgMyCameraOff.getLayoutParams();
        layoutParams.height = localVideoView.getHeight();
        layoutParams.width = localVideoView.getWidth();
        imgMyCameraOff.setLayoutParams(layoutParams);

        Log.d(TAG, "Width is: " + (imgMyCameraOff.getLayoutParams().width) + " height is:" + (imgMyCameraOff.getLayoutParams().height));

        if (((Menu_Message_Chat) getActivity()).getCurrentSession() != null) {
            ((Menu_Message_Chat) getActivity()).getCurrentSession().setVideoEnabled(isNeedEnableCam);
            videocamToggleButton.setChecked(isNeedEnableCam);

            if (isNeedEnableCam) {
                Log.d(TAG, "Camera is on!");
                // The switch-camera button comes back only once video is connected; enabling
                // before that leaves it hidden.
                if (isVideoConnected){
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
     * Maps the headset "state" extra onto the speaker toggle: 0 (unplugged) checks it, 1 (plugged)
     * unchecks it, and intents without that extra, such as SCO updates, read -1 and leave it as
     * is. Only the toggle's display changes; the session's audio output is untouched.
     */
    private class AudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                NorrozaApplication.log_i(TAG, "ACTION_HEADSET_PLUG " + intent.getIntExtra("state", -1));
            } else if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                NorrozaApplication.log_i(TAG, "ACTION_SCO_AUDIO_STATE_UPDATED " + intent.getIntExtra("EXTRA_SCO_AUDIO_STATE", -2));
            }

            if (intent.getIntExtra("state", -1) == 0) {
                speakerToggleButton.setChecked(true);
            } else if (intent.getIntExtra("state", -1) == 1) {
                speakerToggleButton.setChecked(false);
            }
            speakerToggleButton.invalidate();
        }
    }

    /**
     * Passed between screens as an int ordinal, so the order of these constants is part of the
     * argument contract.
     */
    public enum StartConversationReason {

        INCOME_CALL_FOR_ACCEPTION,
        OUTCOME_CALL_MADE
    }

    /**
     * Records whether the user turned the camera on or off, as opposed to lifecycle changes.
     */
    private enum CameraState {
        NONE, DISABLED_FROM_USER, ENABLED_FROM_USER
    }
}
