/*
 * Holds fixed values read by other classes; the temp path is built from the external storage
 * directory when the class loads.
 */
package com.norroza.config;

import android.os.Environment;

import com.squareup.okhttp.MediaType;

/**
 * App configuration constants: temp folder, upload media types and the supported UI languages.
 */
public final class NorrozaConfig {

	public static final String NORROZA_TEMP_PATH					= Environment.getExternalStorageDirectory() + "/Norroza/temp";

	/**
	 * Content types for uploaded pictures and audio clips.
	 */
	public static final MediaType MEDIA_TYPE_IMAGE					= MediaType.parse("image/jpeg");
	public static final MediaType MEDIA_TYPE_AUDIO					= MediaType.parse("audio/3gpp");

	// Two-letter codes; each must be in R.array.languages_code_2_digits.
	public static final String[] APP_SUPPORT_LANGUAGES				= {"en", "fr", "es", "de", "zh", "ja", "id"};
}
