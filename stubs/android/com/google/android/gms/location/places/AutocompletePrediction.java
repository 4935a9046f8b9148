// Stand-in for Google Play services' Places AutocompletePrediction (not served here): one
// suggestion answered by Places.GeoDataApi.getAutocompletePredictions.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

	String getPlaceId();

	/** The place's name. A non-null style is set on the parts that match the query. */
	CharSequence getPrimaryText(CharacterStyle matchStyle);

	/** What follows the name (the country). A non-null style is set on the parts that match the query. */
	CharSequence getSecondaryText(CharacterStyle matchStyle);

	/** The whole description ("name, country"). A non-null style is set on the parts that match the query. */
	CharSequence getFullText(CharacterStyle matchStyle);

	/** A copy that stays readable after its buffer is released. */
	default AutocompletePrediction freeze() {
		// This returns the same object, not a copy, unlike Play services, where freeze gives an
		// object that outlives the buffer.
		return this;
	}
}
