/*
 * Binds leaderboard rows, each a string map, to views showing rank, name, points, country flag and
 * profile picture. getView reuses recycled rows through a ViewHolder kept in the view tag and
 * fills every field from the row's map on each bind. The rows have no click handling.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuLeaderboardListViewAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Row maps keyed by POSITION, USER_NAME, POINTS, USER_COUNTRY, USER_PROFILE_PIC and
	 * USER_FB_ID. The rank shown comes from POSITION, not from the list index.
	 */
	private ArrayList<HashMap<String, String>> data;
	private Utilities utilities = new Utilities();
	private String userId;

	public MenuLeaderboardListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, String userId) {
		super();
		this.activity = activity;
		this.data = data;
		this.userId = userId;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		View vi = convertView;

		// Inflates and looks up child views only for a new row; recycled rows take the holder from
		// their tag.
		if(convertView == null) {	

			LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
			vi = infalInflater.inflate(R.layout.custom_menu_leaderboards_rank_list, null);

			viewHolder = new ViewHolder();
			viewHolder.leaderboardsRelativeLayout = (RelativeLayout) vi.findViewById(R.id.custom_menu_leaderboards_list_main_relativelayout);
			viewHolder.rankTextView = (TextView) vi.findViewById(R.id.custom_menu_leaderboards_list_rank_textview);
			viewHolder.nameTextView = (TextView) vi.findViewById(R.id.custom_menu_leaderboards_list_name_textview);
			viewHolder.creditsTextView = (TextView) vi.findViewById(R.id.custom_menu_leaderboards_list_credits_textview);
			viewHolder.profilePicImageView = (ImageView) vi.findViewById(R.id.custom_menu_leaderboards_list_profile_pic_imagevie);
			viewHolder.flagImageView = (ImageView) vi.findViewById(R.id.custom_menu_leaderboards_list_flag_imageview);

			vi.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) vi.getTag();
		}

		viewHolder.rankTextView.setText(data.get(position).get("POSITION"));
		viewHolder.nameTextView.setText(data.get(position).get("USER_NAME"));
		// POINTS is passed as the format argument of pts_string, so a value of "120" is placed
		// into that string's placeholder.
		viewHolder.creditsTextView.setText(activity.getApplicationContext().getResources().getString(R.string.pts_string, data.get(position).get("POINTS")));
		utilities.setCountryFlag(data.get(position).get("USER_COUNTRY"), viewHolder.flagImageView );
		utilities.setUserPicture(data.get(position).get("USER_PROFILE_PIC"), data.get(position).get("USER_FB_ID"), viewHolder.profilePicImageView);
		
		return vi;
	}

	/**
	 * Caches child views so a rebind only sets values.
	 */
	private class ViewHolder {

		RelativeLayout leaderboardsRelativeLayout;
		TextView rankTextView;
		TextView nameTextView;
		TextView creditsTextView;
		ImageView profilePicImageView;
		ImageView flagImageView;

	}
}
