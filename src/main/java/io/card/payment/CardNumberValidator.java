package io.card.payment;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

final class CardNumberValidator {

  /**
   * Luhn check: from the right, every second digit is doubled (less 9 when over 9), and the sum
   * must end in 0.
   */
  static boolean isValidNumber(String digits) {
    int sum = 0;
    for (int i = 0; i < digits.length(); i++) {
      // Counting from the right doubles the same digits whatever the length. Expects digits only,
      // and an empty string sums to 0 and passes.
      int digit = digits.charAt(digits.length() - 1 - i) - '0';
      if (i % 2 == 1) {
        digit *= 2;
        if (digit > 9)
          digit -= 9;
      }
      sum += digit;
    }
    return sum % 10 == 0;
  }

  /**
   * Reads an "MM/YY" expiry; null while the text is not a whole, real month and year.
   */
  static Date parseDate(String text) {
    // The regex rejects "1/25" or "12/2025" before parsing. Non-lenient parsing rejects month 13,
    // and ParsePosition makes failure return null.
    if (!text.matches("\\d\\d/\\d\\d"))
      return null;
    SimpleDateFormat format = new SimpleDateFormat("MM/yy");
    format.setLenient(false);
    return format.parse(text, new ParsePosition(0));
  }
}
