/*
 * Asks the server to start a password reset for a login and hands the server's dialog text back to
 * the caller. getURLScheme picks the secure scheme field only when AppProperties reports a
 * production server. parseResults does not call handleErrors or check the origin: any response
 * object must carry dialog_title and dialog_body. Both are trimmed and posted as a two-element
 * String array with message_PasswordResetComplete.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class ResetPasswordCommand extends ServerCommand {

	// Constants
	private static final String TAG = ResetPasswordCommand.class.getSimpleName();

	// Properties
	private String emailAddr;

	// Constructors
	public ResetPasswordCommand(Handler handler, String _emailAddr) {
		super(handler);
		emailAddr = _emailAddr;
	}

	@Override
	protected String getCommand() {
		// The login is appended without encoding in this method, after an empty first parameter
		// produced by "?&".
		String command = "reset_password?&login=" + emailAddr;
		return command;
	}

	@Override
	public String getURLScheme() {
		boolean isProduction = AppProperties.getInstance().isServerProduction();

		String urlScheme = (isProduction == true) ? this.urlSchemeSecure
				: this.urlScheme;
		return urlScheme;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {
			if (ret) {
				// check for response on reset_password
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null) {
					// getString throws when either key is missing, which surfaces as
					// ServerCommandOperationFailedException rather than a false return.
					String dialogTitle = json.getString("dialog_title");
					dialogTitle = dialogTitle.trim();
					String dialogBody = json.getString("dialog_body");
					dialogBody = dialogBody.trim();
					String[] dialogData = { dialogTitle, dialogBody };
					
					Message message = handler.obtainMessage(Constants.message_PasswordResetComplete,
							dialogData);
					handler.sendMessage(message);
					ret = true;
				} // is valid response
			}

		} catch (Throwable e) {
			throw new ServerCommandOperationFailedException(e);
		}
		return ret;
	}

}
