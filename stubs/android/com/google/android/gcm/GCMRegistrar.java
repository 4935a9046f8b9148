// Stand-in for the GCM client library's GCMRegistrar (not served here). There is no GCM server:
// register() makes a registration id locally (the one made before, until unregister()), stores it
// in the app's SharedPreferences "gcm_stand_in", and delivers it as GCM would, by starting the app's
// <package>.GCMIntentService with a com.google.android.c2dm.intent.REGISTRATION intent; unregister()
// does the same with the "unregistered" extra. Pushes come through GCMConnection.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Base64;

public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";
	static final String PREFERENCES = "gcm_stand_in";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_LAST_REGISTRATION_ID = "last_registration_id";
	private static final String KEY_SENDER_IDS = "sender_ids";
	private static final String KEY_ON_SERVER = "registered_on_server";
	private static final SecureRandom RANDOM = new SecureRandom();

	private GCMRegistrar() {
	}

	/** Makes and stores a registration id for the senders (keeps the one there is), then delivers it to GCMIntentService. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) throw new IllegalArgumentException("no sender id given");
		for (String s : senderIds) {
			if (s == null || s.isEmpty()) throw new IllegalArgumentException("empty sender id");
		}
		String registrationId = getRegistrationId(context);
		if (registrationId.isEmpty()) {
			byte[] bytes = new byte[48];
			RANDOM.nextBytes(bytes);
			registrationId = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		}
		storeRegistrationId(context, registrationId);
		prefs(context).edit().putString(KEY_SENDER_IDS, String.join(",", senderIds)).commit();
		Log.i(TAG, "registered for " + String.join(",", senderIds));
		Intent intent = serviceIntent(context, GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}

	/** Drops the stored registration id, then tells GCMIntentService with the "unregistered" extra. */
	public static void unregister(Context context) {
		// The library clears the id only when GCM's unregistered callback arrives; here it is
		// cleared at once, so the service's later clear finds none and hands back the last id.
		clearRegistrationId(context);
		Log.i(TAG, "unregistered");
		Intent intent = serviceIntent(context, GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMConstants.EXTRA_UNREGISTERED, context.getPackageName());
		context.startService(intent);
	}

	/** The stored registration id, or "" if there is none. */
	public static String getRegistrationId(Context context) {
		// The library also returns "" after the app's version changes, so the app registers again;
		// this stub keeps the id across versions.
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return !getRegistrationId(context).isEmpty();
	}

	public static boolean isRegisteredOnServer(Context context) {
		// The library lets this flag expire after its on-server lifespan; here it holds until set
		// to false.
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	static void storeRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
	}

	/** Drops the current id and returns the one that was dropped last (for onUnregistered). */
	static String clearRegistrationId(Context context) {
		SharedPreferences p = prefs(context);
		String current = p.getString(KEY_REGISTRATION_ID, "");
		if (current.isEmpty()) return p.getString(KEY_LAST_REGISTRATION_ID, "");
		p.edit().remove(KEY_REGISTRATION_ID).putString(KEY_LAST_REGISTRATION_ID, current).commit();
		return current;
	}

	private static Intent serviceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
