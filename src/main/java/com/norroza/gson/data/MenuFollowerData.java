/*
 * Holds one follower entry as Gson reads it, with seven String fields bound to the user_ keys in
 * their annotations. Getters turn a missing or JSON-null value into the text "null" and setters
 * store values unchanged, so a follower sent without user_country reports "null" from
 * getUser_country. The fields and keys match the following-list class, so the same JSON object can
 * be read into either.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuFollowerData {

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

    /**
     * The level comes back as text, for example a JSON 3 as "3". Check for "null" before
     * Integer.parseInt, which throws NumberFormatException on it.
     */
    public String getUser_level() {
        if(user_level == null) {
            return "null";
        } else
            return user_level;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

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
