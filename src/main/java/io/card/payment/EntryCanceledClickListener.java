/*
 * Dialog button handler that dismisses the dialog and ends the charge screen with
 * RESULT_ENTRY_CANCELED, whichever button was pressed.
 */
package io.card.payment;

import android.content.DialogInterface;

final class EntryCanceledClickListener
  implements DialogInterface.OnClickListener
{
  private ChargeActivity activity;

  EntryCanceledClickListener(ChargeActivity chargeActivity)
  {
    this.activity = chargeActivity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.activity.setResult(CardIOActivity.RESULT_ENTRY_CANCELED);
    this.activity.finish();
  }
}
