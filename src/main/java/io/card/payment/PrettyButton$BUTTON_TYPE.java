package io.card.payment;

/**
 * GREEN for a screen's main action, GREY for the others.
 */
public enum PrettyButton$BUTTON_TYPE {
	GREEN, GREY
}
