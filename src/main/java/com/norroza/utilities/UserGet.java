/*
 * Fetches the signed-in user's record from the REST API with HTTP Basic authentication on a
 * background thread, then copies the response into SharedPreferences on the main thread.
 * doInBackground sends a GET for the user id given to the constructor, stores the HTTP status in a
 * field and returns either the response body or a short marker string. onPostExecute reads that
 * field and parses the body only when the status is 200. The body is split into User, Languages,
 * Settings, Spoken, Interested and Unread sections, and each is saved with its own commit, user
 * data first. AsyncTask's execute runs the two methods in that order, so the status field written
 * in the background is read only after the request has finished.
 */
package com.norroza.utilities;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * The generic types mean execute takes no arguments and produces no progress updates; the String
 * result is either the raw JSON body or one of the markers "USER_GET", "SW" or "CTE".
 */
public class UserGet extends AsyncTask<Void, Void, String>{
    /**
     * TAG is set only in the constructor. api holds the marker returned for the 400 and 401
     * responses, so a caller receiving "USER_GET" knows the server rejected the id and credentials
     * rather than failing in transport.
     */
    String TAG, api = "USER_GET";
    /**
     * These are sent both as the path segment of the request URL and as the Basic credential pair,
     * so the same userId appears in both places.
     */
    String userId, password;
    /**
     * Assigned in doInBackground just before the request is built; it stays null until the task
     * has run.
     */
    URL url;
    /**
     * The preferences file receives every parsed value. The instance is held for the life of the
     * task and written from onPostExecute.
     */
    SharedPreferences userData;
    /**
     * Used here only to stamp USER_DATA_UPDATE_TIME after a successful fetch.
     */
    Utilities utilities;
    /**
     * Written on the background thread and read in onPostExecute. It holds 200, 400 or 401 for
     * those responses, and 0 for any other status or any exception, so 0 stands for every failure
     * that is not an authentication rejection.
     */
    int status_code;

    /**
     * Only stores its inputs and logs; no network work happens until execute is called. The
     * password is kept in memory until doInBackground builds the credential.
     */
    public UserGet(String TAG, SharedPreferences userData, Utilities utilities, String userId, String password) {
        // The suffix keeps this task's log lines apart from the caller's. For example, a caller
        // tag of "MAIN" becomes "MAIN_USERGET".
        this.TAG = TAG + "_USERGET";
        this.userData = userData;
        this.utilities = utilities;
        this.userId = userId;
        this.password = password;
        NorrozaApplication.log_i(this.TAG, "UserGet");
    }

    /**
     * Runs off the main thread. It returns the body on 200 and a marker string on any other
     * outcome, and it sets status_code on every path so onPostExecute can tell these cases apart.
     * Exceptions never escape, because each catch maps them to a marker.
     */
    @Override
    protected String doInBackground(Void... params) {
        //Execute Get request to API to retrieve data for logged in user
        String results = null;
        // The local results starts as null, but every branch of the switch and every catch assigns
        // it, so a null return would need a path not taken here.
        NorrozaApplication.log_i(TAG, "doInBackground");
        try {
            // A new client is built for each call, so the timeouts below apply only to this
            // request.
            OkHttpClient client = new OkHttpClient();
            // Connect limit of 10,000 ms; read limit of 30,000 ms. When either is exceeded, the
            // timeout surfaces as a SocketTimeoutException, which the first catch turns into
            // "CTE".
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
            // userId is joined onto the path as given. A MalformedURLException from this
            // constructor is an IOException and ends as "SW".
            url = new URL ("https://dynamic.api-host.example/api/user/" + userId);

            // OkHttp's Credentials.basic encodes "userId:password" in Base64 and prefixes "Basic
            // ", giving the value expected in the Authorization header.
            String credential = Credentials.basic(userId, password);

            // Only the Authorization header is added. The request has no body, so the builder's
            // default method, GET, is used.
            Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", credential)
                .build();
            // execute is synchronous, so the background thread blocks here until headers arrive or
            // a timeout or I/O error is thrown into the catches below.
            Response response = client.newCall(request).execute();
            // The code is copied into the field before the switch, because onPostExecute decides
            // what to do from status_code, not from the returned string.
            status_code = response.code();
            // Only 200 keeps the real body. 400 and 401 keep their code and return the api marker;
            // every other code is reset to 0 and returns "SW".
            switch (status_code) {
                case 200:
                    //Get request success
                    results = response.body().string();

                    // The body was read into memory just above; reading it consumes the stream, so
                    // it can be read only once.
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                    break;
                // The status remains 400, so onPostExecute falls to its default branch and writes
                // nothing.
                case 400:
                    //Bad request - User id from basic authorization does not match the user id in the url
                    results = api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
                    break;
                // Handled exactly like 400: same marker, real code kept, and no preferences change
                // afterwards.
                case 401:
                    //HTTP Authorization failed - User id and password combination incorrect
                    results = api;
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                    break;
                // Catches every other status, including other 2xx codes such as 204 and all 5xx
                // codes.
                default:
                    //Something went wrong
                    results = "SW";
                    // Resetting to 0 makes these cases look the same as transport failures to
                    // onPostExecute.
                    status_code = 0;
                    // Because this log runs after the reset, its tag reads STATUS_CODE_0 whatever
                    // code the server sent.
                    NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                    break;
            }
        } catch (SocketTimeoutException ste) {
            // This catch must come before the IOException catch: SocketTimeoutException is a
            // subclass of IOException, and Java rejects a subclass catch placed after its
            // superclass.
            NorrozaApplication.log_i("Socket Timeout Exception: ", ste.toString());
            status_code = 0;
            // "CTE" is the only marker that singles out a timeout; every other failure returns
            // "SW".
            results = "CTE";
        } catch (IOException e) {
            // Covers the remaining network and stream errors, including a failure while reading
            // the body in the 200 branch.
            NorrozaApplication.log_i("IOException: ", e.toString());
            status_code = 0;
            results = "SW";
        } catch(Exception e) {
            // A last catch for unchecked errors such as a runtime exception from the client, so
            // the task always returns a value.
            NorrozaApplication.log_i("Exception: : ", e.toString());
            status_code = 0;
            results = "SW";
        }
        // AsyncTask passes this value to onPostExecute on the main thread when the task has not
        // been cancelled.
        return results;
    }

    /**
     * Runs on the main thread, so every commit below is a synchronous disk write there. The method
     * does nothing unless the request returned 200.
     */
    @Override
    protected void onPostExecute(String results) {
        NorrozaApplication.log_i(TAG, "onPostExecute");
        // A non-null result alone is not enough; the switch still filters on status_code, so the
        // marker strings reach here and are ignored.
        if (results != null) {
            // The returned string is passed around unchanged, and the branch is chosen only by the
            // status field set in the background.
            switch (status_code) {
                // First the body's sections are pulled out as strings; then the User fields, the
                // Languages JSON and the Unread counts are chained into one editor and committed
                // together. The Integer.parseInt calls are evaluated while the chain is built,
                // before commit. So if, for example, "level" were not a decimal integer, the
                // NumberFormatException would stop the method, and none of this chain and none of
                // the later sections would be saved.
                case 200:
                    //Get request success
                    JSONParser jsonobj = new JSONParser(); //Create new JSONParser object

                    //Break apart segments and set results to separate results variables
                    //Get User Results
                    String userResults = jsonobj.getJSONObjectResults(results, "User");

                    //Get languages json object
                    String languagesResult = jsonobj.getJSONObjectResults(results, "Languages");

                    //Get settings json object
                    String settingsResult = jsonobj.getJSONObjectResults(results, "Settings");

                    //Get spoken languages json object
                    String spokenResult = jsonobj.getJSONObjectResults(results, "Spoken");

                    //Get interested languages json object
                    String interestedResult = jsonobj.getJSONObjectResults(results, "Interested");

                    //Get unread messages & answers
                    String unreadResult = jsonobj.getJSONObjectResults(results, "Unread");

                    //Parse results for user data
                    userData.edit()
                            .putString("USER_NAME", jsonobj.getJSONObjectResults(userResults, "name"))
                            .putString("USER_EMAIL", jsonobj.getJSONObjectResults(userResults, "email"))
                            .putString("USER_DATA_USER_PROFILE_PIC", jsonobj.getJSONObjectResults(userResults, "profile_pic"))
                            .putString("USER_FB_ID", jsonobj.getJSONObjectResults(userResults, "fb_id"))
                            .putString("USER_FB_AUTHTOKEN", jsonobj.getJSONObjectResults(userResults, "fb_authtoken"))
                            .putString("USER_NATIVE_LANGUAGE", jsonobj.getJSONObjectResults(userResults, "native_language"))
                            .putString("USER_ASSOC_COUNTRY", jsonobj.getJSONObjectResults(userResults, "assoc_country"))
                            .putString("USER_BIRTHDAY", jsonobj.getJSONObjectResults(userResults, "birthday"))
                            .putString("USER_GENDER", jsonobj.getJSONObjectResults(userResults, "gender"))
                            .putString("USER_CREDITS", jsonobj.getJSONObjectResults(userResults, "credits"))
                            .putString("USER_EXPERIENCE", jsonobj.getJSONObjectResults(userResults, "experience"))
                            .putInt("USER_LEVEL", Integer.parseInt(jsonobj.getJSONObjectResults(userResults, "level")))
                            .putInt("USER_POINTS_TO_GO", Integer.parseInt(jsonobj.getJSONObjectResults(userResults, "points_to_go")))
                            .putString("USER_LOCATION_CITY", jsonobj.getJSONObjectResults(userResults, "city"))
                            .putString("USER_LOCATION_COUNTRY", jsonobj.getJSONObjectResults(userResults, "country"))
                            .putString("USER_LOCATION_CONTINENT", jsonobj.getJSONObjectResults(userResults, "continent"))
                            .putInt("USER_SPAM_COUNT", Integer.parseInt(jsonobj.getJSONObjectResults(userResults, "spam_count")))
                            .putInt("USER_IS_TUTOR", Integer.parseInt(jsonobj.getJSONObjectResults(userResults, "is_tutor")))
                            .putString("USER_STATUS", jsonobj.getJSONObjectResults(userResults, "status"))
                            .putString("USER_MEMBERSHIP_TYPE", jsonobj.getJSONObjectResults(userResults, "membership_type"))
                            .putString("USER_MEMBERSHIP_EXPIRATION", jsonobj.getJSONObjectResults(userResults, "membership_expiration"))
                            .putString("USER_STD_TARGET_LANGUAGE", jsonobj.getJSONObjectResults(userResults, "std_target_language"))
                            .putString("USER_STD_MEDIUM_LANGUAGE", jsonobj.getJSONObjectResults(userResults, "std_medium_language"))
                            .putString("USER_STD_TARGET_GENDER", jsonobj.getJSONObjectResults(userResults, "std_target_gender"))
                            .putString("USER_STD_TARGET_AGE_FROM", jsonobj.getJSONObjectResults(userResults, "std_target_age_from"))
                            .putString("USER_STD_TARGET_AGE_TO", jsonobj.getJSONObjectResults(userResults, "std_target_age_to"))
                            .putString("USER_STD_TARGET_LOCATION", jsonobj.getJSONObjectResults(userResults, "std_target_location"))
                            .putString("USER_STD_TARGET_FLUENCY", jsonobj.getJSONObjectResults(userResults, "std_target_fluency"))
                            .putString("USER_STD_TARGET_COUNTRY", jsonobj.getJSONObjectResults(userResults, "std_target_country"))
                            .putString("USER_BROWSE_TAEGET_LANGUAGE", jsonobj.getJSONObjectResults(userResults, "browse_target_language"))
                            .putString("USER_BROWSE_INTEREST_LANGUAGE", jsonobj.getJSONObjectResults(userResults, "browse_interest_language"))
                            .putString("USER_BROWSE_TARGET_GENDER", jsonobj.getJSONObjectResults(userResults, "browse_target_gender"))
                            .putString("USER_BROWSE_TARGET_AGE_FROM", jsonobj.getJSONObjectResults(userResults, "browse_target_age_from"))
                            .putString("USER_BROWSE_TARGET_AGE_TO", jsonobj.getJSONObjectResults(userResults, "browse_target_age_to"))
                            .putString("USER_BROWSE_TARGET_AGE_LOCATION", jsonobj.getJSONObjectResults(userResults, "browse_target_location"))
                            .putString("USER_BROWSE_TARGET_AGE_FLUENCY", jsonobj.getJSONObjectResults(userResults, "browse_target_fluency"))
                            .putString("USER_BROWSE_TARGET_AGE_COUNTRY", jsonobj.getJSONObjectResults(userResults, "browse_target_country"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", jsonobj.getJSONObjectResults(userResults, "current_question_target_language"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_GENDER", jsonobj.getJSONObjectResults(userResults, "current_question_target_gender"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", jsonobj.getJSONObjectResults(userResults, "current_question_target_age_from"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", jsonobj.getJSONObjectResults(userResults, "current_question_target_age_to"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_LOCATION", jsonobj.getJSONObjectResults(userResults, "current_question_target_location"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", jsonobj.getJSONObjectResults(userResults, "current_question_target_country"))
                            .putString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", jsonobj.getJSONObjectResults(userResults, "current_question_target_fluency"))
                            .putString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", jsonobj.getJSONObjectResults(userResults, "current_question_minimum_credits"))
                            .putString("USER_LANGUAGES_JSON", languagesResult)
                            .putInt("UNREAD_MESSAGE", Integer.parseInt(jsonobj.getJSONObjectResults(unreadResult, "unread_messages")))
                            .putInt("UNREAD_ANSWER", Integer.parseInt(jsonobj.getJSONObjectResults(unreadResult, "unread_answers")))
                            .putLong("USER_DATA_UPDATE_TIME", utilities.getCurrentUnixTimeStamp())
                            .commit();

                    //Settings results
                    int settingsCount = jsonobj.getJSONArrayCount(settingsResult);

                    //Check if there are settings to save
                    if (settingsCount > 0) {
                        //Create new editor
                        SharedPreferences.Editor editor = userData.edit();


                        //Get all the settings data arrays
                        String[] setting_type = jsonobj.getJSONArrayResults(settingsResult, "setting_type");
                        // setting_type[i] and setting_status[i] are read as a pair, so both arrays
                        // must hold at least settingsCount entries, in matching order.
                        String[] setting_status = jsonobj.getJSONArrayResults(settingsResult, "setting_status");
                        // Both flags start true and are cleared only when that setting appears in
                        // the array. They are checked after the loop to decide whether the stored
                        // key should be deleted.
                        boolean is_fb_fanpage_liked_need_to_remove = true;
                        // For example, if the server sends fb_fanpage_liked but not
                        // fb_invites_sent, only USER_SETTING_FB_INVITES_SENT is removed at the
                        // end.
                        boolean is_fb_invites_sent_need_to_remove = true;

                        //Put all settings data into shared preferences
                        for(int i=0; i < settingsCount; i++) {
                            // Any status text other than exactly "active", including a differently
                            // cased "Active", stores false. A setting_type that matches no branch
                            // is ignored. If a type repeats, the later entry overwrites the
                            // earlier one in the editor.
                            if (setting_type[i].equals("new_answer_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", false);
                                }
                            } else if (setting_type[i].equals("new_answer_email")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", false);
                                }
                            } else if (setting_type[i].equals("new_question_email")) {
                                if (setting_status[i].equals("active")) {
                                    // Unlike most branches, these question and comment settings
                                    // commit immediately. Each commit writes every change queued
                                    // in this editor so far, not just this key; the commit after
                                    // the loop writes the rest.
                                    editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", true).commit();
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false).commit();
                                }
                            } else if (setting_type[i].equals("new_question_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true).commit();
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", false).commit();
                                }
                            } else if (setting_type[i].equals("new_comment_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true).commit();
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", false).commit();
                                }
                            } else if (setting_type[i].equals("new_comment_email")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true).commit();
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", false).commit();
                                }
                            } else if (setting_type[i].equals("new_follower_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    // Back to put without commit; the value is written by the
                                    // commit after the loop.
                                    editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", false);
                                }
                            } else if (setting_type[i].equals("new_follower_email")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", false);
                                }
                            } else if (setting_type[i].equals("answer_classified_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", false);
                                }
                            } else if (setting_type[i].equals("answer_classified_email")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", false);
                                }
                            } else if (setting_type[i].equals("new_xp_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", false);
                                }
                            } else if (setting_type[i].equals("new_xp_email")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", false);
                                }
                            } else if (setting_type[i].equals("new_credits_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", false);
                                }
                            } else if (setting_type[i].equals("new_credits_email")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", false);
                                }
                            } else if (setting_type[i].equals("question_closed_distribute_mobile")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", false);
                                }
                            } else if (setting_type[i].equals("fb_share_question")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", false);
                                }
                            } else if (setting_type[i].equals("fb_share_answer")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", false);
                                }
                            } else if (setting_type[i].equals("show_closed_questions")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", false);
                                }
                            } else if (setting_type[i].equals("hide_my_age")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_HIDE_MY_AGE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_HIDE_MY_AGE", false);
                                }
                            } else if (setting_type[i].equals("native_language_changed")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", true);
                                } else {
                                    editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", false);
                                }
                            } else if (setting_type[i].equals("fb_fanpage_liked")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_FB_FANPAGE_LIKED", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_FB_FANPAGE_LIKED", false);
                                }
                                // Marks the key as sent by the server so it is kept after the
                                // loop; this happens whether the status is active or not.
                                is_fb_fanpage_liked_need_to_remove = false;
                            } else if (setting_type[i].equals("fb_invites_sent")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_FB_INVITES_SENT", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_FB_INVITES_SENT", false);
                                }
                                // Same rule as for the fan-page flag: when the setting is present,
                                // its stored key survives even if its status is not active.
                                is_fb_invites_sent_need_to_remove = false;
                            } else if (setting_type[i].equals("hide_question")) {
                                if (setting_status[i].equals("active")) {
                                    // Inverted mapping: an active hide_question means the question
                                    // display flag is stored as false, and any other status stores
                                    // true.
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", false);
                                } else {
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_DISPLAY", true);
                                }
                            } else if (setting_type[i].equals("disable_question_notifs")) {
                                if (setting_status[i].equals("active")) {
                                    // Also inverted: an active "disable" setting stores NOTIFY
                                    // false. enable_lxr_notifs below is stored directly, because
                                    // its name already describes the enabled state.
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_NOTIFY", false);
                                } else {
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_QUESTION_NOTIFY", true);
                                }
                            } else if (setting_type[i].equals("hide_lxr")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_LXR_DISPLAY", false);
                                } else {
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_LXR_DISPLAY", true);
                                }
                            } else if (setting_type[i].equals("enable_lxr_notifs")) {
                                if (setting_status[i].equals("active")) {
                                    // Direct mapping, unlike the hide and disable settings around
                                    // it: active stores true.
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_LXR_NOTIFY", true);
                                } else {
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_LXR_NOTIFY", false);
                                }
                            } else if (setting_type[i].equals("disable_livehelp_notifs")) {
                                if (setting_status[i].equals("active")) {
                                    // Inverted, like the other disable setting: active stores
                                    // false.
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_LIVEHELP_NOTIFY", false);
                                } else {
                                    editor.putBoolean("USER_DATA_QUICK_SETTINGS_LIVEHELP_NOTIFY", true);
                                }
                            } else if (setting_type[i].equals("waitinglist_norroza_live")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_WAITINGLIST_NORROZA_LIVE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_WAITINGLIST_NORROZA_LIVE", false);
                                }
                            } else if (setting_type[i].equals("quickblox_signed_up")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", false);
                                }
                            } else if (setting_type[i].equals("livehelp_available")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", false);
                                }
                            } else if (setting_type[i].equals("livehelp_requested")) {
                                if (setting_status[i].equals("active")) {
                                    editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", true);
                                } else {
                                    editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", false);
                                }
                            }
                        }

                        //Remove old SP values for fb_fanpage_liked and fb_invites_sent setting
                        if(is_fb_fanpage_liked_need_to_remove){
                            // Removal happens only inside the settingsCount > 0 block. An empty
                            // settings array leaves both keys, and every other setting key, with
                            // its previous value.
                            editor.remove("USER_SETTING_FB_FANPAGE_LIKED");
                        }
                        // Other setting keys absent from the response are not removed; only these
                        // two are deleted when missing.
                        if(is_fb_invites_sent_need_to_remove){
                            editor.remove("USER_SETTING_FB_INVITES_SENT");
                        }

                        //Save data
                        editor.commit();
                    }

                    //Spoken Languages
                    int spokenLanguagesCount = jsonobj.getJSONArrayCount(spokenResult);

                    //Check if there are spoken languages to save
                    if(spokenLanguagesCount > 0) {
                        //Create new editor
                        SharedPreferences.Editor editor = userData.edit();

                        //Put all spoken languages into shared preferences
                        editor.putString("USER_SPOKEN_LANGUAGES_JSON", spokenResult).commit();
                    }

                    //Interested Languages
                    int interestedLanguagesCount = jsonobj.getJSONArrayCount(interestedResult);

                    //Check if there are interested languages to save
                    if(interestedLanguagesCount > 0) {
                        //Create new editor
                        SharedPreferences.Editor editor = userData.edit();

                        //Put all interested languages into shared preferences
                        editor.putString("USER_INTERESTED_LANGUAGES_JSON", interestedResult).commit();
                    }

                    // Spoken and Interested JSON are stored only when their arrays are non-empty,
                    // so an empty array keeps whatever was saved before. Languages, by contrast,
                    // is always written in the first commit.
                    break;
                // Reached for 400, 401 and 0: nothing in preferences is changed, and any handling
                // of those outcomes is left to code that reads the returned marker or status.
                default:
                    break;
            }
        }
    }
}
