package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

/**
 * <div>Server command to obtain the initial nonce for use in all server calls</div>
 *
 */
public class NonceCommand extends ServerCommand {
	// Properties
	private static final String TAG = NonceCommand.class.getSimpleName();

	//	 Constructors
	protected NonceCommand(Handler _handler) {
		super(_handler);
		// no special params

	}

	// Public Functions (API)

	@Override
	public boolean shouldUrlEncode(){
		return false;
	}
	// Private Functions
	@Override
	protected String getCommand() {
		// The same string is used as the command, the expected origin and the key of the returned
		// value.
		return "v" ;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		try {
			if(ret) {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if(json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if(origin != null) {
						if(origin.equals("v")) {
							String nonce = json.getString("v");

							if(nonce != null)
							{
								// Surrounding whitespace is dropped. A blank value is neither
								// stored nor followed by a message.
								nonce = nonce.trim();
								if(nonce.length() != 0) {
									ret = true;
									AppProperties.getInstance().setAppProperty("nonce", nonce);
									// The nonce is stored before this message is sent, so the next
									// step can read it from AppProperties.
									handler.sendEmptyMessage(Constants.message_SendGetDeviceState);
								}
							}
						}// is nonce response
					} // is valid response
				}
			}
			return ret;

		} catch (Throwable e) {
			throw new ServerCommandOperationFailedException(e);
		}
	}
}
