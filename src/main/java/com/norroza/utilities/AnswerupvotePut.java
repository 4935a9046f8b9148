/*
 * Sends an upvote for one answer to the server and reflects the outcome on whichever screen
 * started it. Each constructor takes the user's credentials, the answer id and one of six screen
 * types, storing that screen both in the shared activity field and in its own typed field, plus a
 * list position for three of them. onPreExecute opens the loading dialog, doInBackground issues an
 * authenticated PUT and records status_code and a result string, and onPostExecute reads both to
 * pick an alert and, on success, push the new vote counts back to the caller. Afterwards every
 * reference is cleared, so an instance serves one request only.
 */
package com.norroza.utilities;

import android.app.Activity;
import android.os.AsyncTask;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.mainpage.MainPage_ConversationAnswer;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer;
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

public class AnswerupvotePut extends AsyncTask <Void, Void, String> {

    /**
     * Returned as the result text for the handled non-200 statuses (202, 400, 401, 402, 403), so
     * that text is never null for those codes when it reaches onPostExecute.
     */
    private String api = "ANSWERUPVOTE_PUT";
    private LoadingProgressDialog loadingProgressDialog;
    private JSONParser jsonParser = new JSONParser();
    private Utilities utilities;
    private String answer_id;

    private String userId;
    private String password;

    /**
     * Written on the background thread and read in onPostExecute; 0 means the request threw
     * instead of returning a response.
     */
    private int status_code;

    /**
     * Common handle used for dialogs and string lookups whatever screen type was passed in, so
     * onPostExecute needs no per-screen branching for them.
     */
    private Activity activity;

    /**
     * Exactly one of the six typed screen fields is set by any constructor; the rest stay null,
     * and onPostExecute relies on that to find the caller.
     */
    private MainPage_Conversation mainPage_ConversationActivity;
    private MainPage_ConversationAnswer mainPage_ConversationAnswerActivity;

    private Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
    private Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;

    private Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity;
    private Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity;

    /**
     * List row positions, passed back to updateAnswerUpDownvote so only the three screens that
     * show several answers know which row to refresh.
     */
    private int mainPage_ConversationPosition;
    private int menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition;
    private int menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition;

    /**
     * Used from the conversation list; the position identifies the row whose vote counts change
     * after a successful upvote.
     */
    public  AnswerupvotePut(String userId,
                            String password,
                            MainPage_Conversation mainPage_Conversation,
                            int mainPage_ConversationPosition,
                            String answer_id,
                            Utilities utilities){
        this.userId = userId;
        this.password = password;
        this.activity = mainPage_Conversation;
        this.mainPage_ConversationActivity = mainPage_Conversation;
        this.mainPage_ConversationPosition = mainPage_ConversationPosition;
        this.answer_id = answer_id;
        this.utilities = utilities;

        // The loading dialog is bound to the calling screen here, before onPreExecute shows it.
        loadingProgressDialog = new LoadingProgressDialog(mainPage_ConversationActivity);
    }

    /**
     * Used from the single-answer conversation screen, which has no row position to pass.
     */
    public AnswerupvotePut(String userId,
                           String password,
                           MainPage_ConversationAnswer mainPage_ConversationAnswer,
                           String answer_id,
                           Utilities utilities){

        this.userId = userId;
        this.password = password;
        this.activity = mainPage_ConversationAnswer;
        this.mainPage_ConversationAnswerActivity = mainPage_ConversationAnswer;
        this.answer_id = answer_id;
        this.utilities = utilities;

        loadingProgressDialog = new LoadingProgressDialog(mainPage_ConversationAnswerActivity);
    }


    /**
     * Used from the closed-questions list of the user's own answers; the position selects the row
     * to refresh.
     */
    public AnswerupvotePut(String userId,
                           String password,
                           Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_myAnswers_closedQuestions_showOwnAnswer,
                           int	menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition,
                           String answer_id,
                           Utilities utilities){

        this.userId = userId;
        this.password = password;
        this.activity = menu_myAnswers_closedQuestions_showOwnAnswer;
        this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = menu_myAnswers_closedQuestions_showOwnAnswer;
        this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition = menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition;
        this.answer_id = answer_id;
        this.utilities = utilities;

        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity);
    }

    /**
     * Used from the single-answer view reached from the closed-questions list.
     */
    public AnswerupvotePut(String userId,
                           String password,
                           Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer menu_myAnswers_closedQuestions_showOwnAnswer_Answer,
                           String answer_id,
                           Utilities utilities){

        this.userId = userId;
        this.password = password;
        this.activity = menu_myAnswers_closedQuestions_showOwnAnswer_Answer;
        this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity = menu_myAnswers_closedQuestions_showOwnAnswer_Answer;
        this.answer_id = answer_id;
        this.utilities = utilities;

        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity);
    }

    /**
     * Used from the open-questions list of the user's own answers; the position selects the row to
     * refresh.
     */
    public AnswerupvotePut(String userId,
                           String password,
                           Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_myAnswers_openQuestions_showOwnAnswer,
                           int	menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition,
                           String answer_id,
                           Utilities utilities){

        this.userId = userId;
        this.password = password;
        this.activity = menu_myAnswers_openQuestions_showOwnAnswer;
        this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = menu_myAnswers_openQuestions_showOwnAnswer;
        this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition = menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition;
        this.answer_id = answer_id;
        this.utilities = utilities;

        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity);
    }

    /**
     * Used from the single-answer view reached from the open-questions list.
     */
    public AnswerupvotePut(String userId,
                           String password,
                           Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer menu_myAnswers_openQuestions_ShowOwnAnswer_Answer,
                           String answer_id,
                           Utilities utilities){

        this.userId = userId;
        this.password = password;
        this.activity = menu_myAnswers_openQuestions_ShowOwnAnswer_Answer;
        this.menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity = menu_myAnswers_openQuestions_ShowOwnAnswer_Answer;
        this.answer_id = answer_id;
        this.utilities = utilities;

        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Mode 0 before the request; onPostExecute calls the same helper with mode 1 once the
        // result is in.
        utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
    }

    @Override
    protected String doInBackground(Void... params) {
        String results = null;
        JSONObject jsonObject	= new JSONObject();

        try {
            // The body is always the fixed payload {"vote":"upvote"}; the answer being voted on is
            // given only by the id in the path.
            jsonObject.put("vote", "upvote");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            URL url;
            OkHttpClient okHttpClient = new OkHttpClient();
            // Allows 10 seconds to connect and 30 seconds for each read; running past either
            // raises SocketTimeoutException.
            okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

            url = new URL("https://dynamic.qa-api.example/api/answerupvote/" + answer_id);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            // Builds an HTTP Basic header value from the user id and password, so every vote is
            // sent as that user.
            String finalToken =Credentials.basic(userId, password);
            Request request = new Request.Builder().url(url).put(requestBody).addHeader("Authorization", finalToken).build();
            // A synchronous call, which is acceptable only because doInBackground runs off the
            // main thread.
            Response response = okHttpClient.newCall(request).execute();
            status_code = response.code();

            // Any status not listed here, such as 404 or 500, leaves results null and is handed to
            // the generic response dialog later.
            switch(status_code){
                case 200:
                    // The body is read only on 200, because only that response carries the updated
                    // counts parsed in onPostExecute.
                    results = response.body().string();
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code) , "Put request successful. Answer was upvoted.");
                    NorrozaApplication.log_i("JSON", results);
                    break;

                case 202:
                    results	=	api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code) , "The user had already upvoted this answer before. No changes were made.");
                    break;

                case 400:
                    results	=	api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code) , "Bad Request - Not all required fields had been set in JSON payload or invalid 'vote' payload set.");
                    break;

                case 401:
                    results	=	api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code) , "HTTP Basic Authentication failed.");
                    break;

                case 402:
                    results	=	api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code) , "The user has not yet reached the Reputation Level needed in order to upvote answers.");
                    break;

                case 403:
                    results	=	api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code) , "The user had already reached his daily voting limit and is not allowed to vote anymore today.");
                    break;
            }
        }
        catch (SocketTimeoutException e) {
            status_code = 0;
            NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            results = "CTE";
        } catch (IOException e) {
            NorrozaApplication.log_i("IOException: ", e.toString());
            status_code = 0;
            // Any other I/O failure, such as no route to the host, is reported as "SW".
            results = "SW";
        } catch (Exception e) {
            status_code = 0;
            NorrozaApplication.log_i("Exception: ", e.toString());
            results = "SW";
        }
        return results;
    }


    @Override
    protected void onPostExecute(String results) {
        super.onPostExecute(results);
        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

        // Branches on the status stored by doInBackground, not on the result text, since several
        // statuses share the same api text.
        switch(status_code){
            case 200:
                utilities.createResultAlertDialog(
                        activity,
                        activity.getApplicationContext().getResources().getString(R.string.status_200_answerupvote_title_string),
                        activity.getApplicationContext().getResources().getString(R.string.status_200_answerupvote_message_string)
                );

                // The three values are read as strings from the 200 body and passed on unchanged
                // to the screen's own update method.
                String upvotes = jsonParser.getJSONObjectResults(results, "upvotes");
                String downvotes = jsonParser.getJSONObjectResults(results, "downvotes");
                String value = jsonParser.getJSONObjectResults(results, "value");

                // Only one of these fields is non-null, so the else-if chain selects exactly the
                // screen that started the task; a position is passed only to the list screens.
                if(mainPage_ConversationActivity != null){
                    mainPage_ConversationActivity.updateAnswerUpDownvote(mainPage_ConversationPosition, upvotes, downvotes, value);
                }

                else if(mainPage_ConversationAnswerActivity != null){
                    mainPage_ConversationAnswerActivity.updateAnswerUpDownvote(upvotes, downvotes, value);
                }

                else if(menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity != null){
                    menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity.updateAnswerUpDownvote(menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition, upvotes,
                            downvotes, value);
                }

                else if(menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity != null){
                    menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity.updateAnswerUpDownvote(upvotes, downvotes, value);
                }

                else if(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity != null){
                    menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity.updateAnswerUpDownvote(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition, upvotes,
                            downvotes, value);
                }

                else if(menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity != null){
                    menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity.updateAnswerUpDownvote(upvotes, downvotes, value);
                }
                break;

            case 202:
                utilities.createResultAlertDialog(
                        activity,
                        activity.getApplicationContext().getResources().getString(R.string.status_202_answerupvote_title_string),
                        activity.getApplicationContext().getResources().getString(R.string.status_202_answerupvote_message_string)
                );
                break;

            case 402:
                utilities.createResultAlertDialog(
                        activity,
                        activity.getApplicationContext().getResources().getString(R.string.status_402_answerup_downvote_title_string),
                        activity.getApplicationContext().getResources().getString(R.string.status_402_answer_upvote_message_string)
                );
                break;

            case 403:
                utilities.createResultAlertDialog(
                        activity,
                        activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_title_string),
                        activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_message_string)
                );
                break;

            // Covers 400, 401, 0 and any unlisted code; results then holds "CTE", "SW", the api
            // text or null, and the helper receives both it and the status.
            default:
                utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);
                break;
        }
        // Runs only after every dialog and screen update has used the fields it clears.
        recycleResource();
    }

    /**
     * Drops the credentials and all screen references once the result has been shown, and asks the
     * runtime to collect them.
     */
    private void recycleResource() {
        api = null;
        loadingProgressDialog = null;
        jsonParser = null;
        utilities = null;
        answer_id = null;
        userId = null;
        password = null;
        activity = null;
        mainPage_ConversationActivity = null;
        mainPage_ConversationAnswerActivity = null;
        menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = null;
        menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity = null;
        menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = null;
        menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity = null;
        System.gc();
    }
}
