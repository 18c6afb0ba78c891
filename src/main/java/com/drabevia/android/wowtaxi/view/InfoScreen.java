/*
 * Steps through a fixed run of info pages in a ViewFlipper using a single right-arrow button. A
 * click counter, imgNdx, tracks the page on show: each click advances the flipper until the
 * counter passes 3, and then the screen closes instead. After a configuration change the flipper
 * is set back to the page the counter names, and result codes from child screens are passed up to
 * the caller.
 */
package com.drabevia.android.wowtaxi.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

/**
 * Shows a series of info pages in a ViewFlipper; the right arrow advances
 * through them and closes the screen after the last one.
 */
public class InfoScreen extends TaxiMagicScreen implements View.OnClickListener {

	private ImageButton rightArrowButton;
	private ViewFlipper viewFlipper;
	/**
	 * Zero-based page index. Pages run from 0 to 3, and the value 4 is reached only on the click
	 * that closes the screen.
	 */
	private int imgNdx;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.info_screen);

		rightArrowButton = (ImageButton) findViewById(R.id.rightArrowButton);
		rightArrowButton.setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		imgNdx = 0;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		final int maxImgNdx = 3;
		// Clamps the counter to the last page, so a counter of 4 selects page 3.
		int imgIndex = imgNdx <= maxImgNdx ? imgNdx : maxImgNdx;
		viewFlipper.setDisplayedChild(imgIndex);
	}

	@Override
	protected boolean shouldFinishOnResume() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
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

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightArrowButton:
			imgNdx++;
			// A click on the last page, index 3, finishes the screen rather than calling showNext
			// again.
			if (imgNdx > 3) {
				this.finish();
				break;
			}
			viewFlipper.showNext();
			break;
		}
	}

}
