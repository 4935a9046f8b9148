/*
 * Drives the one-to-one and group chat screens under Robolectric against a backend restarted
 * before each test, and checks both what the screens show and what the backend stored. Seed users
 * are logged in through Remote to get {id, token} pairs, and one of them is stored as the device's
 * session before a screen starts with its intent extras. The partner's side is played by direct
 * backend calls. The call test drives the screen's QBRTCSession and plays the other device through
 * the /quickblox/ routes. screens.settle lets pushed events reach the screen before state is
 * checked.
 */
package com.norroza.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norroza.Screens;
import com.norroza.menu.Menu_Message_Chat;
import com.norroza.menu.Menu_Message_GroupChat;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessageChatTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets its own Screens
	 * helper and its own started activities.
	 */
	private final Screens screens = new Screens();
	/**
	 * {id, token} pairs from Remote.login, refilled before each test; index 0 is the user id used
	 * in paths and in receiver_id.
	 */
	private String[] sophie, carlos;

	@Before
	public void backend() throws Exception {
		// Stopping before starting means every test begins from the same backend state, whatever
		// an earlier test posted.
		BackendServer.stop();
		BackendServer.start();
		sophie = Remote.login("sophie@example.com", "sophie1234");
		carlos = Remote.login("carlos@example.com", "carlos1234");
	}

	/**
	 * The session is stored in USER_DATA before the screen starts, which is why signIn comes
	 * first. The started activity is returned so a test can reach its call session.
	 */
	private Menu_Message_Chat openChat(String[] user, String[] partner) {
		Remote.signIn(user);
		return (Menu_Message_Chat) screens.start(Menu_Message_Chat.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza").putExtra("PARTNER_USER_ID", partner[0]));
	}

	private String text(String id) {
		return ((TextView) screens.find(id)).getText().toString();
	}

	/** Read the conversation, answer with text and with a voice message, see the partner read them. */
	@Test
	public void chatWithTextAndVoice() throws Exception {
		// The partner's message is posted before the screen opens, so it has to appear through the
		// conversation's initial load rather than through a push.
		Remote.call("POST", "/api/message/", carlos, "receiver_id=" + sophie[0] + "&msg_txt=Hola+Sophie");

		openChat(sophie, carlos);
		assertEquals("Carlos Ruiz", text("custom_title_bar_title_textview"));
		assertNotNull(screens.find("Hola Sophie"));

		screens.type("menu_message_chat_message_edittext", "Hi Carlos");
		screens.click("menu_message_chat_send_imageview");
		// The record view is clicked twice, to start and then to stop; the conversation check
		// below expects an /audio/messages/ entry from it.
		screens.click("menu_message_chat_record_imageview");
		screens.click("menu_message_chat_record_imageview");

		// The conversation is read with the partner's credentials, and the Read label checked
		// further down depends on this read.
		String conversation = Remote.call("GET", "/api/message/" + sophie[0], carlos, null);
		// The whole body is the failure message, so a mismatch prints the stored conversation.
		assertTrue(conversation, conversation.contains("\"msg_txt\":\"Hi Carlos\""));
		assertTrue(conversation, conversation.contains("/audio/messages/"));

		// Carlos' reading is pushed back (message_read): the own messages show "Read".
		screens.settle();
		// describe() is the failure message and dumps the screen if no Read label is found.
		assertNotNull(screens.describe(), screens.find("Read"));
	}

	/** Error path: past the day's limit of new contacts (3 at level 1) the post is refused with the quota dialog. */
	@Test
	public void newContactsPastTheDailyLimitAreRefused() throws Exception {
		// These three receivers and the partner add up to four new contacts in one day. The three
		// posts made here use up the level-1 quota, so only the fourth, sent through the screen,
		// is refused.
		String[] yuki = Remote.login("yuki@example.com", "yuki1234"), emma = Remote.login("emma@example.com", "emma1234");
		String[] john = Remote.login("john@example.com", "john1234");
		for (String[] to : Arrays.asList(yuki, emma, john)) Remote.call("POST", "/api/message/", sophie, "receiver_id=" + to[0] + "&msg_txt=Hi");

		openChat(sophie, carlos);
		screens.type("menu_message_chat_message_edittext", "Hi Carlos");
		screens.click("menu_message_chat_send_imageview");
		assertNotNull(screens.find("Daily limit reached"));
		// An empty Messages array in the partner's view of the conversation shows that the refused
		// text was never stored.
		assertTrue(Remote.call("GET", "/api/message/" + sophie[0], carlos, null).contains("\"Messages\":[]"));
	}

	/** The German group: a member's message arrives by push, an own one is posted, the online users are listed. */
	@Test
	public void languageGroupChat() throws Exception {
		String[] emma = Remote.login("emma@example.com", "emma1234");
		Remote.signIn(carlos);
		// GROUP_ID "de" selects the group, and the title bar shows "German group" for the
		// GROUP_NAME "German".
		screens.start(Menu_Message_GroupChat.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza").putExtra("GROUP_ID", "de").putExtra("GROUP_NAME", "German"));
		assertEquals("German group", text("custom_title_bar_title_textview"));

		// Another member posts after the screen is open, so the text can only reach it by push,
		// and settle lets that push be delivered.
		Remote.call("POST", "/api/groupmessage/", emma, "group_id=de&msg_txt=Hallo+zusammen");
		screens.settle();
		assertNotNull(screens.describe(), screens.find("Hallo zusammen"));
		assertEquals("Emma Schneider", text("custom_menu_message_group_chat_target_user_name_textview"));

		screens.type("menu_message_group_chat_message_edittext", "Hola a todos");
		screens.click("menu_message_group_chat_send_imageview");
		// The conversation is read back as the other member to show that the own message reached
		// the group's stored history.
		assertTrue(Remote.call("GET", "/api/groupmessage/de", emma, null).contains("\"msg_txt\":\"Hola a todos\""));

		screens.click("custom_title_bar_right_imageview_button");
		assertNotNull(screens.find("Online now (2)"));
		assertNotNull(screens.find("Emma Schneider"));
	}

	/** A video call to the partner with its switches, then an incoming audio call taken and hung up, then one refused. */
	@Test
	public void callsInTheChat() throws Exception {
		Menu_Message_Chat chat = openChat(sophie, carlos);
		screens.click("custom_title_bar_right_imageview_button");
		screens.click("Video call");
		// The outgoing session is taken from the activity, and it stays CALLING until the other
		// side answers.
		QBRTCSession call = chat.getCurrentSession();
		assertEquals(QBRTCSession.State.CALLING, call.getState());
		// The caller's details travel as a JSON string under QB_USER_INFO_JSON in the session's
		// user info, so that string is parsed before its fields are read.
		JSONObject caller = new JSONObject(call.getUserInfo().get("QB_USER_INFO_JSON"));
		assertEquals("QB_USER_INFO_CALL_CONTEXT_SINGLE_CHAT", caller.getString("QB_USER_INFO_CALL_CONTEXT"));
		assertEquals(sophie[0], caller.getString("QB_SINGLE_CHAT_USER_INFO_USER_ID"));

		// Carlos' device takes the call.
		quickblox("PUT", "session/" + call.getSessionDescription().getSessionId(), "{\"user_id\":" + carlos[0] + ",\"state\":\"accepted\"}");
		screens.settle();
		// The acceptance reaches the session only as a signal after settle, and only then is the
		// session ACTIVE.
		assertEquals(QBRTCSession.State.ACTIVE, call.getState());
		// Each toggle starts on, so one click each turns audio, speaker, front camera and video
		// off, as the four checks below expect.
		screens.click("single_chat_conversation_mic_togglebutton");
		screens.click("single_chat_live_conversation_speaker_togglebutton");
		screens.click("switchCameraToggle");
		screens.click("single_chat_conversation_videocam_togglebutton");
		assertEquals(false, call.isAudioEnabled());
		assertEquals(false, call.isSpeakerOn());
		assertEquals(false, call.isFrontCamera());
		assertEquals(false, call.isVideoEnabled());
		// Hanging up must close the session, clear the activity's current session, hide the call
		// container and send the other side a hang_up signal.
		screens.click("single_chat_conversation_fragment_hand_up_imagebutton");
		assertEquals(QBRTCSession.State.CLOSED, call.getState());
		assertNull(chat.getCurrentSession());
		assertEquals(View.GONE, chat.findViewById(com.norroza.R.id.menu_message_chat_call_fragment_container).getVisibility());
		assertTrue(quickblox("GET", "signals/" + carlos[0], null).contains("\"signal\":\"hang_up\""));

		// The incoming call carries the user info built in carlosCalls, which is where the caller
		// name shown on screen comes from.
		carlosCalls("call-audio", QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO);
		assertEquals("Carlos Ruiz", text("callerName"));
		assertNotNull(screens.find("Incoming audio call"));
		screens.click("takeBtn");
		assertEquals(QBRTCSession.State.ACTIVE, chat.getCurrentSession().getState());
		assertEquals("Carlos Ruiz", text("partnerName"));
		assertNotNull(screens.find("single_chat_conversation_fragment_controls_linearlayout"));
		// The remote side hangs up through the server; after settle the screen has dropped the
		// session.
		quickblox("PUT", "session/call-audio", "{\"user_id\":" + carlos[0] + ",\"state\":\"hung_up\"}");
		screens.settle();
		assertNull(chat.getCurrentSession());

		carlosCalls("call-video", QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO);
		// Rejecting leaves no session, sends the caller a signal for that session id, and returns
		// to the chat with its message field.
		screens.click("rejectBtn");
		assertNull(chat.getCurrentSession());
		assertTrue(quickblox("GET", "signals/" + carlos[0], null).contains("\"session_id\":\"call-video\""));
		assertNotNull(screens.find("menu_message_chat_message_edittext"));
	}

	/** Carlos' device calls Sophie as his conversation screen does (his user info in QB_USER_INFO_JSON); her screen gets it. */
	private void carlosCalls(String sessionId, QBRTCTypes.QBConferenceType type) throws Exception {
		// Uses the same keys the outgoing call carries, so the screen reads the caller's id and
		// name in the same way.
		JSONObject info = new JSONObject().put("QB_SINGLE_CHAT_USER_INFO_USER_ID", carlos[0]).put("QB_SINGLE_CHAT_USER_INFO_USER_NAME", "Carlos Ruiz")
				.put("QB_USER_INFO_CALL_CONTEXT", "QB_USER_INFO_CALL_CONTEXT_SINGLE_CHAT");
		// conference_type is the numeric value of the QuickBlox type. user_info wraps the JSON as
		// a string under QB_USER_INFO_JSON and is URL-encoded because the whole body is a form.
		quickblox("POST", "session", "session_id=" + sessionId + "&caller_id=" + carlos[0] + "&opponents=" + sophie[0] + "&conference_type=" + type.getValue()
				+ "&user_info=" + URLEncoder.encode(new JSONObject().put("QB_USER_INFO_JSON", info.toString()).toString(), "UTF-8"));
		screens.settle();
	}

	/** QuickBlox's server (the backend stand-in), as the other user's device calls it. */
	private static String quickblox(String method, String path, String body) throws Exception {
		// Prefixes /quickblox/ and goes through Remote.call, so a failed status comes back as
		// "HTTP code" text, which the contains checks above would then fail on.
		return Remote.call(method, "/quickblox/" + path, new String[] {"", ""}, body);
	}
}
