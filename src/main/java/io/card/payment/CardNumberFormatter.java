/*
 * Formats a card number field as the user types, spacing digits into groups that depend on the
 * detected card type's length. Fifteen-digit types get spaces at indexes 4 and 11; other types use
 * indexes 4, 9 and 14 when filtering, but afterTextChanged keeps spaces only for lengths 15 and
 * 16. filter runs first on each edit: it rejects input that would exceed the type's length and
 * pre-inserts spaces into the new text. afterTextChanged then normalizes the whole buffer and
 * stores the digits-only number that getValue, hasFullLength and isValid read. The two share
 * pendingDeletePosition so that deleting a space also removes the digit before it.
 */
package io.card.payment;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

final class CardNumberFormatter
  implements CardNumberTextFilter
{
  /**
   * Indexes in the formatted text that count earlier spaces, e.g. for 4-4-4-4 the spaces fall at
   * 4, 9 (4+1+4) and 14.
   */
  private static int[] amexSpacePositions;
  private static int[] defaultSpacePositions;
  private String cardNumber;
  // set when a space is deleted, so that the digit before it is deleted as well
  private int pendingDeletePosition = 0;

  static
  {
    defaultSpacePositions = new int[] { 4, 9, 14 };
    amexSpacePositions = new int[] { 4, 11 };
  }

  public CardNumberFormatter()
  {
  }

  public CardNumberFormatter(String cardNumber)
  {
    this.cardNumber = cardNumber;
  }

  @Override
  public final void afterTextChanged(Editable editable)
  {
    this.cardNumber = CardNumberUtil.digitsOnly(editable.toString());
    CardType cardType = CardType.fromCardNumber(this.cardNumber);
    // A pending position p is acted on only when greater than 1, and it removes the one character
    // at p-1, the digit before the deleted space, e.g. p = 4 removes index 3.
    if (this.pendingDeletePosition > 1)
    {
      int end = this.pendingDeletePosition;
      int start = this.pendingDeletePosition - 1;
      this.pendingDeletePosition = 0;
      if (end > start)
        editable.delete(start, end);
    }
    // Inserts a missing space at each grouping index and deletes any space elsewhere; k--
    // re-examines the character that the deletion shifted left. Lengths other than 15 and 16 end
    // up with no spaces at all.
    for (int k = 0; k < editable.length(); k++)
    {
      char c = editable.charAt(k);
      if (((cardType.numberLength() == 15) && ((k == 4) || (k == 11))) || ((cardType.numberLength() == 16) && ((k == 4) || (k == 9) || (k == 14))))
      {
        if (c != ' ')
          editable.insert(k, " ");
      }
      else if (c == ' ')
      {
        editable.delete(k, k + 1);
        k--;
      }
    }
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  @Override
  public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
  {
    // Builds the text as it would look after this edit and counts its digits, so the length check
    // also covers pastes and replacements.
    String digits = CardNumberUtil.digitsOnly(new SpannableStringBuilder(dest).replace(dstart, dend, source, start, end).toString());
    int numberLength = CardType.fromCardNumber(digits).numberLength();
    // An empty result rejects the whole edit, e.g. a 17th digit on a 16-digit type.
    if (digits.length() > numberLength)
      return "";

    SpannableStringBuilder builder = new SpannableStringBuilder(source);
    int[] spacePositions;
    if (numberLength == 15)
      spacePositions = amexSpacePositions;
    else
      spacePositions = defaultSpacePositions;
    int replacedLength = dend - dstart;
    for (int j = 0; j < spacePositions.length; j++)
    {
      // A pure deletion (empty source) that starts at a grouping index holding a space records
      // that index, so afterTextChanged also removes the digit before it.
      if ((source.length() == 0) && (dstart == spacePositions[j]) && (dest.charAt(dstart) == ' '))
        this.pendingDeletePosition = spacePositions[j];
      // Checks whether the grouping index falls inside the span the new text will occupy; offset
      // is that index relative to the new text, and end grows after each insertion so later
      // indexes stay aligned. Typing "5" at dstart 4 gives offset 0 and returns " 5"; typing "5"
      // at dstart 3 gives offset 1, which equals end, and returns "5 ".
      if ((dstart - replacedLength <= spacePositions[j]) && (dstart + end - replacedLength >= spacePositions[j]))
      {
        int offset = spacePositions[j] - dstart;
        if ((offset == end) || ((offset >= 0) && (offset < end) && (builder.charAt(offset) != ' ')))
        {
          builder.insert(offset, " ");
          end++;
        }
      }
    }
    return builder;
  }

  @Override
  public final String getValue()
  {
    return this.cardNumber;
  }

  @Override
  public final boolean hasFullLength()
  {
    // Null or empty numbers are never full length; otherwise the digit count must equal the length
    // of the type detected from those same digits.
    boolean fullLength = false;
    if ((this.cardNumber != null) && (this.cardNumber.length() != 0))
    {
      CardType cardType = CardType.fromCardNumber(this.cardNumber);
      if (this.cardNumber.length() == cardType.numberLength())
        fullLength = true;
    }
    return fullLength;
  }

  @Override
  public final boolean isValid()
  {
    // Full length is checked first, so the validator only ever sees complete numbers.
    return (hasFullLength()) && (CardNumberValidator.isValidNumber(this.cardNumber));
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count)
  {
  }
}
