/*
 * Binds online group-chat users, one Object-valued map per row, to rows showing picture, name and
 * country flag. Each value is read through toString, so every key used must be present and
 * non-null. Tapping a row, after the network check, opens the own-profile settings screen when the
 * row's id equals the userId given to the constructor. Otherwise it opens the profile browser with
 * that id as the "ID" extra. clear empties the caller's list in place.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
import com.norroza.settings.Settings_OwnProfile;
import com.norroza.utilities.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuGroupChatOnlineUsersListViewAdapter extends BaseAdapter{

	private Activity 						activity;
	/**
	 * Keys are GROUP_ONLINE_USER_PROFILE_PIC, _FB_ID, _NAME, _ID and _COUNTRY; values are turned
	 * into text with toString.
	 */
	private ArrayList<HashMap<String, Object>> 	data;
	private DisplayImageOptions 		questionPicOptions;

	private SharedPreferences 			userData;
	private String 						userId;
	private String 						password;
	private JSONParser					jsonParser		= new JSONParser();
	private String						TAG				= "MENU_GROUPCHAT_ONLINE_USERS_ADAPTER";

	private Utilities utilities;

	/**
	 * The helper and the current user's id come from the caller, not from stored preferences.
	 */
	public MenuGroupChatOnlineUsersListViewAdapter(
			Activity activity, 
			ArrayList<HashMap<String, Object>> data,
			Utilities utilities,
			String userId) {
		super();
		this.activity     			= activity;
		this.data     				= data;
		this.utilities 				= utilities;
		this.userId 				= userId;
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


		View vi 			= convertView;
		ViewHolder viewHolder;

		// Inflates only when no recycled row is passed in; the log records which path was taken.
		if(convertView==null){

			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
			vi = inflater.inflate(R.layout.custom_group_chat_online_users_list, null);

			viewHolder 							= new ViewHolder();
			viewHolder.containerLinearLayout	= (LinearLayout) vi.findViewById(R.id.online_users_list_container_linearlayout);
			viewHolder.userPictureImageView	    = (ImageView) vi.findViewById(R.id.online_users_user_image);
			viewHolder.userNameTextView	= (TextView) vi.findViewById(R.id.online_users_username_textview);	
			viewHolder.userCountryFlagImageView	= (ImageView) vi.findViewById(R.id.online_users_flag_imageview);

			vi.setTag(viewHolder);
			NorrozaApplication.log_i(TAG, "positon "+position+" convertView is null, new: "+convertView);
		}
		else{

			viewHolder = (ViewHolder) vi.getTag();
			NorrozaApplication.log_i(TAG, "positon "+position+" convertView is not null, "+convertView);
		}

		utilities.setUserPicture(data.get(position).get("GROUP_ONLINE_USER_PROFILE_PIC").toString(), data.get(position).get("GROUP_ONLINE_USER_FB_ID").toString(), viewHolder.userPictureImageView);

		viewHolder.userNameTextView.setText(data.get(position).get("GROUP_ONLINE_USER_NAME").toString());

		//container layout
		viewHolder.containerLinearLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if(utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.custom_menu_group_message_chat_main_relativelayout), true)){
					// Plain string comparison; a row id "42" with userId "42" opens the own
					// settings screen instead of the profile browser.
					if(data.get(position).get("GROUP_ONLINE_USER_ID").toString().equals(userId)) {
						Intent intent = new Intent(activity,Settings_OwnProfile.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
					else {
						Intent intent = new Intent(activity,BrowseUserProfile.class);
						Bundle bundle = new Bundle();
						// The profile browser receives the tapped user's id under "ID".
						bundle.putString("ID", data.get(position).get("GROUP_ONLINE_USER_ID").toString());
						intent.putExtras(bundle);
						activity.startActivity(intent);
						activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
			}
		});

		//country flag
		utilities.setCountryFlag(data.get(position).get("GROUP_ONLINE_USER_COUNTRY").toString(), viewHolder.userCountryFlagImageView);
		
		return vi;
	}

	//clears all data from list
	public void clear() {
		// Empties the shared list in place, so the caller's list becomes empty too. No redraw is
		// triggered here, so the caller must call notifyDataSetChanged.
		if (data != null && data.size() > 0) {
			data.clear();
		}

		NorrozaApplication.log_i("ONLINE_USERS_VIEW_ADAPTER CLEAR", "OK!!!");
	}

	//a ViewHolder stores our individual views of our custom list
	private static class ViewHolder {

		TextView userNameTextView;
		LinearLayout containerLinearLayout;
		ImageView userPictureImageView;
		ImageView userCountryFlagImageView;
	}

}
