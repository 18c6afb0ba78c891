package io.card.payment;

/**
 * The charge request is missing or not valid.
 */
public class InvalidChargeException extends RuntimeException {
}
