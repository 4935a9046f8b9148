/*
 * Shows the app's version name and build date on a settings screen. The layout and a locked
 * orientation are picked by whether the device is a tablet. onCreate adds the activity to the
 * application's shared activities list, and onDestroy removes it, so the list holds only screens
 * that are still alive. onCreate also fills the shared title bar fields from the base class and
 * then the two text views. onStart and onStop open and close an analytics session around the
 * visible lifetime.
 */
package com.norroza.settings;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.utilities.Utilities;

public class Settings_About extends NorrozaBaseActivity {

    //TextView
    private TextView versionTextView, buildDateTextView;

    //String
    private String versionName, buildDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding the activity here lets the language screen's finish-all loop reach it. The
        // removal in onDestroy keeps finished screens out of the list.
        norrozaApplication.activities.add(this);

        // Both layouts must contain the title bar ids and the two text view ids looked up below.
        // findViewById returns null for a missing id, and the later setText calls would then
        // throw.
        if (Utilities.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_settings_about_landscape);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_settings_about_portrait);
        }

        // This must run after setContentView, because the title bar views only exist once the
        // layout is inflated.
        initTitleBar();
        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_about));
        titleBarTextview.setEnabled(false);
        titleBarRightButton.setVisibility(View.INVISIBLE);
        titleBarRightButton.setEnabled(false);

        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        versionTextView = (TextView) findViewById(R.id.settings_about_norroza_version_textview);
        buildDateTextView = (TextView) findViewById(R.id.settings_about_build_date_textview);
        
        //Get the App version name from manifest dynamically
        PackageManager packageManager = this.getPackageManager();
        try {
            // Flags of 0 ask for basic package info only, which is enough to read versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            // If looking up the app's own package fails, this fixed version string is shown
            // instead, so the format call below still gets a non-null argument.
            versionName = "1.3.5";
        }
        
        // The build date comes from a string resource rather than from the package info, so it
        // changes only when that resource is edited.
        buildDate = getApplicationContext().getResources().getString(R.string.build_date);
        
        // The version and build date are inserted into localized format strings. For example,
        // version "2.0" replaces the placeholder in settings_about_norroza_version.
        versionTextView.setText(getApplicationContext().getResources().getString(R.string.settings_about_norroza_version, versionName));
        buildDateTextView.setText(getApplicationContext().getResources().getString(R.string.settings_about_build_date, buildDate));
    }

    private void initTitleBar() {
        titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
        titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
        titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
        titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Google Analytics - Start the analytics session.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Google Analytics - Stop the analytics session.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        norrozaApplication.activities.remove(this);
    }

    //Key Down Event Handler
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // No keys are handled here; every key event goes straight to the base class.
        return super.onKeyDown(keyCode, event);
    }

}
