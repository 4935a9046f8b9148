package com.norroza.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.norroza.Screens;
import com.norroza.menu.Menu_Message_Chat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessageChatTest {

	@Before
	public void backend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	private static Screens openChat(String[] user, String[] partner) {
		Remote.signIn(user);
		Screens screens = new Screens();
		screens.start(Menu_Message_Chat.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza").putExtra("PARTNER_USER_ID", partner[0]));
		return screens;
	}

	/** J42: read the conversation, answer with text and with a voice message, see the partner read them. */
	@Test
	public void chatWithTextAndVoice() throws Exception {
		String[] sophie = Remote.login("sophie@example.com", "sophie1234"), carlos = Remote.login("carlos@example.com", "carlos1234");
		Remote.call("POST", "/api/message/", carlos, "receiver_id=" + sophie[0] + "&msg_txt=Hola+Sophie");

		Screens screens = openChat(sophie, carlos);
		assertEquals("Carlos Ruiz", ((TextView) screens.find("custom_title_bar_title_textview")).getText().toString());
		assertNotNull(screens.find("Hola Sophie"));

		screens.type("menu_message_chat_message_edittext", "Hi Carlos");
		screens.click("menu_message_chat_send_imageview");
		screens.click("menu_message_chat_record_imageview");
		// The microphone's part: what it recorded into the file the app records to.
		Files.write(new File(screens.front().getCacheDir(), "LINQAPPMCRecording.3gp").toPath(), new byte[] {0x23, 0x21, 0x41, 0x4d, 0x52, 0x0a});
		screens.click("menu_message_chat_record_imageview");

		String conversation = Remote.call("GET", "/api/message/" + sophie[0], carlos, null);
		assertTrue(conversation, conversation.contains("\"msg_txt\":\"Hi Carlos\""));
		assertTrue(conversation, conversation.contains("/audio/messages/"));

		// Carlos' reading is pushed back (message_read): the own messages show "Read".
		Remote.deliverPushes(screens, sophie, Remote.front(screens));
		assertNotNull(screens.describe(), screens.find("Read"));
	}

}
