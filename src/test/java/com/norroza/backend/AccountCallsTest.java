/*
 * Drives the app's UserGet and SettingPut tasks against BackendServer after a real log-in, then
 * reads back what those tasks wrote to the USER_DATA preferences. The @Before restarts the server,
 * logs in as Yuki and keeps the returned id and the token that logIn stored. Each test executes
 * its tasks and calls screens.settle before asserting, because the tasks finish asynchronously.
 */
package com.norroza.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.norroza.Screens;
import com.norroza.utilities.SettingPut;
import com.norroza.utilities.UserGet;
import com.norroza.utilities.Utilities;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account calls of the app's own AsyncTasks against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountCallsTest {

	private final Screens screens = new Screens();
	private SharedPreferences userData;
	private String id, token;

	@Before
	public void logIn() throws Exception {
		BackendServer.stop();
		BackendServer.start();
		userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		id = Screens.logIn("yuki@example.com", "yuki1234");
		// Read only after logIn, because the token exists only once the log-in has stored it.
		token = userData.getString("USER_NORROZA_AUTHTOKEN", "");
	}

	@Test
	public void userGetStoresTheAccount() {
		new UserGet("TEST", userData, new Utilities(), id, token).execute();
		screens.settle();
		assertEquals("Yuki Tanaka", userData.getString("USER_NAME", null));
		assertEquals("ja", userData.getString("USER_NATIVE_LANGUAGE", null));
		assertTrue(userData.getInt("USER_LEVEL", 0) > 0);
	}

	@Test
	public void userGetRefusedKeepsWhatWasStored() {
		new UserGet("TEST", userData, new Utilities(), id, token).execute();
		screens.settle();
		// Both calls are refused: one has a bad token, the other pairs Yuki's token with user id
		// 2. A single settle covers both, and the name and language from the first fetch must
		// survive.
		new UserGet("TEST", userData, new Utilities(), id, "wrong").execute();
		new UserGet("TEST", userData, new Utilities(), "2", token).execute();
		screens.settle();
		assertEquals("Yuki Tanaka", userData.getString("USER_NAME", null));
		assertEquals("ja", userData.getString("USER_NATIVE_LANGUAGE", null));
	}

	@Test
	public void settingPutStoresTheServersAnswer() {
		new SettingPut(userData, id, token, "fb_share_answer", true).execute();
		screens.settle();
		// Each assert uses the opposite default, so a missing key fails as well as a wrong value.
		assertTrue(userData.getBoolean("USER_SETTING_FB_SHARE_ANSWER", false));
		new SettingPut(userData, id, token, "fb_share_answer", false).execute();
		screens.settle();
		assertFalse(userData.getBoolean("USER_SETTING_FB_SHARE_ANSWER", true));
	}
}
