// Stand-in for Google Play services' Api (not served here): names one API a GoogleApiClient is
// built with, e.g. Places.GEO_DATA_API.
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
