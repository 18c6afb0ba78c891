// Stand-in for the taxi service's commands (part of TaxiServiceStandIn): not the real service; it
// answers each command from the devices, users, cards and rides it keeps, computed from the request.
package standin.taxi;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.taxi.Seed.Place;
import standin.taxi.Seed.Provider;

/**
 * The service's state and one method per command; TaxiServiceStandIn's class comment tells the
 * rules.
 */
class Service {

	static class Card {
		String id, brand, last4;

		JSONObject json() throws JSONException {
			return new JSONObject().put("id", id).put("type", "CreditCard").put("description", brand + " - " + last4)
					.put("description_short", brand + " " + last4).put("description_title", "Pay by card")
					.put("description_details", "Charged to your " + brand + " ending in " + last4 + ".")
					.put("button_title", "Use " + brand);
		}
	}

	static class User {
		String id, first, last, email, phone, password, defaultProvider;
		final List<Card> cards = new ArrayList<Card>();
		final List<Place> places = new ArrayList<Place>();

		JSONObject json() throws JSONException {
			return new JSONObject().put("id", id).put("first_name", first).put("last_name", last).put("email", email)
					.put("phone", phone).put("read_only", false);
		}
	}

	static class Device {
		String nonce, email, survey;
		User user;
		boolean push, pushRating;
	}

	static class Ride {
		String id, status = "booked", special = "", airline = "", flight = "", dispatchTime = "", distanceTime = "";
		String paymentAmount = "", confirmation = "", comments = "";
		User user;
		Provider provider;
		Place pickup, dropoff;
		Card card;
		Calendar pickupTime;
		int details, stars;
		boolean held, over;
		double carLat, carLng, distance = -1;
		JSONObject alert;
		final List<String> messages = new ArrayList<String>();

		boolean open() {
			return !over && !status.equals("canceled") && !status.equals("completed");
		}

		boolean hasTaxi() {
			return status.equals("on_site") || status.equals("meter_on") || status.equals("completed");
		}
	}

	static final String[][] RATING_QUESTIONS = { { "r1", "The driver was courteous" },
			{ "r2", "The car was clean" }, { "r3", "The driver knew the way" }, { "r4", "The driving felt safe" } };
	static final String[][] SURVEY_ANSWERS = { { "s1", "A friend told me" }, { "s2", "The app store" },
			{ "s3", "An ad" }, { "s4", "Somewhere else" }, { "s5", "Heineken" } };
	static final String[] DRIVERS = { "Sam Ortiz", "Lee Chen", "Ana Silva", "Omar Haddad" };

	final Map<String, Device> devices = new HashMap<String, Device>();
	final List<User> users = new ArrayList<User>();
	final Map<String, Ride> rides = new HashMap<String, Ride>();
	final List<String> received = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	/**
	 * Ids come from these in-memory counters, so each new Service starts again at u2, c2 and ride
	 * 1001, and nothing is kept between runs.
	 */
	private int nextUser = 2, nextCard = 2, nextRide = 1001, nextAlert = 1, nextConfirmation = 1;

	Service() {
		User pat = new User();
		pat.id = "u1";
		pat.first = "Pat";
		pat.last = "Rider";
		pat.email = "pat@example.com";
		pat.phone = "2125550100";
		pat.password = "secret1";
		Card card = new Card();
		card.id = "c1";
		card.brand = "Visa";
		card.last4 = "1111";
		pat.cards.add(card);
		users.add(pat);
	}

	Device device(String identifier) {
		Device d = devices.get(identifier);
		if (d == null) {
			d = new Device();
			devices.put(identifier, d);
		}
		return d;
	}

	String newNonce() {
		return String.format("%016x", random.nextLong());
	}

	/** The response object for one command; p holds the request's parameters. */
	JSONObject answer(String command, Map<String, String> p, Device d) throws JSONException {
		JSONObject r = new JSONObject();
		double lat = number(p.get("latitude")), lng = number(p.get("longitude"));
		User u = d.user;
		Ride ride = rides.get(text(p.get("ride_id")));
		if (ride != null && ride.user != u)
			ride = null;
		Provider provider = Seed.provider(text(p.get("provider_id")));
		boolean needsUser = command.matches("update_settings|credit_cards|add_credit_card|delete_payment_method"
				+ "|payment_methods|book|update_default_provider|locations");
		// the settings screen asks for the cards whoever uses it: no user has none
		if (needsUser && u == null && command.equals("credit_cards"))
			return r.put("authed", false);
		if (needsUser && u == null)
			return errors(r.put("authed", false), "Please sign up or log in first.");
		boolean needsRide = command.matches("detail|esign|rating_questions|save_rating|record_rating|message_driver");
		if (needsRide && ride == null)
			return errors(r, "No such ride on your account.");

		if (command.equals("v")) {
			d.nonce = newNonce();
		} else if (command.equals("device_state")) {
			r.put("push_enabled", d.push).put("push_enabled_driver_rating", d.pushRating);
			if (u == null) {
				r.put("no_associated_user", true);
			} else {
				if (ride == null)
					for (Ride each : rides.values())
						if (each.user == u && each.open())
							ride = each;
				if (ride != null) {
					r.put("ride", rideJson(ride, d)).put("provider", ride.provider.json(false, ride.pickup));
				} else if (u.defaultProvider != null) {
					Provider chosen = Seed.provider(u.defaultProvider);
					r.put("default_provider", chosen.json(true, Seed.at(chosen.lat, chosen.lng)));
					if (!u.places.isEmpty())
						r.put("recent_locations_for_default_provider", addresses(u.places, lat, lng));
				}
			}
		} else if (command.equals("search")) {
			if (Double.isNaN(lat))
				return errors(r, "Your location is not known yet.");
			Place here = Seed.at(lat, lng);
			r.put("search", search(here, u, false));
			if (u != null && !u.places.isEmpty())
				r.put("past_addresses", addresses(u.places, lat, lng));
			Place city = Seed.nearestCity(lat, lng);
			if (Seed.miles(lat, lng, city.lat, city.lng) <= 30 && city.zoneMessage != null)
				r.put("zone_messages", new JSONObject().put("zone_message", new JSONArray().put(city.zoneMessage)));
			else if (Seed.miles(lat, lng, city.lat, city.lng) <= 30 && city.zoneHtmlMessage != null)
				r.put("zone_messages", new JSONObject().put("zone_message_html",
						new JSONArray().put(city.zoneHtmlMessage)));
		} else if (command.equals("find_reference_location")) {
			List<Place> found = Seed.find(Seed.CITIES, text(p.get("text")));
			if (found.isEmpty())
				return errors(r, "We couldn't find \"" + text(p.get("text")) + "\".");
			r.put("address", found.get(0).json(lat, lng));
		} else if (command.matches("confirm_address|pick_up_address|confirm_dropoff|drop_off_address")) {
			boolean dropoff = command.equals("confirm_dropoff");
			String typed = text(p.get(dropoff ? "dropoff_address" : "address"));
			List<Place> found = resolve(typed);
			if (command.equals("confirm_address") && provider == null)
				return errors(r, "Choose a taxi company first.");
			if (found.isEmpty())
				return errors(r, "We couldn't find \"" + typed + "\". Try a street address or a place name.");
			if (found.size() > 1)
				return r.put("pick_address", addresses(found, lat, lng));
			Place place = found.get(0);
			JSONObject confirmed = new JSONObject().put("address", place.json(lat, lng));
			r.put("confirmed_address", confirmed);
			if (command.equals("confirm_address")) {
				if (!provider.serves(place.lat, place.lng, "1".equals(p.get("alternative_radius")))) {
					r.remove("confirmed_address");
					return r.put("search", search(place, u, false));
				}
				boolean cards = u != null && !u.cards.isEmpty();
				r.put("payment_view", cards || provider.cashOnly ? "payment_methods" : "cash_or_credit");
				List<Place> near = new ArrayList<Place>();
				for (Place a : Seed.ADDRESSES)
					if (a != place && provider.serves(a.lat, a.lng, false))
						near.add(a);
				r.put("dropoff_addresses", addresses(near, place.lat, place.lng));
				r.put("ride", new JSONObject().put("fee_string", provider.sedan() ? "$0.00" : "$1.00"));
			} else if (command.equals("pick_up_address")) {
				Place city = Seed.nearestCity(place.lat, place.lng);
				if (city.zoneMessage != null)
					confirmed.put("zone_messages", new JSONObject().put("zone_message", city.zoneMessage));
			} else if (dropoff) {
				List<Place> from = resolve(text(p.get("address")));
				if (provider != null && from.size() == 1) {
					double fare = provider.fare(Seed.miles(from.get(0).lat, from.get(0).lng, place.lat, place.lng));
					r.put("estimated_string", String.format(Locale.US, "$%.2f - $%.2f", fare * 0.9, fare * 1.1));
				}
			}
		} else if (command.equals("payment_methods")) {
			if (provider == null)
				return errors(r, "Choose a taxi company first.");
			// the user's cards first (the app takes the first for the ride), then cash
			JSONArray list = new JSONArray();
			if (!provider.cashOnly)
				for (Card c : u.cards)
					list.put(c.json());
			list.put(new JSONObject().put("id", "cash").put("type", "cash")
					.put("description", "Cash").put("description_short", "Cash").put("description_title", "Pay in taxi")
					.put("description_details", "Pay the driver at the end of the ride.").put("button_title", "Pay cash"));
			r.put("payment_methods", new JSONObject().put("payment_method", list));
		} else if (command.equals("credit_cards")) {
			if (!u.cards.isEmpty()) {
				JSONArray list = new JSONArray();
				for (Card c : u.cards)
					list.put(c.json());
				r.put("credit_cards", new JSONObject().put("payment_method", list));
			}
		} else if (command.equals("add_credit_card")) {
			List<String> wrong = new ArrayList<String>();
			String number = text(p.get("card_number")).replaceAll("[ -]", "");
			// Only the prefix, the length and the Luhn check are tested, and no issuer is asked.
			// Only the brand and the last four digits are kept: 4111 1111 1111 1111 with a valid
			// expiry and code becomes Visa 1111.
			String brand = number.startsWith("4") ? "Visa" : number.matches("5[1-5].*") ? "MasterCard"
					: number.matches("3[47].*") ? "American Express" : number.startsWith("6011") ? "Discover" : null;
			if (text(p.get("name_on_card")).length() == 0)
				wrong.add("The name on the card is missing");
			if (brand == null || !number.matches("\\d{13,19}") || !luhn(number))
				wrong.add("The card number is not valid");
			String expiry = expiryProblem(text(p.get("expires")));
			if (expiry != null)
				wrong.add(expiry);
			if (!text(p.get("cvv2")).matches(brand != null && brand.startsWith("American") ? "\\d{4}" : "\\d{3}"))
				wrong.add("The security code is not valid");
			if (text(p.get("postal_code")).length() == 0)
				wrong.add("The billing postal code is missing");
			if (!wrong.isEmpty())
				return errors(r, wrong.toArray(new String[0]));
			Card c = new Card();
			c.id = "c" + nextCard++;
			c.brand = brand;
			c.last4 = number.substring(number.length() - 4);
			u.cards.add(c);
			r.put("payment_method", c.json());
		} else if (command.equals("delete_payment_method")) {
			Card c = card(u, text(p.get("payment_method_id")));
			if (c == null)
				return errors(r, "That card is not on your account.");
			u.cards.remove(c);
		} else if (command.equals("add_user") || command.equals("update_settings")) {
			boolean add = command.equals("add_user");
			String email = text(p.get("email")), phone = text(p.get("phone")).replaceAll("\\D", "");
			List<String> wrong = new ArrayList<String>();
			if (text(p.get("first_name")).length() == 0 || text(p.get("last_name")).length() == 0)
				wrong.add("Enter your first and last name.");
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				wrong.add("Enter a valid email address.");
			if (phone.length() < 10)
				wrong.add("Enter a phone number of 10 digits.");
			if (add && text(p.get("password")).length() < 4)
				wrong.add("Choose a password of at least 4 characters.");
			User self = add ? null : u;
			for (User other : users)
				if (other != self && other.email.equalsIgnoreCase(email))
					wrong.add("Email has already been taken");
				else if (other != self && other.phone.equals(phone))
					wrong.add("Phone has already been taken");
			if (!wrong.isEmpty())
				return errors(r, wrong.toArray(new String[0]));
			if (add) {
				u = new User();
				u.id = "u" + nextUser++;
				u.password = text(p.get("password"));
				users.add(u);
				d.user = u;
			}
			u.first = text(p.get("first_name"));
			u.last = text(p.get("last_name"));
			u.email = email;
			u.phone = phone;
			r.put("user", u.json());
		} else if (command.equals("associate_user_to_device")) {
			String login = text(p.get("login"));
			User found = null;
			for (User each : users)
				if (each.email.equalsIgnoreCase(login) || each.phone.equals(login.replaceAll("\\D", "")))
					found = each;
			if (found == null || !found.password.equals(text(p.get("password")))) {
				r.put("authed", false).put("associated_message", "The email or password you entered is incorrect.");
			} else {
				d.user = found;
				r.put("authed", true).put("user", found.json());
			}
		} else if (command.equals("settings")) {
			if (u == null)
				r.put("no_associated_user", true);
			else
				r.put("user", u.json());
		} else if (command.equals("reset_password")) {
			String login = text(p.get("login"));
			// No message is sent; the dialog only says one was, naming the account's email when
			// the login matches.
			String body = "No account uses " + login + ".";
			for (User each : users)
				if (each.email.equalsIgnoreCase(login) || each.phone.equals(login.replaceAll("\\D", "")))
					body = "We sent the steps to reset your password to " + each.email + ".";
			r.put("dialog_title", "Reset password").put("dialog_body", body);
		} else if (command.equals("book")) {
			String problem = book(r, p, d, provider);
			if (problem != null)
				return errors(r, problem);
		} else if (command.equals("detail")) {
			moveOn(ride);
			r.put("ride", rideJson(ride, d)).put("provider", ride.provider.json(false, ride.pickup));
			Calendar at = ride.pickupTime != null ? ride.pickupTime : Calendar.getInstance();
			r.put("local_pickup_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(at.getTime()));
			if (ride.alert != null)
				r.put("mobile_ride_alert", ride.alert);
			if (d.survey == null)
				r.put("signup_survey_questions", new JSONObject().put("signup_survey_question", questions(SURVEY_ANSWERS)));
		} else if (command.equals("cancel")) {
			boolean can = ride != null && ride.open() && !ride.status.equals("meter_on") && !ride.status.equals("paid");
			if (can)
				ride.status = "canceled";
			r.put("success", can);
		} else if (command.equals("esign")) {
			String amount = text(p.get("amount")).replace("$", "");
			double value = amount.matches("\\d+(\\.\\d{1,2})?") ? Double.parseDouble(amount) : 0;
			if (ride.card == null)
				return errors(r, "This ride is paid in cash to the driver.");
			if (ride.status.equals("paid"))
				return errors(r, "This ride is paid already.");
			if (!ride.hasTaxi())
				return errors(r, "The ride can be paid once the taxi is on site.");
			if (!ride.provider.delayedBilling && (value <= 0 || value > 500))
				return errors(r, "Enter the fare on the meter, from $0.01 to $500.00.");
			// No charge is made; the meter value only gets the taxi fee added. $12.50 on a taxi
			// becomes "$13.50" and on a sedan stays "$12.50", while a delayed-billing provider
			// given no amount shows "Billed later".
			ride.paymentAmount = value > 0 ? String.format(Locale.US, "$%.2f", value + (ride.provider.sedan() ? 0 : 1))
					: "Billed later";
			ride.confirmation = String.format(Locale.US, "CN%s-%04d", ride.id, nextConfirmation++);
			ride.status = "paid";
			r.put("esignature", new JSONObject().put("formatted_amount", ride.paymentAmount)
					.put("confirmation_number", ride.confirmation));
		} else if (command.equals("ride_over")) {
			if (ride != null) {
				ride.over = true;
				if (!ride.status.equals("canceled") && !ride.status.equals("paid"))
					ride.status = "completed";
			}
			r.put("success", ride != null);
		} else if (command.equals("rating_questions")) {
			r.put("rating_questions", new JSONObject().put("rating_question", questions(RATING_QUESTIONS)));
		} else if (command.equals("save_rating") || command.equals("record_rating")) {
			String stars = text(p.get("stars"));
			// save_rating sends 0 stars with questions or a comment alone (e.g. after record_rating)
			boolean noStars = command.equals("save_rating") && stars.matches("0(\\.0)?");
			if (!noStars && !stars.matches("[1-5](\\.0)?"))
				return errors(r, "Choose from 1 to 5 stars.");
			if (!noStars && ride.stars > 0)
				return errors(r, "This ride is rated already.");
			if (!noStars)
				ride.stars = stars.charAt(0) - '0';
			ride.comments = text(p.get("comments"));
			if (command.equals("record_rating"))
				r.put("rating_questions", new JSONObject().put("rating_question",
						ride.stars <= 3 ? questions(RATING_QUESTIONS) : new JSONArray()));
		} else if (command.equals("signup_survey")) {
			r.put("signup_survey_questions", new JSONObject().put("signup_survey_question", questions(SURVEY_ANSWERS)));
		} else if (command.equals("record_email")) {
			if (!text(p.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return errors(r, "Enter a valid email address.");
			d.email = text(p.get("email"));
		} else if (command.equals("record_signup_survey")) {
			for (String[] answer : SURVEY_ANSWERS)
				if (answer[0].equals(p.get("signup_survey_id")))
					d.survey = answer[0];
			if (d.survey == null)
				return errors(r, "Choose one of the answers.");
		} else if (command.equals("message_driver")) {
			String message = text(p.get("message"));
			if (!ride.status.equals("dispatched") && !ride.status.equals("on_site"))
				return errors(r, "The driver can be messaged once the taxi is dispatched.");
			if (message.length() < 1 || message.length() > 60)
				return errors(r, "A message to the driver holds 1 to 60 characters.");
			ride.messages.add(message);
		} else if (command.equals("phoned_provider")) {
			r.put("success", provider != null);
			if (provider != null)
				r.put("phone_number", provider.phone);
		} else if (command.equals("record_action")) {
			// Nothing is recorded; any non-empty device_action reports success.
			r.put("success", text(p.get("device_action")).length() > 0);
		} else if (command.equals("update_push_enabled")) {
			d.push = "1".equals(p.get("push_enabled"));
			r.put("push_enabled", d.push);
		} else if (command.equals("update_push_enabled_driver_rating")) {
			d.pushRating = "1".equals(p.get("push_enabled_driver_rating"));
			r.put("push_enabled_driver_rating", d.pushRating);
		} else if (command.equals("update_default_provider")) {
			if (p.get("provider_id") != null && provider == null)
				return errors(r, "No such taxi company.");
			u.defaultProvider = provider == null ? null : provider.id;
		} else if (command.equals("locations")) {
			r.put("users_addresses", addresses(u.places, lat, lng));
		} else if (command.equals("sedan_search")) {
			List<Place> from = resolve(text(p.get("pick_up_address"))), to = resolve(text(p.get("drop_off_address")));
			if (from.size() != 1 || to.size() != 1)
				return errors(r, "Confirm the pickup and drop-off addresses first.");
			JSONObject found = search(from.get(0), u, true);
			if (found.getJSONObject("providers").getJSONArray("provider").length() == 0)
				return errors(r, "No sedans serve " + from.get(0).longText() + ".");
			r.put("sedan_search", new JSONObject().put("providers", found.getJSONObject("providers")));
		} else {
			return errors(r, "Unknown command " + command + ".");
		}
		return r;
	}

	/** Books a ride, or tells what is wrong. */
	private String book(JSONObject r, Map<String, String> p, Device d, Provider provider) throws JSONException {
		User u = d.user;
		if (provider == null)
			return "Choose a taxi company first.";
		if (!provider.bookable)
			return provider.name + " takes bookings by phone only: " + provider.phone + ".";
		String pickupText = text(p.containsKey("address") ? p.get("address") : p.get("pick_up_address"));
		List<Place> pickup = resolve(pickupText);
		if (pickup.size() != 1)
			return "Confirm the pickup address first.";
		if (!provider.serves(pickup.get(0).lat, pickup.get(0).lng, false))
			return provider.name + " does not serve " + pickup.get(0).longText() + ".";
		for (Ride each : rides.values())
			if (each.user == u && each.open())
				return "You have a ride booked already (ride " + each.id + ").";
		Ride ride = new Ride();
		String method = text(p.get("payment_method_id"));
		if (method.length() > 0 && !method.equals("cash")) {
			ride.card = card(u, method);
			if (ride.card == null)
				return "That payment method is not on your account.";
			if (provider.cashOnly)
				return provider.name + " takes cash only.";
		}
		String time = text(p.get("pick_up_time"));
		if (time.length() > 0) {
			ride.pickupTime = Calendar.getInstance();
			try {
				// The time is read in the JVM's default time zone, and a time up to five minutes
				// past is still taken.
				ride.pickupTime.setTime(new SimpleDateFormat(time.contains(" at ") ? "yyyy-MM-dd 'at' H:mm"
						: "yyyy-MM-dd H:mm", Locale.US).parse(time));
			} catch (ParseException e) {
				return "The pickup time is not valid.";
			}
			if (ride.pickupTime.getTimeInMillis() < System.currentTimeMillis() - 5 * 60000)
				return "The pickup time has passed.";
		}
		String dropoffText = text(p.containsKey("dropoff_address") ? p.get("dropoff_address") : p.get("drop_off_address"));
		if (dropoffText.length() > 0) {
			List<Place> dropoff = resolve(dropoffText);
			if (dropoff.size() != 1)
				return "Confirm the drop-off address first.";
			ride.dropoff = dropoff.get(0);
		}
		ride.airline = text(p.get("airline"));
		ride.flight = text(p.get("flight_number"));
		// only the sedan booking (pick_up_address) carries the flight
		if (provider.sedan() && pickup.get(0).airport && p.containsKey("pick_up_address")
				&& (ride.airline.length() == 0 || ride.flight.length() == 0))
			return "Give the airline and flight number for an airport pickup.";
		ride.id = String.valueOf(nextRide++);
		ride.user = u;
		ride.provider = provider;
		ride.pickup = pickup.get(0);
		ride.special = text(p.get("special_instructions"));
		rides.put(ride.id, ride);
		if (!u.places.contains(ride.pickup))
			u.places.add(ride.pickup);
		r.put("ride", rideJson(ride, d)).put("provider", provider.json(false, ride.pickup));
		return null;
	}

	/**
	 * Each detail call moves an open ride on one step: booked, dispatched with the car 1.2 and then
	 * 0.6 miles away, on site, meter on. A held ride (not dispatched) stays.
	 */
	private void moveOn(Ride ride) throws JSONException {
		// Progress counts detail calls, not elapsed time, so a ride polled five times in a second
		// is already meter_on.
		if (ride.held || !ride.open() || !ride.status.matches("booked|dispatched|on_site"))
			return;
		ride.details++;
		String now = new SimpleDateFormat("h:mm a", Locale.US).format(new Date());
		if (ride.details == 2) {
			ride.status = "dispatched";
			ride.dispatchTime = now;
			ride.distance = 1.2;
			alert(ride, "dispatch", "Taxi Dispatched", car(ride) + " #" + vehicle(ride) + " is on the way.");
		} else if (ride.details == 3) {
			ride.distance = 0.6;
		} else if (ride.details == 4) {
			ride.status = "on_site";
			ride.distance = 0;
			alert(ride, "on_site", "Taxi On Site", "Your taxi is waiting at " + ride.pickup.shortText() + ".");
		} else if (ride.details == 5) {
			ride.status = "meter_on";
			alert(ride, "meter_on", "Meter On", "Enjoy your ride.");
		}
		if (ride.distance >= 0) {
			// the car comes from the north-east of the pickup
			ride.carLat = ride.pickup.lat + ride.distance / 69.0 * 0.7071;
			ride.carLng = ride.pickup.lng + ride.distance / (69.0 * Math.cos(Math.toRadians(ride.pickup.lat))) * 0.7071;
			ride.distanceTime = now;
		}
	}

	/**
	 * A new alert on the ride: "provider_cancel" also cancels it, "ride_not_dispatched" holds it.
	 */
	void alert(Ride ride, String code, String title, String message) throws JSONException {
		if (code.equals("provider_cancel"))
			ride.status = "canceled";
		if (code.equals("ride_not_dispatched"))
			ride.held = true;
		Date now = new Date();
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		ride.alert = new JSONObject().put("id", String.valueOf(nextAlert++)).put("code", code).put("title", title)
				.put("message", message).put("alert_at", gmt.format(now))
				.put("alert_at_local", new SimpleDateFormat("h:mm a", Locale.US).format(now))
				.put("ride_in_trouble", code.matches("provider_cancel|ride_not_dispatched"));
	}

	private JSONObject rideJson(Ride ride, Device d) throws JSONException {
		boolean taxi = ride.distance >= 0;
		// Driver, phone and car are made up from the ride id. Ride 1001 with provider 101 gets Lee
		// Chen (1001 % 4 = 1) and phone 212555 + 1001 = 2125551001. The eta allows 3 minutes a
		// mile, so 1.2 miles puts it about 3.6 minutes ahead.
		JSONObject j = new JSONObject().put("id", ride.id).put("status", ride.status)
				.put("dispatch_time", ride.dispatchTime).put("car_model", taxi ? car(ride) : "")
				.put("vehicle_number", taxi ? vehicle(ride) : "")
				.put("driver_name", taxi ? DRIVERS[Integer.parseInt(ride.id) % DRIVERS.length] : "")
				.put("driver_phone", taxi ? ride.provider.phone.substring(0, 6) + ride.id : "")
				.put("eta", ride.distance > 0 ? new SimpleDateFormat("h:mm a", Locale.US).format(
						new Date(System.currentTimeMillis() + (long) (ride.distance * 3 * 60000))) : "")
				.put("latitude", ride.carLat).put("longitude", ride.carLng)
				.put("distance_from_pickup", taxi ? String.format(Locale.US, "%.1f", ride.distance) : "")
				.put("distance_from_pickup_time", ride.distanceTime)
				.put("refresh_rate", 10).put("auto_refresh", ride.open() && !ride.status.equals("paid"))
				.put("driver_messagable", ride.status.matches("dispatched|on_site"))
				.put("rateable", ride.stars == 0 && (ride.hasTaxi() || ride.status.equals("paid")))
				.put("fee_string", ride.provider.sedan() ? "$0.00" : "$1.00")
				.put("payment_amount", ride.paymentAmount).put("confirmation_number", ride.confirmation)
				.put("special_instructions", ride.special).put("airline", ride.airline).put("flight_number", ride.flight)
				.put("pickup_address", ride.pickup.json(Double.NaN, 0))
				.put("payment_method", ride.card != null ? ride.card.json() : new JSONObject().put("id", "cash")
						.put("type", "cash").put("description", "Cash").put("description_short", "Cash"));
		if (ride.dropoff != null)
			j.put("dropoff_address", ride.dropoff.json(Double.NaN, 0));
		int count = 0;
		for (Ride each : rides.values())
			if (each.user == ride.user)
				count++;
		// number_of_rides_past_month is the same all-time count, because rides are not filtered by
		// date.
		return j.put("live_updates_line_1", ride.provider.name + " has your ride " + ride.id + ".")
				.put("rating_or_facebook", "rating").put("number_of_rides", count).put("number_of_rides_past_month", count)
				.put("share_title", "Share your ride").put("twitter_text", "Riding with " + ride.provider.name + ".")
				.put("show_signup_survey_questions", d.survey == null);
	}

	private static String car(Ride ride) {
		return ride.provider.sedan() ? "Lincoln Town Car"
				: Integer.parseInt(ride.id) % 2 == 0 ? "Toyota Camry Hybrid" : "Ford Crown Victoria";
	}

	private static String vehicle(Ride ride) {
		// Vehicle numbers repeat: rides 1001 and 1101 with provider 101 both get 1T01.
		return ride.provider.id.charAt(0) + "T" + ride.id.substring(ride.id.length() - 2);
	}

	/** Bookable or not, the providers (sedans only if asked) that serve the place, nearest first. */
	private JSONObject search(Place place, User u, boolean sedans) throws JSONException {
		List<Provider> found = new ArrayList<Provider>();
		for (Provider each : Seed.PROVIDERS)
			if (each.serves(place.lat, place.lng, false) && (!sedans || (each.sedan() && each.bookable))) {
				int i = 0;
				while (i < found.size() && Seed.miles(place.lat, place.lng, found.get(i).lat, found.get(i).lng)
						<= Seed.miles(place.lat, place.lng, each.lat, each.lng))
					i++;
				found.add(i, each);
			}
		JSONArray list = new JSONArray();
		for (Provider each : found)
			list.put(each.json(u != null && each.id.equals(u.defaultProvider), place));
		return new JSONObject().put("providers", new JSONObject().put("provider", list))
				.put("address", place.json(place.lat, place.lng));
	}

	/** A typed address or place name, or a formatted_geocode, among the known addresses. */
	private List<Place> resolve(String typed) {
		double[] point = Seed.coordinates(typed);
		if (point != null) {
			List<Place> one = new ArrayList<Place>();
			one.add(Seed.at(point[0], point[1]));
			return one;
		}
		List<Place> found = Seed.find(Seed.ADDRESSES, typed);
		for (Place each : found)
			if (Seed.normalize(each.name).equals(Seed.normalize(typed)) && each.name.length() > 0) {
				found.clear();
				found.add(each);
				break;
			}
		return found;
	}

	private JSONObject addresses(List<Place> places, double lat, double lng) throws JSONException {
		JSONArray list = new JSONArray();
		for (Place each : places)
			list.put(each.json(lat, lng));
		return new JSONObject().put("address", list);
	}

	private static JSONArray questions(String[][] rows) throws JSONException {
		JSONArray list = new JSONArray();
		for (String[] row : rows)
			list.put(new JSONObject().put("id", row[0]).put("question", row[1]));
		return list;
	}

	private static Card card(User u, String id) {
		for (Card c : u.cards)
			if (c.id.equals(id))
				return c;
		return null;
	}

	/** The problem with an expiry date (MM/YY, MM/YYYY, MMYY or MMYYYY), or null. */
	static String expiryProblem(String expires) {
		String digits = expires.replaceAll("[/ -]", "");
		if (!digits.matches("(0[1-9]|1[0-2])(\\d\\d|20\\d\\d)"))
			return "The expiration date is not valid";
		int month = Integer.parseInt(digits.substring(0, 2));
		int year = Integer.parseInt(digits.substring(2));
		year = year < 100 ? 2000 + year : year;
		Calendar now = Calendar.getInstance();
		if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1)
			return "The card has expired";
		return null;
	}

	static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1)
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			sum += digit;
		}
		return sum % 10 == 0;
	}

	private static JSONObject errors(JSONObject r, String... texts) throws JSONException {
		JSONArray list = new JSONArray();
		for (String each : texts)
			list.put(each);
		return r.put("errors", new JSONObject().put("error", texts.length == 1 ? (Object) texts[0] : list));
	}

	private static String text(String value) {
		return value == null ? "" : value.trim();
	}

	private static double number(String value) {
		try {
			return Double.parseDouble(value);
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}
}
