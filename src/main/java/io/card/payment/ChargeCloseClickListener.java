/*
 * Dialog button handler that dismisses the dialog and ends the charge screen with
 * RESULT_CHARGE_CANCELED, whichever button was pressed.
 */
package io.card.payment;

import android.content.DialogInterface;

final class ChargeCloseClickListener
  implements DialogInterface.OnClickListener
{
	private ChargeActivity activity;

  ChargeCloseClickListener(ChargeActivity chargeActivity)
  {
    this.activity = chargeActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.setResult(CardIOActivity.RESULT_CHARGE_CANCELED);
    this.activity.finish();
  }
}
