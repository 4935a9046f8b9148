/*
 * Holds the outer record of one notification as Gson reads it, binding five String fields to the
 * JSON keys in their annotations. Unlike the other data classes in this package, its getters
 * return each field as is. A missing key or a JSON null therefore reaches the caller as a real
 * null, and a null check is needed before calling methods on the result.
 */
package com.norroza.gson.data;

import com.google.gson.annotations.SerializedName;

public class MainPageNotificationData {

    /**
     * The JSON key is plain "id"; the notification_ prefix exists only on the Java side.
     */
    @SerializedName("id")
    private String notification_id;
    @SerializedName("notification_type")
    private String notification_type;
    @SerializedName("notification_status")
    private String notification_status;
    /**
     * Held as a String, so Gson accepts a JSON string, number or boolean here. A nested JSON
     * object under this key makes Gson's String reading throw during parsing.
     */
    @SerializedName("notification_content")
    private String notification_content;
    @SerializedName("notification_timestamp")
    private String notification_timestamp;

    public String getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(String notification_id) {
        this.notification_id = notification_id;
    }

    public String getNotification_type() {
        return notification_type;
    }

    public void setNotification_type(String notification_type) {
        this.notification_type = notification_type;
    }

    public String getNotification_status() {
        return notification_status;
    }

    public void setNotification_status(String notification_status) {
        this.notification_status = notification_status;
    }

    public String getNotification_content() {
        return notification_content;
    }

    public void setNotification_content(String notification_content) {
        this.notification_content = notification_content;
    }

    public String getNotification_timestamp() {
        return notification_timestamp;
    }

    public void setNotification_timestamp(String notification_timestamp) {
        this.notification_timestamp = notification_timestamp;
    }
}
