/*
 * Submits an electronic signature for the current ride's payment, optionally with an amount, and
 * records what the server confirms. getCommand needs a current ride in AppState. parseResults
 * copies the formatted amount and the confirmation number from the esignature object onto that
 * ride and tells the handler the payment succeeded.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class EsignCommand extends ServerCommand {
	private static final String TAG = EsignCommand.class.getSimpleName();
	private String esignKey = "esign";
	private String esignatureKey = "esignature";
	private String formattedAmountKey = "formatted_amount";
	private String confirmationNumberKey = "confirmation_number";
	private String amount;

	public EsignCommand(Handler handler, String _amount) {
		super(handler);
		amount = _amount;
	}

	@Override
	protected String getCommand() {

		Ride ride = AppState.getInstance().getCurrentRide();
		
		// A null amount omits the parameter; for example, ride 17 with amount 12.50 gives
		// esign?ride_id=17&amount=12.50, and without an amount gives esign?ride_id=17.
		String command = "esign?ride_id=" + ride.getRideId()
				+ (amount == null ? "" : "&amount=" + amount);

		return command;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {

			if (ret) {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if (origin != null && origin.equals(esignKey)) {
						if (json.has(esignatureKey)) {
							Ride ride = AppState.getInstance().getCurrentRide();
							json = json.getJSONObject(esignatureKey);
							// Either field may be absent, and the ride keeps its old value for a
							// missing one; payment success is still reported.
							if (json.has(formattedAmountKey))
								ride.setPaymentAmount(json.getString(formattedAmountKey));
							if (json.has(confirmationNumberKey))
								ride.setConfirmationNumber(json.getString(confirmationNumberKey));

							handler.sendEmptyMessage(Constants.message_PaymentSuccessful);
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

}
