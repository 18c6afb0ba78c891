package com.drabevia.android.wowtaxi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.wowtaxi.view.AddCardScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.taxi.TaxiServiceStandIn;

/**
 * Runs the app the way its host does, under Robolectric: the taxi stand-in as its server, a device
 * fix, the manifest's launcher, then each screen the app starts on top of the one that started it,
 * with results handed back down when a screen finishes; and the taps, typing and reading the
 * tests do on its screens.
 */
public class AppRun {

	public final TaxiServiceStandIn taxi;
	/** Intents for other apps (dialer, browser, ...), which a run records and does not open. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> screens = new ArrayList<Screen>();

	/**
	 * One started activity. Its controller drives the lifecycle, and parent and requestCode route
	 * the result back when it finishes. A requestCode of -1 means no result is wanted.
	 */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen parent;
		int requestCode;
	}

	/**
	 * A device at the given place that has run the app before (no welcome screen).
	 */
	public AppRun(double latitude, double longitude) throws Exception {
		// A new process: the library's state starts empty, as the application sets it up.
		new AppState();
		new AppProperties();
		app.onCreate();

		// The service is started before its URL is written to the library's preferences, so every
		// command from the app goes to it.
		taxi = TaxiServiceStandIn.start();
		AppProperties.getInstance().getSharedPreferences().edit()
				.putString(AppProperties.baseServerURLKey, taxi.baseServerURL()).commit();
		// Marks the app as launched before, which skips the welcome screen. A first-launch test
		// removes this key again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("preferences_app_has_been_launched", 1).commit();

		// A fresh GPS fix, time now and 20 m accuracy, set as the last known location so the app
		// finds the device at once.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Starts the activity the manifest names as the launcher. */
	public AppRun launch() throws Exception {
		// -1 because nothing started the launcher for a result, so close() hands no result back.
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		return this;
	}

	public void stop() {
		taxi.stop();
	}

	public Activity top() {
		// The last screen opened is on top. null means every screen has closed.
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/**
	 * Lets the app run until a screen of that class is on top (null: until it has closed all its
	 * screens); fails after 10 seconds.
	 */
	public <T extends Activity> T waitFor(Class<T> screenClass) throws Exception {
		Activity top = run(screenClass, 10000);
		// With a null class, success is an empty stack. Otherwise the top screen must be of that
		// class.
		if (screenClass == null ? top != null : !screenClass.isInstance(top))
			throw new AssertionError("no " + screenClass + " but " + top + ": " + (top == null ? "" : texts(top)));
		return screenClass == null ? null : screenClass.cast(top);
	}

	/** Lets the app run for that long. */
	private void idle(long millis) throws Exception {
		run(Void.class, millis);
	}

	/** Lets the app run until the condition holds; fails after 10 seconds. */
	public void until(BooleanSupplier done) throws Exception {
		// The condition is checked before each 20 ms idle, and the deadline is checked only while
		// the condition still fails.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); idle(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Lets the app run until no command is on its way to or from the service. */
	public void settle() throws Exception {
		// Two quiet checks in a row, 10 ms apart, count as settled, because one check can fall
		// between a reply and the next command. After 1000 rounds it returns without failing, even
		// if threads are still talking.
		for (int quiet = 0, i = 0; quiet < 2 && i < 1000; i++) {
			idle(10);
			quiet = talking() ? 0 : quiet + 1;
		}
	}

	/** A command runs on a thread of ServerCommand's own, from its start to its reply. */
	private static boolean talking() {
		// Only threads whose class is nested in ServerCommand ("ServerCommand$...") count. A plain
		// Thread running a command would not be seen.
		for (Thread each : Thread.getAllStackTraces().keySet())
			if (each.getClass().getName().startsWith(ServerCommand.class.getName() + "$"))
				return true;
		return false;
	}

	/**
	 * Each round does one thing and loops again. Drain the main looper; then open a requested
	 * screen, else close a finished one, else return once the wanted screen is on top or time is
	 * up. Timing out returns the top screen without failing, and callers check it.
	 */
	private Activity run(Class<?> screenClass, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// Starts are read from the top screen only. Robolectric records a plain startActivity
			// here too, with request code -1.
			ShadowActivity.IntentForResult next = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
			Screen finished = null;
			// Of the finishing screens, the one nearest the top is closed first.
			for (Screen s : screens)
				if (s.controller.get().isFinishing())
					finished = s;

			// An intent with no component, or for another package, is recorded in outside and
			// never started.
			if (next != null && !app.getPackageName().equals(next.intent.getComponent() == null ? null : next.intent.getComponent().getPackageName()))
				outside.add(next.intent);
			else if (next != null)
				open(next.intent, next.requestCode);
			else if (finished != null)
				close(finished);
			else if ((screenClass == null ? top() == null : screenClass.isInstance(top())) || System.currentTimeMillis() > end)
				return top();
			else
				Thread.sleep(10);
		}
	}

	private void open(Intent intent, int requestCode) throws Exception {
		Screen s = new Screen();
		s.parent = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		s.requestCode = requestCode;
		// The covered screen is paused and stopped before the new one is set up, as when an
		// activity is covered on a device.
		if (s.parent != null)
			s.parent.controller.pause().stop();
		s.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
		screens.add(s);
	}

	private void close(Screen s) {
		boolean wasTop = s.controller.get() == top();
		screens.remove(s);
		ShadowActivity finished = shadowOf(s.controller.get());
		// The result goes back only if the parent asked for one and is still on the stack. It is
		// delivered before the parent restarts.
		if (s.requestCode >= 0 && screens.contains(s.parent))
			shadowOf(s.parent.controller.get()).callOnActivityResult(s.requestCode, finished.getResultCode(), finished.getResultIntent());
		// A screen below the top was already paused and stopped when it was covered.
		if (wasTop)
			s.controller.pause().stop();
		s.controller.destroy();
		// The new top resumes only if it is not finishing itself. Otherwise a later round closes
		// it too.
		if (wasTop && top() != null && !top().isFinishing())
			screens.get(screens.size() - 1).controller.restart().resume();
	}

	/** The view with that id that is shown (toolbars share ids), else the first one. */
	public static View view(Activity a, int id) {
		ArrayList<View> all = new ArrayList<View>();
		addAll(a.getWindow().getDecorView(), all);
		for (View v : all)
			if (v.getId() == id && v.isShown())
				return v;
		// Falls back to findViewById, which may return a hidden view or null.
		return a.findViewById(id);
	}

	private static void addAll(View v, List<View> all) {
		all.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				addAll(((ViewGroup) v).getChildAt(i), all);
	}

	/** Taps the view with that id, which must be shown and enabled. */
	public static void click(Activity a, int id) {
		View v = view(a, id);
		// Fails rather than tapping a hidden or disabled view, which a user could not tap.
		assertTrue(v.isShown() && v.isEnabled());
		v.performClick();
	}

	/** Taps the shown button showing that text in a screen's or a dialog's window. */
	public static void click(Window window, String text) {
		ArrayList<View> found = new ArrayList<View>();
		window.getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v.isShown() && v.isEnabled() && v.performClick())
				return;
		throw new AssertionError("no button " + text + " in " + texts(window));
	}

	/**
	 * Sets the text directly. No key events are sent, though text watchers still see the change.
	 */
	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, on the uptime clock that touch events use.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Fills in a MasterCard ending 4444 that expires at the end of next year, and adds it. */
	public static void addCard(AddCardScreen add) {
		type(add, R.id.nameOnCard, "Kim Lane");
		type(add, R.id.cardNumber, "5555555555554444");
		type(add, R.id.expDate, "12/" + (Calendar.getInstance().get(Calendar.YEAR) + 1));
		type(add, R.id.verificationCode, "123");
		type(add, R.id.address, "1 Main St");
		type(add, R.id.postalCode, "10036");
		click(add, R.id.addCardButton);
	}

	/** The texts of the dialog shown last. */
	public static List<String> dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow());
	}

	/** Presses that button of the alert shown last. */
	public static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Drains the main looper, so the button's effect has happened by the time this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow());
	}

	/**
	 * The texts a window (of a screen or a dialog) shows, top to bottom, laid out at the display's
	 * size.
	 */
	public static List<String> texts(Window window) {
		View root = window.getDecorView();
		int width = root.getResources().getDisplayMetrics().widthPixels;
		int height = root.getResources().getDisplayMetrics().heightPixels;
		// Lays the window out at the display's size first, so a window not yet laid out still
		// yields its texts.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not visible hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out. Parents come before their children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
