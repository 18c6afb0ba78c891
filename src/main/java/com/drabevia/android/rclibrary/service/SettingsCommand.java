/*
 * Requests the "settings" command and, once the base parser accepts the body, reads its "response"
 * object. If the response carries a "user" object and no "no_associated_user" flag, that object is
 * merged into AppState's current user. When the origin matches, message_SettingsRetrieved is then
 * posted to the handler. The URL scheme switches to the secure one when AppProperties reports a
 * production server.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class SettingsCommand extends ServerCommand {
	private static final String TAG = SettingsCommand.class.getSimpleName();
	private static final String settingsKey = "settings";
	
	public SettingsCommand(Handler _handler) {
		super(_handler);
	}

	@Override
	protected String getCommand() {
		return settingsKey;
	}

	@Override
    public String getURLScheme() {
        return AppProperties.getInstance().isServerProduction() ? urlSchemeSecure : urlScheme;
    }

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		if(ret) {
			try {
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if(json != null) {
					// When handleErrors reports an error, nothing is updated, no message is sent,
					// and ret keeps the base parser's value.
					if(!handleErrors(json)) {
					    String origin = json.getString("origin");
						if(origin != null && origin.equals(settingsKey)) {
							// A response flagged no_associated_user leaves the current user
							// untouched but still sends the retrieved message below.
							if(json.has("no_associated_user") == false) {
								if(json.has("user")) {
									User currentUser = AppState.getInstance().getCurrentUser();
									currentUser.update(json.getJSONObject("user"), true);
								}
							}

							handler.sendEmptyMessage(Constants.message_SettingsRetrieved);	
							ret = true;
						}
					}
				}
			} catch(Throwable t) {
				// Missing "response" or "origin" keys make org.json throw, and those errors are
				// wrapped here along with any other failure.
				throw new ServerCommandOperationFailedException(t); 
			}
		}

		return ret;
	}		

	@Override
	public boolean shouldUrlEncode() {
		return false;
	}
}
