package com.weltaren;

import android.content.Context;

/** Customer perks: credit toward a dearer offer and offer choices for unmatched payments. */
public class CustomerPerks {

    public static void onDelivered(Context context, long id) { }

    public static boolean onCustomerSms(Context context, String sender, String body) { return false; }

    public static Offer creditOffer(Context context, String phone, int paid) { return null; }

    public static void creditSpent(Context context, String phone, int extra, long txId) { }

    public static boolean offerChoices(Context context, String phone, int amount, long unmatchedId) { return false; }
}
