package com.weltaren;

import android.content.Context;

/** Answers customers who text to ask for the offer list. */
public class SmsOffers {

    public static boolean handle(Context context, String sender, String body) { return false; }
}
