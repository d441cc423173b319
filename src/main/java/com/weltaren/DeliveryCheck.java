package com.weltaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import java.util.ArrayList;

/**
 * Decides whether a sent order was really delivered, holds unconfirmed ones for the owner, and
 * allows at most one automatic re-send per order.
 */
public final class DeliveryCheck {

    /** Transaction status this class sets for orders to check. */
    public static final String STATUS = "CHECK_DELIVERY";

    /** alreadyConfirmed() return values. */
    public static final int CONFIRMED = 1;
    public static final int NOT_FOUND = 0;

    /**
     * alreadyConfirmed() return value: an early Safaricom success SMS exists but could belong to
     * a DIFFERENT order to the same number that ran in the same window. Sending again could
     * double-send, confirming could mis-attribute — so the order is held for a human.
     */
    public static final int ASK_AGENT = 2;

    private DeliveryCheck() {}

    /** An order is delivered: the selling SIM really did send the bundle. */
    public static void delivered(Context c, long txId, String wording) {
        // OfferHealth is credited only when the delivered order is the one the worker currently
        // holds.
        if (WorkerPrefs.txId(c) == txId) {
            try { OfferHealth.ok(c, WorkerPrefs.smartCode(c)); } catch (Exception ignored) {}
        }
        // The order is marked delivered before finishJob schedules the next queued job.
        confirm(c, txId, wording);
        ShopCare.clearRetry(c, txId);
        // Selling is available again — carry on through the queue.
        finishJob(c);
        ServerSync.kick(c);
        ShopCare.afterSale(c);
        try { SafBalances.afterSale(c); } catch (Exception ignored) {}
    }

    /**
     * Hold an order for the owner to check. It is not sent again now: airtime may already
     * have been used, so a retry could double-send.
     */
    public static void hold(Context c, long txId, String reason, boolean wrongDelivery) {
        // Default: a wrong-delivery hold never re-sends by itself; an unconfirmed one gets one
        // automatic retry.
        hold(c, txId, reason, wrongDelivery, !wrongDelivery);
    }

    public static void hold(Context c, long txId, String reason,
                            boolean wrongDelivery, boolean sendAgainOnce) {
        DatabaseHelper db = new DatabaseHelper(c);
        try {
            // The pending timeout is cancelled so it cannot act on an order that is now held.
            UssdTimeoutScheduler.cancel(c, txId);
        } catch (Exception ignored) {
        }
        // An empty result leaves out the "App chose" part of the status text.
        String smartChose = SmartUssd.learnedLine(c, WorkerPrefs.smartCode(c));
        db.updateWorkerTransactionStatus(txId, STATUS,
                (wrongDelivery ? "⚠ " : "") + reason
                        + (!smartChose.isEmpty() ? "  •  App chose: " + smartChose : "")
                        + "  •  Airtime was used, so it was NOT sent again.");
        db.addLog("Delivery needs checking for order " + txId + ": " + reason);
        ServerSync.alert(c, wrongDelivery ? "wrong_delivery" : "check_delivery", reason);
        notifyOwner(c, wrongDelivery
                        ? "Check this sale – Safaricom named a different bundle or number"
                        : "Check this sale – Safaricom did not confirm it",
                "Order to " + OfferMatcher.toLocal(WorkerPrefs.receiver(c))
                        + ". Open Orders > Check to confirm.");
        // If asked, send once more automatically when nothing confirms the order in time.
        if (sendAgainOnce && txId > 0) scheduleAutoRetry(c, txId);
        finishJob(c);
    }

    // ---- automatic re-send when nothing ever confirms -----------
    private static SharedPreferences retryPrefs(Context c) {
        return c.getSharedPreferences("check_retry", Context.MODE_PRIVATE);
    }

    /** How long a held order waits for a confirmation before it is sent again. */
    static final long CHECK_RETRY_MS = 90_000L;

    private static void scheduleAutoRetry(Context c, long txId) {
        Context app = c.getApplicationContext();
        SharedPreferences p = retryPrefs(app);
        // done_ flags are never removed here, so each order gets at most one automatic retry.
        if (p.getBoolean("done_" + txId, false)) return;          // already used its one retry
        // The start time is persisted so sweepAutoRetries can finish the retry if the process dies
        // and the Handler timer is lost.
        p.edit().putLong("at_" + txId, System.currentTimeMillis()).apply();
        MAIN.postDelayed(() -> autoRetry(app, txId), CHECK_RETRY_MS);
    }

    /**
     * Recovery sweep: an automatic retry whose in-process timer was lost to an app kill
     * must never strand the order.
     */
    public static void sweepAutoRetries(Context c) {
        SharedPreferences p = retryPrefs(c);
        long now = System.currentTimeMillis();
        // The keys are copied because autoRetry removes entries during the loop.
        for (String key : new ArrayList<>(p.getAll().keySet())) {
            if (!key.startsWith("at_")) continue;
            if (now - p.getLong(key, 0) < CHECK_RETRY_MS) continue;   // let the fresh timer run
            // Example: key "at_123" retries order 123; a malformed id is swallowed by the catch.
            try { autoRetry(c, Long.parseLong(key.substring(3))); } catch (Exception ignored) {}
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Time's up with no confirmation: put the order back in the queue, exactly once.
     */
    private static synchronized void autoRetry(Context c, long txId) {
        SharedPreferences p = retryPrefs(c);
        // at_ is removed first so the sweep never picks this order again, even when no retry
        // follows.
        p.edit().remove("at_" + txId).apply();
        if (p.getBoolean("done_" + txId, false)) return;          // lost a race — already done
        DatabaseHelper db = new DatabaseHelper(c);
        if (!db.transactionHasStatus(txId, STATUS)) return;       // confirmed/handled meanwhile
        // The flag is set before re-queueing, so a crash after this point cannot cause a second
        // retry.
        p.edit().putBoolean("done_" + txId, true).apply();
        db.clearTransactionRetry(txId);
        ShopCare.clearRetry(c, txId);
        db.updateWorkerTransactionStatus(txId, "READY_FOR_USSD",
                "Safaricom did not confirm it and no confirmation SMS came in 90 s - sent again automatically (only once)");
        db.addUssdStep(txId, "info", "No confirmation from Safaricom - sending again (once)");
        db.addLog("Order " + txId + ": not confirmed in 90 s - sent again automatically");
        refresh(c);
        UssdQueueManager.scheduleNext(c);
    }

    /** Not enough airtime for the sale: put the order back as ready and PAUSE automation
     *  until the selling SIM is topped up. */
    public static void lowAirtime(Context c, long txId) {
        DatabaseHelper db = new DatabaseHelper(c);
        try { UssdTimeoutScheduler.cancel(c, txId); } catch (Exception ignored) {}
        db.updateWorkerTransactionStatus(txId, "READY_FOR_USSD",
                "Not enough airtime on the selling SIM. Nothing was bought. Top up airtime, then resume automation – it will be sent then.");
        // The order stays READY_FOR_USSD but is not picked up until automation is active again.
        AppPrefs.setWorkerActive(c, false);          // automation stops until the top-up
        db.addLog("Automation paused: not enough airtime - it resumes by itself after a top-up");
        AirtimeResume.paused(c);
        ServerSync.alert(c, "low_airtime", "Selling paused: not enough airtime on the selling SIM");
        notifyOwner(c, "Top up airtime – selling is paused",
                "A customer's order is waiting. Top up the selling SIM – selling resumes by itself within a few minutes (or tap Resume on Home).");
        WorkerPrefs.stop(c);
        refresh(c);
    }

    /** An order is confirmed delivered. A duplicate SMS for the same order is a no-op. */
    public static void confirm(Context c, long txId, String wording) {
        DatabaseHelper db = new DatabaseHelper(c);
        String[] row = db.orderById(txId);
        if (row == null) return;
        // A duplicate SMS returns here, so the customer SMS and perks are not repeated.
        if ("DELIVERED".equals(row[6])) return;     // already delivered

        db.updateWorkerTransactionStatus(txId, "DELIVERED", wording);
        db.recordDeliveredCustomerPurchase(txId);
        try { UssdRetryManager.markSuccessful(c, txId); } catch (Exception ignored) {}
        CustomerSms.sendForOrder(c, "bundle_delivered", txId);
        try { CustomerPerks.onDelivered(c, txId); } catch (Exception ignored) {}
        try { AppExtras.onDelivered(c, txId); } catch (Exception ignored) {}
        refresh(c);
    }

    /**
     * Looks through the inbox for a Safaricom success SMS to this number that arrived since the
     * app began working this order. Returns CONFIRMED (and confirms the order) if one is there,
     * ASK_AGENT if it may belong to another order, NOT_FOUND otherwise.
     */
    public static int alreadyConfirmed(Context c, long txId, String phone, String offerValidity) {
        try {
            DatabaseHelper db = new DatabaseHelper(c);
            long since = db.firstStepAt(txId, "start");   // when the App began working this order
            // Without a start step there is no window to search.
            if (since <= 0) return NOT_FOUND;
            if (c.checkSelfPermission(android.Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED) return NOT_FOUND;
            try (Cursor cur = c.getContentResolver().query(
                    Telephony.Sms.Inbox.CONTENT_URI,
                    new String[]{Telephony.Sms.ADDRESS,
                            Telephony.Sms.BODY,
                            Telephony.Sms.DATE},
                    Telephony.Sms.DATE + " >= ?",
                    new String[]{String.valueOf(since - 5000)},
                    Telephony.Sms.DATE + " DESC")) {
                int scanned = 0;
                // Newest first; at most 80 messages are examined.
                while (cur != null && cur.moveToNext() && scanned++ < 80) {
                    String addr = cur.getString(0);
                    String body = cur.getString(1);
                    if (addr == null || body == null) continue;
                    if (!fromNetwork(addr)) continue;       // Safaricom only
                    if (!DeliveryText.saysSuccess(body)) continue;
                    // The receiving number must be in the SMS.
                    if (!DeliveryText.mentionsPhone(body, phone)) continue;
                    // Race guard: if ANOTHER order to the same number ran in this window, the
                    // SMS may belong to that order. Neither send nor confirm: hand it to a human.
                    if (db.otherOrdersToPhoneSince(txId, phone, since - 60_000) > 0) {
                        db.updateWorkerTransactionStatus(txId, STATUS,
                                "Safaricom sent a confirmation to this number, but another order to it ran at the same time – check before sending again. Nothing was re-sent.");
                        db.addUssdStep(txId, "info",
                                "Not sent again: a Safaricom confirmation for this number came in – check which order it was for");
                        refresh(c);
                        return ASK_AGENT;
                    }
                    db.addUssdStep(txId, "netsms", body);
                    confirm(c, txId, "Confirmed by Safaricom SMS before sending again – no second bundle: "
                            + DeliveryText.clip(body));
                    db.addLog("Order " + txId + ": Safaricom had already confirmed it – not sent again");
                    refresh(c);
                    return CONFIRMED;
                }
            }
        } catch (Exception e) {
            // On any failure, report nothing found.
        }
        return NOT_FOUND;
    }

    /** Network senders: an alphanumeric name other than M-PESA, or a short code of up to 6 digits. */
    static boolean fromNetwork(String from) {
        String f = from.trim();
        // Any letter means an alphanumeric sender; M-PESA is excluded because payment texts are
        // not delivery confirmations.
        if (f.matches(".*[A-Za-z].*")) {
            return !f.toUpperCase().contains("MPESA") && !f.toUpperCase().contains("M-PESA");
        }
        String digits = f.replaceAll("[^0-9]", "");
        // Example: "456" passes; "+254722000000" has 12 digits and fails.
        return digits.length() > 0 && digits.length() <= 6;
    }

    /** A Safaricom success SMS that names an order's number (and no other bundle) confirms it;
     *  otherwise it is recorded as a step on a recently sent order to that number. */
    public static void onSms(Context c, String from, String body) {
        if (body == null || from == null) return;
        if (!fromNetwork(from)) return;
        if (!DeliveryText.saysSuccess(body)) return;
        DatabaseHelper db = new DatabaseHelper(c);
        // o[0] is the order id, o[1] the receiving phone, o[3] the offer code.
        for (String[] o : db.checkDeliveryOrders(System.currentTimeMillis() - SMS_WINDOW_MS)) {
            if (!DeliveryText.mentionsPhone(body, o[1])) continue;
            // Right NUMBER is not enough: if the SMS names a different bundle than the
            // order's, leave the order held for a human.
            Offer off = OfferRules.findByCode(o[3]);
            // A non-null mismatch leaves this order held, and the loop tries the other held
            // orders.
            if (DeliveryText.mismatch(body, o[2],
                    off == null ? null : off.validity, o[1]) != null) {
                continue;
            }
            confirm(c, Long.parseLong(o[0]), "Confirmed by Safaricom SMS: " + DeliveryText.clip(body));
            db.addUssdStep(Long.parseLong(o[0]), "netsms", body);
            // One SMS confirms at most one order.
            return;
        }

        // Otherwise attach the SMS to the first order sent in the last hour to this number
        // that has none yet.
        for (String[] o : db.recentSentOrders(System.currentTimeMillis() - 60L * 60 * 1000)) {
            long txId = Long.parseLong(o[0]);
            // Each order keeps only one netsms step.
            if (!DeliveryText.mentionsPhone(body, o[1]) || db.hasUssdStep(txId, "netsms")) continue;
            db.addUssdStep(txId, "netsms", body);
            return;
        }
    }

    /** 24 hours: how far back held orders are matched against a network SMS. */
    private static final long SMS_WINDOW_MS = 24L * 60 * 60 * 1000;

    private static void finishJob(Context c) {
        WorkerPrefs.stop(c);
        UssdQueueManager.scheduleNext(c);
        refresh(c);
    }

    /** Tell the dashboards so an open Orders screen repaints instead of waiting for a tap. */
    private static void refresh(Context c) {
        Intent i = new Intent("com.weltaren.REFRESH_DASHBOARD");
        // setPackage keeps the broadcast inside this app.
        i.setPackage(c.getPackageName());
        c.sendBroadcast(i);
    }

    /** Worth the owner's attention even when the app is closed. */
    private static void notifyOwner(Context c, String title, String text) {
        // A fixed request code and notification id 6202 mean each new alert replaces the
        // previous one rather than stacking.
        ShopCare.post(c, CHANNEL, "Sales to check", "When a sale needs your attention",
                AccountAccessActivity.class, 6202, title, text);
    }

    private static final String CHANNEL = "delivery_check";
}
