// Stand-in for GCM's delivery to the device (GCM's servers and the connection the device keeps to them are not had here).
// The GCM server's part is the backend stand-in's: it holds what the app's server queued for the user whose registration id
// this is (GET https://android.googleapis.com/gcm/{registration id}); a payload queued while no registration of the user is
// active waits until one is. deliver() fetches it for this device's registration (GCMRegistrar) and hands each payload to the
// app as GCM does: a com.google.android.c2dm.intent.RECEIVE intent with the payload in the "message" extra, to
// <package>.GCMIntentService. The device's loop calls it whenever the running app is idle (Screens, in the start and the tests).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

public final class GCMConnection {

	private static final String TAG = "GCMConnection";

	private GCMConnection() {
	}

	/** Hands the app what waits for this device's registration; returns how many payloads that was. */
	public static int deliver(Context context) {
		String registrationId = GCMRegistrar.getRegistrationId(context);
		if (registrationId.isEmpty()) return 0;
		JSONArray payloads;
		try {
			Response response = new OkHttpClient().newCall(new Request.Builder().url("https://android.googleapis.com/gcm/" + registrationId).build()).execute();
			if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
			payloads = new JSONArray(response.body().string());
		} catch (IOException | JSONException e) {
			Log.w(TAG, "GCM not reached: " + e);
			return 0;
		}
		for (int i = 0; i < payloads.length(); i++) {
			Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE).putExtra("message", payloads.optJSONObject(i).toString());
			context.startService(intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService"));
		}
		return payloads.length();
	}
}
