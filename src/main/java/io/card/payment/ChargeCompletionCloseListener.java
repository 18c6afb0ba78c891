/*
 * Close button handler on the charge completion screen that hands all closing work to the
 * activity's finishWithResult.
 */
package io.card.payment;

import android.view.View;

final class ChargeCompletionCloseListener
  implements View.OnClickListener
{
	private ChargeCompletionActivity activity; 
  ChargeCompletionCloseListener(ChargeCompletionActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view)
  {
    this.activity.finishWithResult();
  }
}
