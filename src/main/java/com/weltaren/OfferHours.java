package com.weltaren;

public class OfferHours {
    public static boolean openNow(String code) { return true; }
}
