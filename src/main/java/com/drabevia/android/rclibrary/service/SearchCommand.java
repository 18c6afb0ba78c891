/*
 * Runs the server's search request and loads its answer into shared app state. getInstance hands
 * out one shared instance that uses the caller's handler. parseResults clears the old address and
 * runs the base checks. Only for an error-free reply whose origin is search does it refill
 * providers, the address, past addresses and zone messages through populateObjects, then post
 * message_SearchComplete. The lists go to AppState and the address to AppProperties, where other
 * code reads them.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCommand extends ServerCommand {

	private static final String TAG = SearchCommand.class.getSimpleName();

	private static final String searchKey = "search";
	private static final String providersKey = "providers";
	private static final String providerKey = "provider";
	private static final String addressKey = "address";
	private static final String zoneMessagesKey = "zone_messages";
	private static final String zoneMessageKey = "zone_message";
	private static final String zoneMessageHtmlKey = "zone_message_html";
	private static final String pastAddressesKey = "past_addresses";

	private static SearchCommand instance = null;

	private SearchCommand(Handler handler) {
		super(handler);
	}

	/**
	 * A later call replaces the shared instance's handler, so a reply parsed afterwards posts to
	 * the newest handler; past addresses are cleared on every call.
	 */
	public static synchronized SearchCommand getInstance(Handler handler) {
		if (instance == null) {
			instance = new SearchCommand(handler);
		}
		else {
			instance.handler = handler;
		}
		
		AppState.getInstance().clearPastAddresses();
		
		return instance;
	}

	@Override
	protected String getCommand() {
		return searchKey;
	}

	@Override
	public boolean shouldUrlEncode() {
		return false;
	}

	@Override
	public boolean parseResults(String results) {
		// These are cleared before the base parse so that an empty, failed or errored reply leaves
		// no past addresses or address from an earlier search.
		AppState.getInstance().clearPastAddresses();
		AppProperties.getInstance().removeAppProperty("currentAddress");
		// False means an empty reply or a resend after an invalid token, and nothing below then
		// runs.
		boolean ret = super.parseResults(results);

		if (ret) {
			try {
				JSONObject json = new JSONObject(results).getJSONObject(responseKey);

				if (json != null) {
					if (!handleErrors(json)) {
						String origin = json.getString(originKey);

						// Any other origin keeps ret true from the base parse but loads nothing
						// and posts no SearchComplete.
						if (origin != null && origin.equals("search")) {
							AppState.getInstance().clearProviders();
							
							populateObjects(json, true);

							handler.sendEmptyMessage(Constants.message_SearchComplete);
							ret = true;
						}
					}
				}
			}
			catch (Throwable t) {
				// Just die if we don't get what we were expecting
				throw new ServerCommandOperationFailedException(t);
			}
		}

		return ret;
	}

	/**
	 * getJSONObject throws when the search object is missing. Providers and the address come from
	 * inside it, while past addresses and zone messages come from the outer response. The flag
	 * stores the address as currentAddress when true and as pickUpLocation when false.
	 */
	public void populateObjects(JSONObject json, boolean useCurrentAddress) throws JSONException {
		JSONObject searchJson = json.getJSONObject(searchKey);

		if (searchJson.has(providersKey)) {
			populateProviders(searchJson.optJSONObject(providersKey));
		}

		if (searchJson.has(addressKey)) {
			Address currentAddress = new Address(searchJson.getJSONObject(addressKey), false);
			if (useCurrentAddress) {
				AppProperties.getInstance().setAppProperty("currentAddress", currentAddress);
			}
			else {
				AppProperties.getInstance().setAppProperty("pickUpLocation", currentAddress);
			}
		}

		populatePastAddresses(json.optJSONObject(pastAddressesKey));

		if (json.has(zoneMessagesKey)) {
			populateZoneMessages(json.optJSONObject(zoneMessagesKey));
		}
	}

	/**
	 * The provider key may hold a list or one object: {"provider":[{..},{..}]} adds two providers
	 * and {"provider":{..}} adds one. With no provider key, getJSONObject throws.
	 */
	private void populateProviders(JSONObject json) throws JSONException {
		AppState.getInstance().clearProviders();
		
		if (json != null) {
			JSONArray array = null;

			array = json.optJSONArray(providerKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					JSONObject item = array.getJSONObject(i);

					Provider p = new Provider(item);

					if (p != null) {
						AppState.getInstance().addProvider(p);
					}
				}
			}
			else {
				Provider p = new Provider(json.getJSONObject(providerKey));

				if (p != null) {
					AppState.getInstance().addProvider(p);
				}
			}
		}
	}

	private void populatePastAddresses(JSONObject json) throws JSONException {
		AppState.getInstance().clearPastAddresses();
		
		if (json != null) {
			JSONArray array = null;

			array = json.optJSONArray(addressKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					JSONObject item = array.getJSONObject(i);

					Address a = new Address(item, false);
					
					if (a != null) {
						AppState.getInstance().addPastAddress(a);
					}
				}
			}
			else {
				Address a = new Address(json.getJSONObject(addressKey), false);

				if (a != null) {
					AppState.getInstance().addPastAddress(a);
				}
			}
		}
	}

	/**
	 * This overrides the base version, so zone messages found by ServerCommand.parseResults on
	 * this instance also land here. Both the plain and HTML lists are cleared, then each is filled
	 * from its own key as an array or as one value.
	 */
	protected void populateZoneMessages(JSONObject json) throws JSONException {
		AppState.getInstance().clearZoneMessages();
		AppState.getInstance().clearZoneHtmlMessages();
		
		if (json != null) {
			JSONArray array = null;
			String messageStr;

			/* zone messages first */
			
			array = json.optJSONArray(zoneMessageKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					messageStr = array.getString(i);

					if (messageStr != null) {
						AppState.getInstance().addZoneMessage(messageStr);
					}
				}
			}
			else {
				messageStr = json.optString(zoneMessageKey);
				
				if (messageStr != null) {
					AppState.getInstance().addZoneMessage(messageStr);
				}
			}

			/* html messages second */
			
			array = json.optJSONArray(zoneMessageHtmlKey);

			if (array != null) {
				for (int i = 0, length = array.length(); i < length; i++) {
					messageStr = array.getString(i);

					if (messageStr != null) {
						AppState.getInstance().addZoneHtmlMessage(messageStr);
					}
				}
			}
			else {
				messageStr = json.optString(zoneMessageHtmlKey);
				
				if (messageStr != null) {
					AppState.getInstance().addZoneHtmlMessage(messageStr);
				}
			}
		}
	}

}
