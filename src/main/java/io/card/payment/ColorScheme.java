package io.card.payment;

/**
 * Colours of the card.io screens.
 */
final class ColorScheme {

  // light grey; the theme's dark text stays readable on it
  static final int backgroundColor = 0xFFEEEEEE;
}
