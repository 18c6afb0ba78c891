package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * A card as scanned or typed: the number (digits only), expiry month and four-digit year, CVV and
 * zip. A month or year of 0 is unknown.
 */
public class CreditCard implements Parcelable {

  String cardNumber;
  int expiryMonth;
  int expiryYear;
  String cvv;
  String zip;

  CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String zip) {
    this.cardNumber = cardNumber;
    this.expiryMonth = expiryMonth;
    this.expiryYear = expiryYear;
    this.cvv = cvv;
    this.zip = zip;
  }

  CardType getCardType() {
    return CardType.fromCardNumber(cardNumber);
  }

  /**
   * Only the last four digits, e.g. "•••• 1111".
   */
  String getRedactedCardNumber() {
    // Math.max keeps a number of under four digits whole, e.g. "12" gives "•••• 12". A null number
    // throws.
    return "\u2022\u2022\u2022\u2022 " + cardNumber.substring(Math.max(0, cardNumber.length() - 4));
  }

  /**
   * A whole number that passes the checksum, an expiry from this month on, the CVV length of the
   * card type and a five-digit zip.
   */
  boolean isValidForCharge() {
    // Checks run left to right, so cvv and zip are null-checked before their lengths. The card
    // type picks a CVV length of 3 or 4.
    return new CardNumberFormatter(cardNumber).isValid() && new ExpiryDateField(expiryMonth, expiryYear).isValid()
        && cvv != null && cvv.length() == getCardType().cvvLength() && zip != null && zip.length() == 5;
  }

  /**
   * The card's fields of the charge form.
   */
  final List toNameValuePairs() {
    List pairs = new ArrayList();
    pairs.add(new BasicNameValuePair("number", cardNumber));
    pairs.add(new BasicNameValuePair("expiry_month", String.valueOf(expiryMonth)));
    pairs.add(new BasicNameValuePair("expiry_year", String.valueOf(expiryYear)));
    pairs.add(new BasicNameValuePair("cvv", cvv));
    pairs.add(new BasicNameValuePair("zip", zip));
    return pairs;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match the Parcel constructor: number, month, year, cvv, zip.
    out.writeString(cardNumber);
    out.writeInt(expiryMonth);
    out.writeInt(expiryYear);
    out.writeString(cvv);
    out.writeString(zip);
  }

  public static final Parcelable.Creator CREATOR = new CreditCardCreator();

  CreditCard(Parcel source) {
    // Reads in the exact order writeToParcel wrote.
    cardNumber = source.readString();
    expiryMonth = source.readInt();
    expiryYear = source.readInt();
    cvv = source.readString();
    zip = source.readString();
  }
}
