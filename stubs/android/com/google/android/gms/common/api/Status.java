// Stand-in for Google Play services' Status (not served here): the success or failure of one call
// made through the Places stand-in.
package com.google.android.gms.common.api;

public final class Status implements Result {

	public static final int SUCCESS = 0;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int ERROR = 13;
	public static final int INTERRUPTED = 14;
	public static final int TIMEOUT = 15;
	public static final int CANCELED = 16;
	public static final int API_NOT_CONNECTED = 17;

	public static final Status RESULT_SUCCESS = new Status(SUCCESS);

	private final int statusCode;
	private final String statusMessage;

	public Status(int statusCode) {
		this(statusCode, null);
	}

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public boolean isSuccess() {
		// Only code 0 counts as success here, whereas Play services' Status also treats negative
		// codes such as SUCCESS_CACHE as success.
		return statusCode == SUCCESS;
	}

	public boolean isCanceled() {
		return statusCode == CANCELED;
	}

	public boolean isInterrupted() {
		return statusCode == INTERRUPTED;
	}

	@Override
	public Status getStatus() {
		return this;
	}

	@Override
	public String toString() {
		return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
	}
}
