package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
import android.view.WindowManager.BadTokenException;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.service.GetDriverRatingQuestionsCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.util.MessageListener;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;

@SuppressWarnings("deprecation")
public class TaxiMagicTabScreen extends TabActivity implements MessageListener
{
	private static final String TAG = TaxiMagicTabScreen.class.getSimpleName();

	/**
     * the progress dialog that appears while waiting for an action to occur
     */
    protected ProgressDialog progressDialog;
    
    /**
     * Every message first dismisses any progress dialog, so a reply from a server command always
     * clears the busy indicator before the reply is acted on.
     */
    protected final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			handleAppMessage(msg);
		}
	};
    
    //Google analytics variable
    GoogleAnalyticsTracker tracker; 
    
    /**
     * Returns true when the message was handled here. Returns false for unknown messages and for
     * exit or restart, where the activity is finishing. DeviceNotAuthed also finishes but returns
     * true.
     */
    @Override
    public boolean  handleAppMessage(Message msg) 
    {
        boolean ret = true;
        
        switch (msg.what)
        {
            case Constants.message_DisplayErrors:
                displayAlert(msg.obj);
                break;

            case Constants.message_DisplayToast:
                String toastMessage = (String)msg.obj;
                Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
                break;

            case Constants.message_ExitApplication:
                setResult(Constants.RESULT_CODE_EXIT);
                finish();	
                ret = false;
                break;
                
            case Constants.message_Restart:
            	setResult(Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK);
                finish();
                ret = false;
                break;
                
            // no connection found
            case Constants.message_NoResults:
				// Connection and server failures are posted again as DisplayErrors rather than
				// shown directly, so every error alert takes the same path and passes through the
				// handler once more.
				Message message = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.network_error));
				handler.sendMessage(message);
	            break; 
	        
	        // server having problem
            case Constants.message_UnableToReachServer:
				message = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.server_unavailable));
				handler.sendMessage(message);
	            break;
            case Constants.message_OperationFailed: 
            	message = handler.obtainMessage(Constants.message_DisplayErrors, getString(R.string.operation_failed));
				handler.sendMessage(message);
				break;   
               
            case Constants.message_ratingQuestionsRetrieved:
            	Intent i = new Intent(this, RateDriverScreen.class);
                startActivityForResult(i, 0);
                break;
                
            case Constants.message_RateDriverPushNotificationReceived:
                promptUserToRateDriver();
            	break; 
            case Constants.message_enableView:
                // msg.obj must be an Integer view id; an id not found in this activity's views is
                // ignored.
                Integer id = (Integer)msg.obj;
                View v = findViewById(id);
                if (v != null)
                	v.setEnabled(true);
                break;
    	        
            case Constants.message_showRatingThankyou:
            	TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
                // The title and message keys set here must match the ones the DisplayAlert case
                // reads back.
                msg = handler.obtainMessage(Constants.message_DisplayAlert);
                Bundle b = new Bundle();
                b.putString("title", taxiMagicApplication.getString(R.string.rating_recorded));
                b.putString("message", taxiMagicApplication.getString(R.string.rating_thanks));
        		msg.setData(b);
        		handler.sendMessage(msg);
                
    	        break;  
    	        
            case Constants.message_DisplayAlert:
            	// Reads the "title" and "message" keys written by the showRatingThankyou case or
            	// by any other sender of DisplayAlert.
            	Bundle bundle = msg.getData();
               	String title = bundle.getString("title");
            	String alertMessage = bundle.getString("message");
            	displayAlert(title, alertMessage);
            	break;
            	
            case Constants.message_DeviceNotAuthed:
                setResult(Constants.RESULT_CODE_START_OVER);
            	finish();
                break;
                
            default:
                ret = false;
                break;
        }
        
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        //Google Analytics Code
        tracker = GoogleAnalyticsTracker.getInstance();
        // The analytics session opened here is closed by stopSession in onDestroy.
        tracker.startNewSession("UA-XXXXXXXX-X", Constants.TaxiMagicGoogleAnalyticsTimer, this);
        tracker.trackPageView(this.getClass().getSimpleName());
        
        TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
        // Added here and removed in onDestroy; while registered, the application holds a reference
        // to this activity.
        taxiMagicApplication.addMessageListener(this);
    }
    
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// The Flurry session is opened in onStart and ended in onStop, so it covers only the time
    	// the activity is visible.
    	FlurryAgent.onStartSession(this, this.getResources().getString(R.string.cur_flurry_apikey));
    }
    
        @Override
        protected void onRestart(){
        	super.onRestart();
        }
              
        @Override
        protected void onSaveInstanceState(Bundle savedInstanceState) {
          // Save UI state changes to the savedInstanceState.
    	  // This bundle will be passed to onCreate if the process is
          // killed and restarted.
        	super.onSaveInstanceState(savedInstanceState);
        }
        
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
          // Restore UI state from the savedInstanceState.
          // This bundle has also been passed to onCreate.
        	super.onRestoreInstanceState(savedInstanceState);
        }    
        
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            
            TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
            // Every focus gain and loss is passed to the application as a visibility change.
            taxiMagicApplication.onVisibilityChanged(hasFocus);
        }
        
        @Override
        protected void onStop() {
          // The activity is no longer visible 
        FlurryAgent.onEndSession(this);
          super.onStop();
        }
        
    @Override
    protected void onDestroy() 
    {
        TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
        // Unregistered before super.onDestroy so no further application messages reach a destroyed
        // activity.
        taxiMagicApplication.removeMessageListener(this);
        tracker.stopSession();
        super.onDestroy();
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		addOptionsMenu(menu);
		return true;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) 
	{
		// Exit and clear-stack results are handed on to this activity's caller before it finishes,
		// so each activity in the stack closes in turn. CLOSE_ACTIVITY finishes only this one, and
		// any other code leaves it running.
		switch (resultCode)
		{
		case Constants.RESULT_CODE_EXIT:
		case Constants.RESULT_CODE_CLEAR_ACTIVITY_STACK:
			setResult(resultCode);
			// Fall through
			
		case Constants.RESULT_CODE_CLOSE_ACTIVITY:
			finish();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean ret = true;
    	
         switch (item.getItemId())
         {
        case R.id.menu_restart:
         {
        	 TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
     		 taxiMagicApplication.reStart(this);
        	 break;
          }  	
         case R.id.menu_exit:
         {
        	 TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
     		 taxiMagicApplication.exitApplication();
        	 break;
          }
         default:
             ret = false;
             break;
         }

         return ret;
    }
    
	protected void addOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.standard_menu , menu);		
	}
    
	/**
	 * General purpose method to display an alert message to the user.
	 * @param title	title of the alert
	 * @param message	message that will be displayed in the alert
	 */
	protected void displayAlert(String title, Object message) 
	{
		// message must be non-null, because its toString() becomes the alert text.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView mtv = new TextView(this);
        mtv.setText(message.toString());
        mtv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mtv.setTextSize(18);
        mtv.setTextColor(Color.WHITE);
        
        builder.setView(mtv);
        
        AlertDialog alert = builder.create();
        
        alert.setTitle(title);
        
        alert.setButton(getString(R.string.ok), 
        		new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int which) 
        			{
        			}
        		});   
        
        // show() throws BadTokenException when this activity's window is no longer valid, for
        // example after finish. In that case the alert is simply dropped.
        try{
        	alert.show();
        }catch (BadTokenException e) {
        	// Do Nothing Dont Show the Dialog
        }        
    }
	
	/**
	 * General purpose method to display an alert message to the user.
	 * @param text	message that will be displayed in the alert
	 */
	protected void displayAlert(Object text) 
	{
		displayAlert(getString(R.string.error), text);   
    }
    
	/**
	 * General purpose method to display an alert message to the user.
	 * @param msgID	id of the message that will be displayed in the alert
	 */
	protected void displayAlert(int msgID) 
	{
        displayAlert(getString(R.string.error), getString(msgID));   
    }
    
    /**
     * Method to ensure that the activity should return immediately after it has
     * been resumed.  This condition occur when another activity is modal and if
     * it ended must finish the activity and return back to the calling class
     * @return true if the activity stack has been flagged as cleared
     */
    protected boolean shouldFinishOnResume()
	{
    	boolean ret = false;
		// check to see if this activity should finish immediately
    	if (ret == false)
    	{
    		// Only a stored Boolean true finishes the activity. A missing property or false keeps
    		// it.
    		Boolean shouldFinish = (Boolean) AppProperties.getInstance().getAppProperty("clearActivityStack");
    		if (shouldFinish != null && shouldFinish == true)
    		{
    			ret = true;
    		}
    		else
    		{
    			ret = false;
    		}
    	}
    	
    	return ret;
	}
    
    @Override
	protected void onResume() 
	{
		super.onResume();
		// Clears any progress dialog left over from before the pause.
		dismissProgressDialog();
		
			if (shouldFinishOnResume())
		{
				finish();
		}
		else
		{
			TaxiMagicApplication taxiMagicApplication = (TaxiMagicApplication)getApplication();
			// The hidden-too-long restart is checked only when the activity is not already
			// finishing.
			if (taxiMagicApplication.wasHiddenTooLong())
			{
				taxiMagicApplication.reStart(this);
			}
		}
	}

	@Override
	protected void onPause() 
    {
		super.onPause();
  		// Dismissed on pause so the dialog does not outlive the visible window.
  		dismissProgressDialog();
    }

    /**
     * Dismiss the progress dialog
     */
	protected void dismissProgressDialog() 
	{
        if (progressDialog != null)
        {
        	if (progressDialog.isShowing())
        		progressDialog.dismiss();
        	
        	// The reference is cleared even if the dialog was not showing, so the next show always
        	// starts from null.
        	progressDialog = null;
        }
	}
	
	/**
	 * display a progress dialog with the provided title and message text
	 * @param title	title of the dialog
	 * @param message	text to display
	 */
	protected void showProgressDialog(String title, String message) 
	{
		try
		{
			// make sure a dialog doesn't already exist
			dismissProgressDialog();
			// Indeterminate and not cancelable: the user cannot close it. Only a handler message,
			// onPause, onResume or another show removes it.
			progressDialog = ProgressDialog.show(this, title, message, true, false);
		}
		catch(Throwable t)
		{
			// If showing fails, no half-created dialog reference is kept.
			dismissProgressDialog();
		}
	}

	protected void showProgressDialog(int titleId, int messageId)
	{
		showProgressDialog(getString(titleId), getString(messageId));
	}
	
    public void promptUserToRateDriver()
    {
        AlertDialog alert = (new AlertDialog.Builder(this)).create();
        alert.setTitle(R.string.rate_driver);
        alert.setMessage(getText(R.string.would_you_rate_ride));
        // Accepting shows the progress dialog and sends the questions command with this handler.
        // The reply dismisses the dialog, and ratingQuestionsRetrieved opens RateDriverScreen.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	// display a progress dialog immediately as request questions command is being sent
                    	showProgressDialog(R.string.busy, R.string.retrieving_questions);
                    	
                    	// send request for rate ride questions because the users wants to rate the driver
                    	ServerCommand.sendCommand(new GetDriverRatingQuestionsCommand(handler, (String)AppProperties.getInstance().getAppProperty("rateRideNumberKey")));
                    }
                });
        // Declining clears the stored rateRideNumberKey to an empty string.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_thanks), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // user doesn't want to rate the driver so just clear the rate ride number key
                        AppProperties.getInstance().setAppProperty("rateRideNumberKey", "");
                    }
                });
        
        try{
            alert.show();
        }catch (BadTokenException e) {
        	// Do Nothing Dont Show the Dialog
        }
    }
}
