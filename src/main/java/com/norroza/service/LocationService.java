/*
 * Runs once per start. It reads a cached location without asking for a new fix, hands the
 * coordinates to a background reverse-geocoding request, and stops itself when that request ends
 * or when no cached location exists. The broadcast goes out only when a country code was found;
 * every failure path ends in null and just stops the service.
 */
package com.norroza.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.norroza.application.NorrozaApplication;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Finds the country the device is in: the last known GPS fix (else the network fix) is
 * reverse-geocoded, and the country code is broadcast with the action GET_LOCATIONSERVICE_ACTION
 * and the extra COUNTRY_CODE. Without a fix nothing is broadcast.
 */
public class LocationService extends Service {

	private static final String TAG = "LocationService";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only last known fixes are used and no update is requested, so the result may be old or
		// absent. GPS is preferred and the network provider is the fallback.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (location != null) {
			new CountryCodeGet(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())).execute();
		} else {
			NorrozaApplication.log_i(TAG, "No last known location");
			// No request is queued, so the service stops right away.
			stopSelf();
		}
		// A killed service is not recreated; the next startService call runs the lookup again.
		return START_NOT_STICKY;
	}

	/**
	 * Reverse geocoding GET request; the short name of the "country" address component is the code.
	 */
	private class CountryCodeGet extends AsyncTask<Void, Void, String> {
		String latitude, longitude;

		CountryCodeGet(String latitude, String longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(10000, TimeUnit.MILLISECONDS);
				// Allows 10 s to connect and 30 s to read the body.
				client.setReadTimeout(30000, TimeUnit.MILLISECONDS);

				// String.valueOf(double) always writes a dot, so for example 52.52 and 13.405 give
				// latlng=52.52,13.405.
				URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false");
				Response response = client.newCall(new Request.Builder().url(url).build()).execute();
				if (response.code() != 200) {
					return null;
				}

				JSONObject jsonObject = new JSONObject(response.body().string());
				// Any other status, such as zero results, yields null.
				if (!jsonObject.getString("status").equals("OK")) {
					return null;
				}
				// Only the first result is read.
				JSONArray address_components = jsonObject.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
				for (int i = 0; i < address_components.length(); i++) {
					JSONArray types = address_components.getJSONObject(i).getJSONArray("types");
					for (int j = 0; j < types.length(); j++) {
						if (types.getString(j).equals("country")) {
							// Returns the short name of the first component whose types include
							// country; if no component has it, the loops end and null is returned.
							return address_components.getJSONObject(i).getString("short_name");
						}
					}
				}
			} catch (Exception e) {
				// Network and parsing errors are only logged, and the task then returns null.
				NorrozaApplication.log_i(TAG, "Exception: " + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String country_code) {
			NorrozaApplication.log_i(TAG, "country_code: " + country_code);
			if (country_code != null) {
				Intent intent = new Intent("GET_LOCATIONSERVICE_ACTION");
				intent.putExtra("COUNTRY_CODE", country_code);
				sendBroadcast(intent);
			}
			// This runs on the main thread after the request, so the service stops whether or not
			// a code was found.
			stopSelf();
		}
	}
}
