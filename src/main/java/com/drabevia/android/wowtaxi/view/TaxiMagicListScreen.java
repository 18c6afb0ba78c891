/*
 * Base ListActivity that gives list screens shared message handling, dialogs, menus and lifecycle
 * bookkeeping. It registers with the application as a MessageListener from onCreate to onDestroy.
 * It runs a Google Analytics session over the same span and a Flurry session from onStart to
 * onStop. Every message posted to the handler first closes any progress dialog, then goes to
 * handleAppMessage, which subclasses extend. Error messages are re-posted as message_DisplayErrors
 * so they pass through the handler again before becoming alerts. onResume finishes the screen when
 * the "clearActivityStack" property is set, or restarts the app when it was hidden too long.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.service.GetDriverRatingQuestionsCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MessageListener;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

import java.util.Vector;

public class TaxiMagicListScreen extends ListActivity implements MessageListener {

	/**
	 * At most one dialog is tracked; dismissProgressDialog closes it and resets the field to null.
	 */
	protected ProgressDialog progressDialog;

	private static final String TAG = TaxiMagicListScreen.class.getSimpleName();
	GoogleAnalyticsTracker tracker;
	/**
	 * Built at field initialisation on the main thread. Each reply first ends the busy indicator;
	 * the return value of handleAppMessage is discarded here.
	 */
	protected final Handler handler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			dismissProgressDialog();
			handleAppMessage(msg);
		}
	};

	/**
	 * Returns true when the code was handled. It returns false for unknown codes and also after
	 * the exit and restart cases, so a subclass that checks the result still gets to see those
	 * two.
	 */
	public boolean handleAppMessage(Message msg) {

		boolean ret = true;
		switch (msg.what) {

		case Constants.message_ProviderMisMatch:
			providerMismatch();
			break;
		case Constants.message_UnableToReachServer:
			// Re-posted rather than shown directly, so it reaches the message_DisplayErrors case
			// and appears under the generic error title.
			Message msgTemp = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.server_unavailable));
			handler.sendMessage(msgTemp);
			break;
		case Constants.message_ExitApplication:
			// The result code travels up the stack: onActivityResult in each parent screen sets
			// the same code and finishes too.
			setResult(Constants.RESULT_CODE_EXIT);
			finish();
			ret = false;
			break;
		case Constants.message_Restart:
			setResult(Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK);
			finish();
			ret = false;
			break;
		case Constants.message_DeviceNotAuthed:
			setResult(Constants.RESULT_CODE_START_OVER);
			finish();
			break;
		case Constants.message_enableView:
			// re-enable the view whose id is carried in the message
			int id = (Integer)msg.obj;
			View view = findViewById(id);
			if (view != null) {
				view.setEnabled(true);
			}
			break;
		case Constants.message_RateDriverPushNotificationReceived:
			promptUserToRateDriver();
			break;
		case Constants.message_ratingQuestionsRetrieved:
			// Started for result with request code 0, so its exit or clear codes come back through
			// onActivityResult.
			Intent i=new Intent(this, RateDriverScreen.class);
			startActivityForResult(i, 0);
			break;
		case Constants.message_NoResults:
			// The parameter is reused for the new error message; the original is no longer needed.
			msg = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.network_error));
			handler.sendMessage(msg);
			break;
		case Constants.message_OperationFailed:
			msg = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.operation_failed));
			handler.sendMessage(msg);
			break;
		case Constants.message_DisplayErrors:
			displayAlert(msg.obj);
			break;
		case Constants.message_DisplayAlert:
			Bundle bundle = msg.getData();
			String title = bundle.getString("title");
			String alertMesage = bundle.getString("message");
			displayAlert(title, alertMesage);
			break;
		case Constants.message_DisplayToast:
			// show toast
			String toastMessage = (String) msg.obj;
			Toast toast = Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			break;
		case Constants.message_showRatingThankyou:
			TaxiMagicApplication app = (TaxiMagicApplication)getApplication();
			// Packs the "title" and "message" keys that the message_DisplayAlert case reads back.
			Message message = handler.obtainMessage(Constants.message_DisplayAlert);
			Bundle data = new Bundle();
			data.putString("title", app.getString(R.string.rating_recorded));
			data.putString("message", app.getString(R.string.rating_thanks));
			message.setData(data);
			handler.sendMessage(message);
			break;
		default:
			ret = false;
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = GoogleAnalyticsTracker.getInstance();
		
		tracker.startNewSession("UA-00000000-0", Constants.TaxiMagicGoogleAnalyticsTimer, this);
		
		// Uses the runtime class name, so each subclass is reported under its own name.
		tracker.trackPageView(this.getClass().getSimpleName());
		
		TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
		// Paired with removeMessageListener in onDestroy.
		app.addMessageListener(this);
	}

	@Override
	protected void onStart() {
		
		super.onStart();

		FlurryAgent.onStartSession(this, getResources().getString(R.string.cur_flurry_apikey));
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
		// Every focus change is forwarded to the application; onResume later asks
		// app.wasHiddenTooLong().
		app.onVisibilityChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);

		super.onStop();
	}

	@Override
	protected void onDestroy() {

		TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
		app.removeMessageListener(this);
		tracker.stopSession();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		addOptionsMenu(menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// EXIT and CLEAR_ACTIVITY_STACK are handed on to this screen's own caller before
		// finishing. CLOSE_ACTIVITY only finishes this screen. super is called in every case.
		switch (resultCode) {
		case Constants.RESULT_CODE_EXIT:
		case Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK:
			setResult(resultCode);
			// falls through
		case Constants.RESULT_CODE_CLOSE_ACTIVITY:
			finish();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;

		switch (item.getItemId()) {
		case R.id.menu_restart:
			TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
			app.reStart(this);
			ret = true;
			break;
		case R.id.menu_exit:
			app = (TaxiMagicApplication) getApplication();
			app.exitApplication();
			ret = true;
			break;
		default:
			ret = false;
		}
		return ret;
	}

	protected void addOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.standard_menu, menu);
	}

	protected void displayAlert(String title, Object errorMessage) {

		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		TextView textview = new TextView(this);  
        // errorMessage must not be null, since toString() is called on it.
        textview.setText(errorMessage.toString());  
        textview.setGravity(Gravity.CENTER);  
        textview.setTextSize(18);  
        textview.setTextColor(Color.WHITE); 
        builder.setView(textview);  
		
		AlertDialog alert = builder.create();

		alert.setTitle(title);
		// The listener does nothing; the button just closes the dialog.
		alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			//just eat this exception
		}
	}
	
	protected void displayAlert(Object errorMessage) {
		displayAlert(getString(R.string.error), errorMessage);
	}
	
	protected void displayAlert(int msgID) {
		displayAlert(getString(R.string.error), getString(msgID));
	}

	protected boolean shouldFinishOnResume() {

		boolean ret = false;
		// ret is always false here, so this block always runs.
		if (!ret) {
			Boolean shouldFinish = (Boolean) AppProperties.getInstance().getAppProperty("clearActivityStack");
			// True only when the property holds Boolean.TRUE; an absent property or false gives
			// false.
			if ((shouldFinish != null) && (shouldFinish == true)) {
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closed on both resume and pause so a progress dialog never outlives the visible screen.
		dismissProgressDialog();
		// providerMismatch sets "clearActivityStack", so each screen beneath that resumes finishes
		// itself in turn.
		if (shouldFinishOnResume()) {
			finish();
		} else {
			TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
			if (app.wasHiddenTooLong()) {
				app.reStart(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		dismissProgressDialog();
	}

	protected void dismissProgressDialog() {

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	protected void showProgressDialog(String title, String message) {

		try {
			dismissProgressDialog();
			// Indeterminate and not cancelable: only dismissProgressDialog can close it. On any
			// failure the field is cleared again.
			progressDialog = ProgressDialog.show(this, title, message, true, false);
		} catch (Throwable e) {
			dismissProgressDialog();
		}
	}

	protected void showProgressDialog(int titleId, int messageId) {

		showProgressDialog(getString(titleId), getString(messageId));
	}

	protected void providerMismatch() {

		// check to see if we have bookable providers for this pick up location
		Vector<Provider> bookableProviders = AppState.getInstance().getBookableProviders();
		boolean shouldReSearch = true;

		if (bookableProviders.size() > 0) {
			Address pickUpLocation = (Address) AppProperties.getInstance().getAppProperty("pickUpLocation");
			if (pickUpLocation != null) {
				Message message;
				// Makes the screens under this one finish as they resume, leaving the new
				// BusyScreen in front.
				AppProperties.getInstance().setAppProperty("clearActivityStack", true);
				Intent i = new Intent(this, BusyScreen.class);
				i.putExtra("messageInt", Constants.message_SearchComplete);
				startActivity(i);
				finish();
				// send message to make toast
				message = handler.obtainMessage(Constants.message_DisplayToast, getString(R.string.provider_mismatch_message));
				handler.sendMessage(message);

				shouldReSearch = false;
			}
		}
		// No bookable providers, or no pickup location, so BusyScreen starts a fresh search
		// instead.
		if (shouldReSearch) {
			Intent i = new Intent(this, BusyScreen.class);
			i.putExtra("messageInt", Constants.message_SendSearch);
			startActivityForResult(i, 0);
			finish();
			Message message = handler.obtainMessage(Constants.message_DisplayToast, getString(R.string.provider_mismatch_message));
			handler.sendMessage(message);
		}
	}

	public void promptUserToRateDriver() {
		AlertDialog alert;
		
		alert = new AlertDialog.Builder(this).create();
		alert.setTitle(R.string.rate_driver);
		alert.setMessage(getText(R.string.would_you_rate_ride));
		
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				showProgressDialog(R.string.busy, R.string.retrieving_questions);
				// The reply, message_ratingQuestionsRetrieved, opens RateDriverScreen through
				// handleAppMessage.
				ServerCommand.sendCommand(new GetDriverRatingQuestionsCommand(handler, (String)AppProperties.getInstance().getAppProperty("rateRideNumberKey")));
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_thanks), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Declining clears the stored ride number to an empty string.
				AppProperties.getInstance().setAppProperty("rateRideNumberKey", "");
			}
		});
		try {
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			//just eat this exception
		}
		
	}
}
