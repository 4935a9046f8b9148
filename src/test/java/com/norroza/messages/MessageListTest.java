/*
 * Checks the message thread list, push notifications and the Notifications tab against a backend
 * restarted before each test. Other users act through Remote.call, then screens.settle or
 * screens.home lets the pushes arrive. Results are read from the visible views, from Robolectric's
 * shadow NotificationManager, from the USER_DATA preferences, or by reading the backend back.
 * Remote.signIn stores the session and registers an unregistered device for pushes, and the stored
 * session decides whose pushes are shown.
 */
package com.norroza.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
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
		// A restart before each test keeps counts such as "Notifications (2)" independent of
		// earlier tests.
		BackendServer.stop();
		BackendServer.start();
		sophie = Remote.login("sophie@example.com", "sophie1234");
		carlos = Remote.login("carlos@example.com", "carlos1234");
	}

	/**
	 * Starts Entrance with a launcher intent, so the app takes its normal start path with the
	 * stored session.
	 */
	private void startLoggedIn(String[] user) {
		Remote.signIn(user);
		screens.start(Entrance.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Robolectric's shadow of the app's NotificationManager records posted notifications so they
	 * can be read back by id.
	 */
	private static ShadowNotificationManager statusBar() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * String.valueOf turns a missing EXTRA_TEXT into "null" instead of throwing, so an absent text
	 * fails the equality check rather than the test crashing.
	 */
	private static String text(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The message threads from MainPage's menu, with the unread count; a thread opens its chat. */
	@Test
	public void messageThreads() throws Exception {
		Remote.call("POST", "/api/message/", carlos, "receiver_id=" + sophie[0] + "&msg_txt=Hola+Sophie");
		startLoggedIn(sophie);
		screens.click("custom_title_bar_left_imageview_button");
		screens.click("Messages");
		assertNotNull(screens.describe(), screens.find("Carlos Ruiz"));
		assertNotNull(screens.find("Hola Sophie"));
		// The unread badge counts the single message posted before the start.
		assertEquals("1", String.valueOf(((android.widget.TextView) screens.find("custom_menu_message_item_unread_messages_textview")).getText()));

		// Tapping the thread row opens the chat with the partner, where the same message is
		// loaded.
		screens.click("menu_message_item_main_relativelayout");
		assertEquals(Menu_Message_Chat.class, screens.front().getClass());
		assertNotNull(screens.find("Hola Sophie"));
	}

	/** Pushes while the home screen is in front: a message, the menu counts, a new follower, a promo code. */
	@Test
	public void pushNotifications() throws Exception {
		Remote.signIn(sophie);
		screens.start(com.norroza.menu.Menu_Message.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza"));
		Remote.call("POST", "/api/message/", carlos, "receiver_id=" + sophie[0] + "&msg_txt=Hola");
		// Remote.call sends PUT bodies as JSON, hence the JSON follow status.
		Remote.call("PUT", "/api/follow/" + sophie[0], carlos, "{\"following_status\":\"following\"}");
		Remote.call("POST", "/api/redeemcode/", sophie, "code=WELCOME100");

		screens.home();
		// Notification id 1 carries the message. Id 2 gathers the other kinds: its title counts
		// the follow and the promo code, and its text is the promo code's.
		assertEquals("Carlos Ruiz: Hola", text(statusBar().getNotification(1)));
		assertEquals("2 new notifications", String.valueOf(statusBar().getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Your promo code gave you 100 free credits.", text(statusBar().getNotification(2)));
		// The stored unread count is 1 for the single message pushed.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE).getInt("UNREAD_MESSAGE", 0));
	}

	/** A push for the account the device registered with is ignored once another account signed in on it. */
	@Test
	public void pushForAnotherAccountIsIgnored() throws Exception {
		Remote.signIn(carlos);
		screens.start(com.norroza.menu.Menu_Message.class, new Intent().putExtra("PACKAGE_NAME", "com.norroza"));
		// The stored session is switched to the other account after the device registered as the
		// first one, so the push that follows, addressed to the first account, must be dropped.
		Remote.signIn(sophie);
		Remote.call("POST", "/api/message/", sophie, "receiver_id=" + carlos[0] + "&msg_txt=Hola");
		screens.settle();
		assertTrue(statusBar().getAllNotifications().isEmpty());
		// Carlos again: the next one is his.
		Remote.signIn(carlos);
		Remote.call("POST", "/api/message/", sophie, "receiver_id=" + carlos[0] + "&msg_txt=Hola+Carlos");
		screens.settle();
		assertEquals("Sophie Martin: Hola Carlos", text(statusBar().getNotification(1)));
	}

	/** Pushes queued while the user was away come when the device registers again at the log-in; the message's opens the chat. */
	@Test
	public void pushesQueuedWhileAwayComeAtTheLogIn() throws Exception {
		String[] yuki = Remote.login("yuki@example.com", "yuki1234");
		Remote.call("POST", "/api/message/", sophie, "receiver_id=" + yuki[0] + "&msg_txt=Hallo+Yuki");
		Remote.call("PUT", "/api/follow/" + yuki[0], sophie, "{\"following_status\":\"following\"}");
		startLoggedIn(yuki);
		// notifications() returns the shown notifications as text, which both assertions also
		// print on failure.
		String shown = screens.notifications();
		assertTrue(shown, shown.contains("1 new notification: Sophie Martin follows you now"));
		assertTrue(shown, shown.contains("1. 1 new message: Sophie Martin: Hallo Yuki"));
		// Opens the first listed notification, the message one, which must lead to the chat
		// showing that message.
		screens.open(1);
		assertEquals(Menu_Message_Chat.class, screens.front().getClass());
		assertNotNull(screens.find("Hallo Yuki"));
	}

	/** A notification added while the main page shows reaches the Notifications tab without a pull (update_notifications). */
	@Test
	public void newNotificationsReachTheOpenTab() throws Exception {
		Remote.call("PUT", "/api/follow/" + sophie[0], carlos, "{\"following_status\":\"following\"}");
		startLoggedIn(sophie);
		// The tab label carries the count, 1 for the follow made before the start.
		screens.click("Notifications (1)");
		// A second follower is added after the tab is open, and index 1 looks for a second
		// "follows you now" row that only the pushed update can have added.
		Remote.call("PUT", "/api/follow/" + sophie[0], Remote.login("emma@example.com", "emma1234"), "{\"following_status\":\"following\"}");
		screens.settle();
		assertNotNull(screens.describe(), screens.find("follows you now", 1));
	}

	/** The Notifications tab: a tap marks read, the long-press dialog marks unread and archives, clear all empties the list. */
	@Test
	public void notificationList() throws Exception {
		Remote.call("PUT", "/api/follow/" + sophie[0], carlos, "{\"following_status\":\"following\"}");
		Remote.call("POST", "/api/redeemcode/", sophie, "code=WELCOME100");
		startLoggedIn(sophie);
		screens.click("Notifications (2)");
		// Tapping the follower notification opens the follower screen and marks the notification
		// read on the backend.
		screens.click("follows you now");
		assertEquals(com.norroza.menu.Menu_Follower.class, screens.front().getClass());
		screens.back();
		assertTrue(Remote.call("GET", "/api/notification/", sophie, null).contains("\"notification_type\":\"new_follower\",\"notification_status\":\"read\""));

		// press is a long press, which opens the dialog with the Unread and Archived options.
		screens.press("follows you now");
		screens.click("Unread");
		assertTrue(Remote.call("GET", "/api/notification/", sophie, null).contains("\"notification_type\":\"new_follower\",\"notification_status\":\"unread\""));
		// Marking it unread again brings the tab count back to 2.
		assertNotNull(screens.find("Notifications (2)"));

		screens.press("Promo code redeemed");
		screens.click("Archived");
		// Archiving removes the promo notification from the list, and the count drops to 1.
		assertNotNull(screens.find("Notifications (1)"));
		assertNull(screens.find("Promo code redeemed"));
		String stored = Remote.call("GET", "/api/notification/", sophie, null);
		assertTrue(stored, !stored.contains("\"msg_id\":8"));

		// The title bar's right button clears all notifications, leaving the empty-list text.
		screens.click("custom_title_bar_right_imageview_button");
		assertNotNull(screens.describe(), screens.find("No notifications yet"));
		assertNull(screens.find("follows you now"));
	}
}
