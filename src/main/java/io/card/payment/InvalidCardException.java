package io.card.payment;

/**
 * The card is missing or cannot be charged.
 */
public class InvalidCardException extends RuntimeException {
}
