/*
 * Shows a fixed three-row, single-choice list of upvote, downvote and spam-flag options, each row
 * with an icon, a title from itemTitle and a radio button. The selected flags start with row 0
 * checked. setSelected moves the check to one row, and getView paints each radio button checked or
 * unchecked from those flags. setSelected does not redraw by itself, so the rows repaint on the
 * next notifyDataSetChanged, such as the one setMaterialDialog makes. selected has three slots and
 * getView sets icons only for positions 0 to 2, so itemTitle is expected to hold three titles.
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.R;

public class UpDownvoteAndSpamListViewAdapter extends BaseAdapter {

    private final String TAG = "UpDownvoteAndSpamListViewAdapter";
    private MaterialDialog materialDialog;

    private Activity activity;
    private String[] itemTitle;
    /**
     * Stays -1 until a checked row is bound or setSelected is called.
     */
    private int selectedPosition = -1;

    /**
     * One flag per row; only one should be true at a time, and row 0 is the default choice.
     */
    private boolean[] selected = {true, false, false};

    public UpDownvoteAndSpamListViewAdapter(Activity context, String[] itemTitle) {
        super();
        this.activity = context;
        this.itemTitle = itemTitle;
    }

    @Override
    public int getCount() {
        return itemTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return itemTitle[position];
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_up_downvote_and_spam_item_layout, null);

            holder = new ViewHolder();

            holder.itemLinearLayout = (LinearLayout) convertView.findViewById(R.id.custom_up_downvote_and_spam_linearlayout);
            holder.itemImageView = (ImageView) convertView.findViewById(R.id.custom_up_downvote_and_spam_imageview);
            holder.itemTextView = (TextView) convertView.findViewById(R.id.custom_up_downvote_and_spam_textview);
            holder.itemRadioButton = (RadioButton) convertView.findViewById(R.id.custom_up_downvote_and_spam_radiobutton);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is fixed by position: 0 upvote, 1 downvote, 2 flag. Any other position keeps
        // whatever icon and text the recycled view had.
        switch (position) {
            case 0:
                holder.itemImageView.setImageResource(R.drawable.upvote_dark_np);
                holder.itemTextView.setText(itemTitle[0]);
                break;
            case 1:
                holder.itemImageView.setImageResource(R.drawable.downvote_dark_np);
                holder.itemTextView.setText(itemTitle[1]);
                break;
            case 2:
                holder.itemImageView.setImageResource(R.drawable.flag_v_flag_dark_np);
                holder.itemTextView.setText(itemTitle[2]);
                break;
        }

        // The checked state and background are set in both branches because a recycled view may
        // still carry another row's state.
        if (selected[position]) {
            holder.itemRadioButton.setChecked(true);
            holder.itemRadioButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dialog_radio_button_selected_color_primary));
            // Binding also records the checked row, so getSelectedPosition matches the flags even
            // before setSelected is called.
            selectedPosition = position;
        }else{
            holder.itemRadioButton.setChecked(false);
            holder.itemRadioButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.custom_radio_button_unselected_color_primary));
        }

        return convertView;
    }

    /**
     * Clears every other flag and then sets this one. For example, setSelected(2) leaves false,
     * false, true and a selectedPosition of 2. A position outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException on the last line.
     */
    public void setSelected(int position){

        selectedPosition = position;

        for(int i=0; i<itemTitle.length; i++){
            if(i != position){
                selected[i] = false;
            }
        }

        selected[position] = true;
    }

    public void setMaterialDialog(MaterialDialog materialDialog){
        this.materialDialog = materialDialog;

        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    /**
     * Static, so the holder keeps no reference to the adapter; it caches the four child views of a
     * row.
     */
    private static class ViewHolder {
        private LinearLayout itemLinearLayout;
        private ImageView itemImageView;
        private TextView itemTextView;
        private RadioButton itemRadioButton;
    }
}
