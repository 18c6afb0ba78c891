/*
 * Sends a text message to the driver of the current ride and posts message_MDTMessageSent once the
 * base parse succeeds. The shared instance from getInstance comes from the protected constructor,
 * so its text is empty. The public constructor carries a given text.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class SendMessageToMDTCommand extends ServerCommand {

	private static final String TAG = SendMessageToMDTCommand.class.getSimpleName();

	private String mdtMessage;
	
	private static SendMessageToMDTCommand instance = null;

	protected SendMessageToMDTCommand(Handler handler) {
		super(handler);
		mdtMessage = "";
	}

	public SendMessageToMDTCommand(Handler _handler, String mdtMsg) {
		super(_handler);
		mdtMessage = mdtMsg;
	}

	public static synchronized SendMessageToMDTCommand getInstance(Handler handler) {
		if (instance == null) {
			instance = new SendMessageToMDTCommand(handler);
		}
		else {
			instance.handler = handler;
		}

		return instance;
	}

	protected String getCommand() {
		Ride ride = AppState.getInstance().getCurrentRide();
		// Only the message is percent-encoded with Uri.encode, and the current ride must exist
		// when the URL is built.
		return "message_driver?ride_id=" + ride.getRideId() + "&message=" + Uri.encode(mdtMessage);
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
				// The reply is only logged here; success is signalled whenever the base parse
				// returned true.
				Log.d(TAG, json.toString());

				Message msg = new Message();
				msg.what = Constants.message_MDTMessageSent;
				handler.sendMessage(msg);
			}
			catch (Throwable t) {
				throw new ServerCommandOperationFailedException(t);
			}
		}

		return ret;
	}
}
