package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.service.ConfirmAddressCommand;
import com.drabevia.android.rclibrary.service.ConfirmDropoffAddressCommand;
import com.drabevia.android.rclibrary.service.PaymentMethodCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

import java.util.Vector;

/**
 * Lets the user type the pickup address, or the drop-off address when started with "is_pickup"
 * false, or pick one of the remembered addresses, and has the server confirm it. A confirmed
 * pickup goes on to sign-up, the payment preference or the confirm screen; a confirmed drop-off
 * returns to the caller with result 9.
 */
public class AddressEntryScreen extends TaxiMagicScreen implements View.OnClickListener {

	private EditText addressEntry;
	private boolean isPickup;
	private Vector<Address> addresses;

	@Override
	public boolean handleAppMessage(Message msg) {
		// The base screen sees each message first; only codes it leaves unhandled are handled
		// here, and any other code returns false.
		boolean ret = super.handleAppMessage(msg);
		if (!ret) {
			ret = true;
			switch (msg.what) {
			case Constants.message_Address_Verified: // address confirmed
			// Both codes mean the server accepted the address. addressVerified then branches on
			// isPickup.
			case Constants.message_HasZoneMessages: // drop-off confirmed, with zone messages
				addressVerified();
				break;
			case Constants.message_Multiple_Addresses_Found: // did you mean
				showDidYouMean();
				break;
			case Constants.message_PaymentMethodsRetrieved: // payment methods retrieved
				// This arrives only after addressVerified sent PaymentMethodCommand, that is, for
				// a logged-in pickup without the "cash_or_credit" view.
				startActivityForResult(new Intent(this, ConfirmScreen.class), 0);
				break;
			default:
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_entry_screen);

		// A missing extra means pickup, so a caller that passes no extras gets the pickup form.
		isPickup = getIntent().getBooleanExtra("is_pickup", true);
		TextView pickupWhere = (TextView) findViewById(R.id.pickupWhere);
		pickupWhere.setText(String.format(getString(isPickup ? R.string.pickup_where_format : R.string.dropoff_where_format),
				AppState.getInstance().getCurrentProvider().getName()));
		addressEntry = (EditText) findViewById(R.id.addressEntry);
		findViewById(R.id.nextButton).setOnClickListener(this);

		// One button per remembered address (past pickups, or the provider's drop-off addresses);
		// each button's id is its index.
		addresses = new Vector<Address>(isPickup ? AppState.getInstance().getPastAddresses()
				: AppState.getInstance().getDropOffAddresses());
		ViewGroup nearbyLocations = (ViewGroup) findViewById(R.id.nearbyLocations);
		for (int ndx = 0; ndx < addresses.size(); ndx++) {
			Button row = new Button(this);
			// The view id is the index into addresses. onClick treats every id other than
			// nextButton as such an index.
			row.setId(ndx);
			row.setText(addresses.get(ndx).getFormattedShort());
			row.setOnClickListener(this);
			nearbyLocations.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nextButton) {
			// Trimmed, so an entry of only spaces counts as blank and is never sent.
			String address = addressEntry.getText().toString().trim();
			if (address.length() == 0)
				displayAlert(R.string.blank_address);
			else
				confirmAddress(address);
		} else {
			// addresses is a copy taken in onCreate, so button ids keep matching its indices even
			// if AppState's list changes later.
			confirmAddress(addresses.get(v.getId()).getFormattedGeoCode());
		}
	}

	private void confirmAddress(String address) {
		showProgressDialog(R.string.busy, R.string.please_wait);
		// Pickup and drop-off go to different commands. Both reply to this screen's handler.
		if (isPickup)
			ServerCommand.sendCommand(new ConfirmAddressCommand(handler, address));
		else
			ServerCommand.sendCommand(new ConfirmDropoffAddressCommand(handler, address));
	}

	/**
	 * Lists the server's candidates; the one chosen is confirmed again by its geocode.
	 */
	private void showDidYouMean() {
		// Copied so that the index chosen in the dialog still matches the listed items if
		// AppState's list changes while it is open.
		final Vector<Address> choices = new Vector<Address>(AppState.getInstance().getDidYouMeanAddresses());
		String[] items = new String[choices.size()];
		for (int ndx = 0; ndx < items.length; ndx++)
			items[ndx] = choices.get(ndx).getFormattedLong();

		AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.did_you_mean)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmAddress(choices.get(which).getFormattedGeoCode());
					}
				}).create();
		// show() throws BadTokenException once this activity's window is gone, for example when
		// the reply arrives after the screen closed. The choice is then dropped.
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * A drop-off is done. A pickup goes to sign-up when nobody is logged in, else to the payment
	 * preference for "cash_or_credit", else to the confirm screen once the payment methods are in.
	 */
	private void addressVerified() {
		String paymentView = (String) AppProperties.getInstance().getAppProperty("paymentView");
		if (!isPickup) {
			// ConfirmScreen reads the drop-off from the current ride in onResume, so this result
			// carries no data.
			setResult(Constants.RESULT_CODE_SELECT_ADDRESS);
			finish();
		} else if (!AppState.getInstance().isLoggedIn()) {
			startActivityForResult(new Intent(this, UserEntryScreen.class), 0);
		} else if ("cash_or_credit".equals(paymentView)) {
			startActivityForResult(new Intent(this, PaymentPreferenceScreen.class), 0);
		} else {
			// The confirm screen opens only when message_PaymentMethodsRetrieved comes back.
			showProgressDialog(R.string.busy, R.string.please_wait);
			ServerCommand.sendCommand(new PaymentMethodCommand(handler));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 6, 8 and 10 are passed up and close this screen too; the base handles 1, 2 and 3.
		switch (resultCode) {
		case Constants.RESULT_CODE_START_OVER:
		case Constants.RESULT_CODE_RIDE_BOOKED:
		case Constants.RESULT_CODE_SERVER_CHANGED:
			setResult(resultCode);
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
