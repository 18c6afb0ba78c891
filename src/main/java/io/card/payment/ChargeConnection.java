/*
 * Runs a two-step charge against the charges endpoint. submitCharge validates its inputs, then
 * posts a form holding the request, the card, device details, an optional location and a string of
 * device-integrity signals, and passes the reply to ChargeRequestCallback. On success that
 * callback calls sendConfirmation, which PUTs a confirmed status for the returned charge id and
 * passes the reply to ChargeConfirmationCallback. Both callbacks store their outcome in
 * chargeResult and finish with notifyChargeComplete. That method broadcasts confirmed charges and
 * then calls the registered callback, while the timing fields, set just before each request, let
 * the callbacks log elapsed milliseconds.
 */
package io.card.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.async.http.client.AsyncHttpConnection;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

class ChargeConnection {

	private ChargeCompleteCallback completionCallback;
	/**
	 * App token set by submitCharge and sent again in the confirmation form.
	 */
	String token;
	long chargeStartMillis;
	long confirmStartMillis;
	ChargeResult chargeResult;
	AsyncHttpConnection connection;
	Context context;

	/**
	 * Leaves connection and context null, so submitCharge and cancel need an instance built with
	 * the Context constructor.
	 */
	ChargeConnection() {

	}

	ChargeConnection(Context context) {
		chargeStartMillis = 0L;
		confirmStartMillis = 0L;
		chargeResult = null;
		connection = HttpConnectionFactory.create(context);
		this.context = context;
	}
	
	/**
	 * Builds "package/versionCode (versionName)", e.g. "pkg/12 (1.2)", and falls back to -1 and
	 * "unknown" when the package lookup fails.
	 */
	private static String buildClientVersion(final Context context) {
        int versionCode = -1;
        // get version info
        final ApplicationInfo appInfo = context.getApplicationInfo();
        String version = "unknown";

        try {
            versionCode = context.getPackageManager().getPackageInfo(appInfo.packageName, 0).versionCode;
            version = context.getPackageManager().getPackageInfo(appInfo.packageName, 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("ClientInfo", "couldn't get version string", e);
            versionCode = -1;
            version = "unknown";
        }

        return appInfo.packageName + "/" + versionCode + " (" + version + ")";
    }

	final void notifyChargeComplete() {
		// The broadcast goes only to this app's own package and only for CHARGE_CONFIRMED, while
		// the callback runs for every outcome; chargeResult must be non-null whenever context is
		// set.
		if (context != null
				&& chargeResult.getChargeStatus() == ChargeStatus.CHARGE_CONFIRMED) {
			Intent intent = new Intent("io.card.payment.chargeCompleted");
			intent.putExtra("io.card.payment.chargeResult", chargeResult);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		if (completionCallback != null)
			completionCallback.onChargeComplete(chargeResult);
	}

	/**
	 * chargeResult must already hold the charge id from the charge response, since the URL becomes
	 * the charges URL plus "/<id>.json".
	 */
	static void sendConfirmation(ChargeConnection chargeConnection) {
		final List list = new ArrayList();
		list.add(new BasicNameValuePair("token", chargeConnection.token));
		list.add(new BasicNameValuePair("status", "confirmed"));
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(list);
		} catch (UnsupportedEncodingException ex) {
			Log.e("ChargeConnection", "confirmation encoding exception", ex);
			// An encoding failure ends the flow here with UNKNOWN_ERROR, and no PUT is sent.
			chargeConnection.chargeResult.chargeStatus = ChargeStatus.UNKNOWN_ERROR;
			chargeConnection.notifyChargeComplete();
			return;
		}
		final String confirmURL = ApiUrls.getChargesUrl() + "/"
				+ chargeConnection.chargeResult.getChargeId() + ".json";
		// Read by ChargeConfirmationCallback to log how long the confirmation took.
		chargeConnection.confirmStartMillis = System.currentTimeMillis();
		chargeConnection.connection.put(chargeConnection.context, confirmURL,
				entity, null, new ChargeConfirmationCallback(chargeConnection));
	}

	final void cancel() {
		connection.cancelRequests(context, true);
	}

	/**
	 * Throws before any network work: IllegalArgumentException for a null or empty token,
	 * InvalidChargeException for a missing or invalid request, and InvalidCardException for a
	 * missing or unchargeable card. Fields are stored only after all three checks pass.
	 */
	final void submitCharge(ChargeCompleteCallback completionCallback,
			String token, ChargeRequest chargeRequest, CreditCard creditCard,
			Location location) {
		if (token == null || token.length() == 0)
			throw new IllegalArgumentException(
					"A valid card.io app token is requried to initalize the charge connection");

		if (chargeRequest == null || !chargeRequest.isValid())
			throw new InvalidChargeException();

		if (creditCard == null || !creditCard.isValidForCharge())
			throw new InvalidCardException();

		this.completionCallback = completionCallback;
		this.token = token;

		final String chargeURL = ApiUrls.getChargesUrl() + ".json";
		final List list = new ArrayList();
		list.addAll(chargeRequest.toNameValuePairs());
		list.addAll(creditCard.toNameValuePairs());
		list.add(new BasicNameValuePair("token", token));
		list.add(new BasicNameValuePair("os", "Android"));
		final String osVersion = CardLogoProvider.getOsVersion();
		list.add(new BasicNameValuePair("os_version", osVersion));
		final String hashedUUID = CardLogoProvider.getHashedDeviceId(context);
		list.add(new BasicNameValuePair("hashed_uuid", hashedUUID));
		final String hardwareVersion = CardLogoProvider.getHardwareVersion();
		list.add(new BasicNameValuePair("hardware_version", hardwareVersion));
		final String clientVersion = buildClientVersion(context);
		list.add(new BasicNameValuePair("client_version", clientVersion));
		final String connectionType = CardLogoProvider.getConnectionType(context);
		list.add(new BasicNameValuePair("connection_type", connectionType));
		// Location fields are sent only when a location is given; loc_age is its age in seconds,
		// e.g. a fix taken 2500 ms ago gives "2.5".
		if (location != null) {
			final String latitude = String.valueOf(location.getLatitude());
			list.add(new BasicNameValuePair("loc_lat", latitude));
			final String longitude = String.valueOf(location.getLongitude());
			list.add(new BasicNameValuePair("loc_long", longitude));
			final String accuracy = String.valueOf(location.getAccuracy());
			list.add(new BasicNameValuePair("loc_acc", accuracy));
			final String locationAge = String.valueOf((System
					.currentTimeMillis() - location.getTime()) / 1000F);
			list.add(new BasicNameValuePair("loc_age", locationAge));
		}
		// Each signal adds a semicolon-terminated entry, and the value stays empty when none
		// apply, e.g. "rooted: 2;no_gps;".
		String jailbreakStatus = "";
		final int rootIndicators = RootDetector.countRootIndicators();
		if (rootIndicators > 0) {
			jailbreakStatus = "rooted: " + rootIndicators + ";";
		}
		// A "mock_location" setting other than "0" counts as a signal; an absent one does not.
		final String mockLocation = Settings.Secure.getString(context.getContentResolver(),
				"mock_location");
		if (mockLocation != null && !mockLocation.equals("0")) {
			jailbreakStatus = jailbreakStatus + "mock_locations;";
		}
		// Any build type other than "user", such as "userdebug" or "eng", is reported by name.
		if (!Build.TYPE.equalsIgnoreCase("user")) {
			jailbreakStatus = jailbreakStatus + "build_type:" + Build.TYPE + ";";
		}
		// A disabled GPS or network location provider is reported as a signal too.
		final LocationManager locationManager = (LocationManager) context
				.getSystemService("location");
		if (!locationManager.isProviderEnabled("gps")) {
			jailbreakStatus = jailbreakStatus + "no_gps;";
		}
		if (!locationManager.isProviderEnabled("network")) {
			jailbreakStatus = jailbreakStatus + "no_network_location;";
		}

		list.add(new BasicNameValuePair("jailbreak_status", jailbreakStatus));
		// The timer starts before encoding, so the elapsed time logged by ChargeRequestCallback
		// covers the whole request.
		chargeStartMillis = System.currentTimeMillis();
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(list);
		} catch (UnsupportedEncodingException ex) {
			Log.e("ChargeConnection", "Charge encoding exception", ex);
			// This returns without calling notifyChargeComplete, so the completion callback is not
			// invoked for this failure.
			return;
		}
		// The request is handed to ChargeRequestCallback so it can be attached to the resulting
		// ChargeResult.
		connection.post(context, chargeURL, entity,
				null, new ChargeRequestCallback(this, chargeRequest));
	}
}
