/*
 * Sends a user's new status for one notification to the backend as an authenticated JSON PUT on a
 * background thread. doInBackground stores the HTTP outcome in status_code and returns a result
 * string: the response body on 200, the api tag on 400 or 401, and otherwise "CTE" or "SW" with
 * status_code reset to 0. onPostExecute acts only on a 200, where it reads notification_id and
 * notification_status back from the body and logs them. No outcome reaches the caller or the
 * screen.
 */
package com.norroza.utilities;

import android.os.AsyncTask;

import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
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

public class NotificationPut extends AsyncTask<Void, Void, String> {

    String notification_id, notification_status, userId, password;
    /**
     * Written in doInBackground and read in onPostExecute; 0 covers timeouts, I/O errors and every
     * status outside 200, 400 and 401.
     */
    int status_code;
    String api = "NOTIFICATION_PUT";

    public NotificationPut(String notification_id, String notification_status, String userId, String password) {
        super();
        this.userId = userId;
        this.password = password;
        this.notification_id = notification_id;
        this.notification_status = notification_status;
    }

    /**
     * Nothing needs preparing on the main thread before the request.
     */
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Void... params) {

        String results = null;
        JSONObject jsonObject = new JSONObject();

        // notification_status is sent exactly as passed, with no check here; a null value leaves
        // the key out of the body.
        try {
            //save Json Object
            jsonObject.put("notification_status", notification_status);
            NorrozaApplication.log_i("SAVE_JSON_OBJECT", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

            // notification_id is appended unencoded, so it must already be a valid path segment.
            URL url = new URL("https://backend.example/api/notification/" + notification_id);
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            // Initiate COMPLETE request to server (Complete == put request + basic authentication)
            String base_64_credentials = Credentials.basic(userId, password);
            RequestBody body = RequestBody.create(JSON, jsonObject.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .put(body)
                    .addHeader("Authorization", base_64_credentials) // HTTP Basic Authentication
                    .build();

            Response response = client.newCall(request).execute();
            status_code = response.code();

            switch (status_code) {
                case 200: // Server returns 200 OK
                    // Only a 200 reads the body; for other statuses the body is never read.
                    results = response.body().string();
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
                    NorrozaApplication.log_i("JSON", results);
                    break;
                case 400: // Server returns 400 BAD REQUEST
                    results = api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload or invalid notification_status set.");
                    break;
                case 401: // Server returns 401 UNAUTHORIZED
                    results = api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                    break;
                default:
                    // Example: a 500 reaches default, so status_code becomes 0 and results becomes
                    // "SW" before the log line, which therefore reports STATUS_CODE_0.
                    status_code = 0;
                    results = "SW";
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                    break;
            }

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends IOException, so this catch has to come first for
            // timeouts to yield "CTE".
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
        // The two values read back are only logged. The local names shadow the fields, so the
        // task's own fields keep their constructed values.
        if (results != null) {
            switch (status_code) {
                case 200: // Server returns 200 OK

                    JSONParser mJSONParser = new JSONParser();

                    String notification_id;
                    String notification_status;

                    notification_id = mJSONParser.getJSONObjectResults(results, "notification_id");
                    notification_status = mJSONParser.getJSONObjectResults(results, "notification_status");

                    NorrozaApplication.log_i("notification_id", notification_id);
                    NorrozaApplication.log_i("notification_status", notification_status);

                    break;
                default:
                    break;
            }
        }
    }
}
