/*
 * Shows the current ride's vehicle number, alternating it with a taxi logo about once a second
 * while the screen is visible. A Runnable posted on a Handler swaps the two views on each tick and
 * re-arms itself through setUpTimer. onStart starts the cycle and onStop removes pending posts.
 * onResume refreshes the vehicle number from AppState's current ride.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

public class TaxiFlaggerScreen extends TaxiMagicScreen {
	private Runnable refreshTimerTask;
	private Handler refreshTimerHandler;
	private long refreshTimerHandlerStartTime;
	/**
	 * Tracks which view is showing; it must match the visibility set on taxiImage and rideNumber.
	 */
	private boolean isImageHidden;
	private ImageView taxiImage;
	private TextView rideNumber;

	@Override
	public boolean handleAppMessage(Message msg) {
		// No messages of its own, so the parent's answer is returned unchanged.
		boolean ret = super.handleAppMessage(msg);

		if (!ret) {
			switch (msg.what) {

			default:

				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// kill the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.taxi_flagger_screen);

		rideNumber = (TextView)findViewById(R.id.flag_taxi_ride_number);
		taxiImage = (ImageView)findViewById(R.id.flagger_taxi_logo);
		// Starts with the logo hidden and the ride number shown, which is why the flag below
		// begins as true.
		taxiImage.setVisibility(View.GONE);
		isImageHidden = true;
		
		// Created during onCreate, so the Handler is bound to the main thread and the task may
		// change views.
		refreshTimerHandler = new Handler();
		refreshTimerHandlerStartTime = 0;
		// refresh timerTask starts here
		refreshTimerTask = new Runnable() {
			public void run() {
				long start = refreshTimerHandlerStartTime;
				long millis = SystemClock.uptimeMillis() - start;
				int seconds = (int) (millis / 1000);
				seconds = seconds % 60;
				// Each tick swaps the views and, through setUpTimer, queues the next tick one
				// second later.
				switchImageAndText();
				refreshTimerHandler.postAtTime(this, start + 1000);
			}
		};
	}
	
	@Override
	protected void onStart() {	
    	super.onStart();
    	setUpTimer();
	}

	@Override
	protected void onStop() {
		// onStart sets the timer up again.
		refreshTimerHandler.removeCallbacks(refreshTimerTask);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Assumes a current ride exists; a null ride would throw here.
		Ride ride = AppState.getInstance().getCurrentRide();
		rideNumber.setText(ride.getVehicleNumber());
	
	}
	
	public void switchImageAndText(){
		if(isImageHidden) {
			taxiImage.setVisibility(View.VISIBLE);
			rideNumber.setVisibility(View.GONE);
			isImageHidden = false;
		} else {
			taxiImage.setVisibility(View.GONE);
			rideNumber.setVisibility(View.VISIBLE);
			isImageHidden = true;	
		}
		// Re-arming here is what keeps the flashing going: logo at t+1s, ride number at t+2s, and
		// so on.
		setUpTimer();
	}

	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}
	
	private void setUpTimer() {
		refreshTimerHandlerStartTime = System.currentTimeMillis();
		// Removing first leaves at most one pending copy of the task, so calls from onStart and
		// from every tick do not stack up.
		refreshTimerHandler.removeCallbacks(refreshTimerTask);
		refreshTimerHandler.postDelayed(refreshTimerTask, 1000);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards only these three result codes to the caller and finishes. Other codes are
		// ignored.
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
		}

	}


}
