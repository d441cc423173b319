package com.weltaren;

import android.content.Context;

/** Remembers which USSD routes (shortcuts and menu walks) reach each offer. */
public class OfferRoutes {

    public static String current(Context context) { return ""; }

    public static String next(Context context, Offer offer) { return null; }

    public static void learn(Context context, String code) { }

    public static void forget(Context context, String code) { }

    public static void refuseShortcut(Context context, String code) { }

    public static String triedText(Context context) { return ""; }

    public static String kind(Offer offer) { return ""; }

    public static String defaultCode(String type) { return ""; }
}
