/*
 * Shows and edits the user's own profile. On creation it fetches the user record with Basic
 * authentication, caches it in the USER_DATA preferences, and only then reveals the page; editing
 * screens report back through onActivityResult, which rereads those preferences. A new picture
 * from camera or gallery is decoded at reduced size, turned upright, scaled to 500 pixels wide
 * when larger, saved as JPEG in a temp file and posted as multipart form data. Linking Facebook
 * chains a login, a Graph /me request, fbUserGet and, only on a 204 answer, fbupgradePost. The
 * temp files exist only after storage permission is granted.
 */
package com.norroza.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The four AsyncTask subclasses do their network or file work in doInBackground and hand results
 * back through fields such as status_code, which onPostExecute reads on the main thread.
 * galleryPictrueNotInSDCardGet also writes the activity's own picturePath from its background
 * thread. Inherited helpers (utilities, jsonParser, the title bar views and loadingProgressDialog)
 * are used throughout, so initTitleBar must bind the title bar views before onCreate touches them.
 */
public class Settings_OwnProfile extends NorrozaBaseActivity {
    /**
     * Tag for most log_i calls in this class; several calls pass their own literal tag instead,
     * and fbUserGet and fbupgradePost each declare their own TAG that hides this one inside those
     * tasks.
     */
    private final String TAG = "SETTINGS_OWNPROFILE";

    /**
     * Created in onCreate with statusCallback, then fed every lifecycle call (resume, pause,
     * destroy, save state and activity result) so the Facebook SDK can keep its session in step
     * with this activity. A lifecycle method that skips it would leave the session unaware of that
     * event.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Forwards every session change the helper reports to onSessionStateChange. Account linking
     * only starts there when isConnectToFacebookClicked is set, so a session the helper reports
     * without a tap on the connect row does not link anything.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    //Relative Layout
    private RelativeLayout mainRelativeLayout;

    //Image view
    private ImageView userPictureImageView;
    private ImageView basicInfoCountryFlagImageView;
    private ImageView editBasicInfoImageView;
    private ImageView editLanguagesImageView;
    private ImageView creditsReputationInfoImageView;
    private ImageView editLocationImageView;

    //Text view
    private TextView basicInfoNameTextView;
    private TextView basicInfoCountryTextView;
    private TextView languagesNativeTextView;
    private TextView languagesSpokenTextView;
    private TextView languagesInterestedTextView;
    private TextView creditsReputationCreditsTextView;
    private TextView creditsReputationReputationTextView;
    private TextView creditsReputationInformationTextView;
    private TextView locationCityTextView;
    private TextView locationCountryTextView;

    //Facebook
    private LinearLayout facebookLinearLayout;
    private LinearLayout facebookConnectLinearLayout;
    private TextView facebookMessageTextView;

    /**
     * Request codes for startActivityForResult. All four values differ, which lets
     * onActivityResult pick its branch from requestCode alone. The two edit codes are public; the
     * two picture codes are private.
     */
    private final int CHOOSE_PICTURE_FROM_CAMERA_ACTION = 1;
    private final int CHOOSE_PICTURE_FROM_GALLERY_ACTION = 2;
    public final int EDIT_BASIC_INFO_ACTION = 3;
    public final int EDIT_LANGUAGES_ACTION = 4;

    /**
     * Fixed-name temp files: the raw camera capture, the copied gallery image, and the resized
     * JPEG for each source. Because the names never change, each new picture overwrites the last
     * one. They are assigned only once storage permission is known to be granted (in onCreate,
     * onResume or onRequestPermissionsResult) and stay null until then.
     */
    private File cameraFile;
    private File galleryFile;
    private File resizeCameraFile;
    private File resizeGalleryFile;

    //User data
    private String userId;
    /**
     * Auth token read from preferences; it is sent as the password half of the HTTP Basic
     * credential, with userId as the user name, in userGet, profilePicturePost and fbupgradePost.
     * Both default to an empty string when the preference is missing.
     */
    private String password;
    /**
     * Parallel resource arrays: the name at index i belongs to the code at index i. Every lookup
     * in this class scans a code array for a match and then shows the name at the same index, so
     * the arrays must keep equal length and matching order.
     */
    private String[] languagesName;
    private String[] languagesCode;
    private String[] countriesName;
    private String[] countriesCode;
    private String user_name;
    /**
     * Facebook user id. Set from the server record in userGet, from the Graph response in
     * linkAccountToFacebook, and reset to the string "null" when linking is refused or cancelled.
     * The picture dialog compares it to "null" to decide whether to offer the Facebook picture.
     */
    private String user_fb_id;
    private String user_fb_accessToken;
    private String user_profile_pic;
    private String[] user_spoken_languages;
    private String[] user_interested_languages;
    private String user_native_language;
    private String user_birthday;
    private String user_assoc_country;
    private String user_location_city;
    private String user_location_country;
    private String user_credits;
    private String user_reputation;
    private String user_level;
    private String user_points_to_go;
    private String membership_type;
    private String membership_expiration;

    //Bitmap
    private Bitmap uploloadBitmap = null;

    //Picture path
    private String picturePath = null;

    /**
     * Package-private flags, false until proven otherwise. Below API level M they are set true
     * directly; from M upward they follow checkSelfPermission and onRequestPermissionsResult. The
     * picture dialog offers the camera only when both are true together with a device camera.
     */
    boolean isStoragePermissionGranted;
    boolean isCameraPermissionGranted;

    /**
     * Set when the user taps the connect row and cleared by onSessionStateChange right before
     * linking, so only a login the user started here leads to linkAccountToFacebook, and a later
     * open-state callback for the same session does not start a second link.
     */
    private boolean isConnectToFacebookClicked = false;

    /**
     * Setup order matters: the title bar is bound before it is configured, the temp files are
     * created only if storage permission is already granted, the page stays hidden until userGet
     * succeeds, and the Facebook helper is created last with the saved state so it can restore a
     * session.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this activity in the application's activity list; onDestroy removes it again,
        // so every created instance leaves the list when destroyed.
        norrozaApplication.activities.add(this);
        setContentView(R.layout.activity_settings_basic_info);

        // Must run before the title bar text and buttons are set further down, since those fields
        // are only bound here.
        initTitleBar();

        //Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API level M storage access is a runtime permission. When it is missing, either
            // the rationale dialog is shown or a request goes out with code 5, which
            // onRequestPermissionsResult matches to create the temp files. Either way the flag
            // stays false here and no file fields are set yet.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - NOT GRANTED");

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                    // The rationale dialog path sends no request from here; onResume later notices
                    // a grant made in the meantime and creates the files then.
                    utilities.createPermissionExplanationDialog(this);

                } else {
                    // No explanation needed, we can request the permission.
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                    // Request code 5 is the storage code; the camera permission uses 0, and
                    // onRequestPermissionsResult switches on these two values.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            5);
                }
            } else {
                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - GRANTED");
                isStoragePermissionGranted = true;
            }
        } else {
            // Below API level M the manifest grant is enough, so the flag is set without asking.
            isStoragePermissionGranted = true;
        }

        // Without the permission the four file fields stay null; deletePictureFile is then skipped
        // in onDestroy because exists() on a null field would throw.
        if (isStoragePermissionGranted) {
            //Create File
            if (utilities.isExternalStorageAvailable()) {
                // The temp folder is created first so the File objects built below point into a
                // directory that exists when the camera or the resize step writes to them.
                utilities.createNorrozaExternalTempFolder();
                cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBICAMERA_.jpg");
                galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIGALLERY_.jpg");
                resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIQCAMERARE_.jpg");
                resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIQGALLERYRE_.jpg");
            } else {
                // Fallback when external storage is unavailable: the helper returns files in
                // app-internal storage under the same names, so the rest of the code does not care
                // which storage holds them.
                cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBICAMERA_.jpg");
                galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIGALLERY_.jpg");
                resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIQCAMERARE_.jpg");
                resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIQGALLERYRE_.jpg");
            }
        }

        //Get user data from shared preferences
        SharedPreferences preferences_userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Both values come from the USER_DATA preferences; an empty default means no stored login,
        // and the requests below would then send an empty Basic credential.
        userId = preferences_userData.getString("USER_NORROZA_ID", "");   //USER ID
        password = preferences_userData.getString("USER_NORROZA_AUTHTOKEN", "");  //USER PASSWORD (Token)

        //Languages array from string
        languagesName = getApplicationContext().getResources().getStringArray(R.array.languages_name);
        // Loaded once per creation; the lookups in onActivityResult and userGet rely on these
        // arrays being filled before any result arrives.
        languagesCode = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);
        countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name);
        countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);

        // The right title bar button is hidden and the left one becomes a back arrow that simply
        // finishes the activity.
        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_basic_info));
        titleBarRightButton.setVisibility(ImageView.INVISIBLE);
        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);

        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This inherited dialog is shared by userGet and profilePicturePost; fbUserGet and
        // galleryPictrueNotInSDCardGet build their own instead.
        loadingProgressDialog = new LoadingProgressDialog(this);

        mainRelativeLayout = (RelativeLayout) findViewById(R.id.settings_basic_info_main_relativeLayout);
        userPictureImageView = (ImageView) findViewById(R.id.settings_basic_info_user_pic_imageview);
        basicInfoCountryFlagImageView = (ImageView) findViewById(R.id.settings_basic_info_basic_info_country_flag_imageview);
        editBasicInfoImageView = (ImageView) findViewById(R.id.settings_basic_info_basic_info_edit_imageview);
        editLanguagesImageView = (ImageView) findViewById(R.id.settings_basic_info_languages_edit_imageview);
        creditsReputationInfoImageView = (ImageView) findViewById(R.id.settings_basic_info_credits_reputation_info_imageview);
        basicInfoNameTextView = (TextView) findViewById(R.id.settings_basic_info_basic_info_name_content_textview);
        basicInfoCountryTextView = (TextView) findViewById(R.id.settings_basic_info_basic_info_country_content_textview);
        languagesNativeTextView = (TextView) findViewById(R.id.settings_basic_info_languages_native_content_textview);
        languagesSpokenTextView = (TextView) findViewById(R.id.settings_basic_info_languages_spoken_content_textview);
        languagesInterestedTextView = (TextView) findViewById(R.id.settings_basic_info_languages_interested_content_textview);
        creditsReputationCreditsTextView = (TextView) findViewById(R.id.settings_basic_info_credits_reputation_credtis_content_textview);
        creditsReputationReputationTextView = (TextView) findViewById(R.id.settings_basic_info_credits_reputation_reputation_content_textview);
        creditsReputationInformationTextView = (TextView) findViewById(R.id.settings_basic_info_credits_reputation_information_textview);

        editLocationImageView = (ImageView) findViewById(R.id.settings_basic_info_location_edit_imageview);
        locationCityTextView = (TextView) findViewById(R.id.settings_basic_info_location_city_content_textview);
        locationCountryTextView = (TextView) findViewById(R.id.settings_basic_info_location_country_content_textview);

        facebookLinearLayout = (LinearLayout) findViewById(R.id.settings_basic_info_facebook_linearlayout);
        facebookMessageTextView = (TextView) findViewById(R.id.settings_basic_info_facebook_message_textview);
        facebookConnectLinearLayout = (LinearLayout) findViewById(R.id.settings_basic_info_facebook_connect_linearlayout);

        // Hidden until userGet succeeds with 200; on any failure it stays hidden and only the
        // response dialog is shown.
        mainRelativeLayout.setVisibility(RelativeLayout.INVISIBLE);

        // Builds the picture-source dialog fresh on each tap. It first rechecks both permissions,
        // then chooses one of four item lists: the Facebook entry appears when user_fb_id is not
        // "null", the camera entry when the device has a camera and both permissions are already
        // granted. A permission request started here does not reopen the dialog; the user must tap
        // again after granting.
        userPictureImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked on every tap rather than once, so the result always matches the current
                // device.
                final boolean hasCamera = utilities.checkDeviceCamera(getApplicationContext());
                MaterialDialog.Builder materialDialog;

                materialDialog = new MaterialDialog.Builder(Settings_OwnProfile.this);
                materialDialog.iconRes(R.drawable.ic_menu_gallery);
                materialDialog.title(getApplicationContext().getResources().getString(R.string.settings_basic_info_set_picture_string));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Rechecked here because the permission can be granted or revoked after
                    // onCreate ran. If it is granted now, the flag becomes true, but the temp
                    // files are created only by onCreate, onResume or onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(Settings_OwnProfile.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - NOT GRANTED");

                        if (ActivityCompat.shouldShowRequestPermissionRationale(Settings_OwnProfile.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                            utilities.createPermissionExplanationDialog(Settings_OwnProfile.this);

                        } else {
                            // No explanation needed, we can request the permission.
                            NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                            ActivityCompat.requestPermissions(Settings_OwnProfile.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    5);
                        }
                    } else {
                        NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - GRANTED");
                        isStoragePermissionGranted = true;
                    }

                    // Camera permission follows the same pattern as storage but uses request code
                    // 0, which onRequestPermissionsResult maps to isCameraPermissionGranted.
                    if (ContextCompat.checkSelfPermission(Settings_OwnProfile.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        NorrozaApplication.log_i(TAG, "checkSelfPermission CAMERA - NOT GRANTED");

                        if (ActivityCompat.shouldShowRequestPermissionRationale(Settings_OwnProfile.this,
                                Manifest.permission.CAMERA)) {

                            NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                            utilities.createPermissionExplanationDialog(Settings_OwnProfile.this);

                        } else {
                            // No explanation needed, we can request the permission.
                            NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                            ActivityCompat.requestPermissions(Settings_OwnProfile.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    0);
                        }
                    } else {
                        NorrozaApplication.log_i(TAG, "checkSelfPermission CAMERA - GRANTED");
                        isCameraPermissionGranted = true;
                    }
                } else {
                    // Below API level M both permissions come from the manifest, so both flags are
                    // simply set.
                    isStoragePermissionGranted = true;
                    isCameraPermissionGranted = true;
                }

                // user_fb_id is compared with the literal string "null", which is the value this
                // class stores when no Facebook account is linked. Example: with user_fb_id "null"
                // and a camera available, the list holds camera and gallery only.
                if(!user_fb_id.equals("null")) {
                    // All three conditions must hold for the camera entry; for instance a device
                    // camera with storage still denied drops to the list without the camera.
                    if(hasCamera && isCameraPermissionGranted && isStoragePermissionGranted) {
                        // Labels come from string resources, and the selection handler compares by
                        // label rather than by position, so the order of this array can change
                        // without breaking the handler.
                        final CharSequence[] items_with_facebook = {
                                getApplicationContext().getResources().getString(R.string.settings_basic_info_facebook_string),
                                getApplicationContext().getResources().getString(R.string.camera_string),
                                getApplicationContext().getResources().getString(R.string.gallery_string)
                        };

                        materialDialog.items(items_with_facebook);
                        materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                        materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // Matching on the label text makes the handler independent of item
                                // order; the same pattern is used in all four lists.
                                if (items_with_facebook[which].equals(getApplicationContext().getResources().getString(R.string.settings_basic_info_facebook_string))) {
                                    // Chooses the Facebook picture: the upload task is started
                                    // with isUploadPicture false and no path, so it sends a form
                                    // field instead of a file.
                                    new profilePicturePost(false, null).execute();
                                } else if (items_with_facebook[which].equals(getApplicationContext().getResources().getString(R.string.camera_string))) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera app writes the full-size photo into cameraFile
                                    // through EXTRA_OUTPUT; the camera branch of onActivityResult
                                    // reads that file and ignores the returned intent data.
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                                    startActivityForResult(cameraIntent, CHOOSE_PICTURE_FROM_CAMERA_ACTION);
                                } else if (items_with_facebook[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string))) {
                                    //Select picture from gallery
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    galleryIntent.setType("image/*");
                                    // Wrapping the pick intent in a chooser lets the user pick
                                    // which gallery app answers; the result returns under
                                    // CHOOSE_PICTURE_FROM_GALLERY_ACTION.
                                    startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), CHOOSE_PICTURE_FROM_GALLERY_ACTION);
                                }
                            }
                        });
                    }
                    else {
                        // Same Facebook list without the camera entry, used when there is no
                        // camera or either permission is missing.
                        final CharSequence[] items_with_facebook_without_camera = {
                                getApplicationContext().getResources().getString(R.string.settings_basic_info_facebook_string),
                                getApplicationContext().getResources().getString(R.string.gallery_string)
                        };

                        materialDialog.items(items_with_facebook_without_camera);
                        materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                        materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                if (items_with_facebook_without_camera[which].equals(getApplicationContext().getResources().getString(R.string.settings_basic_info_facebook_string))) {
                                    new profilePicturePost(false, null).execute();
                                } else if (items_with_facebook_without_camera[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string))) {
                                    //Select picture from gallery
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    galleryIntent.setType("image/*");
                                    startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), CHOOSE_PICTURE_FROM_GALLERY_ACTION);
                                }
                            }
                        });
                    }
                }
                else {
                    // No linked Facebook account, so only local sources are offered.
                    if(hasCamera && isCameraPermissionGranted && isStoragePermissionGranted) {
                        final CharSequence[] items = {
                                getApplicationContext().getResources().getString(R.string.camera_string),
                                getApplicationContext().getResources().getString(R.string.gallery_string)
                        };

                        materialDialog.items(items);
                        materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                        materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                if (items[which].equals(getApplicationContext().getResources().getString(R.string.camera_string))) {
                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                                    startActivityForResult(cameraIntent, CHOOSE_PICTURE_FROM_CAMERA_ACTION);
                                } else if (items[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string))) {
                                    //Select picture from gallery
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    galleryIntent.setType("image/*");
                                    startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), CHOOSE_PICTURE_FROM_GALLERY_ACTION);
                                }
                            }
                        });
                    }
                    else {
                        // Fallback list with the gallery as the only choice; the handler below
                        // still compares the label before starting the picker.
                        final CharSequence[] items_without_camera = {
                                getApplicationContext().getResources().getString(R.string.gallery_string)
                        };

                        materialDialog.items(items_without_camera);
                        materialDialog.listSelector(R.drawable.custom_ripple_background_white);
                        materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                if (items_without_camera[which].equals(getApplicationContext().getResources().getString(R.string.gallery_string))) {
                                    //Select picture from gallery
                                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    galleryIntent.setType("image/*");
                                    startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), CHOOSE_PICTURE_FROM_GALLERY_ACTION);
                                }
                            }
                        });
                    }
                }

                // Shows whichever list was configured above; the item callback is the only thing
                // that starts a picture action.
                materialDialog.show();
            }
        });

        // Passes the current name, birthday and country code to the edit screen. When it returns
        // RESULT_OK, onActivityResult rereads these values from preferences rather than from the
        // returned intent.
        editBasicInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editBasicInfoIntent = new Intent(Settings_OwnProfile.this, Settings_EditBasicInfo.class);
                editBasicInfoIntent.putExtra("USER_NAME", user_name);
                editBasicInfoIntent.putExtra("USER_BIRTHDAY", user_birthday);
                editBasicInfoIntent.putExtra("USER_COUNTRY_CODE", user_assoc_country);
                startActivityForResult(editBasicInfoIntent, EDIT_BASIC_INFO_ACTION);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // The extra tells the languages screen it was opened from here; its result refreshes the
        // spoken and interested language lines from preferences.
        editLanguagesImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent languagesIntent = new Intent(Settings_OwnProfile.this, Settings_Languages.class);
                languagesIntent.putExtra("START_FROM_SETTINGS_BASIC_INFO", true);
                startActivityForResult(languagesIntent, EDIT_LANGUAGES_ACTION);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Opens the same editing screen with the same extras and request code as the basic info
        // button, so both return through the EDIT_BASIC_INFO_ACTION branch, which also refreshes
        // the location fields.
        editLocationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editBasicInfoIntent = new Intent(Settings_OwnProfile.this, Settings_EditBasicInfo.class);
                editBasicInfoIntent.putExtra("USER_NAME", user_name);
                editBasicInfoIntent.putExtra("USER_BIRTHDAY", user_birthday);
                editBasicInfoIntent.putExtra("USER_COUNTRY_CODE", user_assoc_country);
                startActivityForResult(editBasicInfoIntent, EDIT_BASIC_INFO_ACTION);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Shows an informational dialog whose custom layout is filled before showing. The minimum
        // credits value comes from preferences and defaults to the string "0" when no
        // configuration value has been stored.
        creditsReputationInfoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog materialDialog;
                materialDialog = new MaterialDialog.Builder(Settings_OwnProfile.this)
                        .customView(R.layout.custom_credits_and_reputation_information_layout,
                                true)
                        .positiveText(getApplicationContext().getResources().getString(android.R.string.ok))
                        .positiveColorRes(R.color.dialogActionTextPositive)
                        .buttonRippleColorRes(R.color.dialogRipple)
                        .build();

                TextView creditsTextView = (TextView) materialDialog.getCustomView().findViewById(R.id.custom_credits_and_reputation_layout_credits_content_textview);
                TextView reputationTextView = (TextView) materialDialog.getCustomView().findViewById(R.id.custom_credits_and_reputation_layout_reputation_content_textview);

                //Get user data from shared preferences
                SharedPreferences preferences_userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                String  minCredits = preferences_userData.getString("CONFIGURATION_DATA_MIN_POINTS_NEEDED", "0");

                // The credits text is a format string that takes the minimum credits as its
                // argument; the reputation text takes no arguments.
                creditsTextView.setText(getApplicationContext().getResources().getString(R.string.settings_basic_info_credits_information_string, minCredits));
                reputationTextView.setText(getApplicationContext().getResources().getString(R.string.settings_basic_info_reputation_information_string));

                materialDialog.show();
                NorrozaApplication.log_i("creditsReputationInfoImageView", "CLICK!!!");
            }
        });

        creditsReputationInformationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Loads the profile; its onPreExecute opens the shared loading dialog and onPostExecute
        // fills the views and reveals the page.
        new userGet().execute();

        // For Facebook
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        // Passing the saved state lets the Facebook helper restore its session after a recreation.
        uiHelper.onCreate(savedInstanceState);
    }

    //Init Title Bar
    private void initTitleBar() {
        // Binds the inherited title bar fields from the custom title bar layout; onCreate
        // configures text and buttons afterwards, so this must run first.
        titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
        titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
        titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
        titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity start, paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Besides resuming the Facebook helper, this catches a storage grant that happened while the
     * activity was not in front, for example after the rationale dialog. The flag check makes the
     * file setup run only on the first resume that sees the grant.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // Only the transition from not granted to granted creates the files, so later
                // resumes do not reassign them.
                if (!isStoragePermissionGranted) {
                    isStoragePermissionGranted = true;

                    //Create File
                    if (utilities.isExternalStorageAvailable()) {
                        utilities.createNorrozaExternalTempFolder();
                        cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBICAMERA_.jpg");
                        galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIGALLERY_.jpg");
                        resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIQCAMERARE_.jpg");
                        resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIQGALLERYRE_.jpg");
                    } else {
                        cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBICAMERA_.jpg");
                        galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIGALLERY_.jpg");
                        resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIQCAMERARE_.jpg");
                        resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIQGALLERYRE_.jpg");
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the Facebook helper's pause in step with the activity.
        uiHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the analytics period started in onStart.
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Cleans up temp files and the last upload bitmap, unregisters the activity from the
     * application list, and lets the Facebook helper release its resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The file fields are assigned only after storage permission is granted; the flag guards
        // deletePictureFile from touching null fields.
        if(isStoragePermissionGranted) {
            deletePictureFile();
        }
        // The upload bitmap is kept in a field only so it can be recycled here; the preview
        // bitmaps are recycled right after use.
        if(uploloadBitmap != null && !uploloadBitmap.isRecycled()) {
            uploloadBitmap.recycle();
        }
        norrozaApplication.activities.remove(this);
        uiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Lets the Facebook helper store its session state so onCreate can restore it.
        uiHelper.onSaveInstanceState(bundle);
    }

    /**
     * Dispatches on requestCode, but only for RESULT_OK; cancelled picks and edits leave every
     * field and view as they were. The Facebook helper receives every result at the end, including
     * non-OK ones and request codes this method does not handle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences preferences_userData;
        if (resultCode == RESULT_OK) {
            NorrozaApplication.log_i("onActivityResult", "RESULT_OK");

            // Camera branch: reads the photo the camera app wrote to cameraFile, shrinks it,
            // writes a JPEG to resizeCameraFile and starts the upload.
            if (requestCode == CHOOSE_PICTURE_FROM_CAMERA_ACTION) {
                NorrozaApplication.log_i("onActivityResult", "CHOOSE_PICTURE_FROM_CAMERA_ACTION");

                File file = cameraFile;
                Uri uri = Uri.fromFile(file);
                // picturePath first points at the raw capture for decoding and is later switched
                // to the resized file before the upload starts.
                picturePath = file.getAbsolutePath();
                File resizeFile = resizeCameraFile;

                //First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, options);

                int sampleSize = 1;
                // Integer division makes the sample size jump in steps: width 1000 gives 1000 /
                // 500 * 2 = 4, width 999 gives 1 * 2 = 2, and widths up to 500 keep 1.
                if (options.outWidth > 500) {
                    sampleSize = options.outWidth / 500 * 2;
                }

                final BitmapFactory.Options viewBounds = new BitmapFactory.Options();
                viewBounds.inInputShareable = true;
                viewBounds.inPurgeable = true;
                // Only inSampleSize shapes the decoded size; a sample size of 4 turns a
                // 1000-pixel-wide image into about 250 pixels wide.
                viewBounds.inSampleSize = sampleSize;

                Bitmap previewBitmap = BitmapFactory.decodeFile(picturePath, viewBounds);

                //Rotate or Scale
                int angle = 0;

                // The angle comes from the helper given the file URI and path; 0 means the photo
                // needs no rotation.
                angle = utilities.getCameraPhotoOrientation(Settings_OwnProfile.this, uri, picturePath);

                Matrix matrix = new Matrix();
                if (angle != 0) {
                    // Rotation is added to the matrix before scaling, so the scale below applies
                    // to the rotated result.
                    matrix.postRotate(angle);
                }

                // If the decode returned null, getWidth throws inside this try, so the failure is
                // only logged and no upload starts.
                try {
                    if (previewBitmap.getWidth() > 500) {
                        // The factor uses the decoded width before rotation, applied to both axes
                        // to keep proportions. Example: an 800 by 600 preview rotated 90 degrees
                        // becomes 600 by 800, then scaled by 500 / 800 = 0.625 to 375 by 500.
                        matrix.postScale(((float) 500) / previewBitmap.getWidth(), ((float) 500) / previewBitmap.getWidth());
                    }

                    // Filtering is on, which smooths the scaled pixels; the result replaces any
                    // earlier upload bitmap in the field.
                    uploloadBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);

                    FileOutputStream fileOutputStream = new FileOutputStream(resizeFile);

                    // JPEG quality 70 is written into the resize file, which is the file the
                    // upload sends.
                    uploloadBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
                    picturePath = resizeFile.getAbsolutePath();

                    // The upload task receives the resized path and isUploadPicture true, so it
                    // attaches that file as the picture part.
                    new profilePicturePost(true, picturePath).execute();
                } catch (Exception e) {
                    NorrozaApplication.log_i("Exception", e.toString());
                }

                // Only the preview is recycled here; the upload bitmap stays alive until
                // onDestroy.
                if (previewBitmap != null) {
                    previewBitmap.recycle();
                }

                // Set once the resize step has run, whether or not it succeeded, and before the
                // upload's answer arrives.
                norrozaApplication.isProfilePictureChanged = true;
            } else if (requestCode == CHOOSE_PICTURE_FROM_GALLERY_ACTION) {
                NorrozaApplication.log_i("onActivityResult", "CHOOSE_PICTURE_FROM_GALLERY_ACTION");

                Uri uri = data.getData();
                // For file URIs the URI path is a filesystem path; for content URIs this file
                // usually does not exist, which sends control to the query below.
                File file = new File(uri.getPath());

                //If file has existed in phone, just use the file
                if (file.exists()) {
                    picturePath = file.getAbsolutePath();
                    createResizeGalleryPictureAndAttachIt(uri);
                }
                //Otherwise, download file to phone
                else {
                    // Asks the provider for the file path and the display name in one query.
                    String[] filePathColum = {MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
                    Cursor c = getContentResolver().query(uri, filePathColum, null, null, null);

                    //Pictures of the stock gallery provider are read through the Google gallery provider
                    if(uri.toString().startsWith("content://com.android.gallery3d.provider")) {uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));}

                    // A null cursor means the provider gave no answer, and nothing else happens
                    // for this pick.
                    if (c != null) {
                        c.moveToFirst();
                        // The DATA column index is read before the provider check; it is used only
                        // in the non-gallery-provider branch.
                        int columnIndex = c.getColumnIndex(filePathColum[0]);
                        // For these provider URIs the image is copied through a background stream
                        // instead of read by path, and only when the cursor reports a DISPLAY_NAME
                        // column; otherwise the pick is silently dropped.
                        if(uri.toString().startsWith("content://com.google.android.gallery3d") || uri.toString().startsWith("content://com.sec.android.gallery3d")) {
                            int columnNameIndex = c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                            if(columnNameIndex != -1) {
                                // The task copies the image into galleryFile, sets picturePath,
                                // and then calls the resize and upload step itself.
                                new galleryPictrueNotInSDCardGet(uri).execute();
                            }
                        }
                        else {
                            // Other providers expose a readable path in the DATA column, which the
                            // resize step decodes directly.
                            picturePath = c.getString(columnIndex);
                            createResizeGalleryPictureAndAttachIt(uri);
                        }
                    }
                }
            } else if (requestCode == EDIT_BASIC_INFO_ACTION) {
                // Refreshes name, country and location from preferences after the editing screen
                // returns; the editing screen is expected to have stored them under these keys.
                NorrozaApplication.log_i("onActivityResult", "EDIT_BASIC_INFO_ACTION");

                preferences_userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                // Empty defaults leave an empty label and an empty country code, which matches no
                // country and so keeps the previous country text.
                user_name = preferences_userData.getString("USER_NAME", "");
                user_birthday = preferences_userData.getString("USER_BIRTHDAY", "");
                user_assoc_country = preferences_userData.getString("USER_ASSOC_COUNTRY", "");
                user_location_city = preferences_userData.getString("USER_LOCATION_CITY", "");
                user_location_country = preferences_userData.getString("USER_LOCATION_COUNTRY", "");

                NorrozaApplication.log_i(TAG, "user_location_city: "+user_location_city);
                NorrozaApplication.log_i(TAG, "user_location_country: "+user_location_country);

                basicInfoNameTextView.setText(user_name);

                // Linear scan of the code array; the loop does not break, so with duplicate codes
                // the last match wins, and no match leaves the old label.
                for (int i = 0; i < countriesCode.length; i++) {
                    if (user_assoc_country.equals(countriesCode[i])) {
                        basicInfoCountryTextView.setText(countriesName[i]);
                    }
                }

                // The flag image is set from the country code even when no name was found above.
                utilities.setCountryFlag(user_assoc_country, basicInfoCountryFlagImageView);

                locationCityTextView.setText(user_location_city);

                // Second scan that also updates the location country from the same code array; a
                // location country code with no match keeps the old text.
                for (int i = 0; i < countriesCode.length; i++) {
                    if (user_assoc_country.equals(countriesCode[i])) {
                        basicInfoCountryTextView.setText(countriesName[i]);
                    }

                    if (user_location_country.equals(countriesCode[i])) {
                        locationCountryTextView.setText(countriesName[i]);
                    }
                }
            } else if (requestCode == EDIT_LANGUAGES_ACTION) {
                // Rebuilds the spoken and interested language lines from the JSON lists the
                // languages screen stored.
                NorrozaApplication.log_i("onActivityResult", "EDIT_LANGUAGES_ACTION");

                preferences_userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);

                // The "{}" default is used when nothing was stored; the count below then decides
                // between building a list and showing "none".
                String user_spoken_languagesJson = preferences_userData.getString("USER_SPOKEN_LANGUAGES_JSON", "{}");
                String user_interested_languagesJson = preferences_userData.getString("USER_INTERESTED_LANGUAGES_JSON", "{}");
                int spokenLanguagesCount = jsonParser.getJSONArrayCount(user_spoken_languagesJson);
                int interestedLanguagesCount = jsonParser.getJSONArrayCount(user_interested_languagesJson);
                String languages = "";

                // Joins matched names with ", ". Example: codes en and fr with names English and
                // French give "English, French". Codes with no entry in languagesCode are skipped,
                // so a list where nothing matches shows an empty line rather than "none".
                if (spokenLanguagesCount > 0) {
                    user_spoken_languages = jsonParser.getJSONArrayResults(user_spoken_languagesJson, "language");
                    for (int i = 0; i < user_spoken_languages.length; i++) {
                        NorrozaApplication.log_i("spokenLanguages_" + String.valueOf(i), user_spoken_languages[i]);
                        for (int j = 0; j < languagesCode.length; j++) {
                            if (user_spoken_languages[i].equals(languagesCode[j])) {
                                if (languages.equals("")) {
                                    languages = languages + languagesName[j];
                                } else {
                                    languages = languages + ", " + languagesName[j];
                                }
                            }
                        }
                    }
                    languagesSpokenTextView.setText(languages);
                } else {
                    // Literal text, not a string resource, shown when the stored list is empty.
                    languagesSpokenTextView.setText("none");
                }

                // Reset before the second list so interested names do not append to the spoken
                // ones.
                languages = "";

                if (interestedLanguagesCount > 0) {
                    user_interested_languages = jsonParser.getJSONArrayResults(user_interested_languagesJson, "language");
                    for (int i = 0; i < user_interested_languages.length; i++) {
                        NorrozaApplication.log_i("interestedLanguages_" + String.valueOf(i), user_interested_languages[i]);
                        for (int j = 0; j < languagesCode.length; j++) {
                            if (user_interested_languages[i].equals(languagesCode[j])) {
                                if (languages.equals("")) {
                                    languages = languages + languagesName[j];
                                } else {
                                    languages = languages + ", " + languagesName[j];
                                }
                            }
                        }
                    }
                    languagesInterestedTextView.setText(languages);
                } else {
                    // Same empty fallback as for spoken languages.
                    languagesInterestedTextView.setText("none");
                }
            }
        } else {
            NorrozaApplication.log_i("onActivityResult", "RESULT_NOT_OK");
        }

        // Called for every result so the Facebook login flow, which returns through this method,
        // can complete; it is outside the RESULT_OK check on purpose.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Passes every key to the base class without handling any itself.
        return super.onKeyDown(keycode, e);
    }

    /**
     * Decodes the image at picturePath, rotates it using the given URI, scales it to 500 pixels
     * wide when larger, writes a JPEG to resizeGalleryFile and starts the upload. Callers must set
     * picturePath first; it is called from the gallery branch of onActivityResult and from
     * galleryPictrueNotInSDCardGet after a copy.
     */
    private void createResizeGalleryPictureAndAttachIt(Uri uri) {
        //To store resized picture
        File resizeFile = resizeGalleryFile;

        //First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode to learn the width without loading pixels.
        BitmapFactory.decodeFile(picturePath, options);

        int sampleSize = 1;
        // Same stepwise sample size as the camera branch: width 4000 gives 4000 / 500 * 2 = 16, so
        // the decoded image is about 250 pixels wide and needs no further scaling.
        if (options.outWidth > 500) {
            sampleSize = options.outWidth / 500 * 2;
        }

        final BitmapFactory.Options viewBounds = new BitmapFactory.Options();
        viewBounds.inInputShareable = true;
        viewBounds.inPurgeable = true;
        viewBounds.inSampleSize = sampleSize;

        Bitmap previewBitmap = BitmapFactory.decodeFile(picturePath, viewBounds);

        //Rotate or Scale
        int angle = 0;

        // The URI is passed along with the path so the helper can work out the orientation for
        // content URIs as well as files.
        angle = utilities.getCameraPhotoOrientation(Settings_OwnProfile.this, uri, picturePath);
        Matrix matrix = new Matrix();
        if (angle != 0) {
            matrix.postRotate(angle);
        }

        try {
            // Only a decoded width above 500 adds a scale; for example a decoded width of 625 gets
            // factor 500 / 625 = 0.8 on both axes.
            if (previewBitmap.getWidth() > 500) {
                matrix.postScale(((float) 500) / previewBitmap.getWidth(), ((float) 500) / previewBitmap.getWidth());
            } else {
                uploloadBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);
            }

            // Builds the upload bitmap from the preview with rotation and any scale applied; this
            // is the bitmap that is compressed and written.
            uploloadBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true);

            FileOutputStream fileOutputStream = new FileOutputStream(resizeFile);

            // Compressed at quality 70 into resizeGalleryFile, and picturePath is switched to that
            // file so later code sees the uploaded file.
            uploloadBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
            picturePath = resizeFile.getAbsolutePath();

            // Started only when every step above succeeded; any exception is logged and no upload
            // runs.
            new profilePicturePost(true, picturePath).execute();
        } catch (Exception e) {
            NorrozaApplication.log_i("Exception", e.toString());
        }

        // The preview is recycled once the upload bitmap exists; the upload bitmap itself stays
        // until onDestroy.
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }

        // Set after the attempt regardless of its outcome, and before the upload result is known.
        norrozaApplication.isProfilePictureChanged = true;
    }

    //Delete profile picture files in temp storage
    private void deletePictureFile() {
        // Each file is deleted only if it exists, so a flow that never created one, such as no
        // camera capture, does not matter. Callers must ensure the fields are set, which onDestroy
        // does through the permission flag.
        if (cameraFile.exists()) {
            cameraFile.delete();
        }

        if (galleryFile.exists()) {
            galleryFile.delete();
        }

        if (resizeCameraFile.exists()) {
            resizeCameraFile.delete();
        }

        if (resizeGalleryFile.exists()) {
            resizeGalleryFile.delete();
        }
    }

    //Facebook
    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        // Opened sessions may start linking; closed sessions have their token data cleared. Other
        // states are ignored.
        if (state.isOpened()) {
            //If logged in
            NorrozaApplication.log_i("TAG", "Logged in...");

            // The null and isOpened checks guard the session object, and the click flag limits
            // linking to logins started from the connect row. Clearing the flag first means a
            // second open-state callback for the same session does not link again.
            if (session != null && session.isOpened() && isConnectToFacebookClicked) {
                isConnectToFacebookClicked = false;
                linkAccountToFacebook(session);
            }
        } else if (state.isClosed()) {
            //If logged out
            NorrozaApplication.log_i("TAG", "Logged out...");
            // Clearing the token data means the next connect tap starts a fresh login rather than
            // reusing the closed session.
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Asks the Graph API for the logged-in user, then hands the id and access token to fbUserGet,
     * which decides whether the account can be linked. The request runs asynchronously; nothing is
     * shown to the user until fbUserGet's onPreExecute opens its dialog.
     */
    private void linkAccountToFacebook(final Session session) {
        // make request to the /me API
        Request request = Request.newMeRequest(session,
                new Request.GraphUserCallback() {
                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // A response for a session that is no longer the active one is ignored, so
                        // a late answer from an earlier login cannot link the wrong account.
                        if (session == Session.getActiveSession()) {
                            // A null user, for example after a failed request, ends the flow
                            // silently with no dialog.
                            if (user != null) {
                                user_fb_id = user.getId();
                                // Both values are stored in fields before the check starts; a
                                // refusal or cancel later resets them to "null".
                                user_fb_accessToken = session.getAccessToken();
                                new fbUserGet(user_fb_id, user_fb_accessToken).execute();
                            }
                        }
                    }
                }
        );
        // Executes off the main thread; the callback above receives the result.
        request.executeAsync();
    }

    /**
     * Matches the two request codes used in this class: 0 for the camera and 5 for storage. An
     * empty grantResults array, which occurs when the request is cancelled, is ignored and leaves
     * both flags unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                // Camera grant or denial only updates the flag; the picture dialog reads it on the
                // next tap.
                case 0: {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isCameraPermissionGranted = true;
                    }
                    else {
                        isCameraPermissionGranted = false;
                    }
                    break;
                }
                // A storage grant creates the temp files the same way onCreate does, so a user who
                // granted the permission can take or pick a picture without restarting the
                // activity.
                case 5: {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isStoragePermissionGranted = true;

                        //Create File
                        if (utilities.isExternalStorageAvailable()) {
                            utilities.createNorrozaExternalTempFolder();
                            cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBICAMERA_.jpg");
                            galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIGALLERY_.jpg");
                            resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIQCAMERARE_.jpg");
                            resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "LINQAPPBIQGALLERYRE_.jpg");
                        } else {
                            cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBICAMERA_.jpg");
                            galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIGALLERY_.jpg");
                            resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIQCAMERARE_.jpg");
                            resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "LINQAPPBIQGALLERYRE_.jpg");
                        }
                    } else {
                        // permission denied, boo! Disable the storage relative functionality.
                        isStoragePermissionGranted = false;
                    }
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }
            }
        }
    }

    //User Get
    private class userGet extends AsyncTask<Void, Void, String> {
        /**
         * Returned as the result for 400 and 401 so the response dialog is told which request
         * failed.
         */
        String api = "USER_GET";
        URL url;
        /**
         * Written in doInBackground and read in onPostExecute; any status other than 200, 400 or
         * 401, and any exception, is stored as 0.
         */
        int status_code;

        @Override
        protected void onPreExecute() {
            // Paired with the call using 1 in onPostExecute, which runs before any branch there.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        /**
         * Performs a blocking GET with Basic authentication and returns the body on 200, the api
         * name on 400 or 401, or a short marker string for other statuses and exceptions. The
         * result is never null on these paths.
         */
        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                //Connectivity
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
                // Connect timeout 10 seconds, read timeout 30 seconds; a timeout raises
                // SocketTimeoutException, which is caught below with its own marker.
                okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

                // The user id in the path must match the id in the credential; the 400 log message
                // describes that case.
                url = new URL("https://dynamic.api-host.example/api/user/" + userId);

                //HTTP Basic authentication
                String credential = Credentials.basic(userId, password);

                // Credentials.basic builds the Basic header value from userId and password, and
                // the same header is added to every authenticated call in this class.
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .addHeader("Authorization", credential)
                        .build();

                // Synchronous execute is acceptable here because doInBackground runs on a
                // background thread.
                com.squareup.okhttp.Response response = okHttpClient.newCall(request).execute();
                status_code = response.code();

                // Only these three statuses keep their code; everything else becomes 0 so
                // onPostExecute handles it with the generic response dialog.
                switch (status_code) {
                    case 200:
                        //Successful
                        result = response.body().string();
                        // The body length is logged instead of the body itself.
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        NorrozaApplication.log_i("SETTINGS_OWNPROFILE_userGet_JSON", "length: " + result.length());
                        break;
                    case 400:
                        //Failed
                        result = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - The norroza user id from the basic authorization does not match the user id from the request url");
                        break;
                    case 401:
                        result = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        // Mapping to 0 lets onPostExecute treat unexpected statuses the same as
                        // network failures.
                        status_code = 0;
                        result = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                // Timeouts get their own marker so the response dialog can tell them apart from
                // other failures.
                status_code = 0;
                result = "CTE";
            } catch (IOException e) {
                NorrozaApplication.log_i("IOException: ", e.toString());
                status_code = 0;
                result = "SW";
            } catch (Exception e) {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                result = "SW";
            }
            // The string here and status_code together tell onPostExecute what to show.
            return result;
        }

        @Override
        protected void onPostExecute(String results) {
            // Closes the loading dialog before any branch, so every outcome leaves it dismissed.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

            if (results != null) {
                switch (status_code) {
                    // Status 0 covers unexpected codes and exceptions; the marker string in
                    // results is passed through to the response dialog.
                    case 0:
                        utilities.createHttpResponseDialog(status_code, results, Settings_OwnProfile.this, 1, Settings_OwnProfile.this);
                        break;
                    case 200:
                        // Each section is extracted as its own JSON string and parsed again below;
                        // a missing section yields whatever the parser returns for a missing key.
                        String user = jsonParser.getJSONObjectResults(results, "User");
                        String languages = jsonParser.getJSONObjectResults(results, "Languages");
                        String settings = jsonParser.getJSONObjectResults(results, "Settings");
                        String spoken = jsonParser.getJSONObjectResults(results, "Spoken");
                        String interested = jsonParser.getJSONObjectResults(results, "Interested");
                        String unread = jsonParser.getJSONObjectResults(results, "Unread");

                        // These fields are the ones the views and the edit screens use later; the
                        // other user values go straight into preferences.
                        user_name = jsonParser.getJSONObjectResults(user, "name");
                        user_profile_pic = jsonParser.getJSONObjectResults(user, "profile_pic");
                        user_fb_id = jsonParser.getJSONObjectResults(user, "fb_id");
                        user_birthday = jsonParser.getJSONObjectResults(user, "birthday");
                        user_assoc_country = jsonParser.getJSONObjectResults(user, "assoc_country");
                        user_native_language = jsonParser.getJSONObjectResults(user, "native_language");
                        user_credits = jsonParser.getJSONObjectResults(user, "credits");
                        user_reputation = jsonParser.getJSONObjectResults(user, "experience");
                        user_level = jsonParser.getJSONObjectResults(user, "level");
                        user_points_to_go = jsonParser.getJSONObjectResults(user, "points_to_go");
                        user_location_city = jsonParser.getJSONObjectResults(user, "city");
                        user_location_country = jsonParser.getJSONObjectResults(user, "country");
                        membership_type = jsonParser.getJSONObjectResults(user, "membership_type");
                        membership_expiration = jsonParser.getJSONObjectResults(user, "membership_expiration");

                        SharedPreferences preferences_userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        // Writes the whole record in one commit. level, points_to_go, spam_count,
                        // is_tutor and the three unread counts go through Integer.parseInt, so
                        // each must be a numeric string; otherwise parseInt throws and the rest of
                        // this handler, including showing the page, does not run. The current Unix
                        // timestamp is stored as the update time.
                        preferences_userData
                                .edit()
                                .putString("USER_NAME", user_name)
                                .putString("USER_EMAIL", jsonParser.getJSONObjectResults(user, "email"))
                                .putString("USER_DATA_USER_PROFILE_PIC", user_profile_pic)
                                .putString("USER_FB_ID", user_fb_id)
                                .putString("USER_FB_AUTHTOKEN", jsonParser.getJSONObjectResults(user, "fb_authtoken"))
                                .putString("USER_NATIVE_LANGUAGE", user_native_language)
                                .putString("USER_ASSOC_COUNTRY", user_assoc_country)
                                .putString("USER_BIRTHDAY", user_birthday)
                                .putString("USER_GENDER", jsonParser.getJSONObjectResults(user, "gender"))
                                .putString("USER_CREDITS", user_credits)
                                .putString("USER_EXPERIENCE", user_reputation)
                                .putInt("USER_LEVEL", Integer.parseInt(user_level))
                                .putInt("USER_POINTS_TO_GO", Integer.parseInt(user_points_to_go))
                                .putString("USER_LOCATION_CITY", user_location_city)
                                .putString("USER_LOCATION_COUNTRY", user_location_country)
                                .putString("USER_LOCATION_CONTINENT", jsonParser.getJSONObjectResults(user, "continent"))
                                .putInt("USER_SPAM_COUNT", Integer.parseInt(jsonParser.getJSONObjectResults(user, "spam_count")))
                                .putInt("USER_IS_TUTOR", Integer.parseInt(jsonParser.getJSONObjectResults(user, "is_tutor")))
                                .putString("USER_STATUS", jsonParser.getJSONObjectResults(user, "status"))
                                .putString("USER_MEMBERSHIP_TYPE", membership_type)
                                .putString("USER_MEMBERSHIP_EXPIRATION", membership_expiration)
                                .putString("USER_STD_TARGET_LANGUAGE", jsonParser.getJSONObjectResults(user, "std_target_language"))
                                .putString("USER_STD_MEDIUM_LANGUAGE", jsonParser.getJSONObjectResults(user, "std_medium_language"))
                                .putString("USER_STD_TARGET_GENDER", jsonParser.getJSONObjectResults(user, "std_target_gender"))
                                .putString("USER_STD_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(user, "std_target_age_from"))
                                .putString("USER_STD_TARGET_AGE_TO", jsonParser.getJSONObjectResults(user, "std_target_age_to"))
                                .putString("USER_STD_TARGET_LOCATION", jsonParser.getJSONObjectResults(user, "std_target_location"))
                                .putString("USER_STD_TARGET_FLUENCY", jsonParser.getJSONObjectResults(user, "std_target_fluency"))
                                .putString("USER_STD_TARGET_COUNTRY", jsonParser.getJSONObjectResults(user, "std_target_country"))
                                .putString("USER_BROWSE_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(user, "browse_target_language"))
                                .putString("USER_BROWSE_INTEREST_LANGUAGE", jsonParser.getJSONObjectResults(user, "browse_interest_language"))
                                .putString("USER_BROWSE_TARGET_GENDER", jsonParser.getJSONObjectResults(user, "browse_target_gender"))
                                .putString("USER_BROWSE_TARGET_AGE_FROM", jsonParser.getJSONObjectResults(user, "browse_target_age_from"))
                                .putString("USER_BROWSE_TARGET_AGE_TO", jsonParser.getJSONObjectResults(user, "browse_target_age_to"))
                                .putString("USER_BROWSE_TARGET_AGE_LOCATION", jsonParser.getJSONObjectResults(user, "browse_target_location"))
                                .putString("USER_BROWSE_TARGET_AGE_FLUENCY", jsonParser.getJSONObjectResults(user, "browse_target_fluency"))
                                .putString("USER_BROWSE_TARGET_AGE_COUNTRY", jsonParser.getJSONObjectResults(user, "browse_target_country"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_LANGUAGE", jsonParser.getJSONObjectResults(user, "current_question_target_language"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_GENDER", jsonParser.getJSONObjectResults(user, "current_question_target_gender"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_AGE_FROM", jsonParser.getJSONObjectResults(user, "current_question_target_age_from"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_AGE_TO", jsonParser.getJSONObjectResults(user, "current_question_target_age_to"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_LOCATION", jsonParser.getJSONObjectResults(user, "current_question_target_location"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_COUNTRY", jsonParser.getJSONObjectResults(user, "current_question_target_country"))
                                .putString("USER_CURRENT_QUESTION_TAEGET_FLUENCY", jsonParser.getJSONObjectResults(user, "current_question_target_fluency"))
                                .putString("USER_CURRENT_QUESTION_MINUMUM_CREDITS", jsonParser.getJSONObjectResults(user, "current_question_minimum_credits"))
                                .putString("USER_LANGUAGES_JSON", languages)
                                .putInt("UNREAD_MESSAGE", Integer.parseInt(jsonParser.getJSONObjectResults(unread, "unread_messages")))
                                .putInt("UNREAD_ANSWER", Integer.parseInt(jsonParser.getJSONObjectResults(unread, "unread_answers")))
                                .putInt("NOTIFICATIONS_UNREAD_COUNT",Integer.parseInt(jsonParser.getJSONObjectResults(unread, "unread_notifications")))
                                .putLong("USER_DATA_UPDATE_TIME", utilities.getCurrentUnixTimeStamp())
                                .commit();

                        //Settings
                        int settingsCount = jsonParser.getJSONArrayCount(settings);
                        // Settings are handled only when the list is non-empty; with zero entries
                        // no setting key is written or removed.
                        if (settingsCount > 0) {
                            SharedPreferences.Editor editor = preferences_userData.edit();
                            // The raw settings JSON is committed first so other screens can read
                            // the full list even if a key is not mapped below.
                            editor.putString("USER_DATA_USER_SETTINGS_JSON", settings).commit();
                            String[] setting_type = jsonParser.getJSONArrayResults(settings, "setting_type");
                            String[] setting_status = jsonParser.getJSONArrayResults(settings, "setting_status");
                            // Start as true and are cleared when the matching type is seen, so
                            // keys for types absent from the list are removed after the loop.
                            boolean is_fb_fanpage_liked_need_to_remove = true;
                            boolean is_fb_invites_sent_need_to_remove = true;
                            // setting_type and setting_status are expected to have settingsCount
                            // entries each, aligned by index.
                            for (int i = 0; i < settingsCount; i++) {
                                // A status of "active" maps to true and any other status to false;
                                // types not listed here are ignored.
                                if (setting_type[i].equals("new_answer_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_answer_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_ANSWER_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("new_question_email")) {
                                    if (setting_status[i].equals("active")) {
                                        // A commit here also writes every put made so far on this
                                        // editor; the final commit after the loop writes the rest,
                                        // so the end result is the same as a single commit.
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", true).commit();
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_EMAIL", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_question_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", true).commit();
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_QUESTION_MOBILE", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_comment_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", true).commit();
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_MOBILE", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_comment_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", true).commit();
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_COMMENT_EMAIL", false).commit();
                                    }
                                } else if (setting_type[i].equals("new_follower_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_follower_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_FOLLOWER_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("answer_classified_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("answer_classified_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_ANSWER_CLASSIFIED_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("new_xp_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_XP_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_xp_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_XP_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("new_credits_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("new_credits_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_NEW_CREDITS_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("question_closed_distribute_mobile")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_MOBILE", false);
                                    }
                                } else if (setting_type[i].equals("question_closed_distribute_email")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_QUESTION_CLOSED_DISTRIBUTE_EMAIL", false);
                                    }
                                } else if (setting_type[i].equals("fb_share_question")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_QUESTION", false);
                                    }
                                } else if (setting_type[i].equals("fb_share_answer")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_FB_SHARE_ANSWER", false);
                                    }
                                } else if (setting_type[i].equals("show_closed_questions")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_SHOW_CLOSED_QUESTION", false);
                                    }
                                } else if (setting_type[i].equals("native_language_changed")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", true);
                                    } else {
                                        editor.putBoolean("USER_NATIVE_LANGUAGE_CHANGED", false);
                                    }
                                } else if (setting_type[i].equals("fb_fanpage_liked")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_FB_FANPAGE_LIKED", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_FB_FANPAGE_LIKED", false);
                                    }

                                    // Marks the key as present so it is not removed after the
                                    // loop.
                                    is_fb_fanpage_liked_need_to_remove = false;
                                } else if (setting_type[i].equals("fb_invites_sent")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_FB_INVITES_SENT", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_FB_INVITES_SENT", false);
                                    }

                                    is_fb_invites_sent_need_to_remove = false;
                                } else if (setting_type[i].equals("quickblox_signed_up")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_QUICKBLOX_SIGNED_UP", false);
                                    }
                                }
                                else if(setting_type[i].equals("livehelp_available")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_AVAILABLE", false);
                                    }
                                }
                                else if(setting_type[i].equals("livehelp_requested")) {
                                    if (setting_status[i].equals("active")) {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", true);
                                    } else {
                                        editor.putBoolean("USER_SETTING_LIVEHELP_REQUESTED", false);
                                    }
                                }
                            }

                            // Example: a list that lacks fb_fanpage_liked removes
                            // USER_SETTING_FB_FANPAGE_LIKED, so readers can tell "not reported"
                            // (missing key) from "reported inactive" (false).
                            if (is_fb_fanpage_liked_need_to_remove) {
                                editor.remove("USER_SETTING_FB_FANPAGE_LIKED");
                            }

                            if (is_fb_invites_sent_need_to_remove) {
                                editor.remove("USER_SETTING_FB_INVITES_SENT");
                            }

                            editor.commit();
                        }

                        // With zero entries the stored JSON and the field keep their earlier
                        // values; on a first load the field is still null, which the display below
                        // shows as "none".
                        int spokenCount = jsonParser.getJSONArrayCount(spoken);
                        NorrozaApplication.log_i("spokenLanguagesCount", String.valueOf(spokenCount));

                        if (spokenCount > 0) {
                            SharedPreferences.Editor editor = preferences_userData.edit();
                            // Stored so the languages branch of onActivityResult can rebuild this
                            // line later from the same key.
                            editor.putString("USER_SPOKEN_LANGUAGES_JSON", spoken).commit();
                            user_spoken_languages = jsonParser.getJSONArrayResults(spoken, "language");
                        }

                        int interestedCount = jsonParser.getJSONArrayCount(interested);
                        NorrozaApplication.log_i("interestedLanguagesCount", String.valueOf(interestedCount));
                        // Same rule as spoken languages: only a non-empty list replaces the stored
                        // JSON and the field.
                        if (interestedCount > 0) {
                            preferences_userData.edit().putString("USER_INTERESTED_LANGUAGES_JSON", interested).commit();
                            user_interested_languages = jsonParser.getJSONArrayResults(interested, "language");
                        }

                        // The helper receives both the picture name and the Facebook id so it can
                        // choose the picture source.
                        utilities.setUserPicture(user_profile_pic, user_fb_id, userPictureImageView);
                        basicInfoNameTextView.setText(user_name);
                        utilities.setCountryFlag(user_assoc_country, basicInfoCountryFlagImageView);

                        // One scan serves both the associated country and the location country;
                        // codes with no match leave their labels unchanged.
                        for (int i = 0; i < countriesCode.length; i++) {
                            if (user_assoc_country.equals(countriesCode[i])) {
                                basicInfoCountryTextView.setText(countriesName[i]);
                            }
                            if(user_location_country.equals(countriesCode[i])) {
                                locationCountryTextView.setText(countriesName[i]);
                            }
                        }

                        // The native language label is set only when its code appears in
                        // languagesCode.
                        for (int i = 0; i < languagesCode.length; i++) {
                            if (user_native_language.equals(languagesCode[i])) {
                                languagesNativeTextView.setText(languagesName[i]);
                            }
                        }

                        // Same join as in onActivityResult. Example: codes de and es with names
                        // German and Spanish give "German, Spanish"; codes not found are skipped.
                        if (user_spoken_languages != null && user_spoken_languages.length > 0) {
                            languages = "";
                            for (int i = 0; i < user_spoken_languages.length; i++) {
                                NorrozaApplication.log_i("spokenLanguages_" + String.valueOf(i), user_spoken_languages[i]);
                                for (int j = 0; j < languagesCode.length; j++) {
                                    if (user_spoken_languages[i].equals(languagesCode[j])) {
                                        if (languages.equals("")) {
                                            languages = languages + languagesName[j];
                                        } else {
                                            languages = languages + ", " + languagesName[j];
                                        }
                                    }
                                }
                            }
                            languagesSpokenTextView.setText(languages);
                        } else {
                            languagesSpokenTextView.setText("none");
                        }

                        // Interested languages use the same join and the same "none" fallback.
                        if (user_interested_languages != null && user_interested_languages.length > 0) {
                            languages = "";
                            for (int i = 0; i < user_interested_languages.length; i++) {
                                NorrozaApplication.log_i("interestedLanguages_" + String.valueOf(i), user_interested_languages[i]);
                                for (int j = 0; j < languagesCode.length; j++) {
                                    if (user_interested_languages[i].equals(languagesCode[j])) {
                                        if (languages.equals("")) {
                                            languages = languages + languagesName[j];
                                        } else {
                                            languages = languages + ", " + languagesName[j];
                                        }
                                    }
                                }
                            }
                            languagesInterestedTextView.setText(languages);
                        } else {
                            languagesInterestedTextView.setText("none");
                        }

                        creditsReputationCreditsTextView.setText(user_credits);
                        creditsReputationReputationTextView.setText(getApplicationContext().getResources().getString(R.string.settings_basic_info_reputation_and_level_string, user_reputation, user_level));
                        // The info line shows the points still needed and the next level, computed
                        // as level plus one; level "4" yields "5". It is underlined with an HTML u
                        // tag. user_level must be numeric here as well.
                        creditsReputationInformationTextView.setText(Html.fromHtml("<u>" + getApplicationContext().getResources().getString(R.string.settings_basic_info_credits_reputation_information_string, user_points_to_go, String.valueOf(Integer.parseInt(user_level) + 1)) + "</u>"));

                        locationCityTextView.setText(user_location_city);

                        // A linked account is any id that is not null, not empty and not the
                        // string "null"; then the connect section is hidden.
                        if (user_fb_id != null && !user_fb_id.equals("") && !user_fb_id.equals("null")) {
                            facebookLinearLayout.setVisibility(View.GONE);
                        } else {
                            // The connect offer appears only for users whose status is "active";
                            // any other status hides the section.
                            String status_tmp = utilities.checkUserStatus(Settings_OwnProfile.this);

                            if (status_tmp.equals("active")) {
                                // The bonus credit amount comes from stored configuration, with
                                // "50" used when none was stored.
                                facebookMessageTextView.setText(getApplicationContext().getResources().getString(R.string.settings_basic_info_facebook_message_string, preferences_userData.getString("CONFIGURATION_DATA_CONNECT_FB_BONUS_CREDITS", "50")));
                                facebookLinearLayout.setVisibility(View.VISIBLE);

                                facebookConnectLinearLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Set before the login starts so onSessionStateChange
                                        // knows this login should be linked.
                                        isConnectToFacebookClicked = true;
                                        //Facebook login
                                        LoginButton facebookLoginButton = new LoginButton(Settings_OwnProfile.this);

                                        // These read permissions are requested on login; the
                                        // button is never added to the layout and is used only to
                                        // start the login.
                                        facebookLoginButton.setReadPermissions(Arrays.asList("user_about_me", "user_birthday", "email", "user_friends"));
                                        // Triggers the SDK login as if the button were tapped; the
                                        // result arrives through onActivityResult and
                                        // statusCallback.
                                        facebookLoginButton.performClick();
                                    }
                                });
                            } else {
                                facebookLinearLayout.setVisibility(View.GONE);
                            }
                        }

                        // Revealed only in the 200 branch, after all labels are filled.
                        mainRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
                        break;
                    // 400 and 401 show the response dialog with the api name as the result text.
                    case 400:
                        utilities.createHttpResponseDialog(status_code, results, Settings_OwnProfile.this, 1, Settings_OwnProfile.this);
                        break;
                    case 401:
                        utilities.createHttpResponseDialog(status_code, results, Settings_OwnProfile.this, 1, Settings_OwnProfile.this);
                        break;
                }
            }
        }
    }

    /**
     * Posts the new profile picture: either the resized JPEG or a flag asking for the Facebook
     * picture. On 200 it stores the returned picture name, drops cached copies under the Facebook
     * picture URL, and redraws the picture view. It opens and closes the shared loading dialog on
     * every handled status.
     */
    private class profilePicturePost extends AsyncTask<Void, Void, String> {
        /**
         * Used as the result text for 400 and 500 so the response dialog knows which request
         * failed.
         */
        String api = "PROFILEPICTURE_POST";
        int status_code;
        boolean isUploadPicture;
        /**
         * This field hides the activity's picturePath inside the task; the constructor value is
         * what gets uploaded.
         */
        String picturePath;

        /**
         * iup true means attach the file at path; false sends only a form field, and path may then
         * be null.
         */
        public profilePicturePost(boolean iup, String path) {
            isUploadPicture = iup;
            picturePath = path;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog stays open until onPostExecute, which closes it in each of its
            // four branches.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            NorrozaApplication.log_i(TAG, "profilePicturePost::doInBackground");
            try {
                //Connectivity
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
                okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

                URL url = new URL("https://dynamic.api-host.example/api/profilepicture/"); //Form-data
                // A form-type multipart body, so parts are sent as form data entries.
                MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

                if (isUploadPicture) {
                    NorrozaApplication.log_i(TAG, "picturePath: " + picturePath);

                    File file = new File(picturePath);
                    // A missing file adds no part at all, and the request body is built without
                    // the picture.
                    if (file.exists()) {
                        multipartBuilder
                                .addFormDataPart("pic", "pic.jpg", RequestBody.create(NorrozaConfig.MEDIA_TYPE_IMAGE, file));
                    }
                } else {
                    // The form field fb_pic with value "true" replaces the file part when no
                    // picture is uploaded.
                    multipartBuilder
                            .addFormDataPart("fb_pic", "true");
                }

                RequestBody requestBody = multipartBuilder
                        .build();

                //HTTP Basic authentication
                String credential = Credentials.basic(userId, password);

                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Authorization", credential)
                        .build();

                // Logs the request object as a whole; the log level and destination depend on
                // log_i.
                NorrozaApplication.log_i(TAG, "request: " + request);

                com.squareup.okhttp.Response response = okHttpClient.newCall(request).execute();
                status_code = response.code();
                // Here 401 is not listed, so it falls into the default branch and becomes 0,
                // unlike in userGet.
                switch (status_code) {
                    case 200:
                        //Successful
                        result = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "The new profile pic has been set.");
                        NorrozaApplication.log_i("JSON",result);
                        break;
                    case 400:
                        //Failed
                        result = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Not all required parameters have been submitted.");
                        break;
                    case 500:
                        result = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Internal Server Error.");
                        break;
                    default:
                        // Any other status becomes 0 so onPostExecute shows the generic response
                        // dialog.
                        status_code = 0;
                        result = "SW";
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }
            } catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
                // Each exception type sets status 0 with its own marker string for the response
                // dialog.
                result = "CTE";
            } catch (FileNotFoundException e) {
                NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
                status_code = 0;
                result = "FNF";
            } catch (Exception e) {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
                result = "SW";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String results) {
            // Statuses other than 0, 200, 400 and 500 cannot reach here, because doInBackground
            // maps them to 0.
            if (results != null) {
                switch (status_code) {
                    case 0:
                        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                        utilities.createHttpResponseDialog(status_code, results, Settings_OwnProfile.this, 0, Settings_OwnProfile.this);
                        break;
                    case 200:
                        // The server's pic_name is stored after an upload; after the Facebook
                        // option the string "null" is stored instead.
                        if (isUploadPicture) {
                            user_profile_pic = jsonParser.getJSONObjectResults(results, "pic_name");
                        } else {
                            user_profile_pic = "null";
                        }

                        SharedPreferences preferences_userData = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
                        // Saved under the same key userGet writes, so other screens reading it get
                        // the new value.
                        preferences_userData.edit().putString("USER_DATA_USER_PROFILE_PIC", user_profile_pic).commit();

                        // Both caches drop their entry for the Facebook picture URL before the
                        // redraw, so a stale copy under that key is not reused.
                        DiscCacheUtil.removeFromCache(utilities.createFacebookUserPicURL(user_fb_id), NorrozaApplication.imageLoader.getDiscCache());
                        MemoryCacheUtil.removeFromCache(utilities.createFacebookUserPicURL(user_fb_id), NorrozaApplication.imageLoader.getMemoryCache());
                        utilities.setUserPicture(user_profile_pic, user_fb_id, userPictureImageView);

                        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                        break;
                    case 400:
                        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                        utilities.createHttpResponseDialog(status_code, results, Settings_OwnProfile.this, 0, Settings_OwnProfile.this);
                        break;
                    case 500:
                        utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                        utilities.createHttpResponseDialog(status_code, results, Settings_OwnProfile.this, 0, Settings_OwnProfile.this);
                        break;
                }
            }
        }
    }

    /**
     * Copies a picture served by a gallery content provider into galleryFile through a stream,
     * then runs the resize and upload step with the original URI. Failure shows a short toast
     * instead.
     */
    private class galleryPictrueNotInSDCardGet extends AsyncTask<Void, Void, String> {
        Uri url;
        /**
         * This task builds its own loading dialog from the application context rather than using
         * the shared one.
         */
        LoadingProgressDialog loadingProgressDialog = new LoadingProgressDialog(getApplicationContext());
        /**
         * Records whether the dialog was actually opened, so onPostExecute only tries to close a
         * dialog that was shown.
         */
        boolean isLoadingProgressDialogRunning = false;

        public galleryPictrueNotInSDCardGet(Uri url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            //ProgressBar downloading picture
            try{
                // Set before the attempt and cleared if opening the dialog throws, which leaves
                // the copy running without a dialog.
                isLoadingProgressDialogRunning = true;
                utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
            }
            catch(Exception e) {
                isLoadingProgressDialogRunning = false;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                NorrozaApplication.log_i("url.toString", url.toString());

                // Clears the activity's picturePath so any failure below leaves it null, which
                // onPostExecute checks.
                picturePath = null;

                InputStream inputStream;

                // The gallery provider URIs are read through the content resolver; any other URI
                // is opened as a network URL stream.
                if(url.toString().startsWith("content://com.google.android.gallery3d") || url.toString().startsWith("content://com.sec.android.gallery3d")) {
                    inputStream = getContentResolver().openInputStream(url);
                }
                else {
                    inputStream = new URL(url.toString()).openStream();
                }

                // The copy always targets galleryFile, overwriting the previous copy.
                OutputStream outputStream = new FileOutputStream(galleryFile);

                // Copies in 1 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];

                int byteCount;
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, byteCount);
                }

                outputStream.close();

                // Set only after the whole stream is copied, so a partial copy that throws leaves
                // picturePath null.
                picturePath = galleryFile.getAbsolutePath();
            } catch (Exception e) {
                NorrozaApplication.log_i("galleryPictrueNotInSDcardGet_Exception", e.toString());
                picturePath = null;
            }

            return picturePath;
        }

        @Override
        protected void onPostExecute(String results) {
            //ProgressBar download picture end
            try {
                // The close call is also wrapped, so a failure there is only printed and the
                // resize step still runs.
                if(isLoadingProgressDialogRunning) {
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Checks the activity field rather than results; both hold the same value on return.
            // The original URI is passed so orientation can be read from it.
            if (picturePath != null) {
                createResizeGalleryPictureAndAttachIt(url);
            }
            else {
                // Shown on any failure of the copy; the user may pick again.
                utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources().getString(R.string.something_wrong_message_string), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Checks the Facebook id and token with the server without Basic authentication. 200 means the
     * Facebook account is already in use, so linking is refused and the session is closed; 204
     * continues to fbupgradePost with the same loading dialog; anything else shows a retry dialog.
     */
    private class fbUserGet extends AsyncTask<Void, Void, Integer> {
        /**
         * Hides the activity's TAG inside this task so its logs carry their own tag.
         */
        String TAG = "FB_USER_GET";
        URL url;
        /**
         * Created in onPreExecute with the activity as context and handed to fbupgradePost on 204,
         * which closes it there instead of here.
         */
        LoadingProgressDialog loadingProgressDialog;
        /**
         * Stays 0 when no response arrives; the default branch of onPostExecute handles 0.
         */
        int status_code = 0;

        String fb_id;
        String fb_authtoken;
        /**
         * The id and token from the Graph response are kept so the retry dialog can restart the
         * same check.
         */
        public fbUserGet(String fb_id, String fb_authtoken) {
            this.fb_id = fb_id;
            this.fb_authtoken = fb_authtoken;
        }

        @Override
        protected void onPreExecute() {
            loadingProgressDialog = new LoadingProgressDialog(Settings_OwnProfile.this);
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                //Connectivity
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
                okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

                // The id goes in the path and the token as the access_token query parameter; no
                // Authorization header is sent.
                url = new URL("https://dynamic.api-host.example/api/fbuser/"+ fb_id + "/?access_token="+fb_authtoken);

                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .build();

                com.squareup.okhttp.Response response = okHttpClient.newCall(request).execute();
                status_code = response.code();

                // Only 200, 204 and 401 keep their code; everything else becomes 0.
                switch (status_code) {
                    case 200:
                        NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The facebook user's credentials are valid and he is on NORROZA already.");
                        // The body is read only for the log; the decision in onPostExecute depends
                        // on the status alone.
                        NorrozaApplication.log_i(TAG, "JSON: " + response.body().string());
                        break;
                    case 204:
                        NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is valid and belongs to the facebook user id but this user is not yet on NORROZA");
                        break;
                    case 401:
                        NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "The access_token is either invalid, has expired or does not match the user id.");
                        break;
                    default:
                        status_code = 0;
                        NorrozaApplication.log_i(TAG, "STATUS_CODE_" + String.valueOf(status_code) + "Something wrong.");
                        break;
                }
            }
            catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
            } catch (Exception e) {
                NorrozaApplication.log_i("HTTPGET_EXCEPTION: ", e.toString());
                status_code = 0;
            }

            // Returned boxed and unboxed by the switch in onPostExecute; it is never null on these
            // paths.
            return status_code;
        }

        @Override
        protected void onPostExecute(Integer results) {
            switch (results) {
                // The account is already used elsewhere, so the session is closed and both fields
                // go back to "null", restoring the unlinked state before the notice is shown.
                case 200:
                    Session session = Session.getActiveSession();
                    if(session != null) {
                        session.closeAndClearTokenInformation();
                    }

                    user_fb_id = "null";
                    user_fb_accessToken = "null";

                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                    MaterialDialog.Builder m_200;
                    m_200 = new MaterialDialog.Builder(Settings_OwnProfile.this);
                    m_200.iconRes(android.R.drawable.ic_dialog_info);
                    m_200.content(getApplicationContext().getResources().getString(R.string.status_200_fbuser_get_message_account_has_been_used_string));
                    m_200.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
                    m_200.positiveColorRes(R.color.dialogActionTextPositive);
                    m_200.buttonRippleColorRes(R.color.dialogRipple);
                    m_200.show();
                    break;
                case 204:
                    // The dialog is not closed here; fbupgradePost receives it and closes it in
                    // its onPostExecute.
                    new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
                    break;
                case 401:
                    // A 401 and any other result show the same retry dialog after closing the
                    // loading dialog.
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                    createFBUserGetFailedDialog();
                    break;
                default:
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                    createFBUserGetFailedDialog();
                    break;
            }
        }

        /**
         * Retry restarts the check with the stored id and token, which opens a new loading dialog.
         * Cancel, or dismissing the dialog without a button, closes the Facebook session and
         * resets both fields to "null".
         */
        private void createFBUserGetFailedDialog() {

            MaterialDialog.Builder materialDialog;
            materialDialog = new MaterialDialog.Builder(Settings_OwnProfile.this);
            materialDialog.iconRes(android.R.drawable.ic_dialog_info);
            materialDialog.title(getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
            materialDialog.content(getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
            materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
            materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
            materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
            materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
            materialDialog.buttonRippleColorRes(R.color.dialogRipple);
            materialDialog.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    //retry button
                    new fbUserGet(fb_id, fb_authtoken).execute();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    //negative button
                    Session session = Session.getActiveSession();
                    // The active session may already be gone, so it is checked for null before
                    // closing.
                    if(session != null) {
                        session.closeAndClearTokenInformation();
                    }

                    user_fb_id = "null";
                    user_fb_accessToken = "null";
                }
            });

            // Back press or touching outside counts as cancel and undoes the link attempt the same
            // way as the cancel button.
            materialDialog.cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //Cancel button
                    Session session = Session.getActiveSession();
                    if(session != null) {
                        session.closeAndClearTokenInformation();
                    }

                    user_fb_id = "null";
                    user_fb_accessToken = "null";
                }
            });

            materialDialog.show();
        }

    }

    /**
     * Links the Facebook id and token to the current account with a Basic-authenticated POST. On
     * 200 the connect section is hidden and a confirmation is shown; every other result opens a
     * retry dialog.
     */
    private class fbupgradePost extends AsyncTask<Void, Void, Integer> {
        String TAG = "FBUPGRADE_POST";
        /**
         * Owned by fbUserGet, which opened it before this task started; this task only closes it.
         */
        LoadingProgressDialog loadingProgressDialog;
        int status_code = 0;

        String fb_id;
        String fb_authtoken;
        /**
         * Receives the open loading dialog together with the id and token that passed the server
         * check.
         */
        public fbupgradePost(LoadingProgressDialog loadingProgressDialog, String fb_id, String fb_authtoken) {
            this.loadingProgressDialog = loadingProgressDialog;
            this.fb_id = fb_id;
            this.fb_authtoken = fb_authtoken;
        }

        /**
         * Left empty because the loading dialog from fbUserGet is still showing when this task
         * starts.
         */
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                //Connectivity
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
                okHttpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);

                URL url = new URL("https://dynamic.api-host.example/api/fbupgrade/");
                // Sends the id and token as two form fields in a form-type multipart body.
                RequestBody requestBody = new MultipartBuilder()
                        .type(MultipartBuilder.FORM)
                        .addFormDataPart("fb_id", fb_id)
                        .addFormDataPart("fb_authtoken", fb_authtoken)
                        .build();

                //HTTP Basic authentication
                String credential = Credentials.basic(userId, password);

                // Authenticated with the same Basic credential as the other account requests.
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Authorization", credential)
                        .build();

                com.squareup.okhttp.Response response = okHttpClient.newCall(request).execute();
                status_code = response.code();

                // 200, 400, 401 and 500 keep their code; any other status becomes 0. Every code
                // except 200 ends in the same failure dialog.
                switch (status_code) {
                    case 200:
                        NorrozaApplication.log_i(TAG, "The facebook user's credentials are valid and have been connected to the user's norroza account");
                        break;
                    case 400:
                        NorrozaApplication.log_i(TAG, "Not all required parameters have been submitted.");
                        break;
                    case 401:
                        NorrozaApplication.log_i(TAG, "The access_token is either invalid, has expired or does not match the user id.");
                        break;
                    case 500:
                        NorrozaApplication.log_i(TAG, "Internal Server Error.");
                        break;
                    default:
                        status_code = 0;
                        NorrozaApplication.log_i(TAG, "Something went wrong.");
                        break;
                }
            }
            catch (SocketTimeoutException e) {
                NorrozaApplication.log_i("Socket Timeout Exception: ", e.toString());
                status_code = 0;
            } catch (FileNotFoundException e) {
                // Each exception sets status 0, which leads to the failure dialog.
                NorrozaApplication.log_i("File Not Found Exception: ", e.toString());
                status_code = 0;
            } catch (Exception e) {
                NorrozaApplication.log_i("Exception: ", e.toString());
                status_code = 0;
            }

            // Never null, so the unboxing switch in onPostExecute is safe on these paths.
            return status_code;
        }

        @Override
        protected void onPostExecute(Integer results) {
            // Closes the loading dialog for every result before branching.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
            switch (results) {
                case 200:
                    NorrozaApplication.log_i(TAG, "fbUpgradePost successful");
                    // A successful link hides the connect section; user_fb_id keeps the linked id
                    // set in linkAccountToFacebook.
                    facebookLinearLayout.setVisibility(View.GONE);
                    MaterialDialog.Builder m_200;
                    m_200 = new MaterialDialog.Builder(Settings_OwnProfile.this);
                    m_200.iconRes(android.R.drawable.ic_dialog_info);
                    m_200.content(getApplicationContext().getResources().getString(R.string.gcm_notification_system_message_facebook_account_connected_string));
                    m_200.positiveText(getApplicationContext().getResources().getString(android.R.string.ok));
                    m_200.positiveColorRes(R.color.dialogActionTextPositive);
                    m_200.buttonRippleColorRes(R.color.dialogRipple);
                    m_200.show();
                    break;
                case 400:
                    // 400, 401, 500 and 0 all lead to the same retry dialog.
                    createFBUpgradeFailedDialog();
                    break;
                case 401:
                    createFBUpgradeFailedDialog();
                    break;
                case 500:
                    createFBUpgradeFailedDialog();
                    break;
                default:
                    createFBUpgradeFailedDialog();
                    break;
            }
        }

        /**
         * Retry starts a new fbupgradePost with the same dialog reference and the same id and
         * token; because its onPreExecute is empty, no loading dialog is shown during the retry.
         * Cancel or dismissal closes the Facebook session and resets both fields to "null".
         */
        private void createFBUpgradeFailedDialog() {
            MaterialDialog.Builder materialDialog;
            materialDialog = new MaterialDialog.Builder(Settings_OwnProfile.this);
            materialDialog.iconRes(android.R.drawable.ic_dialog_info);
            materialDialog.title(getApplicationContext().getResources().getString(R.string.something_wrong_title_string));
            materialDialog.content(getApplicationContext().getResources().getString(R.string.something_wrong_message_string));
            materialDialog.positiveText(getApplicationContext().getResources().getString(R.string.retry_button_string));
            materialDialog.negativeText(getApplicationContext().getResources().getString(android.R.string.cancel));
            materialDialog.positiveColorRes(R.color.dialogActionTextPositive);
            materialDialog.negativeColorRes(R.color.dialogActionTextNegative);
            materialDialog.buttonRippleColorRes(R.color.dialogRipple);
            materialDialog.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    //retry button
                    new fbupgradePost(loadingProgressDialog, fb_id, fb_authtoken).execute();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    //negative button
                    Session session = Session.getActiveSession();
                    // Guards against the active session having been cleared already.
                    if(session != null) {
                        session.closeAndClearTokenInformation();
                    }

                    user_fb_id = "null";
                    user_fb_accessToken = "null";

                }
            });

            // A dismissal without a button press undoes the link attempt the same way as the
            // cancel button.
            materialDialog.cancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //Cancel button
                    Session session = Session.getActiveSession();
                    if(session != null) {
                        session.closeAndClearTokenInformation();
                    }

                    user_fb_id = "null";
                    user_fb_accessToken = "null";
                }
            });

            // Shown on top of the activity; nothing further happens until the user taps a button
            // or dismisses the dialog.
            materialDialog.show();
        }
    }
}
