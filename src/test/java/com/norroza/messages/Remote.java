/*
 * Helpers that act outside the screens under test: logging seed users in to get their {id, token},
 * storing one pair as the device's session, and sending any authenticated backend request. Each
 * call builds a new OkHttpClient with HTTP basic auth from the pair it is given, so a test can act
 * as several users in turn while the device stays signed in as one.
 */
package com.norroza.messages;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What happens away from the screens under test: other users' calls to the backend stand-in, the
 * log-in whose id and token a session keeps.
 */
final class Remote {

	/** Logs a seed user in as SignUp_LogIn does (without keeping the session) and returns {id, token}. */
	static String[] login(String email, String password) throws Exception {
		JSONObject o = new JSONObject(call("GET", "/api/login/", new String[] {email, password}, null));
		// Index 0 is the id and index 1 the token, the order that signIn and call both read.
		return new String[] {o.getString("id"), o.getString("norroza_authtoken")};
	}

	/** Keeps the session in USER_DATA as the log-in does; the device registers for pushes unless it is registered, as Entrance does. */
	static void signIn(String[] user) {
		SharedPreferences userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// commit() writes synchronously, so a screen started next already sees the stored session.
		userData.edit().putString("USER_NORROZA_ID", user[0]).putString("USER_NORROZA_AUTHTOKEN", user[1]).commit();
		// Registration happens only while IS_REGISTERED_GCM is false, so switching accounts on a
		// registered device keeps the earlier registration.
		if (!userData.getBoolean("IS_REGISTERED_GCM", false)) GCMRegistrar.register(RuntimeEnvironment.getApplication(), "YOUR_GCM_SENDER_ID");
	}

	/** One backend call as user; a form body is url-encoded (JSON for PUT). Returns the body of a 2xx, else "HTTP code". */
	static String call(String method, String path, String[] user, String form) throws Exception {
		// A null form sends no body, as the GET calls do. PUT bodies are labelled JSON and all
		// other bodies form-encoded.
		RequestBody body = form == null ? null : RequestBody.create(MediaType.parse(method.equals("PUT") ? "application/json" : "application/x-www-form-urlencoded"), form);
		Response response = new OkHttpClient().newCall(new Request.Builder().url("https://api.example" + path).method(method, body)
				.addHeader("Authorization", Credentials.basic(user[0], user[1])).build()).execute();
		// Integer division maps 200 to 299 onto 2. Any other status returns text such as "HTTP
		// 400" instead of throwing, so callers check the text.
		return response.code() / 100 == 2 ? response.body().string() : "HTTP " + response.code();
	}
}
