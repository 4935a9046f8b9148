package com.norroza;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Handler subclasses are inner instances, so lint's leak warning is suppressed for the whole
 * activity.
 */
@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity
{
	private int screenWidth;
	
	private ImageButton answerAttachAudioImageButton;
	private ImageButton answerAttachPictureImageButton;
	
	private String audioPath;
	public File recordFile;
	
	private boolean isAttachAudio;
	public int recordingTimeLimit;
	private boolean isRecording;
	private boolean isRecordAudioPlaying;
	
	public MediaRecorder mediaRecorder;
	private CustomMediaplayer customMediaPlayer;
	
	private MaterialDialog recordingMaterialDialog;
	private LinearLayout startAndStopAudioRecordLinearLayout;
	private LinearLayout playUseCancelAudioRecordLinearLayout;
	private TextView recordingStatusTextView;
	private ProgressBar recordingProgressBar;
	private Button startRecordingButton;
	private Button stopRecordingButton;
	private Button recordindPlayAndStopButton;
	private Button recordingUseButton;
	private Button recordingCancelButton;	
	
	boolean isMicrophonePermissionGranted;
	boolean isStoragePermissionGranted;
	
	View.OnClickListener answerSendImageViewOnClickListener;
	
	private int recordingProgressCount;
	private double recordingProgressPercent;
	private boolean isRecordingProgressStop;
	
	// Receives the recording progress updates from the progress thread
	private Handler progressBarHandler;
	
	private String picturePath;
	private boolean isAttachPicture;
	
	// Picture file objects
	private File cameraFile;
	private File resizeCameraFile;
	private File galleryFile;
	private File resizeGalleryFile;
	
	private ImageView answerSendImageView;
	
	private Bitmap answerBitmap;
	
	private Session.StatusCallback callback;
	
	private EditText answerEditText;

	/**
	 * Builds and shows the voice recording dialog and wires up its record, play, use and cancel buttons.
	 */
	private void createAttachFileAudioRecordVoiceMaterialDialog() 
	{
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

		// These are reset for each dialog, so counts left from an earlier recording cannot end the
		// new progress loop at once.
		recordingProgressCount = 0;
		recordingProgressPercent = 0;
		isRecordingProgressStop = false;
		
		audioPath = null;

		startRecordingButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Before API 23, permissions are granted at install time, so no runtime check is
				// made.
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
				
				// Recording starts on this click only if both flags are already true. When a
				// permission request or explanation is shown instead, the user has to press start
				// again.
				if(isMicrophonePermissionGranted && isStoragePermissionGranted)
				{
					// The dialog cannot be dismissed while the recorder is running. The stop
					// button makes it cancelable again.
					recordingMaterialDialog.setCancelable(false);
					
					stopRecordingButton.setEnabled(true);
					startRecordingButton.setEnabled(false);
					
					recordingMaterialDialog.setCancelable(false);
					
					// The limit is in milliseconds but the bar counts whole seconds. For example,
					// 60000 ms gives 60 steps of one second each.
					recordingProgressBar.setMax(recordingTimeLimit/1000);
					recordingProgressBar.setProgress(0);
					recordingStatusTextView.setText("");
					
					startRecording();
					
					Thread progressThread = new Thread(new Runnable() 
					{
						public void run() 
						{
							try 
							{	
								// This thread sends one message per second. It sends 1 while
								// counting and 0 once the count reaches the limit, then ends. It
								// also ends as soon as the stop flag is seen.
								while(!isRecordingProgressStop) 
								{	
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
										
										// This is the elapsed fraction of the limit. For example,
										// 15 of 60 seconds gives 0.25.
										recordingProgressPercent = Double.parseDouble(String.valueOf(recordingProgressCount))/Double.parseDouble(String.valueOf(recordingTimeLimit/1000));
										
										NorrozaApplication.log_i("recordingTimeLimit/1000",String.valueOf(recordingTimeLimit/1000));
										NorrozaApplication.log_i("recordingProgressCount",String.valueOf(recordingProgressCount));
										NorrozaApplication.log_i("recordingProgressPercent", String.valueOf(recordingProgressPercent));
										
										Message msg = new Message();  
										msg.what = 1;
										progressBarHandler.sendMessage(msg);
										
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
				
				isRecordingProgressStop = true;
				// The count is pushed to the limit so the bar shows full after a manual stop.
				recordingProgressCount = (recordingTimeLimit/1000);
				recordingProgressBar.setProgress(recordingTimeLimit/1000);
				
				startAndStopAudioRecordLinearLayout.setVisibility(View.GONE);
				playUseCancelAudioRecordLinearLayout.setVisibility(View.VISIBLE);
				
				stopRecording();
			}
		});

		recordindPlayAndStopButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The button's label is the only record of whether playback is running. Changing
				// either string resource changes which branch runs.
				if(recordindPlayAndStopButton.getText().toString().equals(getApplicationContext().getResources().getString(R.string.play_button_string))) 
				{
					recordingMaterialDialog.setCancelable(false);
					
					recordindPlayAndStopButton.setText(getApplicationContext().getResources().getString(R.string.stop_button_string));
					
					// Use and cancel stay disabled during playback, so the file cannot be attached
					// or deleted while it is playing.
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
		isRecording = true;
		
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// The MediaRecorder state machine requires the audio source, then the output format, then
		// the encoder, all before prepare().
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
		isRecording = false;
		
		try 
		{
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			
			// This short-lived player exists only to read the clip length for the status text. It
			// is released right after the try block.
			customMediaPlayer = new CustomMediaplayer();
			audioPath = recordFile.getAbsolutePath();
			customMediaPlayer.setDataSource(audioPath);
			customMediaPlayer.prepare();
			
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
		
		customMediaPlayer.release();
		customMediaPlayer = null;
	}
	
	/**
	 * audio operations
	 */
	private void playRecordingAudio() 
	{
		customMediaPlayer = new CustomMediaplayer();
		// Reaching the end of the clip restores the same state as pressing stop.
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
		
		// Values other than 0 or 1 show a dialog with only the cancel button.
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
						answerAttachPictureImageButton.setVisibility(View.GONE);
						
						picturePath = null;
						
						isAttachPicture = false;
						
						deletePictureFile();
						
						// The preview bitmap is recycled only once, even if this dialog is
						// confirmed again.
						if(!answerBitmap.isRecycled())
						{
							answerBitmap.recycle();
						}
						
						// Send stays enabled while any text, audio or picture remains. It is
						// disabled only when all three are absent.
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
						deleteRecordingFile();
						
						isAttachAudio = false;
						
						// This mirrors the picture case. Send is disabled only if no text and no
						// picture remain after the audio is removed.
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
		
		int inSampleSize = 1;
		int widthLimit = 1920;
	    
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image dimensions, without allocating pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;	
	    BitmapFactory.decodeFile(picturePath, options);
	    
	    if (options.outWidth > widthLimit) 
	    {
	        // Only images wider than the limit are subsampled, by twice the whole-number ratio to
	        // it. For example, 4000 px gives 4000/1920 = 2, so a factor of 4 and about 1000 px.
	        // 3000 px gives a factor of 2 and about 1500 px. The decoder treats the factor as a
	        // power of two, rounding down.
	        inSampleSize = (options.outWidth / widthLimit) * 2;
	    }
	    
	    // This must be a fresh Options object. Reusing the bounds-only one would keep
	    // inJustDecodeBounds set, and the decode would return no bitmap.
	    options = new BitmapFactory.Options();
	    
	    options.inInputShareable = true;
		options.inPurgeable = true;
		
	    options.inSampleSize = inSampleSize;
	    
	    Bitmap unscaledBitmap = BitmapFactory.decodeFile(picturePath,options);
	    	    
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
				// This ratio brings the width down to exactly the limit. For example, 2000 px
				// gives 0.96, so 1920 px, with the height scaled by the same factor.
				float ratio = widthLimit / (float)unscaledBitmap.getWidth();

				matrix.setScale(ratio, ratio);
				
				answerBitmap = Bitmap.createBitmap(unscaledBitmap, 0, 0,unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
				
				FileOutputStream out = new FileOutputStream(imageFile);
				// The attached picture is always stored as JPEG at quality 70, whatever the source
				// format.
				answerBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				
				// From here on picturePath names the re-encoded copy, not the file that was
				// picked.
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
			NorrozaApplication.log_i("Exception",e.toString());
		}
		
		// The preview is a square a quarter of the screen wide, and the aspect ratio is not kept.
		// For example, a 1080 px screen gives 270 x 270.
		answerBitmap = Bitmap.createScaledBitmap(answerBitmap, (int)(screenWidth*0.25), (int)(screenWidth*0.25), true);
		
		answerAttachPictureImageButton.setImageBitmap(answerBitmap);
		answerAttachPictureImageButton.setVisibility(View.VISIBLE);
		
		isAttachPicture = true;
		
		answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_enable);
		answerSendImageView.setOnClickListener(answerSendImageViewOnClickListener);
		
		unscaledBitmap.recycle();
	}
	
	/** 
	 * This method is to delete the photo files
	 */
	public void deletePictureFile()
	{
		// All four picture files are removed, whichever source was used.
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
}
