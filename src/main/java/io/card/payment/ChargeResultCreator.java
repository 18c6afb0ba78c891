package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ChargeResult from a Parcel, in the order of its Parcel constructor.
 */
final class ChargeResultCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    // Reads the fields in the order ChargeResult writes them.
    return new ChargeResult(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    // Sized for Android's parcel arrays; entries start null.
    return new ChargeResult[size];
  }
}
