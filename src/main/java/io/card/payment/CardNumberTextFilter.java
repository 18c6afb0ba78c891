package io.card.payment;

import android.text.InputFilter;
import android.text.TextWatcher;

/**
 * A card form field's input filter and text watcher in one, which also tells the field's value.
 */
interface CardNumberTextFilter extends TextWatcher, InputFilter {

  /**
   * Read when the form is done, to build the CreditCard.
   */
  String getValue();

  /**
   * The text has all its characters.
   */
  boolean hasFullLength();

  /**
   * The value can go into a charge.
   */
  boolean isValid();
}
