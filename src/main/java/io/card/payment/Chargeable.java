package io.card.payment;

import android.os.Parcelable;

/**
 * Any object can implement this interface to be used with card.io.
 * It only needs to provide a description for the charge, and the cents
 * to be charged for it. Note: to charge one dollar, return 100 from
 * chargeCents()
 */
public interface Chargeable extends Parcelable {

	/**
	 * Amounts are whole cents; to charge one dollar, return 100.
	 */
	public String chargeDescription();

	public int chargeCents(); 

}
