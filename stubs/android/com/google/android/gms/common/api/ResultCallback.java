// Stand-in for Google Play services' ResultCallback (not served here): receives a PendingResult's
// result on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

	void onResult(R result);
}
