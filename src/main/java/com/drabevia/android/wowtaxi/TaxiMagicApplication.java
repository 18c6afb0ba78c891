package com.drabevia.android.wowtaxi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.LibrarySharedPreferences;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MessageListener;
import com.drabevia.android.wowtaxi.view.BusyScreen;

import java.util.Properties;
import java.util.Vector;

/**
 * The application: sets up what the library reads (preferences, files dir, device data, string
 * properties), carries messages to the open screens, and restarts the app after it was hidden too
 * long.
 */
public class TaxiMagicApplication extends Application {

	/**
	 * This stays null until onCreate runs.
	 */
	private static TaxiMagicApplication instance;

	/** How long the app may be out of sight before it starts over. */
	private static final long hiddenTooLongMillis = 30 * 60 * 1000;

	/** Preference holding the Twitter access token that TwitterScreen stores. */
	public static final String twitterTokenKey = "twitterAccessToken";

	private final Vector<MessageListener> messageListeners = new Vector<MessageListener>();

	/** Uptime when the last screen lost sight; 0 while a screen is visible. */
	private long hiddenSince = 0;

	/**
	 * Delivers on the main thread to every screen registered at that moment.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Iterating over a copy lets a listener add or remove itself, for example by
			// finishing, during delivery without a ConcurrentModificationException.
			for (MessageListener listener : new Vector<MessageListener>(messageListeners)) {
				listener.handleAppMessage(msg);
			}
		}
	};

	public static TaxiMagicApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		AppProperties properties = AppProperties.getInstance();
		// These preferences and the library's own file are two separate preference files.
		properties.setSharedPreferences(getSharedPreferences(Constants.private_Prefs, Context.MODE_PRIVATE));
		properties.setSecurePreferences(new LibrarySharedPreferences(this));
		properties.setFileDir(getFilesDir());
		// Requests send "" when the device has no id.
		String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		properties.setDeviceID(deviceID == null ? "" : deviceID);
		try {
			// If the app's own package cannot be found, the version becomes "".
			properties.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			properties.setAppVersion("");
		}

		// A debuggable build talks to the push service's development side.
		Properties urbanAirship = new Properties();
		// The value is the string "true" only when the FLAG_DEBUGGABLE bit is clear.
		urbanAirship.setProperty("inProduction",
				String.valueOf((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0));
		properties.setUrbanAirshipProperties(urbanAirship);

		properties.setAppProperty(AppProperties.AppNameKey, Boolean.FALSE);
		properties.setAppProperty(AppProperties.BreadCrumbMarkerKey, getString(R.string.bread_crumb_distance_away));
		properties.setAppProperty(AppProperties.errorNoPaymentMethodsKey, getString(R.string.error_no_payment_methods));
		properties.setAppProperty(AppProperties.mobileRideAlertPrimaryTextRebookKey, getString(R.string.rebook));
		properties.setAppProperty(AppProperties.mobileRideAlertPrimaryTextCallProviderKey, getString(R.string.call_provider));
		// Ride.getSubTitle reads these two formats, with the distance first and the time second.
		properties.setAppProperty(AppProperties.rideSubtitleFormat, getString(R.string.ride_sub_title_format));
		properties.setAppProperty(AppProperties.rideSubtitleFormat2, getString(R.string.ride_sub_title_format2));
	}

	public void addMessageListener(MessageListener listener) {
		messageListeners.add(listener);
	}

	public void removeMessageListener(MessageListener listener) {
		messageListeners.remove(listener);
	}

	public boolean sendEmptyMessage(int what) {
		// The message is queued and delivered later on the main thread. This returns false when
		// the main looper is exiting.
		return handler.sendEmptyMessage(what);
	}

	/**
	 * Every screen gets the message now, before anything new is started.
	 */
	private void sendNow(int what) {
		// This calls handleMessage directly on the calling thread, skipping the queue, so it has
		// to be called from the main thread.
		handler.handleMessage(handler.obtainMessage(what));
	}

	/**
	 * Called by the screens as they gain (true) or lose (false) the window focus.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible)
			cancelVisibiltyTimer();
		else
			hiddenSince = SystemClock.uptimeMillis();
	}

	public void cancelVisibiltyTimer() {
		hiddenSince = 0;
	}

	public boolean wasHiddenTooLong() {
		// A hiddenSince of 0 means a screen is visible, so this is false however long ago the app
		// started.
		return hiddenSince != 0 && SystemClock.uptimeMillis() - hiddenSince > hiddenTooLongMillis;
	}

	/**
	 * Closes every screen (message 33) and starts over at the launcher.
	 */
	public void reStart(Activity activity) {
		// The timer is cleared first so the new screens do not see a stale hidden time.
		cancelVisibiltyTimer();
		sendNow(Constants.message_Restart);
		// This starts after the restart message, so the new screen is not among those told to
		// close.
		activity.startActivity(new Intent(activity, BusyScreen.class));
	}

	/**
	 * Closes every screen (message 32).
	 */
	public void exitApplication() {
		cancelVisibiltyTimer();
		sendNow(Constants.message_ExitApplication);
	}

	/**
	 * The device's phone number, or "" when the device does not tell it.
	 */
	public String getMDN() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = null;
		try {
			// getLine1Number may return null, and it throws SecurityException without the phone
			// permission.
			mdn = telephonyManager.getLine1Number();
		} catch (SecurityException e) {
			// The user did not let the app read the number.
		}
		return mdn == null ? "" : mdn;
	}

	/**
	 * Forgets the Twitter access, so the next tweet signs in again.
	 */
	public void twitterUnAuthorize() {
		// commit() writes to storage before returning; its result is not checked.
		AppProperties.getInstance().getSharedPreferences().edit().remove(twitterTokenKey).commit();
	}
}
