/*
 * Marks one question as flagged on the backend with an authenticated JSON PUT sent from a
 * background thread, and reports the outcome only through the log. The constructor captures the
 * user's credentials and the question id. onPreExecute logs the id, and doInBackground builds the
 * body, sends the request and keeps the HTTP status in status_code. onPostExecute then maps that
 * status to a log message. Every failure to reach the server becomes status 0, so a timeout cannot
 * be told apart from other errors.
 */
package com.norroza.utilities;

import android.os.AsyncTask;
import android.util.Log;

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

public class FlagPut extends AsyncTask<Void,Void,Integer> {
    String question_id;
    int status_code = 0;
    String userId;
    String password;

    private String TAG = "FLAGPUT";

    public FlagPut(String userId, String password, String question_id) {
        super();
        this.userId = userId;
        this.password = password;
        this.question_id = question_id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i(TAG, "QUESTION_ID: " + question_id);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        JSONObject jsonObject = new JSONObject();

        try {
            // The payload never varies: every call sends {"flag_status":"flagged"}, and only the
            // question id in the URL selects what is flagged.
            jsonObject.put("flag_status", "flagged");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            OkHttpClient client = new OkHttpClient();
            // Each task builds its own client, which waits up to 10 s to connect and 30 s between
            // reads before throwing SocketTimeoutException.
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

            // question_id is appended unencoded, so it must already be a valid path segment.
            URL url = new URL("https://backend.example/api/flag/" + question_id);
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

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so this catch must stay ahead of the
            // IOException one for timeouts to be logged at error level rather than debug.
            Log.e("SoTimeoutException: ", e.toString());
            status_code = 0;
        } catch (IOException e) {
            Log.d("IOException: ", e.toString());
            status_code = 0;
        } catch (Exception e) {
            Log.d("IOException: ", e.toString());
            status_code = 0;
        }
        return status_code;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Any code other than the five listed, such as 403 or 404, falls through and logs nothing.
        switch (result) {
            case 200: // Server returns 200 OK
                Log.i(TAG, "STATUS CODE:200 Flag successful.");
                break;
            case 400: // Server returns 400 BAD REQUEST
                Log.i(TAG, "STATUS CODE:400 Bad Request - Not all required fields had been set in JSON payload or invalid bookmark_status set.");
                break;
            case 401: // Server returns 401 UNAUTHORIZED
                Log.i(TAG, "STATUS CODE:401 HTTP Basic Authentication failed.");
                break;
            case 500: // Server returns 500 INTERNAL SERVER ERROR
                Log.i(TAG, "STATUS CODE:500 Internal Server Error.");
                break;
            case 0:
                Log.i(TAG, "STATUS CODE:0 Something wrong!");
                break;
        }
    }
}
