/*
 * ListView adapter for choosing friends to invite, keeping one selection flag per friend in an
 * array that matches the list's indices. The constructor either selects everyone or no one and
 * sends a matching empty message to the static handler on InviteFacebookFriends. Each row tap
 * flips its flag, refreshes the list and shows the done button only while at least one friend is
 * selected. There is no upper limit on the selection.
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
import com.norroza.InviteFacebookFriends;
import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class InviteFacebookFriendsListViewAdapter extends BaseAdapter {

	private String TAG = "InviteFacebookFriendsListViewAdapter";

	private Activity activity;
	private List<GraphUser> friends;
	private Utilities utilities;

	private boolean[] isSelected;
	private boolean isSelectAll;

	/** Action Bar UI	*/

	private ImageView doneButton;

	public InviteFacebookFriendsListViewAdapter(Activity activity, Utilities utilities, List<GraphUser> friends, boolean isSelectAll, ImageView doneButton) {
		this.activity = activity;
		this.utilities = utilities;
		this.friends = friends;
		this.isSelectAll = isSelectAll;

		this.doneButton = doneButton;
		// Sized to the friend list at construction, so the list must not grow later or positions
		// past the array's end throw.
		isSelected = new boolean[this.friends.size()];
		if(isSelectAll) {
			// Sends 1 when everyone starts selected and 0 otherwise; the static handler must
			// already exist, or this throws NullPointerException.
			InviteFacebookFriends.getInviteFriendsHandler.sendEmptyMessage(1);
			for(int i = 0 ; i < this.friends.size() ; i++) {
				isSelected[i] = true;
			}
		}
		else {
			InviteFacebookFriends.getInviteFriendsHandler.sendEmptyMessage(0);
			for(int i = 0 ; i < this.friends.size() ; i++) {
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if(convertView == null) {
			LayoutInflater inflater=(LayoutInflater)activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE
			);
			convertView = inflater.inflate(R.layout.custom_invite_facebook_friends_item, null);

			holder = new ViewHolder();
			holder.itemLinearLayout                                 = (LinearLayout) convertView.findViewById  (R.id.custom_invite_facebook_friends_item_friend_linearlayout);
			holder.friendPictureImageView                           = (ImageView) convertView.findViewById    (R.id.custom_invite_facebook_friends_item_friend_picture_imageview);
			holder.friendNameTextView                               = (TextView) convertView.findViewById	  (R.id.custom_invite_facebook_friends_item_friend_name_textview);
			holder.friendCheckImageView								= (ImageView) convertView.findViewById     (R.id.custom_invite_facebook_friends_item_checkbox);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each friend must carry a picture_url property, since toString on a missing one throws;
		// no id is passed here, unlike the other friends adapter.
		utilities.setUserPicture(friends.get(position).getProperty("picture_url").toString(), null, holder.friendPictureImageView);
		holder.friendNameTextView.setText(friends.get(position).getName());

		// INVISIBLE rather than GONE keeps the check's space, so row layout does not shift when it
		// toggles.
		if(isSelected[position]) {
			holder.friendCheckImageView.setVisibility(View.VISIBLE);
		}
		else {
			holder.friendCheckImageView.setVisibility(View.INVISIBLE);
		}

		// The listener is replaced on every bind so a recycled row always toggles its current
		// position.
		holder.itemLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(isSelected[position]) {
					isSelected[position] = false;
					notifyDataSetChanged();
				}
				else {
					isSelected[position] = true;
					notifyDataSetChanged();
				}

				int howMuchIsSelected = countIsSelected();
				// The count is never negative, so the button is hidden at zero and shown
				// otherwise; the constructor does not set it, so before the first tap its
				// visibility is whatever the caller gave it.
				if(howMuchIsSelected == 0) {
					doneButton.setVisibility(View.INVISIBLE);
				}
				else if(howMuchIsSelected > 0) {
					doneButton.setVisibility(View.VISIBLE);
				}
			}
		});

		return convertView;
	}

	/**
	 * Full scan over every flag, so each call is linear in the number of friends.
	 */
	public int countIsSelected() {
		int itemCount = 0;

		for(int i = 0 ; i < getCount() ; i++) {
			if(isSelected[i]) {
				itemCount++;
			}
		}

		return itemCount;
	}

	public String getFriendName(int position) {
		return friends.get(position).getName();
	}

	/**
	 * Ids come back in list order, not in the order they were tapped.
	 */
	public ArrayList<String> getSelectedFriendsId() {
		ArrayList<String> selectedFriendsId = new ArrayList<String>();

		for(int i = 0 ; i < getCount() ; i++) {
			if(isSelected[i]) {
				selectedFriendsId.add(friends.get(i).getId());
			}
		}

		return selectedFriendsId;
	}

	private class ViewHolder {

		LinearLayout itemLinearLayout;
		ImageView friendPictureImageView;
		TextView friendNameTextView;
		ImageView friendCheckImageView;
	}
}
