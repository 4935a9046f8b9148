/*
 * Shows users as rows of up to four tiles each, so one list row covers four consecutive entries of
 * data. getCount turns the number of users into a number of rows. getView maps a row index to a
 * slice of data and passes each entry, by its column, to setUserItem. setUserItem fills one tile
 * with the user's picture and name and wires a click that opens that user's profile by ID.
 * Inflated row views are reused through a ViewHolder kept in the view's tag, and the data list and
 * Utilities instance are shared by all rows.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.custom.layout.SquareLayout;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPagePeopleListViewAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<HashMap<String, String>> data;	
	private Utilities utilities = new Utilities();
	
	public MainPagePeopleListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> d) {
		this.activity = activity;
		this.data = d;
	}

	@Override
	public int getCount() {	
		// Rows of four, rounded up: 9 users give ceil(2.25) = 3 rows, 8 give 2, and an empty list
		// gives 0 rows.
		return (int) Math.ceil((double) data.size() / 4d);
	}

	@Override
	public Object getItem(int position) {
		// The row index serves as both the item and its ID, because a row has no single backing
		// entry in data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		
		ViewHolder viewHolder = null;
		
		// Inflate and look up the twelve child views only when there is no recycled view; a
		// recycled view brings its holder back through the tag.
		if (convertView == null) {
			
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			
            view = inflater.inflate(R.layout.custom_main_page_people_item, null);
			
			viewHolder = new ViewHolder();
			
			viewHolder.squareLayout_0 = 
					(SquareLayout) view.findViewById(R.id.squarelayout_0);
			viewHolder.squareLayout_1 = 
					(SquareLayout) view.findViewById(R.id.squarelayout_1);
			viewHolder.squareLayout_2 = 
					(SquareLayout) view.findViewById(R.id.squarelayout_2);
			viewHolder.squareLayout_3 = 
					(SquareLayout) view.findViewById(R.id.squarelayout_3);			
			
			viewHolder.imageView_0 = 
					(ImageView) view.findViewById(R.id.squarelayout_0_user_pic_imageview);
			viewHolder.imageView_1 = 
					(ImageView) view.findViewById(R.id.squarelayout_1_user_pic_imageview);
			viewHolder.imageView_2 = 
					(ImageView) view.findViewById(R.id.squarelayout_2_user_pic_imageview);
			viewHolder.imageView_3 = 
					(ImageView) view.findViewById(R.id.squarelayout_3_user_pic_imageview);

			viewHolder.textView_0 = 
					(TextView) view.findViewById(R.id.squarelayout_0_user_name_textview);
			viewHolder.textView_1 = 
					(TextView) view.findViewById(R.id.squarelayout_1_user_name_textview);
			viewHolder.textView_2 = 
					(TextView) view.findViewById(R.id.squarelayout_2_user_name_textview);
			viewHolder.textView_3 = 
					(TextView) view.findViewById(R.id.squarelayout_3_user_name_textview);

			// Keeping the holder on the view means the findViewById lookups run once per inflated
			// row, not on every bind.
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}			
		
		// A recycled row may still show tiles from another row, so all four are hidden first and
		// only the tiles that setUserItem fills become visible again; INVISIBLE rather than GONE
		// keeps empty slots taking space in a short last row.
		viewHolder.squareLayout_0.setVisibility(View.INVISIBLE);
		viewHolder.squareLayout_1.setVisibility(View.INVISIBLE);
		viewHolder.squareLayout_2.setVisibility(View.INVISIBLE);
		viewHolder.squareLayout_3.setVisibility(View.INVISIBLE);
		
		int start_position = 0;
		int end_position = 0;		
		
		// Each branch sets a half-open range [start, end) of data indexes; with 2 users row 0
		// covers 0 to 2, and with 9 users row 0 covers 0 to 4.
		if (position == 0) {
			start_position = 0;
			if (data.size() < 4)
				end_position = data.size();
			else
				end_position = (position + 1) * 4;
		}	        
		
		else if (position > 0 && position < (getCount() - 1)) {
			// Middle rows always hold four users: row 1 of 3 covers indexes 4 to 8.
			start_position = position * 4;
			end_position = (position + 1) * 4;	
		}
		
		else if (position == (getCount() - 1)) {
			// With 9 users the last row is 2, so it covers index 8 only.
			start_position = position * 4;
			// the last row holds whatever users are left
			end_position = data.size();
		}
		
		for (int i = start_position; i < end_position; i++) {
			
			// The data index chooses the column: index 9 gives 9 % 4 = 1, the second tile.
			switch (i % 4) {
			
				case 0:
					setUserItem(i,
								viewHolder.squareLayout_0, 
								viewHolder.imageView_0,  
								viewHolder.textView_0);
					break;
					
				case 1:
					setUserItem(i, 
								viewHolder.squareLayout_1, 
								viewHolder.imageView_1, 
								viewHolder.textView_1);
					break;
				
				case 2:
					setUserItem(i, 
								viewHolder.squareLayout_2, 
								viewHolder.imageView_2, 
								viewHolder.textView_2);
					break;
				
				case 3:
					setUserItem(i, 
								viewHolder.squareLayout_3, 
								viewHolder.imageView_3, 
								viewHolder.textView_3);
					break;				
			}
		}
		
		return view;
	}
	
	
	private class ViewHolder {
		SquareLayout squareLayout_0;
		SquareLayout squareLayout_1;
		SquareLayout squareLayout_2;
		SquareLayout squareLayout_3;		
		
		ImageView imageView_0;
		ImageView imageView_1;
		ImageView imageView_2;
		ImageView imageView_3;
		
		TextView textView_0;
		TextView textView_1;		
		TextView textView_2;		
		TextView textView_3;		
	}
	
	
	/**
	 * position here is an index into data, not a row; the click listener captures it, and on click
	 * it opens the profile only if the connectivity check, given the people layout, returns true.
	 */
	private void setUserItem(final int position, 
							 SquareLayout squareLayout, 
							 ImageView imageView, 
							 TextView textView) {
		
		squareLayout.setVisibility(View.VISIBLE);

		utilities.setUserPicture(
				data.get(position).get("USER_PROFILE_PIC"), 
				data.get(position).get("USER_FB_ID"), 
				imageView);		
		
		textView.setText(
				data.get(position).get("USER_NAME"));
		
		// Setting a new listener replaces the one from any earlier bind of a recycled tile, so a
		// click follows the user shown now.
		squareLayout.setOnClickListener(new View.OnClickListener() {					
					
			@Override
			public void onClick(View view) {
	        	
	    		if (utilities.isConnectedToNetwork(
						MainPagePeopleListViewAdapter.this.activity,
						activity.findViewById(R.id.main_page_people_relativelayout),
						true)) {	    			
	    			Intent intent = new Intent(MainPagePeopleListViewAdapter.this.activity, 
	    									   BrowseUserProfile.class);
	    			Bundle bundle = new Bundle();
	    			bundle.putString("ID", data.get(position).get("ID"));
	    			intent.putExtras(bundle);
	    			MainPagePeopleListViewAdapter.this.activity.startActivity(intent);
	    			MainPagePeopleListViewAdapter.this.activity.overridePendingTransition(
	    					android.R.anim.fade_in, 
	    					android.R.anim.fade_out);
	    		}				        	
	        }
		});		
	}
	
	
	/**
	 * Indexes data directly, so the argument is a user index, not the row index used by getView.
	 */
	public String getId(int position) {
		return data.get(position).get("ID");
	}	
}
