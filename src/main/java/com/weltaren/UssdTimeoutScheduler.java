package com.weltaren;

import android.content.Context;

/** Schedules and cancels the timeout of an order's USSD run. */
public class UssdTimeoutScheduler {

    public static void cancel(Context context, long id) { }
}
