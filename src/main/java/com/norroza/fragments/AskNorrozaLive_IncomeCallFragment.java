/*
 * Shows an incoming live-help call screen with the caller's picture, name and country, plus the
 * free seconds and per-minute price from stored configuration, and rings and vibrates until the
 * user answers or rejects. onCreate reads the prices. onCreateView then reads the caller and
 * session data from the arguments before it builds the UI, so initUI formats values that are
 * already loaded. onStart starts the ringtone and vibration, and both click handlers and onStop
 * end them through stopCallNotification. Answering and rejecting are handed to the hosting
 * AskNorrozaLive activity, which every handler reaches by casting getActivity().
 */
package com.norroza.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroza.AskNorrozaLive;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseFragment;
import com.norroza.utilities.Utilities;
import com.quickblox.videochat.webrtc.QBRTCSessionDescription;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The instance is retained (see onCreate), so these fields, including the inflated view, outlive a
 * configuration change while the activity is rebuilt.
 */
public @TargetApi(11) class AskNorrozaLive_IncomeCallFragment extends NorrozaBaseFragment implements Serializable{
    private static final String TAG = AskNorrozaLive_IncomeCallFragment.class.getSimpleName();

    private View view;

    private String partnerId;
    private String partnerQbId;
    private String partnerFbId;
    private String partnerName;
    private String partnerProfilePic;
    private String partnerCountry;

    private String liveHelpCallId;

    /**
     * Kept as strings straight from shared preferences and passed unchanged as format arguments;
     * each is "0" when its key was never stored.
     */
    private String livehelp_free_seconds;
    private String livehelp_price_minute;

    // inner variables
    private QBRTCTypes.QBConferenceType conferenceType;
    /**
     * Mapped to conferenceType in onCreateView: 1 selects video, any other value audio.
     */
    private int qbConferenceType;
    private QBRTCSessionDescription sessionDescription;
    /**
     * Opponent ids from the "opponents" argument; null when that key is absent from the bundle.
     */
    private ArrayList<Integer> opponents;

    private static final String INCOME_WINDOW_SHOW = "WINDOW_SHOW_TMER'";

    private String[] countriesCode;
    private String[] countriesName;

    private ImageButton rejectBtn;
    private ImageButton takeBtn;
    private Vibrator vibrator;
    private MediaPlayer ringtone;

    private ImageView partnerProfilePicImageView;
    private TextView partnerNameTextView;
    private ImageView partnerCountryFlagImageView;
    private TextView partnerCountryTextView;
    private TextView freeSecondsTextView;
    private TextView pricePerMinuteTextView;

    protected Utilities utilities = new Utilities();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the caller data and the view field across recreation, which
        // onCreateView relies on when it skips inflation.
        setRetainInstance (true);
        
        // Records the visible screen in a static field on the activity class, next to
        // fragmentBeforeIncomingCall, which the reject handler reads to pick the screen to return
        // to.
        AskNorrozaLive.actualFragment = "income_call_fragment";
        Log.d(TAG, "onCreate() from Menu_MessageChat_IncomeCallFragment");
        super.onCreate(savedInstanceState);

        // Read here, before onCreateView runs, because initUI formats both values into the price
        // texts.
        SharedPreferences prefs = getActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        livehelp_free_seconds = prefs.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_FREE_SECONDS", "0");
        livehelp_price_minute = prefs.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_PRICE_MINUTE", "0");

        // Keeps the display on while the call rings; onStop clears the same flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locked to portrait while shown; onStop resets the orientation to unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        countriesCode = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        countriesName = getActivity().getApplicationContext().getResources().getStringArray(R.array.countries_name);

        // Without arguments every caller field stays null, and initUI then hands those nulls to
        // the text views and utilities.
        if(this.getArguments() != null){
            opponents               = getArguments().getIntegerArrayList("opponents");
            sessionDescription      = (QBRTCSessionDescription) getArguments().getSerializable("sessionDescription");

            partnerId           = getArguments().getString("partner_user_id");
            partnerQbId         = getArguments().getString("partner_user_qb_id");
            partnerFbId         = getArguments().getString("partner_user_fb_id");
            partnerName         = getArguments().getString("partner_user_name");
            partnerCountry      = getArguments().getString("partner_user_country");
            partnerProfilePic   = getArguments().getString("partner_user_profile_pic");

            liveHelpCallId      = getArguments().getString("live_help_call_id");

            NorrozaApplication.log_i(TAG,"AskNorrozaLive_IncomeCallFragment::onCreateView userInfo");
            NorrozaApplication.log_i(TAG,"partner_user_id: " + partnerId);
            NorrozaApplication.log_i(TAG,"partner_user_qb_id: " + partnerQbId);
            NorrozaApplication.log_i(TAG,"partner_user_fb_id: " + partnerFbId);
            NorrozaApplication.log_i(TAG,"partner_user_name: " + partnerName);
            NorrozaApplication.log_i(TAG,"partner_user_country: " + partnerCountry);
            NorrozaApplication.log_i(TAG,"partner_user_profile_pic: " + partnerProfilePic);
            NorrozaApplication.log_i(TAG,"live_help_call_id: " + liveHelpCallId);

            // Example: a qbConferenceType of 1 gives the video type, while 0 or 2 give audio.
            conferenceType		= qbConferenceType == 1 ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
            NorrozaApplication.log_i(TAG, conferenceType.toString() + "From onCreateView()");
        }

        // A non-null savedInstanceState means recreation: the retained view is returned as is,
        // without inflating again, running initUI or binding listeners.
        if (savedInstanceState == null)
        {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_ask_live_help_income_call, container, false);

            // Order matters: initUI assigns rejectBtn and takeBtn, which initButtonsListener
            // dereferences.
            initUI(view);
            initButtonsListener();
        }
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Ringing starts each time the fragment becomes visible and stops in onStop, so coming
        // back to the foreground rings again with a fresh player.
        startCallNotification();
    }

    private void initButtonsListener() {

        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Disabled at once, so a second tap cannot reject the session or replace the
                // fragment twice.
                rejectBtn.setClickable(false);

                NorrozaApplication.log_i(TAG,"Call is rejected");

                // Silenced before the activity rejects the session and swaps fragments.
                stopCallNotification();

                ((AskNorrozaLive)getActivity()).rejectCurrentSession();

                // Returns to the screen recorded before the call arrived; if the recorded name is
                // neither step value, no fragment is replaced here.
                if(AskNorrozaLive.fragmentBeforeIncomingCall.equals("step_2_fragment")){
                    ((AskNorrozaLive)getActivity()).replaceWithStep2Fragment();
                }else if(AskNorrozaLive.fragmentBeforeIncomingCall.equals("step_3_fragment")){
                    // From step 3, the waiting timer decides: once it has finished, the user gets
                    // the timer-finished screen instead of the waiting screen.
                    if(((AskNorrozaLive) getActivity()).isStep3WaitingTimerFinished()){
                        ((AskNorrozaLive)getActivity()).replaceWithTimerFinishedFragment();
                    }else{
                        ((AskNorrozaLive)getActivity()).replaceWithStep3Fragment();
                    }
                }

                ((AskNorrozaLive)getActivity()).sendRejectCallMixpanelEvent();
            }
        });

        takeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same double-tap guard as reject; the activity then adds the conversation
                // fragment that receives the call.
                takeBtn.setClickable(false);

                stopCallNotification();
                
                ((AskNorrozaLive)getActivity()).addConversationFragmentReceiveCall();

                NorrozaApplication.log_i(TAG, "Call is started");
            }
        });
    }

    private void initUI(View view) {

        // Posts an empty message with what set to 0 to the activity's static handler; the
        // timer-finished screen posts 1 to the same handler.
        AskNorrozaLive.getAskLiveHelpHandler.sendEmptyMessage(0);

        partnerProfilePicImageView = (ImageView) view.findViewById(R.id.ask_live_help_partner_profile_pic_imageview);
        utilities.setUserPicture(partnerProfilePic, partnerFbId, partnerProfilePicImageView);

        partnerNameTextView = (TextView) view.findViewById(R.id.ask_live_help_partner_name_textview);
        partnerNameTextView.setText(partnerName);

        partnerCountryFlagImageView = (ImageView) view.findViewById(R.id.ask_live_help_country_flag_imageview);
        partnerCountryTextView      = (TextView) view.findViewById(R.id.ask_live_help_country_textview);

        // Both lookups key on partnerCountry; the text lookup also needs the code and name arrays
        // that onCreateView loads before calling initUI.
        utilities.setCountryFlag(partnerCountry, partnerCountryFlagImageView);
        utilities.setCountryTextView(countriesCode, countriesName, partnerCountry, partnerCountryTextView);

        freeSecondsTextView     = (TextView) view.findViewById(R.id.ask_live_help_income_call_first_seconds_free_textview);
        // The stored free-seconds string, or "0" when none is stored, is substituted as the
        // resource string's only format argument; the price line below works the same way.
        freeSecondsTextView.setText(getActivity().getApplicationContext().getResources().getString(
                R.string.ask_live_help_income_call_first_seconds_free_string, livehelp_free_seconds));

        pricePerMinuteTextView  = (TextView) view.findViewById(R.id.ask_live_help_income_call_afterwards_count_credits_textview);
        pricePerMinuteTextView.setText(getActivity().getApplicationContext().getResources().getString(
                R.string.ask_live_help_income_call_afterwards_count_credits_string, livehelp_price_minute));

        // Only looked up here; their click listeners are bound afterwards by initButtonsListener.
        rejectBtn 	= (ImageButton) view.findViewById(R.id.ask_live_help_reject_btn);
        takeBtn 	= (ImageButton) view.findViewById(R.id.ask_live_help_take_btn);
    }

    /**
     * Each call builds a new MediaPlayer for the default ringtone URI and stores it in ringtone,
     * so stopCallNotification can stop and release it.
     */
    public void startCallNotification(){
        Uri ringtoneSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = MediaPlayer.create(getActivity(), ringtoneSound);
        // MediaPlayer.create returns null when the player cannot be prepared, for example when no
        // default ringtone is set; then only the vibration runs.
        if(ringtone != null){
            ringtone.start();
        }

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Index 0 is the delay before the first pulse, here none.
        long[] vibrationCycle = {0, 1000, 1000};  //means:vibrate for 1s wait 1s vibrate for 1s ...
        if( vibrator.hasVibrator() ) { //if phone support vibrate
            vibrator.vibrate(vibrationCycle, 1);//"1" means repeat at position 1 : 1s wait 1s vibrate forever until you cancel it by vibrator.cancel()
        }
    }

    /**
     * After release, the player field is set to null, so a second call (a button tap followed by
     * onStop) skips the player and only cancels vibration again.
     */
    public void stopCallNotification(){
        if(ringtone != null){
            // stop throws IllegalStateException when the player is in a state that does not allow
            // stopping; catching it lets release and the null reset still run.
            try{
                ringtone.stop();
            }catch(IllegalStateException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            ringtone.release();
            ringtone = null;
        }

        if(vibrator != null){
            vibrator.cancel();
        }
    }

    @Override
    public void onStop() {
        // stop playing ringtone
        stopCallNotification();

        // Undoes the portrait lock from onCreateView and, below, the keep-screen-on flag set in
        // onCreate.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onStop();
        Log.d(TAG, "onStop()");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
