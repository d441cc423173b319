package com.weltaren;

public class OfferPrices {
    public static boolean sells(Offer o, int amount) { return false; }
}
