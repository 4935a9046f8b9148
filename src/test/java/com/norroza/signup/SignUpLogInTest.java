/*
 * Runs the app's log-in screen under Robolectric against a server restarted before each test. It
 * checks the outcome in the activity in front, in the USER_DATA and CACHE_DATA preferences, and in
 * the GCM registration.
 */
package com.norroza.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;


import com.google.android.gcm.GCMRegistrar;
import com.norroza.Entrance;
import com.norroza.Screens;
import com.norroza.mainpage.MainPage;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log-in with e-mail (and a refused one), log-out, and the Facebook log-in of a linked account. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLogInTest {

	private final Screens screens = new Screens();
	private final SharedPreferences userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

	@Before
	public void startBackend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	/**
	 * Expects the log-in screen in front; the e-mail is fixed and only the password varies.
	 */
	private void logIn(String password) {
		screens.type("login_email_autocompletetextview", "yuki@example.com");
		screens.type("login_password_edittext", password);
		screens.click("login_login_button");
	}

	@Test
	public void logInWithEmailAfterAWrongPassword() {
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_log_in_button");
		logIn("wrong");
		assertNotNull(screens.dialog());
		assertNotNull(screens.find("Log-in failed"));
		// Back closes the failure dialog, and the retry types both fields again.
		screens.back();

		logIn("yuki1234");
		assertEquals(MainPage.class, screens.front().getClass());
		assertEquals("1", userData.getString("USER_NORROZA_ID", ""));
		assertEquals("email", userData.getString("USER_DATA_USER_IS_LOGGED_WITH", ""));
		// Remembered e-mails are kept as one string; with a single address it reads as a comma
		// followed by that address.
		assertEquals(",yuki@example.com", RuntimeEnvironment.getApplication().getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE)
				.getString("CACHE_DATA_LOGIN_EMAIL_LIST", ""));
		// The log-in finished the logged-out start page: back leaves the app.
		screens.back();
		assertNull(screens.front());
	}

	@Test
	public void logOutFromTheMainPagesMenu() {
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_log_in_button");
		logIn("yuki1234");
		// Registration is checked on the activity in front, right after the log-in reaches it.
		assertTrue(GCMRegistrar.isRegistered(screens.front()));
		// GCMIntentService.onRegistered sent the registration id to the backend
		assertTrue(userData.getBoolean("IS_REGISTERED_GCM", false));
		screens.click("custom_title_bar_left_imageview_button");
		screens.click("Log out");
		// Logging out returns to Entrance, drops the stored id and undoes the GCM registration.
		assertEquals(Entrance.class, screens.front().getClass());
		assertFalse(userData.contains("USER_NORROZA_ID"));
		assertFalse(GCMRegistrar.isRegistered(screens.front()));
	}

	@Test
	public void facebookLogInAsALinkedAccountReachesTheMainPage() {
		// Li Wei's Facebook account is the one signed in on the phone
		System.setProperty("facebook.account", "li@example.com");
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_log_in_button");
		// The Facebook row logs in with no typed password; the linked account's id and the "fb"
		// method are stored.
		screens.click("login_facebook_linearlayout");
		assertEquals(MainPage.class, screens.front().getClass());
		assertEquals("4", userData.getString("USER_NORROZA_ID", ""));
		assertEquals("fb", userData.getString("USER_DATA_USER_IS_LOGGED_WITH", ""));
	}
}
