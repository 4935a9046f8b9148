package com.norroza;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.mainpage.MainPage_Conversation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screen for answering one question. Question and asker data are kept as strings so they can be
 * written to and restored from the instance bundle.
 */
@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity
{
	private LinearLayout 
	answerQuestionMainLinearLayout;
	
	private TextView
	questionAudioDurationTextView;
	
	private ImageView 
	questionImageImageView,
	questionAudioPlayOrStopImageView;
	
	private EditText
	answerEditText;
	
	private ImageButton
	answerAttachAudioImageButton,
	answerAttachPictureImageButton;
	
	private CircularProgressWheel questionImageProgressBar;
	
	private String 
	beforeActivityName,
	questionId,
	
	questionCredits,
	
	questionText,
	questionTimeStamp,
	questionPicture,
	questionAudio,
	
	questionAnswers,
	questionComments,
	
	questionUpvotes,
	questionDownvotes,
	questionValue,
	
	askerId,
	askerName,
	askerFBId,
	askerCountry,
	askerXP,
	askerLevel,
	askerProfilePic,
	
	allowedToAnswer,
	hasAlreadyAnswered,
	
	questionBookmarkStatus,
	
	audioPath,
	picturePath;
	
	private DisplayImageOptions 
	contentOptions;
	
	private Dialog
	reviewDialog;
	
	private Bitmap
	answerBitmap;
	
	private float
	pictureMaxWidth;
	
	private boolean
	isAttachAudio,
	isAttachPicture,
	isSaveData,
	isFbUserGetRunning;
	
	boolean
	isStoragePermissionGranted;
	
	private int 
	screenWidth;
	
	private long
	audioTotalDuration;
	
	private UiLifecycleHelper 
	uiHelper;
	
	private CustomMediaplayer
	questionCustomMediaPlayer,
	answerCustomMediaPlayer,customMediaPlayer;
	
	public File recordFile;
	private File cameraFile, galleryFile, resizeCameraFile, resizeGalleryFile;
	
	private boolean pendingPublishReauthorization;
	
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
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Sessions that are already opened or closed are passed to onSessionStateChange on resume
		// so the screen reflects their current state.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) 
		{
			this.onSessionStateChange(session, session.getState(), null);
		}
		
		// UiLifecycleHelper must get every lifecycle callback (resume, pause, destroy, save,
		// activity result) to track the Facebook session.
		this.uiHelper.onResume();
		
		if(Build.VERSION.SDK_INT >= 23)
		{
			//If permission to access external storage is granted?
			if(ContextCompat.checkSelfPermission(AnswerQuestion.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
			{
				// The flag keeps the temp files from being re-created on every resume once
				// permission is known. On API levels below 23 the files are not set here.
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
		
		if(this.questionCustomMediaPlayer!=null)
		{
			// While the question audio plays it is stopped and reset, and the label goes back to
			// the total duration. A player still loading is interrupted instead.
			if(this.questionCustomMediaPlayer.isPlaying())
			{
				this.questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
				this.questionCustomMediaPlayer.stop();
				this.questionCustomMediaPlayer.reset();
				this.questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(this.audioTotalDuration));
			}
			else if(this.questionCustomMediaPlayer.isLoading())
			{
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
		// A question player still loading is handed needToKill rather than released.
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
		}
		
		if(this.answerCustomMediaPlayer!=null)
		{
			if(this.answerCustomMediaPlayer.isPlaying())
			{
				this.answerCustomMediaPlayer.stop();
			}
			
			// The answer player is released whether or not it was playing.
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
		
		if(this.answerBitmap!=null)
		{
			if(!this.answerBitmap.isRecycled())
			{
				this.answerBitmap.recycle();
				System.gc();
			}
		}
		//Delete attached temp files
		if(this.isSaveData&&this.isStoragePermissionGranted)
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
		
		this.uiHelper.onDestroy();
		// super.onDestroy runs before this activity is removed from the application's activity
		// list.
		super.onDestroy();
		this.norrozaApplication.activities.remove(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("pendingPublishReauthorization",this.pendingPublishReauthorization);
		// Marks that state was saved, which onDestroy needs before it deletes the attached temp
		// files.
		this.isSaveData=true;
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
		
		// The answer text being typed is kept so it survives recreation.
		outState.putString("ANSWER_CONTENT", this.answerEditText.getText().toString());
		
		outState.putBoolean("IS_ATTACH_PICTURE", this.isAttachPicture);
		outState.putBoolean("IS_ATTACH_AUDIO", this.isAttachAudio);
		//Save file path of the attached audio
		if(this.isAttachAudio)
		{
			outState.putString("AUDIO_PATH",this.audioPath);
		}
		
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
		// Maximum picture width is the screen width minus the margin on both sides, recomputed
		// because the screen width changes with orientation.
		this.pictureMaxWidth=displayMetrics.widthPixels-utilities.getDPFromPX(this.getApplicationContext(),this.getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10) * 2);
		
		//If image has been set for this question
		if(this.questionPicture!=null)
		{
			utilities.setQuestionOrAnswerPicture(0,this,this.questionPicture,this.questionImageImageView,this.questionImageProgressBar,this.contentOptions,NorrozaApplication.animateFirstListener,this.pictureMaxWidth);
		}
		
		//If this dialog is showing
		if(this.reviewDialog!=null&&this.reviewDialog.isShowing())
		{
			//dismiss this as after 750ms it will be created again.
			this.reviewDialog.dismiss();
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
		
		if(resultCode==RESULT_CANCELED)
		{
			// A cancelled Facebook reauthorization or user fetch leaves this screen. Coming from
			// MainPage_Conversation only a cancel result is set. Coming from anywhere else, the
			// conversation is opened for this question and the main pages are flagged for an
			// update.
			if(this.pendingPublishReauthorization!=false)
			{
				this.pendingPublishReauthorization=false;
			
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
			if(requestCode==1)
			{
	        	File file=this.cameraFile;
	        	
	        	Uri resultPictureUri = Uri.fromFile(file);
				this.picturePath=file.getAbsolutePath();
	        	
				File resize=this.resizeCameraFile;
				//Read the picture bounds only
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(this.picturePath, options);
				
				//Generate scale
				int inSampleSize=1;
				//Set acceptable width to 1920px
				int acceptableWidth=1920;
				//If bitmap is larger than acceptable width then create scale
				if(options.outWidth>acceptableWidth)
				{
					// Sub-sampling factor: the width ratio, integer-divided, times two. A 4000 px
					// wide photo gives 4000/1920 = 2, times 2 = 4, so it decodes about 1000 px
					// wide. Photos 1920 px wide or less decode at full size.
					inSampleSize = options.outWidth/acceptableWidth*2;
				}

				//Create bitmap options with scale
				options = new BitmapFactory.Options();
				options.inInputShareable=true;
				options.inPurgeable=true;
				options.inSampleSize=inSampleSize;
				//Create bitmap with scale
	        	Bitmap tempBitmap=BitmapFactory.decodeFile(this.picturePath,options);
	        	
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
        			if(tempBitmap.getWidth()>1920)
        			{
        				// Scales the width down to exactly 1920 px. A 2400 px wide bitmap gives a
        				// factor of 0.8 on both axes, which keeps the aspect ratio.
        				matrix.setScale(1920 / (float)tempBitmap.getWidth(), 1920 / (float)tempBitmap.getWidth());
        				this.answerBitmap=Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
						FileOutputStream answerBitmapOutputStream=new FileOutputStream(resize);
						// The picture path is switched to the resized JPEG (quality 70) only after
						// that file has been written. If this block throws, picturePath still
						// points at the original camera file.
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
        			NorrozaApplication.log_i("Exception", e.toString());
				}
        		
        		// Preview thumbnail is a square of a quarter of the screen width, so a 1080 px
        		// wide screen gives 270x270 whatever the photo's aspect ratio.
        		this.answerBitmap=Bitmap.createScaledBitmap(this.answerBitmap, (int)(this.screenWidth*0.25), (int)(this.screenWidth*0.25), true);
				this.answerAttachPictureImageButton.setImageBitmap(this.answerBitmap);
				this.answerAttachPictureImageButton.setVisibility(View.VISIBLE);
				
				this.isAttachPicture=true;

				tempBitmap.recycle();
			}
			//Picture picked from the gallery
			else if(requestCode==2)
			{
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
	        		String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME};
	        		Cursor cursor = this.getContentResolver().query(selectedImageUri,filePathColumn, null, null, null);
	        		//If picture has been taken from picasa
	        		if(selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider"))
	        		{
	        			// Picasa-backed images come back under the old gallery3d authority, so it
	        			// is rewritten before the authority checks below.
	        			selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
	        		}

	        		if(cursor!=null)
	        		{
	        			cursor.moveToFirst();

	        			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        			// For these gallery providers the picture is not a local file, so
	        			// DISPLAY_NAME is used instead of DATA. The picture is then fetched in the
	        			// background rather than read from a path.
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
	        				this.picturePath = cursor.getString(columnIndex);
	        				this.createResizeGalleryPictureAndAttachIt(selectedImageUri);
	        			}
	        		}
	        	}
			}
		}
		
		this.uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
}
