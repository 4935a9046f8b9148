// Stand-in for Google Play services' ConnectionResult (not served here): the outcome handed to
// GoogleApiClient.OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int INTERNAL_ERROR = 8;
	public static final int NETWORK_ERROR = 7;

	private final int errorCode;
	private final String errorMessage;

	public ConnectionResult(int errorCode) {
		this(errorCode, null);
	}

	public ConnectionResult(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isSuccess() {
		return errorCode == SUCCESS;
	}

	/** Nothing here can be resolved by starting another activity. */
	public boolean hasResolution() {
		// The library's hasResolution is true when a resolution PendingIntent is attached; this
		// stub never has one.
		return false;
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + errorCode + ", message=" + errorMessage + "}";
	}
}
