package com.norroza;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.mainpage.MainPage_Conversation;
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
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity
{
	//Face book
	private boolean isFbUserGetRunning;
	private boolean getNewAccestoken;

	//Permissions
	boolean isCameraPermissionGranted;
	boolean isMicrophonePermissionGranted;
	boolean isStoragePermissionGranted;

	//Media related
	public File recordFile;
	private File cameraFile; //CameraFile from TakePictureIntent
	private File galleryFile;
	private File resizeCameraFile;
	private File resizeGalleryFile;

	//Others
	private String picturePath;
	private String userId,password,questionId,answerID,beforeActivityName;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length > 0) {
			// Request codes are 0 for camera, 3 for microphone and 5 for storage. Only the first
			// grant result is read. A cancelled request gives empty arrays, which leaves all flags
			// unchanged.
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

				// The media File fields are assigned only here, after a storage grant. Until then
				// they keep their earlier values.
				case 5: {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						isStoragePermissionGranted = true;
						// Both branches use the same fixed file names, so each new recording or
						// picture overwrites the previous one.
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
		Uri url;
		public galleryPictrueNotInSDCardGet(Uri url)
		{
			this.url = url;
		}

		//Object From norroza
		LoadingProgressDialog loadingProgressDialog  = new LoadingProgressDialog(getApplicationContext());

		boolean isLoadingProgressDialogRunning = false;
		@Override
		protected void onPreExecute()
		{
			try
			{
				// The flag is set before the dialog call and cleared if that call throws, so
				// onPostExecute only closes a dialog that was actually opened.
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
				// Reset before copying so a path from an earlier pick is never reused.
				// onPostExecute checks this field, not the returned value.
				picturePath = null;
				// Gallery content URIs are read through the ContentResolver. Any other URI goes to
				// java.net.URL, so its scheme must be one URL can open; otherwise the outer catch
				// returns null.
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
					// The stream is copied in 1024-byte chunks until read returns -1.
					byte[] buffer = new byte[1024]; // or other buffer size
					int read;
					while ((read = inputStream.read(buffer)) != -1) 
					{
						output.write(buffer, 0, read);
					}
					output.close();
					// The path is published only after the whole stream is written and the file
					// closed, so a partial copy leaves picturePath null.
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

			if(picturePath != null)
				createResizeGalleryPictureAndAttachIt(url);
			else
				utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.something_wrong_message_string),0);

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
	 * Sends the current Facebook token with PUT. Only a 200 response goes on to share the answer.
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
			// The token is read from the active Session on the UI thread. With no session,
			// newAccessToken keeps whatever value it held before.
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
				// With org.json, putting a null token removes the key, so the payload is sent
				// without fb_accesstoken.
				SaveAccesstoke.put("fb_accesstoken" , AnswerQuestion.this.newAccessToken);
				NorrozaApplication.log_i("SAVE_JSON_OBJECT", "fb_accesstoken set"); 
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try
			{							
				OkHttpClient client = new OkHttpClient();
				// The connect timeout is 10 s and the read timeout is 30 s. Exceeding either
				// raises SocketTimeoutException.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);	
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
				// The user id forms the last path segment and is also the Basic Auth user name.
				URL url = new URL("https://api.backend.example/api/fbaccesstoken/"+userId);

				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
				RequestBody saveAccessTokenBody = RequestBody.create(JSON, SaveAccesstoke.toString());
				//Basic Authentication
				String userName = userId;
				String pwd = password;
				String credential = Credentials.basic(userName, pwd);
				//put
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.put(saveAccessTokenBody)
				.addHeader("Authorization", credential)
				.build();
				com.squareup.okhttp.Response response = client.newCall(request).execute();

				status_code = response.code();
				// Codes 200, 400 and 401 keep their value. Any other code is reduced to 0 with
				// "SW", so onPostExecute only ever sees 0, 200, 400 or 401.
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
						status_code = 0;
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Something went wrong.");
						return "SW";
				}			
			}
			catch(SocketTimeoutException e)
			{
				// This catch must stay above the IOException one, since SocketTimeoutException is
				// a subclass of it; only timeouts map to "CTE", and every other I/O failure maps
				// to "SW".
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
				// results is never null, because every path in doInBackground returns a string.
				switch(status_code)
				{
					case 200:
						// On success the same dialog is handed to the share task and left open, so
						// one dialog spans both requests. Only the failure branches close it here.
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
		private int status_code;
		private String api = "FBSHAREQUESTION_POST";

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

				// Only answer_id is sent, as a multipart form field. The user comes from the Basic
				// Auth header.
				URL url = new URL("https://api.backend.example/api/fbshareanswer/");
				//Post :  Parameters
				RequestBody body = new MultipartBuilder()
				.type(MultipartBuilder.FORM)
				.addFormDataPart("answer_id", answerID)
				.build();
				//Basic Authentication
				String userName = userId;
				String pwd = password;
				String credential = Credentials.basic(userName, pwd);
				//post
				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.post(body)
				.addHeader("Authorization", credential)
				.build();
				com.squareup.okhttp.Response response = client.newCall(request).execute();

				status_code = response.code();
				// Codes 200 to 403 keep their value. Any other code becomes 0 with "SW", matching
				// the cases handled in onPostExecute.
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
			// The dialog is closed before any branch runs, so every outcome of the
			// token-then-share chain ends with it closed.
			utilities.createLoadingProgressDialog(loadingProgressDialog,1);
			if(results != null)
			{
				switch(status_code)
				{
					case 200:
						//Show successfully pop up message
						utilities.createToastMessage(AnswerQuestion.this, getResources().getString(R.string.the_question_you_ask_has_been_successfully_posted_to_your_facebook_timeline_string), 0);				
						NorrozaApplication.log_i("SHEAR_TO_FB_STATUS", "The question has been successfully posted to the user's stream.");
						// beforeActivityName must be non-null here. When the caller was
						// MainPage_Conversation, finishing returns to it with RESULT_CANCELED;
						// otherwise a new conversation screen is opened for questionId.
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
					// The stored Facebook session no longer matches, so the local token is cleared
					// and a fresh login is started. The flags set below let the login result be
					// handled as a token renewal.
					case 402:
						Session session = Session.getActiveSession();
						if (session != null)
						{  	            			
							session.close();
							session.closeAndClearTokenInformation();
						}	
						getNewAccestoken = true;	
						isFbUserGetRunning = true;
						// start Facebook Login						
						LoginButton facebookLoginButton = new LoginButton(AnswerQuestion.this);
						// session still refers to the session that was just closed, so read
						// permissions are set only if an active session existed before this
						// response.
						if (session != null)
							facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));
						facebookLoginButton.performClick();
						break;
					// getNewAccestoken is cleared so the next login result is treated as a
					// publish-permission grant, not a token renewal.
					case 403:
						getNewAccestoken = false;
						requestPublishToStreamPermission();
						NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code)+"_CHECK_PERMISSION",String.valueOf(checkPublishToStreamPermission()));
						break;
				}
			}
		}
	}
	
}
