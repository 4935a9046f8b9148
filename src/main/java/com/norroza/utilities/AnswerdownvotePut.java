/*
 * Sends a downvote for one answer to the service as an authenticated JSON PUT on a background
 * thread, then reports the outcome on the UI thread. A caller builds the task with the constructor
 * that matches its screen, which stores that screen and, for list screens, a row position.
 * onPreExecute shows a loading dialog, doInBackground sends the request and records status_code
 * and a result string, and onPostExecute closes the dialog, shows a dialog chosen by status_code
 * and, on success, passes the new vote counts back to the screen that started the task.
 * status_code and the returned string are the only state handed from the worker thread to the UI
 * thread, and recycleResource drops every reference once the result has been shown.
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

public class AnswerdownvotePut extends AsyncTask<Void, Void, String> {
    private String userId;
    private String password;
    /**
     * Set by every constructor and used for all dialogs and string lookups; the typed screen field
     * set next to it only decides which update method runs on success.
     */
    private Activity activity;
    /**
     * Each constructor sets exactly one of these six typed screen fields, so the null checks in
     * onPostExecute find exactly one non-null field.
     */
    private MainPage_Conversation mainPage_ConversationActivity;
    private MainPage_ConversationAnswer mainPage_ConversationAnswerActivity;
    private Menu_MyAnswers_OpenQuestions_ShowOwnAnswer menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity;
    private Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity;
    private Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity;
    private Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity;
    private String answer_id;

    /**
     * Written in doInBackground and read in onPostExecute; 0 means no HTTP response arrived
     * because an exception was caught.
     */
    private int status_code;
    /**
     * Returned as the result for 202 and the 4xx codes the switch handles, so the default branch
     * of onPostExecute receives this marker instead of a response body.
     */
    private String api = "ANSWERDOWNVOTE_PUT";
    private LoadingProgressDialog loadingProgressDialog;
    private Utilities utilities;
    private JSONParser jsonParser = new JSONParser();

    /**
     * Only the three constructors that take a position set one of these. The other constructors
     * leave them at 0, which is harmless because their update methods take no position.
     */
    private int mainPage_ConversationPosition, menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition, menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition;

    /**
     * Used from the conversation list. The position identifies the row whose vote counts are
     * refreshed after a 200, and the loading dialog is bound to this screen.
     */
    public AnswerdownvotePut(String userId, String password, MainPage_Conversation activity, int position, String answer_id, Utilities utilites) {
        this.userId = userId;
        this.password = password;
        this.activity = activity;
        this.mainPage_ConversationActivity = activity;
        this.mainPage_ConversationPosition = position;
        this.answer_id = answer_id;
        this.utilities = utilites;
        loadingProgressDialog = new LoadingProgressDialog(mainPage_ConversationActivity);
    }

    /**
     * Used from a single-answer screen, so no position is stored and the success update takes only
     * the counts.
     */
    public AnswerdownvotePut(String userId, String password, MainPage_ConversationAnswer activity, String answer_id, Utilities utilites) {
        this.userId = userId;
        this.password = password;
        this.activity = activity;
        this.mainPage_ConversationAnswerActivity = activity;
        this.answer_id = answer_id;
        this.utilities = utilites;
        loadingProgressDialog = new LoadingProgressDialog(mainPage_ConversationAnswerActivity);
    }

    /**
     * Used from the closed-questions list of the user's own answers; like the conversation list,
     * it keeps a row position for the success update.
     */
    public AnswerdownvotePut(String userId, String password, Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer activity, int position, String answer_id, Utilities utilites) {
        this.userId = userId;
        this.password = password;
        this.activity = activity;
        this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity = activity;
        this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition = position;
        this.answer_id = answer_id;
        this.utilities = utilites;
        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity);
    }

    public AnswerdownvotePut(String userId, String password, Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer activity, String answer_id, Utilities utilites) {
        this.userId = userId;
        this.password = password;
        this.activity = activity;
        this.menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity = activity;
        this.answer_id = answer_id;
        this.utilities = utilites;
        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity);
    }

    /**
     * Used from the open-questions list of the user's own answers; its position field is separate
     * from the one used for the closed-questions list.
     */
    public AnswerdownvotePut(String userId, String password, Menu_MyAnswers_OpenQuestions_ShowOwnAnswer activity, int position, String answer_id, Utilities utilites) {
        this.userId = userId;
        this.password = password;
        this.activity = activity;
        this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity = activity;
        this.menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition = position;
        this.answer_id = answer_id;
        this.utilities = utilites;
        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity);
    }

    public AnswerdownvotePut(String userId, String password, Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer activity, String answer_id, Utilities utilites) {
        this.userId = userId;
        this.password = password;
        this.activity = activity;
        this.menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity = activity;
        this.answer_id = answer_id;
        this.utilities = utilites;
        loadingProgressDialog = new LoadingProgressDialog(menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Passes 0 to the same helper that onPostExecute calls with 1, so the two calls bracket
        // the request.
        utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
    }

    @Override
    protected String doInBackground(Void... params) {
        String results = null;
        JSONObject jsonObject = new JSONObject();

        try {
            // The request body is {"vote":"downvote"}. A JSONException here is only printed, and
            // the request still goes out with whatever the object holds.
            jsonObject.put("vote", "downvote");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            OkHttpClient client = new OkHttpClient();
            // Allows 10 seconds to connect and 30 seconds to read. A read that runs over the limit
            // surfaces as the SocketTimeoutException caught below.
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

                /* Create URL */
            URL url = new URL("https://service.example/api/answerdownvote/" + answer_id);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            // OkHttp builds an HTTP Basic header value from the user id and password. It is sent
            // on this single request and nothing is cached.
            String credential = Credentials.basic(userId, password);

            // The answer id is appended to the path, so a null answer_id would put the literal
            // text "null" in the URL.
            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .addHeader("Authorization", credential)
                    .build();

                /* Execute Request */
            Response response = client.newCall(request).execute();

                /* Get response status code */
            status_code = response.code();
            // Used only for the log line in each case and has no effect on results or status_code.
            String interpretate;

            switch (status_code) {
                case 200:
                    // Only a 200 reads the response body. That JSON is what onPostExecute parses
                    // for the new counts.
                    results = response.body().string();
                    interpretate = "Put request successful. Answer was upvoted.";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), interpretate);
                    NorrozaApplication.log_i("JSON", results);
                    break;
                case 202:
                    results = api;
                    interpretate = "The user had already upvoted this answer before. No changes were made.";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), interpretate);
                    break;
                case 400:
                    results = api;
                    interpretate = "Bad Request - Not all required fields had been set in JSON payload or invalid 'vote' payload set.";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), interpretate);
                    break;
                case 401:
                    results = api;
                    interpretate = "HTTP Basic Authentication failed.";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), interpretate);
                    break;
                case 402:
                    results = api;
                    interpretate = "The user has not yet reached the Reputation Level needed in order to upvote answers.";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), interpretate);
                    break;
                case 403:
                    results = api;
                    interpretate = "The user had already reached his daily voting limit and is not allowed to vote anymore today.";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), interpretate);
                    break;
                // Any other code, such as 404 or 500, keeps its HTTP value in status_code and
                // leaves results null. onPostExecute then hands both to createHttpResponseDialog.
                default:
                    break;
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is a subclass of IOException, so this catch must stay ahead
            // of the IOException catch, or timeouts would get the generic marker.
            NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            status_code = 0;
            results = "CTE";
        } catch (IOException e) {
            NorrozaApplication.log_i("IOException: ", e.toString());
            // Connection failures other than timeouts end here with status 0 and their own marker
            // string.
            status_code = 0;
            results = "SW";
        } catch (Exception e) {
            // Catches unchecked failures, for example from building the request. It sets the same
            // state as an IOException so the UI still gets a dialog.
            NorrozaApplication.log_i("Exception: ", e.toString());
            status_code = 0;
            results = "SW";
        }

        return results;
    }

    @Override
    protected void onPostExecute(String results) {
        super.onPostExecute(results);
        // Closes the loading dialog before any result dialog is shown.
        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

        switch (status_code) {
            /* Successful */
            case 200:
                utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_200_answerdownvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_200_answerdownvote_message_string));
                // The same 200 body is parsed three times, once for each field. The three strings
                // are passed on unchanged to the screen's update method.
                String upvotes = jsonParser.getJSONObjectResults(results, "upvotes");
                String downvotes = jsonParser.getJSONObjectResults(results, "downvotes");
                String value = jsonParser.getJSONObjectResults(results, "value");

                /* Notify ListView to update answer up downvote */
                if (mainPage_ConversationActivity != null) {
                    // The branches are checked in a fixed order and the first non-null screen
                    // wins. With one field set per constructor, exactly one update method runs.
                    mainPage_ConversationActivity.updateAnswerUpDownvote(mainPage_ConversationPosition, upvotes, downvotes, value);
                } else if (mainPage_ConversationAnswerActivity != null) {
                    mainPage_ConversationAnswerActivity.updateAnswerUpDownvote(upvotes, downvotes, value);
                } else if (menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity != null) {
                    menu_MyAnswers_OpenQuestions_ShowOwnAnswerActivity.updateAnswerUpDownvote(menu_MyAnswers_OpenQuestions_ShowOwnAnswerPosition, upvotes, downvotes, value);
                } else if (menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity != null) {
                    menu_MyAnswers_OpenQuestions_ShowOwnAnswer_AnswerActivity.updateAnswerUpDownvote(upvotes, downvotes, value);
                } else if (menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity != null) {
                    menu_MyAnswers_ClosedQuestions_ShowOwnAnswerActivity.updateAnswerUpDownvote(menu_MyAnswers_ClosedQuestions_ShowOwnAnswerPosition, upvotes, downvotes, value);
                } else if (menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity != null) {
                    menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_AnswerActivity.updateAnswerUpDownvote(upvotes, downvotes, value);
                }
                break;
            /* The user had already voted on this answer
                        * before. No changes were made. */
            case 202:
                utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_202_answerdownvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_202_answerdownvote_message_string));
                break;
            // 402 and 403 use up/downvote title strings that are shared with other vote actions,
            // paired with a downvote-specific message for 402.
            case 402:
                utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_402_answerup_downvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_402_answer_downvote_message_string));
                break;
            case 403:
                utilities.createResultAlertDialog(activity, activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_title_string), activity.getApplicationContext().getResources().getString(R.string.status_403_question_answer_up_downvote_message_string));
                break;
            // Handles 400, 401, the status 0 left by caught exceptions, and any unlisted code.
            // results is then the api marker, a failure marker or null.
            default:
                utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);
                break;
        }

        // Runs last because every dialog above still needs activity and utilities.
        recycleResource();
    }

    /**
     * Nulls every reference field so the finished task no longer holds on to the screen, the
     * credentials or the helpers.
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

        // Only asks the runtime to collect; the VM may ignore the request.
        System.gc();
    }
}
