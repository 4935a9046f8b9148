// Stand-in for Google Play services' maps LatLngBounds (not served here): a rectangle given by its
// south-west and north-east corners, as the app builds one for its Places queries.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest == null || northeast == null) throw new NullPointerException("both corners are needed");
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** True if the point lies inside; a box whose west edge is east of its east edge crosses the 180th meridian. */
	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= point.longitude && point.longitude <= northeast.longitude;
		}
		return southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
