/*
 * Exercises MainPage and its questions feed on Robolectric against BackendServer. Each test logs a
 * seed user in and starts Entrance, which must forward straight to MainPage, then acts through
 * Screens. Results are checked on screen, in the USER_DATA preferences and sometimes in the
 * server's answer, fetched with OkHttp. The server is started once for the whole class and not
 * restarted between tests, so nothing here undoes server-side changes one test makes before the
 * next.
 */
package com.norroza.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norroza.AnswerQuestion;
import com.norroza.Entrance;
import com.norroza.InviteFacebookFriends;
import com.norroza.Screens;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The main page and its questions tab, started from Entrance logged in as a seed user.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@BeforeClass
	public static void backend() throws Exception {
		// There is no matching stop here; unreachableServerKeepsTheFilterAndSettings stops the
		// server and restarts it in its finally block so later tests still have one.
		BackendServer.start();
	}

	static String call(Request.Builder request) throws Exception {
		// Returns the body whatever the status code, so callers check its content rather than
		// success.
		Response response = new OkHttpClient().newCall(request.build()).execute();
		return response.body().string();
	}

	static SharedPreferences userData() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
	}

	/** Starts the app logged in: Entrance opens the main page. */
	static Screens mainPage() {
		Screens screens = new Screens();
		screens.start(Entrance.class, new Intent());
		// Fails unless a stored log-in makes Entrance open MainPage directly.
		assertEquals(MainPage.class, screens.front().getClass());
		return screens;
	}

	static String text(Screens screens, String id) {
		return ((TextView) screens.find(id)).getText().toString();
	}

	@Test
	public void feedPagesBackToOlderQuestions() throws Exception {
		// Li's feed is the open Chinese questions, twelve of them: a page of ten, then the older two.
		Screens.logIn("li@example.com", "li1234");
		Screens screens = mainPage();
		// Entrance's start-up stores configuration values such as the quick-answer time and the
		// levels JSON.
		assertEquals("15", userData().getString("CONFIGURATION_DATA_QUICK_ANSWER_TIME", ""));
		assertTrue(userData().getString("CONFIGURATION_DATA_LEVELS_JSON", "").contains("max_contacts_day"));
		assertEquals("Questions: Chinese", text(screens, "custom_title_bar_title_textview"));

		RecyclerView feed = (RecyclerView) screens.find("main_questions_recyclerview");
		assertEquals(10, feed.getAdapter().getItemCount());
		assertEquals("How do I say 'thank you very much' in Mandarin?", text(screens, "custom_main_question_question_textview"));
		screens.click("custom_main_question_main_linearlayout");
		assertEquals(AnswerQuestion.class, screens.front().getClass());
		screens.back();

		// Scrolling to the end loads the next page, taking the adapter from 10 rows to 12.
		screens.scroll("main_questions_recyclerview");
		assertEquals(12, feed.getAdapter().getItemCount());
		assertTrue(screens.describe().contains("How do I write my name in Chinese characters?"));
	}

	@Test
	public void languageFilterShowsTheQuestionsOfTheChosenLanguage() throws Exception {
		Screens.logIn("emma@example.com", "emma1234");
		Screens screens = mainPage();
		assertEquals("Questions: German", text(screens, "custom_title_bar_title_textview"));
		screens.click("custom_title_bar_title_textview");
		screens.click("English");

		// The chosen language is saved under this key, and the title and feed switch to English
		// questions only.
		assertEquals("en", userData().getString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", ""));
		assertEquals("Questions: English", text(screens, "custom_title_bar_title_textview"));
		String feed = screens.describe();
		assertTrue(feed.contains("What does 'break a leg' mean?"));
		assertFalse(feed.contains("Was ist der Unterschied"));
	}

	@Test
	public void quickSettingsHideQuestions() throws Exception {
		Screens.logIn("carlos@example.com", "carlos1234");
		Screens screens = mainPage();
		assertTrue(screens.describe().contains("¿Cuándo se usa «por» y cuándo «para»?"));

		screens.click("custom_title_bar_right_imageview_button");
		screens.click("quick_notification_settings_question_display_switch");
		screens.back();
		assertFalse(userData().getBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", true));
		// Carlos's id here is 3. The server's user record must list hide_question as active,
		// proving the switch reached the server and not only the preferences.
		String user = call(new Request.Builder().url("https://api.example/api/user/3").addHeader("Authorization", Credentials.basic("3", userData().getString("USER_NORROZA_AUTHTOKEN", ""))));
		assertTrue(user.contains("{\"setting_type\":\"hide_question\",\"setting_status\":\"active\"}"));

		// Nothing is left to show: the empty view offers the quick settings again.
		assertFalse(screens.describe().contains("¿Cuándo se usa"));
		screens.click("custom_main_question_no_questions_view_settings_icon");
		assertNotNull(screens.find("quick_notification_settings_question_display_switch"));
	}

	@Test
	public void quickSettingsShowTheSettingsOfTheAccountSync() throws Exception {
		// John hid the questions on another phone; on this one he has just logged in.
		String id = Screens.logIn("john@example.com", "john1234");
		// The hide_question setting is made active on the server with John's token before MainPage
		// starts. The unchecked switch then shows the app took the value from the account, not
		// from local state.
		call(new Request.Builder().url("https://api.example/api/setting/hide_question")
				.addHeader("Authorization", Credentials.basic(id, userData().getString("USER_NORROZA_AUTHTOKEN", "")))
				.put(RequestBody.create(MediaType.parse("application/json"), "{\"status\":\"active\"}")));
		Screens screens = mainPage();
		screens.click("custom_title_bar_right_imageview_button");
		assertFalse(((CompoundButton) screens.find("quick_notification_settings_question_display_switch")).isChecked());
	}

	@Test
	public void aCommentFromAFeedRowCountsOnTheRow() throws Exception {
		Screens.logIn("emma@example.com", "emma1234");
		Screens screens = mainPage();
		screens.click("custom_main_question_comments_textview");
		screens.type("custom_comment_dialog_edittext", "Danke!");
		// After sending and going back, the row's count must read 1 comment.
		screens.click("custom_comment_dialog_send_imageview");
		screens.back();
		assertEquals("1 comment", text(screens, "custom_main_question_comments_textview"));
	}

	@Test
	public void feedRowsTakeVotesAndSpamReports() throws Exception {
		Screens.logIn("yuki@example.com", "yuki1234");
		Screens screens = mainPage();
		// Yuki's upvote is confirmed in the dialog and acknowledged, leaving the row's score at 1.
		screens.click("custom_main_question_up_downvote_linearlayout");
		screens.click("buttonDefaultPositive");
		screens.click("OK");
		assertEquals("1", text(screens, "custom_main_question_up_downvote_textview"));

		// Sophie has too few points to mark a question bad; she can still report it, which takes it off her feed.
		Screens.logIn("sophie@example.com", "sophie1234");
		screens = mainPage();
		assertTrue(screens.describe().contains("« cheers »"));
		screens.click("custom_main_question_up_downvote_linearlayout");
		screens.click("Bad question");
		screens.click("buttonDefaultPositive");
		assertTrue(screens.describe().contains("You need more points to mark questions as bad."));
		screens.click("OK");
		screens.click("custom_main_question_up_downvote_linearlayout");
		screens.click("Spam");
		screens.click("buttonDefaultPositive");
		screens.click("OK");
		assertFalse(screens.describe().contains("« cheers »"));
		// The reported question stays off the feed even after the quick settings are opened and
		// closed.
		screens.click("custom_title_bar_right_imageview_button");
		screens.back();
		assertFalse(screens.describe().contains("« cheers »"));
	}

	@Test
	public void anAccountLinkedToFacebookGetsTheInviteBanner() throws Exception {
		Screens.logIn("li@example.com", "li1234");
		Screens screens = mainPage();
		screens.click("main_page_question_invite_fb_friends_promo_banner");
		assertEquals(InviteFacebookFriends.class, screens.front().getClass());
	}

	@Test
	public void refusedCredentialsEndTheSession() throws Exception {
		// Writes user 1 with a token the server refuses, committed synchronously so Entrance reads
		// it. The app must show the session message, return to Entrance on OK and clear the stored
		// id.
		userData().edit().putString("USER_NORROZA_ID", "1").putString("USER_NORROZA_AUTHTOKEN", "wrong").commit();
		Screens screens = mainPage();
		assertTrue(screens.describe().contains("Your session is no longer valid. Please log in again."));
		screens.click("OK");
		assertEquals(Entrance.class, screens.front().getClass());
		assertFalse(userData().contains("USER_NORROZA_ID"));
	}

	@Test
	public void unreachableServerKeepsTheFilterAndSettings() throws Exception {
		Screens.logIn("yuki@example.com", "yuki1234");
		Screens screens = mainPage();
		// With the server stopped, a settings switch fails with a toast and a language change
		// shows an error, while the stored filter stays ja.
		BackendServer.stop();
		try {
			screens.click("custom_title_bar_right_imageview_button");
			screens.click("quick_notification_settings_norroza_live_notify_switch");
			assertEquals("Sorry, the setting could not be changed. Please try again.", ShadowToast.getTextOfLatestToast());
			screens.back();
			screens.click("custom_title_bar_title_textview");
			screens.click("German");
			assertTrue(screens.describe().contains("Sorry, something went wrong. Please try again later."));
			assertEquals("ja", userData().getString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", ""));
		} finally {
			// Restarted even when an assert fails, since the whole class shares one server.
			BackendServer.start();
		}
	}
}
