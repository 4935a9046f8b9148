/*
 * Shows every known language in a multiple-choice list and lets the user pick the ones they are
 * interested in, pre-checking the picks stored in the USER_DATA preferences. On create, the
 * activity reads the stored credentials and the two language arrays, builds the list, and restores
 * the earlier checks from the stored JSON. The save button turns the checked positions into
 * parallel name and code arrays, then starts interestedlanguagePost. That task reads those
 * activity fields and the credentials, and posts the codes as a multipart form with basic auth. On
 * status 200 it stores the response, starts userGet to refresh the cached profile, and closes the
 * screen; userGet writes the returned user, settings and language data back into USER_DATA.
 */
package com.norroza.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The activity's fields are shared by onCreate, the save listener and the two AsyncTasks. Each
 * task reads them from its background thread after the listener on the main thread has finished
 * writing them.
 */
public class Settings_InterestedLanguages extends NorrozaBaseActivity {
    /**
     * Runs in multiple-choice mode, so its checked positions are the user's selection and line up
     * with indexes in languagesName and languagesCode.
     */
    private ListView interestedLanguagesListView;

    /**
     * Set once in onCreate to languagesCode.length, and used as the upper bound for both the list
     * fill and the checked-position scans.
     */
    public int listItemCount;

    /**
     * languagesName and languagesCode are parallel: index i of each names the same language, and
     * list position i shows languagesName[i]. The selected arrays are rebuilt on each save, and
     * interestedLanguagesCode holds the codes parsed from stored JSON.
     */
    private String[] languagesName, languagesCode, selectedLanguagesName,
            selectedLanguagesCode, interestedLanguagesCode;
    /**
     * Both values come from USER_DATA and are used as the basic-auth pair for both requests;
     * userId also forms the user GET path. A missing key gives the default "".
     */
    private String userId,password;
    /**
     * Reset to 0 at the start of each save click, then counted up from the checked positions; it
     * sizes the selected arrays.
     */
    public int selectedItemCount = 0;
    /**
     * Checked-item map from the ListView. A position that was never checked reads as false, so
     * scanning 0..listItemCount-1 is enough.
     */
    public SparseBooleanArray sparseBooleanArray;

    /**
     * Backing list for the adapter, filled once with display names in the same order as
     * languagesCode.
     */
    private ArrayList<String> arrayList = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity in the application's activity list. onDestroy removes it again,
        // so the two calls must stay paired.
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_settings_interested_languages);
        initTitleBar();
        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_interested_languages));
        titleBarTextview.setEnabled(false);
        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarRightButton.setImageResource(R.drawable.save_n);
        // This assigns the activity-level dialog field. interestedlanguagePost creates and uses
        // its own separate dialog instance.
        loadingProgressDialog = new LoadingProgressDialog(Settings_InterestedLanguages.this);
        interestedLanguagesListView = (ListView) findViewById(R.id.settings_interested_languages_listview);
        // A missing credential key yields "", which then goes into the Authorization header as is.
        SharedPreferences settings = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        userId = settings.getString("USER_NORROZA_ID", "");
        password = settings.getString("USER_NORROZA_AUTHTOKEN", "");
        // Both arrays come from resources and must have matching lengths and order. The loop below
        // indexes languagesName by positions counted over languagesCode.
        languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
        languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
        // Runs before listItemCount is taken and before the list is filled. Everything after this
        // reads index i of both arrays as one language, so the pairing must hold once the call
        // returns.
        utilities.sortLanguagesByAlphabetical(languagesName,languagesCode);
        listItemCount = languagesCode.length;
        // Adds names in array order, so list position i matches languagesCode[i]. Both the
        // pre-check loop and the save listener rely on that.
        for (int i = 0; i < listItemCount; i++)
        {
            arrayList.add(languagesName[i]);
        }
        // The adapter reads arrayList, so it must already be filled here; later edits to arrayList
        // would need notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(Settings_InterestedLanguages.this, R.layout.custom_list_item_multiple_choice_primary_text, arrayList);
        // Multiple-choice mode must be set before setItemChecked and getCheckedItemPositions are
        // used. In other modes the checked-position map does not track several items.
        interestedLanguagesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        interestedLanguagesListView.setSelector(getApplicationContext().getResources().getDrawable(R.drawable.custom_list_item_white_bg_selector));
        interestedLanguagesListView.setAdapter(adapter);

        // Pre-checking is skipped when the stored JSON is absent, the empty string, or an empty
        // JSON array "[]". In those cases the list opens with nothing checked.
        if (settings.getString("USER_INTERESTED_LANGUAGES_JSON", "") != null &&
                !settings.getString("USER_INTERESTED_LANGUAGES_JSON", "").equals("") &&
                !settings.getString("USER_INTERESTED_LANGUAGES_JSON", "").equals("[]"))
        {
            // Produces the stored interested codes, which are matched against languagesCode by
            // string equality. A stored code that is not in the resource list simply matches
            // nothing.
            interestedLanguagesCode = jsonParser.getJSONArrayResults(settings.getString("USER_INTERESTED_LANGUAGES_JSON", ""), "language");

            // Compares every stored code with every list code, about n×m comparisons. Duplicate
            // stored codes just check the same position again, which has no further effect.
            for (int i = 0; i < interestedLanguagesCode.length; i++)
            {
                for (int j = 0; j < languagesCode.length; j++)
                {
                    if (interestedLanguagesCode[i].equals(languagesCode[j]))
                    {
                        interestedLanguagesListView.setItemChecked(j, true);
                    }
                }
            }
            // The index is shared across all interested languages, so the list scrolls to the first match only
            int j = 0;
            // Because j is never reset, only interestedLanguagesCode[0] is ever compared. For
            // example, with stored codes ["fr","de"] and sorted codes ["de","en","fr"], j moves
            // 0→1→2, finds fr, scrolls to 2 and jumps to 3. After that the while is skipped for
            // "de". If the first stored code is missing from the list, j runs to the end and no
            // scroll happens.
            for (int i = 0; i <  interestedLanguagesCode.length; i++)
            {
                while (j < languagesCode.length)
                {
                    if (interestedLanguagesCode[i].equals(languagesCode[j]))
                    {
                        // setSelection only scrolls the list to bring position j into view; the
                        // checked state was already set by the loop above.
                        interestedLanguagesListView.setSelection(j);
                        j = languagesCode.length;
                        // Setting j to the length and continuing makes the while condition fail at
                        // once, so this acts as a break out of the inner loop.
                        continue;
                    }
                    j++;
                }
            }
        }

		/* Save button on click listener */
        titleBarRightButton.setOnClickListener(new View.OnClickListener()
        {
            // Works in two passes over the same checked-position map. The first pass counts the
            // checked items so the arrays can be sized exactly; the second copies name and code
            // pairs in list order.
            public void onClick(View v)
            {
                // Resetting here matters because a second press must not add to the previous count
                // or reuse old arrays. With nothing checked, selectedLanguagesCode stays null,
                // which the post task turns into an empty form value.
                selectedItemCount = 0;
                selectedLanguagesName = null;
                selectedLanguagesCode = null;
                // Taken fresh on every click, so it reflects any checks the user changed after the
                // screen opened.
                sparseBooleanArray = interestedLanguagesListView.getCheckedItemPositions();
                // Example: with five languages and positions 1 and 3 checked, this pass ends with
                // selectedItemCount 2.
                for (int i = 0; i < listItemCount; i++)
                {
                    if (sparseBooleanArray.get(i))
                    {
                        selectedItemCount = selectedItemCount + 1;
                    }
                }
                // The arrays are allocated only for a non-zero count. An empty selection leaves
                // both null rather than zero-length, and interestedlanguagePost handles null and
                // empty the same way.
                if (selectedItemCount != 0)
                {
                    selectedLanguagesName = new String[selectedItemCount];
                    selectedLanguagesCode = new String[selectedItemCount];
                    int j = 0;
                    // j advances only on checked positions, so the arrays fill densely. With
                    // positions 1 and 3 checked, j=0 gets index 1 and j=1 gets index 3, giving
                    // [languagesName[1], languagesName[3]] and the matching codes.
                    for (int i = 0; i < listItemCount; i++)
                    {
                        if (sparseBooleanArray.get(i))
                        {
                            selectedLanguagesName[j] = languagesName[i];
                            selectedLanguagesCode[j] = languagesCode[i];
                            NorrozaApplication.log_i("SELECTED_LANGUAGES_NAME" + String.valueOf(j),selectedLanguagesName[j]);
                            NorrozaApplication.log_i("SELECTED_LANGUAGES_CODE" + String.valueOf(j), selectedLanguagesCode[j]);
                            j++;
                        }
                    }
                }
                // Runs whether or not anything is checked. The task reads selectedLanguagesCode,
                // userId and password from the activity on its background thread.
                new interestedlanguagePost().execute();
            }
        });
    }

    /**
     * Looks up the shared title bar views; onCreate needs them set before it assigns text, images
     * and listeners.
     */
    private void initTitleBar() {
        titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
        titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
        titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
        titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Starts Google Analytics activity tracking; it is balanced by activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the entry added in onCreate, so the application's activity list does not keep
        // this finished activity.
        norrozaApplication.activities.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Fetches the full user record with an authenticated GET and caches it in USER_DATA. It is
     * started only after a successful interested-language post, and its onPostExecute acts only on
     * status 200.
     */
    private class userGet extends AsyncTask<Void, Void, String> {
        /**
         * api is returned as the result string on 401 and 400, so results is not null and the
         * status code reaches onPostExecute.
         */
        private String api, responseString;
        private URL url;
        /**
         * Ends up as 200, 401, 400 or 0: the default branch and every catch turn any other outcome
         * into 0.
         */
        int status_code;

        public userGet() {
            api = "USER_GET";
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the main thread and never throws. Every failure is turned into status_code 0
         * plus a marker string, so onPostExecute can branch on status_code alone.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                OkHttpClient client = new OkHttpClient();
                // A new client is built for each call, with a 10-second connect timeout and a
                // 30-second read timeout. Going over either limit throws SocketTimeoutException,
                // which leads to "CTE".
                client.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30 * 1000, TimeUnit.MILLISECONDS);

                // The user id is appended to the user endpoint path, so the path and the
                // basic-auth user are the same value.
                url = new URL("https://dynamic.api-server.example/api/user/"+userId);

                // Credentials.basic builds the "Basic " header value from the Base64 of
                // userId:password.
                String credential = Credentials.basic(userId, password);
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", credential)
                        .build();

                // execute() blocks this background thread until the response headers arrive or a
                // timeout or I/O error is thrown.
                Response response = client.newCall(request).execute();
                status_code = response.code();
                // The body is read only on 200; other branches return a fixed string instead of
                // the body.
                switch (status_code) {
                    case 200:
                        responseString = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        break;
                    case 401:
                        responseString = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    case 400:
                        responseString = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
                        break;
                    // The log line prints the already-reset code 0, not the real status, because
                    // status_code is changed first.
                    default:
                        status_code = 0;
                        responseString = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            }
            catch (SocketTimeoutException e)
            {
                // This catch must come before the IOException catch, since SocketTimeoutException
                // is a subclass. That order is what separates "CTE" from "SW".
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                responseString = "CTE";
            }
            catch (IOException e)
            {
                NorrozaApplication.log_i("IOException: ", e.toString());
                status_code = 0;
                responseString = "SW";
            }
            catch (Exception e)
            {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                responseString = "SW";
            }
            // For the 200 case this is the raw JSON body, and onPostExecute parses it.
            return responseString;
        }

        /**
         * Runs on the main thread. Only status 200 leads to any action; 401, 400 and 0 fall out of
         * the switch, so the cached data stays as it was.
         */
        @Override
        protected void onPostExecute(String results) {

            if (results != null)
            {
                switch (status_code) {
                    case 200:
                        // Splits the body into its User, Languages, Settings, Spoken and
                        // Interested sections. Each section is then parsed again by key below.
                        String user_json = jsonParser.getJSONObjectResults(results, "User");
                        String languages_json = jsonParser.getJSONObjectResults(results, "Languages");
                        String settings_json = jsonParser.getJSONObjectResults(results, "Settings");
                        String spokenLanguage_json = jsonParser.getJSONObjectResults(results, "Spoken");
                        String interestedLanguage_json = jsonParser.getJSONObjectResults(results, "Interested");
                        final SharedPreferences settings = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        // All profile keys are written in one editor and saved by a single
                        // synchronous commit. spam_count and is_tutor must hold integer text for
                        // Integer.parseInt to succeed. USER_DATA_UPDATE_TIME records when this
                        // refresh happened.
                        settings.edit()
                                .putString("USER_NAME", jsonParser.getJSONObjectResults(user_json, "name"))
                                .putString("USER_EMAIL", jsonParser.getJSONObjectResults(user_json, "email"))
                                .putString("USER_DATA_USER_PROFILE_PIC", jsonParser.getJSONObjectResults(user_json, "profile_pic"))
                                .putString("USER_FB_ID", jsonParser.getJSONObjectResults(user_json, "fb_id"))
                                .putString("USER_FB_AUTHTOKEN", jsonParser.getJSONObjectResults(user_json, "fb_authtoken"))
                                .putString("USER_NATIVE_LANGUAGE", jsonParser.getJSONObjectResults(user_json, "native_language"))
                                .putString("USER_ASSOC_COUNTRY", jsonParser.getJSONObjectResults(user_json, "assoc_country"))
                                .putString("USER_BIRTHDAY", jsonParser.getJSONObjectResults(user_json, "birthday"))
                                .putString("USER_GENDER", jsonParser.getJSONObjectResults(user_json, "gender"))
                                .putString("USER_CREDITS", jsonParser.getJSONObjectResults(user_json, "credits"))
                                .putString("USER_EXPERIENCE", jsonParser.getJSONObjectResults(user_json, "experience"))
                                .putString("USER_LOCATION_CITY", jsonParser.getJSONObjectResults(user_json, "city"))
                                .putString("USER_LOCATION_COUNTRY", jsonParser.getJSONObjectResults(user_json, "country"))
                                .putString("USER_LOCATION_CONTINENT", jsonParser.getJSONObjectResults(user_json, "continent"))
                                .putInt("USER_SPAM_COUNT", Integer.parseInt(jsonParser.getJSONObjectResults(user_json, "spam_count")))
                                .putInt("USER_IS_TUTOR", Integer.parseInt(jsonParser.getJSONObjectResults(user_json, "is_tutor")))
                                .putString("USER_STATUS", jsonParser.getJSONObjectResults(user_json, "status"))
                                .putString("USER_STD_TARGET_LANGUAGE", jsonParser.getJSONObjectResults(user_json, "std_target_language"))
                                .putString("USER_STD_MEDIUM_LANGUAGE", jsonParser.getJSONObjectResults(user_json, "std_medium_language"))
                                .putString("USER_STD_TARGET_GENDER", jsonParser.getJSONObjectResults(user_json, "std_target_gender"))
                                .putString("USER_STD_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(user_json, "std_target_age_from"))
                                .putString("USER_STD_TARGET_AGE_TO", jsonParser.getJSONObjectResults(user_json, "std_target_age_to"))
                                .putString("USER_STD_TARGET_LOCATION", jsonParser.getJSONObjectResults(user_json, "std_target_location"))
                                .putString("USER_STD_TARGET_FLUENCY", jsonParser.getJSONObjectResults(user_json, "std_target_fluency"))
                                .putString("USER_STD_TARGET_COUNTRY", jsonParser.getJSONObjectResults(user_json, "std_target_country"))
                                .putString("USER_BROWSE_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(user_json, "browse_target_language"))
                                .putString("USER_BROWSE_INTEREST_LANGUAGE", jsonParser.getJSONObjectResults(user_json, "browse_interest_language"))
                                .putString("USER_BROWSE_TARGET_GENDER", jsonParser.getJSONObjectResults(user_json, "browse_target_gender"))
                                .putString("USER_BROWSE_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(user_json, "browse_target_age_from"))
                                .putString("USER_BROWSE_TARGET_AGE_TO", jsonParser.getJSONObjectResults(user_json, "browse_target_age_to"))
                                .putString("USER_BROWSE_TARGET_AGE_LOCATION", jsonParser.getJSONObjectResults(user_json, "browse_target_location"))
                                .putString("USER_BROWSE_TARGET_AGE_FLUENCY", jsonParser.getJSONObjectResults(user_json, "browse_target_fluency"))
                                .putString("USER_BROWSE_TARGET_AGE_COUNTRY", jsonParser.getJSONObjectResults(user_json, "browse_target_country"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(user_json, "current_question_target_language"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_GENDER", jsonParser.getJSONObjectResults(user_json, "current_question_target_gender"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", jsonParser.getJSONObjectResults(user_json, "current_question_target_age_from"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", jsonParser.getJSONObjectResults(user_json, "current_question_target_age_to"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_LOCATION", jsonParser.getJSONObjectResults(user_json, "current_question_target_location"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", jsonParser.getJSONObjectResults(user_json, "current_question_target_country"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", jsonParser.getJSONObjectResults(user_json, "current_question_target_fluency"))
                                .putString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", jsonParser.getJSONObjectResults(user_json, "current_question_minimum_credits"))
                                .putString("USER_LANGUAGES_JSON", languages_json)
                                .putLong("USER_DATA_UPDATE_TIME", utilities.getCurrentUnixTimeStamp())
                                .commit();

                        // A settings count of zero skips this block, so previously cached setting
                        // flags and USER_DATA_USER_SETTINGS_JSON stay unchanged.
                        int settingsCount = jsonParser.getJSONArrayCount(settings_json);
                        if (settingsCount > 0)
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            // The raw settings JSON is committed before the loop. Later commits on
                            // the same editor also save any flags put so far.
                            editor.putString("USER_DATA_USER_SETTINGS_JSON", settings_json)
                                    .commit();
                            // setting_type and setting_status are read as parallel arrays, so
                            // element i of each describes the same setting. Both must have at
                            // least settingsCount elements for the loop below.
                            String[] setting_type = jsonParser.getJSONArrayResults(settings_json, "setting_type");
                            String[] setting_status = jsonParser.getJSONArrayResults(settings_json, "setting_status");

                            // Each known setting_type maps to one boolean key: status "active"
                            // gives true, and any other status gives false. Types with no matching
                            // branch are ignored.
                            for (int i = 0; i < settingsCount; i++)
                            {
                                if (setting_type[i].equals("new_answer_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_answer_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("new_question_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        // This commit also saves any flags put earlier in the
                                        // loop, because the puts share one editor.
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", true).commit();
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_question_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true).commit();
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_comment_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true).commit();
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_comment_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true).commit();
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_follower_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_follower_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("answer_classified_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("answer_classified_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("new_xp_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_xp_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("new_credits_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_credits_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("question_closed_distribute_mobile"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("question_closed_distribute_email"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("fb_share_question"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", false);
                                    }
                                } else if (setting_type[i].equals("fb_share_answer"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", false);
                                    }
                                } else if (setting_type[i].equals("native_language_changed"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", false);
                                    }
                                } else if (setting_type[i].equals("quickblox_signed_up"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", false);
                                    }
                                } else if (setting_type[i].equals("livehelp_available"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", false);
                                    }
                                } else if (setting_type[i].equals("livehelp_requested"))
                                {
                                    if (setting_status[i].equals("active"))
                                    {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", true);
                                    } else
                                    {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", false);
                                    }
                                }
                            }
                            // Saves all flags put in the loop, including those from branches that
                            // do not commit on their own.
                            editor.commit();
                        }

                        // The spoken list is stored only when it is non-empty, so an empty server
                        // list keeps the old cached value.
                        int spokenLanCount =jsonParser.getJSONArrayCount(spokenLanguage_json);
                        NorrozaApplication.log_i("spokenLanguagesCount",String.valueOf(spokenLanCount));
                        if (spokenLanCount >0)
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("USER_SPOKEN_LANGUAGES_JSON", spokenLanguage_json).commit();
                        }


                        // As with spoken languages, an empty interested list from the server does
                        // not overwrite USER_INTERESTED_LANGUAGES_JSON. This is the key onCreate
                        // reads for pre-checking.
                        int InterestedLanCount =jsonParser.getJSONArrayCount(interestedLanguage_json);
                        NorrozaApplication.log_i("interestedLanguagesCount",String.valueOf(InterestedLanCount));

                        if (InterestedLanCount > 0)
                        {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("USER_INTERESTED_LANGUAGES_JSON", interestedLanguage_json).commit();
                        }

                        break;
                }
            }
        }
    }

    /**
     * Posts the selected language codes and reports the outcome. On 200 it saves the response and
     * closes the activity; on 400, 500 or 0 it shows a dialog through utilities.
     */
    private class interestedlanguagePost extends AsyncTask<Void, Void, String> {

        /**
         * This dialog belongs to the task and is separate from the activity field set in onCreate.
         * onPreExecute and onPostExecute must use this same instance.
         */
        LoadingProgressDialog loadingProgressDialog;
        private String api, responseString;
        private URL url;
        int status_code;

        /**
         * api is the result string on 400 and 500, so it is the text passed to the error dialog
         * for those codes.
         */
        public interestedlanguagePost() {
            api = "INTERESTEDLANGUAGE_POST";
        }

        @Override
        protected void onPreExecute() {
            loadingProgressDialog = new LoadingProgressDialog(Settings_InterestedLanguages.this);
            // Called with 0 here and with 1 in onPostExecute, on the same dialog instance, around
            // the request.
            utilities.createLoadingProgressDialog(loadingProgressDialog,0);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // Same timeouts as userGet: 10 seconds to connect and 30 seconds to read.
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30 * 1000, TimeUnit.MILLISECONDS);

                url = new URL("https://dynamic.api-server.example/api/interestlanguage/");

                RequestBody formBody;
                // Builds a multipart/form-data body in which every code is a separate part with
                // the same repeated field name interested[].
                MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
                // For codes ["de","fr"], two parts interested[]=de and interested[]=fr are added,
                // in list order.
                if (selectedLanguagesCode != null && selectedLanguagesCode.length > 0)
                {
                    for (int i = 0; i < selectedLanguagesCode.length; i++)
                    {
                        multipartBuilder.addFormDataPart("interested[]", selectedLanguagesCode[i]);
                    }
                }
                else if (selectedLanguagesCode == null || selectedLanguagesCode.length == 0)
                {
                    // A null or zero-length selection still sends one empty interested[] part, so
                    // the request always carries the field.
                    multipartBuilder.addFormDataPart("interested[]", "");
                }
                // The body is complete only after all parts are added; the builder is not used
                // again after this.
                formBody = multipartBuilder.build();


                // Uses the same basic-auth pair as userGet, read from the activity fields set in
                // onCreate.
                String credential = Credentials.basic(userId, password);
                Request request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .addHeader("Authorization", credential)
                        .build();

                // Blocks the background thread until the response arrives or a timeout or I/O
                // error is thrown.
                Response response = client.newCall(request).execute();
                status_code = response.code();
                // Only 200 reads the body. Every code except 200, 400 and 500 becomes 0 here, and
                // so does any exception in the catches below.
                switch (status_code) {
                    case 200:
                        responseString = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Interested languages have been updated");
                        NorrozaApplication.log_i("JSON", responseString);
                        break;
                    case 400:
                        responseString = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                        break;
                    case 500:
                        responseString = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                        break;
                    default:
                        // The real status is logged before it is reset, since the later log line
                        // only sees 0.
                        NorrozaApplication.log_i("status_code",String.valueOf(status_code));
                        status_code = 0;
                        responseString = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            }
            catch (SocketTimeoutException e)
            {
                // This catch must come before the general Exception catch for timeouts to get
                // "CTE" rather than "SW".
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                responseString = "CTE";
            }
            catch (Exception e)
            {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                responseString = "SW";
            }
            // results is the body on 200, api on 400 or 500, and "CTE" or "SW" when status_code is
            // 0.
            return responseString;
        }

        @Override
        protected void onPostExecute(String results) {
            // The dialog is handled before branching, so every outcome, including error dialogs,
            // follows it.
            utilities.createLoadingProgressDialog(loadingProgressDialog,1);
            if (results != null)
            {
                // status_code can only be 200, 400, 500 or 0 here, given the mapping in
                // doInBackground, so these four cases cover every outcome.
                switch (status_code) {
                    case 200:
                        // userGet's onPostExecute runs later on the main thread, after this method
                        // returns. If the server's Interested list is non-empty, it replaces the
                        // value saved just below.
                        new userGet().execute();
                        NorrozaApplication.log_i("language",results);

                        final SharedPreferences settings = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        // Saves the post response under the key onCreate reads, so reopening the
                        // screen pre-checks the new selection even before userGet finishes.
                        settings.edit().putString("USER_INTERESTED_LANGUAGES_JSON", results).commit();

                        // The activity closes right after the save, with a fade transition, while
                        // userGet may still be running.
                        finish();
                        overridePendingTransition(android.R.anim.fade_in,
                                android.R.anim.fade_out);

                        break;
                    case 400:

                        // The status code and the marker text are passed to a shared dialog
                        // helper, with this activity as the context.
                        utilities.createHttpResponseDialog(status_code,results,Settings_InterestedLanguages.this,0, Settings_InterestedLanguages.this);

                        break;
                    case 500:

                        utilities.createHttpResponseDialog(status_code,results,Settings_InterestedLanguages.this,0, Settings_InterestedLanguages.this);

                        break;
                    // Covers timeouts ("CTE") and all other failures or unexpected codes ("SW"),
                    // both mapped to status 0 in doInBackground.
                    case 0:
                        utilities.createHttpResponseDialog(status_code,results,Settings_InterestedLanguages.this,0, Settings_InterestedLanguages.this);
                        break;
                }
            }
        }
    }
}
