/*
 * Turns each message map in a shared list into a chat row, with an outgoing layout when SENDER_ID
 * matches the main user and an incoming text or audio layout when it matches the partner. getView
 * caches each row's widgets and fields in parallel arrays indexed by position, and rebuilds them
 * all whenever the list size changes. A row whose id is the NEW_MESSAGE marker starts messagePost
 * or audioMessagePost, which rewrite that row from the server's reply. Audio rows each own a
 * CustomMediaplayer, which chatMessageAudioGet loads before a 100 ms handler task drives the
 * duration label and seekbar.
 */
package com.norroza.custom.adapter;

import static com.norroza.application.NorrozaApplication.log_i;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.json.JSONParser;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuMessageChatListViewAdapter extends BaseAdapter
{
    private static String TAG = "MenuMessageChatListViewAdapter";

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Self reference, so anonymous listeners and the inner tasks can hand this adapter back to
     * messageChatListView.setAdapter.
     */
    private MenuMessageChatListViewAdapter adapter;

    /**
     * Recomputed from the display metrics on every getView call; message bubbles are capped at
     * half of it.
     */
    private int screenWidth;

    private ListView messageChatListView;

    private Utilities utilities = new Utilities();
    private JSONParser jsonParser = new JSONParser();
    /**
     * Created when the adapter is constructed and shared by every row's progress task.
     * removeCallbacksAndMessages(null) in getView's resize block and in destroyMediaPlayer cancels
     * all of those tasks at once.
     */
    private Handler audioDurationHandler = new Handler();

    /**
     * Read from the USER_DATA preferences in the constructor. Both feed the Basic Authorization
     * header of each post, and userId becomes SENDER_ID in the row maps that the tasks rebuild.
     */
    private String userId, password;

    public String mainUserId, mainUserFBId, mainUserProfilePic;
    public String partnerId, partnerFBId, partnerProfilePic;
    /**
     * Number of post tasks in flight. Each task's onPreExecute increments it and its onPostExecute
     * decrements it, never below zero. The success branches read it to sort only when this is the
     * last send running.
     */
    public int sendMessageThreadCount = 0;
    /**
     * Pending failed sends. The default branch of a post task raises it only for a first attempt
     * (isResend false). A successful post lowers it with a floor of zero, and deleting a failed
     * row lowers it too.
     */
    private int sendMessageFalureCount = 0;

    /**
     * Per-row arrays, all indexed by list position and sized to data.size(). getView overwrites
     * slot position each time it builds that row, so a slot holds the widgets of the last view
     * built for that position, or null if the row was never drawn or its layout lacks that widget.
     */
    private ImageView[] retryOrDeleteImageView, userPicImageView;
    private LinearLayout[] messageLinearLayout;
    private TextView[] messageTextView, messageTimestampTextView, messageReadTextView;
    /**
     * Fields parsed from each row's map on every getView call. message_msg_status is only filled
     * for rows whose sender is the main user or the partner.
     */
    public String[] message_id, message_sender_id, message_receiver_id, message_msg_txt, message_msg_timestamp_sent, message_msg_status, message_audio_url;
    private ImageView[] audioPlayImageView;
    private CircularProgressWheel[] audioProgressBar;
    private SeekBar[] audioSeekbar;
    private TextView[] audioDurationTextView;

    /**
     * Clip length in milliseconds for each audio row, taken from getDuration in onPrepared. It
     * stays 0 until the first prepare, and the progress tasks divide by it.
     */
    public long[] audioTotalDuration;
    /**
     * One player per audio row, created lazily in getView and kept across redraws as long as the
     * list size is unchanged. The playback state therefore survives notifyDataSetChanged.
     */
    private CustomMediaplayer[] customMediaPlayer;

    private RelativeLayout[] audioplayerRelativeLayout;

    private EditText messageEditText;

    /**
     * Keeps the caller's data list by reference, so the caller, getView and the post tasks all
     * read and write the same maps. It also loads the stored credentials and sizes every per-row
     * array to the current row count. Later growth or shrinkage is caught by the size check at the
     * top of getView.
     */
    public MenuMessageChatListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, ListView messageChatListView, EditText messageEditText, String mainUserId, String mainUserFBId, String mainUserProfilePic, String partnerId, String partnerFBId, String partnerProfilePic)
    {
        this.activity = activity;
        this.data = data;
        this.messageChatListView = messageChatListView;
        this.messageEditText = messageEditText;
        adapter = this;

        this.mainUserId = mainUserId;
        this.mainUserFBId = mainUserFBId;
        this.mainUserProfilePic = mainUserProfilePic;

        this.partnerId = partnerId;
        this.partnerFBId = partnerFBId;
        this.partnerProfilePic = partnerProfilePic;

        // Missing keys fall back to an empty string, which is then sent as the Basic auth user and
        // password.
        SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", "");
        password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

        // All arrays start at data.size() slots. The length of userPicImageView is later used as
        // the record of this size.
        retryOrDeleteImageView = new ImageView[data.size()];
        userPicImageView = new ImageView[data.size()];
        messageLinearLayout = new LinearLayout[data.size()];
        messageTextView = new TextView[data.size()];
        audioplayerRelativeLayout = new RelativeLayout[data.size()];
        audioProgressBar = new CircularProgressWheel[data.size()];
        messageTimestampTextView = new TextView[data.size()];
        messageReadTextView = new TextView[data.size()];
        message_id = new String[data.size()];
        message_sender_id = new String[data.size()];
        message_receiver_id = new String[data.size()];
        message_msg_txt = new String[data.size()];
        message_msg_timestamp_sent = new String[data.size()];
        message_msg_status = new String[data.size()];
        message_audio_url = new String[data.size()];
        audioPlayImageView = new ImageView[data.size()];
        audioProgressBar = new CircularProgressWheel[data.size()];
        audioSeekbar = new SeekBar[data.size()];
        audioDurationTextView = new TextView[data.size()];

        audioTotalDuration = new long[data.size()];
        customMediaPlayer = new CustomMediaplayer[data.size()];
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    /**
     * Returns the boxed position rather than the message map; the maps are reachable only through
     * data.
     */
    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        HashMap<String, String> messages = new HashMap<String, String>();
        messages = data.get(position);

        // A length mismatch means rows were added or removed since the arrays were last sized. For
        // example, if the adapter was built with 10 maps and an 11th is appended for a new
        // outgoing message, every array is reallocated to 11 slots. All cached widgets, fields,
        // players and durations are discarded.
        if (userPicImageView.length != data.size())
        {
            retryOrDeleteImageView = new ImageView[data.size()];
            userPicImageView = new ImageView[data.size()];
            messageLinearLayout = new LinearLayout[data.size()];
            messageTextView = new TextView[data.size()];
            audioplayerRelativeLayout = new RelativeLayout[data.size()];
            audioProgressBar = new CircularProgressWheel[data.size()];
            audioDurationTextView = new TextView[data.size()];
            audioPlayImageView = new ImageView[data.size()];
            audioSeekbar = new SeekBar[data.size()];
            messageTimestampTextView = new TextView[data.size()];
            messageReadTextView = new TextView[data.size()];
            message_id = new String[data.size()];
            message_sender_id = new String[data.size()];
            message_receiver_id = new String[data.size()];
            message_msg_txt = new String[data.size()];
            message_msg_timestamp_sent = new String[data.size()];
            message_msg_status = new String[data.size()];

            messages = data.get(position);
            message_audio_url = new String[data.size()];

            // Each posted progress task reads the arrays by position, so all of them are cancelled
            // before those arrays are replaced.
            audioDurationHandler.removeCallbacksAndMessages(null);
            // Players are not carried into the new array. Each old one is released or, if it is
            // mid-load, left to be freed when its preparation ends.
            for(CustomMediaplayer oldPlayer : customMediaPlayer)
            {
                if(oldPlayer != null)
                {
                    // release clears the kill flag, so a loading player gets it afterwards and
                    // its fetch releases it rather than resetting it.
                    boolean wasLoading = oldPlayer.isLoading();
                    oldPlayer.release();
                    if(wasLoading)
                        oldPlayer.needToKill();
                }
            }
            // The new player array is all null, so each audio row gets a fresh CustomMediaplayer
            // when it is next drawn. Durations return to 0 until that player is prepared.
            customMediaPlayer = new CustomMediaplayer[data.size()];
            audioTotalDuration = new long[data.size()];

            // Called from inside getView so the list redraws every row against the newly sized
            // arrays.
            notifyDataSetChanged();
            log_i("CHANGE_SIZE", "YESSSS!!!!");
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;

        // Each map is expected to hold all seven keys. A missing SENDER_ID, AUDIO_URL, MSG_STATUS
        // or MESSAGE_ID yields null, and the equals calls below throw.
        message_id[position] = messages.get("MESSAGE_ID");
        message_sender_id[position] = messages.get("SENDER_ID");
        message_receiver_id[position] = messages.get("RECEIVER_ID");
        message_msg_txt[position] = messages.get("MSG_TXT");
        message_msg_timestamp_sent[position] = messages.get("MSG_TIMESTAMP_SENT");
        message_audio_url[position] = messages.get("AUDIO_URL");

        // Outgoing rows use one layout for both text and audio and switch between the text view
        // and the audio box by visibility.
        if (message_sender_id[position].equals(mainUserId))
        {
            message_msg_status[position] = messages.get("MSG_STATUS");

            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_menu_message_chat_main_user, null);
            messageLinearLayout[position] = (LinearLayout) view.findViewById(R.id.custom_menu_message_chat_main_user_message_linearlayout);
            messageTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_main_user_message_textview);
            audioplayerRelativeLayout[position] = (RelativeLayout) view.findViewById(R.id.custom_menu_message_chat_main_user_audio_box);
            audioPlayImageView[position] = (ImageView) view.findViewById(R.id.custom_menu_message_chat_main_user_audio_play_imageview);
            audioProgressBar[position] = (CircularProgressWheel) view.findViewById(R.id.custom_menu_message_chat_main_user_audio_progressbar);
            audioDurationTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_main_user_audio_duration_textview);
            audioSeekbar[position] = (SeekBar) view.findViewById(R.id.custom_menu_message_chat_main_user_audio_seekbar);
            messageTimestampTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_main_user_message_information_timestamp_textview);
            messageReadTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_main_user_message_information_read_textview);
            retryOrDeleteImageView[position] = (ImageView) view.findViewById(R.id.custom_menu_message_chat_main_user_message_retry_or_delete_imageview);

            // The text bubble is capped at half the screen width; on a 1080 px wide display that
            // is 540 px.
            messageTextView[position].setMaxWidth((int)(screenWidth * 0.5));

            // The four-character string "null", not a Java null, marks a text message. Any other
            // AUDIO_URL value is treated as an audio source to fetch.
            if(!message_audio_url[position].equals("null"))
            {
                // The player is created once per position and reused, so a redraw in the middle of
                // playback keeps the same player and its listeners are simply set again.
                if(customMediaPlayer[position] == null)
                    customMediaPlayer[position] = new CustomMediaplayer();

                audioplayerRelativeLayout[position].setVisibility(View.VISIBLE);
                messageTextView[position].setVisibility(View.GONE);

                // These finals bind the listeners to the widgets of this particular view. The
                // array reads inside the same listeners see whichever view was built last for the
                // position.
                final SeekBar _mainUserAudioplayerSeekbar = audioSeekbar[position];

                // Consume touches so the seekbar can't be dragged by the user
                _mainUserAudioplayerSeekbar.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        return true;
                    }
                });

                final TextView _mainUserAudioDurationTextView = audioDurationTextView[position];

                final CircularProgressWheel _mainUserAudioProgressBar = audioProgressBar[position];

                final ImageView _mainUserAudioPlayImageView = audioPlayImageView[position];
                _mainUserAudioPlayImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Before acting on its own row, the tap stops and resets every other
                        // playing player and interrupts every other loading one. An interrupted
                        // player's onPrepared then resets it instead of starting, so other rows do
                        // not go on to play.
                        for(int i = 0; i < getCount(); i++)
                        {
                            if((i != position) && (customMediaPlayer[i] != null) && customMediaPlayer[i].isPlaying())
                            {
                                customMediaPlayer[i].stop();
                                customMediaPlayer[i].reset();
                                audioProgressBar[position].setVisibility(View.GONE);
                                audioPlayImageView[position].setVisibility(View.VISIBLE);
                            }

                            if((i != position) && (customMediaPlayer[i] != null) && customMediaPlayer[i].isLoading())
                            {
                                customMediaPlayer[i].interrupt();

                                audioProgressBar[i].setVisibility(View.GONE);
                                audioPlayImageView[i].setVisibility(View.VISIBLE);

                                audioProgressBar[position].setVisibility(View.GONE);
                                audioPlayImageView[position].setVisibility(View.VISIBLE);
                            }

                            // This call sits inside the loop, so one tap refreshes the list
                            // getCount() times.
                            notifyDataSetChanged();
                        }

                        // Works as a toggle. An idle player shows the spinner and starts a fetch,
                        // and a playing or loading one is stopped, reset and given the play icon.
                        if(!customMediaPlayer[position].isPlaying() && !customMediaPlayer[position].isLoading())
                        {
                            _mainUserAudioProgressBar.setVisibility(View.VISIBLE);
                            // The fetch marks the player as loading, downloads the clip and calls
                            // prepareAsync; playback begins in the onPrepared listener set below.
                            new  chatMessageAudioGet(customMediaPlayer[position],_mainUserAudioDurationTextView, message_audio_url[position], position).execute();
                        }
                        else
                        {
                            customMediaPlayer[position].stop();
                            customMediaPlayer[position].reset();
                            _mainUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        }
                    }
                });

                // Polling task for this row. While the player is loading and not interrupted, it
                // shows the spinner. While it plays, it writes the elapsed time and seekbar
                // progress and reposts itself every 100 ms. Otherwise it stops, and polling
                // resumes only when a later notifyDataSetChanged rebuilds the row and posts a new
                // task.
                Runnable mainUserAudioDurationTimaTask =new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(customMediaPlayer[position].isLoading())
                        {
                            if(!customMediaPlayer[position].isInterrupted())
                            {
                                _mainUserAudioPlayImageView.setVisibility(View.GONE);
                                audioDurationTextView[position].setVisibility(View.INVISIBLE);
                                _mainUserAudioProgressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        if(customMediaPlayer[position].isPlaying())
                        {
                            _mainUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(customMediaPlayer[position].getCurrentPosition()));
                            _mainUserAudioProgressBar.setVisibility(View.GONE);
                            audioDurationTextView[position].setVisibility(View.VISIBLE);
                            _mainUserAudioPlayImageView.setVisibility(View.VISIBLE);
                            _mainUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);

                            // Elapsed milliseconds as a percentage of the cached total. For
                            // example, 4500 ms into an 18000 ms clip gives 4500 / 18000 * 100 =
                            // 25.
                            float audioProgress = customMediaPlayer[position].getCurrentPosition() / (float)audioTotalDuration[position] * 100;

                            _mainUserAudioplayerSeekbar.setProgress((int)audioProgress);

                            audioDurationHandler.postDelayed(this, 100);
                        }
                        else
                        {
                            audioDurationHandler.removeCallbacks(this);
                        }
                    }
                };

                // Every build of this row posts one more task, so redraws during playback start
                // new polling chains. Each chain ends once the player is no longer playing.
                audioDurationHandler.postDelayed(mainUserAudioDurationTimaTask, 100);

                customMediaPlayer[position].setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        log_i(TAG,"customMediaPlayer["+position+"] - onPrepared");

                        // An interrupted player never starts. If it is also marked for killing, it
                        // is reset and released. Otherwise it records its duration, shows it and
                        // resets, so the row gets a length label from a load that was cut short.
                        if(customMediaPlayer[position].isInterrupted())
                        {
                            if(customMediaPlayer[position].isKillNeeded())
                            {
                                customMediaPlayer[position].reset();
                                customMediaPlayer[position].release();
                            }
                            else
                            {
                                audioTotalDuration[position] = customMediaPlayer[position].getDuration();

                                audioDurationTextView[position].setVisibility(View.VISIBLE);
                                audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));

                                customMediaPlayer[position].reset();
                            }
                        }
                        else
                        {
                            // For a player that was not interrupted, a kill mark set by
                            // destroyMediaPlayer or the resize block wins, and the player is
                            // released without playing.
                            if(customMediaPlayer[position].isKillNeeded())
                            {
                                customMediaPlayer[position].release();
                            }
                            else
                            {
                                // The fetch marked a failure. The label falls back to the last
                                // known duration, is hidden while that is still 0, and the player
                                // is reset so a later tap can try again.
                                if(customMediaPlayer[position].isException())
                                {
                                    audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                                    if(audioTotalDuration[position] == 0)
                                        audioDurationTextView[position].setVisibility(View.INVISIBLE);
                                    else
                                        audioDurationTextView[position].setVisibility(View.VISIBLE);

                                    customMediaPlayer[position].reset();

                                    if(customMediaPlayer[position].isKillNeeded())
                                    {
                                        customMediaPlayer[position].release();
                                    }
                                }
                                else
                                {
                                    audioDurationTextView[position].setVisibility(View.VISIBLE);

                                    // Recorded before the interrupt check, so the row shows its
                                    // length even when the clip is not started.
                                    audioTotalDuration[position] = customMediaPlayer[position].getDuration();

                                    // This is checked again because another row's tap can
                                    // interrupt this player between the fetch and this callback.
                                    if(customMediaPlayer[position].isInterrupted())
                                    {
                                        customMediaPlayer[position].reset();

                                        if(customMediaPlayer[position].isKillNeeded())
                                        {
                                            customMediaPlayer[position].release();
                                        }
                                    }
                                    else
                                    {
                                        if(customMediaPlayer[position].isKillNeeded())
                                        {
                                            customMediaPlayer[position].release();
                                        }
                                        else
                                        {
                                            // After start, notifyDataSetChanged rebuilds the row,
                                            // and the task it posts finds isPlaying true and
                                            // begins updating the label and seekbar.
                                            customMediaPlayer[position].start();
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                customMediaPlayer[position].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // Stop followed by reset returns the player to its idle state, so the next
                        // tap can set a new data source. The label goes back from elapsed time to
                        // the full length.
                        customMediaPlayer[position].stop();
                        customMediaPlayer[position].reset();
                        _mainUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        _mainUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));

                        notifyDataSetChanged();
                    }
                });

                customMediaPlayer[position].setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        // Returning false marks the error as unhandled, so MediaPlayer goes on to
                        // call the completion listener above, which resets the player and the row.
                        log_i(TAG, "customMediaPlayer - onError - what: " + String.valueOf(what) + " - extra: " + String.valueOf(extra));
                        return false;
                    }
                });
            }
            else
            {
                // Text rows hide the audio box, so the same layout shows only the bubble.
                messageTextView[position].setVisibility(View.VISIBLE);
                audioplayerRelativeLayout[position].setVisibility(View.GONE);
            }

            messageTextView[position].setText(message_msg_txt[position]);

            //Copying the text to clipboard
            utilities.copyTextAction(activity, messageTextView[position], message_msg_txt[position]);

            // "read" shows the read label. "unread" hides it with INVISIBLE, which keeps its
            // space. Any other status leaves the layout's default.
            if(message_msg_status[position].equals("read"))
            {
                messageReadTextView[position].setVisibility(View.VISIBLE);
                messageReadTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.message_chat_read_string));
            }
            else if(message_msg_status[position].equals("unread"))
            {
                messageReadTextView[position].setVisibility(View.INVISIBLE);
                messageReadTextView[position].setText("");
            }

            // The row is first rewritten to the SENDDING_MESSAGE marker with the current Unix
            // timestamp. Later getView calls for it then take the sending branch, and the message
            // is not posted again on each redraw.
            if(message_id[position].equals("NEW_MESSAGE"))
            {
                log_i("NEW_MESSAGE", "RUNNING");

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("MESSAGE_ID", "SENDDING_MESSAGE");
                hashMap.put("SENDER_ID", userId);
                hashMap.put("RECEIVER_ID", partnerId);
                hashMap.put("MSG_TXT", message_msg_txt[position]);
                hashMap.put("MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                hashMap.put("MSG_STATUS", "unread");
                hashMap.put("AUDIO_URL",message_audio_url[position]);
                // Only the map changes here. message_id[position] still holds NEW_MESSAGE until
                // the row is rebuilt from the new map.
                data.set(position, hashMap);
                notifyDataSetChanged();
                // Resetting the adapter makes the list rebuild every row from the rewritten maps,
                // which also repopulates the widget arrays the post task reads below.
                messageChatListView.setAdapter(this);
                notifyDataSetChanged();
                messageTimestampTextView[position].setVisibility(View.GONE);
                messageReadTextView[position].setVisibility(View.GONE);
                if(message_audio_url[position].equals("null"))
                {
                    // The id passed is now SENDDING_MESSAGE, so the task's onPreExecute skips its
                    // SEND_FAILURE_MESSAGE rewrite and only hides the retry icon and info labels.
                    new messagePost(retryOrDeleteImageView[position], messageTimestampTextView[position], messageReadTextView[position], data.get(position).get("MESSAGE_ID"), partnerId, data.get(position).get("MSG_TXT"), data, position, false).execute();
                }
                else
                {
                    // Audio messages take the multipart path that attaches the recorded file.
                    // AUDIO_URL holds that local path.
                    new audioMessagePost(retryOrDeleteImageView[position], messageTimestampTextView[position], messageReadTextView[position], data.get(position).get("MESSAGE_ID"), partnerId,data.get(position).get("MSG_TXT"),message_audio_url[position],data, position, false).execute();
                }
            }
            else if(message_id[position].equals("SENDDING_MESSAGE"))
            {
                // A post is in flight for this row, so the retry icon, timestamp and read label
                // stay hidden until the task rewrites the row.
                log_i("SENDDING_MESSAGE", "RUNNING");

                retryOrDeleteImageView[position].setVisibility(View.GONE);
                messageTimestampTextView[position].setVisibility(View.GONE);
                messageReadTextView[position].setVisibility(View.GONE);
            }
            else if(message_id[position].equals("SEND_FAILURE_MESSAGE"))
            {
                // A failed send shows only the retry-or-delete icon. Tapping it offers the two
                // choices in a MaterialDialog list.
                log_i("SEND_FAILURE_MESSAGE", "RUNNING");

                retryOrDeleteImageView[position].setVisibility(View.VISIBLE);
                messageTimestampTextView[position].setVisibility(View.GONE);
                messageReadTextView[position].setVisibility(View.GONE);

                retryOrDeleteImageView[position].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_info);

                        materialDialog.title(activity.getApplicationContext().getResources().getString(R.string.send_message_failure_string));

                        final String resend = activity.getApplicationContext().getResources().getString(R.string.resend_string);
                        final String delete = activity.getApplicationContext().getResources().getString(R.string.delete_string);
                        // The picked item is matched by its text, so resend and delete are told
                        // apart by comparing against these two localized strings.
                        final CharSequence[] items = {resend, delete};
                        materialDialog.items(items);

                        materialDialog.listSelector(R.drawable.custom_ripple_background_white);

                        materialDialog.itemsCallback(new MaterialDialog.ListCallback()
                        {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence)
                            {
                                if(items[which].equals(resend))
                                {
                                    log_i("RESEND_POSITION", String.valueOf(position));
                                    log_i("RESEND_TXT", message_msg_txt[position]);

                                    // Resend goes through messagePost, or audioMessagePost for
                                    // audio rows, with isResend true. Its onPreExecute turns the
                                    // SEND_FAILURE_MESSAGE row back into a sending row with a new
                                    // timestamp.
                                    if(message_audio_url[position].equals("null"))
                                        new messagePost(retryOrDeleteImageView[position], messageTimestampTextView[position], messageReadTextView[position], message_id[position], partnerId, message_msg_txt[position], data, position, true).execute();
                                    else
                                        new audioMessagePost(retryOrDeleteImageView[position], messageTimestampTextView[position], messageReadTextView[position], message_id[position], partnerId, message_msg_txt[position], message_audio_url[position], data, position, true).execute();
                                }
                                else if(items[which].equals(delete))
                                {
                                    log_i("DELETE_POSITION", String.valueOf(position));
                                    log_i("DELETE_TXT", message_msg_txt[position]);

                                    // beforeSize is the index of the last row before removal. With
                                    // 5 rows, beforeSize is 4: deleting row 4 selects data.size(),
                                    // now 4, and deleting row 2 selects 3.
                                    int beforeSize = (data.size() - 1);

                                    // The row leaves the shared list. On the next getView the size
                                    // check reallocates every per-row array to the smaller count.
                                    data.remove(position);
                                    notifyDataSetChanged();
                                    messageChatListView.setAdapter(adapter);

                                    if (position == beforeSize)
                                    {
                                        messageChatListView.setSelection(data.size());
                                    }
                                    else if(position < beforeSize)
                                    {
                                        messageChatListView.setSelection(position + 1);
                                    }

                                    sendMessageFalureCount--;
                                }
                            }
                        });
                        materialDialog.show();
                    }
                });
            }
            else
            {
                // Rows with a real server id show a formatted time. MSG_TIMESTAMP_SENT must be a
                // decimal long, or Long.parseLong throws NumberFormatException.
                messageTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(message_msg_timestamp_sent[position])));
            }
        }
        else if(message_sender_id[position].equals(partnerId))
        {
            // Incoming rows have no read label logic. Audio and text use separate layouts, both
            // with the partner's picture.
            message_msg_status[position] = messages.get("MSG_STATUS");

            if(!message_audio_url[position].equals("null"))
            {
                view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_menu_message_chat_target_user_audio, null);

                userPicImageView[position] = (ImageView) view.findViewById(R.id.custom_menu_message_chat_target_user_user_pic_imageview);
                userPicImageView[position].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View itemView)
                    {
                        // The profile screen opens only when the network check on the chat's main
                        // layout passes. The partner id goes in the "ID" extra.
                        if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_message_chat_main_relativelayout), true))
                        {
                            Intent intent = new Intent(activity, BrowseUserProfile.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ID", partnerId);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });

                messageTimestampTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_target_user_message_information_timestamp_textview);
                messageTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(message_msg_timestamp_sent[position])));

                // As for outgoing rows, one player per position is created on first draw and
                // reused after that.
                if(customMediaPlayer[position] == null)
                    customMediaPlayer[position] = new CustomMediaplayer();

                audioDurationTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_target_user_audio_duration_textview);
                // Until this row's player has been prepared once, the cached total is 0 and the
                // label shows the converted zero.
                audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                final TextView _targetUserAudioDurationTextView = audioDurationTextView[position];

                audioSeekbar[position] = (SeekBar) view.findViewById(R.id.custom_menu_message_chat_target_user_audio_seekbar);
                final SeekBar _targetUserAudioSeekbar = audioSeekbar[position];

                // Consume touches so the seekbar can't be dragged by the user
                _targetUserAudioSeekbar.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        return true;
                    }
                });

                audioProgressBar[position] = (CircularProgressWheel) view.findViewById(R.id.custom_menu_message_chat_target_user_audio_progressbar);
                final CircularProgressWheel _targetUserAudioProgressBar = audioProgressBar[position];

                audioPlayImageView[position] = (ImageView) view.findViewById(R.id.custom_menu_message_chat_target_user_audio_play_button);
                final ImageView _targetUserAudioPlayImageView = audioPlayImageView[position];
                _targetUserAudioPlayImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Same exclusive-playback sweep as the outgoing row, except that the
                        // stopped row's own spinner and play icon are reset too.
                        for(int i = 0; i < getCount(); i++)
                        {
                            if((i != position) && (customMediaPlayer[i] != null) && customMediaPlayer[i].isPlaying())
                            {
                                customMediaPlayer[i].stop();
                                customMediaPlayer[i].reset();
                                audioProgressBar[i].setVisibility(View.GONE);
                                audioPlayImageView[i].setVisibility(View.VISIBLE);

                                audioProgressBar[position].setVisibility(View.GONE);
                                audioPlayImageView[position].setVisibility(View.VISIBLE);
                            }

                            if((i != position) && (customMediaPlayer[i] != null) && customMediaPlayer[i].isLoading())
                            {
                                customMediaPlayer[i].interrupt();

                                audioProgressBar[i].setVisibility(View.GONE);
                                audioPlayImageView[i].setVisibility(View.VISIBLE);

                                audioProgressBar[position].setVisibility(View.GONE);
                                audioPlayImageView[position].setVisibility(View.VISIBLE);
                            }

                            notifyDataSetChanged();
                        }

                        // Same toggle as the outgoing row. The stop branch also hides this row's
                        // spinner and shows the play button.
                        if(!customMediaPlayer[position].isPlaying() && !customMediaPlayer[position].isLoading())
                        {
                            _targetUserAudioProgressBar.setVisibility(View.VISIBLE);
                            new chatMessageAudioGet(customMediaPlayer[position],_targetUserAudioDurationTextView, message_audio_url[position], position).execute();
                        }
                        else
                        {
                            customMediaPlayer[position].stop();
                            customMediaPlayer[position].reset();
                            _targetUserAudioProgressBar.setVisibility(View.GONE);
                            _targetUserAudioPlayImageView.setVisibility(View.VISIBLE);
                            _targetUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        }
                    }
                });

                // Same polling logic as the outgoing row's task, bound to this view's partner
                // widgets.
                Runnable targetUserAudioDurationTimaTask =new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(customMediaPlayer[position].isLoading())
                        {
                            if(!customMediaPlayer[position].isInterrupted())
                            {
                                _targetUserAudioPlayImageView.setVisibility(View.GONE);
                                audioDurationTextView[position].setVisibility(View.INVISIBLE);
                                _targetUserAudioProgressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        if(customMediaPlayer[position].isPlaying())
                        {
                            _targetUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(customMediaPlayer[position].getCurrentPosition()));
                            _targetUserAudioProgressBar.setVisibility(View.GONE);
                            audioDurationTextView[position].setVisibility(View.VISIBLE);
                            _targetUserAudioPlayImageView.setVisibility(View.VISIBLE);
                            _targetUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_stop_dark_button);

                            float audioProgress = customMediaPlayer[position].getCurrentPosition() / (float)audioTotalDuration[position] * 100;

                            _targetUserAudioSeekbar.setProgress((int)audioProgress);

                            audioDurationHandler.postDelayed(this, 100);
                        }
                        else
                        {
                            audioDurationHandler.removeCallbacks(this);
                        }
                    }
                };
                audioDurationHandler.postDelayed(targetUserAudioDurationTimaTask, 100);

                // Same prepared-state decisions as the outgoing row: only a prepare that was
                // neither interrupted, marked for killing nor marked as failed calls start().
                customMediaPlayer[position].setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        log_i(TAG,"customMediaPlayer["+position+"] - onPrepared");

                        if(customMediaPlayer[position].isInterrupted())
                        {
                            if(customMediaPlayer[position].isKillNeeded())
                            {
                                customMediaPlayer[position].reset();
                                customMediaPlayer[position].release();
                            }
                            else
                            {
                                audioTotalDuration[position] = customMediaPlayer[position].getDuration();

                                audioDurationTextView[position].setVisibility(View.VISIBLE);
                                audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));

                                customMediaPlayer[position].reset();
                            }
                        }
                        else
                        {
                            if(customMediaPlayer[position].isKillNeeded())
                            {
                                customMediaPlayer[position].release();
                            }
                            else
                            {
                                if(customMediaPlayer[position].isException())
                                {
                                    audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
                                    if(audioTotalDuration[position] == 0)
                                        audioDurationTextView[position].setVisibility(View.INVISIBLE);
                                    else
                                        audioDurationTextView[position].setVisibility(View.VISIBLE);

                                    customMediaPlayer[position].reset();

                                    if(customMediaPlayer[position].isKillNeeded())
                                    {
                                        customMediaPlayer[position].release();
                                    }
                                }
                                else
                                {
                                    audioDurationTextView[position].setVisibility(View.VISIBLE);

                                    audioTotalDuration[position] = customMediaPlayer[position].getDuration();

                                    if(customMediaPlayer[position].isInterrupted())
                                    {
                                        customMediaPlayer[position].reset();

                                        if(customMediaPlayer[position].isKillNeeded())
                                        {
                                            customMediaPlayer[position].release();
                                        }
                                    }
                                    else
                                    {
                                        if(customMediaPlayer[position].isKillNeeded())
                                        {
                                            customMediaPlayer[position].release();
                                        }
                                        else
                                        {
                                            customMediaPlayer[position].start();
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

                customMediaPlayer[position].setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        customMediaPlayer[position].stop();
                        customMediaPlayer[position].reset();
                        _targetUserAudioPlayImageView.setImageResource(R.drawable.custom_audio_play_dark_button);
                        _targetUserAudioDurationTextView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));

                        notifyDataSetChanged();
                    }
                });

                customMediaPlayer[position].setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        log_i(TAG, "customMediaPlayer - onError - what: " + String.valueOf(what) + " - extra: " + String.valueOf(extra));
                        return false;
                    }
                });

                // The avatar is set from the partner's picture field and FBId after the listeners
                // are in place.
                utilities.setUserPicture(partnerProfilePic, partnerFBId, userPicImageView[position]);
            }
            else
            {
                view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_menu_message_chat_target_user, null);

                userPicImageView[position] = (ImageView) view.findViewById(R.id.custom_menu_message_chat_target_user_user_pic_imageview);
                userPicImageView[position].setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View itemView)
                    {
                        if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_message_chat_main_relativelayout), true))
                        {
                            Intent intent = new Intent(activity, BrowseUserProfile.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ID", partnerId);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });

                messageTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_target_user_message_textview);
                messageTimestampTextView[position] = (TextView) view.findViewById(R.id.custom_menu_message_chat_target_user_message_information_timestamp_textview);
                // Incoming text rows have no read label, so the slot is nulled, and
                // setMessageReadTextView skips null slots.
                messageReadTextView[position] = null;

                messageTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(message_msg_timestamp_sent[position])));

                messageTextView[position].setMaxWidth((int)(screenWidth * 0.5));
                messageTextView[position].setText(message_msg_txt[position]);

                //Copying the text to clipboard
                utilities.copyTextAction(activity, messageTextView[position], message_msg_txt[position]);

                utilities.setUserPicture(partnerProfilePic, partnerFBId, userPicImageView[position]);
            }
        }

        log_i("TRACK_VIEW_POSITION: ", String.valueOf(position));

        return view;
    }

    /**
     * May return null for incoming rows, for positions not yet drawn since the last reallocation,
     * or for a slot whose view has been replaced.
     */
    public TextView getMessageReadTextView(int position)
    {
        return messageReadTextView[position];
    }

    /**
     * Marks one outgoing row as read in place, without touching data. An index beyond the current
     * arrays throws inside the try and is only logged.
     */
    public void setMessageReadTextView(int position)
    {
        try
        {
            if(messageReadTextView[position] != null)
            {
                messageReadTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.message_chat_read_string));
                messageReadTextView[position].setVisibility(View.VISIBLE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Halts all audio without freeing players. Playing ones are stopped and reset. Loading ones
     * are interrupted, so their onPrepared only resets them and they stay usable for a later tap.
     */
    public void stopAndResetMediaPlayer()
    {
        for(int i = 0; i < getCount(); i++)
        {
            if((customMediaPlayer[i] != null) && customMediaPlayer[i].isPlaying())
            {
                customMediaPlayer[i].stop();
                customMediaPlayer[i].reset();
                notifyDataSetChanged();
            }
            else if((customMediaPlayer[i] != null) && customMediaPlayer[i].isLoading())
            {
                customMediaPlayer[i].interrupt();
            }
        }
    }

    /**
     * Frees players. Playing ones are released at once. Loading ones are only marked, and
     * onPrepared releases them when preparation finishes. Players that are neither playing nor
     * loading are released too.
     */
    public void destroyMediaPlayer()
    {
        // Pending progress tasks are dropped first, so none of them runs against a player released
        // below.
        audioDurationHandler.removeCallbacksAndMessages(null);
        for(int i = 0; i < getCount(); i++)
        {
            if((customMediaPlayer[i] != null) && customMediaPlayer[i].isPlaying())
            {
                customMediaPlayer[i].stop();
                customMediaPlayer[i].release();
            }
            else if((customMediaPlayer[i] != null) && customMediaPlayer[i].isLoading())
            {
                customMediaPlayer[i].needToKill();
            }
            else if(customMediaPlayer[i] != null)
            {
                customMediaPlayer[i].release();
            }
        }
    }

    /**
     * Posts an outgoing audio message as a multipart form with the receiver id, a text part and,
     * when the local file exists, the file itself. onPreExecute and onPostExecute run on the UI
     * thread and rewrite the row at position, while doInBackground only performs the request and
     * records status_code.
     */
    private class audioMessagePost extends AsyncTask<Void, Void, String>
    {
        /**
         * Returned as the result for 400, 403 and 500, so results is never null for a response the
         * switch names.
         */
        String api = "MESSAGE_POST";
        /**
         * Written in doInBackground and read in onPostExecute. Unknown codes and every caught
         * exception set it to 0, which sends them to the default branch there.
         */
        int status_code;
        ImageView retryImageView;
        TextView timestampTextView;
        TextView statusReadOrUnReadTextView;
        String receiver_id;
        String msg_id;
        String msg_txt;
        ArrayList<HashMap<String, String>> data;
        String audioPath;
        int position;
        boolean isResend;

        public audioMessagePost(ImageView retryImageView, TextView timestampTextView, TextView statusReadOrUnReadTextView, String msg_id, String receiver_id, String msg_txt, String audioPath, ArrayList<HashMap<String, String>> data, int position, boolean isResend)
        {
            this.retryImageView = retryImageView;
            this.timestampTextView = timestampTextView;
            this.statusReadOrUnReadTextView = statusReadOrUnReadTextView;
            this.receiver_id = receiver_id;
            this.msg_id = msg_id;
            this.msg_txt = msg_txt;
            this.data = data;
            this.audioPath = audioPath;
            this.position = position;
            this.isResend = isResend;
        }

        @Override
        protected void onPreExecute()
        {
            log_i("AUDIO_MESSAGE_POST", "RUNNING");

            // On a resend of a failed row, the row becomes a sending row with a fresh timestamp
            // before the request starts, and the list scrolls to it.
            if(msg_id.equals("SEND_FAILURE_MESSAGE"))
            {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("MESSAGE_ID", "SENDDING_MESSAGE");
                hashMap.put("SENDER_ID", userId);
                hashMap.put("RECEIVER_ID", partnerId);
                hashMap.put("MSG_TXT", msg_txt);
                hashMap.put("MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                hashMap.put("MSG_STATUS", "unread");
                hashMap.put("AUDIO_URL",audioPath);
                data.set(position, hashMap);
                notifyDataSetChanged();
                messageChatListView.setAdapter(adapter);
                messageChatListView.setSelection(position);
            }

            sendMessageThreadCount++;

            retryImageView.setVisibility(View.GONE);
            timestampTextView.setVisibility(View.GONE);
            statusReadOrUnReadTextView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String results;
            try
            {
                OkHttpClient client = new OkHttpClient();
                // A connection gets 10 s to open and 30 s between reads. A timeout lands in the
                // SocketTimeoutException branch as "CTE".
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                URL url = new URL("https://api.chat-service.example/api/message/");
                // Whenever an audio path is set, the typed text is replaced by a fixed string
                // resource. The replaced msg_txt is what the success branch stores as MSG_TXT.
                if(!audioPath.equals("null") && !audioPath.equals(""))
                {
                    msg_txt = activity.getApplicationContext().getResources().getString(R.string.menu_message_chat_play_audio_warning_update_version_identifier_string);
                }
                MediaType MEDIA_TYPE_AUDIO = MediaType.parse("audio/*");

                MultipartBuilder multipartBuilder =  new MultipartBuilder().type(MultipartBuilder.FORM)
                        .addFormDataPart("receiver_id", receiver_id)
                        .addFormDataPart("msg_txt", msg_txt);
                // A missing file is skipped silently, and the request then carries only the
                // receiver_id and msg_txt parts. The file part is always named audio.3gp.
                if(!audioPath.equals("null"))
                {
                    File file = new File(audioPath);
                    if(file.exists())
                    multipartBuilder.addFormDataPart("audio","audio.3gp",RequestBody.create(MEDIA_TYPE_AUDIO,file));
                }

                RequestBody body = multipartBuilder.build();
                String credential = Credentials.basic(userId, password);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", credential)
                        .build();

                Response response = client.newCall(request).execute();
                status_code = response.code();
                // A 200 result is the response body, and 400, 403 and 500 return the api tag. Any
                // other code is turned into status 0 with "SW", so every path assigns results.
                switch(status_code)
                {
                    case 200:
                        results = response.body().string();
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "A new question has been successfully posted.");
                        log_i("JSON", results);
                        break;
                    case 400:
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                        break;
                    case 403:
                    {
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Contact Quota Exceeded");
                    }
                    break;
                    case 500:
                    {
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                    }
                    break;
                    default:
                        status_code = 0;
                        results = "SW";
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            }
            catch(SocketTimeoutException e)
            {
                log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                results = "CTE";
            }
            catch(FileNotFoundException e)
            {
                log_i("File Not Found Exception: ", e.toString());
                status_code = 0;
                results = "FNF";
            }
            catch (Exception e)
            {
                log_i("Exception: ", e.toString());
                status_code = 0;
                results = "SW";
            }
            return results;
        }

        @Override
        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                String msg_id;
                String timestamp;
                HashMap<String, String> hashMap = new HashMap<>();

                switch (status_code)
                {
                    case 200:
                        log_i(TAG, "Audio message post successful");
                        // The server's reply supplies the real message id and timestamp, which
                        // replace the sending marker in the row map.
                        msg_id = jsonParser.getJSONObjectResults(results, "msg_id");
                        timestamp = jsonParser.getJSONObjectResults(results, "timestamp");
                        log_i("msg_id", msg_id);
                        log_i("timestamp", timestamp);

                        hashMap.put("MESSAGE_ID", msg_id);
                        hashMap.put("SENDER_ID", userId);
                        hashMap.put("RECEIVER_ID", receiver_id);
                        hashMap.put("MSG_TXT", msg_txt);
                        hashMap.put("MSG_TIMESTAMP_SENT", timestamp);
                        hashMap.put("MSG_STATUS", "unread");
                        hashMap.put("AUDIO_URL",audioPath);
                        data.set(position, hashMap);
                        notifyDataSetChanged();

                        //Sort the array of data if there are more than 1 failure messages to send
                        if(sendMessageFalureCount > 1 && sendMessageThreadCount <= 1)
                        {
                            HashMap<String, String> sort_hashmap = new HashMap<String, String>();
                            for(int i = 0; i < data.size(); i++)
                            {
                                for(int j = 0; j < data.size() - 1; j++)
                                {
                                    if(Long.parseLong(data.get(j).get("MSG_TIMESTAMP_SENT")) > Long.parseLong(data.get(j + 1).get("MSG_TIMESTAMP_SENT")))
                                    {
                                        sort_hashmap = data.get(j);
                                        data.set(j, data.get(j + 1));
                                        data.set(j + 1, sort_hashmap);
                                    }
                                }
                            }
                        }

                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);
                        // The label shows the server's raw timestamp string until the row is
                        // rebuilt, when getView formats it.
                        timestampTextView.setText(timestamp);
                        retryImageView.setVisibility(View.GONE);
                        timestampTextView.setVisibility(View.VISIBLE);
                        statusReadOrUnReadTextView.setVisibility(View.VISIBLE);

                        if(sendMessageFalureCount > 0)
                            sendMessageFalureCount--;

                        break;
                    // A 403 leaves the row map untouched, so it stays a sending row with no retry
                    // icon. The failure count is unchanged, and a dialog reports the day's contact
                    // limit from the user's level configuration, with level 1 as the default.
                    case 403:
                        SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        int user_level = userData.getInt("USER_LEVEL", 1);
                        JSONObject jsonObject = utilities.getLevelConfigurationJSONObject(user_level, userData);
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_info);
                        materialDialog.title(activity.getApplicationContext().getResources().getString(R.string.status_403_message_post_title_string));
                        try
                        {
                            materialDialog.content(activity.getApplicationContext().getResources().getString(R.string.status_403_message_post_message_string, jsonObject.get("max_contacts_day"), String.valueOf(user_level)));
                        }
                        catch (Resources.NotFoundException e)
                        {
                            materialDialog.content("");
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            materialDialog.content("");
                            e.printStackTrace();
                        }
                        materialDialog.cancelable(false);
                        materialDialog.positiveText(activity.getApplicationContext().getResources().getString(android.R.string.ok));
                        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
                        materialDialog.buttonRippleColorRes(R.color.dialogRipple);
                        try
                        {
                            // If the dialog cannot be shown, the exception is only logged, and the
                            // thread counter below is still decremented.
                            materialDialog.show();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Handles 400, 500, status 0 and any exception. The row becomes a failure row
                    // with the current timestamp, and its text comes from
                    // message_msg_txt[position] rather than the replaced msg_txt.
                    default:
                        retryImageView.setVisibility(View.VISIBLE);
                        hashMap.put("MESSAGE_ID", "SEND_FAILURE_MESSAGE");
                        hashMap.put("SENDER_ID", userId);
                        hashMap.put("RECEIVER_ID", partnerId);
                        hashMap.put("MSG_TXT", message_msg_txt[position]);
                        hashMap.put("MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                        hashMap.put("MSG_STATUS", "unread");
                        hashMap.put("AUDIO_URL", audioPath);
                        data.set(position, hashMap);

                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);

                        notifyDataSetChanged();

                        // A failed resend does not count again, because the first failure of that
                        // row was already counted.
                        if(!isResend)
                            sendMessageFalureCount++;

                        // The message input is enabled again. Nothing in the code shown disables
                        // it.
                        messageEditText.setEnabled(true);
                        break;
                }

                if(sendMessageThreadCount > 0)
                    sendMessageThreadCount--;
            }
        }
    }

    /**
     * Text-only counterpart of audioMessagePost. It sends only receiver_id and msg_txt, and every
     * row map it writes has AUDIO_URL set to "null".
     */
    private class messagePost extends AsyncTask<Void, Void, String>
    {
        String api = "MESSAGE_POST";
        int status_code;
        ImageView retryImageView;
        TextView timestampTextView;
        TextView statusReadOrUnReadTextView;
        String receiver_id;
        String msg_id;
        String msg_txt;
        ArrayList<HashMap<String, String>> data;
        int position;
        boolean isResend;

        public messagePost(ImageView retryImageView, TextView timestampTextView, TextView statusReadOrUnReadTextView, String msg_id, String receiver_id, String msg_txt, ArrayList<HashMap<String, String>> data, int position, boolean isResend)
        {
            this.retryImageView = retryImageView;
            this.timestampTextView = timestampTextView;
            this.statusReadOrUnReadTextView = statusReadOrUnReadTextView;
            this.receiver_id = receiver_id;
            this.msg_id = msg_id;
            this.msg_txt = msg_txt;
            this.data = data;
            this.position = position;
            this.isResend = isResend;
        }

        @Override
        protected void onPreExecute()
        {
            log_i("MESSAGE_POST", "RUNNING");

            // A resend of a failed row is turned back into a sending row with a fresh timestamp
            // before the request. A first send arrives already marked by getView.
            if(msg_id.equals("SEND_FAILURE_MESSAGE"))
            {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("MESSAGE_ID", "SENDDING_MESSAGE");
                hashMap.put("SENDER_ID", userId);
                hashMap.put("RECEIVER_ID", partnerId);
                hashMap.put("MSG_TXT", msg_txt);
                hashMap.put("MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                hashMap.put("MSG_STATUS", "unread");
                hashMap.put("AUDIO_URL", "null");
                data.set(position, hashMap);
                notifyDataSetChanged();
                messageChatListView.setAdapter(adapter);
                messageChatListView.setSelection(position);
            }

            sendMessageThreadCount++;

            retryImageView.setVisibility(View.GONE);
            timestampTextView.setVisibility(View.GONE);
            statusReadOrUnReadTextView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String results;
            try
            {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                URL url = new URL("https://api.chat-service.example/api/message/");

                // Only two text parts are sent. Unlike the audio task, msg_txt goes out exactly as
                // typed.
                RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                        .addFormDataPart("receiver_id", receiver_id)
                        .addFormDataPart("msg_txt", msg_txt)
                        .build();
                String credential = Credentials.basic(userId, password);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", credential)
                        .build();

                Response response = client.newCall(request).execute();
                status_code = response.code();
                switch(status_code)
                {
                    case 200:
                        results = response.body().string();
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "A new question has been successfully posted.");
                        log_i("JSON", results);
                        break;
                    case 400:
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                        break;
                    case 403:
                    {
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Contact Quota Exceeded");
                    }
                    break;
                    case 500:
                    {
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                    }
                    break;
                    default:
                        status_code = 0;
                        results = "SW";
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            }
            catch(SocketTimeoutException e)
            {
                log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                results = "CTE";
            }
            catch(FileNotFoundException e)
            {
                log_i("File Not Found Exception: ", e.toString());
                status_code = 0;
                results = "FNF";
            }
            catch (Exception e)
            {
                log_i("Exception: ", e.toString());
                status_code = 0;
                results = "SW";
            }
            return results;
        }

        @Override
        protected void onPostExecute(String results)
        {
            if (results != null)
            {
                String msg_id;
                String timestamp;
                HashMap<String, String> hashMap = new HashMap<>();

                switch (status_code)
                {
                    case 200:
                        log_i(TAG, "Message post successful");
                        msg_id = jsonParser.getJSONObjectResults(results, "msg_id");
                        timestamp = jsonParser.getJSONObjectResults(results, "timestamp");
                        log_i("msg_id", msg_id);
                        log_i("timestamp", timestamp);

                        hashMap.put("MESSAGE_ID", msg_id);
                        hashMap.put("SENDER_ID", userId);
                        hashMap.put("RECEIVER_ID", receiver_id);
                        hashMap.put("MSG_TXT", msg_txt);
                        hashMap.put("MSG_TIMESTAMP_SENT", timestamp);
                        hashMap.put("MSG_STATUS", "unread");
                        hashMap.put("AUDIO_URL", "null");
                        data.set(position, hashMap);
                        notifyDataSetChanged();

                        //Sort the array of data if there are more than 1 failure messages to send
                        if(sendMessageFalureCount > 1 && sendMessageThreadCount <= 1)
                        {
                            HashMap<String, String> sort_hashmap = new HashMap<>();
                            for(int i = 0; i < data.size(); i++)
                            {
                                for(int j = 0; j < data.size() - 1; j++)
                                {
                                    if(Long.parseLong(data.get(j).get("MSG_TIMESTAMP_SENT")) > Long.parseLong(data.get(j + 1).get("MSG_TIMESTAMP_SENT")))
                                    {
                                        sort_hashmap = data.get(j);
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
                        statusReadOrUnReadTextView.setVisibility(View.VISIBLE);

                        if(sendMessageFalureCount > 0)
                            sendMessageFalureCount--;

                        break;
                    case 403:
                        SharedPreferences userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        int user_level = userData.getInt("USER_LEVEL", 1);
                        JSONObject jsonObject = utilities.getLevelConfigurationJSONObject(user_level, userData);
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_info);
                        materialDialog.title(activity.getApplicationContext().getResources().getString(R.string.status_403_message_post_title_string));
                        try
                        {
                            materialDialog.content(activity.getApplicationContext().getResources().getString(R.string.status_403_message_post_message_string, jsonObject.get("max_contacts_day"), String.valueOf(user_level)));
                        }
                        catch (Resources.NotFoundException e)
                        {
                            materialDialog.content("");
                            e.printStackTrace();
                        }
                        catch (JSONException e)
                        {
                            materialDialog.content("");
                            e.printStackTrace();
                        }
                        materialDialog.cancelable(false);
                        materialDialog.positiveText(activity.getApplicationContext().getResources().getString(android.R.string.ok));
                        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
                        materialDialog.buttonRippleColorRes(R.color.dialogRipple);
                        try
                        {
                            materialDialog.show();
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    // Any non-200, non-403 outcome turns the row into a failure row with a retry
                    // icon. A first attempt raises the failure count.
                    default:
                        retryImageView.setVisibility(View.VISIBLE);
                        hashMap.put("MESSAGE_ID", "SEND_FAILURE_MESSAGE");
                        hashMap.put("SENDER_ID", userId);
                        hashMap.put("RECEIVER_ID", partnerId);
                        hashMap.put("MSG_TXT", message_msg_txt[position]);
                        hashMap.put("MSG_TIMESTAMP_SENT", String.valueOf(utilities.getCurrentUnixTimeStamp()));
                        hashMap.put("MSG_STATUS", "unread");
                        hashMap.put("AUDIO_URL", "null");
                        data.set(position, hashMap);

                        notifyDataSetChanged();
                        messageChatListView.setAdapter(adapter);
                        messageChatListView.setSelection(position);
                        notifyDataSetChanged();

                        if(!isResend)
                            sendMessageFalureCount++;

                        messageEditText.setEnabled(true);
                        break;
                }

                if(sendMessageThreadCount > 0)
                    sendMessageThreadCount--;
            }
        }
    }

    //Audio Get

    private class chatMessageAudioGet extends AsyncTask<Void, Void, CustomMediaplayer>
    {
        /**
         * The player is shared with the adapter's array. The marks this task sets are read back by
         * the listeners set in getView.
         */
        CustomMediaplayer customMediaplayer = null;
        TextView audioDurationTextView = null;
        String audioPath = null;
        int position;

        public chatMessageAudioGet(CustomMediaplayer customMediaplayer, TextView audioDurationTextView, String audio, int position)
        {
            this.customMediaplayer = customMediaplayer;
            this.audioDurationTextView = audioDurationTextView;
            this.audioPath = audio;
            this.position = position;
        }

        @Override
        protected void onPreExecute()
        {
            // The player is marked as loading before the download starts. The refresh lets the
            // rebuilt row's progress task show the spinner.
            customMediaplayer.loading();
            notifyDataSetChanged();
        }

        @Override
        protected CustomMediaplayer doInBackground(Void... params)
        {
            try
            {
                log_i(TAG,"audioPath: "+audioPath);

                // URL parsing rejects a bare file path with MalformedURLException, an IOException,
                // so such a source ends in the IOException branch below.
                URL urlAudio = new URL(audioPath);
                URLConnection cn = urlAudio.openConnection();

                InputStream is = cn.getInputStream();
                // Every download writes the same cache file name, so each fetch overwrites the
                // previous clip. The player reads it through the file descriptor opened below.
                File mediaFile = new File(activity.getCacheDir(), "mediafile");
                FileOutputStream fos = new FileOutputStream(mediaFile);

                // The clip is copied in 16 KiB chunks until read returns -1 at the end of the
                // stream.
                byte[] buf = new byte[16384];
                int numread;
                while ((numread = is.read(buf)) > 0)
                {
                    fos.write(buf, 0, numread);
                }
                fos.flush();
                fos.close();

                FileInputStream fis = new FileInputStream(mediaFile);
                customMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                customMediaplayer.setDataSource(fis.getFD());

                // prepareAsync returns at once. The player's onPrepared listener then runs on the
                // thread whose looper the player was created with.
                customMediaplayer.prepareAsync();
            }
            catch(IllegalArgumentException e)
            {
                customMediaplayer.causeException();
                e.printStackTrace();
            }
            catch(SecurityException e)
            {
                customMediaplayer.causeException();
                e.printStackTrace();
            }
            catch(IllegalStateException e)
            {
                customMediaplayer.causeException();
                e.printStackTrace();
            }
            catch(IOException e)
            {
                customMediaplayer.causeException();
                e.printStackTrace();
            }
            return customMediaplayer;
        }

        @Override
        protected void onPostExecute(CustomMediaplayer customMediaplayer)
        {
            // Only failures are handled here; a successful fetch waits for onPrepared. A failed
            // player marked for killing is released, and otherwise it is reset so the row can be
            // tapped again.
            if(customMediaplayer.isException())
            {
                if(customMediaplayer.isKillNeeded())
                    customMediaplayer.release();
                else
                    customMediaplayer.reset();
                notifyDataSetChanged();
            }
        }
    }
}
