/*
 * Holds one group chat partner entry that Gson fills from JSON, with user id, group id, name,
 * user_fb_id and picture as strings. Its fields and keys are the same as in
 * MenuMessageChatPartnerData, and each getter returns "null" for a null field.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuMessageGroupChatPartnerData {

    @SerializedName("user_id")
    private String user_id;

    @SerializedName("group_id")
    private String group_id;

    @SerializedName("user_name")
    private String user_name;

    @SerializedName("user_fb_id")
    private String user_fb_id;

    @SerializedName("user_profile_pic")
    private String user_profile_pic;

    /**
     * Entries missing user_id all read "null" here, so matching members by this id treats them as
     * one user.
     */
    public String getUser_id() {
        return user_id == null ? "null" : user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getGroup_id() {
        return group_id == null ? "null" : group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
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
}
