/*
 * ListView adapter for picking Facebook friends, keeping one selection flag per friend in an array
 * that matches the list's indices. Tapping a row flips its flag and refreshes the list, then
 * rewrites the caller's done button text and enables it only once the count reaches a minimum read
 * from preferences. No more than 50 friends can be selected. Callers read the result through
 * getSelectedFriendsId.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.norroza.R;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class FacebookFriendsListViewAdapter extends BaseAdapter {

	private Activity activity;
	private List<GraphUser> friends;
	private Utilities utilities;

	/**
	 * Default minimum; the constructor replaces it with the stored configuration value.
	 */
	private int max_friends_invite									= 10;

	/**
	 * Sized to the friend list at construction, so the list must not grow later or positions past
	 * the array's end throw.
	 */
	private boolean[] isSelected;

	/** Action Bar UI	*/
	private Button doneButton;

	public FacebookFriendsListViewAdapter(Activity activity, Utilities utilities, List<GraphUser> friends, Button doneButton) {
		this.activity = activity;
		this.utilities = utilities;
		this.friends = friends;
		this.doneButton = doneButton;

		SharedPreferences sharedPreferences = this.activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // The stored value must be a decimal integer, or parseInt throws NumberFormatException;
        // when the key is absent the default "10" applies.
        this.max_friends_invite = Integer.parseInt(sharedPreferences.getString("CONFIGURATION_DATA_MIN_FB_FRIENDS_TO_INVITE", "10"));

		isSelected = new boolean[this.friends.size()];
		for(int i = 0 ; i < this.friends.size() ; i++) {
			isSelected[i] = false;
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
			convertView = inflater.inflate(R.layout.custom_get_facebook_friends_item, null);

			holder = new ViewHolder();
			holder.itemLinearLayout                             = (LinearLayout) convertView.findViewById  (R.id.custom_get_facebook_friends_item_friend_linearlayout);
			holder.friendPictureImageView                       = (ImageView) convertView.findViewById    (R.id.custom_get_facebook_friends_item_friend_picture_imageview);
			holder.friendNameTextView                           = (TextView) convertView.findViewById	  (R.id.custom_get_facebook_friends_item_friend_name_textview);
			holder.friendCheckBox								= (CheckBox) convertView.findViewById     (R.id.custom_get_facebook_friends_item_checkbox);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		utilities.setUserPicture("null", friends.get(position).getId(), holder.friendPictureImageView);
		holder.friendNameTextView.setText(friends.get(position).getName());

		// Set explicitly in both cases because a recycled row would otherwise show the previous
		// friend's checkbox state.
		if(isSelected[position]) {
			holder.friendCheckBox.setChecked(true);
		}
		else {
			holder.friendCheckBox.setChecked(false);
		}

		// The click is handled on the whole row; the listener is replaced on every bind so it
		// always refers to this row's position.
		holder.itemLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                int howMuchIsSelected = countIsSelected();

                // At the limit only deselection is allowed
                if(howMuchIsSelected == 50 && !isSelected[position]) {
                    utilities.createToastMessage(activity.getApplicationContext(),
												activity.getApplicationContext().getResources().getString(R.string.show_facebook_friends_dialog_you_can_just_select_less_than_50_friends_in_one_time_string)
												, Toast.LENGTH_SHORT);
                }
                else {
                    if(isSelected[position]) {
                        isSelected[position] = false;
                        notifyDataSetChanged();
                    }
                    else {
                        isSelected[position] = true;
                        notifyDataSetChanged();
                    }

                    // Counted again after the toggle so the button reflects the new selection.
                    howMuchIsSelected = countIsSelected();

                    // Worked with a minimum of 10: a count of 0 shows the "invite at least 10"
                    // text, 1 to 8 show the remaining number (3 selected gives 7), 9 shows the
                    // "one last friend" text, and 10 or more shows the done text.
                    if(howMuchIsSelected == 0) {
                        doneButton.setText(
                                activity.getApplicationContext().getString(R.string.show_facebook_friends_dialog_invite_at_least_of_your_friends_button_string,
																									String.valueOf(max_friends_invite))
                        );
                    }
                    else if(howMuchIsSelected > 0 && (howMuchIsSelected < (max_friends_invite - 1))) {
                        doneButton.setText(
                                activity.getApplicationContext().getString(R.string.show_facebook_friends_dialog_please_choose_at_least_more_friends_button_string,
																									String.valueOf(max_friends_invite - howMuchIsSelected))
                        );
                    }
                    else if(howMuchIsSelected >= (max_friends_invite - 1) && (howMuchIsSelected < max_friends_invite)) {
                        doneButton.setText(
                                activity.getApplicationContext().getString(R.string.show_facebook_friends_dialog_please_choose_one_last_friend_button_string)
                        );
                    }
                    else if(howMuchIsSelected >= max_friends_invite) {
                        doneButton.setText(
                                activity.getApplicationContext().getString(R.string.show_facebook_friends_dialog_done_button_string)
                        );
                    }

                    // Enabled exactly when the minimum is met; before the first tap, the button
                    // keeps whatever state the caller gave it.
                    if(howMuchIsSelected >= max_friends_invite) {
                        doneButton.setEnabled(true);
                    }
                    else {
                        doneButton.setEnabled(false);
                    }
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
        CheckBox friendCheckBox;
	}
}
