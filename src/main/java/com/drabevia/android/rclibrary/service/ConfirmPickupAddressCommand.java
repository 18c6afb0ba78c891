/*
 * Checks a pickup address and updates the current ride and shared address state from the server's
 * answer. getCommand sends only the percent-encoded address. When the origin is pick_up_address,
 * parseResults sends several candidates to the did-you-mean list and a single confirmed address to
 * confirmedAddress. That method refreshes the ride, clears the estimate and the drop-off list, and
 * gathers zone messages. It then posts message_HasZoneMessages or message_Address_Verified.
 */
package com.drabevia.android.rclibrary.service;

import android.net.Uri;
import android.os.Handler;

import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPickupAddressCommand extends ServerCommand {

	private static final String TAG = ConfirmPickupAddressCommand.class.getSimpleName();
	
	private final static String pickupAddresskey = "pick_up_address";
	
	private String address = null;

	public ConfirmPickupAddressCommand(Handler handler, String address) {
		super(handler);
		this.address = address;
	}

	@Override
	protected String getCommand() {

		// hit the server
		String command = pickupAddresskey + "?address=" + Uri.encode(this.address);
		return command;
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
				JSONObject json = new JSONObject(results).getJSONObject("response");
				if (json != null) {
					// there are errors, so send to error manager
					if (handleErrors(json)) {
						return ret;
					}

					//default view
					String origin = json.getString("origin");
					if (origin != null && origin.equals(pickupAddresskey)) {
						
						//check if we got multiple addresses
						if( json.has("pick_address") ) {
							multipleAddresses(json);
						}else if(json.has("confirmed_address")) {
							//single address
							confirmedAddress(json);
						}
						// True whenever the origin matches, even if neither address key is present
						// and no message is posted.
						return true;
					}
				}
			}
		} catch (Throwable t) {
			throw new ServerCommandOperationFailedException(t);
		}
		return ret;
	}
	
	/**
	 * The estimate is blanked after ride.update, so an estimate in the response is overwritten.
	 * The drop-off list is also emptied. Both steps run before the zone checks, so they take
	 * effect even when zone messages are found.
	 */
	private void confirmedAddress(JSONObject json) throws JSONException {
		Ride ride = AppState.getInstance().getCurrentRide();
		ride.update(json);
		
		// resets the estimate in the cached ride object when you
		// set a new pickup address
		ride.setEstimateAmount("");
		AppState.getInstance().clearDropoffAddresses();
		
		boolean hasZoneMessages = false;								
		JSONObject jsonObject = json.getJSONObject("confirmed_address");
		
		//check for zone messages
		if( jsonObject.has("zone_messages") ) {
			JSONObject zoneMessages = jsonObject.optJSONObject("zone_messages");
			
			// zone_message_html is read only when zone_message is missing, and it never sets
			// hasZoneMessages. An HTML-only response therefore still ends with
			// message_Address_Verified.
			if( zoneMessages.has("zone_message")) {
				JSONObject zoneMessage = zoneMessages.optJSONObject("zone_message");
				
				//it is a string, not multiple JSON objects
				if( zoneMessage == null ) {
					String zoneMessageString = zoneMessages.getString("zone_message");
					
					AppState.getInstance().clear();
					AppState.getInstance().addZoneMessage(zoneMessageString);
					
					hasZoneMessages = true;
				}else {
					populateZoneMessages(zoneMessage);
					
					hasZoneMessages = true;
				}
				
			} else if( zoneMessages.has("zone_message_html") ) {
				JSONObject zoneHtmlMessage = zoneMessages.optJSONObject("zone_message_html");
				
				//it is a string, not multiple JSON objects
				if( zoneHtmlMessage == null) {
					String zoneHtmlMessageString = zoneMessages.getString("zone_message_html");
					
					AppState.getInstance().clear();
					AppState.getInstance().addZoneHtmlMessage(zoneHtmlMessageString);
				}else {
					populateZoneHtmlMessages(zoneHtmlMessage);
				}
			}
		}
		
		if( jsonObject.has("address")) {
			Address address = new Address(jsonObject.getJSONObject("address"), false);				
			// Passes true, as the general confirm command does, while the drop-off command passes
			// false.
			AppState.getInstance().setConfirmedAddress(address, true);
		}
		
		if( hasZoneMessages ) {
			handler.sendEmptyMessage(Constants.message_HasZoneMessages);
		}else {
			handler.sendEmptyMessage(Constants.message_Address_Verified);
		}		
	}

	private void multipleAddresses(JSONObject json) throws JSONException {
		AppState.getInstance().clearDidYouMeanAddresses();
		JSONArray array = json.getJSONObject("pick_address").getJSONArray("address");
		// Each candidate is built as an Address with false, like every did-you-mean entry in these
		// commands, into a list that was cleared just before.
		for( int i = 0, length = array.length(); i < length; i++) {
			Address address = new Address(array.getJSONObject(i) , false);
			if( address != null) {
				AppState.getInstance().addDidYouMeanAddresses(address);
			}
		}
		
		//advance state
		handler.sendEmptyMessage(Constants.message_Multiple_Addresses_Found);
	}
}
