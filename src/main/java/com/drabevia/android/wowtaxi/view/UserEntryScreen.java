/*
 * Lets the user edit their contact details, log in or out, manage stored payment cards, switch
 * push notification settings and clear a default provider. onCreate binds the views and queues the
 * first card fetch, and onResume calls setupScreen, which fills the form from the current user in
 * AppState and from keys in AppProperties. Button presses and toggle changes build server commands
 * that carry this screen's handler. Their replies come back as messages to handleAppMessage, which
 * refreshes views or opens the next screen. The current user object is shared by all these steps
 * and is changed in place, so later reads see each edit.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.service.ConfirmAddressCommand;
import com.drabevia.android.rclibrary.service.CreditCardCommand;
import com.drabevia.android.rclibrary.service.DeleteCreditCardCommand;
import com.drabevia.android.rclibrary.service.SaveUserCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.service.UpdateDefaultProviderCommand;
import com.drabevia.android.rclibrary.service.UpdateDriverRatingPushEnabledCommand;
import com.drabevia.android.rclibrary.service.UpdatePushEnabledCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;

/**
 * Most flows here are asynchronous: a method starts a server command, and the follow-up work
 * happens when the matching message reaches handleAppMessage.
 */
public class UserEntryScreen extends TaxiMagicScreen implements View.OnClickListener
{
	final private static String TAG = UserEntryScreen.class.getSimpleName();
	
	private TextView instructionsTextView;
	private TextView applicationSettings;
	private EditText firstName;
	private EditText lastName;
	private EditText phoneNumber;
	private EditText pin;	
	private EditText email;
	private Button saveButton;
	private ToggleButton heinekenBrandingToggle;
	private ToggleButton pushNotificationsToggle;
	private ToggleButton pushDriverRatingToggle;
	private Button login_out_Button;
	private TextView userAccountLoginInstuctionsTextView;
	private TextView versionText;
	
	/**
	 * Holds the list last drawn by showPaymentMethods. A card button's view id is its index in
	 * this list, so onClick and the delete dialog depend on it matching the buttons on screen.
	 */
	private ArrayList<PaymentMethod> paymentMethods;

	private String firstNameStr;
	private String lastNameStr;
	private String phoneNumberStr;
	private String pinStr;
	private String emailStr;
	private DatePickerDialog.OnDateSetListener mDateSetListener;
	private boolean stopHeineken;
	/**
	 * True while the current user has no pk, meaning not yet saved on the server. It is cleared
	 * after the first successful save, so the creation event is tracked only once per screen
	 * instance.
	 */
	private boolean newUser;
	/**
	 * Index of the card chosen for deletion, or -1 when none is chosen.
	 */
	private int paymentTypeToDelete;
	/**
	 * Read once in onCreate from the intent extra "hide_push_notifications"; when true,
	 * setupScreen hides both push rows whatever the login state.
	 */
	private boolean hidePushNotifications;
	private ViewGroup paymentTypes;
	/**
	 * Set by setupScreen from the "defaultProviderKey" property while logged in, and null while
	 * logged out; the clear provider dialog reads its name.
	 */
	private Provider defaultProvider;
	/**
	 * View id of the trailing add card button. onClick tests it before its default branch, so it
	 * is never treated as a card index.
	 */
	private final int addCardId = 1000;
	/**
	 * Lets the base class handle the message first; only when it returns false does this switch
	 * run. A branch that sets ret back to false hands the message on to whoever called this
	 * method.
	 */
	@Override
	public boolean handleAppMessage(Message msg) {
		boolean ret = super.handleAppMessage(msg);
		if(!ret){
			ret = true;
			switch (msg.what) {
			// Runs through the handler so the first fetch, queued in onCreate, happens after the
			// activity is set up.
			case Constants.message_RetrievePaymentMethods:
				retrievePaymentMethods();
				break;
			case Constants.message_Address_Verified: // address confirmed
				addressVerified();
				break;
			// Reply to the SaveUserCommand sent from onClick after validate passed.
			case Constants.message_UserSaved: // user saved
				if(newUser)
				{
					tracker.trackEvent("Event", "Create_User", "A_new_user_was_created", 0 );
					newUser = false;
				}
				userSaved();
				break;
			case Constants.message_AddCard: // add credit card
				Intent i = new Intent(this, AddCardScreen.class);
				i.putExtra("from_settings", true);
				// Request code 5 is what makes onActivityResult reload the card list when
				// AddCardScreen returns.
				startActivityForResult(i, 5);
				break;
			case Constants.message_CardDeletedSuccessfully: // credit card deleted
				retrievePaymentMethods();
				ret = true;
				break;
			// Only the two "already registered" errors are handled here, found by substring match
			// on the server text. Any other error leaves ret false so the message is handled
			// elsewhere.
			case Constants.message_DisplayErrors: // saving the user returned an error
				String errorMessage = (String)msg.obj;
				if (errorMessage.contains(getString(R.string.login_email_taken))) {
					displayEmailAlreadyRegistered();
				} else if (errorMessage.contains(getString(R.string.login_cell_number_taken))){
					displayCellNumberAlreadyRegistered();
				}
				else {
					ret = false;
				}
				break;
			case Constants.message_PaymentMethodsRetrieved:
				showPaymentMethods();
				ret = true;
				break;
			case Constants.message_PushEnabledSet: // push setting updated
				// A null property is read as off; the rating toggle is enabled only while push
				// itself is on.
				Boolean pushEnabled = (Boolean)AppProperties.getInstance().getAppProperty("isPushEnabledKey");
				if (pushNotificationsToggle != null) {					
					pushNotificationsToggle.setChecked(pushEnabled != null ? pushEnabled : false);
					pushDriverRatingToggle.setEnabled(pushEnabled != null ? pushEnabled : false);
				}
				break;
				
			case Constants.message_DefaultProviderSet: // default provider updated
				//When sent from the clear default provider button, need to clear the default in AppProps
				Provider currentDefaultProvider = (Provider)AppProperties.getInstance().getAppProperty("defaultProviderKey");
				if (currentDefaultProvider != null) {
					currentDefaultProvider.setDeviceDefault(false);
					AppProperties.getInstance().removeAppProperty("defaultProviderKey");
				}
				findViewById(R.id.defaultProviderContainer).setVisibility(View.GONE);
				break;
				
			// The rating toggle is checked only while general push is on, which matches how
			// setupScreen sets it.
			case Constants.message_PushEnabledDriverNotificationSet: // driver rating push setting updated
				// Update the driver rating push status depending on response.
				Boolean isPushEnabled = (Boolean)AppProperties.getInstance().getAppProperty("isPushEnabledKey");
				Boolean isDriverRatingEnabled = (Boolean)AppProperties.getInstance().getAppProperty("isDriverRatingPushEnabledKey");		
				if (pushDriverRatingToggle != null) {
					if (isPushEnabled) {
						pushDriverRatingToggle.setChecked(isDriverRatingEnabled != null ? isDriverRatingEnabled : false);						
					}
				}
				break;		
				
			default:
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Opens without a title bar. The order matters: requestWindowFeature must be called before
	 * setContentView, or the platform throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_entry_screen);
		
		// Check for extras.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			hidePushNotifications = extras.getBoolean("hide_push_notifications", false);
		}
		else {
			hidePushNotifications = false;
		}
		
		// -1 marks that no card has been chosen for deletion yet.
		paymentTypeToDelete = -1;
		
		instructionsTextView = (TextView) findViewById(R.id.userEntryInstructionsText);
		applicationSettings = (TextView) findViewById(R.id.applicationSettings);
		firstName = (EditText) findViewById(R.id.firstName);
		lastName = (EditText) findViewById(R.id.lastName);
		phoneNumber = (EditText) findViewById(R.id.phoneNumber);
		email = (EditText) findViewById(R.id.emailAddress);
		pin = (EditText) findViewById(R.id.pin);
		saveButton = (Button) findViewById(R.id.saveButton);
		login_out_Button = (Button) findViewById(R.id.login_out_Button);
		pushNotificationsToggle = (ToggleButton) findViewById(R.id.pushNotificationsToggle);
		pushDriverRatingToggle = (ToggleButton) findViewById(R.id.driverRatingNotificationsToggle);
		userAccountLoginInstuctionsTextView = (TextView) findViewById(R.id.userAccountLoginInstructionsTextView);
		versionText = (TextView)findViewById(R.id.sedan_magic_version_text);
		paymentTypes = (ViewGroup) findViewById(R.id.paymentTypes);

		saveButton.setOnClickListener(this);
		login_out_Button.setOnClickListener(this);

		// Receives the birth date picked in showAgeValidation and turns the branding on or off
		// depending on the age check.
		mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (overTwentyOneYears(year, monthOfYear, dayOfMonth))
					turnHeinekenBrandingOn();
				else
					turnHeinekenBrandingOff();
			}
		};
		
		stopHeineken = false;
		setSkinning();
		
		// Queued on the handler rather than run inline; the message_RetrievePaymentMethods branch
		// of handleAppMessage then calls retrievePaymentMethods.
		handler.sendEmptyMessage(Constants.message_RetrievePaymentMethods);
		User currentUser = AppState.getInstance().getCurrentUser();
		// A null pk means the user has not yet been stored on the server, so the first save is
		// treated as creating a new user.
		if(currentUser.getPk() != null)
		{
			newUser = false;
		}
		else
		{
			newUser = true;
		}

	}
	
	/**
	 * Picks the title bar, button bar and button backgrounds from the branding flag in AppState.
	 * It is called again whenever branding changes, so the look follows the flag without
	 * recreating the activity.
	 */
	private void setSkinning()
	{
		Resources res = getResources();
		if (AppState.getInstance().showHeinekenBranding())
		{
			findViewById(R.id.titleBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
			
			findViewById(R.id.buttonBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
			
			saveButton.setBackgroundResource(R.layout.app_button_heineken);
			login_out_Button.setBackgroundResource(R.layout.app_button_heineken);
		}
		else
		{
			findViewById(R.id.titleBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back));
			
			findViewById(R.id.buttonBar).setBackgroundDrawable(res.getDrawable(R.drawable.bar_back));
			
			saveButton.setBackgroundResource(R.layout.app_button);
			login_out_Button.setBackgroundResource(R.layout.app_button);
		}
	}
	
	/**
	 * The form is rebuilt on each resume, so changes made on other screens, such as logging in on
	 * LoginScreen, show up when the user comes back.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		setupScreen();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 5 belongs only to AddCardScreen. The list is reloaded whatever the result
		// code, so a card added there appears even if the screen was closed with another outcome.
		if (requestCode == 5) {
			retrievePaymentMethods();
		}
		

		// These result codes are passed up unchanged and close this screen as well, so the caller
		// sees the same outcome; the base handles 1, 2 and 3.
		switch (resultCode) {
		case Constants.RESULT_CODE_START_OVER:
			setResult(Constants.RESULT_CODE_START_OVER);
			finish();
			break;
		case Constants.RESULT_CODE_RIDE_BOOKED:
			setResult(Constants.RESULT_CODE_RIDE_BOOKED);
			finish();
			break;
		case Constants.RESULT_CODE_SERVER_CHANGED:
			setResult(Constants.RESULT_CODE_SERVER_CHANGED);
			finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		};
	}
	
	/**
	 * Has two layouts. A logged-in user, one with a pk, sees the settings, push rows, version and
	 * cards, and the pin field is hidden. A logged-out user sees the pin and login help instead,
	 * and the phone field is prefilled from the device. After that it sets the push toggles and
	 * turns off editing for read-only users. It runs on every resume and after logout, so each
	 * branch must set every view it touches both ways.
	 */
	private void setupScreen()
	{
		TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
		User currentUser = AppState.getInstance().getCurrentUser();
		instructionsTextView.setText(R.string.contact_information);
		firstName.setText(currentUser.getFirstName());
		lastName.setText(currentUser.getLastName());
		email.setText(currentUser.getEmail());
		if (currentUser.getPk() != null) {
			phoneNumber.setText(currentUser.getPhoneNumber());
			login_out_Button.setText(R.string.logout);
			pin.setVisibility(View.GONE);
			userAccountLoginInstuctionsTextView.setVisibility(View.GONE);//Hide login instruction text if user is logged in
			applicationSettings.setText(R.string.application_settings);
			defaultProvider = (Provider)AppProperties.getInstance().getAppProperty("defaultProviderKey");
			findViewById(R.id.applicationSettings).setVisibility(View.VISIBLE);
			findViewById(R.id.pushNotificationsContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.pushDriverRatingsContainer).setVisibility(View.VISIBLE);
			versionText.setVisibility(View.VISIBLE);
			paymentTypes.setVisibility(View.VISIBLE);
			findViewById(R.id.push_notification_toggle_divider).setVisibility(View.VISIBLE);
		} else {
			String mdn = taxiMagicApplication.getMDN();
			instructionsTextView.setText(R.string.enter_contact_info);
			// Drops a leading country digit from longer numbers. For example, "15551234567" (11
			// chars) becomes "5551234567", while "1234" is left as it is because it is not longer
			// than 9 chars.
			if (mdn.startsWith("1") && mdn.length() > 9) {
				mdn = mdn.substring(1);
			}
			phoneNumber.setText(mdn);
			login_out_Button.setText(R.string.login);
			pin.setVisibility(View.VISIBLE);
			applicationSettings.setText(R.string.select_application_settings);
			userAccountLoginInstuctionsTextView.setVisibility(View.VISIBLE);//Show login instruction text if user is not logged in
			defaultProvider = null;
			// Removes any stored default provider when nobody is logged in, so it is not shown or
			// used for a logged-out user.
			AppProperties.getInstance().removeAppProperty("defaultProviderKey");
			findViewById(R.id.applicationSettings).setVisibility(View.GONE);
			findViewById(R.id.pushNotificationsContainer).setVisibility(View.GONE);
			findViewById(R.id.pushDriverRatingsContainer).setVisibility(View.GONE);
			versionText.setVisibility(View.GONE);
			paymentTypes.setVisibility(View.GONE);
			findViewById(R.id.push_notification_toggle_divider).setVisibility(View.GONE);
		}
		// Gives text such as "<app name> <version label> <version>", with single spaces between
		// the parts; it is shown only while logged in.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(getString(R.string.app_name))
		.append(" ")
		.append(getString(R.string.version_colon))
		.append(" ")
		.append(AppProperties.getInstance().getAppVersion());
		versionText.setText(strBuilder.toString());
		if (defaultProvider != null) {
			findViewById(R.id.defaultProviderContainer).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.defaultProviderName)).setText(defaultProvider.getName());
			// The clear listener is attached only when a provider is shown, because the alert it
			// opens reads defaultProvider's name.
			findViewById(R.id.clearDefaultProviderButton).setOnClickListener(this);
		}
		else {
			findViewById(R.id.defaultProviderContainer).setVisibility(View.GONE);
		}
		
		// Initialize push state.
		Boolean pushEnabled = (Boolean)AppProperties.getInstance().getAppProperty("isPushEnabledKey");
		Boolean pushDriverRatingEnabled = (Boolean)AppProperties.getInstance().getAppProperty("isDriverRatingPushEnabledKey");
		
		// Missing properties count as off, so the toggles can be set with plain booleans below.
		if (pushEnabled == null)
			pushEnabled = new Boolean(false);
		if (pushDriverRatingEnabled == null)
			pushDriverRatingEnabled = new Boolean(false);
		
		// Hide push settings if OS < 2.2
		if (Build.VERSION.SDK_INT < 8)
		{
			findViewById(R.id.pushNotificationsContainer).setVisibility(View.GONE);
			findViewById(R.id.pushDriverRatingsContainer).setVisibility(View.GONE);
		}
		
		// The caller may ask for the push settings to be hidden.
		if (hidePushNotifications) {
			findViewById(R.id.pushNotificationsContainer).setVisibility(View.GONE);
			findViewById(R.id.pushDriverRatingsContainer).setVisibility(View.GONE);
		}
		
		if (pushNotificationsToggle != null) {
			// The state is set while no listener is attached, so filling the form does not send
			// an update to the server.
			pushNotificationsToggle.setOnCheckedChangeListener(null);
			pushNotificationsToggle.setChecked(pushEnabled);
			// Each user change starts a server update under a progress dialog. The reply,
			// message_PushEnabledSet, then resets the toggle from the stored property, so the
			// toggle shows the server's state.
			pushNotificationsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					showProgressDialog(R.string.busy, R.string.please_wait);
					UpdatePushEnabledCommand command = new UpdatePushEnabledCommand(handler, isChecked);
					ServerCommand.sendCommand(command);
				}	
							
			});
		}
		
		// Likewise the rating listener of an earlier call is taken off before its state is set.
		if (pushDriverRatingToggle != null) {
			pushDriverRatingToggle.setOnCheckedChangeListener(null);
			// When push is off the rating toggle keeps its previous checked state and is only
			// disabled below.
			if (pushEnabled)
				pushDriverRatingToggle.setChecked(pushDriverRatingEnabled);
			
			pushDriverRatingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					showProgressDialog(R.string.busy, R.string.please_wait);
					UpdateDriverRatingPushEnabledCommand command = new UpdateDriverRatingPushEnabledCommand(handler, isChecked);
					ServerCommand.sendCommand(command);
				}				
			});
			pushDriverRatingToggle.setEnabled(pushEnabled);
		}
		
		
		// A read-only user cannot save. Every view in the user info container is disabled except
		// the exclusions in enableView.
		boolean isReadOnly = currentUser.isReadOnly();
		
		ViewGroup container = (ViewGroup) findViewById(R.id.userInfoContainer);
		
		saveButton.setEnabled(!isReadOnly);
		
		enableView(container, !isReadOnly);
	}
	
	/**
	 * Walks the view tree depth first and sets each view to the same enabled state. The three
	 * excluded views are skipped, but their children, if any, are still visited.
	 */
	private void enableView(View view, boolean enable) {
		// The push toggles and the clear default provider button keep their own state.
		if ((view != pushNotificationsToggle) && (view != pushDriverRatingToggle) && (view.getId() != R.id.clearDefaultProviderButton)) {
			view.setEnabled(enable);
		}
		
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int count = viewGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				enableView(viewGroup.getChildAt(i), enable);
			}
		}
	}

	/**
	 * Handles the fixed buttons by id. Any other id is treated as a card button, whose id is its
	 * index in paymentMethods.
	 */
	public void onClick(View view)
	{
		User currentUser = AppState.getInstance().getCurrentUser();
		switch (view.getId())
		{
			case R.id.saveButton:
				// validate copies the form into the current user only when every check passes, so
				// the SaveUserCommand sends either the edited values or nothing.
				if (validate())
				{
					showProgressDialog(R.string.busy, R.string.please_wait);
					SaveUserCommand command = new SaveUserCommand(handler, currentUser);
					ServerCommand.sendCommand(command);
				}
			break;
			
			case R.id.clearDefaultProviderButton:
				displayClearDefaultProviderAlert();
				break;

			case addCardId:
				handler.sendEmptyMessage(Constants.message_AddCard);
				break;

			case R.id.login_out_Button:
				// A logged-out user is sent to LoginScreen. A logged-in one must first confirm the
				// logout in an alert.
				if (currentUser.getPk() == null) {
					Intent i = new Intent(this, LoginScreen.class);
					startActivityForResult(i, 0);
				}
				else {
					displayLogoutAlert();
				}
				break;
			default:
				int ndx = view.getId();
				int size = paymentMethods.size();
				// Only ids below the card count are cards. For example, with 2 cards, ids 0 and 1
				// open the delete dialog and any other id is ignored.
				if(ndx < size)
				{
					paymentTypeToDelete = ndx;
					displayDeleteCreditCard();
				}
		}
	}

	/**
	 * Checks the fields in a fixed order: first name, last name, email, then pin. It stops at the
	 * first empty or bad field, shows its error and moves the focus there. The phone number is
	 * trimmed but never checked, so it may be empty.
	 */
	private boolean validate()
	{
		boolean ret = false;
		
		firstNameStr = firstName.getText().toString().trim();
		if(firstNameStr.length() == 0)
		{
			showAlert(R.string.invalid_first_name);
			firstName.requestFocus();
		}
		else
		{
			lastNameStr = lastName.getText().toString().trim();
			if(lastNameStr.length() == 0)
			{
				showAlert(R.string.invalid_last_name);
				lastName.requestFocus();
			}
			else
			{
				phoneNumberStr = phoneNumber.getText().toString().trim();

				emailStr = email.getText().toString().trim();
				if(emailStr.length() == 0)
				{
					showAlert(R.string.invalid_email);
					email.requestFocus();
				}
				else
				{	
					// The pin is visible only while logged out, in setupScreen. It must then be 6
					// to 14 chars after trimming: "12345" fails and "123456" passes. While logged
					// in the pin is sent as "".
					if(pin.getVisibility() == View.VISIBLE)
					{
						pinStr = pin.getText().toString().trim();

						if(pinStr.length() < 6 || pinStr.length() > 14)
						{
							showAlert(R.string.invalid_password);
							pin.requestFocus();
						}
						else
							ret = true;
					}
					else
					{
						pinStr = "";
						ret = true;
					}
				}
			}
		}
		
		// The user is changed only on success, so a failed check leaves the stored user values
		// untouched.
		if(ret)
		{
			User currentUser = AppState.getInstance().getCurrentUser();
			currentUser.setFirstName(firstNameStr);
			currentUser.setLastName(lastNameStr);
			currentUser.setPhoneNumber(phoneNumberStr);
			currentUser.setEmail(emailStr);
			currentUser.setPin(pinStr);
		}
		
		return ret;
	}

	/**
	 * Clears the cached cards first, then asks the server for them. showPaymentMethods redraws the
	 * list once message_PaymentMethodsRetrieved arrives.
	 */
	private void retrievePaymentMethods()
	{
		AppState.getInstance().getCurrentUser().clearPaymentMethods();
		
		CreditCardCommand command = new CreditCardCommand(handler);
		ServerCommand.sendCommand(command);
	}
	
	/**
	 * One button per card, its id the card's index in paymentMethods, then one to add a card, as
	 * ChangePaymentDialog lists them.
	 */
	private void showPaymentMethods()
	{
		// All buttons are removed before rebuilding, so repeated retrievals never duplicate rows.
		// For example, two cards give buttons with ids 0 and 1, plus the add button with id 1000.
		paymentTypes.removeAllViews();
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paymentMethods = AppState.getInstance().getCurrentUser().getPaymentMethods();
		for (int ndx = 0; ndx < paymentMethods.size(); ndx++)
		{
			Button buttonView = new Button(this);
			buttonView.setId(ndx);
			buttonView.setText(paymentMethods.get(ndx).changePaymentString());
			buttonView.setOnClickListener(this);
			paymentTypes.addView(buttonView, p);
		}
		Button buttonView = new Button(this);
		buttonView.setText(R.string.add_card);
		buttonView.setId(addCardId);
		buttonView.setOnClickListener(this);
		paymentTypes.addView(buttonView, p);
	}
	
	/**
	 * Shows an error alert with a single OK button that only dismisses it.
	 */
	private void showAlert(int msgID)
	{
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.error);
		alert.setMessage(getString(msgID));
		alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		// show() throws BadTokenException when the activity's window is no longer valid, for
		// example while finishing; the alert is then skipped. The other dialogs below do the same.
		try{
			alert.show();
		}catch( WindowManager.BadTokenException ex){}
	}
	
	

	/**
	 * After a save, one of two paths follows. With a current provider that has a non-empty id, the
	 * ride's pickup address is confirmed with the server, and message_Address_Verified then opens
	 * ConfirmScreen. If a provider is set but there is no ride or pickup, nothing further happens.
	 * Without a usable provider, the app asks for the activity stack to be cleared and restarts
	 * through BusyScreen.
	 */
	private void userSaved()
	{
		
		Provider provider = AppState.getInstance().getCurrentProvider();
		if(provider != null && provider.getProviderId().length() != 0)
		{
			Ride ride = AppState.getInstance().getCurrentRide();
			if(ride != null)
			{
				Address address = ride.getPickupLocation();
				if(address != null)
				{
					showProgressDialog(R.string.busy, R.string.please_wait);
					ConfirmAddressCommand command = new ConfirmAddressCommand(handler, address.getFormattedGeoCode());
					ServerCommand.sendCommand(command);
				}
			}
		}
		else
		{

			// The property is set before finish() and startActivity, so it is already set when the
			// next screens start.
			AppProperties.getInstance().setAppProperty("clearActivityStack", true);
			finish();
			Intent i = new Intent(this, BusyScreen.class);
			i.putExtra("messageInt", Constants.message_SendGetDeviceState);
			startActivity(i);
		}
	}
	
	private void addressVerified()
	{
		Intent i = new Intent(this, ConfirmScreen.class);
		startActivityForResult(i, 0);
	}
	
	/**
	 * Turning branding on does not apply it at once. The toggle is reset to off and the age check
	 * is shown, and only a valid birth date from the picker then turns it on.
	 */
	private void setHeinekenBranding(boolean turnBrandingOn)
	{
		if (turnBrandingOn)
		{
			stopHeineken = true;
			heinekenBrandingToggle.setChecked(false);
			showAgeValidation();
		}
		else
			turnHeinekenBrandingOff();
	}
	
	/**
	 * Opens a date picker that starts at today's date. The chosen date goes to mDateSetListener,
	 * and Cancel clears stopHeineken.
	 */
	private void showAgeValidation()
	{
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
				
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                mDateSetListener,
                year, month, day);
		datePickerDialog.setMessage(getString(R.string.must_be_twenty_one));
		datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	if(which == DialogInterface.BUTTON_NEGATIVE)
            		stopHeineken = false;
            }
        });

		datePickerDialog.show();
	}
	
	private void turnHeinekenBrandingOff()
	{
		stopHeineken = false;
		AppState.getInstance().setHeinekenBranding(false);
		heinekenBrandingToggle.setChecked(false);
		setSkinning();
	}
	
	private void turnHeinekenBrandingOn()
	{
		AppState.getInstance().setHeinekenBranding(true);
		heinekenBrandingToggle.setChecked(true);
		setSkinning();
	}
	
	/**
	 * Both calendars start from the current moment, so they share today's time of day. The entered
	 * one gets the chosen year, month and day, and the cut-off is today minus 21 years. Because
	 * the test is <=, a birth date exactly 21 years before today counts as over, and one a day
	 * later does not. Month is zero-based, as DatePicker returns it.
	 */
	private boolean overTwentyOneYears(int year, int monthOfYear, int dayOfMonth)
	{
		Calendar entered = Calendar.getInstance();
		entered.set(Calendar.YEAR, year);
		entered.set(Calendar.MONTH, monthOfYear);
		entered.set(Calendar.DATE, dayOfMonth);
		
		Calendar cutOff = Calendar.getInstance();
		cutOff.set(Calendar.YEAR, cutOff.get(Calendar.YEAR) - 21);
		
		boolean over = false;
		if (entered.getTimeInMillis()<=cutOff.getTimeInMillis())
			over = true;
		
		return over;
	}
	
	/**
	 * On Yes it turns branding off, logs the user out, calls twitterUnAuthorize and redraws with
	 * setupScreen. The screen then shows the logged-out layout without leaving the activity.
	 */
	private void displayLogoutAlert() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.logout_alert_title);
		alert.setMessage(getString(R.string.logout_alert));
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
						User currentUser = AppState.getInstance().getCurrentUser();
						AppState.getInstance().setHeinekenBranding(false);
						currentUser.logout();
						taxiMagicApplication.twitterUnAuthorize();
						setupScreen();
					}
				});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
		try{
			alert.show();
		}catch( WindowManager.BadTokenException ex){}
	}
	
	/**
	 * Called only from the clear button, which setupScreen wires up only when defaultProvider is
	 * not null.
	 */
	private void displayClearDefaultProviderAlert() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.confirm_title);
		alert.setMessage(
			new Formatter()
			.format(getString(R.string.clear_provider_format), defaultProvider.getName()).toString());
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showProgressDialog(R.string.busy, R.string.please_wait);
					// A null provider asks the server to clear the default. The reply,
					// message_DefaultProviderSet, removes the local property and hides the
					// provider row.
					UpdateDefaultProviderCommand command = new UpdateDefaultProviderCommand(handler, null);
					ServerCommand.sendCommand(command);
				}
			}
		);
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}
		);
		try{
			alert.show();
		}catch( WindowManager.BadTokenException ex){}
	}
	
	/**
	 * Offered when a save fails because the email is taken; Yes opens the login screen with the
	 * entered email.
	 */
	private void displayEmailAlreadyRegistered() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.email_exists_title);
		alert.setMessage(getString(R.string.email_exists_message));
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pushLoginScreenWithEmail();
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		try{
			alert.show();
		}catch( WindowManager.BadTokenException ex){}
	}
	
	/**
	 * Reads the card at paymentTypeToDelete for its display string. Yes deletes the card, and No
	 * puts the index back to -1.
	 */
	private void displayDeleteCreditCard() {
		User currentUser = AppState.getInstance().getCurrentUser();
		ArrayList<PaymentMethod> paymentMethods = currentUser.getPaymentMethods();
		String cardName = paymentMethods.get(paymentTypeToDelete).changePaymentString();
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.delete_credit_card);
		alert.setMessage(
			new Formatter()
			.format(getString(R.string.delete_credit_card_confirmation), cardName ).toString());
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteCreditCard();
					}
				});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						paymentTypeToDelete = -1;
					}
				});
		try{
			alert.show();
		}catch( WindowManager.BadTokenException ex){}
	}
	
	/**
	 * Sends the delete for the chosen card's pk. Its success message,
	 * message_CardDeletedSuccessfully, fetches the list again so the removed button disappears.
	 */
	private void deleteCreditCard() {
		User currentUser = AppState.getInstance().getCurrentUser();
		ArrayList<PaymentMethod> paymentMethods = currentUser.getPaymentMethods();
		String paymentKey = paymentMethods.get(paymentTypeToDelete).getPk();
		if(paymentTypeToDelete > -1 )
		{
			ServerCommand.sendCommand(new DeleteCreditCardCommand(handler, paymentKey));
		}
	}
	
	/**
	 * Passes the email and pin just entered on this form to LoginScreen, taken from the current
	 * user before logout, so the user can log in to the existing account without typing them
	 * again.
	 */
	private void pushLoginScreenWithEmail() {
		TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
		User currentUser = AppState.getInstance().getCurrentUser();
		Intent i = new Intent(this, LoginScreen.class);
		i.putExtra("current_user_login", currentUser.getEmail());
		i.putExtra("current_user_pin", currentUser.getPin());
		currentUser.logout();
		taxiMagicApplication.twitterUnAuthorize();
		startActivityForResult(i, 0);
	}
	
	/**
	 * Offered when a save fails because the phone number is taken; Yes opens the login screen with
	 * the entered number.
	 */
	private void displayCellNumberAlreadyRegistered() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.cell_number_exists_title);
		alert.setMessage(getString(R.string.cell_number_exists_message));
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pushLoginScreenWithPhoneNumber();
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		try{
			alert.show();
		}catch( WindowManager.BadTokenException ex){}
	}
	
	/**
	 * Same as pushLoginScreenWithEmail, but the phone number entered here is passed as the login
	 * name.
	 */
	private void pushLoginScreenWithPhoneNumber() {
		TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
		User currentUser = AppState.getInstance().getCurrentUser();
		Intent i = new Intent(this, LoginScreen.class);
		i.putExtra("current_user_login", currentUser.getPhoneNumber());
		i.putExtra("current_user_pin", currentUser.getPin());
		currentUser.logout();
		taxiMagicApplication.twitterUnAuthorize();
		startActivityForResult(i, 0);
	}
}
