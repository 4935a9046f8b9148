/*
 * Holds one group chat message as Gson reads it from JSON, combining the message fields (id, group
 * id, sender and receiver ids, text, sent time, status, audio link) with a user name, country,
 * user_fb_id and picture in the same object. All values are strings bound by @SerializedName keys,
 * and every getter returns the text "null" for a null field.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuMessageGroupChatMessageData {

    /**
     * The fields are a superset of MenuMessageChatMessageData, with the same keys for the fields
     * they share, but the two classes share no type, so code that handles both is written once for
     * each.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("group_id")
    private String group_id;

    @SerializedName("sender_id")
    private String sender_id;

    /**
     * user_name, user_country, user_fb_id and user_profile_pic sit beside sender_id in one JSON
     * object; nothing here ties them to sender_id or checks that they match.
     */
    @SerializedName("user_name")
    private String user_name;

    /**
     * receiver_id is kept alongside group_id, and this class does not choose which of them
     * addresses the message.
     */
    @SerializedName("receiver_id")
    private String receiver_id;

    @SerializedName("msg_txt")
    private String msg_txt;

    @SerializedName("msg_timestamp_sent")
    private String msg_timestamp_sent;

    @SerializedName("msg_status")
    private String msg_status;

    @SerializedName("user_country")
    private String user_country;

    @SerializedName("user_fb_id")
    private String user_fb_id;

    @SerializedName("user_profile_pic")
    private String user_profile_pic;

    @SerializedName("audio_url")
    private String audio_url;

    public String getId() {
        return id == null ? "null" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroup_id() {
        return group_id == null ? "null" : group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getSender_id() {
        return sender_id == null ? "null" : sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getUser_name() {
        return user_name == null ? "null" : user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getReceiver_id() {
        return receiver_id == null ? "null" : receiver_id;
    }

    public void setReceiver_id(String receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getMsg_txt() {
        return msg_txt == null ? "null" : msg_txt;
    }

    public void setMsg_txt(String msg_txt) {
        this.msg_txt = msg_txt;
    }

    public String getMsg_timestamp_sent() {
        return msg_timestamp_sent == null ? "null" : msg_timestamp_sent;
    }

    public void setMsg_timestamp_sent(String msg_timestamp_sent) {
        this.msg_timestamp_sent = msg_timestamp_sent;
    }

    public String getMsg_status() {
        return msg_status == null ? "null" : msg_status;
    }

    public void setMsg_status(String msg_status) {
        this.msg_status = msg_status;
    }

    public String getUser_country() {
        return user_country == null ? "null" : user_country;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    public String getUser_fb_id() {
        return user_fb_id == null ? "null" : user_fb_id;
    }

    public void setUser_fb_id(String user_fb_id) {
        this.user_fb_id = user_fb_id;
    }

    public String getUser_profile_pic() {
        return user_profile_pic == null ? "null" : user_profile_pic;
    }

    public void setUser_profile_pic(String user_profile_pic) {
        this.user_profile_pic = user_profile_pic;
    }

    /**
     * An absent audio_url and a JSON null both read as "null" here, so checking for audio means
     * comparing against that text.
     */
    public String getAudio_url() {
        return audio_url == null ? "null" : audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }
}
