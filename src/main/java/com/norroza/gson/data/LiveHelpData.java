/*
 * Gson model for one live-help request record. It maps JSON keys onto String fields and offers a
 * getter and setter for each field. Every getter returns the four-letter text "null" in place of a
 * Java null, so callers never get null back, but they cannot tell a missing key from a JSON string
 * value "null". Every value, including timestamps and flags, is kept as text and parsed by no code
 * here.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class LiveHelpData {

    /**
     * The only field whose JSON key differs from its Java name: "id" is read into request_id.
     */
    @SerializedName("id")
    private String request_id;
    @SerializedName("user_id")
    private String user_id;
    @SerializedName("target_language")
    private String target_language;
    @SerializedName("medium_language")
    private String medium_language;
    @SerializedName("type")
    private String type;
    @SerializedName("status")
    private String status;
    /**
     * The four timestamps are kept as raw strings; their format is not checked here.
     */
    @SerializedName("timestamp_received")
    private String timestamp_received;
    @SerializedName("timestamp_delivered")
    private String timestamp_delivered;
    @SerializedName("timestamp_finished")
    private String timestamp_finished;
    @SerializedName("timestamp_server")
    private String timestamp_server;
    /**
     * Kept as text rather than a boolean; Gson stores a JSON number or boolean in a String field
     * as its text.
     */
    @SerializedName("allowed_to_assist")
    private String allowed_to_assist;
    @SerializedName("user_name")
    private String user_name;
    @SerializedName("user_fb_id")
    private String user_fb_id;
    @SerializedName("user_country")
    private String user_country;
    @SerializedName("profile_pic")
    private String profile_pic;

    /**
     * Example: JSON without "id" leaves the field null, so this returns "null"; a check such as
     * getRequest_id() == null is therefore never true.
     */
    public String getRequest_id() {
        return (request_id == null) ? "null" : request_id;
    }

    /**
     * Accepts null, after which the getter again reports "null".
     */
    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getUser_id() {
        return (user_id == null) ? "null" : user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getTarget_language() {
        return (target_language == null) ? "null" : target_language;
    }

    public void setTarget_language(String target_language) {
        this.target_language = target_language;
    }

    public String getMedium_language() {
        return (medium_language == null) ? "null" : medium_language;
    }

    public void setMedium_language(String medium_language) {
        this.medium_language = medium_language;
    }

    /**
     * Any comparison against known type or status values has to allow for the "null" fallback.
     */
    public String getType() {
        return (type == null) ? "null" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return (status == null) ? "null" : status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimestamp_received() {
        return (timestamp_received == null) ? "null" : timestamp_received;
    }

    public void setTimestamp_received(String timestamp_received) {
        this.timestamp_received = timestamp_received;
    }

    public String getTimestamp_delivered() {
        return (timestamp_delivered == null) ? "null" : timestamp_delivered;
    }

    public void setTimestamp_delivered(String timestamp_delivered) {
        this.timestamp_delivered = timestamp_delivered;
    }

    public String getTimestamp_finished() {
        return (timestamp_finished == null) ? "null" : timestamp_finished;
    }

    public void setTimestamp_finished(String timestamp_finished) {
        this.timestamp_finished = timestamp_finished;
    }

    public String getTimestamp_server() {
        return (timestamp_server == null) ? "null" : timestamp_server;
    }

    public void setTimestamp_server(String timestamp_server) {
        this.timestamp_server = timestamp_server;
    }

    /**
     * Callers reading this as a flag get "null" for a missing key; Boolean.parseBoolean would turn
     * that into false.
     */
    public String getAllowed_to_assist() {
        return (allowed_to_assist == null) ? "null" : allowed_to_assist;
    }

    public void setAllowed_to_assist(String allowed_to_assist) {
        this.allowed_to_assist = allowed_to_assist;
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

    /**
     * The picture value is passed through untouched; an absent picture comes back as "null" rather
     * than an empty string.
     */
    public String getProfile_pic() {
        return (profile_pic == null) ? "null" : profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

}
