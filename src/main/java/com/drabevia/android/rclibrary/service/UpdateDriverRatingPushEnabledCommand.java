/*
 * Sends the driver-rating push preference to the server and, when the response's origin matches,
 * saves it as the "isDriverRatingPushEnabledKey" app property. The handler message is posted from
 * a finally block, so it goes out whenever the base parser accepts the body. This includes a
 * reported error, a mismatched origin and a thrown exception.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Build;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class UpdateDriverRatingPushEnabledCommand extends ServerCommand {
	private static final String TAG = UpdateDriverRatingPushEnabledCommand.class.getSimpleName();
    private final boolean enabled;
	private final String updatePushEnabledDriverRatingKey;

	/**
	 * This constructor fixes enabled at false, so the request always asks to turn the notification
	 * off.
	 */
	protected UpdateDriverRatingPushEnabledCommand(Handler _handler) {
        super(_handler);
        updatePushEnabledDriverRatingKey = "update_push_enabled_driver_rating";
        enabled = false;
    }

	public UpdateDriverRatingPushEnabledCommand(Handler _handler, boolean _enabled) {
        super(_handler);
        updatePushEnabledDriverRatingKey = "update_push_enabled_driver_rating";
        enabled = _enabled;
    }
	
	@Override
	protected String getCommand() {
		// The ternary mixes the string "1" with the int 0, but both concatenate as text: true
		// gives "...=1", false gives "...=0".
		String command = updatePushEnabledDriverRatingKey + "?" + "push_enabled_driver_rating" + "=" + (enabled ? "1" : 0);
		return command;
	}
	
	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		if(ret) {
			try {
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if(json != null) {
					if(!handleErrors(json)) {
						String origin = json.getString("origin");
				        
						if(origin != null && origin.equals(updatePushEnabledDriverRatingKey)) {
							// On SDK_INT 7 or lower the stored property is false whatever value
							// was sent to the server.
							if(Build.VERSION.SDK_INT > 7) {
							    AppProperties.getInstance().setAppProperty("isDriverRatingPushEnabledKey", enabled);
							} else {
							    AppProperties.getInstance().setAppProperty("isDriverRatingPushEnabledKey", false);
							}
						}
					}
				}
			} catch(Throwable t) {
				throw new ServerCommandOperationFailedException(t); 
			} finally {
				// This runs before a wrapped exception leaves the method, so the handler is
				// notified even on failure.
				handler.sendEmptyMessage(Constants.message_PushEnabledDriverNotificationSet);
			}
		}
		
		return ret;
	}
	
}
