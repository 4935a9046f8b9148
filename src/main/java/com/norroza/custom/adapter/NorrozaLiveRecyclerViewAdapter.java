/*
 * Binds live-help lobby requests, each a map of string-keyed values, to RecyclerView rows. Each
 * row shows the requester's picture, name, country, target and medium languages, a call button and
 * a countdown. Tapping the name or picture opens that user's profile; tapping call either passes
 * the request's fields to the fragment or shows a dialog when the request does not allow
 * assisting. Each holder owns its own countdown timer, rebuilt on bind from the delivered and
 * server timestamps and a countdown length read from shared preferences, and it broadcasts a
 * cancellation when it runs out. The owning screen changes rows through insertItemAt and
 * removeItemAt, and is told through its static handler when the list empties or a call read fails.
 */
package com.norroza.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norroza.BrowseUserProfile;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.custom.CustomCountDownTimer;
import com.norroza.json.JSONParser;
import com.norroza.mainpage.MainPage_NorrozaLiveNEW;
import com.norroza.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class NorrozaLiveRecyclerViewAdapter extends RecyclerView.Adapter<NorrozaLiveRecyclerViewAdapter.ViewHolder> {
	
	public final String TAG = "NorrozaLiveRecyclerViewAdapter";
	private Activity activity;
	private MainPage_NorrozaLiveNEW norrozaLiveFragment;
	private ArrayList<HashMap<String, Object>> data;
	private SharedPreferences userData;
	private String livehelp_countdown_minutes;
	private Utilities utilities;
	private String[] countriesCode;
	private String[] countriesName;
	private String[] languagesCode;
	private String[] languagesName;
	private JSONParser jsonParser = new JSONParser();
	/**
	 * Holds only the most recently created holder, so the old position logged during binding may
	 * belong to a different row than the one being bound.
	 */
	private ViewHolder viewHolder;
	/**
	 * Set on attachment; destroyCountDownTimer needs it to find a row's holder and does nothing
	 * before then.
	 */
	private RecyclerView recyclerView;
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView userPictureImageView;
		public TextView userNameTextView;
		public ImageView countryFlagImageView;
		public TextView countryNameTextView;
		public TextView targetLanguageTextView;
		public TextView mediumLanguageTextView;
		public LinearLayout callLinearLayout;
		public LinearLayout connectingLinearLayout;
		public LinearLayout timerLinearLayout;
		public TextView timerTextView;
		/**
		 * Timer owned by this holder; it is cancelled before a new one is assigned, and also when
		 * the row's request has expired, so it stops writing to a recycled text view.
		 */
		public CustomCountDownTimer customCountDownTimer;
		/**
		 * countDownFinished and timeLeft persist across rebinds of the same holder; timeLeft stays
		 * null until the first bind that still has time remaining.
		 */
		private boolean countDownFinished;
		private String timeLeft;
		
		public ViewHolder(View view) {
			super(view);
			userPictureImageView = (ImageView) view.findViewById(R.id.norroza_live_lobby_item_user_pic_imageview);
			userNameTextView = (TextView) view.findViewById(R.id.norroza_live_lobby_item_username_textview);
			countryFlagImageView = (ImageView) view.findViewById(R.id.norroza_live_lobby_item_flag_imageview);
			countryNameTextView = (TextView) view.findViewById(R.id.norroza_live_lobby_item_country_textview);
			targetLanguageTextView = (TextView) view.findViewById(R.id.norroza_live_lobby_item_target_language_textview);
			mediumLanguageTextView = (TextView) view.findViewById(R.id.norroza_live_lobby_item_medium_language_textview);
			callLinearLayout = (LinearLayout) view.findViewById(R.id.norroza_live_lobby_item_call_linearlayout);
			connectingLinearLayout = (LinearLayout) view.findViewById(R.id.norroza_live_lobby_item_call_connecting_linearlayout);
			timerLinearLayout = (LinearLayout) view.findViewById(R.id.norroza_live_lobby_item_countdown_timer_linearlayout);
			timerTextView = (TextView) view.findViewById(R.id.norroza_live_lobby_item_countdown_timer_textview);
			// The connecting view starts hidden on every newly created row.
			connectingLinearLayout.setVisibility(View.GONE);
		}
	}
	
	public NorrozaLiveRecyclerViewAdapter(Activity activity, ArrayList<HashMap<String,Object>> data, Utilities utilities, MainPage_NorrozaLiveNEW norrozaLiveFragment) {
		this.activity = activity;
		this.norrozaLiveFragment = norrozaLiveFragment;
		this.data = data;
		this.utilities = utilities;
		
		countriesCode = activity.getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
		countriesName = activity.getApplicationContext().getResources().getStringArray(R.array.countries_name);
		languagesCode = activity.getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
		languagesName = activity.getApplicationContext().getResources().getStringArray(R.array.languages_name);
		// Both language arrays are passed together here and are later looked up as a pair when a
		// code is turned into a name.
		utilities.sortLanguagesByAlphabetical(languagesName, languagesCode);
		
		userData = activity.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
		// The countdown length in minutes is kept as a string and parsed on each bind; with
		// nothing stored it is 3.
		livehelp_countdown_minutes = userData.getString("USER_DATA_CONFIGURATION_DATA_LIVE_HELP_COUNTDOWN_MINUTES", "3");
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		NorrozaApplication.log_i(TAG, "onCreateViewHolder");
		
		View itemView = LayoutInflater
				.from(parent.getContext())
				.inflate(R.layout.custom_norroza_live_lobby_request_item, parent, false);
		
		// Each new holder also overwrites the viewHolder field.
		viewHolder = new ViewHolder(itemView);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		
		// The picture is loaded from the stored URL together with the user's Facebook id.
		utilities.setUserPicture(data.get(position).get("LIVEHELP_LOBBY_USER_PROFILE_PIC").toString(), data.get(position).get("LIVEHELP_LOBBY_USER_FB_ID").toString(), holder.userPictureImageView);
		
		NorrozaApplication.log_i(TAG, "onBindViewHolder - userName: " + data.get(position).get("LIVEHELP_LOBBY_USER_NAME"));
		
		holder.userNameTextView.setText(data.get(position).get("LIVEHELP_LOBBY_USER_NAME").toString());
		
		holder.userNameTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {
					// The position is read when the click happens rather than taken from binding,
					// because rows may have moved since then.
					int position = holder.getAdapterPosition();
					goToUserProfile(position);
				}
			}
		});
		
		holder.userPictureImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {
					int position = holder.getAdapterPosition();
					goToUserProfile(position);
				}
			}
		});
		
		// The same country code drives both the flag and the country-name lookup in the paired
		// code and name arrays.
		utilities.setCountryFlag(data.get(position).get("LIVEHELP_LOBBY_USER_COUNTRY").toString(), holder.countryFlagImageView);
		
		utilities.setCountryTextView(countriesCode, countriesName, data.get(position).get("LIVEHELP_LOBBY_USER_COUNTRY").toString(), holder.countryNameTextView);
		
		// The flag is stored as an object and parsed from its text; any text other than true,
		// ignoring case, counts as false.
		boolean allowed_to_assist = Boolean.parseBoolean(data.get(position).get("LIVEHELP_LOBBY_ALLOWED_TO_ASSIST").toString());
		NorrozaApplication.log_i(TAG, "item at position " + position + " - allowed_to_assist: " + allowed_to_assist);
		
		// Only the background differs here; the click handler re-reads the flag, so a disabled row
		// still answers a tap with a dialog.
		if (allowed_to_assist) {
			holder.callLinearLayout.setBackgroundResource(R.drawable.custom_norroza_live_button_background_rounded);
		} else {
			holder.callLinearLayout.setBackgroundResource(R.drawable.custom_norroza_live_button_background_rounded_disabled);
		}
		
		holder.callLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (utilities.isConnectedToNetwork(activity, activity.findViewById(R.id.main_drawerlayout), true)) {
				
					NorrozaApplication.log_i(TAG, "call::OnCLickListener - position: " + position); 
					NorrozaApplication.log_i(TAG, "call::OnCLickListener - getAdapterPosition: " + holder.getAdapterPosition()); 
					
					int position = holder.getAdapterPosition();
					// A holder that is being removed or is not yet laid out reports NO_POSITION,
					// and the click is ignored.
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					// Re-read from data at the current position rather than taken from binding,
					// since the row may now show a different request.
					boolean allowed_to_assist = Boolean.parseBoolean(data.get(position).get("LIVEHELP_LOBBY_ALLOWED_TO_ASSIST").toString());
					
					if (allowed_to_assist) {
						try {
							
							NorrozaApplication.log_i(TAG, "callLinearLayout::onClick at position: " + position);
							
							// Live Help - Call Options
							String request_id = data.get(position).get("LIVEHELP_LOBBY_REQUEST_ID").toString();
							String request_type = data.get(position).get("LIVEHELP_LOBBY_TYPE").toString();	
							String user_id = data.get(position).get("LIVEHELP_LOBBY_USER_ID").toString();
							data.get(position).get("LIVEHELP_LOBBY_USER_FB_ID").toString();
							String user_country = data.get(position).get("LIVEHELP_LOBBY_USER_COUNTRY").toString();
							String user_profile_pic = data.get(position).get("LIVEHELP_LOBBY_USER_PROFILE_PIC").toString();
							
							norrozaLiveFragment.callLiveHelpCallPost(request_id, request_type, user_id, user_country, user_profile_pic);
							
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							
							// If the row vanished between reading the position and reading the
							// fields, message 1 goes to the fragment's static handler instead of a
							// call.
							MainPage_NorrozaLiveNEW.getNorrozaLiveHandler.sendEmptyMessage(1);
						}
						
					} else {
						
						// Shown when the request does not allow assisting; the dialog has only an
						// OK button with no action attached.
						MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(activity);
						materialDialog.iconRes(android.R.drawable.ic_dialog_info);
						materialDialog.title(activity.getApplicationContext().getResources().getString(R.string.title_activity_ask_live_help));
						materialDialog.content(activity.getApplicationContext().getResources().getString(R.string.norroza_live_lobby_not_allowed_to_assist_string));
						materialDialog.positiveText(activity.getApplicationContext().getResources().getString(android.R.string.ok));
						materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
						materialDialog.show();
					}
				}
			}
		});
				
		// The codes zh and zs both get one fixed Chinese label from resources instead of a
		// looked-up language name.
		if (!data.get(position).get("LIVEHELP_LOBBY_TARGET_LANGUAGE").toString().equals("zh") && !data.get(position).get("LIVEHELP_LOBBY_TARGET_LANGUAGE").toString().equals("zs")) {
			holder.targetLanguageTextView.setText(utilities.getLanguageNameFromLanguageCode(data.get(position).get("LIVEHELP_LOBBY_TARGET_LANGUAGE").toString(), languagesCode, languagesName));
		} else {
			holder.targetLanguageTextView.setText(activity.getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string));
		}
		
		// The medium language follows the same rule, read from the TMEDIUM key.
		if (!data.get(position).get("LIVEHELP_LOBBY_TMEDIUM_LANGUAGE").toString().equals("zh") && !data.get(position).get("LIVEHELP_LOBBY_TMEDIUM_LANGUAGE").toString().equals("zs")) {
			holder.mediumLanguageTextView.setText(utilities.getLanguageNameFromLanguageCode(data.get(position).get("LIVEHELP_LOBBY_TMEDIUM_LANGUAGE").toString(), languagesCode, languagesName));
		} else {
			holder.mediumLanguageTextView.setText(activity.getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string));
		}
		
		// Both timestamps are stored as text and must parse as longs, or binding throws
		// NumberFormatException.
		long timestamp_delivered = Long.parseLong(data.get(position).get("LIVEHELP_LOBBY_TIMESTAMP_DELIVERED").toString());
		long timestamp_server = Long.parseLong(data.get(position).get("LIVEHELP_LOBBY_TIMESTAMP_SERVER").toString());
		
		// The elapsed value is treated as seconds, because the duration it is compared with is
		// minutes times 60.
		long timestamp_ellapsed = utilities.norrozaLiveLobbyTimestampComputation(timestamp_delivered, timestamp_server);
		// Example: the default of 3 minutes gives 180 seconds.
		long timer_duration = Integer.parseInt(livehelp_countdown_minutes) * 60;
		
		// take 10 seconds off the ellapsed time
		timestamp_ellapsed = timestamp_ellapsed - 10;
		
		// Example: with a 3-minute timer, 200 s elapsed becomes 190 after the deduction, which
		// exceeds 180, so the row counts as expired and any running timer is stopped; the text
		// view keeps whatever it last showed.
		if (timestamp_ellapsed > timer_duration) {
			NorrozaApplication.log_i(TAG, "timer finished");
			holder.countDownFinished = true;
			if (holder.customCountDownTimer != null) {
				holder.customCountDownTimer.cancel();
				holder.customCountDownTimer = null;
			}
		} else {
			NorrozaApplication.log_i(TAG, "timer not finished");
			
			// Only the first bind of a holder resets these, so later binds keep the previous row's
			// timeLeft until the new timer ticks.
			if (holder.timeLeft == null) {
				holder.countDownFinished = false;
				holder.timeLeft = "00:00";
			}
			
			// Tags the timer text view with the position this row was bound at.
			holder.timerTextView.setTag(Integer.valueOf(position));
			NorrozaApplication.log_i(TAG, "onBindViewHolder - holder.customCountDownTimer: " + holder.customCountDownTimer);
			
			// Any timer from an earlier bind is cancelled first, so at most one timer writes to
			// this holder's text view.
			if (holder.customCountDownTimer != null) {
				NorrozaApplication.log_i(TAG, "onBindViewHolder - customCountDownTimer.cancel()");
				holder.customCountDownTimer.cancel();
				holder.customCountDownTimer = null;
			} 
			
			if (holder.customCountDownTimer == null) {
				NorrozaApplication.log_i(TAG, "onBindViewHolder - customCountDownTimer == null");
				
				// Remaining milliseconds: with 180 s in total and 50 s of adjusted elapsed time,
				// (180 - 50) * 1000 = 130000 ms.
				long countDownTimerDuration = (timer_duration - timestamp_ellapsed) * 1000;
				
				NorrozaApplication.log_i(TAG, "onBindViewHolder - position(): " + position);
				NorrozaApplication.log_i(TAG, "onBindViewHolder - viewHolder.getOldPosition(): " + viewHolder.getOldPosition());
				
				// A new timer starts only when this check reports no old position. It reads the
				// holder being bound. When the check fails the row has no timer, because any old
				// one was cancelled above.
				if (holder.getOldPosition() == RecyclerView.NO_POSITION) {
					
					// Ticks every 1000 ms and writes through the text view handed to the timer,
					// which is this holder's timer text view.
					holder.customCountDownTimer =
							new CustomCountDownTimer(countDownTimerDuration, 1000, position, holder.timerTextView) {
						
						@Override
						public void onTick(long millisUntilFinished) {
							// timeLeft is updated on each tick, so it carries over to this
							// holder's next bind.
							holder.timeLeft = utilities.milliSecondsToTimer(millisUntilFinished);
							textview.setText(holder.timeLeft);
						}
						
						@Override
						public void onFinish() {
							NorrozaApplication.log_i(TAG, "countDownTimer - onFinish()");
							
							holder.countDownFinished = true;
							holder.timeLeft = "0:00";
							textview.setText(holder.timeLeft);
							
							// On expiry a broadcast with the live-help cancelled type is sent,
							// carrying an empty request id.
							Intent intent = new Intent();
							intent.setAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
							intent.putExtra("TYPE", "LIVEHELP_LIVEHELP_CANCELLED_TYPE");
							intent.putExtra("LIVEHELP_CANCELLED_REQUEST_ID", "");
							activity.sendBroadcast(intent);
						}
					};
					
					holder.customCountDownTimer.start();
					
				}
			} else {
				NorrozaApplication.log_i(TAG, "onBindViewHolder - customCountDownTimer != null");
			}
		}
	}

	@Override
	public int getItemCount() {
		return data.size();
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}
	
	/**
	 * Stops the timer of whichever holder currently shows that position; a row that is off screen
	 * has no holder to find, and nothing is cancelled.
	 */
	public void destroyCountDownTimer(int position) {
		NorrozaApplication.log_i(TAG, "destroyCountDownTimer at position: " + position);
		
		// Acts on the holder currently bound to the given position, if any.
		ViewHolder positionHolder = recyclerView == null ? null : (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
		if (positionHolder != null && positionHolder.customCountDownTimer != null) {
			positionHolder.customCountDownTimer.cancel();
			positionHolder.customCountDownTimer = null;
		}
	}
	
	/**
	 * Returns the stored map itself from the list, so changes to it show up in the adapter's data.
	 */
	public HashMap<String, Object> getItemAt(int position) {
		return data.get(position);
	}
	
	/**
	 * Inserts into the list passed to the constructor and notifies only that one position, so the
	 * position must lie between 0 and the current size.
	 */
	public void insertItemAt(int position, HashMap<String, Object> dataToInsert) {
		NorrozaApplication.log_i(TAG, "insertItemAt position " + position + " : " + dataToInsert);
		data.add(position, dataToInsert);
		notifyItemInserted(position);
	}
	
	public void removeItemAt(int position) {
		NorrozaApplication.log_i(TAG, "removeItemAt position: " + position);
		
		// A removal at an index past the end is caught and printed, and the empty-list check below
		// still runs.
		try {
			if (getItemCount() > 0) {
				data.remove(position);
				notifyItemRemoved(position);
				
				NorrozaApplication.log_i(TAG, "removeItemAt - position(): " + position);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		
		// This is checked after every call, so removing from an already empty list also sends
		// message 2.
		if (getItemCount() <= 0) {
			NorrozaApplication.log_i(TAG, "Display the presentationCardView");
			
			// No Live Help Lobby Requests left, display again the Live Help Lobby Request Presentation CardView
			MainPage_NorrozaLiveNEW.getNorrozaLiveHandler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Opens the profile screen with the user id under the key ID and a fade transition; an
	 * out-of-range position, including -1 from a stale click, is caught and nothing opens.
	 */
	private void goToUserProfile(int position) {
		NorrozaApplication.log_i(TAG, "goToUserProfile - position: " + position);
		
		try {
			Intent intent = new Intent(activity, BrowseUserProfile.class);
    		
    		Bundle bundle = new Bundle();
    		bundle.putString("ID", data.get(position).get("LIVEHELP_LOBBY_USER_ID").toString());
    		
    		intent.putExtras(bundle);
    		activity.startActivity(intent);
    		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); 
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
}
