package com.norroza.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.norroza.Screens;
import com.norroza.menu.Menu_Store;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences userData = app.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
	private final Screens screens = new Screens();
	/**
	 * Set by logIn before each test: the id Screens.logIn returns and the auth token it left in
	 * USER_DATA, or "" when none was saved.
	 */
	private String id, token;

	@Before
	public void logIn() throws Exception {
		BackendServer.stop();
		BackendServer.start();
		id = Screens.logIn("sophie@example.com", "sophie1234");
		token = userData.getString("USER_NORROZA_AUTHTOKEN", "");
	}

	/**
	 * Asks the backend directly with the user's id and token as Basic credentials, so the server's
	 * credits can be compared with what the app saved.
	 */
	private int serverCredits() throws Exception {
		String body = new OkHttpClient().newCall(new Request.Builder().url("https://api.store-backend.example/api/user/" + id)
				.addHeader("Authorization", Credentials.basic(id, token)).build()).execute().body().string();
		return new JSONObject(body).getJSONObject("User").getInt("credits");
	}

	/**
	 * If find gives null, as it does for an absent view, this throws NullPointerException.
	 */
	private String text(String id) {
		return ((TextView) screens.find(id)).getText().toString();
	}

	/**
	 * Starts the store anew and opens the package's handle first, since a buy button exists only
	 * for the open package.
	 */
	private void buy(String sku) {
		screens.start(Menu_Store.class, new Intent());
		screens.click("menu_store_" + sku + "_handle_linearlayout");
		screens.click("menu_store_" + sku + "_buy_button");
	}

	@Test
	public void storeShowsThePackagesAndAnUnpaidPurchaseDoesNotComplete() {
		screens.start(Menu_Store.class, new Intent());
		assertEquals("200 Credits ", text("menu_store_200_credits_package_title_textview"));
		assertEquals("$1.99", text("menu_store_200_credits_package_price_textview"));
		assertEquals("6 Months Membership ", text("menu_store_6_months_membership_title_textview"));
		assertNotNull(screens.find("menu_store_redeem_code_edittext"));
		assertNull(screens.find("menu_store_retry_button"));

		// One package open at a time.
		screens.click("menu_store_200_credits_package_handle_linearlayout");
		assertNotNull(screens.find("menu_store_200_credits_package_buy_button"));
		screens.click("menu_store_500_credits_package_handle_linearlayout");
		assertNull(screens.find("menu_store_200_credits_package_buy_button"));

		screens.click("menu_store_500_credits_package_buy_button");
		assertSame(Menu_Store.class, screens.front().getClass());
		assertNull(userData.getString("USER_CREDITS", null));
		assertTrue(InAppBillingService.getPurchases(app).isEmpty());
	}

	@Test
	public void redeemAPromoCodeAndAWrongOne() throws Exception {
		int before = serverCredits();
		screens.start(Menu_Store.class, new Intent());
		screens.type("menu_store_redeem_code_edittext", "  ");
		assertFalse(screens.find("menu_store_redeem_code_button").isEnabled());

		screens.type("menu_store_redeem_code_edittext", "WELCOME100");
		screens.click("menu_store_redeem_code_button");
		assertNotNull(screens.find(app.getString(com.norroza.R.string.status_200_redeemcode_post_title_string)));
		// The app keeps credits as a string: with 50 on the server before, USER_CREDITS must read
		// "150".
		assertEquals(String.valueOf(before + 100), userData.getString("USER_CREDITS", null));
		screens.back();

		screens.type("menu_store_redeem_code_edittext", "NOSUCHCODE");
		screens.click("menu_store_redeem_code_button");
		assertNotNull(screens.find("Invalid code"));
		assertEquals(before + 100, serverCredits());
	}

	@Test
	public void aPaidPurchaseIsRefusedByTheServerAndStaysOwned() throws Exception {
		int before = serverCredits();
		// A null payload lets the purchase carry the payload the app itself passes, so it counts
		// as this user's.
		InAppBillingService.setPurchase(app, "1500_credits_package", null);
		buy("1500_credits_package");
		// The order is posted, the server answers 401 (no billing key), and the store closes
		// without consuming the purchase or adding credits.
		assertNull(screens.front());
		assertNull(userData.getString("USER_CREDITS", null));
		assertEquals(before, serverCredits());
		assertEquals(1, InAppBillingService.getPurchases(app).size());

		// Its signature does not verify against the (empty) key, so the store does not post it
		// again; buying it again is refused by the billing service.
		buy("1500_credits_package");
		// getBuyIntent answers 7 (item already owned) while the purchase is unconsumed, and the
		// app shows this toast and keeps the store open.
		assertEquals("You already own this item.", ShadowToast.getTextOfLatestToast());
		assertSame(Menu_Store.class, screens.front().getClass());
	}

	@Test
	public void aPurchaseWithAnotherDeveloperPayloadIsNotPosted() {
		// With another user's payload, the completed purchase is not posted, the store stays in
		// front, and the purchase stays owned and unconsumed.
		InAppBillingService.setPurchase(app, "1_month_membership", "payload-of-another-user");
		buy("1_month_membership");
		assertSame(Menu_Store.class, screens.front().getClass());
		assertEquals(1, InAppBillingService.getPurchases(app).size());
	}

	@Test
	public void offlineTheStoreOffersRetryAndTheRedeemCode() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved, then cleared so the store opens offline; setting it back
		// later lets the retry succeed.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		screens.start(Menu_Store.class, new Intent());
		assertNull(screens.find("menu_store_200_credits_package_title_textview"));
		assertNotNull(screens.find("menu_store_redeem_code_edittext"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		screens.click("menu_store_retry_button");
		assertEquals("200 Credits ", text("menu_store_200_credits_package_title_textview"));
		assertNull(screens.find("menu_store_retry_button"));
	}
}
