/*
 * Base for server requests: a subclass names its command, and getURL wraps it in the service path,
 * a device query string and a hashed nonce under v. sendCommand runs the request on a new thread
 * through NetworkConnection. The subclasses shown call parseResults first, which stores the next
 * nonce, logs the user out on authed false, loads zone messages and resends the command on an
 * invalid token. Results and errors reach callers as handler messages, and lasting state goes
 * through the AppProperties and AppState singletons. The nonce saved from one reply feeds the hash
 * of the next request.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.network.NetworkConnection;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.StringHelper;
import com.drabevia.android.rclibrary.util.Constants;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerCommand {

	private static final String TAG = ServerCommand.class.getSimpleName();

	protected final String responseKey = "response";
	protected final String originKey = "origin";
	protected final String errorsKey = "errors";
	protected final String invalidTokenKey = "invalid_token";
	protected final String errorKey = "error";
	protected final String userKey = "user";
	protected final String rideKey = "ride";
	protected final String providerKey = "provider";
	protected final String successKey = "success";
	protected final String validKey = "valid";
	protected final String pickAddressKey = "pick_address";
	protected final String confirmedAddressKey = "confirmed_address";
	protected final String addressKey = "address";
	protected final String noAssociatedUserKey = "no_associated_user";
	protected final String vKey = "v";
	protected final String zoneMessagePluralKey = "zone_messages";
	protected final String zoneMessageKey = "zone_message";
	protected final String zoneMessageHtmlKey = "zone_message_html";
	protected final String messageKey = "message";
	protected final String messageHtmlKey = "message_html";
	protected final String defaultProviderKey = "default_provider";
	protected final String recentAddressForDefaultProviderKey = "recent_locations_for_default_provider";
	protected final String pushEnabledKey = "push_enabled";
	protected final String pushEnabledDriverRating = "push_enabled_driver_rating";
	protected final String mobileRideAlertKey = "mobile_ride_alert";
	protected final String authedKey = "authed";

	protected String urlScheme = "https";
	protected String urlSchemeSecure = "https";
	
	/**
	 * Messages from this class and its subclasses are posted through this handler; singleton
	 * subclasses replace it on each getInstance call.
	 */
	protected Handler handler;

	protected ServerCommand(Handler handler) {
		this.handler = handler;
	}

	/**
	 * A base of B becomes B/en_US/services/sedan_magic/ in the sedan build and
	 * B/en_US/services/taxi_magic_pay/ otherwise, and the command is appended right after the
	 * slash.
	 */
	protected String getBaseURL() {
		String baseURL = AppProperties.getInstance().getBaseServerURL();

		if (AppProperties.getInstance().isSedanMagic()) {
			baseURL += "/en_US/services/sedan_magic/";
		}
		else {
			baseURL += "/en_US/services/taxi_magic_pay/";
		}

		return baseURL;
	}

	protected String getDeviceQueryString() {
		String latitude = "latitude=" + AppProperties.getInstance().getAppProperty("latitude");
		String longitude = "longitude=" + AppProperties.getInstance().getAppProperty("longitude");
		String accuracy = "accuracy=" + AppProperties.getInstance().getAppProperty("accuracy");

        PushPreferences prefs = PushManager.shared().getPreferences();
        String apid = prefs.getPushId();

		String osVersion = Build.VERSION.RELEASE;
		String appVersion = AppProperties.getInstance().getAppVersion();
		String deviceID = AppProperties.getInstance().getDeviceID();

		// Null versions and a null device id become empty strings, so the query never carries null
		// for them.
		osVersion = (osVersion == null ? "" : osVersion);
		appVersion = (appVersion == null ? "" : appVersion);
		deviceID = (deviceID == null ? "" : deviceID);

		String brand = "wow";

		String ret = "app=" + brand +
				"&app_version=" + StringHelper.trim(appVersion) +
				"&os_version=" + StringHelper.trim(osVersion) +
				"&device_type=android" +
				"&identifier=" + StringHelper.trim(deviceID) +
				"&brand=" + brand +
				"&uses_metric=0";

		// A push id counts only when it is non-blank after trimming; otherwise the server is told
		// that push is off.
		if (apid != null && (apid = apid.trim()).length() > 0) {
			String production = (String) AppProperties.getInstance().getUrbanAirshipProperties().get("inProduction");
			// A missing or blank inProduction means development; otherwise Boolean.valueOf
			// decides, so " TRUE " gives production and "yes" gives development.
			Boolean inProduction = (production == null ? false : Boolean.valueOf((production = production.trim()).length() > 0 ? production : "false"));

			ret += "&device_token=" + apid + "&push_mode=" + (inProduction ? "production" : "development");
		}
		else {
			ret += "&device_push_disabled=true";
		}

		ret += "&" + latitude +	"&" + longitude + "&" + accuracy;

		return ret;
	}

	/**
	 * Hashes a fixed prefix, the device id, the nonce saved from the last reply and a fixed suffix
	 * with SHA1. Each of the 20 digest bytes becomes two uppercase hex digits, with a byte of -1
	 * giving FF, so the result has 40 characters. Without SHA1 the result is empty.
	 */
	protected String getNonce() {
		String nonce = (String) AppProperties.getInstance().getAppProperty("nonce");

		String str;
		
		// Set up magic salt
		str = ("!-&-");

		// Use device id
		str += AppProperties.getInstance().getDeviceID();

		// Add nonce
		str += nonce;

		// Add more magic salt
		str += ":-P";

		// Get instance of SHA1
		MessageDigest hash;
		String ret = "";

		try {
			hash = MessageDigest.getInstance("SHA1");
			byte[] bytes = hash.digest(str.getBytes());

			Formatter f = new Formatter();
			Object[] objs = new Object[] {
					bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7],
					bytes[8], bytes[9], bytes[10], bytes[11], bytes[12], bytes[13], bytes[14], bytes[15], 
					bytes[16], bytes[17], bytes[18], bytes[19]
			};

			f.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X", objs);

			 ret = f.out().toString();
		}
		catch (NoSuchAlgorithmException ignore) {
			
		}

		return ret;
	}

	public String getURL() {
		String url = getBaseURL() + getCommand();

		String urlSeparator = "?";

		// A command such as search gets ?app=... appended, while one that already holds a question
		// mark gets &app=...; the nonce hash is always the last parameter, as v.
		if (url.indexOf('?') >= 0) {
			urlSeparator = "&";
		}

		return url + urlSeparator + getDeviceQueryString() + "&" + vKey + "=" + getNonce();
	}
	
	public String getURLScheme() {
		return urlScheme;
	}

	protected abstract String getCommand();

	/**
	 * The default is true. The overrides shown return false, both for a command that encodes in
	 * getCommand and for one with nothing to encode.
	 */
	public boolean shouldUrlEncode() {
		return true;
	}

	public boolean handleContent (HttpEntity entity) {
		return true;
	}

	/**
	 * Subclasses call this first and stop when it returns false. Null or blank text posts
	 * message_NoResults and returns false. Any exception, including one from a missing response
	 * object, is rethrown as ServerCommandOperationFailedException.
	 */
	public boolean parseResults(String results) {
		boolean ret = false;

		try {
			if (results != null && (results = results.trim()).length() > 0) {
				JSONObject json = new JSONObject(results).getJSONObject(responseKey);

				if (json != null) {
					// Storing a non-blank v here lets getNonce hash the server's latest nonce on
					// the next request, including the resend below.
					if (json.has(vKey)) {
						String nonce = json.getString(vKey);

						if (nonce != null) {
							nonce = nonce.trim();
							if (nonce.length() != 0) {
								AppProperties.getInstance().setAppProperty("nonce", nonce);
							}
						}
					}

					// Check for authed = false .. assume ride is gone
					
					if (json.has(authedKey) && !this.getClass().equals(AssociateUserCommand.class)) {
						boolean authed = json.getBoolean(authedKey);
						
						if (!authed && AppState.getInstance().getCurrentUser().isLoggedIn()) {
							AppState.getInstance().getCurrentUser().logout();
							AppState.getInstance().getCurrentRide().reset();

							// Send a notification to logout
							
							handler.sendEmptyMessage(Constants.message_DeviceNotAuthed);
							
							ret = true;
						}
					}


					// zone_message takes precedence, and zone_message_html is read only when it is
					// absent. A plain string calls AppState.clear() before being added, while an
					// object goes to the populate methods, which subclasses may override.
					// zone_messages must hold an object, since a null from optJSONObject makes has
					// throw.
					if (json.has(zoneMessagePluralKey)) {
						JSONObject zoneMessages = json.optJSONObject(zoneMessagePluralKey);

						if (zoneMessages.has(zoneMessageKey)) {
							JSONObject zoneMessage = zoneMessages.optJSONObject(zoneMessageKey);

							if (zoneMessage == null) {
								String zoneMessageString = zoneMessages.getString(zoneMessageKey);
								AppState.getInstance().clear();
								AppState.getInstance().addZoneMessage(zoneMessageString);
							}
							else {
								populateZoneMessages(zoneMessage);
							}
						}
						else if (zoneMessages.has(zoneMessageHtmlKey)) {
							JSONObject zoneHtmlMessage = zoneMessages.optJSONObject(zoneMessageHtmlKey);

							if (zoneHtmlMessage == null) {
								String zoneHtmlMessageString = zoneMessages.getString(zoneMessageHtmlKey);
								AppState.getInstance().clear();
								AppState.getInstance().addZoneHtmlMessage(zoneHtmlMessageString);
							}
							else {
								populateZoneHtmlMessages(zoneHtmlMessage);
							}
						}
					}

					// Check for invalid tokens
					
					if (json.has(invalidTokenKey)) {
						boolean invalidToken = json.getBoolean(invalidTokenKey);

						// The same command object is sent again on a new thread. This returns
						// early with false unless the authed check set ret true, so the subclass
						// skips its own parsing of this reply.
						if (invalidToken) {
							sendCommand(this);
							return ret;
						}
					}

					ret = true;
				}
			}
			else {
				handler.sendEmptyMessage(Constants.message_NoResults);
			}
		}
		catch (Throwable t) {
			// Just die if we don't get what we were expecting
			throw new ServerCommandOperationFailedException(t);
		}

		return ret;
	}

	public void sendEmptyMessage(int message) {
		handler.sendEmptyMessage(message);
	}
	
	/**
	 * Starts a new thread with its own NetworkConnection on each call and returns at once; there
	 * is no queue or ordering between commands.
	 */
	public static void sendCommand(final ServerCommand command) {
		new Thread() {
			public void run() {
				NetworkConnection con = new NetworkConnection();
				con.sendServerCommand(command);
			}
		}.start();
	}
	
	public static void sendFetchContentCommand(final ServerCommand command) {
		new Thread() {
			public void run() {
				NetworkConnection con = new NetworkConnection();
				con.fetchContent(command);
			}
		}.start();
	}

	/**
	 * Joins a list of errors into one text: ["A","B","C"] gives "A, B, and C" and ["A","B"] gives
	 * "A, and B". A single error string is trimmed. Returns true, after posting DisplayErrors,
	 * only when the text is non-empty. An errors object with no error key makes getString throw.
	 */
	protected boolean handleErrors(JSONObject json) throws JSONException {
		boolean ret = false;

		if (json.has(errorsKey)) {
			JSONObject jsonObject = json.getJSONObject(errorsKey);

			JSONArray errors = jsonObject.optJSONArray(errorKey);

			String error = "";

			if (errors != null) {
				for (int i = 0; i < errors.length(); i++) {
					if (i > 0) {
						if (i == errors.length() - 1) {
							error += ", and ";
						}
						else {
							error += ", ";
						}
					}
					error +=  errors.getString(i);
				}
			}
			else {
				error = jsonObject.getString(errorKey).trim();
			}

			if (error.length() > 0) {
				displayErrors(error);
				ret = true;
			}
		}

		return ret;
	}

	protected void displayErrors(String error) {
		Message message = handler.obtainMessage(Constants.message_DisplayErrors, error);
		handler.sendMessage(message);
	}

	/**
	 * Clears only the plain list. When zone_message holds no array, its string is used, or else
	 * the message key, so {"message":"X"} adds X.
	 */
	protected void populateZoneMessages(JSONObject json) throws JSONException {
		AppState.getInstance().clearZoneMessages();

		if (json != null) {
			JSONArray array = null;
			String messageStr;

			array = json.optJSONArray(zoneMessageKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					messageStr = array.getString(i);

					if (messageStr != null) {
						AppState.getInstance().addZoneMessage(messageStr);
					}
				}
			}
			else {
				messageStr = json.optString(zoneMessageKey);

				if (!messageStr.equalsIgnoreCase("")) {
					AppState.getInstance().addZoneMessage(messageStr);
				}
				else {
					messageStr = json.optString(messageKey);

					if (!messageStr.equalsIgnoreCase("")) {
						AppState.getInstance().addZoneMessage(messageStr);
					}
				}
			}
		}
	}

	/**
	 * Follows the same rules as populateZoneMessages for the HTML list, falling back from
	 * zone_message_html to message_html.
	 */
	protected void populateZoneHtmlMessages(JSONObject json) throws JSONException {
		AppState.getInstance().clearZoneHtmlMessages();

		if (json != null) {
			JSONArray array = null;
			String messageStr;

			array = json.optJSONArray(zoneMessageHtmlKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					messageStr = array.getString(i);

					if (messageStr != null) {
						AppState.getInstance().addZoneHtmlMessage(messageStr);
					}
				}
			}
			else {
				messageStr = json.optString(zoneMessageHtmlKey);

				if (!messageStr.equalsIgnoreCase("")) {
					AppState.getInstance().addZoneHtmlMessage(messageStr);
				}
				else {
					messageStr = json.optString(messageHtmlKey);

					if (!messageStr.equalsIgnoreCase("")) {
						AppState.getInstance().addZoneHtmlMessage(messageStr);
					}
				}
			}
		}
	}

	// SERVER COMMANDS
	
	public static void sendGetNonce(Handler handler) {
		Log.d("ServerCommand", "sendGetNonce");

		/*
		 * Start nonce server command
		 */
		sendCommand(new NonceCommand(handler));
	}

	public static void sendGetDeviceState(Handler handler) {
		Log.d("ServerCommand", "sendGetDeviceState");

		/*
		 * Send DeviceState command
		 */
		sendCommand(new DeviceStateCommand(handler));
	}

	public static void sendSearch(Handler handler) {
		Log.d("ServerCommand", "sendSearch");

		// Uses the shared search instance, whose getInstance also clears past addresses before the
		// request starts.
		sendCommand(SearchCommand.getInstance(handler));
	}
	
	public static void sendCreditCards(Handler handler) {
		Log.d("ServerCommmand", "sendCreditCard");
		sendCommand(new CreditCardCommand(handler));
	}
	
}
