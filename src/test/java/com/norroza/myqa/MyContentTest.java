/*
 * Base for the my-questions and my-answers tests: it restarts the backend before each test and
 * gives subclasses helpers to log in, open a main-page menu entry, and read a row's text or the
 * front dialog. call and logIn are static and work through the USER_DATA session, so every call
 * acts as whoever logged in last.
 */
package com.norroza.myqa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.Entrance;
import com.norroza.Screens;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import backend.BackendServer;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** What the tests of my questions and my answers share: a fresh backend, the screens, and reading what they show. */
public abstract class MyContentTest {

	protected final Screens screens = new Screens();

	@Before
	public void freshBackend() throws Exception {
		BackendServer.stop();
		BackendServer.start();
	}

	/** The backend as the logged-in user (for what another device does, and to read the outcome). */
	static String call(String method, String path, String json) throws Exception {
		// Credentials come from the session stored by the last logIn.
		SharedPreferences userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		Request.Builder request = new Request.Builder().url("https://api.example" + path)
				.addHeader("Authorization", Credentials.basic(userData.getString("USER_NORROZA_ID", ""), userData.getString("USER_NORROZA_AUTHTOKEN", "")));
		// Only a non-null body sets the method. With null the builder keeps its default GET
		// whatever method says, so callers pass null only for reads.
		if (json != null) request.method(method, RequestBody.create(MediaType.parse("application/json"), json));
		// Unlike Remote.call, this returns the body whatever the status, so an error response is
		// read as if it were data.
		return new OkHttpClient().newCall(request.build()).execute().body().string();
	}

	/** Logs in as the seed user of this first name (whose password is the name and 1234). */
	static void logIn(String name) throws Exception {
		Screens.logIn(name + "@example.com", name + "1234");
	}

	/** Starts the app logged in as that user and opens this entry of the main page's menu. */
	void open(String name, String menuEntry) throws Exception {
		logIn(name);
		screens.start(Entrance.class, new Intent());
		screens.click("custom_title_bar_left_imageview_button");
		screens.click(menuEntry);
	}

	/** The text of the index-th list row (or view) with this id, as shown. */
	String text(String id, int index) {
		View view = screens.find(id, index);
		// Returns null when no view has that id and index, so a missing row can be checked with
		// assertNull.
		return view == null ? null : ((TextView) view).getText().toString();
	}

	/** The title and the message of the dialog in front. */
	String dialog() {
		MaterialDialog dialog = (MaterialDialog) screens.dialog();
		// Joins the title and the content with ": ", the text the error checks search for names
		// such as "QUESTION_PUT, error 400".
		return dialog.getTitleView().getText() + ": " + dialog.getContentView().getText();
	}
}
