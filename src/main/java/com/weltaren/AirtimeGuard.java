package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Airtime-pool guard.
 *
 * The worker sells off AIRTIME (the pool), not the KES value of each fundi's
 * wallet — Safaricom deducts the offer cost from the pool when we dial.
 *
 * It works on an ESTIMATE: the last live balance reading, minus the cost of
 * every order delivered since. It never decides on its own whether a sale
 * fits — Safaricom is the judge — it only logs a warning when the estimate
 * looks short, and pauses selling (or switches to a spare SIM) when asked to
 * hold an order.
 */
public final class AirtimeGuard {
    private static final String PREFS = "airtime_guard";
    private static final long FRESH_MS = 6 * 60 * 60 * 1000L;  // estimate older than this is ignored

    private AirtimeGuard() {}

    /** Estimated spendable balance now, in KES — or -1 when we can't say (no
     *  recent balance reading). */
    public static int estimate(Context ctx) {
        long updated = AppPrefs.balanceLastUpdated(ctx);
        long now = System.currentTimeMillis();
        // No reading yet, or one older than six hours, gives -1 so callers proceed without
        // guarding.
        if (updated <= 0 || now - updated > FRESH_MS) return -1;
        // Once we have RESUMED on this reading it goes stale — stop guarding on it
        // until a fresh balance read replaces it.
        if (resumedAt(ctx) > updated) return -1;
        double base = parse(AppPrefs.liveAirtimeBalance(ctx));
        if (base < 0) return -1;

        int spent = 0;
        Cursor c = null;
        try {
            // Orders delivered at or after the reading's time count as already spent from it.
            c = new DatabaseHelper(ctx).getReadableDatabase().rawQuery(
                "SELECT offer_code, amount FROM worker_transactions "
                    + "WHERE status='DELIVERED' AND created_at>=?",
                new String[]{String.valueOf(updated)});
            while (c.moveToNext()) {
                String code = c.getString(0);
                int cost = OfferCatalog.costOf(ctx, code);
                // The stored order amount is used only when the catalog has no positive cost for
                // the code.
                if (cost <= 0) cost = c.getInt(1);
                spent += cost;
            }
        } catch (Exception ignored) { /* estimate only */ }
        finally { if (c != null) c.close(); }
        // Example: a reading of "1,234.00" with 50 and 20 delivered since gives 1164. The result
        // can go below zero, and check() then treats it like -1.
        return (int) Math.floor(base - spent);
    }

    /**
     * Gate one offer before it is dialled. ALWAYS returns null (= let the sale
     * go ahead). When the estimated pool is below the sale cost we log once an
     * hour and proceed — Safaricom's reply on the dial remains the real judge.
     */
    public static String check(Context ctx, Offer offer) {
        if (offer == null) return null;
        int est = estimate(ctx);
        if (est < 0) return null;                                       // can't tell — proceed
        int cost = OfferCatalog.costOf(ctx, offer.code);
        if (cost <= 0) cost = offer.amount;
        if (est >= cost) return null;                                    // clearly fine — proceed
        // Estimated airtime is short — log ONCE an hour, then STILL PROCEED.
        long since = System.currentTimeMillis() - prefs(ctx).getLong("warned_at", 0);
        // warned_at defaults to 0, so the first shortfall always logs. The one-hour limit is
        // shared by every offer.
        if (since > 60 * 60 * 1000L) {
            // The time is stamped before logging, so a failed log still uses up this hour's
            // warning.
            prefs(ctx).edit().putLong("warned_at", System.currentTimeMillis()).apply();
            try {
                new DatabaseHelper(ctx).addLog("Airtime may be low (about KES "
                    + Math.max(est, 0) + " by estimate) - still selling; Safaricom will say if it is not enough");
            } catch (Exception ignored) {}
        }
        return null;   // proceed
    }

    /**
     * Hold an order whose airtime pool can't cover its cost. The order stays
     * READY_FOR_USSD. When a spare SIM is available, selling switches to it and
     * the queue is resumed; otherwise the worker is paused and the shop is
     * notified to top up and tap Resume.
     */
    public static void hold(Context ctx, long orderId, String reason) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        String o = AppExtras.switchToBackupSim(ctx);
        // A non-empty result is the spare SIM's name, used in the messages below.
        if (!o.isEmpty()) {
            db.updateWorkerTransactionStatus(orderId, "READY_FOR_USSD",
                "Selling SIM low on airtime (" + reason + ") – sending on " + o + " instead.");
            db.addLog("Low airtime: switched selling to " + o);
            ServerSync.alert(ctx, "low_airtime", "Switched to " + o + ": " + reason);
            ShopCare.notify(ctx, 7310, "Switched to " + o,
                "The selling SIM is low on airtime (" + reason + "). Orders are now sent on "
                    + o + ". Top up the first SIM.");
            // Resume the queue so the held order is dialled on the spare SIM.
            markResumed(ctx);
            UssdQueueManager.scheduleNext(ctx);
            return;
        }
        db.updateWorkerTransactionStatus(orderId, "READY_FOR_USSD",
            "Waiting for airtime: " + reason + ". Top up the selling SIM, then tap Resume – it is sent then. Nothing was bought.");
        // Selling stays off until Resume. The order keeps READY_FOR_USSD, so it is dialled then.
        AppPrefs.setWorkerActive(ctx, false);
        db.addLog("Selling paused before dialling: " + reason);
        int waiting = 0;
        try {
            Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM worker_transactions WHERE status='READY_FOR_USSD'", null);
            // The count includes the held order, so more than one means others wait too. If the
            // query fails, waiting stays 0 and the text reads "An order is".
            if (c.moveToFirst()) waiting = c.getInt(0); c.close();
        } catch (Exception ignored) {}
        ServerSync.alert(ctx, "low_airtime", "Selling paused: " + reason);
        // Both paths use notification id 7310.
        ShopCare.notify(ctx, 7310, "Top up airtime – selling is paused",
            (waiting > 1 ? waiting + " orders are" : "An order is") + " waiting ("
                + reason + "). Top up, then tap Resume on Home.");
    }

    /** Remember that selling just RESUMED, so the estimate backs off until the
     *  next balance reading. */
    public static void markResumed(Context ctx) {
        prefs(ctx).edit().putLong("resumed_at", System.currentTimeMillis()).apply();
    }

    private static long resumedAt(Context ctx) {
        return prefs(ctx).getLong("resumed_at", 0);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** First number in a balance string ("1,234.00" / "KES 17,760 ...") -> value, -1 if none. */
    private static double parse(String s) {
        if (s == null) return -1;
        // Takes the first number only, with at most two decimals. Example: "KES 17,760 ..." gives
        // 17760.
        Matcher m = Pattern.compile("(\\d[\\d,]*(?:\\.\\d{1,2})?)").matcher(s);
        if (!m.find()) return -1;
        try { return Double.parseDouble(m.group(1).replace(",", "")); } catch (Exception e) { return -1; }
    }
}
