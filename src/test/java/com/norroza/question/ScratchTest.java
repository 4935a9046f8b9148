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
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Screens screens = new Screens();
		MainPage.userId = Screens.logIn("emma@example.com", "emma1234");
		MainPage.password = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).getString("USER_NORROZA_AUTHTOKEN", "");
		screens.start(AnswerQuestion.class, new Intent().putExtra("QUESTION_ID", "8").putExtra("QUESTION_TYPE", "question").putExtra("BEFORE_ACTIVITY", MainPage.class.getName()));
		screens.click("answer_question_question_bookmark_imageview");
		screens.click("answer_question_question_comment_linearlayout");
		System.out.println(screens.describe());
		screens.type("custom_comment_dialog_edittext", "Good one!");
		screens.click("custom_comment_dialog_send_imageview");
		System.out.println(screens.describe());
		screens.back();
		screens.click("answer_question_question_up_downvotw_linearlayout");
		System.out.println(screens.describe());
		screens.click("Good question");
		screens.click("buttonDefaultPositive");
		System.out.println(screens.describe());
		screens.click("buttonDefaultPositive");
		// record
		AnswerQuestion aq = (AnswerQuestion) screens.front();
		screens.click("answer_question_attachement_record_imgaeview");
		System.out.println(screens.describe());
		screens.click("custom_record_voice_start_button");
		Files.write(aq.recordFile.toPath(), new byte[] {1, 2, 3, 4});
		screens.click("custom_record_voice_stop_button");
		System.out.println(screens.describe());
		screens.click("custom_record_voice_use_button");
		// picture
		screens.click("answer_question_attachement_gallery_imgaeviewre");
		System.out.println(screens.describe());
		screens.click("Gallery");
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		try (FileOutputStream out = new FileOutputStream(pic)) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
		shadowOf(aq).callOnActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		screens.settle();
		System.out.println(screens.describe());
		screens.click("answer_question_send_imageview");
		screens.click("custom_answer_question_review_positive_linearlayout");
		System.out.println(screens.describe());
		screens.click("buttonDefaultNegative");
		System.out.println(screens.describe());
	}
}
