package com.norroza.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norroza.Screens;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

	@BeforeClass
	public static void backend() throws Exception {
		BackendServer.start();
	}

	/** Stores the id and authtoken of a seed user in USER_DATA, as a log-in does. */
	static SharedPreferences logIn(String email, String password) throws Exception {
		Response response = new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/login/")
				.addHeader("Authorization", Credentials.basic(email, password)).build()).execute();
		JSONObject user = new JSONObject(response.body().string());
		SharedPreferences userData = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userData.edit().putString("USER_NORROZA_ID", user.getString("id"))
				.putString("USER_NORROZA_AUTHTOKEN", user.getString("norroza_authtoken")).commit();
		return userData;
	}

	@Test
	public void startDownloadsTheConfiguration() throws Exception {
		SharedPreferences userData = logIn("yuki@example.com", "yuki1234");
		Screens screens = new Screens();
		screens.start(MainPage.class, new Intent());
		System.out.println(screens.describe());
		assertEquals("15", userData.getString("CONFIGURATION_DATA_QUICK_ANSWER_TIME", ""));
		assertTrue(userData.getString("CONFIGURATION_DATA_LEVELS_JSON", "").contains("max_contacts_day"));
	}
}
