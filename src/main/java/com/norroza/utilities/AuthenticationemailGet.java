/*
 * Asks the server, with a GET keyed by the user's email, to send an authentication email, and
 * updates the screen with the outcome. A loading dialog covers the request. doInBackground yields
 * "200" on success, "CTE" or "SW" on exceptions and null for any other HTTP status, and
 * onPostExecute uses that text together with status_code to pick feedback. On success the resend
 * link is hidden and made unclickable so the same email cannot be requested again from it.
 */
package com.norroza.utilities;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

class AuthenticationemailGet extends AsyncTask <Void, Void, String> {

    LoadingProgressDialog loadingProgressDialog;
    int status_code;

    /**
     * Holds its own Utilities instance rather than receiving one, unlike the vote task.
     */
    private Utilities utilities = new Utilities();

    Activity activity;
    TextView resendTextView;
    String user_email;

    URL url;

    public AuthenticationemailGet(Activity activity, TextView resendTextView, String user_email){
        this.activity = activity;
        this.resendTextView = resendTextView;
        this.user_email = user_email;
    }


    @Override
    protected void onPreExecute() {
        // The dialog is created here rather than in the constructor, so it is built on the main
        // thread just before the request.
        loadingProgressDialog = new LoadingProgressDialog(activity);
        utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
    }

    @Override
    protected String doInBackground(Void... params) {
        String results = null;

        try{
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

            url = new URL("https://dynamic.qa-api.example/api/authenticationemail/" + user_email);

            // No method is set on the builder, so this is a plain GET with no body and no
            // credentials.
            Request request = new Request.Builder().url(url).build();
            Response response = okHttpClient.newCall(request).execute();
            status_code = response.code();

            // A non-200 response leaves results null, which onPostExecute treats as "say nothing".
            if(status_code == 200)
                results = "200";
        }
        catch (SocketTimeoutException e) {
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

        return results;
    }

    @Override
    protected void onPostExecute(String results) {
        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

        // Only a success or a thrown exception gets this far; a server error status shows nothing
        // beyond closing the loading dialog.
        if(results != null){
            switch (status_code){

                case 200 :
                    // Removing the listener as well as hiding the view makes sure a tap cannot
                    // fire another request.
                    resendTextView.setVisibility(View.INVISIBLE);
                    resendTextView.setOnClickListener(null);
                    utilities.createToastMessage(activity, activity.getApplicationContext().getResources().getString(R.string.status_200_authenticationemail_get_message_string),Toast.LENGTH_SHORT);
                    break;

                case 400:
                    break;

                // Connection errors all leave status_code at 0, so they are told apart by the result text
                default:

                    if(results.equals("CTE")){
                        utilities.createToastMessage(activity, activity.getApplicationContext().getResources().getString(R.string.connect_exception_message_string), Toast.LENGTH_SHORT);
                        break;
                    }

                    if(results.equals("CTE")){
                        utilities.createToastMessage(activity, activity.getApplicationContext().getResources().getString(R.string.socket_exception_message_string), Toast.LENGTH_SHORT);
                        break;
                    }

                    // Covers both IOException and every other exception caught in doInBackground.
                    if(results.equals("SW")){
                        utilities.createToastMessage(activity, activity.getApplicationContext().getResources().getString(R.string.something_wrong_message_string), Toast.LENGTH_SHORT);
                        break;
                    }
                    break;
            }
        }
    }
}
