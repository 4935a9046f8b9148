package com.norroza;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.mainpage.MainPage_Conversation;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity{

	private boolean isAttachAudio;
	private boolean isAttachPicture;

	private String audioPath;
	private String picturePath;

	private String questionId;
	private String answerID;
	private String picUploaded;
	private String audioUploaded;
	private String beforeActivityName;
	private String credits_sharing_content;
	private String userId, password;
	private String fb_id, fb_authtoken;

	private boolean isFbUserGetRunning;
	private boolean isLinkingWithFacebookAccount;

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
			loadingProgressDialog = new LoadingProgressDialog(AnswerQuestion.this);
			utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try{
				OkHttpClient client = new OkHttpClient();

				// 10 s to connect and 30 s to read. A timeout is caught separately below, but it
				// gives the same 0 result.
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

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
					// Codes other than 200, 204 and 401 become 0 and fall to the default failure
					// dialog in onPostExecute.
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
					session.closeAndClearTokenInformation();
				}				
				// The string "null", not a null reference, marks the account as unlinked. The
				// check in answerPost.onPostExecute treats both "" and "null" as having no
				// facebook id.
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
						// Both flags are raised before the click, so they are already set when the
						// login flow begins.
						isLinkingWithFacebookAccount = true;
						isFbUserGetRunning = true;
						// This button is never added to the layout. It exists only to start the
						// facebook login with these read permissions.
						LoginButton facebookLoginButton = new LoginButton(AnswerQuestion.this);
						facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me",
								"user_birthday",
								"email",
								"user_friends"));
						facebookLoginButton.performClick();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						// When opened from MainPage_Conversation, the activity returns to it with
						// RESULT_CANCELED. Otherwise it opens MainPage_Conversation for this
						// question.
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
				// Not cancelable, so the only ways out are the two buttons. Each one either starts
				// a new login or leaves the activity.
				materialDialog.cancelable(false);
				materialDialog.show();
				break;

			case 204:
				// The loading dialog is handed on still showing. The upgrade task is then
				// responsible for dismissing it.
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
					// Inside this task, fb_id and fb_authtoken are the task's own fields, so a
					// retry sends the same pair as the failed attempt. Clearing the activity's
					// copy needs AnswerQuestion.this, as the negative button does.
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

	private EditText answerEditText;
	private ImageView answerSendImageView;

	private Session.StatusCallback callback;

	View.OnClickListener answerSendImageViewOnClickListener;

	/**
	 * Posts the answer as a multipart form. It always has question_id, and may add text, audio and
	 * a picture. It shows a horizontal progress dialog when anything is attached, otherwise the
	 * plain loading dialog.
	 */
	private class answerPost extends AsyncTask<Void, Void, String>{

		int status_code;
		ProgressDialog progressDialog;

		String api = "ANSWER_POST";

		private long totalBytes = 0;
		private int percentage = 0;

		// Updates the upload progress bar
		private Handler uploadAttachmentHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only message code 0 updates the bar; any other code is ignored.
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

			// The send button is disabled and loses its listener so the answer cannot be posted
			// twice. Every failure branch in onPostExecute restores both so the user can retry.
			answerSendImageView.setImageResource(R.drawable.ic_menu_send_white_disable);
			answerSendImageView.setOnClickListener(null);

			if(isAttachAudio || isAttachPicture){
				progressDialog = new ProgressDialog(AnswerQuestion.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(getResources().getString(R.string.uploading_string));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}else{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
			}

			// The facebook id and token are re-read from preferences before every post.
			// onPostExecute relies on these values to decide whether to offer sharing or linking.
			// The credits setting defaults to "10" when absent.
			SharedPreferences userData = getSharedPreferences("USER_DATA", 0);
			fb_id = userData.getString("USER_FB_ID", "");
			fb_authtoken = userData.getString("USER_FB_AUTHTOKEN", "");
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

				// Text that is blank after trimming is left out. Otherwise the text is sent as
				// typed, untrimmed.
				if(answerEditText.getText().toString().trim() != null 
						&& !answerEditText.getText().toString().trim().equals("")){
					multipartBuilder.addFormDataPart("text", answerEditText.getText().toString());		
				}

				if(isAttachAudio){
					File file = new File(audioPath);
					// A missing attachment file is skipped, and the form is sent without that
					// part.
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

				// The answer is posted with HTTP Basic authentication built from the stored user
				// id and password.
				String credential = Credentials.basic(userId, password);

				com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.post(requestBody)
				.addHeader("Authorization", credential)
				.build();

				com.squareup.okhttp.Response response = client.newCall(request).execute();

				status_code = response.code();

				switch (status_code) {
				case 200:
					jsonObject = response.body().string();
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "A new answer has been successfully posted.");
					NorrozaApplication.log_i("JSON", jsonObject);
					break;
				case 400:
					// On 400 and 500 the body is replaced by the tag "ANSWER_POST", and that tag
					// is what createHttpResponseDialog receives.
					jsonObject = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
					break;
				case 500:
					jsonObject = api;
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
					break;
				default:
					// Unexpected codes become 0 so they share the failure branch in onPostExecute.
					// "SW", "CTE" and "FNF" then tell the cause apart.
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

			// This must test the same flags as onPreExecute so the dialog that was shown is the
			// one dismissed. Changing isAttachAudio or isAttachPicture while the task runs would
			// break this.
			if(isAttachAudio || isAttachPicture){
				progressDialog.dismiss();
			}else{
				utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
			}

			if(results != null){

				switch (status_code) {
				case 200: // A new answer has been successfully posted.
					utilities.createToastMessage(AnswerQuestion.this, getResources().getString(R.string.answer_question_the_answer_you_reply_has_been_successfully_posted_to_norroza_string), Toast.LENGTH_SHORT);
					answerID = jsonParser.getJSONObjectResults(results, "answer_id");
					picUploaded = jsonParser.getJSONObjectResults(results, "pic_uploaded");
					audioUploaded = jsonParser.getJSONObjectResults(results, "audio_uploaded");

					NorrozaApplication.log_i("RESULTS", results);
					NorrozaApplication.log_i("ANSWER_ID", answerID);
					NorrozaApplication.log_i("PIC_UPLOADED", picUploaded);
					NorrozaApplication.log_i("AUDIO_UPLOADED", audioUploaded);

					final SharedPreferences userData = getSharedPreferences("USER_DATA", 0);

					// fb_id is "" when the preference is unset and "null" after a link was
					// cleared. Both count as no facebook account.
					if(fb_id != null && 
							!fb_id.equals("") && 
							!fb_id.equals("null")){

						NorrozaApplication.log_i("IS_FBUSER", "YES");
						// Ask first unless the user has chosen to always share answers to the facebook wall
						if(!userData.getBoolean("USER_SETTING_FB_SHARE_ANSWER", false)){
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

}
