package com.weltaren;

import android.content.Context;

/** Runs paid orders through USSD one at a time; its class object is the queue lock. */
public class UssdQueueManager {

    public static void scheduleNext(Context context) { }

    public static void startNext(Context context) { }
}
