/*
 * Looks up sedan providers for the current ride's pickup and dropoff and reports the outcome to
 * the handler. The constructor captures both formatted geocodes, and getCommand resets the current
 * provider and builds the query. parseResults fills the provider list and copies the first
 * provider into the current provider. It then posts one of three messages: found, found but
 * needing airline or flight details, or not found.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SedanSearchCommand extends ServerCommand {

	private static final String TAG = SedanSearchCommand.class.getSimpleName();

	private static final String sedanSearchKey = "sedan_search";
	private static final String providersKey = "providers";
	private static final String providerKey = "provider";

	private String pickupAddress;
	private String dropoffAddress;

	/**
	 * The current ride must already have both locations. Their values are fixed here, so later
	 * edits to the ride do not change this command's URL.
	 */
	public SedanSearchCommand(Handler handler) {
		super(handler);

		Ride currentRide = AppState.getInstance().getCurrentRide();
		this.pickupAddress = currentRide.getPickupLocation().getFormattedGeoCode();
		this.dropoffAddress = currentRide.getDropoffLocation().getFormattedGeoCode();
	}

	protected String getCommand() {
		// This runs whenever the URL is built, clearing the current provider before any reply
		// arrives.
		AppState.getInstance().getCurrentProvider().reset();

		// The query already holds a question mark, so getURL appends its device string with an
		// ampersand.
		return "sedan_search?" + "&pick_up_address=" + pickupAddress + "&drop_off_address=" + dropoffAddress;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		if (ret) {
			try {
				JSONObject json = new JSONObject(results).getJSONObject(responseKey);

				if (json != null) {
					// only a sedan_search answer whose providers all parse counts as found
					ret = false;
					if (!handleErrors(json)) {
						String origin = json.getString(originKey);

						if (origin != null && origin.equals(sedanSearchKey)) {
							JSONObject sedanSearchJson = json.getJSONObject(sedanSearchKey);
							if (sedanSearchJson != null) {
								JSONObject providers = sedanSearchJson.optJSONObject(providersKey);
								ret = populateProviders(providers);
							}
						}

					}
				}
			}
			catch (Throwable t) {
				// Just die if we don't get what we were expecting
				throw new ServerCommandOperationFailedException(t);
			}
		}

		// A false base parse, including the resend after an invalid token, ends here as
		// NoSedanFound.
		if (ret) {
			Provider currentProvider = AppState.getInstance().getCurrentProvider();
			
			if (currentProvider.requiresAirline() || currentProvider.requiresFlightNumber()) {
				handler.sendEmptyMessage(Constants.message_SedanFoundNeedAirlineInfo);
			}
			else {
				handler.sendEmptyMessage(Constants.message_SedanFound);
			}
		}
		else {
			handler.sendEmptyMessage(Constants.message_NoSedanFound);
		}

		return ret;
	}

	/**
	 * Returns true for a null providers object, leaving the list empty. For an array of three
	 * providers, index 0 updates the current provider and all three join the list.
	 */
	private boolean populateProviders(JSONObject json) throws JSONException {
		boolean ret = true;

		AppState.getInstance().clearProviders();
		Provider currentProvider = AppState.getInstance().getCurrentProvider();
		
		if (json != null) {
			JSONArray array = null;

			array = json.optJSONArray(providerKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					JSONObject item = array.getJSONObject(i);

					if (item != null) {
						if (i == 0) {
							currentProvider.update(item, true);
						}
						
						AppState.getInstance().addProvider(new Provider(item));
					}
					else {
						ret = false;
					}
				}
			}
			else {
				JSONObject item = json.optJSONObject(providerKey);
				
				if (item != null) {
					currentProvider.update(item, true);
					AppState.getInstance().addProvider(new Provider(item));
				}
				else {
					ret = false;
				}
			}
		}

		return ret;
	}

}
