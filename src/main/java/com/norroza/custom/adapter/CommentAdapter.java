/*
 * ListView adapter that binds comment rows, each a map of string fields, to a recycled comment row
 * layout. getView fills a ViewHolder with the user picture, name, flag, timestamp and text through
 * Utilities. It also wires the picture and name to open BrowseUserProfile unless the comment's
 * author is the logged-in user. That user's id is read once from preferences in the constructor.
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
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class CommentAdapter extends BaseAdapter {

	Activity activity;
	ArrayList<HashMap<String, String>> data;
	private Utilities utilities;
	/**
	 * Read once at construction, so a later change to the stored id is not seen by this adapter;
	 * if nothing is stored it is the empty string.
	 */
	String userId;

	public CommentAdapter(Activity activity, ArrayList<HashMap<String, String>> data, Utilities utilities) {
		this.activity = activity;
		this.data = data;
		SharedPreferences sharedPreferences = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		userId = sharedPreferences.getString("USER_NORROZA_ID", "");
		this.utilities = utilities;
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the row map; callers must look up data themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// The holder is created only for freshly inflated rows and reused through the tag on
		// recycled ones, so findViewById runs once per row view.
		if(convertView == null) {
			LayoutInflater inflater=(LayoutInflater)activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE
			);
			convertView = inflater.inflate(R.layout.custom_comment_list, null);

			holder = new ViewHolder();
			holder.userPictureImageView                         = (ImageView) convertView.findViewById(R.id.custom_comment_list_user_image);
			holder.userNameTextView                             = (TextView) convertView.findViewById(R.id.custom_comment_list_user_name_textview);
			holder.userFlagImageView                            = (ImageView) convertView.findViewById(R.id.custom_comment_list_user_flag_imageview);
			holder.commentContentTextView                       = (TextView) convertView.findViewById(R.id.custom_comment_list_content_textview);
			holder.commentTimeStampTextView                     = (TextView) convertView.findViewById(R.id.custom_comment_list_timestamp_textview);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Each row map must hold the keys read here; with a recycled view every field is set again
        // so nothing from the previous row stays visible.
        utilities.setUserPicture(data.get(position).get("USER_PROFILE_PIC"), data.get(position).get("USER_FB_ID"), holder.userPictureImageView);
        // The listener is set or cleared on every bind, because a recycled view would otherwise
        // keep the previous row's click target.
        setGoToUserProfileView(position, holder.userPictureImageView);
        holder.userNameTextView.setText(data.get(position).get("USER_NAME"));
        setGoToUserProfileView(position, holder.userNameTextView);
        utilities.setCountryFlag(data.get(position).get("USER_COUNTRY"), holder.userFlagImageView);
		// COMMENT_TIMESTAMP must be a decimal long; a missing or non-numeric value makes
		// Long.parseLong throw NumberFormatException and the row fails to bind.
		holder.commentTimeStampTextView.setText(utilities.generateCommentPosted(activity, Long.parseLong(data.get(position).get("COMMENT_TIMESTAMP"))));
		holder.commentContentTextView.setText(data.get(position).get("COMMENT_TEXT"));
		utilities.copyTextAction(activity, holder.commentContentTextView, data.get(position).get("COMMENT_TEXT").toString());

		return convertView;
	}

	private void setGoToUserProfileView(final int position, View view) {
		// USER_ID must be present, since equals on a null value throws; comments by the logged-in
		// user get no click action.
		if(data.get(position).get("USER_ID").equals(userId)) {
			view.setOnClickListener(null);
		}
		else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToUserProfile(position);
				}
			});
		}
	}

	/**
	 * Passes the row's USER_ID under the key "ID" and swaps the default activity animation for a
	 * cross-fade.
	 */
	private void goToUserProfile(int position) {
		Intent browseUserProfileIntent = new Intent(activity, BrowseUserProfile.class);

		Bundle bundle = new Bundle();
		bundle.putString("ID", data.get(position).get("USER_ID").toString());
		browseUserProfileIntent.putExtras(bundle);
		activity.startActivity(browseUserProfileIntent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private class ViewHolder {

		ImageView userPictureImageView;
		TextView userNameTextView;
		ImageView userFlagImageView;
		TextView commentContentTextView;
		TextView commentTimeStampTextView;
	}
}
