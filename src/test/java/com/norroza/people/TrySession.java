package com.norroza.people;

import android.content.Context;
import android.content.Intent;

import com.norroza.Screens;
import com.norroza.utilities.UserGet;
import com.norroza.utilities.Utilities;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Scratch: log in, start one activity, act on stdin lines (not committed). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrySession {
	@Test
	public void run() throws Exception {
		BackendServer.start();
		String[] user = System.getProperty("try.user", "yuki@example.com:yuki1234").split(":");
		String id = Screens.logIn(user[0], user[1]);
		Context app = RuntimeEnvironment.getApplication();
		Screens screens = new Screens();
		new UserGet("try", app.getSharedPreferences("USER_DATA", 0), new Utilities(), id,
				app.getSharedPreferences("USER_DATA", 0).getString("USER_NORROZA_AUTHTOKEN", "")).execute();
		screens.settle();
		if (System.getProperty("try.block") != null) {
			String tok = app.getSharedPreferences("USER_DATA", 0).getString("USER_NORROZA_AUTHTOKEN", "");
			System.out.println("BLOCK " + new com.squareup.okhttp.OkHttpClient().newCall(new com.squareup.okhttp.Request.Builder().url("https://api.example/api/block/" + System.getProperty("try.block"))
				.put(com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("application/json"), "{\"block_status\":\"blocked\"}"))
				.addHeader("Authorization", com.squareup.okhttp.Credentials.basic(id, tok)).build()).execute().code());
		}
		Intent intent = new Intent();
		String extra = System.getProperty("try.extra");
		if (extra != null) intent.putExtra(extra.split("=")[0], extra.split("=")[1]);
		screens.start(Class.forName(System.getProperty("try.activity")).asSubclass(android.app.Activity.class), intent);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.print(screens.describe());
			screens.savePicture("target/screen.png");
			System.out.print("> ");
			System.out.flush();
			String line = in.readLine();
			if (line == null || line.trim().equals("quit")) return;
			String[] words = line.trim().split(" ", 3);
			try {
				switch (words[0]) {
					case "click": screens.click(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0); break;
					case "type": screens.type(words[1], words.length > 2 ? words[2] : ""); break;
					case "back": screens.back(); break;
					case "select": ((android.widget.Spinner) screens.find(words[1])).setSelection(Integer.parseInt(words[2])); screens.settle(); break;
					case "fb": System.out.println("SESSION " + com.facebook.Session.getActiveSession() + " started " + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); break;
					case "ok": ((com.afollestad.materialdialogs.MaterialDialog) screens.dialog()).getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick(); screens.settle(); break;
				}
			} catch (RuntimeException e) {
				System.out.println(e);
			}
			if (screens.front() == null) return;
		}
	}
}
