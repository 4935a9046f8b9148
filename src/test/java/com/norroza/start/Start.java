/*
 * Runs StartSession through JUnit from a plain main method, prints the stack trace of each
 * failure, and exits with status 0 when the run succeeded and 1 otherwise.
 */
package com.norroza.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app: the manifest's launcher in Robolectric (StartSession) with the backend stand-in,
 * showing each screen and taking the user's touches from standard input.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		Result result = new JUnitCore().run(StartSession.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
