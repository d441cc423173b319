package com.weltaren;

import android.content.Context;

/** Decides what happens to an order after a failed USSD purchase: retry, fail or wait. */
public class UssdRetryManager {

    public static void markSuccessful(Context context, long id) { }

    public static boolean isTestOrder(Context context, long id) { return false; }

    public static void handleFailure(Context context, long id, String reason) { }

    public static boolean badNumber(String reason) { return false; }

    public static void failNow(Context context, long id, String reason) { }

    public static void waitForOffer(Context context, long id, String reason) { }

    public static void stillComing(Context context, long id, boolean outOfBundle) { }
}
