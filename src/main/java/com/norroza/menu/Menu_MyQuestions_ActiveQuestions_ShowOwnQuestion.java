package com.norroza.menu;

/**
 * One of the user's active questions with its answers, opened from Menu_MyQuestions_ActiveQuestions
 * (and notifications) with QUESTION_ID and QUESTION_TYPE. It shows the question as the closed one
 * does; an answer opens Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion_Answer, which marks it read.
 */
public class Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion extends Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion {
}
