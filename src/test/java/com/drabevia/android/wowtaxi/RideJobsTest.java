/*
 * Drives a booked taxi ride through the app's screens under Robolectric and checks what each
 * screen shows and which requests reach the fake taxi service held by AppRun. Each test logs in,
 * confirms pickup and dropoff, books with cash or the first stored card, and launches the app onto
 * the ride details screen through bookAndLaunch. From there, taps, typed text and dialog buttons
 * move through the tabs, payment, rating, messaging, flagging, account and alert flows. Time is
 * advanced on the paused main looper to fire timers. Results are read back from views, shown
 * dialogs, the ride in AppState and the request strings the service recorded.
 */
package com.drabevia.android.wowtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.drabevia.android.wowtaxi.AppRun.addCard;
import static com.drabevia.android.wowtaxi.AppRun.click;
import static com.drabevia.android.wowtaxi.AppRun.dialogTexts;
import static com.drabevia.android.wowtaxi.AppRun.press;
import static com.drabevia.android.wowtaxi.AppRun.text;
import static com.drabevia.android.wowtaxi.AppRun.touch;
import static com.drabevia.android.wowtaxi.AppRun.type;
import static com.drabevia.android.wowtaxi.AppRun.view;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.service.AssociateUserCommand;
import com.drabevia.android.rclibrary.service.BookCommand;
import com.drabevia.android.rclibrary.service.ConfirmAddressCommand;
import com.drabevia.android.rclibrary.service.ConfirmDropoffAddressCommand;
import com.drabevia.android.rclibrary.service.CreditCardCommand;
import com.drabevia.android.rclibrary.service.DeleteCreditCardCommand;
import com.drabevia.android.rclibrary.service.RecordRatingCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.view.AddCardScreen;
import com.drabevia.android.wowtaxi.view.AddressEntryScreen;
import com.drabevia.android.wowtaxi.view.InfoScreen;
import com.drabevia.android.wowtaxi.view.MDTMessageScreen;
import com.drabevia.android.wowtaxi.view.PaymentPreferenceScreen;
import com.drabevia.android.wowtaxi.view.PaymentScreen;
import com.drabevia.android.wowtaxi.view.ProviderListScreen;
import com.drabevia.android.wowtaxi.view.RateDriverScreen;
import com.drabevia.android.wowtaxi.view.RatingQuestionsScreen;
import com.drabevia.android.wowtaxi.view.RideDetailsScreen;
import com.drabevia.android.wowtaxi.view.TaxiFlaggerScreen;
import com.drabevia.android.wowtaxi.view.maps.BreadCrumbOverlay;
import com.drabevia.android.wowtaxi.view.maps.FixedMyLocationOverlay;
import com.drabevia.android.wowtaxi.view.maps.PickupDropoffOverlay;
import com.drabevia.android.wowtaxi.view.maps.TaxiOverlay;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs during and after the ride, run by taps on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

	/**
	 * Reassigned by logIn, so a test that starts a second run leaves the newest one for tearDown
	 * to stop.
	 */
	private AppRun run;
	/**
	 * Collects copies of every message replyHandler receives; send clears it before each command.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler replyHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The looper recycles a message once handleMessage returns, so a copy is stored to
			// keep its what and payload readable later.
			replies.add(Message.obtain(msg));
		}
	};

	@After
	public void tearDown() {
		run.stop();
	}

	/** Sends a command as the app does and waits for the reply "what". */
	private Message send(ServerCommand command, int what) throws Exception {
		// Old replies are dropped so a reply left from an earlier command with the same what
		// cannot end the wait early.
		replies.clear();
		ServerCommand.sendCommand(command);
		// Keeps running until replyHandler has copied in a reply with the wanted what. Replies
		// with other codes are collected but ignored.
		run.until(() -> replies.stream().anyMatch(m -> m.what == what));
		// If several replies share that what, the first one received is returned.
		return replies.stream().filter(m -> m.what == what).findFirst().get();
	}

	/** The seeded user logs in on a new device at Times Square. */
	private void logIn() throws Exception {
		// The device location in E6 form is 40757000 by -73986200, the figure the map test checks.
		run = new AppRun(40.7570, -73.9862);
		send(new AssociateUserCommand(replyHandler, "pat@example.com", "secret1"), Constants.message_Associate_User_Successful);
	}

	/**
	 * The user has booked that provider from Times Square to Grand Central (with the card c1, or
	 * cash); the app launched then opens the ride.
	 */
	private RideDetailsScreen bookAndLaunch(String providerId, boolean card) throws Exception {
		logIn();
		// The provider is set straight into AppState with only an id, so the booking goes to
		// provider 101 or 104 without going through the provider list.
		AppState.getInstance().setCurrentProvider(new Provider(new JSONObject().put("id", providerId)));
		send(new ConfirmAddressCommand(replyHandler, "Times Square"), Constants.message_Address_Verified);
		send(new ConfirmDropoffAddressCommand(replyHandler, "Grand Central Terminal"), Constants.message_Address_Verified);
		// Only the card path loads the stored payment methods and attaches the first one (c1) to
		// the ride before booking.
		if (card) {
			send(new CreditCardCommand(replyHandler), Constants.message_PaymentMethodsRetrieved);
			ride().setPaymentMethod(AppState.getInstance().getCurrentUser().getPaymentMethods().get(0));
		}
		send(new BookCommand(replyHandler, "Ring twice", null), Constants.message_BookingSuccessful);
		// The ride is booked through commands before the app starts, so the launched app opens the
		// ride details screen directly.
		RideDetailsScreen screen = run.launch().waitFor(RideDetailsScreen.class);
		run.settle();
		return screen;
	}

	private static Ride ride() {
		return AppState.getInstance().getCurrentRide();
	}

	private static boolean shown(Activity a, int id) {
		return view(a, id).isShown();
	}

	/** Reloads the ride: each detail call moves it on one step. */
	private void reload(RideDetailsScreen screen, int times) throws Exception {
		// Each click makes one detail request and settles before the next, so the ride moves
		// exactly one step per pass.
		for (int i = 0; i < times; i++) {
			click(screen, R.id.reloadButton);
			run.settle();
		}
	}

	/** Lets that many seconds pass (the timers), then the replies come in. */
	private void later(int seconds) throws Exception {
		// Moves the paused main looper's clock forward, running every delayed post that falls due
		// in that time, such as one refresh tick for 11 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		run.settle();
	}

	/** How many requests the service got for that command. */
	private int sent(String command) {
		int n = 0;
		// Matching on the command name plus "?" counts "detail?ride_id=1001" for "detail" but not
		// a request whose name merely begins with "detail".
		for (String each : run.taxi.received())
			n += each.startsWith(command + "?") ? 1 : 0;
		return n;
	}

	/** The map laid out and drawn, as the screen shows it. */
	private static MapView drawnMap(Activity a) {
		// Only the side effect is wanted here; the returned texts are dropped before the decor
		// view is drawn.
		AppRun.texts(a);
		View root = a.getWindow().getDecorView();
		// Drawing lets the overlays place themselves, which messageTheDriver needs before it reads
		// the taxi's rect.
		root.draw(new Canvas());
		return (MapView) a.findViewById(R.id.mapView);
	}

	private static void tap(View v, int x, int y) {
		// A down and an up at the same point, with no move between, make a tap rather than a drag.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static <T extends Overlay> List<T> overlays(MapView map, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Keeps the map's overlay order, so get(0) is the first overlay of that class added.
		for (Overlay o : map.getOverlays())
			if (type.isInstance(o))
				found.add(type.cast(o));
		return found;
	}

	/** The thank-you alerts the screen has shown. */
	private static int thanks(Activity screen) {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (((ContextWrapper) d.getContext()).getBaseContext() == screen
					&& AppRun.texts(d.getWindow()).contains(screen.getString(R.string.rating_thanks)))
				n++;
		return n;
	}

	/** The order, alerts, map and account tabs, reached by buttons and texts, follow the ride. */
	@Test
	public void rideDetailsTabsFollowTheRide() throws Exception {
		// Provider 101 paid in cash; the booking returns ride 1001, which later request strings
		// name.
		RideDetailsScreen screen = bookAndLaunch("101", false);
		assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("Booking successful", "Midtown Cab Co",
				"1 Times Sq, New York, NY 10036", "Pick up Time: ASAP", "Midtown Cab Co has your ride 1001.",
				"Taxi not yet dispatched")));

		// dispatched: its alert opens the alerts tab
		reload(screen, 1);
		assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("Taxi Dispatched", "Ford Crown Victoria #1T01 is on the way.")));
		click(screen, R.id.orderText);
		assertTrue(text(screen, R.id.rideLiveUpdatesLine1).startsWith("Ford Crown Victoria #1T01 ETA @ "));
		assertEquals("2125551001 | Lee Chen", text(screen, R.id.rideLiveUpdatesLine2));
		assertTrue(text(screen, R.id.rideLiveUpdatesLine3).startsWith("Taxi is 1.2 miles from your pickup"));

		// the refresh timer brings the car nearer
		later(11);
		assertTrue(text(screen, R.id.rideLiveUpdatesLine3).startsWith("Taxi is 0.6 miles from your pickup"));

		// the map: pins, the taxi, where it was, my location; recenter after a drag
		click(screen, R.id.mapText);
		MapView map = drawnMap(screen);
		assertEquals(2, overlays(map, PickupDropoffOverlay.class).size());
		assertEquals(1, overlays(map, TaxiOverlay.class).size());
		assertEquals(1, overlays(map, BreadCrumbOverlay.class).size());
		// 40757000 is the login latitude 40.7570 times 1E6.
		assertEquals(40757000, overlays(map, FixedMyLocationOverlay.class).get(0).getMyLocation().getLatitudeE6());
		// A down, move and up 200 pixels apart drag the map, so its center leaves the recentered
		// spot.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_MOVE, 300, 300);
		touch(map, MotionEvent.ACTION_UP, 300, 300);
		GeoPoint dragged = map.getMapCenter();
		click(screen, R.id.recenterButton);
		// Recenter is expected at the mean of my location, the dropoff (40.7527 in E6) and the
		// car. For a car at 40760000 that is 122269700 / 3 = 40756566, the integer division
		// truncating.
		int middle = (40757000 + 40752700 + (int) (ride().getCarLatitude() * 1E6)) / 3;
		// Shows the drag really moved the center, so the next assertion proves the recenter button
		// acted.
		assertTrue(dragged.getLatitudeE6() != middle);
		assertEquals(middle, map.getMapCenter().getLatitudeE6());

		// the account tab by its text
		click(screen, R.id.accountText);
		run.settle();
		assertEquals("Pat", text(screen, R.id.firstName));
		assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("1111", "Add a new card")));
	}

	/** Cancel, confirmed, gives the canceled title and toolbar; ride over goes back to the search. */
	@Test
	public void cancelThenRideOver() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		// The cancel button asks first; only the positive button sends the cancel request.
		click(screen, R.id.cancelButton);
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		assertTrue(run.taxi.received().contains("cancel?ride_id=1001"));
		assertEquals("Taxi canceled", text(screen, R.id.titleText));
		assertTrue(shown(screen, R.id.buttonBarRideOver));
		assertFalse(shown(screen, R.id.buttonBarCancelRideOver));

		// Ride over also asks; on yes the app goes back to the provider list and the current ride
		// loses its id.
		click(screen, R.id.rideOverButton);
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		run.waitFor(ProviderListScreen.class);
		assertTrue(run.taxi.received().contains("ride_over?ride_id=1001"));
		assertEquals("", ride().getRideId());
	}

	/** Pay from the toolbar; under a dollar is refused; paid shows the amount and confirmation. */
	@Test
	public void payTheFare() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", true);
		// Three detail steps bring the card ride on site, where the pay button is shown.
		reload(screen, 3); // on site
		click(screen, R.id.orderText);
		click(screen, R.id.payButton);
		PaymentScreen pay = run.waitFor(PaymentScreen.class);
		// 0.50 is below the one-dollar minimum, so an alert appears and no payment request is
		// sent.
		type(pay, R.id.paymentAmount, "0.50");
		click(pay, R.id.payButton);
		assertTrue(dialogTexts().contains(pay.getString(R.string.please_enter_at_least_dollar)));
		type(pay, R.id.paymentAmount, "12.50");
		click(pay, R.id.payButton);
		// The positive button confirms the 12.50 payment, which is sent as an esign request for
		// ride 1001.
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		// The payment screen returns to the same ride screen instance rather than starting a new
		// one.
		assertTrue(run.waitFor(RideDetailsScreen.class) == screen);
		run.settle();
		assertTrue(run.taxi.received().contains("esign?ride_id=1001&amount=12.50"));
		assertEquals("Payment successful", text(screen, R.id.titleText));
		assertEquals("Paid $13.50 Conf # CN1001-0001", text(screen, R.id.rideLiveUpdatesLine1));
		assertTrue(shown(screen, R.id.buttonBarRideOverChangePaymentInfo));
	}

	/**
	 * Too early before the taxi comes; then stars, a question and a comment give one
	 * thank-you; a rate-driver push prompts too.
	 */
	@Test
	public void rateTheDriver() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		// Before the taxi arrives, submitting a rating only shows the too-early alert.
		click(screen, R.id.rate_driver_button);
		RateDriverScreen rate = run.waitFor(RateDriverScreen.class);
		click(rate, R.id.fiveStar);
		click(rate, R.id.submit_button);
		assertTrue(dialogTexts().contains(rate.getString(R.string.too_early_ride_rate)));
		rate.onBackPressed();
		run.waitFor(RideDetailsScreen.class);
		run.settle();

		// Coming back to the ride screen already made one detail call, so two reloads are enough
		// to reach the on-site step here.
		reload(screen, 2); // on site
		click(screen, R.id.orderText);
		click(screen, R.id.rate_driver_button);
		rate = run.waitFor(RateDriverScreen.class);
		// Submit stays disabled until a star is chosen.
		assertFalse(rate.findViewById(R.id.submit_button).isEnabled());
		click(rate, R.id.fourStar);
		((ViewGroup) rate.findViewById(R.id.survey_questions_container)).getChildAt(2).findViewById(R.id.checkbox).performClick();
		type(rate, R.id.customComments, "Smooth ride");
		click(rate, R.id.submit_button);
		run.settle();
		assertTrue(run.waitFor(RideDetailsScreen.class) == screen);
		assertTrue(run.taxi.received().contains("save_rating?comments=Smooth ride&stars=4&question[]=r2&ride_id=1001"));
		// Exactly one thank-you alert, so a single submit shows it once.
		assertEquals(1, thanks(screen));

		// the push for a past ride: the prompt, then its questions
		AppProperties.getInstance().setAppProperty("rateRideNumberKey", "1001");
		TaxiMagicApplication.getInstance().sendEmptyMessage(Constants.message_RateDriverPushNotificationReceived);
		run.settle();
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		run.waitFor(RateDriverScreen.class);
		// The rating screen has been opened three times in this test, and the count expects one
		// rating_questions request per opening.
		assertEquals(3, sent("rating_questions"));
	}

	/**
	 * The questions the service sends after a low star rating: the questions screen records the
	 * ticked ones.
	 */
	@Test
	public void ratingQuestionsAfterStars() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		reload(screen, 3);
		// A two-star rating is recorded through the command, and its reply carries the questions
		// to ask.
		Message questions = send(new RecordRatingCommand(replyHandler, 2), Constants.message_RatingRecorded);
		// The reply is passed to the screen by hand, as its own handler would get it, which opens
		// the questions screen.
		screen.handleAppMessage(questions);
		RatingQuestionsScreen rq = run.waitFor(RatingQuestionsScreen.class);
		((ViewGroup) rq.findViewById(R.id.ratingQuestions)).getChildAt(0).findViewById(R.id.checkbox).performClick();
		click(rq, R.id.doneButton);
		run.settle();
		assertTrue(run.waitFor(RideDetailsScreen.class) == screen);
		// The questions screen sends no comment and zero stars, only the ticked question r1.
		assertTrue(run.taxi.received().contains("save_rating?comments=&stars=0&question[]=r1&ride_id=1001"));
		assertEquals(1, thanks(screen));
		// Every shown dialog is checked, so any error alert from saving the answers fails the
		// test.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(AppRun.texts(d.getWindow()).contains(rq.getString(R.string.error)));
	}

	/** A message of 1-60 characters to the driver, from the button or the taxi's callout. */
	@Test
	public void messageTheDriver() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		reload(screen, 1); // dispatched
		click(screen, R.id.orderText);
		click(screen, R.id.actionDetailsSendMessageButton);
		MDTMessageScreen mdt = run.waitFor(MDTMessageScreen.class);
		// This text is 61 characters, one over the limit, so send is disabled.
		type(mdt, R.id.mdt_message_box, "At the corner of 7th Ave and 42nd St, right by the red awning");
		assertFalse(mdt.findViewById(R.id.mdt_sendButton).isEnabled());
		type(mdt, R.id.mdt_message_box, "At the corner");
		// "At the corner" is 13 characters, which the counter shows.
		assertEquals("13", text(mdt, R.id.mdt_character_counter));
		click(mdt, R.id.mdt_sendButton);
		run.settle();
		assertTrue(run.waitFor(RideDetailsScreen.class) == screen);
		assertTrue(run.taxi.received().contains("message_driver?ride_id=1001&message=At the corner"));

		click(screen, R.id.mapText);
		MapView map = drawnMap(screen);
		Rect taxi = overlays(map, TaxiOverlay.class).get(0).getRect();
		// Tapping the taxi's center opens its callout; the map is drawn again so the callout has a
		// place before it is tapped.
		tap(map, taxi.centerX(), taxi.centerY());
		drawnMap(screen);
		// the callout above the taxi
		tap(map, taxi.centerX(), taxi.top - 5);
		run.waitFor(MDTMessageScreen.class);
	}

	/** Flagging the taxi is too early before dispatch; then its number and logo alternate. */
	@Test
	public void flagTheTaxi() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		// Before dispatch there is no vehicle, so the flag button only shows an alert.
		click(screen, R.id.flag_taxi_button);
		assertTrue(dialogTexts().contains(screen.getString(R.string.no_vehicle_assigned)));
		press(AlertDialog.BUTTON_POSITIVE);
		reload(screen, 1);
		click(screen, R.id.orderText);
		click(screen, R.id.flag_taxi_button);
		TaxiFlaggerScreen flag = run.waitFor(TaxiFlaggerScreen.class);
		// The flagger first shows the vehicle number 1T01 and hides the logo.
		assertEquals("1T01", text(flag, R.id.flag_taxi_ride_number));
		assertTrue(shown(flag, R.id.flag_taxi_ride_number));
		// One second later the two have swapped places.
		later(1);
		assertTrue(shown(flag, R.id.flagger_taxi_logo));
		assertFalse(shown(flag, R.id.flag_taxi_ride_number));
	}

	/** Once the flagger is left, its number and logo stop alternating. */
	@Test
	public void flaggerStopsWhenLeft() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		reload(screen, 1);
		click(screen, R.id.orderText);
		click(screen, R.id.flag_taxi_button);
		TaxiFlaggerScreen flag = run.waitFor(TaxiFlaggerScreen.class);
		flag.onBackPressed();
		run.waitFor(RideDetailsScreen.class);
		// The flagger's own views are kept after it is left, so its visibility can still be read.
		View logo = flag.findViewById(R.id.flagger_taxi_logo);
		int visibility = logo.getVisibility();
		// If the flagger's timer were still running, one second would swap the logo's visibility.
		later(1);
		assertEquals(visibility, logo.getVisibility());
	}

	/** Reads the four info pages from that screen's info button, then is back on it. */
	private void readInfo(Activity from) throws Exception {
		click(from, R.id.infoButton);
		InfoScreen info = run.waitFor(InfoScreen.class);
		// Each click turns a page; the fourth, on the last page, is expected to close the info
		// screen.
		for (int page = 0; page < 4; page++)
			click(info, R.id.rightArrowButton);
		// The info screen returns to the same instance of the screen that opened it.
		assertTrue(run.waitFor(from.getClass()) == from);
	}

	/** The info pages from ride details, payment and payment preference. */
	@Test
	public void infoPages() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", true);
		readInfo(screen);
		click(screen, R.id.payButton);
		readInfo(run.waitFor(PaymentScreen.class));
		// The first run is stopped here; logIn starts a second one, which tearDown stops.
		run.stop();

		// without a card, booking asks how to pay
		logIn();
		// With card c1 deleted the user has no card, so booking goes through the payment
		// preference screen.
		send(new DeleteCreditCardCommand(replyHandler, "c1"), Constants.message_CardDeletedSuccessfully);
		ProviderListScreen list = run.launch().waitFor(ProviderListScreen.class);
		AppRun.texts(list);
		// The list is read first so its rows exist, then the first provider's book button is
		// pressed.
		list.getListView().getChildAt(0).findViewById(R.id.bookButton).performClick();
		AddressEntryScreen entry = run.waitFor(AddressEntryScreen.class);
		type(entry, R.id.addressEntry, "Times Square");
		click(entry, R.id.nextButton);
		run.settle();
		readInfo(run.waitFor(PaymentPreferenceScreen.class));
	}

	/** The account tab saves the user, sets both pushes, lists the cards, adds and deletes one. */
	@Test
	public void accountDuringTheRide() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		click(screen, R.id.accountButton);
		run.settle();
		type(screen, R.id.lastName, "Rivers");
		click(screen, R.id.saveButton);
		run.settle();
		// On failure the message lists every request the service received.
		assertTrue(run.taxi.received().toString(), run.taxi.received().contains(
				"update_settings?email=pat@example.com&first_name=Pat&last_name=Rivers&phone=2125550100"));
		assertEquals(screen.getString(R.string.your_details_have_been_saved), text(screen, R.id.user_saved_text_view));

		// The driver rating toggle is disabled until push notifications are switched on.
		assertFalse(screen.findViewById(R.id.driverRatingNotificationsToggle).isEnabled());
		click(screen, R.id.pushNotificationsToggle);
		run.settle();
		click(screen, R.id.driverRatingNotificationsToggle);
		run.settle();
		assertTrue(run.taxi.received().containsAll(Arrays.asList("update_push_enabled?push_enabled=1",
				"update_push_enabled_driver_rating?push_enabled_driver_rating=1")));

		// The card rows are reached by their text; 1111 is c1 and 4444 is the card added here.
		click(screen.getWindow(), "Add a new card");
		addCard(run.waitFor(AddCardScreen.class));
		run.settle();
		assertTrue(run.waitFor(RideDetailsScreen.class) == screen);
		run.settle();
		assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("1111", "4444")));

		// Tapping a card's text asks before deleting; on yes only that card's row is removed.
		click(screen.getWindow(), "1111");
		assertTrue(dialogTexts().contains("Do you want to delete 1111?"));
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		assertTrue(run.taxi.received().contains("delete_payment_method?payment_method_id=c1"));
		assertFalse(AppRun.texts(screen).contains("1111"));
		assertTrue(AppRun.texts(screen).contains("4444"));
	}

	/** Back after being hidden too long, the app starts over on the ride, with its toolbar. */
	@Test
	public void restartAfterHiddenTooLong() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		reload(screen, 1); // dispatched
		Instrumentation os = ActivityThread.currentActivityThread().getInstrumentation();
		// Losing focus, then pausing and stopping, puts the screen in the background as the system
		// would.
		screen.onWindowFocusChanged(false);
		os.callActivityOnPause(screen);
		os.callActivityOnStop(screen);
		// 31 minutes is the hidden time this test expects to count as too long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		os.callActivityOnRestart(screen);
		os.callActivityOnStart(screen);
		os.callActivityOnResume(screen);
		run.settle();
		RideDetailsScreen again = run.waitFor(RideDetailsScreen.class);
		// Restarting on the ride builds a new ride screen, not the hidden one.
		assertNotSame(screen, again);
		assertTrue(shown(again, R.id.cancelButton));
		assertTrue(shown(again, R.id.rideOverButton));
	}

	/** The toolbar and title follow the status and payment: a delayed-billing sedan e-signs. */
	@Test
	public void delayedBillingESigns() throws Exception {
		// Provider 104 with a card bills later, so the toolbar offers eSign instead of pay.
		RideDetailsScreen screen = bookAndLaunch("104", true);
		assertTrue(shown(screen, R.id.buttonBarCancelESignInfo));
		reload(screen, 3);
		click(screen, R.id.orderText);
		click(screen.getWindow(), "eSign");
		PaymentScreen pay = run.waitFor(PaymentScreen.class);
		// "80" is shown back as $80.00 in the confirmation line.
		type(pay, R.id.paymentAmount, "80");
		click(pay, R.id.payButton);
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		run.waitFor(RideDetailsScreen.class);
		run.settle();
		assertEquals("eSign successful", text(screen, R.id.titleText));
		assertTrue(text(screen, R.id.rideLiveUpdatesLine1).startsWith("eSigned $80.00 Conf # "));
		assertTrue(shown(screen, R.id.buttonBarRideOver));
	}

	/** The refresh timer runs while the ride is open and shown: not under another screen, not once canceled. */
	@Test
	public void refreshTimerOnlyWhileOpenAndShown() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		// Launching the ride made the first detail request.
		assertEquals(1, sent("detail"));
		later(11);
		assertEquals(2, sent("detail"));
		click(screen, R.id.orderText);
		click(screen, R.id.flag_taxi_button);
		TaxiFlaggerScreen flag = run.waitFor(TaxiFlaggerScreen.class);
		later(11);
		// While the flagger covers the ride screen, ticks send no detail request.
		assertEquals(2, sent("detail"));
		flag.finish();
		run.waitFor(RideDetailsScreen.class);
		run.settle();
		// Returning to the ride screen makes one detail request at once.
		assertEquals(3, sent("detail"));

		click(screen, R.id.cancelButton);
		press(AlertDialog.BUTTON_POSITIVE);
		run.settle();
		// After the cancel, three ticks send no more detail requests; the one extra counted came
		// with the cancel.
		later(11);
		later(11);
		later(11);
		assertEquals(4, sent("detail"));
		assertEquals("Ride canceled", text(screen, R.id.titleText));
	}

	/** A timed refresh that gets no reply (the connection is down) is tried again a tick later. */
	@Test
	public void refreshTimerGoesOnAfterALostReply() throws Exception {
		bookAndLaunch("101", false);
		SharedPreferences settings = AppProperties.getInstance().getSharedPreferences();
		// Port 1 on localhost refuses the connection, so the tick's detail request never reaches
		// the service.
		settings.edit().putString(AppProperties.baseServerURLKey, "//localhost:1").commit();
		later(11);
		// With the real address restored, the next tick is sent. The service then counts two
		// detail requests: the launch and this retry, not the lost one.
		settings.edit().putString(AppProperties.baseServerURLKey, run.taxi.baseServerURL()).commit();
		later(11);
		assertEquals(2, sent("detail"));
	}

	/** Alert codes: a held ride offers a call; a provider cancel offers rebook and call. */
	@Test
	public void alertActionsFollowTheCode() throws Exception {
		RideDetailsScreen screen = bookAndLaunch("101", false);
		// The alert is attached to ride 1001 and shows on the next detail reply.
		run.taxi.raiseAlert("1001", "ride_not_dispatched", "Not Dispatched", "No taxi is free yet.");
		reload(screen, 1);
		assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("Not Dispatched", "No taxi is free yet.", "Call")));
		// A held ride offers only Call, so the second button is hidden.
		assertFalse(shown(screen, R.id.secondaryButton));
		click(screen, R.id.primaryButton);
		run.settle();
		// run.outside collects the intents that leave the app; the first is the dial of the
		// provider's number.
		assertEquals("tel:2125550101", run.outside.get(0).getDataString());

		run.taxi.raiseAlert("1001", "provider_cancel", "Ride Canceled by Provider", "Sorry, no taxi.");
		reload(screen, 1);
		assertEquals("Rebook", text(screen, R.id.primaryButton));
		assertEquals("Call", text(screen, R.id.secondaryButton));
		click(screen, R.id.secondaryButton);
		run.settle();
		// Call on the provider-cancel alert starts a direct call intent.
		assertEquals(Intent.ACTION_CALL, run.outside.get(1).getAction());
		click(screen, R.id.primaryButton);
		run.settle();
		// Rebook books again, with the confirmed coordinates, the same instructions and provider,
		// giving ride 1002 with status booked.
		assertEquals("1002", ride().getRideId());
		assertTrue(run.taxi.received().contains("book?address=40.757000,-73.986200&provider_id=101&special_instructions=Ring twice&dropoff_address=40.752700,-73.977200"));
		assertEquals("booked", ride().getRideStatus());
	}
}
