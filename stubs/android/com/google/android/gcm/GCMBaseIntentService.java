// Stand-in for the GCM client library's GCMBaseIntentService (not served here): the app's
// GCMIntentService extends it. It turns the intents GCM would send into the callbacks:
// com.google.android.c2dm.intent.REGISTRATION with "error" -> onError, with "unregistered" ->
// onUnregistered, with "registration_id" -> onRegistered; com.google.android.c2dm.intent.RECEIVE
// (the message in its extras) -> onMessage. GCMRegistrar sends the registration intents; push
// messages are delivered by starting the service with a RECEIVE intent.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

	private static final String TAG = "GCMBaseIntentService";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + String.join(",", senderIds));
		this.senderIds = senderIds.clone();
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
			String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
			String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
			// Every error goes to onError here; the library retries SERVICE_NOT_AVAILABLE with
			// backoff after telling onRecoverableError.
			if (error != null) {
				Log.i(TAG, "registration error: " + error);
				onError(context, error);
			} else if (unregistered != null) {
				onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
			} else if (registrationId != null) {
				GCMRegistrar.storeRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else {
				Log.w(TAG, "registration intent without registration_id, unregistered or error");
			}
		} else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			// Deleted-messages notices are not told apart here; the library hands them to
			// onDeletedMessages instead of onMessage.
			onMessage(context, intent);
		} else {
			Log.w(TAG, "not a GCM intent (" + action + "), senders " + Arrays.toString(senderIds));
		}
	}
}
