/*
 * Signs a user in either with an email and password checked by HTTP Basic authentication, or
 * through a Facebook session whose profile the backend then verifies. Each path runs an AsyncTask:
 * doInBackground records status_code and returns a body or marker string, and onPostExecute
 * switches on that code on the UI thread. On success the returned id and auth token are saved in
 * the USER_DATA preferences, other tracked activities are finished and Entrance starts.
 * loginFacebook fills the shared user_fb_* fields before starting fbUserGet, which reads them for
 * its request and for the sign-up screens.
 */
package com.norroza.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.Entrance;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.json.JSONParser;
import com.norroza.utilities.GlobalClass;
import com.norroza.utilities.Utilities;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.norroza.application.NorrozaApplication.log_i;

/**
 * Registers itself in the application's activities list while alive, so a successful login can
 * finish every other tracked screen and leave only Entrance.
 */
public class SignUp_LogIn extends NorrozaBaseActivity {
    private static final String TAG = "SignUp_LogIn";

    private ScrollView mainScrollView;
    // Facebook Login
    private LinearLayout loginWithFacebookLinearLayout;
    private LoginButton facebookLoginButton;
    private UiLifecycleHelper uiHelper;
    /**
     * Filled by loginFacebook's Graph callback and read later by fbUserGet; birthday and gender
     * stay null when the profile lacks them, which decides the sign-up screen chosen on a 204.
     */
    private String user_fb_id, user_fb_name, user_fb_birthday, user_fb_gender, user_fb_email, user_fb_accessToken;
    /**
     * Set from a 200 fbUserGet response, just before both are written to preferences.
     */
    private String user_NORROZA_id, user_NORROZA_authtoken;
    /**
     * Each login path has its own dialog, called with 0 in onPreExecute and with 1 at the start of
     * onPostExecute.
     */
    private LoadingProgressDialog login_with_fb_loadingProgressDialog;
    // Email plus Password Login
    private TextInputLayout emailTextInputLayout, passwordTextInputLayout;
    private AutoCompleteTextView emailAutoCompleteTextView;
    private EditText passwordEditText;
    private Button loginButton;
    private LinearLayout loginButtonLinearLayout;
    private LoadingProgressDialog login_with_email_loadingProgressDialog;
    /**
     * Both start true, so the login button stays disabled until each field has received a
     * non-empty change; each watcher updates only its own flag.
     */
    private boolean isEmailEmpty = true, isPasswordEmpty = true;

    private Utilities utilities = new Utilities();
    private JSONParser jsonParser = new JSONParser();
    /**
     * Passes the FB session state to onSessionStateChange.
     */
    private Session.StatusCallback statusCallback =
            new Session.StatusCallback() {
                // Registered with uiHelper in onCreate, so it fires for session changes the helper
                // observes, including the one that follows the login dialog returning through
                // onActivityResult.
                @Override
                public void call(Session session, SessionState state,
                                 Exception exception) {
                    onSessionStateChange(session, state, exception);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and removing in onDestroy keeps the list in step with the finish loops
        // in both success handlers.
        NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
        norrozaApplication.activities.add(this);

        utilities.checkAppLanguage(SignUp_LogIn.this);

        setContentView(R.layout.activity_sign_up_log_in);

        // Close any Facebook session that is still open
        Session session = Session.getActiveSession();
        // Starting with no open session means a later opened state comes from a login begun on
        // this screen, not from a token left by an earlier one.
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }

        login_with_email_loadingProgressDialog = new LoadingProgressDialog(SignUp_LogIn.this);
        login_with_fb_loadingProgressDialog = new LoadingProgressDialog(SignUp_LogIn.this);

        mainScrollView = (ScrollView) findViewById(R.id.login_scrollview);

        loginWithFacebookLinearLayout = (LinearLayout) findViewById(R.id.login_facebook_linearlayout);

        emailTextInputLayout = (TextInputLayout) findViewById(R.id.login_email_textinputlayout);
        emailTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.hint_email_edittext_string));
        emailAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.login_email_autocompletetextview);
        // Previously used emails are stored as one comma-joined string; an empty stored value
        // splits into a single empty entry, so the adapter always has at least one item.
        SharedPreferences sharedPreferences = getSharedPreferences("CACHE_DATA", Context.MODE_PRIVATE);
        String emailListStr = sharedPreferences.getString("CACHE_DATA_LOGIN_EMAIL_LIST", "");
        log_i(TAG, "emailListStr: " + emailListStr);
        String[] emailList = emailListStr.split(",");
        ArrayAdapter<String> emailAutoCompleteTextViewAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_list_item_1, emailList);
        emailAutoCompleteTextView.setAdapter(emailAutoCompleteTextViewAdapter);
        emailAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log_i(TAG, "emailAutoCompleteTextView::onItemSelected - position: " + position);
                // Picking a suggestion moves focus straight to the password field.
                passwordEditText.requestFocus();
            }
        });

        passwordTextInputLayout = (TextInputLayout) findViewById(R.id.login_password_textinputlayout);
        passwordTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.hint_password_edittext_string));
        passwordEditText = (EditText) findViewById(R.id.login_password_edittext);

        loginButtonLinearLayout = (LinearLayout) findViewById(R.id.login_login_button_linearlayout);
        // The button row starts in the disabled colour to match the two empty-field flags; the
        // watchers below switch it.
        loginButtonLinearLayout.setBackgroundResource(R.color.colorPrimaryDisabled);
        loginButton = (Button) findViewById(R.id.login_login_button);

        // The LoginButton is built in code, not taken from the layout; the Facebook row drives it
        // through performClick, and it carries the read permissions the Graph requests below
        // depend on.
        facebookLoginButton = new LoginButton(this);
        facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));

        loginWithFacebookLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A login is attempted only when the connectivity check returns true.
                if (utilities.isConnectedToNetwork(SignUp_LogIn.this, mainScrollView, true)) {
                    facebookLoginButton.performClick();
                }
            }
        });

        emailAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each watcher sets its own flag and enables the button when the other flag is
                // already false, while clearing either field disables it at once. E.g. typing an
                // email and then one password character enables it; deleting that character
                // disables it again.
                if (!s.toString().equals("") && s.toString() != null) {
                    isEmailEmpty = false;
                    if (!isEmailEmpty && !isPasswordEmpty) {
                        loginButtonLinearLayout.setBackgroundResource(R.color.colorPrimary);
                        loginButton.setEnabled(true);
                    }
                } else {
                    isEmailEmpty = true;
                    loginButtonLinearLayout.setBackgroundResource(R.color.colorPrimaryDisabled);
                    loginButton.setEnabled(false);
                }
                log_i("isEmailEmpty", String.valueOf(isEmailEmpty));
                log_i("isPasswordEmpty", String.valueOf(isPasswordEmpty));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirrors the email watcher with the roles of the two flags swapped.
                if (!s.toString().equals("") && s.toString() != null) {
                    isPasswordEmpty = false;
                    if (!isEmailEmpty && !isPasswordEmpty) {
                        loginButtonLinearLayout.setBackgroundResource(R.color.colorPrimary);
                        loginButton.setEnabled(true);
                    }
                } else {
                    isPasswordEmpty = true;
                    loginButtonLinearLayout.setBackgroundResource(R.color.colorPrimaryDisabled);
                    loginButton.setEnabled(false);
                }
                log_i("isEmailEmpty", String.valueOf(isEmailEmpty));
                log_i("isPasswordEmpty", String.valueOf(isPasswordEmpty));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /**
         * Email and password
         */
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (utilities.isConnectedToNetwork(SignUp_LogIn.this, mainScrollView, true)) {

                    log_i("Email: ", emailAutoCompleteTextView.getText().toString());

                    // A new task is made per click because an AsyncTask can execute just once; the
                    // field text is captured now, so later edits don't change the request.
                    new loginGet(emailAutoCompleteTextView.getText().toString(), passwordEditText.getText().toString()).execute();
                }
            }
        });

        /**
         * Setup Facebook
         */
        // Add the callback
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        // uiHelper needs onCreate with the saved state and then every lifecycle callback below, so
        // the Facebook session is restored and statusCallback stays attached.
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking starts here and is paired with the stop call in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded so the helper can reattach its session callback while the activity is in the
        // foreground.
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded to balance the helper's onResume.
        uiHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
        // Removing here keeps destroyed activities out of the list walked after a successful
        // login.
        norrozaApplication.activities.remove(this);
        uiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the helper save session state into the bundle it later reads in onCreate.
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When a returning activity reports result code 27, the active Facebook session is closed
        // and its token cleared before uiHelper handles the result.
        if (resultCode == 27) {
            Session session = Session.getActiveSession();
            if (session != null) {
                session.close();
                session.closeAndClearTokenInformation();
            }
        }
        // Forwarded so the Facebook SDK can complete the login flow started by the LoginButton.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the Graph API for the current user; the callback runs asynchronously, fills the
     * user_fb_* fields and then starts fbUserGet.
     */
    private void loginFacebook(final Session session) {
        log_i(TAG, "loginFacebook");
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Results for a session that is no longer the active one are dropped, so a late
                // reply from a closed session does not start the backend check.
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        user_fb_id = user.getId(); // Get facebook ID
                        user_fb_name = user.getName(); // Get facebook name
                        if (user.getBirthday() != null) {
                            // The birthday is set only when the profile exposes one; otherwise it
                            // stays null and a 204 later leads to the step-1 screen.
                            user_fb_birthday = utilities.birthdayFormat(user.getBirthday()); //Get facebook birthday
                            log_i("USER_BIRTHDAY", user_fb_birthday);
                        }
                        user_fb_accessToken = session.getAccessToken(); // Get facebook access token

                        // Get facebook gender
                        try {
                            // Maps male to m and female to f; any other value, or a missing gender
                            // key whose exception is caught below, leaves user_fb_gender as it
                            // was.
                            if (user.getInnerJSONObject().getString("gender").equals("male")) {
                                user_fb_gender = "m";
                                log_i("FB_GENDER", user_fb_gender);
                            } else if (user.getInnerJSONObject().getString("gender").equals("female")) {
                                user_fb_gender = "f";
                                log_i("FB_GENDER", user_fb_gender);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Get facebook user e-mail address
                        try {
                            user_fb_email = user.getInnerJSONObject().getString("email");
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (user.getUsername() == null) {
                                log_i("FB_USERNAME", "null");
                                user_fb_email = user_fb_id + "@facebook.com";
                            } else {
                                log_i("FB_USERNAME", user.getUsername());
                                user_fb_email = user.getUsername() + "@facebook.com";
                            }
                        }
                        // Started after every field above is set, because fbUserGet reads them in
                        // doInBackground.
                        new fbUserGet().execute();
                        log_i("FB_ID", user_fb_id);
                        log_i("FB_NAME", user_fb_name);
                        log_i("FB_EMAIL", user_fb_email);
                    }
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Called right after loginFacebook with the same session; the two requests run independently
     * and neither waits for the other.
     */
    private void myInvitableFriendsRequest(final Session session) {
        // The SDK has no invitable-friends helper: the friends request's callback with that graph path
        Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                log_i(TAG, "myInvitableFriendsRequest - response: " + response);
                // Stores the raw response in the static GlobalClass.response, where other code can
                // read it; this class never reads it back.
                GlobalClass.response = response;
            }
        });
        request.setGraphPath("me/invitable_friends");
        request.executeAsync();
    }

    /**
     * Handles session state changes.
     *
     * @param session   session status.
     * @param state     are the current states.
     * @param exception are the exceptions.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // Both requests run for every opened state reported to the callback; a closed state clears
        // the cached token.
        if (state.isOpened()) { // check if the state is open
            log_i("TAG", "Logged in...");
            if (session != null && session.isOpened()) {
                loginFacebook(session);
                log_i(TAG, "call myInvitableFriendsRequest from SignUp_Login onSessionStateChange()");
                myInvitableFriendsRequest(session);
            }
        } else if (state.isClosed()) {
            log_i("TAG", "Logged out...");
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Get request for login - email plus password.
     */
    private class loginGet extends AsyncTask<Void, Void, String> {
        String api = "LOGIN_GET";
        String email = null;
        String password = null;
        /**
         * Written on the background thread and read in onPostExecute; 0 marks any failure or
         * unexpected code, so onPostExecute sees 0, 200 or 401.
         */
        int status_code;
        URL url;

        public loginGet(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            utilities.createLoadingProgressDialog(login_with_email_loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... params) {
            String results = "null";
            try {
                OkHttpClient client = new OkHttpClient();
                // Connecting waits up to 10 s and each read up to 30 s; a timeout lands in the
                // SocketTimeoutException branch.
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

                url = new URL("https://backend.sample-api.example/api/login/");

                // Credentials.basic Base64-encodes "email:password" behind the Basic scheme, and
                // the result goes in the Authorization header below.
                String credential = Credentials.basic(email, password);

                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .addHeader("Authorization", credential)
                        .build();

                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();

                // Only 200 reads the body; 401 returns api, and any other code is folded into 0
                // with the SW marker so the generic error path handles it.
                switch (status_code) {
                    case 200:
                        results = response.body().string();
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        log_i("JSON", results);
                        break;
                    case 401:
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed. Either login credentials ar incorrect or user has not clicked on authentication link in email that was sent.");
                        break;
                    default:
                        results = "SW";
                        status_code = 0;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {
                status_code = 0;
                log_i("Socket Timeout Exception: ", e.toString());
                results = "CTE";
            } catch (IOException e) {
                status_code = 0;
                log_i("IOException: ", e.toString());
                results = "SW";
            } catch (Exception e) {
                status_code = 0;
                log_i("Exception: ", e.toString());
                results = "SW";
            }
            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            // Runs before any branch, so the call with 1 happens on every outcome.
            utilities.createLoadingProgressDialog(SignUp_LogIn.this.login_with_email_loadingProgressDialog, 1);

            if (results != null) {
                // Branches on status_code rather than results; the 0 case hands the marker string,
                // CTE or SW, to the shared HTTP response dialog.
                switch (status_code) {
                    case 0:
                        utilities.createHttpResponseDialog(status_code, results, SignUp_LogIn.this, 0, SignUp_LogIn.this);
                        break;
                    case 200:
                        // The 200 body is read as a JSON object holding id and norroza_authtoken.
                        String NORROZA_Id = jsonParser.getJSONObjectResults(results, "id");
                        String NORROZA_Authtoken = jsonParser.getJSONObjectResults(results, "norroza_authtoken");
                        SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the stored id, token and login method
                        // are in place before Entrance starts.
                        sharedPreferences.edit().putString("USER_NORROZA_ID", NORROZA_Id)
                                .putString("USER_NORROZA_AUTHTOKEN", NORROZA_Authtoken)
                                .putString("USER_DATA_USER_IS_LOGGED_WITH", "email")
                                .commit();

                        SharedPreferences cacheData = getSharedPreferences("CACHE_DATA", MODE_PRIVATE);
                        String emailListStr = cacheData.getString("CACHE_DATA_LOGIN_EMAIL_LIST", "");
                        log_i(TAG, "emailListStr: " + emailListStr);
                        String[] emailList = emailListStr.split(",");
                        boolean emailAlreadyInList = false;
                        for (int i = 0; i < emailList.length; i++) {
                            if (email.equals(emailList[i])) {
                                emailAlreadyInList = true;
                            }
                        }
                        if (!emailAlreadyInList) {
                            log_i(TAG, "Add new email into cached email list");
                            emailListStr += ",";
                            emailListStr += email;
                            cacheData.edit().putString("CACHE_DATA_LOGIN_EMAIL_LIST", emailListStr).commit();
                        }

                        Intent intent = new Intent(SignUp_LogIn.this, Entrance.class);
                        startActivity(intent);
                        NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
                        // Finishes every tracked activity whose class differs from this one; this
                        // instance is finished separately below, after Entrance has been started.
                        for (Activity activity : norrozaApplication.activities) {
                            if (!activity.getClass().getName().equals(SignUp_LogIn.class.getName())) {
                                activity.finish();
                            }
                        }
                        finish();
                        // Applied right after finish so the switch to Entrance fades.
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    case 401:
                        // A 401 means the server rejected the Basic credentials; a local alert is
                        // shown and the typed fields are kept for another try.
                        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(SignUp_LogIn.this);
                        materialDialog.iconRes(android.R.drawable.ic_dialog_alert);
                        materialDialog.title(getApplicationContext().getResources().getString(R.string.login_failed_title_string));
                        materialDialog.content(getApplicationContext().getResources().getString(R.string.login_failed_message_string));
                        materialDialog.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
                        materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
                        materialDialog.buttonRippleColorRes(R.color.dialogRipple);
                        materialDialog.show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks a Facebook identity against the backend using the id, access token and email set by
     * loginFacebook; the response code decides between logging in, reporting an error or starting
     * sign-up.
     */
    private class fbUserGet extends AsyncTask<Void, Void, String> {
        String api = "FB_USER_GET";
        /**
         * 0 marks any failure; otherwise it holds 200, 202, 204 or 401.
         */
        int status_code;
        URL url;

        @Override
        protected void onPreExecute() {
            utilities.createLoadingProgressDialog(login_with_fb_loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... params) {
            String results = "null";

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

                // Built from the fields loginFacebook set before starting this task.
                url = new URL("https://backend.sample-api.example/api/fbuser/" + user_fb_id +
                        "/?access_token=" + user_fb_accessToken +
                        "&email=" + user_fb_email);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .build();

                com.squareup.okhttp.Response response = client.newCall(request).execute();
                status_code = response.code();

                // Unlike loginGet, 202 and 204 are also expected outcomes, each returning api as
                // its marker.
                switch (status_code) {
                    case 200:
                        results = response.body().string();
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "The facebook user's credentials are valid and he is on NORROZA already.");
                        log_i("JSON", results);
                        break;
                    case 401:
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "The access_token is either invalid, has expired or does not match the user id.");
                        break;
                    case 202:
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "The user has an activated email account on Norroza already");
                        break;
                    case 204:
                        results = api;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA");
                        break;
                    default:
                        results = "SW";
                        status_code = 0;
                        log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }

            } catch (SocketTimeoutException e) {
                status_code = 0;
                log_i("Socket Timeout Exception: ", e.toString());
                results = "CTE";
            } catch (Exception e) {
                status_code = 0;
                log_i("HTTPPOST_EXCEPTION: ", e.toString());
                results = "SW";
            }

            return results;
        }

        @Override
        protected void onPostExecute(String results) {
            log_i("USER_FB_ID_SIGN_SIGN_UP", user_fb_id);

            utilities.createLoadingProgressDialog(login_with_fb_loadingProgressDialog, 1);

            if (results != null) {
                switch (status_code) {
                    case 0:
                        // Failure paths clear the Facebook token so the next attempt starts a
                        // fresh login.
                        if (Session.getActiveSession() != null) {
                            Session.getActiveSession().closeAndClearTokenInformation();
                        }
                        utilities.createHttpResponseDialog(status_code, results, SignUp_LogIn.this, 0, SignUp_LogIn.this);
                        break;
                    case 200:
                        try {
                            // The 200 body is a JSON array whose first element holds id and
                            // norroza_authtoken; a malformed body is only logged, leaving the user
                            // on this screen with the session still open.
                            JSONArray jsonArray = new JSONArray(results);
                            JSONObject jsonObject = new JSONObject(jsonArray.getString(0));
                            user_NORROZA_id = jsonObject.getString("id");
                            user_NORROZA_authtoken = jsonObject.getString("norroza_authtoken");

                            log_i("NORROZA_USER_ID", user_NORROZA_id);

                            NorrozaApplication norrozaApplication = (NorrozaApplication) getApplication();
                            // Other tracked activities finish before the login is stored and
                            // Entrance starts; this instance finishes last.
                            for (Activity activity : norrozaApplication.activities) {
                                if (!activity.getClass().getName().equals(SignUp_LogIn.class.getName())) {
                                    activity.finish();
                                }
                            }
                            Intent intent = new Intent(SignUp_LogIn.this, Entrance.class);

                            SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                            // Besides the backend id and token, records the Facebook id and email
                            // and marks the login method as fb.
                            sharedPreferences.edit().putString("USER_NORROZA_ID", user_NORROZA_id)
                                    .putString("USER_NORROZA_AUTHTOKEN", user_NORROZA_authtoken)
                                    .putString("USER_FB_ID", user_fb_id)
                                    .putString("USER_FB_EMAIL", user_fb_email)
                                    .putString("USER_DATA_USER_IS_LOGGED_WITH", "fb")
                                    .commit();

                            startActivity(intent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 401:
                        if (Session.getActiveSession() != null) {
                            Session.getActiveSession().closeAndClearTokenInformation();
                        }
                        utilities.createHttpResponseDialog(status_code, results, SignUp_LogIn.this, 0, SignUp_LogIn.this);
                        break;
                    case 202:
                        // A 202 clears the session and shows its own dialog instead of the generic
                        // HTTP response one.
                        if (Session.getActiveSession() != null) {
                            Session.getActiveSession().closeAndClearTokenInformation();
                        }
                        utilities.createFBUserGetResponse_202_Dialog(SignUp_LogIn.this);
                        break;
                    case 204:
                        Bundle bundle = new Bundle();
                        Intent intent;
                        // With both gender and birthday known, everything goes to
                        // SignUp_WithFB_Step_1_b; otherwise SignUp_WithFB_Step_1 gets whichever of
                        // the two exists. E.g. gender m with no birthday goes to step 1 with
                        // USER_FB_GENDER set.
                        if (user_fb_gender != null && user_fb_birthday != null) {
                            intent = new Intent(SignUp_LogIn.this, SignUp_WithFB_Step_1_b.class);
                            bundle.putString("USER_FB_ID", user_fb_id);
                            bundle.putString("USER_FB_NAME", user_fb_name);
                            bundle.putString("USER_FB_GENDER", user_fb_gender);
                            bundle.putString("USER_FB_BIRTHDAY", user_fb_birthday);
                            bundle.putString("USER_FB_EMAIL", user_fb_email);
                            bundle.putString("USER_FB_ACCESSTOKEN", user_fb_accessToken);
                        } else {
                            intent = new Intent(SignUp_LogIn.this, SignUp_WithFB_Step_1.class);
                            bundle.putString("USER_FB_ID", user_fb_id);
                            bundle.putString("USER_FB_NAME", user_fb_name);
                            bundle.putString("USER_FB_EMAIL", user_fb_email);
                            bundle.putString("USER_FB_ACCESSTOKEN", user_fb_accessToken);
                            if (user_fb_gender != null) {
                                bundle.putString("USER_FB_GENDER", user_fb_gender);
                            } else if (user_fb_birthday != null) {
                                bundle.putString("USER_FB_BIRTHDAY", user_fb_birthday);
                            }
                        }
                        intent.putExtras(bundle);
                        // Uses request code 27; the result returns through onActivityResult, which
                        // closes the session when the result code is 27.
                        startActivityForResult(intent, 27);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
