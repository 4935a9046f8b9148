/*
 * Lets the user change a display name, associated country and current city, then saves them to a
 * remote service. onCreate reads the stored id, token and city from the USER_DATA preferences and
 * the name, birthday and country code from the launching intent, fills the form, and adds two text
 * watchers that, together with enableIsCurrentCityValid, show the save button only while the name
 * is non-empty and the city is valid. Picking a city suggestion starts a Places lookup whose
 * callback fills the current_* fields and marks the city valid. Save runs basicinfoPut, and also
 * runs locationPut when all four current_* values are set; a 200 from basicinfoPut stores the new
 * values and closes the screen.
 */
package com.norroza.settings;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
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
import com.norroza.custom.adapter.Settings_EditBasicInfo_PlaceAutoCompleteAdapter;
import com.norroza.custom.dialog.LoadingProgressDialog;
import com.norroza.mainpage.MainPage;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allow user to edit his basic info.
 */
public class Settings_EditBasicInfo extends NorrozaBaseActivity {

    private static String TAG = "Settings_EditBasicInfo";
    /**
     * Read from USER_DATA in onCreate; userId is appended to both request URLs and, together with
     * password, forms the Basic credentials for basicinfoPut.
     */
    private String userId;
    private String password;

    private TextInputLayout userNameTextInputLayout;
    private TextInputLayout cityTextInputLayout;
    private String user_name;
    /**
     * Never edited on this screen: it is sent back unchanged in every basic info request and
     * stored again on success.
     */
    private String user_birthday;
    private String user_location_city;
    /**
     * Only used once, to preselect the spinner; the value that gets saved is taken from the
     * spinner position instead.
     */
    private String user_country_code;

    private EditText userNameEditText;
    private Spinner userAssocCountrySpinner;
    private AutoCompleteTextView cityAutoCompleteTextView;

    private Settings_EditBasicInfo_PlaceAutoCompleteAdapter placeAutoCompleteAdapter;

    /**
     * Filled only by mUpdatePlaceDetailsCallback after a successful place lookup and never cleared
     * when the city text changes. Save sends the location only when all four are non-null, so if
     * the first pick's reverse geocode fails, the country stays null and no location request is
     * made.
     */
    private String current_country_code, current_city, current_latitude, current_longitude;

    /**
     * True on open for the stored city, false on any edit of the city field, and true again only
     * when place details arrive; together with a non-empty name it decides whether save is shown.
     */
    private boolean isCurrentCityValid;

    /**
     * Bias bounds handed to the suggestion adapter in onCreate; nothing else in this class reads
     * them.
     */
    private static final LatLngBounds BOUNDS_GREATER_SYDNEY = new LatLngBounds(
            new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; both the adapter and
     * getPlaceById use this same instance.
     */
    protected GoogleApiClient googleApiClient;

    /**
     * Parallel arrays: the spinner shows countriesName, but save reads countriesCode at the same
     * position, so both resource arrays must keep the same length and order.
     */
    private String[] countriesName;
    private String[] countriesCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        norrozaApplication.activities.add(this);

        setContentView(R.layout.activity_settings_edit_basic_info);
        initTitleBar();

        SharedPreferences userData = getSharedPreferences("USER_DATA", this.MODE_PRIVATE);
        userId = userData.getString("USER_NORROZA_ID", ""); // default value is empty string.
        password = userData.getString("USER_NORROZA_AUTHTOKEN", ""); // default value is empty string.
        user_location_city = userData.getString("USER_LOCATION_CITY", ""); // default value is empty string.
        countriesName = getApplicationContext().getResources().getStringArray(R.array.countries_name);
        countriesCode = getApplicationContext().getResources().getStringArray(R.array.countries_code_2_digits);

        // Get the Bundle from start activity intent.
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry these extras; USER_COUNTRY_CODE in particular is
        // dereferenced by the spinner loop below, so a missing extras bundle or a null code would
        // throw during onCreate.
        user_name = bundle.getString("USER_NAME");
        user_birthday = bundle.getString("USER_BIRTHDAY");
        user_country_code = bundle.getString("USER_COUNTRY_CODE");

        titleBarTextview.setText(getApplicationContext().getResources().getString(R.string.title_activity_settings_edit_basic_info));
        titleBarTextview.setEnabled(false);
        titleBarLeftButton.setImageResource(R.drawable.ic_arrow_back_white_48dp);
        titleBarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBarRightButton.setImageResource(R.drawable.save_n);
        titleBarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Basic info is always sent first. The spinner position indexes the code array, so
                // position 3 sends countriesCode[3], not the displayed name.
                new basicinfoPut(userNameEditText.getText().toString(), user_birthday, countriesCode[userAssocCountrySpinner.getSelectedItemPosition()]).execute();
                // All four values exist only after a successful place pick, so keeping the stored
                // city sends no location request at all.
                if (current_city != null && current_country_code != null && current_latitude != null && current_longitude != null) {
                    new locationPut(current_city, current_country_code, current_latitude, current_longitude).execute();
                }
            }
        });

        loadingProgressDialog = new LoadingProgressDialog(this);

        userNameTextInputLayout = (TextInputLayout) findViewById(R.id.settings_edit_basic_info_name_textinputlayout);
        userNameTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.settings_basic_info_name_string));
        userNameEditText = (EditText) findViewById(R.id.settings_edit_basic_info_name_edittext);
        userAssocCountrySpinner = (Spinner) findViewById(R.id.settings_edit_basic_info_country_spinner);

        userNameEditText.setText(user_name);

        cityTextInputLayout = (TextInputLayout) findViewById(R.id.settings_edit_basic_info_current_city_textinputlayout);
        cityTextInputLayout.setHint(getApplicationContext().getResources().getString(R.string.city_string));
        cityAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.settings_edit_basic_info_current_city_autocompletetextview);
        cityAutoCompleteTextView.clearFocus();
        // The stored city is set before the city TextWatcher is added below, so filling it in
        // here does not mark the city invalid. Moving the listener above this line would leave
        // save disabled on open.
        cityAutoCompleteTextView.setText(user_location_city);
        // Treating the stored city as valid without a lookup lets the user save a name or country
        // change without picking a city again.
        isCurrentCityValid = true;

        ArrayAdapter<String> countriesNameAdapter = new ArrayAdapter<>(this,
                R.layout.custom_spinner_item_white_bg, countriesName);
        countriesNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        userAssocCountrySpinner.setAdapter(countriesNameAdapter);

        // Mapping user_assoc_country_code into user_assoc_country_name (Ex:"HK" will map into "HONG KONG").
        for (int i=0; i<countriesCode.length; i++) {
            // There is no break, so if a code appears twice the last match wins; if none matches,
            // the spinner keeps its default first item.
            if (user_country_code.equals(countriesCode[i])) {
                userAssocCountrySpinner.setSelection(i);
            }
        }

        userNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The name is trimmed here, so a name made only of spaces hides save.
            // enableIsCurrentCityValid checks the untrimmed length instead, so with a name of two
            // spaces, a later successful city pick shows save again.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Check whether null, blank space or empty characters for user name and text is valid.
                if (s.toString().trim().length()>0&&isCurrentCityValid) {
                    titleBarRightButton.setVisibility(View.VISIBLE);
                    titleBarRightButton.setEnabled(true);
                } else {
                    titleBarRightButton.setVisibility(View.INVISIBLE);
                    titleBarRightButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Construct a GoogleApiClient for the {@link Places#GEO_DATA_API}.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();

        // Set up the adapter that will retrieve suggestions from the Places Geo Data API.
        cityAutoCompleteTextView.setOnItemClickListener(cityAutoCompleteClickListener);
        // The adapter shares googleApiClient, which is connected only between onStart and onStop.
        placeAutoCompleteAdapter = new Settings_EditBasicInfo_PlaceAutoCompleteAdapter(this, this, googleApiClient, BOUNDS_GREATER_SYDNEY,
                null);
        cityAutoCompleteTextView.setAdapter(placeAutoCompleteAdapter);
        cityAutoCompleteTextView.addTextChangedListener(new TextWatcher() {
            // This fires on every change, including the setText done by onItemClick, so even
            // picking a suggestion first marks the city invalid until its details come back.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // If user edit city text input field, set isCurrentCityValid as false.
                enableIsCurrentCityValid(false);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Assigns the base-class title bar fields; it must run after setContentView and before
     * onCreate configures those views.
     */
    private void initTitleBar() {
        titleBarRelativeLayout = (RelativeLayout) findViewById(R.id.custom_title_bar_relativelayout);
        titleBarTextview = (TextView) findViewById(R.id.custom_title_bar_title_textview);
        titleBarLeftButton = (ImageView) findViewById(R.id.custom_title_bar_left_imageview_button);
        titleBarRightButton = (ImageView) findViewById(R.id.custom_title_bar_right_imageview_button);
    }

    // The listener of autocomplete item.
    private AdapterView.OnItemClickListener cityAutoCompleteClickListener
            = new AdapterView.OnItemClickListener() {
        // Resolves the chosen suggestion to a place id and requests its details; the city becomes
        // valid only in mUpdatePlaceDetailsCallback, not here.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the place ID of the selected item from the Adapter.
             The adapter stores each Place suggestion in a AutocompletePrediction from which we
             read the place ID and title.
             */
            final AutocompletePrediction item = placeAutoCompleteAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);

            NorrozaApplication.log_i(TAG, "Autocomplete item selected: " + primaryText);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(googleApiClient, placeId);
            // The callback runs later. The setText below always happens before the details
            // arrive.
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

            NorrozaApplication.log_i(TAG, "Called getPlaceById to get Place details for " + placeId);
            // Replaces the typed text with the suggestion's primary text. This goes through the
            // city watcher, so save stays hidden until the details callback succeeds.
            cityAutoCompleteTextView.setText(primaryText); // Set AutoCompleteTextField as shown item.
        }
    };

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On a failed query the buffer is released and the city stays invalid, so save remains
            // hidden until another pick succeeds.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                NorrozaApplication.log_i(TAG, "Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }
            // Get the place object from the buffer.
            final Place place = places.get(0);

            // Reaching here requires a successful status; the first buffered place is taken as the
            // selection.
            NorrozaApplication.log_i(TAG, "Place details received: " + place.getName());
            NorrozaApplication.log_i("LOCATION", "latitude: " + place.getLatLng().latitude + " - longitude: " + place.getLatLng().longitude);
            Geocoder gcd = new Geocoder(Settings_EditBasicInfo.this, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Reverse-geocodes the place's coordinates with at most one result; only that
                // address's country code is kept.
                addresses = gcd.getFromLocation(place.getLatLng().latitude,
                        place.getLatLng().longitude, 1);
                if (addresses.size() > 0) {
                    String country_code = addresses.get(0).getCountryCode();
                    String country_name = addresses.get(0).getCountryName();

                    NorrozaApplication.log_i(TAG, "country_code: " + country_code + " - country_name: " + country_name);

                    current_country_code = addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
                // On a geocoder IOException the city and coordinates are still stored below, but
                // current_country_code keeps its earlier value, which is null if no earlier pick
                // set it.
                e.printStackTrace();
            }
            // The place name becomes the saved city; coordinates are kept as strings, so a
            // latitude of -33.86 becomes "-33.86" and is sent in that form.
            current_city = place.getName().toString();
            current_latitude = String.valueOf(place.getLatLng().latitude);
            current_longitude = String.valueOf(place.getLatLng().longitude);

            // Marks the city valid and shows save if the name field is non-empty.
            enableIsCurrentCityValid(true);

            // Released on the success path as well as the failure path above, once the needed
            // values are copied out.
            places.release();
        }
    };

    @Override
    protected void onStart() {
        // Connects before the user can type, so suggestion and place-detail queries in this
        // activity go through a live client.
        googleApiClient.connect();
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        // Pairs with onStart; the EasyTracker start and stop calls are paired the same way.
        googleApiClient.disconnect();
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onDestroy() {
        // Removes the entry added to norrozaApplication.activities in onCreate.
        super.onDestroy();
        norrozaApplication.activities.remove(this);
    }

    //------------------------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, back included, goes to the base class unchanged.
        return super.onKeyDown(keyCode, event);
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Drops a leading byte order mark.
     */
    private String stripByteOrderMark(String in) {
        // consume an optional byte order mark (BOM) if it exists
        if (in != null && in.startsWith("\ufeff")) {
            in = in.substring(1);
        }
        // Only one leading U+FEFF is removed, and null is returned as null; basicinfoPut applies
        // this to the name before sending it.
        return in;
    }

    /**
     * The DatePicker's string parser.
     */
    private String dateFormate(int year, int month, int day) {
        // Builds year-month-day with two-digit month and day. For example, month index 8 and day 5
        // give "-09-05" after the year, while month index 10 becomes "11" with no padding.
        String parseYear = String.valueOf(year);
        String parseMonth;
        String parseDay;

        // Add 1 to month cause it started form 0.
        if (++month < 10) {
            // The pre-increment in the test above changes month itself, so this line and the else
            // branch both use the 1-based value.
            parseMonth = "0" + String.valueOf(month);
        } else {
            parseMonth = String.valueOf(month);
        }

        if (day < 10) {
            parseDay = "0" + String.valueOf(day);
        } else {
            parseDay = String.valueOf(day);
        }
        NorrozaApplication.log_i("DATE_FORMATE", parseYear + "-" + parseMonth + "-" + parseDay);
        return parseYear + "-" + parseMonth + "-" + parseDay;
    }

    /**
     * Constantly check whether isCurrentCityValid and name fields are all filled. If yes, enable
     * the right title bar button, for making action such as save or search.
     */
    public void enableIsCurrentCityValid(boolean enable) {
        // Stores the flag and then applies the same show-or-hide rule as the name watcher, except
        // that the name length here is not trimmed.
        NorrozaApplication.log_i(TAG, "enableIsCurrentCityValid: " + enable);

        if (enable) {
            isCurrentCityValid = true;
        } else {
            isCurrentCityValid = false;
        }

        // If the city is valid and the name text input field is not empty.
        if (userNameEditText.getText().length()>0&&isCurrentCityValid) {
            // Save is both shown and enabled together, and hidden and disabled together, so an
            // invisible button never accepts clicks.
            titleBarRightButton.setVisibility(View.VISIBLE);
            titleBarRightButton.setEnabled(true);
        } else {
            titleBarRightButton.setVisibility(View.INVISIBLE);
            titleBarRightButton.setEnabled(false);
        }
    }

    // The async task for putting user's location data to NorroZa server.
    // Before starting the request, it stores the location in the user data.
    private class locationPut extends AsyncTask<Void, Void, String> {

        /**
         * Holds the last HTTP code, or 0 after a timeout or I/O error.
         */
        int status_code;
        String api = "LOCATION_PUT";

        URL url;
        String city, country, latitude, longitude;

        public locationPut(String city, String country, String latitude, String longitude) {
            this.city = city;
            this.country = country;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            NorrozaApplication.log_i(TAG, "locationPut::onPreExecute");

            // The city and country are written to USER_DATA before the request is made, whatever
            // its outcome, so the stored city changes even if the server rejects it.
            SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
            userData.edit()
                    .putString("USER_LOCATION_CITY", city)
                    .putString("USER_LOCATION_COUNTRY", country)
                    .commit();
        }

        @Override
        protected String doInBackground(Void... params) {
            NorrozaApplication.log_i(TAG, "locationPut::doInBackground");

            // Embedded the parameters into JSON object.
            JSONObject jsonObject = new JSONObject();

            NorrozaApplication.log_i(TAG, "city: " + city);
            NorrozaApplication.log_i(TAG, "country: " + country);
            NorrozaApplication.log_i(TAG, "latitude: " + latitude);
            NorrozaApplication.log_i(TAG, "longitude: " + longitude);

            try {
                OkHttpClient client = new OkHttpClient();
                // Connect timeout is 10 seconds and read timeout 30 seconds; either one expiring
                // ends up in the SocketTimeoutException handler.
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                url = new URL("https://service.example/api/location/" + userId);

                // The Basic credentials here are built from MainPage.userId and MainPage.password.
                String crdentials = Credentials.basic(MainPage.userId, MainPage.password);

                // All four values go out as JSON strings, because the fields hold strings, not
                // numbers.
                jsonObject.put("city", city);
                jsonObject.put("country", country);
                jsonObject.put("latitude", latitude);
                jsonObject.put("longitude", longitude);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization", crdentials)
                        .build();

                Response response = client.newCall(request).execute();
                status_code = response.code();

                // A 200 returns the response body, while 400 and 401 return the api tag. Any other
                // code leaves the switch and the method returns null.
                switch (status_code) {
                    case 200:
                        String JSON_DATA = response.body().string();
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Get request successful.");
                        NorrozaApplication.log_i("JSON", JSON_DATA);
                        return JSON_DATA;
                    case 400:
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload.");
                        return api;
                    case 401:
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        return api;
                }
            } catch (SocketTimeoutException exception) {
                // SocketTimeoutException is a subclass of IOException, so this handler must stay
                // ahead of the IOException handler to be reached.
                NorrozaApplication.log_i("Socket Timeout Exception: ", exception.toString());
                status_code = 0; // Setting status_code as 0 for creating HttpResponseDialog.
                return "CTE"; // Setting result as CTE, "Connect Timeout Exception".
            } catch (IOException exception) {
                NorrozaApplication.log_i("IOException: ", exception.toString());
                status_code = 0; // Setting status_code as 0 for creating HttpResponseDialog.
                return "SW"; // Setting result as SW, "Something went wrong".
            } catch (JSONException e) {
                // A JSONException only prints a stack trace and the method returns null.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            NorrozaApplication.log_i(TAG, "locationPut::onPostExecute");

            if (results != null) {
                int status_code = this.status_code;
            }
        }
    }

    // The async task for putting user's basic information to NorroZa server.
    // After finish the task, it will update the user data.
    private class basicinfoPut extends AsyncTask<Void, Void, String> {

        /**
         * Read by onPostExecute, where 0 marks a local failure or an unexpected server code.
         */
        int status_code;
        String api = "BASICINFO_PUT";

        String user_name, user_birthday, user_country;

        public basicinfoPut(String u_name, String u_birthday, String u_country) {
            user_name = u_name;
            user_birthday = u_birthday;
            user_country = u_country;
        }

        @Override
        protected void onPreExecute() {
            NorrozaApplication.log_i(TAG, "basicinfoPut::onPreExecute");

            // The progress dialog helper is called with 0 here and with 1 in onPostExecute,
            // bracketing the request.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 0);
        }

        @Override
        protected String doInBackground(Void... params) {

            // Embedded the parameters into JSON object.
            JSONObject jsonObject = new JSONObject();
            try {
                // A leading byte order mark pasted into the name is dropped before sending.
                jsonObject.put("user_name", stripByteOrderMark(user_name));
                jsonObject.put("user_birthday", user_birthday);
                jsonObject.put("user_country", user_country);

                NorrozaApplication.log_i("JSONDATAPUT", jsonObject.toString());
            } catch (JSONException e) {
                // A JSON error is only printed, and the request is still sent with whatever fields
                // were put before the failure.
                e.printStackTrace();
            }

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
                client.setReadTimeout(30000, TimeUnit.MILLISECONDS);
                // The same userId read from USER_DATA is appended to the path, and also supplies
                // the Basic credentials below.
                URL url = new URL("https://service.example/api/basicinfo/" + userId);

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonObject.toString());

                String credentials = Credentials.basic(userId, password);

                Request request = new Request.Builder()
                        .url(url)
                        .put(body)
                        .addHeader("Authorization", credentials)
                        .build();

                Response response = client.newCall(request).execute();

                status_code = response.code();
                String text;
                // For 200, 400 and 401, the api tag is returned and the code is kept. Any other
                // code is folded into status 0 with result "SW".
                switch (status_code) {
                    case 200:
                        text = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Put request successful.");
                        NorrozaApplication.log_i("JSON", text);
                        break;
                    case 400:
                        text = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Bad Request - Not all required fields had been set in JSON payload.");
                        break;
                    case 401:
                        text = api;
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "HTTP Basic Authentication failed.");
                        break;
                    default:
                        NorrozaApplication.log_i("STATUS_CODE_", String.valueOf(status_code));
                        // Forcing 0 sends unexpected codes such as 500 to the error dialog branch
                        // in onPostExecute.
                        status_code = 0; // Setting status_code as 0 for creating HttpResponseDialog.
                        text = "SW"; // Setting result as SW, "Something went wrong".
                        NorrozaApplication.log_i("STATUS_CODE_" + String.valueOf(status_code), "Something went wrong.");
                        break;
                }

                try {
                    // The body is read for logging on every code, 200 included.
                    NorrozaApplication.log_i("EXCEPTION_FROM_SERVER", response.body().string());
                } catch (Exception exception) {
                    // The response body is only logged; failing to read it does not change the result.
                }
                return text;
            } catch (SocketTimeoutException exception) {
                // This handler must precede the IOException one; a timeout yields "CTE" with
                // status 0.
                NorrozaApplication.log_i("Socket Timeout Exception: ", exception.toString());
                status_code = 0; // Setting status_code as 0 for creating HttpResponseDialog.
                return "CTE"; // Setting result as CTE, "Connect Timeout Exception".
            } catch (IOException exception) {
                NorrozaApplication.log_i("IOException: ", exception.toString());
                status_code = 0; // Setting status_code as 0 for creating HttpResponseDialog.
                return "SW"; // Setting result as SW, "Something went wrong".
            } catch (Exception exception) {
                // A last catch-all, so any other exception also reports "SW" with status 0.
                NorrozaApplication.log_i("Exception: ", exception.toString());
                status_code = 0; // Setting status_code as 0 for creating HttpResponseDialog.
                return "SW";
            }
        }

        @Override
        protected void onPostExecute(String results) {
            NorrozaApplication.log_i(TAG, "basicinfoPut::onPostExecute");

            // The dialog is closed before branching, so it is dismissed on success and on every
            // failure.
            utilities.createLoadingProgressDialog(loadingProgressDialog, 1);

            // Every doInBackground path returns a non-null string and leaves status_code at 0,
            // 200, 400 or 401, so exactly one case below always runs.
            if (results != null) {
                switch (status_code) {
                    case 0:
                        utilities.createHttpResponseDialog(status_code, results, Settings_EditBasicInfo.this, 0, Settings_EditBasicInfo.this);
                        break;
                    case 200:
                        // The values stored are the ones captured when save was pressed, not
                        // whatever the form holds now.
                        SharedPreferences userData = getSharedPreferences("USER_DATA", MODE_PRIVATE);
                        userData.edit().putString("USER_NAME", user_name).
                                putString("USER_BIRTHDAY", user_birthday).
                                putString("USER_ASSOC_COUNTRY", user_country).
                                commit();

                        // RESULT_OK is set before finish so the calling activity receives it.
                        setResult(RESULT_OK);
                        finish();
                        // Called right after finish, this replaces the default exit animation with
                        // a fade.
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                        break;
                    case 400:
                        utilities.createHttpResponseDialog(status_code, results, Settings_EditBasicInfo.this, 0, Settings_EditBasicInfo.this);
                        break;
                    case 401:
                        utilities.createHttpResponseDialog(status_code, results, Settings_EditBasicInfo.this, 0, Settings_EditBasicInfo.this);
                        break;
                }
            }
        }
    }
}
