/*
 * Records the signup email with the server through record_email, percent-encoding the address
 * itself. parseResults checks for a record_email origin after handleErrors returns false, but the
 * returned value comes only from the superclass check. message_SignupEmailRecordedSuccessfully is
 * posted from finally whenever that check passes, even when parsing fails.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

/**
 * Record completed Signup  
 * 
 */

public class RecordSignupEmailCommand extends ServerCommand {
	// Constants
	private static final String TAG = RecordSignupEmailCommand.class.getSimpleName();
	private static String signUpEmailKey = "record_email";

	// Properties
	private String email;

	// Constructors
	public RecordSignupEmailCommand(Handler _handler, String _email) {
		super(_handler);
		email = _email;
	}

	@Override
	protected String getCommand() {
		return signUpEmailKey + "?email=" + Uri.encode(email);
	}

	@Override
	public boolean shouldUrlEncode() {
		// the values are percent-encoded in getCommand
		return false;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		// When the superclass rejects the result, nothing is posted and false is returned.
		if (ret) {
			try {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");

				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if (origin != null) {
						if (origin.equals(signUpEmailKey)) {
							ret = true;
						}
					}
				}

			} catch (Throwable t) {
				throw new ServerCommandOperationFailedException(t);
			} finally {
				// Always send message to caller
				handler.sendEmptyMessage(Constants.message_SignupEmailRecordedSuccessfully);
			}
		}
		
		return ret;
	}
}
