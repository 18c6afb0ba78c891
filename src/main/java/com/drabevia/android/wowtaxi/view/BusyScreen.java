package com.drabevia.android.wowtaxi.view;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

/**
 * The launcher. It shows it is busy while it runs the start-up chain: nonce (2), device state (3),
 * search (4), then opens the first screen: the provider list (5), the current ride (16) or the
 * address entry for the default provider (41). The "messageInt" extra starts it at a later step.
 * It stays at the bottom of the stack and ends the app when its screen comes back; Back from the
 * default provider's address entry goes on to the search instead.
 */
public class BusyScreen extends TaxiMagicScreen {

	/**
	 * Request codes that onActivityResult tells apart. The provider list and ride details screens
	 * use 0.
	 */
	private static final int WELCOME_SCREEN = 1;
	private static final int DEFAULT_PROVIDER_SCREEN = 2;

	private TextView statusText;
	/** Whether this screen dropped the "clearActivityStack" flag, set again once the app goes on without it. */
	private boolean clearStackBelow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.busyscreen);

		statusText = (TextView) findViewById(R.id.statustext);
		statusText.setText(R.string.loading);

		// With no "messageInt" extra the chain starts at the nonce. A caller can start it at a
		// later step, such as the search.
		handler.sendEmptyMessage(getIntent().getIntExtra("messageInt", Constants.message_SendGetNonce));
	}

	@Override
	public boolean handleAppMessage(Message msg) {
		// This screen checks its own chain codes before the base screen; only other codes reach
		// super.
		boolean ret = true;

		switch (msg.what) {
		case Constants.message_SendGetNonce:
			ServerCommand.sendGetNonce(handler);
			break;
		case Constants.message_SendGetDeviceState:
			// The first launch shows the welcome screen before going on.
			if (PreferenceManager.getDefaultSharedPreferences(this).getInt("preferences_app_has_been_launched", 0) == 0)
				startActivityForResult(new Intent(this, InitialWelcomeScreen.class), WELCOME_SCREEN);
			else
				ServerCommand.sendGetDeviceState(handler);
			break;
		case Constants.message_SendSearch:
			statusText.setText(R.string.searching);
			// Runs before sendSearch, so the position properties hold the chosen city or the
			// newest fix when the search is sent.
			setSearchLocation();
			ServerCommand.sendSearch(handler);
			break;
		case Constants.message_SearchComplete:
			showScreen(ProviderListScreen.class, 0);
			break;
		case Constants.message_ShowRideDetails:
			showScreen(RideDetailsScreen.class, 0);
			break;
		case Constants.message_ShowAddressEntry:
			// Its own request code lets Back from this screen go on to the search instead of
			// ending the app.
			showScreen(AddressEntryScreen.class, DEFAULT_PROVIDER_SCREEN);
			break;
		case Constants.message_DeviceNotAuthed:
			// The user was logged out; device state goes on to the search itself.
			break;
		default:
			ret = super.handleAppMessage(msg);
		}

		return ret;
	}

	/**
	 * Searches at the "location_bundle" extra (a city the user chose), else at the device's
	 * latest fix.
	 */
	private void setSearchLocation() {
		AppProperties appProperties = AppProperties.getInstance();
		Bundle location = getIntent().getBundleExtra("location_bundle");

		if (location != null) {
			appProperties.setAppProperty("latitude", location.getDouble("latitude"));
			appProperties.setAppProperty("longitude", location.getDouble("longitude"));
			appProperties.setAppProperty("accuracy", location.getDouble("accuracy"));
		} else {
			// Without a city bundle, an earlier city choice is dropped and the device's fix is
			// used.
			appProperties.removeAppProperty("fromSetCityKey");

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location fix = null;
			// getProviders(true) lists only enabled providers. The fix with the latest time wins
			// across all of them. With no fix at all, the previous position properties stay as
			// they were.
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (fix == null || l.getTime() > fix.getTime()))
					fix = l;
			}

			if (fix != null) {
				appProperties.setAppProperty("latitude", fix.getLatitude());
				appProperties.setAppProperty("longitude", fix.getLongitude());
				// getAccuracy() is a float. The cast stores a double, as the bundle branch does.
				appProperties.setAppProperty("accuracy", (double) fix.getAccuracy());
			}
		}
	}

	private void showScreen(Class<?> screen, int requestCode) {
		// The next screens must not finish on the flag; the screens below this one still do.
		clearStackBelow |= Boolean.TRUE.equals(AppProperties.getInstance().removeAppProperty("clearActivityStack"));
		startActivityForResult(new Intent(this, screen), requestCode);
	}

	@Override
	protected boolean shouldFinishOnResume() {
		// This screen must stay at the bottom; it finishes only through onActivityResult.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 6 and 10 rerun the whole chain without closing this screen.
		if (resultCode == Constants.RESULT_CODE_START_OVER || resultCode == Constants.RESULT_CODE_SERVER_CHANGED) {
			// Logged out or another server: start over.
			statusText.setText(R.string.loading);
			handler.sendEmptyMessage(Constants.message_SendGetNonce);
		} else if (requestCode == WELCOME_SCREEN && resultCode == RESULT_CANCELED) {
			// Leaving the welcome screen goes on with the device state step it was shown in place
			// of.
			ServerCommand.sendGetDeviceState(handler);
		} else if (requestCode == DEFAULT_PROVIDER_SCREEN && resultCode == RESULT_CANCELED && !super.shouldFinishOnResume()) {
			// Back from the default provider's address entry: on to the search and the list.
			handler.sendEmptyMessage(Constants.message_SendSearch);
		} else {
			// Back, exit, a new start or a booked ride: the app goes on without this screen.
			if (clearStackBelow)
				AppProperties.getInstance().setAppProperty("clearActivityStack", true);
			finish();
		}
	}
}
