/*
 * Retrieves the payment methods available for the current ride's pickup location and provider,
 * stores them on the current user, and picks one for the ride. getCommand builds the query from
 * AppState's current ride and provider plus the fromSetCityKey app property, so both must be set
 * before it runs. parseResults first clears the user's methods and the ride's method. For a
 * "payment_methods" response it then calls populatePaymentMethods and posts
 * message_PaymentMethodsRetrieved. When handleErrors returns true, it instead posts
 * message_PaymentMethodsError carrying the trimmed error text.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div>gets payment methods</div>
 * 
 */
public class PaymentMethodCommand extends ServerCommand {

	private static final String TAG = PaymentMethodCommand.class.getSimpleName();

	// Response Keys
	private final String paymentMethodsKey = "payment_methods";
	private final String paymentMethodKey = "payment_method";

	// Constructors
	public PaymentMethodCommand(Handler handler) {
		super(handler);
	}

	// Inherited Functions
	@Override
	protected String getCommand() {
		Ride ride = AppState.getInstance().getCurrentRide();
		Provider provider = AppState.getInstance().getCurrentProvider();

		// The pickup geocode and provider id are appended as given, with no percent-encoding in
		// this method.
		String command = "payment_methods?address=" + ride.getPickupLocation().getFormattedGeoCode()
				+ "&provider_id=" + provider.getProviderId();

		// Search radius is widened when the city was set by the user
		Boolean fromSetCity = (Boolean) AppProperties.getInstance().getAppProperty("fromSetCityKey");
		// A missing property and a false value both leave the default radius; only true adds
		// alternative_radius=1.
		if (fromSetCity != null) {

			if (fromSetCity.booleanValue()) {
				command += "&alternative_radius=1";
			}
		}
		return command;
	}

	@Override
	public String getURLScheme() {
		// This returns the non-secure scheme field regardless of the server environment.
		return this.urlScheme;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		if (ret) {
			Ride ride = AppState.getInstance().getCurrentRide();
			// reset
			AppState.getInstance().getCurrentUser().setPaymentMethods(null);
			ride.setPaymentMethod(null);
			try {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null) {
					if (!handleErrors(json)) {
						String origin = json.getString("origin");
						if (origin != null) {
							if (origin.equals("payment_methods")) {
								// populate payment methods
								JSONObject paymentMethodsJson = json.optJSONObject(paymentMethodsKey);
								populatePaymentMethods(paymentMethodsJson);
								handler.sendEmptyMessage(Constants.message_PaymentMethodsRetrieved);
								ret = true;
							}
						}
					} else {

						// send error message to caller
						if (json.has("errors")) {
							json = json.getJSONObject("errors");
							String error = json.getString("error");
							error = error.trim();
							if (error.length() > 0) {
								Message msg = handler
										.obtainMessage(Constants.message_PaymentMethodsError, error);
								handler.sendMessage(msg);
							}

						}

					}
				}

			} catch (Throwable e) {
				throw new ServerCommandOperationFailedException(e);
			}
		}
		return ret;
	}

	// Private Functions
	private void populatePaymentMethods(JSONObject paymentMethodsJson) throws JSONException {
		// A missing payment_methods object clears the user's methods instead of building a list.
		if (paymentMethodsJson != null) {
			// get card list
			JSONArray paymentMethodArray = null;
			int size = 1;
			try {
				// The payment_method key holds an array for several methods or a single object for
				// one. getJSONArray throws on the single object, which leaves size at 1 and
				// paymentMethodArray null, and that selects the single-object branch.
				paymentMethodArray = paymentMethodsJson.getJSONArray(paymentMethodKey);
				size = paymentMethodArray.length();
			} catch (Throwable t) {
				// only 1
			}

			// create list
			ArrayList<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>(size);
			if (paymentMethodArray != null) {
				// populate user's payment methods
				for (int ii = 0; ii < size; ii++) {
					PaymentMethod pmethod = new PaymentMethod(paymentMethodArray.getJSONObject(ii));
					if (pmethod != null) {
						paymentMethods.add(pmethod);
					}
				}
			} else {
				PaymentMethod pmethod = new PaymentMethod(paymentMethodsJson
						.getJSONObject(paymentMethodKey));
				if (pmethod != null) {
					paymentMethods.add(pmethod);
				}
			}
			// The user gets the full list but the ride gets only its first entry; with methods A
			// and B, the ride is set to A.
			AppState.getInstance().getCurrentUser().setPaymentMethods(paymentMethods);
			// use the first one for the current ride
			boolean hasPaymentMethods = !paymentMethods.isEmpty();
			if (hasPaymentMethods) {
				Ride ride = AppState.getInstance().getCurrentRide();
				ride.setPaymentMethod(paymentMethods.get(0));

			} else {

				// With an empty list, the ride keeps the null set in parseResults, and the message
				// stored under errorNoPaymentMethodsKey is passed to displayErrors.
				String errorMsg = (String) AppProperties.getInstance().getAppProperty(
						"errorNoPaymentMethodsKey");
				displayErrors(errorMsg);

			}

		} else {
			AppState.getInstance().getCurrentUser().setPaymentMethods(null);
		}

	}
}
