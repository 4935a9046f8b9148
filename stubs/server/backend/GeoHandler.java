// Backend stand-in: Google geocoder and Places autocomplete/details over the seed city table.
package backend;

import static backend.BackendServer.*;

import backend.Store.City;
import java.util.*;

final class GeoHandler {
	static void register() {
		// Unlike Google's geocoder, this reads no API key and never answers REQUEST_DENIED. It
		// returns at most one result, the city that store.nearest picks. It gives INVALID_REQUEST
		// rather than ZERO_RESULTS when the city table is empty.
		route("GET", "/maps/api/geocode/json", NONE, c -> {
			String[] ll = c.q("latlng") == null ? new String[0] : c.q("latlng").split(",");
			Double lat = ll.length == 2 ? Store.dbl(ll[0]) : null, lng = ll.length == 2 ? Store.dbl(ll[1]) : null;
			if (lat == null || lng == null || store.cities.isEmpty()) return m("status", "INVALID_REQUEST", "results", List.of());
			City city = store.nearest(lat, lng);
			return m("status", "OK", "results", List.of(m("formatted_address", city.name() + ", " + city.country(), "place_id", city.id(),
				"address_components", components(city), "geometry", geometry(city), "types", List.of("locality", "political"))));
		});
		route("GET", "/maps/api/place/autocomplete/json", NONE, c -> {
			String in = c.q("input") == null ? "" : c.q("input").trim().toLowerCase();
			if (in.isEmpty()) return m("status", "INVALID_REQUEST", "predictions", List.of());
			List<City> hits = new ArrayList<>();
			for (City k : store.cities) if (k.name().toLowerCase().startsWith(in)) hits.add(k);
			for (City k : store.cities) if (!hits.contains(k) && (k.name() + ", " + k.country()).toLowerCase().contains(in)) hits.add(k);
			List<Object> out = new ArrayList<>();
			for (City k : hits) out.add(m("place_id", k.id(), "description", k.name() + ", " + k.country(), "primary_text", k.name(),
				"secondary_text", k.country(), "structured_formatting", m("main_text", k.name(), "secondary_text", k.country()),
				"types", List.of("locality", "political", "geocode")));
			return m("status", out.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", out);
		});
		route("GET", "/maps/api/place/details/json", NONE, c -> {
			String id = c.q("placeid") != null ? c.q("placeid") : c.q("place_id");
			for (City k : store.cities) if (k.id().equals(id))
				return m("status", "OK", "result", m("place_id", k.id(), "name", k.name(), "lat", k.lat(), "lng", k.lng(), "country", k.country(),
					"country_code", k.cc(), "formatted_address", k.name() + ", " + k.country(), "geometry", geometry(k),
					"address_components", components(k)));
			return m("status", id == null ? "INVALID_REQUEST" : "NOT_FOUND");
		});
	}

	static Object geometry(City k) { return m("location", m("lat", k.lat(), "lng", k.lng())); }

	/** The city under every type GetLocationJSON may look for (locality, admin levels 1-3), then the country. */
	static List<Object> components(City k) {
		List<Object> l = new ArrayList<>();
		for (String t : new String[] {"locality", "administrative_area_level_3", "administrative_area_level_2", "administrative_area_level_1"})
			l.add(m("long_name", k.name(), "short_name", k.name(), "types", List.of(t, "political")));
		l.add(m("long_name", k.country(), "short_name", k.cc(), "types", List.of("country", "political")));
		return l;
	}
}
