/*
 * Holds one response code and its message. isSuccess is true only for response 0, so every other
 * code, 7 included, is a failure.
 */
package com.norroza.inappbilling;

/**
 * The outcome of a billing call: the billing service's response code (0 = OK, 7 = item already
 * owned, ...) and a message for the log.
 */
public class IabResult {

	private int		response;
	private String	message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
