/*
 * Asks the server to resolve free text into a reference location and passes the resulting Address
 * to the handler. The text is percent-encoded with Uri.encode in getCommand. parseResults accepts
 * only a response whose origin is find_reference_location and sends a message only when that
 * response contains an address.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class FindReferenceLocationCommand extends ServerCommand {
	private static final String TAG = FindReferenceLocationCommand.class.getSimpleName();
	
	private final String findRefLocKey = "find_reference_location";
	
	private String address;

	public FindReferenceLocationCommand(Handler handler, String _address) {
		super(handler);
		this.address = _address;
	}

	@Override
	protected String getCommand() {

		// Uri.encode turns spaces and reserved characters into percent escapes; for example, "5th
		// Ave" becomes "5th%20Ave".
		String command = "find_reference_location.json?text=" + Uri.encode(address);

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
		if (ret) {
			try {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				
				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					
					if (origin != null && origin.equals(findRefLocKey)) {

						if (json.has("address")) {
							// The Address is sent as the message object, so the receiver gets the
							// parsed model rather than JSON.
							Address address = new Address(json.getJSONObject("address"), false);

							Message message = handler.obtainMessage(Constants.message_ReferenceLocationFound, address);
							handler.sendMessage(message);
						}
					}
				}
			} catch (Throwable t) {
				throw new ServerCommandOperationFailedException(t);
			}

		}
		return ret;
	}
}
