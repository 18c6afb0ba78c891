/*
 * Card entry screen: the button sends an AddCardCommand with the six trimmed fields behind a
 * progress dialog, and the replies arrive through handleAppMessage. After a successful add, a
 * screen not opened from settings fetches the payment methods with PaymentMethodCommand and then
 * opens ConfirmScreen for a result. The closing codes that ConfirmScreen returns are passed
 * further up in onActivityResult.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.drabevia.android.rclibrary.service.AddCardCommand;
import com.drabevia.android.rclibrary.service.PaymentMethodCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

/**
 * Lets the user add a credit card. Started with "from_settings" it returns result 5 to its caller
 * once the card is added; otherwise it goes on to the confirm screen.
 */
public class AddCardScreen extends TaxiMagicScreen implements View.OnClickListener {

	private EditText nameOnCard;
	private EditText cardNumber;
	private EditText expDate;
	private EditText verificationCode;
	private EditText address;
	private EditText postalCode;
	private boolean fromSettings;

	@Override
	public boolean handleAppMessage(Message msg) {
		// The base screen sees each message first; only what it leaves unhandled is checked here,
		// and anything else returns false.
		boolean ret = super.handleAppMessage(msg);
		if (!ret) {
			ret = true;
			switch (msg.what) {
			case Constants.message_CardAddedSuccessful: // card added
				if (fromSettings) {
					setResult(Constants.RESULT_CODE_CREDIT_CARD_ADDED);
					finish();
				} else {
					// A second progress dialog covers the payment method fetch.
					showProgressDialog(R.string.busy, R.string.please_wait);
					ServerCommand.sendCommand(new PaymentMethodCommand(handler));
				}
				break;
			case Constants.message_PaymentMethodsRetrieved: // payment methods retrieved
				// Request code 0; what ConfirmScreen returns comes back through onActivityResult.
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
		setContentView(R.layout.add_card_screen);

		// Absent means false, which selects the path that goes on to the confirm screen.
		fromSettings = getIntent().getBooleanExtra("from_settings", false);
		nameOnCard = (EditText) findViewById(R.id.nameOnCard);
		cardNumber = (EditText) findViewById(R.id.cardNumber);
		expDate = (EditText) findViewById(R.id.expDate);
		verificationCode = (EditText) findViewById(R.id.verificationCode);
		address = (EditText) findViewById(R.id.address);
		postalCode = (EditText) findViewById(R.id.postalCode);
		findViewById(R.id.addCardButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		showProgressDialog(R.string.busy, R.string.please_wait);
		// Fields are sent exactly as typed apart from trimming, empty ones included.
		ServerCommand.sendCommand(new AddCardCommand(handler, text(nameOnCard), text(cardNumber),
				text(expDate), text(verificationCode), text(address), text(postalCode)));
	}

	private String text(EditText field) {
		return field.getText().toString().trim();
	}

	/** From the ride's settings it stays open although RideDetailsScreen set "clearActivityStack". */
	@Override
	protected boolean shouldFinishOnResume() {
		return !fromSettings && super.shouldFinishOnResume();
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
