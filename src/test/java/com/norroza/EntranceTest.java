/*
 * Checks where Entrance sends a user at launch. With nothing in USER_DATA it stays in front and
 * shows the sign-up tutorial text and the log-in button. With an id and a token stored, it routes
 * to MainPage. Each test builds its own Screens, and start settles the app before the assertions
 * read the front activity.
 */
package com.norroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.norroza.mainpage.MainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntranceTest {

	@Test
	public void loggedOutShowsTheSignUpStart() {
		Screens screens = new Screens();
		screens.start(Entrance.class, new Intent());
		assertEquals(Entrance.class, screens.front().getClass());
		// find looks for a visible view whose resource id has this name, and falls back to one
		// whose text equals it, so both ids here are resource entry names.
		assertNotNull(screens.find("fragment_sign_up_main_tutorial_tab_4_textview"));
		assertNotNull(screens.find("entrance_log_in_button"));
	}

	@Test
	public void storedCredentialsRouteToTheMainPage() {
		// The values must be in place before start, because Entrance reads them while start
		// settles; commit writes them synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).edit()
				.putString("USER_NORROZA_ID", "1").putString("USER_NORROZA_AUTHTOKEN", "token").commit();
		Screens screens = new Screens();
		screens.start(Entrance.class, new Intent());
		// settle follows the activity Entrance starts, so front() is whatever Entrance routed to,
		// not Entrance itself.
		assertEquals(MainPage.class, screens.front().getClass());
	}
}
