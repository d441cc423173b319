/*
 * openNow returns true whatever code is passed.
 */
package com.weltaren;

/** The hours an offer is on sale. No offer carries selling hours, so every offer is on sale. */
public final class OfferHours {

    private OfferHours() { }

    public static boolean openNow(String code) {
        return true;
    }
}
