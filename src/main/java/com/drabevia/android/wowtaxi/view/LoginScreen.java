/*
 * Logs the user in with a login and PIN, which can be prefilled from the starting intent, and then
 * moves on to the next screen. A valid entry sends an associate-user command, whose reply arrives
 * through handleAppMessage. On success, the pickup address is confirmed with the server; if the
 * provider or pickup location is missing, this screen closes and the busy screen opens instead. A
 * verified address leads to the confirm screen only for the two recognised payment views, and
 * every other case is reported as an error through the handler.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.service.AssociateUserCommand;
import com.drabevia.android.rclibrary.service.ConfirmAddressCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

/**
 * Lets the user log in with a login and PIN. Once the user is associated, the
 * pickup address is confirmed and the confirm screen is shown; without a
 * provider or pickup location the busy screen is shown instead.
 */

public class LoginScreen extends TaxiMagicScreen implements View.OnClickListener {
	private static final String TAG = LoginScreen.class.getSimpleName();

	private EditText login;
	private EditText password;
	private Button nextButton;
	/**
	 * Trimmed copies of the fields; validate fills them and onClick sends them.
	 */
	private String loginStr;
	private String passwordStr;

	@Override
	public boolean handleAppMessage(Message msg) {
		// The base class sees each message first; the switch runs only when the base class did not
		// handle it.
		boolean ret = super.handleAppMessage(msg);
		if (!ret) {
			switch (msg.what) {
			case Constants.message_Associate_User_Successful:
				userAssociated();
				break;
			case Constants.message_Address_Verified:
				addressVerified();
				ret = true;
				break;
			case Constants.message_Associate_User_Failed:
				displayAlert(msg.obj);
				break;
			default:
				ret = false;
				break;
			}
		}
		return ret;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_screen);
		login = (EditText) findViewById(R.id.login);
		password = (EditText) findViewById(R.id.password);
		nextButton = (Button) findViewById(R.id.nextButton);

		// Pressing Enter in the PIN field acts, on key release, like tapping Next. Returning true
		// consumes the key.
		password.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER){
					onClick(nextButton);
					return true;
				}
				return false;
			}
		});
		Intent intent = getIntent();
		// The PIN is read and filled in only when a login extra is present.
		String lgn = intent.getStringExtra("current_user_login");
		if (lgn != null) {
			String pn = intent.getStringExtra("current_user_pin");
			login.setText(lgn);
			password.setText(pn);
		}

		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextButton:
			if (validate()) {
				showProgressDialog(R.string.busy, R.string.please_wait);
				ServerCommand.sendCommand(new AssociateUserCommand(handler,
						loginStr, passwordStr));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stops at the first empty field, shows its alert and focuses it. The password is read only
	 * when the login is non-empty, so in that case passwordStr keeps whatever value it had before.
	 */
	private boolean validate() {
		final boolean VALID = true;

		loginStr = login.getText().toString().trim();
		if (loginStr.length() == 0) {
			showAlert(R.string.invalid_login);
			login.requestFocus();
		} else {
			passwordStr = password.getText().toString().trim();
			if (passwordStr.length() == 0) {
				showAlert(R.string.invalid_password);
				password.requestFocus();
			} else {
				return VALID;
			}
		}
		return !VALID;
	}

	private void showAlert(int msgID) {
		AlertDialog alert = new AlertDialog.Builder(LoginScreen.this).create();
		alert.setTitle(R.string.error);
		alert.setMessage(getString(msgID));
		alert.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// close dialog: do nothing
					}
				});
			// show throws BadTokenException if the window is gone, and the alert is then dropped.
			try {
				alert.show();
			} catch (WindowManager.BadTokenException e) {
			}
	}

	private void userAssociated() {
		AppState appState = AppState.getInstance();
		Provider provider = appState.getCurrentProvider();
		Ride ride = appState.getCurrentRide();
		// Without a provider, a provider id or a pickup location, the address check is skipped.
		// The stack-clear property and result are set, this screen finishes, and the busy screen
		// is started with the device-state message.
		if (provider == null || provider.getProviderId().length() == 0
				|| ride.getPickupLocation() == null) {
			AppProperties.getInstance().setAppProperty("clearActivityStack",
					true);
			this.setResult(Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK);
			finish();
			Intent i = new Intent(LoginScreen.this, BusyScreen.class);
			i.putExtra("messageInt", Constants.message_SendGetDeviceState);
			startActivityForResult(i, 0);
		} else {
			showProgressDialog(R.string.busy, R.string.please_wait);
			// Sends the pickup's formatted geocode for confirmation; the reply comes back as
			// message_Address_Verified.
			ServerCommand.sendCommand(new ConfirmAddressCommand(handler, ride
					.getPickupLocation().getFormattedGeoCode()));
		}
	}

	private void addressVerified() {
		Intent i;
		Message message;
		// Only cash_or_credit and payment_methods open the confirm screen. That screen is started
		// before this one finishes with RESULT_CODE_CLOSE_ACTIVITY.
		String paymentView = (String) AppProperties.getInstance()
				.getAppProperty("paymentView");
		if (paymentView != null) {
			if (paymentView.equals("cash_or_credit")
					|| paymentView.equals("payment_methods")) {
				i = new Intent(LoginScreen.this, ConfirmScreen.class);
				startActivityForResult(i, 0);
				setResult(Constants.RESULT_CODE_CLOSE_ACTIVITY);
				finish();
			} else {
				message = handler.obtainMessage(Constants.message_DisplayErrors,
						"Unrecognized Payment View: '" + paymentView + "'");
				handler.sendMessage(message);
			}
		} else {
			message = handler.obtainMessage(Constants.message_DisplayErrors,
					"No Payment View!");
			handler.sendMessage(message);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Passes the three shared result codes back to the caller and finishes; any other code
		// leaves this screen open.
		switch (responseCode) {
		case Constants.RESULT_CODE_START_OVER:
			this.setResult(Constants.RESULT_CODE_START_OVER);
			this.finish();
			break;
		case Constants.RESULT_CODE_RIDE_BOOKED:
			this.setResult(Constants.RESULT_CODE_RIDE_BOOKED);
			this.finish();
			break;
		case Constants.RESULT_CODE_SERVER_CHANGED:
			this.setResult(Constants.RESULT_CODE_SERVER_CHANGED);
			this.finish();
			break;
		}

	}
}
