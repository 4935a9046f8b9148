// Stand-in for the GCM client library's intent names (not served here): the actions and extras of
// the intents GCM sends to the app's GCMIntentService.
package com.google.android.gcm;

/**
 * Package-private here, whereas the library's GCMConstants is public.
 */
final class GCMConstants {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private GCMConstants() {
	}
}
