/*
 * Receives the ChargeResult when a charge flow ends, whether it succeeded or failed.
 */
package io.card.payment;

interface ChargeCompleteCallback {
	public abstract void onChargeComplete(ChargeResult result);
}
