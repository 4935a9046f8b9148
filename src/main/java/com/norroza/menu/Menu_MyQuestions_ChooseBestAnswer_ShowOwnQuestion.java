/*
 * Reuses the inherited question screen and changes only which activity an answer opens. Once
 * created, it tells a running Menu_MyQuestions what to reload.
 */
package com.norroza.menu;

import android.os.Bundle;

/**
 * A question of the user waiting for the choice of its best answers, opened with QUESTION_ID and
 * QUESTION_TYPE. Each answer opens Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer, where it
 * is marked helpful, not helpful or spam; the list is loaded again when that screen returns.
 */
public class Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion extends Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The question closes once its answers are classified, so an open Menu_MyQuestions reloads
		// its closed list when it comes back.
		if (Menu_MyQuestions.isRunning) {
			Menu_MyQuestions.refreshListAction = Menu_MyQuestions.CLOSE_QUESTION_ACTION;
		}
	}

	/**
	 * Overrides the inherited answer target; everything else about the list comes from the parent
	 * unchanged.
	 */
	@Override
	protected Class<?> answerActivity() {
		return Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion_Answer.class;
	}
}
