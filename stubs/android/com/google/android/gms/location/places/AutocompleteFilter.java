// Stand-in for Google Play services' Places AutocompleteFilter (not served here). The app only
// passes null for it, and the backend stand-in has no place-type filter, so it is a type only.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

	private AutocompleteFilter() {
	}
}
