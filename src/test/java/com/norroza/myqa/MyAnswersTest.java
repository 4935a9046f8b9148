/*
 * Checks the my-answers screens: the open and closed lists with each answer's status line, a
 * question's answers with their up and down votes, and playback of an answer's audio. Views are
 * found by id, built from the ROW, ANSWER and ANSWER_SCREEN prefixes, and by an index into the
 * repeated rows. Other devices' actions go through call as whoever logged in last. Robolectric's
 * ShadowMediaPlayer makes one audio URL fail to load.
 */
package com.norroza.myqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.norroza.Screens;
import com.norroza.menu.Menu_MyAnswers;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** My answers: the open and closed lists, the answers of an answered question, their votes and audio. */
@RunWith(RobolectricTestRunner.class)
public class MyAnswersTest extends MyContentTest {

	static final String ROW = "custom_my_answers_list_question_content_textview";
	/**
	 * ANSWER is completed with suffixes such as username_textview or upvote_textview for rows of
	 * the answer list, and ANSWER_SCREEN for views of the single-answer screen.
	 */
	static final String ANSWER = "custom_my_question_closed_question_show_own_question_answer_";
	static final String ANSWER_SCREEN = "menu_my_answers_openandclosedquestions_show_own_answer_answer_";

	@Test
	public void listsOpenAndClosedAnswersWithTheirStatus() throws Exception {
		open("yuki", "My answers");
		assertEquals("How do I say 'nice to meet you' casually in Japanese?", text(ROW, 0));
		assertEquals("Your answer has not been read yet.", text("custom_my_answers_list_information_2_textview", 0));
		screens.back();

		// The asker reads the answer, then closes the question: it moves to the closed tab
		logIn("john");
		// Reading the answers as the asker marks the answer read, which changes the status line
		// checked on the closed tab.
		call("GET", "/api/answer/1", null);
		call("PUT", "/api/question/1", "{\"question_status\":\"closed\"}");
		open("yuki", "My answers");
		screens.click("Closed");
		// openQuestionsList is a static field of the screen, read directly to show that the open
		// tab now holds nothing.
		assertEquals(0, Menu_MyAnswers.openQuestionsList.size());
		assertEquals("Your answer has been read but not marked yet.", text("custom_my_answers_list_information_2_textview", 0));
		screens.click(ROW, 0);
		assertEquals(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, screens.front().getClass());
		assertEquals("Yuki Tanaka", text(ANSWER + "username_textview", 0));
		screens.click(ANSWER + "textview");
		assertEquals(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.class, screens.front().getClass());
	}

	@Test
	public void votesOnTheAnswersOfAnAnsweredQuestion() throws Exception {
		open("john", "My answers");
		screens.click(ROW, 0);
		assertEquals(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, screens.front().getClass());
		// Row 1 is another user's answer and row 0 is the user's own, which the 400 case below
		// relies on.
		assertEquals("Sophie Martin", text(ANSWER + "username_textview", 1));

		// Each vote shows a response dialog that must be dismissed with OK before the next click.
		screens.click(ANSWER + "upvote_textview", 1);
		screens.click("OK");
		assertEquals("1", text(ANSWER + "upvote_textview", 1));
		// The same vote again (202) and a vote on one's own answer (400) change nothing
		screens.click(ANSWER + "upvote_textview", 1);
		screens.click("OK");
		screens.click(ANSWER + "upvote_textview", 0);
		assertTrue(dialog().contains("ANSWERUPVOTE_PUT, error 400"));
		screens.click("OK");
		assertEquals("1", text(ANSWER + "upvote_textview", 1));
		assertEquals("0", text(ANSWER + "upvote_textview", 0));

		// The answer's own screen votes through its dialog: John turns his vote down
		screens.click(ANSWER + "textview", 1);
		assertEquals(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.class, screens.front().getClass());
		// The vote dialog picks "Bad answer" and is confirmed with its positive button. The shown
		// score goes from 1 to -1 because the up vote is replaced by a down vote.
		screens.click(ANSWER_SCREEN + "up_downvote_linearlayout");
		screens.click("Bad answer");
		screens.click("buttonDefaultPositive");
		screens.click("OK");
		assertEquals("-1", text(ANSWER_SCREEN + "up_downvote_textview", 0));
		screens.back();
		// The list row, reloaded, shows the up vote withdrawn and the down vote counted.
		assertEquals("0", text(ANSWER + "upvote_textview", 1));
		assertEquals("1", text(ANSWER + "downvote_textview", 1));
	}

	@Test
	public void playsTheAudioOfAnAnswerOnceItLoads() throws Exception {
		// Emma answers Yuki's question with a recording
		logIn("emma");
		// The answer is posted directly as a multipart form because it carries a file part, which
		// call cannot send. Its credentials come from the session that logIn just stored.
		SharedPreferences emma = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		RequestBody answer = new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("question_id", "2")
				.addFormDataPart("audio", "audio.3gp", RequestBody.create(MediaType.parse("audio/3gpp"), new byte[] {1, 2, 3})).build();
		String id = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("https://api.example/api/answer/").post(answer)
				.addHeader("Authorization", Credentials.basic(emma.getString("USER_NORROZA_ID", ""), emma.getString("USER_NORROZA_AUTHTOKEN", ""))).build())
				.execute().body().string()).getString("answer_id");
		// The answer_id from the post response is used to look the answer up and get its stored
		// audio name.
		String audio = new JSONObject(call("GET", "/api/answer/" + id, null)).getString("answer_audio");

		open("john", "My answers");
		screens.click(ROW, 0);
		// Index 2 picks the third answer row, the newly posted one.
		screens.click(ANSWER + "textview", 2);
		// It loads: it plays, and the time runs
		screens.click(ANSWER_SCREEN + "play_audio_linearlayout");
		assertNotNull(screens.find(ANSWER_SCREEN + "audio_duration_textview"));
		screens.back();
		// The player cannot load it: the play button comes back
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://dynamic.api-host.example/audio/answers/" + audio), new IOException("unreachable"));
		screens.click(ANSWER + "textview", 2);
		screens.click(ANSWER_SCREEN + "play_audio_linearlayout");
		assertNull(screens.find(ANSWER_SCREEN + "audio_duration_textview"));
	}
}
