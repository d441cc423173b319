package com.weltaren;

import android.content.Context;

/** Sends customer SMS through the SMS company's gateway. */
public class SmsGateway {

    public static boolean ready(Context context) { return false; }

    public static boolean webAllowed(Context context) { return false; }

    public static String sender(Context context) { return ""; }

    public static boolean send(Context context, String phone, String text) { return false; }

    public static String lastError(Context context) { return ""; }

    public static int sendSub(Context context) { return -1; }
}
