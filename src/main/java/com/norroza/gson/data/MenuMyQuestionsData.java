/*
 * Holds one entry of the "my questions" menu as Gson parses it from JSON. The fields come from the
 * keys named in the @SerializedName annotations. It shares its question keys with
 * MenuMyAnswersData but has no user details, and it adds a target language, comments, up and down
 * votes and a value. As in that class, every field is a String, and each getter reports a missing
 * value as the literal text "null" rather than a Java null.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuMyQuestionsData {

	@SerializedName("question_id")
	private String question_id;
	
	@SerializedName("question_type")
	private String question_type;

	@SerializedName("status")
	private String status;
	
	@SerializedName("question_text")
	private String question_text;
	
	@SerializedName("question_answers")
	private String question_answers;
	
	@SerializedName("question_timestamp")
	private String question_timestamp;
	
	@SerializedName("question_unread_answers")
	private String question_unread_answers;
	
	@SerializedName("question_pic")
	private String question_pic;
	
	@SerializedName("question_audio")
	private String question_audio;
	
	/**
	 * Unlike the answers entry, a question carries a target language, comments and vote fields,
	 * and all of them are read from the same response.
	 */
	@SerializedName("question_target_language")
	private String question_target_language;
	
	@SerializedName("question_comments")
	private String question_comments;
	
	/**
	 * Vote counts arrive as strings, so any score such as upvotes minus downvotes needs both
	 * parsed first, after ruling out the "null" placeholder.
	 */
	@SerializedName("upvotes")
	private String upvotes;
	
	@SerializedName("downvotes")
	private String downvotes;
	
	@SerializedName("value")
	private String value;

	/**
	 * A missing or JSON-null key gives the text "null". Callers therefore test with equals("null")
	 * rather than comparing with null, and the same holds for every getter here.
	 */
	public String getQuestion_id() {
		if (question_id == null) return "null";
		return question_id;
	}

	/**
	 * Setters do no conversion or checking, so a null stored here is reported as "null" by the
	 * getter.
	 */
	public void setQuestion_id(String question_id) {
		this.question_id = question_id;
	}

	public String getQuestion_type() {
		if (question_type == null) return "null";
		return question_type;
	}

	public void setQuestion_type(String question_type) {
		this.question_type = question_type;
	}

	public String getStatus() {
		if (status == null) return "null";
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getQuestion_text() {
		if (question_text == null) return "null";
		return question_text;
	}

	public void setQuestion_text(String question_text) {
		this.question_text = question_text;
	}

	public String getQuestion_answers() {
		if (question_answers == null) return "null";
		return question_answers;
	}

	public void setQuestion_answers(String question_answers) {
		this.question_answers = question_answers;
	}

	public String getQuestion_timestamp() {
		if (question_timestamp == null) return "null";
		return question_timestamp;
	}

	public void setQuestion_timestamp(String question_timestamp) {
		this.question_timestamp = question_timestamp;
	}

	public String getQuestion_unread_answers() {
		if (question_unread_answers == null) return "null";
		return question_unread_answers;
	}

	public void setQuestion_unread_answers(String question_unread_answers) {
		this.question_unread_answers = question_unread_answers;
	}

	public String getQuestion_pic() {
		if (question_pic == null) return "null";
		return question_pic;
	}

	public void setQuestion_pic(String question_pic) {
		this.question_pic = question_pic;
	}

	public String getQuestion_audio() {
		if (question_audio == null) return "null";
		return question_audio;
	}

	public void setQuestion_audio(String question_audio) {
		this.question_audio = question_audio;
	}
	
	public String getQuestion_target_language() {
		if (question_target_language == null) return "null";
		return question_target_language;
	}

	public void setQuestion_target_language(String question_target_language) {
		this.question_target_language = question_target_language;
	}

	public String getQuestion_comments() {
		if (question_comments == null) return "null";
		return question_comments;
	}

	public void setQuestion_comments(String question_comments) {
		this.question_comments = question_comments;
	}

	public String getUpvotes() {
		if (upvotes == null) return "null";
		return upvotes;
	}

	public void setUpvotes(String upvotes) {
		this.upvotes = upvotes;
	}

	public String getDownvotes() {
		if (downvotes == null) return "null";
		return downvotes;
	}

	public void setDownvotes(String downvotes) {
		this.downvotes = downvotes;
	}

	/**
	 * The value field is passed through untouched; nothing in this class interprets its contents.
	 */
	public String getValue() {
		if (value == null) return "null";
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
