/*
 * Robolectric tests drive the app's people screens through Screens against a BackendServer
 * restarted before every test. Each test checks both the text of named views and the backend's own
 * record, which it reads with raw OkHttp calls. Every test first logs in, which fills the id field
 * and the auth token that the app keeps in the USER_DATA preferences. call() joins those two into
 * Basic credentials, so it works only after logIn, or after a Facebook log-in that sets id by
 * hand. Expected names, counts and row order all come from the data the backend starts with.
 */
package com.norroza.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.norroza.BrowseUserProfile;
import com.norroza.Entrance;
import com.norroza.InviteFacebookFriends;
import com.norroza.Screens;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.menu.Menu_EarnFreeCredits;
import com.norroza.menu.Menu_Follower;
import com.norroza.menu.Menu_FriendActivity;
import com.norroza.menu.Menu_Message_Chat;
import com.norroza.menu.Menu_Message_GroupChat;
import com.norroza.menu.Menu_Following;
import com.norroza.settings.Settings_BlockedUsers;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

/** People jobs: the People tab, profiles, followers, following, blocked users, leaderboards, Facebook connect and invites. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	/**
	 * JUnit makes a new instance for every test method, so these fields are rebuilt per test,
	 * while the application context they read from is Robolectric's.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the preferences file the logged-in app keeps its user id and token in; token() and
	 * the Facebook test read from it, so it must come from the same application context as the
	 * screens.
	 */
	private final SharedPreferences userData = app.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
	private final Screens screens = new Screens();
	/**
	 * The logged-in user's id as a string, set by logIn or read back from USER_DATA after a
	 * Facebook log-in. It is null until one of those runs, and call() sends it as the Basic user
	 * name.
	 */
	private String id;

	/**
	 * Stopping and then starting before each test gives every test the starting data again, so
	 * follows, blocks and votes made in one test never reach the next.
	 */
	@Before
	public void startBackend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	/**
	 * Screens.logIn returns the user's id, and keeping it here ties call() to the same user whose
	 * token the app stored. A second logIn in the same test switches both to the new user.
	 */
	private void logIn(String email, String password) throws Exception {
		id = Screens.logIn(email, password);
	}

	/** Opens a screen from the main page's menu: the logged-in start goes from Entrance to MainPage. */
	private void openMenu(String title) {
		// An Entrance start with an empty intent is the launcher start. The title bar's left
		// button opens the menu, and the row is then picked by its visible title.
		screens.start(Entrance.class, new Intent());
		screens.click("custom_title_bar_left_imageview_button");
		screens.click(title);
	}

	private String token() {
		// Returns "" when no log-in has stored a token, in which case call() sends credentials
		// with an empty password.
		return userData.getString("USER_NORROZA_AUTHTOKEN", "");
	}

	/** A backend call as the logged-in user: the response body, or its status code when not 200. */
	private String call(String method, String path, String json) throws Exception {
		// The credentials are the user id and the stored token, not the e-mail and password. path
		// follows /api/, so callers pass "following/" or "block/4".
		Request.Builder request = new Request.Builder().url("https://api.example/api/" + path).addHeader("Authorization", Credentials.basic(id, token()));
		// A body is set only when json is given, and its type is chosen by the first character:
		// "{\"block_status\":...}" goes as JSON, "type=question&..." as a form. With null json the
		// builder keeps its default GET, whatever method says.
		if (json != null) request.method(method, RequestBody.create(MediaType.parse(json.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded"), json));
		com.squareup.okhttp.Response response = new OkHttpClient().newCall(request.build()).execute();
		// Any status other than 200 comes back as its number in text, such as "401". Assertions
		// that use contains() on the result then simply fail instead of throwing.
		return response.code() == 200 ? response.body().string() : String.valueOf(response.code());
	}

	/**
	 * The index picks among views sharing one id name, as list rows do. A missing view makes
	 * getText throw rather than return a value.
	 */
	private String text(String name, int index) {
		return String.valueOf(((TextView) screens.find(name, index)).getText());
	}

	private boolean shows(String text) {
		// Because the text is wrapped in quotes, it has to appear as a whole quoted text in
		// describe()'s output, not merely as part of a longer one.
		return screens.describe().contains("\"" + text + "\"");
	}

	private Intent profileOf(String userId) {
		// The profile screen takes the user to show from the ID extra, given as a string like id.
		return new Intent().putExtra("ID", userId);
	}

	@Test
	public void profileShowsTheUserAndFollowsAndBlocksThem() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		screens.start(BrowseUserProfile.class, profileOf("3"));
		assertEquals("Carlos Ruiz", text("browse_user_profile_name_textview", 0));
		assertEquals("Spain", text("browse_user_profile_country_textview", 0));
		assertEquals("Spanish", text("browse_user_profile_native_language_textview", 0));
		assertEquals("English", text("browse_user_profile_spoken_languages_textview", 0));
		// A follower count of 1 and a Following button show that the logged-in user follows this
		// profile in the starting data; the tap below drops both.
		assertEquals("1", text("browse_user_profile_followers_textview", 0));
		assertEquals("Following", text("browse_user_profile_follow_button", 0));

		screens.click("browse_user_profile_follow_button");
		assertEquals("Follow", text("browse_user_profile_follow_button", 0));
		assertEquals("0", text("browse_user_profile_followers_textview", 0));
		// The UI change is checked on the server as well: user_id 3 is no longer in the following
		// list.
		assertFalse(call("GET", "following/", null).contains("\"user_id\":3"));

		// Blocking asks first; unblocking does not.
		screens.click("browse_user_profile_block_button");
		// Only the confirming dialog's positive button carries out the block.
		assertEquals("Block Carlos Ruiz?", text("title", 0));
		screens.click("buttonDefaultPositive");
		assertEquals("Unblock", text("browse_user_profile_block_button", 0));
		assertTrue(call("GET", "blockedusers/", null).contains("\"user_id\":3"));
		screens.click("browse_user_profile_block_button");
		assertEquals("Block", text("browse_user_profile_block_button", 0));
		// Unblocking empties the server's blocked list again, so the profile is back where it
		// started.
		assertEquals("[]", call("GET", "blockedusers/", null));

		// The message button opens a chat with the profile's user, passed in the PARTNER_USER_ID
		// extra.
		screens.click("browse_user_profile_message_button");
		assertEquals(Menu_Message_Chat.class, screens.front().getClass());
		assertEquals("3", screens.front().getIntent().getStringExtra("PARTNER_USER_ID"));
	}

	@Test
	public void peopleTabListsTheBrowsedLanguagesSpeakersWithAPicture() throws Exception {
		// A German speaker without a picture or Facebook account is left out of the grid.
		assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/user/").post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
				"name=Hans+Meier&email=hans@example.com&password=hans1234&gender=m&native_language=de")).build()).execute().code());
		logIn("yuki@example.com", "yuki1234");
		// The first start after the log-in: the header names the browse language of the account sync.
		screens.start(Entrance.class, new Intent());
		// The header's group chat follows the browse language, German here, and not the user's own
		// language.
		assertEquals("Enter the German group chat", text("custom_main_people_header_enter_group_chat_textview", 0));
		assertEquals("Emma Schneider", text("custom_main_people_user_name_textview", 0));
		assertEquals("Sophie Martin", text("custom_main_people_user_name_textview", 1));
		// Exactly two rows and no third show that the account registered above stayed out of the
		// grid.
		assertNull(screens.find("custom_main_people_user_name_textview", 2));

		// Row 1's layout opens that user's profile; back returns to the People tab before the
		// header is tapped.
		screens.click("custom_main_people_main_relativelayout", 1);
		assertEquals("Sophie Martin", text("browse_user_profile_name_textview", 0));
		screens.back();
		screens.click("custom_main_people_header_enter_group_chat_textview");
		assertEquals(Menu_Message_GroupChat.class, screens.front().getClass());
		// The group chat is named by the language code passed in GROUP_ID.
		assertEquals("de", screens.front().getIntent().getStringExtra("GROUP_ID"));
	}

	@Test
	public void peopleTabShowsTheListOnceAndLogOutForgetsIt() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		// The first start loads and caches the list; back leaves the cache in place for the second
		// start.
		screens.start(Entrance.class, new Intent());
		screens.back();
		// The next start shows the cached list, then the server's in its place.
		screens.start(Entrance.class, new Intent());
		assertEquals("Sophie Martin", text("custom_main_people_user_name_textview", 1));
		// Two rows and no third show that the server's list replaced the cached rows rather than
		// being added after them.
		assertNull(screens.find("custom_main_people_user_name_textview", 2));

		screens.click("custom_title_bar_left_imageview_button");
		screens.click("Log out");
		// The assertion passes whether the entry was removed or set empty, because the default is
		// also empty.
		assertEquals("", app.getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE).getString("CACHE_DATA_PEOPLE", ""));
	}

	@Test
	public void ownProfileHasNoActionsAndAnUnknownUserClosesTheProfile() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		// Opening the profile of the logged-in id gives the owner's view, which has no follow
		// button.
		screens.start(BrowseUserProfile.class, profileOf(id));
		assertEquals("Yuki Tanaka", text("browse_user_profile_name_textview", 0));
		assertNull(screens.find("browse_user_profile_follow_button"));

		// The backend does not know id 99, so the profile request fails with 400 and an error
		// dialog names PROFILE_GET.
		screens.start(BrowseUserProfile.class, profileOf("99"));
		assertTrue(shows("The server could not complete the request (PROFILE_GET, error 400). Please try again later."));
		screens.click("buttonDefaultPositive");
		// Once the dialog is closed, the screen in front is the earlier own profile, so the failed
		// profile closed itself.
		assertEquals(id, screens.front().getIntent().getStringExtra("ID"));
	}

	@Test
	public void followersAreListedAndOneIsBlockedAndOpened() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		openMenu("Followers");
		assertEquals("Emma Schneider", text("custom_follower_list_username_textview", 0));
		assertEquals("Li Wei", text("custom_follower_list_username_textview", 1));
		assertEquals("John Smith", text("custom_follower_list_username_textview", 2));
		assertEquals("Taiwan", text("custom_follower_list_country_textview", 1));

		// A block on row 1 asks first and the positive button confirms it. The row then reads
		// Unblock, and the server's blocked list holds that user.
		screens.click("custom_follower_list_block_or_unblock_button", 1);
		screens.click("buttonDefaultPositive");
		assertEquals("Unblock", text("custom_follower_list_block_or_unblock_button", 1));
		assertTrue(call("GET", "blockedusers/", null).contains("\"user_name\":\"Li Wei\""));

		// Tapping a follower's name opens that user's profile.
		screens.click("custom_follower_list_username_textview", 2);
		assertEquals(BrowseUserProfile.class, screens.front().getClass());
		assertEquals("John Smith", text("browse_user_profile_name_textview", 0));
	}

	@Test
	public void followingIsListedAndUnfollowedAndFollowedAgain() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		openMenu("Following");
		assertEquals("Emma Schneider", text("custom_following_list_username_textview", 0));
		assertEquals("Carlos Ruiz", text("custom_following_list_username_textview", 1));

		// Row 0 is user 2 on the server, so each toggle is checked by user_id 2 in following/.
		// Following again takes one tap and asks nothing.
		screens.click("custom_following_list_follow_or_unfollow_button", 0);
		assertEquals("Follow", text("custom_following_list_follow_or_unfollow_button", 0));
		assertFalse(call("GET", "following/", null).contains("\"user_id\":2"));
		screens.click("custom_following_list_follow_or_unfollow_button", 0);
		assertEquals("Following", text("custom_following_list_follow_or_unfollow_button", 0));
		assertTrue(call("GET", "following/", null).contains("\"user_id\":2"));
	}

	@Test
	public void aRefusedFollowOrBlockPutsTheButtonBack() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		// The list loads before the restart, while the token is still valid, so there are rows
		// whose buttons can fail.
		screens.start(Menu_Following.class, new Intent());
		// A new server knows none of the old tokens: the calls answer 401.
		BackendServer.stop();
		BackendServer.start();
		// The button turns at the tap and turns back when the answer comes.
		TextView button = (TextView) screens.find("custom_following_list_follow_or_unfollow_button", 0);
		button.performClick();
		assertEquals("Follow", button.getText().toString());
		screens.settle();
		assertEquals("Following", text("custom_following_list_follow_or_unfollow_button", 0));

		// Logging in again gets a token the new server knows, so the followers list loads. The
		// restart after it makes the block fail.
		logIn("yuki@example.com", "yuki1234");
		screens.start(Menu_Follower.class, new Intent());
		BackendServer.stop();
		BackendServer.start();
		// The button is held from before the tap so that its text can be read between the
		// confirmation and settle().
		button = (TextView) screens.find("custom_follower_list_block_or_unblock_button", 0);
		screens.click("custom_follower_list_block_or_unblock_button", 0);
		// Confirming through performClick leaves the answer undelivered until settle(), so the
		// tap's own change, Unblock, can be seen first.
		screens.find("buttonDefaultPositive").performClick();
		assertEquals("Unblock", button.getText().toString());
		screens.settle();
		assertEquals("Block", text("custom_follower_list_block_or_unblock_button", 0));
	}

	@Test
	public void blockedUsersAreListedAndUnblocked() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		// Blocking user 4 through the API with a JSON body gives the settings screen exactly one
		// row.
		call("PUT", "block/4", "{\"block_status\":\"blocked\"}");
		screens.start(Settings_BlockedUsers.class, new Intent());
		assertEquals("Li Wei", text("custom_blocked_users_list_username_textview", 0));

		// Unblocking here takes a single tap, with no question.
		screens.click("custom_blocked_users_list_block_or_unblock_button");
		assertEquals("Block", text("custom_blocked_users_list_block_or_unblock_button", 0));
		assertEquals("[]", call("GET", "blockedusers/", null));

		// Blocked again, after the question.
		screens.click("custom_blocked_users_list_block_or_unblock_button");
		screens.click("buttonDefaultPositive");
		assertEquals("Unblock", text("custom_blocked_users_list_block_or_unblock_button", 0));
		assertTrue(call("GET", "blockedusers/", null).contains("\"user_id\":4"));

		// Starting the screen again reloads the list from the server; the row's name then opens
		// the profile.
		screens.start(Settings_BlockedUsers.class, new Intent());
		screens.click("custom_blocked_users_list_username_textview");
		assertEquals("Li Wei", text("browse_user_profile_name_textview", 0));
	}

	@Test
	public void noBlockedUsersSaySo() throws Exception {
		logIn("sophie@example.com", "sophie1234");
		// A user with no blocks sees the empty-list text and no rows.
		screens.start(Settings_BlockedUsers.class, new Intent());
		assertTrue(shows("You have not blocked anyone."));
	}

	@Test
	public void leaderboardsByLanguageAndTimeFrame() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		// Yuki upvotes John's Japanese question: John earns points in Japanese this week.
		call("PUT", "questionupvote/1", "{\"vote\":\"upvote\"}");
		openMenu("Leaderboards");
		// The native language and this week are chosen first.
		assertEquals("Japanese", text("text1", 0));
		assertEquals("This week", text("text1", 1));
		// This week in Japanese the list holds a single row worth 2 points, and there is no pinned
		// rank bar for the logged-in user.
		assertEquals("John Smith", text("custom_menu_leaderboards_list_name_textview", 0));
		assertEquals("2 pts", text("custom_menu_leaderboards_list_credits_textview", 0));
		assertNull(screens.find("custom_menu_leaderboards_list_name_textview", 1));
		assertNull(screens.find("menu_leaderboards_user_current_rank_linearlayout"));

		// All languages, all time: everyone by the points they earned, the user's own rank pinned.
		screens.click("menu_leaderboards_user_spinner_1");
		screens.click("All languages");
		screens.click("menu_leaderboards_user_spinner_2");
		screens.click("All time");
		// Row 0 is the top earner with 800 points, and a row 5 exists, so at least six users are
		// ranked. The pinned bar shows the logged-in user in rank 2 with 350 points.
		assertEquals("Li Wei", text("custom_menu_leaderboards_list_name_textview", 0));
		assertEquals("800 pts", text("custom_menu_leaderboards_list_credits_textview", 0));
		assertEquals("Sophie Martin", text("custom_menu_leaderboards_list_name_textview", 5));
		assertEquals("2", text("menu_leaderboards_user_current_rank_textview", 0));
		assertEquals("350 pts", text("menu_leaderboards_user_current_rank_credits_textview", 0));

		// Tapping a name in the leaderboard opens that user's profile.
		screens.click("custom_menu_leaderboards_list_name_textview", 0);
		assertEquals("Li Wei", text("browse_user_profile_name_textview", 0));
	}

	@Test
	public void leaderboardsForAUserWhoSpeaksNoOtherLanguage() throws Exception {
		// Emma upvotes Yuki's English question: Yuki earns points in English this week, John none.
		logIn("emma@example.com", "emma1234");
		call("PUT", "questionupvote/2", "{\"vote\":\"upvote\"}");
		// logIn replaces id and the stored token, so the leaderboard is seen as the second user.
		logIn("john@example.com", "john1234");
		openMenu("Leaderboards");
		// For a user with no other language the first spinner starts on English. The only row is
		// the user who earned points this week, and there is no pinned rank bar.
		assertEquals("English", text("text1", 0));
		assertEquals("Yuki Tanaka", text("custom_menu_leaderboards_list_name_textview", 0));
		assertNull(screens.find("menu_leaderboards_user_current_rank_linearlayout"));
	}

	@Test
	public void friendActivityPagesBackAndOpensAQuestion() throws Exception {
		logIn("emma@example.com", "emma1234");
		// Ten German questions offering no credits, sent as a form because the body does not start
		// with "{".
		for (int i = 1; i <= 10; i++) call("POST", "question/", "type=question&credits=0&target_language=de&text=Frage+" + i);
		logIn("yuki@example.com", "yuki1234");
		openMenu("Friend activity");
		Menu_FriendActivity activity = (Menu_FriendActivity) screens.front();
		// The first page holds exactly the ten new items, the newest on top.
		assertEquals(10, activity.friendActivityList.size());
		assertEquals("Frage 10", text("content_textview", 0));
		assertEquals("Emma Schneider", text("username_textview", 0));

		// Scrolled to the end, the next page is the older items (?before= the last one's time).
		screens.scroll("menu_friend_activity_listview");
		// Fourteen items after the scroll means the older page added four, and the last of them is
		// the German question from the starting data.
		assertEquals(14, activity.friendActivityList.size());
		assertEquals("Was ist der Unterschied zwischen „wann“ und „wenn“?", activity.friendActivityList.get(13).get("QUESTION_TEXT"));

		// Tapping an item's layout opens that question's conversation.
		screens.click("relativelayout_2", 0);
		assertEquals(MainPage_Conversation.class, screens.front().getClass());
	}

	@Test
	public void noFriendActivityLeadsToTheMainPage() throws Exception {
		logIn("sophie@example.com", "sophie1234");
		openMenu("Friend activity");
		// With no activity, the empty view's text leads to the main page.
		screens.click("custom_no_items_messages_and_picture_view_textview");
		assertEquals(MainPage.class, screens.front().getClass());
	}

	@Test
	public void connectingAFacebookAccountThatIsTakenIsRefused() throws Exception {
		// The phone's Facebook account is Li Wei's, which his Norroza account holds
		System.setProperty("facebook.account", "li@example.com");
		logIn("sophie@example.com", "sophie1234");
		openMenu("Following");
		// With no followings the screen shows the empty text and a row for connecting Facebook.
		assertTrue(shows("You are not following anyone yet."));
		screens.click("menu_following_no_followings_facebook_connect_linearlayout");
		assertTrue(shows("This Facebook account already belongs to another Norroza account. Try another Facebook account?"));
		// The refused connect leaves no open Facebook session behind.
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void invitingFacebookFriendsNeedsAFacebookSession() throws Exception {
		logIn("yuki@example.com", "yuki1234");
		screens.start(InviteFacebookFriends.class, new Intent());
		// With no Facebook session the screen asks the user to log in instead of listing friends.
		assertEquals("Log in with Facebook to invite your Facebook friends.", text("invite_facebook_friends_message_textview", 0));

		// A session with a token Facebook never issued (one kept from before, say): Facebook refuses it.
		Session.openActiveSessionWithAccessToken(app, AccessToken.createFromExistingAccessToken("token", new Date(System.currentTimeMillis() + 3600000),
				new Date(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, Arrays.asList("user_friends")), null);
		// Starting the screen again makes it read the session opened just above.
		screens.start(InviteFacebookFriends.class, new Intent());
		assertEquals("Your Facebook friends could not be loaded. Please try again later.", text("invite_facebook_friends_message_textview", 0));
	}

	@Test
	public void invitingFacebookFriendsSendsTheRequest() throws Exception {
		// Li logs in with Facebook: his friends who are not on Norroza yet are offered, all selected
		System.setProperty("facebook.account", "li@example.com");
		// The Facebook log-in goes through Entrance's log-in screen rather than logIn, so id has
		// to be read back from USER_DATA before call() can be used.
		screens.start(Entrance.class, new Intent());
		screens.click("entrance_log_in_button");
		screens.click("login_facebook_linearlayout");
		id = userData.getString("USER_NORROZA_ID", "");
		screens.start(Menu_EarnFreeCredits.class, new Intent());
		screens.click("menu_earn_free_credits_invite_friends_linearlayout");
		// The friend list is checked by name at rows 0 and 2.
		assertEquals("Kai Virta", text("custom_invite_facebook_friends_item_friend_name_textview", 0));
		assertEquals("Emma Schneider", text("custom_invite_facebook_friends_item_friend_name_textview", 2));
		// The title bar's right button sends the invites and returns to the earn-credits screen.
		// The server then records an active fb_invites_sent setting on the user.
		screens.click("custom_title_bar_right_imageview_button");
		assertEquals(Menu_EarnFreeCredits.class, screens.front().getClass());
		assertTrue(call("GET", "user/" + id, null).contains("{\"setting_type\":\"fb_invites_sent\",\"setting_status\":\"active\"}"));
	}
}
