package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialripple.MaterialRippleLayout;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_Conversation;
import com.norroza.mainpage.MainPage_NorrozaLiveNEW;
import com.norroza.menu.Menu_Follower;
import com.norroza.menu.Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyAnswers_OpenQuestions_ShowOwnAnswer;
import com.norroza.menu.Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion;
import com.norroza.menu.Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion;
import com.norroza.menu.Menu_Store;
import com.norroza.utilities.AnimateFirstDisplayListener;
import com.norroza.utilities.NotificationPut;
import com.norroza.utilities.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPageNotificationsRecyclerViewAdapter extends RecyclerView.Adapter<MainPageNotificationsRecyclerViewAdapter.ViewHolder> {
	public final String TAG = "MainPageNotificationsRecyclerViewAdapter";

    private int unreadNotifications_count;

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout mainRelativeLayout;
		public ImageView userPictureImageView;
		public TextView userNameTextView;
		public TextView contentTextView;
		public TextView timestampTextView;

		public ViewHolder(View view) {
			super(view);
			mainRelativeLayout = (RelativeLayout) view.findViewById(R.id.custom_main_notification_item_main_relativelayout);
			userPictureImageView = (ImageView) view.findViewById(R.id.custom_main_notification_item_user_pic_imageview);
			userNameTextView = (TextView) view.findViewById(R.id.custom_main_notification_item_user_name_textview);
			contentTextView = (TextView) view.findViewById(R.id.custom_main_notification_item_content_textview);
			timestampTextView = (TextView) view.findViewById(R.id.custom_main_notification_item_timestamp_textview);


		}
	}

	// Variables, consts, bools etc
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;

	// Tools
	private Utilities utilities;

	// Misc shared preferences variables
	private SharedPreferences userData;

	// Resources from res folder
	private Resources getAppResources;
	private String [] languagesName;
	private String [] languagesCode;

	// Image Loader initialization
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private DisplayImageOptions userPicOptions;
    private ViewHolder viewHolder;
    MaterialRippleLayout materialRippleLayout;
    
    private boolean isOnItemLongClicked = false;

    public boolean isUpdateNotificationsByLongClick = false;

	// Constructor
	public MainPageNotificationsRecyclerViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, Utilities utilities) {
		super();
		this.activity = activity;
		this.data = data;
		this.utilities = utilities;

		userData = activity.getSharedPreferences(
				"USER_DATA", Context.MODE_PRIVATE);
		getAppResources = activity.getApplicationContext().getResources();
		languagesName = getAppResources.getStringArray(R.array.languages_name);
		languagesCode = getAppResources.getStringArray(R.array.languages_code_2_digits);
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.custom_main_notification_item, parent, false);
		
		
		viewHolder = new ViewHolder(view);

        userPicOptions = new DisplayImageOptions.Builder()
        .showStubImage( R.drawable.com_facebook_profile_picture_blank_square )
        .showImageForEmptyUri( R.drawable.com_facebook_profile_picture_blank_square )
        .showImageOnFail( R.drawable.com_facebook_profile_picture_blank_square )
        .cacheInMemory( true )
        .cacheOnDisc( true )
        .displayer( new BitmapDisplayer() {
        	@Override
        	public Bitmap display(Bitmap bitmap, ImageView imageView,
        			LoadedFrom loadedFrom) {
        		imageView.setImageBitmap(bitmap);
        		return bitmap;
        	}
        })
        .build();
        
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final int realPosition = holder.getAdapterPosition();

		final String notification_id = data.get(realPosition).get("NOTIFICATION_ID");
		final String notification_type = data.get(realPosition).get("NOTIFICATION_TYPE");
		final String notification_status = data.get(realPosition).get("NOTIFICATION_STATUS");
		final String notification_timestamp = data.get(realPosition).get("NOTIFICATION_TIMESTAMP");
		final String user_id = data.get(realPosition).get("USER_ID");
		final String user_name = data.get(realPosition).get("USER_NAME");
		final String user_fb_id = data.get(realPosition).get("USER_FB_ID");
		final String user_profile_pic = data.get(realPosition).get("USER_PROFILE_PIC");
		final String question_id = data.get(realPosition).get("QUESTION_ID");
		final String question_type = data.get(realPosition).get("QUESTION_TYPE");
		final String question_text = data.get(realPosition).get("QUESTION_TEXT");
		final String question_status = data.get(realPosition).get("QUESTION_STATUS");
		final String answer_id = data.get(realPosition).get("ANSWER_ID");
		final String answer_text = data.get(realPosition).get("ANSWER_TEXT");
		final String answer_status = data.get(realPosition).get("ANSWER_STATUS");
		final String xp_amount = data.get(realPosition).get("XP_AMOUNT");
		final String xp_reward = data.get(realPosition).get("XP_REWARD");
		final String user_xp = data.get(realPosition).get("USER_XP");
		final String user_level = data.get(realPosition).get("USER_LEVEL");
		final String points_to_go = data.get(realPosition).get("POINTS_TO_GO");
		final String credits = data.get(realPosition).get("CREDITS");
		final String user_credits = data.get(realPosition).get("USER_CREDITS");
		final String question_credits = data.get(realPosition).get("QUESTION_CREDITS");
		final String system_msg_id = data.get(realPosition).get("SYSTEM_MESSAGE_ID");
		final String amount = data.get(realPosition).get("AMOUNT");

		final String comment_id = data.get(realPosition).get("COMMENT_ID");
		final String comment_text = data.get(realPosition).get("COMMENT_TEXT");

		final String rep_amount = data.get(realPosition).get("REP_AMOUNT");
		final String upvote_rep_quota = data.get(realPosition).get("UPVOTE_REP_QUOTA");
		final String email = data.get(realPosition).get("EMAIL");
		
		final String request_id = data.get(realPosition).get("REQUEST_ID");
		final String target_language = data.get(realPosition).get("CALL_TARGET_LANGUAGE");
		final String credits_spent = data.get(realPosition).get("CREDITS_SPENT");
		final String credits_earned = data.get(realPosition).get("CREDITS_EARNED");
		final String call_duration_minutes = data.get(realPosition).get("CALL_DURATION_MINUTES");
		
		final String r_id = data.get(realPosition).get("R_ID");
		final String stars = data.get(realPosition).get("STARS");
		final String xp = data.get(realPosition).get("XP");
		
		
		/**
		 * IF USER PROFILE PICTURE NOT NULL
		 */
		if (user_id != null) {
			if (!user_id.equals("null")) {
				
			
				if (!user_profile_pic.equals("null")) {
					NorrozaApplication.imageLoader.displayImage(
							utilities.createNotFacebookUserPicURL(user_profile_pic), holder.userPictureImageView,
							userPicOptions, animateFirstListener);
				} 
				else if (!user_fb_id.equals("null")) {
					NorrozaApplication.imageLoader.displayImage(
							utilities.createFacebookUserPicURL(user_fb_id), holder.userPictureImageView,
							userPicOptions, animateFirstListener);
				} 
				// IF NO PROFILE PICTURE
				else if (user_name != null) {
					if (!user_name.equals("null")) {
					holder.userPictureImageView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
					} else {
						holder.userPictureImageView.setImageResource(R.drawable.ic_launcher);
					}
				} else {
					holder.userPictureImageView.setImageResource(R.drawable.ic_launcher);
				}
	
			} else {
				holder.userPictureImageView.setImageResource(R.drawable.ic_launcher);
			}
		} else {
			holder.userPictureImageView.setImageResource(R.drawable.ic_launcher);
		}


		if (user_id != null) {
			if (!user_id.equals("null")) {
				if (user_name != null) {
					if (!user_name.equals("null")) {
						holder.userNameTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Check network connection
								if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {


									final int realPosition = holder.getAdapterPosition();

									goToUserProfile(realPosition);

								}
							}
						});

						holder.userPictureImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Check network connection
								if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {


									final int realPosition = holder.getAdapterPosition();

									goToUserProfile(realPosition);

								}
							}
						});
					} else {
						holder.userNameTextView.setOnClickListener(null);
						holder.userPictureImageView.setOnClickListener(null);
					}
				} else {
					holder.userNameTextView.setOnClickListener(null);
					holder.userPictureImageView.setOnClickListener(null);
				}
			} else {
				holder.userNameTextView.setOnClickListener(null);
				holder.userPictureImageView.setOnClickListener(null);
			}
		} else {
			holder.userNameTextView.setOnClickListener(null);
			holder.userPictureImageView.setOnClickListener(null);
		}
		
		
		if (notification_type.equals("system_message") || notification_type.equals("livehelp_credits_earned") || notification_type.equals("livehelp_credits_spent")) {
			holder.userNameTextView.setVisibility(View.VISIBLE);
			holder.userNameTextView.setText(getAppResources.getString(R.string.app_name));
		} else {
			if (notification_type.equals("question_closed_distribute") || user_name.equals("null")) {
				holder.userNameTextView.setVisibility(View.GONE);
				holder.userNameTextView.setText("");
			} else {
				holder.userNameTextView.setVisibility(View.VISIBLE);
				holder.userNameTextView.setText(user_name);
			}
		}
		
		
		holder.timestampTextView.setText(utilities.getRealTimeStampForMessageSameLine(Long.parseLong(notification_timestamp)));
		
		/**
		 * MAIN ITEM
		 */
		holder.mainRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				final int realPosition = holder.getAdapterPosition();

				final String notification_id = data.get(realPosition).get("NOTIFICATION_ID");
				final String notification_type = data.get(realPosition).get("NOTIFICATION_TYPE");
				final String notification_status = data.get(realPosition).get("NOTIFICATION_STATUS");
				final String notification_timestamp = data.get(realPosition).get("NOTIFICATION_TIMESTAMP");
				final String user_id = data.get(realPosition).get("USER_ID");
				final String user_name = data.get(realPosition).get("USER_NAME");
				final String user_fb_id = data.get(realPosition).get("USER_FB_ID");
				final String user_profile_pic = data.get(realPosition).get("USER_PROFILE_PIC");
				final String question_id = data.get(realPosition).get("QUESTION_ID");
				final String question_type = data.get(realPosition).get("QUESTION_TYPE");
				final String question_text = data.get(realPosition).get("QUESTION_TEXT");
				final String question_status = data.get(realPosition).get("QUESTION_STATUS");
				final String answer_id = data.get(realPosition).get("ANSWER_ID");
				final String answer_text = data.get(realPosition).get("ANSWER_TEXT");
				final String answer_status = data.get(realPosition).get("ANSWER_STATUS");
				final String xp_amount = data.get(realPosition).get("XP_AMOUNT");
				final String xp_reward = data.get(realPosition).get("XP_REWARD");
				final String user_xp = data.get(realPosition).get("USER_XP");
				final String user_level = data.get(realPosition).get("USER_LEVEL");
				final String points_to_go = data.get(realPosition).get("POINTS_TO_GO");
				final String credits = data.get(realPosition).get("CREDITS");
				final String user_credits = data.get(realPosition).get("USER_CREDITS");
				final String question_credits = data.get(realPosition).get("QUESTION_CREDITS");
				final String system_msg_id = data.get(realPosition).get("SYSTEM_MESSAGE_ID");
				final String amount = data.get(realPosition).get("AMOUNT");

				final String comment_id = data.get(realPosition).get("COMMENT_ID");
				final String comment_text = data.get(realPosition).get("COMMENT_TEXT");

				final String rep_amount = data.get(realPosition).get("REP_AMOUNT");
				final String upvote_rep_quota = data.get(realPosition).get("UPVOTE_REP_QUOTA");
				final String email = data.get(realPosition).get("EMAIL");
				
				final String request_id = data.get(realPosition).get("REQUEST_ID");
				final String target_language = data.get(realPosition).get("CALL_TARGET_LANGUAGE");
				final String credits_spent = data.get(realPosition).get("CREDITS_SPENT");
				final String credits_earned = data.get(realPosition).get("CREDITS_EARNED");
				final String call_duration_minutes = data.get(realPosition).get("CALL_DURATION_MINUTES");
				
				final String r_id = data.get(realPosition).get("R_ID");
				final String stars = data.get(realPosition).get("STARS");
				final String xp = data.get(realPosition).get("XP");

				// Check network connection
				if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {

					if (isOnItemLongClicked == false) {
						// Update the read status
						if (notification_status.equals("unread")) {
							new NotificationPut(data.get(realPosition).get("NOTIFICATION_ID"), "read", MainPage.userId, MainPage.password).execute();

							data.get(realPosition).put("NOTIFICATION_STATUS", "read");
							notifyItemChanged(realPosition);

							countUnreadNotifications();
						}

						/**
						 * COMPLETE APP LOGIC
						 */

						if (notification_type.equals("new_answer")) {

							if (question_status.equals("waiting_for_credit_distribution")) {
								goToQuestionActivity(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, question_id,
										"question");

							} else if (question_status.equals("distributed")) {
								goToQuestionActivity(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, question_id,
										"question");

							} else if (question_status.equals("closed")) {
								goToQuestionActivity(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, question_id,
										"question");

							}
						} else if (notification_type.equals("new_question")) {

							goToQuestionActivity(MainPage_Conversation.class, question_id, "question");

						} else if (notification_type.equals("new_nl_question")) {

							goToQuestionActivity(MainPage_Conversation.class, question_id, "question");

						} else if (notification_type.equals("new_lxr")) {

							goToQuestionActivity(MainPage_Conversation.class, question_id, "lxr");
						} else if (notification_type.equals("new_lxr_answer")) {

							goToQuestionActivity(MainPage_Conversation.class, question_id, "lxr");

						} else if (notification_type.equals("new_livehelp")) {
							NorrozaApplication.log_i(TAG, "request_id: " + request_id + " - latest_livehelp_request_id: " + MainPage.latest_livehelp_request_id);

							MainPage.isNorrozaLiveAutoCall = false;

							MainPage.mainPageHandler.sendEmptyMessage(6);

							MainPage.isNorrozaLiveRequestClickedToDisplay = true;

							if (notification_status.equals("unread")) {
								((MainPage) activity).checkQuickbloxSessionAndCallLiveHelpRequestGetId(request_id, false);
							} else {
								((MainPage) activity).checkQuickbloxSessionAndCallLiveHelpRequestGetId(request_id, true);
							}
						} else if (notification_type.equals("livehelp_credits_spent")) {
							((MainPage) activity).norrozaLiveDisplayCreditsEarnedOrSpentCardView(credits_spent, target_language, call_duration_minutes, "spent");

						} else if (notification_type.equals("livehelp_credits_earned")) {
							((MainPage) activity).norrozaLiveDisplayCreditsEarnedOrSpentCardView(credits_earned, target_language, call_duration_minutes, "earned");

						} else if (notification_type.equals("livehelp_rating")) {
							((MainPage) activity).callLiveHelpRatingGetId(r_id);

						} else if (notification_type.equals("livehelp_rating_xp")) {
							((MainPage) activity).callLiveHelpRatingGetId(r_id);

						}

						else if (notification_type.equals("new_follower")) {

							goToActivity(Menu_Follower.class);
						} else if (notification_type.equals("answer_classified")) {

							if (question_status.equals("waiting_for_credit_distribution")) {

								goToQuestionActivity(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, question_id,
										"question");
							} else if (question_status.equals("distributed")) {
								goToQuestionActivity(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, question_id, question_type);
							} else if (question_status.equals("closed")) {
								goToQuestionActivity(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, question_id, question_type);
							}
						} else if (notification_type.equals("new_xp") || notification_type.equals("new_quick_xp")) {

							goToQuestionActivity(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, question_id, question_type);
						} else if (notification_type.equals("new_credits")) {

							goToQuestionActivity(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, question_id, question_type);
						} else if (notification_type.equals("question_closed_distribute")) {

							goToQuestionActivity(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, question_id,
									question_type);
						} else if (notification_type.equals("new_question_comment")) {

							if (question_status.equals("waiting_for_credit_distribution")) {
								goToQuestionActivity(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, question_id,
										"question");
							} else if (question_status.equals("distributed")) {
								goToQuestionActivity(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, question_id,
										question_type);
							} else if (question_status.equals("closed")) {
								goToQuestionActivity(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, question_id,
										question_type);
							}
						} else if (notification_type.equals("new_answer_comment")) {

							if (question_status.equals("waiting_for_credit_distribution")
									|| question_status.equals("distributed")) {
								goToQuestionActivity(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, question_id,
										question_type);
							} else if (question_status.equals("closed")) {
								goToQuestionActivity(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, question_id,
										question_type);
							}
						} else if (notification_type.equals("upvote_answer")) {
							if (question_status.equals("waiting_for_credit_distribution")
									|| question_status.equals("distributed")) {
								goToQuestionActivity(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, question_id,
										question_type);
							} else if (question_status.equals("closed")) {
								goToQuestionActivity(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, question_id,
										question_type);
							}

						} else if (notification_type.equals("downvote_answer")) {

							if (question_status.equals("waiting_for_credit_distribution")
									|| question_status.equals("distributed")) {
								goToQuestionActivity(Menu_MyAnswers_OpenQuestions_ShowOwnAnswer.class, question_id,
										question_type);
							} else if (question_status.equals("closed")) {
								goToQuestionActivity(Menu_MyAnswers_ClosedQuestions_ShowOwnAnswer.class, question_id,
										question_type);
							}
						} else if (notification_type.equals("answer_downvoter")) {

							goToQuestionActivity(MainPage_Conversation.class, question_id, question_type);
						} else if (notification_type.equals("upvote_question")) {

							if (question_status.equals("waiting_for_credit_distribution")) {

								goToQuestionActivity(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, question_id,
										question_type);

							} else if (question_status.equals("distributed")) {

								goToQuestionActivity(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, question_id,
										question_type);
							} else if (question_status.equals("closed")) {

								goToQuestionActivity(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, question_id,
										question_type);
							}
						} else if (notification_type.equals("downvote_question")) {
							if (question_status.equals("waiting_for_credit_distribution")) {

								goToQuestionActivity(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, question_id,
										"question");

							} else if (question_status.equals("distributed")) {

								goToQuestionActivity(Menu_MyQuestions_ActiveQuestions_ShowOwnQuestion.class, question_id,
										question_type);
							} else if (question_status.equals("closed")) {

								goToQuestionActivity(Menu_MyQuestions_ClosedQuestions_ShowOwnQuestion.class, question_id,
										question_type);
							}
						} else if (notification_type.equals("system_message")) {

							if (system_msg_id.equals("1")) {
								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_welcome_to_norroza_string, activity.getSharedPreferences(
												"USER_DATA", Context.MODE_PRIVATE).getString("USER_NAME", "")),
										getAppResources.getString(R.string.gcm_notification_system_message_welcome_to_norroza_dialog_string), "1");

							} else if (system_msg_id.equals("2")) {

								createNotificationDialog(getAppResources.getString(R.string.gcm_notification_system_message_credit_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_credit_purchase_successful_200_credits_dialog_string),
										"2");

							} else if (system_msg_id.equals("3")) {

								createNotificationDialog(getAppResources.getString(R.string.gcm_notification_system_message_credit_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_credit_purchase_successful_500_credits_dialog_string),
										"3");

							} else if (system_msg_id.equals("4")) {

								createNotificationDialog(getAppResources.getString(R.string.gcm_notification_system_message_credit_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_credit_purchase_successful_1500_credits_dialog_string),
										"4");

							} else if (system_msg_id.equals("5")) {

								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_year_dialog_string),
										"5");
							} else if (system_msg_id.equals("6")) {

								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_membership_expired_string),
										getAppResources.getString(R.string.gcm_notification_system_message_membership_expired_dialog_string),
										"6");

							} else if (system_msg_id.equals("7")) {
								final SharedPreferences userData;
								userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								String str_startingCredits = userData.getString("CONFIGURATION_DATA_STARTING_CREDITS", "0");
								int int_startingCredits = Integer.parseInt(str_startingCredits);
								int halfOfTheStartingCreditsAmount = int_startingCredits / 2;

								String startingCredits_string = Integer.toString(halfOfTheStartingCreditsAmount);

								createNotificationDialog(getAppResources.getString(R.string.gcm_notification_system_message_facebook_account_connected_string),
										getAppResources.getString(R.string.gcm_notification_system_message_facebook_account_connected_dialog_string, startingCredits_string),
										"7");

							} else if (system_msg_id.equals("8")) {
								createNotificationDialog(getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_free_credits_dialog_string, amount),
										"8");

							} else if (system_msg_id.equals("9")) {
								final SharedPreferences userData;
								userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "POS: " + String.valueOf(realPosition));
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "MSG ID: " + system_msg_id);
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION", "AMOUNT: " + amount);
								NorrozaApplication.log_i("REDEEM CODE NOTIFICATION",
										"VIP CREDITS: " + userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0"));

								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_free_days_dialog_string, amount,
												userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0")),
										"9");

							} else if (system_msg_id.equals("10")) {

								final SharedPreferences userData;
								userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_free_months_dialog_string, amount,
												userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0")),
										"10");

							} else if (system_msg_id.equals("11")) {

								final SharedPreferences userData;
								userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_string),
										getAppResources.getString(R.string.gcm_notification_system_message_redeem_code_successful_free_years_dialog_string, amount,
												userData.getString("CONFIGURATION_DATA_VIP_CREDITS", "0")),
										"11");

							} else if (system_msg_id.equals("12")) {

								goToQuestionActivity(Menu_MyQuestions_ChooseBestAnswer_ShowOwnQuestion.class, question_id,
										question_type);
							} else if (system_msg_id.equals("13")) {

								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_month_dialog_string),
										"13");

							} else if (system_msg_id.equals("14")) {

								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_successful_3_months_dialog_string),
										"14");

							} else if (system_msg_id.equals("15")) {

								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_dialog_title_string),
										getAppResources.getString(R.string.gcm_notification_system_message_membership_purchase_successful_6_months_dialog_string),
										"15");

							} else if (system_msg_id.equals("16")) {

								createNotificationDialog(
										getAppResources.getString(R.string.notification_tab_referral_successful_dialog_title_string),
										getAppResources.getString(R.string.notification_tab_referral_successful_dialog_message_string, email, amount),
										"16");

							} else if (system_msg_id.equals("17")) {

								String livehelp_auto_offline_hours = userData.getString(
										"USER_DATA_CONFIGURATION_DATA_LIVEHELP_AUTO_OFFLINE_HOURS", "4");

								createNotificationDialog(
										getAppResources.getString(R.string.notification_tab_norroza_live_offline_dialog_title_string),
										getAppResources.getString(R.string.notification_tab_norroza_live_offline_dialog_message_string, livehelp_auto_offline_hours),
										"17");

							} else {
								createNotificationDialog(
										getAppResources.getString(R.string.gcm_notification_system_message_unknown_message_string),
										getAppResources.getString(R.string.gcm_notification_system_message_unknown_message_dialog_string), null);
							}

						} else {
							createNotificationDialog(getAppResources.getString(R.string.gcm_notification_system_message_unknown_message_string),
									getAppResources.getString(R.string.gcm_notification_system_message_unknown_message_dialog_string), null);
						}

						MainPage.mainPageHandler.sendEmptyMessage(5);
					}
					
				}

			}
		});

		holder.mainRelativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NorrozaApplication.log_i(TAG, "setOnLongClickListener");
				
				final int realPosition = holder.getAdapterPosition();
				
				isOnItemLongClicked = true;
				
				if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {

					final String read = getAppResources.getString(R.string.read_string);
					final String unread = getAppResources.getString(R.string.unread_string);
					final String archieved = getAppResources.getString(R.string.archive_string);

					String[] items = {null, archieved};

					if (data.get(realPosition).get("NOTIFICATION_STATUS").equals("read")) {
						items[0] = unread;
						
					} else if (data.get(realPosition).get("NOTIFICATION_STATUS").equals("unread")) {
						items[0] = read;
					}


					MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
					materialDialog.title(getAppResources.getString(R.string.mark_this_notification_as_string));
					materialDialog.iconRes(android.R.drawable.ic_dialog_info);
					materialDialog.items(items);
					materialDialog.listSelector(R.drawable.custom_ripple_background_white);
					materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
						@Override
						public void onSelection(MaterialDialog materialDialog, View view, int which,
								CharSequence charSequence) {

							if ( items[which].equals( read ) ) {
								
								isUpdateNotificationsByLongClick = true;
								
								new NotificationPut(data.get(realPosition).get("NOTIFICATION_ID"), "read", MainPage.userId, MainPage.password).execute();
								data.get(realPosition).put("NOTIFICATION_STATUS", "read");
								notifyItemChanged(realPosition);
								
								countUnreadNotifications();
							}
							if ( items[which].equals( unread ) ) {
								isUpdateNotificationsByLongClick = true;
								
								new NotificationPut(data.get(realPosition).get("NOTIFICATION_ID"), "unread", MainPage.userId, MainPage.password).execute();
								data.get(realPosition).put("NOTIFICATION_STATUS", "unread");
								notifyItemChanged(realPosition);
								
								countUnreadNotifications();
							}
							if ( items[which].equals( archieved ) ) {
								isUpdateNotificationsByLongClick = true;
								
								new NotificationPut(data.get(realPosition).get("NOTIFICATION_ID"), "archived", MainPage.userId, MainPage.password).execute();
								removeItemAt(realPosition);
								countUnreadNotifications();
							}
							
							MainPage.mainPageHandler.sendEmptyMessage(5);
						}
					});
					materialDialog.dismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							
							isOnItemLongClicked = false;
							
						}
					});

					materialDialog.show();

				}

				return false;
			}
		});
		
		
		
		
		/**
		 * CONTENT
		 */
		if (notification_type.equals("new_answer")) {
			if (question_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.notification_tab_new_answer_string,
								question_text.substring(0, 20) + " ..."));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_answer_string,
						question_text));
			}

		} else if (notification_type.equals("new_question")) {
			if (question_text.length() > 20) {
				holder.contentTextView.setText(getAppResources.getString(
						R.string.notification_tab_new_question_string, question_text.substring(0, 20) + " ..."));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_question_string,
						question_text));
			}
		} else if (notification_type.equals("new_nl_question")) {
			if (question_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.notification_tab_new_nl_question_string, question_text.substring(0, 20) + " ..."));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_nl_question_string, question_text));
			}
		} else if (notification_type.equals("new_lxr")) {
			if (question_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.notification_tab_new_lxr_string, question_text.substring(0, 20) + " ..."));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_lxr_string, question_text));
			}
		} else if (notification_type.equals("new_lxr_answer")) {
			if (comment_text.length() > 20) {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_lxr_answer_string,
						comment_text.substring(0, 20) + " ..."));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_lxr_answer_string,
						comment_text));
			}
		} 
		else if (notification_type.equals("new_livehelp")) {
			String languageName = null;
			
			if (target_language.equals("zh") || target_language.equals("zs")) {
				languageName = getAppResources.getString(R.string.live_help_language_exception_chinese_string);
			} else {
				languageName = utilities.getLanguageNameFromLanguageCode(target_language, languagesCode, languagesName);
			}
			holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_livehelp_string, languageName));
		} 
		else if (notification_type.equals("livehelp_credits_spent")) {
			String languageName = null;
			
			if (target_language.equals("zh") || target_language.equals("zs")) {
				languageName = getAppResources.getString(R.string.live_help_language_exception_chinese_string);
			} else {
				languageName = utilities.getLanguageNameFromLanguageCode(target_language, languagesCode, languagesName);
			}
			holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_livehelp_credits_spent_string, credits_spent, call_duration_minutes, languageName));
		} 
		else if (notification_type.equals("livehelp_credits_earned")) {
			String languageName = null;
			
			if (target_language.equals("zh") || target_language.equals("zs")) {
				languageName = getAppResources.getString(R.string.live_help_language_exception_chinese_string);
			} else {
				languageName = utilities.getLanguageNameFromLanguageCode(target_language, languagesCode, languagesName);
			}
			
			if (question_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.gcm_notification_livehelp_credits_earned_string, credits_earned, call_duration_minutes, languageName.substring(0, 20) + " ..."));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_livehelp_credits_earned_string, credits_earned, call_duration_minutes, languageName));
			}
		}
		//START RATING
		else if (notification_type.equals("livehelp_rating")) {
			holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_livehelp_rating_string, stars));
		} 
		else if (notification_type.equals("livehelp_rating_xp")) {
			holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_livehelp_rating_xp_string, stars, xp));
		}
		//END RATING
		else if (notification_type.equals("new_follower")) {
			holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_follower_string));
		} else if (notification_type.equals("answer_classified")) {
			if (answer_status.equals("helpful")) {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_answer_classified_helpful_string));
			} else if (answer_status.equals("flagged")) {
				holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_answer_classified_spam_string));
			}
		} else if (notification_type.equals("new_xp")) {
			holder.contentTextView
					.setText(getAppResources.getString(R.string.notification_tab_answer_new_reputation_string, xp_amount));
		} else if (notification_type.equals("new_quick_xp")) {
			holder.contentTextView
					.setText(getAppResources.getString(R.string.notification_tab_new_quick_xp_string, xp_amount, xp_reward));
		} else if (notification_type.equals("new_credits")) {
			holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_answer_new_credits_string, credits));
		} else if (notification_type.equals("question_closed_distribute")) {
			holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_question_closed_distribute_string));
		} else if (notification_type.equals("new_question_comment")) {
			if (question_text.length() > 20) {
				if (comment_text.length() > 20) {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_question_comment_string,
							question_text.substring(0, 20) + " ...", comment_text.substring(0, 20) + " ..."));
				} else {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_question_comment_string,
							question_text.substring(0, 20) + " ...", comment_text));
				}
			} else {
				if (comment_text.length() > 20) {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_question_comment_string,
							question_text, comment_text.substring(0, 20) + " ..."));
				} else {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_question_comment_string,
							question_text, comment_text));
				}
			}
		} else if (notification_type.equals("new_answer_comment")) {
			if (answer_text.length() > 20) {
				if (comment_text.length() > 20) {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_answer_comment_string,
							answer_text.substring(0, 20) + " ...", comment_text.substring(0, 20) + " ..."));
				} else {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_answer_comment_string,
							answer_text.substring(0, 20) + " ...", comment_text));
				}
			} else {
				if (comment_text.length() > 20) {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_answer_comment_string,
							answer_text, comment_text.substring(0, 20) + " ..."));
				} else {
					holder.contentTextView.setText(getAppResources.getString(R.string.notification_tab_new_answer_comment_string,
							answer_text, comment_text));
				}
			}
		} else if (notification_type.equals("upvote_answer")) {
			if (answer_text.length() > 20) {
				holder.contentTextView.setText( upvote_answer_string(answer_text.substring(0, 20) + "...", rep_amount, user_xp, upvote_rep_quota ) );
			} else {
				holder.contentTextView.setText( upvote_answer_string(answer_text, rep_amount, user_xp, upvote_rep_quota ) );
			}
		} else if (notification_type.equals("downvote_answer")) {
			if (answer_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.gcm_notification_downvote_answer_string,
								answer_text.substring(0, 20) + "...", rep_amount, user_xp));
			} else {

				holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_downvote_answer_string,
						answer_text, rep_amount, user_xp));
			}
		} else if (notification_type.equals("answer_downvoter")) {
			if (answer_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.gcm_notification_answer_downvoter_string,
								user_name, answer_text.substring(0, 20) + "...", rep_amount, user_xp));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_answer_downvoter_string,
						user_name, answer_text, rep_amount, user_xp));
			}
		} else if (notification_type.equals("upvote_question")) {
			if (question_text.length() > 20) {
				holder.contentTextView
						.setText( upvote_question_string(question_text.substring(0, 20) + "...", rep_amount, user_xp, upvote_rep_quota));
			} else {
				holder.contentTextView
						.setText( upvote_question_string(question_text, rep_amount, user_xp, upvote_rep_quota));
			}
		} else if (notification_type.equals("downvote_question")) {
			if (question_text.length() > 20) {
				holder.contentTextView
						.setText(getAppResources.getString(R.string.gcm_notification_downvote_question_string,
								question_text.substring(0, 20) + "...", rep_amount, user_xp));
			} else {
				holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_downvote_question_string,
						question_text, rep_amount, user_xp));
			}
		} else if (notification_type.equals("system_message")) {

			if (system_msg_id == null || system_msg_id.equals("null") || system_msg_id.equals(""))
				holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_system_message_unknown_message_dialog_string));
			else if (system_msg_id.equals("1"))
				holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_system_message_welcome_to_norroza_string,
						userData.getString("USER_NAME", "")));

			else if (system_msg_id.equals("2")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_credit_purchase_successful_200_credits_string));
			} else if (system_msg_id.equals("3")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_credit_purchase_successful_500_credits_string));
			} else if (system_msg_id.equals("4")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_credit_purchase_successful_1500_credits_string));
			} else if (system_msg_id.equals("5")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_year_string));
			} else if (system_msg_id.equals("6")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_membership_expired_string));
		
			} else if (system_msg_id.equals("7")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_facebook_account_connected_string));

			} else if (system_msg_id.equals("8")
					|| system_msg_id.equals("9")
					|| system_msg_id.equals("10")
					|| system_msg_id.equals("11")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_redeem_code_successful_string));
			} 
			else if (system_msg_id.equals("12")) {
				// YOU WILL HAVE JUST 24H LEFT TO REWARD THE ANSWERS OF
				// QUESTION "QUESTION_TITLE"
				if (question_text.length() > 20) {
					holder.contentTextView.setText(getAppResources.getString(
							R.string.gcm_notification_system_message_you_just_have_24h_left_to_reward_answers_string,
							question_text.subSequence(0, 20) + "..."));
				} else {
					holder.contentTextView.setText(getAppResources.getString(
							R.string.gcm_notification_system_message_you_just_have_24h_left_to_reward_answers_string,
							question_text));
				}
			} 
			else if (system_msg_id.equals("13")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_membership_purchase_successful_1_month_string));
			}
			else if (system_msg_id.equals("14")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_membership_purchase_successful_3_months_string));
			}
			else if (system_msg_id.equals("15")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_membership_purchase_successful_6_months_string));
			}
			else if (system_msg_id.equals("16")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_referral_successful_string, amount));
			}
			else if (system_msg_id.equals("17")) {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_norroza_live_offline_string));
			}
			else {
				holder.contentTextView.setText(getAppResources
						.getString(R.string.gcm_notification_system_message_unknown_message_dialog_string));
			}
		} else {
			holder.contentTextView.setText(getAppResources.getString(R.string.gcm_notification_system_message_unknown_message_dialog_string));
		}

		if (data.get(realPosition).get("NOTIFICATION_STATUS").equals("read")) {
			holder.mainRelativeLayout.setBackgroundDrawable(getAppResources.getDrawable(R.drawable.custom_list_item_read_bg));

		} else if (data.get(realPosition).get("NOTIFICATION_STATUS").equals("unread")) {
			holder.mainRelativeLayout.setBackgroundDrawable(getAppResources.getDrawable(R.drawable.custom_list_item_unread_bg));
		}


	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	private void goToUserProfile(int position) {


		try {
			Intent intent = new Intent(activity, BrowseUserProfile.class);
			Bundle bundle = new Bundle();
			bundle.putString("ID", data.get(position).get("USER_ID")
					.toString());

			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	private String upvote_answer_string(String truncated_answer_text, String rep_amount, String user_xp, String upvote_rep_quota) {
		String upvote_answer_string = "";
		if (Integer.parseInt(upvote_rep_quota) > 0) {
			upvote_answer_string = getAppResources.getString(R.string.notification_upvote_answer_string, truncated_answer_text , rep_amount, user_xp ) 
					+ " " + getAppResources.getString(R.string.reputation_quota_a_string, upvote_rep_quota);
		} else {
			upvote_answer_string = getAppResources.getString(R.string.notification_upvote_answer_string, truncated_answer_text , rep_amount, user_xp )
					+ " " + getAppResources.getString(R.string.reputation_quota_b_string);
		}

		return upvote_answer_string;
	}

	private String upvote_question_string(String truncated_question_text, String rep_amount, String user_xp, String upvote_rep_quota) {
		String upvote_question_string = "";
		if (Integer.parseInt(upvote_rep_quota) > 0) {
			upvote_question_string = getAppResources.getString(R.string.notification_upvote_question_string, truncated_question_text , rep_amount, user_xp ) 
					+ " " + getAppResources.getString(R.string.reputation_quota_a_string, upvote_rep_quota);
		} else {
			upvote_question_string = getAppResources.getString(R.string.notification_upvote_question_string, truncated_question_text , rep_amount, user_xp )
					+ " " + getAppResources.getString(R.string.reputation_quota_b_string);
		}

		return upvote_question_string;
	}
	
	private void countUnreadNotifications() {
		NorrozaApplication.log_i(TAG, "countUnreadNotifications - unreadNotifications_count: " + unreadNotifications_count);
		
    	unreadNotifications_count = 0;
    	
    	for (int i = 0; i < getItemCount(); i++) {
        	if (data.get(i).get("NOTIFICATION_STATUS").equals("unread")) {
            	unreadNotifications_count++;
            }
    	}
    	
    	
		SharedPreferences userData = activity.getSharedPreferences(
				"USER_DATA", Context.MODE_PRIVATE);
		userData.edit()
				.putInt("NOTIFICATIONS_UNREAD_COUNT", unreadNotifications_count)
				.commit();
    
	}
	
	private void goToQuestionActivity(Class<?> nextClass, String question_id,
			String question_type) {
		Intent intent = new Intent(activity, nextClass);
		Bundle bundle = new Bundle();
		bundle.putString("QUESTION_ID", question_id);
		bundle.putString("QUESTION_TYPE",
				question_type == null ? "question" : question_type);
		intent.putExtras(bundle);

		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private void goToActivity(Class<?> nextClass) {
		Intent intent = new Intent(activity, nextClass);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	private void createNotificationDialog(String title, String message,
			String sys_message_id) {

		MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);

		materialDialog.iconRes(android.R.drawable.ic_dialog_info);
		materialDialog.title(title);
		materialDialog.content(message);
		materialDialog.positiveText(getAppResources.getString(android.R.string.ok));
		materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
		materialDialog.buttonRippleColorRes(R.color.dialogRipple);

		if (sys_message_id != null) {
			if (sys_message_id.equals("6")) {
				materialDialog.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						Intent intent = new Intent(activity, Menu_Store.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				});
			} 
			else if (sys_message_id.equals("17")) {
				materialDialog.negativeText(getAppResources.getString(android.R.string.cancel));
				materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
				materialDialog.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						MainPage_NorrozaLiveNEW.getNorrozaLiveHandler.sendEmptyMessage(6);
					}
				});
			}
		}

		materialDialog.show();
	}

	public HashMap<String, String> getItemAt(int position) {

		return data.get(position);
	}

	public void insertItemAt(int position, HashMap<String, String> dataToInsert) {
		NorrozaApplication.log_i(TAG, "insertItemAt position " + position + " : " + dataToInsert);
		data.add(position, dataToInsert);
		notifyItemInserted(position);
	}

	public void removeItemAt(int position) {
		try {
			if (this.getItemCount() > 0) {
				data.remove(position);
				notifyItemRemoved(position);
				NorrozaApplication.log_i(TAG, "removeItemAt - position: " + position);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
}
