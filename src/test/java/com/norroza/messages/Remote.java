package com.norroza.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norroza.Screens;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * What happens away from the device under test: other users' calls to the backend stand-in, the
 * log-in whose id and token a session keeps, and GCM handing the pushes the backend queued for
 * the user to the app.
 */
final class Remote {

	/** Logs a seed user in as SignUp_LogIn does (without keeping the session) and returns {id, token}. */
	static String[] login(String email, String password) throws Exception {
		JSONObject o = new JSONObject(call("GET", "/api/login/", new String[] {email, password}, null));
		return new String[] {o.getString("id"), o.getString("norroza_authtoken")};
	}

	/** Keeps the session in USER_DATA as the log-in does. */
	static void signIn(String[] user) {
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
				.putString("USER_NORROZA_ID", user[0]).putString("USER_NORROZA_AUTHTOKEN", user[1]).commit();
	}

	/** One backend call as user; a form body is url-encoded (JSON for PUT). Returns the body of a 2xx, else "HTTP code". */
	static String call(String method, String path, String[] user, String form) throws Exception {
		RequestBody body = form == null ? null : RequestBody.create(MediaType.parse(method.equals("PUT") ? "application/json" : "application/x-www-form-urlencoded"), form);
		Response response = new OkHttpClient().newCall(new Request.Builder().url("https://api.example" + path).method(method, body)
				.addHeader("Authorization", Credentials.basic(user[0], user[1])).build()).execute();
		return response.code() / 100 == 2 ? response.body().string() : "HTTP " + response.code();
	}

	/**
	 * GCM's part: fetches what the backend queued for the user (GET /api/pushqueue/) and delivers
	 * each payload as GCM does, a com.google.android.c2dm.intent.RECEIVE intent with the "message"
	 * extra to GCMIntentService, while top is the activity in front. Returns the payloads.
	 */
	static JSONArray deliverPushes(Screens screens, String[] user, ComponentName top) throws Exception {
		JSONArray pushes = new JSONArray(call("GET", "/api/pushqueue/", user, null));
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = top;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		for (int i = 0; i < pushes.length(); i++) {
			context.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(context, "com.norroza.GCMIntentService")
					.putExtra("message", pushes.getJSONObject(i).toString()));
			screens.settle();
			// The intent service works on its own looper: wait for it, then for what it posted.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
			}
			screens.settle();
		}
		return pushes;
	}

	static ComponentName front(Screens screens) {
		return screens.front().getComponentName();
	}
}
