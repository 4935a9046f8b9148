package com.norroza.question;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norroza.AnswerQuestion;
import com.norroza.Screens;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void look() throws Exception {
		BackendServer.stop();
		BackendServer.start();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Screens screens = new Screens();
		MainPage.userId = Screens.logIn("emma@example.com", "emma1234");
		MainPage.password = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).getString("USER_NORROZA_AUTHTOKEN", "");
		screens.start(AnswerQuestion.class, new Intent().putExtra("QUESTION_ID", "8").putExtra("BEFORE_ACTIVITY", MainPage.class.getName()));
		screens.type("answer_question_answer_edittext", "Good luck!");
		screens.click("answer_question_send_imageview");
		screens.click("custom_answer_question_review_positive_linearlayout");
		screens.click("buttonDefaultPositive");
		System.out.println(screens.describe());
		BackendServer.stop();
		BackendServer.start();
		String li = new com.squareup.okhttp.OkHttpClient().newCall(new com.squareup.okhttp.Request.Builder().url("https://api.example/api/fbuser/100000000000004/?access_token=fbtoken").build()).execute().body().string();
		System.out.println(li);
		org.json.JSONObject liUser = new org.json.JSONArray(li).getJSONObject(0);
		RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).edit().putString("USER_NORROZA_ID", liUser.getString("id")).putString("USER_NORROZA_AUTHTOKEN", liUser.getString("norroza_authtoken"))
			.putString("USER_FB_ID", "100000000000004").putString("USER_FB_AUTHTOKEN", "fbtoken").commit();
		MainPage.userId = liUser.getString("id"); MainPage.password = liUser.getString("norroza_authtoken");
		Screens s2 = new Screens();
		s2.start(AnswerQuestion.class, new Intent().putExtra("QUESTION_ID", "8").putExtra("BEFORE_ACTIVITY", MainPage.class.getName()));
		s2.type("answer_question_answer_edittext", "It means good luck.");
		s2.click("answer_question_send_imageview");
		s2.click("custom_answer_question_review_positive_linearlayout");
		System.out.println(s2.describe());
		s2.click("buttonDefaultPositive");
		System.out.println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		System.out.println(s2.describe());
	}
}
