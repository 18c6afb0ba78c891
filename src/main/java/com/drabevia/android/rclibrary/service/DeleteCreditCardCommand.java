/*
 * Asks the server to delete one payment method by id and tells the handler when the response
 * carries no error. The id is fixed at construction and placed into the query in getCommand.
 * parseResults only checks the response for errors and leaves local user state unchanged.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class DeleteCreditCardCommand extends ServerCommand {
	private static final String 	TAG						= DeleteCreditCardCommand.class.getSimpleName();
	private String cardID;

	public DeleteCreditCardCommand(Handler _handler) {
		super(_handler);
		// With the one-argument constructor the id is empty, so the request carries
		// payment_method_id with no value.
		cardID = "";
	}

	public DeleteCreditCardCommand(Handler _handler, String cardID) {
		super(_handler);
		this.cardID = cardID;
	}

	@Override
	protected String getCommand() {
		String command = "delete_payment_method?payment_method_id=" + cardID;
		return command;
	}

	@Override
	public boolean parseResults(String results) {

		boolean ret = super.parseResults(results);

		try {
			if (ret) {

				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				if (json != null && !handleErrors(json)) {
					handler.sendEmptyMessage(Constants.message_CardDeletedSuccessfully);
				}
			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}

		return ret;
	}
}
