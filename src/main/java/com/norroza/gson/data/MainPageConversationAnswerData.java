/*
 * Gson model for one answer in a conversation, covering the answer itself, its author and its vote
 * figures. JSON keys match the field names one for one. Every getter returns the text "null" for
 * an absent key instead of a Java null, and every value, counts included, stays a String, so
 * parsing is left to the caller.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MainPageConversationAnswerData {

    /**
     * Key names are the same as the field names, so renaming a field also needs its SerializedName
     * kept.
     */
    @SerializedName("answer_id")
    private String answer_id;
    @SerializedName("status")
    private String status;
    @SerializedName("answer_text")
    private String answer_text;
    @SerializedName("answer_timestamp")
    private String answer_timestamp;
    @SerializedName("answer_pic")
    private String answer_pic;
    @SerializedName("answer_audio")
    private String answer_audio;
    @SerializedName("user_id")
    private String user_id;
    @SerializedName("user_name")
    private String user_name;
    @SerializedName("user_fb_id")
    private String user_fb_id;
    @SerializedName("user_country")
    private String user_country;
    /**
     * XP and level arrive as text; Integer.parseInt on the "null" fallback throws
     * NumberFormatException, so callers must check for it first.
     */
    @SerializedName("user_xp")
    private String user_xp;
    @SerializedName("user_level")
    private String user_level;
    @SerializedName("user_profile_pic")
    private String user_profile_pic;
    @SerializedName("comments")
    private String comments;
    /**
     * Vote counts are strings as well; a JSON number here is stored by Gson as its text, for
     * example 3 becomes "3".
     */
    @SerializedName("upvotes")
    private String upvotes;
    @SerializedName("downvotes")
    private String downvotes;
    @SerializedName("value")
    private String value;

    /**
     * Explicit no-argument constructor for Gson to build instances with.
     */
    public MainPageConversationAnswerData() {
    }

    /**
     * Example: an answer object without "answer_id" gives "null" here, never a Java null.
     */
    public String getAnswer_id() {
        return (answer_id == null) ? "null" : answer_id;
    }

    public void setAnswer_id(String answer_id) {
        this.answer_id = answer_id;
    }

    public String getStatus() {
        return (status == null) ? "null" : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAnswer_text() {
        return (answer_text == null) ? "null" : answer_text;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    public String getAnswer_timestamp() {
        return (answer_timestamp == null) ? "null" : answer_timestamp;
    }

    public void setAnswer_timestamp(String answer_timestamp) {
        this.answer_timestamp = answer_timestamp;
    }

    public String getAnswer_pic() {
        return (answer_pic == null) ? "null" : answer_pic;
    }

    public void setAnswer_pic(String answer_pic) {
        this.answer_pic = answer_pic;
    }

    /**
     * Audio and picture values are passed through as received; there is no check that the string
     * is a path or URL.
     */
    public String getAnswer_audio() {
        return (answer_audio == null) ? "null" : answer_audio;
    }

    public void setAnswer_audio(String answer_audio) {
        this.answer_audio = answer_audio;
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

    public String getComments() {
        return (comments == null) ? "null" : comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getUpvotes() {
        return (upvotes == null) ? "null" : upvotes;
    }

    public void setUpvotes(String upvotes) {
        this.upvotes = upvotes;
    }

    /**
     * Same "null" rule as upvotes, so a sum of votes must handle both getters returning it.
     */
    public String getDownvotes() {
        return (downvotes == null) ? "null" : downvotes;
    }

    public void setDownvotes(String downvotes) {
        this.downvotes = downvotes;
    }

    /**
     * Returns the "value" key as text, or "null" when it is absent.
     */
    public String getValue() {
        return (value == null) ? "null" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
