/*
 * Parcelable creator that rebuilds ChargeRequest objects through its Parcel constructor and
 * allocates ChargeRequest arrays of the requested size.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

final class ChargeRequestCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    return new ChargeRequest(parcel);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new ChargeRequest[size];
  }
}
