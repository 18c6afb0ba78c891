/*
 * Starts a charge when the pay button is tapped. It disables the button so it cannot be tapped
 * again, then takes the passive provider's last known location if there is one. It stops the
 * activity's location updates and drops its location manager, hands the token, request, card and
 * possibly null location to the flow controller, and shows a progress dialog.
 */
package io.card.payment;

import android.app.ProgressDialog;
import android.location.Location;
import android.util.Log;
import android.view.View;

final class ChargeButtonClickListener
  implements View.OnClickListener
{
  private ChargeActivity activity;

  ChargeButtonClickListener(ChargeActivity chargeActivity)
  {
    activity = chargeActivity;
  }

  @Override
  public final void onClick(View view)
  {
	  Location location = null;
    this.activity.chargeButton.setEnabled(false);
    if (this.activity.locationManager != null)
    {
      if (this.activity.locationManager.isProviderEnabled("passive"))
    	  location = this.activity.locationManager.getLastKnownLocation("passive");
      else{
    	  Log.w("ChargeActivity", "no passive location proivder!!");
      }if (location == null){
        Log.e("ChargeActivity", "null location!!");
      }
      activity.locationManager.removeUpdates(this.activity.locationListener);
      // With the manager nulled, any later click skips this block and submits with a null
      // location.
      this.activity.locationManager = null;
    }
    activity.flowController.submitCharge(this.activity, this.activity.appToken, this.activity.request, this.activity.creditCard, location);
    this.activity.progressDialog = ProgressDialog.show(this.activity, null, "Processing...", true);
  }
}
