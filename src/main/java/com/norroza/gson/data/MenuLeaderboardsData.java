/*
 * Holds one leaderboard row as Gson reads it from JSON: the row's position and points plus the
 * user's id, name, user_fb_id, country, xp, level and picture, each bound by its @SerializedName
 * key. Every value, the numeric ones included, stays a string, and each getter swaps a null field
 * for the text "null".
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MenuLeaderboardsData {

    /**
     * Position is text, so sorting rows by it compares characters: "10" sorts before "9" unless
     * the caller parses it to a number first.
     */
    @SerializedName("position")
    private String position;

    @SerializedName("points")
    private String points;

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

    public String getPosition() {
        return position == null ? "null" : position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Integer.parseInt on this result throws NumberFormatException when the key was absent, since
     * the getter then returns "null".
     */
    public String getPoints() {
        return points == null ? "null" : points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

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

    public String getUser_country() {
        return user_country == null ? "null" : user_country;
    }

    public void setUser_country(String user_country) {
        this.user_country = user_country;
    }

    public String getUser_xp() {
        return user_xp == null ? "null" : user_xp;
    }

    public void setUser_xp(String user_xp) {
        this.user_xp = user_xp;
    }

    public String getUser_level() {
        return user_level == null ? "null" : user_level;
    }

    public void setUser_level(String user_level) {
        this.user_level = user_level;
    }

    /**
     * Reads the key user_profile_pic, unlike the plain profile_pic key in the friend activity
     * entry.
     */
    public String getUser_profile_pic() {
        return user_profile_pic == null ? "null" : user_profile_pic;
    }

    public void setUser_profile_pic(String user_profile_pic) {
        this.user_profile_pic = user_profile_pic;
    }
}
