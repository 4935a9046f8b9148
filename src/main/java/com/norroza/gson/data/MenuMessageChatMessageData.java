/*
 * Holds one message of a two-party chat as Gson reads it from JSON: message id, sender and
 * receiver ids, text, sent timestamp, status and an audio link, all as strings. Each getter
 * returns "null" for a null field, so none of them gives a Java null.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuMessageChatMessageData {

    @SerializedName("id")
    private String id;

    @SerializedName("sender_id")
    private String sender_id;

    @SerializedName("receiver_id")
    private String receiver_id;

    /**
     * Text and audio_url are separate keys, and a missing one reads as "null" through its getter,
     * not as an empty string.
     */
    @SerializedName("msg_txt")
    private String msg_txt;

    @SerializedName("msg_timestamp_sent")
    private String msg_timestamp_sent;

    @SerializedName("msg_status")
    private String msg_status;

    @SerializedName("audio_url")
    private String audio_url;

    public String getId() {
        return id == null ? "null" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender_id() {
        return sender_id == null ? "null" : sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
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

    /**
     * The sent timestamp is raw text; string order matches time order only when every value has
     * the same format and width, so sorting messages otherwise needs parsing.
     */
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

    public String getAudio_url() {
        return audio_url == null ? "null" : audio_url;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }
}
