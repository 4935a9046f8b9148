package com.norroza;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.mainpage.MainPage_Conversation;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity {
	
	/*========================= view ===========================*/
	private RelativeLayout answerQuestionMainRelativeLayout;
	private ImageView questionBookmarkImageView;
	
	
	private String questionId;
	private String userId;
	private String password;
	
	private String questionIdFromBookmark;
	private String userIdFromBookmark;
	private String questionBookmarkStatus;
	
	private String fb_id;
	private String fb_authtoken; 
	
	private String beforeActivityName;
	
	private Session.StatusCallback callback;
	
	
	
	/**
	 * Toggles the bookmark of questionId on the server. questionBookmarkStatus holds the last
	 * confirmed state and changes only on a 200 reply, so the failure branches can restore the
	 * icon from it.
	 */
	private class bookmarkPut extends AsyncTask<Void, Void, String> {
    	String api = "BOOKMARK_PUT";
    	int status_code;
    	
    	/**
    	 * The icon is flipped before the request so the tap shows at once; onPostExecute undoes
    	 * this on any failure. A status other than "active" or "deactivated" leaves the icon
    	 * alone.
    	 */
    	@Override
        protected void onPreExecute() {
			if (questionBookmarkStatus.equals("active")) {
				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
			} else if (questionBookmarkStatus.equals("deactivated")) {
				utilities.showBookmarkQuestionSnackbar(AnswerQuestion.this, answerQuestionMainRelativeLayout);
				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
			}
        	
        }
    	
        @Override
        protected String doInBackground(Void... params) {        	
        	JSONObject jsonObject = new JSONObject();
        	
        	try {		
        		// The payload asks for the opposite of the current state, e.g. "active" sends
        		// {"bookmark_status":"deactivated"}. Any other status sends an empty object {}.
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
        		
        		// execute() blocks, which is allowed here because doInBackground runs off the main
        		// thread.
        		com.squareup.okhttp.Response response1 = client.newCall(request).execute();
        		
        		status_code = response1.code();
        		
        		// check response from the server
        		switch (status_code) {
        			case 200:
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
        		// Codes other than 0, 200, 400 and 401 never arrive here, since doInBackground
        		// maps them to 0.
        		switch (status_code) {
        			// Failure restores the icon to the state before onPreExecute flipped it,
        			// because questionBookmarkStatus was not changed.
        			case 0:
        				utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 0, AnswerQuestion.this);
        				if (questionBookmarkStatus.equals("active")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_on_button);
            			} else if (questionBookmarkStatus.equals("deactivated")) {
            				questionBookmarkImageView.setImageResource(R.drawable.custom_bookmark_v4_off_button);
            			}
        				break;
        			case 200:
        				// The new state is read from the server's reply rather than taken from the
        				// value that was sent, so the icon shows what the server stored.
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
	 * Links the Facebook account to the user's account with a multipart form POST. It keeps its
	 * own fb_id and fb_authtoken, which shadow the activity's fields, so a retry resends the same
	 * values even after the activity's copies change.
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
	    /**
	     * Returns the HTTP code for 200, 400, 401 and 500; any other code or any exception returns
	     * 0.
	     */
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
	    	
	    	
	    	return status_code;
	    }
	    @Override
	    protected void onPostExecute(Integer results) {
	    	// Called for every result, before any dialog is shown.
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
	    					// When opened from MainPage_Conversation, finishing returns
	    					// RESULT_CANCELED to it; otherwise a new MainPage_Conversation is
	    					// started for the same question, with isAnswerFromMainPage set before
	    					// the start.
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
	    			// Not cancelable, so the only way out is the button, which always finishes the
	    			// activity.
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
	     * Shared by every non-200 result, including 0.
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
					// A fresh task is needed because an AsyncTask instance can be executed only
					// once. The same loading dialog is passed on.
					new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					// Cancel drops the Facebook link entirely before leaving the screen.
					Session session = Session.getActiveSession();
					if (session != null) {
						// Close the session and remove the access token from the cache.
						// Will also clear the session from memory.
						session.closeAndClearTokenInformation();
					}
					// The activity's fields are set to the string "null", not to null; the task's
					// own copies are untouched.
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
			// With cancelable off, the user must pick either retry or cancel.
			materialDialog.cancelable(false);
			materialDialog.show();
	    }
	}
	
}
