package com.weltaren;

import android.content.Context;

/** Reads Safaricom balance SMS and refreshes balances after a sale. */
public class SafBalances {

    public static boolean onSms(Context context, String sender, String body) { return false; }

    public static void afterSale(Context context) { }
}
