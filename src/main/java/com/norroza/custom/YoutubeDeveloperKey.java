/*
 * Exposes one public static constant holding the YouTube developer key.
 */
package com.norroza.custom;

public class YoutubeDeveloperKey {

    /** Youtube Developer Key    */
    public static final String DEVELOPER_KEY							= "YOUR_YOUTUBE_DEVELOPER_KEY";
}
