/*
 * Associates an existing account with the device by sending a login and password, then applies the
 * server's answer to the shared current user. getCommand percent-encodes both values itself, which
 * is why shouldUrlEncode returns false. parseResults reads the authed flag. When it is true, the
 * user is updated from the response and a success message is posted. When it is false, a failure
 * message is posted carrying the server's trimmed explanation.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class AssociateUserCommand extends ServerCommand {

	private static final String TAG = AssociateUserCommand.class.getSimpleName();

	private String email = null;
	private String password = null;

	public AssociateUserCommand(Handler handler, String email, String password) {
		super(handler);

		this.email = email;
		this.password = password;
	}

	@Override
	protected String getCommand() {
		String command = "associate_user_to_device" + "?login=" + Uri.encode(this.email) + "&password="
		        + Uri.encode(this.password);
		return command;
	}
	
	@Override
	public String getURLScheme() {
		return AppProperties.getInstance().isServerProduction() ? urlSchemeSecure : urlScheme;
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
				// read the response
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if (json != null) {
					// getBoolean throws when authed is absent. That ends as a
					// ServerCommandOperationFailedException rather than a failure message.
					boolean authed = json.getBoolean("authed");

					if (authed) {
						// get the current user and update the values in the user object
						User currentUser = AppState.getInstance().getCurrentUser();
						currentUser.update(json.getJSONObject("user"), true);

						handler.sendEmptyMessage(Constants.message_Associate_User_Successful);
					} else {
						String msg = json.getString("associated_message").trim();
						// The trimmed text travels in Message.obj, so the receiving handler can
						// read the server's explanation.
						Message message = handler.obtainMessage(Constants.message_Associate_User_Failed,
						        msg);
						handler.sendMessage(message);
					}
					// Returns true for both outcomes. The handler message, not the return value,
					// tells success apart from failure.
					return true;
				}
			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}
		return ret;
	}
}
