/*
 * Books the current ride with the current provider, with optional special instructions and a
 * scheduled pickup time. getCommand reads the provider and ride from AppState, so both must be set
 * before the command runs. Only non-empty extras are added to the query. For a response whose
 * origin is book and that carries a ride, parseResults copies the server data into the shared ride
 * and marks it booked. It records whether the ride is scheduled or as soon as possible, saves the
 * ride and the live-update text, and posts message_BookingSuccessful.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.LiveUpdatesScreenText;
import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class BookCommand extends ServerCommand {

	private static final String TAG = BookCommand.class.getSimpleName();

	private final String bookKey = "book";
	private String specialInstructions = null;
	/**
	 * Null means book as soon as possible. parseResults reads the same field to decide the ASAP
	 * flag, so it must not change between the request and the response.
	 */
	private Calendar pickupTime = null;

	public BookCommand(Handler handler, String specialInstructions, Calendar pickupTime) {
		super(handler);
		this.specialInstructions = specialInstructions;
		this.pickupTime = pickupTime;
	}

	@Override
	protected String getCommand() {
		Provider provider = AppState.getInstance().getCurrentProvider();
		Ride ride = AppState.getInstance().getCurrentRide();
		Address pickupLocation = ride.getPickupLocation();
		Address dropLocation = ride.getDropoffLocation();
		PaymentMethod paymentMethod = ride.getPaymentMethod();

		// The pickup location must be present. The payment method and drop-off are appended only
		// when the ride has them.
		String command = bookKey + "?address=" + Uri.encode(pickupLocation.getFormattedGeoCode())
		        + "&provider_id=" + Uri.encode(provider.getProviderId())
		        + (paymentMethod != null ? "&payment_method_id=" + Uri.encode(paymentMethod.getPk()) : "");

		if (this.specialInstructions != null) {
			// The trimmed text is stored back into the field, so whitespace-only instructions
			// become empty and are left out of the query.
			this.specialInstructions = this.specialInstructions.trim();
			if (this.specialInstructions.length() > 0) {
				command += "&special_instructions=" + Uri.encode(this.specialInstructions);
			}

		}

		if (this.pickupTime != null) {
			Date pickupTimeDate = this.pickupTime.getTime();
			// The hour uses H, so nine minutes past nine is written as 9:09, not 09:09.
			// SimpleDateFormat formats in the device's default time zone.
			String timeStr = new SimpleDateFormat("yyyy-MM-dd 'at' H:mm").format(pickupTimeDate);
			command += "&pick_up_time=" + Uri.encode(timeStr);
		}

		if (dropLocation != null) {
			command += "&dropoff_address=" + Uri.encode(dropLocation.getFormattedGeoCode());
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

					String origin = json.getString("origin");
					if (origin != null && origin.equals(this.bookKey) && json.has("ride")) {
						Ride ride = AppState.getInstance().getCurrentRide();
						LiveUpdatesScreenText liveUpdatesScreenText = AppState.getInstance()
						        .getLiveUpdatesScreenText();

						ride.update(json);
						ride.setRideStatus("booked");
						ride.setCreationTime();

						// A pickup time given to the command replaces whatever the server update
						// set on the ride. Without one, the time is cleared and the ride is
						// flagged ASAP.
						if (this.pickupTime != null) {
							ride.setPickupTime(this.pickupTime);
							ride.setASAP(false);
						} else {
							ride.setPickupTime(null);
							ride.setASAP(true);
						}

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
