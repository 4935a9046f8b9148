/*
 * Deactivates this device's push registration on the backend and, when the server accepts, signs
 * the user out of the app. onPreExecute and onPostExecute bracket the request with calls to the
 * loading dialog helper. doInBackground sends an authenticated JSON PUT and records the outcome as
 * a status in the status_code field plus a result string, and onPostExecute branches on that
 * field. A 200 runs the full sign-out, while 0, 400 and 401 hand the result string to the response
 * dialog helper.
 */
package com.norroza.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.norroza.Entrance;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.mainpage.MainPage;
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

public class GCMPut extends AsyncTask<Void, Void, String> {

    Utilities utilities = new Utilities();
    /**
     * Written on the background thread and read in onPostExecute; 0 stands for every failure,
     * including any server status other than 200, 400 and 401.
     */
    int status_code = 0;
    LoadingProgressDialog loadingProgressDialog;
    /**
     * Used as the result string for 400 and 401 in place of a response body.
     */
    String api = "GCM_PUT";
    Activity activity;
    SharedPreferences userData;
    String gcm_reg_id, userId, passord, userFBId;

    public GCMPut(LoadingProgressDialog loadingProgressDialog, Activity activity,
                  String reg_id, String uId, String uPassord, String uFBId, SharedPreferences uData) {
        super();
        this.loadingProgressDialog = loadingProgressDialog;
        this.activity = activity;
        this.gcm_reg_id = reg_id;
        this.userId = uId;
        this.passord = uPassord;
        this.userFBId = uFBId;
        this.userData = uData;
    }

    @Override
    protected void onPreExecute() {
        utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
    }

    @Override
    protected String doInBackground(Void... params) {

        JSONObject jsonObject = new JSONObject();

        // The body is always {"status":"deactivated"}, and the registration id in the URL selects
        // which record changes.
        try {
            //save Json Object
            jsonObject.put("status", "deactivated");
            NorrozaApplication.log_i("SAVE_JSON_OBJECT", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String response_json = null;

        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

            // Credentials below are taken from MainPage's static userId and password, so those
            // must be set before this task runs.
            URL url = new URL("https://backend.example/api/gcm/" + gcm_reg_id);

            // Requires credentials (Credentials = User & Password)
            String base_64_credentials = Credentials.basic(MainPage.userId, MainPage.password);

            // Initiate COMPLETE request to server (Complete == put request + basic authentication)
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .put(body)

                    // HTTP Basic Authentication
                    .addHeader("Authorization", base_64_credentials)
                    .build();

            Response response = client.newCall(request).execute();
            status_code = response.code();

            NorrozaApplication.log_i("GEM_PUT_URL", "https://backend.example/api/gcm/" + gcm_reg_id);

            // Example: a 404 lands in default, which rewrites status_code to 0 and the result to
            // "SW", so onPostExecute routes it to case 0.
            switch (status_code) {
                case 200: // Server returns 200 OK
                    // Only a 200 reads the body; that JSON is what onPostExecute parses for
                    // reg_id, user_id and status.
                    response_json = response.body().string();
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
                    NorrozaApplication.log_i("JSON", response_json);
                    break;
                case 400: // Server returns 400 BAD REQUEST
                    response_json = api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid bookmark_status set.");
                    break;
                case 401: // Server returns 401 UNAUTHORIZED
                    response_json = api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                    break;
                default:
                    status_code = 0;
                    response_json = "SW";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                    break;
            }

        } catch (SocketTimeoutException e) {
            // A timeout yields "CTE" instead of "SW". This catch must come before the IOException
            // one because SocketTimeoutException is its subclass.
            NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            status_code = 0;
            response_json = "CTE";
        } catch (IOException e) {
            NorrozaApplication.log_i("IOException: ", e.toString());
            status_code = 0;
            response_json = "SW";
        } catch (Exception e) {
            NorrozaApplication.log_i("Exception: ", e.toString());
            status_code = 0;
            response_json = "SW";
        }
        return response_json;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onPostExecute(String results) {
        // Called with 1 once the request has finished, pairing with the call that passes 0 in
        // onPreExecute.
        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

        if (results != null) {
            // Switches on the field, not on results, because results only carries the body or code
            // that goes with the status.
            switch (status_code) {
                case 0:
                    utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);
                    break;
                case 200: // Server returns 200 OK
                    // The device is unregistered locally only after the server confirms
                    // deactivation, so a failed PUT leaves the registration in place.
                    GCMRegistrar.unregister(activity);

                    JSONParser jsonParser = new JSONParser();
                    // These three values are only logged; nothing below depends on them.
                    String reg_id = jsonParser.getJSONObjectResults(results, "reg_id");
                    String user_id = jsonParser.getJSONObjectResults(results, "user_id");
                    String status = jsonParser.getJSONObjectResults(results, "status");
                    NorrozaApplication.log_i("reg_id_in_GCM_PUT", reg_id);
                    NorrozaApplication.log_i("user_id_in_GCM_PUT", user_id);
                    NorrozaApplication.log_i("status_in_GCM_PUT", status);

                    // Logout Facebook user
                    if (userFBId != null && !userFBId.equals("") && !userFBId.equals("null")) {
                        // Reached only when userFBId is non-empty and not the literal "null"; only
                        // then is any active session closed and its token cleared.
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                    }

                    // do Clear user preferences
                    SharedPreferences.Editor editor = userData.edit();
                    // commit writes synchronously, so the cleared preferences are on disk before
                    // the next screen starts.
                    editor.clear().commit();

                    // Clear Application Data
                    NorrozaApplication.getInstance().clearApplicationData();

                    // Return to the entrance screen
                    Intent intent = new Intent(activity.getApplicationContext(), Entrance.class);
                    // CLEAR_TASK combined with NEW_TASK replaces the whole back stack with the
                    // entrance screen, so Back cannot return to signed-in screens. CLEAR_TASK
                    // needs API 11, which is why this method targets Honeycomb.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    activity.finish();
                    activity.startActivity(intent);

                    break;
                case 400: // Server returns 400 BAD REQUEST
                    utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);
                    break;
                case 401: // Server returns 401 UNAUTHORIZED
                    utilities.createHttpResponseDialog(status_code, results, activity, 0, activity);
                    break;
            }
        }
    }
}
