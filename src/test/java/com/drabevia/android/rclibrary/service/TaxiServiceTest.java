package com.drabevia.android.rclibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * rclibrary's commands, sent as the app sends them, against the taxi service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaxiServiceTest {

	private TaxiServiceHelper s;

	@Before
	public void setUp() throws Exception {
		// at Times Square
		s = new TaxiServiceHelper(40.7570, -73.9862);
	}

	@After
	public void tearDown() {
		s.taxi.stop();
	}

	private static List<String> names(List<Provider> providers) {
		List<String> names = new ArrayList<String>();
		for (Provider p : providers)
			names.add(p.getName());
		return names;
	}

	@Test
	public void startUpChainFindsProvidersNearestFirst() throws Exception {
		ServerCommand.sendGetNonce(s.handler);
		s.await(3);
		ServerCommand.sendGetDeviceState(s.handler);
		s.await(4);
		ServerCommand.sendSearch(s.handler);
		s.await(5);
		AppState state = AppState.getInstance();
		assertEquals("[Midtown Cab Co, Gotham Sedans, Hudson Radio Taxi]", names(state.getBookableProviders()).toString());
		assertEquals("[Empire Black Car]", names(state.getUnBookableProviders()).toString());
		assertEquals("1 Times Sq", ((Address) AppProperties.getInstance().getAppProperty("currentAddress")).getLine1());
	}

	@Test
	public void staleNonceIsRefusedThenSentAgain() throws Exception {
		AppProperties.getInstance().setAppProperty("nonce", "stale");
		ServerCommand.sendGetDeviceState(s.handler);
		s.await(4);
		assertEquals(Collections.nCopies(2, "device_state?ride_id=&user_id="), s.taxi.received());
	}

	@Test
	public void confirmedAddressIsBookedAndTheRideSaved() throws Exception {
		s.book();
		Ride stored = new Ride();
		stored.load();
		assertEquals("1001", stored.getRideId());
		assertEquals("booked", stored.getRideStatus());
		assertEquals("1 Times Sq", stored.getPickupLocation().getLine1());
		assertEquals("Ring twice", stored.getSpecialInstructions());
		assertEquals("cash", stored.getPaymentMethod().getPk());
	}

	@Test
	public void confirmAddressBranches() throws Exception {
		AppState state = AppState.getInstance();
		state.setCurrentProvider(new Provider(new JSONObject().put("id", "101")));
		s.send(new ConfirmAddressCommand(s.handler, "100 Broadway"), 18);
		assertEquals(2, state.getDidYouMeanAddresses().size());
		assertEquals("We couldn't find \"Nowhere Lane\". Try a street address or a place name.",
				s.send(new ConfirmAddressCommand(s.handler, "Nowhere Lane"), 8).obj);
		// Hudson Radio Taxi serves 3 miles around the Upper West Side
		state.setCurrentProvider(new Provider(new JSONObject().put("id", "102")));
		s.send(new ConfirmAddressCommand(s.handler, "100 Broadway New York"), 19);
		assertEquals("10005", ((Address) AppProperties.getInstance().getAppProperty("pickUpLocation")).getPostalCode());
		assertEquals("[Midtown Cab Co, Gotham Sedans]", names(state.getBookableProviders()).toString());
		assertTrue(state.getCurrentRide().getPickupLocation() == null);
	}

	@Test
	public void detailMovesTheRideOn() throws Exception {
		s.book();
		Ride ride = AppState.getInstance().getCurrentRide();
		s.send(new DetailCommand(s.handler), 13);
		assertFalse(ride.dispatched());
		s.send(new DetailCommand(s.handler), 13);
		s.await(51);
		assertEquals("Taxi Dispatched", AppState.getInstance().getMobileRideAlert().getTitle());
		assertTrue(ride.dispatched() && ride.isGpsAvailable());
		assertEquals("1.2", ride.getDistanceFromPickup());
		s.send(new DetailCommand(s.handler), 13);
		assertEquals("0.6", ride.getDistanceFromPickup());
		assertEquals(2, ride.getBreadcrumbs().size());
	}

	@Test
	public void cancelOnceOnly() throws Exception {
		s.book();
		s.send(new CancelCommand(s.handler), 14);
		s.send(new CancelCommand(s.handler), 15);
	}

	@Test
	public void accountErrorsCarryTheServiceText() throws Exception {
		User user = new User();
		user.setFirstName("Kim");
		user.setLastName("Lee");
		user.setEmail("pat@example.com");
		user.setPhoneNumber("2125550199");
		user.setPin("pass1");
		assertEquals("Email has already been taken",
				s.send(new SaveUserCommand(s.handler, user), 8).obj);
		assertEquals("The email or password you entered is incorrect.",
				s.send(new AssociateUserCommand(s.handler, "pat@example.com", "wrong"), 10).obj);
		assertFalse(AppState.getInstance().isLoggedIn());
	}
}
