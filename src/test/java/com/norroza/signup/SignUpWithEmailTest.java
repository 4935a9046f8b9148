/*
 * Walks the e-mail sign-up screens started from Entrance, typing and clicking as a user would. It
 * checks field errors, the screen in front and the account the server then returns. Going by the
 * buttons each test taps, the steps run 1, 2, 5 and then 4. storedAccount reads the account with
 * the id and token the sign-up saved, and the Facebook sign-up test reuses it.
 */
package com.norroza.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;

import com.norroza.Entrance;
import com.norroza.Screens;
import com.norroza.mainpage.MainPage;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E-mail sign-up from Entrance through its four steps, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpWithEmailTest {

	private final Screens screens = new Screens();

	@Before
	public void startBackend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	/** The account as GET /api/user/{id} gives it, with the id and token the sign-up stored. */
	static JSONObject storedAccount() throws Exception {
		SharedPreferences userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		String id = userData.getString("USER_NORROZA_ID", ""), token = userData.getString("USER_NORROZA_AUTHTOKEN", "");
		return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/user/" + id)
				.addHeader("Authorization", Credentials.basic(id, token)).build()).execute().body().string());
	}

	/**
	 * Reads the message a TextInputLayout shows; null means the field passed.
	 */
	private String error(String id) {
		CharSequence error = ((TextInputLayout) screens.find(id)).getError();
		return error == null ? null : error.toString();
	}

	/** Step 1 filled in from Entrance, on to step 2. */
	private void stepOne(String email) {
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_sign_up_with_email_button");
		screens.type("sign_up_withemail_step_1_full_name_edittext", "Ann Lee");
		screens.type("sign_up_withemail_step_1_email_edittext", email);
		screens.type("sign_up_withemail_step_1_password_edittext", "secret1");
		screens.click("sign_up_withemail_step_1_next_step_button");
	}

	@Test
	public void stepOneRefusesEmptyAndInvalidFields() {
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_sign_up_with_email_button");
		// Next with nothing typed flags all three fields at once.
		screens.click("sign_up_withemail_step_1_next_step_button");
		assertEquals("Please enter your name.", error("sign_up_withemail_step_1_full_name_textinputlayout"));
		assertEquals("Please enter a valid e-mail address.", error("sign_up_withemail_step_1_email_textinputlayout"));
		assertEquals("The password needs at least 6 characters.", error("sign_up_withemail_step_1_password_textinputlayout"));

		screens.type("sign_up_withemail_step_1_full_name_edittext", "Ann Lee");
		// "ann@example" is still refused while the other two fields clear, and step 1 stays in
		// front.
		screens.type("sign_up_withemail_step_1_email_edittext", "ann@example");
		screens.type("sign_up_withemail_step_1_password_edittext", "secret1");
		screens.click("sign_up_withemail_step_1_next_step_button");
		assertNull(error("sign_up_withemail_step_1_full_name_textinputlayout"));
		assertEquals("Please enter a valid e-mail address.", error("sign_up_withemail_step_1_email_textinputlayout"));
		assertNull(error("sign_up_withemail_step_1_password_textinputlayout"));
		assertEquals(SignUp_WithEmail_Step_1.class, screens.front().getClass());
	}

	/** An e-mail that has an account (409): back to step 1 and on again, the picked country and native language stay and are saved. */
	@Test
	public void backToStepOneKeepsThePickedCountryAndLanguage() throws Exception {
		stepOne("yuki@example.com");
		screens.click("sign_up_withemail_step_2_countries_relativelayout");
		screens.click("Japan");
		screens.type("sign_up_withemail_step_2_city_autocompletetextview", "Tok");
		screens.click("Tokyo");
		screens.click("sign_up_withemail_step_2_next_step_button");
		screens.click("sign_up_withemail_step_5_next_button");
		screens.click("sign_up_withemail_step_4_sign_up_button");
		// The 409 shows as a dialog with this message. OK closes it, and three backs go from step
		// 4 through steps 5 and 2 back to step 1.
		assertNotNull(screens.find("This e-mail address already has an account. Please log in instead."));
		screens.click("OK");
		screens.back();
		screens.back();
		screens.back();

		// Only the e-mail changes: step 2 shows Japan again, but the city has to be picked anew.
		screens.type("sign_up_withemail_step_1_email_edittext", "ann@example.com");
		screens.click("sign_up_withemail_step_1_next_step_button");
		assertEquals("Japan", ((android.widget.TextView) screens.find("sign_up_withemail_step_2_countries_content_textview")).getText().toString());
		screens.type("sign_up_withemail_step_2_city_autocompletetextview", "Tok");
		screens.click("Tokyo");
		screens.click("sign_up_withemail_step_2_next_step_button");
		screens.click("sign_up_withemail_step_5_next_button");
		// Neither pass clicks a language on step 5, so the stored "ja" is whatever that step
		// showed for Japan.
		screens.click("sign_up_withemail_step_4_sign_up_button");
		JSONObject user = storedAccount().getJSONObject("User");
		assertEquals("JP", user.getString("assoc_country"));
		assertEquals("ja", user.getString("native_language"));
	}

	@Test
	public void signUpWithEmailThenResendTheConfirmation() throws Exception {
		stepOne("ann@example.com");

		// Step 2: Next waits for a city picked from the Places suggestions for the typed text.
		screens.click("sign_up_withemail_step_2_gender_male_radio");
		screens.type("sign_up_withemail_step_2_city_autocompletetextview", "Tok");
		// Next with typed text but no picked suggestion leaves step 2 in front.
		screens.click("sign_up_withemail_step_2_next_step_button");
		assertEquals(SignUp_WithEmail_Step_2.class, screens.front().getClass());
		screens.click("Tokyo");
		screens.click("sign_up_withemail_step_2_next_step_button");

		// Step 5 picks the spoken language and step 4 the one to learn, as the Spoken and
		// Interested arrays later show.
		screens.click("Arabic");
		screens.click("sign_up_withemail_step_5_next_button");
		screens.click("Albanian");
		screens.click("sign_up_withemail_step_4_sign_up_button");

		assertEquals("Welcome! We sent an e-mail to ann@example.com. Please open the link in it to confirm your address.",
				((android.widget.TextView) screens.find("sign_up_withemail_step_4_verification_textview")).getText().toString());
		// The resend link is gone after one tap.
		screens.click("sign_up_withemail_step_4_resend_textview");
		assertNull(screens.find("sign_up_withemail_step_4_resend_textview"));
		screens.click("sign_up_withemail_step_4_continue_button");
		assertEquals(MainPage.class, screens.front().getClass());

		// Gender "m" comes from the male radio button, and the city from the picked suggestion.
		JSONObject account = storedAccount(), user = account.getJSONObject("User");
		assertEquals("Ann Lee", user.getString("name"));
		assertEquals("m", user.getString("gender"));
		assertEquals("Tokyo", user.getString("city"));
		assertEquals("[{\"language\":\"ar\"}]", account.getJSONArray("Spoken").toString());
		assertEquals("[{\"language\":\"sq\"}]", account.getJSONArray("Interested").toString());
		// getString throws if the key is missing, which is what gives this check its force.
		assertNotNull(user.getString("native_language"));
	}
}
