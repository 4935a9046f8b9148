/*
 * Checks the earn-free-credits menu: its entries lead to the profile and invite screens, and the
 * fan-page bonus is granted once, only to an account connected to Facebook. Each test logs a seed
 * user in through MyContentTest.logIn, starts the menu screen, and reads its texts, the front
 * dialog and the backend's credit balance.
 */
package com.norroza.myqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.norroza.InviteFacebookFriends;
import com.norroza.menu.Menu_EarnFreeCredits;
import com.norroza.settings.Settings_OwnProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Earning free credits: each way leads to the screen that does it; the fan page's bonus comes once. */
@RunWith(RobolectricTestRunner.class)
public class EarnFreeCreditsTest extends MyContentTest {

	@Test
	public void eachWayLeadsToItsScreen() throws Exception {
		logIn("yuki");
		screens.start(Menu_EarnFreeCredits.class, new Intent());
		// Index 0 reads the first view with this id.
		assertEquals("Connect your account with Facebook: 50 credits", text("menu_earn_free_credits_connect_facebook_textview", 0));
		screens.click("menu_earn_free_credits_connect_facebook_linearlayout");
		assertEquals(Settings_OwnProfile.class, screens.front().getClass());
		screens.back();
		screens.click("menu_earn_free_credits_invite_friends_linearlayout");
		assertEquals(InviteFacebookFriends.class, screens.front().getClass());
	}

	@Test
	public void likingTheFanPageEarnsItsBonusOnce() throws Exception {
		// Yuki has no Facebook account (400)
		logIn("yuki");
		screens.start(Menu_EarnFreeCredits.class, new Intent());
		assertEquals("Like our page on Facebook: 25 credits", text("menu_earn_free_credits_like_fan_page_textview", 0));
		// The first user has no Facebook account, so the check that follows the return from the
		// fan page is refused, and the error dialog names the call and its status.
		likeTheFanPage();
		assertTrue(dialog().contains("FBPAGESTATUS_GET, error 400"));
		screens.click("OK");

		// Li Wei's account is connected to Facebook
		logIn("li");
		screens.start(Menu_EarnFreeCredits.class, new Intent());
		likeTheFanPage();
		assertEquals("Thank you for liking us: You earned 25 credits.", dialog());
		screens.click("OK");
		// The balance is read back as the logged-in user; 425 includes the 25 credits just earned.
		assertEquals(425, new JSONObject(call("GET", "/api/user/4", null)).getJSONObject("User").getInt("credits"));
		// Once only (402): no dialog
		likeTheFanPage();
		assertNull(screens.dialog());
	}

	/** Opens the fan page, which is outside the app, and comes back. */
	void likeTheFanPage() {
		screens.click("menu_earn_free_credits_like_fan_page_linearlayout");
		// Pausing and resuming the front activity plays leaving for the fan page and coming back.
		// The dialogs asserted after this call show that the return is what makes the screen check
		// the like, and settle lets that request finish.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screens.front());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screens.front());
		screens.settle();
	}
}
