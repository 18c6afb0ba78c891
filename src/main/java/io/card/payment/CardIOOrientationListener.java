/*
 * Turns raw device rotation in degrees from the orientation sensor, sampled at UI rate, into one
 * of four snapped angles and pushes them into the owning activity. Each band is 30 degrees wide
 * around 0, 90, 180 and 270. Readings between bands leave the activity's state untouched, so small
 * wobbles near a boundary do not flip the layout.
 */
package io.card.payment;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

final class CardIOOrientationListener extends OrientationEventListener {
	private CardIOActivity activity;

	CardIOOrientationListener(CardIOActivity cardIOActivity, Context context,
			int delay) {
		super(context, SensorManager.SENSOR_DELAY_UI);
		activity = cardIOActivity;
	}

	@Override
	public final void onOrientationChanged(int orientation) {
		// Negative readings such as OrientationEventListener.ORIENTATION_UNKNOWN, reported for
		// example when the device lies flat, are ignored.
		if (orientation >= 0) { // phone orientation reported in degrees

			// -1 means no band matched, e.g. a reading of 45 falls between bands and keeps the
			// current orientation.
			int newOrientation = -1;
			if ((orientation < 15) || (orientation > 345)) {
				newOrientation = 0;
				// activity.orientation gets its own code per band (0 gives 1, 90 gives 4, 270
				// gives 3, 180 gives 2) and is written even when the snapped angle has not
				// changed.
				activity.orientation = 1;
			}
			else if ((orientation > 75) && (orientation < 105)) {
				newOrientation = 90;
				activity.orientation = 4;
			}
			else if ((orientation > 255) && (orientation < 285)) {
				newOrientation = 270;
				activity.orientation = 3;
			} // top of the phone pointing down
			else if ((orientation > 165) && (orientation < 195)) {
				newOrientation = 180;
				activity.orientation = 2;
			}
			// updateOrientation runs only when the band actually changes, so 10 followed by 350
			// triggers it once.
			if ((newOrientation >= 0)
					&& (newOrientation != activity.currentOrientation)) {
				activity.updateOrientation(newOrientation);
			}
		}
	}
}
