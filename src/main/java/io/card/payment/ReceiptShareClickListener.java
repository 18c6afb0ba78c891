/*
 * Builds a plain-text receipt from the completed charge: its message, one line per item, the
 * request total and the charge id as the order number. It then offers the receipt through the
 * system chooser as a SEND intent with a subject that holds the current date and time. The
 * activity's chargeResult and its chargeRequest must both be non-null when the button is tapped.
 */
package io.card.payment;

import android.content.Intent;
import android.view.View;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;

final class ReceiptShareClickListener
  implements View.OnClickListener
{
  private ChargeCompletionActivity activity;

  ReceiptShareClickListener(ChargeCompletionActivity chargeCompletionActivity)
  {
    activity = chargeCompletionActivity;
  }

  @Override
  public final void onClick(View view)
  {
    String receipt = activity.chargeResult.message + "\n\nItems:\n------\n";
    Iterator iterator = activity.chargeResult.chargeRequest.getItems().iterator();
    while (iterator.hasNext())
    {
      Chargeable chargeable = (Chargeable)iterator.next();
      // Amounts are cents divided by 100 and formatted in the default locale's currency, e.g. 250
      // becomes 2.50.
      receipt = receipt + chargeable.chargeDescription() + ": " + NumberFormat.getCurrencyInstance().format(chargeable.chargeCents() / 100.0F) + "\n";
    }
    final String body = receipt + "============\nTotal: " + NumberFormat.getCurrencyInstance().format(activity.chargeResult.chargeRequest.totalCents() / 100.0F) + "\n\n" + "Order Number: " + activity.chargeResult.getChargeId() + "\n\n";
    final Intent emailIntent = new Intent("android.intent.action.SEND");
    emailIntent.putExtra("android.intent.extra.SUBJECT", "card.io receipt (" + new Date().toString() + ")");
    emailIntent.putExtra("android.intent.extra.TEXT", body);
    emailIntent.setType("text/plain");
    activity.startActivity(Intent.createChooser(emailIntent, "Send Receipt via..."));
  }
}
