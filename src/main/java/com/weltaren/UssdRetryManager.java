/*
 * Decides an order's fate after a failed run and closes the run. handleFailure counts tries in the
 * retries column and requeues the order as READY_FOR_USSD until MAX_RETRIES. failNow marks it
 * FAILED and texts the customer. waitForOffer parks it as WORKER_PAUSED under a wait_<id> key,
 * which markSuccessful releases when the same offer is delivered again. Every path ends through
 * end, which stops only the matching run, schedules the next order and refreshes the dashboard.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Locale;

/** Decides what happens to an order after a failed USSD purchase: retry, fail or wait. */
public class UssdRetryManager {

    /** Tries after the first one before an order fails for good. */
    static final int MAX_RETRIES = 2;

    private static SharedPreferences prefs(Context context) {
        // Holds one wait_<id> key per order parked by waitForOffer.
        return context.getSharedPreferences("ussd_retry", Context.MODE_PRIVATE);
    }

    /** The order was delivered: its tries start afresh, and orders waiting for its offer go again. */
    public static void markSuccessful(Context context, long id) {
        DatabaseHelper db = new DatabaseHelper(context);
        db.clearTransactionRetry(id);
        SharedPreferences p = prefs(context);
        String[] o = db.orderById(id);
        // Wait keys hold index 5 of orderById, as stored by waitForOffer; a delivered order
        // without that value releases nothing.
        if (o == null || o[5] == null) return;
        int released = 0;
        // The key set is copied because keys are removed while looping.
        for (String key : new ArrayList<>(p.getAll().keySet())) {
            if (!key.startsWith("wait_") || !o[5].equals(p.getString(key, ""))) continue;
            p.edit().remove(key).apply();
            // Key "wait_42" gives order 42.
            long waiting = Long.parseLong(key.substring(5));
            // The key goes even for an order no longer paused, e.g. one retried by hand; only
            // paused orders are requeued.
            if (!db.transactionHasStatus(waiting, "WORKER_PAUSED")) continue;
            db.updateWorkerTransactionStatus(waiting, "READY_FOR_USSD",
                    "The offer sold again - sending now");
            released++;
        }
        // The queue is woken only when something was released.
        if (released > 0) UssdQueueManager.scheduleNext(context);
    }

    public static boolean isTestOrder(Context context, long id) {
        String[] o = new DatabaseHelper(context).orderById(id);
        // A receipt starting with TEST, or index 9 of the order containing TEST in any case, marks
        // a test order.
        return o != null && (TestOrders.isTest(o[1])
                || (o[9] != null && o[9].toUpperCase(Locale.US).contains("TEST")));
    }

    /** Nothing was bought: send the order again, up to MAX_RETRIES times; a test order fails at once. */
    public static void handleFailure(Context context, long id, String reason) {
        DatabaseHelper db = new DatabaseHelper(context);
        int tries = 0;
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT retries FROM worker_transactions WHERE id=?", new String[]{String.valueOf(id)})) {
            // A missing row counts as zero tries.
            if (c.moveToFirst()) tries = c.getInt(0);
        }
        // With MAX_RETRIES 2, tries 0 and 1 requeue as "1 of 2" and "2 of 2", and at 2 the order
        // fails, so it is dialled at most three times.
        if (tries >= MAX_RETRIES || isTestOrder(context, id)) {
            failNow(context, id, reason);
            return;
        }
        // The count rises in the database before requeueing, so the next failure reads the new
        // value.
        db.getWritableDatabase().execSQL("UPDATE worker_transactions SET retries=retries+1 WHERE id=?",
                new Object[]{id});
        try { UssdTimeoutScheduler.cancel(context, id); } catch (Exception ignored) { }
        db.updateWorkerTransactionStatus(id, "READY_FOR_USSD", reason + ". Nothing was bought - trying again ("
                + (tries + 1) + " of " + MAX_RETRIES + ")");
        db.addUssdStep(id, "info", "Trying again: " + reason);
        db.addLog("Order " + id + ": " + reason + " - trying again");
        end(context, id);
    }

    /** Safaricom refused the customer's number itself, which no retry can mend. */
    public static boolean badNumber(String reason) {
        String r = reason == null ? "" : reason.toLowerCase(Locale.US);
        // Matched in lower case against the failure text, so "Invalid Number" counts.
        return r.contains("number is not valid") || r.contains("invalid number")
                || r.contains("invalid phone") || r.contains("not a safaricom number");
    }

    public static void failNow(Context context, long id, String reason) {
        try { UssdTimeoutScheduler.cancel(context, id); } catch (Exception ignored) { }
        DatabaseHelper db = new DatabaseHelper(context);
        // A Retry by the shop starts with all its tries.
        db.clearTransactionRetry(id);
        db.updateWorkerTransactionStatus(id, "FAILED", reason + ". Nothing was bought - tap Retry to send it again");
        db.addLog("Order " + id + " failed: " + reason);
        CustomerSms.sendForOrder(context, "failed_transaction", id);
        end(context, id);
    }

    /** Parks the order until its offer sells again (the next delivered sale of it). */
    public static void waitForOffer(Context context, long id, String reason) {
        String[] o = new DatabaseHelper(context).orderById(id);
        // The order's index-5 value, or "" when there is none, is stored for markSuccessful to
        // compare.
        prefs(context).edit().putString("wait_" + id, o == null || o[5] == null ? "" : o[5]).apply();
        try { UssdTimeoutScheduler.cancel(context, id); } catch (Exception ignored) { }
        new DatabaseHelper(context).updateWorkerTransactionStatus(id, "WORKER_PAUSED", reason
                + ". It is sent by itself once this offer sells again, or tap Retry");
        stillComing(context, id, true);
        end(context, id);
    }

    /** Tells the customer the bundle is still on its way. */
    public static void stillComing(Context context, long id, boolean outOfBundle) {
        CustomerSms.sendStillComing(context, id, outOfBundle);
    }

    // The run is over: close it and move the queue on.
    private static void end(Context context, long id) {
        // Only this order's run is stopped; a report for another order leaves the current run
        // alone.
        if (WorkerPrefs.running(context) && WorkerPrefs.txId(context) == id) WorkerPrefs.stop(context);
        UssdQueueManager.scheduleNext(context);
        // The broadcast is limited to this app's package.
        context.sendBroadcast(new android.content.Intent("com.weltaren.REFRESH_DASHBOARD")
                .setPackage(context.getPackageName()));
    }
}
