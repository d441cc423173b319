package com.weltaren;

import android.content.Context;

/** Hands paid orders from this phone to another selling phone of the shop. */
public class Relay {

    public static boolean isRelay(Context context) { return false; }

    public static String role(Context context) { return ""; }

    public static boolean handOff(Context context, MpesaPayment payment, String sms, String phone, Offer offer) {
        return false;
    }
}
