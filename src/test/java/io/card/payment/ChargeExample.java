package io.card.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.charge.ChargeServer;

/**
 * README example: an app charges two items through card.io, the card typed by hand, against the
 * local charge stand-in (which declines every charge unless told to confirm), and prints what the
 * screen then shows. Run: mvn -B test -Dtest=ChargeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChargeExample {

  @Test
  public void chargeTwoItems() throws Exception {
    // Stopping in finally frees port 443 even if a step throws.
    ChargeServer server = new ChargeServer(443); // answers for api.card.io through the JVM's hosts file
    try {
      // Amounts are in cents, so this charges 34.50 + 5.00 = 39.50 dollars.
      ChargeRequest request = new ChargeRequest(
          Arrays.asList(new ChargeableItem("Ride to the airport", 3450), new ChargeableItem("Tip", 500)), "USD", false);
      Intent start = new Intent(RuntimeEnvironment.getApplication(), CardIOActivity.class)
          .putExtra("io.card.payment.chargeRequest", request)
          .putExtra("io.card.payment.appToken", "my-app-token");
      CardIOActivity scan = Robolectric.buildActivity(CardIOActivity.class, start).setup().get();
      scan.typeButton.performClick(); // type the card instead of scanning it

      // Robolectric does not start the next activity, so the form is built from the intent the
      // scan screen recorded.
      DataEntryActivity form = Robolectric.buildActivity(DataEntryActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
      form.numberText.setText("4111 1111 1111 1111");
      // Taking the year two years ahead modulo 100 keeps the expiry valid and two digits long,
      // whatever the current year.
      form.expiryText.setText(String.format("12/%02d", (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2) % 100));
      form.cvvText.setText("123");
      form.zipText.setText("94110");
      form.doneButton.performClick();

      ChargeActivity review = Robolectric.buildActivity(ChargeActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
      review.chargeButton.performClick();
      // The charge runs off the main thread. Sleeping lets the reply arrive, and idling the main
      // looper delivers it so the dialog can close. This loop has no upper bound.
      while (review.progressDialog.isShowing()) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("Screen shows: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
    } finally {
      server.stop();
    }
  }
}
