/*
 * Keeps the screen in step with the shared current ride. setupScreen rereads the pickup, payment
 * method and drop-off from AppState on each resume and whenever a handler message reports a new
 * time or payment method. The pickup time is the only ride value held here: the time dialog sets
 * it through message_SetRideDate, and the Book button sends it in BookCommand together with the
 * special instructions.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.service.BookCommand;
import com.drabevia.android.rclibrary.service.PaymentMethodCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.view.dialog.ChangePaymentDialog;
import com.drabevia.android.wowtaxi.view.dialog.ChangePickupTimeDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows the ride about to be booked: pickup, pickup time, payment method, special instructions
 * and an optional drop-off. Once booked, the ride details are shown and result 8 closes the
 * booking screens below.
 */
public class ConfirmScreen extends TaxiMagicScreen implements View.OnClickListener {

	private EditText specialInstructions;
	// null means "now"
	private Calendar pickupTime;

	@Override
	public boolean handleAppMessage(Message msg) {
		// The base class sees each message first, and this switch runs only when it returns false;
		// the default branch puts false back, so messages nobody knows stay unhandled.
		boolean ret = super.handleAppMessage(msg);
		if (!ret) {
			ret = true;
			switch (msg.what) {
			case Constants.message_SetRideDate: // pickup time chosen
				// msg.obj must be a Calendar here. The chosen time then shows in the "EEE h:mma"
				// pattern, for example "Fri 3:05PM".
				pickupTime = (Calendar) msg.obj;
				setupScreen();
				break;
			case Constants.message_UpdatePaymentMethod: // payment method chosen
			case Constants.message_PaymentMethodsRetrieved: // payment methods reloaded
				setupScreen();
				break;
			case Constants.message_AddCard: // add card
				Intent i = new Intent(this, AddCardScreen.class);
				i.putExtra("from_settings", true);
				// Request code 5 is what onActivityResult checks to reload the payment methods
				// once a card is added.
				startActivityForResult(i, 5);
				break;
			case Constants.message_BookingSuccessful: // booked
				// Ride details is started before this screen finishes, so it stays in front while
				// result 8 closes the booking screens below.
				startActivity(new Intent(this, RideDetailsScreen.class));
				setResult(Constants.RESULT_CODE_RIDE_BOOKED);
				finish();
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
		setContentView(R.layout.confirm_screen);

		specialInstructions = (EditText) findViewById(R.id.specialInstructions);
		findViewById(R.id.changePickupTimeButton).setOnClickListener(this);
		findViewById(R.id.changePaymentMethodButton).setOnClickListener(this);
		findViewById(R.id.addDropOffButton).setOnClickListener(this);
		findViewById(R.id.bookButton).setOnClickListener(this);

		// After a login or sign-up the user's payment methods are not loaded yet.
		if (AppState.getInstance().getCurrentRide().getPaymentMethod() == null)
			ServerCommand.sendCommand(new PaymentMethodCommand(handler));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also shows a drop-off chosen on the address screen.
		setupScreen();
	}

	private void setupScreen() {
		// The ride must already have a pickup location, because it is read without a null check.
		Ride ride = AppState.getInstance().getCurrentRide();
		((TextView) findViewById(R.id.pickupAddress)).setText(ride.getPickupLocation().getFormattedLong());
		((TextView) findViewById(R.id.pickupTime)).setText(pickupTime == null ? getString(R.string.now)
				: DateFormat.format("EEE h:mma", pickupTime));
		// A null payment method reads as paying in the cab; onCreate checks for the same null to
		// load the methods.
		PaymentMethod paymentMethod = ride.getPaymentMethod();
		((TextView) findViewById(R.id.paymentMethod)).setText(paymentMethod == null ? getString(R.string.pay_in_cab)
				: paymentMethod.getDescription());
		// Once a drop-off is chosen, its short form becomes the button label, and a click still
		// opens the drop-off entry so it can be changed.
		Address dropoff = ride.getDropoffLocation();
		((Button) findViewById(R.id.addDropOffButton)).setText(dropoff == null ? getString(R.string.add_drop_off)
				: dropoff.getFormattedShort());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changePickupTimeButton:
			// The dialog starts from the current date and reports its choice back to this handler.
			new ChangePickupTimeDialog(this, handler, new Date()).show();
			break;
		case R.id.changePaymentMethodButton:
			new ChangePaymentDialog(this, handler).show();
			break;
		case R.id.addDropOffButton:
			Intent i = new Intent(this, AddressEntryScreen.class);
			// With "is_pickup" false the address screen confirms a drop-off and returns result 9,
			// which falls through to the base class; onResume then shows the new drop-off.
			i.putExtra("is_pickup", false);
			startActivityForResult(i, 0);
			break;
		case R.id.bookButton:
			showProgressDialog(R.string.busy, R.string.please_wait);
			// A null pickupTime books for now. The instructions are sent as typed, untrimmed and
			// possibly empty.
			ServerCommand.sendCommand(new BookCommand(handler, specialInstructions.getText().toString(), pickupTime));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A card added from here reloads the payment methods. 6, 8 and 10 are passed up and close
		// this screen too; the base handles 1, 2 and 3.
		if (requestCode == 5 && resultCode == Constants.RESULT_CODE_CREDIT_CARD_ADDED) {
			// Reloads the methods before the switch below; the reply message then redraws the
			// screen.
			showProgressDialog(R.string.busy, R.string.please_wait);
			ServerCommand.sendCommand(new PaymentMethodCommand(handler));
		}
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
