/*
 * Holds one bookmarked question entry as Gson reads it, pairing the question's text, timestamp,
 * answers, picture and audio with the poster's details under keys prefixed question_ or user_.
 * Each getter returns the field, or the text "null" when the key was missing or JSON null. Setters
 * store values unchanged. All values are Strings, so a user_level sent as 4 comes back as "4".
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuBookmarkedQuestionsData {

    @SerializedName("question_id")
    private String question_id;
    @SerializedName("question_type")
    private String question_type;
    @SerializedName("question_text")
    private String question_text;
    @SerializedName("question_timestamp")
    private String question_timestamp;
    /**
     * Read from "question_answers", whereas the main-page question class reads a plain "answers"
     * key. The same JSON object does not fill both.
     */
    @SerializedName("question_answers")
    private String question_answers;
    /**
     * question_pic and question_audio use their own key names here, unlike picture and audio_clip
     * in the main-page question class.
     */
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
    @SerializedName("user_profile_pic")
    private String user_profile_pic;

    public String getQuestion_id() {
        if(question_id == null) {
            return "null";
        } else
            return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_type() {
        if(question_type == null) {
            return "null";
        } else
            return question_type;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getQuestion_text() {
        if(question_text == null) {
            return "null";
        } else
            return question_text;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    /**
     * Returned as the raw text sent, with no date parsing here. An absent timestamp comes back as
     * "null", which a date parser would reject.
     */
    public String getQuestion_timestamp() {
        if(question_timestamp == null) {
            return "null";
        } else
            return question_timestamp;
    }

    public void setQuestion_timestamp(String question_timestamp) {
        this.question_timestamp = question_timestamp;
    }

    public String getQuestion_answers() {
        if(question_answers == null) {
            return "null";
        } else
            return question_answers;
    }

    public void setQuestion_answers(String question_answers) {
        this.question_answers = question_answers;
    }

    public String getQuestion_pic() {
        if(question_pic == null) {
            return "null";
        } else
            return question_pic;
    }

    public void setQuestion_pic(String question_pic) {
        this.question_pic = question_pic;
    }

    public String getQuestion_audio() {
        if(question_audio == null) {
            return "null";
        } else
            return question_audio;
    }

    public void setQuestion_audio(String question_audio) {
        this.question_audio = question_audio;
    }

    public String getUser_id() {
        if(user_id == null) {
            return "null";
        } else
            return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        if(user_name == null) {
            return "null";
        } else
            return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_fb_id() {
        if(user_fb_id == null) {
            return "null";
        } else
            return user_fb_id;
    }

    public void setUser_fb_id(String user_fb_id) {
        this.user_fb_id = user_fb_id;
    }

    public String getUser_country() {
        if(user_country == null) {
            return "null";
        } else
            return user_country;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    public String getUser_xp() {
        if(user_xp == null) {
            return "null";
        } else
            return user_xp;
    }

    public void setUser_xp(String user_xp) {
        this.user_xp = user_xp;
    }

    public String getUser_level() {
        if(user_level == null) {
            return "null";
        } else
            return user_level;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    /**
     * Reads "user_profile_pic". An absent picture gives "null", not an empty string.
     */
    public String getUser_profile_pic() {
        if(user_profile_pic == null) {
            return "null";
        } else
            return user_profile_pic;
    }

    public void setUser_profile_pic(String user_profile_pic) {
        this.user_profile_pic = user_profile_pic;
    }
}
