/*
 * Runs the Norroza Live flows on Robolectric. One user works the app's screens, while the other
 * user's device is played by HTTP calls made straight to BackendServer's API under that user's
 * credentials. Results are checked in two places: the on-screen text through Screens, and
 * BackendServer's private static store, read by reflection. Countdowns and the app's polling are
 * driven by advancing the main looper's clock. Billed call length is stretched by moving a call's
 * recorded start back. The balances asserted start at 200 for user 1 (Yuki, the asker) and 150 for
 * user 2 (Emma, the helper).
 */
package com.norroza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norroza.Entrance;
import com.norroza.Screens;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import backend.BackendServer;
import backend.Store;

/**
 * Norroza Live: asking for live help, taking the helper's call, paying and rating;
 * giving live help from the lobby. The other side of each call is the other user's device,
 * played here by calling the backend as that user.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveHelpTest {

	private final Screens screens = new Screens();

	@Before
	public void backend() throws Exception {
		// Restarted before every test, because the assertions expect an empty request table and
		// those starting balances.
		BackendServer.stop();
		BackendServer.start();
	}

	// ---------------------------------------------------------------- helpers

	private static Store store() throws Exception {
		// The field is private and static, so it is opened by reflection and read with a null
		// receiver. The objects returned are the server's own, which is why tests can change a
		// call's start time in place.
		Field field = BackendServer.class.getDeclaredField("store");
		field.setAccessible(true);
		return (Store) field.get(null);
	}

	/** The backend as another user's device: GET, PUT (JSON) or POST (form). */
	private static JSONObject api(String email, String password, String method, String path, String... fields) throws Exception {
		OkHttpClient client = new OkHttpClient();
		// Each helper call makes two requests. A log-in with email and password returns the user's
		// id and norroza_authtoken, and the real request is then signed with those as Basic
		// credentials.
		JSONObject user = new JSONObject(client.newCall(new Request.Builder().url("https://api.example/api/login/")
				.addHeader("Authorization", Credentials.basic(email, password)).build()).execute().body().string());
		Request.Builder request = new Request.Builder().url("https://api.example/api/" + path)
				.addHeader("Authorization", Credentials.basic(user.getString("id"), user.getString("norroza_authtoken")));
		// GET sends no body. PUT sends only the first name/value pair, as a one-key JSON object.
		// POST sends every pair as a form, so an odd number of fields makes fields[i + 1] run past
		// the end.
		if (method.equals("PUT")) {
			request.put(RequestBody.create(MediaType.parse("application/json"), new JSONObject().put(fields[0], fields[1]).toString()));
		} else if (method.equals("POST")) {
			FormEncodingBuilder form = new FormEncodingBuilder();
			for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
			request.post(form.build());
		}
		Response response = client.newCall(request.build()).execute();
		// Any status other than 200 fails the test, with the path as the message.
		assertEquals(path, 200, response.code());
		String body = response.body().string();
		// Array bodies are wrapped under the key "list" so every caller gets a JSONObject, which
		// the lobby checks read with getJSONArray("list").
		return body.startsWith("[") ? new JSONObject().put("list", new org.json.JSONArray(body)) : new JSONObject(body);
	}

	private static final String YUKI = "yuki@example.com", EMMA = "emma@example.com";

	private static JSONObject emma(String method, String path, String... fields) throws Exception {
		return api(EMMA, "emma1234", method, path, fields);
	}

	private static JSONObject yuki(String method, String path, String... fields) throws Exception {
		return api(YUKI, "yuki1234", method, path, fields);
	}

	/** From Entrance, logged in, to the Norroza Live tab of MainPage. */
	private void liveTab(String email, String password) throws Exception {
		Screens.logIn(email, password);
		screens.start(Entrance.class, new Intent());
		screens.click("Live");
	}

	/** Yuki asks for help in German, explained in English, and waits on step 3. */
	private void askForHelpInGerman() throws Exception {
		liveTab(YUKI, "yuki1234");
		screens.click("norroza_live_ask_live_help_textview");
		screens.click("German, explained in English");
		screens.type("ask_live_help_step2_edittext", "At the train station ticket machine");
		screens.click("ask_live_help_step2_send_textview");
	}

	private void advance(int seconds) {
		// Moves the main looper's clock forward and runs what was posted for that span, so
		// countdowns and polling fire without real waiting; settle is then called before any
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		screens.settle();
	}

	private String text(String id) {
		return ((TextView) screens.find(id)).getText().toString();
	}

	private static int credits(int userId) throws Exception {
		return store().users.get(userId).credits;
	}

	/** Emma takes Yuki's request; Yuki's screen looks at it within 3 s and rings. */
	private int emmaCallsYuki() throws Exception {
		// Takes the first request in the store, so it assumes the store holds only the request
		// just made; its id goes out as the form field request_id.
		int requestId = store().requests.keySet().iterator().next();
		int callId = emma("POST", "livehelpcall/", "request_id", String.valueOf(requestId)).getInt("call_id");
		// Three seconds covers the asking screen's check for a caller, seen when the partner's
		// name appears.
		advance(3);
		assertEquals("Emma Schneider", text("ask_live_help_partner_name_textview"));
		return callId;
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void askForLiveHelpAndWaitUntilTheTimerRunsOut() throws Exception {
		askForHelpInGerman();
		assertTrue(text("ask_live_help_step3_description_textview").contains("native German speaker who can explain in English"));
		Store.LiveRequest request = store().requests.values().iterator().next();
		assertEquals("request_open", request.status);
		assertEquals("de", request.target);
		assertEquals("At the train station ticket machine", request.text);
		// Emma, a native speaker, sees it in her lobby.
		assertEquals(1, emma("GET", "livehelprequest/").getJSONArray("list").length());

		// After 170 s of the countdown the timer shows less than a minute ("00:"), and 10 s more
		// end it at 180 s, when the post-again link appears.
		advance(170);
		assertTrue(text("ask_live_help_step3_count_down_timer_textview").startsWith("00:"));
		advance(10);
		assertNotNull(screens.find("ask_live_help_timer_finished_post_again_textview"));

		// Posting again restarts the countdown on the same request, which stays request_open; 60 s
		// later the timer still runs, so the new countdown is longer than a minute.
		screens.click("ask_live_help_timer_finished_post_again_textview");
		assertNotNull(screens.find("ask_live_help_step3_count_down_timer_textview"));
		assertEquals("request_open", request.status);
		advance(60);
		assertNotNull(screens.find("ask_live_help_step3_count_down_timer_textview"));
	}

	@Test
	public void takeTheCallTalkPayAndRate() throws Exception {
		askForHelpInGerman();
		int callId = emmaCallsYuki();
		screens.click("ask_live_help_take_btn");
		// Taking the call on screen is what moves it to in_call on the server.
		assertEquals("in_call", store().calls.get(callId).status);

		// 60 free seconds, then the first paid minute starts.
		advance(60);
		assertEquals("10", text("ask_live_help_conversation_audio_call_credits_spent_textview"));
		// Pushing the recorded start 90 s earlier makes the server bill a longer call. With 60 s
		// free, one paid minute follows: user 1 pays 10 (200 to 190) and user 2 gains 8 (150 to
		// 158).
		store().calls.get(callId).started -= 90;
		screens.click("ask_norroza_live_conversation_fragment_hand_up_imagebutton");
		assertEquals("10", text("ask_norroza_live_call_ended_deducted_credits_spent_textview"));
		assertEquals(190, credits(1));
		assertEquals(158, credits(2));

		((RatingBar) screens.find("ask_live_help_call_ended_deducted_ratingbar")).setRating(4);
		screens.type("ask_live_help_call_ended_deducted_comment_edittext", "Very patient, thank you");
		// Sending the rating returns to MainPage, and the first stored rating carries the stars
		// set on the bar.
		screens.click("ask_live_help_call_ended_free_deducted_send_textview");
		assertEquals("MainPage", screens.front().getClass().getSimpleName());
		assertEquals(4, store().ratings.get(0).get("stars"));
	}

	@Test
	public void giveLiveHelpFromTheLobbyAndEarnCredits() throws Exception {
		// The roles flip here: Yuki's request is made through the API and Emma works the lobby on
		// screen.
		int requestId = yuki("POST", "livehelprequest/", "target_language", "de", "medium_language", "en", "type", "practice", "text", "Ordering at a bakery").getInt("id");
		liveTab(EMMA, "emma1234");
		assertEquals("Yuki Tanaka", text("norroza_live_lobby_item_username_textview"));
		screens.click("norroza_live_lobby_item_call_linearlayout");
		assertNotNull(screens.find("live_help_lobby_fragment_conversation_connecting_linearlayout"));
		// Calling from the lobby links a call id to the request in the store, and Yuki's side
		// reads the id from there.
		int callId = store().requests.get(requestId).callId;

		// Yuki takes the call on her device; Emma's screen sees it within 3 s.
		yuki("PUT", "livehelpcall/" + callId, "status", "in_call");
		advance(3);
		assertNull(screens.find("live_help_lobby_fragment_conversation_connecting_linearlayout"));
		advance(90);
		// Same 90 s shift as in the asking test. On the helper's side the closing card names 2
		// minutes and 8 credits, Emma goes from 150 to 158, and the request ends as
		// request_finished.
		store().calls.get(callId).started -= 90;
		screens.click("norroza_live_lobby_conversation_fragment_hand_up_imagebutton");
		assertNull(screens.find("norroza_live_lobby_conversation_fragment_hand_up_imagebutton"));
		assertEquals("You earned 8 credits for 2 minutes of live help in German.", text("norroza_live_credits_textview"));
		assertEquals(158, credits(2));
		assertEquals("request_finished", store().requests.get(requestId).status);
	}

	@Test
	public void cancelARequest() throws Exception {
		askForHelpInGerman();
		// Aborting closes the request on the server, which also drops it from a native speaker's
		// lobby.
		screens.click("ask_live_help_step3_abort_session_textview");
		assertEquals("request_closed", store().requests.values().iterator().next().status);
		assertEquals("MainPage", screens.front().getClass().getSimpleName());
		assertEquals(0, emma("GET", "livehelprequest/").getJSONArray("list").length());
	}

	@Test
	public void aNewRequestsNotificationOpensTheLiveTabWithIt() throws Exception {
		Screens.logIn(EMMA, "emma1234");
		screens.start(Entrance.class, new Intent());
		// Emma is moved off the Live tab to Messages, so the new request can reach her only as a
		// notification.
		screens.click("custom_title_bar_left_imageview_button");
		screens.click("Messages");
		yuki("POST", "livehelprequest/", "target_language", "de", "medium_language", "en", "type", "practice", "text", "Ordering at a bakery");
		screens.settle();
		assertTrue(screens.notifications(), screens.notifications().contains("Yuki Tanaka needs live help in German"));
		// The notification leads to MainPage with its pager on page index 2, where the Live lobby
		// lists Yuki.
		screens.open(1);
		assertEquals("MainPage", screens.front().getClass().getSimpleName());
		assertEquals(2, ((ViewPager) screens.find("main_page_tab_view_pager")).getCurrentItem());
		assertEquals("Yuki Tanaka", text("norroza_live_lobby_item_username_textview"));
	}

	@Test
	public void aNewRequestInAnotherAppComesAsTheFloatingDialogWhoseOkCallsAtOnce() throws Exception {
		liveTab(EMMA, "emma1234");
		// With the app sent to the home screen, a new request surfaces as FloatingDialog. Its OK
		// accepts at once, recording Emma (id 2) as helper and setting the status to
		// request_accepted.
		screens.home();
		int requestId = yuki("POST", "livehelprequest/", "target_language", "de", "medium_language", "en", "type", "practice", "text", "").getInt("id");
		screens.settle();
		assertEquals("FloatingDialog", screens.front().getClass().getSimpleName());
		screens.click("new_livehelp_dialog_ok_linearlayout");
		assertEquals("request_accepted", store().requests.get(requestId).status);
		assertEquals(2, store().requests.get(requestId).helperId);
		assertNotNull(screens.find("live_help_lobby_fragment_conversation_connecting_linearlayout"));
	}

	@Test
	public void theCreditsEarnedAndRatingNotificationsShowTheirCards() throws Exception {
		int requestId = yuki("POST", "livehelprequest/", "target_language", "de", "medium_language", "en", "type", "practice", "text", "").getInt("id");
		liveTab(EMMA, "emma1234");
		screens.click("norroza_live_lobby_item_call_linearlayout");
		String callId = String.valueOf(store().requests.get(requestId).callId);
		yuki("PUT", "livehelpcall/" + callId, "status", "in_call");
		advance(3);
		// Yuki hangs up after 90 s; Emma's screen sees it within 3 s.
		store().calls.get(Integer.valueOf(callId)).started -= 90;
		// Yuki ends the call through the API. After the 3 s poll Emma sees the credits card and
		// closes it, and the notification reopens the same text.
		yuki("PUT", "livehelpcall/" + callId, "status", "finished");
		advance(3);
		screens.click("norroza_live_credits_close_textview");
		screens.open(1);
		assertEquals("You earned 8 credits for 2 minutes of live help in German.", text("norroza_live_credits_textview"));

		// Yuki's rating, posted as a form, produces another notification whose card quotes the
		// stars and the comment.
		yuki("POST", "livehelprating/", "call_id", callId, "rating", "4", "comment", "Very patient", "call_again", "true");
		screens.settle();
		screens.open(1);
		assertTrue(screens.describe(), screens.describe().contains("Yuki Tanaka gave you 4 stars: Very patient"));
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void notEnoughCreditsForOneMinuteIsRefused() throws Exception {
		// Ana has 5 credits; a minute costs 10.
		liveTab("ana@example.com", "ana1234");
		screens.click("norroza_live_ask_live_help_textview");
		screens.click("Chinese, explained in English");
		screens.type("ask_live_help_step2_edittext", "Ordering at a tea house");
		screens.click("ask_live_help_step2_send_textview");
		assertTrue(screens.describe().contains("Not enough credits"));
		assertTrue(store().requests.isEmpty());
	}

	@Test
	public void aTooLongDescriptionCannotBeSent() throws Exception {
		liveTab(YUKI, "yuki1234");
		screens.click("norroza_live_ask_live_help_textview");
		screens.click("German, explained in English");
		// 101 characters is over the description limit: the screen shows Too long and no request
		// is stored.
		screens.type("ask_live_help_step2_edittext", "x".repeat(101));
		screens.click("ask_live_help_step2_send_textview");
		assertNotNull(screens.find("Too long"));
		assertTrue(store().requests.isEmpty());
	}

	@Test
	public void aCallEndedInItsFreeTimeCostsNothingAndARefusedCallGoesBackToTheLobby() throws Exception {
		askForHelpInGerman();
		emmaCallsYuki();
		// Rejecting returns Yuki to the countdown with the request open again, so Emma can call
		// again on the same request.
		screens.click("ask_live_help_reject_btn");
		assertNotNull(screens.find("ask_live_help_step3_count_down_timer_textview"));
		assertEquals("request_open", store().requests.values().iterator().next().status);

		emmaCallsYuki();
		screens.click("ask_live_help_take_btn");
		// 30 s is inside the 60 free seconds, so the free-ended card shows and both balances stay
		// at 200 and 150.
		advance(30);
		screens.click("ask_norroza_live_conversation_fragment_hand_up_imagebutton");
		assertNotNull(screens.find("ask_live_help_call_ended_free_reach_other_user_textview"));
		assertEquals(200, credits(1));
		assertEquals(150, credits(2));
	}

	@Test
	public void theLobbyShowsRequestsInTheUsersLanguagesAndOnlyNativeSpeakersMayCall() throws Exception {
		yuki("POST", "livehelprequest/", "target_language", "de", "medium_language", "en", "type", "assistance", "text", "");
		// Carlos speaks no German: nothing for him.
		assertEquals(0, api("carlos@example.com", "carlos1234", "GET", "livehelprequest/").getJSONArray("list").length());
		// Sophie speaks German but is no native speaker: shown, not to be called.
		liveTab("sophie@example.com", "sophie1234");
		screens.click("norroza_live_lobby_item_call_linearlayout");
		// Sophie's tap brings up a dialog instead of a call, and the request stays request_open.
		assertNotNull(screens.dialog());
		assertEquals("request_open", store().requests.values().iterator().next().status);
	}
}
