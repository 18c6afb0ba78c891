/*
 * Handles cancellation of a charge-screen dialog by dismissing it, reporting
 * RESULT_CHARGE_CANCELED to the caller and finishing the activity.
 */
package io.card.payment;

import android.content.DialogInterface;

final class ChargeCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
	private ChargeActivity activity; 
    ChargeCancelListener(ChargeActivity chargeActivity)
    {
        activity = chargeActivity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog)
    {
        dialog.dismiss();
        activity.setResult(CardIOActivity.RESULT_CHARGE_CANCELED);
        activity.finish();
    }
}
