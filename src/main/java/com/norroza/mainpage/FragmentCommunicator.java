/*
 * Declares one callback that receives a language string for filtering questions.
 */
package com.norroza.mainpage;

public interface FragmentCommunicator {
	public void getQuestionFilterLanguage(String language);
}
