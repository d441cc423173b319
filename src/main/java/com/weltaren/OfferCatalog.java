/*
 * Looks the offer up by code through OfferRules and returns its amount, so the airtime cost always
 * equals the selling price.
 */
package com.weltaren;

import android.content.Context;

/** What an offer costs the selling SIM in airtime. */
public final class OfferCatalog {

    private OfferCatalog() { }

    /** The airtime cost of the offer with this code: its price. 0 when the offer is unknown. */
    public static int costOf(Context c, String code) {
        Offer o = OfferRules.findByCode(code);
        return o == null ? 0 : o.amount;
    }
}
