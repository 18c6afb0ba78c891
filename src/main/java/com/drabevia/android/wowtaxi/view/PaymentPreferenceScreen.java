/*
 * Offers two ways to pay for the current ride and sends each choice to the next step. The card
 * button opens AddCardScreen. The cash button shows a busy dialog and sends a PaymentMethodCommand
 * on the screen's handler, and a later PaymentMethodsRetrieved message opens ConfirmScreen. Every
 * child screen is started with request code 0, and onActivityResult passes three result codes back
 * up the stack so that this screen closes along with its children.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drabevia.android.rclibrary.service.PaymentMethodCommand;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

/** 
 * Allow the user to choose a payment method.
 */
public class PaymentPreferenceScreen extends TaxiMagicScreen implements View.OnClickListener {

	private static final String TAG = PaymentPreferenceScreen.class.getSimpleName();
	
	private Button ccButton;
	private Button cashButton;
	private ImageButton infoButton;
	
	/********************************
	 * TaxiMagicScreen Methods
	 ********************************/
	
	@Override
	public boolean handleAppMessage(Message msg) {
		// The base class gets the message first. This screen acts only on messages it left
		// unhandled, and returning true marks the message as consumed.
		boolean ret = super.handleAppMessage(msg);
		
		if(!ret) {
			switch(msg.what) {
				case Constants.message_PaymentMethodsRetrieved: {
					Intent i = new Intent(this, ConfirmScreen.class);
					startActivityForResult(i, 0);
					
					ret = true;
				} break;
				
				default:
					break;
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
        
        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.payment_preference_screen);
    	
    	ccButton = (Button) findViewById(R.id.payWithCCButton);
    	cashButton = (Button) findViewById(R.id.payWithCashButton);
    	infoButton = (ImageButton) findViewById(R.id.infoButton);
    	
    	ccButton.setOnClickListener(this);
    	cashButton.setOnClickListener(this);
    	infoButton.setOnClickListener(this);
    	
    	// Expects AppState to already hold a current ride, because its fee string is read straight
    	// away to fill the description format.
    	TextView payThroughApp = (TextView)findViewById(R.id.pay_through_taxi_magic_description_text_view);
    	
    	// Build the "Fast, secure..." description using the fee amount in the current ride
    	payThroughApp.setText(String.format(getString(R.string.fast_secure_ereceipt_description_format), AppState.getInstance().getCurrentRide().getFeeString()));
    	    	
    	Resources res = getResources();
		// When AppState asks for the alternate branding, the title bar, the button bar and both
		// payment buttons get its backgrounds; otherwise the layout's defaults stay.
		if (AppState.getInstance().showHeinekenBranding()) {
			this.findViewById(R.id.titleBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
			this.findViewById(R.id.buttonBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
			 
			 this.findViewById(R.id.payWithCCButton).setBackgroundResource(R.layout.app_button_heineken);
			 this.findViewById(R.id.payWithCashButton).setBackgroundResource(R.layout.app_button_heineken);
		}
    }
	
	/********************************
	 * OnClickListener Methods
	 ********************************/

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.payWithCCButton: {
				Intent i = new Intent(this, AddCardScreen.class);
				this.startActivityForResult(i, 0);
			} break;
			
			case R.id.payWithCashButton: {
				// The busy dialog stays up while the server request runs, and the reply comes back
				// as a message through handleAppMessage.
				showProgressDialog(R.string.busy, R.string.please_wait);
				ServerCommand.sendCommand(new PaymentMethodCommand(handler));
			} break;
			
			case R.id.infoButton: {
				Intent i = new Intent(this, InfoScreen.class);
				this.startActivityForResult(i, 0);
			} break;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code matters here, because every child is started with request code 0.
		// Each of these three codes is copied to this screen's own result before it finishes, so a
		// start-over, a booked ride or a server change unwinds through it. Any other code, such as
		// coming back from InfoScreen, leaves this screen showing.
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
