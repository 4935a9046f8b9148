/*
 * Receives GCM push callbacks and turns each payload into in-app broadcasts, a floating dialog,
 * stored preference values or status-bar notifications. onCreate loads two language string arrays
 * that later turn language codes from payloads into display names. onMessage reads a JSON string
 * from the "message" extra and drops it unless its norroza_user_id matches the stored user. It
 * then works out which activity of this app is in front and branches on the type field. Chat
 * messages go to createMessage and most other types to createNotification, and both keep their
 * running lists of lines on the shared NorrozaApplication object. onRegistered forwards a new
 * registration id to the server, while onError and onUnregistered reset stored registration flags.
 */
package com.norroza;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
import com.norroza.mainpage.MainPage;
import com.norroza.menu.Menu_Message;
import com.norroza.menu.Menu_Message_Chat;
import com.norroza.menu.Menu_Message_GroupChat;
import com.norroza.utilities.Utilities;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCMBaseIntentService picks the callback to run for each incoming intent and runs these callbacks
 * on its worker thread, so the blocking SharedPreferences commit calls below do not run on the UI
 * thread.
 */
public class GCMIntentService extends GCMBaseIntentService {

    //TO SET USER NOTIFICATION PICTURE
    public Utilities utilities = new Utilities();
    //JSON Parser
    public JSONParser jsonParser = new JSONParser();

    //INITIALIZING LANGUAGES ARRAY CONTENTS ***********************************************************
    private String[] languagesCode;
    /**
     * Filled in onCreate from resources and passed, together with languagesCode, to
     * utilities.getLanguageNameFromLanguageCode. That call turns a language code taken from a
     * payload into the name used in the new_livehelp and livehelp_credits_earned notification
     * texts.
     */
    private String[] languagesName;
    //INITIALIZING LANGUAGES ARRAY CONTENTS ***********************************************************

    boolean messageFreshlyReceivedMem = true;

    /**
     * The string handed to the base class is the sender id the GCM library uses for this service.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * The library calls this when a registration or unregistration attempt fails. The error text
     * is not inspected; the only effect is that IS_REGISTERED_GCM in USER_DATA becomes false.
     */
    @Override
    protected void onError(Context context, String error) {
        //MARK USER AS NOT REGISTERED ON GCM
        SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        // commit blocks until the value is written, which is fine here because this callback runs
        // on the service's worker thread rather than the main thread.
        userData.edit()
                .putBoolean("IS_REGISTERED_GCM", false)
                .commit();
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first, and the arrays are loaded once per service instance rather
        // than per message. A service's onCreate runs before it handles any intent, so both arrays
        // are ready by the time onMessage needs them.
        super.onCreate();
        //FILLING LANGUAGES ARRAY CONTENTS ************************************************************
        languagesName = getResources().getStringArray(R.array.languages_name);
        languagesCode = getResources().getStringArray(R.array.languages_code_2_digits);
        //FILLING LANGUAGES ARRAY CONTENTS ************************************************************
    }

    /**
     * Handles one push. The JSON in the "message" extra is read field by field with jsonParser,
     * and anything else happens only when its norroza_user_id equals the stored USER_NORROZA_ID.
     * The "type" field then selects one branch. Types that match no branch do nothing. The
     * deprecation warning being suppressed is the one on getRunningTasks.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onMessage(Context context, Intent msg) {

        //COMMUNICATION BUS TO ACCESS AND STORE VALUES ON ALL APPLICATION ACTIVITIES AND SERVICES
        NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();

        String type = "";
        String norroza_user_id = "";
        String sender_id = "";
        String receiver_id = "";
        String sender_name = "";
        String msg_txt = "";
        String msg_timestamp = "";
        String msg_id = "";
        // Holds the literal text "null", not a null reference, when the payload carries no audio.
        // createMessage tests for "null" or "" to choose between the sender's text and the
        // audio-message line, so this default has to stay that string.
        String audio_url = "null";

        // These locals get a value only inside the branch that reads them. Java's
        // definite-assignment rule makes each branch assign a field before using it, which is why
        // none of them needs an initial value here.
        String notification_id;
        String user_id;
        String user_name;
        String user_fb_id;
        String user_profile_pic;
        String question_id;
        String question_text;
        String question_status;
        String answer_id;
        String answer_text;
        String comment_id;
        String comment_text;
        String credits;
        String user_credits;
        String rep_amount;
        String user_xp;
        String upvote_rep_quota;
        String xp_amount;
        String user_level;
        String points_to_go;
        String amount;
        String answer_status;
        String unread_messages;
        String unread_answers;

        String request_id;
        String target_language;
        String target_language_name;
        String medium_language;
        String call_id;
        String credits_earned;
        String call_target_language;
        String call_target_language_name;
        String call_duration_minutes;
        String r_id;
        String stars;
        String xp;

        NorrozaApplication.log_i("GCMMESSAGE", msg.getExtras().toString());
        String message = "";
        if (msg.getExtras() != null) {
            // message stays "" when the intent has no extras. Otherwise it is the raw JSON text
            // from the "message" key, and every field below is parsed out of this same string
            // again by name with jsonParser.
            message = msg.getExtras().getString("message");
            NorrozaApplication.log_i("GCM_message", message);
        }

        //GET THE TYPE OF THE MESSAGE
        type = jsonParser.getJSONObjectResults(message, "type");

        //GET NORROZA_USER_ID OF THE NOTIFICATION RECEIVER FROM THE RESULT
        norroza_user_id = jsonParser.getJSONObjectResults(message, "norroza_user_id");
        // The check below compares this receiver id with USER_NORROZA_ID from USER_DATA. A payload
        // addressed to any other id skips all branches and only reaches the final log line at the
        // end of the method.
        NorrozaApplication.log_i("norroza_user_id", norroza_user_id);

        //GET CURRENT USER ID FROM PREFERENCE
        SharedPreferences userData = context.getSharedPreferences("USER_DATA", MODE_PRIVATE);

        //IF CURRENT USER NORROZA_USER_ID EQUALS THE RECEIVER ID, HANDLE THE NOTIFICATION, OTHERWISE IGNORED IT
        if (norroza_user_id.equals(userData.getString("USER_NORROZA_ID", ""))) {

            // One ActivityManager serves both the running-task list below and the
            // process-importance test in isAppInForeground.
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);

            // Asks for up to 50 running tasks, most recent first. When this app's process is in
            // front, index 0's top activity class name goes into currentActivityInfo[0] and its
            // package name into currentActivityInfo[1]; otherwise both are empty. Every branch
            // below uses these two values to decide whether this app is in front and which
            // screen is showing.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(50);
            String[] currentActivityInfo = new String[2];
            // isEmpty keeps get(0) from running on an empty list. Both arrays are filled in either
            // branch, so later equals calls on currentActivityInfo never see a null entry.
            if (!taskInfo.isEmpty() && isAppInForeground(am)) {
                // The class name is compared against Class.getName() values such as Menu_Message,
                // Menu_Message_Chat, MainPage and AskNorrozaLive below. The package name is
                // compared with getPackageName() to tell whether this app is in front at all.
                currentActivityInfo[0] = taskInfo.get(0).topActivity.getClassName();
                currentActivityInfo[1] = taskInfo.get(0).topActivity.getPackageName();
            } else {
                currentActivityInfo[0] = "";
                currentActivityInfo[1] = "";
            }

            if (type.equals("message")) {

                // For a one-to-one chat message the result depends on the top screen. The message
                // list gets a reload broadcast and also a notification when someone else sent the
                // message. An open chat gets a broadcast only for its own conversation and never a
                // notification. Any other screen or app gets a notification unless the current
                // user is the sender.
                NorrozaApplication.log_i("MESSAGE", "YES");

                NorrozaApplication.log_i("MESSAGE", "currentActivityInfo[1]: " + currentActivityInfo[1]);
                NorrozaApplication.log_i("MESSAGE", "currentActivityInfo[0]: " + currentActivityInfo[0]);
                NorrozaApplication.log_i("MESSAGE", "getPackageName(): " + getPackageName());

                // This is the same value the receiver check matched, so userId equals
                // norroza_user_id here. It is compared with sender and receiver below to tell
                // incoming messages from the user's own outgoing ones.
                String userId = userData.getString("USER_NORROZA_ID", "");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                sender_id = jsonParser.getJSONObjectResults(message, "sender");
                receiver_id = jsonParser.getJSONObjectResults(message, "receiver");
                sender_name = jsonParser.getJSONObjectResults(message, "sender_name");
                msg_txt = jsonParser.getJSONObjectResults(message, "msg_txt");
                msg_timestamp = jsonParser.getJSONObjectResults(message, "msg_timestamp");
                msg_id = jsonParser.getJSONObjectResults(message, "msg_id");
                // audio_url keeps its "null" default unless the payload's audio field is
                // non-empty. The field is parsed twice, once for the test and once to store it.
                if (!jsonParser.getJSONObjectResults(message, "audio").equals("")) {
                    audio_url = jsonParser.getJSONObjectResults(message, "audio");
                }

                NorrozaApplication.log_i("GCMtype", type);
                NorrozaApplication.log_i("GCMsender", sender_id);
                NorrozaApplication.log_i("GCMreceiver", receiver_id);
                NorrozaApplication.log_i("GCMmsg_txt", msg_txt);
                NorrozaApplication.log_i("GCMmsg_timestamp", msg_timestamp);
                NorrozaApplication.log_i("GCMmsg_id", msg_id);
                NorrozaApplication.log_i("GCMaudio", audio_url);

                // The message list screen only gets a reload hint with TYPE MESSAGE. This if
                // stands apart from the chat check that follows, so with the list on top control
                // also reaches the createMessage call in the else further down.
                if (currentActivityInfo[0].equals(Menu_Message.class.getName())) {
                    Intent intent = new Intent();
                    intent.setAction("GET_NEW_MESSAGE_ACTION");
                    intent.setPackage(getPackageName());
                    intent.putExtra("TYPE", "MESSAGE");
                    sendBroadcast(intent);
                }

                // With a chat screen open, a message between the user and anyone other than the
                // partner held in menu_message_chat_partner_user_id matches neither inner
                // condition. Because the notification paths sit in this if's else, such a message
                // produces no broadcast and no notification.
                if (currentActivityInfo[0].equals(Menu_Message_Chat.class.getName())) {

                    // The open chat's partner is read from
                    // norrozaApplication.menu_message_chat_partner_user_id. This branch covers
                    // partner-to-user messages. The next one covers user-to-partner messages,
                    // which arrive here too.
                    if (sender_id.equals(norrozaApplication.menu_message_chat_partner_user_id) && receiver_id.equals(userId)) {
                        NorrozaApplication.log_i("application.menu_message_chat_partner_user_id", norrozaApplication.menu_message_chat_partner_user_id);

                        Intent intent = new Intent();
                        intent.setAction("GET_NEW_MESSAGE_ACTION");
                        intent.setPackage(getPackageName());
                        intent.putExtra("TYPE", "MESSAGE");
                        sendBroadcast(intent);

                        NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", "EQUAL_Menu_Message_Chat.class!!!");
                        NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", currentActivityInfo[1]);
                    } else if (receiver_id.equals(norrozaApplication.menu_message_chat_partner_user_id) && sender_id.equals(userId)) {
                        NorrozaApplication.log_i("application.menu_message_chat_partner_user_id", norrozaApplication.menu_message_chat_partner_user_id);

                        Intent intent = new Intent();
                        intent.setAction("GET_NEW_MESSAGE_ACTION");
                        intent.setPackage(getPackageName());
                        intent.putExtra("TYPE", "MESSAGE");
                        sendBroadcast(intent);

                        NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", "EQUAL_Menu_Message_Chat.class!!!");
                        NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", currentActivityInfo[1]);
                    }
                } else {
                    // A match on the class name means the app was in front, so
                    // currentActivityInfo[1] is this app's package here and is passed on
                    // unchanged.
                    if (currentActivityInfo[0].equals(Menu_Message.class.getName()) && !sender_id.equals(userId)) {
                        createMessage(norrozaApplication, context, sender_id, sender_name, msg_txt, currentActivityInfo[1], audio_url);
                    } else {
                        // A message whose sender is the current user produces no notification on
                        // either of these paths.
                        if (!sender_id.equals(userId)) {
                            // When another app is in front, "NOT_NORROZA" is passed instead of its
                            // package name. createMessage forwards it to the chat screens as
                            // PACKAGE_NAME.
                            if (currentActivityInfo[1].equals(getPackageName())) {
                                createMessage(norrozaApplication, context, sender_id, sender_name, msg_txt, currentActivityInfo[1], audio_url);
                            } else {
                                createMessage(norrozaApplication, context, sender_id, sender_name, msg_txt, "NOT_NORROZA", audio_url);
                            }
                        }
                    }
                }

            } else if (type.equals("groupmessage")) {

                // Group messages reach only the group chat screen, through a broadcast. With any
                // other screen on top, or with the app in the background, nothing is shown or
                // stored for them.
                NorrozaApplication.log_i("GROUP_MESSAGE", "YES");

                NorrozaApplication.log_i("GROUP_MESSAGE", "currentActivityInfo[1]: " + currentActivityInfo[1]);
                NorrozaApplication.log_i("GROUP_MESSAGE", "currentActivityInfo[0]: " + currentActivityInfo[0]);
                NorrozaApplication.log_i("GROUP_MESSAGE", "getPackageName(): " + getPackageName());

                if (currentActivityInfo[0].equals(Menu_Message_GroupChat.class.getName())) {
                    Intent intent = new Intent();
                    intent.setAction("GET_NEW_MESSAGE_ACTION");
                    intent.setPackage(getPackageName());
                    intent.putExtra("TYPE", "MESSAGE");
                    sendBroadcast(intent);

                    NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", "EQUAL_Menu_Message_Chat.class!!!");
                    NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", currentActivityInfo[1]);
                }
            } else if (type.equals("message_read")) {

                // Read receipts are broadcast whatever screen is in front. The only filter is that
                // the original sender is either the partner held in
                // menu_message_chat_partner_user_id or the current user. The receiver of the
                // broadcast gets the message id and both user ids to mark the right message.
                NorrozaApplication.log_i("MESSAGE_READ", "YES");

                String userId = userData.getString("USER_NORROZA_ID", "");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                sender_id = jsonParser.getJSONObjectResults(message, "sender");
                receiver_id = jsonParser.getJSONObjectResults(message, "receiver");
                msg_id = jsonParser.getJSONObjectResults(message, "msg_id");

                NorrozaApplication.log_i("GCMtype", type);
                NorrozaApplication.log_i("GCMsender", sender_id);
                NorrozaApplication.log_i("GCMreceiver", receiver_id);
                NorrozaApplication.log_i("GCMmsg_id", msg_id);

                if (sender_id.equals(norrozaApplication.menu_message_chat_partner_user_id) || sender_id.equals(userId)) {
                    Intent intent = new Intent();
                    intent.setAction("GET_NEW_MESSAGE_ACTION");
                    intent.putExtra("TYPE", "MESSAGE_READ");
                    intent.putExtra("MESSAGE_READ_ID", msg_id);
                    intent.putExtra("MESSAGE_READ_SENDER_ID", sender_id);
                    intent.putExtra("MESSAGE_READ_RECEIVER_ID", receiver_id);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);

                    NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", "EQUAL_Menu_Message_Chat.class!!!");
                    NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", currentActivityInfo[1]);
                }
                NorrozaApplication.log_i("TOP ACTIVITY CLASS NAME:", currentActivityInfo[0]);
                NorrozaApplication.log_i("TOP ACTIVITY PACKAGE NAME:", currentActivityInfo[1]);
            } else if (type.equals("current_livehelp_requests")) {
                // The live-help request count goes out as the raw payload string in
                // CURRENT_LIVEHELP_REQUESTS_AMOUNT, regardless of the top screen. Nothing is
                // posted to the status bar for this type.
                NorrozaApplication.log_i("CURRENT LIVEHELP REQUESTS", "YES");

                String userId = userData.getString("USER_NORROZA_ID", "");

                amount = jsonParser.getJSONObjectResults(message, "amount");

                NorrozaApplication.log_i("GCMtype", type);
                NorrozaApplication.log_i("GCMamount", amount);

                Intent intent = new Intent();
                intent.setAction("GET_CURRENT_LIVEHELP_REQUESTS_ACTION");
                intent.putExtra("TYPE", "CURRENT_LIVEHELP_REQUESTS_TYPE");
                intent.putExtra("CURRENT_LIVEHELP_REQUESTS_AMOUNT", amount);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                NorrozaApplication.log_i("TOP ACTIVITY CLASS NAME:", currentActivityInfo[0]);
                NorrozaApplication.log_i("TOP ACTIVITY PACKAGE NAME:", currentActivityInfo[1]);

            } else if (type.equals("update_notifications")) {
                // The flag is set on the shared application object for every update_notifications
                // payload. The refresh broadcast goes out only when MainPage is on top, so with
                // another screen in front only the flag records the change.
                norrozaApplication.isNotificationNeedUpdate = true;

                if (currentActivityInfo[0].equals(MainPage.class.getName())) {
                    //MAIN PAGE IS SHOWN
                    NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", "PACKAGE IS NORROZA!!!");
                    NorrozaApplication.log_i("GCM_NOTIFICATION_STATUS", currentActivityInfo[1]);
                    //ASK MAIN PAGE TO REFRESH NOTIFICATIONS
                    Intent notificationRefreshIntent = new Intent();
                    notificationRefreshIntent.setAction("REFRESH_NOTIFICATION_ACTION");
                    notificationRefreshIntent.setPackage(getPackageName());
                    sendBroadcast(notificationRefreshIntent);
                }

                NorrozaApplication.log_i("GCM_update_notifications", "YES");
            } else if (type.equals("new_answer")) {
                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                // Of the fields parsed here, the notification uses user_name, question_text and
                // the two picture fields. The whole payload string is passed on as well, and
                // createNotification's default branch opens MainPage with its clear and refresh
                // extras.
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                question_status = jsonParser.getJSONObjectResults(message, "question_status");
                answer_id = jsonParser.getJSONObjectResults(message, "answer_id");
                answer_text = jsonParser.getJSONObjectResults(message, "answer_text");

                // Both arms make the same call, so a new answer is posted to the status bar
                // whether or not the app is in front. The format string receives user_name and
                // question_text in that order.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_ANSWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_answer_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_ANSWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_answer_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_question")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");

                // As with new_answer, both arms are identical and the format string receives
                // user_name and question_text.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_QUESTION INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_question_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_QUESTION INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_question_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_nl_question")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");

                // Both arms post the same notification. Only the string resource differs from
                // new_question.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_NL_QUESTION INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_nl_question_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_NL_QUESTION INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_nl_question_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_question_comment")) {
                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                question_status = jsonParser.getJSONObjectResults(message, "question_status");
                comment_id = jsonParser.getJSONObjectResults(message, "comment_id");
                comment_text = jsonParser.getJSONObjectResults(message, "comment_text");

                // The comment text is the third format argument, after user_name and
                // question_text. Both arms post the same notification.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_QUESTION_COMMENT INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_question_comment_string, user_name, question_text, comment_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_QUESTION_COMMENT INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_question_comment_string, user_name, question_text, comment_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_answer_comment")) {
                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_status = jsonParser.getJSONObjectResults(message, "question_status");
                answer_id = jsonParser.getJSONObjectResults(message, "answer_id");
                answer_text = jsonParser.getJSONObjectResults(message, "answer_text");
                comment_id = jsonParser.getJSONObjectResults(message, "comment_id");
                comment_text = jsonParser.getJSONObjectResults(message, "comment_text");

                // This text uses answer_text in place of question_text, followed by comment_text.
                // Both arms are identical.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_ANSWER_COMMENT INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_answer_comment_string, user_name, answer_text, comment_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_ANSWER_COMMENT INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_answer_comment_string, user_name, answer_text, comment_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_lxr")) {
                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");

                // Same two-argument pattern as new_question, with its own string resource.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_LXR INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_lxr_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_LXR INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_lxr_string, user_name, question_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_lxr_answer")) {
                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                question_status = jsonParser.getJSONObjectResults(message, "question_status");
                comment_id = jsonParser.getJSONObjectResults(message, "comment_id");
                comment_text = jsonParser.getJSONObjectResults(message, "comment_text");

                // With the app in front, the text is built from user_name and comment_text only.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_LXR_ANSWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_lxr_answer_string, user_name, comment_text), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_LXR_ANSWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_question_comment_string, user_name, question_text, comment_text), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_livehelp")) {

                // A new live-help request drives up to three outputs in this order. First an
                // in-app broadcast or, with another app in front, a FloatingDialog, and then a
                // status-bar notification. One payload can therefore produce both a dialog and a
                // notification.
                NorrozaApplication.log_i("NEW_LIVEHELP", "YES");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                request_id = jsonParser.getJSONObjectResults(message, "request_id");
                target_language = jsonParser.getJSONObjectResults(message, "target_language");
                // The language code is turned into a display name with the arrays loaded in
                // onCreate. Only the notification text uses this name; the broadcast and the
                // dialog receive the raw code.
                target_language_name = utilities.getLanguageNameFromLanguageCode(target_language, languagesCode, languagesName);
                medium_language = jsonParser.getJSONObjectResults(message, "medium_language");

                NorrozaApplication.log_i("NEW_LIVEHELP", "currentActivityInfo[1]: " + currentActivityInfo[1]);
                NorrozaApplication.log_i("NEW_LIVEHELP", "currentActivityInfo[0]: " + currentActivityInfo[0]);
                NorrozaApplication.log_i("NEW_LIVEHELP", "getPackageName(): " + getPackageName());

                //CHECK IF NORROZA WAS DESTROYED AND NOT IN THE BACK STACK OF THE DEVICE
                boolean wasNorrozaDestroyed = true;
                // Both flags start from the pessimistic state: app assumed gone, and not in front.
                // The loop and the package check below can only move them the other way.
                boolean wasNorrozaFirstInBackStack = false;


                // wasNorrozaDestroyed stays true only if no task in the list has this package's
                // activity on top.
                for (int i = 0; i < taskInfo.size(); i++) {
                    // Every returned task is checked, not only the front one. Example: with this
                    // app's task at index 2 behind two other apps, wasNorrozaDestroyed becomes
                    // false while currentActivityInfo[1] stays empty. The else branch then starts
                    // FloatingDialog with destroyed false and first-in-back-stack false.
                    String backStackApplications = taskInfo.get(i).topActivity.getPackageName();
                    NorrozaApplication.log_i("GCMBaseIntentService", "backStackApplications at position " + i + " - backStackApplications: " + backStackApplications);
                    if (taskInfo.get(i).topActivity.getPackageName().equals(getPackageName())) {
                        wasNorrozaDestroyed = false;
                    }
                }

                // wasNorrozaFirstInBackStack is true only when this app's task is the one in
                // front. Both flags are passed on unchanged to the broadcast or to FloatingDialog.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //APPLICATION
                    wasNorrozaFirstInBackStack = true;

                    // With AskNorrozaLive on top, no broadcast is sent at all. On any other screen
                    // of this app the request details go out as GET_LIVEHELP_GCM_UPDATE_ACTION.
                    if (!currentActivityInfo[0].equals(AskNorrozaLive.class.getName())) {
                        NorrozaApplication.log_i("GCMBaseIntentService", "wasNorrozaDestroyed: " + wasNorrozaDestroyed);
                        NorrozaApplication.log_i("GCMBaseIntentService", "wasNorrozaFirstInBackStack: " + wasNorrozaFirstInBackStack);

                        NorrozaApplication.log_i("GCMBaseIntentService", "send broadcast intent to MainPage");

                        //CALL NEW_LIVEHELP INTENT
                        Intent intent = new Intent();
                        // This intent carries the same extras under the same keys as the
                        // FloatingDialog intent below, so code handling either path reads the
                        // request the same way.
                        intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
                        intent.putExtra("TYPE", "LIVEHELP_NEW_LIVEHELP_TYPE");
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_REQUEST_ID", request_id);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_USER_ID", user_id);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_USER_FB_ID", user_fb_id);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_USER_NAME", user_name);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_PROFILE_PIC", user_profile_pic);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_TARGET_LANGUAGE", target_language);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_MEDIUM_LANGUAGE", medium_language);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_APP_WAS_DESTROYED", wasNorrozaDestroyed);
                        intent.putExtra("LIVEHELP_NEW_LIVEHELP_APP_WAS_FIRST_IN_BACK_STACK", wasNorrozaFirstInBackStack);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                    }
                } else {
                    //NOT APPLICATION
                    NorrozaApplication.log_i("GCMBaseIntentService", "wasNorrozaDestroyed: " + wasNorrozaDestroyed);
                    NorrozaApplication.log_i("GCMBaseIntentService", "wasNorrozaFirstInBackStack: " + wasNorrozaFirstInBackStack);

                    //START FLOATING DIALOG ACTIVITY
                    NorrozaApplication.log_i("GCMBaseIntentService", "start FloatingDialog activity");
                    Intent floatingDialogIntent = new Intent(context, FloatingDialog.class);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_REQUEST_ID", request_id);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_USER_ID", user_id);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_USER_FB_ID", user_fb_id);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_USER_NAME", user_name);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_PROFILE_PIC", user_profile_pic);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_TARGET_LANGUAGE", target_language);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_MEDIUM_LANGUAGE", medium_language);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_APP_WAS_DESTROYED", wasNorrozaDestroyed);
                    floatingDialogIntent.putExtra("LIVEHELP_NEW_LIVEHELP_APP_WAS_FIRST_IN_BACK_STACK", wasNorrozaFirstInBackStack);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service, not an activity context. NO_ANIMATION suppresses the window
                    // transition when the dialog appears over the other app.
                    floatingDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    floatingDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(floatingDialogIntent);
                }

                // Inside the app, the notification is skipped on MainPage and AskNorrozaLive.
                // Outside the app it is always posted, in addition to the FloatingDialog started
                // above.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_LIVEHELP NOTIFICATION
                    if (!currentActivityInfo[0].equals(MainPage.class.getName()) && !currentActivityInfo[0].equals(AskNorrozaLive.class.getName())) {
                        //FALL BACK TO A GENERIC TEXT WHEN THE USER NAME IS MISSING
                        if (user_name == null || user_name.equals("")) {
                            // This fallback text takes no format arguments, so it is used whenever
                            // user_name is null or empty. The other string needs both the name and
                            // target_language_name.
                            createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.main_page_questions_live_help_user_need_live_help_string), type, message, user_fb_id, user_profile_pic);
                        } else {
                            createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_livehelp_string, user_name, target_language_name), type, message, user_fb_id, user_profile_pic);
                        }
                    }
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_LIVEHELP NOTIFICATION
                    if (user_name == null || user_name.equals("")) {
                        createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.main_page_questions_live_help_user_need_live_help_string), type, message, user_fb_id, user_profile_pic);
                    } else {
                        createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_livehelp_string, user_name, target_language_name), type, message, user_fb_id, user_profile_pic);
                    }
                }
            } else if (type.equals("livehelp_credits_spent")) {
                //NOTHING TO DO FOR SPENT CREDITS
            } else if (type.equals("livehelp_credits_earned")) {

                // The broadcast goes out regardless of which screen is showing. The notification
                // is suppressed only while AskNorrozaLive is on top of this app.
                NorrozaApplication.log_i("LIVEHELP CREDITS EARNED", "YES");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                call_id = jsonParser.getJSONObjectResults(message, "call_id");
                // call_target_language is kept as the raw code for the broadcast below. The
                // converted name is used only in the notification text.
                credits_earned = jsonParser.getJSONObjectResults(message, "credits_earned");
                call_target_language = jsonParser.getJSONObjectResults(message, "call_target_language");
                call_target_language_name = utilities.getLanguageNameFromLanguageCode(call_target_language, languagesCode, languagesName);
                call_duration_minutes = jsonParser.getJSONObjectResults(message, "call_duration_minutes");

                NorrozaApplication.log_i("GCMcredits_earned", credits_earned);
                NorrozaApplication.log_i("GCMcall_call_target_language", call_target_language);
                NorrozaApplication.log_i("GCMcall_duration_minutes", call_duration_minutes);

                // The broadcast goes out before the notification, and the receiver gets credits,
                // language code and duration as the payload's strings.
                Intent intent = new Intent();
                intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
                intent.putExtra("TYPE", "LIVEHELP_CREDITS_EARNED_TYPE");
                intent.putExtra("LIVEHELP_CREDITS_EARNED_CREDITS_EARNED", credits_earned);
                intent.putExtra("LIVEHELP_CREDITS_EARNED_CALL_TARGET_LANGUAGE", call_target_language);
                intent.putExtra("LIVEHELP_CREDITS_EARNED_CALL_DURATION_MINUTES", call_duration_minutes);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

                NorrozaApplication.log_i("TOP ACTIVITY CLASS NAME:", currentActivityInfo[0]);
                NorrozaApplication.log_i("TOP ACTIVITY PACKAGE NAME:", currentActivityInfo[1]);

                if (currentActivityInfo[1].equals(getPackageName())) {
                    if (!currentActivityInfo[0].equals(AskNorrozaLive.class.getName())) {
                        // No picture fields come from this payload, so the literal "null" is
                        // passed for both. The format string receives credits earned, duration in
                        // minutes and the language name, in that order.
                        createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_credits_earned_string, credits_earned, call_duration_minutes, call_target_language_name), type, message, "null", "null");
                    }
                } else {
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_credits_earned_string, credits_earned, call_duration_minutes, call_target_language_name), type, message, "null", "null");
                }
            } else if (type.equals("livehelp_rating")) {

                // A rating sends a broadcast with only the rating id. The user name, stars and
                // picture fields go only into the notification.
                NorrozaApplication.log_i("LIVEHELP RATING", "YES");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                r_id = jsonParser.getJSONObjectResults(message, "r_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                stars = jsonParser.getJSONObjectResults(message, "stars");

                // The broadcast carries only the rating id. The notification is skipped only when
                // AskNorrozaLive is the top activity. There is no package check, so with another
                // app in front the notification is posted.
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
                intent.putExtra("TYPE", "LIVEHELP_LIVEHELP_RATING_TYPE");
                intent.putExtra("LIVEHELP_LIVEHELP_RATING_RATING_ID", r_id);
                sendBroadcast(intent);

                if (!currentActivityInfo[0].equals(AskNorrozaLive.class.getName())) {
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_rating_string, user_name, stars), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("livehelp_rating_xp")) {

                // Uses the same broadcast TYPE and extra as livehelp_rating, so receivers cannot
                // tell the two apart. Only the notification text differs, adding xp as a third
                // format argument.
                NorrozaApplication.log_i("LIVEHELP RATING XP", "YES");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                r_id = jsonParser.getJSONObjectResults(message, "r_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                stars = jsonParser.getJSONObjectResults(message, "stars");
                xp = jsonParser.getJSONObjectResults(message, "xp");

                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
                intent.putExtra("TYPE", "LIVEHELP_LIVEHELP_RATING_TYPE");
                intent.putExtra("LIVEHELP_LIVEHELP_RATING_RATING_ID", r_id);
                sendBroadcast(intent);

                if (!currentActivityInfo[0].equals(AskNorrozaLive.class.getName())) {
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_rating_xp_string, user_name, stars, xp), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("livehelp_cancelled")) {

                // A cancelled request is only broadcast with its request id. No notification is
                // posted, and none is removed here.
                NorrozaApplication.log_i("LIVEHELP_CANCELLED", "YES");

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                request_id = jsonParser.getJSONObjectResults(message, "request_id");
                NorrozaApplication.log_i("GCMBaseIntentService", "GCMrequest_id: " + request_id);

                NorrozaApplication.log_i("LIVEHELP_CANCELLED", "currentActivityInfo[1]: " + currentActivityInfo[1]);
                NorrozaApplication.log_i("LIVEHELP_CANCELLED", "currentActivityInfo[0]: " + currentActivityInfo[0]);

                Intent intent = new Intent();
                intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
                intent.putExtra("TYPE", "LIVEHELP_LIVEHELP_CANCELLED_TYPE");
                intent.putExtra("LIVEHELP_CANCELLED_REQUEST_ID", request_id);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);

            } else if (type.equals("new_follower")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                // The follower's name is the only format argument. Both arms post the same
                // notification with the follower's picture fields.
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_FOLLOWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_follower_string, user_name), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_FOLLOWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_follower_string, user_name), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("answer_classified")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_fb_id");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                answer_status = jsonParser.getJSONObjectResults(message, "answer_status");
                answer_text = jsonParser.getJSONObjectResults(message, "answer_text");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_status = jsonParser.getJSONObjectResults(message, "question_status");

                // answer_classified_message stays "" for any status other than "helpful" or
                // "flagged". createNotification is still called with that empty text and still
                // adds it to the list.
                String answer_classified_message = "";
                if (answer_status.equals("helpful")) {
                    answer_classified_message = getApplicationContext().getResources().getString(R.string.gcm_notification_answer_classified_helpful_string, user_name);
                } else if (answer_status.equals("flagged")) {
                    answer_classified_message = getApplicationContext().getResources().getString(R.string.gcm_notification_answer_classified_spam_string, user_name);
                }

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    createNotification(norrozaApplication, context, answer_classified_message, type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    createNotification(norrozaApplication, context, answer_classified_message, type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_xp")) {

                //UPDATE USER_RATE_NORROZA_USER_SATISFACTION
                int user_satisfaction = userData.getInt("USER_RATE_NORROZA_USER_SATISFACTION", 0);
                //SAVE IT TO PREFERENCES
                SharedPreferences.Editor editor = userData.edit();
                // The satisfaction counter is raised before any field is parsed. Example: a stored
                // 3 becomes 4 after this payload, and a missing key starts at 0 and becomes 1.
                // new_quick_xp and upvote_answer raise the same counter the same way.
                user_satisfaction++;
                editor.putInt("USER_RATE_NORROZA_USER_SATISFACTION", user_satisfaction);
                editor.commit();

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                // The notification text is built from user_name and xp_amount.
                xp_amount = jsonParser.getJSONObjectResults(message, "xp_amount");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");
                user_level = jsonParser.getJSONObjectResults(message, "user_level");
                points_to_go = jsonParser.getJSONObjectResults(message, "points_to_go");

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_XP INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_reputatuon_string, user_name, xp_amount), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_XP INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_reputatuon_string, user_name, xp_amount), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_quick_xp")) {

                //UPDATE USER_RATE_NORROZA_USER_SATISFACTION
                int user_satisfaction = userData.getInt("USER_RATE_NORROZA_USER_SATISFACTION", 0);
                //SAVE IT TO PREFERENCES
                SharedPreferences.Editor editor = userData.edit();
                // Same counter increment as new_xp, committed before the payload is read.
                user_satisfaction++;
                editor.putInt("USER_RATE_NORROZA_USER_SATISFACTION", user_satisfaction);
                editor.commit();

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                xp_amount = jsonParser.getJSONObjectResults(message, "xp_amount");
                // xp_reward becomes the third format argument of the quick xp text, after
                // user_name and xp_amount.
                String quick_xp_reward = jsonParser.getJSONObjectResults(message, "xp_reward");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");
                user_level = jsonParser.getJSONObjectResults(message, "user_level");
                points_to_go = jsonParser.getJSONObjectResults(message, "points_to_go");

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_QUICK_XP INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_quick_xp_string, user_name, xp_amount, quick_xp_reward), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_QUICK_XP INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_quick_xp_string, user_name, xp_amount, quick_xp_reward), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("new_credits")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                user_id = jsonParser.getJSONObjectResults(message, "user_id");
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                user_fb_id = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                user_profile_pic = jsonParser.getJSONObjectResults(message, "user_profile_pic");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                credits = jsonParser.getJSONObjectResults(message, "credits");
                // user_credits is stored as a string under USER_CREDITS before the notification is
                // built, so the saved balance changes even though no broadcast is sent.
                user_credits = jsonParser.getJSONObjectResults(message, "user_credits");

                //STORE USER CREDITS
                userData.edit()
                        .putString("USER_CREDITS", user_credits)
                        .commit();

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL NEW_CREDITS INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_credits_string, user_name, credits), type, message, user_fb_id, user_profile_pic);
                } else {
                    //NOT IN APPLICATION
                    //CALL NEW_CREDITS INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_new_credits_string, user_name, credits), type, message, user_fb_id, user_profile_pic);
                }
            } else if (type.equals("question_closed_distribute")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                notification_id = jsonParser.getJSONObjectResults(message, "notification_id");
                question_id = jsonParser.getJSONObjectResults(message, "question_id");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                String question_credits = jsonParser.getJSONObjectResults(message, "question_credits");

                // This text takes no format arguments. Both arms pass "null" for the picture
                // fields.
                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL QUESTION_CLOSED INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_closed_and_wait_to_distribute_string), type, message, "null", "null");
                } else {
                    //NOT IN APPLICATION
                    //CALL QUESTION CLOSED INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_closed_and_wait_to_distribute_string), type, message, "null", "null");
                }
            } else if (type.equals("upvote_answer")) {

                //UPDATE USER_RATE_NORROZA_USER_SATISFACTION
                int user_satisfaction = userData.getInt("USER_RATE_NORROZA_USER_SATISFACTION", 0);
                //SAVE IT TO PREFERENCES
                SharedPreferences.Editor editor = userData.edit();
                // Same counter increment as new_xp, done before the vote fields are read.
                user_satisfaction++;
                editor.putInt("USER_RATE_NORROZA_USER_SATISFACTION", user_satisfaction);
                editor.commit();

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                answer_text = jsonParser.getJSONObjectResults(message, "answer_text");
                rep_amount = jsonParser.getJSONObjectResults(message, "rep_amount");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");
                upvote_rep_quota = jsonParser.getJSONObjectResults(message, "upvote_rep_quota");

                //SUBSTRING ANSWER TEXT
                if (answer_text.length() > 20) {
                    // Long texts are cut for the notification. Example: a 25-character answer
                    // becomes its first 20 characters plus "......", 26 characters in all, while a
                    // text of 20 characters or fewer is left as it is.
                    answer_text = answer_text.substring(0, 20) + "......";
                }

                String results = "";

                // The quota is parsed as an int. Example: "3" appends the quota_a text with 3
                // filled in, while "0" or any negative value appends the quota_b text. A value
                // that is not a whole number makes Integer.valueOf throw NumberFormatException,
                // and no notification is posted.
                if (Integer.valueOf(upvote_rep_quota) > 0) {
                    results = getApplicationContext().getResources().getString(R.string.gcm_notification_upvote_answer_string, user_name, answer_text, rep_amount, user_xp) +
                            " " + getApplicationContext().getResources().getString(R.string.reputation_quota_a_string, upvote_rep_quota);
                } else {
                    results = getApplicationContext().getResources().getString(R.string.gcm_notification_upvote_answer_string, user_name, answer_text, rep_amount, user_xp) +
                            " " + getApplicationContext().getResources().getString(R.string.reputation_quota_b_string);
                }

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL UPVOTE ANSWER INTENT
                    createNotification(norrozaApplication, context, results, type, message, "null", "null");
                } else {
                    //NOT IN APPLICATION
                    //CALL UPVOTE ANSWER INTENT
                    createNotification(norrozaApplication, context, results, type, message, "null", "null");
                }
            } else if (type.equals("downvote_answer")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                answer_text = jsonParser.getJSONObjectResults(message, "answer_text");
                rep_amount = jsonParser.getJSONObjectResults(message, "rep_amount");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");

                //SUBSTRING ANSWER TEXT
                if (answer_text.length() > 20) {
                    // Same 20-character cut as upvote_answer before the text goes into the format
                    // string.
                    answer_text = answer_text.substring(0, 20) + "......";
                }

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL DOWNVOTE ANSWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_answer_string, answer_text, rep_amount, user_xp), type, message, "null", "null");
                } else {
                    //NOT IN APPLICATION
                    //CALL DOWNVOTE ANSWER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_answer_string, answer_text, rep_amount, user_xp), type, message, "null", "null");
                }
            } else if (type.equals("answer_downvoter")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                answer_text = jsonParser.getJSONObjectResults(message, "answer_text");
                rep_amount = jsonParser.getJSONObjectResults(message, "rep_amount");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");

                //SUBSTRING ANSWER TEXT
                if (answer_text.length() > 20) {
                    // Same 20-character cut. Here user_name is the first format argument, ahead of
                    // the answer text, amount and xp.
                    answer_text = answer_text.substring(0, 20) + "......";
                }

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL ANSWER_DOWNVOTER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_answer_downvoter_string, user_name, answer_text, rep_amount, user_xp), type, message, "null", "null");
                } else {
                    //NOT IN APPLICATION
                    //CALL ANSWER_DOWNVOTER INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_answer_downvoter_string, user_name, answer_text, rep_amount, user_xp), type, message, "null", "null");
                }
            } else if (type.equals("upvote_question")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                user_name = jsonParser.getJSONObjectResults(message, "user_name");
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                rep_amount = jsonParser.getJSONObjectResults(message, "rep_amount");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");
                upvote_rep_quota = jsonParser.getJSONObjectResults(message, "upvote_rep_quota");

                //SUBSTRING QUESTION TEXT
                if (question_text.length() > 20) {
                    // Same 20-character cut, applied to the question text.
                    question_text = question_text.substring(0, 20) + "......";
                }

                String results = "";

                // Same quota rule as upvote_answer: above zero appends quota_a with the number,
                // otherwise quota_b.
                if (Integer.valueOf(upvote_rep_quota) > 0) {
                    results = getApplicationContext().getResources().getString(R.string.gcm_notification_upvote_question_string, user_name, question_text, rep_amount, user_xp) +
                            " " + getApplicationContext().getResources().getString(R.string.reputation_quota_a_string, upvote_rep_quota);
                } else {
                    results = getApplicationContext().getResources().getString(R.string.gcm_notification_upvote_question_string, user_name, question_text, rep_amount, user_xp) +
                            " " + getApplicationContext().getResources().getString(R.string.reputation_quota_b_string);
                }

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL UPVOTE QUESTION INTENT
                    createNotification(norrozaApplication, context, results, type, message, "null", "null");
                } else {
                    //NOT IN APPLICATION
                    //CALL UPVOTE QUESTION INTENT
                    createNotification(norrozaApplication, context, results, type, message, "null", "null");
                }
            } else if (type.equals("downvote_question")) {

                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                question_text = jsonParser.getJSONObjectResults(message, "question_text");
                rep_amount = jsonParser.getJSONObjectResults(message, "rep_amount");
                user_xp = jsonParser.getJSONObjectResults(message, "user_xp");

                //SUBSTRING QUESTION TEXT
                if (question_text.length() > 20) {
                    // Same 20-character cut for the downvoted question.
                    question_text = question_text.substring(0, 20) + "......";
                }

                if (currentActivityInfo[1].equals(getPackageName())) {
                    //IN APPLICATION
                    //CALL DOWNVOTE QUESTION INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_question_string, question_text, rep_amount, user_xp), type, message, "null", "null");
                } else {
                    //NOT IN APPLICATION
                    //CALL DOWNVOTE QUESTION INTENT
                    createNotification(norrozaApplication, context, getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_question_string, question_text, rep_amount, user_xp), type, message, "null", "null");
                }
            } else if (type.equals("update_menu")) {

                //STORE UNREAD MESSAGE AND ANSWER COUNTS
                unread_messages = jsonParser.getJSONObjectResults(message, "unread_messages");
                unread_answers = jsonParser.getJSONObjectResults(message, "unread_answers");

                // Both counts are parsed with Integer.parseInt while the editor chain is built. If
                // either is not a whole number, NumberFormatException is thrown before commit, so
                // neither count is stored.
                userData.edit()
                        .putInt("UNREAD_MESSAGE", Integer.parseInt(unread_messages))
                        .putInt("UNREAD_ANSWER", Integer.parseInt(unread_answers))
                        .commit();
            } else if (type.equals("system_message")) {
                //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                msg_id = jsonParser.getJSONObjectResults(message, "msg_id");
                new Notification();

                // msg_id is compared as a string, so each id has to match exactly. A payload whose
                // id matches none of the cases posts nothing.
                if (msg_id.equals("1")) {
                    //WELCOME TO NORROZA
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_welcome_to_norroza_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("2")) {
                    //CREDIT PURCHASE SUCCESSFUL 200 credits dialog.
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_200_credits_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("3")) {
                    //CREDIT PURCHASE SUCCESSFUL 500 credits dialog.
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_500_credits_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("4")) {
                    //CREDIT PURCHASE SUCCESSFUL 1500 credits dialog.
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_1500_credits_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("5")) {
                    //Membership Purchase successful 1 YEAR dialog
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_year_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("6")) {
                    //Membership Expired dialog
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_expired_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("7")) {
                    //Facebook account connected dialog
                    String startingCredits = userData.getString("CONFIGURATION_DATA_STARTING_CREDITS", "0");
                    // The stored starting credits are halved with integer division. Example: "25"
                    // gives 12 and "0" gives 0. A stored value that is not a whole number throws
                    // NumberFormatException here.
                    Integer conectedFacebookCredit = Integer.parseInt(startingCredits) / 2;
                    amount = String.valueOf(conectedFacebookCredit);
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_dialog_string,
                                    amount),
                            type, message, "null", "null");
                } else if (msg_id.equals("8")) {
                    //Redeem code successful free credits dialog
                    amount = jsonParser.getJSONObjectResults(message, "amount");
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_credits_dialog_string, amount),
                            type, message, "null", "null");
                } else if (msg_id.equals("9")) {
                    //Redeem code successful free days dialog
                    amount = jsonParser.getJSONObjectResults(message, "amount");
                    // Both the payload amount and the stored starting credits, as text, go into
                    // the format string. Ids 10 and 11 follow the same pattern with their own
                    // resources.
                    String startingCredits = userData.getString("CONFIGURATION_DATA_STARTING_CREDITS", "0");
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_days_dialog_string, amount, startingCredits),
                            type, message, "null", "null");
                } else if (msg_id.equals("10")) {
                    //Redeem code successful free months dialog
                    amount = jsonParser.getJSONObjectResults(message, "amount");
                    String startingCredits = userData.getString("CONFIGURATION_DATA_STARTING_CREDITS", "0");
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_months_dialog_string, amount, startingCredits),
                            type, message, "null", "null");
                } else if (msg_id.equals("11")) {
                    //Redeem code successful free years dialog
                    amount = jsonParser.getJSONObjectResults(message, "amount");
                    String startingCredits = userData.getString("CONFIGURATION_DATA_STARTING_CREDITS", "0");
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_free_years_dialog_string, amount, startingCredits),
                            type, message, "null", "null");
                } else if (msg_id.equals("12")) {
                    //CLOSED IN 24 HOURS dialog
                    String message_question_text = jsonParser.getJSONObjectResults(message, "question_text");
                    //SUBSTRING QUESTION TEXT
                    if (message_question_text.length() > 20) {
                        // Same 20-character cut as the vote branches, applied to the question text
                        // in this reminder.
                        message_question_text = message_question_text.substring(0, 20) + "......";
                    }
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_you_just_have_24h_left_to_reward_answers_string, message_question_text),
                            type, message, "null", "null");
                } else if (msg_id.equals("13")) {
                    //Membership Purchase successful 1 MONTH dialog
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_month_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("14")) {
                    //Membership Purchase successful 3 MONTHS dialog
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_3_months_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("15")) {
                    //Membership Purchase successful 6 MONTHS dialog
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_6_months_dialog_string),
                            type, message, "null", "null");
                } else if (msg_id.equals("16")) {
                    //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
                    String email = jsonParser.getJSONObjectResults(message, "email");
                    // Only amount goes into the referral text.
                    amount = jsonParser.getJSONObjectResults(message, "amount");
                    //INFORM USER THAT HE EARNED FREE CREDITS FOR A REFERRAL
                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_referral_successful_string, amount),
                            type, message, "null", "null");
                } else if (msg_id.equals("17")) {

                    // Id 17 broadcasts LIVEHELP_STATUS_OFFLINE to in-app receivers and then posts
                    // a notification. For this id createNotification adds
                    // BUNDLE_EXTRA_LIVEHELP_STATUS_SET_TO_OFFLINE, so tapping it passes the same
                    // state to MainPage.
                    Intent intent = new Intent();
                    intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
                    intent.putExtra("TYPE", "LIVEHELP_STATUS_OFFLINE");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);

                    createNotification(norrozaApplication, context,
                            getApplicationContext().getResources().getString(R.string.gcm_notification_norroza_live_offline_string),
                            type, message, "null", "null");
                }
            }
        }

        // Logged for every payload, including ones turned away by the receiver check.
        NorrozaApplication.log_i("GCM_CHECK", "RECEIVE MESSAGE!!!");
    }

    /**
     * Sends the new registration id to the server together with the stored USER_NORROZA_ID and
     * USER_NORROZA_AUTHTOKEN.
     */
    @Override
    protected void onRegistered(Context context, String registrationID) {
        // Reads the same USER_DATA file that onMessage uses. With no stored user both values
        // default to "" and are sent as they are.
        SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        String username = userData.getString("USER_NORROZA_ID", "");
        String password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

        NorrozaApplication.log_i("GCM_REGISTRATION_ID", registrationID);

        //SEND GCM REGISTRATION ID TO NORROZA SERVER
        utilities.sendGCMRegistrationIDToServer(username, password, context, registrationID);
    }

    @Override
    protected void onUnregistered(Context context, String registrationID) {
        // GCMRegistrar keeps its own registered-on-server flag. It is cleared only when set,
        // otherwise the callback is only logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        } else {
            NorrozaApplication.log_i("GCMBaseIntentService", "Ignoring unregister callback");
        }
    }

    /**
     * Adds notificationText to the notification list held in norrozaApplication and posts one
     * status-bar notification under the fixed id 2. Each call therefore replaces the previous
     * notification, and its title shows the running count. REFRESH_NOTIFICATION_ACTION is
     * broadcast afterwards, so in-app screens refresh after every call.
     */
    private void createNotification(NorrozaApplication norrozaApplication, Context context, String notificationText, String type, String message, String user_fb_id, String user_profile_pic) {

        NorrozaApplication.log_i("GCMBaseIntentService", "createNotification - type: " + type);

        //PUT JSON NOTIFICATION OBJECT TO NorrozaApplication
        if (norrozaApplication.notificationsJsonArray == null) {
            // The list is created lazily and kept on the application object rather than in this
            // service. It therefore outlives the service instance for as long as the process runs,
            // and the count keeps growing across messages.
            norrozaApplication.notificationsJsonArray = new JSONArray();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notification", notificationText);
            // Each entry is a one-field object under "notification". The array's length becomes
            // the count shown in the title and badge.
            norrozaApplication.notificationsJsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //BUILD NOTIFICATION
        int notificationNumber = jsonParser.getJSONArrayCount(norrozaApplication.notificationsJsonArray.toString());

        // The count is read back from the array's JSON text after the new entry was added.
        // Example: two earlier entries still in the list plus this one give 3, which selects the
        // plural title below.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.ic_notification_lollipop);
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        // A count above 1 picks the plural title string and a count of 1 the singular one. Both
        // receive the count as text.
        if (notificationNumber > 1) {
            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.new_notifications_number_string, String.valueOf(notificationNumber)));
        } else {
            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.new_notification_number_string, String.valueOf(notificationNumber)));
        }
        builder.setContentText(notificationText);
        builder.setNumber(notificationNumber);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        //SET NOTIFICATION SOUND AND VIBRATION DEPENDING ON USER PREFERENCES
        if (norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_SOUND", true) && norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true)) {
            // Both settings default to true when unset. Sound on and vibrate off gives
            // DEFAULT_SOUND only, and vibrate on with sound off gives DEFAULT_VIBRATE only. With
            // both off no branch matches and setDefaults is never called.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if (norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_SOUND", true)) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        //BUILD INBOX STYLE NOTIFICATION LISTS
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(getApplicationContext().getResources().getString(R.string.new_notifications_number_string, String.valueOf(notificationNumber)));
        // Reads the "notification" field of every stored entry from the array's JSON text, one
        // line per entry.
        String[] notificationContent = jsonParser.getJSONArrayResults(norrozaApplication.notificationsJsonArray.toString(), "notification");
        for (int i = 0; i < notificationContent.length; i++) {
            inboxStyle.addLine(notificationContent[i]);
        }

        //PREPARE INTENT FOR NOTIFICATION AND BRING THE ACTIVITY TO FRONT
        Intent intent;

        // The tap target is MainPage for every type. Only the extras differ: live-help types ask
        // MainPage to show a matching dialog, and other types ask it to clear and refresh.
        if (type.equals("new_livehelp")) {
            //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
            String livehelpNewLivehelpRequestId = jsonParser.getJSONObjectResults(message, "request_id");

            // The request id is parsed again from the raw payload, so this branch depends only on
            // message and not on onMessage's locals.
            intent = new Intent(context, MainPage.class);
            intent.putExtra("LIVEHELP_NEW_LIVEHELP_REQUEST_ID", livehelpNewLivehelpRequestId);
            intent.putExtra("LIVEHELP_NEW_LIVEHELP_AUTO_DISPLAY", true);
        } else if (type.equals("livehelp_credits_earned")) {
            // The credit details are added only when utilities reports MainPage running. Otherwise
            // the tap just opens MainPage without the auto-display extras.
            intent = new Intent(context, MainPage.class);
            //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
            if (utilities.isActivityRunningFromService(context, MainPage.class)) {
                String creditsEarned = jsonParser.getJSONObjectResults(message, "credits_earned");
                String callTargetLanguage = jsonParser.getJSONObjectResults(message, "call_target_language");
                String callDurationMinutes = jsonParser.getJSONObjectResults(message, "call_duration_minutes");

                intent.putExtra("LIVEHELP_CREDITS_EARNED_AUTO_DISPLAY", true);
                intent.putExtra("LIVEHELP_CREDITS_EARNED_CREDITS_EARNED", creditsEarned);
                intent.putExtra("LIVEHELP_CREDITS_EARNED_CALL_TARGET_LANGUAGE", callTargetLanguage);
                intent.putExtra("LIVEHELP_CREDITS_EARNED_CALL_DURATION_MINUTES", callDurationMinutes);
            }
        } else if (type.equals("livehelp_rating") || type.equals("livehelp_rating_xp")) {
            // Same rule for both rating types: the rating id and auto-display flag are added only
            // while MainPage is running.
            intent = new Intent(context, MainPage.class);

            //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
            if (utilities.isActivityRunningFromService(context, MainPage.class)) {
                String ratingId = jsonParser.getJSONObjectResults(message, "r_id");
                intent.putExtra("LIVEHELP_LIVEHELP_RATING_RATING_ID", ratingId);
                intent.putExtra("LIVEHELP_LIVEHELP_RATING_AUTO_DISPLAY", true);
            }
        } else if (type.equals("system_message")) {
            intent = new Intent(context, MainPage.class);

            //RETRIEVE JSON OBJECT TO KNOW THE PURPOSE
            String msgId = jsonParser.getJSONObjectResults(message, "msg_id");
            // Among system messages only id 17 adds an extra; the others open MainPage with none.
            if (msgId.equals("17")) {
                intent.putExtra("BUNDLE_EXTRA_LIVEHELP_STATUS_SET_TO_OFFLINE", true);
            }
        } else {
            // Every remaining type asks MainPage to clear and refresh its notifications when
            // tapped.
            intent = new Intent(context, MainPage.class);
            intent.putExtra("CLEAR_NOTIFICATION", true);
            intent.putExtra("REFRESH_NOTIFICATIONS", true);
        }

        //SET USER PROFILE PIC TO NOTIFICATION
        if (!user_fb_id.equals("") && !user_profile_pic.equals("")) {
            // The picture is fetched only when both picture fields are non-empty. A null bitmap
            // leaves the notification without a large icon.
            Bitmap userPicBitmap = utilities.setNotificationUserPicture(context, user_fb_id, user_profile_pic);
            if (userPicBitmap != null) {
                builder.setLargeIcon(userPicBitmap);
            }
        }

        // setFlags replaces any flags set so far. REORDER_TO_FRONT brings an existing MainPage
        // instance forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(resultPendingIntent);

        //SHOW NEW NOTIFICATION
        norrozaApplication.notificationNotificationManager.notify(2, builder.build());

        // Sent after every posted notification, so any in-app screen listening for
        // REFRESH_NOTIFICATION_ACTION reloads, whatever the type.
        Intent notificationRefreshIntent = new Intent();
        notificationRefreshIntent.setAction("REFRESH_NOTIFICATION_ACTION");
        notificationRefreshIntent.setPackage(getPackageName());
        sendBroadcast(notificationRefreshIntent);
    }

    /**
     * Chat counterpart of createNotification. It keeps its own list in
     * norrozaApplication.messagesJsonArray and posts under the fixed id 1, so chat and other
     * notifications appear side by side and each one replaces only its own kind.
     */
    private void createMessage(NorrozaApplication norrozaApplication, Context context, String sender_id, String sender_name, String msg_txt, String currentActivityInfo, String audio_url) {
        //PUT JSON MESSAGE OBJECT TO NorrozaApplication
        if (norrozaApplication.messagesJsonArray == null) {
            // Created lazily on the application object, the same way as notificationsJsonArray, so
            // the chat count survives across service instances while the process runs.
            norrozaApplication.messagesJsonArray = new JSONArray();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // The "null" default from onMessage, or an empty string, means a text message.
            // Example: sender "A" with text "hi" stores "A: hi", while a message with audio stores
            // the name followed by the audio-message string.
            if (audio_url.equals("null") || audio_url.equals("")) {
                //AUDIO NULL
                jsonObject.put("message", sender_name + ": " + msg_txt);
            } else {
                jsonObject.put("message", sender_name + " " + getApplicationContext().getResources().getString(R.string.gcm_notification_new_audio_message_string));
            }

            norrozaApplication.messagesJsonArray.put(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //BUILD MESSAGE
        int messageNumber = jsonParser.getJSONArrayCount(norrozaApplication.messagesJsonArray.toString());

        // The count comes from the array length after this message was added. It selects the
        // singular or plural title and sets the badge number.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.ic_notification_lollipop);
        builder.setColor(getResources().getColor(R.color.colorPrimary));
        if (messageNumber > 1) {
            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.new_messages_number_string, String.valueOf(messageNumber)));
        } else {
            builder.setContentTitle(getApplicationContext().getResources().getString(R.string.new_message_number_string, String.valueOf(messageNumber)));
        }
        // The collapsed text shows only the latest message, built the same way as its stored line.
        // The inbox lines below hold all of them.
        if (audio_url.equals("null") || audio_url.equals("")) {
            //AUDIO NULL
            builder.setContentText(sender_name + ": " + msg_txt);
        } else {
            builder.setContentText(sender_name + " " + getApplicationContext().getResources().getString(R.string.gcm_notification_new_audio_message_string));
        }
        builder.setNumber(messageNumber);
        builder.setAutoCancel(true);
        //SET NOTIFICATION SOUND AND VIBRATION DEPENDING ON USER PREFERENCES
        if (norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_SOUND", true) && norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true)) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if (norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_SOUND", true)) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if (norrozaApplication.userData.getBoolean("USER_SETTING_NOTIFICATION_VIBRATE", true)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        //BUILD INBOX STYLE NOTIFICATION LISTS
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The expanded title always uses the plural string, even when the count is 1.
        inboxStyle.setBigContentTitle(getApplicationContext().getResources().getString(R.string.new_messages_number_string, String.valueOf(messageNumber)));
        String[] messageContent = jsonParser.getJSONArrayResults(norrozaApplication.messagesJsonArray.toString(), "message");
        for (int i = 0; i < messageContent.length; i++) {
            inboxStyle.addLine(messageContent[i]);
        }
        // Attaching the inbox style lets the expanded notification list every stored message line.
        builder.setStyle(inboxStyle);

        //PREPARE TASK STACK INTENT FOR NOTIFICATION AND SET ON FLAG ACTIVITY CLEAR TOP
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        Intent intent;
        // One pending message opens that chat directly with the sender as partner. Example: two
        // messages, even from the same sender, give a count of 2 and open the message list
        // instead.
        if (messageNumber == 1) {
            intent = new Intent(context, Menu_Message_Chat.class);
            // Carries either the package that was in front when the message arrived or the literal
            // "NOT_NORROZA", as chosen in onMessage.
            intent.putExtra("PACKAGE_NAME", currentActivityInfo);
            intent.putExtra("PARTNER_USER_ID", sender_id);
            intent.putExtra("CLEAR_NOTIFICATION", true);
            intent.putExtra("REFRESH_", true);
            // CLEAR_TOP removes activities above an existing instance of the target when it is
            // launched.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // addParentStack adds the parent activities declared for Menu_Message_Chat in the
            // manifest, so pressing back from the chat leads through them rather than out of the
            // app.
            stackBuilder.addParentStack(Menu_Message_Chat.class);
            stackBuilder.addNextIntent(intent);
        } else if (messageNumber > 1) {
            intent = new Intent(context, Menu_Message.class);
            intent.putExtra("PACKAGE_NAME", currentActivityInfo);
            intent.putExtra("CLEAR_NOTIFICATION", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Same back-stack setup for the message list screen.
            stackBuilder.addParentStack(Menu_Message.class);
            stackBuilder.addNextIntent(intent);
        }

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(resultPendingIntent);

        //SHOW NEW MESSAGE
        norrozaApplication.messageNotificationManager.notify(1, builder.build());
    }

    /**
     * Returns true only when this process's entry in the running-process list has
     * IMPORTANCE_FOREGROUND. A null list, or no entry with this pid, gives false.
     */
    private boolean isAppInForeground(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        // The process is found by pid, so no package or process name is compared.
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == myPid) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Logs the service's teardown before handing off to the base class.
        Log.d("GCMBaseIntentService_N", "Destroy");
        super.onDestroy();
    }
}
