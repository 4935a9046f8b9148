/*
 * Gson model for one pair of target and medium language, with getters that return the text "null"
 * for a missing key, as the other data classes do.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class LiveHelpLanguagePairsData {

    @SerializedName("target_language")
    private String target_language;
    @SerializedName("medium_language")
    private String medium_language;

    /**
     * Example: {"medium_language":"x"} makes this getter return "null" while getMedium_language
     * returns "x".
     */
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

}
