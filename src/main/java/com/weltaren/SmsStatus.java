package com.weltaren;

import android.content.Context;

/** Answers customers who text to ask about their order. */
public class SmsStatus {

    public static boolean handle(Context context, String sender, String body) { return false; }
}
