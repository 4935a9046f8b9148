/*
 * Shows a list of conversations, each a map of strings keyed MESSAGE_*, as RecyclerView rows
 * wrapped in a ripple layout. onCreateViewHolder inflates and wraps each row, and onBindViewHolder
 * fills the picture, name, last message and unread badge, then attaches click listeners. A row
 * click opens Menu_Message_Chat for that partner, while a click on the picture or name goes
 * through goToUserProfile to BrowseUserProfile. Every click first runs
 * utilities.isConnectedToNetwork against the activity's menu_message_main_linearlayout view and
 * reads the row with getAdapterPosition at click time, not the index it was bound with.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.menu.Menu_Message_Chat;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuMessageRecyclerViewAdapter extends RecyclerView.Adapter<MenuMessageRecyclerViewAdapter.ViewHolder> {
    public final String TAG = "NorrozaLiveRecyclerViewAdapter";

    private Activity activity;
    /**
     * Stored without copying, so getItemCount and every bind read the caller's current list.
     */
    private ArrayList<HashMap<String, String>> data;

    private Utilities utilities;

    /**
     * Holds only the most recently created holder and is overwritten on each onCreateViewHolder;
     * onBindViewHolder uses its own parameter of the same name instead.
     */
    private MenuMessageRecyclerViewAdapter.ViewHolder viewHolder;

    /**
     * Simple class that holds the View
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView userPictureImageView;
        public TextView userNameTextView;
        public TextView messageTextView;
        public TextView unreadMessagesTextView;
        public LinearLayout unreadMessagesLinearLayout;
        public RelativeLayout mainRelativeLayout;

        public ViewHolder(View view) {
            super(view);

            userPictureImageView = (ImageView) view.findViewById(R.id.custom_menu_message_item_user_pic_imageview);
            userNameTextView = (TextView) view.findViewById(R.id.custom_menu_message_item_user_name_textview);
            unreadMessagesLinearLayout = (LinearLayout) view.findViewById(R.id.custom_menu_message_item_unread_messages_linearlayout);
            messageTextView = (TextView) view.findViewById(R.id.custom_menu_message_item_message_textview);
            unreadMessagesTextView = (TextView) view.findViewById(R.id.custom_menu_message_item_unread_messages_textview);

            mainRelativeLayout = (RelativeLayout) view.findViewById(R.id.menu_message_item_main_relativelayout);
        }
    }

    /**
     * Constructor of the class
     */
    public MenuMessageRecyclerViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, Utilities utilities) {
        this.activity = activity;
        this.data = data;

        // Used here both for loading user pictures and for the network checks that guard every
        // click.
        this.utilities = utilities;
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    @Override
    public MenuMessageRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        NorrozaApplication.log_i(TAG, "onCreateViewHolder");

        // Create a new view wrapped in a ripple layout
        View view = MaterialRippleLayout.on(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.custom_menu_message_item, viewGroup, false))
                .rippleColor(activity.getApplicationContext().getResources().getColor(R.color.colorPrimary))
                .rippleAlpha(0.2f)
                .rippleHover(true)
                .create();

        viewHolder = new MenuMessageRecyclerViewAdapter.ViewHolder(view);

        return viewHolder;
    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(final MenuMessageRecyclerViewAdapter.ViewHolder viewHolder, final int i) {
        // The listener is replaced on every bind. It opens the chat for the holder's adapter
        // position read at click time, keyed by that row's MESSAGE_USER_ID.
        viewHolder.mainRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int position = viewHolder.getAdapterPosition();
                // NO_POSITION (-1) means the holder's row was removed or is waiting for layout;
                // returning here keeps data.get(-1) from being called.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_message_main_linearlayout), true)) {
                    Intent intent = new Intent(activity, Menu_Message_Chat.class);
                    Bundle bundle = new Bundle();

                    bundle.putString("PACKAGE_NAME", activity.getPackageName());
                    // The chat receives the partner's id from the row's MESSAGE_USER_ID and the
                    // app's package name.
                    bundle.putString("PARTNER_USER_ID", data.get(position).get("MESSAGE_USER_ID"));

                    intent.putExtras(bundle);

                    activity.startActivity(intent);
                    NorrozaApplication.log_i("CLICK_POS", String.valueOf(position));
                }
            }
        });

        // User picture
        utilities.setUserPicture(data.get(i).get("MESSAGE_USER_PROFILE_PIC"), data.get(i).get("MESSAGE_USER_FB_ID"), viewHolder.userPictureImageView);
        viewHolder.userPictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read after the network check and has no NO_POSITION test; a -1
                // reaches goToUserProfile, whose catch absorbs the resulting
                // IndexOutOfBoundsException.
                if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_message_main_linearlayout), true)) {
                    // Get adapter position of the item clicked
                    final int position = viewHolder.getAdapterPosition();

                    goToUserProfile(position);
                }
            }
        });

        // User name
        NorrozaApplication.log_i(TAG, "onBindViewHolder - userName: " + data.get(i).get("MESSAGE_USER_NAME"));

        viewHolder.userNameTextView.setText(data.get(i).get("MESSAGE_USER_NAME").toString());
        viewHolder.userNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the picture click, so a tap on the name or the picture opens the
                // same profile.
                if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.menu_message_main_linearlayout), true)) {
                    // Get adapter position of the item clicked
                    final int position = viewHolder.getAdapterPosition();

                    goToUserProfile(position);
                }
            }
        });

        // Last message
        viewHolder.messageTextView.setText(data.get(i).get("MESSAGE_LAST_MESSAGE"));

        // Number of unread messages
        if (Integer.parseInt(data.get(i).get("MESSAGE_UNREAD_MESSAGES")) > 0) {
            // The count string decides the badge: "3" shows the badge with 3, and "0" hides it. A
            // missing or non-numeric value makes parseInt throw, so this bind does not complete.
            viewHolder.unreadMessagesLinearLayout.setVisibility(View.VISIBLE);
            viewHolder.unreadMessagesTextView.setText(data.get(i).get("MESSAGE_UNREAD_MESSAGES"));
        }
        else {
            // Visibility is set in both branches because holders are recycled; without this else,
            // a row with no unread messages could keep the badge of the row it was last bound to.
            viewHolder.unreadMessagesLinearLayout.setVisibility(View.GONE);
            viewHolder.unreadMessagesTextView.setText(data.get(i).get("MESSAGE_UNREAD_MESSAGES"));
        }
    }

    /**
     * Returns the item count - used by the layout manager to display the correct amount of items
     */
    @Override
    public int getItemCount() {
        // Read from the list's size on every call, so rows added to the shared list are counted
        // here but are only bound once the RecyclerView is told they changed.
        return data.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only delegates to the superclass and adds no behaviour.
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Function used to go to browse user profile activity
     */
    private void goToUserProfile(final int position) {
        NorrozaApplication.log_i(TAG, "goToUserProfile - position: " + position);

        // The catch covers stale positions, including -1 passed in from the picture or name
        // clicks; such a click only prints the stack trace and opens nothing.
        try {
            Intent intent = new Intent(activity, BrowseUserProfile.class);
            Bundle bundle = new Bundle();
            // BrowseUserProfile gets the row's MESSAGE_USER_ID under the key ID.
            bundle.putString("ID", data.get(position).get("MESSAGE_USER_ID").toString());
            intent.putExtras(bundle);

            activity.startActivity(intent);
            // The fade pair is applied right after startActivity, since overridePendingTransition
            // affects the transition that has just been started.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
