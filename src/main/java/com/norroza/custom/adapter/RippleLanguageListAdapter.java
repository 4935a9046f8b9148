/*
 * Shows a list of language names as checkable rows, with only the row at the native language
 * position checked each time a row is bound. Rows are inflated once and then reused through a
 * holder kept in the view's tag. Tapping a row's layout flips its check mark and logs the
 * position. The caller supplies the names and the native position when building the adapter.
 */
package com.norroza.custom.adapter;

import android.content.Context;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;

import java.util.ArrayList;

public class RippleLanguageListAdapter extends BaseAdapter {
	
	private final String TAG = "RippleLanguageListAdapter";
	
	private Activity activity;
	private ArrayList<String> languagesArrayList;
	private String[] languagesCode, spokenLanguagesCode;
	
	/**
	 * Index into languagesArrayList of the row drawn checked; a value outside 0 to count minus one
	 * leaves every row unchecked.
	 */
	private int nativeLanguagePosition;
	
	public RippleLanguageListAdapter(Activity activity, ArrayList<String> languagesArrayList, String[] spokenLanguagesCode, int nativeLanguagePosition) {
        this.activity = activity;
        this.languagesArrayList = languagesArrayList;
        this.spokenLanguagesCode = spokenLanguagesCode;
        this.nativeLanguagePosition = nativeLanguagePosition;
        
        activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Read through the application context's resources, separately from the lists passed in.
        languagesCode = activity.getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
    }

    public int getCount() {
        return languagesArrayList.size();	
    }

    public Object getItem(int position) {
    	return languagesArrayList.get(position);
    }

    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes if the list is reordered.
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        
    	final ViewHolder holder;
    	
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // children cached in a new holder.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_languages_checked_textview_list, null);
            
            holder = new ViewHolder();
            holder.mainRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.custom_languages_adapter_main_relativelayout);
        	holder.checkedTextView = (CheckedTextView) convertView.findViewById(R.id.custom_languages_list_view_adapter_checked_textview);
        	
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        holder.checkedTextView.setText(languagesArrayList.get(position));
        // The check is recomputed from nativeLanguagePosition on every bind, so a tap's toggle is
        // replaced when the row is rebound.
        if (position == nativeLanguagePosition) {
        	holder.checkedTextView.setChecked(true);
        } else {
        	holder.checkedTextView.setChecked(false);
        }
        
        // A new listener is set on each bind so it captures this bind's position and holder.
        holder.mainRelativeLayout.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
			public void onClick(View v) {
				
        		NorrozaApplication.log_i(TAG, "mainRelativeLayout.setOnClickListener - position: "+position);
        		holder.checkedTextView.toggle();
        	}
        });
        
        return convertView;
    }
    
    public void setSelectedPositionn(int position) {
        // Rebinds the visible rows, taking their checks again from nativeLanguagePosition.
        notifyDataSetChanged();
    }
	
    private class ViewHolder {
    	RelativeLayout mainRelativeLayout;
    	CheckedTextView checkedTextView;
	}
    
}
