package com.drabevia.android.wowtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.drabevia.android.wowtaxi.AppRun.addCard;
import static com.drabevia.android.wowtaxi.AppRun.click;
import static com.drabevia.android.wowtaxi.AppRun.dialogTexts;
import static com.drabevia.android.wowtaxi.AppRun.press;
import static com.drabevia.android.wowtaxi.AppRun.text;
import static com.drabevia.android.wowtaxi.AppRun.touch;
import static com.drabevia.android.wowtaxi.AppRun.type;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.wowtaxi.view.AddCardScreen;
import com.drabevia.android.wowtaxi.view.AddressEntryScreen;
import com.drabevia.android.wowtaxi.view.BusyScreen;
import com.drabevia.android.wowtaxi.view.ChangeCityScreen;
import com.drabevia.android.wowtaxi.view.ConfirmScreen;
import com.drabevia.android.wowtaxi.view.HackModeScreen;
import com.drabevia.android.wowtaxi.view.InitialWelcomeScreen;
import com.drabevia.android.wowtaxi.view.LoginScreen;
import com.drabevia.android.wowtaxi.view.PaymentPreferenceScreen;
import com.drabevia.android.wowtaxi.view.ProviderDetailScreen;
import com.drabevia.android.wowtaxi.view.ProviderListScreen;
import com.drabevia.android.wowtaxi.view.RideDetailsScreen;
import com.drabevia.android.wowtaxi.view.UserEntryScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The jobs before the ride, run by taps and typing on the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class BeforeRideJobsTest {

	private AppRun run;

	@After
	public void tearDown() {
		run.stop();
	}

	private ProviderListScreen start(double latitude, double longitude) throws Exception {
		run = new AppRun(latitude, longitude);
		return run.launch().waitFor(ProviderListScreen.class);
	}

	/** The list's row for the provider of that name, as the list's adapter makes it. */
	private static View row(ProviderListScreen list, String name) {
		// Each row is built fresh from the adapter, with no recycled view, so rows scrolled out of
		// sight are found too.
		ListView view = list.getListView();
		for (int i = 0; i < view.getCount(); i++) {
			View row = view.getAdapter().getView(i, null, view);
			if (((TextView) row.findViewById(R.id.provider_name)).getText().toString().equals(name))
				return row;
		}
		throw new AssertionError(name + " not in " + AppRun.texts(list));
	}

	/** Logs the seeded user in from the list: settings, log in, and back on a new list. */
	private ProviderListScreen logIn(ProviderListScreen list) throws Exception {
		click(list, R.id.settingsButton);
		click(run.waitFor(UserEntryScreen.class), R.id.login_out_Button);
		LoginScreen login = run.waitFor(LoginScreen.class);
		type(login, R.id.login, "pat@example.com");
		type(login, R.id.password, "secret1");
		click(login, R.id.nextButton);
		return run.waitFor(ProviderListScreen.class);
	}

	/**
	 * Returns the entry screen, so a test can read its dialogs after a refused sign-up.
	 */
	private UserEntryScreen signUpForm(String email, String phone) throws Exception {
		UserEntryScreen entry = run.waitFor(UserEntryScreen.class);
		type(entry, R.id.firstName, "Kim");
		type(entry, R.id.lastName, "Lane");
		type(entry, R.id.phoneNumber, phone);
		type(entry, R.id.emailAddress, email);
		type(entry, R.id.pin, "kimpass1");
		click(entry, R.id.saveButton);
		return entry;
	}

	/** The pickup typed on the address screen of the provider booked from the list. */
	private void bookFrom(ProviderListScreen list, String provider, String pickup) throws Exception {
		row(list, provider).findViewById(R.id.bookButton).performClick();
		AddressEntryScreen address = run.waitFor(AddressEntryScreen.class);
		type(address, R.id.addressEntry, pickup);
		click(address, R.id.nextButton);
	}

	/** A first launch, which opens on the welcome screen. */
	private InitialWelcomeScreen firstLaunch() throws Exception {
		run = new AppRun(40.7570, -73.9862);
		// Removed after AppRun set it and before launching, so the launcher sees a first run.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.remove("preferences_app_has_been_launched").commit();
		return run.launch().waitFor(InitialWelcomeScreen.class);
	}

	/** A first launch: the welcome screen's email, then the survey's answer of that text. */
	private void answerWelcomeSurvey(String answer) throws Exception {
		InitialWelcomeScreen welcome = firstLaunch();
		type(welcome, R.id.message_box, "new@example.com");
		click(welcome, R.id.submit_button);
		// Waits until the answers have arrived and are shown before looking for one.
		run.until(() -> dialogTexts().contains(answer));
		Dialog survey = ShadowDialog.getLatestDialog();
		ViewGroup answers = (ViewGroup) survey.findViewById(R.id.surveyQuestionsList);
		// Clicks every row with that text. OK must then find a listener.
		for (int i = 0; i < answers.getChildCount(); i++)
			if (((TextView) answers.getChildAt(i).findViewById(R.id.surveyQuestion)).getText().toString().equals(answer))
				answers.getChildAt(i).performClick();
		assertTrue(survey.findViewById(R.id.okButton).performClick());
	}

	/** On first launch the welcome survey comes first (email, one answer), then the list. */
	@Test
	public void firstLaunchAsksTheWelcomeSurveyThenLists() throws Exception {
		answerWelcomeSurvey("The app store");
		run.waitFor(ProviderListScreen.class);
		assertTrue(run.taxi.received().contains("record_email?email=new@example.com"));
		assertTrue(run.taxi.received().contains("record_signup_survey?signup_survey_id=s2"));
		// The flag becomes 1 once the welcome is done, so the next launch skips it.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(run.top())
				.getInt("preferences_app_has_been_launched", 0));
	}

	/** The survey's branding answer, then a birth date that many years and days back. */
	private boolean brandedAtAge(int years, int days) throws Exception {
		answerWelcomeSurvey("Heineken");
		run.until(() -> dialogTexts().contains("Would you like the Heineken look for the app?"));
		press(AlertDialog.BUTTON_POSITIVE);
		// Counted back from today. 21 years and 0 days is the 21st birthday, while 20 years and
		// 364 days falls just short of it.
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -years);
		born.add(Calendar.DATE, -days);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(born.get(Calendar.YEAR),
				born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
		press(AlertDialog.BUTTON_POSITIVE);
		// Under 21 the refusal is shown and dismissed, and the list then opens without the branded
		// look.
		if (years < 21) {
			assertTrue(dialogTexts().contains("You must be 21 or older for this option."));
			press(AlertDialog.BUTTON_NEUTRAL);
		}
		boolean branded = run.waitFor(ProviderListScreen.class).findViewById(R.id.heinekenImage).isShown();
		// Stops the run here, since the next call replaces it.
		run.stop();
		return branded;
	}

	/** The survey's branding answer gives the branded look from the 21st birthday on. */
	@Test
	public void welcomeSurveyBrandsOnlyFromTwentyOne() throws Exception {
		assertTrue(brandedAtAge(21, 0));
		assertFalse(brandedAtAge(20, 364));
	}

	/** Bookable and phone-only providers near the device; Call dials the provider. */
	@Test
	public void listCallsAnUnbookableProvider() throws Exception {
		ProviderListScreen list = start(40.7570, -73.9862);
		assertEquals(View.VISIBLE, row(list, "Midtown Cab Co").findViewById(R.id.bookButton).getVisibility());
		View call = row(list, "Empire Black Car").findViewById(R.id.callButton);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		// Call goes to the dialer, which the run records instead of opening.
		run.until(() -> !run.outside.isEmpty());
		assertTrue(run.taxi.received().contains("phoned_provider?provider_id=103"));
		Intent dial = run.outside.get(0);
		// ACTION_CALL places the call directly, with no dial pad to confirm it.
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:2125550103", dial.getDataString());
	}

	/** The city's zone message, plain (Boston) or HTML (San Francisco), is shown over the list. */
	@Test
	public void zoneMessagesPlainAndHtml() throws Exception {
		start(42.3601, -71.0589);
		assertTrue(dialogTexts().contains("Logan Airport pickups are at the taxi pool only."));
		// The first run is stopped before start() replaces it with a second one.
		run.stop();
		start(37.7793, -122.4193);
		Dialog html = ShadowDialog.getLatestDialog();
		assertTrue(html.isShowing());
		// The HTML message is loaded into a WebView, so its text is read from the loaded data
		// rather than from the views.
		assertTrue(shadowOf((WebView) html.findViewById(R.id.zone_message_webview)).getLastLoadDataWithBaseURL().data
				.contains("<b>Heads up:</b> Bay Bridge traffic may delay pickups."));
	}

	/** A zone message that comes while the list is under another screen is shown once, with its own text. */
	@Test
	public void laterZoneMessageShownOnceWithItsText() throws Exception {
		ProviderListScreen list = start(42.3601, -71.0589);
		// Dismisses the message shown at start-up, so the one added below is the only one left to
		// show.
		press(AlertDialog.BUTTON_NEGATIVE);
		click(list, R.id.settingsButton);
		UserEntryScreen settings = run.waitFor(UserEntryScreen.class);
		// Lets the settings screen's commands finish first, so no reply adds a message after the
		// one added by hand.
		run.settle();
		// as a reply that carries a zone message leaves it
		AppState.getInstance().addZoneMessage("Snow today: pickups may be slow.");
		settings.onBackPressed();
		run.waitFor(ProviderListScreen.class);
		assertTrue(dialogTexts().contains("Snow today: pickups may be slow."));
		press(AlertDialog.BUTTON_NEGATIVE);
		click(list, R.id.settingsButton);
		run.waitFor(UserEntryScreen.class).onBackPressed();
		run.waitFor(ProviderListScreen.class);
		// A second return to the list shows no dialog, so the message was taken once.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The map centre, then a typed city, gives the providers of that place. */
	@Test
	public void changeCityByMapAndTyped() throws Exception {
		ProviderListScreen list = start(40.7570, -73.9862);
		click(list, R.id.changeCityButton);
		ChangeCityScreen city = run.waitFor(ChangeCityScreen.class);
		// the device's geocoder names the place under the map's centre
		Field geocoder = ChangeCityScreen.class.getDeclaredField("geoCoder");
		geocoder.setAccessible(true);
		android.location.Address boston = new android.location.Address(Locale.US);
		boston.setLocality("Boston");
		shadowOf((Geocoder) geocoder.get(city)).setFromLocation(Arrays.asList(boston));
		// zoom out to 6, then drag the map from Times Square to Boston
		View zoomOut = city.findViewById(R.id.zoom).findViewById(android.content.res.Resources.getSystem()
				.getIdentifier("zoomOut", "id", "android"));
		for (int i = 0; i < 8; i++)
			zoomOut.performClick();
		View map = city.findViewById(R.id.mapView);
		// Dragging the map's content left and down moves its centre east and north.
		touch(map, MotionEvent.ACTION_DOWN, 300, 300);
		touch(map, MotionEvent.ACTION_MOVE, 167, 373);
		touch(map, MotionEvent.ACTION_UP, 167, 373);
		final ChangeCityScreen shown = city;
		// The button's text changes only once the geocoder has named the new centre.
		run.until(() -> text(shown, R.id.selectCityButton).equals("Select Boston"));
		click(city, R.id.selectCityButton);
		list = run.waitFor(ProviderListScreen.class);
		assertEquals("Taxis near Boston, MA", text(list, R.id.taxi_city));
		row(list, "Harbor Taxi");

		click(list, R.id.changeCityButton);
		city = run.waitFor(ChangeCityScreen.class);
		click(city, R.id.typeButton);
		type(city, R.id.address, "Chicago");
		click(city, R.id.setCityButton);
		list = run.waitFor(ProviderListScreen.class);
		assertEquals("Taxis near Chicago, IL", text(list, R.id.taxi_city));
		row(list, "Lakeshore Taxi");
		// the lists of the places before are gone
		list.onBackPressed();
		run.waitFor(null);
	}

	/** The title taps open the server switch; a new server restarts the app against it. */
	@Test
	public void switchServer() throws Exception {
		ProviderListScreen list = start(40.7570, -73.9862);
		// Typing these keys on the list opens the server screen.
		for (int key : new int[] { KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_A,
				KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_K })
			list.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		run.waitFor(HackModeScreen.class).onBackPressed();
		list = run.waitFor(ProviderListScreen.class);
		// These title taps, in this order, open the same screen.
		for (int id : new int[] { R.id.leftTitleButton, R.id.rightTitleButton, R.id.leftTitleButton, R.id.leftTitleButton,
				R.id.rightTitleButton, R.id.rightTitleButton, R.id.leftTitleButton, R.id.rightTitleButton, R.id.rightTitleButton })
			click(list, id);
		HackModeScreen hack = run.waitFor(HackModeScreen.class);
		((Spinner) hack.findViewById(R.id.servers)).setSelection(4);
		// The count so far. No request may reach this service after the switch.
		int asked = run.taxi.received().size();
		click(hack, R.id.searchButton);
		BusyScreen busy = run.waitFor(BusyScreen.class);
		run.settle();
		// the app starts over against "stage", which is not this machine's stand-in
		assertEquals("//stg.cabco.example", AppProperties.getInstance().getBaseServerURL());
		assertEquals(asked, run.taxi.received().size());
		assertTrue(dialogTexts().contains(busy.getString(R.string.server_unavailable)));
	}

	/** Sign up, log out, a wrong password is told by the service, the right one logs in. */
	@Test
	public void signUpLogOutLogIn() throws Exception {
		ProviderListScreen list = start(40.7570, -73.9862);
		click(list, R.id.settingsButton);
		run.waitFor(UserEntryScreen.class);
		// The settings screen asks for cards even when nobody is logged in. Waiting and settling
		// gives any error dialog time to show before checking that none did.
		run.until(() -> run.taxi.received().contains("credit_cards"));
		run.settle();
		// nobody is logged in yet: no cards and no error
		assertNull(ShadowDialog.getLatestDialog());
		signUpForm("kim@example.com", "2125550177");
		list = run.waitFor(ProviderListScreen.class);
		assertTrue(run.taxi.received().contains(
				"add_user?password=kimpass1&email=kim@example.com&first_name=Kim&last_name=Lane&phone=2125550177"));

		click(list, R.id.settingsButton);
		UserEntryScreen entry = run.waitFor(UserEntryScreen.class);
		// The button reads Log out while someone is logged in and Log in after the logout is
		// confirmed.
		assertEquals(entry.getString(R.string.logout), text(entry, R.id.login_out_Button));
		click(entry, R.id.login_out_Button);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(entry.getString(R.string.login), text(entry, R.id.login_out_Button));

		click(entry, R.id.login_out_Button);
		LoginScreen login = run.waitFor(LoginScreen.class);
		type(login, R.id.login, "kim@example.com");
		type(login, R.id.password, "wrong");
		click(login, R.id.nextButton);
		// The wrong password's refusal is the service's own text.
		run.until(() -> dialogTexts().contains("The email or password you entered is incorrect."));
		type(login, R.id.password, "kimpass1");
		click(login, R.id.nextButton);
		list = run.waitFor(ProviderListScreen.class);
		assertTrue(AppState.getInstance().isLoggedIn());
		// the screens before the sign-up and the login are gone
		list.onBackPressed();
		run.waitFor(null);
	}

	/**
	 * A row tap shows the provider's details and logo; the logged-in user makes it the
	 * default, which the settings then show.
	 */
	@Test
	public void providerDetailsThenSettings() throws Exception {
		ProviderListScreen list = logIn(start(40.7570, -73.9862));
		list.getListView().performItemClick(row(list, "Midtown Cab Co"), 0, 0);
		ProviderDetailScreen detail = run.waitFor(ProviderDetailScreen.class);
		assertEquals(Arrays.asList("Midtown Cab Co", "Your cab, fast", "Midtown Cab Co serves riders within 8 miles."),
				AppRun.texts(detail).subList(0, 3));
		// The logo is loaded after the screen opens, so the test waits for its drawable.
		run.until(() -> ((ImageView) detail.findViewById(R.id.provider_icon)).getDrawable() != null);
		click(detail, R.id.setDefaultButton);
		run.until(() -> text(detail, R.id.setDefaultButton).equals(detail.getString(R.string.unset_privider_default)));
		assertTrue(run.taxi.received().contains("update_default_provider?provider_id=101"));

		// Settings: push on, the default provider cleared, a card deleted and one added
		detail.onBackPressed();
		click(run.waitFor(ProviderListScreen.class), R.id.settingsButton);
		UserEntryScreen settings = run.waitFor(UserEntryScreen.class);
		ViewGroup cards = (ViewGroup) settings.findViewById(R.id.paymentTypes);
		// The user's two cards arrive with a reply, so the rows are counted only once they are in.
		run.until(() -> cards.getChildCount() == 2);

		ToggleButton push = (ToggleButton) settings.findViewById(R.id.pushNotificationsToggle);
		push.performClick();
		run.until(() -> run.taxi.received().contains("update_push_enabled?push_enabled=1"));
		// Settles so the toggle shows its state after the service's reply.
		run.settle();
		assertTrue(push.isChecked());

		assertEquals("Midtown Cab Co", text(settings, R.id.defaultProviderName));
		click(settings, R.id.clearDefaultProviderButton);
		press(AlertDialog.BUTTON_POSITIVE);
		run.until(() -> settings.findViewById(R.id.defaultProviderContainer).getVisibility() == View.GONE);
		assertTrue(run.taxi.received().contains("update_default_provider"));

		assertEquals("1111", ((TextView) cards.getChildAt(0)).getText().toString());
		cards.getChildAt(0).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		run.until(() -> cards.getChildCount() == 1);
		assertTrue(run.taxi.received().contains("delete_payment_method?payment_method_id=c1"));
		cards.getChildAt(0).performClick();
		addCard(run.waitFor(AddCardScreen.class));
		run.waitFor(UserEntryScreen.class);
		run.until(() -> ((TextView) cards.getChildAt(0)).getText().toString().equals("4444"));
	}

	/**
	 * Book, the pickup, sign up on the way, a later pickup time, a card added and chosen,
	 * special instructions, and the booked ride is shown.
	 */
	@Test
	public void bookARide() throws Exception {
		bookFrom(start(40.7570, -73.9862), "Midtown Cab Co", "Times Square");
		signUpForm("kim@example.com", "2125550177");
		ConfirmScreen confirm = run.waitFor(ConfirmScreen.class);
		assertEquals("1 Times Sq, New York, NY 10036", text(confirm, R.id.pickupAddress));

		click(confirm, R.id.changePickupTimeButton);
		Dialog time = ShadowDialog.getLatestDialog();
		View wheel = time.findViewById(R.id.pickupTimeWheel);
		// A long upward drag turns the wheel away from now. Only "not now" is asserted, because
		// the time depends on the clock.
		touch(wheel, MotionEvent.ACTION_DOWN, 10, 5000);
		touch(wheel, MotionEvent.ACTION_MOVE, 10, 0);
		time.findViewById(R.id.okButton).performClick();
		run.settle();
		assertFalse(confirm.getString(R.string.now).equals(text(confirm, R.id.pickupTime)));

		click(confirm, R.id.changePaymentMethodButton);
		click(ShadowDialog.getLatestDialog().getWindow(), "Add a new card");
		addCard(run.waitFor(AddCardScreen.class));
		run.waitFor(ConfirmScreen.class);
		run.until(() -> text(confirm, R.id.paymentMethod).equals("MasterCard - 4444"));
		click(confirm, R.id.changePaymentMethodButton);
		// "Pay in taxi" shows as Cash.
		click(ShadowDialog.getLatestDialog().getWindow(), "Pay in taxi");
		run.settle();
		assertEquals("Cash", text(confirm, R.id.paymentMethod));
		type(confirm, R.id.specialInstructions, "Blue door");
		click(confirm, R.id.bookButton);
		List<String> shown = AppRun.texts(run.waitFor(RideDetailsScreen.class));
		assertTrue(shown.contains("Booking successful"));
		assertTrue(shown.contains("Midtown Cab Co has your ride 1001."));
		// Every book request must match. The pickup time is matched by pattern because it depends
		// on the run's clock.
		for (String each : run.taxi.received())
			if (each.startsWith("book?"))
				assertTrue(each, each.matches("book\\?address=40.757000,-73.986200&provider_id=101&payment_method_id=cash"
						+ "&special_instructions=Blue door&pick_up_time=\\d{4}-\\d\\d-\\d\\d at \\d+:\\d\\d"));
	}

	/** A delayed-billing ride's info button opens the voucher page on the app's server. */
	@Test
	public void delayedBillingInfoOpensTheServersPage() throws Exception {
		bookFrom(start(40.7570, -73.9862), "Gotham Sedans", "Times Square");
		signUpForm("kim@example.com", "2125550177");
		click(run.waitFor(ConfirmScreen.class), R.id.bookButton);
		click(run.waitFor(RideDetailsScreen.class), R.id.rideLiveUpdatesLine3InfoButton);
		run.until(() -> !run.outside.isEmpty());
		// The server URL starts with "//", so the page is that URL with "http:" in front.
		assertEquals("http:" + run.taxi.baseServerURL() + "/images/etg_voucher_sm.jpg", run.outside.get(0).getDataString());
	}

	/**
	 * Back from the default provider's address entry goes on to the list; after a pickup the
	 * provider doesn't serve (19), Back from the new list leaves the app.
	 */
	@Test
	public void backFromTheDefaultProvidersEntryThenAfterAMismatch() throws Exception {
		ProviderListScreen list = logIn(start(40.7570, -73.9862));
		list.getListView().performItemClick(row(list, "Midtown Cab Co"), 0, 0);
		click(run.waitFor(ProviderDetailScreen.class), R.id.setDefaultButton);
		run.until(() -> run.taxi.received().contains("update_default_provider?provider_id=101"));
		run.top().onBackPressed();
		// Restart with a default provider set goes straight to its address entry.
		assertTrue(shadowOf(run.waitFor(ProviderListScreen.class)).clickMenuItem(R.id.menu_restart));
		// Back from that entry leads to the list, where the mismatched pickup is then booked.
		run.waitFor(AddressEntryScreen.class).onBackPressed();
		bookFrom(run.waitFor(ProviderListScreen.class), "Hudson Radio Taxi", "100 Broadway New York");
		run.waitFor(ProviderListScreen.class).onBackPressed();
		// A single Back from the new list closes the app.
		run.waitFor(null);
	}

	/** Booking: a pickup the provider doesn't serve searches again (19); an unclear one lists choices (18). */
	@Test
	public void pickupMismatchAndDidYouMean() throws Exception {
		bookFrom(start(40.7570, -73.9862), "Hudson Radio Taxi", "100 Broadway New York");
		ProviderListScreen list = run.waitFor(ProviderListScreen.class);
		// The mismatch is told in a toast, and the provider is gone from the new list.
		assertEquals(list.getString(R.string.provider_mismatch_message), ShadowToast.getTextOfLatestToast());
		assertFalse(AppRun.texts(list).contains("Hudson Radio Taxi"));

		bookFrom(list, "Midtown Cab Co", "100 Broadway");
		run.until(() -> dialogTexts().equals(Arrays.asList("Did you mean", "100 Broadway, New York, NY 10005",
				"100 Broadway, Brooklyn, NY 11249")));
		// Picks the second choice, and the request carries that choice's coordinates.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		run.waitFor(UserEntryScreen.class);
		assertTrue(run.taxi.received().contains("confirm_address?address=40.710600,-73.963300&provider_id=101"));
	}

	/**
	 * Sign-up on the way to booking: the service's error is shown; a taken phone or email offers to
	 * log in, and the login goes on to the confirmation.
	 */
	@Test
	public void signUpErrorThenTakenEmailLogsIn() throws Exception {
		bookFrom(start(40.7570, -73.9862), "Midtown Cab Co", "Times Square");
		// A short phone number is refused with the service's own text.
		signUpForm("kim@example.com", "555");
		run.until(() -> dialogTexts().contains("Enter a phone number of 10 digits."));
		UserEntryScreen entry = signUpForm("kim@example.com", "2125550100");
		run.until(() -> dialogTexts().contains(entry.getString(R.string.cell_number_exists_message)));
		// Negative stays on the form, so the next attempt uses another email.
		press(AlertDialog.BUTTON_NEGATIVE);
		signUpForm("pat@example.com", "2125550177");
		run.until(() -> dialogTexts().contains(entry.getString(R.string.email_exists_message)));
		press(AlertDialog.BUTTON_POSITIVE);
		LoginScreen login = run.waitFor(LoginScreen.class);
		// The login screen comes with the taken email already filled in.
		assertEquals("pat@example.com", text(login, R.id.login));
		type(login, R.id.password, "secret1");
		click(login, R.id.nextButton);
		ConfirmScreen confirm = run.waitFor(ConfirmScreen.class);
		// That user's card is picked for the confirmation once the cards arrive.
		run.until(() -> text(confirm, R.id.paymentMethod).equals("Visa - 1111"));
	}

	/** Booking for a user without cards: pay in cash, or add a card, then the confirmation. */
	@Test
	public void paymentPreferenceCashOrCard() throws Exception {
		// The sign-up comes from settings before booking, so the user has no cards when it books.
		click(start(40.7570, -73.9862), R.id.settingsButton);
		signUpForm("kim@example.com", "2125550177");
		bookFrom(run.waitFor(ProviderListScreen.class), "Midtown Cab Co", "Times Square");
		PaymentPreferenceScreen preference = run.waitFor(PaymentPreferenceScreen.class);
		click(preference, R.id.payWithCashButton);
		ConfirmScreen confirm = run.waitFor(ConfirmScreen.class);
		assertEquals("Cash", text(confirm, R.id.paymentMethod));
		// Back from the confirmation returns to the payment choice.
		confirm.onBackPressed();
		click(run.waitFor(PaymentPreferenceScreen.class), R.id.payWithCCButton);
		addCard(run.waitFor(AddCardScreen.class));
		assertEquals("MasterCard - 4444", text(run.waitFor(ConfirmScreen.class), R.id.paymentMethod));
	}

	/** On first launch, "no thanks" skips the survey for good. */
	@Test
	public void welcomeNoThanks() throws Exception {
		click(firstLaunch(), R.id.no_thanks_button);
		run.waitFor(ProviderListScreen.class);
		// No request mentions "record", so neither the email nor an answer was sent.
		assertFalse(run.taxi.received().toString(), run.taxi.received().toString().contains("record"));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(run.top())
				.getInt("preferences_app_has_been_launched", 0));
	}

	/** The options menu restarts the app, or ends it. */
	@Test
	public void restartAndExitFromTheMenu() throws Exception {
		ProviderListScreen list = start(40.7570, -73.9862);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menu_restart));
		ProviderListScreen again = run.waitFor(ProviderListScreen.class);
		// Restart opens a new list instance rather than reusing the old one.
		assertFalse(again == list);
		assertTrue(shadowOf(again).clickMenuItem(R.id.menu_exit));
		run.waitFor(null);
	}
}
