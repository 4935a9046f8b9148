// Stand-in for Google Play services' Places GeoDataApi (not served here): the two Places queries
// the app and its place-autocomplete adapters make. Places.GeoDataApi answers them.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public interface GeoDataApi {

	PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);

	PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
			LatLngBounds bounds, AutocompleteFilter filter);
}
