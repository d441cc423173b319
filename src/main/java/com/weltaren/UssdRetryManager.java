package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

/** Decides what happens to an order after a failed USSD purchase: retry, fail or wait. */
public class UssdRetryManager {

    /** Tries after the first one before an order fails for good. */
    static final int MAX_RETRIES = 2;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ussd_retry", Context.MODE_PRIVATE);
    }

    /** The order was delivered: forget its tries, and orders waiting for its offer go again. */
    public static void markSuccessful(Context context, long id) {
        SharedPreferences p = prefs(context);
        p.edit().remove("tries_" + id).remove("wait_" + id).apply();
        DatabaseHelper db = new DatabaseHelper(context);
        String[] o = db.orderById(id);
        if (o == null || o[5] == null) return;
        int released = 0;
        for (String key : new ArrayList<>(p.getAll().keySet())) {
            if (!key.startsWith("wait_") || !o[5].equals(p.getString(key, ""))) continue;
            p.edit().remove(key).apply();
            long waiting = Long.parseLong(key.substring(5));
            if (!db.transactionHasStatus(waiting, "WORKER_PAUSED")) continue;
            db.updateWorkerTransactionStatus(waiting, "READY_FOR_USSD",
                    "The offer sold again - sending now");
            released++;
        }
        if (released > 0) UssdQueueManager.scheduleNext(context);
    }

    public static boolean isTestOrder(Context context, long id) {
        String[] o = new DatabaseHelper(context).orderById(id);
        return o != null && (TestOrders.isTest(o[1])
                || (o[9] != null && o[9].toUpperCase(Locale.US).contains("TEST")));
    }

    /** Nothing was bought: send the order again, up to MAX_RETRIES times; a test order fails at once. */
    public static void handleFailure(Context context, long id, String reason) {
        int tries = prefs(context).getInt("tries_" + id, 0);
        if (tries >= MAX_RETRIES || isTestOrder(context, id)) {
            failNow(context, id, reason);
            return;
        }
        prefs(context).edit().putInt("tries_" + id, tries + 1).apply();
        try { UssdTimeoutScheduler.cancel(context, id); } catch (Exception ignored) { }
        DatabaseHelper db = new DatabaseHelper(context);
        db.updateWorkerTransactionStatus(id, "READY_FOR_USSD", reason + ". Nothing was bought - trying again ("
                + (tries + 1) + " of " + MAX_RETRIES + ")");
        db.addUssdStep(id, "info", "Trying again: " + reason);
        db.addLog("Order " + id + ": " + reason + " - trying again");
        end(context, id);
    }

    /** Safaricom refused the customer's number itself, which no retry can mend. */
    public static boolean badNumber(String reason) {
        String r = reason == null ? "" : reason.toLowerCase(Locale.US);
        return r.contains("number is not valid") || r.contains("invalid number")
                || r.contains("invalid phone") || r.contains("not a safaricom number");
    }

    public static void failNow(Context context, long id, String reason) {
        prefs(context).edit().remove("tries_" + id).apply();
        try { UssdTimeoutScheduler.cancel(context, id); } catch (Exception ignored) { }
        DatabaseHelper db = new DatabaseHelper(context);
        db.updateWorkerTransactionStatus(id, "FAILED", reason + ". Nothing was bought - tap Retry to send it again");
        db.addLog("Order " + id + " failed: " + reason);
        CustomerSms.sendForOrder(context, "failed_transaction", id);
        end(context, id);
    }

    /** Parks the order until its offer sells again (the next delivered sale of it). */
    public static void waitForOffer(Context context, long id, String reason) {
        String[] o = new DatabaseHelper(context).orderById(id);
        prefs(context).edit().remove("tries_" + id)
                .putString("wait_" + id, o == null || o[5] == null ? "" : o[5]).apply();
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
        if (WorkerPrefs.running(context) && WorkerPrefs.txId(context) == id) WorkerPrefs.stop(context);
        UssdQueueManager.scheduleNext(context);
        context.sendBroadcast(new android.content.Intent("com.weltaren.REFRESH_DASHBOARD")
                .setPackage(context.getPackageName()));
    }
}
