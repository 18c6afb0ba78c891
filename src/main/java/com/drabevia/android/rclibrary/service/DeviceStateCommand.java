/*
 * Polls the server for the device's overall state and steers the app to its next screen by sending
 * handler messages. getCommand builds the query from the current ride and user in AppState.
 * parseResults stores the push flags in AppProperties and then takes one of four branches: an
 * active ride in the response, a still-valid stored ride, a default provider for a logged-in user,
 * or a return to search. Rides, providers and live update text are saved or reset here, and
 * parseDefaultProvider loads the default provider and its recent addresses. Exceptions thrown
 * while parsing are rethrown wrapped in ServerCommandOperationFailedException.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Build;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.LiveUpdatesScreenText;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceStateCommand extends ServerCommand {
	private static final String TAG = DeviceStateCommand.class.getSimpleName();
	private final String zoneMessagesForDefaultProviderKey = "zone_messages_for_default_provider";
	private final String zoneMessagesForDefaultProviderZoneMessageKey = "zone_message";

	/**
	 * The constructor is protected, so instances are created from this package or from subclasses.
	 */
	protected DeviceStateCommand(Handler handler) {
		super(handler);
	}

	@Override
	protected String getCommand() {

		Ride ride = AppState.getInstance().getCurrentRide();
		User user = AppState.getInstance().getCurrentUser();

		// The ids start empty so that a missing ride or user still yields a request with empty
		// parameter values.
		String rideId = "";
		String userId = "";

		if (ride != null) {
			rideId = ride.getRideId();
		}
		if (user != null) {
			userId = user.getPk();
		}

		// A ride the user already finished is not queried again
		if (rideId.equalsIgnoreCase(user.getPreviousRideId())) {
			rideId = "";
		}

		// Null ids are sent as empty values rather than the text "null".
		String command = "device_state?ride_id=" + (rideId == null ? "" : rideId) 
				+ "&user_id=" + (userId == null ? "" : userId);

		return command;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {
			if (ret) {
				JSONObject json = new JSONObject(results);
				if (json.has("response")) {
					try {
						json = json.getJSONObject("response");
					} catch (Throwable e) {
						json = null;
						handler.sendEmptyMessage(Constants.message_SendSearch);
					}
					if (json != null && !handleErrors(json)) {
						String origin = json.getString("origin");
						String key = "device_state";
						if (origin != null && origin.equals(key)) {

							AppProperties appProperties = AppProperties.getInstance();
							// On SDK level 7 or lower, both push flags are stored as false
							// whatever the server sends.
							if (json.has("push_enabled")) {
								// Push is turned off on API level 7 and lower
								if (android.os.Build.VERSION.SDK_INT > 7)
									appProperties.setAppProperty("isPushEnabledKey",	json.getBoolean("push_enabled"));
								else
									appProperties.setAppProperty("isPushEnabledKey", false);
							}
							if (json.has("push_enabled_driver_rating")) {
								// Push is turned off on API level 7 and lower
								Boolean isDriverRatingEnabled = json.getBoolean("push_enabled_driver_rating");
								if (Build.VERSION.SDK_INT > 7)
									appProperties.setAppProperty("isDriverRatingPushEnabledKey",
											isDriverRatingEnabled);
								else
									appProperties.setAppProperty("isDriverRatingPushEnabledKey", false);
							}

							User currentUser = AppState.getInstance()
									.getCurrentUser();

							if (json.has("ride")
									&& AppState.getInstance().isLoggedIn()) {
								Ride ride = AppState.getInstance().getCurrentRide();
								Provider provider = AppState.getInstance().getCurrentProvider();
								LiveUpdatesScreenText liveUpdatesScreenText = AppState.getInstance().getLiveUpdatesScreenText();
								if (json.has("provider")) {
									provider.update(json.getJSONObject("provider"));
								}
								ride.update(json);
								// A canceled or completed ride, or one matching the user's
								// previous ride, is reset together with its provider and live
								// update text, and the app returns to search. Otherwise all three
								// are saved and ride details are shown.
								if (ride.getRideState() == Constants.kRideStateCanceled
										|| ride.getRideState() == Constants.kRideStateCompleted
										|| currentUser.getPreviousRideId()
												.equalsIgnoreCase(ride.getRideId())) {
									ride.reset();
									liveUpdatesScreenText.delete();
									provider.reset();
									handler.sendEmptyMessage(Constants.message_SendSearch);
								} else {
									ride.save();
									liveUpdatesScreenText.save();
									provider.save();
									
									handler.sendEmptyMessage(Constants.message_ShowRideDetails);
								}
							} else if (json.has("valid")
									&& json.getBoolean("valid")
									&& AppState.getInstance().isLoggedIn()) {

								// Without a ride in the response, a valid flag keeps the stored
								// ride on screen unless it is the user's previous ride, which is
								// cleared instead.
								Ride currentRide = AppState.getInstance()
										.getCurrentRide();
								if (currentUser.getPreviousRideId()
										.equalsIgnoreCase(
												currentRide.getRideId())) {

									Provider provider = AppState.getInstance()
											.getCurrentProvider();
									LiveUpdatesScreenText liveUpdatesScreenText = AppState.getInstance()
											.getLiveUpdatesScreenText();
									currentRide.reset();
									liveUpdatesScreenText.delete();
									provider.reset();
									handler.sendEmptyMessage(Constants.message_SendSearch);
								} else {
									handler.sendEmptyMessage(Constants.message_ShowRideDetails);
								}
							} else if (AppState.getInstance().isLoggedIn() && json.has("default_provider")){
								
								parseDefaultProvider(json);
								
								// Zone messages come either as an array under zone_message or as
								// one plain value; an empty single value is not added.
								if (json.has(zoneMessagesForDefaultProviderKey)) {
									JSONObject jsonZoneMessages = json.optJSONObject(zoneMessagesForDefaultProviderKey);
									JSONArray array = jsonZoneMessages.optJSONArray(zoneMessagesForDefaultProviderZoneMessageKey);
									if (array != null){
										int length = array.length();
										String zoneMessage;
										for (int i = 0; i < length; i++) {
											zoneMessage = array.getString(i);
											if (zoneMessage != null){
												AppState.getInstance().addZoneMessage(zoneMessage);
											}
										}
									}else{
										// A single zone message comes as a plain value
										String zoneMessage = jsonZoneMessages.optString(zoneMessagesForDefaultProviderZoneMessageKey);
										if (!zoneMessage.equals("")){
											AppState.getInstance().addZoneMessage(zoneMessage);
										}
									}
								}
								
							}else {
								// All other cases, including a user who is not logged in, end in a
								// search request; a no_associated_user flag logs the user out
								// first.
								if (json.has("no_associated_user")) {
									AppState.getInstance().getCurrentUser().logout();
								}
								handler.sendEmptyMessage(Constants.message_SendSearch);
							}
							// Any response with the device_state origin counts as handled,
							// whichever branch ran.
							ret = true;
						}
					}
				}
			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}

		return ret;
	}
	/**
	 * Updates the shared current provider from default_provider and stores a separate Provider
	 * built from the same JSON as the default, flagging the selection as coming from the default
	 * provider. Recent addresses, given as an array or as a single object, are appended to
	 * AppState's past addresses. The handler is then told to show address entry. A missing
	 * default_provider throws JSONException, which parseResults wraps.
	 */
	private void parseDefaultProvider(JSONObject json)
			throws JSONException {
		
		AppState appState = AppState.getInstance();
		AppProperties appProperties = AppProperties.getInstance();
		Provider provider = appState.getCurrentProvider();
    	JSONObject providerJson = json.getJSONObject("default_provider");
    	
    	appProperties.setAppProperty("selectedProviderByDefault", true);
    	
    	provider.update(providerJson);
    	Provider defaultProvider = new Provider(providerJson);
		appProperties.setAppProperty("defaultProviderKey",
				defaultProvider);
		appProperties.setAppProperty("fromDefaultProviderKey", true);
		
    	JSONObject recentLocationsJson = json.optJSONObject("recent_locations_for_default_provider");
		Address address;
		if (recentLocationsJson != null) {
			JSONArray array = recentLocationsJson.optJSONArray("address");
			if (array != null) {
				int length = array.length();
				for (int i = 0; i < length; i++) {
					address = new Address(array.getJSONObject(i), false);
					if (address != null) {
						appState.addPastAddress(address);
					}
				}
			} else {
				JSONObject addressJson = recentLocationsJson.optJSONObject("address");
				if (addressJson != null) {
					address = new Address(addressJson, false);
					appState.addPastAddress(address);
				}
			}
		}
		handler.sendEmptyMessage(Constants.message_ShowAddressEntry);
	}
}
