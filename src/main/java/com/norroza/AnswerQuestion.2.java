package com.norroza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.mainpage.MainPage;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") 
public class AnswerQuestion extends NorrozaBaseActivity 
{
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback callback;
	private boolean pendingPublishReauthorization;

	private String userId, password;

	private String beforeActivityName;
	
	//RELATIVE & LINEAR LAYOUT
	private RelativeLayout answerQuestionMainRelativeLayout; //MAIN RELATIVE
	private LinearLayout answerQuestionMainLinearLayout; //MAIN CONTENT LINEAR
	//onCreate - SET AS INVISIBLE INITIALLY || SET AS VISIBLE AFTER RETRIEVING DATA FROM SERVER
	
	
	private CardView answerQuestionCardView; //CONTENT CARD VIEW
	
	//ASKER
	private ImageView askerPictureImageView; //ASKER PICTURE
	private TextView askerNameTextView; // ASKER NAME
	private ImageView askerFlagImageView; // ASKER FLAG ICON
	private TextView askerCountryTextView; // ASKER COUNTRY
	private TextView askerLevelTextView; // ASKER LEVEL
	private RelativeLayout questionCreditsRelativeLayout;
	private ImageView questionCreditsVIPImageView;
	private LinearLayout questionCreditsLXRLinearLayout;
	private ImageView settingsIconImageView;
	private TextView questionCreditsTextView; // QUESTION CREDITS
	//QUESTION
	private TextView questionTextTextView; // QUESTION TEXT
	private CircularProgressWheel questionImageProgressBar; //QUESTION PICTURE PROGRESS BAR
	private ImageView questionImageImageView; // QUESTION PICTURE	
	private LinearLayout questionCommentsLinearLayout;
	private TextView questionInformationTextView; // QUESTION INFORMATION
	//COMMENT & BOOKMARK
	private CircularProgressWheel questionAudioPlayProgressBar; //QUESTION AUDIO PLAY PROGRESS BAR
	private ImageView questionAudioPlayOrStopImageView;	 // QUESTION PLAY OR STOP AUDIO
	private TextView questionAudioDurationTextView; // QUESTION AUDIO DURATION
	private ImageView questionBookmarkImageView; // QUESTION BOOKMARK
	//NOTICE
	private TextView questionNoticeTextView;

	//QUESTION ID
	private String questionId;
	private String questionType;
	private String questionCredits;
	private String questionText;
	private String questionTimeStamp;
	private String questionPicture;
	private String questionAudio;
	private String questionAnswers;
	private String questionComments;
	private String questionUpvotes;
	private String questionDownvotes;
	private String questionValue;
	private String questionBookmarkStatus;

	//ASKER
	private String askerId, askerName, askerFBId, askerCountry, askerXP, askerLevel, askerProfilePic;
	private String allowedToAnswer, hasAlreadyAnswered;

	//ANSWER
	private ImageView attachRecordImageView;	// ATTACH RECORD
	private ImageView attachGalleryImageView; // ATTACH GALLERY
	private TextInputLayout answerTextInputLayout; // INPUT TYPE EDITTEXT VIEW
	private EditText answerEditText; //EDIT TEXT
	private ImageButton answerAttachAudioImageButton; // ATTACH AUDIO
	private ImageButton answerAttachPictureImageButton; // ATTACH PICTURE
	private ImageView answerSendImageView; // SEND BUTTON
	View.OnClickListener answerSendImageViewOnClickListener;

	private float pictureMaxWidth;
	
	private String[] countriesName, countriesCode;
	
	boolean isCameraPermissionGranted;
	boolean isStoragePermissionGranted;

	//FOR ANSWER REVIEW
	private Dialog reviewDialog;
	
	//UPVOTE / DOWNVOTE
	private LinearLayout questionUpDownvoteLinearLayout;
	private ImageView questionUpDownvoteImageView;
	private TextView questionUpDownvoteTextView;

	private boolean isAttachAudio, isAttachPicture;
	private String audioPath;

	private CustomMediaplayer questionCustomMediaPlayer;	
	private CustomMediaplayer answerCustomMediaPlayer;

	private long quickAnswerTime;
	private int maxCreditsQuestion;
	private int vipCredits;
	
	//COUNTER BANNER
	private LinearLayout countDownLinearLayout;
	private TextView countDownTextView;
	
	private int screenWidth;

	public File recordFile;
	private File cameraFile,galleryFile, resizeCameraFile, resizeGalleryFile;

	private LinearLayout questionPlayAudioLinearLayout;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The activity is registered in the application-wide list so it can be reached or closed
		// from elsewhere in the app.
		norrozaApplication.activities.add(AnswerQuestion.this);
		
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
		
		// The layout must be set before initTitleBar and before any findViewById call, or the
		// views come back null.
		setContentView(R.layout.activity_answer_question);

		this.initTitleBar();

		DisplayMetrics metrics = new DisplayMetrics();

		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// This is the screen width minus twice the 10-margin dimension after getDPFromPX. For
		// example, with a 1080 px screen and a converted doubled margin of 20, the limit is 1060.
		this.pictureMaxWidth = (float) metrics.widthPixels - utilities.getDPFromPX(this.getApplicationContext(), this.getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);

		this.screenWidth = metrics.widthPixels;

		// Below API 23, permissions are granted at install time, so the flag is set without
		// asking.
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

					// When the rationale dialog is shown, no request is made here, and
					// isStoragePermissionGranted stays false.
					utilities.createPermissionExplanationDialog(this);
				}
				else //IF SHOULD NOT BE RATIONALE
				{
					NorrozaApplication.log_i("AnswerQuestion", "shouldShowRequestPermissionRationale - false");

					// The answer to this request arrives with request code 5. The camera request
					// below uses 0, so result handling must tell the two apart.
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

		// On API 23+ the permission request above is asynchronous, so the first launch without the
		// permission skips this block. All temp File fields then stay null for this instance.
		if (this.isStoragePermissionGranted == true)
		{
			//CHECK FOR AVAILABILITY OF EXTERNAL STORAGE
			if (this.utilities.isExternalStorageAvailable() == true) 
			{
				this.utilities.createNorrozaExternalTempFolder();
				// The file names are fixed, so each new recording or picture overwrites the
				// previous temp file of the same kind.
				this.recordFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPAQRecording.3gp");
				this.cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERA_.jpg");
				this.galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERY_.jpg");
				this.resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQCAMERARE_.jpg");
				this.resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPANQGALLERYRE_.jpg");
			}
			else
			{
				// The internal fallback keeps the same fields as the external branch, so later
				// code can use them without knowing where they live.
				this.recordFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPAQRecording.3gp");
				this.cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQCAMERA_.jpg");
				this.galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQCAMERARE_.jpg");
				this.resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQCAMERARE_.jpg");
				this.resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPANQGALLERYRE_.jpg");
			}
		} 

		if (savedInstanceState != null)
		{
			// Restored before the Facebook session is read, so a reauthorization that was pending
			// survives recreation.
			pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}
		Session activeSession = Session.getActiveSession();

		//check user session is opened
		if(activeSession != null)
		{
			NorrozaApplication.log_i("FB_AUTHTOKEN_FROM_SESSION", activeSession.getAccessToken());	
		}

		// The result code 9999 is set up front, so the caller receives it however this screen is
		// left, including with the system back key.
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
				Intent intent = new Intent(AnswerQuestion.this, MainPage.class);
				// REORDER_TO_FRONT brings an existing MainPage forward instead of stacking a new
				// one. finish() then removes this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				setResult(9999);

				startActivity(intent);
				finish();
			}
		});

		loadingProgressDialog = new LoadingProgressDialog(this);

		// Mode 0 is MODE_PRIVATE, and the file is shared with the rest of the app under the name
		// USER_DATA.
		SharedPreferences loginResponse = getSharedPreferences("USER_DATA", 0);

		// Missing keys give empty strings, so a user who is not logged in ends up with an empty id
		// and token.
		this.userId = loginResponse.getString("USER_NORROZA_ID", "");
		this.password = loginResponse.getString("USER_NORROZA_AUTHTOKEN", "");
		// Integer.parseInt throws on a non-numeric stored string. A missing key falls back to 0
		// for max credits and 25 for VIP credits.
		this.maxCreditsQuestion = Integer.parseInt(loginResponse.getString("CONFIGURATION_DATA_MAX_CREDITS_QUESTION", "0"));
		this.vipCredits = Integer.parseInt(loginResponse.getString("CONFIGURATION_DATA_VIP_CREDITS", "25"));

		// The stored value is in minutes and is converted to milliseconds. The default "1" gives
		// 60,000 ms, and "5" gives 300,000 ms. A non-numeric stored value throws
		// NumberFormatException here.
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

		// Content stays hidden until question data is available. The restore path below shows it
		// directly, while the fetch path leaves that to questionGetId.
		this.answerQuestionMainLinearLayout.setVisibility(View.INVISIBLE);

		this.countriesName = this.getApplicationContext().getResources().getStringArray(R.array.countries_name);
		this.countriesCode = this.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);

		// Saved data is used only when IS_RESTORE is true. If a saved state exists without that
		// flag, nothing is restored and nothing is fetched, so the main content stays invisible.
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

				// The flag is read before AUDIO_PATH because the path is only restored, and the
				// audio button only shown, when the flag is true.
				this.isAttachAudio = savedInstanceState.getBoolean("IS_ATTACH_PICTURE", false);
				if(this.isAttachAudio)
				{
					this.audioPath = savedInstanceState.getString("AUDIO_PATH");
					this.answerAttachAudioImageButton.setVisibility(View.VISIBLE);
				}	

				// The TextWatcher is attached further down, so restoring the text here does not
				// update the send button's icon or listener.
				this.answerEditText.setText(savedInstanceState.getString("ANSWER_CONTENT"));

				// Called only after every saved field has been read back. The content is then
				// shown right away, without a server round trip.
				this.createAnswerQuestionLayout();
				this.answerQuestionMainLinearLayout.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			//GET USER QUESTION DATA
			new questionGetId().execute();
		}

		this.answerEditText.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// The send button is enabled when the trimmed text is non-empty or any attachment
				// exists. Clearing the listener is what actually blocks sending, not just the
				// disabled icon.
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

				// Bottom gravity is reapplied on every text change so the send button stays
				// aligned with the bottom of the input as it grows.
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

				// Only one audio attachment is allowed. A second tap shows dialog type 0 instead
				// of recording again.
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

				// Only one picture attachment is allowed. A second tap shows dialog type 1 instead
				// of opening the picker.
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
						
						// Both permissions are checked on every tap, because they can be revoked
						// while the screen is open.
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
						
						// The camera option appears only when the device has a camera and both
						// flags were already true at this tap. Requests made during this tap
						// finish later, so that tap offers the gallery only.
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
									// The selection is matched on label text rather than index, so
									// the labels must match these string resources.
									if (items[which].equals(getApplicationContext().getResources().getString(R.string.camera_string)))
									{
										Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
										// The camera app writes the full-size image into
										// cameraFile. The result comes back with request code 1,
										// and gallery picks come back with code 2.
										takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
										startActivityForResult(takePictureIntent, 1);
									}
									else if (items[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string)))
									{
										Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
										intent.setType("image/*");
										startActivityForResult (Intent.createChooser(intent, "Select File"), 2);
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
										startActivityForResult (Intent.createChooser(intent, "Select File"), 2);
									}
								}
							});
						}

						materialDialogBuilder.show();
					}
				}
			}
		});

		// Delete dialog 0 means the picture here, while exception dialog 0 above means audio. The
		// indices differ between the two dialogs.
		this.answerAttachPictureImageButton.setOnLongClickListener(new View.OnLongClickListener() 
		{

			@Override
			public boolean onLongClick(View v) 
			{

				createDeleteAttachFileAlertDialog(0);

				// Returning false leaves the long press unconsumed, so releasing it can still fire
				// a click listener on the same button.
				return false;
			}
		});

		answerAttachAudioImageButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Question audio is stopped, or its loading interrupted, first so that it never
				// plays at the same time as the answer audio.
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

						// MediaPlayer accepts a data source only in its idle state. After stop()
						// or completion it must be reset before setDataSource.
						answerCustomMediaPlayer.reset();
						try 
						{
							answerCustomMediaPlayer.setDataSource(AnswerQuestion.this.audioPath);
							// prepare() is synchronous and reads the local recording. On failure
							// the exception is only printed, and the icon has already switched to
							// stop.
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

		answerCustomMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				// When playback ends, the play icon is restored both on the attach button and in
				// the review dialog if it is showing.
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

				// Stopping after completion leaves the player stopped. The next tap resets it
				// anyway before loading the file again.
				answerCustomMediaPlayer.stop();
			}
		});

		this.answerAttachAudioImageButton.setOnLongClickListener(new View.OnLongClickListener() 
		{

			@Override
			public boolean onLongClick(View v) 
			{
				if(answerCustomMediaPlayer != null)
				{
					// Deleting is offered only while the answer audio is not playing, so the file
					// is not removed during playback.
					if(answerCustomMediaPlayer.isPlaying() == false)
					{
						createDeleteAttachFileAlertDialog(1);
					}
				}

				// Returning false means releasing after the long press can also run the click
				// listener above, which starts playback.
				return false;
			}
		});
		
	}
}
