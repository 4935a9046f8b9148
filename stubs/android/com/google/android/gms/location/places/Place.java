// Stand-in for Google Play services' Places Place (not served here): one place as the Places
// stand-in reads it from the backend stand-in's details answer.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

	String getId();

	CharSequence getName();

	LatLng getLatLng();
}
