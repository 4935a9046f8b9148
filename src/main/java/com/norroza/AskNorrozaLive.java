/*
 * Runs the whole live-help request on one screen and keeps its state: the chosen language pair,
 * the situation, the request id, the call id, the call session and the step-3 waiting timer.
 * Control starts in onCreate with the LIVEHELPLANGUAGEPAIRS_GET call. A tapped pair opens step 2,
 * which fills the situation through the setters and posts it with callLiveHelpRequestDetailsPost;
 * a 200 answer stores requestId and opens step 3. From then on callCheckRunnable polls the request
 * every three seconds, and onLiveHelpCallResult routes every LiveHelpCall answer by its api tag. A
 * new call_id becomes a QBRTCSession and the incoming-call screen, and a "finished" call_status
 * leads to the call-ended screens. The static fields are shared with the fragments, and
 * actualFragment is what back handling and the timer read to know which screen is up.
 */
package com.norroza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.fragments.AskNorrozaLive_CallEndedDeductedFragment;
import com.norroza.fragments.AskNorrozaLive_CallEndedFreeFragment;
import com.norroza.fragments.AskNorrozaLive_ConversationFragment;
import com.norroza.fragments.AskNorrozaLive_IncomeCallFragment;
import com.norroza.fragments.AskNorrozaLive_Step2Fragment;
import com.norroza.fragments.AskNorrozaLive_Step3Fragment;
import com.norroza.fragments.AskNorrozaLive_TimerFinishedFragment;
import com.norroza.gson.data.LiveHelpLanguagePairsData;
import com.norroza.utilities.LiveHelpCall;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCSessionDescription;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asking for live help ("Norroza Live"). Step 1, on this screen itself, picks the language pair
 * among those a helper can serve; the fragments do the rest: step 2 describes the situation and
 * posts the request, step 3 waits for a helper's call while the waiting timer runs, then the
 * incoming call, the conversation, and the end of the call (free, or paid and rated).
 *
 * This screen owns the call session. A helper's call reaches it as the request turning
 * "request_accepted" with the helper's details (the request is looked at every few seconds while
 * it is open), and the helper's hang-up as the call turning "finished".
 */
public class AskNorrozaLive extends NorrozaBaseActivity implements AskNorrozaLive_Step2Fragment.OnFragmentInteractionListener,
		AskNorrozaLive_Step3Fragment.OnFragmentInteractionListener, LiveHelpCall.Listener {

	private final String TAG = "AskNorrozaLive";

	/**
	 * Request codes that onActivityResult matches to tell a camera shot from a gallery pick.
	 */
	private final int CHOOSE_PICTURE_FROM_CAMERA_ACTION = 1;
	private final int CHOOSE_PICTURE_FROM_GALLERY_ACTION = 2;
	/**
	 * Poll period in milliseconds: 3000 gives one look at the request every three seconds.
	 */
	private final int CALL_CHECK_INTERVAL = 3000;

	/** The tag of the fragment on screen, and of the one the incoming call came over. */
	public static String actualFragment = "";
	public static String fragmentBeforeIncomingCall = "";

	/** 0: the incoming call is on screen, the back button hides; 1: a screen the user may leave, it shows again. */
	public static Handler getAskLiveHelpHandler;

	public static boolean isCallInFreeTime;
	/**
	 * Read once in onCreate from the external-storage write permission; it is static so other
	 * classes can read it without a reference to this activity.
	 */
	public static boolean isStoragePermissionGranted;

	/**
	 * The "USER_DATA" preferences: credentials, default languages, the countdown length and the
	 * price per minute are all read from here.
	 */
	private SharedPreferences userData;
	/**
	 * Credentials passed to every LiveHelpCall for the request's authentication.
	 */
	private String userId;
	private String password;

	/**
	 * Start as the user's saved languages; a tap in the step-1 list overwrites them, and
	 * callLiveHelpRequestDetailsPost sends whatever they hold at that moment.
	 */
	private String stdTargetLanguage;
	private String stdMediumLanguage;
	private String situationText = "";
	/**
	 * Sent as the "type" form field; it stays "assistance" unless step 2 calls
	 * setSituationPurpose.
	 */
	private String situationPurpose = "assistance";
	/**
	 * Stays null until onActivityResult sets it; while null, the POST has no "pic" part.
	 */
	private String picturePath;

	/**
	 * Empty until the POST answers 200. While it is empty the poll sends nothing, and a PUT would
	 * go to "livehelprequest/" with no id.
	 */
	private String requestId = "";
	/**
	 * Empty until a helper's call arrives. The poll compares each call_id with it, so the same
	 * call never builds a second session.
	 */
	private String callId = "";
	/**
	 * Null until onReceiveNewSession; rejectCurrentSession sets it back to null.
	 */
	private QBRTCSession currentSession;

	/**
	 * Non-null only while a countdown runs. The flag stays true after a countdown ends, until
	 * resetStep3WaitingTimer, so step 3 showing again does not start a new one.
	 */
	private CountDownTimer step3WaitingTimer;
	private boolean isStep3WaitingTimerFinished;

	/**
	 * Created with the activity on the main thread, so the poll and its results run on that
	 * thread.
	 */
	private Handler callCheckHandler = new Handler();

	/**
	 * Parallel arrays: a code and its name share one index; getLanguageName looks names up through
	 * them.
	 */
	private String[] languagesCode;
	private String[] languagesName;
	/**
	 * Empty until the pairs load. It keeps the same order as the list rows, so a row position
	 * indexes straight into it.
	 */
	private ArrayList<LiveHelpLanguagePairsData> languagePairs = new ArrayList<>();

	private TextView step1DescriptionTextView;
	private ListView languagePairsListView;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in the application's list of open activities; onDestroy removes it.
		norrozaApplication.activities.add(this);

		userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		stdTargetLanguage = userData.getString("USER_STD_TARGET_LANGUAGE", "");
		stdMediumLanguage = userData.getString("USER_STD_MEDIUM_LANGUAGE", "");

		// Checked only here; a permission granted later is not reflected until the screen is
		// created again.
		isStoragePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// The static tag outlives a previous instance of this screen, and a stale value would make
		// onBackPressed ignore back or close a request that does not exist.
		actualFragment = "";

		setContentView(R.layout.activity_ask_live_help);
		initTitleBar();

		// Must exist before the first network call below, which shows it.
		loadingProgressDialog = new LoadingProgressDialog(this);

		titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_ask_live_help));
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleBarRightButton.setVisibility(View.INVISIBLE);

		// Replaced on every onCreate so it always targets the current title bar. Any what other
		// than 0 shows the back arrow.
		getAskLiveHelpHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				titleBarLeftButton.setVisibility(msg.what == 0 ? View.INVISIBLE : View.VISIBLE);
			}
		};

		languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);

		// Step 1: the language pair.
		step1DescriptionTextView = (TextView) findViewById(R.id.ask_live_help_step1_description_textview);
		languagePairsListView = (ListView) findViewById(R.id.ask_live_help_language_pairs_listview);
		languagePairsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes languagePairs directly, because the adapter's names
				// were built from it in the same order.
				stdTargetLanguage = languagePairs.get(position).getTarget_language();
				stdMediumLanguage = languagePairs.get(position).getMedium_language();
				replaceWithStep2Fragment();
			}
		});

		// With no network the pairs are not asked for, and the list stays empty.
		if (utilities.isConnectedToNetwork(this, findViewById(R.id.ask_live_help_relativelayout), true)) {
			// Opened with 0; the LIVEHELPLANGUAGEPAIRS_GET branch of onLiveHelpCallResult closes
			// it with 1.
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
			new LiveHelpCall("LIVEHELPLANGUAGEPAIRS_GET", "livehelplanguagepairs/", null, null, userId, password, this).execute();
		}

		// The poll starts at once and runs for the screen's whole life; it stays idle until
		// requestId is set.
		callCheckHandler.postDelayed(callCheckRunnable, CALL_CHECK_INTERVAL);
	}

	private void initTitleBar() {
		titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
		titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
		titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
		titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	/**
	 * Step fragments may report a Uri here, but nothing is done with it.
	 */
	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	/**
	 * A call is taken or refused, and ended, on its own screens; a waiting request is closed as
	 * the cancel link of step 3 does.
	 */
	@Override
	public void onBackPressed() {
		// Returning without super makes back do nothing at all on these two screens.
		if (actualFragment.equals("income_call_fragment") || actualFragment.equals("conversation_call_fragment")) {
			return;
		}
		// The close PUT is sent before finish; its answer may arrive after the screen is gone.
		if (actualFragment.equals("step_3_fragment") || actualFragment.equals("timer_finished_fragment")) {
			stopStep3WaitingTimer();
			callLiveHelpRequestPut("request_closed");
		}
		// Every other screen, step 1 and step 2 included, ends the whole session instead of going
		// back one step.
		abortSession();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this the runnable keeps re-posting itself and polling for a destroyed screen.
		callCheckHandler.removeCallbacks(callCheckRunnable);
		stopStep3WaitingTimer();
		norrozaApplication.activities.remove(this);
	}

	// ---------------------------------------------------------------- steps

	public String getStdTargetLanguage() {
		return stdTargetLanguage;
	}

	public String getStdMediumLanguage() {
		return stdMediumLanguage;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setSituationText(String situationText) {
		this.situationText = situationText;
	}

	public void setSituationPurpose(String situationPurpose) {
		this.situationPurpose = situationPurpose;
	}

	private void replaceFragment(Fragment fragment, String tag) {
		// commitAllowingStateLoss lets timer and network callbacks switch screens even after the
		// state is saved; a switch made then can be lost on restore.
		getSupportFragmentManager().beginTransaction().replace(R.id.ask_live_help_fragment_container, fragment, tag).commitAllowingStateLoss();
	}

	public void replaceWithStep2Fragment() {
		// The step-1 views sit outside the fragment container, so they are hidden by hand; nothing
		// here shows them again.
		step1DescriptionTextView.setVisibility(View.GONE);
		languagePairsListView.setVisibility(View.GONE);
		replaceFragment(AskNorrozaLive_Step2Fragment.newInstance(), "step_2_fragment");
	}

	public void replaceWithStep3Fragment() {
		replaceFragment(AskNorrozaLive_Step3Fragment.newInstance(), "step_3_fragment");
	}

	public void replaceWithTimerFinishedFragment() {
		replaceFragment(AskNorrozaLive_TimerFinishedFragment.newInstance(), "timer_finished_fragment");
	}

	/**
	 * Ends the live-help session: no more waiting, no call, back to where the user came from.
	 */
	public void abortSession() {
		stopStep3WaitingTimer();
		if (currentSession != null) {
			// Hangs up with an empty extra-info map before the screen finishes, so a live call
			// does not outlast it.
			currentSession.hangUp(new HashMap<String, String>());
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Runs once per waiting period, however often step 3 shows again; it shows the time left on
	 * step 3, and step 3 gives way to the timer-finished screen when it runs out.
	 */
	public void startStep3WaitingTimer() {
		// Example: step 3 shown, a call comes in, then step 3 is shown again; the second call
		// finds the timer running and keeps the time left.
		if (step3WaitingTimer != null || isStep3WaitingTimerFinished) {
			return;
		}
		// The length is stored as text in minutes; with the default "3", 3 × 60000 = 180000 ms,
		// ticking once a second.
		long countdownMinutes = Long.parseLong(userData.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_COUNTDOWN_MINUTES", "3"));
		step3WaitingTimer = new CountDownTimer(countdownMinutes * 60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Looked up on every tick because step 3 may have been replaced; while another
				// screen is up the tick only skips the text.
				AskNorrozaLive_Step3Fragment step3Fragment = (AskNorrozaLive_Step3Fragment) getSupportFragmentManager().findFragmentByTag("step_3_fragment");
				if (step3Fragment != null) {
					step3Fragment.setWaitingTimerText(utilities.milliSecondsToTimer(millisUntilFinished));
				}
			}

			@Override
			public void onFinish() {
				NorrozaApplication.log_i(TAG, "step 3 waiting timer finished");
				// Cleared so stopStep3WaitingTimer has nothing to cancel; the finished flag then
				// blocks a restart.
				step3WaitingTimer = null;
				isStep3WaitingTimerFinished = true;
				// If another screen is up, for example a call, nothing is replaced; step 3 can
				// learn of the timeout later through isStep3WaitingTimerFinished.
				if (actualFragment.equals("step_3_fragment")) {
					replaceWithTimerFinishedFragment();
				}
			}
		}.start();
	}

	public void stopStep3WaitingTimer() {
		if (step3WaitingTimer != null) {
			step3WaitingTimer.cancel();
			step3WaitingTimer = null;
		}
	}

	/**
	 * Called after a successful POST so that a posted-again request gets a full new waiting
	 * period.
	 */
	public void resetStep3WaitingTimer() {
		stopStep3WaitingTimer();
		isStep3WaitingTimerFinished = false;
	}

	public boolean isStep3WaitingTimerFinished() {
		return isStep3WaitingTimerFinished;
	}

	// ---------------------------------------------------------------- the call

	public QBRTCSession getCurrentSession() {
		return currentSession;
	}

	/**
	 * Looks at the request while it is open for a helper's call, and during a call for the
	 * helper hanging up.
	 */
	private Runnable callCheckRunnable = new Runnable() {
		@Override
		public void run() {
			// Skipped silently when offline (no view, no message); the next run tries again.
			if (!requestId.equals("") && utilities.isConnectedToNetwork(AskNorrozaLive.this, null, false)) {
				new LiveHelpCall("LIVEHELPREQUEST_GET", "livehelprequest/" + requestId, null, null, userId, password, AskNorrozaLive.this).execute();
			}
			// Re-posts every time, even when skipped, so the loop runs until onDestroy removes it.
			callCheckHandler.postDelayed(this, CALL_CHECK_INTERVAL);
		}
	};

	/**
	 * A helper calls: the call session is made from what the request tells of the helper. Over
	 * step 2 the incoming-call icon pops up; over any other screen the incoming call shows.
	 */
	private void onReceiveNewSession(String request) {
		callId = jsonParser.getJSONObjectResults(request, "call_id");
		String helperId = jsonParser.getJSONObjectResults(request, "helper_id");

		Map<String, String> helperInfo = new HashMap<>();
		helperInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_ID", helperId);
		// The helper's id is stored as both the app id and the call-service id.
		helperInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_QB_ID", helperId);
		helperInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_FB_ID", jsonParser.getJSONObjectResults(request, "helper_fb_id"));
		helperInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_NAME", jsonParser.getJSONObjectResults(request, "helper_name"));
		helperInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_COUNTRY", jsonParser.getJSONObjectResults(request, "helper_country"));
		helperInfo.put("QB_LIVE_HELP_USER_INFO_HELPER_PROFILE_PIC", jsonParser.getJSONObjectResults(request, "helper_profile_pic"));
		helperInfo.put("QB_USER_INFO_CALL_CONTEXT", "QB_USER_INFO_CALL_CONTEXT_LIVE_HELP");
		helperInfo.put("QB_LIVE_HELP_USER_INFO_CALL_ID", callId);
		Map<String, String> userInfo = new HashMap<>();
		// All the helper details travel as one JSON string under a single key; getSessionArguments
		// parses them back out.
		userInfo.put("QB_USER_INFO_JSON", new JSONObject(helperInfo).toString());

		// The session is built here from callId, with the helper as caller and this user as the
		// only opponent, as an audio call.
		currentSession = new QBRTCSession(new QBRTCSessionDescription(callId, Integer.valueOf(helperId),
				Arrays.asList(Integer.valueOf(userId)), QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, userInfo));
		NorrozaApplication.log_i(TAG, "onReceiveNewSession: " + currentSession);

		if (actualFragment.equals("step_2_fragment")) {
			AskNorrozaLive_Step2Fragment.getStep2FragmentHandler.sendEmptyMessage(1);
			AskNorrozaLive_Step2Fragment.getStep2FragmentHandler.sendEmptyMessage(2);
		} else {
			// Remembers the screen to return to once the incoming call is dealt with.
			fragmentBeforeIncomingCall = actualFragment;
			callAddIncomeCallFragment();
		}
	}

	/**
	 * The call's details for the call screens, from the session's user info.
	 */
	private Bundle getSessionArguments() {
		// Requires currentSession to be set; every call screen depends on this.
		QBRTCSessionDescription sessionDescription = currentSession.getSessionDescription();
		Bundle arguments = new Bundle();
		// The opponents list is copied into an ArrayList because the Bundle takes only that type.
		arguments.putIntegerArrayList("opponents", new ArrayList<>(sessionDescription.getOpponents()));
		arguments.putSerializable("sessionDescription", sessionDescription);
		arguments.putInt("conference_type", sessionDescription.getConferenceType().getValue());
		arguments.putString("sessionID", sessionDescription.getSessionId());
		// If one key is missing, the keys read before it stay in the Bundle and the keys after it
		// are left out.
		try {
			JSONObject helperInfo = new JSONObject(sessionDescription.getUserInfo().get("QB_USER_INFO_JSON"));
			arguments.putString("partner_user_id", helperInfo.getString("QB_LIVE_HELP_USER_INFO_HELPER_ID"));
			arguments.putString("partner_user_qb_id", helperInfo.getString("QB_LIVE_HELP_USER_INFO_HELPER_QB_ID"));
			arguments.putString("partner_user_fb_id", helperInfo.getString("QB_LIVE_HELP_USER_INFO_HELPER_FB_ID"));
			arguments.putString("partner_user_name", helperInfo.getString("QB_LIVE_HELP_USER_INFO_HELPER_NAME"));
			arguments.putString("partner_user_country", helperInfo.getString("QB_LIVE_HELP_USER_INFO_HELPER_COUNTRY"));
			arguments.putString("partner_user_profile_pic", helperInfo.getString("QB_LIVE_HELP_USER_INFO_HELPER_PROFILE_PIC"));
			arguments.putString("live_help_call_id", helperInfo.getString("QB_LIVE_HELP_USER_INFO_CALL_ID"));
		} catch (JSONException e) {
			NorrozaApplication.log_i(TAG, "getSessionArguments: " + e.toString());
		}
		return arguments;
	}

	public void callAddIncomeCallFragment() {
		AskNorrozaLive_IncomeCallFragment incomeCallFragment = new AskNorrozaLive_IncomeCallFragment();
		incomeCallFragment.setArguments(getSessionArguments());
		replaceFragment(incomeCallFragment, "income_call_fragment");
	}

	/**
	 * Takes the call: the conversation accepts it as it starts, then the free time runs and the
	 * server is told the call is on.
	 */
	public void addConversationFragmentReceiveCall() {
		Bundle arguments = getSessionArguments();
		// Passed as an ordinal, so the conversation screen reads it back by position; reordering
		// that enum changes its meaning.
		arguments.putInt("start_conversation_reason", AskNorrozaLive_ConversationFragment.StartConversationReason.INCOME_CALL_FOR_ACCEPTION.ordinal());
		AskNorrozaLive_ConversationFragment conversationFragment = new AskNorrozaLive_ConversationFragment();
		conversationFragment.setArguments(arguments);
		replaceFragment(conversationFragment, "conversation_call_fragment");
		// Runs the transaction now so the fragment is attached before the methods below are called
		// on it.
		getSupportFragmentManager().executePendingTransactions();

		// Buttons, free timer and the "in_call" PUT start here only if the session is already
		// ACTIVE.
		if (currentSession.getState() == QBRTCSession.State.ACTIVE) {
			conversationFragment.actionButtonsEnabled(true);
			conversationFragment.startFreeTimer();
			callLiveHelpCallPut("in_call");
		}
	}

	/**
	 * Refuses the call; the request goes back to the helpers.
	 */
	public void rejectCurrentSession() {
		currentSession.hangUp(new HashMap<String, String>());
		// The server is told the call is over. callId is kept, so the poll does not offer this
		// same call again.
		callLiveHelpCallPut("finished");
		currentSession = null;
	}

	public void hangUpCurrentSession() {
		currentSession.hangUp(new HashMap<String, String>());
	}

	/**
	 * The helper hung up: the call ends here as it does by the hang-up button.
	 */
	private void onReceiveHangUpFromUser() {
		// Found by tag; the poll reaches this only while the session is ACTIVE.
		AskNorrozaLive_ConversationFragment conversationFragment = (AskNorrozaLive_ConversationFragment) getSupportFragmentManager().findFragmentByTag("conversation_call_fragment");
		hangUpCurrentSession();
		// The duration and credits come from the conversation screen's own count; "Helper" is only
		// logged.
		goToCallEnded(conversationFragment.getCallDurationSeconds(), conversationFragment.getCreditsSpent(), "Helper");
		callLiveHelpCallPut("finished");
	}

	/**
	 * A call that ended in its free time leaves nothing to pay or rate; any other is rated.
	 */
	public void goToCallEnded(String callDurationSeconds, String creditsSpent, String hungUpBy) {
		NorrozaApplication.log_i(TAG, "goToCallEnded - " + callDurationSeconds + " s, " + creditsSpent + " credits, hung up by " + hungUpBy);
		// Reads the helper's name and pictures from the session, so it needs currentSession to be
		// set.
		Bundle sessionArguments = getSessionArguments();
		Bundle arguments = new Bundle();
		arguments.putString("LIVE_HELP_CALL_ENDED_PARTNER_NAME", sessionArguments.getString("partner_user_name"));
		arguments.putString("LIVE_HELP_CALL_ENDED_PARTNER_FB_ID", sessionArguments.getString("partner_user_fb_id"));
		arguments.putString("LIVE_HELP_CALL_ENDED_PARTNER_PROFILE_PIC", sessionArguments.getString("partner_user_profile_pic"));
		arguments.putString("LIVE_HELP_CALL_ENDED_CREDITS_SPENT", creditsSpent);
		arguments.putString("LIVE_HELP_CALL_ENDED_CALL_DURATION_SECONDS", callDurationSeconds);
		// Exact text compare: "0" goes to the free screen, while "0.0" or "1" go to the
		// paid-and-rated screen.
		if (creditsSpent.equals("0")) {
			AskNorrozaLive_CallEndedFreeFragment callEndedFreeFragment = AskNorrozaLive_CallEndedFreeFragment.newInstance();
			callEndedFreeFragment.setArguments(arguments);
			replaceFragment(callEndedFreeFragment, "call_ended_free_fragment");
		} else {
			AskNorrozaLive_CallEndedDeductedFragment callEndedDeductedFragment = AskNorrozaLive_CallEndedDeductedFragment.newInstance();
			callEndedDeductedFragment.setArguments(arguments);
			replaceFragment(callEndedDeductedFragment, "call_ended_deducted_fragment");
		}
	}

	/**
	 * One short beep as each paid minute starts.
	 */
	public void playBipIndicator() {
		// A new player for each beep; the completion listener releases it, so none are kept.
		MediaPlayer bip = MediaPlayer.create(this, R.raw.beep);
		if (bip != null) {
			bip.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.release();
				}
			});
			bip.start();
		}
	}

	public void sendPostAgainMixpanelEvent() {
		sendMixpanelEvent("Ask Norroza Live - Post Again");
	}

	public void sendRejectCallMixpanelEvent() {
		sendMixpanelEvent("Ask Norroza Live - Reject Call");
	}

	private void sendMixpanelEvent(String event) {
		try {
			mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
			JSONObject props = new JSONObject();
			props.put("User ID", userId);
			mixpanel.track(event, props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- the picture of step 2

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves picturePath as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == CHOOSE_PICTURE_FROM_CAMERA_ACTION) {
			// The camera photo is read from a fixed file name: under the temp path when external
			// storage is available, otherwise in an internal temp file.
			File cameraFile = utilities.isExternalStorageAvailable() ? new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPASQCAMERA_.jpg")
					: utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPASQCAMERA_.jpg");
			picturePath = cameraFile.getPath();
		} else if (requestCode == CHOOSE_PICTURE_FROM_GALLERY_ACTION && data != null) {
			// The gallery Uri is turned into a file path through the DATA column; with no row,
			// picturePath keeps its earlier value.
			Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					picturePath = cursor.getString(0);
				}
				cursor.close();
			}
		}
		// The picture is shown only if step 2 is still there; the whole file is decoded into a
		// bitmap.
		AskNorrozaLive_Step2Fragment step2Fragment = (AskNorrozaLive_Step2Fragment) getSupportFragmentManager().findFragmentByTag("step_2_fragment");
		if (picturePath != null && step2Fragment != null) {
			step2Fragment.setAttachGalleryImageViewPicture(BitmapFactory.decodeFile(picturePath), picturePath);
		}
	}

	// ---------------------------------------------------------------- backend calls

	/**
	 * POST /api/livehelprequest/: the language pair, the situation and its picture.
	 */
	public void callLiveHelpRequestDetailsPost() {
		MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("target_language", stdTargetLanguage)
				.addFormDataPart("medium_language", stdMediumLanguage)
				.addFormDataPart("type", situationPurpose)
				.addFormDataPart("text", situationText);
		if (picturePath != null) {
			// The file is sent as "pic.jpg" whatever its real name is.
			body.addFormDataPart("pic", "pic.jpg", RequestBody.create(NorrozaConfig.MEDIA_TYPE_IMAGE, new File(picturePath)));
		}
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		new LiveHelpCall("LIVEHELPREQUEST_POST", "livehelprequest/", null, body.build(), userId, password, this).execute();
	}

	/**
	 * PUT /api/livehelprequest/{id}: "request_open" posts it again, "request_closed" cancels it.
	 */
	public void callLiveHelpRequestPut(String status) {
		try {
			// The status goes as a JSON body to the path built from requestId.
			new LiveHelpCall("LIVEHELPREQUEST_PUT", "livehelprequest/" + requestId, new JSONObject().put("status", status), null, userId, password, this).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * PUT /api/livehelpcall/{id}: "in_call" as the call and each paid minute start, "finished" as
	 * it ends.
	 */
	public void callLiveHelpCallPut(String status) {
		try {
			// Built from callId; before any call arrives this is "livehelpcall/".
			new LiveHelpCall("LIVEHELPCALL_PUT", "livehelpcall/" + callId, new JSONObject().put("status", status), null, userId, password, this).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * POST /api/livehelprating/: the helper's stars, the comment and whether to call again.
	 */
	public void callLiveHelpRatingPost(String live_help_rating, String live_help_comment, String live_help_call_again) {
		RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
				.addFormDataPart("call_id", callId)
				.addFormDataPart("rating", live_help_rating)
				.addFormDataPart("comment", live_help_comment)
				.addFormDataPart("call_again", live_help_call_again)
				.build();
		// Opened here; the LIVEHELPRATING_POST result closes it.
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		new LiveHelpCall("LIVEHELPRATING_POST", "livehelprating/", null, body, userId, password, this).execute();
	}

	@Override
	public void onLiveHelpCallResult(String api, int status_code, String results) {
		switch (api) {
			case "LIVEHELPLANGUAGEPAIRS_GET":
				// Closes the dialog opened in onCreate before anything else is checked.
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				if (status_code != 200) {
					// This is the only branch that passes 1 where the others pass 0, because step
					// 1 cannot go on without the pairs.
					utilities.createHttpResponseDialog(status_code, results, this, 1, this);
					break;
				}
				// Gson reads a JSON array into the pair objects; the list keeps the server's
				// order.
				languagePairs = new ArrayList<>(Arrays.asList(gson.fromJson(results, LiveHelpLanguagePairsData[].class)));
				ArrayList<String> languagePairNames = new ArrayList<>();
				for (LiveHelpLanguagePairsData languagePair : languagePairs) {
					languagePairNames.add(getApplicationContext().getResources().getString(R.string.ask_live_help_language_pair_string,
							getLanguageName(languagePair.getTarget_language()), getLanguageName(languagePair.getMedium_language())));
				}
				languagePairsListView.setAdapter(new ArrayAdapter<>(this, R.layout.custom_ask_live_help_language_pair_item, R.id.ask_live_help_language_pair_item_textview, languagePairNames));
				// With no pairs the list stays blank and the description changes to the no-helper
				// text.
				if (languagePairs.isEmpty()) {
					step1DescriptionTextView.setText(getApplicationContext().getResources().getString(R.string.ask_live_help_step1_no_helper_string));
				}
				break;
			case "LIVEHELPREQUEST_POST":
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				if (status_code == 200) {
					// From here on the poll watches this request.
					requestId = jsonParser.getJSONObjectResults(results, "id");
					// Reset before step 3 shows, so its start call runs a full new countdown.
					resetStep3WaitingTimer();
					replaceWithStep3Fragment();
				} else if (status_code == 402) {
					createNotEnoughCreditsDialog();
				} else {
					utilities.createHttpResponseDialog(status_code, results, this, 0, this);
				}
				break;
			case "LIVEHELPREQUEST_PUT":
				// A 402 here means posting again is refused for lack of credits, so the waiting
				// countdown stops too.
				if (status_code == 402) {
					stopStep3WaitingTimer();
					createNotEnoughCreditsDialog();
				} else if (status_code != 200) {
					utilities.createHttpResponseDialog(status_code, results, this, 0, this);
				}
				break;
			case "LIVEHELPREQUEST_GET":
				// Looked at in the background: a failed look is tried again at the next one.
				if (status_code != 200) {
					// Nothing is shown: the next poll asks again.
					break;
				}
				String status = jsonParser.getJSONObjectResults(results, "status");
				String call_id = jsonParser.getJSONObjectResults(results, "call_id");
				// Example: callId "" and call_id "57" give a new session and callId becomes "57";
				// the next poll with "57" passes this test and goes on to the hang-up check.
				if (status.equals("request_accepted") && !call_id.equals(callId)) {
					onReceiveNewSession(results);
				} else if (currentSession != null && currentSession.getState() == QBRTCSession.State.ACTIVE && call_id.equals(callId)
						&& jsonParser.getJSONObjectResults(results, "call_status").equals("finished")) {
					onReceiveHangUpFromUser();
				}
				break;
			case "LIVEHELPCALL_PUT":
				if (status_code != 200) {
					utilities.createHttpResponseDialog(status_code, results, this, 0, this);
				}
				break;
			case "LIVEHELPRATING_POST":
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				if (status_code == 200) {
					utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ask_live_help_rating_sent_string), Toast.LENGTH_LONG);
					// A sent rating ends the whole session and closes the screen.
					abortSession();
				} else {
					utilities.createHttpResponseDialog(status_code, results, this, 0, this);
				}
				break;
		}
	}

	/**
	 * 402: the credits do not pay one minute of live help.
	 */
	private void createNotEnoughCreditsDialog() {
		// The price per minute from the preferences is put into the message; it is empty if the
		// price was never stored.
		utilities.createResultAlertDialog(this, getApplicationContext().getResources().getString(R.string.status_402_livehelprequest_title_string),
				getApplicationContext().getResources().getString(R.string.status_402_livehelprequest_message_string,
						userData.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_PRICE_MINUTE", "")));
	}

	private String getLanguageName(String languageCode) {
		// Both Chinese codes map to one fixed string instead of the general lookup.
		if (languageCode.equals("zh") || languageCode.equals("zs")) {
			return getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
		}
		return utilities.getLanguageNameFromLanguageCode(languageCode, languagesCode, languagesName);
	}
}
