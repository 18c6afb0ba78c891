package io.card.payment;

final class CardNumberUtil {

  /**
   * The digits of the text, e.g. "4111 11" gives "411111".
   */
  static String digitsOnly(String text) {
    // Keeps only ASCII 0-9. A null text throws.
    return text.replaceAll("[^0-9]", "");
  }
}
