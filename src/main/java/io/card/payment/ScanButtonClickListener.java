/*
 * Handles a button on the scanning screen by finishing the activity with its own launch intent,
 * after setting the entry method to "camera view button" when entry info is present.
 */
package io.card.payment;

import android.content.Intent;
import android.view.View;

final class ScanButtonClickListener
  implements View.OnClickListener
{
  private CardIOActivity activity;

  ScanButtonClickListener(CardIOActivity cardIOActivity)
  {
    this.activity = cardIOActivity;
  }

  @Override
  public final void onClick(View view)
  {
    Intent intent = this.activity.getIntent();
    if (this.activity.entryInfo != null)
      this.activity.entryInfo.entryMethod = "camera view button";
    activity.finishWithIntent(intent);
  }
}
