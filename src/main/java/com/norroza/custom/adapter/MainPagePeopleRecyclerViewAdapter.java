/*
 * Feeds a RecyclerView with one header at adapter position 0 followed by one item per entry in
 * data. Every data access therefore subtracts one from the adapter position, and every change
 * notification adds one. The header opens the group chat for the language held in MainPage's
 * static browse fields. Each item shows a user's picture and name, and clicking it opens that
 * user's profile. Both clicks pass a Utilities connectivity check first. insertItemAt and
 * removeItemAt change the list the adapter shares with its caller and notify the RecyclerView with
 * the header offset.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.drawer.SquareRelativeLayout;
import com.norroza.mainpage.MainPage;
import com.norroza.menu.Menu_Message_GroupChat;
import com.norroza.utilities.AnimateFirstDisplayListener;
import com.norroza.utilities.Utilities;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPagePeopleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	public final String TAG = "MainPageNotificationsRecyclerViewAdapter";
	
	private Activity activity;
	private ArrayList<HashMap<String, String>> data;

	private Utilities utilities;
	
	/**
	 * Holds the holder most recently built in onCreateViewHolder; it is returned from there and
	 * read nowhere else.
	 */
	private RecyclerView.ViewHolder viewHolder;
	
	private String[] languagesCode;
	private String[] languagesName;
	
	private Resources getAppResources;

	private int unreadNotifications_count;
	
	private DisplayImageOptions userPicOptions;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();	
	
	private SharedPreferences userData;
	
	/**
	 * Returned by getItemViewType and tested in onCreateViewHolder to pick the header or the item
	 * layout.
	 */
	private final static int TYPE_HEADER = 0;
	private final static int TYPE_ITEM = 1;
	
	private boolean isOnItemLongClicked = false;
	public boolean isUpdateNotificationsByLongClick = false;
		
	MaterialRippleLayout materialRippleLayout;	

	public MainPagePeopleRecyclerViewAdapter(Activity a, 
											 ArrayList<HashMap<String, String>> d,
											 Utilities u) {
		this.activity = a;
		this.data = d;		
		this.utilities = u;
		
		getAppResources = activity.getApplicationContext().getResources();
		
		languagesName = getAppResources.getStringArray(R.array.languages_name);
		languagesCode = getAppResources.getStringArray(R.array.languages_code_2_digits);
	}
	
	
	/*
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {		
        // create a new view
		
		NorrozaApplication.log_i(TAG, "onCreateViewHolder");
		
		// Both layouts inflate with the parent but attachToRoot false, so the parent's layout
		// params apply while the RecyclerView itself does the attaching.
		if (viewType == TYPE_HEADER) {
			
	        View headerView = LayoutInflater.from(parent.getContext())
	                .inflate(
	                		R.layout.custom_main_people_header,
	                		parent,
	                		false);
	        
	        viewHolder = new HeaderViewHolder(headerView);			
		}
		
		else {
			
	        View view = LayoutInflater.from(parent.getContext())
	                .inflate(
	                		R.layout.custom_main_people_item,
	                		parent,
	                		false);
	        
	        viewHolder = new ItemViewHolder(view);
		}		
		
		// Rebuilt each time a holder is created: the same blank square serves while loading, for
		// an empty URI and on failure. Loaded images are cached in memory and on disk, and the
		// displayer sets the bitmap with no animation.
		userPicOptions = new DisplayImageOptions.Builder()
		        .showStubImage(R.drawable.com_facebook_profile_picture_blank_square)	// resource or drawable
		        .showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square)	// resource or drawable
		        .showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square)		// resource or drawable
		        .cacheInMemory(true)
		        .cacheOnDisc(true)		        
		        .displayer(new BitmapDisplayer() {					
		        					        	
						@Override
						public Bitmap display(Bitmap bitmap, ImageView imageView,
								LoadedFrom loadedFrom) {
							 imageView.setImageBitmap(bitmap);							
							return bitmap;
						}
					})
		        .build();
		

        return viewHolder;
	}
	

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		
		NorrozaApplication.log_i(TAG, "onBindViewHolder");
		
		// The holder's class, which follows from the view type, decides which branch binds.
		if (holder instanceof HeaderViewHolder) {
			
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			
			// The header label is formatted at bind time from the static
			// MainPage.browse_target_language_name, so it shows whatever language is set when the
			// header is bound.
			headerViewHolder.enterGroupChatTextView.setText(
					activity.getApplicationContext().getResources().getString(
							R.string.main_page_people_enter_group_chat_textview_string,
							MainPage.browse_target_language_name));
			
			headerViewHolder.enterGroupChatTextView.setOnClickListener(new View.OnClickListener() {					
				
				@Override
				public void onClick(View view) {
						        	
					if (utilities.isConnectedToNetwork(
							activity,
							activity.findViewById(R.id.main_drawerlayout),
							true)) {	    			

						// The language code serves as the group ID and the language name as the
						// group name, so each language maps to one group chat.
						Intent intent = new Intent(activity, Menu_Message_GroupChat.class);	    			
						intent.putExtra("PACKAGE_NAME", activity.getPackageName());
						intent.putExtra("GROUP_ID", MainPage.browse_target_language_code);
						intent.putExtra("GROUP_NAME", MainPage.browse_target_language_name);
						activity.startActivity(intent);						 	    					    			
					}					        	
				}
			});
			
		}
		
		else {
			
			ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
						
			// minus 1 from position because of adding in TYPE_HEADER for index 0
			int realPosition = holder.getAdapterPosition() - 1;
			
			// These values are read once at bind time and only feed the picture and name below;
			// the click reads its entry again.
			final String user_name = data.get(realPosition).get("USER_NAME");					
			final String id = data.get(realPosition).get("ID");

			final String user_fb_id = data.get(realPosition).get("USER_FB_ID") ;
			final String user_profile_pic = data.get(realPosition).get("USER_PROFILE_PIC");
			
			itemViewHolder.mainRelativeLayout.setOnClickListener(new View.OnClickListener() {			          

		        @Override
		        public void onClick(View view) {

		        	// The position is recomputed at click time, so inserts or removes made after
		        	// binding still resolve to the current entry.
		        	int realPosition = holder.getAdapterPosition() - 1;
		        	
		        	if (utilities.isConnectedToNetwork(
							activity,
							activity.findViewById(R.id.main_drawerlayout),
							true)) {	    			

		        		goToUserProfile(realPosition);				    			
		    		}				        	
		        }		                
			});
			
			
			utilities.setUserPicture(
					user_profile_pic, 
					user_fb_id, 
					itemViewHolder.userPictureImageView);
			
			itemViewHolder.userNameTextView.setText(user_name);
						
		}
	}
	
	
	@Override
	public int getItemCount() {
		
		// One extra slot for the header, so an empty data list still gives a count of 1 and shows
		// the header alone.
		return data.size() + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
		
        // Only adapter position 0 is the header, and every later position is a user item.
        if (position == 0) {
            return TYPE_HEADER;
        }
        
        return TYPE_ITEM;
    }
	
		
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}
	
	
	/**
	 * position is a data index. If it is out of range, for example -2 when getAdapterPosition
	 * returns NO_POSITION (-1) and the caller subtracts 1, ArrayList.get throws, the stack trace
	 * is printed and no activity starts.
	 */
	private void goToUserProfile(int position) {
		try {
			
        	Intent intent = new Intent(activity, BrowseUserProfile.class);
			Bundle bundle = new Bundle();
			bundle.putString("ID", data.get(position).get("ID").toString());
			intent.putExtras(bundle);
			activity.startActivity(intent);
			activity.overridePendingTransition(
					android.R.anim.fade_in, 
					android.R.anim.fade_out);
        }
        catch (IndexOutOfBoundsException iobe) {
    		iobe.printStackTrace();
    	}
	}
	
	
	/**
	 * Holds the header's single text view, looked up once when the header holder is created.
	 */
	public static class HeaderViewHolder extends RecyclerView.ViewHolder {
		
		public TextView enterGroupChatTextView;
		
        public HeaderViewHolder(View v) {
        	
            super(v);
            
            enterGroupChatTextView = (TextView) v.findViewById(
            		R.id.custom_main_people_header_enter_group_chat_textview);            
        }        
    }
	
	
	/*
	 * Provide reference to the views for each data item
	 * Complex data items may need more than one view per item
	 * and provide access to all the views for a data item in a view holder
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		
        /**
         * The square layout is the click target for the whole tile.
         */
        public SquareRelativeLayout mainRelativeLayout;
		public ImageView userPictureImageView;
        public TextView userNameTextView;
        
        public ItemViewHolder(View v) {
            super(v);
            mainRelativeLayout = (SquareRelativeLayout) v.findViewById(R.id.custom_main_people_main_relativelayout);
            userPictureImageView = (ImageView) v.findViewById(R.id.custom_main_people_user_pic_imageview);
            userNameTextView = (TextView) v.findViewById(R.id.custom_main_people_user_name_textview);           
        }
    }
	
	/**
	 * Takes an adapter position and removes the header offset: position 3 returns data entry 2,
	 * and position 0 would ask data for index -1.
	 */
	public HashMap<String, String> getItemAt(int position) {
		return data.get(position - 1);
	}
	
	
	/**
	 * The item is always appended to the end of data; the position argument is only logged. The
	 * notification uses one past the index that findItemPosition returns for the item's ID, for the header.
	 */
	public void insertItemAt(int position, HashMap<String, String> dataToInsert) {
		try {
			NorrozaApplication.log_i(TAG, "insertItemAt position " + position + " : " + dataToInsert);
			data.add(dataToInsert);
			
			// findItemPosition returns the last entry with a matching ID, so with a duplicate ID
			// the appended entry is the one notified. Appending to 5 entries puts the item at
			// index 5 and notifies position 6.
			if (findItemPosition(dataToInsert) > -1)
				notifyItemInserted(findItemPosition(dataToInsert) + 1);
		}
		catch (IndexOutOfBoundsException iobe) {
    		iobe.printStackTrace();
    	}
	}
	
	
	/**
	 * The loop never breaks, so the last matching index wins; the result is -1 when no entry
	 * matches. Every entry is compared through item.get("ID").equals, so item must carry an ID.
	 */
	public int findItemPosition(HashMap<String, String> item) {
		int itemPosition = -1;		
		for (int i = 0; i < data.size(); i++) {
			
			if (item.get("ID").equals(data.get(i).get("ID"))) {
				itemPosition = i;
			}
		}		
		return itemPosition;
	}
	
	
	/**
	 * position indexes data and is passed plus one, for the header, to notifyItemRemoved. An out-of-range position
	 * is printed and leaves data unchanged.
	 */
	public void removeItemAt(int position) {
		try {
			// getItemCount counts the header, so it is at least 1 here; an index outside data is
			// handled by the catch below.
			if (getItemCount() > 0) {
				data.remove(position);
				// The notification runs only after data.remove succeeds, so a failed remove sends
				// no notification.
				notifyItemRemoved(position + 1);
				NorrozaApplication.log_i(TAG, "removeItemAt - position(): " + position);
			}
		}
		catch (IndexOutOfBoundsException iobe) {
    		iobe.printStackTrace();
    	}	
	}	
}
