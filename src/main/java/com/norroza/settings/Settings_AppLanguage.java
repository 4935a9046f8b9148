/*
 * Builds two parallel arrays, supported language codes and their display names, and sorts them
 * together so that list position i maps to index i in both. A tap opens a confirmation dialog,
 * unless the chosen code already matches the current default language. Confirming stores the code
 * in the USER_DATA preferences, starts an AppLanguagePut call with the stored id and authtoken,
 * and sets the default Locale and the application resource configuration. It then finishes each
 * activity in the shared activities list and starts MainPage.
 */
package com.norroza.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.mainpage.MainPage;
import com.norroza.utilities.AppLanguagePut;

import java.util.Locale;

/**
 * Lets the user choose the UI language from NorrozaConfig.APP_SUPPORT_LANGUAGES. Confirming saves
 * the choice, sends it to the server, finishes every open screen and restarts at MainPage so
 * everything reloads in the new language.
 */
public class Settings_AppLanguage extends NorrozaBaseActivity {

    //ListView
    private ListView appLanguageListView;

    //ArrayAdapter
    private ArrayAdapter<String> adapter;

    //String
    private String[] appLanguagesCode, appLanguagesName;
    /**
     * These are the full resource arrays, read as parallel: the name at index j belongs to the
     * code at index j.
     */
    private String[] languagesCode, languagesName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_settings_app_language);

        initTitleBar();
        // This assignment copies only the reference, so the field and the config constant are the
        // same array object. Any in-place reordering of one is seen through the other.
        appLanguagesCode = NorrozaConfig.APP_SUPPORT_LANGUAGES;
        // The names array matches the codes array in length. A supported code with no match in the
        // resource array keeps a null name.
        appLanguagesName = new String[appLanguagesCode.length];
        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_app_language));
        titleBarTextview.setEnabled(false);
        titleBarRightButton.setVisibility(View.INVISIBLE);
        titleBarRightButton.setEnabled(false);

        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Settings_AppLanguage.this.finish();
            }
        });

        appLanguageListView = (ListView) findViewById(R.id.settings_app_language_listview);

        languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
        languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);

        // This is a nested linear search. For each supported code it scans every resource code;
        // for example, supported "fr" matching resource index 5 takes languagesName[5]. If a code
        // occurs twice in the resource array, the last match wins.
        for (int i=0; i<appLanguagesCode.length; i++) {
            for (int j=0; j<languagesCode.length; j++) {
                if (appLanguagesCode[i].equals(languagesCode[j])) {
                    appLanguagesName[i] = languagesName[j];
                }
            }

        }

        //Sort Languages By Alphabetical
        utilities.sortLanguagesByAlphabetical(appLanguagesName, appLanguagesCode);

        // The adapter is built after the sort, so a clicked row position indexes both
        // appLanguagesName and appLanguagesCode. createChangeLanguageAlertDialog relies on this.
        adapter = new ArrayAdapter<>(Settings_AppLanguage.this, R.layout.custom_list_item_primary_text, appLanguagesName);
        appLanguageListView.setAdapter(adapter);
        appLanguageListView.setSelector(getApplicationContext().getResources().getDrawable(R.drawable.custom_list_item_white_bg_selector));
        appLanguageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                createChangeLanguageAlertDialog(position);
            }
        });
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // This only logs. The configuration change itself is left to the base class.
        NorrozaApplication.log_i("CONFIGURATION", "CHANGED!!!");

        super.onConfigurationChanged(newConfig);
    }

    //Key Down Event Handler
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    //Create Change Language Alert Dialog
    private void createChangeLanguageAlertDialog(final int position) {

        // Only the language part of the current default locale is compared with the chosen code.
        // On a match no dialog appears and nothing changes.
        if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals(appLanguagesCode[position])) {
            NorrozaApplication.log_i("CHANGE LANGUAGE", "LANGUAGE HAS BEEN ALREADY SET!!!");

        } else {

            //Material Dialog
            MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(this);
            materialDialog.iconRes(android.R.drawable.ic_dialog_info); //Icon
            materialDialog.title(getApplicationContext().getResources().getString(R.string.change_app_language_dialog_title));
            materialDialog.content(getApplicationContext().getResources().getString(R.string.change_app_language_dialog_message, appLanguagesName[position]));
            materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
            materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
            materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
            materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
            materialDialog.buttonRippleColorRes(R.color.dialogRipple);
            // Only the positive button has a handler. Cancel runs no code of its own here.
            materialDialog.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {

                    // "zh" becomes the zh-TW locale, and other codes become a language-only
                    // locale. "id" first becomes Locale("id"), and the check below then replaces
                    // it with Locale("in").
                    Locale locale;

                    //Chinese
                    if (appLanguagesCode[position].equals("zh")) {
                        locale = new Locale(appLanguagesCode[position], "TW");
                    } else {
                        locale = new Locale(appLanguagesCode[position]);
                    }

                    //Indonesian
                    if (appLanguagesCode[position].equals("id")) {
                        locale = new Locale("in");
                    }

                    //Save the App Language
                    SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
                    // The raw code is stored, for example "id" rather than "in". commit() writes
                    // synchronously, so the value is saved before the screens restart.
                    userData.edit().putString("APP_LANGUAGE", appLanguagesCode[position]).commit();

                    //NorroZa API PUT User App Language
                    String userId = userData.getString("USER_NORROZA_ID", "");
                    String password = userData.getString("USER_NORROZA_AUTHTOKEN", ""); //Grab user authtoken saved in SharedPreferences
                    // The code below does not check this call's result. The locale switch and
                    // restart go ahead whatever the request's outcome.
                    new AppLanguagePut(userId, password, appLanguagesCode[position], true).execute();

                    //Change Language
                    Locale.setDefault(locale);
                    Configuration configuration = new Configuration();
                    configuration.locale = locale;
                    getApplicationContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

                    //Log Info
                    NorrozaApplication.log_i("CHANGE LANGUAGE", "CHANGE TO " + appLanguagesName[position] + " " + appLanguagesCode[position]);
                    NorrozaApplication.log_i("CHANGE LANGUAGE", "SUCCESSFULLY");

                    //Finish All Activities
                    for (Activity activity : norrozaApplication.activities) {
                        activity.finish();
                    }

                    //Back to MainPage
                    Intent intent = new Intent(Settings_AppLanguage.this, MainPage.class);
                    // MainPage is started from the finishing activity, so it becomes the screen
                    // left open. It inflates its views under the new configuration.
                    startActivity(intent);
                }
            });
            materialDialog.show();
        }
    }
}
