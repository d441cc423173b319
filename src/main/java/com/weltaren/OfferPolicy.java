package com.weltaren;

/** Which offers the phone may dial automatically. */
public final class OfferPolicy {

    private OfferPolicy() { }

    /**
     * Accepts only codes starting *180, *544, *188 or *444, followed by star-separated digits or
     * the tokens Pn, {PHONE} or H, and ending in #. For example, "*180*5*{PHONE}#" passes and
     * "*180*ab#" fails.
     */
    public static boolean allowed(String ussdStart) {
        return ussdStart != null && ussdStart.matches(
                "\\*(180|544|188|444)(\\*(?:[0-9]+|Pn|\\{PHONE\\}|H))*#");
    }

    public static boolean allowed(Offer offer) {
        return offer != null && allowed(offer.ussdStart);
    }

    /** Allowed offers whose USSD code starts with *544. */
    public static boolean independent(Offer offer) {
        // Both "*544#" and "*544*1*Pn#" qualify.
        return allowed(offer)
                && offer.ussdStart.matches("\\*544(?:\\*.*)?#");
    }

    /** The offer for {@code code} if it is allowed, active and sells at {@code paid}; else null. */
    public static Offer selected(String code, int paid) {
        return selected(code, paid, null);
    }

    /** As above, and it must also sell at {@code headerAmount} when that is given. */
    public static Offer selected(String code, int paid, Integer headerAmount) {
        Offer offer = OfferRules.findByCode(code);
        // Returns null for an unknown, disallowed or inactive code, or when the offer does not
        // sell at the paid amount.
        if (!allowed(offer) || !offer.active || !OfferPrices.sells(offer, paid)) return null;
        if (headerAmount != null && !OfferPrices.sells(offer, headerAmount)) return null;
        return offer;
    }
}
