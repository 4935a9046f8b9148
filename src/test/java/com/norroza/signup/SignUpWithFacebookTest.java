/*
 * Runs the Facebook branch of log-in for an account with no link yet, with a simulated GPS fix. It
 * goes through the Facebook sign-up screens to MainPage, then checks the account the server
 * returns.
 */
package com.norroza.signup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.norroza.Entrance;
import com.norroza.Screens;
import com.norroza.mainpage.MainPage;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Facebook sign-up: the Facebook log-in of an account that has no Norroza account yet (GET /api/fbuser/ answers 204) leads
 * through the Facebook sign-up steps to the new account.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpWithFacebookTest {

	private final Screens screens = new Screens();

	@Before
	public void startBackend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	@Test
	public void signUpWithFacebookFromTheDevicesCountry() throws Exception {
		// The fix is simulated before Entrance starts, so the sign-up screens find it when they
		// show the country.
		Location helsinki = new Location(LocationManager.GPS_PROVIDER);
		helsinki.setLatitude(60.1699);
		helsinki.setLongitude(24.9384);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(helsinki);

		// Names the Facebook account the app sees as signed in; this one has no linked account, so
		// log-in turns into sign-up.
		System.setProperty("facebook.account", "kai@example.com");
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_log_in_button");
		screens.click("login_facebook_linearlayout");
		assertEquals(SignUp_WithFB_Step_1_b.class, screens.front().getClass());
		// LocationService's country replaces the device locale's
		assertEquals("Finland", ((TextView) screens.find("sign_up_step_1_countries_content_textview")).getText().toString());
		screens.click("sign_up_step_1_next_button");
		// The preset native language follows the country: Finland gives Finnish.
		assertEquals("Finnish", ((TextView) screens.find("sign_up_withfb_step_1_native_language_content_textview")).getText().toString());
		screens.click("sign_up_withfb_step_1_next_button");
		// The spoken language is picked on step 2 and the one to learn on step 3, matching the
		// Spoken and Interested arrays below.
		screens.click("Arabic");
		screens.click("sign_up_step_2_next_button");
		screens.click("Albanian");
		screens.click("sign_up_withfb_step_3_sign_up_button");
		assertEquals(MainPage.class, screens.front().getClass());

		// Name and Facebook id come from the Facebook account; country, native language and city
		// follow the simulated fix.
		JSONObject account = SignUpWithEmailTest.storedAccount(), user = account.getJSONObject("User");
		assertEquals("200000000000001", user.getString("fb_id"));
		assertEquals("Kai Virta", user.getString("name"));
		assertEquals("FI", user.getString("assoc_country"));
		assertEquals("fi", user.getString("native_language"));
		assertEquals("Helsinki", user.getString("city"));
		assertEquals("[{\"language\":\"ar\"}]", account.getJSONArray("Spoken").toString());
		assertEquals("[{\"language\":\"sq\"}]", account.getJSONArray("Interested").toString());
	}
}
