/*
 * Runs the second step of email sign-up. It takes the name, email and password handed over by the
 * first step, collects gender, a profile picture, home country, native language and a current
 * city, and passes everything to the third step. The city must be picked from Places autocomplete
 * suggestions, and only a successful place lookup enables the next-step button. Country and
 * language picks are stored in restoreIntent, which is returned with result code 95 when this
 * screen closes, and values that later steps send back are merged into it, so earlier screens can
 * restore the user's choices. Camera and gallery pictures are written to temporary files,
 * downsampled to at most about 500 pixels wide and shown cropped.
 */
package com.norroza.signup;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.application.NorrozaBaseActivity;
import com.norroza.config.NorrozaConfig;
import com.norroza.custom.adapter.Settings_EditBasicInfo_PlaceAutoCompleteAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.custom.layout.CustomListView;
import com.norroza.utilities.Utilities;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for Google API connection failures because it passes itself to the place
 * autocomplete adapter.
 */
public class SignUp_WithEmail_Step_2 extends NorrozaBaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag used for most log_i calls here.
     */
    private static String TAG = "SignUp_WithEmail_Step_2";

    /**
     * Helper for permission dialogs, temp files, sorting, bitmap cropping, network checks and
     * toasts.
     */
    private Utilities utilities = new Utilities();

    //Layout
    private ScrollView mainScrollView;
    private ImageView userPictureImageView;
    private RadioGroup genderRadioGroup;
    private RadioButton maleRadioButton, femaleRadioButton;

    private TextView userNameTextView;
    private RelativeLayout countriesRelativeLayout, nativeLanguagesRelativeLayout;
    private TextView countriesTextView, nativeLanguageTextView;

    private TextInputLayout cityTextInputLayout;
    private AutoCompleteTextView cityAutoCompleteTextView;

    private LinearLayout nextStepButtonLinearLayout;
    private Button nextStepButton;

    private Bundle bundle;

    //User's Profile information
    private String fullName;
    private String emailAddress;
    private String password;
    /**
     * Default gender sent to the next step when no radio button is tapped; the two handlers and
     * restored extras set it to "m" or "f".
     */
    private String gender = "f";
    /**
     * Most recent decoded and transformed profile picture; recycled in onDestroy.
     */
    private Bitmap bitmap = null;
    /**
     * Path of the picture file handed to the next step; null until a picture is chosen or
     * restored, and sent as an empty string when still null.
     */
    private String userPictureFilePath = null;
    /**
     * Sent on as BIRTHDAY in the same yyyy/MM/dd shape that dateFormate produces; replaced only by
     * a "birthday" extra.
     */
    private String birthday = "2000/01/01";
    /**
     * Selected home country and its native language. language_in_country_code is the default
     * language code taken from the country table and used to look up language_name.
     */
    private String country_name, country_code, language_in_country_code, language_name, language_code;
    /**
     * Filled only by the place-details callback, after the user picks a city suggestion.
     */
    private String current_city, current_latitude, current_longitude, current_country_code;

    /**
     * Values that other steps hand back; they are forwarded to step 3 and echoed in restoreIntent
     * so each screen can restore its picks.
     */
    private String restoreCountryName, restoreCountryCode, restoreNativeLanguageName, restoreNativeLanguageCode;
    /**
     * Spoken-language picks made on a later screen; this screen only stores and forwards them.
     */
    private ArrayList<HashMap<String, String>> restoreSpokenLanguagesCodeSelectedArrayList;
    /**
     * Interested-in-language flags from a later screen; only stored and forwarded here.
     */
    private boolean[] restoreInsteretedInLanguagesSelected;

    //Boolean
    boolean isCameraPermissionGranted, isStoragePermissionGranted;
    /**
     * Set true by the radio handlers and by a restored gender; it starts true, so neither flag
     * ever blocks anything.
     */
    private boolean isGenderRadioButtonCheck = true;
    /**
     * Starts true and is also set when a birthday extra arrives.
     */
    private boolean isBirthdayChoose = true;

    //Request code
    private int REQUEST_CAMERA = 1, SELECT_PIC = 2;

    /**
     * Built once in onCreate with a custom view holding two language lists, then shown again on
     * each tap of the language row.
     */
    private MaterialDialog languageSelectionDialog;
    /**
     * Parallel arrays: index i in each refers to the same country, and every lookup in onCreate
     * depends on that alignment.
     */
    private String[] countries_name, countries_code, language_in_countries_code;
    private CustomListView importantLanguageCustomListView, languageCustomListView;
    /**
     * Parallel name and code arrays for the short list shown first in the language dialog.
     */
    private String[] important_languages_name, important_languages_code;
    /**
     * Parallel name and code arrays for the full language list.
     */
    private String[] languages_name, languages_code;

    /**
     * Temporary picture files. The camera writes into cameraFile and a copied gallery picture goes
     * to galleryFile; the resized JPEGs go to the two resize files. They stay null until storage
     * permission is known to be granted.
     */
    private File cameraFile, galleryFile, resizeCameraFile, resizeGalleryFile;
    /**
     * Collects every pick on this screen plus values returned from step 3. It is the result set
     * with code 95 when the user goes back.
     */
    private Intent restoreIntent = new Intent();
    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     */
    public ScanSdReceiver scanSdReceiver = new ScanSdReceiver();
    private IntentFilter intentfilter;

    // {{-------------------City autocomplete--------------------------------
    protected GoogleApiClient googleApiClient;
    private Settings_EditBasicInfo_PlaceAutoCompleteAdapter placeAutoCompleteAdapter;
    /**
     * Bias bounds handed to the autocomplete adapter.
     */
    private static final LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    /**
     * Runs when a city suggestion is tapped. It requests full place details asynchronously and
     * fills the field with the suggestion's main text. The setText call fires the text watcher,
     * which disables the next-step button. The button comes back on only when
     * mUpdatePlaceDetailsCallback succeeds, so typing alone never enables it.
     */
    private AdapterView.OnItemClickListener cityAutoCompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter supplies the prediction at the tapped row; its place ID is the key for
            // the details query.
            final AutocompletePrediction item = placeAutoCompleteAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);

            NorrozaApplication.log_i(TAG, "Autocomplete item selected: " + primaryText);

            //------Get the Place object from the Place ID.------
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(googleApiClient, placeId);

            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

            NorrozaApplication.log_i(TAG, "Called getPlaceById to get Place details for " + placeId);

            cityAutoCompleteTextView.setText(primaryText);
        }
    };

    /**
     * Receives place details for the tapped suggestion. It saves the place name and coordinates as
     * the current city, tries a reverse geocode for the country code, and enables the next-step
     * button. On a failed status it releases the buffer and returns early, so the button stays
     * disabled.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The buffer is released on both exit paths; it holds platform resources until then.
            if (!places.getStatus().isSuccess()) {
                NorrozaApplication.log_i(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }

            //----Get the Place object from the buffer.----
            final Place place = places.get(0);

            NorrozaApplication.log_i(TAG, "Place details received: " + place.getName());
            NorrozaApplication.log_i("LOCATION", "latitude: " + place.getLatLng().latitude + " - longitude: " + place.getLatLng().longitude);

            // Reverse geocoding asks for at most one address, and only its country code is kept.
            Geocoder gcd = new Geocoder(SignUp_WithEmail_Step_2.this, Locale.getDefault());
            List<Address> addresses;

            // An IOException from the geocoder is only logged. current_country_code then keeps its
            // earlier value, and the city and coordinates are still stored below.
            try {
                addresses = gcd.getFromLocation(place.getLatLng().latitude, place.getLatLng().longitude, 1);

                // An empty address list also leaves current_country_code unchanged.
                if (addresses.size() > 0) {
                    String country_code = addresses.get(0).getCountryCode();
                    String country_name = addresses.get(0).getCountryName();

                    NorrozaApplication.log_i(TAG, "country_code: " + country_code + " - country_name: " + country_name);

                    current_country_code = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Coordinates are stored as decimal strings because the next step receives them as
            // bundle strings.
            current_city = place.getName().toString();
            current_latitude = String.valueOf(place.getLatLng().latitude);
            current_longitude = String.valueOf(place.getLatLng().longitude);

            //------Enable next step button------
            enableNextStepButton(true);

            // Released last because place is read from the buffer above.
            places.release();
        }
    };
    // }{--------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the activity with the application list, reads the first step's extras,
        // prepares temp picture files when storage is allowed, fills the country and language
        // defaults, and wires every control. Restored values from the starting intent are applied
        // at the end so they override the defaults.
        super.onCreate(savedInstanceState);

        // The application keeps a list of open activities; onDestroy removes this one again.
        final NorrozaApplication applicaiotn = (NorrozaApplication) getApplication();
        applicaiotn.activities.add(this);

        // Runs before setContentView so the layout inflates under the chosen app language.
        utilities.checkAppLanguage(SignUp_WithEmail_Step_2.this);

        setContentView(R.layout.activity_sign_up_withemail_step_2);
        // Keeps the keyboard hidden when the screen opens, even though the city field is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //----Check storage permission----
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage permission is requested with code 5, which onRequestPermissionsResult
            // matches. If it is not yet granted, the temp files are not created here; onResume or
            // the permission callback creates them later.
            if (ContextCompat.checkSelfPermission(SignUp_WithEmail_Step_2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - NOT GRANTED");

                if (ActivityCompat.shouldShowRequestPermissionRationale(SignUp_WithEmail_Step_2.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                    utilities.createPermissionExplanationDialog(SignUp_WithEmail_Step_2.this);
                } else {
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                    ActivityCompat.requestPermissions(SignUp_WithEmail_Step_2.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                }
            } else {
                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - GRANTED");

                isStoragePermissionGranted = true;
            }
        } else {
            isStoragePermissionGranted = true;
        }

        //----Create temp file for storage permission----
        if (isStoragePermissionGranted) {
            // The temp files go to the app's external temp folder when external storage is
            // available, otherwise to internal temp files. Both names and the fallback appear
            // again in onResume and onRequestPermissionsResult, so keep all three in step.
            if (utilities.isExternalStorageAvailable()) {
                utilities.createNorrozaExternalTempFolder();

                cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_camera.jpg");
                galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_gallery.jpg");
                resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_tmp_camera_resize.jpg");
                resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_tmp_select_pic_resize.jpg");
            } else {
                cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_camera.jpg");
                galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_gallery.jpg");
                resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_tmp_camera_resize.jpg");
                resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_tmp_select_pic_resize.jpg");
            }
        }

        // The previous step must supply these extras; bundle is reused at the end of onCreate to
        // restore earlier picks.
        bundle = getIntent().getExtras();
        fullName = bundle.getString("FULL_NAME");
        emailAddress = bundle.getString("EMAIL_ADDRESS");
        password = bundle.getString("PASSWORD");
        NorrozaApplication.log_i("fullName", fullName);
        NorrozaApplication.log_i("emailAddress", emailAddress);

        // Gallery, Camera
        intentfilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        // Listens for media scanner start and finish on file URIs; the picture click handler
        // triggers such a scan.
        intentfilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentfilter.addDataScheme("file");
        registerReceiver(scanSdReceiver, intentfilter);

        // Country names, two-letter codes and each country's main language code come from
        // resources and are sorted together.
        countries_name = getApplicationContext().getResources().getStringArray(R.array.countries_name);
        countries_code = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);
        language_in_countries_code = getApplicationContext().getResources().getStringArray(R.array.language_in_countries_code_2_digits);

        utilities.sortCountriesWithMainLanguageByAlphabetical(countries_name, countries_code, language_in_countries_code);

        // The full language list is sorted so its names and codes stay index-aligned.
        languages_name = getApplicationContext().getResources().getStringArray(R.array.languages_name);
        languages_code = getApplicationContext().getResources().getStringArray(R.array.languages_code_2_digits);

        utilities.sortLanguagesByAlphabetical(languages_name, languages_code);

        // The short list of languages shown above the full list in the language dialog.
        important_languages_code = getApplicationContext().getResources().getStringArray(R.array.important_languages_2_digits);
        important_languages_name = getApplicationContext().getResources().getStringArray(R.array.important_languages_name);

        utilities.sortLanguagesByAlphabetical(important_languages_name, important_languages_code);

        // Adapter over the sorted country names.
        ArrayAdapter<String> autoCompleteTextViewAdapter = new ArrayAdapter<>(
                SignUp_WithEmail_Step_2.this, android.R.layout.simple_list_item_1, countries_name);

        //---------------------------------------------------------------------------------
        mainScrollView = (ScrollView) findViewById(R.id.sign_up_withemail_step_2_scrollview);

        // Views of the layout; later code and listeners read them through these fields.
        userPictureImageView = (ImageView) findViewById(R.id.sign_up_withemail_step_2_user_picture_image_view);
        genderRadioGroup = (RadioGroup) findViewById(R.id.sign_up_withemail_step_2_gender_radio_group);
        maleRadioButton = (RadioButton) findViewById(R.id.sign_up_withemail_step_2_gender_male_radio);
        femaleRadioButton = (RadioButton) findViewById(R.id.sign_up_withemail_step_2_gender_female_radio);

        userNameTextView = (TextView) findViewById(R.id.sign_up_withemail_step_2_user_name_text_view);

        countriesRelativeLayout = (RelativeLayout) findViewById(R.id.sign_up_withemail_step_2_countries_relativelayout);
        countriesTextView = (TextView) findViewById(R.id.sign_up_withemail_step_2_countries_content_textview);
        nativeLanguagesRelativeLayout = (RelativeLayout) findViewById(R.id.sign_up_withemail_step_2_native_languages_relativelayout);
        nativeLanguageTextView = (TextView) findViewById(R.id.sign_up_withemail_step_2_native_languages_content_textview);

        //-----City-----
        cityTextInputLayout = (TextInputLayout) findViewById(R.id.sign_up_withemail_step_2_city_textinputlayout);
        // The hint is set from a string resource here instead of in the layout.
        cityTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.city_string));

        cityAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.sign_up_withemail_step_2_city_autocompletetextview);
        // Drops focus from the city field so it does not take the cursor when the screen opens.
        cityAutoCompleteTextView.clearFocus();

        nextStepButtonLinearLayout = (LinearLayout) findViewById(R.id.sign_up_withemail_step_2_next_step_button_linearlayout);
        // The next-step button starts disabled and grey; only a successful city lookup turns it
        // on.
        nextStepButtonLinearLayout.setBackgroundResource(R.color.colorPrimaryDisabled);

        nextStepButton = (Button) findViewById(R.id.sign_up_withemail_step_2_next_step_button);
        nextStepButton.setEnabled(false);

        userNameTextView.setText(fullName);

        // Tapping the picture asks the system to scan external storage so recent photos show up in
        // the gallery, then opens the picture chooser.
        userPictureImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From KitKat on the single-file scan action is used on the storage root; older
                // versions get the media-mounted broadcast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }

                selectPicture();
            }
        });

        //-----Set gender-----
        maleRadioButton.setOnClickListener(new View.OnClickListener() {
            // The gender tap is also written to restoreIntent so the first step can restore it.
            @Override
            public void onClick(View v) {
                isGenderRadioButtonCheck = true;

                if (isGenderRadioButtonCheck && isBirthdayChoose) {
                }

                // "m" and "f" are the only values stored; the restore block near the end checks
                // for exactly these two.
                gender = "m";
                restoreIntent.putExtra("gender", "m");
            }
        });

        // Mirrors the male handler with "f".
        femaleRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGenderRadioButtonCheck = true;

                if (isGenderRadioButtonCheck && isBirthdayChoose) {
                }

                gender = "f";
                restoreIntent.putExtra("gender", "f");
            }
        });

        //-----Set countries-----
        if (country_code == null) {
            // The country detected by step 1 wins. Otherwise the device locale's country is used,
            // and if that is empty the fallback applies. Each loop scans the whole table with no
            // break, so if a code appeared twice the last match would win. If nothing matches,
            // country_name stays null.
            if (SignUp_WithEmail_Step_1.location_country_code != null) {
                for (int i = 0; i < countries_code.length; i++) {
                    if (SignUp_WithEmail_Step_1.location_country_code.equals(countries_code[i])) {
                        countriesTextView.setText(countries_name[i]);
                        country_name = countries_name[i];
                        country_code = countries_code[i];
                        language_in_country_code = language_in_countries_code[i];
                    }
                }
            } else {
                // For example, a device locale of en_GB yields "GB", which is then looked up in
                // countries_code.
                country_code = Locale.getDefault().getCountry();

                if (!country_code.equals("") && country_code != null) {
                    for (int i = 0; i < countries_code.length; i++) {
                        if (country_code.equals(countries_code[i])) {
                            countriesTextView.setText(countries_name[i]);
                            country_name = countries_name[i];
                            country_code = countries_code[i];
                            language_in_country_code = language_in_countries_code[i];
                        }
                    }
                } else {  // No country from the default locale: fall back to TW
                    for (int i = 0; i < countries_code.length; i++) {
                        if ("TW".equals(countries_code[i])) {
                            countriesTextView.setText(countries_name[i]);
                            country_name = countries_name[i];
                            country_code = countries_code[i];
                            language_in_country_code = language_in_countries_code[i];
                        }
                    }
                }
            }
        }

        // Opens a list of all countries. A pick sets the country and replaces the native language
        // with that country's main language, then stores both in restoreIntent and sets it as the
        // result at once, so leaving right away still returns the choice.
        countriesRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog.Builder countriesSelectionDialog = new MaterialDialog.Builder(SignUp_WithEmail_Step_2.this);
                countriesSelectionDialog.title(getApplicationContext().getResources().getString(R.string.where_are_you_from_string));
                countriesSelectionDialog.items(countries_name);
                countriesSelectionDialog.listSelector(R.drawable.custom_ripple_background_white);
                countriesSelectionDialog.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // i indexes the same sorted arrays the dialog lists, so name, code and
                        // language stay aligned.
                        country_name = countries_name[i];
                        country_code = countries_code[i];
                        language_in_country_code = language_in_countries_code[i];
                        countriesTextView.setText(country_name);

                        // The country's language code is looked up in the full language table. If
                        // no code matches, language_name and language_code keep their earlier
                        // values.
                        for (int j = 0; j < languages_code.length; j++) {
                            if (language_in_country_code.equals(languages_code[j])) {
                                language_name = languages_name[j];
                                language_code = languages_code[j];
                            }
                        }
                        nativeLanguageTextView.setText(language_name);
                        restoreIntent.putExtra("countryName", country_name);
                        restoreIntent.putExtra("countryCode", country_code);
                        restoreIntent.putExtra("nativeLanguageName", language_name);
                        restoreIntent.putExtra("nativeLanguageCode", language_code);
                        // Result code 95 is the value every caller here uses for restoreIntent
                        // results.
                        setResult(95, restoreIntent);

                        NorrozaApplication.log_i("nativeLanguageName", language_name);
                        NorrozaApplication.log_i("nativeLanguageCode", language_code);


                    }
                });
                countriesSelectionDialog.show();
            }
        });

        //-----Set languages-----
        if (language_name == null && language_code == null) {
            // Finds whether the chosen country code is in the table. The main-language lookup runs
            // only if it is; otherwise the native language falls back to the "en" entry.
            int countriesPos = -1;

            // countries_code[i] is the receiver of equals, so a null country_code gives no match
            // instead of an exception.
            for (int i = 0; i < countries_code.length; i++) {
                if (countries_code[i].equals(country_code)) {
                    countriesPos = i;
                }
            }

            if (countriesPos != -1) {
                // Maps the country's main language code to a display name. For example, a country
                // row with main language "fr" picks the languages_code entry "fr" and its name.
                for (int i = 0; i < languages_code.length; i++) {
                    if (language_in_country_code.equals(languages_code[i])) {
                        language_name = languages_name[i];
                        language_code = languages_code[i];
                    }
                }

                NorrozaApplication.log_i(TAG, "nativeLanguageName: " + language_name + " - nativeLanguageCode: " + language_code);

                nativeLanguageTextView.setText(language_name);
            } else {
                for (int i = 0; i < languages_code.length; i++) {
                    if (languages_code[i].equals("en")) {
                        nativeLanguageTextView.setText(languages_name[i]);
                        language_name = languages_name[i];
                        language_code = languages_code[i];
                    }
                }
            }
        } else {
            // The same lookup as in the first branch, without the fallback to English.
            for (int i = 0; i < languages_code.length; i++) {
                if (language_in_country_code.equals(languages_code[i])) {
                    language_name = languages_name[i];
                    language_code = languages_code[i];
                }
            }

            NorrozaApplication.log_i(TAG, "nativeLanguageName: " + language_name + " - nativeLanguageCode: " + language_code);

            nativeLanguageTextView.setText(language_name);
        }

        // Built once; the two list views are looked up inside its custom view below.
        languageSelectionDialog = new MaterialDialog.Builder(SignUp_WithEmail_Step_2.this).title(getApplicationContext().getResources().getString(R.string.what_is_your_native_language_string))
                .customView(R.layout.custom_special_language_listview_layout, false).build();

        // Two lists in one dialog: the short list of important languages and the full list; both
        // write the same fields.
        importantLanguageCustomListView = (CustomListView) languageSelectionDialog.findViewById(R.id.custom_special_language_customlistview_1);
        languageCustomListView = (CustomListView) languageSelectionDialog.findViewById(R.id.custom_special_language_customlistview_2);

        // Both adapters use the sorted name arrays, so a list position maps straight to the code
        // array at the same index.
        ArrayAdapter<String> importantLanguagesAdapter = new ArrayAdapter<>(SignUp_WithEmail_Step_2.this, R.layout.custom_list_item_secondary_text,
                important_languages_name);

        ArrayAdapter<String> languagesAdapter = new ArrayAdapter<>(SignUp_WithEmail_Step_2.this, R.layout.custom_list_item_secondary_text,
                languages_name);

        importantLanguageCustomListView.setAdapter(importantLanguagesAdapter);
        languageCustomListView.setAdapter(languagesAdapter);

        // Choosing from the short list sets the native language from the short list's parallel
        // arrays and publishes it in restoreIntent right away.
        importantLanguageCustomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                language_name = important_languages_name[position];
                language_code = important_languages_code[position];

                nativeLanguageTextView.setText(important_languages_name[position]);
                // Only the language keys are updated here; the country keys in restoreIntent keep
                // the values set when a country was picked.
                restoreIntent.putExtra("nativeLanguageName", language_name);
                restoreIntent.putExtra("nativeLanguageCode", language_code);
                setResult(95, restoreIntent);
                languageSelectionDialog.dismiss();

                NorrozaApplication.log_i("nativeLanguageName", important_languages_name[position]);
                NorrozaApplication.log_i("nativeLanguageCode", important_languages_code[position]);

                languageSelectionDialog.dismiss();
            }
        });

        // Same as the short-list handler, but indexes the full language arrays.
        languageCustomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                language_name = languages_name[position];
                language_code = languages_code[position];

                nativeLanguageTextView.setText(languages_name[position]);
                restoreIntent.putExtra("nativeLanguageName", language_name);
                restoreIntent.putExtra("nativeLanguageCode", language_code);
                setResult(95, restoreIntent);
                languageSelectionDialog.dismiss();

                NorrozaApplication.log_i("nativeLanguageName", languages_name[position]);
                NorrozaApplication.log_i("nativeLanguageCode", languages_code[position]);

                languageSelectionDialog.dismiss();
            }
        });

        // Shows the prebuilt language dialog at 95% of the screen in both directions, for example
        // 1026 by 1824 pixels on a 1080 by 1920 screen.
        nativeLanguagesRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //----Set the dialog's width, height and alpha----
                Window window = languageSelectionDialog.getWindow();

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // Sizes are cast to int, so fractions are dropped.
                window.setLayout((int) (displaymetrics.widthPixels * .95), (int) (displaymetrics.heightPixels * .95));
                window.getAttributes().alpha = 1.0f;

                // The dialog is reused on every tap, so its last scroll position is kept.
                languageSelectionDialog.show();
            }
        });

        // {{-------------------City autocomplete------
        googleApiClient = new GoogleApiClient.Builder(SignUp_WithEmail_Step_2.this).addApi(Places.GEO_DATA_API).build();

        // Suggestion taps go to cityAutoCompleteClickListener, which starts the details query.
        cityAutoCompleteTextView.setOnItemClickListener(cityAutoCompleteClickListener);
        // The adapter gets this activity both as context and as the connection-failure listener,
        // together with the shared Places client and the bounds.
        placeAutoCompleteAdapter = new Settings_EditBasicInfo_PlaceAutoCompleteAdapter(SignUp_WithEmail_Step_2.this, this, googleApiClient, BOUNDS_GREATER_SYDNEY, null);
        cityAutoCompleteTextView.setAdapter(placeAutoCompleteAdapter);

        // Any edit to the city text disables the next-step button before the change applies. A
        // city therefore counts as valid only while the text still matches the last picked
        // suggestion.
        cityAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged also runs for the setText in the suggestion listener, so the
                // button turns off there too until the details callback enables it.
                nextStepButtonLinearLayout.setBackgroundResource(R.color.colorPrimaryDisabled);
                nextStepButton.setEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // }}-------------------City autocomplete------

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            // Works only with a network connection; the utility takes the scroll view and a flag,
            // presumably to report a missing connection. It sends all data from both steps to step
            // 3 with request code 95, so onActivityResult can take back what step 3 returns.
            @Override
            public void onClick(View v) {
                if (utilities.isConnectedToNetwork(SignUp_WithEmail_Step_2.this, mainScrollView, true)) {
                    NorrozaApplication.log_i("fullName", fullName);
                    NorrozaApplication.log_i("emailAddress", emailAddress);
                    NorrozaApplication.log_i("male", String.valueOf(maleRadioButton.isChecked()));
                    NorrozaApplication.log_i("female", String.valueOf(femaleRadioButton.isChecked()));
                    if (userPictureFilePath != null) {
                        NorrozaApplication.log_i("picturePath", userPictureFilePath);
                    }

                    // The intent's target and transition are set here; the extras are attached
                    // after the analytics event below.
                    Intent intent = new Intent(v.getContext(), SignUp_WithEmail_Step_3.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("FULL_NAME", fullName);
                    bundle.putString("EMAIL_ADDRESS", emailAddress);
                    bundle.putString("PASSWORD", password);

                    // Step 3 receives an empty string instead of null when no picture was chosen.
                    if (userPictureFilePath != null) {
                        bundle.putString("USER_PICTURE_FILE_PATH", userPictureFilePath);
                    } else {
                        bundle.putString("USER_PICTURE_FILE_PATH", "");
                    }

                    // The current-city values may still be null only if the button was somehow
                    // enabled without a place callback.
                    bundle.putString("GENDER", gender);
                    bundle.putString("BIRTHDAY", birthday);
                    bundle.putString("COUNTRY_NAME", country_name);
                    bundle.putString("COUNTRY_CODE", country_code);
                    bundle.putString("NATIVE_LANGUAGE_NAME", language_name);
                    bundle.putString("NATIVE_LANGUAGE_CODE", language_code);
                    bundle.putString("CURRENT_CITY", current_city);
                    bundle.putString("CURRENT_LATITUDE", current_latitude);
                    bundle.putString("CURRENT_LONGITUDE", current_longitude);
                    bundle.putString("CURRENT_COUNTRY_CODE", current_country_code);

                    // Restore values are forwarded only when present, so step 3 can show
                    // selections the user made there before.
                    if (restoreCountryName != null) {
                        bundle.putString("countryName", restoreCountryName);
                    }

                    if (restoreCountryCode != null) {
                        bundle.putString("countryCode", restoreCountryCode);
                    }

                    if (restoreNativeLanguageName != null) {
                        bundle.putString("nativeLanguageName", restoreNativeLanguageName);
                    }

                    if (restoreNativeLanguageCode != null) {
                        bundle.putString("nativeLanguageCode", restoreNativeLanguageCode);
                    }

                    // The spoken-language list travels as a Serializable ArrayList of HashMaps.
                    if (restoreSpokenLanguagesCodeSelectedArrayList != null) {
                        bundle.putSerializable("spokenLanguagesSelected", restoreSpokenLanguagesCodeSelectedArrayList);
                    }

                    if (restoreInsteretedInLanguagesSelected != null) {
                        bundle.putBooleanArray("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
                    }

                    // {{-------------------Mixpanel------
                    mixpanel = MixpanelAPI.getInstance(getApplicationContext(), "YOUR_MIXPANEL_TOKEN");

                    // A JSON error only skips the tracking event; navigation below still happens.
                    try {
                        final JSONObject props = new JSONObject();
                        props.put("Gender", gender);
                        props.put("Country code", country_code);
                        props.put("Native language code", language_code);

                        // The event records gender, country code and native language code.
                        mixpanel.track("Email Sign up Step 2", props);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // }}-------------------Mixpanel------

                    //----Move to next page----
                    intent.putExtras(bundle);

                    // Request code 95 is checked in onActivityResult to copy step 3's returned
                    // picks into restoreIntent.
                    startActivityForResult(intent, 95);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        // Applies values that the starting intent carries from an earlier visit, overriding the
        // defaults chosen above. Each value is copied into restoreIntent so it is returned again
        // when the user goes back.
        if (getIntent() != null) {
            // getExtras() is read without a null check; the top of onCreate already needs the same
            // extras.
            if (getIntent().getExtras().getString("gender") != null) {
                gender = getIntent().getExtras().getString("gender");

                if (gender.equals("m")) {
                    maleRadioButton.setChecked(true);
                    femaleRadioButton.setChecked(false);
                    restoreIntent.putExtra("gender", "m");
                } else if (gender.equals("f")) {
                    maleRadioButton.setChecked(false);
                    femaleRadioButton.setChecked(true);
                    restoreIntent.putExtra("gender", "f");
                }

                isGenderRadioButtonCheck = true;
            }

            // A restored birthday replaces the default and is echoed back unchanged.
            if (getIntent().getExtras().getString("birthday") != null) {
                birthday = getIntent().getExtras().getString("birthday");

                restoreIntent.putExtra("birthday", birthday);

                isBirthdayChoose = true;
            }

            if (isBirthdayChoose && isGenderRadioButtonCheck) {
            }

            // A restored picture path is decoded at full size (sample size 1) and shown cropped,
            // and it is handed on again unless a new picture replaces it.
            if (getIntent().getExtras().getString("userPictureFilePath") != null) {
                userPictureFilePath = getIntent().getExtras().getString("userPictureFilePath");
                restoreIntent.putExtra("userPictureFilePath", userPictureFilePath);

                // inPurgeable and inInputShareable are the same options used for freshly picked
                // pictures.
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inInputShareable = true;
                bitmapOptions.inPurgeable = true;
                bitmapOptions.inSampleSize = 1;
                bitmap = BitmapFactory.decodeFile(userPictureFilePath, bitmapOptions);

                userPictureImageView.setImageBitmap(utilities.cropBitmap(bitmap));
            }

            // bundle is the same extras object read at the start of onCreate, so these keys arrive
            // with the starting intent. A country and native language picked before are shown and
            // sent on again in place of the defaults set above.
            if (bundle.getString("countryName") != null) {
                // Each restored key is applied on its own, so a name can arrive without its code
                // and the other field keeps its default.
                restoreCountryName = bundle.getString("countryName");
                country_name = restoreCountryName;
                countriesTextView.setText(country_name);
                restoreIntent.putExtra("countryName", restoreCountryName);
            }

            // Only the code changes; countriesTextView shows the name from the countryName key.
            if (bundle.getString("countryCode") != null) {
                restoreCountryCode = bundle.getString("countryCode");
                country_code = restoreCountryCode;
                restoreIntent.putExtra("countryCode", restoreCountryCode);
            }

            // The restored language name replaces the default shown in the language row.
            if (bundle.getString("nativeLanguageName") != null) {
                restoreNativeLanguageName = bundle.getString("nativeLanguageName");
                language_name = restoreNativeLanguageName;
                nativeLanguageTextView.setText(language_name);
                restoreIntent.putExtra("nativeLanguageName", restoreNativeLanguageName);
            }

            // The restored code is the one sent on to step 3 as NATIVE_LANGUAGE_CODE.
            if (bundle.getString("nativeLanguageCode") != null) {
                restoreNativeLanguageCode = bundle.getString("nativeLanguageCode");
                language_code = restoreNativeLanguageCode;
                restoreIntent.putExtra("nativeLanguageCode", restoreNativeLanguageCode);
            }

            // Stored only for forwarding; this screen never shows these picks.
            if (bundle.getSerializable("spokenLanguagesSelected") != null) {
                restoreSpokenLanguagesCodeSelectedArrayList =
                        (ArrayList<HashMap<String, String>>) bundle.getSerializable("spokenLanguagesSelected");
            }

            // Stored only for forwarding to step 3.
            if (bundle.getBooleanArray("insteretedInLanguagesSelected") != null) {
                restoreInsteretedInLanguagesSelected = bundle.getBooleanArray("insteretedInLanguagesSelected");
            }
        }
    }

    /**
     * Receives media scanner start and finish broadcasts for file URIs while this activity is
     * alive; neither branch changes any state.
     */
    public class ScanSdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            }
        }
    }

    /**
     * Catches storage permission granted while the activity was paused, for example from the
     * system settings. The flag check makes the temp files get created only once.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Only M and later have runtime permissions; on older versions onCreate already set the
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(SignUp_WithEmail_Step_2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && !isStoragePermissionGranted) {

                isStoragePermissionGranted = true;

                if (utilities.isExternalStorageAvailable()) {
                    utilities.createNorrozaExternalTempFolder();

                    cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_camera.jpg");
                    galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_gallery.jpg");
                    resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_tmp_camera_resize.jpg");
                    resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_tmp_select_pic_resize.jpg");
                } else {
                    cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_camera.jpg");
                    galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_gallery.jpg");
                    resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_tmp_camera_resize.jpg");
                    resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_tmp_select_pic_resize.jpg");
                }
            }
        }
    }

    /**
     * The Places client is connected before the activity becomes visible, so suggestions and
     * detail queries can use it; onStop disconnects it.
     */
    @Override
    protected void onStart() {
        // Connecting here pairs with the disconnect in onStop on every start and stop cycle.
        googleApiClient.connect();
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Disconnects the Places client and stops the analytics session that onStart opened.
     */
    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Frees the decoded picture, deletes the raw camera and gallery temp files, unregisters the
     * scan receiver and removes this activity from the application list. The resized files are
     * kept, because the path handed to step 3 normally names one of them.
     */
    @Override
    public void onDestroy() {
        // Skips a bitmap that is null or already recycled, so no recycled bitmap is recycled a
        // second time.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        if (cameraFile != null && cameraFile.exists()) {
            cameraFile.delete();
        }

        if (galleryFile != null && galleryFile.exists()) {
            galleryFile.delete();
        }

        // Unregistering must match the single registerReceiver call in onCreate.
        unregisterReceiver(scanSdReceiver);

        super.onDestroy();

        // Removal happens after super.onDestroy, mirroring the add at the top of onCreate.
        final NorrozaApplication applicaiotn = (NorrozaApplication) getApplication();
        applicaiotn.activities.remove(this);
    }

    /**
     * Only passes the change to the superclass; the view and field state is not rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles three kinds of result. A camera shot is read from cameraFile, and a gallery pick is
     * resolved to a file path, copied first if needed. A result from step 3 (code 95) has its
     * restore values merged into restoreIntent, which is then set as this screen's own result so
     * they reach the first step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results count only when RESULT_OK; the code 95 block below runs for
        // any result code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote its image to cameraFile through EXTRA_OUTPUT, so the returned
                // data intent is not read.
                Uri uri = Uri.fromFile(cameraFile);
                userPictureFilePath = cameraFile.getAbsolutePath();

                // First pass decodes only the bounds to choose a sample size without loading
                // pixels.
                int scala = 1;
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(userPictureFilePath, bitmapOptions);

                // Example: an outWidth of 1200 gives (1200 / 500) * 2 = 4, so the image decodes
                // about 300 pixels wide. BitmapFactory rounds sample sizes down to a power of two,
                // so 6 acts as 4.
                if (bitmapOptions.outWidth > 500) {
                    scala = (bitmapOptions.outWidth / 500) * 2;
                }

                // A fresh Options object clears inJustDecodeBounds for the real decode.
                bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inInputShareable = true;
                bitmapOptions.inPurgeable = true;
                bitmapOptions.inSampleSize = scala;
                Bitmap tmpBitmap = BitmapFactory.decodeFile(userPictureFilePath, bitmapOptions);

                // The photo is rotated by the orientation the utility reports, so it appears
                // upright.
                int orientation = utilities.getCameraPhotoOrientation(this, uri, userPictureFilePath);
                Matrix matrix = new Matrix();

                if (orientation != 0) {
                    matrix.postRotate(orientation);
                }

                // Any failure in transforming or saving is only logged. userPictureFilePath then
                // stays on the raw camera file, and the view keeps its last bitmap.
                try {
                    // When the decoded width is still above 500, both axes scale by 500 / width,
                    // so the side that was the width before rotation becomes exactly 500. For
                    // example, a width of 800 gives a factor of 0.625.
                    if (tmpBitmap.getWidth() > 500) {
                        matrix.postScale(500.f / tmpBitmap.getWidth(), 500.f / tmpBitmap.getWidth());
                        // createBitmap applies the rotation and any scaling in one step, with
                        // filtering on.
                        bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
                        // The result is saved as JPEG at quality 70 into the resize file, and that
                        // file becomes the path sent on.
                        FileOutputStream out = new FileOutputStream(resizeCameraFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        userPictureFilePath = resizeCameraFile.getAbsolutePath();
                    } else {
                        bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
                        FileOutputStream out = new FileOutputStream(resizeCameraFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                        userPictureFilePath = resizeCameraFile.getAbsolutePath();
                    }
                } catch (Exception exception) {
                    NorrozaApplication.log_i("Exception", exception.toString());
                }

                //** Restore userPictureFilePath begin **
                restoreIntent.putExtra("userPictureFilePath", userPictureFilePath);
                //** Restore userPictureFilePath end **

                if (bitmap != null) {
                    // The image view shows a cropped copy while the full transformed bitmap stays
                    // in the field.
                    userPictureImageView.setImageBitmap(utilities.cropBitmap(bitmap));
                }
            } else if (requestCode == SELECT_PIC) {
                // A gallery result carries a URI. If its path is a real file it is used directly;
                // otherwise the media store is queried for a file path or name.
                Uri uri = data.getData();
                File file = new File(uri.getPath());

                // A URI whose path already exists on disk goes straight to resizing.
                if (file.exists()) {
                    userPictureFilePath = file.getAbsolutePath();

                    createResizeGalleryPictureAndAttachIt(uri);
                } else {
                    // Asks for the file path and display name columns of the picked image.
                    String[] dataArray = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                    Cursor cursor = getContentResolver().query(uri, dataArray, null, null, null);

                    // URIs from the older gallery provider are rewritten to the newer provider
                    // name before the checks below; the query above already used the original URI.
                    if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
                        uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
                    }

                    // A null cursor ends handling quietly, and no picture is set.
                    if (cursor != null) {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                        // Pictures from these gallery providers cannot be read through a file
                        // path, so they are copied in the background when a display name column
                        // exists.
                        if (uri.toString().startsWith("content://com.google.android.gallery3d")
                                || uri.toString().startsWith("content://com.sec.android.gallery3d")) {

                            // getColumnIndex returns -1 when the column is absent; in that case
                            // nothing happens.
                            if (cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1) {
                                new galleryPictrueNotInSDCardGet(uri).execute();
                            }
                        } else {
                            // Other providers give a direct file path in the DATA column, which is
                            // resized at once.
                            userPictureFilePath = cursor.getString(columnIndex);

                            createResizeGalleryPictureAndAttachIt(uri);
                        }
                    }
                }
            }
        }

        // Step 3 was started with 95. Each returned key is copied only when present, so earlier
        // values survive when step 3 returns fewer keys.
        if (requestCode == 95) {
            if (data != null) {
                if (data.getExtras() != null) {
                    if (data.getExtras().getString("countryName") != null) {
                        restoreCountryName = data.getExtras().getString("countryName");
                        restoreIntent.putExtra("countryName", restoreCountryName);
                    }

                    if (data.getExtras().getString("countryCode") != null) {
                        restoreCountryCode = data.getExtras().getString("countryCode");
                        restoreIntent.putExtra("countryCode", restoreCountryCode);
                    }

                    if (data.getExtras().getString("nativeLanguageName") != null) {
                        restoreNativeLanguageName = data.getExtras().getString("nativeLanguageName");
                        restoreIntent.putExtra("nativeLanguageName", restoreNativeLanguageName);
                    }

                    if (data.getExtras().getString("nativeLanguageCode") != null) {
                        restoreNativeLanguageCode = data.getExtras().getString("nativeLanguageCode");
                        restoreIntent.putExtra("nativeLanguageCode", restoreNativeLanguageCode);
                    }

                    // The spoken-language list is read as a Serializable and echoed back under the
                    // same key.
                    if (data.getExtras().getSerializable("spokenLanguagesSelected") != null) {
                        restoreSpokenLanguagesCodeSelectedArrayList =
                                (ArrayList<HashMap<String, String>>) data.getExtras().getSerializable("spokenLanguagesSelected");
                        restoreIntent.putExtra("spokenLanguagesSelected", restoreSpokenLanguagesCodeSelectedArrayList);
                    }

                    if (data.getBooleanArrayExtra("insteretedInLanguagesSelected") != null) {
                        restoreInsteretedInLanguagesSelected = data.getBooleanArrayExtra("insteretedInLanguagesSelected");
                        restoreIntent.putExtra("insteretedInLanguagesSelected", restoreInsteretedInLanguagesSelected);
                    }

                    // Sets the merged values as this screen's own result so they are passed back
                    // on going back.
                    setResult(95, restoreIntent);
                }
            }
        }
    }

    /**
     * On back, the collected picks are set as the result just before the default handling closes
     * the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key sets the result; all other keys fall through unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(95, restoreIntent);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Formats a date picker value as yyyy/MM/dd, the format of the birthday field.
     */
    private String dateFormate(int year, int month, int day) {
        String dateOfBirthYear, dateOfBirthMonth, dateOfBirthDay;

        dateOfBirthYear = String.valueOf(year);
        // month is zero-based, so 1 is added before padding. For example, month 0 gives "01" and
        // month 11 gives "12".
        dateOfBirthMonth = month + 1 < 10
                ? "0" + String.valueOf(month + 1)
                : String.valueOf(month + 1);
        dateOfBirthDay = day < 10
                ? "0" + String.valueOf(day)
                : String.valueOf(day);

        // For example, (1990, 0, 5) gives "1990/01/05".
        String dateOfBirth = dateOfBirthYear + "/"
                + dateOfBirthMonth + "/"
                + dateOfBirthDay;

        return dateOfBirth;
    }

    /**
     * Required by the listener interface handed to the autocomplete adapter; failures are not
     * handled here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Copies a picked gallery image that has no local file path into galleryFile, then resizes and
     * shows it on the main thread. It writes userPictureFilePath from the background thread, and
     * onPostExecute reads that field instead of the returned value.
     */
    private class galleryPictrueNotInSDCardGet extends AsyncTask<Void, Void, String> {

        /**
         * The loading dialog is built from the application context.
         */
        LoadingProgressDialog loadingProgressDialog = new LoadingProgressDialog(getApplicationContext());
        boolean isLoadingProgressDialogRunning = false;
        Uri url;

        /**
         * The content URI to copy, kept for the copy and for the orientation lookup after it.
         */
        public galleryPictrueNotInSDCardGet(Uri url) {
            this.url = url;
        }

        /**
         * If showing the loading dialog throws, the flag stays false so onPostExecute does not
         * make the matching call.
         */
        @Override
        protected void onPreExecute() {
            try {
                isLoadingProgressDialogRunning = true;
                utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
            } catch (Exception e) {
                isLoadingProgressDialogRunning = false;
            }
        }

        /**
         * Opens the URI through the content resolver for known gallery providers, otherwise
         * through java.net.URL, and streams it into galleryFile. On any exception the path is
         * reset to null, which onPostExecute turns into an error toast.
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                NorrozaApplication.log_i("url.toString", url.toString());

                // Cleared first so a failed copy cannot leave an older picture path in place.
                userPictureFilePath = null;

                InputStream inputStream;

                // Only these two prefixes reach this task from onActivityResult, so the URL branch
                // serves any other caller.
                if (url.toString().startsWith("content://com.google.android.gallery3d")
                        || url.toString().startsWith("content://com.sec.android.gallery3d")) {
                    inputStream = getContentResolver().openInputStream(url);
                } else {
                    inputStream = new URL(url.toString()).openStream();
                }

                // Overwrites any earlier copy in galleryFile.
                OutputStream output = new FileOutputStream(galleryFile);

                // Copies in 1 KB chunks until read returns -1 at end of stream; count may be below
                // 1024 on the last read.
                byte data[] = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.close();

                // Set only after the whole stream was written and the output closed.
                userPictureFilePath = galleryFile.getAbsolutePath();
            } catch (Exception exception) {
                NorrozaApplication.log_i("galleryPictrueNotInSDcardGet_Exception", exception.toString());
                userPictureFilePath = null;
            }

            // Returned for the AsyncTask contract; the field holds the same value.
            return userPictureFilePath;
        }

        @Override
        protected void onPostExecute(String results) {
            try {
                // The call with 1 is made only when the call with 0 in onPreExecute did not throw.
                if (isLoadingProgressDialogRunning) {
                    utilities.createLoadingProgressDialog(loadingProgressDialog, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null path means the copy failed, and the user sees a generic error toast instead.
            if (userPictureFilePath != null) {
                createResizeGalleryPictureAndAttachIt(url);
            } else {
                utilities.createToastMessage(getApplicationContext(), getApplicationContext().getResources()
                        .getString(R.string.something_wrong_message_string), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Shared resize step for gallery pictures. It decodes userPictureFilePath, which the caller
     * must set first, downsampled, then rotates it upright, scales it to at most 500 pixels wide,
     * writes a JPEG at quality 70 to resizeGalleryFile, points the path there, records it in
     * restoreIntent and shows a cropped copy. It follows the same steps as the camera branch of
     * onActivityResult.
     */
    private void createResizeGalleryPictureAndAttachIt(Uri uri) {
        // Example: a 2600 pixel wide source gives (2600 / 500) * 2 = 10, which the decoder rounds
        // down to 8, so about 325 pixels wide.
        int scaleFactor = 1;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating the bitmap.
        BitmapFactory.decodeFile(userPictureFilePath, bmOptions);

        if (bmOptions.outWidth > 500) {
            scaleFactor = (bmOptions.outWidth / 500) * 2;
        }

        bmOptions = new BitmapFactory.Options();
        bmOptions.inInputShareable = true;
        bmOptions.inPurgeable = true;
        bmOptions.inSampleSize = scaleFactor;
        // A null result from a file that does not decode makes getWidth below throw, and that
        // exception is caught and logged.
        Bitmap tmpBitmap = BitmapFactory.decodeFile(userPictureFilePath, bmOptions);

        // The uri is passed along with the file path so the orientation can be found for content
        // URIs too.
        int orientation = utilities.getCameraPhotoOrientation(SignUp_WithEmail_Step_2.this, uri, userPictureFilePath);
        Matrix matrix = new Matrix();

        if (orientation != 0) {
            matrix.postRotate(orientation);
        }

        try {
            // Same rule as for camera shots: a width above 500 after sampling gets scaled so the
            // pre-rotation width becomes 500.
            if (tmpBitmap.getWidth() > 500) {
                // Uses the width for both factors, so the aspect ratio is kept.
                matrix.postScale(500.f / tmpBitmap.getWidth(), 500.f / tmpBitmap.getWidth());
                bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
                FileOutputStream out = new FileOutputStream(resizeGalleryFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                userPictureFilePath = resizeGalleryFile.getAbsolutePath();
            } else {
                bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
                FileOutputStream out = new FileOutputStream(resizeGalleryFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                userPictureFilePath = resizeGalleryFile.getAbsolutePath();
            }
        } catch (Exception exception) {
            NorrozaApplication.log_i("Exception", exception.toString());
        }

        //** Restore userPictureFilePath begin **
        restoreIntent.putExtra("userPictureFilePath", userPictureFilePath);
        //** Restore userPictureFilePath end **

        if (bitmap != null) {
            // Shows the transformed bitmap cropped; if the transform failed, the previous bitmap
            // or none stays in place.
            userPictureImageView.setImageBitmap(utilities.cropBitmap(bitmap));
        }
    }

    /**
     * Builds the picture source dialog. On M and later it first checks storage (request code 5)
     * and camera (request code 0) permissions and requests the ones missing. The camera option is
     * offered only when the device has a camera and both flags are already true. A request made
     * here resolves only after this dialog is built, so the first tap then offers the gallery
     * alone.
     */
    private void selectPicture() {
        // Checked before building the dialog, together with both permission flags.
        boolean isDeviceSupportCamera = utilities.checkDeviceCamera(getApplicationContext());
        MaterialDialog.Builder materialDialog = new MaterialDialog.Builder(SignUp_WithEmail_Step_2.this);
        materialDialog.iconRes(android.R.drawable.ic_menu_slideshow);
        materialDialog.title(getApplicationContext().getResources().getString(R.string.add_picture_string));

        // Below M both permissions are granted at install time, so both flags are simply set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(SignUp_WithEmail_Step_2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - NOT GRANTED");

                if (ActivityCompat.shouldShowRequestPermissionRationale(SignUp_WithEmail_Step_2.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                    utilities.createPermissionExplanationDialog(SignUp_WithEmail_Step_2.this);
                } else {
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                    ActivityCompat.requestPermissions(SignUp_WithEmail_Step_2.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
                }
            } else {
                NorrozaApplication.log_i(TAG, "checkSelfPermission STORAGE - GRANTED");

                isStoragePermissionGranted = true;
            }

            // The camera permission is checked even when storage was just requested, so both
            // requests can be outstanding at once.
            if (ContextCompat.checkSelfPermission(SignUp_WithEmail_Step_2.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                NorrozaApplication.log_i(TAG, "checkSelfPermission CAMERA - NOT GRANTED");

                if (ActivityCompat.shouldShowRequestPermissionRationale(SignUp_WithEmail_Step_2.this,
                        Manifest.permission.CAMERA)) {
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - true");
                    utilities.createPermissionExplanationDialog(SignUp_WithEmail_Step_2.this);
                } else {
                    NorrozaApplication.log_i(TAG, "shouldShowRequestPermissionRationale - false");
                    ActivityCompat.requestPermissions(SignUp_WithEmail_Step_2.this,
                            new String[]{Manifest.permission.CAMERA}, 0);
                }
            } else {
                NorrozaApplication.log_i(TAG, "checkSelfPermission CAMERA - GRANTED");

                isCameraPermissionGranted = true;
            }
        } else {
            // Older platforms get both flags set without any check.
            isStoragePermissionGranted = true;
            isCameraPermissionGranted = true;
        }

        // With both options, each choice starts its own activity with a request code that
        // onActivityResult handles.
        if (isDeviceSupportCamera && isCameraPermissionGranted && isStoragePermissionGranted) {
            final CharSequence[] items = {getApplicationContext().getResources().getString(R.string.camera_string),
                    getApplicationContext().getResources().getString(R.string.gallery_string)};

            materialDialog.items(items);
            materialDialog.listSelector(R.drawable.custom_ripple_background_white);
            materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    // The chosen row is recognised by comparing its label with the resource
                    // string, not by its index.
                    if (items[i].equals(getApplicationContext().getResources().getString(R.string.camera_string))) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes to cameraFile, which exists because the storage flag
                        // is true on this path.
                        Uri uri = Uri.fromFile(cameraFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intent, REQUEST_CAMERA);
                    } else if (items[i].equals(getApplicationContext().getResources().getString(R.string.gallery_string))) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        // Wraps the pick intent in a chooser so the user can choose which gallery
                        // app handles it.
                        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PIC);
                    }
                }
            });
        } else {
            // Gallery-only dialog used when there is no camera or a permission flag is still
            // false.
            final CharSequence[] items = {getApplicationContext().getResources().getString(R.string.gallery_string)};

            materialDialog.items(items);
            materialDialog.listSelector(R.drawable.custom_ripple_background_white);
            materialDialog.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    if (items[i].equals(getApplicationContext().getResources().getString(R.string.gallery_string))) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_PIC);
                    }
                }
            });
        }

        // Shown in every case, even while a permission request is still open.
        materialDialog.show();
    }

    /**
     * Updates the flag for the request code used: 0 for camera, 5 for storage. A storage grant
     * also creates the temp files, like onCreate and onResume do. An empty result array, as for a
     * cancelled request, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first entry is read, because each request here asks for a single permission.
        if (grantResults.length > 0) {
            switch (requestCode) {
                // A denial clears the camera flag, so selectPicture offers only the gallery next
                // time.
                case 0:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isCameraPermissionGranted = true;
                    } else {
                        isCameraPermissionGranted = false;
                    }

                    break;
                // A storage denial clears the flag and leaves the temp file fields as they were.
                case 5:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        isStoragePermissionGranted = true;

                        // The same external or internal choice as in onCreate.
                        if (utilities.isExternalStorageAvailable()) {
                            utilities.createNorrozaExternalTempFolder();

                            cameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_camera.jpg");
                            galleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_gallery.jpg");
                            resizeCameraFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_tmp_camera_resize.jpg");
                            resizeGalleryFile = new File(NorrozaConfig.NORROZA_TEMP_PATH, "sign_up_with_email_tmp_select_pic_resize.jpg");
                        } else {
                            cameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_camera.jpg");
                            galleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_gallery.jpg");
                            resizeCameraFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_tmp_camera_resize.jpg");
                            resizeGalleryFile = utilities.createLineappInternalTempFile(getApplicationContext(), "sign_up_with_email_tmp_select_pic_resize.jpg");
                        }
                    } else {
                        isStoragePermissionGranted = false;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the next-step button and its background on or off together. The place-details callback
     * calls it with true; the text watcher sets the disabled state directly.
     */
    public void enableNextStepButton(boolean isCurrentCityValid) {
        NorrozaApplication.log_i(TAG, "enableIsCurrentCityValid: " + isCurrentCityValid);

        if (isCurrentCityValid) {
            nextStepButtonLinearLayout.setBackgroundResource(R.color.colorPrimary);
            nextStepButton.setEnabled(true);
        } else {
            nextStepButtonLinearLayout.setBackgroundResource(R.color.colorPrimaryDisabled);
            nextStepButton.setEnabled(false);
        }
    }
}
