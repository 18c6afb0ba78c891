/*
 * Robolectric tests of how the models take in server JSON. Ride must merge partial updates,
 * survive save, load and reset, and record breadcrumbs. Address must parse the server's local
 * time. PaymentMethod and User must cope when optional keys are missing. Each test starts from a
 * fresh AppProperties with the app's files directory and a fresh AppState. Saved data goes into
 * that directory, where a later load reads it back.
 */
package com.drabevia.android.rclibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.state.AppState;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How the models read what the server sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelRulesTest {

	/**
	 * Both objects are created only for their side effects; later code reaches the state through
	 * AppState.getInstance. Storage goes to the Robolectric app's files directory, which is where
	 * save and load in the tests below write and read.
	 */
	@Before
	public void setUp() {
		new AppProperties().setFileDir(RuntimeEnvironment.getApplication().getFilesDir());
		new AppState();
	}

	/**
	 * Builds an address object carrying every key the tests supply, with line1 repeated in all
	 * three formatted forms. This lets a loaded location be checked through getLine1 alone.
	 */
	private static JSONObject address(String line1) throws Exception {
		return new JSONObject().put("city", "New York").put("state", "NY").put("postal_code", "10036")
				.put("line1", line1).put("formatted_short", line1).put("formatted_long", line1)
				.put("formatted_geocode", "40.757,-73.986").put("current_local_time", "");
	}

	/**
	 * Ride updates take the ride fields nested under a "ride" key, as this wrapper builds them.
	 */
	private static JSONObject response(JSONObject ride) throws Exception {
		return new JSONObject().put("ride", ride);
	}

	@Test
	public void updateMergesOnlyTheKeysSent() throws Exception {
		Ride ride = new Ride();
		ride.update(response(new JSONObject().put("id", "7").put("status", "dispatched").put("car_model", "Sedan")
				.put("latitude", 40.76).put("longitude", -73.98).put("live_updates_line_1", "On the way")));
		// This object has no "ride" key, and the later assertions expect it to leave the ride's
		// fields as they were.
		ride.update(new JSONObject().put("confirmed_address", new JSONObject()));
		ride.update(response(new JSONObject().put("status", "on_site").put("latitude", 40.76).put("longitude", -73.98)));
		// Three positions were sent, the first two identical. The test expects two breadcrumbs, so
		// a repeat of the last position adds none.
		ride.update(response(new JSONObject().put("latitude", 40.757).put("longitude", -73.986)));
		assertEquals("7", ride.getRideId());
		assertEquals("Sedan", ride.getCarModel());
		assertEquals(6, ride.getRideState());
		assertEquals(2, ride.getBreadcrumbs().size());
		// The live-update line is expected in the shared AppState screen text, not on the ride
		// itself.
		assertEquals("On the way", AppState.getInstance().getLiveUpdatesScreenText().getLiveUpdatesLine1());
	}

	@Test
	public void storedAndLoadedBack() throws Exception {
		Ride ride = new Ride();
		ride.update(response(new JSONObject().put("id", "42").put("status", "booked").put("refresh_rate", 15)
				.put("pickup_address", address("1 Times Sq")).put("dropoff_address", address("350 5th Ave"))
				.put("payment_method", new JSONObject().put("id", "c1").put("type", "CreditCard"))));
		// The pickup time is set after the server update and compared to the millisecond after
		// load, so save must keep the exact instant.
		Calendar at = Calendar.getInstance();
		ride.setPickupTime(at);
		ride.save();

		Ride loaded = new Ride();
		loaded.load();
		assertEquals("42", loaded.getRideId());
		assertEquals(15, loaded.getRefreshRate());
		assertEquals(at.getTimeInMillis(), loaded.getPickupTime().getTimeInMillis());
		assertEquals("1 Times Sq", loaded.getPickupLocation().getLine1());
		assertEquals("350 5th Ave", loaded.getDropoffLocation().getLine1());
		assertEquals("c1", loaded.getPaymentMethod().getPk());

		// After reset, a new Ride that loads from storage must come back empty: the id, both
		// locations and the payment method.
		loaded.reset();
		Ride after = new Ride();
		after.load();
		assertEquals("", after.getRideId());
		assertNull(after.getPickupLocation());
		assertTrue(after.getPaymentMethod() == null && after.getDropoffLocation() == null);
	}

	@Test
	public void addressReadsTheServersLocalTime() throws Exception {
		// "03/14/2012 09:05PM" is month/day/year with a 12-hour clock, so PM 09:05 is expected as
		// 21:05 on 14 March 2012.
		Address address = new Address(address("1 Times Sq").put("current_local_time", "03/14/2012 09:05PM"));
		Calendar at = Calendar.getInstance();
		// clear zeroes seconds and milliseconds, which the parsed time lacks, so equality can
		// hold.
		at.clear();
		at.set(2012, Calendar.MARCH, 14, 21, 5);
		assertEquals(at.getTime(), address.getCurrentTimeDate());
	}

	@Test
	public void paymentMethodWithoutDescriptionHasAnEmptyLabel() throws Exception {
		PaymentMethod card = new PaymentMethod(new JSONObject().put("id", "c1").put("type", "CreditCard"));
		// Without a description the label must be empty, not null.
		assertEquals("", card.changePaymentString());
	}

	@Test
	public void userWithoutNamesFromTheServerIsKept() throws Exception {
		User user = AppState.getInstance().getCurrentUser();
		// The second argument is true here, and the test then expects a new User to load this user
		// from storage. The first name is expected as an empty string when the server sent none.
		user.update(new JSONObject().put("id", "u1").put("email", "pat@example.com"), true);
		User loaded = new User();
		loaded.load();
		assertEquals("u1", loaded.getPk());
		assertEquals("", loaded.getFirstName());
	}
}
