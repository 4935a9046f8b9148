// Stand-in for Google Analytics v3 EasyTracker (not served here): screen starts and stops are
// written to the log only; nothing is recorded or sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	private EasyTracker() {
	}

	/**
	 * The library's v3 EasyTracker reads its settings from analytics.xml; this stub reads none.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (context == null) throw new NullPointerException("context");
		if (instance == null) instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.i(TAG, "activityStart " + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		Log.i(TAG, "activityStop " + activity.getClass().getName());
	}
}
