/*
 * Builds the rows of the notification feed. It copies each row map from the given list, key by
 * key, into parallel String arrays indexed by position, inflates a new row layout and chooses the
 * row's picture, name, message text, timestamp and background from the notification type, its
 * status and the related fields. getView does all the work: it reloads the language code and name
 * arrays, reallocates every parallel array when its length no longer matches the row count, and
 * then fills slot position. Two helpers build the upvote texts. The picture and the name open a
 * profile screen only when the row has a real user id and name.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.utilities.AnimateFirstDisplayListener;
import com.norroza.utilities.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Follows the BaseAdapter contract: the count comes from the private copy of the rows, and getItem
 * and getItemId both return the position itself rather than the row map.
 */
public class MainPageNotificationsListViewAdapter extends BaseAdapter{

	/**
	 * Used to inflate rows, to read resources and preferences, and as the context that starts the
	 * profile screen and sets its transition.
	 */
	Activity activity;
    /**
     * Preferences file "USER_DATA". It is read only for the "USER_NAME" value in the welcome
     * system message.
     */
    private SharedPreferences userData;
    /**
     * The adapter's own list of row maps. Its size drives getCount and the length that every
     * parallel array must match.
     */
    ArrayList<HashMap<String, String>> data;


    /**
     * Reloaded from resources on every getView call and passed with languagesCode to the language
     * lookup, which takes the code array and the name array as a pair.
     */
    private String[] languagesName;
    private String[] languagesCode;
    private Utilities utilities = new Utilities();
	/**
	 * One slot per row. Each getView call stores row position's value for the matching map key in
	 * slot position. A missing key stores null, and a row may also hold the literal text "null",
	 * which the checks below treat as "no value".
	 */
	private String[] notification_id;
	private String[] notification_type;
	private String[] notification_status;
	private String[] notification_timestamp;
	private String[] user_id;
	private String[] user_name;
	private String[] user_fb_id;
	private String[] user_profile_pic;
	private String[] question_id;
	private String[] question_text;
	private String[] question_status;
	private String[] answer_id;
	private String[] answer_text;
	private String[] answer_status;
    private String[] xp_amount;
	private String[] xp_reward;
	private String[] user_xp;
    private String[] user_level;
    private String[] points_to_go;
    private String[] credits;
    private String[] user_credits;
	private String[] question_credits;
    private String[] system_msg_id;
    private String[] amount;
    private String[] comment_id;
    private String[] comment_text;
    private String[] rep_amount;
    private String[] upvote_rep_quota;
    private String[] email;
    private String[] target_language;
    private String[] credits_spent;
    private String[] credits_earned;
    private String[] call_duration_minutes;
    
	/**
	 * Each getView call overwrites slot position with the views it has just found in the newly
	 * inflated row. Only the same call reads them.
	 */
	private RelativeLayout[] mainRelativeLayout;
	private ImageView[] userPicImageView;
	private TextView[] userNameTextView;
	private TextView[] notificationContentTextView;
	private TextView[] notificationTimestampTextView;
	    
	/**
	 * Passed to every displayImage call for user pictures.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Built once in the constructor and shared by all picture loads.
     */
    private DisplayImageOptions userPicOptions;

    /**
     * Sizes every parallel array to all_data.size(). An empty list gives zero-length arrays and a
     * count of zero, so getView is not called.
     */
    public MainPageNotificationsListViewAdapter(Activity activity,List<HashMap<String, String>> all_data) {
        this.activity = activity;
        // Copying into a new ArrayList means later adds or removes on the caller's list do not
        // change getCount. The HashMaps themselves are still shared with the caller.
        data= new ArrayList<HashMap<String, String>>(all_data);
        userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		notification_id = new String[all_data.size()];
		notification_type = new String[all_data.size()];
		notification_status = new String[all_data.size()];
		notification_timestamp = new String[all_data.size()];
		user_id = new String[all_data.size()];
		user_name = new String[all_data.size()];
		user_fb_id = new String[all_data.size()];
		user_profile_pic = new String[all_data.size()];
		question_id = new String[all_data.size()];
		question_text = new String[all_data.size()];
		question_status = new String[all_data.size()];
		answer_id = new String[all_data.size()];
		answer_text = new String[all_data.size()];
		answer_status = new String[all_data.size()];
        xp_amount = new String[all_data.size()];
        xp_reward = new String[all_data.size()];
		user_xp = new String[all_data.size()];
        user_level = new String[all_data.size()];
        points_to_go = new String[all_data.size()];
		credits = new String[all_data.size()];
		user_credits = new String[all_data.size()];
		question_credits = new String[all_data.size()];
        system_msg_id = new String[all_data.size()];
        amount = new String[all_data.size()];
        comment_id = new String[all_data.size()];
        comment_text = new String[all_data.size()];
        rep_amount = new String[all_data.size()];
        upvote_rep_quota = new String[all_data.size()];
        email = new String[all_data.size()];
        target_language = new String[all_data.size()];
        credits_spent = new String[all_data.size()];
        credits_earned = new String[all_data.size()];
        call_duration_minutes = new String[all_data.size()];
        mainRelativeLayout = new RelativeLayout[all_data.size()];
        userPicImageView = new ImageView[all_data.size()];
        userNameTextView = new TextView[all_data.size()];
        notificationContentTextView = new TextView[all_data.size()];
        notificationTimestampTextView = new TextView[all_data.size()];
        
		// While an image loads, when its URI is empty, or when loading fails, the blank square
		// picture is shown. Loaded images are cached in memory and on disk.
		userPicOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.com_facebook_profile_picture_blank_square) // resource or drawable
		.showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square) // resource or drawable
		.showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.displayer(new BitmapDisplayer() {
			@Override
			public Bitmap display(Bitmap bitmap, ImageView imageView,
					LoadedFrom loadedFrom) {
				// Puts the decoded bitmap into the view as it is, with no transition effect, and
				// returns it.
				imageView.setImageBitmap(bitmap);
				return bitmap;
			}
		})
		.build();
	}

    /**
     * Row count as reported to the list view. It always equals the size of the private copy.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position, not the row's HashMap, so callers that need the data must read
     * the adapter's list.
     */
    public Object getItem(int position) {
        return position;
    }

    /**
     * The position also serves as the stable id.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row. It reloads the language arrays, inflates a fresh layout, and makes sure the
     * arrays are long enough. It then copies the row's fields into slot position, sets the picture
     * and click handling, then the name, the timestamp, the message chosen by notification type,
     * and the background chosen by status.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	// Both arrays are read on every call, so the language lookup further down always sees the
    	// current resource values.
    	languagesName = activity.getApplicationContext().getResources().getStringArray(R.array.languages_name);
        languagesCode = activity.getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
        
        View vi= convertView;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call. The returned view is never the convertView passed
        // in, so text or listeners left unset below keep the layout's defaults.
        vi = inflater.inflate(R.layout.custom_main_notification_list, null);
        
        HashMap<String, String> auxList = new HashMap<String, String>();
        
        // Row map for this position. The keys read from it are fixed strings such as
        // "NOTIFICATION_TYPE".
        auxList = data.get(position);
        
        // Runs when notification_type's length differs from the current row count. Every array,
        // including the view arrays, is reallocated at data.size(), so values stored earlier for
        // other positions become null. Only slot position is refilled below.
        if (notification_type.length != data.size())
    	{
    		notification_id = new String[data.size()];
    		notification_type = new String[data.size()];
    		notification_status = new String[data.size()];
    		notification_timestamp = new String[data.size()];
    		user_id = new String[data.size()];
    		user_name = new String[data.size()];
    		user_fb_id = new String[data.size()];
    		user_profile_pic = new String[data.size()];
    		question_id = new String[data.size()];
    		question_text = new String[data.size()];
    		question_status = new String[data.size()];
    		answer_id = new String[data.size()];
    		answer_text = new String[data.size()];
    		answer_status = new String[data.size()];
            xp_amount = new String[data.size()];
            xp_reward = new String[data.size()];
    		user_xp = new String[data.size()];
            user_level = new String[data.size()];
            points_to_go = new String[data.size()];
    		credits = new String[data.size()];
    		user_credits = new String[data.size()];
    		question_credits = new String[data.size()];
            system_msg_id = new String[data.size()];
            amount = new String[data.size()];
            comment_id = new String[data.size()];
            comment_text = new String[data.size()];
            rep_amount = new String[data.size()];
            upvote_rep_quota = new String[data.size()];
            email = new String[data.size()];
            target_language = new String[data.size()];
            credits_spent = new String[data.size()];
            credits_earned = new String[data.size()];
            call_duration_minutes = new String[data.size()];
            mainRelativeLayout = new RelativeLayout[data.size()];
            userPicImageView = new ImageView[data.size()];
            userNameTextView = new TextView[data.size()];
            notificationContentTextView = new TextView[data.size()];
            notificationTimestampTextView = new TextView[data.size()];
    		
    		// Reads the same row again after the reallocation; the map itself has not changed.
    		auxList = data.get(position);
            
            // Asks the attached list to rebind its rows after the arrays were resized.
            notifyDataSetChanged();
            
    		NorrozaApplication.log_i("CHAMGE_SIZE", "YESSSS!!!!");
    	}
        
        // HashMap.get returns null for an absent key, so any of these slots can be null as well as
        // the text "null".
        notification_id[position] = auxList.get("NOTIFICATION_ID");
        notification_type[position] = auxList.get("NOTIFICATION_TYPE");
        notification_status[position] = auxList.get("NOTIFICATION_STATUS");
        notification_timestamp[position] = auxList.get("NOTIFICATION_TIMESTAMP");
        user_id[position] = auxList.get("USER_ID");
        user_name[position] = auxList.get("USER_NAME");
        user_fb_id[position] = auxList.get("USER_FB_ID");
        user_profile_pic[position] = auxList.get("USER_PROFILE_PIC");
        question_id[position] = auxList.get("QUESTION_ID");
        question_text[position] = auxList.get("QUESTION_TEXT");
        question_status[position] = auxList.get("QUESTION_STATUS");
        answer_id[position] = auxList.get("ANSWER_ID");
        answer_text[position] = auxList.get("ANSWER_TEXT");
        answer_status[position] = auxList.get("ANSWER_STATUS");
        xp_amount[position] = auxList.get("XP_AMOUNT");
        xp_reward[position] = auxList.get("XP_REWARD");
        user_xp[position] = auxList.get("USER_XP");
        user_level[position] = auxList.get("USER_LEVEL");
        points_to_go[position] = auxList.get("POINTS_TO_GO");
        credits[position] = auxList.get("CREDITS");
        user_credits[position] = auxList.get("USER_CREDITS");
        question_credits[position] = auxList.get("QUESTION_CREDITS");
        system_msg_id[position] = auxList.get("SYSTEM_MESSAGE_ID");
        amount[position] = auxList.get("AMOUNT");
        comment_id[position] = auxList.get("COMMENT_ID");
        comment_text[position] = auxList.get("COMMENT_TEXT");
        rep_amount[position] = auxList.get("REP_AMOUNT");
        upvote_rep_quota[position] = auxList.get("UPVOTE_REP_QUOTA");
        email[position] = auxList.get("EMAIL");
        target_language[position] = auxList.get("CALL_TARGET_LANGUAGE");
        credits_spent[position] = auxList.get("CREDITS_SPENT");
        credits_earned[position] = auxList.get("CREDITS_EARNED");
        call_duration_minutes[position] = auxList.get("CALL_DURATION_MINUTES");
        
        // Looks up the five views of the row just inflated and stores them in slot position.
        mainRelativeLayout[position] = (RelativeLayout)vi.findViewById(R.id.custom_main_notification_list_main_relativelayout);
        userPicImageView[position] = (ImageView)vi.findViewById(R.id.custom_main_notification_list_user_pic_imageview);
        userNameTextView[position] = (TextView)vi.findViewById(R.id.custom_main_notification_list_user_name_textview);
        notificationContentTextView[position] = (TextView)vi.findViewById(R.id.custom_main_notification_list_content_textview);
        notificationTimestampTextView[position] = (TextView)vi.findViewById(R.id.custom_main_notification_list_timestamp_textview);
        
        // Picture choice, in order: an uploaded picture, then a Facebook picture built from the fb
        // id, then the blank square when a name exists, and otherwise the launcher icon. When
        // user_id holds a real id, user_profile_pic and user_fb_id must be non-null, because
        // equals is called on them. For example, a profile pic of "null" and an fb id of "123"
        // take the Facebook branch.
        if (user_id[position] != null)
        {
        	if (!user_id[position].equals("null"))
            {
        		if (!user_profile_pic[position].equals("null"))
        		{
        			// The URL comes from utilities. If the load fails, the options show the blank
        			// square instead.
        			NorrozaApplication.imageLoader.displayImage(utilities.createNotFacebookUserPicURL(user_profile_pic[position]), userPicImageView[position], userPicOptions, animateFirstListener);
        		}
        		else if (!user_fb_id[position].equals("null"))
        		{
        			NorrozaApplication.imageLoader.displayImage(utilities.createFacebookUserPicURL(user_fb_id[position]), userPicImageView[position], userPicOptions, animateFirstListener);
        		}
        		else if (user_name[position] != null && !user_name[position].equals("null"))
        		{
        			// The user has a name but no picture source, so the generic blank profile
        			// image is shown.
        			userPicImageView[position].setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        		}
        		else
        		{
        			// No picture source and no name, so the app icon stands in for the sender.
        			userPicImageView[position].setImageResource(R.drawable.ic_launcher);
        		}
            }
        	else
        	{
        		// The user id is the text "null", which is treated like a missing id.
        		userPicImageView[position].setImageResource(R.drawable.ic_launcher);
        	}
        }
        else
        {
        	userPicImageView[position].setImageResource(R.drawable.ic_launcher);
        }
        
        // A profile can be opened only when both the id and the name are real values; otherwise
        // both click listeners are cleared. The picture and the name get identical handlers.
        if (user_id[position] != null && !user_id[position].equals("null") && user_name[position] != null && !user_name[position].equals("null"))
        {
        	userNameTextView[position].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent;
					intent = new Intent(activity,BrowseUserProfile.class);
					Bundle send_data = new Bundle();
	        		
	        		// user_id[position] is read when the click happens, not when the row is bound.
	        		// The profile screen receives it under the key "ID".
	        		send_data.putString("ID", user_id[position]);
	        		
	        		intent.putExtras(send_data);
	        		activity.startActivity(intent);
	        		// Replaces the default activity transition with a fade out and fade in.
	        		activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			});
        	
        	userPicImageView[position].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent;
					intent = new Intent(activity,BrowseUserProfile.class);
					Bundle send_data = new Bundle();
	        		
	        		send_data.putString("ID", user_id[position]);
	        		
	        		intent.putExtras(send_data);
	        		activity.startActivity(intent);
	        		activity.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				}
			});
        }
        else
        {
        	// A fresh row has no listeners, so clearing them here keeps a row without a user from
        	// opening a profile.
        	userNameTextView[position].setOnClickListener(null);
        	userPicImageView[position].setOnClickListener(null);
        }
        
        // Name line: system messages show the app name, and question_closed_distribute rows or
        // rows whose name is "null" hide it. For any other type, user_name must be non-null,
        // because equals is called on it.
        if (notification_type[position].equals("system_message"))
        {
        	userNameTextView[position].setVisibility(View.VISIBLE);
        	userNameTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.app_name));
        }
        else if (notification_type[position].equals("question_closed_distribute") || user_name[position].equals("null"))
        {
        	userNameTextView[position].setVisibility(View.GONE);
        	userNameTextView[position].setText("");
        }
        else
        {
        	userNameTextView[position].setVisibility(View.VISIBLE);
        	userNameTextView[position].setText(user_name[position]);
        }
        
        // The timestamp text must be a decimal long. Long.parseLong throws NumberFormatException
        // on null or non-numeric text. utilities turns the number into the display string.
        notificationTimestampTextView[position].setText(utilities.getRealTimeStampForMessage(Long.parseLong(notification_timestamp[position])));

        // Message text is chosen by notification type. Most branches cut a text longer than 20
        // characters to its first 20 and append " ...". For example, a 32-character question
        // becomes 20 characters plus " ...", while a 20-character question is used unchanged.
        if (notification_type[position].equals("new_answer"))
        {
        	if (question_text[position].length() > 20)
			{
        		// The string resource takes the possibly shortened question text as its only
        		// format argument.
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_answer_string,question_text[position].substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_answer_string,question_text[position]));
			}
        }
        else if (notification_type[position].equals("new_question"))
        {
        	if (question_text[position].length() > 20)
			{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_question_string,question_text[position].substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_question_string,question_text[position]));
			}
        }
        else if (notification_type[position].equals("new_nl_question"))
        {
        	if (question_text[position].length() > 20)
			{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_nl_question_string,question_text[position].substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_nl_question_string,question_text[position]));
			}
        }
        else if (notification_type[position].equals("new_lxr"))
        {
        	// question_text must be non-null here, as in the other question-based branches,
        	// because length() is called on it.
        	if (question_text[position].length() > 20)
			{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_lxr_string,question_text[position].substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_lxr_string,question_text[position]));
			}
        }
        else if (notification_type[position].equals("new_lxr_answer"))
        {
        	// Shortens the comment text here rather than the question text.
        	if (comment_text[position].length() > 20)
			{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_lxr_answer_string,comment_text[position].substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_lxr_answer_string,comment_text[position]));
			}
        }
        else if (notification_type[position].equals("new_livehelp"))
        {
        	// For live-help types, the language shown comes from the two-letter code in
        	// CALL_TARGET_LANGUAGE.
        	String language;
        	// Both "zh" and "zs" map to a single fixed Chinese label string instead of a lookup in
        	// the language arrays.
        	if (target_language[position].equals("zh") || target_language[position].equals("zs"))
        	{
        		language = activity.getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
        	}
        	else
        	{
        		// Looks the code up in languagesCode and returns the name from languagesName. The
        		// code must be non-null, because equals was called on it above.
        		language = utilities.getLanguageNameFromLanguageCode(target_language[position], languagesCode, languagesName);
        	}
        	
        	// Language names use the same 20-character cut, for example a 24-character name
        	// becomes 20 characters plus " ...".
        	if (language.length() > 20)
			{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_livehelp_string,language.substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_livehelp_string,language));
			}
        }
        else if (notification_type[position].equals("livehelp_credits_spent"))
        {
        	String language;
        	if (target_language[position].equals("zh") || target_language[position].equals("zs"))
        	{
        		language = activity.getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
        	}
        	else
        	{
        		language = utilities.getLanguageNameFromLanguageCode(target_language[position], languagesCode, languagesName);
        	}
        	
        	if (language.length() > 20)
			{
        		// Format arguments, in order: credits spent, call minutes, then the possibly
        		// shortened language name.
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_credits_spent_string,credits_spent[position],call_duration_minutes[position],language.substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_credits_spent_string,credits_spent[position],call_duration_minutes[position],language));
			}
        }
        else if (notification_type[position].equals("livehelp_credits_earned"))
        {
        	String language;
        	if (target_language[position].equals("zh") || target_language[position].equals("zs"))
        	{
        		language = activity.getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
        	}
        	else
        	{
        		language = utilities.getLanguageNameFromLanguageCode(target_language[position], languagesCode, languagesName);
        	}
        	
        	if (language.length() > 20)
			{
        		// Same shape as the spent branch, but it uses credits_earned.
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_credits_earned_string,credits_earned[position],call_duration_minutes[position],language.substring(0,20)+" ..."));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_livehelp_credits_earned_string,credits_earned[position],call_duration_minutes[position],language));
			}
        }
        else if (notification_type[position].equals("new_follower"))
        {
        	// Fixed text with no format arguments; none of the row's fields appear in it.
        	notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_follower_string));
        }
        else if (notification_type[position].equals("answer_classified"))
        {
        	// Only "helpful" and "flagged" set a message. Any other answer status leaves the
        	// layout's default text in the content view.
        	if (answer_status[position].equals("helpful"))
			{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_answer_classified_helpful_string));
			}
			else if (answer_status[position].equals("flagged"))
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_answer_classified_spam_string));
			}
        }
        else if (notification_type[position].equals("new_xp"))
        {
        	// The XP amount is passed as text, exactly as it was stored.
        	notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_answer_new_reputation_string,xp_amount[position]));
        }
        else if (notification_type[position].equals("new_quick_xp"))
        {
        	// Takes two arguments: the XP amount and the XP reward.
        	notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_quick_xp_string,xp_amount[position],xp_reward[position]));
        }
        else if (notification_type[position].equals("new_credits"))
        {
        	notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_answer_new_credits_string,credits[position]));
        }
        else if (notification_type[position].equals("question_closed_distribute"))
        {
        	// Fixed text. The name line for this type is hidden above.
        	notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_question_closed_distribute_string));
        }
        else if (notification_type[position].equals("new_question_comment"))
        {
        	// The question and the comment are shortened independently, giving four combinations.
        	// For example, a 30-character question with a 10-character comment shows 20 question
        	// characters plus " ..." and the comment in full.
        	if (question_text[position].length() > 20)
			{
        		if (comment_text[position].length() > 20)
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_question_comment_string,question_text[position].substring(0,20)+" ...",comment_text[position].substring(0,20)+" ..."));
        		}
        		else
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_question_comment_string,question_text[position].substring(0,20)+" ...",comment_text[position]));
        		}
			}
        	else
        	{
        		if (comment_text[position].length() > 20)
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_question_comment_string,question_text[position],comment_text[position].substring(0,20)+" ..."));
        		}
        		else
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_question_comment_string,question_text[position],comment_text[position]));
        		}
        	}
        }
        else if (notification_type[position].equals("new_answer_comment"))
        {
        	// Same four-way shortening, applied to the answer text and the comment text.
        	if (answer_text[position].length() > 20)
			{
        		if (comment_text[position].length() > 20)
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_answer_comment_string,answer_text[position].substring(0,20)+" ...",comment_text[position].substring(0,20)+" ..."));
        		}
        		else
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_answer_comment_string,answer_text[position].substring(0,20)+" ...",comment_text[position]));
        		}
			}
        	else
        	{
        		if (comment_text[position].length() > 20)
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_answer_comment_string,answer_text[position],comment_text[position].substring(0,20)+" ..."));
        		}
        		else
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.notification_tab_new_answer_comment_string,answer_text[position],comment_text[position]));
        		}
        	}
        }
        else if (notification_type[position].equals("upvote_answer"))
        {
        	// The helper adds a reputation-quota sentence. This branch, like the other vote
        	// branches, appends "..." with no leading space.
        	String spannableText;
        	
        	if (answer_text[position].length() > 20)
			{
        		// upvote_rep_quota must parse as an int inside the helper, or Integer.parseInt
        		// throws NumberFormatException.
        		spannableText = upvote_answer_string(answer_text[position].substring(0,20)+"...",rep_amount[position],user_xp[position],upvote_rep_quota[position]);
				
        		notificationContentTextView[position].setText(spannableText);
			}
			else
			{
				spannableText = upvote_answer_string(answer_text[position],rep_amount[position],user_xp[position],upvote_rep_quota[position]);
                
				notificationContentTextView[position].setText(spannableText);
			}
        }
        else if (notification_type[position].equals("downvote_answer"))
        {
        	if (answer_text[position].length() > 20)
			{
        		// Arguments: the shortened answer, the reputation amount and the user's XP.
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_answer_string,answer_text[position].substring(0,20)+"...",rep_amount[position],user_xp[position]));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_answer_string,answer_text[position],rep_amount[position],user_xp[position]));
			}
        }
        else if (notification_type[position].equals("answer_downvoter"))
        {
        	if (answer_text[position].length() > 20)
			{
        		// The voter's user_name comes first in the format arguments, followed by the
        		// answer, the amount and the XP.
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_answer_downvoter_string,user_name[position],answer_text[position].substring(0,20)+"...",rep_amount[position],user_xp[position]));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_answer_downvoter_string,user_name[position],answer_text[position],rep_amount[position],user_xp[position]));
			}
        }
        else if (notification_type[position].equals("upvote_question"))
        {
        	String spannableText;
        	
        	if (question_text[position].length() > 20)
			{
        		// Same as the answer upvote, built by the question helper from question_text.
        		spannableText = upvote_question_string(question_text[position].substring(0,20)+"...",rep_amount[position],user_xp[position],upvote_rep_quota[position]);
				
        		notificationContentTextView[position].setText(spannableText);
			}
			else
			{
				spannableText = upvote_question_string(question_text[position],rep_amount[position],user_xp[position],upvote_rep_quota[position]);
                
				notificationContentTextView[position].setText(spannableText);
			}
        }
        else if (notification_type[position].equals("downvote_question"))
        {
        	if (question_text[position].length() > 20)
			{
        		// Same argument order as the answer downvote, using the question text.
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_question_string,question_text[position].substring(0,20)+"...",rep_amount[position],user_xp[position]));
			}
			else
			{
				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_downvote_question_string,question_text[position],rep_amount[position],user_xp[position]));
			}
        }
        else if (notification_type[position].equals("system_message"))
        {
        	// A system message needs an id that is non-null, not "null" and not empty; otherwise
        	// the unknown-message text is shown. Ids are compared as exact strings, so "01"
        	// matches none of the branches below.
        	if (system_msg_id[position] != null && !system_msg_id[position].equals("null") && !system_msg_id[position].equals(""))
            {
        		if (system_msg_id[position].equals("1"))
        		{
        			// The welcome text inserts the current user's stored name, or an empty string
        			// when the preference is not set.
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_welcome_to_norroza_string,userData.getString("USER_NAME","")));
        		}
        		else if (system_msg_id[position].equals("2"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_200_credits_string));
        		}
        		else if (system_msg_id[position].equals("3"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_500_credits_string));
        		}
        		else if (system_msg_id[position].equals("4"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_credit_purchase_successful_1500_credits_string));
        		}
        		else if (system_msg_id[position].equals("5"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_year_string));
        		}
        		else if (system_msg_id[position].equals("6"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_expired_string));
        		}
        		else if (system_msg_id[position].equals("7"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string));
        		}
        		else if (system_msg_id[position].equals("8") || system_msg_id[position].equals("9") || system_msg_id[position].equals("10") || system_msg_id[position].equals("11"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_redeem_code_successful_string));
        		}
        		else if (system_msg_id[position].equals("12"))
        		{
        			// question_text must be non-null for this id; longer texts are cut to 20
        			// characters.
        			if (question_text[position].length() > 20)
        			{
        				// subSequence returns a CharSequence, and concatenation with "..." turns
        				// it back into a String before formatting.
        				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_you_just_have_24h_left_to_reward_answers_string,question_text[position].subSequence(0, 20)+"..."));
        			}
        			else
        			{
        				notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_you_just_have_24h_left_to_reward_answers_string,question_text[position]));
        			}
        		}
        		else if (system_msg_id[position].equals("13"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_month_string));
        		}
        		else if (system_msg_id[position].equals("14"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_3_months_string));
        		}
        		else if (system_msg_id[position].equals("15"))
        		{
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_membership_purchase_successful_6_months_string));
        		}
        		else if (system_msg_id[position].equals("16"))
        		{
        			// The referral text inserts the row's AMOUNT value.
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_referral_successful_string,amount[position]));
        		}
        		else
        		{
        			// Any other non-empty id falls back to the unknown-message text.
        			notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_dialog_string));
        		}
            }
        	else
        	{
        		notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_dialog_string));
        	}
        }
        else
        {
        	// Any notification type not handled above gets the same unknown-message text.
        	notificationContentTextView[position].setText(activity.getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_unknown_message_dialog_string));
        }
        
        // Only "read" and "unread" set a background colour; any other status keeps the layout's
        // default background. The status must be non-null, because equals is called on it.
        if (notification_status[position].equals("read"))
        {
			mainRelativeLayout[position].setBackgroundColor(activity.getResources().getColor(R.color.list_item_read_color));
        }
        else if (notification_status[position].equals("unread"))
        {
			mainRelativeLayout[position].setBackgroundColor(activity.getResources().getColor(R.color.list_item_unread_color));
        }
        
        
        // Returns the newly inflated row; convertView is never returned.
        return vi;
    }
    
    /**
     * Formats the upvote body from the answer text, the reputation amount and the user's XP, then
     * appends a space and a quota sentence. For example, a quota of "3" appends quota_a with "3"
     * as its argument, while "0" or a negative value appends quota_b, which takes no argument.
     */
    private String upvote_answer_string(String truncated_answer_text, String rep_amount, String user_xp, String upvote_rep_quota)
	{
		// The quota must be decimal text, because Integer.parseInt throws NumberFormatException on
		// null or other text.
		if (Integer.parseInt(upvote_rep_quota) > 0)
		{
			return activity.getApplicationContext().getResources().getString(R.string.notification_upvote_answer_string,truncated_answer_text,rep_amount,user_xp)+" "+activity.getApplicationContext().getResources().getString(R.string.reputation_quota_a_string,upvote_rep_quota);
		}
		else
		{
			return activity.getApplicationContext().getResources().getString(R.string.notification_upvote_answer_string,truncated_answer_text,rep_amount,user_xp)+" "+activity.getApplicationContext().getResources().getString(R.string.reputation_quota_b_string);
		}
	}
	
	/**
	 * Mirrors upvote_answer_string but uses the question upvote resource. The caller has already
	 * shortened the question text.
	 */
	private String upvote_question_string(String truncated_question_text, String rep_amount, String user_xp, String upvote_rep_quota)
	{
		// Same rule as the answer helper: a positive quota is shown as a number, and zero or less
		// selects the quota_b sentence.
		if (Integer.parseInt(upvote_rep_quota) > 0)
		{
			return activity.getApplicationContext().getResources().getString(R.string.notification_upvote_question_string,truncated_question_text,rep_amount,user_xp)+" "+activity.getApplicationContext().getResources().getString(R.string.reputation_quota_a_string,upvote_rep_quota);
		}
		else
		{
			return activity.getApplicationContext().getResources().getString(R.string.notification_upvote_question_string,truncated_question_text,rep_amount,user_xp)+" "+activity.getApplicationContext().getResources().getString(R.string.reputation_quota_b_string);
		}
	}
}
