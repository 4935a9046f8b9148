/*
 * Backs a group-chat ListView. Each entry in the shared data list is a map of GROUP_* string
 * fields, and getView copies those fields into per-position arrays, inflates one of three row
 * layouts (own message, another member's text, another member's audio) and wires up playback and
 * resend controls. Each audio row owns a CustomMediaplayer. chatMessageAudioGet prepares and
 * starts it off the UI thread, while a 100 ms Handler task keeps the seekbar and timer current. A
 * row whose id is the marker NEW_MESSAGE is rewritten to SENDDING_MESSAGE and posted by
 * groupMessagePost or audioGroupMessagePost. On 200 the row is replaced with the server id and
 * timestamp; on failure it becomes SEND_FAILURE_MESSAGE. Two counters, sendMessageThreadCount and
 * sendMessageFalureCount, are shared by these tasks to track sends in flight and rows that failed.
 */
package com.norroza.custom.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.json.JSONParser;
import com.norroza.menu.Menu_Message_GroupChat;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps views and field copies in parallel arrays indexed by list position, so index i in every
 * array refers to row i of data. getView needs every array to be exactly as long as data and
 * reallocates them all when the size differs.
 */
public class MenuMessageGroupChatListViewAdapter extends BaseAdapter {

    /**
     * Log tag, used only by the two post tasks when a send succeeds.
     */
    private static String TAG = "MenuMessageGroupChatListViewAdapter";
    private Activity activity;
    /**
     * The caller's list, stored without copying. The adapter changes it in place (set, remove and
     * the timestamp sort), so the caller's reference sees every change.
     */
    private ArrayList<HashMap<String, String>> data;
    private ListView messageChatListView;
    private EditText messageEditText;
    /**
     * Self reference, so anonymous listeners and the inner tasks can hand this adapter to
     * setAdapter without qualifying this.
     */
    private MenuMessageGroupChatListViewAdapter adapter;
    private Utilities utilities = new Utilities();
    private JSONParser jsonParser = new JSONParser();
    /**
     * screenWidth is re-read on every bind and sets the text bubble's max width.
     * sendMessageFalureCount counts rows currently marked as failed: a first failed post raises
     * it, and a successful post or a delete of a failed row lowers it.
     */
    private int screenWidth, sendMessageFalureCount;
    /**
     * Read from the USER_DATA preferences in the constructor and sent as HTTP Basic credentials by
     * both post tasks. Both are empty strings when nothing is stored.
     */
    private String userId, password;
    private ImageView[] retryOrDeleteImageView, userPicImageView, userCountryFlag;
    private TextView[] userNameTextView, messageTextView, messageTimestampTextView;
    private LinearLayout[] messageLinearLayout;
    private RelativeLayout[] audioplayerRelativeLayout;
    private CircularProgressWheel[] audioProgressBar;
    /**
     * The per-position string arrays hold copies of each row's map as last bound by getView.
     * Listeners and tasks read these copies rather than data, so they see whatever that position
     * held at its most recent bind.
     */
    public String mainUserId, mainUserFBId, mainUserProfilePic, groupId,partnerFBId, partnerProfilePic,
            message_id[], message_sender_id[], message_group_id[], message_msg_txt[], message_msg_timestamp_sent[], message_user_name[],
            message_user_country[],message_user_fb_id[], message_user_profile_pic[], message_msg_status[],message_audio_url[];
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the adapter. It runs the 100 ms progress loops, and destroyMediaPlayer clears everything
     * queued on it.
     */
    private Handler audioDurationHandler = new Handler();
    private ImageView[] audioPlayImageView;
    private SeekBar[] audioSeekbar;
    private TextView[] audioDurationTextView;
    /**
     * Clip length in milliseconds for each position, written by chatMessageAudioGet after a
     * prepare. It stays 0 until then, and it is the divisor for seekbar progress.
     */
    public long[] audioTotalDuration;
    /**
     * One player per audio row. getView creates it lazily and reuses it on later binds, so
     * playback is not lost when the row is rebuilt.
     */
    private CustomMediaplayer[] customMediaPlayer;
    /**
     * Number of post tasks between onPreExecute and onPostExecute. Each onPostExecute decrements
     * it with a guard, so it never goes below zero.
     */
    public int sendMessageThreadCount = 0;

    /**
     * Sizes every per-position array to the current data size. With an empty list all arrays have
     * length 0, and getView grows them once rows exist.
     */
    public MenuMessageGroupChatListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, ListView messageChatListView
            ,EditText messageEditText, String mainUserId, String groupId) {
        this.activity = activity;
        this.data = data;
        this.messageChatListView = messageChatListView;
        this.messageEditText = messageEditText;
        adapter = this;
        this.mainUserId = mainUserId;
        this.mainUserFBId = mainUserFBId;
        this.mainUserProfilePic = mainUserProfilePic;
        this.groupId = groupId;
        this.partnerFBId = partnerFBId;
        SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

        retryOrDeleteImageView = new ImageView[data.size()];
        userPicImageView = new ImageView[data.size()];
        userNameTextView = new TextView[data.size()];
        userCountryFlag =  new ImageView[data.size()];
        messageLinearLayout = new LinearLayout[data.size()];
        messageTextView = new TextView[data.size()];
        audioplayerRelativeLayout = new RelativeLayout[data.size()];
        audioProgressBar = new CircularProgressWheel[data.size()];
        messageTimestampTextView = new TextView[data.size()];
        message_id = new String[data.size()];
        message_sender_id = new String[data.size()];
        message_group_id = new String[data.size()];
        message_msg_txt = new String[data.size()];
        message_msg_timestamp_sent = new String[data.size()];
        message_msg_status = new String[data.size()];
        message_user_name = new String[data.size()];
        message_user_country = new String[data.size()];
        message_user_fb_id = new String[data.size()];
        message_user_profile_pic = new String[data.size()];
        message_audio_url = new String[data.size()];
        audioPlayImageView = new ImageView[data.size()];
        audioProgressBar  = new CircularProgressWheel[data.size()];
        audioSeekbar = new SeekBar[data.size()];
        audioDurationTextView = new TextView[data.size()];
        audioTotalDuration = new long[data.size()];
        customMediaPlayer = new CustomMediaplayer[data.size()];
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // The empty map is thrown away on the next line; messageThreadData always ends up as
        // data.get(position).
        HashMap<String, String> messageThreadData = new HashMap<String, String>();
        messageThreadData = data.get(position);
        // The arrays are sized to data.size() at construction. When rows have been added or
        // removed they are reallocated here. That also releases every stored player and resets every
        // audioTotalDuration entry to 0, for all rows and not just the new ones.
        if(userPicImageView.length!=data.size()){
            destroyMediaPlayer();
            retryOrDeleteImageView = new ImageView[data.size()];
            userPicImageView = new ImageView[data.size()];
            userNameTextView = new TextView[data.size()];
            userCountryFlag =  new ImageView[data.size()];
            messageLinearLayout = new LinearLayout[data.size()];
            messageTextView = new TextView[data.size()];
            audioplayerRelativeLayout = new RelativeLayout[data.size()];
            audioProgressBar = new CircularProgressWheel[data.size()];
            audioDurationTextView = new TextView[data.size()];
            audioPlayImageView = new ImageView[data.size()];
            audioSeekbar = new SeekBar[data.size()];
            messageTimestampTextView = new TextView[data.size()];
            message_id = new String[data.size()];
            message_sender_id = new String[data.size()];
            message_group_id = new String[data.size()];
            message_msg_txt = new String[data.size()];
            message_msg_timestamp_sent = new String[data.size()];
            message_msg_status = new String[data.size()];
            message_user_name = new String[data.size()];
            message_user_country = new String[data.size()];
            message_user_fb_id = new String[data.size()];
            message_user_profile_pic = new String[data.size()];
            messageThreadData = data.get(position);
            message_audio_url = new String[data.size()];
            customMediaPlayer  = new CustomMediaplayer[data.size()];
            audioTotalDuration = new long[data.size()];
            // Calling notifyDataSetChanged from inside getView asks the ListView to lay out again,
            // so rows get rebound against the freshly sized arrays.
            notifyDataSetChanged();

            NorrozaApplication.log_i("CHANGE_SIZE", "YESSSS!!!!");
        }

        // Screen width is measured on each bind so the text bubble follows rotation. For example,
        // a 1080 px wide display caps bubbles at 540 px.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        // A missing key yields null here. The later equals calls on sender id, audio URL and
        // message id need those keys to be present. A row with no audio carries the literal string
        // "null", not a Java null.
        message_id[position] = messageThreadData.get("GROUP_MESSAGE_ID");
        message_sender_id[position] = messageThreadData.get("GROUP_SENDER_ID");
        message_group_id[position] = messageThreadData.get("GROUP_MESSAGE_GROUP_ID");
        message_msg_txt[position] = messageThreadData.get("GROUP_MSG_TXT");
        message_msg_timestamp_sent[position] = messageThreadData.get("GROUP_MSG_TIMESTAMP_SENT");
        message_user_name[position] = messageThreadData.get("GROUP_USER_NAME");
        message_user_country[position] = messageThreadData.get("GROUP_USER_COUNTRY");
        message_user_fb_id[position] = messageThreadData.get("GROUP_USER_FB_ID");
        message_user_profile_pic[position] = messageThreadData.get("GROUP_USER_PROFILE_PIC");
        message_audio_url[position] = messageThreadData.get("GROUP_AUDIO_URL");

        // Each time row 0 is bound, its timestamp is sent to the chat screen's static handler
        // under LAST_MESSAGE_TIMESTAMP_TO_LOAD_PREVIOUS. The screen therefore always holds the
        // first row's timestamp as its anchor for loading earlier messages.
        if(position==0) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("LAST_MESSAGE_TIMESTAMP_TO_LOAD_PREVIOUS", message_msg_timestamp_sent[position]);
            msg.setData(bundle);
            Menu_Message_GroupChat.getLastMessageTimestampHandler.sendMessage(msg);
        }

        //Main user view
        if (message_sender_id[position].equals(mainUserId)) {
            message_msg_status[position] = messageThreadData.get("GROUP_MSG_STATUS");
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's layout attributes are not resolved
            // against the list. A new view is built on every bind because convertView is ignored.
            vi = inflater.inflate(R.layout.custom_menu_message_group_chat_main_user, null);

            messageLinearLayout[position] = (LinearLayout)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_message_linearlayout);

            messageTextView[position] = (TextView) vi
                    .findViewById(R.id.custom_menu_message_group_chat_main_user_message_textview);

            audioplayerRelativeLayout[position] = (RelativeLayout)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_audio_box);
            audioPlayImageView[position] = (ImageView)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_audio_play_imageview);
            audioProgressBar[position] = (CircularProgressWheel)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_audio_progressbar);
            audioDurationTextView[position] = (TextView)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_audio_duration_textview);

            audioSeekbar[position] = (SeekBar)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_audio_seekbar);
            messageTimestampTextView[position] = (TextView)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_message_information_timestamp_textview);
            retryOrDeleteImageView[position] = (ImageView)
                    vi.findViewById(R.id.custom_menu_message_group_chat_main_user_message_retry_or_delete_imageview);

            messageTextView[position].setMaxWidth((int) (screenWidth * 0.5));

            // Audio rows hide the text bubble. The player for the position is kept if it already
            // exists, so rebinding during playback does not detach the row from its sound.
            if(!message_audio_url[position].equals("null")) {
                if(customMediaPlayer[position] == null) {
                    customMediaPlayer[position]  = new CustomMediaplayer();
                }
                audioplayerRelativeLayout[position].setVisibility(View.VISIBLE);
                messageTextView[position].setVisibility(View.GONE);
                final SeekBar _mainUserAudioplayerSeekbar = audioSeekbar[position];
                // Consuming every touch makes the seekbar display-only, so the user cannot drag it
                // to seek.
                _mainUserAudioplayerSeekbar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                final TextView _mainUserAudioDurationTextView = audioDurationTextView[position];
                final CircularProgressWheel _mainUserAudioProgressBar = audioProgressBar[position];
                final ImageView _mainUserAudioPlayImageView = audioPlayImageView[position];

                _mainUserAudioPlayImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Before toggling this row, every other player that is playing is stopped
                        // and reset. Any other player still preparing is interrupted, so its
                        // chatMessageAudioGet resets it instead of starting it. This keeps at most
                        // one clip audible.
                        for (int i = 0; i < getCount(); i++) {
                            if (!(i == position)) {
                                if (!(customMediaPlayer[i] == null)) {
                                    if (customMediaPlayer[i].isPlaying()) {
                                        customMediaPlayer[i].stop();
                                        customMediaPlayer[i].reset();
                                        audioProgressBar[position].setVisibility(View.GONE);
                                        audioPlayImageView[position].setVisibility(View.VISIBLE);
                                    }
                                }
                                if (!(customMediaPlayer[i] == null)) {
                                    if (customMediaPlayer[i].isLoading()) {
                                        customMediaPlayer[i].interrupt();
                                        audioProgressBar[position].setVisibility(View.GONE);
                                        audioPlayImageView[position].setVisibility(View.VISIBLE);

                                    }
                                }
                            }
                            notifyDataSetChanged();
                        }
                        // A tap on a row that is playing or preparing stops it, resets it and
                        // shows the play icon again. Reset returns the player to idle, so every
                        // new play goes through a fresh chatMessageAudioGet that sets the data
                        // source and prepares again.
                        if (customMediaPlayer[position].isPlaying() || customMediaPlayer[position].isLoading()) {
                            customMediaPlayer[position].stop();
                            customMediaPlayer[position].reset();
                            _mainUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        } else {
                            new chatMessageAudioGet(customMediaPlayer[position],
                                    _mainUserAudioDurationTextView, message_audio_url[position],
                                    position).execute();
                        }

                    }
                });
                // Polling loop. While the player prepares it swaps the play icon for the spinner;
                // while it plays it shows elapsed time and progress and reposts itself; otherwise
                // it stops. Each bind posts a new loop, and the notifyDataSetChanged calls in
                // chatMessageAudioGet cause those binds, so each loading or playing state gets a
                // live loop.
                final Runnable mainUserAudioDurationTimaTask = new Runnable() {
                    @Override
                    public void run() {

                        // The spinner appears only if the prepare has not been interrupted. A
                        // prepare cancelled by tapping another row therefore keeps showing the
                        // play button.
                        if (customMediaPlayer[position].isLoading() && !customMediaPlayer[position].isInterrupted()) {
                            _mainUserAudioPlayImageView.setVisibility(View.GONE);
                            audioDurationTextView[position].setVisibility(View.INVISIBLE);
                            _mainUserAudioProgressBar.setVisibility(View.VISIBLE);
                        }
                        if (customMediaPlayer[position].isPlaying()) {
                            _mainUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(customMediaPlayer[position].getCurrentPosition()));
                            _mainUserAudioProgressBar.setVisibility(View.GONE);
                            audioDurationTextView[position].setVisibility(View.VISIBLE);
                            _mainUserAudioPlayImageView.setVisibility(View.VISIBLE);
                            _mainUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
                            // Percentage of the known duration. For example, 15000 ms into a 60000
                            // ms clip gives 15000 / 60000 * 100 = 25, a quarter of a seekbar whose
                            // max is 100.
                            float _audioProgress = (float) customMediaPlayer[position].getCurrentPosition() / audioTotalDuration[position] * 100;
                            _mainUserAudioplayerSeekbar.setProgress((int) _audioProgress);

                            //repeat yourself that again in 100 miliseconds
                            audioDurationHandler.postDelayed(this, 100);
                        } else {
                            // Ends this loop. A later bind, for example one caused by a task's
                            // notifyDataSetChanged, posts a new one.
                            audioDurationHandler.removeCallbacks(this);
                        }
                    }
                };
                audioDurationHandler.postDelayed(mainUserAudioDurationTimaTask, 100);
                // The listener is replaced on every bind, so it always refers to the latest row
                // views. At the natural end the player is reset to idle and the label goes back to
                // the full clip length.
                customMediaPlayer[position].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        customMediaPlayer[position].stop();
                        customMediaPlayer[position].reset();
                        _mainUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        _mainUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                        notifyDataSetChanged();
                    }
                });
            }else {
                messageTextView[position].setVisibility(View.VISIBLE);
                audioplayerRelativeLayout[position].setVisibility(View.GONE);
            }

            messageTextView[position].setText(message_msg_txt[position]);
            utilities.copyTextAction(activity, messageTextView[position], message_msg_txt[position]);

            //New message
            if (message_id[position].equals("NEW_MESSAGE")) {
                NorrozaApplication.log_i("NEW_MESSAGE", "RUNNING");
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("GROUP_MESSAGE_ID", "SENDDING_MESSAGE");
                hashMap.put("GROUP_SENDER_ID",  userId);
                hashMap.put("GROUP_MESSAGE_GROUP_ID", groupId);
                hashMap.put("GROUP_MSG_TXT", message_msg_txt[position]);
                hashMap.put("GROUP_MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                hashMap.put("GROUP_MSG_STATUS", "unread");
                hashMap.put("GROUP_AUDIO_URL", message_audio_url[position]);
                data.set(position, hashMap);
                notifyDataSetChanged();
                // Setting the adapter again makes the ListView drop its current rows and rebind
                // them all from the changed data.
                messageChatListView.setAdapter(this);
                notifyDataSetChanged();
                messageTimestampTextView[position].setVisibility(View.GONE);

                //Post message
                if(message_audio_url[position].equals("null")) {
                    new groupMessagePost(retryOrDeleteImageView[position], messageTimestampTextView[position],
                            data.get(position).get("GROUP_MESSAGE_ID"), groupId,
                            data.get(position).get("GROUP_MSG_TXT"), data, position, false).execute();
                }else{
                    //Audio
                    new audioGroupMessagePost(retryOrDeleteImageView[position], messageTimestampTextView[position],
                            data.get(position).get("GROUP_MESSAGE_ID"), groupId,
                            data.get(position).get("GROUP_MSG_TXT"), message_audio_url[position], data, position, false).execute();
                }
            }else if (message_id[position].equals("SENDDING_MESSAGE")) {
                NorrozaApplication.log_i("SENDDING_MESSAGE", "RUNNING");
                // A row waiting for the server hides both the retry icon and the timestamp until
                // its task finishes.
                retryOrDeleteImageView[position].setVisibility(View.GONE);
                messageTimestampTextView[position].setVisibility(View.GONE);
            } else if (message_id[position].equals("SEND_FAILURE_MESSAGE")) {
                NorrozaApplication.log_i("SEND_FAILURE_MESSAGE",  "RUNNING");
                // A failed row shows the retry or delete icon in place of the timestamp. Tapping
                // it opens a two-item dialog, and the choice is matched by comparing the item text
                // with the resolved strings.
                retryOrDeleteImageView[position].setVisibility(View.VISIBLE);
                messageTimestampTextView[position].setVisibility(View.GONE);
                retryOrDeleteImageView[position].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_info);
                        materialDialog.title(activity.getApplicationContext().getResources()
                                .getString(R.string.send_message_failure_string));
                        final String resend = activity.getApplicationContext().getResources().getString(R.string.resend_string);
                        final String delete = activity.getApplicationContext().getResources().getString(R.string.delete_string);
                        final CharSequence[] items = {resend, delete};
                        materialDialog.items(items);
                        materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                        materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // Resend uses the audio post for audio rows and the text post
                                // otherwise, with isResend true so that a
                                // repeated failure is not counted twice. The row still carries
                                // SEND_FAILURE_MESSAGE, so onPreExecute flips it back to sending.
                                if (items[i].equals(resend)) {
                                    NorrozaApplication.log_i("RESEND_POSITION", String.valueOf(position));
                                    NorrozaApplication.log_i("RESEND_TXT", message_msg_txt[position]);

                                    //Post message
                                    if (message_audio_url[position].equals("null")) {
                                        new groupMessagePost(retryOrDeleteImageView[position], messageTimestampTextView[position],
                                                message_id[position], groupId,
                                                message_msg_txt[position], data, position, true).execute();
                                    } else {
                                        new audioGroupMessagePost(retryOrDeleteImageView[position], messageTimestampTextView[position],
                                                message_id[position], groupId,
                                                message_msg_txt[position], message_audio_url[position], data, position, true).execute();
                                    }
                                } else if (items[i].equals(delete)) {
                                    NorrozaApplication.log_i("DELETE_POSITION", String.valueOf(position));
                                    NorrozaApplication.log_i("DELETE_TXT", message_msg_txt[position]);
                                    // beforeSize is the last valid index before removal. Deleting
                                    // the last row scrolls to the new end; deleting an earlier row
                                    // selects position + 1. For example, removing index 2 of 5
                                    // selects index 3 of the 4 rows left.
                                    int beforeSize = data.size() - 1;
                                    data.remove(position);
                                    notifyDataSetChanged();
                                    messageChatListView.setAdapter(adapter);
                                    if (position == beforeSize) {
                                        messageChatListView.setSelection(data.size());
                                    } else if (position < beforeSize) {
                                        messageChatListView.setSelection(position + 1);
                                    }
                                    // The deleted row was a failed one, so one failed row is no
                                    // longer counted.
                                    sendMessageFalureCount--;
                                }
                            }

                        });

                        materialDialog.show();
                    }
                });
            } else {
                // A delivered message shows a readable form of its stored Unix timestamp.
                // Long.parseLong throws if that stored value is not numeric.
                messageTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(message_msg_timestamp_sent[position])));
            }
        } else {
            //targetUser View
            message_msg_status[position] = messageThreadData.get("GROUP_MSG_STATUS");
            // Messages from other members use the audio layout or the text layout, chosen by the
            // audio URL. Both layouts show name, country flag and picture, and tapping the picture
            // opens the sender's profile.
            if(!message_audio_url[position].equals("null")) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.custom_menu_message_group_chat_target_user_audio, null);
                userPicImageView[position] = (ImageView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_user_pic_imageview);

                userNameTextView[position] = (TextView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_name_textview);

                userCountryFlag[position] = (ImageView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_country_flag_imageview);

                userNameTextView[position].setText(message_user_name[position]);
                utilities.setCountryFlag(message_user_country[position],userCountryFlag[position]);

                userPicImageView[position].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile screen opens only when utilities.isConnectedToNetwork
                        // returns true; the sender's id goes to it under the ID extra.
                        if (utilities.isConnectedToNetwork(activity,
                                activity.findViewById(R.id.custom_menu_group_message_chat_main_relativelayout),
                                true)) {
                            Intent intent = new Intent(activity, BrowseUserProfile.class);
                            Bundle b = new Bundle();
                            b.putString("ID", message_sender_id[position]);
                            intent.putExtras(b);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }
                });
                messageTimestampTextView[position] = (TextView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_message_information_timestamp_textview);

                messageTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(message_msg_timestamp_sent[position])));

                if(customMediaPlayer[position] == null) {
                    customMediaPlayer[position] = new CustomMediaplayer();

                }
                audioDurationTextView[position] = (TextView)
                        vi.findViewById(R.id.custom_menu_message_group_chat_target_user_audio_duration_textview);
                // Shows the last known clip length, which is 0 until this position has been
                // prepared once in this adapter.
                audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                final TextView _targetUserAudioDurationTextView = audioDurationTextView[position];
                audioSeekbar[position] = (SeekBar)
                        vi.findViewById(R.id.custom_menu_message_group_chat_target_user_audio_seekbar);
                final SeekBar _targetUserAudioSeekbar = audioSeekbar[position];
                _targetUserAudioSeekbar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                audioProgressBar[position] = (CircularProgressWheel)
                        vi.findViewById(R.id.custom_menu_message_group_chat_target_user_audio_progressbar);
                final CircularProgressWheel _targetUserAudioProgressBar = audioProgressBar[position];

                audioPlayImageView[position] = (ImageView)
                        vi.findViewById(R.id.custom_menu_message_group_chat_target_user_audio_play_button);
                final ImageView _targetUserAudioPlayImageView = audioPlayImageView[position];
                // Same toggle as on an own-message row, except that stopping this row also hides
                // the spinner and brings back the play button.
                _targetUserAudioPlayImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        for (int i = 0; i < getCount(); i++) {
                            if (!(i == position)) {
                                if (!(customMediaPlayer[i] == null)) {
                                    if (customMediaPlayer[i].isPlaying()) {
                                        customMediaPlayer[i].stop();
                                        customMediaPlayer[i].reset();
                                        audioProgressBar[position].setVisibility(View.GONE);
                                        audioPlayImageView[position].setVisibility(View.VISIBLE);
                                    }
                                }
                                if (!(customMediaPlayer[i] == null)) {
                                    if (customMediaPlayer[i].isLoading()) {
                                        customMediaPlayer[i].interrupt();
                                        audioProgressBar[position].setVisibility(View.GONE);
                                        audioPlayImageView[position].setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            notifyDataSetChanged();
                        }
                        if (customMediaPlayer[position].isPlaying() || customMediaPlayer[position].isLoading()) {
                            customMediaPlayer[position].stop();
                            customMediaPlayer[position].reset();
                            _targetUserAudioProgressBar.setVisibility(View.GONE);
                            _targetUserAudioPlayImageView.setVisibility(View.VISIBLE);
                            _targetUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        } else {
                            new chatMessageAudioGet(customMediaPlayer[position],
                                    _targetUserAudioDurationTextView, message_audio_url[position], position).execute();
                        }


                    }
                });
                // Same polling loop as on an own-message row, bound to this row's views. It also
                // depends on rebinds to be started again after it stops.
                final Runnable targetUserAudioDurationTimaTask = new Runnable() {
                    @Override
                    public void run() {

                        if (customMediaPlayer[position].isLoading() && !customMediaPlayer[position].isInterrupted()) {
                            _targetUserAudioPlayImageView.setVisibility(View.GONE);
                            audioDurationTextView[position].setVisibility(View.INVISIBLE);
                            _targetUserAudioProgressBar.setVisibility(View.VISIBLE);
                        }
                        if (customMediaPlayer[position].isPlaying()) {
                            _targetUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(customMediaPlayer[position].getCurrentPosition()));
                            _targetUserAudioProgressBar.setVisibility(View.GONE);
                            audioDurationTextView[position].setVisibility(View.VISIBLE);
                            _targetUserAudioPlayImageView.setVisibility(View.VISIBLE);
                            _targetUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
                            float _audioProgress = (float) customMediaPlayer[position].getCurrentPosition() / audioTotalDuration[position] * 100;
                            _targetUserAudioSeekbar.setProgress((int) _audioProgress);

                            //repeat yourself that again in 100 miliseconds
                            audioDurationHandler.postDelayed(this, 100);
                        } else {
                            audioDurationHandler.removeCallbacks(this);
                        }
                    }
                };
                audioDurationHandler.postDelayed(targetUserAudioDurationTimaTask, 100);
                customMediaPlayer[position].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        customMediaPlayer[position].stop();
                        customMediaPlayer[position].reset();
                        _targetUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        _targetUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                        notifyDataSetChanged();

                    }
                });

                // The picture is set after the listeners, from the profile picture value and the
                // id stored for this row.
                utilities.setUserPicture(message_user_profile_pic[position], message_user_fb_id[position], userPicImageView[position]);
            }else{
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.custom_menu_message_group_chat_target_user, null);

                userPicImageView[position] = (ImageView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_user_pic_imageview);

                userNameTextView[position] = (TextView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_name_textview);

                userCountryFlag[position] = (ImageView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_country_flag_imageview);

                userNameTextView[position].setText(message_user_name[position]);
                utilities.setCountryFlag(message_user_country[position],userCountryFlag[position]);

                userPicImageView[position].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (utilities.isConnectedToNetwork(activity,
                                activity.findViewById(R.id.custom_menu_group_message_chat_main_relativelayout),
                                true)) {
                            Intent intent = new Intent(activity, BrowseUserProfile.class);
                            Bundle b = new Bundle();
                            b.putString("ID", message_sender_id[position]);
                            intent.putExtras(b);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    }
                });

                messageTextView[position] = (TextView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_message_textview);

                messageTimestampTextView[position] = (TextView) vi
                        .findViewById(R.id.custom_menu_message_group_chat_target_user_message_information_timestamp_textview);

                messageTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(message_msg_timestamp_sent[position])));
                messageTextView[position].setMaxWidth((int) (screenWidth * 0.5));
                messageTextView[position].setText(message_msg_txt[position]);
                utilities.copyTextAction(activity, messageTextView[position], message_msg_txt[position]);

                utilities.setUserPicture(message_user_profile_pic[position], message_user_fb_id[position], userPicImageView[position]);

            }
        }
        NorrozaApplication.log_i("TRACK_VIEW_POSITION: ", String.valueOf(position));
        return vi;
    }

    /**
     * Stops every playing player and returns it to idle, and interrupts any player still preparing
     * so chatMessageAudioGet resets it instead of starting it. Unlike destroyMediaPlayer, the
     * players stay allocated and reusable.
     */
    public void stopAndResetMediaPlayer(){
        for(int i =0; i<getCount(); i++){
            if(!(customMediaPlayer[i]==null)) {
                if (customMediaPlayer[i].isPlaying()) {
                    customMediaPlayer[i].stop();
                    customMediaPlayer[i].reset();
                    notifyDataSetChanged();
                } else if (!(customMediaPlayer[i] == null)) {
                    if (customMediaPlayer[i].isLoading()) {
                        customMediaPlayer[i].interrupt();
                    }
                }
            }
        }
    }

    /**
     * Playing players are stopped and released, idle ones released. A player still preparing is
     * flagged with needToKill, and chatMessageAudioGet.onPostExecute releases it once prepare
     * returns.
     */
    public void destroyMediaPlayer(){
        // Dropping every queued runnable first keeps the polling loops from querying players that
        // are about to be released.
        audioDurationHandler.removeCallbacksAndMessages(null);
        for(int i =0; i<customMediaPlayer.length; i++){
            if(!(customMediaPlayer[i]==null)) {
                if (customMediaPlayer[i].isPlaying()) {
                    customMediaPlayer[i].stop();
                    customMediaPlayer[i].release();
                }else if (!(customMediaPlayer[i] == null)) {
                    if (customMediaPlayer[i].isLoading()) {
                        customMediaPlayer[i].needToKill();
                    } else {
                        customMediaPlayer[i].release();
                    }
                }
            }
        }
    }

    /**
     * Prepares one position's player on a background thread. Back on the UI thread it uses the
     * player's flags (interrupted, kill needed, exception) to start, reset or release it. position
     * indexes audioTotalDuration, so the task must be built with the same position as the player
     * it receives.
     */
    private class chatMessageAudioGet extends AsyncTask<Void, Void, CustomMediaplayer> {

        CustomMediaplayer customMediaplayer = null;
        TextView audioDurationTextView = null;
        String audioPath = null;
        int position;
        public chatMessageAudioGet(CustomMediaplayer cmp, TextView text, String audio, int position){
            customMediaplayer = cmp;
            audioDurationTextView = text;
            audioPath = audio;
            this.position = position;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        protected void onPreExecute() {
            // The player is marked as loading before prepare so the polling loop shows the spinner
            // and taps on other rows can interrupt it. The rebind posts that loop.
            customMediaplayer.loading();
            notifyDataSetChanged();
        }

        @Override
        protected CustomMediaplayer doInBackground(Void... arg0) {
            // prepare is synchronous and can block while buffering, which is why it runs here. Any
            // of the four exceptions is recorded with causeException instead of failing the task,
            // so onPostExecute always receives the player.
            try {
                customMediaplayer.setDataSource(audioPath);
                customMediaplayer.prepare(); // might take long! (for buffering, etc)
            } catch (IllegalArgumentException e) {
                customMediaplayer.causeException();
                e.printStackTrace();
            } catch (SecurityException e) {
                customMediaplayer.causeException();
                e.printStackTrace();
            } catch (IllegalStateException e) {
                customMediaplayer.causeException();
                e.printStackTrace();
            } catch (IOException e) {
                customMediaplayer.causeException();
                e.printStackTrace();
            }
            return customMediaplayer;
        }

        @Override
        protected void onPostExecute(CustomMediaplayer customMediaplayer) {
            // Interrupted during prepare: if a kill was also requested, the player is reset and
            // released. Otherwise the prepared length is kept for the label and the player is
            // reset without playing. For example, a 45000 ms clip stores 45000 for later seekbar
            // maths.
            if(customMediaplayer.isInterrupted()){
                if(customMediaplayer.isKillNeeded()){
                    customMediaplayer.reset();
                    customMediaplayer.release();
                }else {
                    audioTotalDuration[position] = customMediaplayer.getDuration();
                    audioDurationTextView.setVisibility(View.VISIBLE);
                    audioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                    customMediaplayer.reset();
                }
            }else {
                // Not interrupted: a pending kill releases the player. A failed prepare resets it
                // and shows the last known length only when it is nonzero. A successful prepare
                // records the length and starts playback.
                if(customMediaplayer.isKillNeeded()){
                    customMediaplayer.release();
                }else if(customMediaplayer.isException()){
                    audioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                    if (!(audioTotalDuration[position] == 0))
                        audioDurationTextView.setVisibility(View.VISIBLE);
                    customMediaplayer.reset();
                    if(customMediaplayer.isKillNeeded()){
                        customMediaplayer.release();
                    }
                }else {
                    audioDurationTextView.setVisibility(View.VISIBLE);
                    audioTotalDuration[position] = customMediaplayer.getDuration();
                    if (customMediaplayer.isInterrupted()) {
                        customMediaplayer.reset();
                        if (customMediaplayer.isKillNeeded()) {
                            customMediaplayer.release();
                        }
                    }else {
                        if(customMediaplayer.isKillNeeded()){
                            customMediaplayer.release();
                        }else {
                            customMediaplayer.start();
                        }
                    }
                }
            }
            // The rebind this triggers posts the polling loop that shows elapsed time once
            // playback has started.
            notifyDataSetChanged();
        }
    }

    /**
     * Uploads one of the user's own audio messages as a multipart form and updates the row from
     * the outcome. A 200 gives the server id and timestamp, a 403 gives a quota dialog, and
     * anything else gives SEND_FAILURE_MESSAGE with a retry icon. It writes to the retry icon and
     * timestamp view captured at bind time.
     */
    private class audioGroupMessagePost  extends AsyncTask<Void, Void, String> {
        /**
         * Kept as the result for 400, 403 and 500. onPostExecute only checks that the result is
         * non-null and then switches on status_code.
         */
        String api = "MESSAGE_POST";
        String msg_id, receiver_id, msg_txt, audioPath;
        ImageView retryImageView;
        TextView timestampTextView;
        ArrayList<HashMap<String, String>> data;
        int position;
        boolean isResend;
        /**
         * HTTP status, or 0 for timeouts, other exceptions and any unlisted code. onPostExecute
         * switches on it, so 0, 400 and 500 all take the failure branch.
         */
        int status_code;
        public audioGroupMessagePost(ImageView retryImageView, TextView timestampTextView, String msg_id, String receiver_id, String msg_txt,
                                     String path, ArrayList<HashMap<String, String>> data, int position, boolean isResend){
            this.retryImageView = retryImageView;
            this.timestampTextView = timestampTextView;
            this.receiver_id = receiver_id;
            this.msg_id = msg_id;
            this.msg_txt = msg_txt;
            this.data = data;
            this.audioPath = path;
            this.position = position;
            this.isResend = isResend;
        }

        @Override
        protected void onPreExecute() {
            NorrozaApplication.log_i("AUDIO_MESSAGE_POST", "RUNNING");
            // A resend of a failed row first turns it back into a sending row with a fresh local
            // timestamp and scrolls the list to it.
            if(msg_id.equals("SEND_FAILURE_MESSAGE")){
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("GROUP_MESSAGE_ID", "SENDDING_MESSAGE");
                hashMap.put("GROUP_SENDER_ID", userId);
                hashMap.put("GROUP_MESSAGE_GROUP_ID", groupId);
                hashMap.put("GROUP_MSG_TXT", msg_txt);
                hashMap.put("GROUP_MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                hashMap.put("GROUP_MSG_STATUS", "unread");
                hashMap.put("GROUP_AUDIO_URL", audioPath);
                data.set(position, hashMap);
                notifyDataSetChanged();
                messageChatListView.setAdapter(adapter);
                messageChatListView.setSelection(position);
            }
            // Counted here and decremented in onPostExecute, so the sort there can tell whether
            // other sends are still pending.
            sendMessageThreadCount++;
            retryImageView.setVisibility(View.GONE);
            timestampTextView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String JSON="";
            try {
                MediaType MEDIA_TYPE_AUDIO = MediaType.parse("audio/*");

                OkHttpClient client = new OkHttpClient();
                // Connecting may take up to 10 s and reading up to 30 s. Exceeding either raises
                // SocketTimeoutException, which is mapped to status 0.
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                URL url;
                url = new URL("https://dynamic.api-host.example/api/groupmessage/");
                // Whenever an audio path is present, msg_txt is replaced with a fixed string
                // resource. On success the row then stores that resource text, not what was typed.
                if(!audioPath.equals("null") && !audioPath.equals("")){
                    msg_txt = activity.getApplicationContext().getResources()
                            .getString(R.string.menu_message_chat_play_audio_warning_update_version_identifier_string);
                }
                // The text-only body is built first and replaced by one with an audio part only
                // when the file exists. A missing file is posted without audio instead of failing.
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("group_id", groupId)
                        .addFormDataPart("msg_txt", msg_txt)
                        .build();
                if(!audioPath.equals("null")) {
                    File audio = new File(audioPath);
                    if (audio.exists()) {
                        requestBody = new MultipartBuilder()
                                .type(MultipartBuilder.FORM)
                                .addFormDataPart("group_id", groupId)
                                .addFormDataPart("msg_txt", msg_txt)
                                .addFormDataPart("audio", "audio.3gp", RequestBody.create(MEDIA_TYPE_AUDIO, audio))
                                .build();
                    }
                }
                // Basic credentials from the stored user id and token go into the Authorization
                // header of every post.
                String authvalue = Credentials.basic(userId, password);

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Authorization", authvalue)
                        .build();

                Response response = client.newCall(request).execute();

                // An HTTP status is never 0, so this branch runs for every response. A 200 keeps
                // the body as JSON, the three listed errors keep their code, and any other code is
                // reduced to 0.
                if ((status_code = response.code()) != 0) {
                    if (status_code == 200) {
                        // The response body can be read only once; the whole string is kept for
                        // onPostExecute to parse.
                        JSON = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "A new question has been successfully posted.");
                        NorrozaApplication.log_i("JSON", JSON);
                    } else if (!(status_code == 200)) {
                        switch (status_code) {
                            case 400:
                                JSON = api;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                                break;
                            case 403:
                                JSON = api;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Contact Quota Exceeded");
                                break;
                            case 500:
                                JSON = api;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                                break;
                            default:
                                JSON = "SW";
                                status_code = 0;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        }
                    }
                }


            } catch (SocketTimeoutException e) {
                // SocketTimeoutException and FileNotFoundException are both IOExceptions, so they
                // must come before the general Exception handler to get their own markers. Every
                // handler sets status_code to 0.
                JSON = "CTE";
                status_code = 0;
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            } catch (FileNotFoundException e) {
                JSON = "FNF";
                status_code=0;
                NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
            } catch (Exception e) {
                JSON = "SW";
                status_code = 0;
                NorrozaApplication.log_i("Exception: ", e.toString());
            }
            return JSON;
        }


        @Override
        protected void onPostExecute(String JSON) {
            // doInBackground starts from an empty string and never returns null, so this branch
            // and the thread-count decrement run for every finished task.
            if (JSON != null) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                switch (status_code) {
                    case 200:
                        NorrozaApplication.log_i(TAG, "Audio group message post successful");
                        // This local msg_id shadows the field that held the pending marker. From
                        // here the row uses the server's id and timestamp.
                        String msg_id = jsonParser.getJSONObjectResults(JSON, "msg_id");
                        String timestamp = jsonParser.getJSONObjectResults(JSON, "timestamp");
                        NorrozaApplication.log_i("msg_id", msg_id);
                        NorrozaApplication.log_i("timestamp", timestamp);
                        hashMap.put("GROUP_MESSAGE_ID", msg_id);
                        hashMap.put("GROUP_SENDER_ID", userId);
                        hashMap.put("GROUP_RECEIVER_ID", receiver_id);
                        hashMap.put("GROUP_MSG_TXT", msg_txt);
                        hashMap.put("GROUP_MSG_TIMESTAMP_SENT", timestamp);
                        hashMap.put("GROUP_MSG_STATUS", "unread");
                        hashMap.put("GROUP_AUDIO_URL", audioPath);
                        data.set(position, hashMap);
                        notifyDataSetChanged();
                        // Runs only when more than one row has failed and this task is the only
                        // one still counted, since its own decrement comes later. The list is
                        // bubble-sorted by timestamp, ascending, because resent rows got new local
                        // timestamps. For example, 100, 300, 200 becomes 100, 200, 300. Every row
                        // needs a numeric timestamp or parseLong throws.
                        if (sendMessageFalureCount > 1 && sendMessageThreadCount <= 1) {
                            for (int i = 0; i < data.size(); i++) {
                                for (int j = 0; j < data.size() - 1; j++) {
                                    if (Long.parseLong(data.get(j).get("GROUP_MSG_TIMESTAMP_SENT")) > Long.parseLong(data.get(j + 1).get("GROUP_MSG_TIMESTAMP_SENT"))) {
                                        HashMap<String, String> sort_hashmap = data.get(j);
                                        data.set(j, data.get(j + 1));
                                        data.set(j + 1, sort_hashmap);
                                    }
                                }
                            }
                        }
                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);
                        // The captured view gets the raw server timestamp; the next bind replaces
                        // the row with a new view showing the formatted time.
                        timestampTextView.setText(timestamp);
                        retryImageView.setVisibility(View.GONE);
                        timestampTextView.setVisibility(View.VISIBLE);
                        // Guarded so that a success on a row that was never counted as failed does
                        // not push the count below zero.
                        if (sendMessageFalureCount > 0) {
                            sendMessageFalureCount--;
                        }
                        break;
                    // Quota reached. A non-cancelable dialog fills in max_contacts_day from the
                    // level configuration for the stored USER_LEVEL, which defaults to 1, and
                    // falls back to empty content if formatting fails. The row stays a sending row
                    // and the failure count does not change.
                    case 403:
                        SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        int user_level = userData.getInt("USER_LEVEL", 1);
                        JSONObject jsonObject = utilities.getLevelConfigurationJSONObject(user_level, userData);
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_info);
                        materialDialog.title
                                (activity.getApplicationContext().getResources()
                                        .getString(R.string.status_403_message_post_title_string));

                        try {
                            materialDialog.content
                                    (activity.getApplicationContext().getResources()
                                            .getString(R.string.status_403_message_post_message_string,
                                                    jsonObject.get("max_contacts_day"),
                                                    String.valueOf(user_level)));
                        } catch (Resources.NotFoundException e) {
                            materialDialog.content
                                    ("");
                            e.printStackTrace();
                        } catch (JSONException e) {
                            materialDialog.content
                                    ("");
                            e.printStackTrace();
                        }
                        materialDialog.cancelable(false);
                        materialDialog.positiveText(activity.getApplicationContext().getResources().getString(android.R.string.ok));
                        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);

                        materialDialog.buttonRippleColorRes(R.color.dialogRipple);

                        // Any exception from show is caught and only printed, so the task still
                        // reaches the thread-count decrement.
                        try {
                            materialDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Every other outcome (status 0, 400 or 500) marks the row failed with a
                        // new local timestamp, keeps the audio path for a resend and re-enables
                        // the compose field. A failure is counted only on a first attempt, so
                        // repeated resends of one row add nothing.
                        retryImageView.setVisibility(View.VISIBLE);
                        hashMap.put("GROUP_MESSAGE_ID", "SEND_FAILURE_MESSAGE");
                        hashMap.put("GROUP_SENDER_ID", userId);
                        hashMap.put("GROUP_MESSAGE_GROUP_ID", groupId);
                        hashMap.put("GROUP_MSG_TXT", message_msg_txt[position]);
                        hashMap.put("GROUP_MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                        hashMap.put("GROUP_MSG_STATUS", "unread");
                        hashMap.put("GROUP_AUDIO_URL", audioPath);
                        data.set(position, hashMap);
                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);
                        notifyDataSetChanged();
                        if (!isResend) {
                            sendMessageFalureCount++;
                        }
                        messageEditText.setEnabled(true);
                }
                // Runs after every branch, including 403, so this post no longer counts as in
                // flight.
                if(sendMessageThreadCount>0){
                    sendMessageThreadCount--;
                }
            }
        }
    }

    /**
     * Text-only counterpart of audioGroupMessagePost, with the same lifecycle, counters, sorting
     * and outcome handling. The form carries only group_id and msg_txt, every row it writes has
     * the audio URL string "null", and its 403 dialog is not set non-cancelable.
     */
    private class groupMessagePost  extends AsyncTask<Void, Void, String> {
        String api = "MESSAGE_POST";
        String msg_id, receiver_id, msg_txt;
        ArrayList<HashMap<String, String>> data;
        boolean isResend;
        int position, status_code;
        ImageView retryImageView;
        TextView timestampTextView;
        public groupMessagePost(ImageView retryImageView, TextView timestampTextView,
                                String msg_id, String receiver_id, String msg_txt,
                                ArrayList<HashMap<String, String>> data, int position, boolean isResend){
            this.retryImageView = retryImageView;
            this.timestampTextView = timestampTextView;
            this.receiver_id = receiver_id;
            this.msg_id = msg_id;
            this.msg_txt = msg_txt;
            this.data = data;
            this.position = position;
            this.isResend = isResend;
        }

        @Override
        protected void onPreExecute() {
            NorrozaApplication.log_i("MESSAGE_POST", "RUNNING");
            // A resend of a failed row first turns it back into a sending row with a fresh local
            // timestamp and scrolls the list to it.
            if(msg_id.equals("SEND_FAILURE_MESSAGE")){
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("GROUP_MESSAGE_ID", "SENDDING_MESSAGE");
                hashMap.put("GROUP_SENDER_ID", userId);
                hashMap.put("GROUP_MESSAGE_GROUP_ID", groupId);
                hashMap.put("GROUP_MSG_TXT", msg_txt);
                hashMap.put("GROUP_MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                hashMap.put("GROUP_MSG_STATUS", "unread");
                // The string "null" is what getView checks to treat the row as text.
                hashMap.put("GROUP_AUDIO_URL", "null");
                data.set(position, hashMap);
                notifyDataSetChanged();
                messageChatListView.setAdapter(adapter);
                messageChatListView.setSelection(position);
            }
            // Counted here and decremented in onPostExecute, so the sort in either task can tell
            // whether other sends are still pending.
            sendMessageThreadCount++;
            retryImageView.setVisibility(View.GONE);
            timestampTextView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String JSON="";
            try {

                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                URL url;
                url = new URL("https://dynamic.api-host.example/api/groupmessage/");
                // Only group id and text are posted. The group id comes from the adapter field,
                // not from receiver_id.
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("group_id", groupId)
                        .addFormDataPart("msg_txt", msg_txt)
                        .build();
                String authvalue = Credentials.basic(userId, password);

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Authorization", authvalue)
                        .build();

                Response response = client.newCall(request).execute();

                // An HTTP status is never 0, so this branch runs for every response. A 200 keeps
                // the body, the three listed errors keep their code, and anything else becomes 0.
                if ((status_code = response.code()) != 0) {
                    if (status_code == 200) {
                        JSON = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "A new question has been successfully posted.");
                        NorrozaApplication.log_i("JSON", JSON);
                    } else if (!(status_code == 200)) {
                        switch (status_code) {
                            case 400:
                                JSON = api;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                                break;
                            case 403:
                                JSON = api;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Contact Quota Exceeded");
                                break;
                            case 500:
                                JSON = api;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                                break;
                            default:
                                JSON = "SW";
                                status_code = 0;
                                NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        }
                    }
                }


            } catch (SocketTimeoutException e) {
                // Both specific exceptions are IOExceptions and must come before the general
                // handler. Every handler sets status_code to 0, which sends the row to the failure
                // branch.
                JSON = "CTE";
                status_code = 0;
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
            } catch (FileNotFoundException e) {
                JSON = "FNF";
                status_code=0;
                NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
            } catch (Exception e) {
                JSON = "SW";
                status_code = 0;
                NorrozaApplication.log_i("Exception: ", e.toString());
            }
            return JSON;
        }


        @Override
        protected void onPostExecute(String JSON) {
            // The result is never null, so the thread-count decrement after the switch always
            // runs.
            if (JSON != null) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                switch (status_code) {
                    case 200:
                        NorrozaApplication.log_i(TAG, "Group message post successful");
                        // From here the row takes the server's id and timestamp; this local msg_id
                        // shadows the field that held the pending marker.
                        String msg_id = jsonParser.getJSONObjectResults(JSON, "msg_id");
                        String timestamp = jsonParser.getJSONObjectResults(JSON, "timestamp");
                        NorrozaApplication.log_i("msg_id", msg_id);
                        NorrozaApplication.log_i("timestamp", timestamp);
                        hashMap.put("GROUP_MESSAGE_ID", msg_id);
                        hashMap.put("GROUP_SENDER_ID", userId);
                        hashMap.put("GROUP_RECEIVER_ID", receiver_id);
                        hashMap.put("GROUP_MSG_TXT", msg_txt);
                        hashMap.put("GROUP_MSG_TIMESTAMP_SENT", timestamp);
                        hashMap.put("GROUP_MSG_STATUS", "unread");
                        hashMap.put("GROUP_AUDIO_URL", "null");
                        data.set(position, hashMap);
                        notifyDataSetChanged();
                        // Only when more than one row has failed and no other send is still
                        // counted, the list is bubble-sorted by ascending timestamp so resent rows
                        // with newer local times move into place.
                        if (sendMessageFalureCount > 1 && sendMessageThreadCount <= 1) {
                            for (int i = 0; i < data.size(); i++) {
                                for (int j = 0; j < data.size() - 1; j++) {
                                    if (Long.parseLong(data.get(j).get("GROUP_MSG_TIMESTAMP_SENT")) > Long.parseLong(data.get(j + 1).get("GROUP_MSG_TIMESTAMP_SENT"))) {
                                        HashMap<String, String> sort_hashmap = data.get(j);
                                        data.set(j, data.get(j + 1));
                                        data.set(j + 1, sort_hashmap);
                                    }
                                }
                            }
                        }
                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);
                        timestampTextView.setText(timestamp);
                        retryImageView.setVisibility(View.GONE);
                        timestampTextView.setVisibility(View.VISIBLE);
                        if (sendMessageFalureCount > 0) {
                            sendMessageFalureCount--;
                        }
                        break;
                    // Quota reached. The dialog fills in max_contacts_day for the stored
                    // USER_LEVEL, which defaults to 1, and falls back to empty content if
                    // formatting fails. The row stays a sending row.
                    case 403:
                        SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        int user_level = userData.getInt("USER_LEVEL", 1);
                        JSONObject jsonObject = utilities.getLevelConfigurationJSONObject(user_level, userData);
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_info);
                        materialDialog.title
                                (activity.getApplicationContext().getResources()
                                        .getString(R.string.status_403_message_post_title_string));

                        try {
                            materialDialog.content
                                    (activity.getApplicationContext().getResources()
                                            .getString(R.string.status_403_message_post_message_string,
                                                    jsonObject.get("max_contacts_day"),
                                                    String.valueOf(user_level)));
                        } catch (Resources.NotFoundException e) {
                            materialDialog.content
                                    ("");
                            e.printStackTrace();
                        } catch (JSONException e) {
                            materialDialog.content
                                    ("");
                            e.printStackTrace();
                        }
                        materialDialog.positiveText(activity.getApplicationContext().getResources().getString(android.R.string.ok));
                        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);

                        materialDialog.buttonRippleColorRes(R.color.dialogRipple);

                        try {
                            materialDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Every other outcome marks the row failed with a fresh local timestamp
                        // and re-enables the compose field. A failure is counted only on a first
                        // attempt, so resends do not count it again.
                        retryImageView.setVisibility(View.VISIBLE);
                        hashMap.put("GROUP_MESSAGE_ID", "SEND_FAILURE_MESSAGE");
                        hashMap.put("GROUP_SENDER_ID", userId);
                        hashMap.put("GROUP_MESSAGE_GROUP_ID", groupId);
                        hashMap.put("GROUP_MSG_TXT", message_msg_txt[position]);
                        hashMap.put("GROUP_MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                        hashMap.put("GROUP_MSG_STATUS", "unread");
                        hashMap.put("GROUP_AUDIO_URL", "null");
                        data.set(position, hashMap);
                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);
                        notifyDataSetChanged();
                        if (!isResend) {
                            sendMessageFalureCount++;
                        }
                        messageEditText.setEnabled(true);
                }
                // Runs after every branch, so this post no longer counts as in flight.
                if(sendMessageThreadCount>0){
                    sendMessageThreadCount--;
                }
            }
        }
    }
}
