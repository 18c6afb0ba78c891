package io.card.payment;

/**
 * How the card is entered: entryMethod names why it was typed by hand, or is null.
 */
final class EntryInfo {
  String entryMethod;
}
