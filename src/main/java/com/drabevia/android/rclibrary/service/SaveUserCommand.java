package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

/**
 * <div>Adds new user to server</div>
 * 
 */
public class SaveUserCommand extends ServerCommand {

	// Constants
	private static final String addUserKey = "add_user";
	private static final String updateSettingsKey = "update_settings";
	private static final String TAG = SaveUserCommand.class.getSimpleName();

	// Properties
	private User user;

	// Constructors
	public SaveUserCommand(Handler handler, User _user) {
		super(handler);
		user = _user;
	}

	@Override
	protected String getCommand() {
		String command;

		// checks to see if the user object has a primary key, meaning if the user
		// is
		// registered.
		if (user.getPk() != null) {
			// create a command to update settings
			command = updateSettingsKey + "?";
		} else {
			// create an signup command the normal way
			command = addUserKey + "?" + "password=" + Uri.encode(user.getPin()) + "&";
		}
		// Each value is percent-encoded here, so "Ann Lee" becomes "Ann%20Lee". shouldUrlEncode
		// returns false to avoid encoding twice.
		command += "email=" + Uri.encode(user.getEmail()) + "&" + "first_name=" + Uri.encode(user.getFirstName()) + "&"
				+ "last_name=" + Uri.encode(user.getLastName()) + "&" + "phone=" + Uri.encode(user.getPhoneNumber());

		return command;
	}

	@Override
	public String getURLScheme() {
		boolean isProduction = AppProperties.getInstance().isServerProduction();

		// Production servers use the secure scheme, which this request needs because it can carry
		// the password.
		String urlScheme = (isProduction == true) ? this.urlSchemeSecure
				: this.urlScheme;
		return urlScheme;
	}

	@Override
	public boolean shouldUrlEncode() {
		// the values are percent-encoded in getCommand
		return false;
	}

	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);

		try {
			if (ret) {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if (origin != null) {
						if (origin.equals(addUserKey) || origin.equals(updateSettingsKey)) {
							// commit local user to app
							if(origin.equals(addUserKey)){
							User currentUser = AppState.getInstance().getCurrentUser();
							currentUser.update(json.getJSONObject("user"), true);
							
							}
							ret = true;
							// Sent for both add_user and update_settings responses.
							handler.sendEmptyMessage(Constants.message_UserSaved);
						} // is add user or update settings response
					} // is valid response
				}
			}

		} catch (Throwable e) {
			throw new ServerCommandOperationFailedException(e);
		}
		return ret;
	}

}
