/*
 * Holds one person entry as Gson reads it from the keys id, user_name, user_fb_id and
 * user_profile_pic. Each getter turns a missing or JSON-null value into the text "null", so
 * callers can use String methods on the result without a null check. Setters store their argument
 * unchanged.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MainPagePeopleData {

    @SerializedName("id")
    private String id;
    @SerializedName("user_name")
    private String user_name;
    @SerializedName("user_fb_id")
    private String user_fb_id;
    @SerializedName("user_profile_pic")
    private String user_profile_pic;

    /**
     * An absent "id" key leaves the field null, so this returns "null". A JSON number id such as 7
     * is stored and returned as "7".
     */
    public String getId() {
        if(id == null) {
            return "null";
        } else
            return id;
    }

    public void setId(String id) {
        this.id = id;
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
