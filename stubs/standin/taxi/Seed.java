// Stand-in for the taxi service's own data (part of TaxiServiceStandIn): not the real service; the
// few known places, addresses and providers it answers from, and their JSON shapes.
package standin.taxi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seeded data of the stand-in; TaxiServiceStandIn's class comment lists it.
 */
class Seed {

	/** A known address, or a city (a place found by find_reference_location). */
	static class Place {
		final String name, line1, city, state, zip, zoneMessage, zoneHtmlMessage;
		final double lat, lng;
		final boolean airport;

		Place(String name, String line1, String city, String state, String zip, double lat, double lng,
				boolean airport, String zoneMessage, String zoneHtmlMessage) {
			this.name = name; this.line1 = line1; this.city = city; this.state = state; this.zip = zip;
			this.lat = lat; this.lng = lng; this.airport = airport;
			this.zoneMessage = zoneMessage; this.zoneHtmlMessage = zoneHtmlMessage;
		}

		String shortText() {
			return line1.length() > 0 ? line1 : city;
		}

		String longText() {
			return (line1.length() > 0 ? line1 + ", " : "") + city + ", " + state + (line1.length() > 0 ? " " + zip : "");
		}

		String geocode() {
			return String.format(Locale.US, "%.6f,%.6f", lat, lng);
		}

		String words() {
			return normalize(name + " " + line1 + " " + city + " " + state + " " + zip);
		}

		/** The Address shape the app reads; the distance is in miles from the reference point. */
		JSONObject json(double refLat, double refLng) throws JSONException {
			JSONObject a = new JSONObject();
			a.put("name", name);
			a.put("line1", line1);
			a.put("city", city);
			a.put("state", state);
			a.put("postal_code", zip);
			a.put("formatted_short", shortText());
			a.put("formatted_long", longText());
			a.put("formatted_geocode", geocode());
			// The time comes from the JVM's clock in its default time zone, whatever the place's
			// city, so an SFO address shows the same time as Times Square.
			a.put("current_local_time", new SimpleDateFormat("MM/dd/yyyy hh:mma", Locale.US).format(new Date()));
			a.put("latitude", lat);
			a.put("longitude", lng);
			if (!Double.isNaN(refLat))
				a.put("distance_from_reference", round1(miles(refLat, refLng, lat, lng)));
			return a;
		}
	}

	static class Provider {
		final String id, name, type, phone;
		final boolean bookable, cashOnly, delayedBilling;
		final double lat, lng, radius;

		Provider(String id, String name, String type, boolean bookable, boolean cashOnly, boolean delayedBilling,
				double lat, double lng, double radius, String phone) {
			this.id = id; this.name = name; this.type = type; this.bookable = bookable; this.cashOnly = cashOnly;
			this.delayedBilling = delayedBilling; this.lat = lat; this.lng = lng; this.radius = radius; this.phone = phone;
		}

		boolean serves(double pLat, double pLng, boolean wider) {
			return miles(lat, lng, pLat, pLng) <= radius * (wider ? 2 : 1);
		}

		boolean sedan() {
			return type.equals("sedan");
		}

		/** Fare for a trip of this length, in dollars. */
		double fare(double tripMiles) {
			return sedan() ? 15 + 4 * tripMiles : 3 + 2.5 * tripMiles;
		}

		String logoPath() {
			return "/images/logos/" + id + ".png";
		}

		JSONObject json(boolean isDefault, Place at) throws JSONException {
			JSONObject p = new JSONObject();
			p.put("id", id);
			p.put("name", name);
			p.put("service_type", type);
			p.put("phone_number", phone);
			p.put("bookable", bookable);
			p.put("cash_only", cashOnly);
			p.put("delayed_billing", delayedBilling);
			p.put("estimatable", bookable);
			p.put("device_default", isDefault);
			p.put("tap_to_estimate_string", bookable ? "Tap for a fare estimate" : "");
			p.put("note", cashOnly ? "Cash only" : "Cash or card");
			p.put("mission", name + " serves riders within " + (int) radius + " miles.");
			p.put("tag_line", sedan() ? "Ride in comfort" : "Your cab, fast");
			p.put("mobile_logo", id + ".png");
			p.put("mobile_logo_path", logoPath());
			p.put("time_to_dispatch_message", bookable ? "Usually dispatched within "
					+ (5 + (int) miles(lat, lng, at.lat, at.lng)) + " minutes" : "Call to book");
			p.put("price", String.format(Locale.US, "$%.2f", fare(1)));
			if (sedan() && at.airport) {
				JSONArray data = new JSONArray();
				data.put(new JSONObject().put("name", "airline").put("required", "true"));
				data.put(new JSONObject().put("name", "flight_number").put("required", "true"));
				p.put("additional_booking_data", new JSONObject().put("additional_booking_datum", data));
			}
			return p;
		}
	}

	/**
	 * Only these fixed lists are searched, so a city or address not seeded here is never found. A
	 * point away from them gets a made-up address from at().
	 */
	static final List<Place> CITIES = new ArrayList<Place>();
	static final List<Place> ADDRESSES = new ArrayList<Place>();
	static final List<Provider> PROVIDERS = new ArrayList<Provider>();

	static {
		CITIES.add(new Place("New York", "", "New York", "NY", "10036", 40.7580, -73.9855, false, null, null));
		CITIES.add(new Place("Boston", "", "Boston", "MA", "02108", 42.3601, -71.0589, false,
				"Logan Airport pickups are at the taxi pool only.", null));
		CITIES.add(new Place("San Francisco", "", "San Francisco", "CA", "94102", 37.7793, -122.4193, false, null,
				"<b>Heads up:</b> Bay Bridge traffic may delay pickups."));
		CITIES.add(new Place("Chicago", "", "Chicago", "IL", "60603", 41.8781, -87.6298, false, null, null));

		ADDRESSES.add(place("Times Square", "1 Times Sq", "New York", "NY", "10036", 40.7570, -73.9862, false));
		ADDRESSES.add(place("Grand Central Terminal", "89 E 42nd St", "New York", "NY", "10017", 40.7527, -73.9772, false));
		ADDRESSES.add(place("Empire State Building", "350 5th Ave", "New York", "NY", "10118", 40.7484, -73.9857, false));
		ADDRESSES.add(place("", "100 Broadway", "New York", "NY", "10005", 40.7081, -74.0110, false));
		ADDRESSES.add(place("", "100 Broadway", "Brooklyn", "NY", "11249", 40.7106, -73.9633, false));
		ADDRESSES.add(place("JFK Airport", "JFK Terminal 4", "Jamaica", "NY", "11430", 40.6441, -73.7822, true));
		ADDRESSES.add(place("South Station", "700 Atlantic Ave", "Boston", "MA", "02110", 42.3523, -71.0552, false));
		ADDRESSES.add(place("Logan Airport", "1 Harborside Dr", "Boston", "MA", "02128", 42.3656, -71.0096, true));
		ADDRESSES.add(place("Ferry Building", "1 Ferry Building", "San Francisco", "CA", "94111", 37.7955, -122.3937, false));
		ADDRESSES.add(place("SFO Airport", "780 S Airport Blvd", "San Francisco", "CA", "94128", 37.6213, -122.3790, true));
		ADDRESSES.add(place("Union Station", "225 S Canal St", "Chicago", "IL", "60606", 41.8789, -87.6403, false));

		PROVIDERS.add(new Provider("101", "Midtown Cab Co", "taxi", true, false, false, 40.7549, -73.9840, 8, "2125550101"));
		PROVIDERS.add(new Provider("102", "Hudson Radio Taxi", "taxi", true, true, false, 40.7831, -73.9712, 3, "2125550102"));
		PROVIDERS.add(new Provider("103", "Empire Black Car", "sedan", false, false, false, 40.7549, -73.9840, 15, "2125550103"));
		PROVIDERS.add(new Provider("104", "Gotham Sedans", "sedan", true, false, true, 40.7549, -73.9840, 30, "2125550104"));
		PROVIDERS.add(new Provider("201", "Harbor Taxi", "taxi", true, false, false, 42.3601, -71.0589, 10, "6175550201"));
		PROVIDERS.add(new Provider("202", "Back Bay Cabs", "taxi", false, false, false, 42.3503, -71.0810, 5, "6175550202"));
		PROVIDERS.add(new Provider("301", "Golden Gate Cab", "taxi", true, false, false, 37.7793, -122.4193, 15, "4155550301"));
		PROVIDERS.add(new Provider("302", "Bay Sedans", "sedan", true, false, true, 37.7793, -122.4193, 25, "4155550302"));
		PROVIDERS.add(new Provider("401", "Lakeshore Taxi", "taxi", true, false, false, 41.8781, -87.6298, 10, "3125550401"));
	}

	private static Place place(String name, String line1, String city, String state, String zip, double lat,
			double lng, boolean airport) {
		return new Place(name, line1, city, state, zip, lat, lng, airport, null, null);
	}

	static Provider provider(String id) {
		for (Provider p : PROVIDERS)
			if (p.id.equals(id))
				return p;
		return null;
	}

	/** The nearest city, whose name, state and zone messages a point takes. */
	static Place nearestCity(double lat, double lng) {
		Place best = null;
		for (Place c : CITIES)
			if (best == null || miles(lat, lng, c.lat, c.lng) < miles(lat, lng, best.lat, best.lng))
				best = c;
		return best;
	}

	/** The known address at a point (within 0.1 mile), else an address made for the point. */
	static Place at(double lat, double lng) {
		Place city = nearestCity(lat, lng);
		Place near = null;
		for (Place a : ADDRESSES)
			if (near == null || miles(lat, lng, a.lat, a.lng) < miles(lat, lng, near.lat, near.lng))
				near = a;
		if (miles(lat, lng, near.lat, near.lng) <= 0.1)
			return near;
		String line1 = miles(lat, lng, near.lat, near.lng) <= 1 ? "Near " + near.line1
				: String.format(Locale.US, "Pin at %.4f, %.4f", lat, lng);
		return place("", line1, city.city, city.state, city.zip, lat, lng, false);
	}

	/** Parses "lat,lng" (a formatted_geocode); null for any other text. */
	static double[] coordinates(String text) {
		String[] parts = text.split(",");
		try {
			if (parts.length == 2)
				return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
		}
		return null;
	}

	/** Places of the list whose words hold every word of the text. */
	static List<Place> find(List<Place> list, String text) {
		List<Place> found = new ArrayList<Place>();
		String[] wanted = normalize(text).split(" ");
		for (Place p : list) {
			String words = " " + p.words() + " ";
			boolean all = wanted.length > 0 && wanted[0].length() > 0;
			for (String w : wanted)
				all &= words.contains(" " + w + " ");
			if (all)
				found.add(p);
		}
		return found;
	}

	static String normalize(String text) {
		return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		// Haversine distance on a sphere of radius 3958.8 miles: 0.01 degree of latitude comes to
		// about 0.69 miles.
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	static double round1(double value) {
		return Math.round(value * 10) / 10.0;
	}
}
