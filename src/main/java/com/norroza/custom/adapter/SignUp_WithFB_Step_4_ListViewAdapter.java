/*
 * Shows a list of Facebook friends that the user can tick on and off, each row with a picture, a
 * name and a check mark. The constructor makes one selection flag per friend and sets every flag
 * from isSelectAll. getView draws each row from its flag, and a click on a row flips that flag and
 * calls notifyDataSetChanged so the visible rows redraw. countIsSelected and getSelectedFriendsId
 * then read the same flags by position. The flags array is sized once from the list, so positions
 * stay valid only while the list keeps that size.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SignUp_WithFB_Step_4_ListViewAdapter extends BaseAdapter {
	private String TAG = "InviteFacebookFriendsListViewAdapter";

	private Activity activity;
	private Utilities utilities;
	private List<GraphUser> friends;
	private boolean isSelectAll;
	private Button doneButton;

	private boolean[] isSelected;

	public SignUp_WithFB_Step_4_ListViewAdapter(Activity activity, Utilities utilities, List<GraphUser> friends, boolean isSelectAll, Button doneButton){
		this.activity = activity;
		this.utilities = utilities;
		this.friends = friends;
		this.isSelectAll = isSelectAll;
		this.doneButton = doneButton;

		// One flag per friend, indexed by adapter position, so flag i always refers to
		// friends.get(i).
		isSelected = new boolean[this.friends.size()];

		// isSelectAll sets the starting state of every row, either all ticked or all clear.
		if(isSelectAll){
			for(int i=0; i<this.friends.size(); i++){
				isSelected[i] = true;
			}
		}else{
			for(int i=0; i<this.friends.size(); i++){
				isSelected[i] = false;
			}
		}
	}

	@Override
	public int getCount() {
		return this.friends.size();
	}

	@Override
	public Object getItem(int position) {
		return this.friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row already carries its ViewHolder in its tag, so views are looked up only
		// when a row is first inflated.
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_invite_facebook_friends_item, null);

			holder = new ViewHolder();

			holder.itemLinearLayout = (LinearLayout) convertView.findViewById(R.id.custom_invite_facebook_friends_item_friend_linearlayout);
			holder.friendPictureImageView = (ImageView) convertView.findViewById(R.id.custom_invite_facebook_friends_item_friend_picture_imageview);

			holder.friendNameTextView = (TextView) convertView.findViewById(R.id.custom_invite_facebook_friends_item_friend_name_textview);

			holder.friendCheckImageView = (ImageView) convertView.findViewById(R.id.custom_invite_facebook_friends_item_checkbox);

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// The picture URL is read from the friend's picture_url graph property and handed to
		// utilities, which loads it into the row image.
		this.utilities.setUserPicture(this.friends.get(position).getProperty("picture_url").toString(), null, holder.friendPictureImageView);
		holder.friendNameTextView.setText(this.friends.get(position).getName());

		// INVISIBLE rather than GONE keeps the check mark's space, so names line up whether or not
		// a row is ticked.
		if(this.isSelected[position]){
			holder.friendCheckImageView.setVisibility(View.VISIBLE);
		}else{
			holder.friendCheckImageView.setVisibility(View.INVISIBLE);
		}

		// The listener is set again on every bind so that it captures this call's position; a
		// recycled row would otherwise toggle the friend it showed before.
		holder.itemLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(SignUp_WithFB_Step_4_ListViewAdapter.this.isSelected[position]){
					SignUp_WithFB_Step_4_ListViewAdapter.this.isSelected[position] = false;
					SignUp_WithFB_Step_4_ListViewAdapter.this.notifyDataSetChanged();
				}else{
					SignUp_WithFB_Step_4_ListViewAdapter.this.isSelected[position] = true;
					SignUp_WithFB_Step_4_ListViewAdapter.this.notifyDataSetChanged();
				}
				countIsSelected();
			}
		});

		return convertView;
	}

	/**
	 * Counts the true flags, so flags true, false, true give 2.
	 */
	public int countIsSelected(){
		int count = 0;

		for(int i=0; i<getCount(); i++){
			if(isSelected[i]){
				count++;
			}
		}

		return count;
	}

	public String getFriendName(int position){
		return friends.get(position).getName();
	}

	/**
	 * Collects the ids of ticked friends in list order, so an empty list or no ticks gives an
	 * empty result.
	 */
	public ArrayList<String> getSelectedFriendsId(){
		ArrayList<String> friendsId = new ArrayList<String>();

		for(int i=0; i<getCount(); i++){
			if(isSelected[i]){
				friendsId.add(friends.get(i).getId());
			}
		}

		return friendsId;
	}

	/**
	 * Caches the row's child views so that rebinding a recycled row skips findViewById.
	 */
	private class ViewHolder{
		LinearLayout itemLinearLayout;
		ImageView friendPictureImageView;
		TextView friendNameTextView;
		ImageView friendCheckImageView;
	}
}
