/*
 * Carries one backend request from construction to callback: the constructor stores its parts, and
 * doInBackground builds and runs it with HTTP basic authentication from userId and password.
 * onPostExecute then passes api, status_code and the result string to the listener on the main
 * thread. Like any AsyncTask, an instance can be executed only once.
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

import org.json.JSONObject;

/**
 * One live-help call to the backend (requests, calls, ratings, language pairs), used by
 * AskNorrozaLive and the Norroza Live tab. GET without a body; PUT with a JSON body; POST with a
 * multipart body. The result goes to the listener on the main thread: the body on 200, the api
 * name on any other answer, "CTE" (timeout) or "SW" (other failure) with status 0.
 */
public class LiveHelpCall extends AsyncTask<Void, Void, String> {

	public interface Listener {
		void onLiveHelpCallResult(String api, int status_code, String results);
	}

	private final String TAG = "LiveHelpCall";

	String api;
	int status_code;
	String path;
	JSONObject putBody;
	RequestBody postBody;
	String userId;
	String password;
	Listener listener;

	/**
	 * @param path     the part after /api/, e.g. "livehelprequest/12"
	 * @param putBody  the JSON body of a PUT, or null
	 * @param postBody the multipart body of a POST, or null (with putBody null too: a GET)
	 */
	public LiveHelpCall(String api, String path, JSONObject putBody, RequestBody postBody, String userId, String password, Listener listener) {
		this.api = api;
		this.path = path;
		this.putBody = putBody;
		this.postBody = postBody;
		this.userId = userId;
		this.password = password;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		String results;
		try {
			OkHttpClient client = new OkHttpClient();
			client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
			client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
			URL url = new URL("https://api.example/api/" + path);
			// The same credentials are sent whatever the method.
			Request.Builder request = new Request.Builder()
					.url(url)
					.addHeader("Authorization", Credentials.basic(userId, password));
			// putBody wins when both bodies are given; with neither, the builder keeps its default
			// GET.
			if (putBody != null) {
				request.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), putBody.toString()));
			} else if (postBody != null) {
				request.post(postBody);
			}
			Response response = client.newCall(request.build()).execute();
			status_code = response.code();
			if (status_code == 200) {
				results = response.body().string();
				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), api + " successful.");
				NorrozaApplication.log_i("JSON", results);
			} else {
				// Every non-200 status, 4xx and 5xx alike, returns the api name with the real
				// status code, so the listener can tell the cases apart.
				results = api;
				NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), api + " refused.");
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a subclass of IOException, so it is caught first to report
			// "CTE" instead of "SW".
			NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
			status_code = 0;
			results = "CTE";
		} catch (IOException e) {
			NorrozaApplication.log_i("IOException: ", e.toString());
			status_code = 0;
			results = "SW";
		}
		return results;
	}

	@Override
	protected void onPostExecute(String results) {
		// The listener must be non-null.
		listener.onLiveHelpCallResult(api, status_code, results);
	}
}
