package com.norroza.mainpage;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.norroza.R;
import com.norroza.application.NorrozaBaseActivity;

/**
 * The home screen after log-in. Owns the credentials and browse language its tabs and adapters
 * read, and the handlers they notify.
 */
public class MainPage extends NorrozaBaseActivity {

	public static String userId, password;
	public static String browse_target_language_code, browse_target_language_name;
	public static String latest_livehelp_request_id;
	public static boolean isFromNotification, isNorrozaLiveAutoCall, isNorrozaLiveRequestClickedToDisplay;

	public static Handler mainPageHandler;
	public static Handler inviteFbFriendsPromoHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		userId = userData.getString("USER_NORROZA_ID", "");
		password = userData.getString("USER_NORROZA_AUTHTOKEN", "");

		setContentView(R.layout.activity_main_page);
	}
}
