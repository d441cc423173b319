/*
 * Wakes on an alarm, lets DailyLimit move orders whose hold has ended back into the queue, and
 * starts the USSD queue only when at least one order was released.
 */
package com.weltaren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarm receiver that releases orders held by the daily limit when they fall due. */
public class DailyLimitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Released orders are READY_FOR_USSD again; the queue sends them.
        if (DailyLimit.releaseDue(context) > 0) UssdQueueManager.startNext(context);
    }
}
