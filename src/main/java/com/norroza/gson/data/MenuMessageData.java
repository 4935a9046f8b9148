/*
 * Holds one row of a message list as Gson reads it from JSON: a user's id, name, user_fb_id and
 * picture, an unread count and the last message text. Every value is a string, and every getter
 * returns "null" in place of a null field.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuMessageData {

    @SerializedName("user_id")
    private String user_id;

    @SerializedName("user_name")
    private String user_name;

    @SerializedName("user_fb_id")
    private String user_fb_id;

    @SerializedName("user_profile_pic")
    private String user_profile_pic;

    /**
     * The unread count is text: a JSON number 3 is stored as "3", and a check such as
     * Integer.parseInt(getUnread_messages()) > 0 throws NumberFormatException when the key was
     * missing, since the getter then gives "null".
     */
    @SerializedName("unread_messages")
    private String unread_messages;

    @SerializedName("last_message")
    private String last_message;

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

    public String getUser_profile_pic() {
        return user_profile_pic == null ? "null" : user_profile_pic;
    }

    public void setUser_profile_pic(String user_profile_pic) {
        this.user_profile_pic = user_profile_pic;
    }

    public String getUnread_messages() {
        return unread_messages == null ? "null" : unread_messages;
    }

    public void setUnread_messages(String unread_messages) {
        this.unread_messages = unread_messages;
    }

    public String getLast_message() {
        return last_message == null ? "null" : last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }
}
