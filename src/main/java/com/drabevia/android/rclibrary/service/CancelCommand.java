/*
 * Asks the server to cancel the current ride by its id and reports the outcome through the
 * handler. parseResults passes error responses to handleErrors. When the origin is cancel, it
 * posts a success or failure message chosen by the response's success flag.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class CancelCommand extends ServerCommand {

	private static final String TAG = CancelCommand.class.getSimpleName();

	protected final String cancelKey = "cancel";

	public CancelCommand(Handler handler) {
		super(handler);
	}

	@Override
	protected String getCommand() {
		Ride ride = AppState.getInstance().getCurrentRide();

		// hit the server
		String command = cancelKey + "?ride_id=" + ride.getRideId();
		return command;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		if (ret) {
			try {
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if (json != null) {
					// there are errors, so send to error manager
					if (handleErrors(json)) {
						return ret;
					}

					// else default view
					String origin = json.getString("origin");
					if (origin != null && origin.equals(cancelKey)) {
						// A missing success key counts as failure, so a matching response always
						// produces one of the two messages.
						boolean success = false;
						if (json.has("success")) {
							success = json.getBoolean("success");
						}

						handler.sendEmptyMessage(success ? Constants.message_CancelRideSuccessful
						        : Constants.message_CancelRideFailed);
						return true;
					}
				}
			} catch (Throwable t) {
				throw new ServerCommandOperationFailedException(t);
			}
		}
		return ret;
	}
}
