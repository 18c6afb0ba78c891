/*
 * Tells the server the current ride has ended, using the ride id from AppState's current ride.
 * parseResults does not call the superclass check. A non-blank response posts
 * message_RideOverSuccess and returns true, while null or whitespace-only text posts
 * message_NoResults and returns false.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

/**
 * <div>sent when ride is over. No attachments.</div>
 * 
 */
public class RideOverCommand extends ServerCommand {
	private static final String TAG = RideOverCommand.class.getSimpleName();

	// Response Keys
	protected final String rideOverKey = "ride_over";

	// Constructors
	public RideOverCommand(Handler handler) {
		super(handler);
	}

	@Override
	protected String getCommand() {
		Ride ride = AppState.getInstance().getCurrentRide();
		String command = "ride_over?ride_id=" + ride.getRideId();
		return command;
	}

	/**
	 * Any non-empty response counts as done
	 */
	@Override
	public boolean parseResults(String results) {
		// ret starts true, so the guard below always runs and only the blank check decides the
		// outcome.
		boolean ret = true;
		try {
			if (ret) {
				// check for errors
				if (results != null && results.trim().length() > 0) {
					ret = true;
					handler.sendEmptyMessage(Constants.message_RideOverSuccess);
				} else {
					ret = false;
					handler.sendEmptyMessage(Constants.message_NoResults);
				}

			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}
		return ret;
	}

}
