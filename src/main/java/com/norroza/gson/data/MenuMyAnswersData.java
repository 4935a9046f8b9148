/*
 * Holds one entry of the "my answers" menu as Gson builds it from JSON. Gson fills the private
 * fields by reflection, using the key named in each @SerializedName, so no setter runs while
 * parsing. Every value is kept as a String, including timestamps, experience and level. Each
 * getter turns a missing value into the four-letter text "null" rather than a Java null, so
 * callers can compare against that text or display it without a null check. Setters store their
 * argument unchanged.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuMyAnswersData {

	/**
	 * The annotation fixes the JSON key, so renaming this Java field does not change which key it
	 * reads; here every key matches its field name exactly.
	 */
	@SerializedName("question_id")
	private String question_id;
	
	@SerializedName("question_type")
	private String question_type;
	
	@SerializedName("status")
	private String status;
	
	@SerializedName("timestamp")
	private String timestamp;
	
	@SerializedName("question_text")
	private String question_text;
	
	@SerializedName("question_timestamp")
	private String question_timestamp;
	
	@SerializedName("question_status")
	private String question_status;
	
	/**
	 * Kept as text like every other field, so numeric use needs parsing by the caller, and the
	 * "null" placeholder returned by the getter does not parse as a number.
	 */
	@SerializedName("question_answers")
	private String question_answers;
	
	@SerializedName("question_unread_answers")
	private String question_unread_answers;
	
	@SerializedName("question_pic")
	private String question_pic;
	
	@SerializedName("question_audio")
	private String question_audio;
	
	@SerializedName("user_id")
	private String user_id;
	
	@SerializedName("user_name")
	private String user_name;
	
	@SerializedName("user_fb_id")
	private String user_fb_id;
	
	@SerializedName("user_country")
	private String user_country;
	
	@SerializedName("user_xp")
	private String user_xp;
	
	@SerializedName("user_level")
	private String user_level;

	/**
	 * This is the last mapped key; Gson skips any other keys in the response when it builds the
	 * object.
	 */
	@SerializedName("user_profile_pic")
	private String user_profile_pic;
	
	/**
	 * Returns the text "null" when the key was absent or held JSON null, otherwise the parsed
	 * value. For example, a response with no "question_id" gives "null", not an empty string or a
	 * Java null. Every getter below follows the same rule.
	 */
	public String getQuestion_id() {
		if (question_id == null) return "null";
		return question_id;
	}

	/**
	 * Stores the value as given; passing null makes the getter report "null" again.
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

	public String getTimestamp() {
		if (timestamp == null) return "null";
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getQuestion_text() {
		if (question_text == null) return "null";
		return question_text;
	}

	public void setQuestion_text(String question_text) {
		this.question_text = question_text;
	}

	public String getQuestion_timestamp() {
		if (question_timestamp == null) return "null";
		return question_timestamp;
	}

	public void setQuestion_timestamp(String question_timestamp) {
		this.question_timestamp = question_timestamp;
	}

	public String getQuestion_status() {
		if (question_status == null) return "null";
		return question_status;
	}

	public void setQuestion_status(String question_status) {
		this.question_status = question_status;
	}

	public String getQuestion_answers() {
		if (question_answers == null) return "null";
		return question_answers;
	}

	public void setQuestion_answers(String question_answers) {
		this.question_answers = question_answers;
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

	public String getUser_id() {
		if (user_id == null) return "null";
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		if (user_name == null) return "null";
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_fb_id() {
		if (user_fb_id == null) return "null";
		return user_fb_id;
	}

	public void setUser_fb_id(String user_fb_id) {
		this.user_fb_id = user_fb_id;
	}

	public String getUser_country() {
		if (user_country == null) return "null";
		return user_country;
	}

	public void setUser_country(String user_country) {
		this.user_country = user_country;
	}

	/**
	 * A caller that needs a number must check for the "null" text before parsing, because it is
	 * returned whenever the key was missing.
	 */
	public String getUser_xp() {
		if (user_xp == null) return "null";
		return user_xp;
	}

	public void setUser_xp(String user_xp) {
		this.user_xp = user_xp;
	}

	public String getUser_level() {
		if (user_level == null) return "null";
		return user_level;
	}

	public void setUser_level(String user_level) {
		this.user_level = user_level;
	}

	public String getUser_profile_pic() {
		if (user_profile_pic == null) return "null";
		return user_profile_pic;
	}

	public void setUser_profile_pic(String user_profile_pic) {
		this.user_profile_pic = user_profile_pic;
	}

	
}
