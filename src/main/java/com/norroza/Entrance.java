/*
 * Routes the app's start: a saved log-in goes straight on, and otherwise a screen with the
 * tutorial fragment and buttons to log in or sign up by e-mail is shown. Only the logged-out path
 * sets a layout and joins the application's activity list, which onDestroy leaves again.
 */
package com.norroza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.mainpage.MainPage;
import com.norroza.signup.SignUp_LogIn;
import com.norroza.signup.SignUp_Main_Tutorial_Tab4;
import com.norroza.signup.SignUp_WithEmail_Step_1;

/**
 * The launcher. A stored USER_NORROZA_ID and USER_NORROZA_AUTHTOKEN open the main page (and
 * register for push once); otherwise it shows the sign-up start.
 */
public class Entrance extends NorrozaBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		// Both values must be non-empty; a missing key reads as the empty default, so either one
		// absent means logged out.
		if (!userData.getString("USER_NORROZA_ID", "").equals("") && !userData.getString("USER_NORROZA_AUTHTOKEN", "").equals("")) {
			// Registration is requested only while IS_REGISTERED_GCM is false or unset; this
			// screen never sets that flag.
			if (!userData.getBoolean("IS_REGISTERED_GCM", false)) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			}
			startActivity(new Intent(this, MainPage.class));
			// Finished so that back from the main page does not return here; the return skips the
			// layout and listing below.
			finish();
			return;
		}

		// Listed as the sign-up screens are, so that a log-in finishes this logged-out page.
		norrozaApplication.activities.add(this);
		setContentView(R.layout.activity_entrance);
		// On recreation the fragment manager restores the tutorial fragment itself, so it is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.entrance_tutorial_framelayout, new SignUp_Main_Tutorial_Tab4())
					.commit();
		}

		findViewById(R.id.entrance_log_in_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Entrance.this, SignUp_LogIn.class));
			}
		});

		findViewById(R.id.entrance_sign_up_with_email_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Entrance.this, SignUp_WithEmail_Step_1.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		norrozaApplication.activities.remove(this);
	}
}
