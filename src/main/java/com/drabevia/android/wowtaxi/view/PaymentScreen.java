/*
 * Takes a payment amount, checks it, asks the user to confirm it and sends it to the server.
 * Typing turns the pay button on or off. Both the pay button and the Enter key lead to pay(),
 * which parses the trimmed text and shows either an error alert or the confirmation dialog.
 * Choosing Yes in that dialog shows a busy dialog and sends an EsignCommand with the amount text.
 * A later PaymentSuccessful message marks the current ride paid, saves it and closes the screen.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.service.EsignCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

/** 
 * Let the user enter and confirm a payment amount.
 * 
 */
public class PaymentScreen extends TaxiMagicScreen implements View.OnClickListener, TextWatcher {

	private EditText paymentAmount;
	private Button cancelButton;
	private Button payButton;
	
	/********************************
	 * TaxiMagicScreen Methods
	 ********************************/
	
	@Override
	public boolean handleAppMessage(Message msg) {
		boolean ret = super.handleAppMessage(msg);
		
		if(!ret) {
			switch(msg.what) {
				
				// payment confirmed
				case Constants.message_PaymentSuccessful: {
					// The ride is marked paid only after the server reports success, and it is
					// saved so the new status persists before the screen closes.
					Ride ride = AppState.getInstance().getCurrentRide();
					ride.setRideStatus("paid");
					
					ride.save();
					
					finish();
					
					ret = true;
				} break;
			}
		}
		
		return ret;
	}
	
	/********************************
	 * Activity Methods
	 ********************************/
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.payment_screen);
    	
    	ImageButton infoButton = (ImageButton) findViewById(R.id.infoButton);
    	paymentAmount = (EditText) findViewById(R.id.paymentAmount);
    	cancelButton = (Button) findViewById(R.id.cancelButton);
    	payButton = (Button) findViewById(R.id.payButton);
    	
    	infoButton.setOnClickListener(this);
    	paymentAmount.addTextChangedListener(this);
    	
    	paymentAmount.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Acting only on key release means one Enter press calls pay() once, not once for
				// the down event and again for the up event; returning false leaves the event
				// unconsumed.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							pay();
							break;
					}
				} 
				return ret;
			}

		});
    	
    	cancelButton.setOnClickListener(this);
    	payButton.setOnClickListener(this);
    }
	
	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}
		
	/********************************
	 * Other Methods
	 ********************************/
	
	/**
	 * Validates the entered amount and asks the user to confirm the payment.
	 * 
	 */
	private void pay() {
		// The trimmed text is parsed as a float. For example, "0.50" fails the one-dollar minimum.
		// "abc" throws NumberFormatException, and so does "   ", which passes the pay button's
		// non-empty check but trims to "". Both of these show the invalid-amount alert, while
		// "12.50" opens the confirmation dialog.
		String amount = paymentAmount.getText().toString().trim();
		try {
			float inputtedAmount = new Float(amount);
			if(inputtedAmount < 1.0) {
				displayAlert(R.string.please_enter_at_least_dollar);
				// Focus returns to the field so the user can correct the amount at once.
				paymentAmount.requestFocus();
			} else {
				displayPayRideAlert();
			}
			
		} catch(NumberFormatException e) {
			displayAlert(R.string.please_enter_valid_payment);
			paymentAmount.requestFocus();
		}
	}
	
	/********************************
	 * OnClickListener Methods
	 ********************************/

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.payButton: {
				pay();
			} break;
			
			case R.id.cancelButton: {
				finish();
			} break;
			
			case R.id.infoButton: {
				Intent i = new Intent(this, InfoScreen.class);
				this.startActivityForResult(i, 0);
			} break;
		}
		
	}
	
	/********************************
	 * TextWatcher Methods
	 ********************************/

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The button should be enabled exactly when the field holds at least one character. With
		// only two states, flipping it when it differs from enable always leaves it equal to
		// enable.
		boolean enable = (s != null && s.length() > 0);
		if(payButton.isEnabled() != enable) {
			payButton.setEnabled(!payButton.isEnabled());
		}
	}
 
	private void displayPayRideAlert() {
		// The field is read and trimmed again and captured as final, so the Yes listener sends the
		// same text the message showed. The server gets this string as typed, not the parsed
		// float.
		final String amount = paymentAmount.getText().toString().trim();
		String title = getString(R.string.confirm_payment_title);
		String message = String.format(getString(R.string.confirm_payment_format), amount);
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(title);
		alert.setMessage(message.toString());
		alert.setButton(AlertDialog.BUTTON1, getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showProgressDialog(R.string.busy, R.string.please_wait);
				// The reply comes back through handleAppMessage, where PaymentSuccessful closes
				// the screen.
				ServerCommand.sendCommand(new EsignCommand(handler, amount));
			   }
		});
		// The No button has no action of its own; the dialog dismisses itself when any of its
		// buttons is pressed.
		alert.setButton(AlertDialog.BUTTON2, getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    }
		});
		// show() throws BadTokenException when the activity's window is no longer valid, for
		// example while it is finishing; the dialog is then skipped without a message.
		try {
			alert.show();
		} catch(WindowManager.BadTokenException e) {
			// If an exception occurs while trying to show the alert, just do nothing
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The start-over, ride-booked and server-changed codes are passed to this screen's own
		// caller before it finishes, so those outcomes unwind past it. Other codes, such as coming
		// back from InfoScreen, keep the amount entry open.
		switch(resultCode) {
			case Constants.RESULT_CODE_START_OVER: {
				setResult(Constants.RESULT_CODE_START_OVER);
				finish();
			} break;
		
			case Constants.RESULT_CODE_RIDE_BOOKED: {
				setResult(Constants.RESULT_CODE_RIDE_BOOKED);
				finish();
			} break;
			
			case Constants.RESULT_CODE_SERVER_CHANGED: {
				setResult(Constants.RESULT_CODE_SERVER_CHANGED);
				finish();
			} break;
		}
	}

}
