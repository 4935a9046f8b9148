/*
 * Drives each settings screen through the app's real activities under Robolectric, then checks two
 * sides: the account as the server returns it over HTTP, and the USER_DATA preferences the app
 * writes. Every test logs in first, which also copies the auth token into a field, so the direct
 * server calls keep working after a test overwrites the stored token. Navigation always begins
 * with a fresh start of Entrance through openMenu, and the server is stopped and started again
 * before each test. A setting changed only on the server through deactivateElsewhere reaches the
 * app on its next start, or in the next user record the app receives.
 */
package com.norroza.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norroza.Entrance;
import com.norroza.Screens;
import com.norroza.mainpage.MainPage;
import com.norroza.menu.Menu_Settings;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The settings jobs, each through the app's own screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Base of every direct call; user() and deactivateElsewhere append the resource path to it.
	 */
	private static final String API = "https://api.example/api/";

	/**
	 * Drives the screens: click and type take a view id or a shown text, find returns null when
	 * nothing matches, and front is the activity in front.
	 */
	private final Screens s = new Screens();
	/** The authtoken of the log-in (a test may spoil the stored one). */
	private String token;
	/**
	 * Same preference file the app writes, reached through the same application, so tests read
	 * what the app stored and can overwrite values to set up a case.
	 */
	private final SharedPreferences userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

	/**
	 * Stopping before starting gives every test a server started just for it.
	 */
	@Before
	public void backend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	@Test
	public void ownProfileShowsTheUserAndTakesANewPicture() throws Exception {
		logIn("yuki");
		openOwnProfile();
		assertEquals("Yuki Tanaka", text("settings_basic_info_basic_info_name_content_textview"));
		assertEquals("Japanese", text("settings_basic_info_languages_native_content_textview"));

		// The first tap asks for the storage, the second for the camera; then the camera is offered.
		s.click("settings_basic_info_user_pic_imageview");
		s.back();
		s.click("settings_basic_info_user_pic_imageview");
		s.back();
		s.click("settings_basic_info_user_pic_imageview");
		s.click("Camera");

		// The server's picture name must equal the one saved in USER_DATA, so the new picture
		// reached both places; pic is also the failure message, so a mismatch shows the name
		// received.
		String pic = user().getJSONObject("User").getString("profile_pic");
		assertTrue(pic, pic.startsWith("u"));
		assertEquals(pic, userData.getString("USER_DATA_USER_PROFILE_PIC", ""));
	}

	// From the own profile
	@Test
	public void basicInfoStoresTheNameAndTheCurrentCity() throws Exception {
		logIn("carlos");
		openOwnProfile();
		s.click("settings_basic_info_basic_info_edit_imageview");

		// A name of only a space counts as blank: the save button is not on screen, so find
		// returns null.
		s.type("settings_edit_basic_info_name_edittext", " ");
		assertNull(s.find("custom_title_bar_right_imageview_button"));
		s.type("settings_edit_basic_info_name_edittext", "Carlos Ruiz Gil");
		// Typing part of a city offers suggestions, and clicking the shown text picks one.
		s.type("settings_edit_basic_info_current_city_autocompletetextview", "Par");
		s.click("Paris");
		s.click("settings_edit_basic_info_country_spinner");
		s.click("Mexico");
		s.click("custom_title_bar_right_imageview_button");

		assertEquals(Settings_OwnProfile.class, s.front().getClass());
		assertEquals("Carlos Ruiz Gil", text("settings_basic_info_basic_info_name_content_textview"));
		assertEquals("Mexico", text("settings_basic_info_basic_info_country_content_textview"));
		assertEquals("Paris", text("settings_basic_info_location_city_content_textview"));
		// Two countries are kept apart: assoc_country follows the spinner (Mexico gives MX), while
		// country belongs to the picked city (Paris gives FR).
		JSONObject stored = user().getJSONObject("User");
		assertEquals("Carlos Ruiz Gil", stored.getString("name"));
		assertEquals("MX", stored.getString("assoc_country"));
		assertEquals("Paris", stored.getString("city"));
		assertEquals("FR", stored.getString("country"));
	}

	// A second change (the flag lost, as on another phone) is refused with 402
	@Test
	public void nativeLanguageChangesOnlyOnce() throws Exception {
		logIn("sophie");
		changeNativeLanguageTo("Arabic");
		assertEquals("ar", user().getJSONObject("User").getString("native_language"));
		assertTrue(userData.getBoolean("USER_NATIVE_LANGUAGE_CHANGED", false));

		// With the changed flag set, the native-language row no longer leads to the picker;
		// confirming its dialog opens Settings_Feedback with type "setting" instead.
		s.click("menu_settings_native_langages_settings_linearlayout");
		s.click("buttonDefaultPositive");
		assertEquals(Settings_Feedback.class, s.front().getClass());
		assertEquals("setting", s.front().getIntent().getStringExtra("type"));
		s.back();

		// Clearing the flag lets the app try again, so the refusal that follows comes from the
		// server, and the stored "ar" stays.
		userData.edit().putBoolean("USER_NATIVE_LANGUAGE_CHANGED", false).commit();
		changeNativeLanguageTo("Afrikaans");
		assertEquals("You have already changed your native language once, so it cannot be changed again.", dialogText());
		s.click("buttonDefaultPositive");
		assertEquals(Settings_Languages.class, s.front().getClass());
		assertEquals("ar", user().getJSONObject("User").getString("native_language"));
	}

	/**
	 * Reuses the languages hub if a previous step left it in front, otherwise opens it from the
	 * own profile. Order: the row, confirm the first dialog, pick the language by its shown name,
	 * save in the title bar, confirm the second dialog.
	 */
	private void changeNativeLanguageTo(String language) {
		if (!(s.front() instanceof Settings_Languages)) openLanguages();
		s.click("menu_settings_native_langages_settings_linearlayout");
		s.click("buttonDefaultPositive");
		s.click(language);
		s.click("custom_title_bar_right_imageview_button");
		s.click("buttonDefaultPositive");
	}

	@Test
	public void spokenLanguagesAreStored() throws Exception {
		logIn("john");
		openLanguages();
		s.click("menu_settings_spoken_langages_settings_linearlayout");
		s.click("Afrikaans");
		// Done on the server before saving, so the user record that answers the save already
		// carries this setting as deactivated.
		deactivateElsewhere("new_comment_mobile");
		s.click("custom_title_bar_right_imageview_button");
		assertEquals(Settings_Languages.class, s.front().getClass());
		// languages reduces the Spoken list to its codes in server order; reading the flag with
		// default true means a false can only come from a value the app wrote.
		assertEquals("[\"af\"]", languages(user().getJSONArray("Spoken")));
		// The user record that answers the change brings the settings along
		assertFalse(userData.getBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true));
	}

	@Test
	public void languagesToLearnAreStored() throws Exception {
		logIn("emma");
		openLanguages();
		s.click("menu_settings_interested_langages_settings_linearlayout");
		s.click("Afrikaans");
		deactivateElsewhere("new_comment_mobile");
		s.click("custom_title_bar_right_imageview_button");
		assertEquals(Settings_Languages.class, s.front().getClass());
		// The list holds "ja" beside the picked "af": the language the account already had is
		// kept, not replaced.
		assertEquals("[\"af\",\"ja\"]", languages(user().getJSONArray("Interested")));
		assertFalse(userData.getBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true));
	}

	// The new language is stored, sent, and the screens opened afterwards show it
	@Test
	public void appLanguageChangesTheInterface() throws Exception {
		logIn("emma");
		// Picking a language asks first; confirming restarts at MainPage and writes "fr" both to
		// APP_LANGUAGE and to the server record.
		openSettings("menu_settings_app_language_linearlayout");
		s.click("French");
		assertEquals("Show the app in French? It starts again at the main page.", dialogText());
		s.click("buttonDefaultPositive");
		assertEquals(MainPage.class, s.front().getClass());
		assertEquals("fr", userData.getString("APP_LANGUAGE", ""));
		assertEquals("fr", user().getJSONObject("User").getString("app_language"));

		// Screens opened after the switch are in French: the menu row is reached by its French
		// text, and the first child of the app-language row holds the translated label.
		s.click("custom_title_bar_left_imageview_button");
		s.click("Paramètres");
		assertEquals("Langue de l'application", text("menu_settings_app_language_linearlayout", 0));
	}

	// A refused change (401) puts the box back
	@Test
	public void notificationSettingFollowsTheServer() throws Exception {
		logIn("yuki");
		openSettings("menu_settings_notification_settings_linearlayout");
		// Unticking the mobile box for new answers sends the change at once; the server status and
		// the local flag both turn off, and the flag's default of true proves it was written.
		s.click("settings_notification_settings_new_answers_mobile_checkbox");
		assertEquals("deactivated", setting("new_answer_mobile"));
		assertTrue(!userData.getBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true));

		// With a wrong stored token the app's next request is refused; back and reopen so the
		// screen is built again before the tap.
		userData.edit().putString("USER_NORROZA_AUTHTOKEN", "wrong").commit();
		s.back();
		s.click("menu_settings_notification_settings_linearlayout");
		s.click("settings_notification_settings_new_answers_mail_checkbox");
		assertEquals("Sorry, the setting could not be changed. Please try again.", ShadowToast.getTextOfLatestToast());
		// The mail box was ticked before the tap, so a refused change leaves it ticked and shows
		// the toast.
		assertTrue(((CheckBox) s.find("settings_notification_settings_new_answers_mail_checkbox")).isChecked());
	}

	@Test
	public void privacySettingIsStored() throws Exception {
		logIn("emma");
		openSettings("menu_settings_privacy_linearlayout");
		// No share-to-Facebook box appears on this screen.
		assertNull(s.find("settings_privacy_share_questions_to_facebook_checkbox"));
		// Off at the backend, so off on the screen.
		assertFalse(((CheckBox) s.find("settings_privacy_show_own_age_checkbox")).isChecked());
		// The box follows hide_my_age: ticking it sets the server status to "active" and the local
		// flag to true.
		s.click("settings_privacy_show_own_age_checkbox");
		assertEquals("active", setting("hide_my_age"));
		assertTrue(userData.getBoolean("USER_SETTING_HIDE_MY_AGE", false));

		// Turned off on another phone: the next start's account sync shows it so.
		deactivateElsewhere("hide_my_age");
		openSettings("menu_settings_privacy_linearlayout");
		assertFalse(((CheckBox) s.find("settings_privacy_show_own_age_checkbox")).isChecked());
	}

	@Test
	public void generalSettingIsStored() throws Exception {
		logIn("carlos");
		openSettings("menu_settings_general_linearlayout");
		// Same path as the other boxes; the flag is read with default false, so true proves the
		// app wrote it.
		s.click("settings_general_general_show_closed_questions_checkbox");
		assertEquals("active", setting("show_closed_questions"));
		assertTrue(userData.getBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", false));
	}

	// Nothing to send while the text is blank; a refused send keeps the screen open
	@Test
	public void feedbackIsSentOnlyWithText() throws Exception {
		logIn("john");
		openSettings("menu_settings_send_feadback_linearlayout");
		// Text of only spaces counts as blank, so the send button stays absent until real text is
		// typed.
		s.type("settings_feedback_edittext", "   ");
		assertNull(s.find("custom_title_bar_right_imageview_button"));
		s.type("settings_feedback_edittext", "More languages, please");
		s.click("custom_title_bar_right_imageview_button");
		assertEquals("Thank you, your feedback has been sent.", ShadowToast.getTextOfLatestToast());
		// A sent feedback closes its screen and returns to the settings hub.
		assertEquals(Menu_Settings.class, s.front().getClass());

		// Spoiling the token makes the next send fail; this error comes as a dialog rather than a
		// toast, and the screen stays open.
		userData.edit().putString("USER_NORROZA_AUTHTOKEN", "wrong").commit();
		s.click("menu_settings_send_feadback_linearlayout");
		s.type("settings_feedback_edittext", "Again");
		s.click("custom_title_bar_right_imageview_button");
		assertEquals("Sorry, something went wrong. Please try again later.", dialogText());
	}

	@Test
	public void aboutAndTranslatorsShowTheirPages() throws Exception {
		logIn("john");
		openSettings("menu_settings_about_linearlayout");
		// The about page shows the version text; back returns to the hub for the translators' row.
		assertEquals("Norroza version 1.0", text("settings_about_norroza_version_textview"));
		s.back();
		s.click("menu_settings_help_us_translate_this_app_linearlayout");
		assertEquals("Help us translate this app", text("custom_title_bar_title_textview"));
		assertNotNull(s.find("settings_help_us_translate_this_app_thanks_to_linearlayout"));
	}

	// The hub hands the stored basic info to its editor, and opens the languages and blocked users too
	@Test
	public void settingsHubOpensItsScreens() throws Exception {
		logIn("john");
		openSettings("menu_settings_basic_info_linearlayout");
		// The editor opened from the hub is filled from the stored basic info: the name field, and
		// the country read through the view with id text1.
		assertEquals("John Smith", text("settings_edit_basic_info_name_edittext"));
		assertEquals("United States", text("text1"));
		s.back();
		s.click("menu_settings_languages_settings_linearlayout");
		assertEquals(Settings_Languages.class, s.front().getClass());
		s.back();
		s.click("menu_settings_bloked_users_linearlayout");
		assertEquals(Settings_BlockedUsers.class, s.front().getClass());
	}

	// Connecting the phone's Facebook account from the own profile links it and pays the bonus once; the offer then goes
	@Test
	public void connectingFacebookLinksTheAccountAndPaysTheBonusOnce() throws Exception {
		// The property names the Facebook account the app finds signed in on the phone, so it is
		// set before logIn.
		System.setProperty("facebook.account", "yuki@example.com");
		logIn("yuki");
		openOwnProfile();
		s.click("settings_basic_info_facebook_connect_linearlayout");
		assertEquals("Your account is now connected with Facebook.", dialogText());
		s.click("OK");
		// After the OK, the connect row is no longer on the profile.
		assertNull(s.find("settings_basic_info_facebook_connect_linearlayout"));
		JSONObject stored = user().getJSONObject("User");
		// fb_id and credits are read back from the server record after the link.
		assertEquals("200000000000002", stored.getString("fb_id"));
		assertEquals(250, stored.getInt("credits"));
	}

	// ---------------------------------------------------------------- helpers

	private void logIn(String name) throws Exception {
		Screens.logIn(name + "@example.com", name + "1234");
		token = userData.getString("USER_NORROZA_AUTHTOKEN", "");
	}

	/** The stored user record, as GET /api/user/{id} answers it. */
	private JSONObject user() throws Exception {
		// Id and token both go into basic auth, and the token is the copy taken at log-in, not the
		// possibly spoiled stored value. The answer holds User, Spoken, Interested and Settings.
		String id = userData.getString("USER_NORROZA_ID", "");
		return new JSONObject(call(new Request.Builder().url(API + "user/" + id)
				.header("Authorization", Credentials.basic(id, token))));
	}

	private String call(Request.Builder request) throws Exception {
		// Runs synchronously and returns the body whatever the status, so a refused call shows up
		// later as a JSON parse failure or a failed assertion.
		return new OkHttpClient().newCall(request.build()).execute().body().string();
	}

	/** The setting turned off on another phone. */
	private void deactivateElsewhere(String type) throws Exception {
		// Only the server changes; the app's preferences keep the old value until the app next
		// loads the account.
		call(new Request.Builder().url(API + "setting/" + type).header("Authorization", Credentials.basic(userData.getString("USER_NORROZA_ID", ""), token))
				.put(RequestBody.create(MediaType.parse("application/json"), "{\"status\":\"deactivated\"}")));
	}

	private String setting(String type) throws Exception {
		// Scans the Settings array and returns the status of the first entry of that type. It
		// returns null when the type is absent, so assertEquals fails with a visible difference
		// instead of throwing.
		JSONArray settings = user().getJSONArray("Settings");
		for (int i = 0; i < settings.length(); i++) {
			if (settings.getJSONObject(i).getString("setting_type").equals(type)) return settings.getJSONObject(i).getString("setting_status");
		}
		return null;
	}

	private static String languages(JSONArray list) throws Exception {
		// Keeps only the language codes, in server order: [{"language":"af"},{"language":"ja"}]
		// becomes ["af","ja"], which the tests compare as a string.
		JSONArray codes = new JSONArray();
		for (int i = 0; i < list.length(); i++) codes.put(list.getJSONObject(i).getString("language"));
		return codes.toString();
	}

	/** The app's start (logged in, it goes on to the main page), then a row of its menu. */
	private void openMenu(String row) {
		// Every call starts Entrance anew with an empty intent; the left title-bar button opens
		// the menu, and rows are clicked by their shown text.
		s.start(Entrance.class, new Intent());
		s.click("custom_title_bar_left_imageview_button");
		s.click(row);
	}

	/** A row of the settings hub. */
	private void openSettings(String row) {
		openMenu("Settings");
		s.click(row);
	}

	/**
	 * The menu's "My profile" row opens Settings_OwnProfile, as the basic-info test checks.
	 */
	private void openOwnProfile() {
		openMenu("My profile");
	}

	/** The languages hub as the own profile opens it. */
	private void openLanguages() {
		openOwnProfile();
		s.click("settings_basic_info_languages_edit_imageview");
	}

	private String text(String id) {
		// String.valueOf turns the CharSequence into a String; if find returns null, getText
		// throws a NullPointerException.
		return String.valueOf(((TextView) s.find(id)).getText());
	}

	private String text(String row, int child) {
		// Reads a label that is a child of a row layout, not a view with its own id.
		return String.valueOf(((TextView) ((ViewGroup) s.find(row)).getChildAt(child)).getText());
	}

	private String dialogText() {
		// Dialog messages are read from the view found for id content at index 1.
		return String.valueOf(((TextView) s.find("content", 1)).getText());
	}
}
