/*
 * Asks the server to phone the provider currently held in AppState, passing its id as provider_id.
 * It skips the base parser, so any non-blank body counts as success and empty input posts
 * message_NoResults.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

public class TapToCallCommand extends ServerCommand {
	private static final String TAG = TapToCallCommand.class.getSimpleName();
	protected final String phonedProviderKey;
	public TapToCallCommand(Handler _handler) {
		super(_handler);
		phonedProviderKey = "phoned_provider";
	}

	@Override
	protected String getCommand() {
		// getCurrentProvider loads a stored provider on first use; an id of 42 yields
		// "phoned_provider?provider_id=42".
		Provider provider = AppState.getInstance().getCurrentProvider();
		String command = phonedProviderKey + "?provider_id=" + provider.getProviderId();
		return command;
	}
	
	@Override
	public boolean parseResults(String results) {
		// A non-blank body returns true, a null or blank one false.
		boolean ret = true;
		try {

			if(ret) {
				// A body of only spaces trims to length 0 and is treated like null.
				if(results != null && results.trim().length() > 0) {
					ret = true;
					handler.sendEmptyMessage(Constants.message_CallProvider);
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
