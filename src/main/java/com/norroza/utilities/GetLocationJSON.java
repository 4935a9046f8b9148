/*
 * Reverse-geocodes a latitude and longitude into a city name and country code, then caches both,
 * with the coordinates, on the application object. doInBackground sends an unauthenticated GET to
 * the public geocoding service, returns the raw body and leaves the HTTP status in status_code.
 * onPostExecute, on the main thread, parses the response only for a 200 whose status is "OK". The
 * country is found first, and its two-letter code decides which address component type holds the
 * city. Any failure leaves the cached location unchanged, and nothing is reported to the caller.
 */
package com.norroza.utilities;

import android.app.Activity;
import android.os.AsyncTask;

import com.norroza.application.NorrozaApplication;
import com.norroza.json.JSONParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationJSON extends AsyncTask<Void, Void, String> {

    /**
     * Kept as a field but set only inside doInBackground.
     */
    URL url;
    Activity activity;
    String latitude, longitude;
    /**
     * Stays at its default 0 if the request throws before a response arrives, so onPostExecute
     * then skips parsing.
     */
    int status_code;

    public GetLocationJSON(Activity activity, String latitude, String longitude) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String results = null;

        try {
            OkHttpClient client = new OkHttpClient();
            // Allows 10 s to connect and 30 s between reads; a timeout goes to the generic catch
            // below like any other error.
            client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

            // The coordinates are concatenated as given, so they must already be decimal strings;
            // nothing here encodes or validates them.
            url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng="
                    + latitude + "," + longitude + "&sensor=false");

            // Reverse geocoding GET request
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            status_code = response.code();
            // The body is read for every status, not only 200, but only a 200 is parsed later.
            results = response.body().string();

        } catch (Exception localException) {
            // The error message replaces the body. It may be null, in which case onPostExecute
            // does nothing.
            results = localException.getLocalizedMessage();
        }

        return results;
    }

    @Override
    protected void onPostExecute(String results) {
        if (results != null) {
            switch (status_code) {
                case 200: // Server returns 200 OK
                    NorrozaApplication.log_i("results", results);

                    String country_name = "";
                    String city = "";
                    String country_code = "";

                    // The helper is used only to check the top-level status before the full
                    // JSONObject parse.
                    JSONParser mJSONParser = new JSONParser();
                    String status = mJSONParser.getJSONObjectResults(results, "status");
                    // Any other status, including null or empty, leaves the cached location
                    // untouched.
                    if (status != null && !status.equals("") && status.equals("OK")) {
                        try {
                            // Create a JSONObject from the string just collected
                            JSONObject jsonObject = new JSONObject(results);

                            // Examine the response string
                            NorrozaApplication.log_i("jsonObject", jsonObject.toString());

                            // Parse JSON Object for city and country
                            JSONArray jsonResults = jsonObject.getJSONArray("results");
                            // Only the first result is read. An empty results array makes
                            // getJSONObject(0) throw, and the catch below absorbs it.
                            JSONArray address_components = jsonResults.getJSONObject(0).getJSONArray("address_components");

                            // Defaults to 0, so if no component is typed "country", component 0 is
                            // treated as the country.
                            int country_position = 0;

                            // This first pass also logs every component and each of its types, so
                            // a long address produces many log lines.
                            for (int i = 0; i < address_components.length(); i++) {
                                JSONObject addressComponentObject = address_components.getJSONObject(i);
                                NorrozaApplication.log_i("address_components.getJSONObject_" + String.valueOf(i), addressComponentObject.toString());

                                // A component without a types array throws here and aborts the
                                // whole parse.
                                JSONArray addressArray = addressComponentObject.getJSONArray("types");

                                for (int ii = 0; ii < addressArray.length(); ii++) {
                                    NorrozaApplication.log_i("types_" + String.valueOf(ii), addressArray.get(ii).toString());

                                    // The last component tagged "country" wins. Example:
                                    // components 0 to 3 typed [route], [locality, political],
                                    // [administrative_area_level_1, political] and [country,
                                    // political] give country_position 3.
                                    if (addressArray.get(ii).toString().equals("country")) {
                                        country_position = i;
                                    }
                                }
                            }

                            country_name = address_components.getJSONObject(country_position).getString("long_name");
                            // short_name holds the two-letter code that selects the city rule
                            // below; long_name is the full country name.
                            country_code = address_components.getJSONObject(country_position).getString("short_name");

                            // city is in different object depending on country.
                            NorrozaApplication.log_i("country_code", country_code);

                            // Shared by every branch. Like country_position it starts at 0, so a
                            // country with no matching component gets component 0's long_name as
                            // its city.
                            int city_position = 0;
                            // Branches are tested in order, so a code is handled by the first
                            // group that lists it.
                            if (country_code.equals("AF") || country_code.equals("CN") || country_code.equals("EG")
                                    || country_code.equals("IR") || country_code.equals("JP") || country_code.equals("AE")
                                    || country_code.equals("VN")) {

                                // City taken from "administrative_area_level_1"
                                for (int i = 0; i < address_components.length(); i++) {
                                    JSONObject addressComponentObject = address_components.getJSONObject(i);

                                    JSONArray addressTypeArray = addressComponentObject.getJSONArray("types");
                                    for (int ii = 0; ii < addressTypeArray.length(); ii++) {
                                        if (addressTypeArray.get(ii).toString().equals("administrative_area_level_1")) {
                                            city_position = i;
                                        }
                                    }
                                    // city is reassigned on every pass, but only the value after
                                    // the final pass survives, which is the long_name at the last
                                    // matching index.
                                    city = address_components.getJSONObject(city_position).getString("long_name");
                                }
                            } else if (country_code.equals("BD") || country_code.equals("KH") || country_code.equals("ID") || country_code.equals("US") ||country_code.equals("TW")) {
                                // City taken from "administrative_area_level_2"
                                for (int i = 0; i < address_components.length(); i++) {
                                    JSONObject addressComponentObject = address_components.getJSONObject(i);

                                    JSONArray addressTypeArray = addressComponentObject.getJSONArray("types");
                                    for (int ii = 0; ii < addressTypeArray.length(); ii++) {
                                        if (addressTypeArray.get(ii).toString().equals("administrative_area_level_2")) {
                                            city_position = i;
                                        }
                                    }
                                    city = address_components.getJSONObject(city_position).getString("long_name");
                                }
                            } else if (country_code.equals("FI")) {
                                // City taken from "administrative_area_level_3"
                                for (int i = 0; i < address_components.length(); i++) {
                                    JSONObject addressComponentObject = address_components.getJSONObject(i);

                                    JSONArray addressTypeArray = addressComponentObject.getJSONArray("types");
                                    for (int ii = 0; ii < addressTypeArray.length(); ii++) {
                                        if (addressTypeArray.get(ii).toString().equals("administrative_area_level_3")) {
                                            city_position = i;
                                        }
                                    }
                                    city = address_components.getJSONObject(city_position).getString("long_name");
                                }
                            } else if (country_code.equals("HK") || country_code.equals("IN") || country_code.equals("IQ")
                                    || country_code.equals("IL") || country_code.equals("KZ") || country_code.equals("KR")
                                    || country_code.equals("MY") || country_code.equals("MN") || country_code.equals("MM")
                                    || country_code.equals("NP") || country_code.equals("PK") || country_code.equals("PH")
                                    || country_code.equals("SA") || country_code.equals("SG") || country_code.equals("TH")
                                    || country_code.equals("TR") || country_code.equals("AT") || country_code.equals("BY")
                                    || country_code.equals("BE") || country_code.equals("BE") || country_code.equals("CZ")
                                    || country_code.equals("DK") || country_code.equals("FR") || country_code.equals("DE")
                                    || country_code.equals("GR") || country_code.equals("HU") || country_code.equals("IS")
                                    || country_code.equals("IE") || country_code.equals("IT") || country_code.equals("NL")
                                    || country_code.equals("NO") || country_code.equals("PL") || country_code.equals("PT")
                                    || country_code.equals("RU") || country_code.equals("ES") || country_code.equals("SE")
                                    || country_code.equals("UA") || country_code.equals("GB") || country_code.equals("AU")
                                    || country_code.equals("CA") || country_code.equals("ZA")) {

                                // City taken from "locality"
                                for (int i = 0; i < address_components.length(); i++) {
                                    JSONObject addressComponentObject = address_components.getJSONObject(i);

                                    JSONArray addressTypeArray = addressComponentObject.getJSONArray("types");
                                    for (int ii = 0; ii < addressTypeArray.length(); ii++) {
                                        // With the four example components above, locality matches
                                        // only index 1, so city_position ends at 1 and city is
                                        // component 1's long_name.
                                        if (addressTypeArray.get(ii).toString().equals("locality")) {
                                            city_position = i;
                                        }
                                    }
                                    city = address_components.getJSONObject(city_position).getString("long_name");
                                }
                            } else if(country_code.equals("VA")) {
                                // Vatican City: the country name is used as the city
                                city = country_name;
                            } else {
                                // City taken from "locality"
                                for (int i = 0; i < address_components.length(); i++) {
                                    // Any code not listed in the groups above gets the same
                                    // locality search as the long list.
                                    JSONObject addressComponentObject = address_components.getJSONObject(i);

                                    JSONArray addressTypeArray = addressComponentObject.getJSONArray("types");
                                    for (int ii = 0; ii < addressTypeArray.length(); ii++) {
                                        if (addressTypeArray.get(ii).toString().equals("locality")) {
                                            city_position = i;
                                        }
                                    }
                                    city = address_components.getJSONObject(city_position).getString("long_name");
                                }
                            }

                            // The cast requires the app's Application class to be
                            // NorrozaApplication. The four fields are written together, only after
                            // all parsing succeeded.
                            NorrozaApplication mNorrozaApplication = (NorrozaApplication) activity.getApplication();
                            // By this point address_components has at least one entry, since the
                            // country component was read above, so every branch has assigned city.
                            mNorrozaApplication.lastKnownCity = city;
                            mNorrozaApplication.lastKnownCountryCode = country_code;
                            mNorrozaApplication.lastKnownLatitude = latitude;
                            // The coordinates are stored as the same strings that built the
                            // request.
                            mNorrozaApplication.lastKnownLongitude = longitude;

                        } catch (Exception e) {
                            // A JSONException from getJSONArray, getJSONObject or getString, or a
                            // ClassCastException from the cast, ends up here and is only printed,
                            // so the caller learns nothing of the failure.
                            e.printStackTrace();
                        }
                    }
                    break;
                // Non-200 statuses, including 0 after an exception, are ignored.
                default:
                    break;
            }
        }
        super.onPostExecute(results);
    }
}
