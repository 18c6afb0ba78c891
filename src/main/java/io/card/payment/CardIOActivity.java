package io.card.payment;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import standin.camera.CardScanner;

/**
 * Camera scan screen. The caller starts it for a result with the extras
 * "io.card.payment.chargeRequest" and "io.card.payment.appToken". A recognised card, or the button
 * to type the card instead, moves on to DataEntryActivity, which takes over the caller's result.
 */
public class CardIOActivity extends Activity implements CardScanner.Listener {

  /**
   * RESULT_FIRST_USER is 1, so these codes are 1, 2 and 3, clear of RESULT_OK (-1) and
   * RESULT_CANCELED (0).
   */
  public static final int RESULT_CHARGE_COMPLETE = RESULT_FIRST_USER;
  public static final int RESULT_CHARGE_CANCELED = RESULT_FIRST_USER + 1;
  public static final int RESULT_ENTRY_CANCELED = RESULT_FIRST_USER + 2;

  /**
   * Image of the last recognised card, kept for the next screen.
   */
  static Bitmap scanBitmap;

  // 1 = 0 degrees, 2 = 180, 3 = 270, 4 = 90 (set by CardIOOrientationListener)
  int orientation = 1;
  /**
   * Degrees, as passed to updateOrientation.
   */
  int currentOrientation;
  CardScanner scanner;
  CreditCard scanResult;
  EntryInfo entryInfo = new EntryInfo();

  Button typeButton;
  private TextView guide;
  private CardIOOrientationListener orientationListener;
  private LocationManager locationManager;
  private LocationListener locationListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    LinearLayout rootLinearLayout = new LinearLayout(this);
    rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
    rootLinearLayout.setBackgroundColor(Color.BLACK);
    guide = new TextView(this, null, android.R.attr.textAppearanceLarge);
    guide.setTextColor(Color.WHITE);
    guide.setGravity(Gravity.CENTER);
    rootLinearLayout.addView(guide, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    typeButton = new PrettyButton(this, PrettyButton.BUTTON_TYPE.GREY);
    typeButton.setText("Type card number");
    typeButton.setOnClickListener(new ScanButtonClickListener(this));
    rootLinearLayout.addView(typeButton, PrettyButton.createLayoutParams(this));
    setContentView(rootLinearLayout);
    // Needs guide to exist. Shows the prompt until a card is detected.
    setDetection(null);

    scanner = new CardScanner(this);
    orientationListener = new CardIOOrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Scanning and the orientation listener run only between onResume and onPause.
    scanner.startScanning();
    orientationListener.enable();
    // Starts a location fix early, so the charge finds a recent one.
    if (getPackageManager().checkPermission(permission.ACCESS_FINE_LOCATION, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
      locationListener = new CardIOLocationListener(this, System.currentTimeMillis());
      // Only enabled providers are asked for updates; with neither enabled, no request is made.
      for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
        if (locationManager.isProviderEnabled(provider)) {
          locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    scanner.stopScanning();
    orientationListener.disable();
    // Null only while the location permission was never granted. Once set, every later pause
    // removes the listener.
    if (locationManager != null) {
      locationManager.removeUpdates(locationListener);
    }
  }

  @Override
  public void onCardDetected(String number) {
    // Only the number is recognised; expiry 0/0 and null other fields.
    scanResult = new CreditCard(number, 0, 0, null, null);
    setDetection(scanResult);
    // Completion is posted to the main looper, so it runs later on the UI thread, after this
    // callback returns.
    new Handler(getMainLooper()).post(new ScanCompleteRunnable(this));
  }

  /**
   * Shows the detected card over the camera view; null clears it.
   */
  void setDetection(CreditCard detected) {
    // The redacted number is shown, not the full one.
    guide.setText(detected == null ? "Hold your card in front of the camera" : detected.getRedactedCardNumber());
  }

  /**
   * Turns the guide text upright for the device's rotation in degrees.
   */
  void updateOrientation(int degrees) {
    currentOrientation = degrees;
    // Rotating by the negative angle cancels the device's rotation; at 90 degrees the text turns
    // by -90.
    guide.setRotation(-degrees);
  }

  /**
   * Goes on to DataEntryActivity with the extras of the given intent and hands it this screen's
   * result.
   */
  void finishWithIntent(Intent intent) {
    // Carries the caller's extras, such as the charge request and app token, on to
    // DataEntryActivity.
    Intent dataEntryIntent = new Intent(this, DataEntryActivity.class).putExtras(intent);
    dataEntryIntent.putExtra("io.card.payment.entryMethod", entryInfo.entryMethod);
    // DataEntryActivity's result goes to this screen's caller. That requires this screen to start
    // it with startActivity and finish right after.
    dataEntryIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    startActivity(dataEntryIntent);
    finish();
  }
}
