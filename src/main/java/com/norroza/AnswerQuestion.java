/*
 * Screen that loads one question from the backend by its id, draws the asker and the question, and
 * lets the user write an answer made of text plus at most one recorded voice clip and one picture,
 * which it posts as a multipart request. Question data lives in plain string fields that are
 * filled either by the fetch task or by the saved-state bundle, and createAnswerQuestionLayout
 * turns those fields into views. Attachments are written to fixed temp files whose location is
 * chosen once storage permission is known. The isAttachAudio and isAttachPicture flags decide the
 * send button state, the preview, the upload parts and the clean-up. After a successful post the
 * screen shares the answer to Facebook, offers to link a Facebook account, or returns to the
 * conversation screen. The Facebook session callback and several background tasks hand control to
 * each other through shared flags such as isFbUserGetRunning, getNewAccestoken and
 * pendingPublishReauthorization.
 */
package com.norroza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.adapter.UpDownvoteAndSpamListViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.utilities.FlagPut;
import com.norroza.utilities.QuestiondownvotePut;
import com.norroza.utilities.QuestionupvotePut;
import com.norroza.utilities.SettingPut;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for answering one question. Question and asker data are kept as strings so they can be
 * written to and restored from the instance bundle.
 * The Handler below is an anonymous inner subclass that holds a reference to this activity. The
 * annotation only silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity{
	private static final String TAG = "AnswerQuestion";
	private ImageView settingsIconImageView;
	private ImageView questionBookmarkImageView;
	private TextInputLayout answerTextInputLayout;
	private EditText answerEditText;
	private ImageView answerSendImageView;
	private LinearLayout answerQuestionMainLinearLayout;
	private RelativeLayout answerQuestionMainRelativeLayout;
	private CardView answerQuestionCardView;
	private ImageView askerPictureImageView;
	private ImageView askerFlagImageView;
	private TextView askerNameTextView;
	private TextView askerCountryTextView;
	private TextView askerLevelTextView;
	private TextView questionTextTextView;
	private TextView questionUpDownvoteTextView;
	private TextView questionInformationTextView;
	private TextView countDownTextView;
	private TextView questionAudioDurationTextView;
	private TextView questionCreditsTextView;
	private LinearLayout countDownLinearLayout;
	private LinearLayout questionUpDownvoteLinearLayout;
	private ImageView questionUpDownvoteImageView;
	private LinearLayout questionCommentsLinearLayout;
	private ImageView questionImageImageView;
	private TextView questionNoticeTextView;
	private ImageButton answerAttachPictureImageButton;
	private ImageButton answerAttachAudioImageButton;
	private ImageView attachGalleryImageView;
	private ImageView attachRecordImageView;
	private LinearLayout questionPlayAudioLinearLayout;
	private LinearLayout questionCreditsLXRLinearLayout;
	private RelativeLayout questionCreditsRelativeLayout;
	private ImageView questionCreditsVIPImageView;
	private DisplayImageOptions contentOptions;
	private CommentHelper commentHelper;
	/**
	 * Temp file the recorder writes to. The same name is reused, so each new recording overwrites
	 * the last one. It stays null until storage permission is known to be granted; after that
	 * onCreate, onResume or onRequestPermissionsResult points it at the external temp folder or at
	 * an internal temp file.
	 */
	public File recordFile;
	/**
	 * Output target handed to the camera app through EXTRA_OUTPUT. onActivityResult reads the
	 * full-size photo back from this file, not from the result intent.
	 */
	private File cameraFile;
	/**
	 * Receives the bytes of a gallery picture that has no local file path;
	 * galleryPictrueNotInSDCardGet copies it here before it is resized.
	 */
	private File galleryFile;
	/**
	 * Re-encoded JPEG copies of camera and gallery pictures. After a successful resize,
	 * picturePath points at one of these, so this is the file that gets uploaded.
	 */
	private File resizeCameraFile;
	private File resizeGalleryFile;
	private Button startRecordingButton;
	private Button stopRecordingButton;
	private Button recordindPlayAndStopButton;
	private Button recordingUseButton;
	private Button recordingCancelButton;
	private LinearLayout startAndStopAudioRecordLinearLayout;
	private LinearLayout playUseCancelAudioRecordLinearLayout;
	private ProgressBar recordingProgressBar;
	/**
	 * Seconds elapsed in the current recording. The progress thread increments it and the
	 * main-thread handler reads it. It is reset to 0 each time the record dialog is built.
	 */
	private int recordingProgressCount;
	/**
	 * Fraction from 0 to 1 of the recording limit already used. The progress thread computes it
	 * next to the count, and the handler formats it as a percentage.
	 */
	private double recordingProgressPercent;
	private TextView recordingStatusTextView;
	// what == 0 ends the recording, what == 1 updates the recording progress
	private Handler progressBarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages come only from the recording progress thread. It sends them through this
			// handler so that every view change happens on the main thread.
			switch (msg.what) {
				case 0:
				{
					// Reached once the count hits the time limit. It repeats what the stop button
					// does: end the loop, swap the button rows, let the dialog be cancelled again
					// and stop the recorder. A recording therefore ends the same way whether the
					// user stops it or the limit does.
					Thread.currentThread().interrupt();
					isRecordingProgressStop = true;
					startAndStopAudioRecordLinearLayout.setVisibility(View.GONE);
					playUseCancelAudioRecordLinearLayout.setVisibility(View.VISIBLE);
					recordingMaterialDialog.setCancelable(true);
					stopRecording();
					break;
				}
				case 1:
					if (!Thread.currentThread().isInterrupted()) {
						// A percent formatter multiplies by 100, so at 90 of 180 seconds the
						// fraction 0.5 prints as 50%.
						NumberFormat numberFormat = NumberFormat.getPercentInstance();
						numberFormat.setMinimumFractionDigits(0);
						recordingProgressBar.setProgress(recordingProgressCount);
						recordingStatusTextView.setText(getApplicationContext()
								.getResources()
								.getString(R.string.custom_record_voice_status_1_string,
										numberFormat.format(recordingProgressPercent)));
					}
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Rebuilt every time the record dialog opens. The buttons and the progress handler reach the
	 * current dialog through this field to switch whether it can be cancelled.
	 */
	private MaterialDialog recordingMaterialDialog;
	/**
	 * Loop condition for the progress thread. The stop button and the limit message set it true so
	 * that the thread leaves its loop.
	 */
	private boolean isRecordingProgressStop;
	private CircularProgressWheel questionImageProgressBar;
	private CircularProgressWheel questionAudioPlayProgressBar;
	private ImageView questionAudioPlayOrStopImageView;
	/**
	 * Publish permission this screen needs before it can share an answer.
	 * checkPublishToStreamPermission tests the session against this list, and
	 * requestPublishToStreamPermission asks for it.
	 */
	private final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	private final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	/**
	 * True while a publish-permission request is outstanding. It is saved in the instance bundle.
	 * It is cleared when the session reports OPENED_TOKEN_UPDATED, or when onActivityResult sees
	 * the request cancelled.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * Forwards each Facebook session change to onSessionStateChange; the UiLifecycleHelper created
	 * in onCreate is what invokes it.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Must receive every lifecycle call (create, resume, pause, destroy, save and activity result)
	 * so that the Facebook session callback keeps firing.
	 */
	private UiLifecycleHelper uiHelper;
	/**
	 * Created once and reused; createPreviewDialog resets its content view each time. The
	 * completion listener of the attached-audio player also looks it up to reset the play icon
	 * inside it.
	 */
	private Dialog reviewDialog;
	/**
	 * Non-null only between startRecording and a successful stopRecording.
	 */
	public MediaRecorder mediaRecorder = null;
	/**
	 * Player for hearing the fresh recording inside the record dialog. stopRecording also uses it
	 * briefly to read the length of the clip.
	 */
	private CustomMediaplayer customMediaPlayer = null;
	private boolean isRecording = false, isRecordAudioPlaying = false;
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell a camera result
	 * from a gallery result.
	 */
	private static final int CHOOSE_PICTURE_FROM_CAMERA_ACTION = 1;
	private static final int CHOOSE_PICTURE_FROM_GALLERY_ACTION = 2;
	/**
	 * Recording limit in milliseconds. Divided by 1000 it gives 180 seconds, used both as the
	 * progress bar maximum and as the count at which the progress thread stops the recording.
	 */
	public int recordingTimeLimit = 180000;
	/**
	 * Width available for the question picture: the screen width less twice a margin converted by
	 * utilities. onConfigurationChanged recomputes it.
	 */
	private float pictureMaxWidth;
	/**
	 * Captured in onCreate. The attachment thumbnail is a square a quarter of this width.
	 */
	private int screenWidth;
	/**
	 * Thumbnail of the attached picture, shown on the attach button and in the preview dialog. It
	 * is recycled when the picture is deleted or the screen is destroyed.
	 */
	private Bitmap answerBitmap = null;
	/**
	 * Plays the question's own audio. createAnswerQuestionLayout replaces this instance when the
	 * question has audio.
	 */
	private CustomMediaplayer questionCustomMediaPlayer = new CustomMediaplayer();
	/**
	 * Plays the attached recording, both from the attach button and from the preview dialog.
	 */
	private CustomMediaplayer answerCustomMediaPlayer = new CustomMediaplayer();
	/**
	 * Length of the question audio in milliseconds. It is 0 until a load completes, and it is
	 * shown again whenever playback stops.
	 */
	private long audioTotalDuration = 0;
	/**
	 * Runs the elapsed-time updates for the question audio on the main thread. onDestroy clears
	 * its pending callbacks before it releases an idle player.
	 */
	private Handler audioDurationHandler = new Handler();
	/**
	 * Basic-auth credentials read from the shared preferences in onCreate and used by most
	 * requests on this screen.
	 */
	private String password;
	private String userId;
	/**
	 * Bookmark values echoed back by the server after a successful bookmark update.
	 */
	private String questionId, questionIdFromBookmark;
	private String userIdFromBookmark, questionBookmarkStatus;
	/**
	 * The question and asker values below are raw strings from the JSON response or from the saved
	 * bundle. The layout code treats null, empty and the literal "null" alike as missing.
	 */
	private String questionDownvotes;
	private String questionUpvotes;
	private String questionComments;
	private String questionAnswers;
	private String questionType;
	private String questionText;
	private String questionTimeStamp;
	private String questionValue;
	private String questionCredits;
	private String questionPicture;
	private String questionAudio;
	private String askerName;
	private String askerCountry;
	private String askerLevel;
	private String askerXP;
	private String askerId;
	private String askerProfilePic;
	private String askerFBId;
	/**
	 * Id returned by a successful post; fbshareanswerPost sends it to say which answer to share.
	 */
	private String answerID;
	/**
	 * Path of the recording to attach. stopRecording sets it, or it is restored from the bundle;
	 * it is cleared when the record dialog opens or the audio attachment is deleted.
	 */
	private String audioPath = null;
	private String audioUploaded;
	/**
	 * Starts as the path of the source picture and is switched to the resized copy once that copy
	 * is written. The upload sends whatever file this names.
	 */
	private String picturePath = null;
	private String picUploaded;
	/**
	 * String flags "true" or "false" from the server. Together they decide whether the answer
	 * card, a notice, or neither is shown.
	 */
	private String allowedToAnswer;
	private String hasAlreadyAnswered;
	/**
	 * At most one attachment of each kind is allowed. These flags drive the send button, the
	 * preview dialog, the upload parts and which temp files are deleted.
	 */
	private boolean isAttachAudio = false, isAttachPicture = false;
	/**
	 * Permission flags, updated by the checks made before each use and by
	 * onRequestPermissionsResult. Request codes 0, 3 and 5 map to camera, microphone and storage.
	 */
	boolean isCameraPermissionGranted;
	boolean isMicrophonePermissionGranted;
	boolean isStoragePermissionGranted;
	/**
	 * Class name of the screen that opened this one, taken from the intent. When it equals
	 * MainPage_Conversation, the leave paths finish with RESULT_CANCELED to return there;
	 * otherwise they start a new conversation screen for this question.
	 */
	private String beforeActivityName;
	/**
	 * Quick-answer window in milliseconds; the preferences store it in minutes.
	 */
	private long quickAnswerTime;
	/**
	 * Checkbox choice from the share dialog. It is saved to the preferences and sent to the server
	 * so that later answers are shared without asking.
	 */
	private boolean isAutoSharingToFB = false;
	/**
	 * Chooses what happens once publish permission arrives. True means a 402 forced a new login,
	 * so the new token is sent to the server before sharing. False means sharing is retried
	 * straight away.
	 */
	private boolean getNewAccestoken = false;
	private int maxCreditsQuestion = 0;
	private int vipCredits = 0;
	/**
	 * Set while a login started to link a Facebook account is running. If the session then closes,
	 * the screen leaves as if linking had been declined.
	 */
	private boolean isLinkingWithFacebookAccount;
	/**
	 * Marks that this screen started a Facebook login, so the next opened-session callback acts on
	 * it once and then clears it.
	 */
	private boolean isFbUserGetRunning;
	/**
	 * Facebook id and token of the current user, loaded from the preferences before each post. The
	 * literal "null" is written when linking is abandoned, and onSessionStateChange treats that as
	 * no linked account.
	 */
	private String fb_id;
	private String fb_authtoken;
	/**
	 * Credits offered for sharing, held as a number in a string. The share dialog mentions them
	 * only when the number is above 0.
	 */
	private String credits_sharing_content;
	/**
	 * Parallel arrays: the code at an index matches the country name at the same index.
	 */
	private String[] countriesCode;
	private String[] countriesName;
	/**
	 * Attached to the send button only while there is text or an attachment, and removed while a
	 * post is running, so a tap always has something to send.
	 */
	View.OnClickListener answerSendImageViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (utilities.isConnectedToNetwork(AnswerQuestion.this, answerQuestionMainRelativeLayout, true)) {
				try {
					// Analytics errors are only printed; the preview opens regardless.
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Click Send", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				createPreviewDialog();
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Registers this screen in the application's activity list; onDestroy removes it again as
		// its last step.
		norrozaApplication.activities.add(AnswerQuestion.this);
		
        // Created with the session callback so that Facebook state changes reach
        // onSessionStateChange. Its onCreate restores the session state from the bundle.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_answer_question);

		// Looks up the title bar fields used further down, so this call must come before they are
		// touched.
		this.initTitleBar();

		DisplayMetrics metrics = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screen width in pixels less two margins, used to scale the question picture.
		// onConfigurationChanged repeats this after rotation.
		this.pictureMaxWidth = (float) metrics.widthPixels - utilities.getDPFromPX(this.getApplicationContext(), this.getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);

		this.screenWidth = metrics.widthPixels;

		// Storage permission is needed for the temp files. Request code 5 is answered in
		// onRequestPermissionsResult, which creates the temp files if the user grants the
		// permission later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{	
			/*
			 * IF APPLICATION RUNS ON ANDROID API LEVEL 23 (MARSHMELLOW) OR HIGHER
			 * AND APP NEED PERMISSION TO WRITE TO EXTERNAL STORAGE
			 */

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) //IF PERMISSION IS NOT GRANTED
			{
				NorrozaApplication.log_i("AnswerQuestion", "checkSelfPermission STORAGE - NOT GRANTED");

				if (ActivityCompat.shouldShowRequestPermissionRationale(this , Manifest.permission.WRITE_EXTERNAL_STORAGE)) //IF SHOULD BE RATIONALE
				{
					NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - true");

					utilities.createPermissionExplanationDialog(this);
				}
				else //IF SHOULD NOT BE RATIONALE
				{
					NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - false");

					ActivityCompat.requestPermissions(this , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
				}
			}
			else //IF PERMISSION GRANTED
			{
				NorrozaApplication.log_i("AnswerQuestion", "checkSelfPermission STORAGE - GRANTED");
				this.isStoragePermissionGranted = true;
			}
		}
		else
		{
			/*
			 * IF APPLICATION RUNS ON ANDROID API LEVEL LOWER THEN 23
			 */
			
			this.isStoragePermissionGranted = true;
		}

		// Without the permission, the five temp file fields stay null here; onResume and
		// onRequestPermissionsResult fill them once the permission appears.
		if (this.isStoragePermissionGranted == true)
		{
			//CHECK FOR AVAILABILITY OF EXTERNAL STORAGE
			if (this.utilities.isExternalStorageAvailable() == true) 
			{
				// The file names are fixed, so one file per kind is reused across answers on this
				// device.
				this.utilities.createNorrozaExternalTempFolder();
				this.recordFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPAQRecording.3gp");
				this.cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERA_.jpg");
				this.galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERY_.jpg");
				this.resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERARE_.jpg");
				this.resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERYRE_.jpg");
			}
			else
			{
				this.recordFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPAQRecording.3gp");
				this.cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQCAMERA_.jpg");
				this.galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQCAMERARE_.jpg");
				this.resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQCAMERARE_.jpg");
				this.resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQGALLERYRE_.jpg");
			}
		} 

		// Restores a publish request that was in flight before the screen was recreated, so the
		// later token update is still recognised as its reply.
		if (savedInstanceState != null)
		{
			pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}
		// Only logs the token of an existing session; nothing else here depends on it.
		Session activeSession = Session.getActiveSession();

		//check user session is opened
		if(activeSession != null)
		{
			NorrozaApplication.log_i("FB_AUTHTOKEN_FROM_SESSION", activeSession.getAccessToken());	
		}

		// 9999 is the default result for the caller. Paths that go back to a conversation opened
		// from MainPage_Conversation replace it with RESULT_CANCELED.
		this.setResult(9999);

		titleBarTextview.setText(this.getApplicationContext().getResources().getString(R.string.title_activity_answer_question));
		titleBarTextview.setEnabled(false);
		titleBarRightButton.setVisibility(View.INVISIBLE);
		titleBarRightButton.setEnabled(false);
		titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
		titleBarLeftButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// REORDER_TO_FRONT brings an existing main page to the top instead of stacking
				// another copy; this screen then finishes.
				Intent intent = new Intent(AnswerQuestion.this, MainPage.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				setResult(9999);

				startActivity(intent);
				finish();
			}
		});

		// Shared loading dialog used by the fetch, by text-only posts and by answer sharing.
		loadingProgressDialog = new LoadingProgressDialog(this);

		// The file is shared with the rest of the app under the name USER_DATA.
		SharedPreferences loginResponse = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

		this.userId = loginResponse.getString("USER_NORROZA_ID", "");
		this.password = loginResponse.getString("USER_NORROZA_AUTHTOKEN", "");
		// Configuration values are stored as strings and parsed here; Integer.parseInt throws
		// NumberFormatException on a non-numeric value.
		this.maxCreditsQuestion = Integer.parseInt(loginResponse.getString("CONFIGURATION_DATA_MAX_CREDITS_QUESTION", "0"));
		this.vipCredits = Integer.parseInt(loginResponse.getString("CONFIGURATION_DATA_VIP_CREDITS", "25"));

		// Converts minutes to milliseconds: the default "1" gives 1 × 60 × 1000 = 60000 ms.
		this.quickAnswerTime = (Long.parseLong(loginResponse.getString("CONFIGURATION_DATA_QUICK_ANSWER_TIME", "1")) * 60 * 1000);
		
		this.answerQuestionMainRelativeLayout = (RelativeLayout) findViewById(R.id.answer_question_main_relativelayout);
		this.answerQuestionMainLinearLayout = (LinearLayout) findViewById(R.id.answer_question_main_linearlayout); //MAIN CONTENT LINEAR

		this.answerQuestionCardView = (CardView) findViewById(R.id.answer_question_answer_cardview); //ANSWER CARD VIEW

		//ASKER
		this.askerPictureImageView = (ImageView) findViewById(R.id.answer_question_asker_imageview); //ASKER PICTURE
		this.askerNameTextView = (TextView) findViewById(R.id.answer_question_askername_textview); // ASKER NAME
		this.askerFlagImageView = (ImageView) findViewById(R.id.answer_question_flag_imageview); //ASKER FLAG ICON
		this.askerCountryTextView = (TextView) findViewById(R.id.answer_question_country_textview); // ASKER COUNTRY
		this.askerLevelTextView = (TextView) findViewById(R.id.answer_question_level_textview); // ASKER LEVEL
		this.questionCreditsRelativeLayout = (RelativeLayout) findViewById(R.id.answer_question_credits_relativelayout);
		this.questionCreditsVIPImageView = (ImageView) findViewById(R.id.answer_question_credits_vip_icon_imageview);
		this.questionCreditsLXRLinearLayout = (LinearLayout) findViewById(R.id.answer_question_credits_lxr_icon_linearlayout);
		this.settingsIconImageView = (ImageView) findViewById(R.id.question_settings_icon);
		this.questionCreditsTextView = (TextView) findViewById(R.id.answer_question_credits_textview); // QUESTION CREDITS
		
		//QUESTION
		this.questionTextTextView = (TextView) findViewById(R.id.answer_question_question_textview); // QUESTION TEXT
		this.questionImageProgressBar = (CircularProgressWheel) findViewById(R.id.answer_question_question_image_progressbar);
		this.questionImageImageView = (ImageView) findViewById(R.id.answer_question_question_imageview); // QUESTION PICTURE
		this.questionCommentsLinearLayout = (LinearLayout) findViewById(R.id.answer_question_question_comment_linearlayout);
		this.questionInformationTextView = (TextView) findViewById(R.id.answer_question_question_information_textview); // QUESTION INFORMATION
		
		//COMMENT & BOOKMARK
		this.questionAudioPlayProgressBar = (CircularProgressWheel) findViewById(R.id.answer_question_question_play_audio_progressbar);
		this.questionAudioPlayOrStopImageView = (ImageView) findViewById(R.id.answer_question_question_play_or_stop_audio_imageview);	 // QUESTION PLAY OR STOP AUDIO
		this.questionAudioDurationTextView = (TextView) findViewById(R.id.answer_question_question_audio_duration_textview); // QUESTION AUDIO DURATION
		this.questionBookmarkImageView = (ImageView) findViewById(R.id.answer_question_question_bookmark_imageview); // QUESTION BOOKMARK
		//NOTICE
		this.questionNoticeTextView = (TextView) findViewById(R.id.answer_question_notice_textview);

		//ANSWER
		this.attachRecordImageView = (ImageView) findViewById(R.id.answer_question_attachement_record_imgaeview);	// ATTACH RECORD
		this.attachGalleryImageView = (ImageView) findViewById(R.id.answer_question_attachement_gallery_imgaeviewre); // ATTACH GALLERY
		this.answerTextInputLayout = (TextInputLayout) findViewById(R.id.answer_question_answer_textinputlayout); // INPUT TYPE EDITTEXT VIEW
		this.answerTextInputLayout.setHint(this.getApplicationContext().getResources().getString(R.string.your_answer_string));
		this.answerEditText = (EditText) findViewById(R.id.answer_question_answer_edittext); //EDIT TEXT

		this.answerAttachAudioImageButton = (ImageButton) findViewById(R.id.answer_question_answer_audio_image_button); // ATTACH AUDIO
		this.answerAttachPictureImageButton = (ImageButton) findViewById(R.id.answer_question_answer_picture_image_button); // ATTACH PICTURE
		this.answerSendImageView = (ImageView) findViewById(R.id.answer_question_send_imageview); // SEND BUTTON

		this.countDownLinearLayout = (LinearLayout) findViewById(R.id.answer_question_count_down_timer_linearlayout);
		this.countDownTextView = (TextView) findViewById(R.id.answer_question_count_down_timer_textview);

		this.questionPlayAudioLinearLayout = (LinearLayout) findViewById(R.id.answer_question_question_play_audio_linearlayout);
		
		//UPVOTE / DOWNVOTE
		this.questionUpDownvoteLinearLayout = (LinearLayout) findViewById(R.id.answer_question_question_up_downvotw_linearlayout);
		this.questionUpDownvoteImageView = (ImageView) findViewById(R.id.answer_question_question_up_downvotw_imageview);
		this.questionUpDownvoteTextView = (TextView) findViewById(R.id.answer_question_question_up_downvotw_textview);

		// Hidden until the question data has been drawn, so the user does not see empty
		// placeholders.
		this.answerQuestionMainLinearLayout.setVisibility(View.INVISIBLE);

		this.countriesName = this.getApplicationContext().getResources().getStringArray(R.array.countries_name);
		this.countriesCode = this.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);

		// A bundle marked IS_RESTORE by onSaveInstanceState is redrawn from the saved fields with
		// no network call. A fresh start instead runs questionGetId, which reads the intent extras
		// and fetches the question.
		if(savedInstanceState != null)
		{
			boolean isRestore = savedInstanceState.getBoolean("IS_RESTORE", false);

			if(isRestore)
			{
				this.beforeActivityName = savedInstanceState.getString("BEFORE_ACTIVITY_NAME"); 
				this.questionId = savedInstanceState.getString("QUESTION_ID"); 
				this.questionType = savedInstanceState.getString("QUESTION_TYPE"); 
				this.questionCredits = savedInstanceState.getString("QUESTION_CREDITS"); 
				this.questionText = savedInstanceState.getString("QUESTION_TEXT"); 
				this.questionTimeStamp = savedInstanceState.getString("QUESTION_TIMESTAMP"); 
				this.questionPicture = savedInstanceState.getString("QUESTION_PICTURE"); 
				this.questionAudio = savedInstanceState.getString("QUESTION_AUDIO"); 
				this.questionAnswers = savedInstanceState.getString("QUESTION_ANSWERS"); 
				this.questionComments = savedInstanceState.getString("QUESTION_COMMENTS"); 
				this.questionUpvotes = savedInstanceState.getString("QUESTION_UPVOTES"); 
				this.questionDownvotes = savedInstanceState.getString("QUESTION_DOWNVOTES"); 
				this.questionValue = savedInstanceState.getString("QUESTION_VALUE"); 
				this.askerId = savedInstanceState.getString("ASKER_ID"); 
				this.askerName = savedInstanceState.getString("ASKER_NAME"); 
				this.askerFBId = savedInstanceState.getString("ASKER_FB_ID"); 
				this.askerCountry = savedInstanceState.getString("ASKER_COUNTRY"); 
				this.askerXP = savedInstanceState.getString("ASKER_XP"); 
				this.askerLevel = savedInstanceState.getString("ASKER_LEVEL"); 
				this.askerProfilePic = savedInstanceState.getString("ASKER_PEOFILE_PIC");
				this.allowedToAnswer = savedInstanceState.getString("ALLOWED_TO_ANSWER");
				this.hasAlreadyAnswered = savedInstanceState.getString("HAS_ALREADY_ANSWERED");
				
				this.questionBookmarkStatus = savedInstanceState.getString("QUESTION_BOOKMARK_STATUS");
				
				this.isAttachPicture = savedInstanceState.getBoolean("IS_ATTACH_PICTURE", false);
				// Picture and audio paths are saved only when attached, which matches this
				// restore.
				if(this.isAttachPicture)
				{
					this.picturePath = savedInstanceState.getString("PICTURE_PATH");
					// Rebuilds the thumbnail from the saved file as a square a quarter of the
					// screen wide, for example 270 × 270 on a screen 1080 px wide.
					this.answerBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(this.picturePath), (int)(this.screenWidth*0.25), (int)(this.screenWidth*0.25), true);
					this.answerAttachPictureImageButton.setImageBitmap(this.answerBitmap);
					this.answerAttachPictureImageButton.setVisibility(View.VISIBLE);
				}

				this.isAttachAudio = savedInstanceState.getBoolean("IS_ATTACH_AUDIO", false);
				if(this.isAttachAudio)
				{
					this.audioPath = savedInstanceState.getString("AUDIO_PATH");
					this.answerAttachAudioImageButton.setVisibility(View.VISIBLE);
				}	

				this.answerEditText.setText(savedInstanceState.getString("ANSWER_CONTENT"));

				// Draws the restored fields exactly as the fetch path does.
				this.createAnswerQuestionLayout();
				this.answerQuestionMainLinearLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			//GET USER QUESTION DATA
			new questionGetId().execute();
		}

		// Send is enabled when the trimmed text is not blank or any attachment exists. Text of
		// only spaces with nothing attached disables it.
		this.answerEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				if((s.toString().trim().equals(""))|| (s.toString().trim() == null))
				{
					if((isAttachAudio == false) && (isAttachPicture == false))
					{
						answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_disable);
						answerSendImageView.setOnClickListener(null);
					}
					else
					{
						answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
						answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
					}
				}
				else
				{
					answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
					answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
				}

				// The send icon is pinned to the bottom of its row, so it stays in place as the
				// text field grows.
				LinearLayout.LayoutParams answerSendImageViewLayoutParams = (LinearLayout.LayoutParams) answerSendImageView.getLayoutParams();
				answerSendImageViewLayoutParams.gravity = Gravity.BOTTOM;

				answerSendImageView.setLayoutParams(answerSendImageViewLayoutParams);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		
		// A second recording is refused while one is attached; the user has to delete the first
		// one by long-pressing its button.
		this.attachRecordImageView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Click Microphone", props);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				if(isAttachAudio)
				{
					createAttachFileExceptionAlertDialog(0);
				}
				else
				{
					if(isAttachAudio == false)
					{
						createAttachFileAudioRecordVoiceMaterialDialog();
					}
				}

			}
		});

		// Same guard for pictures. Otherwise the source dialog is built from the permissions held
		// at the moment of the tap.
		attachGalleryImageView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Click Camera", props);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}

				if(isAttachPicture)
				{
					createAttachFileExceptionAlertDialog(1);
				}
				else
				{
					if(isAttachPicture == false)
					{
						boolean hasCamera = utilities.checkDeviceCamera(getApplicationContext());

						//MATERIAL DIALOG
						MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(AnswerQuestion.this);
						materialDialogBuilder.title(getApplicationContext().getResources().getString(R.string.attach_picture_from_string));
						materialDialogBuilder.iconRes(R.drawable.ic_menu_gallery);
						
						// Permission requests are asynchronous. On the tap that triggers a request
						// the flags may still be false, and then only the gallery is offered.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{	
							/*
							 * IF APPLICATION RUNS ON ANDROID API LEVEL 23 (MARSHMELLOW) OR HIGHER
							 * AND APP NEED PERMISSION TO WRITE TO EXTERNAL STORAGE
							 */

							if (ContextCompat.checkSelfPermission(AnswerQuestion.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) //IF PERMISSION IS NOT GRANTED
							{
								NorrozaApplication.log_i("AnswerQuestion", "checkSelfPermission STORAGE - NOT GRANTED");

								if (ActivityCompat.shouldShowRequestPermissionRationale(AnswerQuestion.this , Manifest.permission.WRITE_EXTERNAL_STORAGE)) //IF SHOULD BE RATIONALE
								{
									NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - true");

									utilities.createPermissionExplanationDialog(AnswerQuestion.this);
								}
								else //IF SHOULD NOT BE RATIONALE
								{
									NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - false");

									ActivityCompat.requestPermissions(AnswerQuestion.this , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
								}
							}
							else //IF PERMISSION GRANTED
							{
								NorrozaApplication.log_i("AnswerQuestion", "checkSelfPermission STORAGE - GRANTED");
								AnswerQuestion.this.isStoragePermissionGranted = true;
							}

							if (ContextCompat.checkSelfPermission(AnswerQuestion.this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) //IF PERMISSION IS NOT GRANTED
							{
								NorrozaApplication.log_i("AnswerQuestion", "checkSelfPermission CAMERA - NOT GRANTED");

								if (ActivityCompat.shouldShowRequestPermissionRationale(AnswerQuestion.this , Manifest.permission.CAMERA)) //IF SHOULD BE RATIONALE
								{
									NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - true");

									utilities.createPermissionExplanationDialog(AnswerQuestion.this);
								}
								else //IF SHOULD NOT BE RATIONALE
								{
									NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - false");

									ActivityCompat.requestPermissions(AnswerQuestion.this , new String[]{Manifest.permission.CAMERA}, 0);
								}
							}
							else //IF PERMISSION GRANTED
							{
								NorrozaApplication.log_i("AnswerQuestion", "checkSelfPermission CAMERA - GRANTED");
								AnswerQuestion.this.isCameraPermissionGranted = true;
							}	
						}
						else
						{
							/*
							 * IF APPLICATION RUNS ON ANDROID API LEVEL LOWER THEN 23
							 */
							
							AnswerQuestion.this.isStoragePermissionGranted = true;
							AnswerQuestion.this.isCameraPermissionGranted = true;
						}
						
						// The camera is offered only when the device has one and both camera and
						// storage permission are held; otherwise only the gallery is listed.
						if((hasCamera == true) && (isCameraPermissionGranted == true) && (isStoragePermissionGranted == true))
						{
							final CharSequence[] items = {getApplicationContext().getResources().getString(R.string.camera_string), 
									getApplicationContext().getResources().getString(R.string.gallery_string)};

							materialDialogBuilder.items(items);

							materialDialogBuilder.listSelector(R.drawable.custom_ripple_background_white);

							materialDialogBuilder.itemsCallback(new MaterialDialog.ListCallback() 
							{
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) 
								{
									// The tapped entry is matched against the same resource
									// strings that were used to build the list.
									if (items[which].equals(getApplicationContext().getResources().getString(R.string.camera_string)))
									{
										Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The camera writes the full photo to cameraFile, and
										// onActivityResult reads it back from there.
										takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
										startActivityForResult(takePictureIntent, CHOOSE_PICTURE_FROM_CAMERA_ACTION);
									}
									else if (items[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string)))
									{
										// The result arrives in onActivityResult under the gallery
										// request code, with the picked URI in the data intent.
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										intent.setType("image/*");
										startActivityForResult (Intent.createChooser(intent, "Select File"), CHOOSE_PICTURE_FROM_GALLERY_ACTION);
									}
								}
							});
						}
						else //NO CAMERA ON DEVICE OR PERMISSION NOT GRANTED
						{
							final CharSequence[] items = {getApplicationContext().getResources().getString(R.string.gallery_string)};

							materialDialogBuilder.items(items);

							materialDialogBuilder.itemsCallback(new MaterialDialog.ListCallback() 
							{
								@Override
								public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) 
								{
									if (items[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string)))
									{
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										intent.setType("image/*");
										startActivityForResult (Intent.createChooser(intent, "Select File"), CHOOSE_PICTURE_FROM_GALLERY_ACTION);
									}
								}
							});
						}

						materialDialogBuilder.show();
					}
				}
			}
		});

		// A long press opens the delete dialog for the picture (case 0). Returning false leaves
		// the event unconsumed.
		this.answerAttachPictureImageButton.setOnLongClickListener(new View.OnLongClickListener() 
		{

			@Override
			public boolean onLongClick(View v) 
			{

				createDeleteAttachFileAlertDialog(0);

				return false;
			}
		});

		// A tap on the attached audio toggles its playback. It first stops the question audio so
		// that the two clips do not play at the same time.
		answerAttachAudioImageButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(questionCustomMediaPlayer != null)
				{
					if(questionCustomMediaPlayer.isPlaying())
					{
						questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
						questionCustomMediaPlayer.stop();
						questionCustomMediaPlayer.reset();
					}
					else
					{
						// If the question audio is still loading, interrupt marks it so that
						// questionAudioGet resets the player instead of starting it.
						if(questionCustomMediaPlayer.isLoading())
						{
							questionCustomMediaPlayer.interrupt();
						}
					}
				}

				if(answerCustomMediaPlayer != null)
				{
					if(answerCustomMediaPlayer.isPlaying() == false)
					{
						answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_stop_dark_button);

						// reset returns the player to the idle state, the only state in which
						// setDataSource is accepted, so replaying after a stop works.
						answerCustomMediaPlayer.reset();
						try 
						{
							answerCustomMediaPlayer.setDataSource(AnswerQuestion.this.audioPath);
							answerCustomMediaPlayer.prepare();
							answerCustomMediaPlayer.start();
						} 
						catch (IllegalArgumentException e) 
						{
							e.printStackTrace();
						} 
						catch (SecurityException e) 
						{
							e.printStackTrace();
						} 
						catch (IllegalStateException e) 
						{
							e.printStackTrace();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
					else
					{
						if(answerCustomMediaPlayer.isPlaying())
						{
							answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
							answerCustomMediaPlayer.stop();
						}
					}
				}
			}
		});

		// On completion the play icon is restored on the attach button and, if the preview dialog
		// is open, on its audio button too.
		answerCustomMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);

				if(reviewDialog != null)
				{
					if(reviewDialog.isShowing())
					{
						ImageButton reviewPlayPauseImageButton = (ImageButton) reviewDialog.findViewById(R.id.custom_answer_question_review_audio_imagebutton);

						if(reviewPlayPauseImageButton != null)
						{
							reviewPlayPauseImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
						}
					}
				}

				answerCustomMediaPlayer.stop();
			}
		});

		// Deletion is offered only while the recording is not playing.
		this.answerAttachAudioImageButton.setOnLongClickListener(new View.OnLongClickListener() 
		{

			@Override
			public boolean onLongClick(View v) 
			{
				if(answerCustomMediaPlayer != null)
				{
					if(answerCustomMediaPlayer.isPlaying() == false)
					{
						createDeleteAttachFileAlertDialog(1);
					}
				}

				return false;
			}
		});
		
	}

	/**
	 * Fills the title bar view fields inherited from the base activity from the shared custom
	 * title bar layout.
	 */
	private void initTitleBar()
	{
		this.titleBarRelativeLayout=(RelativeLayout)this.findViewById(R.id.custom_title_bar_relativelayout);
		this.titleBarTextview=(TextView)this.findViewById(R.id.custom_title_bar_title_textview);
		this.titleBarLeftButton=(ImageView)this.findViewById(R.id.custom_title_bar_left_imageview_button);
		this.titleBarRightButton=(ImageView)this.findViewById(R.id.custom_title_bar_right_imageview_button);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Analytics screen tracking, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// The session may have opened or closed while the screen was away, so its current state is
		// pushed through onSessionStateChange before the helper resumes.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) 
		{
			this.onSessionStateChange(session, session.getState(), null);
		}
		
		this.uiHelper.onResume();
		
		// Covers storage permission granted from system settings while this screen was paused. The
		// temp files are set up once, on the first resume that sees the grant.
		if(Build.VERSION.SDK_INT >= 23)
		{
			//If permission to access external storage is granted?
			if(ContextCompat.checkSelfPermission(AnswerQuestion.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
			{
				if(!this.isStoragePermissionGranted)
				{
					this.isStoragePermissionGranted=true;
					
					if(utilities.isExternalStorageAvailable())
					{
						utilities.createNorrozaExternalTempFolder();
						//Specify file
						this.recordFile=new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPAQRecording.3gp");
						this.cameraFile=new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERA_.jpg");
						this.galleryFile=new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERY_.jpg");
						this.resizeCameraFile=new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERARE_.jpg");
						this.resizeGalleryFile=new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERYRE_.jpg");
					}
					else
					{
						//No external storage: use internal temp files
						this.recordFile=utilities.createLineappInternalTempFile(this.getApplicationContext(),"LINQAPPAQRecording.3gp");
						this.cameraFile=utilities.createLineappInternalTempFile(this.getApplicationContext(),"LINQAPPANQCAMERA_.jpg");
						this.galleryFile=utilities.createLineappInternalTempFile(this.getApplicationContext(),"LINQAPPANQCAMERARE_.jpg");
						this.resizeCameraFile=utilities.createLineappInternalTempFile(this.getApplicationContext(),"LINQAPPANQCAMERARE_.jpg");
						this.resizeGalleryFile=utilities.createLineappInternalTempFile(this.getApplicationContext(),"LINQAPPANQGALLERYRE_.jpg");
					}
				}
			}
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Stops both players and restores their icons; the label of the question audio goes back
		// to the full length.
		if(this.questionCustomMediaPlayer!=null)
		{
			if(this.questionCustomMediaPlayer.isPlaying())
			{
				this.questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
				this.questionCustomMediaPlayer.stop();
				this.questionCustomMediaPlayer.reset();
				this.questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(this.audioTotalDuration));
			}
			else if(this.questionCustomMediaPlayer.isLoading())
			{
				// A load still in progress is interrupted, so questionAudioGet does not start
				// playback while this screen is in the background.
				this.questionCustomMediaPlayer.interrupt();
			}
		}
		
		if(this.answerCustomMediaPlayer!=null)
		{
			if(this.answerCustomMediaPlayer.isPlaying())
			{
				this.answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
				this.answerCustomMediaPlayer.stop();
			}
		}
		
		this.uiHelper.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onDestroy() 
	{
		// A player that is still preparing is not released here. needToKill marks it, and
		// questionAudioGet releases it when prepare returns.
		if(this.questionCustomMediaPlayer!=null)
		{
			if(this.questionCustomMediaPlayer.isPlaying())
			{
				this.questionCustomMediaPlayer.stop();
				this.questionCustomMediaPlayer.release();
			}
			else if(this.questionCustomMediaPlayer.isLoading())
			{
				this.questionCustomMediaPlayer.needToKill();
			}
			else
			{
				// Pending elapsed-time updates are removed before the player they query is
				// released.
				audioDurationHandler.removeCallbacksAndMessages(null);
				this.questionCustomMediaPlayer.release();
			}
		}
		
		if(this.answerCustomMediaPlayer!=null)
		{
			if(this.answerCustomMediaPlayer.isPlaying())
			{
				this.answerCustomMediaPlayer.stop();
			}
			
			this.answerCustomMediaPlayer.release();
		}
		
		if(this.customMediaPlayer!=null)
		{
			if(this.customMediaPlayer.isPlaying())
			{
				this.customMediaPlayer.stop();
			}
			
			this.customMediaPlayer.release();
		}
		
		// Frees the pixel memory of the thumbnail; a bitmap already recycled by a deletion is
		// skipped.
		if(this.answerBitmap!=null)
		{
			if(!this.answerBitmap.isRecycled())
			{
				this.answerBitmap.recycle();
				System.gc();
			}
		}
		//Delete attached temp files when the screen is left; one restored from saved state still uses them
		if(this.isFinishing()&&this.isStoragePermissionGranted)
		{
			if(this.isAttachAudio)
			{
				this.deleteRecordingFile();
			}
			if(this.isAttachPicture)
			{
				this.deletePictureFile();
			}
		}
		
		// The helper is torn down before super, and the activity is unregistered last.
		this.uiHelper.onDestroy();
		super.onDestroy();
		this.norrozaApplication.activities.remove(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// The keys mirror those read in onCreate; IS_RESTORE marks the bundle as good enough for a
		// full redraw without fetching.
		super.onSaveInstanceState(outState);
		outState.putBoolean("pendingPublishReauthorization",this.pendingPublishReauthorization);
		//Save status
		outState.putBoolean("IS_RESTORE", true);
		//Save instance
		outState.putString("BEFORE_ACTIVITY_NAME", this.beforeActivityName);
		
		outState.putString("QUESTION_ID", this.questionId);
		outState.putString("QUESTION_CREDITS", this.questionCredits);
		
		outState.putString("QUESTION_TEXT", this.questionText);
		outState.putString("QUESTION_TIMESTAMP", this.questionTimeStamp);
		outState.putString("QUESTION_PICTURE", this.questionPicture);
		outState.putString("QUESTION_AUDIO", this.questionAudio);
		
		outState.putString("QUESTION_ANSWERS", this.questionAnswers);
		outState.putString("QUESTION_COMMENTS", this.questionComments);
		
		outState.putString("QUESTION_UPVOTES", this.questionUpvotes);
		outState.putString("QUESTION_DOWNVOTES", this.questionDownvotes);
		outState.putString("QUESTION_VALUE", this.questionValue);
		
		outState.putString("ASKER_ID", this.askerId);
		outState.putString("ASKER_NAME", this.askerName);
		outState.putString("ASKER_FB_ID", this.askerFBId);
		outState.putString("ASKER_COUNTRY", this.askerCountry);
		outState.putString("ASKER_XP", this.askerXP);
		outState.putString("ASKER_LEVEL", this.askerLevel);
		outState.putString("ASKER_PEOFILE_PIC", this.askerProfilePic);
		
		outState.putString("ALLOWED_TO_ANSWER", this.allowedToAnswer);
		outState.putString("HAS_ALREADY_ANSWERED", this.hasAlreadyAnswered);
		
		outState.putString("QUESTION_BOOKMARK_STATUS", this.questionBookmarkStatus);
		
		// Unsent answer text survives recreation.
		outState.putString("ANSWER_CONTENT", this.answerEditText.getText().toString());
		
		// Both flags are always saved, while the paths are saved only when the matching flag is
		// set.
		outState.putBoolean("IS_ATTACH_PICTURE", this.isAttachPicture);
		outState.putBoolean("IS_ATTACH_AUDIO", this.isAttachAudio);
		//Save file path of the attached audio
		if(this.isAttachAudio)
		{
			outState.putString("AUDIO_PATH",this.audioPath);
		}
		//Save file path of the attached picture
		if(this.isAttachPicture)
		{
			outState.putString("PICTURE_PATH",this.picturePath);
		}
		
		// The helper stores the Facebook session state in the same bundle.
		this.uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	* Callback for configuration changed
	*/
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
		// Recomputed because rotation changes the space available for the question picture.
		this.pictureMaxWidth=displayMetrics.widthPixels-utilities.getDPFromPX(this.getApplicationContext(),this.getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);
		
		//If image has been set for this question
		if(this.questionPicture!=null)
		{
			// Redraws the question picture at the new width.
			utilities.setQuestionOrAnswerPicture(0,this,this.questionPicture,this.questionImageImageView,this.questionImageProgressBar,this.contentOptions,NorrozaApplication.animateFirstListener,this.pictureMaxWidth);
		}
		
		//If this dialog is showing
		if(this.reviewDialog!=null&&this.reviewDialog.isShowing())
		{
			//dismiss this as after 750ms it will be created again.
			this.reviewDialog.dismiss();
        	// The dialog is dismissed and rebuilt after 750 ms so that it takes the new window
        	// size. Posting through a view runs the rebuild on the main thread.
        	this.answerQuestionMainLinearLayout.postDelayed(new Runnable()
        	{
	          @Override
	          public void run() 
	          {
	        	  createPreviewDialog();
	          }
        	}, 750);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled result here comes from the Facebook login or permission screens. If this
		// screen started either one, the answer is already posted, so the screen leaves for the
		// conversation.
		if(resultCode==RESULT_CANCELED)
		{
			// The user backed out of the publish-permission request.
			if(this.pendingPublishReauthorization!=false)
			{
				this.pendingPublishReauthorization=false;
			
				// Same leave logic as the other exits: finish back to a conversation that opened
				// this screen, or open a new one for this question.
				if(this.beforeActivityName.equals(MainPage_Conversation.class
						.getName()))
				{
					this.setResult(RESULT_CANCELED);
				}
				else
				{
					//To notify main pages for some updates
		    		this.norrozaApplication.isAnswerFromMainPage=true;
		    		//Back to the conversation activity
		    		Intent intent=new Intent(AnswerQuestion.this, MainPage_Conversation.class);
				
		    		//Send question id
		    		intent.putExtra("QUESTION_ID", this.questionId);
		    		
		    		this.startActivity(intent);
				}
				
				//Fade transition animation
				this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				this.finish();
			}
			
			// The user backed out of a login started for linking or for getting a new token.
			if(this.isFbUserGetRunning!=false)
			{
				this.isFbUserGetRunning=false;
			
				if(this.beforeActivityName.equals(MainPage_Conversation.class.getName()))
				{
					this.setResult(RESULT_CANCELED);
				}
				else
				{
					//To notify main pages for some updates
		    		this.norrozaApplication.isAnswerFromMainPage=true;
		    		//Back to the conversation activity
		    		Intent intent=new Intent(AnswerQuestion.this, MainPage_Conversation.class);
				
		    		//Send question id
		    		intent.putExtra("QUESTION_ID", this.questionId);
		    		
		    		this.startActivity(intent);
				}
				
				//Fade transition animation
				this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				this.finish();
			}
		}
		
		if(resultCode==RESULT_OK)
		{
			//Picture taken with the camera
			if(requestCode==CHOOSE_PICTURE_FROM_CAMERA_ACTION)
			{
	        	// The photo comes from the file handed to the camera, not from the result intent.
	        	File file=this.cameraFile;
	        	
	        	// A URI for the same file, which the orientation lookup below needs.
	        	Uri resultPictureUri = Uri.fromFile(file);
				this.picturePath=file.getAbsolutePath();
	        	
				File resize=this.resizeCameraFile;
				//Read the picture bounds only
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads the width and height without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(this.picturePath, options);
				
				//Generate scale
				int inSampleSize=1;
				//Set acceptable width to 1920px
				int acceptableWidth=1920;
				//If bitmap is larger than acceptable width then create scale
				if(options.outWidth>acceptableWidth)
				{
					// Integer division comes first. A photo 4000 px wide gives 4000 / 1920 = 2,
					// times 2 is 4, so it decodes at about 1000 px. A photo 3000 px wide gives 1 ×
					// 2 = 2, about 1500 px. At 1920 px or less the sample size stays 1.
					inSampleSize = options.outWidth/acceptableWidth*2;
				}

				//Create bitmap options with scale
				options = new BitmapFactory.Options();
				options.inInputShareable=true;
				options.inPurgeable=true;
				// The second decode uses the sample size, so large photos are not loaded at full
				// resolution.
				options.inSampleSize=inSampleSize;
				//Create bitmap with scale
	        	Bitmap tempBitmap=BitmapFactory.decodeFile(this.picturePath,options);
	        	
	        	// Rotation in degrees that utilities reports for this photo; 0 leaves the matrix
	        	// as the identity.
	        	int orientationInDegrees=utilities.getCameraPhotoOrientation(this,resultPictureUri,this.picturePath);
	    		
	    		// matrix object
	    		Matrix matrix = new Matrix();

	    		// setup rotation degree
	    		if(orientationInDegrees!=0)
	    		{
	    			matrix.setRotate(orientationInDegrees);
	    		}
	        	
        		try 
        		{
        			// An image still wider than 1920 px after sampling is scaled to exactly 1920
        			// px wide. Any other image goes through the matrix at its current size.
        			if(tempBitmap.getWidth()>acceptableWidth)
        			{
        				matrix.setScale(acceptableWidth / (float)tempBitmap.getWidth(), acceptableWidth / (float)tempBitmap.getWidth());
        				this.answerBitmap=Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						FileOutputStream answerBitmapOutputStream=new FileOutputStream(resize);
						// Re-encoded as JPEG at quality 70 into the resize file. picturePath is
						// switched to this copy, so the copy is what gets uploaded.
						this.answerBitmap.compress(Bitmap.CompressFormat.JPEG,70,answerBitmapOutputStream);
						this.picturePath=resize.getAbsolutePath();
	        		}
	        		else
	        		{
	        			this.answerBitmap=Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);	
		        		FileOutputStream answerBitmapOutputStream=new FileOutputStream(resize);
						this.answerBitmap.compress(Bitmap.CompressFormat.JPEG,70,answerBitmapOutputStream);
						this.picturePath=resize.getAbsolutePath();
	        		}
        		} 
        		catch (Exception e) 
        		{
        			// After a failure here, picturePath still names the original camera file.
        			NorrozaApplication.log_i("Exception", e.toString());
				}
        		
        		// Preview thumbnail is a square of a quarter of the screen width, so a 1080 px
        		// wide screen gives 270x270 whatever the photo's aspect ratio. A photo that could
        		// not be decoded attaches nothing.
        		if(tempBitmap!=null)
        		{
        			this.answerBitmap=Bitmap.createScaledBitmap(this.answerBitmap, (int)(this.screenWidth*0.25), (int)(this.screenWidth*0.25), true);
					this.answerAttachPictureImageButton.setImageBitmap(this.answerBitmap);
					this.answerAttachPictureImageButton.setVisibility(View.VISIBLE);
					
					this.isAttachPicture=true;

					// The sampled bitmap is no longer needed once the thumbnail exists.
					tempBitmap.recycle();
        		}
			}
			//Picture picked from the gallery
			else if(requestCode==CHOOSE_PICTURE_FROM_GALLERY_ACTION)
			{
				// Path part of the picked URI; for a file URI this is a real path on the device.
				Uri selectedImageUri = data.getData();
				File file = new File(selectedImageUri.getPath());
				//Handle file that is not on SDCARD. Ex: on google drive, on google cloud and else.
				//If file exists
	        	if(file.exists())
	        	{
					this.picturePath=file.getAbsolutePath();
					this.createResizeGalleryPictureAndAttachIt(selectedImageUri);
	        	}
	        	else
	        	{
	        		// DATA is the column for the local file path and DISPLAY_NAME the column for
	        		// the file name. Depending on the provider, either may be absent.
	        		String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME};
	        		Cursor cursor = this.getContentResolver().query(selectedImageUri,filePathColumn, null, null, null);
	        		//If picture has been taken from picasa
	        		if(selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider"))
	        		{
	        			// Rewrites an older gallery provider authority to the newer one, so the
	        			// prefix checks below see a single form.
	        			selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
	        		}

	        		// When the query returns no cursor, nothing is attached.
	        		if(cursor!=null)
	        		{
	        			cursor.moveToFirst();

	        			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        			// For these two providers the content is copied through
	        			// galleryPictrueNotInSDCardGet, and only when the provider reports a
	        			// display-name column.
	        			if(selectedImageUri.toString().startsWith("content://com.google.android.gallery3d")||selectedImageUri.toString().startsWith("content://com.sec.android.gallery3d"))
	        			{
	        				columnIndex = cursor.getColumnIndex(filePathColumn[1]);
	        				if (columnIndex != -1) 
	        				{
	        					new galleryPictrueNotInSDCardGet(selectedImageUri).execute();
	        				}
	        			}
	        			else
	        			{
	        				// Other providers give a file path that can be resized directly.
	        				this.picturePath = cursor.getString(columnIndex);
	        				this.createResizeGalleryPictureAndAttachIt(selectedImageUri);
	        			}
	        		}
	        	}
			}
		}
		
		// Every result is passed on so that Facebook login and permission flows can finish.
		this.uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only hands the key to the base class.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Draws every question view from the string fields. It runs once the fetch succeeds or after a
	 * restore, and each part is set only when its field holds a usable value.
	 */
	private void createAnswerQuestionLayout() {
		// Picture choice between the uploaded profile picture and the Facebook id is left to
		// utilities.
		utilities.setUserPicture(askerProfilePic, askerFBId, askerPictureImageView);

		if (askerName != null && !askerName.equals("")
				&& !askerName.equals("null")) {
			askerNameTextView.setText(askerName);
		}

		// The flag is set from the raw code; the country name is looked up separately below.
		utilities.setCountryFlag(askerCountry, askerFlagImageView);
		if (askerCountry != null && !askerCountry.equals("")
				&& !askerCountry.equals("null")) {
			// Linear scan of the parallel arrays; a code with no match leaves the country label
			// unchanged.
			for (int i = 0; i < countriesCode.length; i++) {
				if (askerCountry.equals(countriesCode[i])) {
					askerCountryTextView.setText(countriesName[i]);
				}
			}
		}
		if (askerLevel != null && !askerLevel.equals("")
				&& !askerLevel.equals("null") && askerXP != null
				&& !askerXP.equals("") && !askerXP.equals("null")) {
			// Level and reputation both have to be present for either of them to be shown.
			askerLevelTextView.setText(getApplicationContext().getResources().getString(R.string.count_level_and_reputaton_string, askerLevel, askerXP));
		}
				
		
		if (questionCredits != null && !questionCredits.equals("")
				&& !questionCredits.equals("null") && questionType != null) {
			// A NullPointerException from the credits label helper is printed, and the rest of the
			// layout still draws.
			try {
				utilities.setCreditsLabel(this, maxCreditsQuestion, vipCredits, questionCredits, questionCreditsRelativeLayout, questionCreditsVIPImageView, questionCreditsLXRLinearLayout, questionCreditsTextView, askerNameTextView, false, questionType, settingsIconImageView);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}

		if (questionText != null && !questionText.equals("")
				&& !questionText.equals("null")) {
			questionTextTextView.setText(questionText);
			// Lets the user copy the question text from its view.
			utilities.copyTextAction(this, questionTextTextView, questionText);
		}
		// The comments row reacts only when a count was received; the count is parsed at the
		// moment of the tap.
		if (questionComments != null && !questionComments.equals("")) {

			// Helper bound to this question, used for the comments dialog.
			commentHelper = new CommentHelper(this, "COMMENT_QUESTION",
					questionId);

			questionCommentsLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(AnswerQuestion.this,
							answerQuestionMainRelativeLayout, true)) {
						// The count passed here is the latest one stored through
						// updateQuestionComments.
						commentHelper.showCommentsDialog(AnswerQuestion.this,
								Integer.parseInt(questionComments));
					}

				}
			});

		}
		if (questionTimeStamp != null && !questionTimeStamp.equals("")
				&& !questionTimeStamp.equals("null") && questionAnswers != null
				&& !questionAnswers.equals("")
				&& !questionAnswers.equals("null")) {
			// questionTimeStamp holds Unix seconds; the helper builds the line showing the
			// question's age and its answer count.
			questionInformationTextView.setText(utilities
					.generateQuestionInformation(AnswerQuestion.this,
							Long.parseLong(questionTimeStamp), questionAnswers));
		}

		// Called even when there is no picture; how an absent picture is shown is left to
		// utilities.
		utilities.setQuestionOrAnswerPicture(0, AnswerQuestion.this,
				questionPicture, questionImageImageView,
				questionImageProgressBar, contentOptions,
				NorrozaApplication.animateFirstListener, pictureMaxWidth);

		if (questionAudio != null && !questionAudio.equals("")
				&& !questionAudio.equals("null")) {

			// A fresh player for this question, so audio from an earlier draw is not reused.
			questionCustomMediaPlayer = new CustomMediaplayer();

			// On completion the player is reset to idle, so the next tap can load the clip again.
			questionCustomMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							questionCustomMediaPlayer.stop();
							questionCustomMediaPlayer.reset();

							questionAudioPlayOrStopImageView
									.setImageResource(R.drawable.custom_audio_play_button);

							questionAudioDurationTextView.setText(utilities
									.milliSecondsToTimer(audioTotalDuration));
						}
					});

			questionPlayAudioLinearLayout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							NorrozaApplication
									.log_i("utilities.serverDomainAudioClip + questionAudioClip",
											"http://media.example/audio/questions/"
													+ questionAudio);

							// The attached audio is stopped first, so only one clip plays at a
							// time.
							if (answerCustomMediaPlayer != null
									&& answerCustomMediaPlayer.isPlaying()) {

								answerAttachAudioImageButton
										.setImageResource(R.drawable.custom_audio_play_dark_button);
								answerCustomMediaPlayer.stop();
							}

							// When idle, the clip is loaded and started in the background through
							// questionAudioGet. When playing, it is stopped and reset, and the
							// full length is shown again.
							if (!questionCustomMediaPlayer.isPlaying()) {

								new questionAudioGet(
										questionCustomMediaPlayer,
										questionAudioPlayProgressBar,
										questionAudioDurationTextView,
										questionAudioPlayOrStopImageView,
										questionAudio).execute();

							} else if (questionCustomMediaPlayer.isPlaying()) {

								questionAudioPlayOrStopImageView
										.setImageResource(R.drawable.custom_audio_play_button);
								questionCustomMediaPlayer.stop();
								questionCustomMediaPlayer.reset();

								questionAudioDurationTextView
										.setText(utilities
												.milliSecondsToTimer(audioTotalDuration));
							}

						}
					});

		} else {
			// No audio, so the play row is hidden.
			questionPlayAudioLinearLayout.setVisibility(View.GONE);
		}

		// Only "active" and "deactivated" change the icon; other values leave it as laid out.
		if (questionBookmarkStatus != null
				&& !questionBookmarkStatus.equals("")) {

			if (questionBookmarkStatus.equals("active")) {

				questionBookmarkImageView
						.setImageResource(R.drawable.custom_bookmark_v4_on_button);

			} else if (questionBookmarkStatus.equals("deactivated")) {

				questionBookmarkImageView
						.setImageResource(R.drawable.custom_bookmark_v4_off_button);
			}

		}

		// Each tap sends the opposite of the current status to the server.
		questionBookmarkImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new bookmarkPut().execute();
			}
		});
		
		// This call already repeats the owner check below; what the branch below adds is the click
		// handler for the vote row.
		setQuestionUpDownvoteTextView();
		
		// Users cannot vote on or flag their own question.
		if (userId.equals(askerId)) {
			
			questionUpDownvoteTextView.setEnabled(false);
			questionUpDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
			questionUpDownvoteLinearLayout.setOnClickListener(null);
		} else {
			
			questionUpDownvoteTextView.setEnabled(true);
			utilities.setUpDownvoteImageView(questionValue, questionUpDownvoteImageView);
			questionUpDownvoteLinearLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (utilities.isConnectedToNetwork(AnswerQuestion.this,
							answerQuestionMainRelativeLayout, true)) {
						createUpDownvoteAndSpamDialog();
					}
							
				}
			});
		}

		// Both flags must be known. When answering is not allowed, or has already been done, a
		// notice replaces the answer card. The countdown runs whenever allowedToAnswer is "true"
		// or "false".
		if (allowedToAnswer != null && !allowedToAnswer.equals("") && !allowedToAnswer.equals("null")
				&& hasAlreadyAnswered != null && !hasAlreadyAnswered.equals("")
				&& !hasAlreadyAnswered.equals("null")) {
			if (allowedToAnswer.equals("true")) {

				if (hasAlreadyAnswered.equals("true")) {
					questionNoticeTextView.setText(getApplicationContext().getResources().getString(R.string.answer_question_you_hava_already_ansered_this_question_notice_string));
					questionNoticeTextView.setVisibility(View.VISIBLE);
					answerQuestionCardView.setVisibility(View.GONE);
				} else if (hasAlreadyAnswered.equals("false")) {
					questionNoticeTextView.setVisibility(View.GONE);
					answerQuestionCardView.setVisibility(View.VISIBLE);

				}

				showCountDownTimer();

			} else if (allowedToAnswer.equals("false")) {
				questionNoticeTextView.setText(getApplicationContext().getResources().getString(R.string.answer_question_you_are_not_allowed_to_answer_notice_string));
				questionNoticeTextView.setVisibility(View.VISIBLE);

				answerQuestionCardView.setVisibility(View.GONE);

				showCountDownTimer();

			}

		}

	}

	/**
	 * Counts down the rest of the quick-answer window, or hides the row once the window has
	 * passed.
	 */
	private void showCountDownTimer() {

		// Elapsed milliseconds are (now minus question time) in seconds, times 1000. With a 60000
		// ms window, a question posted 75 seconds ago gives 75000, which is over 60000, so the row
		// is hidden.
		if (((utilities.getCurrentUnixTimeStamp() - Long
				.parseLong(questionTimeStamp)) * 1000L) > quickAnswerTime) {
		
			countDownLinearLayout.setVisibility(View.INVISIBLE);

		} else {
		
			countDownLinearLayout.setVisibility(View.VISIBLE);
			long countUntill;
			// A question time ahead of the device clock gives an age of zero or less, and the full
			// window is counted.
			if (((utilities.getCurrentUnixTimeStamp() - Long
					.parseLong(questionTimeStamp)) * 1000L) <= 0) {
				countUntill = quickAnswerTime;

			} else {
				// Example: 20 seconds after posting, 60000 − 20000 = 40000 ms remain.
				countUntill = (quickAnswerTime - ((utilities
						.getCurrentUnixTimeStamp() - Long
						.parseLong(questionTimeStamp)) * 1000L));
			}

			// Ticks once a second, writing the remaining time into the label.
			CountDownTimer countDownTimer = new CountDownTimer(countUntill, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

					countDownTextView.setText(utilities
							.milliSecondsToTimer(millisUntilFinished));
				}

				@Override
				public void onFinish() {

					// At the end the label reads 0:00 and the row fades out over 2 seconds; then
					// it hides and stops reacting to taps.
					countDownTextView.setText("0:00");

					// Fade out animation
					Animation animationFadeOut = new AlphaAnimation(1, 0);
					animationFadeOut.setInterpolator(new DecelerateInterpolator());
					animationFadeOut.setStartOffset(0);
					animationFadeOut.setDuration(2000);

					animationFadeOut
							.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {

									countDownLinearLayout
											.setVisibility(View.INVISIBLE);

									countDownLinearLayout
											.setOnClickListener(null);
								}
							});

					countDownLinearLayout.startAnimation(animationFadeOut);

				}
			};
			countDownTimer.start();

			// A tap on the countdown opens an information dialog 90% of the screen wide.
			countDownLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final Dialog dialog = new Dialog(AnswerQuestion.this, R.style.CustomDialog);
					dialog.setContentView(R.layout.custom_quick_answer_time_information_dialog_layout);
					Window window = dialog.getWindow();
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(
							displaymetrics);
					window.setLayout(
							(int) (displaymetrics.widthPixels * 0.9),
							WindowManager.LayoutParams.WRAP_CONTENT);
					window.getAttributes().alpha = 1.0f;
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}

			});
		}
	}

	/**
	 * Offers to link a Facebook account after posting. The title shows the bonus credits from the
	 * preferences (default 50), and a single checkbox records "don't ask me again".
	 */
	private void createLinkAccountWithFacebookDialog(
			final SharedPreferences preference) {
		CharSequence[] dialogItems;

		dialogItems = new CharSequence[] { 
				getApplicationContext().getResources().getString(R.string.link_account_with_facebook_dont_ask_me_again) };

		MaterialDialog.Builder linkAccountDialogBuilder = new MaterialDialog.Builder(this);

		linkAccountDialogBuilder.title(getString(R.string.link_account_with_facebook_answer_question_title, preference.getString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", "50")));
		linkAccountDialogBuilder.iconRes(android.R.drawable.ic_dialog_info);
		linkAccountDialogBuilder.cancelable(false);

		// One-element array, so the anonymous callback can change it.
		final boolean[] isChecked = new boolean[1];
		isChecked[0] = false;
		linkAccountDialogBuilder.items(dialogItems);
		linkAccountDialogBuilder.widgetColorRes(R.color.dialogWidget);
		linkAccountDialogBuilder.listSelector(R.drawable.custom_ripple_background_white);
		linkAccountDialogBuilder.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
			
			@Override
			public boolean onSelection(MaterialDialog dialog, Integer[] which,
					CharSequence[] text) {
				
				// Each tap flips the check, and the stored flag is its inverse. A ticked box
				// writes false, so answerPost skips this dialog next time.
				isChecked[0] = !isChecked[0];
				preference.edit().putBoolean("USER_ANSWER_QUESTION_SHOW_LINK_WITH_FB_ACCOUNT_DIALOG", !isChecked[0]).commit();
				
				return true;
			}
		});
 
		
		linkAccountDialogBuilder.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		linkAccountDialogBuilder.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		linkAccountDialogBuilder.positiveColorRes(R.color.dialogActionTextPositive);
		linkAccountDialogBuilder.negativeColorRes(R.color.dialogActionTextNegative);
		linkAccountDialogBuilder.buttonRippleColorRes(R.color.dialogRipple);
		linkAccountDialogBuilder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {

				// Both flags are set before the login. When the session opens,
				// onSessionStateChange calls linkAccountToFacebook; if the session closes instead,
				// the screen leaves.
				isLinkingWithFacebookAccount = true;
				isFbUserGetRunning = true;

				// A LoginButton that is never added to the layout is clicked in code to start the
				// Facebook login flow with these read permissions.
				LoginButton loginButton = new LoginButton(AnswerQuestion.this);

				loginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));

				loginButton.performClick();

			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {

				// Declining leaves the screen: back to the conversation it came from, or to a new
				// conversation screen for this question.
				if (beforeActivityName.equals(MainPage_Conversation.class.getName())) {

					setResult(RESULT_CANCELED);

				} else {

					norrozaApplication.isAnswerFromMainPage = true;

					Intent backIntent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
					backIntent.putExtra("QUESTION_ID", questionId);
					startActivity(backIntent);
				}

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		});
		linkAccountDialogBuilder.show();
	}

	/**
	 * Asks Facebook for the logged-in user's id, then checks that id with the session token
	 * through fbUserGet.
	 */
	private void linkAccountToFacebook(final Session session) {

		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {

				// A reply that belongs to a session no longer active is ignored.
				if (session == Session.getActiveSession()) {

					if (user != null) {

						fb_id = user.getId();
						fb_authtoken = session.getAccessToken();

						// Cleared before the check, so a later session close does not end the
						// screen.
						isLinkingWithFacebookAccount = false;

						new fbUserGet(fb_id, fb_authtoken).execute();
					}
				}
			}
		});
		// Runs asynchronously; the callback above receives the result.
		request.executeAsync();
	}

	/**
	 * Explains why a second attachment of the same kind is refused: 0 for audio, 1 for picture.
	 * Any other value shows only the OK button.
	 */
	private void createAttachFileExceptionAlertDialog(int typeOfMedia) {

		MaterialDialog.Builder attachFileExceptionDialogBuilder = new MaterialDialog.Builder(this);

		switch (typeOfMedia) {

		// audio
		case 0:

			attachFileExceptionDialogBuilder.title(getApplicationContext().getResources().getString(R.string.attach_audio_exception_title_string));

			attachFileExceptionDialogBuilder.content(getApplicationContext().getResources().getString(R.string.attach_audio_exception_message_string));

			break;

		// picture
		case 1:

			attachFileExceptionDialogBuilder.title(getApplicationContext().getResources().getString(R.string.attach_picture_exception_title_string));

			attachFileExceptionDialogBuilder.content(getApplicationContext().getResources().getString(R.string.attach_picture_exception_message_string));

			break;
		}

		
		attachFileExceptionDialogBuilder.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		attachFileExceptionDialogBuilder.positiveColorRes(R.color.dialogActionTextPositive);
		attachFileExceptionDialogBuilder.buttonRippleColorRes(R.color.dialogRipple);
		attachFileExceptionDialogBuilder.show();
	}

	/**
	 * Builds and shows the voice recording dialog and wires up its record, play, use and cancel buttons.
	 */
	private void createAttachFileAudioRecordVoiceMaterialDialog() 
	{
		// A new dialog is built each time, so the view fields below always belong to the dialog on
		// screen.
		recordingMaterialDialog = new MaterialDialog.Builder(this).title(R.string.custom_record_voice_title_string).customView(R.layout.custom_record_voice_dialog, true).build();
			
		startAndStopAudioRecordLinearLayout 	= (LinearLayout)recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_start_and_stop_button_linearlayout);
		playUseCancelAudioRecordLinearLayout 	= (LinearLayout)recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_play_use_cancel_button_linearlayout);
		recordingStatusTextView 				= (TextView) 	recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_recording_status_textview);
		recordingProgressBar 					= (ProgressBar) recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_progressBar);
		startRecordingButton 					= (Button) 		recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_start_button);
		stopRecordingButton 					= (Button) 		recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_stop_button);
		recordindPlayAndStopButton 				= (Button) 		recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_play_and_stop_button);
		recordingUseButton 						= (Button) 		recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_use_button);
		recordingCancelButton 					= (Button) 		recordingMaterialDialog.getCustomView().findViewById(R.id.custom_record_voice_cancel_button);

		// Progress, the stop flag and the path start clean for each dialog. The dialog opens only
		// when no audio is attached, so clearing the path loses nothing that was attached.
		recordingProgressCount = 0;
		recordingProgressPercent = 0;
		isRecordingProgressStop = false;
		
		audioPath = null;

		startRecordingButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Permissions are checked on each tap. A request is asynchronous, so a tap that
				// triggers one does not record, and the user taps again after granting.
				if(Build.VERSION.SDK_INT >= 23) 
				{
				    if (ContextCompat.checkSelfPermission(AnswerQuestion.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
				    {
						NorrozaApplication.log_i("AnswerQuestion","checkSelfPermission STORAGE - NOT GRANTED");
				    	
						if (ActivityCompat.shouldShowRequestPermissionRationale(AnswerQuestion.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
				    	{
							NorrozaApplication.log_i("AnswerQuestion","shouldShowRequestPermissionRationale - true");

							// Show an explanation to the user
				            utilities.createPermissionExplanationDialog(AnswerQuestion.this);
				    	} 
				    	else 
				    	{
							NorrozaApplication.log_i("AnswerQuestion","shouldShowRequestPermissionRationale - false");
				                // No explanation needed; request the permission
				            
				    		ActivityCompat.requestPermissions(AnswerQuestion.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
				    	}
				    } 
				    else 
				    {
				        // Permission has already been granted
						NorrozaApplication.log_i("AnswerQuestion","checkSelfPermission STORAGE - GRANTED");
				         
				         isStoragePermissionGranted = true;
				    }
				    
				    // The microphone request uses code 3, which onRequestPermissionsResult maps to
				    // isMicrophonePermissionGranted.
				    if (ContextCompat.checkSelfPermission(AnswerQuestion.this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) 
				    {
						NorrozaApplication.log_i("AnswerQuestion","checkSelfPermission MICROPHONE - NOT GRANTED");
				    	
				    	if (ActivityCompat.shouldShowRequestPermissionRationale(AnswerQuestion.this,Manifest.permission.RECORD_AUDIO)) 
				    	{
							NorrozaApplication.log_i("AnswerQuestion","shouldShowRequestPermissionRationale - true");

							// Show an explanation to the user
				            utilities.createPermissionExplanationDialog(AnswerQuestion.this);
				    	} 
				    	else 
				    	{
							NorrozaApplication.log_i("AnswerQuestion","shouldShowRequestPermissionRationale - false");
				                // No explanation needed; request the permission
				            
				    		ActivityCompat.requestPermissions(AnswerQuestion.this,new String[]{Manifest.permission.RECORD_AUDIO}, 3);
				    	}
					} 
				    else 
				    {
				        // Permission has already been granted
						NorrozaApplication.log_i("AnswerQuestion","checkSelfPermission MICROPHONE - GRANTED");
						
						isMicrophonePermissionGranted = true;
					}
				}
				else
				{
					isMicrophonePermissionGranted = true;
				}
				
				// Both storage (for the output file) and the microphone are required.
				if(isMicrophonePermissionGranted && isStoragePermissionGranted)
				{
					// The dialog cannot be cancelled while recording, so it cannot close with the
					// recorder still running.
					recordingMaterialDialog.setCancelable(false);
					
					stopRecordingButton.setEnabled(true);
					startRecordingButton.setEnabled(false);
					
					recordingMaterialDialog.setCancelable(false);
					
					// Progress is counted in whole seconds: 180000 / 1000 gives 180 steps.
					recordingProgressBar.setMax(recordingTimeLimit/1000);
					recordingProgressBar.setProgress(0);
					recordingStatusTextView.setText("");
					
					startRecording();
					
					// Background counter. Each second it advances the count and asks the handler
					// to redraw; at the limit it asks the handler to stop the recording and exits.
					// The shared fields are written here and read on the main thread.
					Thread progressThread = new Thread(new Runnable() 
					{
						public void run() 
						{
							try 
							{	
								while(!isRecordingProgressStop) 
								{	
									// Sent once, after which the thread ends.
									if(recordingProgressCount >= recordingTimeLimit/1000) 
									{	
										Message msg = new Message();  
										msg.what = 0;  
										progressBarHandler.sendMessage(msg);
										
										return;
									}
									else 
									{
										recordingProgressCount = recordingProgressCount + 1;
										
										// Example: at 90 of 180 seconds, 90.0 / 180.0 = 0.5.
										recordingProgressPercent = Double.parseDouble(String.valueOf(recordingProgressCount))/Double.parseDouble(String.valueOf(recordingTimeLimit/1000));
										
										NorrozaApplication.log_i("recordingTimeLimit/1000",String.valueOf(recordingTimeLimit/1000));
										NorrozaApplication.log_i("recordingProgressCount",String.valueOf(recordingProgressCount));
										NorrozaApplication.log_i("recordingProgressPercent", String.valueOf(recordingProgressPercent));
										
										Message msg = new Message();  
										msg.what = 1;
										progressBarHandler.sendMessage(msg);
										
										// An interrupt during the sleep lands in the empty catch
										// and ends the thread.
										Thread.sleep(1000);
									}
								}
							} 
							catch (Exception e) 
							{}//end try-catch
						}//end run()
					});//end Thread
					
					progressThread.start();
				}
			}//end onClick()
		});//end startRecordingButton
		
		stopRecordingButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				recordingMaterialDialog.setCancelable(true);
				
				// The thread checks this flag before anything else, so it stops counting at its
				// next wake-up.
				isRecordingProgressStop = true;
				// The bar jumps to full, so a stopped recording looks finished.
				recordingProgressCount = (recordingTimeLimit/1000);
				recordingProgressBar.setProgress(recordingTimeLimit/1000);
				
				startAndStopAudioRecordLinearLayout.setVisibility(View.GONE);
				playUseCancelAudioRecordLinearLayout.setVisibility(View.VISIBLE);
				
				// stopRecording sets audioPath and puts the clip length into the status text.
				stopRecording();
			}
		});

		recordindPlayAndStopButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The button label decides the action: Play starts playback and Stop stops it.
				if(recordindPlayAndStopButton.getText().toString().equals(getApplicationContext().getResources().getString(R.string.play_button_string))) 
				{
					recordingMaterialDialog.setCancelable(false);
					
					recordindPlayAndStopButton.setText(getApplicationContext().getResources().getString(R.string.stop_button_string));
					
					// Use and Cancel are disabled while playing, so the file is neither attached
					// nor deleted during playback.
					recordingUseButton.setEnabled(false);
					recordingCancelButton.setEnabled(false);
					
					recordingMaterialDialog.setCancelable(false);
					
					playRecordingAudio();
				}
				else if(recordindPlayAndStopButton.getText().toString().equals(getApplicationContext().getResources().getString(R.string.stop_button_string))) 
				{
					recordindPlayAndStopButton.setText(getApplicationContext().getResources().getString(R.string.play_button_string));
					
					recordingMaterialDialog.setCancelable(true);
					
					recordingUseButton.setEnabled(true);
					recordingCancelButton.setEnabled(true);
					
					recordingMaterialDialog.setCancelable(true);
					
					stopRecordingAudio();
				}
			}
		});

		recordingUseButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// audioPath was already set by stopRecording; setting the flag attaches the clip
				// and enables send even with no text.
				isAttachAudio = true;
				
				answerAttachAudioImageButton.setVisibility(View.VISIBLE);
				
				answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
				answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
				
				recordingMaterialDialog.dismiss();
			}
		});
		
		recordingCancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Deletes the file but attaches nothing; audioPath keeps the old value until the
				// next dialog clears it.
				deleteRecordingFile();
				
				recordingMaterialDialog.dismiss();
			}
		});
	    
		recordingMaterialDialog.show();
	}
	
	/**
	 * recording operations
	 */
	private void startRecording() 
	{
		// Records from the microphone as 3GPP with AMR narrow-band audio into recordFile. Errors
		// from prepare or start are only printed, which leaves the recorder not started.
		isRecording = true;
		
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
	    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	
	    try 
	    {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} 
	    catch (IllegalStateException e) 
	    {
			e.printStackTrace();
		} 
	    catch (IOException e) 
	    {
			e.printStackTrace();
		}
	}
	
	private void stopRecording() 
	{
		// Ends and releases the recorder, then opens the file with a short-lived player only to
		// read its length for the status text.
		isRecording = false;
		
		try 
		{
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			
			customMediaPlayer = new CustomMediaplayer();
			// From here on, audioPath names the finished recording.
			audioPath = recordFile.getAbsolutePath();
			customMediaPlayer.setDataSource(audioPath);
			customMediaPlayer.prepare();
			
			// The clip length in milliseconds goes through utilities.milliSecondsToTimer into the
			// status string.
			recordingStatusTextView.setText(getApplicationContext().getResources().getString(R.string.custom_record_voice_status_2_string,utilities.milliSecondsToTimer(customMediaPlayer.getDuration())));
		}
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (SecurityException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		// The player is not created when the recorder's stop fails.
		if(customMediaPlayer != null)
		{
			customMediaPlayer.release();
			customMediaPlayer = null;
		}
	}
	
	/**
	 * audio operations
	 */
	private void playRecordingAudio() 
	{
		// A new player for each playback. Its completion listener puts the dialog back in its idle
		// state and frees the player.
		customMediaPlayer = new CustomMediaplayer();
		customMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player) 
			{
				recordindPlayAndStopButton.setText(getApplicationContext().getResources().getString(R.string.play_button_string));
				
				recordingUseButton.setEnabled(true);
				recordingCancelButton.setEnabled(true);
				
				recordingMaterialDialog.setCancelable(true);
				
				stopRecordingAudio();
			}
		});
		
		try 
		{
			// reset brings the new player to idle before setDataSource; the path comes from
			// stopRecording.
			customMediaPlayer.reset();
			customMediaPlayer.setDataSource(audioPath);
			customMediaPlayer.prepare();
			customMediaPlayer.start();
			
			isRecordAudioPlaying = true;
		}
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (SecurityException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void stopRecordingAudio() 
	{
		// Stops, releases and forgets the playback player; it is called by the Stop button and by
		// the completion listener.
		customMediaPlayer.stop();
		customMediaPlayer.release();
		customMediaPlayer = null;
		
		isRecordAudioPlaying = false;
	}
	
	/**
	 * Shows a dialog asking whether to delete the attached picture (0) or audio recording (1)
	 * @param actionCase the kind of attachment to delete
	 */
	private void createDeleteAttachFileAlertDialog(int actionCase) 
	{
		MaterialDialog.Builder deleteAttachFileDialogBuilder = new MaterialDialog.Builder(this);
		
		deleteAttachFileDialogBuilder.iconRes(android.R.drawable.ic_dialog_info);			
		
		// 0 deletes the picture and 1 the audio; other values only show the cancel button.
		switch (actionCase) 
		{
			case 0:
				deleteAttachFileDialogBuilder.title(getApplicationContext().getResources().getString(R.string.delete_picture_attachment_title_string));
				deleteAttachFileDialogBuilder.content(getApplicationContext().getResources().getString(R.string.delete_picture_attachment_message_string));
				deleteAttachFileDialogBuilder.positiveText(getApplicationContext().getResources().getString(R.string.delete));
				deleteAttachFileDialogBuilder.callback(new MaterialDialog.ButtonCallback() 
				{
					@Override
					public void onPositive(MaterialDialog dialog) 
					{
						// Clears every trace of the picture: the button is hidden, the path and
						// flag are reset, the temp files are deleted and the thumbnail is freed.
						answerAttachPictureImageButton.setVisibility(View.GONE);
						
						picturePath = null;
						
						isAttachPicture = false;
						
						deletePictureFile();
						
						if(!answerBitmap.isRecycled())
						{
							answerBitmap.recycle();
						}
						
						// Send is disabled only when no text and no audio remain.
						if((answerEditText.getText().toString().trim() == null || answerEditText.getText().toString().trim().equals("")) && !isAttachAudio)
						{
							answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_disable);
							answerSendImageView.setOnClickListener(null);
						}
					}
				});			
				break;
			case 1:		
				deleteAttachFileDialogBuilder.title(getApplicationContext().getResources().getString(R.string.delete_audio_attachment_title_string));
				deleteAttachFileDialogBuilder.content(getApplicationContext().getResources().getString(R.string.delete_audio_attachment_message_string));
				deleteAttachFileDialogBuilder.positiveText(getApplicationContext().getResources().getString(R.string.delete));
				deleteAttachFileDialogBuilder.callback(new MaterialDialog.ButtonCallback() 
				{
					@Override
					public void onPositive(MaterialDialog dialog) 
					{
						answerAttachAudioImageButton.setVisibility(View.GONE);
						audioPath = null;
						// recordFile itself stays set, so the next recording reuses the same path.
						deleteRecordingFile();
						
						isAttachAudio = false;
						
						// Send is disabled only when no text and no picture remain.
						if((answerEditText.getText().toString().trim() == null || answerEditText.getText().toString().trim().equals("")) && !isAttachPicture)
						{
							answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_disable);
							answerSendImageView.setOnClickListener(null);
						}
					}
				});
				break;
		}
		
		deleteAttachFileDialogBuilder.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		
		deleteAttachFileDialogBuilder.positiveColorRes(R.color.dialogActionTextPositive);
		deleteAttachFileDialogBuilder.negativeColorRes(R.color.dialogActionTextNegative);			
		deleteAttachFileDialogBuilder.buttonRippleColorRes(R.color.dialogRipple);
			
		deleteAttachFileDialogBuilder.show();
	}
	
	/** 
	 * This method is to create a resize picture from Gallery and attach it
	 * @param savedUri uri of the selected picture
	 */
	private void createResizeGalleryPictureAndAttachIt(Uri savedUri) 
	{
		File imageFile = resizeGalleryFile;
		
		// Same scheme as the camera branch of onActivityResult: sample down past 1920 px, rotate,
		// re-encode at JPEG quality 70 into resizeGalleryFile, then build the thumbnail.
		int inSampleSize = 1;
		int widthLimit = 1920;
	    
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;	
	    BitmapFactory.decodeFile(picturePath, options);
	    
	    if (options.outWidth > widthLimit) 
	    {
	        // Example: a picture 5000 px wide gives 5000 / 1920 = 2, times 2 is 4, so it decodes
	        // at 1250 px.
	        inSampleSize = (options.outWidth / widthLimit) * 2;
	    }
	    
	    options = new BitmapFactory.Options();
	    
	    options.inInputShareable = true;
		options.inPurgeable = true;
		
	    options.inSampleSize = inSampleSize;
	    
	    Bitmap unscaledBitmap = BitmapFactory.decodeFile(picturePath,options);
	    // A picture that could not be decoded attaches nothing.
	    if (unscaledBitmap == null)
	    	return;
	    	    
		// Rotation in degrees that utilities reports for this picture.
		int orientation = utilities.getCameraPhotoOrientation(AnswerQuestion.this, savedUri, picturePath);
		
		Matrix matrix = new Matrix();
		
		if (orientation != 0) 
		{
			matrix.setRotate(orientation);
		}
		
		try
		{
			if (unscaledBitmap.getWidth() > widthLimit) 
			{
				// Example: 2400 px after sampling gives 1920 / 2400 = 0.8 on both axes.
				float ratio = widthLimit / (float)unscaledBitmap.getWidth();

				matrix.setScale(ratio, ratio);
				
				answerBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0,unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
				
				FileOutputStream out = new FileOutputStream(imageFile);
				answerBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				
				// The resized copy replaces the source as the file to upload.
				picturePath = imageFile.getAbsolutePath();
			}
			else 
			{
				answerBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0,unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
				
				FileOutputStream out = new FileOutputStream(imageFile);
				answerBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				
				picturePath = imageFile.getAbsolutePath();
			}
		}
		catch (Exception e) 
		{
			// After a failure, picturePath still names the source picture.
			NorrozaApplication.log_i("Exception",e.toString());
		}
		
		// Square thumbnail a quarter of the screen wide.
		answerBitmap = Bitmap.createScaledBitmap(answerBitmap, (int)(screenWidth*0.25), (int)(screenWidth*0.25), true);
		
		answerAttachPictureImageButton.setImageBitmap(answerBitmap);
		answerAttachPictureImageButton.setVisibility(View.VISIBLE);
		
		isAttachPicture = true;
		
		// A picture alone is enough to send.
		answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
		answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
		
		// Only the thumbnail and the full-size copy are kept.
		unscaledBitmap.recycle();
	}
	
	/** 
	 * This method is to delete the photo files
	 */
	public void deletePictureFile()
	{
		// Deletes each picture temp file, whichever of them was actually used.
		if(cameraFile.exists())
		{
			cameraFile.delete();
		}
			
		if(galleryFile.exists())
		{
			galleryFile.delete();
		}
		
		if(resizeCameraFile.exists())
		{
			resizeCameraFile.delete();
		}
		
		if(resizeGalleryFile.exists())
		{
			resizeGalleryFile.delete();
		}
	}

	/**
	 * The null check covers storage permission never being granted, which leaves recordFile unset.
	 */
	private void deleteRecordingFile(){
		if(recordFile != null && recordFile.exists()) {
			recordFile.delete();
		}
	}
	
	/**
	 * Asks whether to share the posted answer to the Facebook wall, with an option to always do
	 * so. Yes stores the choice and shares; No leaves the screen.
	 */
	private void createAskUserToPostAnswerToFacebookWallDialog() {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
		// The credits are mentioned only when the configured number is above 0.
		if(credits_sharing_content != null && Integer.parseInt(credits_sharing_content)>0) {
			materialDialog.title(getApplicationContext().getResources().getString(R.string.answer_question_share_to_facebook_message_string, credits_sharing_content));
		} else {
			materialDialog.title(getApplicationContext().getResources().getString(R.string.answer_question_share_to_facebook_message_without_credits_string));
		}
		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.cancelable(false);
		
		// Array so the callback can flip it. Each selection toggles the box and the auto-share
		// choice together.
		final boolean[] isChecked = {false};
		final String autoPostToFBWall = getApplicationContext().getResources().getString(R.string.answer_question_automatically_share_question_next_time_message_string);
		final CharSequence[] items = {autoPostToFBWall};
		materialDialog.items(items);
		
		materialDialog.widgetColorRes(R.color.dialogWidget);
		materialDialog.listSelector(R.drawable.custom_ripple_background_white);
		materialDialog.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
			
			@Override
			public boolean onSelection(MaterialDialog dialog, Integer[] which,
					CharSequence[] text) {
				isChecked[0] = !isChecked[0];
				isAutoSharingToFB = isChecked[0];
				return true;
			}
		});

		materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
		materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);
		materialDialog.callback(new MaterialDialog.ButtonCallback(){

			@Override
			public void onPositive(MaterialDialog dialog) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Share on FB - Click Yes", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The choice is stored locally and sent to the server through SettingPut before
				// sharing starts.
				SharedPreferences settings = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
				settings.edit().putBoolean("USER_SETTING_FB_SHARE_ANSWER", isAutoSharingToFB).commit();
				new SettingPut(settings, userId, password, "fb_share_answer", isAutoSharingToFB).execute();
				// Sharing reuses the screen's loading dialog.
				new fbshareanswerPost(loadingProgressDialog).execute();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Share on FB - Click No", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Declining leaves the screen as the other exits do.
				if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
					setResult(RESULT_CANCELED);
				} else {
					norrozaApplication.isAnswerFromMainPage = true;
					Intent back = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
					back.putExtra("QUESTION_ID", questionId);
					startActivity(back);
				}
				overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
				finish();
			}
		});
		materialDialog.show();
	}

	/**
	 * Marks a request as pending before asking, so onSessionStateChange can tell that the coming
	 * OPENED_TOKEN_UPDATED answers it. With no session nothing happens.
	 */
	private void requestPublishToStreamPermission(){
		Session session = Session.getActiveSession();
		if (session != null){
			NorrozaApplication.log_i("requestPublishToStreamPermission", "ON");
			pendingPublishReauthorization = true;
			Session.NewPermissionsRequest newPermissionsRequest = new Session
					.NewPermissionsRequest(this, PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	/**
	 * True only when a session exists and holds every permission in PERMISSIONS.
	 */
	private boolean checkPublishToStreamPermission() {
		Session session = Session.getActiveSession();
		boolean check = false;
		if (session != null){
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				check = false;
			} else if (isSubsetOf(PERMISSIONS, permissions)) {
				check = true;
			}
		}
		return check;
	}

	/**
	 * Routes session changes. With no linked id, a login started here goes on to
	 * linkAccountToFacebook. With a linked id, a publish request answered by OPENED_TOKEN_UPDATED
	 * leads to sharing, after sending the new token when a 402 caused it; any other open state
	 * after a login started here asks for publish permission. When the session closes, a running
	 * linking attempt ends and the screen leaves.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {
			NorrozaApplication.log_i("state", "open");
			// The literal "null" counts as no linked account, which matches what a failed link
			// writes.
			if (fb_id == null || fb_id.equals("") || fb_id.equals("null")) {
				if (isFbUserGetRunning) {
					isFbUserGetRunning = false;
					linkAccountToFacebook(session);
				}
			} else {
				// Trace after a 402: the new login opens the session, the running flag leads to
				// the permission request, and the token update lands here with getNewAccestoken
				// true, so fbaccesstokenPut sends the token before sharing.
				if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
					pendingPublishReauthorization = false;
					NorrozaApplication.log_i("ONSESSIONSTATECHANGE", "YES");
					if (getNewAccestoken) {
						new fbaccesstokenPut().execute();
					} else if (!getNewAccestoken) {
						new fbshareanswerPost(loadingProgressDialog).execute();
					}

				} else {
					// The flag is cleared first, so the request is made once.
					if (isFbUserGetRunning) {
						isFbUserGetRunning = false;
						requestPublishToStreamPermission();
					}
				}
			}
		} else if (state.isClosed()) {
			// The flag is cleared so that a second close event does not leave twice.
			if(isLinkingWithFacebookAccount){
				isLinkingWithFacebookAccount = false;
				if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
					setResult(RESULT_CANCELED);
				} else {
					norrozaApplication.isAnswerFromMainPage = true;
					Intent back = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
					back.putExtra("QUESTION_ID", questionId);
					startActivity(back);
				}
				overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
				finish();
			}
		}
	}

	/**
	 * True when every element of subset is in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}



	/**
	 * Public hook that stores a new comment count; the next tap on the comments row opens the
	 * dialog with it.
	 */
	public void updateQuestionComments(String comment){
		questionComments = comment;
	}

	/**
	 * Shows the score with a sign: "5" becomes "+5", "-2" stays "-2" and "0" stays "0". The owner
	 * check also disables the vote control for the asker.
	 */
	private void setQuestionUpDownvoteTextView(){
		if(userId.equals(askerId)){
			questionUpDownvoteTextView.setEnabled(false);
			questionUpDownvoteImageView.setImageResource(R.drawable.up_downvote_disable);
			questionUpDownvoteLinearLayout.setOnClickListener(null);
		} else {
			questionUpDownvoteTextView.setEnabled(true);
			utilities.setUpDownvoteImageView(questionValue, questionUpDownvoteImageView);
		}

		if(Integer.parseInt(questionValue) == 0) {
			questionUpDownvoteTextView.setText("0");
		} else if(Integer.parseInt(questionValue) > 0) {
			questionUpDownvoteTextView.setText("+" + questionValue);
		}else if(Integer.parseInt(questionValue) < 0) {
			questionUpDownvoteTextView.setText(questionValue);
		}
	}
	/**
	 * Public hook that stores new vote counts and redraws the score.
	 */
	public void updateQuestionUpDownvote(String votesUp, String votesDown, String value){
		questionUpvotes = votesUp;
		questionDownvotes = votesDown;
		questionValue = value;

		setQuestionUpDownvoteTextView();
	}

	/**
	 * Vote or report dialog. The adapter remembers the tapped row and the positive button acts on
	 * it: 0 upvotes, 1 downvotes, and 2 asks for confirmation before flagging the question.
	 */
	private void createUpDownvoteAndSpamDialog() {
		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
		materialDialog.title(getApplicationContext().getResources().getString(R.string.up_downvote_and_spam_dialog_title_string));
		materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.dialog_positive_3_string));
		materialDialog.negativeText(getApplicationContext().getResources().getString(R.string.dialog_negative_2_string));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);


		String[] itemTitle = { getApplicationContext().getResources().getString(R.string.good_question_string),getApplicationContext().getResources().getString(R.string.bad_question_string),getApplicationContext().getResources().getString(R.string.spam_string)};
		final UpDownvoteAndSpamListViewAdapter adapter = new UpDownvoteAndSpamListViewAdapter(this, itemTitle);
		materialDialog.adapter(adapter, new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog dialog, View view, int position,
					CharSequence text) {
				// Only the selection is recorded here; nothing is sent until the positive button
				// is pressed.
				adapter.setSelected(position);
				adapter.notifyDataSetChanged();
			}
		});

		materialDialog.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				switch(adapter.getSelectedPosition()) {
				case 0:
					try {
						mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
						JSONObject props = new JSONObject();
						props.put("User ID", userId);
						mixpanel.track("Mark good question", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new QuestionupvotePut(userId, password, AnswerQuestion.this, questionId, utilities).execute();
					break;
				case 1:
					try {
						mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
						JSONObject props = new JSONObject();
						props.put("User ID", userId);
						mixpanel.track("Mark bad question", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					new QuestiondownvotePut(userId, password, AnswerQuestion.this, questionId, utilities).execute();
					break;
				case 2:
					try {
						mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
						JSONObject props = new JSONObject();
						props.put("User ID", userId);
						mixpanel.track("Mark spam", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Spam needs a second confirmation; only OK sends the flag.
					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
					materialDialog.title(getApplicationContext().getResources().getString(R.string.flag_question_dialog_item_report_mark_as_spam_title));
					materialDialog.iconRes(android.R.drawable.ic_dialog_info);
					materialDialog.content(getApplicationContext().getResources().getString(R.string.flag_question_dialog_item_report_mark_as_spam_message));
					materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
					materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
					materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
					materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
					materialDialog.buttonRippleColorRes(R.color.dialogRipple);
					materialDialog.callback(new MaterialDialog.ButtonCallback(){

						@Override
						public void onPositive(MaterialDialog dialog) {
							new FlagPut(userId, password, questionId).execute();
						}
					});
					materialDialog.show();
					break;
				}
			}
		});
		// The adapter is given a dialog built from this builder.
		adapter.setMaterialDialog(materialDialog.build());
		materialDialog.show();
	}

	/**
	 * Preview before posting: the answer text, the thumbnail and a play toggle for the recording.
	 * Post dismisses the dialog and starts answerPost; Cancel only dismisses it.
	 */
	private void createPreviewDialog() {
		if(reviewDialog == null){
			reviewDialog = new Dialog(this, R.style.CommentDialog);
		}
		// Setting the content view again gives fresh views, so the listeners below are attached to
		// what is on screen.
		reviewDialog.setContentView(R.layout.custom_answer_question_review_layout);
		TextView reviewContentTextView = (TextView) reviewDialog.findViewById(R.id.custom_answer_question_review_content_textview);
		ImageButton reviewPictureImageButton = (ImageButton) reviewDialog.findViewById(R.id.custom_answer_question_review_picture_imagebutton);
		final ImageButton reviewAudioImageButton = (ImageButton) reviewDialog.findViewById(R.id.custom_answer_question_review_audio_imagebutton);
		LinearLayout reviewPositiveLinearLayout = (LinearLayout) reviewDialog.findViewById(R.id.custom_answer_question_review_positive_linearlayout);
		LinearLayout reviewNegativeLinearLayout = (LinearLayout) reviewDialog.findViewById(R.id.custom_answer_question_review_negative_linearlayout);

		// Shows the text exactly as typed, untrimmed.
		reviewContentTextView.setText(answerEditText.getText().toString());
		if(isAttachPicture) {
			reviewPictureImageButton.setImageBitmap(answerBitmap);
			reviewPictureImageButton.setVisibility(View.VISIBLE);
		} else {
			reviewPictureImageButton.setVisibility(View.GONE);
		}
		if(isAttachAudio) {
			reviewAudioImageButton.setVisibility(View.VISIBLE);
			reviewAudioImageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// As on the attach button, the question audio is stopped, or its loading
					// interrupted, before the recording plays.
					if(questionCustomMediaPlayer != null && questionCustomMediaPlayer.isPlaying()) {
						questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
						questionCustomMediaPlayer.stop();
						questionCustomMediaPlayer.reset();
					} else if(questionCustomMediaPlayer != null && questionCustomMediaPlayer.isLoading()) {
						questionCustomMediaPlayer.interrupt();
					}

					// The play icons in the dialog and on the attach button are kept in step.
					if(answerCustomMediaPlayer != null && !answerCustomMediaPlayer.isPlaying()) {
						reviewAudioImageButton.setImageResource(R.drawable.custom_audio_stop_dark_button);
						answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_stop_dark_button);
						answerCustomMediaPlayer.reset();
						try {
							answerCustomMediaPlayer.setDataSource(audioPath);
							answerCustomMediaPlayer.prepare();
							answerCustomMediaPlayer.start();

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else if(answerCustomMediaPlayer != null && answerCustomMediaPlayer.isPlaying()) {
						reviewAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerAttachAudioImageButton.setImageResource(R.drawable.custom_audio_play_dark_button);
						answerCustomMediaPlayer.stop();
					}
				}
			});
		} else {
			reviewAudioImageButton.setVisibility(View.GONE);
		}
		
		reviewPositiveLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Review - Click Post", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				reviewDialog.dismiss();
				// The post uses the current text and attachment flags.
				new answerPost().execute();
			}
		});
		reviewNegativeLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");
					JSONObject props = new JSONObject();
					props.put("User ID", userId);
					mixpanel.track("Answer Language Question - Review - Click Cancel", props);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				reviewDialog.dismiss();
			}
		});

		Window window = reviewDialog.getWindow();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The dialog is sized to 90% of the screen in each direction.
		window.setLayout((int) (metrics.widthPixels*0.9),(int) (metrics.heightPixels*0.9));
		window.getAttributes().alpha=1.0f;

		// Outside taps are ignored, so the preview normally ends through Post or Cancel.
		reviewDialog.setCanceledOnTouchOutside(false);

		reviewDialog.show();
	}

	/**
	 * Each request asks for one permission, so only the first result is read. An empty result
	 * array means the request was cancelled, and nothing changes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0) {
			switch (requestCode) {
				case 0: {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						isCameraPermissionGranted = true;
					} else {
						isCameraPermissionGranted = false;
					}
				} break;

				case 3: {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						isMicrophonePermissionGranted = true;
					} else {
						isMicrophonePermissionGranted = false;
					}
				} break;

				// Granting storage sets up the same temp files as onCreate, on external storage
				// when available and internal storage otherwise.
				case 5: {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						isStoragePermissionGranted = true;
						if (utilities.isExternalStorageAvailable())
						{
							utilities.createNorrozaExternalTempFolder();
							recordFile = new File(NorrozaConfig.NORROZA_TEMP_PATH,"LINQAPPAQRecording.3gp");
							cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERA_.jpg");
							galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERY_.jpg");
							resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERARE_.jpg");
							resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERYRE_.jpg");
						}
						//No external storage: use internal temp files
						else
						{
							recordFile 		   = utilities.createLineappInternalTempFile(getApplicationContext(),"LINQAPPAQRecording.3gp");
							cameraFile       = utilities.createLineappInternalTempFile(getApplicationContext(),"LINQAPPANQCAMERA_.jpg");
							galleryFile      = utilities.createLineappInternalTempFile(getApplicationContext(),"LINQAPPANQGALLERY_.jpg");
							resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(),"LINQAPPANQCAMERARE_.jpg");
							resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(),"LINQAPPANQGALLERYRE_.jpg");
						}
					} else {
						isStoragePermissionGranted = false;
					}
				} break;
			}
		}
	}
	/**
	 * Copies a picture that is not on the SD card into the gallery temp file
	 */
	private class galleryPictrueNotInSDCardGet extends AsyncTask<Void, Void, String>
	{
		/**
		 * Copies a picture from a content provider or a URL into galleryFile off the main thread,
		 * then attaches it like any other gallery picture.
		 */
		Uri url;
		public galleryPictrueNotInSDCardGet(Uri url)
		{
			this.url = url;
		}

		//Object From norroza
		LoadingProgressDialog loadingProgressDialog  = new LoadingProgressDialog(getApplicationContext());

		/**
		 * Records whether the dialog was shown, so onPostExecute only closes one that opened.
		 */
		boolean isLoadingProgressDialogRunning = false;
		@Override
		protected void onPreExecute()
		{
			try
			{
				isLoadingProgressDialogRunning = true;
				utilities.createLoadingProgressDialog(loadingProgressDialog,0);
			}
			catch(Exception e){ isLoadingProgressDialogRunning = false; }

		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			try
			{
				NorrozaApplication.log_i("url.toString",url.toString());
				InputStream inputStream;
				// Cleared first, so any failure leaves it null, which onPostExecute reads as
				// failure.
				picturePath = null;
				// Provider URIs are read through the content resolver; anything else is opened as
				// a network URL.
				if(url.toString().startsWith("content://com.google.android.gallery3d") || url.toString().startsWith("content://com.sec.android.gallery3d"))
				{
					inputStream = getContentResolver().openInputStream(url);
				}
				else
				{
					inputStream = new java.net.URL(url.toString()).openStream();
				}
				OutputStream output = new FileOutputStream(AnswerQuestion.this.galleryFile);
				try 
				{
					// Copies in 1 KB chunks until read returns -1.
					byte[] buffer = new byte[1024]; // or other buffer size
					int read;
					while ((read = inputStream.read(buffer)) != -1) 
					{
						output.write(buffer, 0, read);
					}
					output.close();
					// Set only after the whole stream has been written.
					picturePath = AnswerQuestion.this.galleryFile.getAbsolutePath();
				}
				catch (Exception e) 
				{ 
					NorrozaApplication.log_i("galleryPictrueNotInSDcardGet_Exception", e.toString());
					picturePath = null; 
				}
			}
			catch(Exception e)
			{
				NorrozaApplication.log_i("galleryPictrueNotInSDcardGet_Exception", e.toString());
				picturePath = null;
			}
			return picturePath;
		}
		@Override
		protected void onPostExecute(String results)
		{
			try
			{
				if(isLoadingProgressDialogRunning)
					utilities.createLoadingProgressDialog(loadingProgressDialog,1);
			}
			catch(Exception e){ e.printStackTrace(); }

			// Reads the shared field rather than the returned value; both are null on failure.
			if(picturePath != null)
				createResizeGalleryPictureAndAttachIt(url);
			else
				utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.something_wrong_message_string),Toast.LENGTH_SHORT);

		}


	}
	/**
	 * Put the new access token on the server
	 * @return
	 * Status Code 200 :Put request successful.
	 * Status Code 400 :Bad Request - Not all required fields had been set in JSON payload.
	 * Status Code 401 :HTTP Basic Authentication failed. 
	 */
	private String newAccessToken;
	/**
	 * Sends the new session token to the server as JSON with Basic auth. newAccessToken is read
	 * from the session on the main thread in onPreExecute. On 200 the still-open loading dialog is
	 * handed to fbshareanswerPost; any other result closes it and shows the response dialog.
	 */
	private class fbaccesstokenPut extends AsyncTask<Void, Void, String>
	{
		private int status_code;
		private String api = "FBACCESSTOKEN_PUT";

		private LoadingProgressDialog loadingProgressDialog = new LoadingProgressDialog(AnswerQuestion.this);

		@Override
		protected void onPreExecute()
		{
			utilities.createLoadingProgressDialog(loadingProgressDialog,0);
			Session currentSession = Session.getActiveSession();
			if (currentSession != null) 
			{
				AnswerQuestion.this.newAccessToken = currentSession.getAccessToken();
				NorrozaApplication.log_i("GET_NEW_AUTHTOKEN_FROM_SESSION", "access token taken from session");	
			}
		}
		@Override
		protected String doInBackground(Void... params)
		{	
			//put new access token in server
			//JSONObject
			JSONObject SaveAccesstoke  = new JSONObject();
			try {
				SaveAccesstoke.put("fb_accesstoken" , AnswerQuestion.this.newAccessToken);
				NorrozaApplication.log_i("SAVE_JSON_OBJECT", "fb_accesstoken set"); 
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try
			{							
				OkHttpClient client = new OkHttpClient();
				// Timeouts are 10 s to connect and 30 s to read; a SocketTimeoutException is
				// reported below as CTE.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);	
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				URL url = new URL("https://api.backend.example/api/fbaccesstoken/"+userId);

				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody saveAccessTokenBody = RequestBody.create(JSON, SaveAccesstoke.toString());
				//Basic Authentication
				String credential = Credentials.basic(userId, password);
				//put
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.put(saveAccessTokenBody)
				.addHeader("Authorization", credential)
				.build();
				com.squareup.okhttp.Response response = client.newCall(request).execute();

				status_code = response.code();
				switch(status_code)
				{
					case 200:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Put request successful.");
						return api;
					case 400:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Bad Request - Not all required fields had been set in JSON payload.");
						return api;
					case 401:
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"HTTP Basic Authentication failed.");
						return api;
					default:
						// Codes not listed become 0 with "SW".
						status_code = 0;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Something went wrong.");
						return "SW";
				}			
			}
			catch(SocketTimeoutException e)
			{
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				return "CTE";
			}
			catch(IOException e)
			{
				NorrozaApplication.log_i("IOException: ", e.toString());
				status_code = 0;
				return "SW";
			}
			catch(Exception e)
			{
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				return "SW";
			}
		}
		@Override
		protected void onPostExecute(String results)
		{
			if(results != null)
			{
				switch(status_code)
				{
					case 200:
						// The loading dialog stays up; the sharing task dismisses it when it
						// finishes.
						new fbshareanswerPost(loadingProgressDialog).execute();
						break;
					case 0:
						utilities.createLoadingProgressDialog(loadingProgressDialog,1);
						utilities.createHttpResponseDialog(status_code,results,AnswerQuestion.this,1,AnswerQuestion.this);
						break;
					case 400:
						utilities.createLoadingProgressDialog(loadingProgressDialog,1);
						utilities.createHttpResponseDialog(status_code,results,AnswerQuestion.this,1,AnswerQuestion.this);
						break;
					case 401:
						utilities.createLoadingProgressDialog(loadingProgressDialog,1);
						utilities.createHttpResponseDialog(status_code,results,AnswerQuestion.this,1,AnswerQuestion.this);
						break;
				}
			}
		}
	}
	/**
	 * Share the answer on the user's Facebook stream
	 * @return
	 * Status Code 200 :
	 * The question has been successfully posted to the user's stream.
	 * Status Code 400 :
	 * Not all required parameters have been submitted or other facebook error while posting to stream.
	 * Status Code 401 :
	 * HTTP Basic Authentication failed or question was not posted by requesting user. 
	 * Status Code 402 : 
	 * If error validating access token: Session does not match current stored session.
	 * Status Code 403 : 
	 * If user has not granted publishing permissions to NORROZA.
	 */
	private class fbshareanswerPost extends AsyncTask<Void, Void, String>
	{
		/**
		 * Posts the answer id to be shared. 200 shows a toast and leaves. 402 discards the session
		 * and logs in again, which leads to fbaccesstokenPut. 403 asks for publish permission and
		 * retries after the token update. Other results show the response dialog.
		 */
		private int status_code;
		private String api = "FBSHAREQUESTION_POST";

		/**
		 * Passed in, so a dialog already shown by a previous task is the one dismissed here.
		 */
		private LoadingProgressDialog loadingProgressDialog;

		public fbshareanswerPost(LoadingProgressDialog loadingProgressDialog)
		{
			this.loadingProgressDialog = loadingProgressDialog;
		}
		@Override
		protected void onPreExecute()
		{
			utilities.createLoadingProgressDialog(loadingProgressDialog,0);	
		}
		@Override
		protected String doInBackground(Void... params)
		{	
			try
			{							
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);	
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				URL url = new URL("https://api.backend.example/api/fbshareanswer/");
				//Post :  Parameters
				RequestBody body = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("answer_id", answerID)
				.build();
				//Basic Authentication
				String credential = Credentials.basic(userId, password);
				//post
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.post(body)
				.addHeader("Authorization", credential)
				.build();
				com.squareup.okhttp.Response response = client.newCall(request).execute();

				status_code = response.code();
				switch(status_code)
				{
					case 200:
						//The question has been successfully posted to the user's stream.
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"The question has been successfully posted to the user's stream.");
						return api;
					case 400:
						//parameters have been submitted or other facebook error while posting to stream.
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Not all required parameters have been submitted or other facebook error while posting to stream.");
						return api;
					case 401:
						//HTTP Basic Authentication failed or question was not posted by requesting user. 
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"HTTP Basic Authentication failed or question was not posted by requesting user.");
						return api;
					case 402:
						//Error validating access token: Session does not match current stored session.
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Error validating access token: Session does not match current stored session. Get new access token!");
						return api;
					case 403:
						//The user has not granted publishing permissions to NORROZA. Ask for those permissions before making the next request.
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"The user has not granted publishing permissions to NORROZA. Ask for those permissions before making the next request.");
						return api;
					default:
						status_code = 0;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Something went wrong.");
						return "SW";
				}
			}
			catch(SocketTimeoutException e)
			{
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				return "CTE";
			}
			catch(FileNotFoundException e)
			{
				NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
				status_code = 0;
				return "FNF";
			}
			catch(Exception e)
			{
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				return "SW";
			}
		}
		@Override
		protected void onPostExecute(String results)
		{
			// Dismissed before any branch runs.
			utilities.createLoadingProgressDialog(loadingProgressDialog,1);
			if(results != null)
			{
				switch(status_code)
				{
					case 200:
						//Show successfully pop up message
						utilities.createToastMessage(AnswerQuestion.this, getResources().getString(R.string.the_question_you_ask_has_been_successfully_posted_to_your_facebook_timeline_string), Toast.LENGTH_SHORT);				
						NorrozaApplication.log_i("SHEAR_TO_FB_STATUS", "The question has been successfully posted to the user's stream.");
						if(beforeActivityName.equals(MainPage_Conversation.class.getName()))
							AnswerQuestion.this.setResult(RESULT_CANCELED);
						else
						{
							norrozaApplication.isAnswerFromMainPage = true;
							Intent conversationInsideIntent = new Intent(AnswerQuestion.this,MainPage_Conversation.class);
							conversationInsideIntent.putExtra("QUESTION_ID", questionId);
							AnswerQuestion.this.startActivity(conversationInsideIntent);
						}
						AnswerQuestion.this.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
						AnswerQuestion.this.finish();
						break;	
					// Errors keep the screen open with a response dialog; when it was opened from
					// the conversation, the result is set to RESULT_CANCELED first.
					case 0:
						if(beforeActivityName.equals(MainPage_Conversation.class.getName()))
							AnswerQuestion.this.setResult(RESULT_CANCELED);
						utilities.createHttpResponseDialog(status_code,results,AnswerQuestion.this,1,AnswerQuestion.this);
						break;
					case 400:
						if(beforeActivityName.equals(MainPage_Conversation.class.getName()))
							AnswerQuestion.this.setResult(RESULT_CANCELED);
						utilities.createHttpResponseDialog(status_code,results,AnswerQuestion.this,1,AnswerQuestion.this);
						break;
					case 401:
						if(beforeActivityName.equals(MainPage_Conversation.class.getName()))
							AnswerQuestion.this.setResult(RESULT_CANCELED);
						utilities.createHttpResponseDialog(status_code,results,AnswerQuestion.this,1,AnswerQuestion.this);
						break;
					case 402:
						Session session = Session.getActiveSession();
						if (session != null)
						{  	            			
							// The old session is closed and its cached token cleared, so the login
							// below gets a fresh token. Closing fires the closed state, which only
							// acts if a linking attempt is running.
							session.close();
							session.closeAndClearTokenInformation();
						}	
						// These flags route the coming session callbacks: ask for publish
						// permission, then send the new token before sharing.
						getNewAccestoken = true;	
						isFbUserGetRunning = true;
						// start Facebook Login						
						LoginButton facebookLoginButton = new LoginButton(AnswerQuestion.this);
						if (session != null)
							facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));
						facebookLoginButton.performClick();
						break;
					// The token is valid but lacks publish permission, so sharing is retried
					// directly once the permission is granted.
					case 403:
						getNewAccestoken = false;
						requestPublishToStreamPermission();
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code)+"_CHECK_PERMISSION",String.valueOf(checkPublishToStreamPermission()));
						break;
				}
			}
		}
	}

	/**
	 * Toggles the bookmark. The icon flips at once and the server is sent the opposite status. On
	 * 200 the server's status becomes the new state; on any error the icon is restored from the
	 * unchanged status field.
	 */
	private class bookmarkPut extends AsyncTask<Void, Void, String> {
    	String api = "BOOKMARK_PUT";
    	int status_code;
    	
    	@Override
        protected void onPreExecute() {
			if (questionBookmarkStatus.equals("active")) {
				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
			} else if (questionBookmarkStatus.equals("deactivated")) {
				// The snackbar is shown only when adding a bookmark.
				utilities.showBookmarkQuestionSnackbar(AnswerQuestion.this, answerQuestionMainRelativeLayout);
				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
			}
        	
        }
    	
        @Override
        protected String doInBackground(Void... params) {        	
        	JSONObject jsonObject = new JSONObject();
        	
        	try {		
        		// Other status values send an empty JSON object.
        		if (questionBookmarkStatus.equals("active")) {
        			jsonObject.put("bookmark_status", "deactivated");
        		} else if (questionBookmarkStatus.equals("deactivated")) {
        			jsonObject.put("bookmark_status", "active");
        		}
        		
        		NorrozaApplication.log_i("SAVE_JSON_OBJECT", jsonObject.toString());
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	
        	String status;
        	try {
        		OkHttpClient client = new OkHttpClient();
        		client.setConnectTimeout(10000, TimeUnit.MILLISECONDS); // connect timeout
        		client.setReadTimeout(30000, TimeUnit.MILLISECONDS); // socket timeout
        		URL url = new URL("https://api.example/api/bookmark/" + questionId);
        		
        		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        		RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        		String credential = Credentials.basic(userId, password);
        		com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
        		                    .url(url)
        		                    .put(body)
        		                    .addHeader("Authorization", credential)
        		                    .build();
        		
        		com.squareup.okhttp.Response response1 = client.newCall(request).execute();
        		
        		status_code = response1.code();
        		
        		// check response from the server
        		switch (status_code) {
        			case 200:
        				// The body is parsed in onPostExecute to get the new status.
        				status = response1.body().string();
        				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
        				NorrozaApplication.log_i("JSON", status);
        				break;
        			case 400:
        				status = api;
        				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid bookmark_status set.");
        				break;
        			case 401:
        				status = api;
        				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
        				break;
        			default:
        				status_code = 0;
        				status = "SW";
        				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
        				break;
        		}
        	} catch (SocketTimeoutException e) {
        		NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
        		status_code = 0;
        		status = "CTE";
        	} catch (IOException e) {
        		NorrozaApplication.log_i("IOException: ", e.toString());
        		status_code = 0;
        		status = "SW";
        	} catch (Exception e) {
        		NorrozaApplication.log_i("Exception: ", e.toString());
        		status_code = 0;
        		status = "SW";
        	}
        	
            
            return status;
        }

        @Override
        protected void onPostExecute(String results) {
        	if (results != null) {
        		switch (status_code) {
        			case 0:
        				utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);
        				if (questionBookmarkStatus.equals("active")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
            			} else if (questionBookmarkStatus.equals("deactivated")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
            			}
        				break;
        			case 200:
        				// The icon is redrawn from the server's status rather than from the flip
        				// made before the request.
        				questionIdFromBookmark = jsonParser.getJSONObjectResults(results, "question_id");
            			userIdFromBookmark = jsonParser.getJSONObjectResults(results, "user_id");
            			questionBookmarkStatus = jsonParser.getJSONObjectResults(results, "bookmark_status");
            			
            			NorrozaApplication.log_i("questionIdFromBookmark", questionIdFromBookmark);
            			NorrozaApplication.log_i("userIdFromBookmark", userIdFromBookmark);
            			NorrozaApplication.log_i("questionBookmarkStatus", questionBookmarkStatus);
            			
            			if (questionBookmarkStatus.equals("active")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
            			} else if (questionBookmarkStatus.equals("deactivated")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
            			}
        				break;
        			case 400:
        				utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);
        				if (questionBookmarkStatus.equals("active")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
            			} else if (questionBookmarkStatus.equals("deactivated")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
            			}
        				break;
        			case 401:
        				utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);
        				if (questionBookmarkStatus.equals("active")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
            			} else if (questionBookmarkStatus.equals("deactivated")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
            			}
        				break;
        		}
        	}
        }
    }
	
	/**
	 * Connects the Facebook id and token to the current account. It expects the loading dialog to
	 * be already showing from fbUserGet, which is why onPreExecute is empty. 200 confirms and
	 * leaves; every other code offers a retry or leaving.
	 */
	private class fbupgradePost extends AsyncTask<Void, Void, Integer> {
		String TAG = "FBUPGRADE_POST";
		int status_code = 0;
		LoadingProgressDialog loadingProgressDialog;
		String fb_id;
		String fb_authtoken;
		
	    public fbupgradePost(LoadingProgressDialog loadingProgressDialog, String fb_id, String fb_authtoken) {
			this.loadingProgressDialog = loadingProgressDialog;
			this.fb_id = fb_id;
			this.fb_authtoken = fb_authtoken;
		} 
	    @Override
	    protected void onPreExecute() {
	    }
	    @Override
	    protected Integer doInBackground(Void... params) {
	    	try {
	    		OkHttpClient client = new OkHttpClient();
	    		client.setConnectTimeout(10000, TimeUnit.MILLISECONDS); // connect timeout
	    		client.setReadTimeout(30000, TimeUnit.MILLISECONDS); // socket timeout
	    		URL url = new URL("https://api.example/api/fbupgrade/");
	    		
	    		RequestBody body = new MultipartBuilder()
	    				.type(MultipartBuilder.FORM)
	    				.addFormDataPart("fb_id", fb_id)
	    				.addFormDataPart("fb_authtoken", fb_authtoken)
	        			.build();
	    		String credential = Credentials.basic(userId, password);
	        	com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
					    			.url(url)
					    			.post(body)
					    			.addHeader("Authorization", credential)
					    			.build();
	        	
	        	com.squareup.okhttp.Response response1 = client.newCall(request).execute();
	    		
	        	status_code = response1.code();
	        	
	        	switch (status_code) {
	        		case 200:
	        			NorrozaApplication.log_i(TAG, "The facebook user's credentials are valid and have been connected to the user's norroza account");
	        			break;
	        		case 400:
	        			NorrozaApplication.log_i(TAG, "Not all required parameters have been submitted.");
	        			break;
	        		case 401:
	        			NorrozaApplication.log_i(TAG, "The access_token is either invalid, has expired or does not match the user id.");
	        			break;
	        		case 500:
	        			NorrozaApplication.log_i(TAG, "Internal Server Error.");
	        			break;
	        		default:
	        			status_code = 0;
	        			NorrozaApplication.log_i(TAG, "Something went wrong.");
	        			break;
	        	}
	    	} catch (SocketTimeoutException e) {
	    		NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
	    		status_code = 0;
	    	} catch (FileNotFoundException e) {
	    		NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
	    		status_code = 0;
	    	} catch (Exception e) {
	    		NorrozaApplication.log_i("Exception: ", e.toString());
	    		status_code = 0;
	    	}
	    	
	    	
	    	// 0 stands for a timeout, an exception or a code not listed.
	    	return status_code;
	    }
	    @Override
	    protected void onPostExecute(Integer results) {
	    	// Dismisses the dialog that fbUserGet opened.
	    	utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
	    	
	    	switch (results) {
	    		case 200:
	    			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
	    			materialDialog.iconRes(android.R.drawable.ic_dialog_info);
	    			materialDialog.content(getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string));
	    			materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
	    			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
	    			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
	    			materialDialog.callback(new MaterialDialog.ButtonCallback() {
	    				@Override
	    				public void onPositive(MaterialDialog dialog) {
	    					if (beforeActivityName.equals(MainPage_Conversation.class.getName())) {
	    						setResult(RESULT_CANCELED);
	    					} else {
	    						norrozaApplication.isAnswerFromMainPage = true;
	    						Intent myIntent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
		    					myIntent.putExtra("QUESTION_ID", questionId);
		    					startActivity(myIntent);
	    					}
	    					
	    					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	    					finish();
	    				}
	    			});
	    			materialDialog.cancelable(false);
	    			materialDialog.show();
	    			break;
	    		case 400:
	    			createFBUpgradeFailedDialog();
	    			break;
	    		case 401:
	    			createFBUpgradeFailedDialog();
	    			break;
	    		case 500:
	    			createFBUpgradeFailedDialog();
	    			break;
	    		default:
	    			createFBUpgradeFailedDialog();
	    			break;
	    	}
	    }
	    
	    /**
	     * Retry runs the upgrade again with the same id and token. Cancel clears the session,
	     * marks the account as unlinked with "null", and leaves.
	     */
	    private void createFBUpgradeFailedDialog() {
	    	MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
			materialDialog.iconRes(android.R.drawable.ic_dialog_info);
			materialDialog.title(getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
			materialDialog.content(getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
			materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
			materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
			materialDialog.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					Session session = Session.getActiveSession();
					if (session != null) {
						// Close the session and remove the access token from the cache.
						// Will also clear the session from memory.
						session.closeAndClearTokenInformation();
					}
					AnswerQuestion.this.fb_id = "null";
					AnswerQuestion.this.fb_authtoken = "null";
					
					if (beforeActivityName.equals(MainPage_Conversation.class.getName())) {
						setResult(RESULT_CANCELED);
					} else {
						norrozaApplication.isAnswerFromMainPage = true;
						Intent myIntent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
    					myIntent.putExtra("QUESTION_ID", questionId);
    					startActivity(myIntent);
					}
					
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			});
			materialDialog.cancelable(false);
			materialDialog.show();
	    }
	}

	/**
	 * Checks whether a facebook id and token pair is already in use. 200 means the facebook
	 * account is already on NORROZA, so the session is cleared and the user is offered another
	 * login. 204 means it is free, so the upgrade runs. 401 or any other result shows a retry
	 * dialog.
	 */
	private class fbUserGet extends AsyncTask<Void, Void, Integer>{

		String TAG = "FB_USER_GET";
		URL url;
		int status_code = 0;

		String fb_id;
		String fb_authtoken;

		LoadingProgressDialog loadingProgressDialog;

		public fbUserGet(String fb_id, String fb_authtoken) {
			this.fb_id = fb_id;
			this.fb_authtoken = fb_authtoken;

		}

		@Override
		protected void onPreExecute() {
			// Each run has its own loading dialog; on 204 it is handed to fbupgradePost, which
			// closes it.
			loadingProgressDialog = new LoadingProgressDialog(AnswerQuestion.this);
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try{
				OkHttpClient client = new OkHttpClient();

				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				// A GET with the token as a query parameter and no Basic auth header.
				url = new URL("https://api.example/api/fbuser/"
						+ fb_id
						+ "/"
						+ "?access_token="
						+ fb_authtoken);

				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.build();

				com.squareup.okhttp.Response response = client.newCall(request).execute();
				status_code = response.code();

				switch (status_code) {
				case 200:
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The facebook user's credentials are valid and he is on NORROZA already.");
					NorrozaApplication.log_i(TAG, "JSON: " + response.body().string());
					break;
				case 204:
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA");
					break;
				case 401:
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is either invalid, has expired or does not match the user id.");
					break;
				default:
					status_code = 0;
					NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Something went wrong.");
					break;
				}
			}catch(SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
			}catch(Exception e){
				NorrozaApplication.log_i("HTTPGET_EXCEPTION", e.toString());
				status_code = 0;
			}

			return status_code;
		}

		@Override
		protected void onPostExecute(Integer results) {

			switch (results) {
			case 200:

				Session session = Session.getActiveSession();
				if (session != null) {
					// The Facebook account is already on the backend, so the session is dropped
					// and the id and token are marked "null".
					session.closeAndClearTokenInformation();
				}				
				AnswerQuestion.this.fb_id = "null";
				AnswerQuestion.this.fb_authtoken = "null";

				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
				materialDialog.iconRes(android.R.drawable.ic_dialog_info);
				materialDialog.content(getApplicationContext().getResources().getString(R.string.status_200_fbuser_get_message_account_has_been_used_string));
				materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
				materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
				materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
				materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
				materialDialog.buttonRippleColorRes(R.color.dialogRipple);
				materialDialog.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {								
						// Retry sets the same flags as the link dialog, so a successful login
						// comes back to linkAccountToFacebook.
						isLinkingWithFacebookAccount = true;
						isFbUserGetRunning = true;
						LoginButton facebookLoginButton = new LoginButton(AnswerQuestion.this);
						facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me",
								"user_birthday",
								"email",
								"user_friends"));
						facebookLoginButton.performClick();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
							setResult(RESULT_CANCELED);
						}else{
							norrozaApplication.isAnswerFromMainPage = true;
							Intent intent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
							intent.putExtra("QUESTION_ID", questionId);
							startActivity(intent);
						}
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						finish();
					}
				});
				materialDialog.cancelable(false);
				materialDialog.show();
				break;

			case 204:
				// The dialog stays open for fbupgradePost to dismiss.
				new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
				break;

			case 401:
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				createFBUserGetFailedDialog();
				break;

			default:
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
				createFBUserGetFailedDialog();
				break;
			}
		}

		/**
		 * Retry repeats the check with the same id and token; Cancel clears the session and
		 * leaves.
		 */
		private void createFBUserGetFailedDialog(){

			MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(AnswerQuestion.this);
			materialDialog.iconRes(android.R.drawable.ic_dialog_info);
			materialDialog.title(getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
			materialDialog.content(getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
			materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
			materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
			materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
			materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
			materialDialog.buttonRippleColorRes(R.color.dialogRipple);
			materialDialog.callback(new MaterialDialog.ButtonCallback() {

				@Override
				public void onPositive(MaterialDialog dialog) {
					new fbUserGet(fb_id, fb_authtoken).execute();
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					Session session = Session.getActiveSession();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
					AnswerQuestion.this.fb_id = "null";
					AnswerQuestion.this.fb_authtoken = "null";

					if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
						setResult(RESULT_CANCELED);
					}else{
						norrozaApplication.isAnswerFromMainPage = true;
						Intent intent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
						intent.putExtra("QUESTION_ID", questionId);
						startActivity(intent);
					}
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			});
			materialDialog.cancelable(false);
			materialDialog.show();

		}

	}

	/**
	 * Posts the answer as multipart form data and picks the next step from the status. 200 leads
	 * to Facebook sharing, the link offer, or leaving. 400, 500 and other failures re-enable send
	 * and show the response dialog.
	 */
	private class answerPost extends AsyncTask<Void, Void, String>{

		int status_code;
		ProgressDialog progressDialog;

		String api = "ANSWER_POST";

		private long totalBytes = 0;
		private int percentage = 0;

		// Updates the upload progress bar
		private Handler uploadAttachmentHandler = new Handler() {

			// Sets the upload progress dialog to percentage whenever a message with what 0
			// arrives.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					progressDialog.setProgress(percentage);
					break;
				default:
					break;
				}
			}
		};

		@Override
		protected void onPreExecute() {
			NorrozaApplication.log_i("AnswerQuestion", "answerPost::onPreExecute");

			// Send is disabled so the answer cannot be posted twice; the failure paths re-enable
			// it.
			answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_disable);
			answerSendImageView.setOnClickListener(null);

			// Uploads with attachments get a horizontal progress dialog; text-only posts get the
			// shared loading dialog. onPostExecute checks the same flags to dismiss the right one.
			if(isAttachAudio || isAttachPicture){
				progressDialog = new ProgressDialog(AnswerQuestion.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(R.string.uploading_string));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}else{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
			}

			// The Facebook values are read here, on the main thread, for the choice made in
			// onPostExecute.
			SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
			fb_id = userData.getString("USER_FB_ID", "");
			fb_authtoken = userData.getString("USER_FB_AUTHTOKEN", "");
			// The default "10" applies when the configuration value was never stored.
			credits_sharing_content = userData.getString("CONFIGURATION_DATA_CREDITS_SHARING_CONTENT", "10");
		}

		@Override
		protected String doInBackground(Void... params) {
			NorrozaApplication.log_i("AnswerQuestion", "answerPost::doInBackground");

			String jsonObject = null;

			try{

				OkHttpClient client = new OkHttpClient();

				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

				URL url = new URL("https://api.example/api/answer/");

				MultipartBuilder multipartBuilder = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("question_id", questionId);

				// Text is sent only when it is not blank, and it is sent untrimmed.
				if(answerEditText.getText().toString().trim() != null 
						&& !answerEditText.getText().toString().trim().equals("")){
					multipartBuilder.addFormDataPart("text", answerEditText.getText().toString());		
				}

				// Each file is added only if it still exists on disk; a missing file is left out
				// without an error.
				if(isAttachAudio){
					File file = new File(audioPath);
					if(file.exists()){
						multipartBuilder.addFormDataPart("audio", "audio.3gp", RequestBody.create(NorrozaConfig.MEDIA_TYPE_AUDIO, file));
					}
				}

				if(isAttachPicture){
					File file = new File(picturePath);
					if(file.exists()){
						multipartBuilder.addFormDataPart("pic", "pic.jpg", RequestBody.create(NorrozaConfig.MEDIA_TYPE_IMAGE, file));
					}
				}

				RequestBody requestBody = multipartBuilder.build();

				String credential = Credentials.basic(userId, password);

				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.post(requestBody)
				.addHeader("Authorization", credential)
				.build();

				com.squareup.okhttp.Response response = client.newCall(request).execute();

				status_code = response.code();

				// 200 keeps the body; 400 and 500 return the marker string; anything else becomes
				// 0 with "SW".
				switch (status_code) {
				case 200:
					jsonObject = response.body().string();
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "A new answer has been successfully posted.");
					NorrozaApplication.log_i("JSON", jsonObject);
					break;
				case 400:
					jsonObject = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
					break;
				case 500:
					jsonObject = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
					break;
				default:
					status_code = 0;
					jsonObject = "SW";
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
					break;
				}
			}catch(SocketTimeoutException e) {
				NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
				status_code = 0;
				jsonObject = "CTE";
			}catch(FileNotFoundException e){
				NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
				status_code = 0;
				jsonObject = "FNF";
			}catch(Exception e){
				NorrozaApplication.log_i("Exception: ", e.toString());
				status_code = 0;
				jsonObject = "SW";
			}

			return jsonObject;
		}

		@Override
		protected void onPostExecute(String results) {
			NorrozaApplication.log_i("AnswerQuestion", "answerPost::onPostExecute");

			if(isAttachAudio || isAttachPicture){
				progressDialog.dismiss();
			}else{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			}

			if(results != null){

				switch (status_code) {
				case 200: // A new answer has been successfully posted.
					utilities.createToastMessage(AnswerQuestion.this, getResources().getString(R.string.answer_question_the_answer_you_reply_has_been_successfully_posted_to_norroza_string), Toast.LENGTH_SHORT);
					// The answer id is needed for sharing; the two upload flags are only logged.
					answerID = jsonParser.getJSONObjectResults(results, "answer_id");
					picUploaded = jsonParser.getJSONObjectResults(results, "pic_uploaded");
					audioUploaded = jsonParser.getJSONObjectResults(results, "audio_uploaded");

					NorrozaApplication.log_i("RESULTS", results);
					NorrozaApplication.log_i("ANSWER_ID", answerID);
					NorrozaApplication.log_i("PIC_UPLOADED", picUploaded);
					NorrozaApplication.log_i("AUDIO_UPLOADED", audioUploaded);

					final SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

					// The literal "null" counts as no linked account.
					if(fb_id != null && 
							!fb_id.equals("") && 
							!fb_id.equals("null")){

						NorrozaApplication.log_i("IS_FBUSER", "YES");
						// Ask first unless the user has chosen to always share answers to the facebook wall
						if(!userData.getBoolean("USER_SETTING_FB_SHARE_ANSWER", false)){
							// Shares without asking when the user chose always-share; otherwise
							// asks first.
							createAskUserToPostAnswerToFacebookWallDialog();
						}else{
							if(userData.getBoolean("USER_SETTING_FB_SHARE_ANSWER", false)){
								// Share the answer to the user's facebook wall
								new fbshareanswerPost(loadingProgressDialog).execute();
							}
						}

					}else{
						NorrozaApplication.log_i("CHECK_FB_ID", fb_id);
						NorrozaApplication.log_i("CHECK_FB_AUTHTOKEN", (fb_authtoken == null || fb_authtoken.isEmpty()) ? "EMPTY" : "SET");
						NorrozaApplication.log_i("IS_FBUSER", "NO");
						// Check whether the user has ignored the "connect to facebook" dialog in AnswerQuestion Activity or not
						if(userData.getBoolean("USER_ANSWER_QUESTION_SHOW_LINK_WITH_FB_ACCOUNT_DIALOG", true)){
							// The link offer keeps appearing until the user ticks "don't ask me
							// again" in it.
							createLinkAccountWithFacebookDialog(userData);
						}else{
							if(beforeActivityName.equals(MainPage_Conversation.class.getName())){
								setResult(RESULT_CANCELED);
							}else{
								norrozaApplication.isAnswerFromMainPage = true;
								Intent intent = new Intent(AnswerQuestion.this, MainPage_Conversation.class);
								intent.putExtra("QUESTION_ID", questionId);
								startActivity(intent);
							}
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							finish();
						}
					}
					break;
				case 400: // Not all required parameters have been submitted
					// Failures leave the text and attachments in place and re-enable send for
					// another try.
					answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
					answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
					utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);					
					break;
				case 500: // Internal Server Error
					answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
					answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
					utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);	
					break;
				case 0: // SW
					answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
					answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
					utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);	
					break;
				}
			}
		}
	}

/**
 * Loads and plays the question audio. The player is prepared on the background thread.
 * onPostExecute then starts it, shows an error state, or tears it down, depending on the
 * interrupt, kill and exception marks set in the meantime.
 */
private class questionAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
        /**
         * These fields shadow the activity fields of the same names, so the task works on the
         * views and player passed in.
         */
        CustomMediaplayer questionCustomMediaPlayer = null;
        CircularProgressWheel questionAudioPlayProgressBar = null;
        TextView questionAudioDurationTextView = null;
        ImageView questionAudioPlayOrStopImageView = null;
        String path = null;

        // constructor
        public questionAudioGet(CustomMediaplayer questionCustomMediaPlayer, CircularProgressWheel questionAudioPlayProgressBar, final TextView questionAudioDurationTextView, final ImageView questionAudioPlayOrStopImageView, String questionAudio) {
            this.questionCustomMediaPlayer = questionCustomMediaPlayer;
            this.questionAudioPlayProgressBar = questionAudioPlayProgressBar;
            this.questionAudioDurationTextView = questionAudioDurationTextView;
            this.questionAudioPlayOrStopImageView = questionAudioPlayOrStopImageView;

            // A bare file name gets the fixed audio base path put in front of it; a value
            // containing "http" is used as given.
            if (!questionAudio.contains("http")) {
                this.path = "http://dynamic.norroza-api.com/audio/questions/" + questionAudio;
            } else {
                this.path = questionAudio;
            }
        }

        /**
         * Marks the player as loading and swaps the play icon for a spinner. The mark is what lets
         * onPause and onDestroy interrupt or kill the load.
         */
        @Override
        protected void onPreExecute() {
            // set the question audio to loading
            questionCustomMediaPlayer.loading();
            // show the progress bar
            questionAudioPlayProgressBar.setVisibility(View.VISIBLE);
            // hide the image view
            questionAudioPlayOrStopImageView.setVisibility(View.GONE);
        }

        @Override
        protected CustomMediaplayer doInBackground(Void... params) {
            // prepare to play the question audio
            try {
                // prepare blocks on the network here, off the main thread.
                questionCustomMediaPlayer.setDataSource(this.path);
                questionCustomMediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                // Every failure marks the player, so onPostExecute shows the error state instead
                // of starting playback.
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            } catch (SecurityException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            } catch (IOException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            }
            return questionCustomMediaPlayer;
        }

        @Override
        protected void onPostExecute(final CustomMediaplayer customMediaplayer) {
            // Interrupted means a user tap or onPause stopped the load; kill-needed means
            // onDestroy asked for the player to be released.
            if (customMediaplayer.isInterrupted()) {
                if (customMediaplayer.isKillNeeded()) {
                    // reset the player
                    customMediaplayer.reset();
                    customMediaplayer.release();
                } else {
                    // show the image view play button
                    questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
                    // set the image view play button
                    questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                    // hide the progress bar
                    questionAudioPlayProgressBar.setVisibility(View.GONE);
                    // The prepared player still reports its length, so the label shows it even
                    // though playback does not start.
                    audioTotalDuration = questionCustomMediaPlayer.getDuration();
                    // show the text view
                    questionAudioDurationTextView.setVisibility(View.VISIBLE);
                    questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
                    // reset the player
                    customMediaplayer.reset();
                }
            } else {
                if (customMediaplayer.isKillNeeded()) {
                    customMediaplayer.release();
                } else {
                    // After a failure, the duration label appears only if an earlier load recorded
                    // a length.
                    if (customMediaplayer.isException()) {
                        // show the image view play button
                        questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
                        // set the image view play button
                        questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
                        // hide the progress bar
                        questionAudioPlayProgressBar.setVisibility(View.GONE);
                        // check if we've audio total duration
                        if (audioTotalDuration == 0) {
                            // hide the text view
                            questionAudioDurationTextView.setVisibility(View.GONE);
                        } else {
                            // show the text view
                            questionAudioDurationTextView.setVisibility(View.VISIBLE);
                            questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
                        }
                        // reset the player
                        customMediaplayer.reset();
                        if (customMediaplayer.isKillNeeded()) {
                            customMediaplayer.release();
                        }
                    } else {
                        // show the image view stop button
                        questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
                        // set the image view stop button
                        questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_stop_button);
                        // hide the progress bar
                        questionAudioPlayProgressBar.setVisibility(View.GONE);
                        // The duration is recorded now, for the stop handlers to display.
                        audioTotalDuration = questionCustomMediaPlayer.getDuration();
                        // show the text view
                        questionAudioDurationTextView.setVisibility(View.VISIBLE);
                        customMediaplayer.start();

                        // Create a runnable task that updates the elapsed time while the audio plays
                        Runnable audioDuationTimaTask = new Runnable() {
                            // Reschedules itself every 100 ms while playing and stops rescheduling
                            // once playback ends.
                            public void run() {
                                if (questionCustomMediaPlayer.isPlaying()) {
                                    questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(customMediaplayer.getCurrentPosition()));
                                    // Wait 100ms for one tenth of the second
                                    audioDurationHandler.postDelayed(this, 100);
                                }
                            }
                        };
                        audioDurationHandler.postDelayed(audioDuationTimaTask, 100);
                    }
                }
            }
        }
    }

    /**
     * Fetches the question by the id passed in the intent. On 200 it fills the fields and draws
     * the layout; on 0 or 401 it shows the response dialog.
     */
    private class questionGetId extends AsyncTask<Void, Void, String> {
        String api = "QUESTION_GET_ID";
        URL url;
        int status_code;

        @Override
        protected void onPreExecute() {
            // get passed question id
            Bundle extras = getIntent().getExtras();
            // Without extras, the id, type and previous screen name stay unset.
            if (extras != null) {
                questionId = extras.getString("QUESTION_ID");
                if (extras.getString("QUESTION_TYPE") != null) {
                    questionType = extras.getString("QUESTION_TYPE");
                } else {
                    // A missing type defaults to "question".
                    questionType = "question";
                }
                // Decides where every leave path of this screen returns to.
                beforeActivityName = extras.getString("BEFORE_ACTIVITY");
            }
            NorrozaApplication.log_i("ANSWER_QUESTION_QUESTION_ID", questionId);
            NorrozaApplication.log_i("ANSWER_QUESTION_QUESTION_TYPE", questionType);
            // create the loading progress dialog
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String results;
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                url = new URL("https://dynamic.norroza-api.com/api/question/" + questionId);
                // The credentials come from static fields of MainPage, not from the preferences
                // read in onCreate.
                String credential = Credentials.basic(MainPage.userId, MainPage.password);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .addHeader("Authorization", credential)
                        .build();

                // execute the request
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();
                // 200 keeps the body; 401 returns the marker string; anything else becomes 0 with
                // "SW".
                switch (status_code) {
                    case 200:
                        // we've success set the results object with the content of response
                        results = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        NorrozaApplication.log_i("JSON", results);
                        break;
                    case 401:
                        results = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
                        status_code = 0;
                        results = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                results = "CTE";
            } catch (IOException e) {
                NorrozaApplication.log_i("IOException: ", e.toString());
                status_code = 0;
                results = "SW";
            } catch (Exception e) {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                results = "SW";
            }

            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            // remove the loading progress dialog
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
            if (results != null) {
                switch (status_code) {
                    // The response fields map one to one onto the string fields that
                    // onSaveInstanceState later saves.
                    case 200:
                        // set the question and other counter variables
                        questionId = jsonParser.getJSONObjectResults(results, "question_id");
                        questionCredits = jsonParser.getJSONObjectResults(results, "question_credits");
                        questionText = jsonParser.getJSONObjectResults(results, "question_text");
                        questionTimeStamp = jsonParser.getJSONObjectResults(results, "question_timestamp");
                        questionPicture = jsonParser.getJSONObjectResults(results, "question_picture");
                        questionAudio = jsonParser.getJSONObjectResults(results, "question_audio");
                        questionAnswers = jsonParser.getJSONObjectResults(results, "question_answers");
                        // set the asker details
                        askerId = jsonParser.getJSONObjectResults(results, "user_id");
                        askerName = jsonParser.getJSONObjectResults(results, "user_name");
                        askerFBId = jsonParser.getJSONObjectResults(results, "user_fb_id");
                        askerCountry = jsonParser.getJSONObjectResults(results, "user_country");
                        askerXP = jsonParser.getJSONObjectResults(results, "user_xp");
                        askerLevel = jsonParser.getJSONObjectResults(results, "user_level");
                        askerProfilePic = jsonParser.getJSONObjectResults(results, "user_pic");
                        // set the answers status
                        allowedToAnswer = jsonParser.getJSONObjectResults(results, "allowed_to_answer");
                        hasAlreadyAnswered = jsonParser.getJSONObjectResults(results, "has_already_answered");
                        // set the other question details
                        questionBookmarkStatus = jsonParser.getJSONObjectResults(results, "question_bookmark_status");
                        questionComments = jsonParser.getJSONObjectResults(results, "question_comments");
                        questionUpvotes = jsonParser.getJSONObjectResults(results, "question_upvotes");
                        questionDownvotes = jsonParser.getJSONObjectResults(results, "question_downvotes");
                        questionValue = jsonParser.getJSONObjectResults(results, "question_value");

                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_ID", questionId);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_TYPE", questionType);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_CREDITS", questionCredits);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_TEXT", questionText);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_TIMESTAMP", questionTimeStamp);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_PICTURE", questionPicture);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_AUDIO", questionAudio);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_ANSWERS", questionAnswers);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_ID", askerId);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_NAME", askerName);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_FB_ID", askerFBId);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_COUNTRY", askerCountry);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_XP", askerXP);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_LEVEL", askerLevel);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_PIC", askerProfilePic);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ALLOWED_TO_ANSWER", allowedToAnswer);
                        NorrozaApplication.log_i("QUESTION_GET_ID_HAS_ALREADY_ANSWERED", hasAlreadyAnswered);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_BOOKMARK_STATUS", questionBookmarkStatus);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_COMMENTS", questionComments);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_UPVOTES", questionUpvotes);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_DOWNVOTES", questionDownvotes);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_VALUE", questionValue);

                        // create the question layout
                        createAnswerQuestionLayout();
                        // make the main linear layout visible
                        answerQuestionMainLinearLayout.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                    case 400:
                    case 401:
                        // create an error dialog and specify that if the Ok button is pressed the current activity is finished
                        utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 1, AnswerQuestion.this);
                        break;
                }
            }
        }
    }
}
