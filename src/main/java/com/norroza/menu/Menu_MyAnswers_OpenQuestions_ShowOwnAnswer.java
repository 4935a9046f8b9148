/*
 * Adapts the inherited question screen in three ways: the question is fetched from another base
 * URL, answers open another activity, and both the question and each answer row get vote
 * listeners. The question listeners are attached once with the question id. The answer listeners
 * are attached per row with its list position and answer id. Every tap reads the stored user id
 * and authtoken at that moment, checks the network, and starts a new vote task bound to this
 * activity.
 */
package com.norroza.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.norroza.R;
import com.norroza.utilities.AnswerdownvotePut;
import com.norroza.utilities.AnswerupvotePut;
import com.norroza.utilities.QuestiondownvotePut;
import com.norroza.utilities.QuestionupvotePut;

/**
 * A still open question the user answered, opened from Menu_MyAnswers_OpenQuestions (and
 * notifications) with QUESTION_ID and QUESTION_TYPE: the question with its answers, as the
 * conversation of the question shows them. A tap on the up or down vote count of the question or of
 * an answer votes it, and the vote tasks hand the new counts back through updateQuestionUpDownvote
 * and updateAnswerUpDownvote. An answer opens Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.
 */
public class Menu_MyAnswers_OpenQuestions_ShowOwnAnswer extends Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion {

	@Override
	protected String questionURL() {
		// Base URL ending in a slash; it replaces the value the parent class would return.
		return "https://backend.example/api/conversation/";
	}

	@Override
	protected Class<?> answerActivity() {
		return Menu_MyAnswers_OpenQuestions_ShowOwnAnswer_Answer.class;
	}

	@Override
	protected void setQuestionVoteActions(final String question_id) {
		// Only the preferences object is fetched here. The id and token are read inside each
		// click, so the next tap sees a later login or logout.
		final SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_upvote_textview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, view, true)) {
					// A separate task starts for every tap that passes the network check; nothing
					// here stops a second tap while one is still running.
					new QuestionupvotePut(userData.getString("USER_NORROZA_ID", ""), userData.getString("USER_NORROZA_AUTHTOKEN", ""),
							Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, question_id, utilities).execute();
				}
			}
		});
		findViewById(R.id.menu_my_questions_closedquestions_show_own_question_question_downvote_textview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, view, true)) {
					new QuestiondownvotePut(userData.getString("USER_NORROZA_ID", ""), userData.getString("USER_NORROZA_AUTHTOKEN", ""),
							Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, question_id, utilities).execute();
				}
			}
		});
	}

	@Override
	protected void setAnswerVoteActions(View answerView, final int position, final String answer_id) {
		final SharedPreferences userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// The row's list position goes to the task together with the answer id and this activity,
		// which receives the new counts.
		answerView.findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_upvote_textview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, view, true)) {
					new AnswerupvotePut(userData.getString("USER_NORROZA_ID", ""), userData.getString("USER_NORROZA_AUTHTOKEN", ""),
							Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, position, answer_id, utilities).execute();
				}
			}
		});
		answerView.findViewById(R.id.custom_my_question_closed_question_show_own_question_answer_downvote_textview).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (utilities.isConnectedToNetwork(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, view, true)) {
					new AnswerdownvotePut(userData.getString("USER_NORROZA_ID", ""), userData.getString("USER_NORROZA_AUTHTOKEN", ""),
							Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.this, position, answer_id, utilities).execute();
				}
			}
		});
	}
}
