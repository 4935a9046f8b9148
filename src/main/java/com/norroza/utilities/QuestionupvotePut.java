/*
 * Sends an authenticated HTTP PUT that casts an upvote on one question, then shows a result dialog
 * and pushes the returned vote counts into whichever screen started the task. Each constructor
 * fills the shared `activity` field and exactly one caller-specific field; the MainPage
 * constructors also store an adapter and a row position, from which the question id is read.
 * doInBackground leaves the HTTP status in `status_code` and returns the response body, the `api`
 * tag or an error marker, and onPostExecute switches on that field. The loading dialog is shown in
 * onPreExecute and hidden at the start of onPostExecute. After that, recycleResource nulls every
 * object field, so an instance serves a single run.
 */
package com.norroza.utilities;

import android.app.Activity;
import android.os.AsyncTask;

import com.norroza.AnswerQuestion;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.adapter.MainPageQuestionsListViewAdapter;
import com.norroza.custom.adapter.MainPageQuestionsRecyclerViewAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionupvotePut extends AsyncTask<Void, Void, String> {
	
	/**
	 * Returned as the result for the known non-200 statuses. For 400 and 401 it reaches
	 * createHttpResponseDialog as the `results` argument.
	 */
	private String api = "QUESTIONUPVOTE_PUT";
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute. Any exception sets it to 0, which sends onPostExecute to its default branch.
	 */
	private int status_code;
	/**
	 * Built in the constructor against the caller's activity, so it already exists when
	 * onPreExecute shows it.
	 */
	private LoadingProgressDialog loadingProgressDialog;
	
	private JSONParser jsonParser = new JSONParser();
	private Utilities utilities;
	/**
	 * Whichever constructor runs, this holds the same object as the caller-specific field, so
	 * every dialog in onPostExecute can use it.
	 */
	private Activity activity;
	
	//Used in several Activities
	private String question_id;
	
	//Need this in several Activities
	private String userId;
	private String password;
	
	//Used by MainPage
	private MainPage mainPageActivity;
	private MainPageQuestionsRecyclerViewAdapter mainPageQuestionsRecyclerViewAdapter;
	/**
	 * The same index is used twice: in the constructor it reads QUESTION_ID from the adapter's
	 * data, and in onPostExecute it writes the new counts back into that row.
	 */
	private int mainPageQuestionAdapterPosition;
	private MainPageQuestionsListViewAdapter mainPageQuestionsListViewAdapter;
	
	//Used by MainPage_Conversation
	private MainPage_Conversation mainPage_ConversationActivity;
	
	//Used by AnswerQuestion
	private AnswerQuestion answerQuestionActivity;
	
	//Used by Menu_MyAnswers_OpenQuestions_ShowOwnAnswer
	private Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
	
	//Used by Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer
	private Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
	
	/**
	 * The question id is passed in directly here, unlike the MainPage variants, which read it from
	 * adapter data.
	 */
	public QuestionupvotePut(String userId, String password, AnswerQuestion answerQuestionActivity, String question_id, Utilities utilities) {
		this.userId = userId;
		this.password = password;
		activity = answerQuestionActivity;
		this.answerQuestionActivity = answerQuestionActivity;
		this.question_id = question_id;
		this.utilities = utilities;
		loadingProgressDialog = new LoadingProgressDialog(this.answerQuestionActivity);
	}	

	/**
	 * Reads the id from the adapter row map's "QUESTION_ID" entry via toString(). The position
	 * must therefore index an existing row that holds that key, or the constructor fails before
	 * the task starts.
	 */
	public QuestionupvotePut(String userId, String password, MainPage mainPageActivity, MainPageQuestionsListViewAdapter mainPageQuestionsListViewAdapter, int mainPageQuestionAdapterPosition, Utilities utilities) {
		this.userId = userId;
		this.password = password;
		activity = mainPageActivity;
		this.mainPageActivity = mainPageActivity;
		this.mainPageQuestionsListViewAdapter = mainPageQuestionsListViewAdapter;
		this.mainPageQuestionAdapterPosition = mainPageQuestionAdapterPosition;
		this.utilities = utilities;
		question_id = this.mainPageQuestionsListViewAdapter.getData().get(this.mainPageQuestionAdapterPosition).get("QUESTION_ID").toString();
		loadingProgressDialog = new LoadingProgressDialog(this.mainPageActivity);
	}
	
	/**
	 * Same as the ListView variant, but onPostExecute will refresh only this row with
	 * notifyItemChanged.
	 */
	public QuestionupvotePut(String userId, String password, MainPage mainPageActivity, MainPageQuestionsRecyclerViewAdapter mainPageQuestionsRecyclerViewAdapter, int mainPageQuestionAdapterPosition, Utilities utilities) {
		this.userId = userId;
		this.password = password;
		activity = mainPageActivity;
		this.mainPageActivity = mainPageActivity;
		this.mainPageQuestionsRecyclerViewAdapter = mainPageQuestionsRecyclerViewAdapter;
		this.mainPageQuestionAdapterPosition = mainPageQuestionAdapterPosition;
		this.utilities = utilities;
		question_id = this.mainPageQuestionsRecyclerViewAdapter.getData().get(this.mainPageQuestionAdapterPosition).get("QUESTION_ID").toString();
		loadingProgressDialog = new LoadingProgressDialog(this.mainPageActivity);
	}
	
	///Used by MainPage_Conversation
	public QuestionupvotePut(String userId, String password, MainPage_Conversation mainPage_ConversationActivity, String question_id, Utilities utilities) {
		this.userId = userId;
		this.password = password;
		activity = mainPage_ConversationActivity;
		this.mainPage_ConversationActivity = mainPage_ConversationActivity;
		this.question_id = question_id;
		this.utilities = utilities;
		loadingProgressDialog = new LoadingProgressDialog(this.mainPage_ConversationActivity);
	}
		
	/**
	 * Both menu constructors set only their own activity field. This keeps the else-if chain in
	 * onPostExecute unambiguous.
	 */
	public QuestionupvotePut(String userId, String password, Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity, String question_id, Utilities utilities) {
		this.userId = userId;
		this.password = password;
		activity = menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
		this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
		this.question_id = question_id;
		this.utilities= utilities;
		loadingProgressDialog = new LoadingProgressDialog(this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity);
	}
	
	public QuestionupvotePut(String userId, String password, Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity, String question_id, Utilities utilities) {
		this.userId = userId;
		this.password = password;
		activity = menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
		this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
		this.question_id = question_id;
		this.utilities= utilities;
		loadingProgressDialog = new LoadingProgressDialog(this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity);		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//Show Loading Progress Dialog
		utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
	}
	
	@Override
	protected String doInBackground(Void... v) {
		// Remains null when the server answers with a status the switch below does not list, for
		// example 500.
		String jsonArrayResults = null;
		
		//Add upvote
		JSONObject upvote = new JSONObject();
		
		try {
			// The request body is {"vote":"upvote"}. If the put fails, an empty JSON object is
			// sent instead.
			upvote.put("vote", "upvote");
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		///Execute OKHTTP PUT-Request
		try {
			OkHttpClient client = new OkHttpClient();
			// Uses a 10 s connect timeout and a 30 s read timeout. Exceeding either raises
			// SocketTimeoutException, which is mapped to "CTE" below.
			client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
			client.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
			// The id becomes the last path segment; for example, question_id "42" targets
			// .../api/questionupvote/42.
			URL url = new URL("https://api.qa-service.example/api/questionupvote/" + question_id);
			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, upvote.toString());

			// OkHttp encodes "userId:password" as an HTTP Basic Authorization header value.
			String credential = Credentials.basic(userId, password);

			Request request = new Request.Builder()
					.url(url)
					.put(body)
					.addHeader("Authorization", credential)
					.build();

			// execute() blocks until the response arrives. That is acceptable here because
			// doInBackground runs off the UI thread.
			Response response = client.newCall(request).execute();
						
			//Get statuscode
			status_code = response.code();
			
			// Only 200 reads the body. Unlisted codes leave the result null while keeping the real
			// status, so onPostExecute shows its generic dialog with null results.
			switch (status_code) {
				case 200:
					// An OkHttp response body can be consumed only once, so the string is kept in
					// jsonArrayResults for logging and for parsing in onPostExecute.
					jsonArrayResults = response.body().string();
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful. Question was upvoted.");
					NorrozaApplication.log_i("JSON", jsonArrayResults);
					
					break;
				case 202:
					jsonArrayResults = api;
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The user had already upvoted this question before. No changes were made.");
					
					break;
				case 400:
					jsonArrayResults = api;
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid 'vote' payload set.");

					break;
				case 401:
					jsonArrayResults = api;
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
					
					break;
				case 402:
					jsonArrayResults = api;
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The user has not yet reached the Reputation Level needed in order to upvote questions.");					
					
					break;
				case 403:
					jsonArrayResults = api;
					
					NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The user had already reached his daily voting limit and is not allowed to vote anymore today.");
					
					break;
			}
				
		} catch (SocketTimeoutException se) {
			// This handler must come before the IOException handler because SocketTimeoutException
			// is a subclass of it. The compiler rejects the reverse order.
			NorrozaApplication.log_i("Socket Timeout Exception: ", se.toString());
			
			// Status 0 plus the "CTE" marker lets createHttpResponseDialog tell a timeout apart
			// from the "SW" failures below.
			status_code = 0; // timeout
			jsonArrayResults = "CTE";
		}
		catch (IOException e) {
			NorrozaApplication.log_i("IOException: ", e.toString());
			
			status_code = 0;
			jsonArrayResults = "SW";					
		} 
		catch (Exception e) {
			// Any other failure, including runtime exceptions while building or sending the
			// request, is reported the same way as an I/O error.
			NorrozaApplication.log_i("Exception: ", e.toString());
			
			status_code = 0;
			jsonArrayResults = "SW";	
		}

		return jsonArrayResults;
	}

	@Override
	protected void onPostExecute(String results) {
		super.onPostExecute(results);
		
		String upvotes;
		String downvotes;
		String value;
		
		//Hide Loading Progress Dialog
		utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
		
		// 400, 401, 0 and unlisted codes have no case here and all reach the default branch.
		switch (status_code) {
			case 200:
				
				utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_200_questionupvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_200_questionupvote_message_string));
				
				///Extract relevant parts from JSON response
				upvotes = jsonParser.getJSONObjectResults(results, "upvotes");
				downvotes = jsonParser.getJSONObjectResults(results, "downvotes");
				value = jsonParser.getJSONObjectResults(results, "value");
				
				///Update vote values upon success
				if(mainPageActivity != null && mainPageQuestionsListViewAdapter != null) {
					
					//Update ListView depending on success response.
					mainPageQuestionsListViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("UPVOTES", upvotes);
					mainPageQuestionsListViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("DOWNVOTES", downvotes);
					mainPageQuestionsListViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("VALUE", value);
					// The ListView adapter has no per-row refresh, so the whole list is redrawn.
					// The RecyclerView branch updates only the changed position.
					mainPageQuestionsListViewAdapter.notifyDataSetChanged();
					
				}
				else if(mainPageActivity != null && mainPageQuestionsRecyclerViewAdapter != null) {
					mainPageQuestionsRecyclerViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("UPVOTES", upvotes);
					mainPageQuestionsRecyclerViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("DOWNVOTES", downvotes);
					mainPageQuestionsRecyclerViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("VALUE", value);
					mainPageQuestionsRecyclerViewAdapter.notifyItemChanged(mainPageQuestionAdapterPosition);
				}
				else if(mainPage_ConversationActivity != null){
					mainPage_ConversationActivity.updateQuestionUpDownvote(upvotes, downvotes, value);
				}
				else if(answerQuestionActivity != null){
					answerQuestionActivity.updateQuestionUpDownvote(upvotes, downvotes, value);
				}
				else if(menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity != null){
					menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity.updateQuestionUpDownvote(upvotes, downvotes, value);
				}
				else if(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity != null){
					menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity.updateQuestionUpDownvote(upvotes, downvotes, value);
				}
				break;
			case 202:
				
				///202. The user had already upvoted this question before. No changes were made.
				utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_202_questionupvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_202_questionupvote_message_string));
				
				break;	
			case 402:
				
				///402. Payment Required
				utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_402_questionup_downvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_402_question_upvote_message_string));
				
				break;	
			case 403:
				
				///403. Forbidden.
				utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_message_string));
				
				break;
			default:
				//Something went wrong, call utility function to display Error Dialog
				utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);
				break;
		}
		
		//Recycle Resources
		recycleResource();
	}
	
	/**
	 * Clears the activity, adapter and credential references once the result has been handled, so
	 * the finished task no longer points at the screen.
	 */
	private void recycleResource(){
		api = null;
		loadingProgressDialog = null;
		
		jsonParser = null;
		utilities = null;
		activity = null;
		
		question_id = null;
		
		////Need this in several Activities
		userId = null;
		password = null;
		
		////Used by MainPage
		mainPageActivity = null;
		mainPageQuestionsRecyclerViewAdapter = null;
		mainPageQuestionsListViewAdapter = null;
		
		////Used by MainPage_Conversation
		mainPage_ConversationActivity = null;
		
		////Used by AnswerQuestion
		answerQuestionActivity = null;
		
		////Used by Menu_MyAnswers_OpenQuestions_ShowOwnAnswer
		menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = null;
		
		////Used by Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer
		menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = null;
		
		// This only asks the runtime to collect garbage; the VM decides whether and when that
		// happens.
		System.gc();
	}
}
