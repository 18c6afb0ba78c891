package com.drabevia.android.wowtaxi.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drabevia.android.rclibrary.model.PaymentMethod;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

import java.util.ArrayList;

/**
 * Lists the current user's payment methods as buttons, followed by an add-card button. The choice
 * is reported through the handler after the dialog is dismissed.
 */
public class ChangePaymentDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    private Handler handler;
    private ViewGroup paymentTypes;
    private ArrayList<PaymentMethod> paymentMethods;
    
    /**
     * Payment buttons use their list index as id, so this id stays distinct only while the user
     * has fewer than 1000 payment methods.
     */
    private final int addCardId = 1000;

	public ChangePaymentDialog(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
        setContentView(R.layout.change_payment_dialog);
        
        paymentTypes = (ViewGroup) findViewById(R.id.paymentTypes);
        
        User user = AppState.getInstance().getCurrentUser();
        
        // PAYMENT METHODS LISTING
        // create the layout params to be applied to all rows added dynamically
        // to the scrolling area
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A null list produces a dialog containing only the add-card button.
        paymentMethods = user.getPaymentMethods();
        if (paymentMethods != null) {
            int length = paymentMethods.size();
            
            for (int ndx = 0; ndx < length; ndx++) {
                // create a button for each payment method
                PaymentMethod paymentMethod = paymentMethods.get(ndx);

                // create a button that contains the description of the payment
                // method
                Button buttonView = new Button(context);
                // The button id is the index into paymentMethods, which onClick uses to map the
                // click back to a method.
                buttonView.setId(ndx);
                buttonView.setText(paymentMethod.changePaymentString());
                buttonView.setOnClickListener(this);
                
                // add the button to the container
                paymentTypes.addView(buttonView, p);
            }
        }
        
        // ADD NEW CARD
        Button buttonView = new Button(context);
        buttonView.setText(R.string.add_card);
        buttonView.setId(addCardId);
        buttonView.setOnClickListener(this);
        paymentTypes.addView(buttonView, p);
	}
	
	@Override
	public void onClick(View v) {
	    switch (v.getId()){
	    case addCardId:
	        dismiss();
	        handler.sendEmptyMessage(Constants.message_AddCard);
            break;
	    default:
	        // set payment method on current ride object
	        int ndx = v.getId();
	        int length = paymentMethods.size();

	        // Ids at or past the list size are ignored. The ride is updated before the message is
	        // sent, so the handler sees the new payment method.
	        if (ndx < length){
	            Ride ride = AppState.getInstance().getCurrentRide();
	            PaymentMethod paymentMethod = paymentMethods.get(ndx);
	            ride.setPaymentMethod(paymentMethod);

	            dismiss();
	            // ask the server to update the payment method associated with the ride
	            handler.sendEmptyMessage(Constants.message_UpdatePaymentMethod);
	        }

	        break;
	    }
	} 
}
