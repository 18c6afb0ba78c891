/*
 * Lets the rider pick a pickup time from a wheel holding "now" plus 72 later slots, all built from
 * the `now` given to the constructor. onCreate fills the list once. onClick turns the wheel
 * position into a message_SetRideDate message for the handler: a Calendar for a later slot, or
 * null for "now". Cancel closes the dialog without sending anything.
 */
package com.drabevia.android.wowtaxi.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.rclibrary.view.wheelview.WheelView;
import com.drabevia.android.rclibrary.view.wheelview.adapters.ListWheelAdapter;
import com.drabevia.android.wowtaxi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ChangePickupTimeDialog extends AlertDialog implements View.OnClickListener 
{
	private WheelView wheel;
	
	private List<PickupTime> times = new ArrayList<PickupTime>();
    private Context context;
    private Handler handler;
    /**
     * Reused by onCreate to compute each slot, then by onClick to carry the selected time.
     */
    private Calendar calendar;
    private java.util.Date now;
    
	public ChangePickupTimeDialog(Context context, Handler handler, java.util.Date now) 
	{
		super(context);
		
		this.context = context;
		this.handler = handler;
		this.now = now;
		
		calendar = Calendar.getInstance();
		calendar.setTime(now);
	}

	@Override
	public void onCreate(Bundle instance) 
	{
		super.onCreate(instance);
        setContentView(R.layout.change_pickup_time_dialog);
        
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        Button okButton = (Button)findViewById(R.id.okButton);
        
        wheel = (WheelView)findViewById(R.id.pickupTimeWheel);
        
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        
        String label = context.getString(R.string.now);
        // The "now" entry has time 0, which onClick maps to a null result.
        times.add(new PickupTime(label, 0));
        
        Date rideDate;
        for (int ndx = 0; ndx < 72; ndx++)
        {
        	// Slots start 30 minutes after now in 15-minute steps: ndx 0 gives 1800 s, and ndx 71
        	// gives (71*15+30)*60 = 65700 s, which is 18h15m ahead.
        	int addSecs = ((ndx * 15) + 30) * 60;
        	// set the calendar time to "Now"
        	calendar.setTime(now);
        	calendar.add(Calendar.SECOND, addSecs);
        	
        	rideDate = calendar.getTime();
        	long rideMills = rideDate.getTime();

            String day;
            
        	// Only the weekday is compared. The last slot is at most 18h15m away, so a different
        	// weekday can only be the next day.
        	if (rideDate.getDay() == now.getDay())
        	{
        		day = context.getString(R.string.today);
        	}
        	else
        	{
        		day = context.getString(R.string.tomorrow);
        	}
        	
        	label = day + " " + context.getString(R.string.at) + " " + DateFormat.format("h:mma", rideDate).toString();
            times.add(new PickupTime(label, rideMills));
        }
        
		ListWheelAdapter<PickupTime> adapter = new ListWheelAdapter<PickupTime>(getContext(), R.layout.wheel_view, times);
        wheel.setVisibleItems(5);
        wheel.setViewAdapter(adapter);
	}

	@Override
	public void onClick(View view) 
	{
		Calendar result = null;
    	Message message;
		switch (view.getId())
		{
			case R.id.cancelButton:
				break;
				
			case R.id.okButton:
				
				// The wheel index maps straight into times, where index 0 is the "now" entry.
				int ndx = wheel.getCurrentItem();
				PickupTime pickupTime = times.get(ndx);
				
				// A time of 0 or less marks the "now" entry, which is reported as a null Calendar.
				if (pickupTime.time <= 0)
				{
					result = null; 
				}
				else
				{
					result = calendar; // reuse the calendar object to hold the selected pickup time
	            	result.setTimeInMillis(pickupTime.time);
				}
				
				message = this.handler.obtainMessage(Constants.message_SetRideDate, result);
				this.handler.sendMessage(message);
				
				break;
		}
		
		// dismiss the dialog
		dismiss();
	}
	
	/**
	 * Pairs the text shown on the wheel, through toString, with an epoch-millisecond time; 0 means
	 * "now".
	 */
	private class PickupTime 
	{
	    String label;
	    long time;
	    
	    PickupTime (String label, long time)
	    {
	    	this.label = label;
	    	this.time = time;
	    }
	    
	    public String toString()
	    {
	    	return this.label;
	    }
	}
}
