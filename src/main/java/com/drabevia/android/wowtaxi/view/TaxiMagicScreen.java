/*
 * Abstract base for the app's ordinary screens that turns numeric application messages into
 * alerts, toasts, screen launches and finishing. Messages reach handleAppMessage from two places.
 * One is the application, where each screen registers as a listener in onCreate and unregisters in
 * onDestroy. The other is the inner handler, which first dismisses any progress dialog; some cases
 * re-post a second message to that handler. Lifecycle callbacks open and close analytics sessions
 * and report window focus, and onResume finishes or restarts the screen from shared state. Result
 * codes and the "clearActivityStack" property carry a finish through the screens on the back
 * stack.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import com.drabevia.android.rclibrary.service.GetDriverRatingQuestionsCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MessageListener;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

/**
 * Abstract, so only subclasses are instantiated; they inherit the message handling, menus and
 * dialogs below.
 */
public abstract class TaxiMagicScreen extends Activity implements MessageListener {
	private static final String TAG = TaxiMagicScreen.class.getSimpleName();
	
	protected ProgressDialog progressDialog;
	
	/**
	 * Bound to the main thread that creates the activity. Every message closes the progress dialog
	 * before handleAppMessage sees it, so a server reply ends the busy state first.
	 */
	protected final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			handleAppMessage(msg);
		}
	};
	
	/**
	 * Assigned in onCreate and its session stopped in onDestroy.
	 */
	GoogleAnalyticsTracker tracker;
	
	
	/**
	 * Returns false for unknown codes, for the exit and restart codes after finish, and for the
	 * two suppressed login errors; every other listed code returns true.
	 */
	public boolean handleAppMessage(Message msg) {

		boolean ret = true;
		
		switch (msg.what) {
		case Constants.message_DisplayErrors:
			// obj must be a non-null String for contains. If the text includes the localized
			// login_email_taken or login_cell_number_taken string, no alert is shown and ret is
			// false. For example, a server error containing the email-taken text ends here with no
			// dialog.
			String errorMessage = (String)msg.obj;
			if (errorMessage.contains(getString(R.string.login_email_taken)))
			{
				ret = false;
				break;
				
			}else if (errorMessage.contains(getString(R.string.login_cell_number_taken)))
			{
				ret = false;
				break;
			}
			else
				displayAlert(msg.obj);
			break;
		case Constants.message_ProviderMisMatch:
			providerMismatch();
			break;
		case Constants.message_DisplayToast:
			String message = (String) msg.obj;
			// Placed at the top centre instead of the default bottom position.
			Toast toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			break;
		case Constants.message_NoResults:
			// Re-posted as DisplayErrors with the network_error text, so a later handler pass
			// shows it under the error title.
			msg = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.network_error));
			handler.sendMessage(msg);
			break;
		case Constants.message_OperationFailed:
			msg = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.operation_failed));
			handler.sendMessage(msg);
			break;
		case Constants.message_ExitApplication:
			// The parent's onActivityResult receives this code, sets it too and finishes, so the
			// exit travels down the stack.
			setResult(Constants.RESULT_CODE_EXIT);
			finish();
			ret = false;
			break;
		case Constants.message_Restart:
			setResult(Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK);
			finish();
			ret = false;
			break;
		case Constants.message_DisplayAlert:
			// Reads "title" and "message" from the data Bundle, the keys the showRatingThankyou
			// case fills; msg.obj is not used.
			Bundle bundle = msg.getData();
			String title = bundle.getString("title");
			message = bundle.getString("message");
			displayAlert(title, message);
			break;
		case Constants.message_enableView:
			
			// obj must be an Integer view ID; null throws on unboxing, and an ID absent from this
			// layout yields a null view that is skipped.
			Integer id = (Integer) msg.obj;
			View view = findViewById(id);
			if (view != null)
				view.setEnabled(true);
			
			break;
		case Constants.message_showRatingThankyou:
			TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
	        // Sends the thank-you through the DisplayAlert case instead of building a dialog here.
	        msg = handler.obtainMessage(Constants.message_DisplayAlert);
		    bundle = new Bundle();
		    bundle.putString("title", app.getString(R.string.rating_recorded));
		    bundle.putString("message", app.getString(R.string.rating_thanks));
		    msg.setData(bundle);
		    handler.sendMessage(msg);
			break;
		case Constants.message_ratingQuestionsRetrieved:
			// Request code 0; exit, restart or close results from RateDriverScreen make
			// onActivityResult finish this screen as well.
			Intent i = new Intent(this, RateDriverScreen.class);
			startActivityForResult(i, 0);
			break;
		case Constants.message_RateDriverPushNotificationReceived:
			promptUserToRateDriver();
			break;
		case Constants.message_UnableToReachServer:
			msg = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.server_unavailable));
			handler.sendMessage(msg);
			break;
		case Constants.message_DeviceNotAuthed:
			// Finishes with the start-over code while ret stays true.
			setResult(Constants.RESULT_CODE_START_OVER);
			finish();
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
	    
	    // A new analytics session starts with every screen creation, logging the subclass's simple
	    // name as the page view.
	    tracker.startNewSession("YOUR_GA_TRACKING_ID", Constants.TaxiMagicGoogleAnalyticsTimer, this);
	    tracker.trackPageView(this.getClass().getSimpleName());
	    
		TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
		// Undone by removeMessageListener in onDestroy.
		app.addMessageListener(this);
	}
	
	@Override
	protected void onStart() {
	   super.onStart();
	   // Matched by onEndSession in onStop.
	   FlurryAgent.onStartSession(this, getResources().getString(R.string.cur_flurry_apikey));  
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
    @Override 
    protected void onSaveInstanceState(Bundle outState) { 
       super.onSaveInstanceState(outState); 
    }
    
    @Override 
    protected void onRestoreInstanceState(Bundle savedState) { 
       super.onRestoreInstanceState(savedState); 
    }
 
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
    	// Each focus change is passed to the application.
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
		// Unregisters before the activity is torn down, then stops the analytics session.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// No break after setResult: EXIT and CLEAR_ACTIVITY_STACK set the child's code as this
		// screen's result, then finish like CLOSE_ACTIVITY, which sets none. CLOSE_ACTIVITY is the
		// last case, so it needs no break. For example, a child's RESULT_CODE_CLEAR_ACTIVITY_STACK
		// passes up through each parent in turn.
		switch (resultCode)  {
		case Constants.RESULT_CODE_EXIT:
		case Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK:
			setResult(resultCode);
		case Constants.RESULT_CODE_CLOSE_ACTIVITY:
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Restart and exit are handed to the application; other items return false so normal menu
     * processing continues.
     */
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
	
	/**
	 * Subclasses may override to change the menu; the base inflates the standard menu.
	 */
	protected void addOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.standard_menu, menu);
	}
	
	/**
	 * Shows o's text as the body in a centred white 18 sp TextView; o must be non-null. The OK
	 * listener is empty, so a click just closes the dialog.
	 */
	protected void displayAlert(String title, Object o) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView view = new TextView(this);
		view.setText(o.toString());
		view.setGravity(Gravity.CENTER);
		view.setTextSize(18);
		view.setTextColor(Color.WHITE);
		
		builder.setView(view);
		final AlertDialog alert = builder.create();
		alert.setTitle(title);
	
		alert.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		try {		
			alert.show();
		} catch (WindowManager.BadTokenException bte) {
			//Do nothing.  Window has probably been destroyed.
		}
		
	}
	
	protected void displayAlert(Object o) {

		// Uses the localized error string as the title.
		displayAlert(getString(R.string.error), o);
	}
	
	protected void displayAlert(int msgID) {
		
		displayAlert(getString(R.string.error), getString(msgID));
	}
	
	protected void openBrowser(String resource) {
		
		// A slash is added only when missing, so "help" and "/help" both end as "/help".
		if (!resource.startsWith("/"))
			resource = "/" + resource;
		
		String myUrl = "";

        Intent i = new Intent(Intent.ACTION_VIEW);
        // Only the "http:" scheme is added; getBaseServerURL supplies the rest of the address
        // ahead of the path.
        myUrl = "http:" + AppProperties.getInstance().getBaseServerURL() + resource;
        i.setData(Uri.parse(myUrl));
        startActivity(i);
	}
	
	/**
	 * Returns the shared "clearActivityStack" property, false when unset; since ret starts false,
	 * the property is always read.
	 */
	protected boolean shouldFinishOnResume() {
		boolean ret = false;
		
		if (!ret) {
			Boolean shouldFinish = (Boolean) AppProperties.getInstance().getAppProperty("clearActivityStack");
			ret = (shouldFinish != null) ? shouldFinish : false;
		}
		
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes any dialog left from before the pause.
		dismissProgressDialog();
		
		// While providerMismatch's flag stays set, each screen finishes as soon as it resumes,
		// unwinding the stack.
		if (shouldFinishOnResume())
			finish();
		else {
			//Restart the app if it was off screen too long.
			TaxiMagicApplication app = (TaxiMagicApplication) getApplication();
			
			// Otherwise the application decides whether the hidden time was too long and restarts
			// from this screen.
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
	
	/**
	 * Nulls the field even when the dialog was already hidden, so repeat calls are no-ops.
	 */
	protected void dismissProgressDialog() {
		
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			progressDialog = null;
		}
		
	}
	
	protected void showProgressDialog(String title, String message) {
		try {
			dismissProgressDialog();
			// Indeterminate and not cancelable; it closes on the next handler message, in onPause
			// or onResume, or at the next show. If show throws, for example with no window, the
			// field is reset.
			progressDialog = ProgressDialog.show(this, title, message, true, false);
		} catch (Throwable t) {
			dismissProgressDialog();
		}
	}
	
	protected void showProgressDialog(int titleID, int messageID) {
		
		showProgressDialog(getString(titleID), getString(messageID));
	}
	
	/**
	 * With at least one bookable provider and a saved pickup location, sets clearActivityStack,
	 * opens BusyScreen with message_SearchComplete and finishes. Otherwise it opens BusyScreen
	 * with message_SendSearch for a result and finishes. Both paths post the mismatch toast
	 * through the handler.
	 */
	protected void providerMismatch() {
		
		boolean reSearch = true;
		
		// An empty provider list, or no pickup location, leads to the re-search path.
		if (AppState.getInstance().getBookableProviders().size() > 0) {
			Address addy = (Address) AppProperties.getInstance().getAppProperty("pickUpLocation");
			
			if (addy != null) {
				// Makes screens below this one finish on resume through shouldFinishOnResume.
				AppProperties.getInstance().setAppProperty("clearActivityStack", true);

				Intent i = new Intent(this, BusyScreen.class);
				i.putExtra("messageInt", Constants.message_SearchComplete);
				startActivity(i);
				
				finish();
				
				Message msg = handler.obtainMessage(Constants.message_DisplayToast, getString(R.string.provider_mismatch_message));
				handler.sendMessage(msg);
				reSearch = false;
			}
		}
		
		if (reSearch) {
			Intent i = new Intent(this, BusyScreen.class);
			i.putExtra("messageInt", Constants.message_SendSearch);
			startActivityForResult(i, 0);
			
			finish();
			
			Message msg = handler.obtainMessage(Constants.message_DisplayToast, getString(R.string.provider_mismatch_message));
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * OK shows a progress dialog and sends the question request with the stored ride key. The
	 * command is given this screen's handler, so its reply closes the dialog before
	 * handleAppMessage runs. "No thanks" clears the stored key.
	 */
	public void promptUserToRateDriver() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		
		alert.setTitle(R.string.rate_driver);
		alert.setMessage(getText(R.string.would_you_rate_ride));
							
		alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgressDialog(R.string.busy, R.string.retrieving_questions);
				ServerCommand.sendCommand(new GetDriverRatingQuestionsCommand(handler,
						(String) AppProperties.getInstance().getAppProperty("rateRideNumberKey")));
			}
		});
		
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppProperties.getInstance().setAppProperty("rateRideNumberKey", "");
			}
		});
		
		try {		
			alert.show();
		} catch (WindowManager.BadTokenException bte) {
			//Do nothing.  Window has probably been destroyed.
		}		
	}
}
