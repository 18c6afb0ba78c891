/*
 * Runs the card.io charge flow under Robolectric against a ChargeServer on port 443, created
 * before each test and stopped after it. Robolectric does not start the next screen by itself, so
 * each test builds it from the intent the previous screen started. The tests cover typing or
 * scanning a card, the declined-charge dialog and its result codes, a confirmed charge with its
 * broadcast, receipt and returned result, and when the review screen listens for location.
 */
package io.card.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import standin.camera.CardScanner;
import standin.charge.ChargeServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChargeFlowTest {

  /**
   * Read once per class load; expiry dates use YEAR + 2 so they always fall inside the accepted
   * range.
   */
  static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
  private ChargeServer server;

  @Before
  public void startServer() throws Exception {
    server = new ChargeServer(443);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /**
   * The two items come to 1250 + 250 = 1500 cents, which is the $15.00 the receipt test expects.
   */
  static Intent launch() {
    return new Intent().putExtra("io.card.payment.appToken", "app-token").putExtra("io.card.payment.chargeRequest",
        new ChargeRequest(Arrays.asList(new ChargeableItem("Ride", 1250), new ChargeableItem("Tip", 250)), "USD", false));
  }

  /** Taps "Charge card" on a Review screen and waits for the stand-in's answer. */
  static ChargeActivity charge(Intent intent) throws InterruptedException {
    ChargeActivity review = Robolectric.buildActivity(ChargeActivity.class, intent).setup().get();
    review.chargeButton.performClick();
    // Sleeping gives the request thread time to run, and idling the main looper runs the answer
    // posted back to it. The loop stops when the progress dialog closes or after 3000 rounds of 10
    // ms (about 30 s), and it returns the screen either way.
    for (int i = 0; i < 3000 && review.progressDialog.isShowing(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return review;
  }

  @Test
  public void typedCardIsDeclinedAndTheDialogEndsTheReview() throws Exception {
    CardIOActivity scan = Robolectric.buildActivity(CardIOActivity.class, launch()).setup().get();
    scan.typeButton.performClick();
    DataEntryActivity entry = Robolectric.buildActivity(DataEntryActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
    entry.numberText.setText("4111111111111111");
    entry.expiryText.setText(String.format("12/%02d", (YEAR + 2) % 100));
    entry.cvvText.setText("123");
    entry.zipText.setText("94110");
    entry.doneButton.performClick();
    Intent reviewIntent = shadowOf(entry).getNextStartedActivity();
    // The form records that the card was typed after the camera screen's button was pressed.
    assertEquals("camera view button", ((ChargeRequest) reviewIntent.getParcelableExtra("io.card.payment.chargeRequest")).manualEntryReason);

    // Each pair gives a dialog button and the result code the review screen is expected to finish
    // with after it is pressed.
    int[][] buttonResults = { { DialogInterface.BUTTON_NEGATIVE, CardIOActivity.RESULT_ENTRY_CANCELED },
        { DialogInterface.BUTTON_POSITIVE, CardIOActivity.RESULT_CHARGE_CANCELED } };
    for (int[] buttonResult : buttonResults) {
      // The same intent builds a new review screen for each round, so every button is tested
      // against its own declined charge.
      ChargeActivity review = charge(reviewIntent);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Whoops!", shadowOf(dialog).getTitle());
      assertEquals("Your card was declined", shadowOf(dialog).getMessage());
      dialog.getButton(buttonResult[0]).performClick();
      // Idling runs the work posted by the click before the result code and finishing state are
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(buttonResult[1], shadowOf(review).getResultCode());
      assertTrue(review.isFinishing());
    }
  }

  @Test
  public void confirmedChargeShowsTheReceiptAndAnswersTheCaller() throws Exception {
    // Without this the server declines, as the typed-card test shows.
    server.confirmCharges(true);
    // Passing a scanResult goes straight to review and skips the scan and form screens.
    ChargeActivity review = charge(launch().putExtra("io.card.payment.scanResult", new CreditCard("4111111111111111", 12, YEAR + 2, "123", "94110")));
    Intent completionIntent = shadowOf(review).getNextStartedActivity();
    assertTrue(review.isFinishing());
    Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals("io.card.payment.chargeCompleted", broadcast.getAction());
    assertEquals(ChargeStatus.CHARGE_CONFIRMED, ((ChargeResult) broadcast.getParcelableExtra("io.card.payment.chargeResult")).getChargeStatus());

    ChargeCompletionActivity completion = Robolectric.buildActivity(ChargeCompletionActivity.class, completionIntent).setup().get();
    // The layout is checked by child position: 1 is the message, 2 finishes the flow and 3 shares
    // the receipt.
    ViewGroup screen = (ViewGroup) ((ViewGroup) completion.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Charged $15.00 to your card", ((TextView) screen.getChildAt(1)).getText().toString());
    screen.getChildAt(3).performClick();
    // The share button starts a chooser, and the intent it wraps holds the receipt text.
    Intent send = shadowOf(completion).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The receipt lists each item's cents as dollars, the total, and ch_1, the charge id from the
    // server's first charge.
    assertEquals("Charged $15.00 to your card\n\nItems:\n------\nRide: $12.50\nTip: $2.50\n============\nTotal: $15.00\n\nOrder Number: ch_1\n\n",
        send.getStringExtra(Intent.EXTRA_TEXT));
    screen.getChildAt(2).performClick();
    assertEquals(CardIOActivity.RESULT_CHARGE_COMPLETE, shadowOf(completion).getResultCode());
    ChargeResult result = shadowOf(completion).getResultIntent().getParcelableExtra("io.card.payment.chargeResult");
    assertEquals("ch_1 CHARGE_CONFIRMED", result.getChargeId() + " " + result.getChargeStatus());
  }

  @Test
  public void reviewListensForLocationOnlyWhileStarted() {
    ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    ActivityController<ChargeActivity> review = Robolectric.buildActivity(ChargeActivity.class,
        launch().putExtra("io.card.payment.scanResult", new CreditCard("4111111111111111", 12, YEAR + 2, "123", "94110"))).setup();
    // setup() registers one listener, stopping the screen removes it and starting it again adds it
    // back, so updates only arrive while the screen is started.
    assertEquals(1, locations.getLocationUpdateListeners().size());
    review.pause().stop();
    assertEquals(0, locations.getLocationUpdateListeners().size());
    review.restart().start().resume();
    assertEquals(1, locations.getLocationUpdateListeners().size());
  }

  @Test
  public void scannedCardOpensTheFormWithIt() {
    // Sets the card the scanner will report, so the scan screen finds it after the 300 ms of
    // idling below.
    CardScanner.holdCard("378282246310005");
    CardIOActivity scan = Robolectric.buildActivity(CardIOActivity.class, launch()).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertTrue(scan.isFinishing());
    DataEntryActivity entry = Robolectric.buildActivity(DataEntryActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
    // The scanned number reaches the form already grouped 4-6-5.
    assertEquals("3782 822463 10005", entry.numberText.getText().toString());
    entry.cancelButton.performClick();
    assertEquals(CardIOActivity.RESULT_ENTRY_CANCELED, shadowOf(entry).getResultCode());
  }
}
