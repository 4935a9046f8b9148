package com.norroza.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norroza.Entrance;
import com.norroza.Screens;
import com.norroza.menu.Menu_Message_Chat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

	private final Screens screens = new Screens();
	private String[] sophie, carlos;

	@Before
	public void backend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
		sophie = Remote.login("sophie@example.com", "sophie1234");
		carlos = Remote.login("carlos@example.com", "carlos1234");
	}

	private void startLoggedIn(String[] user) {
		Remote.signIn(user);
		screens.start(Entrance.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static ShadowNotificationManager statusBar() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** J41: the message threads from MainPage's menu, with the unread count; a thread opens its chat. */
	@Test
	public void messageThreads() throws Exception {
		Remote.call("POST", "/api/message/", carlos, "receiver_id=" + sophie[0] + "&msg_txt=Hola+Sophie");
		startLoggedIn(sophie);
		screens.click("custom_title_bar_left_imageview_button");
		screens.click("Messages");
		assertNotNull(screens.describe(), screens.find("Carlos Ruiz"));
		assertNotNull(screens.find("Hola Sophie"));
		assertEquals("1", String.valueOf(((android.widget.TextView) screens.find("custom_menu_message_item_unread_messages_textview")).getText()));

		screens.click("menu_message_item_main_relativelayout");
		assertEquals(Menu_Message_Chat.class, screens.front().getClass());
		assertNotNull(screens.find("Hola Sophie"));
	}

	/** J41 error path: a session the server no longer knows gets the authentication dialog. */
	@Test
	public void messageThreadsWithARefusedSession() throws Exception {
		Remote.signIn(new String[] {sophie[0], "expired"});
		screens.start(com.norroza.menu.Menu_Message.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza"));
		assertNotNull(screens.describe(), screens.find("Authentication failed"));
	}

	/** J48: pushes while another app is in front: a message, the menu counts, a new follower, a promo code. */
	@Test
	public void pushNotifications() throws Exception {
		Remote.signIn(sophie);
		screens.start(com.norroza.menu.Menu_Message.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza"));
		Remote.call("POST", "/api/message/", carlos, "receiver_id=" + sophie[0] + "&msg_txt=Hola");
		Remote.call("PUT", "/api/follow/" + sophie[0], carlos, "{\"following_status\":\"following\"}");
		Remote.call("POST", "/api/redeemcode/", sophie, "code=WELCOME100");

		Remote.deliverPushes(screens, sophie, new ComponentName("com.other.app", "com.other.app.Main"));
		assertEquals("Carlos Ruiz: Hola", text(statusBar().getNotification(1)));
		assertEquals("2 new notifications", String.valueOf(statusBar().getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Your promo code gave you 100 free credits.", text(statusBar().getNotification(2)));
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getInt("UNREAD_MESSAGE", 0));
	}

	/** J48 error path: a push queued for another account (a stale registration) is ignored. */
	@Test
	public void pushForAnotherAccountIsIgnored() throws Exception {
		Remote.signIn(sophie);
		screens.start(com.norroza.menu.Menu_Message.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza"));
		Remote.call("POST", "/api/message/", sophie, "receiver_id=" + carlos[0] + "&msg_txt=Hola");
		assertTrue(Remote.deliverPushes(screens, carlos, Remote.front(screens)).length() > 0);
		assertTrue(statusBar().getAllNotifications().isEmpty());
	}

	/** J49: the Notifications tab: a tap marks read, the long-press dialog marks unread and archives, clear all empties the list. */
	@Test
	public void notificationList() throws Exception {
		Remote.call("PUT", "/api/follow/" + sophie[0], carlos, "{\"following_status\":\"following\"}");
		Remote.call("POST", "/api/redeemcode/", sophie, "code=WELCOME100");
		startLoggedIn(sophie);
		screens.click("Notifications (2)");
		screens.click("follows you now");
		assertEquals(com.norroza.menu.Menu_Follower.class, screens.front().getClass());
		screens.back();
		assertTrue(Remote.call("GET", "/api/notification/", sophie, null).contains("\"notification_type\":\"new_follower\",\"notification_status\":\"read\""));

		screens.press("follows you now");
		screens.click("Unread");
		assertTrue(Remote.call("GET", "/api/notification/", sophie, null).contains("\"notification_type\":\"new_follower\",\"notification_status\":\"unread\""));
		assertNotNull(screens.find("Notifications (2)"));

		screens.press("Promo code redeemed");
		screens.click("Archived");
		assertNotNull(screens.find("Notifications (1)"));
		String stored = Remote.call("GET", "/api/notification/", sophie, null);
		assertTrue(stored, !stored.contains("\"msg_id\":8"));

		screens.click("custom_title_bar_right_imageview_button");
		assertNotNull(screens.describe(), screens.find("No notifications yet"));
		assertNull(screens.find("follows you now"));
	}
}
