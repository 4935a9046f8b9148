/*
 * Holds one question entry as Gson reads it, binding each String field to the JSON key in its
 * annotation and carrying the poster's details alongside the question's own. Getters replace a
 * null field with the text "null", so a key missing from the payload appears as "null" rather than
 * as a null reference. Setters store what they are given. Every value, including upvotes,
 * downvotes and question_credits, is kept as text, so a JSON number like 3 arrives as "3" and must
 * be parsed before arithmetic.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MainPageQuestionData {

    @SerializedName("question_id")
    private String question_id;
    /**
     * Bound to the short JSON key "type", while the bookmark and notification-content classes read
     * "question_type". A JSON object using the longer key leaves this field null.
     */
    @SerializedName("type")
    private String question_type;
    /**
     * "status" here and "question_status" below are two separate keys with their own fields and
     * getters. Neither is copied into the other.
     */
    @SerializedName("status")
    private String status;
    @SerializedName("question_credits")
    private String question_credits;
    @SerializedName("question_text")
    private String question_text;
    @SerializedName("question_timestamp")
    private String question_timestamp;
    @SerializedName("picture")
    private String picture;
    @SerializedName("audio_clip")
    private String audio_clip;
    /**
     * Held as a String, so a JSON string or number under "answers" is accepted. A JSON array or
     * object here makes Gson's String reading fail during parsing.
     */
    @SerializedName("answers")
    private String answers;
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
     * The key here is "profile_pic", while the people, follower and bookmark classes read
     * "user_profile_pic".
     */
    @SerializedName("profile_pic")
    private String profile_pic;
    @SerializedName("bookmark_status")
    private String bookmark_status;
    @SerializedName("comments")
    private String comments;
    @SerializedName("upvotes")
    private String upvotes;
    @SerializedName("downvotes")
    private String downvotes;
    @SerializedName("value")
    private String value;
    @SerializedName("question_status")
    private String question_status;

    public String getQuestion_id() {
        if(question_id == null) {
            return "null";
        } else
            return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    /**
     * Returns whatever arrived under "type", or "null" when that key was absent.
     */
    public String getQuestion_type() {
        if(question_type == null) {
            return "null";
        } else
            return question_type;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getStatus() {
        if(status == null) {
            return "null";
        } else
            return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getQuestion_credits() {
        if(question_credits == null) {
            return "null";
        } else
            return question_credits;
    }

    public void setQuestion_credits(String question_credits) {
        this.question_credits = question_credits;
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

    public String getQuestion_timestamp() {
        if(question_timestamp == null) {
            return "null";
        } else
            return question_timestamp;
    }

    public void setQuestion_timestamp(String question_timestamp) {
        this.question_timestamp = question_timestamp;
    }

    /**
     * Returns "null" when no picture key came in, so a check such as isEmpty() will not catch the
     * absent case. Compare with "null" as well.
     */
    public String getPicture() {
        if(picture == null) {
            return "null";
        } else
            return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getAudio_clip() {
        if(audio_clip == null) {
            return "null";
        } else
            return audio_clip;
    }

    public void setAudio_clip(String audio_clip) {
        this.audio_clip = audio_clip;
    }

    public String getAnswers() {
        if(answers == null) {
            return "null";
        } else
            return answers;
    }

    public void setAnswers(String answers) {
        this.answers = answers;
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

    public String getProfile_pic() {
        if(profile_pic == null) {
            return "null";
        } else
            return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getBookmark_status() {
        if(bookmark_status == null) {
            return "null";
        } else
            return bookmark_status;
    }

    public void setBookmark_status(String bookmark_status) {
        this.bookmark_status = bookmark_status;
    }

    public String getComments() {
        if(comments == null) {
            return "null";
        } else
            return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Returned as text, so comparing two counts as strings puts "9" after "10". Parse with
     * Integer.parseInt first, after checking for "null", which would throw NumberFormatException.
     */
    public String getUpvotes() {
        if(upvotes == null) {
            return "null";
        } else
            return upvotes;
    }

    public void setUpvotes(String upvotes) {
        this.upvotes = upvotes;
    }

    public String getDownvotes() {
        if(downvotes == null) {
            return "null";
        } else
            return downvotes;
    }

    public void setDownvotes(String downvotes) {
        this.downvotes = downvotes;
    }

    public String getValue() {
        if(value == null) {
            return "null";
        } else
            return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Independent of getStatus. A payload with only "status" leaves this one returning "null".
     */
    public String getQuestion_status() {
        if(question_status == null) {
            return "null";
        } else
            return question_status;
    }

    public void setQuestion_status(String question_status) {
        this.question_status = question_status;
    }
}
