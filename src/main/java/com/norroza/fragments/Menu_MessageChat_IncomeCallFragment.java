/*
 * Shows an incoming-call screen and plays the ringtone and vibration until the user answers or
 * rejects, or the fragment stops. onCreate keeps the instance across configuration changes, sets
 * up the Mixpanel client and keeps the screen on. onCreateView reads the caller and call type from
 * the arguments and, on a first creation only, builds the UI and wires the two buttons. onStart
 * starts the ringing and onStop undoes it. Each button logs an event named by the call type, stops
 * the ringing and hands control to the hosting Menu_Message_Chat activity, so the fragment must be
 * hosted by that activity.
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.menu.Menu_Message_Chat;
import com.norroza.utilities.Utilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quickblox.videochat.webrtc.QBRTCSessionDescription;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Menu_MessageChat_IncomeCallFragment extends NorrozaBaseFragment implements Serializable {
    /**
     * Used only in the log line written from onStop.
     */
    private static final String TAG = Menu_MessageChat_IncomeCallFragment.class.getSimpleName();

    /**
     * Bound in initUI and given listeners in initButtonsListener, so initUI must run first or
     * setOnClickListener would hit null.
     */
    private ImageButton rejectBtn;
    private ImageButton takeBtn;
    private TextView incAudioCall;
    private TextView incVideoCall;
    private TextView callerNameTextView;

    private ImageView callerProfilePicImageView;

    /**
     * Raw value of the "conference_type" argument: 1 maps to video, and any other value maps to
     * audio, including a missing key, which getInt reads as 0.
     */
    private int qbConferenceType;
    private QBRTCTypes.QBConferenceType conferenceType;
    private ArrayList<Integer> opponents;
    private QBRTCSessionDescription sessionDescription;

    /**
     * Filled from the arguments: the name is shown in callerName, and the picture and fb id both
     * go to Utilities.setUserPicture.
     */
    private String partnerId;
    private String partnerName;
    private String partnerFbId;
    private String partnerProfilePic;

    /**
     * Holds a player only while ringing; stopCallNotification releases it and sets it back to
     * null, so a second stop skips the player.
     */
    private MediaPlayer ringtone;
    /**
     * Kept so stopCallNotification can cancel the repeating pattern started in
     * startCallNotification.
     */
    private Vibrator vibrator;

    protected Utilities utilities = new Utilities();
    /**
     * Returned by onCreateView; when savedInstanceState is non-null nothing is inflated and
     * whatever this field already holds is returned.
     */
    private View view;

    /**
     * Static, so one value is shared by every instance and overwritten on each onCreateView. It is
     * the empty string when nothing was stored under USER_NORROZA_ID.
     */
    public static String userId;

    /**
     * Fragments rebuilt by the framework need a public no-argument constructor, so data comes only
     * through getArguments().
     */
    public Menu_MessageChat_IncomeCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is locked while the call screen is up; onStop sets the orientation back to
        // unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // This value goes into the "User ID" property of every tracked accept or reject event.
        userId = sharedPreferences.getString("USER_NORROZA_ID", "");

        // With no arguments, every call field stays null, including conferenceType, so neither
        // label changes and both click handlers skip tracking.
        if (getArguments() != null) {
            opponents = getArguments().getIntegerArrayList("opponents");
            sessionDescription = (QBRTCSessionDescription) getArguments().getSerializable("sessionDescription");
            qbConferenceType = getArguments().getInt("conference_type");

            partnerId = getArguments().getString("partner_user_id");
            partnerFbId = getArguments().getString("partner_user_fb_id");
            partnerName = getArguments().getString("partner_user_name");
            partnerProfilePic = getArguments().getString("partner_user_profile_pic");

            // Example: conference_type 1 gives QB_CONFERENCE_TYPE_VIDEO, while 2 or an absent key
            // (0) gives QB_CONFERENCE_TYPE_AUDIO.
            conferenceType = (qbConferenceType == 1) ?
                    QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO :
                    QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        }
        // The order matters: initUI binds the labels and buttons before setDisplayedTypeCall and
        // initButtonsListener touch them.
        if (savedInstanceState == null) {
            view = inflater.inflate(R.layout.menu_message_chat_fragment_income_call, container, false);
            initUI(view);
            setDisplayedTypeCall(conferenceType);
            initButtonsListener();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment object and its fields survive configuration changes, which is why
        // onCreateView skips inflation when there is saved state.
        setRetainInstance(true);

        // Both click handlers call track on this client, so it must be set here before any button
        // can be pressed.
        mixpanel = MixpanelAPI.getInstance(getActivity().getApplicationContext(), "YOUR_MIXPANEL_TOKEN");

        super.onCreate(savedInstanceState);
        // Keeps the display awake while ringing; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ringing restarts each time the fragment becomes visible again, because onStop always
        // stops it.
        startCallNotification();
    }

    private void initButtonsListener() {
        // Reject flow: log the event, disable the button so a second tap cannot reject twice,
        // silence the call, then have the activity reject the session and remove this fragment.
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When conferenceType is null neither branch runs, so no event is sent, but the
                // rest of the click still runs.
                if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("User ID", userId);
                        mixpanel.track("Reject Audiochat with someone", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("User ID", userId);
                        mixpanel.track("Reject Videochat with someone", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                rejectBtn.setClickable(false);
                stopCallNotification();
                ((Menu_Message_Chat) getActivity()).rejectCurrentSession();
                ((Menu_Message_Chat)getActivity()).removeIncomeCallFragment();
            }
        });
        // Accept flow: log the event, disable the button, stop ringing, then have the activity add
        // the conversation fragment; this handler does not remove the call fragment itself.
        takeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("User ID", userId);
                        mixpanel.track("Accept Audiochat with someone", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
                    try {
                        JSONObject props = new JSONObject();
                        props.put("User ID", userId);
                        mixpanel.track("Accept Videochat with someone", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                takeBtn.setClickable(false);
                stopCallNotification();
                ((Menu_Message_Chat) getActivity()).addConversationFragmentReceiveCall();
            }
        });
    }

    /**
     * Sends the empty message 4 through the activity's static handler before any view is bound;
     * how that message is handled is up to the activity.
     */
    private void initUI(View view) {
        Menu_Message_Chat.getMessageChatHandler.sendEmptyMessage(4);
        incAudioCall = (TextView) view.findViewById(R.id.incAudioCall);
        incVideoCall = (TextView) view.findViewById(R.id.incVideoCall);

        callerNameTextView = (TextView) view.findViewById(R.id.callerName);
        callerNameTextView.setText(partnerName);

        callerProfilePicImageView = (ImageView) view.findViewById(R.id.menu_message_chat_live_help_caller_imageview);
        // Both the picture URL and the fb id are passed on, and Utilities decides which one to
        // use.
        utilities.setUserPicture(partnerProfilePic, partnerFbId, callerProfilePicImageView);

        rejectBtn = (ImageButton) view.findViewById(R.id.rejectBtn);
        takeBtn = (ImageButton) view.findViewById(R.id.takeBtn);


    }

    /**
     * Vibration pattern {0, 1000, 1000} with repeat index 1: start at once, vibrate 1 s, pause 1
     * s, then loop from index 1, giving 1 s on and 1 s off until cancel.
     */
    public void startCallNotification() {
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = MediaPlayer.create(getActivity(), ringtoneUri);
        // create() returns null when no playable default ringtone is available
        if (ringtone != null) {
            ringtone.start();
        }
        // The pattern is only started on devices that report a vibrator.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        long[] vibrationCycle = {0, 1000, 1000};
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(vibrationCycle, 1);
        }
    }

    /**
     * Called from both buttons and from onStop, so it can run twice; stop may throw when the
     * player is in the wrong state, and the catch lets release and clearing still happen.
     */
    private void stopCallNotification() {
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (java.lang.IllegalStateException ex) {
                ex.printStackTrace();
            } catch (Exception exx) {
                exx.printStackTrace();
            }
            ringtone.release();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * The parameter hides the field of the same name; for null neither branch runs and both labels
     * keep their layout visibility.
     */
    private void setDisplayedTypeCall(QBRTCTypes.QBConferenceType conferenceType) {
        if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            incVideoCall.setVisibility(View.VISIBLE);
            incAudioCall.setVisibility(View.INVISIBLE);
        } else if (conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO) {
            incVideoCall.setVisibility(View.INVISIBLE);
            incAudioCall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses the setup from onCreate, onCreateView and onStart: stops ringing, releases the
     * orientation lock and lets the screen sleep again.
     */
    @Override
    public void onStop() {
        stopCallNotification();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onStop();
        NorrozaApplication.log_i(TAG, "onStop() from Menu_MessageChat_IncomeCallFragment");
    }
}
