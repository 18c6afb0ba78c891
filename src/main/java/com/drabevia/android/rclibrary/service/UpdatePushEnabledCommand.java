/*
 * Sends the general push preference to the server and, when the response's origin matches, stores
 * it as the "isPushEnabledKey" app property. message_PushEnabledSet is posted in a finally block
 * once the base parser accepts the body, even when storing is skipped or parsing throws.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Build;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class UpdatePushEnabledCommand extends ServerCommand {
	private static final String TAG = UpdatePushEnabledCommand.class.getSimpleName();
    private final boolean enabled;
	private final String updatePushEnabledKey;
	
	public UpdatePushEnabledCommand(Handler _handler, boolean _enabled) {
        super(_handler);
        updatePushEnabledKey = "update_push_enabled";
        enabled = _enabled;
    }

	
	@Override
	protected String getCommand() {
		// true produces "update_push_enabled?push_enabled=1" and false produces "...=0".
		String command = updatePushEnabledKey + "?" + "push_enabled" + "=" + (enabled ? "1" : 0);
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
				        
						if(origin != null && origin.equals(updatePushEnabledKey)) {
							// Devices at SDK_INT 7 or below always store false here.
							if(Build.VERSION.SDK_INT > 7) {
							    AppProperties.getInstance().setAppProperty("isPushEnabledKey", enabled);
							} else {
							    AppProperties.getInstance().setAppProperty("isPushEnabledKey", false);
							}
						}
					}
				}
			} catch(Throwable t) {
				throw new ServerCommandOperationFailedException(t); 
			} finally {
				// Runs even when the catch above rethrows, so listeners hear about both success
				// and failure.
				handler.sendEmptyMessage(Constants.message_PushEnabledSet);
			}
		}
		
		return ret;
	}
}
