package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a CreditCard from a Parcel, in the order of its Parcel constructor.
 */
final class CreditCardCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    // Reads the fields in the order CreditCard.writeToParcel writes them.
    return new CreditCard(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    // Sized for Android's parcel arrays; entries start null.
    return new CreditCard[size];
  }
}
