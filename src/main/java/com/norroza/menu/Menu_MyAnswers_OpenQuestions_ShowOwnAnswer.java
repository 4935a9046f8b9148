package com.norroza.menu;

import com.norroza.application.NorrozaBaseActivity;

/**
 * Placeholder until the my-questions-and-answers branch lands with this screen: the vote tasks
 * name it and call these two members.
 */
public class Menu_MyAnswers_OpenQuestions_ShowOwnAnswer extends NorrozaBaseActivity {

	public void updateQuestionUpDownvote(String upvotes, String downvotes, String value) {
	}

	public void updateAnswerUpDownvote(int position, String upvotes, String downvotes, String value) {
	}
}
