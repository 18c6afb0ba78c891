/*
 * Checks a typed pickup address against the current provider and turns the server's answer into
 * shared app state. getCommand sends the address and provider id, and widens the search radius
 * when the fromSetCityKey property is true. For a confirm_address origin, parseResults takes one
 * of three branches. Several candidate addresses fill the did-you-mean list. A single confirmed
 * address updates the ride, payment view, drop-off list and confirmed address. A search result
 * goes to SearchCommand and is followed by a provider mismatch message.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmAddressCommand extends ServerCommand {

	private static final String TAG = ConfirmAddressCommand.class.getSimpleName();

	private static final String confirmAddressKey = "confirm_address";
	private static final String dropoffAddressKey = "dropoff_addresses";
	private static final String paymentViewKey = "payment_view";
	private static final String searchKey = "search";

	private String address = null;

	public ConfirmAddressCommand(Handler dispatchHandler, String address) {
		super(dispatchHandler);
		this.address = address;
	}

	@Override
	protected String getCommand() {
		Provider provider = AppState.getInstance().getCurrentProvider();

		// hit the server
		String command = confirmAddressKey + "?address=" + Uri.encode(this.address) + "&provider_id="
		        + provider.getProviderId();
		
		// The property is cast to Boolean. A missing value counts as false, while a value of
		// another type throws ClassCastException.
		Boolean fromSetCity = (Boolean) AppProperties.getInstance().getAppProperty("fromSetCityKey");
		if (fromSetCity != null && fromSetCity) {
			command += "&alternative_radius=1";
		}
		
		return command;
	}

	@Override
	public boolean shouldUrlEncode() {
		// the values are percent-encoded in getCommand
		return false;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {
			if (ret) {
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if (json != null) {
					// there are errors, so send to error manager
					if (handleErrors(json)) {
						return ret;
					}

					// else default view
					String origin = json.getString("origin");
					// Returns true even when none of the three keys is present, and in that case
					// no message is posted.
					if (origin != null && origin.equals(confirmAddressKey)) {

						// check if we got multiple addresses
						if (json.has("pick_address")) {
							multipleAddresses(json);
						} else if (json.has("confirmed_address")) {
							// single address
							confirmedAddress(json);
						} else if (json.has(searchKey)) {
							// this can be retrieved with the "search" key
							SearchCommand.getInstance(handler).populateObjects(json, false);
							handler.sendEmptyMessage(Constants.message_ProviderMisMatch);
						}

						return true;
					}
				}
			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}
		return ret;
	}

	/**
	 * The ride is updated from the response before its estimate is blanked, so any estimate in the
	 * response is overwritten.
	 */
	private void confirmedAddress(JSONObject json) throws JSONException {
		Ride ride = AppState.getInstance().getCurrentRide();
		ride.update(json);

		// resets the estimate in the cached ride object when you
		// set a new pickup address
		ride.setEstimateAmount("");

		// set the payment view
		if (json.has(paymentViewKey)) {
			String paymentView = json.getString(paymentViewKey);
			// When the key is absent, an empty string replaces any previous payment view, so an
			// old value never carries over.
			AppProperties.getInstance().setAppProperty("paymentView", paymentView);
		} else {
			AppProperties.getInstance().setAppProperty("paymentView", "");
		}
		
		//Store all dropoff addresses

		AppState.getInstance().clearDropoffAddresses();
		
		// The list was cleared just above, so it holds only this response's drop-off addresses. If
		// parsing fails partway, it keeps only those read before the failure.
		if (json.has(dropoffAddressKey)) {
			
			try {
				JSONObject dropoffAddresses = json
						.optJSONObject(dropoffAddressKey);
				
				if (dropoffAddresses != null
						&& dropoffAddresses.has("address")) {
					// optJSONArray returns null when address holds a single object. That case
					// falls to the else branch and is read as one address.
					JSONArray array = dropoffAddresses
							.optJSONArray("address");
					
					if (array != null) {
						int length = array.length();
						for (int i = 0; i < length; i++) {
							Address address = new Address(
									array.getJSONObject(i), true);
							if (address != null) {
								AppState.getInstance().addDropOffAddress(
										address);
							}
						}
					} else {
						JSONObject object = dropoffAddresses
								.optJSONObject("address");
						Address address = new Address(object, true);
						if (address != null) {
							AppState.getInstance().addDropOffAddress(address);
						}
					}
					
				}
				
			} catch(Throwable t) {
				// may or may not have address field,
				// so ignore exception
			}
			
		}

		// The caller already checked that confirmed_address exists. Its address entry is optional
		// and is skipped when absent.
		JSONObject jsonObject = json.getJSONObject("confirmed_address");
		if (jsonObject.has("address")) {
			Address address = new Address(jsonObject.getJSONObject("address"), false);
			AppState.getInstance().setConfirmedAddress(address, true);
		}

		
		// advance state
		handler.sendEmptyMessage(Constants.message_Address_Verified);
	}

	private void multipleAddresses(JSONObject json) throws JSONException {
		AppState.getInstance().clearDidYouMeanAddresses();
		// getJSONArray throws if address holds a single object rather than an array, which
		// surfaces as ServerCommandOperationFailedException.
		JSONArray array = json.getJSONObject("pick_address").getJSONArray("address");
		for (int i = 0, length = array.length(); i < length; i++) {
			Address address = new Address(array.getJSONObject(i), false);
			if (address != null) {
				AppState.getInstance().addDidYouMeanAddresses(address);
			}
		}

		// advance state
		handler.sendEmptyMessage(Constants.message_Multiple_Addresses_Found);
	}
}
