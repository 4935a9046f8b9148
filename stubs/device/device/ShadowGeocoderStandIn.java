// Stand-in for the device's geocoder (android.location.Geocoder), which asks Google's geocoding service: Robolectric's own
// answers nothing. It asks the backend stand-in's geocoder (GET https://maps.googleapis.com/maps/api/geocode/json?latlng=)
// and turns its first result into an Address (locality, country name and code). Registered in robolectric.properties.
package device;

import android.location.Address;
import android.location.Geocoder;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoderStandIn {

	@Implementation
	protected static boolean isPresent() {
		// Fixed true, unlike Android, which gives false when the device has no geocoding backend.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		List<Address> addresses = new ArrayList<>();
		try {
			// Android's Geocoder rejects latitude outside [-90, 90] or longitude outside [-180,
			// 180] with IllegalArgumentException; this stub sends them as given.
			String body = new OkHttpClient().newCall(new Request.Builder()
					.url("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude).build()).execute().body().string();
			JSONArray results = new JSONObject(body).optJSONArray("results");
			for (int i = 0; results != null && i < results.length() && i < maxResults; i++) {
				Address address = new Address(Locale.getDefault());
				JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
				for (int j = 0; j < components.length(); j++) {
					JSONObject component = components.getJSONObject(j);
					String types = component.getJSONArray("types").toString();
					if (types.contains("\"locality\"")) address.setLocality(component.getString("long_name"));
					if (types.contains("\"country\"")) {
						address.setCountryName(component.getString("long_name"));
						address.setCountryCode(component.getString("short_name"));
					}
				}
				address.setLatitude(latitude);
				address.setLongitude(longitude);
				addresses.add(address);
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		return addresses;
	}
}
