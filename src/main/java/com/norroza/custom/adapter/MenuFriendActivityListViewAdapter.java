/*
 * Shows a list of friend activity rows, each a question or an answer stored as a string map, and
 * plays each row's audio clip. getView copies the row's values and its recycled views into
 * parallel arrays indexed by list position. It then fills in the name, country, status, text and
 * picture, and sets click handlers that open a user profile or the conversation screen.
 * createAudio gives each position its own CustomMediaplayer; the audioGet task prepares that
 * player off the UI thread and starts it. A tap on one row's audio stops or interrupts every other
 * row's player, and every array must stay as long as data, which getView restores when the row
 * count changes.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.CustomMediaplayer;
import com.norroza.custom.drawer.CircularProgressWheel;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.utilities.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps state per list position, not per row view, so audio players and row values outlive view
 * recycling; every array below is indexed by position.
 */
public class MenuFriendActivityListViewAdapter extends BaseAdapter  {
    
    /**
     * One player per position, created on demand by createAudio and reused on later binds, so a
     * clip keeps its state while its row scrolls away and back.
     */
    private CustomMediaplayer []customMediaPlayer;
    private Utilities utilities = new Utilities();
    /**
     * For each position, these hold the views of the row last bound to it. Because convertView is
     * recycled, two positions can refer to the same views, and the most recent getView for a view
     * decides what it shows.
     */
    private RelativeLayout []relativeLayout_2;
    private LinearLayout []audioLinearLayout; 
    private LinearLayout []linearlayout_3;
	private ImageView []userPictureImageView;
    private ImageView []userCountryFlagImageView;
    private ImageView []contentPictureImageView;
    private ImageView []audioImageView;
    private TextView []userNameTextView;
    private TextView []userCountrtyTextView;
    private TextView []statusInformationTextView;
    private TextView []contentTextView;
    private TextView []audioDurationTextView;
    private TextView []showMoreTextView;
    private CircularProgressWheel []contentPictureProgressBar;
    private CircularProgressWheel []audioProgressBar;
    private TextView []playAudioTextView;
    private View []apart_1;
    
    /**
     * Row values copied from the data maps on every getView. Click listeners capture only the
     * position and read these arrays when tapped, so they see whatever was last stored for that
     * position.
     */
    private String []streamTimestamp;
    private String []streamType;
    
    private String []questionId;
    private String []questionType;
    private String []questionCredits;
    private String []questionText;
    private String []questionTimestamp;
    private String []questionPicture;
    private String []questionAudioClip;
    private String []questionAnswers;
    private String []questionUserId;
    private String []questionUserName;
    private String []questionUserFBId;
    private String []questionUserCountry;
    private String []questionUserXP;
    private String []questionUserLevel;
    private String []questionUserProfilePic;
    
    private String []answerId;
    private String []answerQuestionId;
    private String []answerText;
    private String []answerTimestamp;
    private String []answerStatus;
    private String []answerPic;
    private String []answerAudio;
    private String []answerUserId;
    private String []answerUserName;
    private String []answerUserFBId;
    private String []answerUserCountry;
    private String []answerUserXP;
    private String []answerUserLevel;
    private String []answerUserProfilePic;
    
    /**
     * Length of each position's clip as returned by getDuration(); it stays 0 until audioGet's
     * onPostExecute stores it. A positive value is what makes createAudio show the duration text
     * instead of the play label.
     */
    public int []audioTotalDuration;
    
    /**
     * Expanded state per position, read from the row map under the key "false"; the show-more
     * click writes "true" under that key, so the state is kept in data and read again on the next
     * bind.
     */
    private String []isExpended;
    
    private Activity activity;
    /**
     * Shared with the caller, not copied: the adapter reads rows from it and writes the expand
     * flag into them, and its size drives getCount and every array length.
     */
    private ArrayList<HashMap<String, String>> data;
   
    /**
     * Parallel resource arrays: the name at index i belongs to the code at index i, which the
     * country lookup in getView relies on.
     */
    private String [] countriesCode;
    private String [] countriesName;
    
    /**
     * Largest width the content picture may take, handed to the picture helpers in getView.
     */
    private float pictureMaxWidth;
    private DisplayImageOptions contentPicOptions;
    
    /**
     * Runs the 100 ms playback-progress runnables on the thread that built the adapter;
     * destroyMediaPlayer drops all of its pending callbacks at once.
     */
    private Handler audioDurationHandler = new Handler();

    /**
     * Sizes every per-position array from d as it is now; if the list grows or shrinks later,
     * getView sees the mismatch and rebuilds them.
     */
    public MenuFriendActivityListViewAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        
        // Both arrays are read through the application context and must have the same length and
        // order for the name lookup to pair correctly.
        countriesCode = activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        countriesName = activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
    	
    	// Slots start null; createAudio fills a slot the first time its position has a clip.
    	customMediaPlayer = new CustomMediaplayer[data.size()];
    	
    	relativeLayout_2 = new RelativeLayout[data.size()];
	    audioLinearLayout = new LinearLayout[data.size()];
	    linearlayout_3 = new LinearLayout[data.size()];
	    userPictureImageView = new ImageView[data.size()];
	    userCountryFlagImageView = new ImageView[data.size()];
	    contentPictureImageView = new ImageView[data.size()];
	    audioImageView = new ImageView[data.size()];
	    userNameTextView = new TextView[data.size()];
	    userCountrtyTextView = new TextView[data.size()];
	    statusInformationTextView = new TextView[data.size()];
	    contentTextView = new TextView[data.size()];
	    audioDurationTextView = new TextView[data.size()];
	    showMoreTextView = new TextView[data.size()];
	    contentPictureProgressBar = new CircularProgressWheel[data.size()];
	    audioProgressBar = new CircularProgressWheel[data.size()];
	    playAudioTextView = new TextView[data.size()];
	    apart_1 = new View[data.size()];
	    
	    streamTimestamp = new String[data.size()];
        streamType = new String[data.size()];
	    
	    questionId = new String[data.size()];
	    questionType = new String[data.size()];
	    questionCredits = new String[data.size()];
	    questionText = new String[data.size()];
	    questionTimestamp = new String[data.size()];
	    questionPicture = new String[data.size()];
	    questionAudioClip = new String[data.size()];
	    questionAnswers = new String[data.size()];
	    questionUserId = new String[data.size()];
	    questionUserName = new String[data.size()];
	    questionUserFBId = new String[data.size()];
	    questionUserCountry = new String[data.size()];
	    questionUserXP = new String[data.size()];
	    questionUserLevel = new String[data.size()];
	    questionUserProfilePic = new String[data.size()];
	    
	    answerId = new String[data.size()];
        answerQuestionId = new String[data.size()];
        answerText = new String[data.size()];
        answerTimestamp = new String[data.size()];
        answerStatus = new String[data.size()];
        answerPic = new String[data.size()];
        answerAudio = new String[data.size()];
        answerUserId = new String[data.size()];
        answerUserName = new String[data.size()];
        answerUserFBId = new String[data.size()];
        answerUserCountry = new String[data.size()];
        answerUserXP = new String[data.size()];
        answerUserLevel = new String[data.size()];
        answerUserProfilePic = new String[data.size()];
        
        audioTotalDuration = new int[data.size()];
	    
	    isExpended = new String[data.size()];
	    
	    // Reads the current display size to cap picture width.
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    // Screen width in pixels minus what getDPFromPX returns for twice the marginOrPadding_10
	    // dimension. For example, with a 1080-pixel width and a helper result of 20, pictures are
	    // capped at 1060.
	    pictureMaxWidth = metrics.widthPixels - utilities.getDPFromPX(activity.getApplicationContext(), 
	    		                                                       activity.getApplicationContext().getResources().getDimension(R.dimen.marginOrPadding_10)*2);
	}
    
    
    @Override
    public int getCount() {
        // The row count comes straight from the shared list, so it changes as soon as the caller
        // edits data, before the arrays are rebuilt.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Hands back the position boxed as an Integer, not the row map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        
        ViewHolder viewHolder;
        HashMap<String, String> mapViewsUpdates;
        
        // Holder pattern: views are looked up once per inflated row and cached in the tag, so a
        // recycled row skips every findViewById call.
        if (convertView == null) { // if it's not recycled, initialize some attributes

            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.custom_friend_activity_list, null);
            
            viewHolder = new ViewHolder();
            viewHolder.relativeLayout_2 = (RelativeLayout) convertView.findViewById(R.id.relativelayout_2);
            viewHolder.audioLinearLayout = (LinearLayout) convertView.findViewById(R.id.audio_linearlayout);
            viewHolder.linearlayout_3 = (LinearLayout) convertView.findViewById(R.id.linearLayout_3);
            viewHolder.userPictureImageView = (ImageView) convertView.findViewById(R.id.user_image);
            viewHolder.userCountryFlagImageView = (ImageView) convertView.findViewById(R.id.flag_imageview);
            viewHolder.contentPictureImageView = (ImageView) convertView.findViewById(R.id.content_imageview);
            viewHolder.audioImageView = (ImageView) convertView.findViewById(R.id.play_or_stop_audio_imageview);
            viewHolder.userNameTextView = (TextView) convertView.findViewById(R.id.username_textview);
            viewHolder.userCountrtyTextView = (TextView) convertView.findViewById(R.id.country_textview);
            viewHolder.statusInformationTextView = (TextView) convertView.findViewById(R.id.status_and_information_textview);
            viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.content_textview);
            viewHolder.audioDurationTextView = (TextView) convertView.findViewById(R.id.audio_duration_textview);
            viewHolder.showMoreTextView = (TextView) convertView.findViewById(R.id.show_more_textview);
            viewHolder.contentPictureProgressBar = (CircularProgressWheel) convertView.findViewById(R.id.content_image_progressbar);
            viewHolder.audioProgressBar = (CircularProgressWheel) convertView.findViewById(R.id.play_audio_progressbar);
            viewHolder.playAudioTextView = (TextView) convertView.findViewById(R.id.play_audio_textview);
            viewHolder.apart_1 = convertView.findViewById(R.id.apart_1);
            
            // The tag must be set here, because the else branch casts it back to ViewHolder for
            // every recycled row.
            convertView.setTag(viewHolder);
            
        } else {
        	
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        mapViewsUpdates = new HashMap<String, String>();
        // mapViewsUpdates ends up as the row's own map from data; the empty map made on the
        // previous line is discarded.
        mapViewsUpdates = data.get(position);
        
        // the data size changed: reallocate all per-position arrays
        if (userPictureImageView.length != data.size()) {
        	
        	// Players are stopped or released before the array holding them is replaced; otherwise
        	// a playing clip would keep running with no slot left to stop it.
        	destroyMediaPlayer();
        	
        	// The rebuild clears every position's stored views and values. Only the current
        	// position is filled below; the others are filled again on their next getView.
        	customMediaPlayer = new CustomMediaplayer[data.size()];
        	
        	relativeLayout_2 = new RelativeLayout[data.size()];
    	    audioLinearLayout = new LinearLayout[data.size()];
    	    linearlayout_3 = new LinearLayout[data.size()];
    	    userPictureImageView = new ImageView[data.size()];
    	    userCountryFlagImageView = new ImageView[data.size()];
    	    contentPictureImageView = new ImageView[data.size()];
    	    audioImageView = new ImageView[data.size()];
    	    userNameTextView = new TextView[data.size()];
    	    userCountrtyTextView = new TextView[data.size()];
    	    statusInformationTextView = new TextView[data.size()];
    	    contentTextView = new TextView[data.size()];
    	    audioDurationTextView = new TextView[data.size()];
    	    showMoreTextView = new TextView[data.size()];
    	    contentPictureProgressBar = new CircularProgressWheel[data.size()];
    	    audioProgressBar = new CircularProgressWheel[data.size()];
    	    playAudioTextView = new TextView[data.size()];
    	    apart_1 = new View[data.size()];
    	    
    	    streamTimestamp = new String[data.size()];
            streamType = new String[data.size()];
    	    
    	    questionId = new String[data.size()];
    	    questionType = new String[data.size()];
    	    questionCredits = new String[data.size()];
    	    questionText = new String[data.size()];
    	    questionTimestamp = new String[data.size()];
    	    questionPicture = new String[data.size()];
    	    questionAudioClip = new String[data.size()];
    	    questionAnswers = new String[data.size()];
    	    questionUserId = new String[data.size()];
    	    questionUserName = new String[data.size()];
    	    questionUserFBId = new String[data.size()];
    	    questionUserCountry = new String[data.size()];
    	    questionUserXP = new String[data.size()];
    	    questionUserLevel = new String[data.size()];
    	    questionUserProfilePic = new String[data.size()];
    	    
    	    answerId = new String[data.size()];
            answerQuestionId = new String[data.size()];
            answerText = new String[data.size()];
            answerTimestamp = new String[data.size()];
            answerStatus = new String[data.size()];
            answerPic = new String[data.size()];
            answerAudio = new String[data.size()];
            answerUserId = new String[data.size()];
            answerUserName = new String[data.size()];
            answerUserFBId = new String[data.size()];
            answerUserCountry = new String[data.size()];
            answerUserXP = new String[data.size()];
            answerUserLevel = new String[data.size()];
            answerUserProfilePic = new String[data.size()];
            
            audioTotalDuration = new int[data.size()];
    	    
    	    isExpended = new String[data.size()];
    	    
        	mapViewsUpdates = data.get(position);
        	// Asks the list to bind its visible rows again, so positions other than this one get
        	// filled into the new arrays.
        	notifyDataSetChanged();
        	
        	NorrozaApplication.log_i("CHAMGE_SIZE", "YESSSS!!!!");
        }
        
        // Records which views now belong to this position, so listeners, createAudio and the
        // player methods can reach them by index.
        relativeLayout_2[position] = viewHolder.relativeLayout_2;
        audioLinearLayout[position] = viewHolder.audioLinearLayout;
	    linearlayout_3[position] = viewHolder.linearlayout_3;
	    userPictureImageView[position] = viewHolder.userPictureImageView;
	    userCountryFlagImageView[position] = viewHolder.userCountryFlagImageView;
	    contentPictureImageView[position] = viewHolder.contentPictureImageView;
	    audioImageView[position] = viewHolder.audioImageView;
	    userNameTextView[position] = viewHolder.userNameTextView;
	    userCountrtyTextView[position] = viewHolder.userCountrtyTextView;
	    statusInformationTextView[position] = viewHolder.statusInformationTextView;
	    contentTextView[position] = viewHolder.contentTextView;
	    audioDurationTextView[position] = viewHolder.audioDurationTextView;
	    showMoreTextView[position] = viewHolder.showMoreTextView;
	    contentPictureProgressBar[position] = viewHolder.contentPictureProgressBar;
	    audioProgressBar[position] = viewHolder.audioProgressBar;
	    playAudioTextView[position] = viewHolder.playAudioTextView;
	    apart_1[position] = viewHolder.apart_1;
        
        // A key missing from the map gives null; null, "" and the text "null" are all treated as
        // missing in the checks below.
        streamTimestamp[position] = mapViewsUpdates.get("STREAM_TIMESTAMP");
        streamType[position] = mapViewsUpdates.get("STREAM_TYPE");
        
        questionId[position] = mapViewsUpdates.get("QUESTION_ID");
	    questionType[position] = mapViewsUpdates.get("QUESTION_TYPE");
	    questionCredits[position] = mapViewsUpdates.get("QUESTION_CREDITS");
	    questionText[position] = mapViewsUpdates.get("QUESTION_TEXT");
	    questionTimestamp[position] = mapViewsUpdates.get("QUESTION_TIMESTAMP");
	    questionPicture[position] = mapViewsUpdates.get("QUESTION_PICTURE");
	    questionAudioClip[position] = mapViewsUpdates.get("QUESTION_AUDIO_CLIP");
	    questionAnswers[position] = mapViewsUpdates.get("QUESTION_ANSWERS");
	    questionUserId[position] = mapViewsUpdates.get("QUESTION_USER_ID");
	    questionUserName[position] = mapViewsUpdates.get("QUESTION_USER_NAME");
	    questionUserFBId[position] = mapViewsUpdates.get("QUESTION_USER_FB_ID ");
	    questionUserCountry[position] = mapViewsUpdates.get("QUESTION_USER_COUNTRY");
	    questionUserXP[position] = mapViewsUpdates.get("QUESTION_USER_XP");
	    questionUserLevel[position] = mapViewsUpdates.get("QUESTION_USER_LEVEL");
	    questionUserProfilePic[position] = mapViewsUpdates.get("QUESTION_USER_PROFILE_PIC");
	    
	    answerId[position] = mapViewsUpdates.get("ANSWER_ID");
	    answerQuestionId[position] = mapViewsUpdates.get("ANSWER_QUESTION_ID");
	    answerText[position] = mapViewsUpdates.get("ANSWER_TEXT");
	    answerTimestamp[position] = mapViewsUpdates.get("ANSWER_TIMESTAMP");
	    answerStatus[position] = mapViewsUpdates.get("ANSWER_STATUS");
	    answerPic[position] = mapViewsUpdates.get("ANSWER_PIC");
	    answerAudio[position] = mapViewsUpdates.get("ANSWER_AUDIO");
	    answerUserId[position] = mapViewsUpdates.get("ANSWER_USER_ID");
	    answerUserName[position] = mapViewsUpdates.get("ANSWER_USER_NAME");
	    answerUserFBId[position] = mapViewsUpdates.get("ANSWER_USER_FB_ID");
	    answerUserCountry[position] = mapViewsUpdates.get("ANSWER_USER_COUNTRY");
	    answerUserXP[position] = mapViewsUpdates.get("ANSWER_USER_XP");
	    answerUserLevel[position] = mapViewsUpdates.get("ANSWER_USER_LEVEL");
	    answerUserProfilePic[position] = mapViewsUpdates.get("ANSWER_USER_PROFILE_PIC");
	    
	    isExpended[position] = mapViewsUpdates.get("false");
        
        // A row is filled only when both timestamp and type are present; otherwise the recycled
        // views keep what they showed before.
        if (streamTimestamp[position] != null && !streamTimestamp[position].equals("") && !streamTimestamp[position].equals("null")
        	&& streamType[position] != null && !streamType[position].equals("") && !streamType[position].equals("null")) {
        	
	    	// Question rows pass 1 as the status type code and 0 as the audio type; answer rows
	    	// pass 0 and 1.
	    	if (streamType[position].equals("question")) {
	    		
	    		createUserPicture(questionUserProfilePic[position], questionUserFBId[position], userPictureImageView[position]);
	    		
	    		// Opens the asker's profile only if isConnectedToNetwork passes; the listener
	    		// reads questionUserId at tap time.
	    		userPictureImageView[position].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_friend_activity_linearlayout), true)) {
							Intent browseIntent = new Intent(activity, BrowseUserProfile.class);
							Bundle extras = new Bundle();
							extras.putString("ID", questionUserId[position]);
							browseIntent.putExtras(extras);
							activity.startActivity(browseIntent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					}
				});
	    		
	    		userNameTextView[position].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_friend_activity_linearlayout), true)) {
							Intent browseIntent = new Intent(activity, BrowseUserProfile.class);
							Bundle extras = new Bundle();
							extras.putString("ID", questionUserId[position]);
							browseIntent.putExtras(extras);
							activity.startActivity(browseIntent);
							activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						}
					}
				});
	    		
	        	if (questionUserName[position] != null && !questionUserName[position].equals("") && !questionUserName[position].equals("null")) {
	        		
	        		userNameTextView[position].setText(questionUserName[position]);
	        		
	        	}
	        	
	        	if (questionUserCountry[position] != null && !questionUserCountry[position].equals("") && !questionUserCountry[position].equals("null")) {
	        		
	        		// Linear scan with no break, so the last matching code sets the name. A code
	        		// that matches no entry leaves the country text unchanged.
	        		for (int i=0; i<countriesCode.length; i++) {
	            		
	            		if (questionUserCountry[position].equals(countriesCode[i])) {
	            			userCountrtyTextView[position].setText(countriesName[i]);
	            		}
	            	}
	                
	                // The flag is set from the raw code even when no name matched.
	                utilities.setCountryFlag(questionUserCountry[position], userCountryFlagImageView[position]);
	                
	                
	        	}
	        	
	        	
	        	// Long.parseLong throws NumberFormatException if the timestamp is not a whole
	        	// number, so a malformed STREAM_TIMESTAMP fails the bind.
	        	statusInformationTextView[position].setText(utilities.generateMainFriendActivityListStatusInformation(activity, 
	        																					                          1, 
	        																					                          Long.parseLong(streamTimestamp[position])));
	        	
	        	
	        	if (questionText[position] != null && !questionText[position].equals("") && !questionText[position].equals("null")) {
	            	
	            	// Texts longer than 20 characters that are not yet expanded get a show-more
	            	// link. For example, a 25-character text shows the link, and a 20-character
	            	// one does not. The full text is set either way.
	            	if (questionText[position].length() > 20 && isExpended[position].equals("false")) {
	            		contentTextView[position].setText(questionText[position]);
	            		
	            		showMoreTextView[position].setVisibility(View.VISIBLE);
	            		
	            		showMoreTextView[position].setOnClickListener(new OnClickListener() {
	    					
	    					@Override
	    					public void onClick(View arg0) {
	    						
	    						// Writing to both the array and the row map keeps the expanded
	    						// state when the row is bound again later.
	    						isExpended[position] = "true";
	    						data.get(position).put("false", "true");
	    						
	    						contentTextView[position].setText(questionText[position]);
	    						// Turning off single-line mode is what actually reveals the rest
	    						// of the text.
	    						contentTextView[position].setSingleLine(false);
	    						
	    						showMoreTextView[position].setVisibility(View.GONE);
	    						
	    						// Binds the rows again so the list picks up the new row height.
	    						notifyDataSetChanged();
	    						
	    					}
	    				});
	            		
	            	} else {
	            		// Hides the link so a recycled row that showed it for a longer text does
	            		// not keep it.
	            		showMoreTextView[position].setVisibility(View.GONE);
	            		contentTextView[position].setText(questionText[position]);
	            	}
	            	
	            	// Tapping the text opens the conversation for this question.
	            	contentTextView[position].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							createConversation(questionId[position]);
						}
					});
	            	
	            	// Adds the copy action for this text; the empty-text branch removes it so a
	            	// recycled row does not offer the previous row's text.
	            	utilities.copyTextAction(activity, contentTextView[position], questionText[position]);
	            	
	        	} else {
	        		
	        		// The click target is set even with no text, so the row still opens its
	        		// conversation.
	        		contentTextView[position].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							createConversation(questionId[position]);
						}
					});
	        		
	        		contentTextView[position].setText("");
	        		
	        		showMoreTextView[position].setVisibility(View.GONE);
	        	
	        		utilities.removeCopyTextAction(contentTextView[position]);
	        	}
	    		
	    		// A tap anywhere on the row opens the conversation, but only after the network
	    		// check passes.
	    		relativeLayout_2[position].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						
						if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_friend_activity_linearlayout), true)) {
							NorrozaApplication.log_i("questionId", questionId[position]);
				            createConversation(questionId[position]);
						}
					}
				});
	            
	            // Loads the question picture into the content view, scaled within pictureMaxWidth,
	            // with its progress wheel.
	            utilities.setQuestionPicture(activity, questionPicture[position], contentPictureImageView[position], contentPictureProgressBar[position],
	            							 questionId[position], contentPicOptions, NorrozaApplication.animateFirstListener, pictureMaxWidth);
	            
	    		// Type 0 selects the question audio location when the stored path is relative.
	    		createAudio(0, questionAudioClip[position], position);
	    		
	    		
	    	} else if (streamType[position].equals("answer")) {
	    		
	    		// Unlike the question branch, the answer branch's profile clicks do not check the
	    		// network first.
	    		userPictureImageView[position].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent browseIntent = new Intent(activity, BrowseUserProfile.class);
						Bundle extras = new Bundle();
						extras.putString("ID", answerUserId[position]);
						browseIntent.putExtras(extras);
						activity.startActivity(browseIntent);
						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});
	    		
	    		userNameTextView[position].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent browseIntent = new Intent(activity, BrowseUserProfile.class);
						Bundle extras = new Bundle();
						extras.putString("ID", answerUserId[position]);
						browseIntent.putExtras(extras);
						activity.startActivity(browseIntent);
						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});
	    		
	            // Loads the answerer's picture from the stored profile picture or Facebook id.
	            createUserPicture(answerUserProfilePic[position], answerUserFBId[position], userPictureImageView[position]);
	        	
	            if (answerUserName[position] != null && !answerUserName[position].equals("") && !answerUserName[position].equals("null")) {
	            	
	        		userNameTextView[position].setText(answerUserName[position]);
	        		
	            } 
	            
	            if (answerUserCountry[position] != null && !answerUserCountry[position].equals("") && !answerUserCountry[position].equals("null")) {
	            	
	        		for (int i = 0; i < countriesCode.length; i++) {
	            		
	            		if (answerUserCountry[position].equals(countriesCode[i])) {
	            			
	            			userCountrtyTextView[position].setText(countriesName[i]);
	            			
	            		}
	            	}
	                
	                utilities.setCountryFlag(answerUserCountry[position], userCountryFlagImageView[position]);
	            	
	            }
	            
	            // Status code 0 marks an answer row; the same parse rule as the question branch
	            // applies to the timestamp.
	            statusInformationTextView[position].setText(utilities.generateMainFriendActivityListStatusInformation(activity, 
                                                                                                                     0, 
                                                                                                                     Long.parseLong(streamTimestamp[position])));
	        	
	        	if (answerText[position] != null && !answerText[position].equals("") && !answerText[position].equals("null")) {
	            	
	            	// Same 20-character rule as questions, but this branch hides the link with
	            	// INVISIBLE, so it keeps its space in the layout.
	            	if (answerText[position].length() > 20 && isExpended[position].equals("false")) {
	            		
	            		contentTextView[position].setText(answerText[position]);
	            		
	            		showMoreTextView[position].setVisibility(View.VISIBLE);
	            		
	            		showMoreTextView[position].setOnClickListener(new OnClickListener() {
	    					
	    					@Override
	    					public void onClick(View arg0) {
	    						
	    						// Stored in both places, as in the question branch, so the
	    						// expanded state survives a rebind.
	    						isExpended[position] = "true";
	    						data.get(position).put("false", "true");
	    						
	    						contentTextView[position].setText(answerText[position]);
	    						contentTextView[position].setSingleLine(false);
	    						
	    						showMoreTextView[position].setVisibility(View.INVISIBLE);
	    						
	    						showMoreTextView[position].setVisibility(View.INVISIBLE);
	    						
	    						notifyDataSetChanged();
	    					}
	    				});
	            		
	            	} else {
	            		
	            		showMoreTextView[position].setVisibility(View.INVISIBLE);
	            		
	            		contentTextView[position].setText(answerText[position]);
	            	}
	            	
	            	contentTextView[position].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// An answer's text opens the conversation of the question it answers,
							// not one of its own.
							createConversation(answerQuestionId[position]);
						}
					});
	            	
	            	utilities.copyTextAction(activity, contentTextView[position], answerText[position]);
	            	
	        	} else {
	        		
	        		contentTextView[position].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							createConversation(answerQuestionId[position]);
						}
					});
	        		
	        		contentTextView[position].setText("");
	        		showMoreTextView[position].setVisibility(View.INVISIBLE);
	        		
	        		utilities.removeCopyTextAction(contentTextView[position]);
	            	
	        	}
	        	
	        	// The whole-row click for answers opens the conversation with no network check.
	        	relativeLayout_2[position].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						NorrozaApplication.log_i("answerQuestionId", answerQuestionId[position]);
						createConversation(answerQuestionId[position]);
					}
				});
	        	
	        	// The answer picture helper gets the full answer record along with the view,
	        	// progress wheel, options and width cap.
	        	utilities.setAnswerPicture(activity, answerPic[position], contentPictureImageView[position], contentPictureProgressBar[position],
	        			                   answerId[position], answerStatus[position], answerText[position], answerTimestamp[position], answerPic[position],
	        			                   answerAudio[position], answerUserId[position], answerUserName[position], answerUserFBId[position], answerUserCountry[position],
	        			        		   answerUserXP[position], answerUserLevel[position], answerUserProfilePic[position], contentPicOptions, 
	        			        		   NorrozaApplication.animateFirstListener, pictureMaxWidth);
	            
	            // Type 1 selects the answer audio location when the stored path is relative.
	            createAudio(1, answerAudio[position], position);
	    	}
        }
    	
    	// Returns the same view it was given when recycled, now filled for this position.
    	return convertView;
    }
	
	/**
	 * Caches one inflated row's child views; these field names match the per-position arrays they
	 * are copied into.
	 */
	private class ViewHolder {
	    RelativeLayout relativeLayout_2;
	    LinearLayout audioLinearLayout;
	    LinearLayout linearlayout_3;
	    ImageView userPictureImageView;
	    ImageView userCountryFlagImageView;
	    ImageView contentPictureImageView;
	    ImageView audioImageView;
	    TextView userNameTextView;
	    TextView userCountrtyTextView;
	    TextView statusInformationTextView;
	    TextView contentTextView;
	    TextView audioDurationTextView;
	    TextView showMoreTextView;
	    CircularProgressWheel contentPictureProgressBar;
	    CircularProgressWheel audioProgressBar;
	    TextView playAudioTextView;
	    View apart_1;
	}
	
	/**
	 * Stops and resets players but keeps them, so createAudio can prepare them again later.
	 * Playing players also get the play icon and their total duration back. Loading ones are only
	 * interrupted, so their onPostExecute resets them instead of starting playback.
	 */
	public void stopAndResetMediaPlayer() {
		// Loops over getCount, which assumes the arrays already match data's size.
		for (int i = 0; i < this.getCount(); i++) {
			if (customMediaPlayer[i] != null && customMediaPlayer[i].isPlaying()) {
				customMediaPlayer[i].stop();
				customMediaPlayer[i].reset();
				audioImageView[i].setImageResource(R.drawable.custom_audio_play_dark_button);
				audioDurationTextView[i].setText(utilities.milliSecondsToTimer(audioTotalDuration[i]));
			} else if (customMediaPlayer[i] != null && customMediaPlayer[i].isLoading()) {
				customMediaPlayer[i].interrupt();
			}
		}
	}
	
	/**
	 * Playing players are stopped and released at once, idle ones released. Loading ones are only
	 * flagged with needToKill, and onPostExecute releases them after prepare() returns on the
	 * background thread.
	 */
	public void destroyMediaPlayer() {
		// Passing null removes every pending progress runnable, so none runs against a released
		// player.
		audioDurationHandler.removeCallbacksAndMessages(null);
		// Loops over the array's own length rather than getCount, so it covers every old slot even
		// when called just after data has changed size.
		for (int i = 0; i < customMediaPlayer.length; i++) {
			if (customMediaPlayer[i] != null && customMediaPlayer[i].isPlaying()) {
				customMediaPlayer[i].stop();
				customMediaPlayer[i].release();
			}  else if (customMediaPlayer[i] != null && customMediaPlayer[i].isLoading()) {
				customMediaPlayer[i].needToKill();
			} else if (customMediaPlayer[i] != null) {
				customMediaPlayer[i].release();
			}
		}
	}
	
	/**
	 * Thin wrapper so both row types load the user picture through one call.
	 */
	private void createUserPicture(String profilePic, String fbId, ImageView userPictureImageView) {
		utilities.setUserPicture(profilePic, fbId, userPictureImageView);
	}
	
	/**
	 * Shows or hides this row's audio area and wires its player. Type 0 means a question clip and
	 * 1 an answer clip, and path is the raw stored value.
	 */
	private void createAudio(final int type, final String path, final int position) {
		
		// With no clip, the else branch hides the audio area, so a recycled row does not show the
		// previous row's player.
		if (path != null && !path.equals("") && !path.equals("null")) {
			
			NorrozaApplication.log_i("audio" + String.valueOf(position), path);
			
			apart_1[position].setVisibility(View.VISIBLE);
			
			linearlayout_3[position].setVisibility(View.VISIBLE);
			
			// Created once per position and reused, so returning to a row finds the same player in
			// the same state.
			if (customMediaPlayer[position] == null) {
				customMediaPlayer[position] = new CustomMediaplayer();
			}
			
			// Set again on every bind. When a clip ends, the player is stopped and reset so the
			// next tap can set the data source again, and the row goes back to the play icon and
			// total duration.
			customMediaPlayer[position].setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					customMediaPlayer[position].stop();
					customMediaPlayer[position].reset();
					audioImageView[position].setImageResource(R.drawable.custom_audio_play_dark_button);
					audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
				}
				
			});
			
			if (customMediaPlayer[position] != null) {
				
				// Brings the recycled views in line with the player. An idle player shows play and
				// the total duration; a playing one shows stop and restarts the progress ticker.
				if (!customMediaPlayer[position].isPlaying()) {
					audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
					audioImageView[position].setImageResource(R.drawable.custom_audio_play_dark_button);
					
				} else {
				
					audioImageView[position].setImageResource(R.drawable.custom_audio_stop_dark_button);
					Runnable audioDuationTimaTask = new Runnable() {
					    @Override
					    public void run() {
					    	if (customMediaPlayer[position].isPlaying()) { // keep updating only while still playing
					    		audioDurationTextView[position].setText(utilities.milliSecondsToTimer(customMediaPlayer[position].getCurrentPosition()));
						    	// Reposts itself every 100 ms and stops on the first run after
						    	// playback ends.
						    	audioDurationHandler.postDelayed(this, 100);
					    	}
					    }
					};
					audioDurationHandler.postDelayed(audioDuationTimaTask, 100);
				}
				
				// Keeps the play label shown until a duration has been learned from one
				// preparation.
				if (audioTotalDuration[position] > 0) {
					audioDurationTextView[position].setVisibility(View.VISIBLE);
					playAudioTextView[position].setVisibility(View.GONE);
				} 
			}
			
			// Whichever row is tapped, every other row's player ends up stopped and reset, or
			// interrupted if it is still loading, before this one is toggled.
			audioLinearLayout[position].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					for (int i = 0; i < MenuFriendActivityListViewAdapter.this.getCount(); i++) {
						
						if (i != position && customMediaPlayer[i] != null && customMediaPlayer[i].isPlaying()) {
							audioImageView[i].setImageResource(R.drawable.custom_audio_play_dark_button);
							customMediaPlayer[i].stop();
							customMediaPlayer[i].reset();
						} 
						
						if (i != position && customMediaPlayer[i] != null && customMediaPlayer[i].isLoading()) {
							customMediaPlayer[i].interrupt();
						}
					}
					
					
					// Starting is asynchronous: the stop icon is set now, onPreExecute hides it
					// behind the progress wheel, and onPostExecute starts playback.
					if (!customMediaPlayer[position].isPlaying()) {
						
						audioImageView[position].setImageResource(R.drawable.custom_audio_stop_dark_button);
						
						new audioGet(customMediaPlayer[position], audioProgressBar[position], audioDurationTextView[position], 
								                             audioImageView[position], type, path, position).execute();
						
					} else if (customMediaPlayer[position].isPlaying()) {
						// Stopping resets the player so a later tap can load the path again from
						// scratch.
						audioImageView[position].setImageResource(R.drawable.custom_audio_play_dark_button);
						customMediaPlayer[position].stop();
						customMediaPlayer[position].reset();
						
						audioDurationTextView[position].setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
					}
				}
			});
			
		} else {
			// Hides the divider and the audio block together for rows with no clip.
			apart_1[position].setVisibility(View.GONE);
			linearlayout_3[position].setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads one clip: onPreExecute marks the player as loading on the UI thread, doInBackground
	 * runs the blocking setDataSource and prepare, and onPostExecute decides from the player's
	 * flags whether to start, restore the idle UI or release it.
	 */
	private class audioGet extends AsyncTask<Void, Void, CustomMediaplayer> {
		
		CustomMediaplayer customMediaplayer = null;
		CircularProgressWheel progressBar = null;
		TextView textView = null;
		ImageView imageView = null;
		String path = null;
		int position = 0;

		/**
		 * Builds the full location. A path that already contains "http" is used as is; otherwise
		 * type 0 adds the question base and type 1 adds the answer base. For example, "clip.3gp"
		 * with type 1 becomes the answer base followed by "clip.3gp". Any other type leaves path
		 * null.
		 */
		public audioGet(CustomMediaplayer customMediaplayer, CircularProgressWheel progressBar, TextView textView, 
				        ImageView imageView, int type, String path, int position) {
			
			this.customMediaplayer = customMediaplayer;
			this.progressBar = progressBar;
			this.textView = textView;
			this.imageView = imageView;
			
			switch (type) {
			case 0:
				if (!path.contains("http")) {
					this.path = "http://media.example/audio/questions/".concat(path);
				} else {
					this.path = path;
				}
				break;
			case 1:
				if (!path.contains("http")) {
					this.path = "http://media.example/audio/answers/".concat(path);
				} else {
					this.path = path;
				}
				break;
			}
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Flags the player as loading, which is what makes other taps, stopAndResetMediaPlayer
			// and destroyMediaPlayer interrupt or flag it instead of stopping it.
			customMediaplayer.loading();
			
			progressBar.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
		}

		@Override
		protected CustomMediaplayer doInBackground(
				Void... arg0) {
			
			// prepare() blocks until the source is ready, which is why it runs here off the UI
			// thread.
			try {
				customMediaplayer.setDataSource(path);
				customMediaplayer.prepare();
				
			} catch (IllegalArgumentException e) {
				// Failures are only recorded on the player with causeException; the player is
				// still returned, and onPostExecute checks isException.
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
		protected void onPostExecute(final CustomMediaplayer customMediaplayer) { 
			
			// Records the duration before any branch, so even an interrupted or failed load
			// updates the stored length.
			audioTotalDuration[position] = customMediaplayer.getDuration();
			
			// Interrupted loads never start. If destroyMediaPlayer flagged the player in the
			// meantime, it is released here; otherwise the row goes back to the idle play state
			// with the duration shown.
			if (customMediaplayer.isInterrupted()) {
				
				if (customMediaplayer.isKillNeeded()) {
					customMediaplayer.reset();
					customMediaplayer.release();
					
				} else {
					imageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					progressBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
					textView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
					playAudioTextView[position].setVisibility(View.GONE);
					customMediaplayer.reset();
				}
				
			} else {
				
				// A player flagged for killing during loading is released on the UI thread once
				// prepare has returned.
				if (customMediaplayer.isKillNeeded()) {
					customMediaplayer.release();
					
				} else if (customMediaplayer.isException()) {
					
					// On failure the play icon comes back. The play label shows if no duration is
					// known, and the duration text shows otherwise.
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageResource(R.drawable.custom_audio_play_dark_button);
					progressBar.setVisibility(View.GONE);
					
					if (audioTotalDuration[position] == 0) {
						playAudioTextView[position].setVisibility(View.VISIBLE);
						textView.setVisibility(View.GONE);
					} else {
						playAudioTextView[position].setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
						textView.setText(utilities.milliSecondsToTimer(audioTotalDuration[position]));
					}
					
					// Reset clears the failed source so the next tap can try again; release
					// follows only if a kill was requested.
					customMediaplayer.reset();
					if (customMediaplayer.isKillNeeded()) {
						customMediaplayer.release();
					}
					
				} else {
					// Success path: shows the stop icon and starts playback of the prepared
					// player.
					imageView.setImageResource(R.drawable.custom_audio_stop_dark_button);
					progressBar.setVisibility(View.GONE);
					imageView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
					
					playAudioTextView[position].setVisibility(View.GONE);
					
					customMediaplayer.start();
				}
			}
			
			// Binds the visible rows again so createAudio starts the progress ticker for the row
			// that is now playing.
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens the conversation screen for the given question id, passed as the QUESTION_ID extra,
	 * with a fade transition.
	 */
	private void createConversation(String questionId) {
		Intent intent = new Intent(activity, MainPage_Conversation.class);
		Bundle extras = new Bundle();
		extras.putString("QUESTION_ID", questionId);
		intent.putExtras(extras);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
