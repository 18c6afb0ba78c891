package io.card.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The card brand's logo, and the device facts sent with a charge.
 */
final class CardLogoProvider {

  // one plain colour per brand, in CardType's order
  private static final int[] LOGO_COLORS = { 0xFF2E77BB, 0xFF1A1F71, 0xFFEB001B, 0xFFF58220, 0xFF0B8F3C, 0xFF9E9E9E };

  /**
   * A plain card-shaped block in the brand's colour.
   */
  static Bitmap getCardLogo(CardType cardType, Context context) {
    // Indexed by ordinal, so a CardType added without a matching colour in LOGO_COLORS throws
    // ArrayIndexOutOfBoundsException here.
    Bitmap logo = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
    logo.eraseColor(LOGO_COLORS[cardType.ordinal()]);
    return logo;
  }

  static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  static String getHardwareVersion() {
    return Build.MANUFACTURER + " " + Build.MODEL;
  }

  /**
   * SHA-1 of the device's Android id, in hex, so the id itself is not sent.
   */
  static String getHashedDeviceId(Context context) {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    try {
      // String.valueOf turns a null id into the text "null", which is then hashed. getBytes uses
      // the platform's default charset.
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(String.valueOf(androidId).getBytes());
      // The signum of 1 keeps the value positive, and %040x pads it back to 40 hex digits, since
      // BigInteger drops leading zero bytes.
      return String.format("%040x", new BigInteger(1, hash));
    } catch (NoSuchAlgorithmException e) {
      return "";
    }
  }

  /**
   * "wifi", "mobile" and so on, or "none" when there is no network.
   */
  static String getConnectionType(Context context) {
    NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // A null type name becomes "null" rather than throwing.
    return network == null ? "none" : String.valueOf(network.getTypeName()).toLowerCase();
  }
}
