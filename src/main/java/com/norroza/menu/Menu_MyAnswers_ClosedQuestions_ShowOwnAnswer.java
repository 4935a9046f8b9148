/*
 * Reuses the open-answer screen as it is and swaps only the activity a tapped answer opens, so
 * loading, ordering and voting all come from the classes above it.
 */
package com.norroza.menu;

/**
 * A closed question the user answered, opened from Menu_MyAnswers_ClosedQuestions (and
 * notifications) with QUESTION_ID and QUESTION_TYPE: shown and voted as the open one, the helpful
 * answers first. An answer opens Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.
 */
public class Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer extends Menu_MyAnswers_OpenQuestions_ShowOwnAnswer {

	@Override
	protected Class<?> answerActivity() {
		return Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer_Answer.class;
	}
}
