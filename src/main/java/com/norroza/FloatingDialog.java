/*
 * Shows a pop-up prompt for an incoming live-help request, built from request fields carried in
 * the launching intent, while a wake lock holds the device awake. Tapping OK hands the call to
 * MainPage through intent extras and a static flag. Tapping the background or Cancel just closes
 * the prompt. Each path messages MainPage's static handler only when the app was not destroyed. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy closes the prompt when a
 * cancellation for the latest request id arrives.
 */
package com.norroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.application.NorrozaApplication;
import com.norroza.mainpage.MainPage;
import com.norroza.mainpage.MainPage_NorrozaLiveNEW;
import com.norroza.utilities.Utilities;

public class FloatingDialog extends Activity {
	
	private Utilities utilities = new Utilities();
	private PowerManager.WakeLock wl;
	
	/**
	 * Static, so the nested receiver compares against the id of the most recently created prompt;
	 * a cancellation closes this dialog only when its id matches this value.
	 */
	public static String latest_livehelp_request_id;
	private Context context;
	private String[] languagesName, languagesCode;
	
	private NorrozaLiveReceiver norrozaLiveReceiver; 
	private Thread norrozaLiveReceiveThread;
	
	private final String TAG = "FloatingDialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		utilities.checkAppLanguage(this);
		
		//Make sure the device does not go to sleep while waiting for the call
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired here and released only in onDestroy, so the lock is held for the whole life of
        // the prompt.
        wl = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "new_livehelp_wakelock");
        wl.acquire();
        
		setContentView(R.layout.activity_floatingdialog);
		
		NorrozaApplication.log_i("TRACK_ACTIVITY", "FloatingDialog");
		NorrozaApplication.log_i(TAG, "onCreate");

		languagesName = this.getApplicationContext().getResources().getStringArray(R.array.languages_name);
		languagesCode = this.getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);

		// All request data comes from the launching intent's extras, so the launcher must supply a
		// non-null extras bundle with these keys.
		final String request_id = getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_REQUEST_ID");
		getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_USER_ID");
		final String user_fb_id = getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_USER_FB_ID");
		final String user_name = getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_USER_NAME");
		final String user_profile_pic = getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_PROFILE_PIC");
		final String target_language = getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_TARGET_LANGUAGE");
		getIntent().getExtras().getString("LIVEHELP_NEW_LIVEHELP_MEDIUM_LANGUAGE");
		
		final boolean norroza_was_destroyed = getIntent().getExtras().getBoolean("LIVEHELP_NEW_LIVEHELP_APP_WAS_DESTROYED");
		final boolean norroza_was_first_in_back_stack = getIntent().getExtras().getBoolean("LIVEHELP_NEW_LIVEHELP_APP_WAS_FIRST_IN_BACK_STACK");
		
		NorrozaApplication.log_i(TAG, "norroza_was_destroyed: "+norroza_was_destroyed);
		NorrozaApplication.log_i(TAG, "norroza_was_first_in_back_stack: "+norroza_was_first_in_back_stack);
		
		// Message 10 goes to MainPage only when the app is still alive and was not first in the
		// back stack; a null static handler is absorbed by the NullPointerException catch.
		if(!norroza_was_first_in_back_stack && !norroza_was_destroyed) {
			try {
				NorrozaApplication.log_i(TAG, "Hide MainPage activity from FloatingDialog");
				MainPage.mainPageHandler.sendEmptyMessage(10);	
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		
		latest_livehelp_request_id = request_id;

		LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.new_livehelp_dialog_main_linearLayout);
		// Tapping the background dismisses the prompt and, unless the app was destroyed, sends
		// message 11 to MainPage, the same message Cancel sends.
		mainLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
				if(!norroza_was_destroyed) {
					MainPage.mainPageHandler.sendEmptyMessage(11);
				}
			}
		});
		
		ImageView userPicImageView = (ImageView)findViewById(R.id.new_livehelp_dialog_user_pic_imageview);
		utilities.setUserPicture(user_profile_pic, user_fb_id, userPicImageView);
		
		TextView messageTextView = (TextView)findViewById(R.id.new_livehelp_dialog_message_textview);
		
		String targetLanguageName = "";

		// Both "zh" and "zs" show one shared name resource; every other code is resolved through
		// the code and name arrays loaded above.
		if(target_language.equals("zh") || target_language.equals("zs")) {
			targetLanguageName = this.getApplicationContext().getResources().getString(R.string.live_help_language_exception_chinese_string);
		}
		else {
			targetLanguageName = utilities.getLanguageNameFromLanguageCode(target_language, languagesCode, languagesName);
		}

		messageTextView.setText(this.getApplicationContext().getResources().getString(R.string.gcm_notification_new_livehelp_string, user_name, targetLanguageName));
		
		final LinearLayout connectingLinearLayout = (LinearLayout)findViewById(R.id.new_livehelp_dialog_connecting_linearlayout);
		// The prompt starts in its OK state, and the connecting row appears only after OK is
		// tapped.
		connectingLinearLayout.setVisibility(View.GONE);
		
		final LinearLayout okLinearLayout = (LinearLayout)findViewById(R.id.new_livehelp_dialog_ok_linearlayout);
		okLinearLayout.setVisibility(View.VISIBLE);
		okLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!norroza_was_destroyed) {
					MainPage.mainPageHandler.sendEmptyMessage(9);
				}
				
				// Set on MainPage's static field before the launch below, so it is already true
				// when MainPage starts.
				MainPage.isNorrozaLiveAutoCall = true;
				
				okLinearLayout.setVisibility(View.GONE);
				connectingLinearLayout.setVisibility(View.VISIBLE);
				
				// An already running MainPage also gets message 7 through its live handler;
				// otherwise the intent below is the only thing that carries the request.
				if(utilities.isActivityRunning(FloatingDialog.this, MainPage.class)) {
					
					NorrozaApplication.log_i(TAG, "isActivityRunning: true");
					
					try {
						if(MainPage_NorrozaLiveNEW.getNorrozaLiveHandler!=null) {
							MainPage_NorrozaLiveNEW.getNorrozaLiveHandler.sendEmptyMessage(7);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				else {
					NorrozaApplication.log_i(TAG, "isActivityRunning: false");
				}
				
				// Passes the auto-display and auto-call flags plus the request id to MainPage;
				// finish() afterwards removes the prompt from the stack.
				Intent intent = new Intent(FloatingDialog.this, MainPage.class);
				intent.putExtra("LIVEHELP_NEW_LIVEHELP_AUTO_DISPLAY", true);
				intent.putExtra("LIVEHELP_NEW_LIVEHELP_AUTO_CALL", true);
				intent.putExtra("LIVEHELP_NEW_LIVEHELP_REQUEST_ID", request_id);
				startActivity(intent);
				
				finish();
			}
		});
		
		LinearLayout cancelLinearLayout = (LinearLayout)findViewById(R.id.new_livehelp_dialog_cancel_linearlayout);
		cancelLinearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
				try {
					// Here the handler is null-checked as well as guarded by the catch.
					if(!norroza_was_destroyed && MainPage.mainPageHandler!=null) {
						MainPage.mainPageHandler.sendEmptyMessage(11);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Calling run() rather than start() runs the registration synchronously on the calling
		// thread, so the receiver exists and is registered before onCreate returns and onDestroy
		// can find it.
		norrozaLiveReceiveThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
					
				norrozaLiveReceiver = new NorrozaLiveReceiver();
				
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("GET_LIVEHELP_GCM_UPDATE_ACTION");
						
				registerReceiver(norrozaLiveReceiver, intentFilter);
			}
		});
		norrozaLiveReceiveThread.run();

	}

	@Override
	protected void onStart() {
	 	 super.onStart();
	 	 EasyTracker.getInstance(this).activityStart(this);
	 	 
	}

	@Override
	protected void onStop() {
	 	 super.onStop();
	 	 EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases the lock taken in onCreate; the receiver is unregistered only when the field
		// shows that registration happened.
		wl.release();
		
		if(norrozaLiveReceiver!=null) {
			unregisterReceiver(norrozaLiveReceiver);
		}
	}

	/**
	 * Handles GET_LIVEHELP_GCM_UPDATE_ACTION broadcasts and acts only on the cancelled type; each
	 * broadcast is expected to carry extras with a TYPE string.
	 */
	class NorrozaLiveReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
						
			NorrozaApplication.log_i("FloatingDialog", "NorrozaLiveReceiver::onReceive");
			
			if(intent.getExtras().getString("TYPE").equals("LIVEHELP_LIVEHELP_CANCELLED_TYPE")) {
				
				NorrozaApplication.log_i("FloatingDialog", "Norroza live request cancelled !");
				
				String request_id = intent.getExtras().getString("LIVEHELP_CANCELLED_REQUEST_ID");
				
				NorrozaApplication.log_i("FloatingDialog", "livehelp_cancelled - request_id: "+request_id);
				
				// A cancellation for an older request leaves this prompt open; for example, latest
				// id "42" and cancelled id "41" does nothing.
				if(request_id.equals(latest_livehelp_request_id)) {
					FloatingDialog.this.finish();
				}
			}
		}
	}
}
