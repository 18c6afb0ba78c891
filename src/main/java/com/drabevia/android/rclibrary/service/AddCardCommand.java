/*
 * Sends a new credit card to the server and reports the outcome through the handler. The
 * constructor stores the six card fields. getCommand builds a query string in which every value is
 * percent-encoded, and shouldUrlEncode returning false tells the base class not to encode it
 * again. parseResults runs the base parse first and lets handleErrors take any error response.
 * Otherwise it posts message_CardAddedSuccessful when the response's origin matches the command
 * key.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class AddCardCommand extends ServerCommand {

	private static final String TAG = AddCardCommand.class.getSimpleName();

	/**
	 * Used both as the request path and as the origin value the response must echo before success
	 * is posted.
	 */
	protected final String addCardKey = "add_credit_card";
	private String cardName;
	private String cardNumber;
	private String cardExpDate;
	private String cardCode;
	private String cardAddress;
	private String cardPostalCode;

	public AddCardCommand(Handler handler, String cardName, String cardNumber, String cardExpDate,
	        String cardCode, String cardAddress, String cardPostalCode) {
		super(handler);

		this.cardName = cardName;
		this.cardNumber = cardNumber;
		this.cardExpDate = cardExpDate;
		this.cardCode = cardCode;
		this.cardAddress = cardAddress;
		this.cardPostalCode = cardPostalCode;
	}

	@Override
	protected String getCommand() {
		// Every value goes through Uri.encode, so spaces, ampersands or slashes in a name or
		// address cannot split the query. A null field makes Uri.encode return null, and the text
		// "null" is then concatenated into the query.
		String command = addCardKey + "?name_on_card=" + Uri.encode(this.cardName) + "&expires="
		        + Uri.encode(this.cardExpDate) + "&postal_code=" + Uri.encode(this.cardPostalCode) + "&card_number="
		        + Uri.encode(this.cardNumber) + "&cvv2=" + Uri.encode(this.cardCode) + "&line1=" + Uri.encode(this.cardAddress);
		return command;
	}
	
	@Override
	public String getURLScheme() {
		// Uses the secure scheme only when the production flag is set, and the plain scheme
		// otherwise.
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

		if (ret) {
			try {
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if (json != null) {
					// there are errors, so send to error manager
					if (handleErrors(json)) {
						return ret;
					}

					// else default view
					String origin = json.getString("origin");
					if (origin != null && origin.equals(addCardKey)) {
						handler.sendEmptyMessage(Constants.message_CardAddedSuccessful);
						return true;
					}
				}
			} catch (Throwable t) {
				// Any failure, including a missing origin key, is rethrown wrapped, so callers see
				// a single exception type.
				throw new ServerCommandOperationFailedException(t);
			}
		}
		return ret;
	}
}
