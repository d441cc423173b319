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

    /** Stores one setting of the SMS company (provider, url, api_key, sender, ...). */
    public static void set(Context context, String key, String value) {
        context.getSharedPreferences("sms_gateway", Context.MODE_PRIVATE).edit()
                .putString(key, value == null ? "" : value).apply();
    }

    /** One setting of the SMS company; "" when not set. */
    public static String get(Context context, String key) {
        return context.getSharedPreferences("sms_gateway", Context.MODE_PRIVATE).getString(key, "");
    }
}
