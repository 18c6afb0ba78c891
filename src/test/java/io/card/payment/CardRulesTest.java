/*
 * Checks the card entry rules under Robolectric: how the number filter groups, limits and
 * Luhn-checks digits, how expiry text is parsed and range-checked, how fixed-length fields take
 * input, and what makes a ChargeRequest valid. The type helper pushes keys through a real EditText
 * one at a time, so each filter sees input the way a keyboard would send it.
 */
package io.card.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardRulesTest {

  /** Types the keys one by one into a field that uses the filter. */
  static String type(CardNumberTextFilter field, String keys) {
    // A real EditText is needed because the filters and listeners only run inside Android's
    // editable text pipeline.
    EditText text = new EditText(RuntimeEnvironment.getApplication());
    text.setFilters(new InputFilter[] { field });
    // The field is attached both as an InputFilter and as a text listener, so whatever it does in
    // either role runs on every key.
    text.addTextChangedListener(field);
    // Appending one character at a time makes each key a separate edit; appending the whole string
    // would reach the filter only once.
    for (char key : keys.toCharArray())
      text.append(String.valueOf(key));
    return text.getText().toString();
  }

  @Test
  public void numberIsGroupedAndLimitedByCardType() {
    CardNumberFormatter visa = new CardNumberFormatter();
    // Seventeen digits are typed but only sixteen are kept, grouped 4-4-4-4, so the extra key is
    // refused once the number has its full length.
    assertEquals("4111 1111 1111 1111", type(visa, "41111111111111119"));
    assertTrue(visa.isValid());
    CardNumberFormatter amex = new CardNumberFormatter();
    // Sixteen digits are typed and fifteen are kept, grouped 4-6-5, so the length limit and
    // grouping follow the number's prefix.
    assertEquals("3782 822463 10005", type(amex, "3782822463100059"));
    assertTrue(amex.isValid());
    CardNumberFormatter shortVisa = new CardNumberFormatter();
    // A fifteen-digit number with the same prefix as the first case does not have its full length.
    type(shortVisa, "411111111111111");
    assertFalse(shortVisa.hasFullLength());
  }

  @Test
  public void luhnCheckRejectsAChangedDigit() {
    assertTrue(CardNumberValidator.isValidNumber("79927398713"));
    // Changing only the last digit of a number that passes the Luhn check makes it fail.
    assertFalse(CardNumberValidator.isValidNumber("79927398710"));
    assertFalse(new CardNumberFormatter("4111111111111112").isValid());
  }

  @Test
  public void expiryIsParsedAsTypedAndKeptInRange() {
    // A single 5 cannot start a two-digit month, so it is padded to 05 and the slash is added;
    // typing 13 keeps only the 1, because month 13 is refused.
    assertEquals("05/", type(new ExpiryDateField(), "5"));
    assertEquals("1", type(new ExpiryDateField(), "13"));
    assertNull(CardNumberValidator.parseDate("12/"));
    assertNull(CardNumberValidator.parseDate("13/30"));
    ExpiryDateField expiry = new ExpiryDateField();
    // Four typed digits become MM/YY, and the two-digit year 31 is stored as 2031.
    assertEquals("11/31", type(expiry, "1131"));
    assertEquals(11, expiry.month);
    assertEquals(2031, expiry.year);

    Calendar now = Calendar.getInstance();
    int year = now.get(Calendar.YEAR);
    // These cases bound the valid range: the current month of this year and December fifteen years
    // ahead pass, while last year, January sixteen years ahead and month 13 fail.
    assertTrue(new ExpiryDateField(now.get(Calendar.MONTH) + 1, year).isValid());
    assertTrue(new ExpiryDateField(12, year + 15).isValid());
    assertFalse(new ExpiryDateField(12, year - 1).isValid());
    assertFalse(new ExpiryDateField(1, year + 16).isValid());
    assertFalse(new ExpiryDateField(13, year + 1).isValid());
  }

  @Test
  public void fixedLengthFieldTakesTypingOverASelectionButNoMore() {
    // FixedLengthField(4) drops the fifth key.
    assertEquals("4821", type(new FixedLengthField(4), "48219"));
    EditText zip = new EditText(RuntimeEnvironment.getApplication());
    zip.setFilters(new InputFilter[] { new FixedLengthField(5) });
    zip.setText("90210");
    // Replacing all five selected characters with one gives a shorter result, so the edit is
    // allowed even though the field was already full.
    zip.getText().replace(0, 5, "1");
    assertEquals("1", zip.getText().toString());
    zip.setText("90210");
    // Replacing one character with one keeps the length at five, so the edit is accepted.
    zip.getText().replace(4, 5, "9");
    assertEquals("90219", zip.getText().toString());
  }

  @Test
  public void requestNeedsItemsUsdAndAnAmountInBounds() {
    // Amounts are in cents and are checked on the total: an empty list, a non-USD currency or a
    // total of 99 fails, 100 passes, 99000 + 1000 = 100000 passes, and 100001 fails.
    assertFalse(new ChargeRequest(new ArrayList(), "USD", false).isValid());
    assertFalse(new ChargeRequest(new ChargeableItem("Ride", 1000), "EUR", false).isValid());
    assertFalse(new ChargeRequest(new ChargeableItem("Ride", 99), "USD", false).isValid());
    assertTrue(new ChargeRequest(new ChargeableItem("Ride", 100), "USD", false).isValid());
    assertTrue(new ChargeRequest(Arrays.asList(new ChargeableItem("Ride", 99000), new ChargeableItem("Tip", 1000)), "USD", false).isValid());
    assertFalse(new ChargeRequest(new ChargeableItem("Ride", 100001), "USD", false).isValid());
  }
}
