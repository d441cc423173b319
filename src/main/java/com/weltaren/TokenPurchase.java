package com.weltaren;

import android.content.Context;

/** Reads SMS confirming the shop's purchase of selling tokens. */
public class TokenPurchase {

    public static boolean handleSms(Context context, String sender, String body) { return false; }
}
