package com.drabevia.android.rclibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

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

	/**
	 * Keeps the providers' order, so the assertions below check order as well as membership.
	 */
	private static List<String> names(List<Provider> providers) {
		List<String> names = new ArrayList<String>();
		for (Provider p : providers)
			names.add(p.getName());
		return names;
	}

	/** A new user Kim Lee, as the sign-up form fills it. */
	private static User kimLee(String email, String phone, String pin) {
		User user = new User();
		user.setFirstName("Kim");
		user.setLastName("Lee");
		user.setEmail(email);
		user.setPhoneNumber(phone);
		user.setPin(pin);
		return user;
	}

	@Test
	public void startUpChainFindsProvidersNearestFirst() throws Exception {
		// The start-up chain is nonce, then device state, then search; each await blocks on that
		// step's reply code before the next command is sent.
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
	public void confirmedAddressIsBookedAndTheRideSaved() throws Exception {
		s.book();
		Ride stored = new Ride();
		// load() reads the ride as it was saved, which is separate from the AppState ride, so this
		// checks that booking persisted it.
		stored.load();
		assertEquals("1001", stored.getRideId());
		assertEquals("booked", stored.getRideStatus());
		assertEquals("1 Times Sq", stored.getPickupLocation().getLine1());
		assertEquals("Ring twice & wait", stored.getSpecialInstructions());
		assertEquals("cash", stored.getPaymentMethod().getPk());
	}

	/** A password, a card name, a typed place and a city holding an ampersand reach the service whole. */
	@Test
	public void typedValuesWithAmpersandsReachTheServiceWhole() throws Exception {
		s.send(new SaveUserCommand(s.handler, kimLee("kim@example.com", "2125550177", "salt&pepper")), 7);
		s.send(new AssociateUserCommand(s.handler, "kim@example.com", "salt&pepper"), 9);
		// The expiry is always December of next year, so the card is never expired on the day the
		// test runs; a run in year Y types 12/Y+1.
		s.send(new AddCardCommand(s.handler, "Smith & Sons", "5555555555554444",
				"12/" + (Calendar.getInstance().get(Calendar.YEAR) + 1), "123", "1 Main St", "10036"), 20);
		// Passing the whole request list as the failure message shows every request if the last
		// one doesn't start with the unsplit card name.
		assertTrue(s.taxi.received().toString(), s.taxi.received().get(s.taxi.received().size() - 1)
				.startsWith("add_credit_card?name_on_card=Smith & Sons&expires="));
		s.send(new ConfirmPickupAddressCommand(s.handler, "7th Ave & 42nd St"), 8);
		s.send(new FindReferenceLocationCommand(s.handler, "Boston & Cambridge"), 8);
		// Takes the two most recent requests, which are the pickup confirmation and then the
		// reference search.
		assertEquals("[pick_up_address?address=7th Ave & 42nd St, find_reference_location?text=Boston & Cambridge]",
				s.taxi.received().subList(s.taxi.received().size() - 2, s.taxi.received().size()).toString());
	}

	@Test
	public void detailMovesTheRideOn() throws Exception {
		s.book();
		Ride ride = AppState.getInstance().getCurrentRide();
		// The first detail poll leaves the ride undispatched; only the second one, followed by
		// reply 51, brings the dispatch alert.
		s.send(new DetailCommand(s.handler), 13);
		assertFalse(ride.dispatched());
		s.send(new DetailCommand(s.handler), 13);
		s.await(51);
		assertEquals("Taxi Dispatched", AppState.getInstance().getMobileRideAlert().getTitle());
		assertTrue(ride.dispatched() && ride.isGpsAvailable());
		assertEquals("1.2", ride.getDistanceFromPickup());
		// A third poll moves the taxi from 1.2 to 0.6 and adds a second breadcrumb point.
		s.send(new DetailCommand(s.handler), 13);
		assertEquals("0.6", ride.getDistanceFromPickup());
		assertEquals(2, ride.getBreadcrumbs().size());
	}

	/** The reply to a message for the driver reaches the screen's handler on its looper. */
	@Test
	public void driverMessageReplyComesOnTheHandlersLooper() throws Exception {
		s.book();
		s.send(new DetailCommand(s.handler), 13);
		s.send(new DetailCommand(s.handler), 13);
		final List<Thread> threads = new ArrayList<Thread>();
		// Messages are recycled after dispatch, so the handler keeps a copy made with
		// Message.obtain and notes the thread it ran on.
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				threads.add(Thread.currentThread());
				s.messages.add(Message.obtain(msg));
			}
		};
		s.send(new SendMessageToMDTCommand(screen, "At the corner & waiting"), 53);
		// Exactly one delivery, on the main looper's thread.
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), threads);
		assertEquals("message_driver?ride_id=1001&message=At the corner & waiting",
				s.taxi.received().get(s.taxi.received().size() - 1));
	}

	@Test
	public void cancelOnceOnly() throws Exception {
		s.book();
		// A second cancel of the same ride gets reply 15 instead of the 14 the first one got.
		s.send(new CancelCommand(s.handler), 14);
		s.send(new CancelCommand(s.handler), 15);
	}

	@Test
	public void takenEmailIsRefusedWithTheServiceText() throws Exception {
		assertEquals("Email has already been taken",
				s.send(new SaveUserCommand(s.handler, kimLee("pat@example.com", "2125550199", "pass1")), 8).obj);
	}

	/** No sedan serves Boston: the search's error is told (8) and it ends in no sedan found (74). */
	@Test
	public void sedanSearchWithNoSedanNearbyEndsIn74() throws Exception {
		s.send(new ConfirmPickupAddressCommand(s.handler, "South Station"), 79);
		s.send(new ConfirmDropoffAddressCommand(s.handler, "Logan Airport"), 6);
		s.send(new SedanSearchCommand(s.handler), 74);
		s.await(8);
	}

	/** A sedan found for the ride is booked although no payment method was chosen. */
	@Test
	public void sedanBookedWithoutAPaymentMethod() throws Exception {
		// Logs in as the registered user pat, who can book without choosing a card.
		s.send(new AssociateUserCommand(s.handler, "pat@example.com", "secret1"), 9);
		s.send(new ConfirmPickupAddressCommand(s.handler, "Times Square"), 6);
		s.send(new ConfirmDropoffAddressCommand(s.handler, "Grand Central Terminal"), 6);
		s.send(new SedanSearchCommand(s.handler), 67);
		s.send(new BookSedanCommand(s.handler), 12);
		Ride ride = AppState.getInstance().getCurrentRide();
		assertEquals("1001", ride.getRideId());
		// With no payment method chosen, the booked ride's method is cash.
		assertEquals("cash", ride.getPaymentMethod().getPk());
	}
}
