/*
 * Sends one downvote for a question to the server as an authenticated HTTP PUT, then shows the
 * outcome on whichever screen started it. Each of the six constructors stores the credentials, the
 * calling activity and the question id, and leaves the fields for the other screens null. On the
 * UI thread, onPreExecute opens a loading dialog; on a worker thread, doInBackground sends the
 * request and records the HTTP status in status_code. Back on the UI thread, onPostExecute reads
 * status_code to close the dialog, pick a result dialog and, on success, push the new vote counts
 * to the caller's view. It then clears every reference field, so each instance serves exactly one
 * run.
 */
package com.norroza.utilities;

import static java.net.HttpURLConnection.HTTP_ACCEPTED;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_PAYMENT_REQUIRED;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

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
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestiondownvotePut extends AsyncTask<Void, Void, String> {

	/**
	 * Returned by doInBackground as a placeholder result for the handled non-200 statuses, which
	 * carry no body worth reading; for 400 and 401 it reaches createHttpResponseDialog through the
	 * default branch of onPostExecute.
	 */
	private String api = "QUESTIONDOWNVOTE_PUT";
	private LoadingProgressDialog loadingProgressDialog;
	private JSONParser jsonParser = new JSONParser();
	private Utilities utilities;
	
	private String question_id;
	private String userId;
	private String password;
	/**
	 * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns. It is forced to 0 when the request throws, and it holds the raw code
	 * for statuses the switch does not name, such as 404 or 500.
	 */
	private int status_code;
	
	//MAIN PAGE
	private Activity activity;
	/**
	 * Of the screen fields below, only the ones set by the constructor that ran are non-null;
	 * onPostExecute relies on this to decide which view to update.
	 */
	private MainPage mainPageActivity;
	private MainPageQuestionsRecyclerViewAdapter mainPageQuestionsRecyclerViewAdapter;
	private MainPageQuestionsListViewAdapter mainPageQuestionsListViewAdapter;
	/**
	 * Index of the tapped row in the main page adapter's data; used both to read the question id
	 * and to write the new counts back into the same row.
	 */
	private int mainPageQuestionAdapterPosition;
	
	//CONVERSATION
	private MainPage_Conversation mainPage_ConversationActivity;
	
	//ANSWER QUESTION
	private AnswerQuestion answerQuestionActivity;
	
	//Menu - MyAnswers - Open Questions
	private Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
	
	//Menu - MyAnswers - Closed Questions
	private Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
	
	//ANSWER QUESTION
	public QuestiondownvotePut(String userId, String password, AnswerQuestion answerQuestionActivity, String question_id, Utilities utilities){
		this.userId = userId;
		this.password = password;
		this.activity = answerQuestionActivity;
		this.answerQuestionActivity = answerQuestionActivity;
		this.question_id = question_id;
		this.utilities = utilities;
		loadingProgressDialog = new LoadingProgressDialog(answerQuestionActivity);
	}
	
	//MAINPAGE QUESTIONS LISTVIEW
	public QuestiondownvotePut(String userId, String password, MainPage mainPageActivity, MainPageQuestionsListViewAdapter mainPageQuestionsListViewAdapter, int mainPageQuestionAdapterPosition, Utilities utilities){
		this.userId = userId;
		this.password = password;
		this.activity = mainPageActivity;
		this.mainPageActivity = mainPageActivity;
		this.mainPageQuestionsListViewAdapter = mainPageQuestionsListViewAdapter;
		this.mainPageQuestionAdapterPosition = mainPageQuestionAdapterPosition;
		this.utilities = utilities;
		// The question id is taken from the row map at the given position, so the position must
		// point at an existing row when the task is created.
		question_id = this.mainPageQuestionsListViewAdapter.getData().get(this.mainPageQuestionAdapterPosition).get("QUESTION_ID").toString();
		loadingProgressDialog = new LoadingProgressDialog(mainPageActivity);
	}
	
	//MAINPAGE QUESTIONS RECYCLERVIEW
	public QuestiondownvotePut(String userId, String password, MainPage mainPageActivity, MainPageQuestionsRecyclerViewAdapter mainPageQuestionsRecyclerViewAdapter, int mainPageQuestionAdapterPosition, Utilities utilities){
		this.userId = userId;
		this.password = password;
		this.activity = mainPageActivity;
		this.mainPageActivity = mainPageActivity;
		this.mainPageQuestionsRecyclerViewAdapter = mainPageQuestionsRecyclerViewAdapter;
		this.mainPageQuestionAdapterPosition = mainPageQuestionAdapterPosition;
		this.utilities = utilities;
		question_id = this.mainPageQuestionsRecyclerViewAdapter.getData().get(this.mainPageQuestionAdapterPosition).get("QUESTION_ID").toString();
		loadingProgressDialog = new LoadingProgressDialog(mainPageActivity);
	}
	
	//CONVERSATION
	public QuestiondownvotePut(String userId, String password, MainPage_Conversation mainPage_ConversationActivity, String question_id, Utilities utilities){
		this.userId = userId;
		this.password = password;
		this.activity = mainPage_ConversationActivity;
		this.mainPage_ConversationActivity = mainPage_ConversationActivity;
		this.question_id = question_id;
		this.utilities = utilities;
		loadingProgressDialog = new LoadingProgressDialog(mainPage_ConversationActivity);
	}
	
	//Menu - MyAnswers - Closed Questions
	public QuestiondownvotePut(String userId, String password, Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity, String question_id, Utilities utilities){
		this.userId = userId;
		this.password = password;
		this.activity = menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
		this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
		this.question_id = question_id;
		this.utilities = utilities;
		loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity);
	}
	
	//Menu - MyAnswers - Open Questions
	public QuestiondownvotePut(String userId, String password, Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity, String question_id, Utilities utilities){
		this.userId = userId;
		this.password = password;
		this.activity = menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
		this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
		this.question_id = question_id;
		this.utilities = utilities;
		loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity);
	}

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so the dialog is visible for the
        // whole network call.
        super.onPreExecute();
        // 0 opens the loading dialog
        utilities.createLoadingProgressDialog(loadingProgressDialog,0);
    }
    
    @Override
    protected String doInBackground(Void... args) {
    	
    	String json = null;
		// The request body is always {"vote":"downvote"}; the server answers 400 if this payload
		// is missing or invalid.
		JSONObject vote = new JSONObject();
		try {
			vote.put("vote", "downvote");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try{
				
				OkHttpClient client = new OkHttpClient();

				//Set the connection timeout to 10 seconds
				client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
				//Set the read timeout to 30 seconds
				client.setReadTimeout(30000L, TimeUnit.MILLISECONDS); 
				
				// The id is appended to the path as it is, with no URL encoding, so it is expected
				// to be a plain token.
				URL url = new URL("https://dynamic.norroza-api.com/api/questiondownvote/"+question_id);
				
				MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		        RequestBody body = RequestBody.create(JSON, vote.toString());
		        // Builds the HTTP Basic header value from the user id and password, giving "Basic
		        // " followed by Base64 of "userId:password".
		        String credential = Credentials.basic(userId, password);
		        
		        Request request = new Request.Builder()
		                .url(url)
		                .put(body)
		                .addHeader("Authorization", credential)
		                .build();
		        
		        // execute() blocks until the response arrives, which is why this runs in
		        // doInBackground rather than on the UI thread.
		        Response response = client.newCall(request).execute();
	        	status_code = response.code();
	        	// Only 200 leaves a parseable body in json; every other named status sets json to
	        	// the api placeholder, and an unnamed status leaves json null.
	        	switch (status_code) {
				    case HTTP_OK: // Status 200 - Put request successful. Question was downvoted.
				    	// The body is read here, on the worker thread, because onPostExecute
				    	// parses the upvotes, downvotes and value fields from this string.
				    	json = response.body().string();
				    	NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Put request successful. Question was downvoted.");
				    	NorrozaApplication.log_i("JSON", json);
				        break;
				    case HTTP_ACCEPTED: // Status 202 - The user had already downvoted this question before. No changes were made.
				    	json = api;
				    	NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"The user had already downvoted this question before. No changes were made.");
				    	break;
				    case HTTP_BAD_REQUEST: //Status 400 - Bad Request - Not all required fields had been set in JSON payload or invalid 'vote' payload set.
				    	json = api;
				    	NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"Bad Request - Not all required fields had been set in JSON payload or invalid 'vote' payload set.");
				    	break;
				    case HTTP_UNAUTHORIZED: //Status 401 - HTTP Basic Authentication failed.
				    	json = api;
				    	NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"HTTP Basic Authentication failed.");
				    	break;
				    case HTTP_PAYMENT_REQUIRED: //Status 402 - The user has not yet reached the Reputation Level needed in order to downvote questions.
				    	json = api;
				    	NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"The user has not yet reached the Reputation Level needed in order to downvote questions.");
				    	break;
				    case HTTP_FORBIDDEN: //Status 403 - The user had already reached his daily voting limit and is not allowed to vote anymore today
				    	json = api;
				    	NorrozaApplication.log_i("STATUS_CODE_"+String.valueOf(status_code),"The user had already reached his daily voting limit and is not allowed to vote anymore today.");
				    	break;
				    default:
				    	break;
	        	}
	        	
		} catch (SocketTimeoutException e) {
			NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
			json = "CTE";
			status_code = 0;
		} catch (IOException e) {
			NorrozaApplication.log_i("IOException: ", e.toString());
			json = "SW";
			status_code = 0;
		} catch (Exception e){
			NorrozaApplication.log_i("Exception: ", e.toString());
			json = "SW";
			status_code = 0;
		}
	    return json;
    }

    @Override
    protected void onPostExecute(String json) {
        super.onPostExecute(json);
        // 1 closes the loading dialog
        utilities.createLoadingProgressDialog(loadingProgressDialog,1);
        // 400 and 401 have no case of their own here; together with 0 (an exception) and any
        // unnamed code, they fall to the default branch.
        switch (status_code) {
	    case HTTP_OK:
	    	utilities.createResultAlertDialog(activity, 
	        		activity.getApplicationContext().getResources().getString(R.string.status_200_questiondownvote_title_string), 
	        		activity.getApplicationContext().getResources().getString(R.string.status_200_questiondownvote_message_string));
	    	// These three values replace the counts shown for the question. For example, a
	    	// response of {"upvotes":"5","downvotes":"3","value":"2"} yields the strings "5", "3"
	    	// and "2".
	    	String upvotes = jsonParser.getJSONObjectResults(json, "upvotes");
	    	String downvotes = jsonParser.getJSONObjectResults(json, "downvotes");
	    	String value = jsonParser.getJSONObjectResults(json, "value");
	        // The main page's list or recycler view is checked first. The other screens are tried in
	        // turn, and only the one whose constructor ran is non-null.
	        if(mainPageActivity != null && mainPageQuestionsListViewAdapter != null){
	        	// The adapter's row map is changed in place, so the list shows the new counts only
	        	// after it is notified below.
	        	mainPageQuestionsListViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("UPVOTES", upvotes);
	        	mainPageQuestionsListViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("DOWNVOTES", downvotes);
	        	mainPageQuestionsListViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("VALUE", value);
	        	// A ListView adapter has no per-row notification here, so the whole list is asked
	        	// to redraw.
	        	mainPageQuestionsListViewAdapter.notifyDataSetChanged();
	        }else if(mainPageActivity != null && mainPageQuestionsRecyclerViewAdapter != null){
	        	mainPageQuestionsRecyclerViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("UPVOTES", upvotes);
	        	mainPageQuestionsRecyclerViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("DOWNVOTES", downvotes);
	        	mainPageQuestionsRecyclerViewAdapter.getData().get(mainPageQuestionAdapterPosition).put("VALUE", value);
	        	// The RecyclerView adapter redraws only the changed row at the same position that
	        	// was written.
	        	mainPageQuestionsRecyclerViewAdapter.notifyItemChanged(mainPageQuestionAdapterPosition);
	        }else if(mainPage_ConversationActivity != null){
	        	mainPage_ConversationActivity.updateQuestionUpDownvote(upvotes,downvotes,value);
	        }else if(answerQuestionActivity != null){
	        	answerQuestionActivity.updateQuestionUpDownvote(upvotes,downvotes,value);
	        }else if(menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity != null){
	        	menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity.updateQuestionUpDownvote(upvotes,downvotes,value);
	        }else if(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity != null){
	        	menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity.updateQuestionUpDownvote(upvotes,downvotes,value);
	        }
	    	break;
		case HTTP_ACCEPTED: // 202
			// 202 means the user had already downvoted this question, so only a message is shown
			// and no counts change.
			utilities.createResultAlertDialog(activity, 
					activity.getApplicationContext().getResources().getString(R.string.status_202_questiondownvote_title_string), 
					activity.getApplicationContext().getResources().getString(R.string.status_202_questiondownvote_message_string));
	    	break;
		// 402 and 403 each get a dedicated dialog. The 403 title and message strings are shared
		// with other up/downvote requests, and the 402 title string is shared with upvotes.
		case HTTP_PAYMENT_REQUIRED: // 402
			utilities.createResultAlertDialog(activity, 
					activity.getApplicationContext().getResources().getString(R.string.status_402_questionup_downvote_title_string), 
					activity.getApplicationContext().getResources().getString(R.string.status_402_question_downvote_message_string));
	    	break;
		case HTTP_FORBIDDEN: // 403
			utilities.createResultAlertDialog(activity, 
					activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_title_string), 
					activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_message_string));
	    	break;
		default:
			// Handles status 0 (json is "CTE" or "SW"), 400 and 401 (json is the api placeholder)
			// and any unnamed status (json is null). The status code and string are passed on so
			// that the helper can choose the message.
			utilities.createHttpResponseDialog(status_code,json,activity,0,activity);
			break;
	  	}
        // Called last, because every branch above still needs activity, utilities and the
        // adapters.
        recycleResource();
    }
    
    /**
     * Drops the references to activities, adapters and credentials, so the finished task no longer
     * keeps the calling screen or the password reachable. The primitive fields status_code and
     * mainPageQuestionAdapterPosition keep their values.
     */
    private void recycleResource() {
    	api = null;
    	loadingProgressDialog = null;
    	jsonParser = null;
    	utilities = null;
    	question_id = null;
    	userId = null;
    	password = null;
    	activity = null;
    	mainPageActivity = null;
    	mainPageQuestionsRecyclerViewAdapter = null;
    	mainPageQuestionsListViewAdapter = null;
    	mainPage_ConversationActivity = null;
    	answerQuestionActivity = null;
    	menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = null;
    	menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = null;
        // Only asks the JVM to run garbage collection; the runtime may ignore the request.
        System.gc();
	}

}
