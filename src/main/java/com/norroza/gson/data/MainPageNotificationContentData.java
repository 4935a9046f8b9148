/*
 * Holds one notification's detail record as Gson reads it. Each private String field is filled
 * from the JSON key named in its @SerializedName annotation, and each getter returns the field, or
 * the four-letter text "null" when the field is null. A key that is absent, or present as JSON
 * null, leaves its field null, so callers get "null" instead of a null reference and can call
 * equals or other String methods without a null check. Because every field is a String, Gson keeps
 * a numeric JSON value such as 25 as the text "25", and any arithmetic must parse it first.
 * Setters store their argument unchanged, including null.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

/**
 * The class declares no constructor, so Gson creates it through the implicit no-argument one and
 * then writes the fields directly by reflection. The setters below play no part in parsing.
 */
public class MainPageNotificationContentData {

    @SerializedName("user_id")
    private String user_id;
    @SerializedName("user_name")
    private String user_name;
    @SerializedName("user_fb_id")
    private String user_fb_id;
    /**
     * The Java field drops one underscore (user_profilepic) while the JSON key keeps it. The
     * annotation is what binds them, so renaming the field has no effect on parsing, but editing
     * the annotation string breaks the mapping.
     */
    @SerializedName("user_profile_pic")
    private String user_profilepic;
    @SerializedName("question_id")
    private String question_id;
    @SerializedName("question_type")
    private String question_type;
    @SerializedName("question_text")
    private String question_text;
    @SerializedName("question_status")
    private String question_status;
    @SerializedName("answer_id")
    private String answer_id;
    @SerializedName("answer_text")
    private String answer_text;
    @SerializedName("answer_status")
    private String answer_status;
    @SerializedName("xp_amount")
    private String xp_amount;
    @SerializedName("user_xp")
    private String user_xp;
    @SerializedName("user_level")
    private String user_level;
    @SerializedName("points_to_go")
    private String points_to_go;
    @SerializedName("credits")
    private String credits;
    @SerializedName("user_credits")
    private String user_credits;
    @SerializedName("question_credits")
    private String question_credits;
    /**
     * Filled from the JSON key "msg_id", not from a key matching the field name. If Gson writes
     * this object back out, it uses "msg_id" too.
     */
    @SerializedName("msg_id")
    private String system_message_id;
    @SerializedName("amount")
    private String amount;
    @SerializedName("xp_reward")
    private String xp_reward;
    @SerializedName("comment_id")
    private String comment_id;
    @SerializedName("comment_text")
    private String comment_text;
    @SerializedName("rep_amount")
    private String rep_amount;
    @SerializedName("upvote_rep_quota")
    private String upvote_rep_quota;
    @SerializedName("email")
    private String email;
    @SerializedName("request_id")
    private String request_id;
    @SerializedName("target_language")
    private String target_language;
    /**
     * Read from its own key, separate from target_language above. A payload that carries only one
     * of the two leaves the other null, so its getter returns "null".
     */
    @SerializedName("call_target_language")
    private String call_target_language;
    @SerializedName("credits_spent")
    private String credits_spent;
    @SerializedName("credits_earned")
    private String credits_earned;
    @SerializedName("call_duration_minutes")
    private String call_duration_minutes;
    /**
     * Bound to the JSON key of the same spelling and kept exactly as sent.
     */
    @SerializedName("r_id")
    private String r_id;
    @SerializedName("stars")
    private String stars;
    @SerializedName("xp")
    private String xp;

    /**
     * Yields the stored text, or "null" when the field is null. For example, a payload without
     * user_id makes this return "null", so "null".equals(getUser_id()) is how a caller detects the
     * absence. A payload that literally sends the string "null" produces the same result.
     */
    public String getUser_id() {
        if(user_id == null)
            return "null";
        else
            return user_id;
    }

    /**
     * Stores the argument as given. Passing null makes the getter report "null" again.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        if(user_name == null)
            return "null";
        else
            return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_fb_id() {
        if(user_fb_id == null)
            return "null";
        else
            return user_fb_id;
    }

    public void setUser_fb_id(String user_fb_id) {
        this.user_fb_id = user_fb_id;
    }

    /**
     * The getter name follows the Java field, not the JSON key user_profile_pic.
     */
    public String getUser_profilepic() {
        if(user_profilepic == null)
            return "null";
        else
            return user_profilepic;
    }

    public void setUser_profilepic(String user_profilepic) {
        this.user_profilepic = user_profilepic;
    }

    public String getQuestion_id() {
        if(question_id == null)
            return "null";
        else
            return question_id;
    }

    public void setQuestion_id(String question_id) {
        this.question_id = question_id;
    }

    public String getQuestion_type() {
        if(question_type == null)
            return "null";
        else
            return question_type;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }

    public String getQuestion_text() {
        if(question_text == null)
            return "null";
        else
            return question_text;
    }

    public void setQuestion_text(String question_text) {
        this.question_text = question_text;
    }

    public String getQuestion_status() {
        if(question_status == null)
            return "null";
        else
            return question_status;
    }

    public void setQuestion_status(String question_status) {
        this.question_status = question_status;
    }

    public String getAnswer_id() {
        if(answer_id == null)
            return "null";
        else
            return answer_id;
    }

    public void setAnswer_id(String answer_id) {
        this.answer_id = answer_id;
    }

    public String getAnswer_text() {
        if(answer_text == null)
            return "null";
        else
            return answer_text;
    }

    public void setAnswer_text(String answer_text) {
        this.answer_text = answer_text;
    }

    public String getAnswer_status() {
        if(answer_status == null)
            return "null";
        else
            return answer_status;
    }

    public void setAnswer_status(String answer_status) {
        this.answer_status = answer_status;
    }

    /**
     * The amount comes back as text. A JSON value of 15 returns "15", and a missing key returns
     * "null", which Integer.parseInt rejects with NumberFormatException. Check for "null" before
     * parsing.
     */
    public String getXp_amount() {
        if(xp_amount == null)
            return "null";
        else
            return xp_amount;
    }

    public void setXp_amount(String xp_amount) {
        this.xp_amount = xp_amount;
    }

    public String getUser_xp() {
        if(user_xp == null)
            return "null";
        else
            return user_xp;
    }

    public void setUser_xp(String user_xp) {
        this.user_xp = user_xp;
    }

    public String getUser_level() {
        if(user_level == null)
            return "null";
        else
            return user_level;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    /**
     * Returned as text like the other numeric-looking fields: a JSON 40 gives "40", and an absent
     * key gives "null".
     */
    public String getPoints_to_go() {
        if(points_to_go == null)
            return "null";
        else
            return points_to_go;
    }

    public void setPoints_to_go(String points_to_go) {
        this.points_to_go = points_to_go;
    }

    public String getCredits() {
        if(credits == null)
            return "null";
        else
            return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getUser_credits() {
        if(user_credits == null)
            return "null";
        else
            return user_credits;
    }

    public void setUser_credits(String user_credits) {
        this.user_credits = user_credits;
    }

    public String getQuestion_credits() {
        if(question_credits == null)
            return "null";
        else
            return question_credits;
    }

    public void setQuestion_credits(String question_credits) {
        this.question_credits = question_credits;
    }

    /**
     * Reads the field bound to the JSON key "msg_id". The getter and field names differ from that
     * key.
     */
    public String getSystem_message_id() {
        if(system_message_id == null)
            return "null";
        else
            return system_message_id;
    }

    public void setSystem_message_id(String system_message_id) {
        this.system_message_id = system_message_id;
    }

    /**
     * Bound to the bare key "amount", which is separate from xp_amount, rep_amount and the credit
     * fields. Each of those has its own key and getter.
     */
    public String getAmount() {
        if(amount == null)
            return "null";
        else
            return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getXp_reward() {
        if(xp_reward == null)
            return "null";
        else
            return xp_reward;
    }

    public void setXp_reward(String xp_reward) {
        this.xp_reward = xp_reward;
    }

    public String getComment_id() {
        if(comment_id == null)
            return "null";
        else
            return comment_id;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public String getComment_text() {
        if(comment_text == null)
            return "null";
        else
            return comment_text;
    }

    public void setComment_text(String comment_text) {
        this.comment_text = comment_text;
    }

    public String getRep_amount() {
        if(rep_amount == null)
            return "null";
        else
            return rep_amount;
    }

    public void setRep_amount(String rep_amount) {
        this.rep_amount = rep_amount;
    }

    public String getUpvote_rep_quota() {
        if(upvote_rep_quota == null)
            return "null";
        else
            return upvote_rep_quota;
    }

    public void setUpvote_rep_quota(String upvote_rep_quota) {
        this.upvote_rep_quota = upvote_rep_quota;
    }

    public String getEmail() {
        if(email == null)
            return "null";
        else
            return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRequest_id() {
        if(request_id == null)
            return "null";
        else
            return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getTarget_language() {
        if(target_language == null)
            return "null";
        else
            return target_language;
    }

    public void setTarget_language(String target_language) {
        this.target_language = target_language;
    }

    /**
     * Pairs with setCall_target_language below even though the two names are spelled differently.
     * Both read and write the call_target_language field.
     */
    public String getCallTarget_language() {
        if(call_target_language == null)
            return "null";
        else
            return call_target_language;
    }

    public void setCall_target_language(String call_target_language) {
        this.call_target_language = call_target_language;
    }

    public String getCredits_spent() {
        if(credits_spent == null)
            return "null";
        else
            return credits_spent;
    }

    public void setCredits_spent(String credits_spent) {
        this.credits_spent = credits_spent;
    }

    public String getCredits_earned() {
        if(credits_earned == null)
            return "null";
        else
            return credits_earned;
    }

    public void setCredits_earned(String credits_earned) {
        this.credits_earned = credits_earned;
    }

    /**
     * Returned as text: a JSON 12 becomes "12" and 2.5 becomes "2.5". Convert before comparing
     * values, because string order puts "12" before "2.5".
     */
    public String getCall_duration_minutes() {
        if(call_duration_minutes == null)
            return "null";
        else
            return call_duration_minutes;
    }

    public void setCall_duration_minutes(String call_duration_minutes) {
        this.call_duration_minutes = call_duration_minutes;
    }

    public String getR_id() {
        if(r_id == null)
            return "null";
        else
            return r_id;
    }

    public void setR_id(String r_id) {
        this.r_id = r_id;
    }

    /**
     * The text as sent, or "null" when the key is absent. A JSON number such as 4 comes back as
     * "4".
     */
    public String getStars() {
        if(stars == null)
            return "null";
        else
            return stars;
    }

    public void setStars(String stars) {
        this.stars = stars;
    }

    /**
     * Separate from xp_amount, xp_reward and user_xp. Each is read from its own key, and nothing
     * here derives one from another.
     */
    public String getXp() {
        if(xp == null)
            return "null";
        else
            return xp;
    }

    public void setXp(String xp) {
        this.xp = xp;
    }
}
