package io.card.payment;

/**
 * Card brand, told by the number's first digits. UNKNOWN covers prefixes that fit no brand yet,
 * with the common length of 16 so typing can go on.
 */
enum CardType {
  AMEX(15, "34", "37"),
  VISA(16, "4"),
  MASTERCARD(16, "51-55", "2221-2720"),
  DISCOVER(16, "6011", "644-649", "65"),
  JCB(16, "3528-3589"),
  UNKNOWN(16);

  private final int numberLength;
  // a prefix or an inclusive range of prefixes of one length, e.g. "51-55"
  private final String[] prefixes;

  CardType(int numberLength, String... prefixes) {
    this.numberLength = numberLength;
    this.prefixes = prefixes;
  }

  static CardType fromCardNumber(String digits) {
    // The first match in declaration order wins. UNKNOWN has no prefixes, so it is reached only
    // through the final return.
    for (CardType cardType : values()) {
      for (String prefix : cardType.prefixes) {
        String[] range = prefix.split("-");
        int length = range[0].length();
        // A prefix longer than the input is skipped, so "3" stays UNKNOWN until more digits
        // arrive.
        if (digits.length() >= length) {
          // Both ends of a range must have the same digit count, e.g. "52" is compared with 51-55.
          // Non-digits throw NumberFormatException.
          int start = Integer.parseInt(digits.substring(0, length));
          // With no "-", the first and last elements are the same, so one check covers both forms.
          if (start >= Integer.parseInt(range[0]) && start <= Integer.parseInt(range[range.length - 1]))
            return cardType;
        }
      }
    }
    return UNKNOWN;
  }

  int numberLength() {
    return numberLength;
  }

  int cvvLength() {
    return this == AMEX ? 4 : 3;
  }
}
