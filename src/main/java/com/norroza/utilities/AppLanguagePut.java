/*
 * Sends the user's chosen app language to the server as an authenticated PUT keyed by the user id,
 * without any UI. doInBackground returns only the HTTP status, with 0 standing for any exception,
 * and onPostExecute logs it. A task built with isFirstTime true starts one more task on 400, 401
 * or 0, and that follow-up is built with false, so at most two requests are made for one change.
 */
package com.norroza.utilities;

import android.os.AsyncTask;

import com.norroza.application.NorrozaApplication;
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

public class AppLanguagePut extends AsyncTask<Void, Void, Integer>{

    private String TAG = "APPLANGUAGEPUT";
    private String userId;
    private String password;
    private String language;
    private boolean isFirstTime;

    /**
     * isFirstTime controls whether a failure may start a repeat; callers pass true for the first
     * attempt.
     */
    public AppLanguagePut(String userId, String password, String language, boolean isFirstTime){
        this.userId = userId;
        this.password = password;
        this.language = language;
        this.isFirstTime = isFirstTime;
    }

    /**
     * Starts at 0 and is set back to 0 on any exception, so a 0 result always means no HTTP
     * response was obtained.
     */
    int status_code = 0;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        JSONObject jsonObject	= new JSONObject();
        try {
            // The payload carries only the language value; the user is identified by the id in the
            // path and the Basic header.
            jsonObject.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try{
            URL url;
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

            url	=	new URL("https://dynamic.qa-api.example/api/applanguage/" + userId);

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());
            String finalToken	=	Credentials.basic(userId, password);

            Request request = new Request.Builder().url(url).put(requestBody).addHeader("Authorization", finalToken).build();
            Response response = okHttpClient.newCall(request).execute();
            // The response body is never read; only the status code is used.
            status_code = response.code();

        }  catch (SocketTimeoutException e) {
            NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            status_code = 0;
        } catch (IOException e) {
            NorrozaApplication.log_i("IOException: ", e.toString());
            status_code = 0;
        } catch (Exception e) {
            NorrozaApplication.log_i("Exception: ", e.toString());
            status_code = 0;
        }
        return status_code;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // A failed first attempt is retried once
        switch(result){

            case 200:
                NorrozaApplication.log_i(TAG, "STATUS CODE:200 Put request successful.");
                break;

            case 400:
                NorrozaApplication.log_i(TAG, "STATUS CODE:400 Bad Request - Not all required fields had been set in JSON payload.");
                if(isFirstTime)
                    new AppLanguagePut(userId, password, language, false).execute();
                break;

            case 401:
                NorrozaApplication.log_i(TAG, "STATUS CODE:401 HTTP Basic Authentication failed.");
                if(isFirstTime)
                    new AppLanguagePut(userId, password, language, false).execute();
                break;

            case 0:
                if(isFirstTime){
                    NorrozaApplication.log_i(TAG, "Failed 1");
                    new AppLanguagePut(userId, password, language, false).execute();
                }
                else
                    NorrozaApplication.log_i(TAG, "Failed 2");
                NorrozaApplication.log_i(TAG, "STATUS CODE:0 Something wrong!");
                break;
        }
    }
}
