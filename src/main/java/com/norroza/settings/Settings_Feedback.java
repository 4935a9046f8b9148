/*
 * Shows a feedback form and posts the entered text to the feedback endpoint on a background task.
 * The send button in the title bar appears only while the text field holds non-whitespace text.
 * onCreate reads the stored user id and auth token, which the task sends as HTTP Basic
 * credentials, and takes the feedback type from the launching intent, falling back to "general"
 * when the intent has no extras. The inner task wraps the request in paired loading-dialog calls
 * and, in the background, turns the HTTP outcome into a status code plus result string. On the UI
 * thread it then either shows a toast and finishes the activity on 200, or passes the code and
 * string to a response dialog.
 */
package com.norroza.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class Settings_Feedback extends NorrozaBaseActivity {

    private TextInputLayout feedbackTextInputLayout;
    private EditText feedbackEditText;

    /**
     * Read once in onCreate and used by every feedbackPost as Basic auth, so values stored later
     * while this screen is open are not picked up.
     */
    private String userId, password;
    /**
     * Sent as the "type" form field; always assigned in onCreate before the send button can become
     * enabled.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the application's activity list; onDestroy removes it again, so
        // the two calls must stay paired.
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_settings_feedback);
        // Must run after setContentView, because it looks the title bar views up in the layout,
        // and before the lines below, which use the fields it assigns.
        initTitleBar();

        SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

        // get bundle
        try {
            // If the intent has no extras, getExtras returns null and the call throws, which lands
            // in the fallback below; extras without a "type" key yield null here instead and skip
            // the fallback.
            type = this.getIntent().getExtras().getString("type");
            NorrozaApplication.log_i("type", type);
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback type used whenever reading the extras throws.
            type = "general";
            NorrozaApplication.log_i("type", type);
        }

        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_feedback));
        titleBarTextview.setEnabled(false);
        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings_Feedback.this.finish();
            }
        });

        titleBarRightButton.setImageResource(R.drawable.ic_send_white_48dp);
        // Starts hidden and disabled; only the text watcher below reveals it, so nothing can be
        // sent before text is typed.
        titleBarRightButton.setVisibility(View.INVISIBLE);
        titleBarRightButton.setPadding(4, 4, 4, 4);
        titleBarRightButton.setEnabled(false);
        titleBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The text is read at click time, so the task sends exactly what the field held
               // when the button was pressed.
               new feedbackPost(type, feedbackEditText.getText().toString()).execute();
            }
        });

        // Must exist before any send click, because feedbackPost passes it to the dialog helper in
        // both onPreExecute and onPostExecute.
        loadingProgressDialog = new LoadingProgressDialog(this);
        feedbackTextInputLayout = (TextInputLayout) findViewById(R.id.settings_feedback_textinputlayout);
        feedbackTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.enter_your_feedback_here_string));

        feedbackEditText = (EditText) findViewById(R.id.settings_feedback_edittext);
        feedbackEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // if s is empty, the length will be zero
                if (s.toString().trim().length() > 0) {
                    titleBarRightButton.setVisibility(View.VISIBLE);
                    titleBarRightButton.setEnabled(true);
                } else {
                    titleBarRightButton.setVisibility(View.INVISIBLE);
                    titleBarRightButton.setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initTitleBar() {
        titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);

        titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
        titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
        titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        norrozaApplication.activities.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /* ----------------------------------------------------------------------------
    -------------------------------------------------------------------------------
     						AsyncTask HTTP POST
	 -------------------------------------------------------------------------------
	 ---------------------------------------------------------------------------- */

    private class feedbackPost extends AsyncTask<Void, Void, String> {

        /**
         * Returned as the result string for 400 and 500 responses and then passed on to the
         * response dialog.
         */
        String api = "FEEDBACK_POST";
        String type, feedbackText;
        /**
         * Written in doInBackground and read in onPostExecute; 0 stands for every outcome other
         * than 200, 400 or 500, including exceptions.
         */
        int status_code;

        public feedbackPost(String ty, String ft) {
            type = ty;
            feedbackText = ft;
        }

        @Override
        protected void onPreExecute() {
            // Paired with the call in onPostExecute, which passes 1 instead of 0 for the same
            // dialog.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... arg0) {

            String newFeedbackResults = null;
            try {

                // A new client is built for each send, so the timeouts below apply only to this
                // request.
                OkHttpClient client = new OkHttpClient();

                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);//----------connect timeout: 10 seconds.
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);//-------------read timeout: 30 seconds.

                URL url = new URL("https://api.sample-service.example/api/feedback/");

                RequestBody body = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("type", type)
                        .addFormDataPart("text", feedbackText)
                        .build();

                // Builds the "Basic " header value from the base64 of "userId:password".
                String credential = Credentials.basic(userId, password);

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", credential)
                        .build();

                // Blocking network call; allowed here because doInBackground runs off the main
                // thread.
                Response response = client.newCall(request).execute();

                status_code = response.code();

                switch (status_code) {
                    case 200:
                        // Only the success branch reads the body; the error branches return marker
                        // strings instead.
                        newFeedbackResults = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The new feedback has been sent to the server successfully");
                        NorrozaApplication.log_i("JSON", newFeedbackResults);
                        break;
                    case 400:
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                        newFeedbackResults  = api;
                        break;
                    case 500:
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                        newFeedbackResults  = api;
                        break;
                    default:
                        // Collapsing the code to 0 makes, for example, a 401 or 404 follow the
                        // same path in onPostExecute as an exception, with result "SW".
                        status_code = 0;
                        newFeedbackResults  = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                }
            } catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                newFeedbackResults  = "CTE";
                status_code = 0;
            } catch (FileNotFoundException e) {
                NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
                newFeedbackResults  = "FNF";
                status_code = 0;
            } catch (Exception e) {
                NorrozaApplication.log_i("Exception: ", e.toString());
                newFeedbackResults  = "SW";
                status_code = 0;
            }

            // Every path above assigns either the response body or a marker ("SW", "CTE", "FNF" or
            // api), and status_code matches one of the cases in onPostExecute.
            return newFeedbackResults;
        }

        @Override
        protected void onPostExecute(String results) {
            // Runs first, so the loading dialog is handled whatever the outcome.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
            if (results != null) {
                switch (status_code) {
                    case 200:
                        utilities.createToastMessage(Settings_Feedback.this, getApplicationContext().getResources().getString(R.string.sent_feedback_successfully_string), Toast.LENGTH_SHORT);
                        // overridePendingTransition is called right after finish so the fade
                        // animation applies to this screen closing.
                        Settings_Feedback.this.finish();
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    case 400:
                        // The 400, 500 and 0 cases pass the same arguments; only status_code and
                        // the marker string differ between them.
                        utilities.createHttpResponseDialog(status_code, results, Settings_Feedback.this, 0, Settings_Feedback.this);
                        break;
                    case 500:
                        utilities.createHttpResponseDialog(status_code, results, Settings_Feedback.this, 0, Settings_Feedback.this);
                        break;
                    case 0: // timeout, exception or unexpected status code
                        utilities.createHttpResponseDialog(status_code, results, Settings_Feedback.this, 0, Settings_Feedback.this);
                        break;
                }
            }
        }
    }
}
