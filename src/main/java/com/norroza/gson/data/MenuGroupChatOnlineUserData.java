/*
 * Holds one user entry that Gson fills from JSON through the @SerializedName keys, with all five
 * values as strings. Each getter returns the text "null" in place of a null field, so callers
 * check for that string rather than for Java null.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuGroupChatOnlineUserData {

    @SerializedName("user_id")
    private String user_id;

    @SerializedName("user_name")
    private String user_name;

    @SerializedName("user_country")
    private String user_country;

    @SerializedName("user_fb_id")
    private String user_fb_id;

    @SerializedName("user_profile_pic")
    private String user_profile_pic;

    /**
     * Entries without user_id all read "null" here, so a map keyed on this id would merge them
     * under one key.
     */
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

}
