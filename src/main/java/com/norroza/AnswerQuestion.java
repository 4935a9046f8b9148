package com.norroza;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.helper.CommentHelper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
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
	public File recordFile;
	private File cameraFile;
	private File galleryFile;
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
	private int recordingProgressCount;
	private double recordingProgressPercent;
	private TextView recordingStatusTextView;
	// what == 0 ends the recording, what == 1 updates the recording progress
	private Handler progressBarHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
				{
					// Sets the interrupt flag on the thread running this handler. Case 1 checks
					// that flag, so later progress messages leave the bar and status text alone
					// while the flag stays set.
					Thread.currentThread().interrupt();
					isRecordingProgressStop = true;
					startAndStopAudioRecordLinearLayout.setVisibility(View.GONE);
					playUseCancelAudioRecordLinearLayout.setVisibility(View.VISIBLE);
					// The recording dialog can be dismissed only once the recording has been ended
					// here.
					recordingMaterialDialog.setCancelable(true);
					stopRecording();
					break;
				}
				case 1:
					// Progress posted after case 0 has run is ignored, so the finished layout is
					// not overwritten.
					if (!Thread.currentThread().isInterrupted()) {
						// The percent formatter multiplies by 100 and follows the device locale.
						// For example, a recordingProgressPercent of 0.25 shows as "25%".
						NumberFormat numberFormat = NumberFormat.getPercentInstance();
						numberFormat.setMinimumFractionDigits(0);
						// The bar is driven by the count and the text by the percent, so whoever
						// posts what == 1 must update both fields before sending.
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
	private MaterialDialog recordingMaterialDialog;
	private boolean isRecordingProgressStop;
	private CircularProgressWheel questionImageProgressBar;
	private CircularProgressWheel questionAudioPlayProgressBar;
	private ImageView questionAudioPlayOrStopImageView;
	private final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	private final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private boolean pendingPublishReauthorization = false;
	/**
	 * Every Facebook session state change is forwarded to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	private UiLifecycleHelper uiHelper;
	private Dialog reviewDialog;
	public MediaRecorder mediaRecorder = null;
	private CustomMediaplayer customMediaPlayer = null;
	private boolean isRecording = false, isRecordAudioPlaying = false;
	/**
	 * These request codes tell camera results apart from gallery results, so the two values must
	 * stay different.
	 */
	private static final int CHOOSE_PICTURE_FROM_CAMERA_ACTION = 1;
	private static final int CHOOSE_PICTURE_FROM_GALLERY_ACTION = 2;
	public int recordingTimeLimit = 180000;
	private float pictureMaxWidth;
	private int screenWidth;
	private Bitmap answerBitmap = null;
	private CustomMediaplayer questionCustomMediaPlayer = new CustomMediaplayer();
	private CustomMediaplayer answerCustomMediaPlayer = new CustomMediaplayer();
	private long audioTotalDuration = 0;
	private Handler audioDurationHandler = new Handler();
	private String password;
	private String userId;
	private String questionId, questionIdFromBookmark;
	private String userIdFromBookmark, questionBookmarkStatus;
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
	private String answerID;
	private String audioPath = null;
	private String audioUploaded;
	private String picturePath = null;
	private String picUploaded;
	private String allowedToAnswer;
	private String hasAlreadyAnswered;
	private boolean isAttachAudio = false, isAttachPicture = false;
	boolean isCameraPermissionGranted;
	boolean isMicrophonePermissionGranted;
	boolean isStoragePermissionGranted;
	private String beforeActivityName;
	private long quickAnswerTime;
	private boolean isAutoSharingToFB = false;
	private boolean getNewAccestoken = false;
	private int maxCreditsQuestion = 0;
	private int vipCredits = 0;
	private boolean isSaveData = false;
	private boolean isLinkingWithFacebookAccount;
	private boolean isFbUserGetRunning;
	private String fb_id;
	private String fb_authtoken;
	private String newAccessToken;
	private String credits_sharing_content;
	private String[] countriesCode;
	private String[] countriesName;
	View.OnClickListener answerSendImageViewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no network, nothing is tracked and no preview dialog appears.
			if (utilities.isConnectedToNetwork(AnswerQuestion.this, answerQuestionMainRelativeLayout, true)) {
				try {
					// Mixpanel hands back one shared instance per token, so calling this on every
					// click does not create extra clients.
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
}
