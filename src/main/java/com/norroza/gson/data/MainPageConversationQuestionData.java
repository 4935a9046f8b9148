/*
 * Gson model for one question in a conversation: its content, its asker, permission and state
 * flags, and counters. Each JSON key matches its field name exactly. The getters turn a missing
 * key into the text "null" and every setter stores its argument as given, so a setter passed null
 * also reads back as "null". Numbers and flags both stay strings, and turning them into other
 * types is left to the caller.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MainPageConversationQuestionData {

    @SerializedName("question_id")
    private String question_id;
    /**
     * Type and credits are kept as raw text; code that branches on them has to handle "null" as a
     * possible value.
     */
    @SerializedName("question_type")
    private String question_type;
    @SerializedName("question_credits")
    private String question_credits;
    @SerializedName("question_text")
    private String question_text;
    @SerializedName("question_timestamp")
    private String question_timestamp;
    @SerializedName("question_picture")
    private String question_picture;
    @SerializedName("question_audio")
    private String question_audio;
    /**
     * Stored as a single string, not a list; Gson puts a JSON number here as its text.
     */
    @SerializedName("question_answers")
    private String question_answers;
    @SerializedName("question_target_language")
    private String question_target_language;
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
    @SerializedName("user_profile_pic")
    private String user_profile_pic;
    /**
     * The three flags below are text rather than booleans; Boolean.parseBoolean gives false for
     * both "null" and any text other than "true".
     */
    @SerializedName("allowed_to_answer")
    private String allowed_to_answer;
    @SerializedName("has_already_answered")
    private String has_already_answered;
    @SerializedName("question_flagged")
    private String question_flagged;
    @SerializedName("question_status")
    private String question_status;
    @SerializedName("question_comments")
    private String question_comments;
    @SerializedName("question_upvotes")
    private String question_upvotes;
    @SerializedName("question_downvotes")
    private String question_downvotes;
    @SerializedName("question_value")
    private String question_value;

    /**
     * Explicit no-argument constructor for Gson to build instances with.
     */
    public MainPageConversationQuestionData() {
    }

    /**
     * Example: a question without "question_id" returns "null", which may need to be ruled out
     * before it is used as a lookup key.
     */
    public String getQuestion_id() {
        return (question_id == null) ? "null" : question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_type() {
        return (question_type == null) ? "null" : question_type;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getQuestion_credits() {
        return (question_credits == null) ? "null" : question_credits;
    }

    public void setQuestion_credits(String question_credits) {
        this.question_credits = question_credits;
    }

    public String getQuestion_text() {
        return (question_text == null) ? "null" : question_text;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    /**
     * The timestamp is returned as received, with no parsing or time zone handling.
     */
    public String getQuestion_timestamp() {
        return (question_timestamp == null) ? "null" : question_timestamp;
    }

    public void setQuestion_timestamp(String question_timestamp) {
        this.question_timestamp = question_timestamp;
    }

    public String getQuestion_picture() {
        return (question_picture == null) ? "null" : question_picture;
    }

    public void setQuestion_picture(String question_picture) {
        this.question_picture = question_picture;
    }

    public String getQuestion_audio() {
        return (question_audio == null) ? "null" : question_audio;
    }

    public void setQuestion_audio(String question_audio) {
        this.question_audio = question_audio;
    }

    /**
     * Parsing this as an integer throws NumberFormatException on the "null" fallback.
     */
    public String getQuestion_answers() {
        return (question_answers == null) ? "null" : question_answers;
    }

    public void setQuestion_answers(String question_answers) {
        this.question_answers = question_answers;
    }

    public String getQuestion_target_language() {
        return (question_target_language == null) ? "null" : question_target_language;
    }

    public void setQuestion_target_language(String question_target_language) {
        this.question_target_language = question_target_language;
    }

    public String getUser_id() {
        return (user_id == null) ? "null" : user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return (user_name == null) ? "null" : user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_fb_id() {
        return (user_fb_id == null) ? "null" : user_fb_id;
    }

    public void setUser_fb_id(String user_fb_id) {
        this.user_fb_id = user_fb_id;
    }

    public String getUser_country() {
        return (user_country == null) ? "null" : user_country;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    public String getUser_xp() {
        return (user_xp == null) ? "null" : user_xp;
    }

    public void setUser_xp(String user_xp) {
        this.user_xp = user_xp;
    }

    public String getUser_level() {
        return (user_level == null) ? "null" : user_level;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    public String getUser_profile_pic() {
        return (user_profile_pic == null) ? "null" : user_profile_pic;
    }

    public void setUser_profile_pic(String user_profile_pic) {
        this.user_profile_pic = user_profile_pic;
    }

    /**
     * Callers testing permission should compare against the expected text, since a missing key
     * yields "null" and not false.
     */
    public String getAllowed_to_answer() {
        return (allowed_to_answer == null) ? "null" : allowed_to_answer;
    }

    public void setAllowed_to_answer(String allowed_to_answer) {
        this.allowed_to_answer = allowed_to_answer;
    }

    public String getHas_already_answered() {
        return (has_already_answered == null) ? "null" : has_already_answered;
    }

    public void setHas_already_answered(String has_already_answered) {
        this.has_already_answered = has_already_answered;
    }

    public String getQuestion_flagged() {
        return (question_flagged == null) ? "null" : question_flagged;
    }

    public void setQuestion_flagged(String question_flagged) {
        this.question_flagged = question_flagged;
    }

    /**
     * Status is free text; no set of allowed values is enforced here.
     */
    public String getQuestion_status() {
        return (question_status == null) ? "null" : question_status;
    }

    public void setQuestion_status(String question_status) {
        this.question_status = question_status;
    }

    public String getQuestion_comments() {
        return (question_comments == null) ? "null" : question_comments;
    }

    public void setQuestion_comments(String question_comments) {
        this.question_comments = question_comments;
    }

    public String getQuestion_upvotes() {
        return (question_upvotes == null) ? "null" : question_upvotes;
    }

    public void setQuestion_upvotes(String question_upvotes) {
        this.question_upvotes = question_upvotes;
    }

    public String getQuestion_downvotes() {
        return (question_downvotes == null) ? "null" : question_downvotes;
    }

    public void setQuestion_downvotes(String question_downvotes) {
        this.question_downvotes = question_downvotes;
    }

    /**
     * Like every getter, this returns the stored string or "null"; the setter below stores
     * whatever it is given, null included.
     */
    public String getQuestion_value() {
        return (question_value == null) ? "null" : question_value;
    }

    public void setQuestion_value(String question_value) {
        this.question_value = question_value;
    }

}
