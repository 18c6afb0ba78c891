/*
 * Requests the user's saved locations from the server and stores them on the current ride.
 * getCommand supplies the request path. parseResults first defers to the superclass check and then
 * reads the "response" object. Only when handleErrors returns false and the origin is "locations"
 * does it build Address objects from users_addresses.address, hand them to the current ride in
 * AppState, and post message_UserLocationsRetrieved to the handler. Any exception thrown while
 * parsing is rethrown wrapped in ServerCommandOperationFailedException.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationsCall extends ServerCommand {
	// Properties
	private static final String TAG = GetLocationsCall.class.getSimpleName();
	private final String locationsKey = "locations";
	private final String publicAddressesKey = "public_addresses";
	private final String usersAddressesKey = "users_addresses";
	private final String addressKey = "address";

	//	 Constructors
	public GetLocationsCall(Handler _handler) {
		super(_handler);
	}

	// Interited Functions
	/**
	 * No params are added to the command
	 */
	@Override
	protected String getCommand() {
		return locationsKey +"?" ;
	}


	@Override
	public boolean parseResults(String results) {
		boolean ret = super.parseResults(results);
		try {
			if(ret) {
				JSONObject json = new JSONObject(results);
				json = json.getJSONObject("response");
				// Nothing is stored or posted unless handleErrors returns false for the response
				// object.
				if(json != null && !handleErrors(json)) {
					String origin = json.getString("origin");
					if(origin != null) {
						if(origin.equals(locationsKey)) {
							// get users addresses
							JSONObject addresses = json.optJSONObject(usersAddressesKey);
							// When users_addresses or its address entry is absent, the ride's
							// stored list is left as it was, but the retrieved message below is
							// still posted.
							if(addresses != null && addresses.has(addressKey)) 
							{
								// an array when there is more than one address, otherwise a single object
								JSONArray addressArray = addresses.optJSONArray(addressKey);
								if(addressArray != null) { 
									int numAddresses = addressArray.length();
									// The list is presized to the array length, so three entries
									// yield three Address objects in server order.
									ArrayList<Address> addressList = new ArrayList<Address>(numAddresses);
									for(int i = 0; i < numAddresses; i++) {
										Address address = new Address(addressArray.getJSONObject(i));
										addressList.add(address);
									}
									// The whole list replaces the ride's user addresses in a
									// single call.
									AppState.getInstance().getCurrentRide().setUserAddresses(addressList);
								} else {
									JSONObject addressJson = addresses.optJSONObject(addressKey);
									ArrayList<Address> addressList = new ArrayList<Address>(1);
									addressList.add(new Address(addressJson));
									AppState.getInstance().getCurrentRide().setUserAddresses(addressList);
								}
							}
							// This is posted for every locations-origin response, including ones
							// without addresses, so the message alone does not mean the address
							// list changed.
							handler.sendEmptyMessage(Constants.message_UserLocationsRetrieved);
						}// is locations response
					} // is valid response
				}
			}
			// The superclass result is returned unchanged; parsing here only adds side effects.
			return ret;

		} catch (Throwable e) {
			throw new ServerCommandOperationFailedException(e);
		}
	}
}
