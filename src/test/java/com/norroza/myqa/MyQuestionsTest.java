/*
 * Checks the my-questions screens: the active and closed tabs, closing a question with or without
 * choosing best answers, marking answers helpful or not, reviewing a closed question, and the
 * error dialogs of refused calls. Tests open the list from the main page as a seed user and act
 * through taps and long presses. Results are read from the views, from the screen's static
 * activatedQuestionsList and closedQuestionsList, and from the backend through call.
 */
package com.norroza.myqa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norroza.Screens;
import com.norroza.menu.Menu_MyQuestions;
import com.norroza.menu.Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer;
import com.norroza.menu.Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My questions: the lists, closing, choosing the best answers, reviewing a closed question. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionsTest extends MyContentTest {

	static final String ROW = "custom_my_questions_list_question_text_textview";

	@Test
	public void listsActiveAndClosedQuestionsAndReadingClearsTheUnreadCount() throws Exception {
		open("john", "My questions");
		assertEquals("How do I say 'nice to meet you' casually in Japanese?", text(ROW, 0));
		// The unread-answer badge of the first active question.
		assertEquals("1", text("custom_my_questions_list_unread_answer_textview", 0));
		screens.click("Closed");
		assertEquals("What is the difference between 再见 and 拜拜?", text(ROW, 1));
		// The static lists hold the rows behind the tabs: one active question, and closed rows
		// whose maps carry a QUESTION_STATUS key.
		assertEquals(1, Menu_MyQuestions.activatedQuestionsList.size());
		assertEquals("closed", Menu_MyQuestions.closedQuestionsList.get(0).get("QUESTION_STATUS"));

		screens.click(ROW, 0);
		assertEquals(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, screens.front().getClass());
		screens.click("custom_my_question_closed_question_show_own_question_answer_textview");
		assertEquals(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.class, screens.front().getClass());
		// Three backs leave the answer, the question and the list. Opening the list again reloads
		// it, and the badge is gone because the answer was read.
		screens.back();
		screens.back();
		screens.back();
		open("john", "My questions");
		assertNull(screens.find("custom_my_questions_list_unread_answer_relativelayout"));
	}

	@Test
	public void closesAQuestionWithoutAnswers() throws Exception {
		open("yuki", "My questions");
		// A long press on the row opens the closing options, and OK confirms the choice.
		screens.press("What does 'break a leg' mean?");
		screens.click("Close this question");
		screens.click("OK");
		assertEquals("closed", Menu_MyQuestions.closedQuestionsList.get(0).get("QUESTION_STATUS"));
		assertEquals("What does 'break a leg' mean?", Menu_MyQuestions.closedQuestionsList.get(0).get("QUESTION_TEXT"));
		// The closed question now heads the closed list, and the active list keeps only the
		// remaining question.
		assertEquals(1, Menu_MyQuestions.activatedQuestionsList.size());
	}

	@Test
	public void closesAQuestionAndChoosesItsBestAnswers() throws Exception {
		open("yuki", "My questions");
		screens.press("Is it 'on the weekend' or 'at the weekend'?");
		screens.click("Close this question and choose the best answers");
		screens.click("OK");
		// Choosing best answers opens the choose-best-answer screen right after the close.
		assertEquals(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, screens.front().getClass());
		// Back on the Closed tab, a tap on its action-needed header opens nothing; the question's row opens it again
		screens.back();
		screens.click("Closed");
		screens.click("Action needed: the questions on a white background wait for you to choose their best answers.");
		assertEquals(Menu_MyQuestions.class, screens.front().getClass());
		screens.click("Is it 'on the weekend' or 'at the weekend'?", 1);
		assertEquals(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, screens.front().getClass());
		assertEquals("Sophie Martin", text("custom_my_question_closed_question_show_own_question_answer_username_textview", 1));

		screens.click("custom_my_question_closed_question_show_own_question_answer_textview", 1);
		assertEquals(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.class, screens.front().getClass());
		// Marking an answer helpful returns to the question screen, which reloads its answers.
		screens.click("menu_my_questions_choosebestanswer_show_own_question_answer_helpful_relativelayout");
		assertEquals(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, screens.front().getClass());
		// Reloaded: the helpful answer comes first, with its mark
		assertEquals("Sophie Martin", text("custom_my_question_closed_question_show_own_question_answer_username_textview", 0));
		assertNotNull(screens.find("custom_my_question_closed_question_show_own_question_answer_status_linearlayout"));

		screens.click("custom_my_question_closed_question_show_own_question_answer_textview", 1);
		// The other answer is marked not helpful, and back then leads to the list with the
		// question still closed.
		screens.click("menu_my_questions_choosebestanswer_show_own_question_answer_not_helpful_relativelayout");
		screens.back();
		assertEquals(Menu_MyQuestions.class, screens.front().getClass());
		assertEquals("closed", Menu_MyQuestions.closedQuestionsList.get(0).get("QUESTION_STATUS"));
		// The 10 credits of the question went to the helpful answer alone
		logIn("sophie");
		// The balance is read as the answerer; 110 is 100 plus the question's 10 credits.
		assertEquals(110, new JSONObject(call("GET", "/api/user/5", null)).getJSONObject("User").getInt("credits"));
	}

	@Test
	public void reviewsAClosedQuestionAndItsHelpfulAnswer() throws Exception {
		open("john", "My questions");
		screens.click("Closed");
		screens.click(ROW, 1);
		assertEquals(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, screens.front().getClass());
		assertEquals("What is the difference between 再见 and 拜拜?", text("menu_my_questions_closedquestions_show_own_question_question_textview", 0));
		// The helpful answer fills the first row, with its status mark.
		assertEquals("Li Wei", text("custom_my_question_closed_question_show_own_question_answer_username_textview", 0));
		assertNotNull(screens.find("custom_my_question_closed_question_show_own_question_answer_status_linearlayout"));
		screens.click("custom_my_question_closed_question_show_own_question_answer_textview");
		assertEquals(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer.class, screens.front().getClass());
		assertEquals("Li Wei", text("menu_my_questions_closedquestions_show_own_question_answer_username_textview", 0));
	}

	@Test
	public void refusedCallsShowTheResponseDialog() throws Exception {
		// A question closed on another device meanwhile cannot be closed again (400)
		open("yuki", "My questions");
		// The question is closed through the backend while the screen still lists it, so the close
		// made on the screen is refused.
		call("PUT", "/api/question/8", "{\"question_status\":\"closed\"}");
		screens.press("What does 'break a leg' mean?");
		screens.click("Close this question");
		screens.click("OK");
		assertTrue(dialog().contains("QUESTION_PUT, error 400"));
		screens.click("OK");

		// Someone else's question is not shown as one's own (400), and OK closes the screen
		screens.start(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, new Intent().putExtra("QUESTION_ID", "1"));
		assertTrue(dialog().contains("MYQUESTIONS_GET_ID, error 400"));
		screens.click("OK");
		assertEquals(Menu_MyQuestions.class, screens.front().getClass());

		// An answer cannot be marked once its question closed (400): the screen stays, with the dialog
		screens.press("Is it 'on the weekend' or 'at the weekend'?");
		screens.click("Close this question and choose the best answers");
		screens.click("OK");
		// Both answers are judged through the backend first, so the marking made on the screen is
		// refused.
		call("PUT", "/api/answer/2", "{\"answer_status\":\"helpful\"}");
		call("PUT", "/api/answer/3", "{\"answer_status\":\"not_helpful\"}");
		screens.click("custom_my_question_closed_question_show_own_question_answer_textview", 0);
		screens.click("menu_my_questions_choosebestanswer_show_own_question_answer_not_helpful_relativelayout");
		assertTrue(dialog().contains("error 400"));
		assertEquals(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.class, screens.front().getClass());
	}
}
