/*
 * Robolectric tests that drive the answer, conversation, feed, bookmark and comment screens
 * against a local BackendServer that is stopped and started again before every test. The helpers
 * wrap one shared Screens driver: logIn sets the credentials and opens Entrance, answer and
 * conversation start their screens with the extras the feed rows put, and vote picks a row from a
 * control's list and confirms it. Server state is checked or prepared outside the UI with OkHttp.
 * post logs in with an e-mail and password and then sends a multipart form with the returned id
 * and token. get reuses the id stored in USER_DATA and MainPage.password, so it only works after a
 * logIn.
 */
package com.norroza.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norroza.AnswerQuestion;
import com.norroza.Entrance;
import com.norroza.R;
import com.norroza.Screens;
import com.norroza.ShowFullScreenPicture;
import com.norroza.config.NorrozaConfig;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.mainpage.MainPage_ConversationAnswer;
import com.norroza.menu.Menu_BookmarkedQuestions;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The question jobs of the answer screens, started with the extras the feed rows put,
 * logged in as MainPage leaves it (USER_DATA and its static credentials).
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest {

	/**
	 * Application context that get uses to read the USER_DATA preferences the login leaves behind.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * One driver per test instance; every helper below clicks, finds and types through it, so they
	 * all act on whatever screen is currently in front.
	 */
	private final Screens screens = new Screens();

	@Before
	public void setUp() throws Exception {
		// Stopping first means a server still running from an earlier test is replaced, so
		// answers, votes and bookmarks posted by one test are not served from that same running
		// server in the next.
		BackendServer.stop();
		BackendServer.start();
	}

	/** Logs in and lands on the main page through the launcher (which registers for push), as the feed's screens are opened from it. */
	private void logIn(String email, String password) throws Exception {
		Screens.logIn(email, password);
		screens.start(Entrance.class, new Intent());
	}

	/** Opens the main page's menu and picks a row (the drawer slides in only when drawn, so the row is picked from its list). */
	private void menu(String title) {
		screens.click("custom_title_bar_left_imageview_button");
		// The list is looked up on the front activity only after the title-bar button has been
		// clicked.
		ListView menu = (ListView) screens.front().findViewById(R.id.main_page_menu_listview);
		for (int i = 0; i < menu.getCount(); i++) {
			// Each position whose item equals the title is clicked, with a null view and the
			// position as its id; if no row matches, nothing is clicked.
			if (title.equals(menu.getItemAtPosition(i))) menu.performItemClick(null, i, i);
		}
		// Settling lets the screen started by the click come to the front before the caller checks
		// it.
		screens.settle();
	}

	/**
	 * BEFORE_ACTIVITY carries the class name as a string, which is the form the feed rows pass.
	 */
	private void answer(String questionId) {
		screens.start(AnswerQuestion.class, new Intent().putExtra("QUESTION_ID", questionId).putExtra("QUESTION_TYPE", "question")
				.putExtra("BEFORE_ACTIVITY", MainPage.class.getName()));
	}

	private void conversation(String questionId) {
		screens.start(MainPage_Conversation.class, new Intent().putExtra("QUESTION_ID", questionId));
	}

	/**
	 * index picks among several views with the same id, for example 1 for the second answer row; a
	 * missing view fails with a NullPointerException rather than an assertion.
	 */
	private String text(String id, int index) {
		return ((TextView) screens.find(id, index)).getText().toString();
	}

	/**
	 * Opens the vote control at index, picks the row whose text is item, for example "Good
	 * question", and confirms with the dialog's positive button.
	 */
	private void vote(String control, int index, String item) {
		screens.click(control, index);
		screens.click(item);
		screens.click("buttonDefaultPositive");
	}

	/**
	 * The title is read before the click because the click dismisses the dialog that holds it.
	 */
	private String dialogTitle() {
		String title = text("title", 0);
		screens.click("buttonDefaultPositive");
		return title;
	}

	/**
	 * Returns the resource id the ImageView's drawable was built from, so the tests can tell play,
	 * stop and bookmark states apart by comparing it with R.drawable ids.
	 */
	private int drawable(String id) {
		return shadowOf(((ImageView) screens.find(id)).getDrawable()).getCreatedFromResId();
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40 by 30 bitmap compressed at quality 90 yields real JPEG bytes for the picture
		// part of a form.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Posts a form as the seed user with that e-mail, as the app's own screens would. */
	private static JSONObject post(String email, String password, String path, MultipartBuilder form) throws Exception {
		// First call: basic auth with e-mail and password; the JSON reply carries the user's id
		// and norroza_authtoken.
		JSONObject user = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/login/")
				.addHeader("Authorization", Credentials.basic(email, password)).build()).execute().body().string());
		// Second call: the id and token become the basic credentials, and FORM makes the body
		// multipart/form-data.
		return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("https://api.example" + path)
				.post(form.type(MultipartBuilder.FORM).build())
				.addHeader("Authorization", Credentials.basic(user.getString("id"), user.getString("norroza_authtoken"))).build())
				.execute().body().string());
	}

	/** John asks a question with a picture and a recording. */
	private static String johnAsksWithPictureAndAudio() throws Exception {
		// Returns the new question's question_id so tests can open its answer or conversation
		// screen.
		return post("john@example.com", "john1234", "/api/question/", new MultipartBuilder()
				.addFormDataPart("text", "How does this sound?").addFormDataPart("target_language", "en")
				.addFormDataPart("audio", "audio.3gp", RequestBody.create(MediaType.parse("audio/3gpp"), new byte[] {1, 2, 3}))
				.addFormDataPart("pic", "pic.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg()))).getString("question_id");
	}

	@Test
	public void answerWithTextThenTheFacebookLinkPromptConnectsTheAccount() throws Exception {
		// The property names the account the phone's Facebook login presents, so the link prompt
		// can complete.
		System.setProperty("facebook.account", "emma@example.com");
		logIn("emma@example.com", "emma1234");
		answer("8");
		screens.click("answer_question_send_imageview");
		// Tapping send with an empty text field opens no review dialog.
		assertNull("an empty answer is not sent", screens.dialog());

		screens.type("answer_question_answer_edittext", "Good luck!");
		screens.click("answer_question_send_imageview");
		assertEquals("Good luck!", text("custom_answer_question_review_content_textview", 0));
		screens.click("custom_answer_question_review_positive_linearlayout");
		assertEquals("Your answer has been posted.", ShadowToast.getTextOfLatestToast());
		// The whole notification text is passed as the failure message so a mismatch shows what
		// was actually posted.
		assertTrue(screens.notifications(), screens.notifications().contains("1 new notification: Yuki Tanaka gave you 2 XP"));

		// No Facebook account yet: the prompt to link one logs in with the phone's Facebook account and links it.
		screens.click("buttonDefaultPositive");
		assertEquals("Your account is now connected with Facebook.", text("content", 1));
		screens.click("buttonDefaultPositive");
		// The linked Facebook id is read back from the backend's user record, not from the app.
		assertEquals("200000000000003", new JSONObject(get("/api/user/2")).getJSONObject("User").getString("fb_id"));
		assertEquals(MainPage_Conversation.class, screens.front().getClass());
		assertEquals("Good luck!", text("custom_main_page_conversation_answer_textview", 0));
		// find returns null when no view with that id is shown.
		assertNull("answered: no answer button", screens.find("main_page_conversation_answer_button"));

		// The XP's notification opens the main page; its row on the Notifications tab, the answer to that question.
		screens.open(1);
		screens.click("You earned 2 XP");
		assertEquals(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, screens.front().getClass());
		assertEquals("What does 'break a leg' mean?", text("menu_my_questions_closedquestions_show_own_question_question_textview", 0));
	}

	@Test
	public void answerWithRecordingAndPicture() throws Exception {
		logIn("emma@example.com", "emma1234");
		answer("8");
		screens.click("answer_question_attachement_record_imgaeview");
		// The first tap asks for the microphone; recording starts with the next.
		screens.click("custom_record_voice_start_button");
		screens.click("custom_record_voice_start_button");
		screens.click("custom_record_voice_stop_button");
		screens.click("custom_record_voice_use_button");

		screens.click("answer_question_attachement_gallery_imgaeviewre");
		screens.click("Gallery");
		// The phone's dark theme recreates the screen; both attachments stay and are sent.
		screens.dark();
		assertNotNull(screens.find("answer_question_answer_audio_image_button"));
		assertNotNull(screens.find("answer_question_answer_picture_image_button"));

		screens.click("answer_question_send_imageview");
		screens.click("custom_answer_question_review_positive_linearlayout");
		// The negative button on the prompt after posting still leads to the conversation.
		screens.click("buttonDefaultNegative");
		assertEquals(MainPage_Conversation.class, screens.front().getClass());
		// The answer just sent is read back as the first answer of question 8's conversation.
		JSONObject answer = new JSONObject(get("/api/conversation/8")).getJSONArray("Answer").getJSONObject(0);
		assertTrue(answer.getString("answer_audio"), answer.getString("answer_audio").endsWith(".3gp"));
		// After the send, the temporary recording file no longer exists.
		assertFalse(new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPAQRecording.3gp").exists());

		screens.click("custom_main_page_conversation_answer_pic_imageview");
		screens.click("main_page_conversation_answer_imageview");
		assertEquals(ShowFullScreenPicture.class, screens.front().getClass());
	}

	@Test
	public void playQuestionAndAnswerAudio() throws Exception {
		String questionId = johnAsksWithPictureAndAudio();
		logIn("emma@example.com", "emma1234");
		answer(questionId);
		screens.click("answer_question_question_play_audio_linearlayout");
		// The first tap switches the icon to stop, the second back to play.
		assertEquals(R.drawable.custom_audio_stop_button, drawable("answer_question_question_play_or_stop_audio_imageview"));
		screens.click("answer_question_question_play_audio_linearlayout");
		assertEquals(R.drawable.custom_audio_play_button, drawable("answer_question_question_play_or_stop_audio_imageview"));


		// Emma's answer with audio is posted directly, so Yuki's conversation has an audio answer
		// to open and play.
		post("emma@example.com", "emma1234", "/api/answer/", new MultipartBuilder().addFormDataPart("question_id", questionId)
				.addFormDataPart("text", "Like this.")
				.addFormDataPart("audio", "audio.3gp", RequestBody.create(MediaType.parse("audio/3gpp"), new byte[] {1, 2, 3})));
		logIn("yuki@example.com", "yuki1234");
		conversation(questionId);
		screens.click("custom_main_page_conversation_answer_textview");
		screens.click("main_page_conversation_answer_play_audio_linearlayout");
		// The answer detail screen uses the dark variant of the stop icon.
		assertEquals(R.drawable.custom_audio_stop_dark_button, drawable("main_page_conversation_answer_play_or_stop_audio_imageview"));
	}

	@Test
	public void aFeedClipPlaysAndStopsWhenTheFeedIsLeft() throws Exception {
		post("john@example.com", "john1234", "/api/question/", new MultipartBuilder().addFormDataPart("text", "Hör mal").addFormDataPart("target_language", "de")
				.addFormDataPart("audio", "audio.3gp", RequestBody.create(MediaType.parse("audio/3gpp"), new byte[] {1, 2, 3})));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The listener is registered before logging in, so the player the feed creates for the
		// clip is captured in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		logIn("emma@example.com", "emma1234");
		screens.click("custom_main_question_audio_linearlayout");
		// The row shows the clip's duration as "00:03" once playback has started.
		assertEquals("00:03", text("custom_main_question_audio_duration_textview", 0));
		screens.back();
		// Leaving the feed with back releases the player, which leaves its shadow in the END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void pictureFullScreen() throws Exception {
		String questionId = johnAsksWithPictureAndAudio();
		logIn("emma@example.com", "emma1234");
		conversation(questionId);
		screens.click("main_page_conversation_question_imageview");
		assertEquals(ShowFullScreenPicture.class, screens.front().getClass());
		// The picture view may appear only after a later settle, so the loop polls up to 50 times
		// at 100 ms, about five seconds, settling each time, before asserting.
		for (int i = 0; i < 50 && screens.find("show_full_screen_picture_imageview") == null; i++) {
			Thread.sleep(100);
			screens.settle();
		}
		assertNotNull(((ImageView) screens.find("show_full_screen_picture_imageview")).getDrawable());
	}

	@Test
	public void voteOnQuestionAndAnswer() throws Exception {
		logIn("emma@example.com", "emma1234");
		answer("2");
		vote("answer_question_question_up_downvotw_linearlayout", 0, "Good question");
		assertEquals("Thank you", dialogTitle());
		// The question's score shows "+2" after Emma's upvote.
		assertEquals("+2", text("answer_question_question_up_downvotw_textview", 0));

		conversation("2");
		// Index 1 targets the second answer row of question 2's conversation.
		vote("custom_main_page_conversation_answer_up_downvote_linearlayout", 1, "Bad answer");
		assertEquals("Thank you", dialogTitle());
		// That answer's score shows "-1" after the downvote.
		assertEquals("-1", text("custom_main_page_conversation_answer_up_downvote_textview", 1));
		screens.click("custom_main_page_conversation_answer_textview", 1);
		vote("main_page_conversation_answer_up_downvote_linearlayout", 0, "Good answer");
		assertEquals("Thank you", dialogTitle());
		// In the answer's detail screen an upvote brings the same answer from "-1" to "+1".
		assertEquals("+1", text("main_page_conversation_answer_up_downvote_textview", 0));
		screens.back();
		// After going back, the conversation row shows the score given on the detail screen.
		assertEquals("+1", text("custom_main_page_conversation_answer_up_downvote_textview", 1));
	}

	@Test
	public void refusedVotesLeaveTheCount() throws Exception {
		logIn("john@example.com", "john1234");
		conversation("2");
		// John is refused with "Already voted" when he votes on question 2.
		vote("main_page_conversation_question_up_downvote_linearlayout", 0, "Good question");
		assertEquals("Already voted", dialogTitle());

		logIn("sophie@example.com", "sophie1234");
		conversation("3");
		vote("main_page_conversation_question_up_downvote_linearlayout", 0, "Good question");
		// Sophie is refused with "Not enough points", and the question's score stays "0".
		assertEquals("Not enough points", dialogTitle());
		assertEquals("0", text("main_page_conversation_question_up_downvote_textview", 0));
	}

	@Test
	public void reportSpam() throws Exception {
		logIn("emma@example.com", "emma1234");
		conversation("3");
		vote("main_page_conversation_question_up_downvote_linearlayout", 0, "Spam");
		// Reporting spam asks for one more confirmation before the question is flagged.
		screens.click("buttonDefaultPositive");
		assertEquals("flagged", new JSONObject(get("/api/question/3")).getString("question_flagged"));
	}

	@Test
	public void bookmarkAndTheBookmarkedList() throws Exception {
		logIn("emma@example.com", "emma1234");
		answer("2");
		screens.click("answer_question_question_bookmark_imageview");
		// After the tap, the bookmark icon shows its "on" drawable.
		assertEquals(R.drawable.custom_bookmark_v4_on_button, drawable("answer_question_question_bookmark_imageview"));

		screens.back();
		menu("Bookmarked questions");
		// The bookmarked question is the first row of the Bookmarked questions list.
		assertEquals("Is it 'on the weekend' or 'at the weekend'?", text("custom_bookmark_question_list_question_textview", 0));
		screens.click("custom_bookmark_question_list_question_textview");
		assertEquals(MainPage_Conversation.class, screens.front().getClass());
		screens.back();

		screens.click("custom_bookmark_question_list_bookmark_imageview");
		// Removing a bookmark from this list sets the static flag that tells the main page to
		// reload its questions.
		assertTrue(Menu_BookmarkedQuestions.needRefreshMainPageQuestions);
		// The backend then returns an empty bookmark list for Emma.
		assertEquals(0, new JSONArray(get("/api/bookmarkedquestions/")).length());
	}

	@Test
	public void readAndWriteComments() throws Exception {
		logIn("emma@example.com", "emma1234");
		conversation("2");
		screens.click("custom_main_page_conversation_answer_comment_linearlayout", 1);
		// The comment dialog starts with "0 comments" for the second answer and moves to "1
		// comment" after one is sent.
		assertEquals("0 comments", text("custom_comment_dialog_title_textview", 0));
		screens.type("custom_comment_dialog_edittext", "Thanks!");
		screens.click("custom_comment_dialog_send_imageview");
		assertEquals("1 comment", text("custom_comment_dialog_title_textview", 0));
		assertEquals("Thanks!", text("custom_comment_list_content_textview", 0));
		screens.back();
		// Closing the dialog updates the comment count on the second answer's row.
		assertEquals("1", text("custom_main_page_conversation_answer_comment_count_textview", 1));
	}

	@Test
	public void shareTheAnswerOnFacebook() throws Exception {
		// Li logs in with Facebook, which hands the backend the token Facebook issued.
		System.setProperty("facebook.account", "li@example.com");
		// The login goes through the entrance screen's Facebook button instead of logIn, so no
		// password is set for Li.
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_log_in_button");
		screens.click("login_facebook_linearlayout");
		shareAnAnswer();
	}

	@Test
	public void aRefusedFacebookTokenIsRenewedBeforeTheShare() throws Exception {
		// Li logs in with her password; the Facebook token the backend holds for her is none Facebook issued, so the share is
		// refused (402) and the app logs in to Facebook again, asks to publish and hands the backend the new token.
		System.setProperty("facebook.account", "li@example.com");
		logIn("li@example.com", "li1234");
		shareAnAnswer();
	}

	/** Answers "break a leg" and shares the answer on Facebook, which pays its credits. */
	private void shareAnAnswer() throws Exception {
		answer("8");
		screens.type("answer_question_answer_edittext", "It means good luck.");
		screens.click("answer_question_send_imageview");
		screens.click("custom_answer_question_review_positive_linearlayout");
		// The positive button on the prompt after posting shares the answer to Facebook.
		screens.click("buttonDefaultPositive");
		assertEquals("Your answer has been posted to your Facebook timeline.", ShadowToast.getTextOfLatestToast());
		assertEquals(MainPage_Conversation.class, screens.front().getClass());
		// User 4's credits, read from the backend, must be 405 after the share is paid.
		assertEquals(405, new JSONObject(get("/api/user/4")).getJSONObject("User").getInt("credits"));
	}

	private String get(String path) throws Exception {
		// The id is taken from USER_DATA, defaulting to "" when no login has stored one, and is
		// paired with the static MainPage.password as basic credentials.
		String id = app.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getString("USER_NORROZA_ID", "");
		return new OkHttpClient().newCall(new Request.Builder().url("https://api.example" + path)
				.addHeader("Authorization", Credentials.basic(id, MainPage.password)).build()).execute().body().string();
	}
}
