/*
 * Requests the current user's stored payment methods from the server and replaces the user's list
 * with what the response holds. getCommand supplies the request path. parseResults runs after the
 * base class has accepted the raw reply: it reads the "response" object, checks its origin, builds
 * PaymentMethod objects, stores them on the current user held by AppState and then notifies the
 * handler. Any exception thrown while parsing is rethrown wrapped in
 * ServerCommandOperationFailedException.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditCardCommand extends ServerCommand {
	private static final String 	TAG						= CreditCardCommand.class.getSimpleName();
	private static final String 	paymentMethodKey 		= "payment_method";
	private static final String 	creditCardKey			= "credit_cards";

	public CreditCardCommand(Handler _handler) {
		super(_handler);
	}

	@Override
	protected String getCommand() {
		String command = "credit_cards?";
		return command;
	}

	@Override
	public boolean parseResults(String results) {
		
		// The base class decides first whether the reply is usable; when it returns false, nothing
		// here is read and false is returned.
		boolean ret = super.parseResults(results);

		try {

			if (ret) {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				// When handleErrors reports an error in the response, the user's payment methods
				// are left unchanged and no message is sent.
				if (json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if (origin != null
							&& origin.equals(creditCardKey)) {

						JSONObject creditCardJson = json.optJSONObject(creditCardKey);

						JSONArray jsonPaymentMethods;
						PaymentMethod method;
						ArrayList<PaymentMethod> paymentMethodsList;
						// A missing credit_cards object clears the user's methods. An object
						// present without payment_method leaves them as they were. The handler is
						// still notified in both cases.
						if (creditCardJson != null){
							if (creditCardJson.has(paymentMethodKey)){
								// The server sends either an array of payment methods or a single object
								jsonPaymentMethods = creditCardJson.optJSONArray(paymentMethodKey);
								if (jsonPaymentMethods != null){
									int length = jsonPaymentMethods.length();
									paymentMethodsList = new ArrayList<PaymentMethod>(length);
									for (int i = 0; i < length; i++){
										method = new PaymentMethod(jsonPaymentMethods.getJSONObject(i));
										paymentMethodsList.add(method);
									}
									AppState.getInstance().getCurrentUser().setPaymentMethods(paymentMethodsList);
								}else{
									JSONObject jsonPaymentMethod = creditCardJson.optJSONObject(paymentMethodKey);
									if (jsonPaymentMethod != null){
										// In the single-object case the one-element list is stored
										// only when the current user has a pk; the array case
										// stores its list without that check.
										paymentMethodsList = new ArrayList<PaymentMethod>(1);
										method = new PaymentMethod(jsonPaymentMethod);
										User currentUser = AppState.getInstance().getCurrentUser();
										paymentMethodsList.add(method);
										if (currentUser.getPk() != null){
											currentUser.setPaymentMethods(paymentMethodsList);
										}
									}
								}
							}
						}else{
							AppState.getInstance().getCurrentUser().clearPaymentMethods();
						}
						
						handler.sendEmptyMessage(Constants.message_PaymentMethodsRetrieved);
						ret = true;
					}
				}
			}

		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}

		return ret;
	}

	@Override
	public boolean shouldUrlEncode() {
		return false;
	}

}
