/*
 * Backs an invite screen's list of Facebook friends and keeps one selection flag per friend in a
 * boolean array. The array is sized and filled once, in the constructor, from the select-all flag.
 * getView fills each recycled row with the friend's picture and name, and shows a check mark only
 * on selected rows. A tap on a row flips that friend's flag, redraws the list and relabels the
 * caller's invite button by how many friends are now selected. countIsSelected and
 * getSelectedFriendsId read the same array, so the friends list must keep the size it had at
 * construction.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.model.GraphUser;
import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class NorrozaLiveInviteFacebookFriendsListViewAdapter extends BaseAdapter {
	
	private String TAG = "NorrozaLiveInviteFacebookFriendsListViewAdapter";
	private Activity activity;
	private Utilities utilities;
	private List<GraphUser> friends;
	private boolean isSelectAll;
	/**
	 * One flag per friend, at the same index as in friends; its length never changes after
	 * construction.
	 */
	private boolean[] isSelected;
	private TextView inviteButtonTextView;
	
	public NorrozaLiveInviteFacebookFriendsListViewAdapter(
			Activity activity,
			Utilities utilities,
			List<GraphUser> friends,
			boolean isSelectAll,
			TextView inviteButtonTextView) {
		
		this.activity = activity;
		this.utilities = utilities;
		this.friends = friends;
		this.isSelectAll = isSelectAll;
		this.inviteButtonTextView = inviteButtonTextView;
		
		// Every index used against friends is also used against this array, so the list must not
		// change size after this point.
		isSelected = new boolean[this.friends.size()];
		
		// With isSelectAll true every friend starts checked, so countIsSelected starts at
		// friends.size(); otherwise it starts at 0.
		if (isSelectAll) {
			for (int i = 0; i < this.friends.size(); i++) {
				isSelected[i] = true;
			}
		} else {
			for (int i = 0; i < this.friends.size(); i++) {
				isSelected[i] = false;
			}
		}
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder {
		LinearLayout itemLinearLayout;
		ImageView friendPictureImageView;
		TextView friendNameTextView;
		ImageView friendCheckImageView;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder = null;
		
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// child views are looked up once and cached in the tag; recycled rows reuse that cached
		// holder.
		if (convertView == null) {
			
			LayoutInflater mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.custom_invite_facebook_friends_item, null);

			viewHolder = new ViewHolder();
			viewHolder.itemLinearLayout = (LinearLayout)convertView.findViewById(R.id.custom_invite_facebook_friends_item_friend_linearlayout);
			viewHolder.friendPictureImageView = (ImageView)convertView.findViewById(R.id.custom_invite_facebook_friends_item_friend_picture_imageview);
			viewHolder.friendNameTextView = (TextView)convertView.findViewById(R.id.custom_invite_facebook_friends_item_friend_name_textview);
			viewHolder.friendCheckImageView = (ImageView)convertView.findViewById(R.id.custom_invite_facebook_friends_item_checkbox);
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// The picture comes from the friend's picture_url graph property, and null is passed as
		// the second argument.
		utilities.setUserPicture(friends.get(position).getProperty("picture_url").toString(), null, viewHolder.friendPictureImageView);
		
		viewHolder.friendNameTextView.setText(friends.get(position).getName());
		
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not the friend is
		// selected.
		if (isSelected[position]) {
			viewHolder.friendCheckImageView.setVisibility(View.VISIBLE);
			
		} else {
			viewHolder.friendCheckImageView.setVisibility(View.INVISIBLE);
		}
		
		// A new listener is set on every bind and replaces the previous one, so a recycled row
		// always toggles the position it currently shows.
		viewHolder.itemLinearLayout
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelected[position]) {
						isSelected[position] = false;
						notifyDataSetChanged();
					} else {
						isSelected[position] = true;
						notifyDataSetChanged();
					}
					
					// Example: with three friends all selected, tapping one drops the count to 2
					// and the button shows the let-them-know text; unselecting the last selected
					// friend gives 0 and switches it to the finish text.
					int countIsSelected = countIsSelected();
					
					if (countIsSelected == 0) {
						inviteButtonTextView.setText(activity.getApplicationContext().getResources().getString(R.string.finish_button_string));
					} else if (countIsSelected > 0) {
						inviteButtonTextView.setText(activity.getApplicationContext().getResources().getString(R.string.norroza_live_waiting_list_friends_let_them_know_text_string));
					}
				}
			});
		
		return convertView;
	}
	
	/**
	 * Walks all getCount() flags, so each tap costs one pass over the whole list.
	 */
	public int countIsSelected() {
		int count = 0;
		
		for (int i = 0; i < getCount(); i++) {
			if (isSelected[i]) { count++; }
		}
		
		return count;
	}
	
	public String getFriendName(int position) {
		return friends.get(position).getName();
	}
	
	/**
	 * Returns the ids of the selected friends in list order, or an empty list when nothing is
	 * selected.
	 */
	public ArrayList<String> getSelectedFriendsId() {
		ArrayList<String> selectedFriendsId = new ArrayList<String>();
		
		for (int i = 0; i < getCount(); i++) {
			if (isSelected[i]) {
				selectedFriendsId.add(friends.get(i).getId());
			}
		}
		
		return selectedFriendsId;
	}
}
