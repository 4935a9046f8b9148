// Stand-in for Google Play services' Places (not served here). Places is Google's server, so
// GeoDataApi asks the backend stand-in for real data over HTTP (OkHttp), off the main thread:
//   GET https://maps.googleapis.com/maps/api/place/details/json?placeid=ID
//       -> {"status":"OK","result":{"place_id","name","lat","lng","country",...}}
//   GET https://maps.googleapis.com/maps/api/place/autocomplete/json?input=TEXT
//       -> {"status":"OK"|"ZERO_RESULTS","predictions":[{"place_id","description","primary_text","secondary_text"}]}
// The app's JVM resolves maps.googleapis.com to the backend stand-in (see README).
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class Places {

	public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");

	public static final GeoDataApi GeoDataApi = new WebGeoDataApi();

	private Places() {
	}

	private static final class WebGeoDataApi implements GeoDataApi {

		private static final String TAG = "Places";
		private static final String BASE = "https://maps.googleapis.com/maps/api/place/";

		@Override
		public PendingResult<PlaceBuffer> getPlaceById(final GoogleApiClient client, String... placeIds) {
			if (placeIds == null || placeIds.length == 0) throw new IllegalArgumentException("at least one place id is needed");
			final String[] ids = placeIds.clone();
			return new PendingResult<>(() -> {
				Status refused = refusal(client);
				if (refused != null) return new PlaceBuffer(Collections.<Place>emptyList(), refused);
				List<Place> places = new ArrayList<>();
				try {
					for (String id : ids) {
						JSONObject answer = get(HttpUrl.parse(BASE + "details/json").newBuilder()
								.addQueryParameter("placeid", id).build());
						String status = answer.optString("status");
						if (!"OK".equals(status)) {
							return new PlaceBuffer(places, new Status(Status.ERROR, status + " (place " + id + ")"));
						}
						places.add(place(answer.getJSONObject("result")));
					}
				} catch (IOException e) {
					return new PlaceBuffer(places, new Status(Status.NETWORK_ERROR, e.toString()));
				}
				return new PlaceBuffer(places, Status.RESULT_SUCCESS);
			}, status -> new PlaceBuffer(Collections.<Place>emptyList(), status));
		}

		@Override
		public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
				final String query, LatLngBounds bounds, AutocompleteFilter filter) {
			return new PendingResult<>(() -> {
				Status refused = refusal(client);
				if (refused != null) return new AutocompletePredictionBuffer(Collections.<AutocompletePrediction>emptyList(), refused);
				List<AutocompletePrediction> predictions = new ArrayList<>();
				JSONObject answer;
				try {
					answer = get(HttpUrl.parse(BASE + "autocomplete/json").newBuilder()
							.addQueryParameter("input", query == null ? "" : query).build());
				} catch (IOException e) {
					return new AutocompletePredictionBuffer(predictions, new Status(Status.NETWORK_ERROR, e.toString()));
				}
				String status = answer.optString("status");
				if ("ZERO_RESULTS".equals(status)) return new AutocompletePredictionBuffer(predictions, Status.RESULT_SUCCESS);
				if (!"OK".equals(status)) return new AutocompletePredictionBuffer(predictions, new Status(Status.ERROR, status));
				JSONArray list = answer.optJSONArray("predictions");
				for (int i = 0; list != null && i < list.length(); i++) {
					predictions.add(prediction(list.getJSONObject(i), query));
				}
				return new AutocompletePredictionBuffer(predictions, Status.RESULT_SUCCESS);
			}, status -> new AutocompletePredictionBuffer(Collections.<AutocompletePrediction>emptyList(), status));
		}

		/** Null if the client may be used for Places, else the failure status. */
		private static Status refusal(GoogleApiClient client) {
			if (client == null) return new Status(Status.API_NOT_CONNECTED, "no GoogleApiClient");
			if (!client.hasApi(GEO_DATA_API)) {
				return new Status(Status.API_NOT_CONNECTED, "GoogleApiClient was not built with Places.GEO_DATA_API");
			}
			if (!client.isConnected() && !client.isConnecting()) {
				return new Status(Status.API_NOT_CONNECTED, "GoogleApiClient is not connected");
			}
			return null;
		}

		private static JSONObject get(HttpUrl url) throws IOException, JSONException {
			OkHttpClient http = new OkHttpClient();
			http.setConnectTimeout(15, TimeUnit.SECONDS);
			http.setReadTimeout(15, TimeUnit.SECONDS);
			Log.i(TAG, "GET " + url);
			Response response = http.newCall(new Request.Builder().url(url).get().build()).execute();
			String body = response.body().string();
			if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " from " + url);
			return new JSONObject(body);
		}

		private static Place place(JSONObject r) throws JSONException {
			double lat;
			double lng;
			if (r.has("lat") && r.has("lng")) {
				lat = r.getDouble("lat");
				lng = r.getDouble("lng");
			} else {
				JSONObject location = r.getJSONObject("geometry").getJSONObject("location");
				lat = location.getDouble("lat");
				lng = location.getDouble("lng");
			}
			return new WebPlace(r.getString("place_id"), r.getString("name"), new LatLng(lat, lng));
		}

		private static AutocompletePrediction prediction(JSONObject p, String query) throws JSONException {
			String description = p.optString("description");
			String primary = p.optString("primary_text", description);
			String secondary = p.optString("secondary_text", "");
			if (secondary.isEmpty() && description.startsWith(primary + ", ")) {
				secondary = description.substring(primary.length() + 2);
			}
			return new WebPrediction(p.getString("place_id"), primary, secondary, description, query);
		}
	}

	private static final class WebPlace implements Place {
		private final String id;
		private final String name;
		private final LatLng latLng;

		WebPlace(String id, String name, LatLng latLng) {
			this.id = id;
			this.name = name;
			this.latLng = latLng;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public CharSequence getName() {
			return name;
		}

		@Override
		public LatLng getLatLng() {
			return latLng;
		}

		@Override
		public String toString() {
			return "Place{id=" + id + ", name=" + name + ", " + latLng + "}";
		}
	}

	private static final class WebPrediction implements AutocompletePrediction {
		private final String placeId;
		private final String primary;
		private final String secondary;
		private final String full;
		private final String query;

		WebPrediction(String placeId, String primary, String secondary, String full, String query) {
			this.placeId = placeId;
			this.primary = primary;
			this.secondary = secondary;
			this.full = full;
			this.query = query == null ? "" : query.trim();
		}

		@Override
		public String getPlaceId() {
			return placeId;
		}

		@Override
		public CharSequence getPrimaryText(CharacterStyle matchStyle) {
			return styled(primary, matchStyle);
		}

		@Override
		public CharSequence getSecondaryText(CharacterStyle matchStyle) {
			return styled(secondary, matchStyle);
		}

		@Override
		public CharSequence getFullText(CharacterStyle matchStyle) {
			return styled(full, matchStyle);
		}

		/** Sets the style on every place in text where a word of the query starts a word. */
		private CharSequence styled(String text, CharacterStyle style) {
			// The matched ranges are found here by searching the text for each query word at a
			// word start, whereas Play services takes them from the matched substrings in the
			// server's answer.
			if (style == null || query.isEmpty()) return text;
			SpannableString out = new SpannableString(text);
			String lower = text.toLowerCase(Locale.ROOT);
			for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
				if (word.isEmpty()) continue;
				for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + 1)) {
					if (at == 0 || !Character.isLetterOrDigit(lower.charAt(at - 1))) {
						out.setSpan(CharacterStyle.wrap(style), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			return out;
		}

		@Override
		public String toString() {
			return "AutocompletePrediction{placeId=" + placeId + ", text=" + full + "}";
		}
	}
}
