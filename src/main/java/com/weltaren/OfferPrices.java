/*
 * Tells whether an amount is an offer's own positive price.
 */
package com.weltaren;

/** The prices an offer sells at. */
public final class OfferPrices {

    private OfferPrices() { }

    /** The offer sells at {@code amount}: its own price. */
    public static boolean sells(Offer offer, int amount) {
        return offer != null && amount > 0 && offer.amount == amount;
    }
}
