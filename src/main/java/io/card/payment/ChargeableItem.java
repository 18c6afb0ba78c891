/*
 * Holds a description and a cent amount copied from any Chargeable, so a request keeps fixed
 * copies of its items that can be written to a Parcel and read back.
 */
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ChargeableItem provides a basic dumb wrapper for any item
 * that fits the Chargeable API.
 */
public class ChargeableItem implements Chargeable {

	private String description;
	private int cents;

	/**
	 * The values are copied once, so later changes to src are not seen.
	 */
	public ChargeableItem(Chargeable src) {
		description = src.chargeDescription();
		cents = src.chargeCents();
	}

	public ChargeableItem(String description, int cents) {
		this.description = description;
		this.cents = cents;
	}

	@Override
	public String chargeDescription() {
		return description;
	}

	@Override
	public int chargeCents() {
		return cents;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeInt(cents);
	}

	public static final Parcelable.Creator CREATOR = new ChargeableItemCreator();

	/**
	 * Reads the description and then the cents, the order in which writeToParcel writes them.
	 */
	ChargeableItem(Parcel source) {
		description = source.readString();
		cents = source.readInt();
	}

}
