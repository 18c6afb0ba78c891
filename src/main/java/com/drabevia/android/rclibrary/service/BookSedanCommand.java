/*
 * Books the current ride with the current provider, taking every ride detail from AppState rather
 * than from constructor arguments. getCommand adds the pickup time and the pickup and drop-off
 * addresses only when the ride has them. It adds airline and flight number only when the provider
 * requires them. When the origin is book and a ride is returned, parseResults updates the ride,
 * marks it booked, saves it with the live-update text, and posts message_BookingSuccessful.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.model.LiveUpdatesScreenText;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class BookSedanCommand extends ServerCommand {

	private static final String TAG = BookSedanCommand.class.getSimpleName();
	/**
	 * Also the origin value that a successful response must carry.
	 */
	private static final String bookKey = "book";
	
	public BookSedanCommand(Handler handler) {
		super(handler);
	}

	@Override
	protected String getCommand() {
		Provider currentProvider = AppState.getInstance().getCurrentProvider();
		Ride currentRide = AppState.getInstance().getCurrentRide();
		String bookCommand = bookKey + "?&provider_id=" + Uri.encode(currentProvider.getProviderId())
				+ (currentRide.getPaymentMethod() != null ? "&payment_method_id=" + Uri.encode(currentRide.getPaymentMethod().getPk()) : "");

		if (currentRide.getPickupTime() != null) {
			// This pattern has no 'at' literal, unlike the format BookCommand uses. The Calendar
			// is read from the current ride, so it must be set there before the command runs.
			String timeStr = new SimpleDateFormat("yyyy-MM-dd H:mm").format(currentRide.getPickupTime().getTime());
			bookCommand += "&pick_up_time=" + Uri.encode(timeStr);
		}
		
		if (currentRide.getPickupLocation() != null) {
			bookCommand += "&pick_up_address=" + Uri.encode(currentRide.getPickupLocation().getFormattedGeoCode());
		}

		if (currentRide.getDropoffLocation() != null) {
			bookCommand += "&drop_off_address=" + Uri.encode(currentRide.getDropoffLocation().getFormattedGeoCode());
		}
		
		// The provider's flags, not the ride's data, decide whether airline and flight number are
		// sent.
		if (currentProvider.requiresAirline()) {
			bookCommand += "&airline=" + Uri.encode(currentRide.getAirlineInformation());
		}
		
		if (currentProvider.requiresFlightNumber()) {
			bookCommand += "&flight_number=" + Uri.encode(currentRide.getFlightInformation());
		}
		
		return bookCommand;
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
			// Parsing here depends on a non-blank body rather than on the base parse result. A
			// response is therefore examined even when the base parse returned false, and an error
			// response then returns that false.
			if (results != null && results.trim().length() > 0) {
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if (json != null) {
					// there are errors, so send to error manager
					if (handleErrors(json)) {
						return ret;
					}

					String origin = json.getString("origin");
					if (origin != null && origin.equals(bookKey) && json.has("ride")) {
						Ride ride = AppState.getInstance().getCurrentRide();
						LiveUpdatesScreenText liveUpdatesScreenText = AppState.getInstance().getLiveUpdatesScreenText();

						ride.update(json);
						ride.setRideStatus("booked");
						ride.setCreationTime();

						ride.save();
						liveUpdatesScreenText.save();

						handler.sendEmptyMessage(Constants.message_BookingSuccessful);
						return true;
					}
				}
			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}
		return ret;
	}
}
