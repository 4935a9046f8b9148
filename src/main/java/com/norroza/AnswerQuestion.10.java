package com.norroza;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.mainpage.MainPage;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class AnswerQuestion extends NorrozaBaseActivity {

    private CustomMediaplayer questionCustomMediaPlayer;
    private LinearLayout answerQuestionMainLinearLayout;
    private String userId, password, askerId, askerFBId, askerName, askerCountry, askerLevel, askerXP, askerProfilePic, questionId, questionType, questionCredits, questionText, questionTimeStamp, questionPicture, questionAudio, questionAnswers, allowedToAnswer, hasAlreadyAnswered, questionBookmarkStatus, questionComments, questionUpvotes, questionDownvotes, questionValue, beforeActivityName;
    private ImageView questionAudioPlayOrStopImageView;
    private CircularProgressWheel questionAudioPlayProgressBar;
    private TextView questionAudioDurationTextView;
    /**
     * Length of the question audio in milliseconds, shared by every audio load in this activity.
     */
    private long audioTotalDuration;
    private Handler audioDurationHandler;

/**
 * Loads one question audio clip and then plays it, using the player and views handed to the
 * constructor. These fields shadow the activity's fields of the same names, while
 * audioTotalDuration and audioDurationHandler stay shared with the activity.
 */
private class questionAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
        CustomMediaplayer questionCustomMediaPlayer = null;
        CircularProgressWheel questionAudioPlayProgressBar = null;
        TextView questionAudioDurationTextView = null;
        ImageView questionAudioPlayOrStopImageView = null;
        String path = null;

        // constructor
        public questionAudioGet(CustomMediaplayer questionCustomMediaPlayer, CircularProgressWheel questionAudioPlayProgressBar, final TextView questionAudioDurationTextView, final ImageView questionAudioPlayOrStopImageView, String questionAudio) {
            this.questionCustomMediaPlayer = questionCustomMediaPlayer;
            this.questionAudioPlayProgressBar = questionAudioPlayProgressBar;
            this.questionAudioDurationTextView = questionAudioDurationTextView;
            this.questionAudioPlayOrStopImageView = questionAudioPlayOrStopImageView;

            // Any value containing "http" anywhere is used as a full URL as it stands; otherwise
            // it is taken as a file name, so "abc.mp3" becomes the questions audio base path
            // followed by "abc.mp3".
            if (!questionAudio.contains("http")) {
                this.path = "http://dynamic.norroza-api.com/audio/questions/" + questionAudio;
            } else {
                this.path = questionAudio;
            }
        }

        @Override
        protected void onPreExecute() {
            // set the question audio to loading
            questionCustomMediaPlayer.loading();
            // show the progress bar
            questionAudioPlayProgressBar.setVisibility(View.VISIBLE);
            // hide the image view
            questionAudioPlayOrStopImageView.setVisibility(View.GONE);
        }

        @Override
        protected CustomMediaplayer doInBackground(Void... params) {
            // prepare to play the question audio
            try {
                // Setting the source and preparing happen on the background thread. Each of the
                // four exceptions marks the player through causeException() and the player is
                // still returned, so onPostExecute chooses the error branch instead of the task
                // failing.
                questionCustomMediaPlayer.setDataSource(this.path);
                questionCustomMediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            } catch (SecurityException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            } catch (IOException e) {
                questionCustomMediaPlayer.causeException();
                e.printStackTrace();
            }
            return questionCustomMediaPlayer;
        }

        @Override
        protected void onPostExecute(final CustomMediaplayer customMediaplayer) {
            // An interrupted load either gets released, when a kill is needed, or shows the play
            // button and the clip length and then resets, so a new load starts from a reset
            // player.
            if (customMediaplayer.isInterrupted()) {
                if (customMediaplayer.isKillNeeded()) {
                    // reset the player
                    customMediaplayer.reset();
                    customMediaplayer.release();
                } else {
                    // show the image view play button
                    questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
                    // set the image view play button
                    questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                    // hide the progress bar
                    questionAudioPlayProgressBar.setVisibility(View.GONE);
                    // The duration is read before reset() below so the label can still show the
                    // clip length after the player is reset.
                    audioTotalDuration = questionCustomMediaPlayer.getDuration();
                    // show the text view
                    questionAudioDurationTextView.setVisibility(View.VISIBLE);
                    questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
                    // reset the player
                    customMediaplayer.reset();
                }
            } else {
                // Without an interruption, a kill request releases the player without touching the
                // views.
                if (customMediaplayer.isKillNeeded()) {
                    customMediaplayer.release();
                } else {
                    if (customMediaplayer.isException()) {
                        // show the image view play button
                        questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
                        // set the image view play button
                        questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_play_button);
                        // hide the progress bar
                        questionAudioPlayProgressBar.setVisibility(View.GONE);
                        // check if we've audio total duration
                        if (audioTotalDuration == 0) {
                            // hide the text view
                            questionAudioDurationTextView.setVisibility(View.GONE);
                        } else {
                            // show the text view
                            questionAudioDurationTextView.setVisibility(View.VISIBLE);
                            questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration));
                        }
                        // reset the player
                        customMediaplayer.reset();
                        // The kill flag is checked again after the reset, so the player is
                        // released on the error path as well.
                        if (customMediaplayer.isKillNeeded()) {
                            customMediaplayer.release();
                        }
                    } else {
                        // show the image view stop button
                        questionAudioPlayOrStopImageView.setVisibility(View.VISIBLE);
                        // set the image view stop button
                        questionAudioPlayOrStopImageView.setImageResource(R.drawable.custom_audio_stop_button);
                        // hide the progress bar
                        questionAudioPlayProgressBar.setVisibility(View.GONE);
                        audioTotalDuration = questionCustomMediaPlayer.getDuration();
                        // show the text view
                        questionAudioDurationTextView.setVisibility(View.VISIBLE);
                        customMediaplayer.start();

                        // Create a runnable task that updates the elapsed time while the audio plays
                        Runnable audioDuationTimaTask = new Runnable() {
                            public void run() {
                                // The task posts itself again every 100 ms only while playing;
                                // once playback stops it is not posted again and the label keeps
                                // the last position shown.
                                if (questionCustomMediaPlayer.isPlaying()) {
                                    questionAudioDurationTextView.setText(utilities.milliSecondsToTimer(customMediaplayer.getCurrentPosition()));
                                    // Wait 100ms for one tenth of the second
                                    audioDurationHandler.postDelayed(this, 100);
                                }
                            }
                        };
                        // The first update comes 100 ms after start(), so until then the label
                        // keeps its previous text.
                        audioDurationHandler.postDelayed(audioDuationTimaTask, 100);
                    }
                }
            }
        }
    }

    /**
     * Reads the question id and type from the intent and fetches that question from the API with
     * basic authentication. On success it fills the activity's fields and builds the layout;
     * otherwise it shows an error dialog.
     */
    private class questionGetId extends AsyncTask<Void, Void, String> {
        String api = "QUESTION_GET_ID";
        URL url;
        int status_code;

        @Override
        protected void onPreExecute() {
            // get passed question id
            Bundle getQuestionId = getIntent().getExtras();
            // Without extras the question id, type and previous activity keep their current
            // values; a missing QUESTION_TYPE falls back to "question".
            if (getQuestionId != null) {
                questionId = getQuestionId.getString("QUESTION_ID");
                if (getQuestionId.getString("QUESTION_TYPE") != null) {
                    questionType = getQuestionId.getString("QUESTION_TYPE");
                } else {
                    questionType = "question";
                }
                beforeActivityName = getQuestionId.getString("BEFORE_ACTIVITY");
            }
            NorrozaApplication.log_i("ANSWER_QUESTION_QUESTION_ID", questionId);
            NorrozaApplication.log_i("ANSWER_QUESTION_QUESTION_TYPE", questionType);
            // create the loading progress dialog
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String results;
            try {
                OkHttpClient client = new OkHttpClient();
                // The connect limit is 10 s and the read limit is 30 s.
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                url = new URL("https://dynamic.norroza-api.com/api/question/" + questionId);
                // The credentials are taken from MainPage's static fields, not from this
                // activity's userId and password fields.
                String credential = Credentials.basic(MainPage.userId, MainPage.password);
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", credential)
                        .build();

                // execute the request
                Response response = client.newCall(request).execute();
                status_code = response.code();
                switch (status_code) {
                    case 200:
                        // we've success set the results object with the content of response
                        results = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        NorrozaApplication.log_i("JSON", results);
                        break;
                    case 401:
                        // On 401 the api tag "QUESTION_GET_ID" is returned as the results and
                        // passed to the error dialog with the status code.
                        results = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        NorrozaApplication.log_i("STATUS_CODE", String.valueOf(status_code));
                        // The real code is logged first and then folded into 0, so onPostExecute
                        // only ever sees 200, 401 or 0 and every other server reply goes through
                        // the error dialog branch.
                        status_code = 0;
                        results = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                results = "CTE";
            } catch (IOException e) {
                NorrozaApplication.log_i("IOException: ", e.toString());
                status_code = 0;
                results = "SW";
            } catch (Exception e) {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                results = "SW";
            }

            // Every path above assigns results, so this never returns an unassigned value.
            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            // remove the loading progress dialog
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
            if (results != null) {
                switch (status_code) {
                    case 200:
                        // set the question and other counter variables
                        questionId = jsonParser.getJSONObjectResults(results, "question_id");
                        questionCredits = jsonParser.getJSONObjectResults(results, "question_credits");
                        questionText = jsonParser.getJSONObjectResults(results, "question_text");
                        questionTimeStamp = jsonParser.getJSONObjectResults(results, "question_timestamp");
                        questionPicture = jsonParser.getJSONObjectResults(results, "question_picture");
                        questionAudio = jsonParser.getJSONObjectResults(results, "question_audio");
                        questionAnswers = jsonParser.getJSONObjectResults(results, "question_answers");
                        // set the asker details
                        askerId = jsonParser.getJSONObjectResults(results, "user_id");
                        askerName = jsonParser.getJSONObjectResults(results, "user_name");
                        askerFBId = jsonParser.getJSONObjectResults(results, "user_fb_id");
                        askerCountry = jsonParser.getJSONObjectResults(results, "user_country");
                        askerXP = jsonParser.getJSONObjectResults(results, "user_xp");
                        askerLevel = jsonParser.getJSONObjectResults(results, "user_level");
                        askerProfilePic = jsonParser.getJSONObjectResults(results, "user_pic");
                        // set the answers status
                        allowedToAnswer = jsonParser.getJSONObjectResults(results, "allowed_to_answer");
                        hasAlreadyAnswered = jsonParser.getJSONObjectResults(results, "has_already_answered");
                        // set the other question details
                        questionBookmarkStatus = jsonParser.getJSONObjectResults(results, "question_bookmark_status");
                        questionComments = jsonParser.getJSONObjectResults(results, "question_comments");
                        questionUpvotes = jsonParser.getJSONObjectResults(results, "question_upvotes");
                        questionDownvotes = jsonParser.getJSONObjectResults(results, "question_downvotes");
                        questionValue = jsonParser.getJSONObjectResults(results, "question_value");

                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_ID", questionId);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_TYPE", questionType);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_CREDITS", questionCredits);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_TEXT", questionText);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_TIMESTAMP", questionTimeStamp);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_PICTURE", questionPicture);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_AUDIO", questionAudio);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_ANSWERS", questionAnswers);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_ID", askerId);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_NAME", askerName);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_FB_ID", askerFBId);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_COUNTRY", askerCountry);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_XP", askerXP);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_LEVEL", askerLevel);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ASKER_PIC", askerProfilePic);
                        NorrozaApplication.log_i("QUESTION_GET_ID_ALLOWED_TO_ANSWER", allowedToAnswer);
                        NorrozaApplication.log_i("QUESTION_GET_ID_HAS_ALREADY_ANSWERED", hasAlreadyAnswered);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_BOOKMARK_STATUS", questionBookmarkStatus);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_COMMENTS", questionComments);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_UPVOTES", questionUpvotes);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_DOWNVOTES", questionDownvotes);
                        NorrozaApplication.log_i("QUESTION_GET_ID_QUESTION_VALUE", questionValue);

                        // create the question layout
                        createAnswerQuestionLayout();
                        // make the main linear layout visible
                        answerQuestionMainLinearLayout.setVisibility(View.VISIBLE);
                        break;
                    // Codes 0 and 401 both show the dialog, and accepting it finishes this
                    // activity.
                    case 0:
                    case 400:
                    case 401:
                        // create an error dialog and specify that if the Ok button is pressed the current activity is finished
                        utilities.createHttpResponseDialog(status_code, results, AnswerQuestion.this, 1, AnswerQuestion.this);
                        break;
                }
            }
        }
    }

}
