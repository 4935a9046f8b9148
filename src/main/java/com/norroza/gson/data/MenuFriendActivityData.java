/*
 * Holds one entry of a friend activity feed as Gson fills it from JSON: each private field is
 * bound to its @SerializedName key, and Gson writes the fields directly by reflection, so the
 * setters take no part in parsing. An entry combines five groups of values: the stream entry
 * itself, a question, the user block beside it, an answer, and the answer's own user block. All
 * values, counts, levels and ids included, are kept as strings. Every getter turns a null field
 * into the four-character text "null", so no getter here ever returns a Java null.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

/**
 * No constructor is declared, so Gson and callers use the implicit no-argument one, and every
 * field starts null, which its getter reports as "null" until JSON or a setter fills it.
 */
public class MenuFriendActivityData {

    /**
     * Timestamps are kept as raw text and nothing here parses or checks their format, so ordering
     * entries by time means parsing them first.
     */
    @SerializedName("stream_timestamp")
    private String stream_timestamp;

    /**
     * Free text with no fixed set of values here; any switch on it also has to handle "null",
     * which the getter gives when the key was absent.
     */
    @SerializedName("stream_type")
    private String stream_type;

    @SerializedName("question_id")
    private String question_id;

    /**
     * The JSON key is "type", not "question_type", so renaming the field leaves parsing intact,
     * but changing the annotation would stop this value from loading.
     */
    @SerializedName("type")
    private String question_type;

    /**
     * Number-like values such as this one are strings, so Integer.parseInt on the getter result
     * throws NumberFormatException both for non-numeric text and for the "null" fallback.
     */
    @SerializedName("question_credits")
    private String question_credits;

    @SerializedName("question_text")
    private String question_text;

    @SerializedName("question_timestamp")
    private String question_timestamp;

    /**
     * Media values are stored exactly as received; nothing here checks that they are valid links,
     * and an absent one reads back as "null", not as an empty string.
     */
    @SerializedName("question_picture")
    private String question_picture;

    @SerializedName("question_audio_clip")
    private String question_audio_clip;

    /**
     * Held as one string: Gson accepts a JSON string, number or boolean for a String field, but an
     * array or object under this key makes the whole parse fail with JsonSyntaxException.
     */
    @SerializedName("question_answers")
    private String question_answers;

    /**
     * The seven user_* values and the seven answer_* user values below form parallel blocks under
     * different keys; profile_pic is the one key in this block without the user_ prefix.
     */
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

    @SerializedName("profile_pic")
    private String profile_pic;

    @SerializedName("answer_id")
    private String answer_id;

    /**
     * Parsed independently of question_id; nothing here checks that the two agree.
     */
    @SerializedName("answer_question_id")
    private String answer_question_id;

    @SerializedName("answer_text")
    private String answer_text;

    @SerializedName("answer_timestamp")
    private String answer_timestamp;

    @SerializedName("answer_status")
    private String answer_status;

    @SerializedName("answer_pic")
    private String answer_pic;

    @SerializedName("answer_audio")
    private String answer_audio;

    @SerializedName("answer_user_id")
    private String answer_user_id;

    @SerializedName("answer_user_name")
    private String answer_user_name;

    @SerializedName("answer_user_fb_id")
    private String answer_user_fb_id;

    @SerializedName("answer_user_country")
    private String answer_user_country;

    @SerializedName("answer_user_xp")
    private String answer_user_xp;

    @SerializedName("answer_user_level")
    private String answer_user_level;

    @SerializedName("answer_profile_pic")
    private String answer_profile_pic;

    /**
     * Returns the stored text, or "null" when the field is null, the same pattern every getter
     * below follows; getX() == null is therefore never true, callers compare with "null" instead,
     * and that comparison cannot tell a missing key from a JSON string "null".
     */
    public String getStream_timestamp() {
        return stream_timestamp == null ? "null" : stream_timestamp;
    }

    /**
     * Stores the value as given, null included, which the getter then reports as "null"; setters
     * change only this object and have no effect on how Gson binds JSON.
     */
    public void setStream_timestamp(String stream_timestamp) {
        this.stream_timestamp = stream_timestamp;
    }

    public String getStream_type() {
        return stream_type == null ? "null" : stream_type;
    }

    public void setStream_type(String stream_type) {
        this.stream_type = stream_type;
    }

    public String getQuestion_id() {
        return question_id == null ? "null" : question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_type() {
        return question_type == null ? "null" : question_type;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getQuestion_credits() {
        return question_credits == null ? "null" : question_credits;
    }

    public void setQuestion_credits(String question_credits) {
        this.question_credits = question_credits;
    }

    public String getQuestion_text() {
        return question_text == null ? "null" : question_text;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    public String getQuestion_timestamp() {
        return question_timestamp == null ? "null" : question_timestamp;
    }

    public void setQuestion_timestamp(String question_timestamp) {
        this.question_timestamp = question_timestamp;
    }

    public String getQuestion_picture() {
        return question_picture == null ? "null" : question_picture;
    }

    public void setQuestion_picture(String question_picture) {
        this.question_picture = question_picture;
    }

    public String getQuestion_audio_clip() {
        return question_audio_clip == null ? "null" : question_audio_clip;
    }

    public void setQuestion_audio_clip(String question_audio_clip) {
        this.question_audio_clip = question_audio_clip;
    }

    /**
     * Returns the whole answers value as one string; splitting it into separate answers is left to
     * the caller.
     */
    public String getQuestion_answers() {
        return question_answers == null ? "null" : question_answers;
    }

    public void setQuestion_answers(String question_answers) {
        this.question_answers = question_answers;
    }

    public String getUser_id() {
        return user_id == null ? "null" : user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name == null ? "null" : user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_fb_id() {
        return user_fb_id == null ? "null" : user_fb_id;
    }

    public void setUser_fb_id(String user_fb_id) {
        this.user_fb_id = user_fb_id;
    }

    public String getUser_country() {
        return user_country == null ? "null" : user_country;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    /**
     * A JSON number 1200 under user_xp is stored as "1200" and returned unchanged, while an absent
     * key gives "null".
     */
    public String getUser_xp() {
        return user_xp == null ? "null" : user_xp;
    }

    public void setUser_xp(String user_xp) {
        this.user_xp = user_xp;
    }

    public String getUser_level() {
        return user_level == null ? "null" : user_level;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    public String getProfile_pic() {
        return profile_pic == null ? "null" : profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getAnswer_id() {
        return answer_id == null ? "null" : answer_id;
    }

    public void setAnswer_id(String answer_id) {
        this.answer_id = answer_id;
    }

    public String getAnswer_question_id() {
        return answer_question_id == null ? "null" : answer_question_id;
    }

    public void setAnswer_question_id(String answer_question_id) {
        this.answer_question_id = answer_question_id;
    }

    public String getAnswer_text() {
        return answer_text == null ? "null" : answer_text;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    public String getAnswer_timestamp() {
        return answer_timestamp == null ? "null" : answer_timestamp;
    }

    public void setAnswer_timestamp(String answer_timestamp) {
        this.answer_timestamp = answer_timestamp;
    }

    public String getAnswer_status() {
        return answer_status == null ? "null" : answer_status;
    }

    public void setAnswer_status(String answer_status) {
        this.answer_status = answer_status;
    }

    public String getAnswer_pic() {
        return answer_pic == null ? "null" : answer_pic;
    }

    public void setAnswer_pic(String answer_pic) {
        this.answer_pic = answer_pic;
    }

    public String getAnswer_audio() {
        return answer_audio == null ? "null" : answer_audio;
    }

    public void setAnswer_audio(String answer_audio) {
        this.answer_audio = answer_audio;
    }

    /**
     * Two entries with no ids both read "null", so comparing this with getUser_id counts them as
     * equal unless both are first checked against "null".
     */
    public String getAnswer_user_id() {
        return answer_user_id == null ? "null" : answer_user_id;
    }

    public void setAnswer_user_id(String answer_user_id) {
        this.answer_user_id = answer_user_id;
    }

    public String getAnswer_user_name() {
        return answer_user_name == null ? "null" : answer_user_name;
    }

    public void setAnswer_user_name(String answer_user_name) {
        this.answer_user_name = answer_user_name;
    }

    public String getAnswer_user_fb_id() {
        return answer_user_fb_id == null ? "null" : answer_user_fb_id;
    }

    public void setAnswer_user_fb_id(String answer_user_fb_id) {
        this.answer_user_fb_id = answer_user_fb_id;
    }

    public String getAnswer_user_country() {
        return answer_user_country == null ? "null" : answer_user_country;
    }

    public void setAnswer_user_country(String answer_user_country) {
        this.answer_user_country = answer_user_country;
    }

    public String getAnswer_user_xp() {
        return answer_user_xp == null ? "null" : answer_user_xp;
    }

    public void setAnswer_user_xp(String answer_user_xp) {
        this.answer_user_xp = answer_user_xp;
    }

    public String getAnswer_user_level() {
        return answer_user_level == null ? "null" : answer_user_level;
    }

    public void setAnswer_user_level(String answer_user_level) {
        this.answer_user_level = answer_user_level;
    }

    /**
     * An answer without a picture reads "null" here, so image-loading code has to treat that text
     * as missing rather than as a path.
     */
    public String getAnswer_profile_pic() {
        return answer_profile_pic == null ? "null" : answer_profile_pic;
    }

    public void setAnswer_profile_pic(String answer_profile_pic) {
        this.answer_profile_pic = answer_profile_pic;
    }
}
