package io.card.payment;

/**
 * Charging a card involves communicating with a server.
 * This status indicates the high level outcome.
 */
public enum ChargeStatus {
	/**
	 * Constant order is the parcel format; add new constants only at the end.
	 */
	RESULT_UNKNOWN,
	// app token authentication failed:
	BAD_APP_TOKEN,
	// request was invalid:
	INVALID_REQUEST,

	// server reported bad amount:
	INVALID_AMOUNT,
	// server reported bad number, expiry, or cvv:
	INVALID_NUMBER,
	INVALID_EXPIRY,
	INVALID_CVV,
	// server reported invalid zip:
	INVALID_ZIP,

	CARD_DECLINED,
	PROCESSING_ERROR,
	DUPLICATE_TRANSACTION,
	// temporary processing error:
	TEMPORARY_ERROR,
	UNACCEPTABLE_CARD_TYPE,

	CANCELLED,

	NETWORK_ERROR,
	UNKNOWN_ERROR,

	/**
	 * Pending follows a successful create; confirmed or confirmation failure follows the
	 * confirmation call.
	 */
	CHARGE_PENDING,
	CHARGE_CONFIRMED,
	CONFIRMATION_FAILURE;

}
