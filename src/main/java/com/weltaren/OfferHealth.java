package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * After {@link #FAIL_LIMIT} failed sales IN A ROW an offer switches itself off so
 * the other offers carry on selling, and the shop is told.
 *
 * One success resets the streak. While {@code WorkerPrefs.isVerify} is on,
 * failures are not counted.
 */
public final class OfferHealth {

    /**
     * The tenth consecutive failure trips the pause. Nine failures followed by one success start
     * the count again from zero.
     */
    static final int FAIL_LIMIT = 10;
    private static final String PREFS_NAME = "offer_health";

    private OfferHealth() { }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Auto-paused offers not yet switched back on: [code, last reason, epoch ms]. */
    public static List<String[]> paused(Context context) {
        List<String[]> rows = new ArrayList<>();
        SharedPreferences p = prefs(context);
        // Keys per offer are fail_<code>, paused_<code> and pausedAt_<code>. Only paused_ keys
        // produce rows.
        for (String key : p.getAll().keySet()) {
            if (!key.startsWith("paused_")) continue;
            String code = key.substring("paused_".length());
            Offer offer = OfferRules.findByCode(code);
            // Only offers STILL switched off are shown; stale entries are removed.
            if (offer == null || offer.active) {
                p.edit().remove("paused_" + code).remove("pausedAt_" + code).apply();
                continue;
            }
            rows.add(new String[] {
                    code, p.getString(key, ""),
                    String.valueOf(p.getLong("pausedAt_" + code, 0)) });
        }
        return rows;
    }

    /** The shop switched the offer back on by hand: forget the whole history. */
    public static void resumed(Context context, String code) {
        if (code == null) return;
        prefs(context).edit()
                .remove("paused_" + code).remove("pausedAt_" + code)
                .remove("fail_" + code).apply();
    }

    /** A sale of {@code code} went through: reset its failure streak. */
    public static void ok(Context context, String code) {
        if (context == null || code == null || code.isEmpty()) return;
        prefs(context).edit().remove("fail_" + code).apply();
    }

    /**
     * A sale of {@code code} failed. The tenth failure in a row switches the offer off.
     */
    public static void failed(Context context, String code, String reason) {
        if (context == null || code == null || code.isEmpty()) return;
        // In verify mode a failure does not even add to the streak.
        if (WorkerPrefs.isVerify(context)) return;
        SharedPreferences p = prefs(context);
        int streak = p.getInt("fail_" + code, 0) + 1;
        if (streak < FAIL_LIMIT) {
            p.edit().putInt("fail_" + code, streak).apply();
            return;
        }
        // The streak is cleared before the offer lookup. If the offer is unknown or already off,
        // counting restarts from zero.
        p.edit().remove("fail_" + code).apply();

        Offer offer = OfferRules.findByCode(code);
        if (offer == null || !offer.active) return;
        DatabaseHelper db = new DatabaseHelper(context);
        offer.active = false;
        db.saveCustomOffer(offer);
        // The rules are reloaded so that matching stops choosing this offer at once.
        OfferRules.loadCustom(db.customOffers());
        String label = OfferMatcher.coreName(offer.name);
        String lastReason = reason == null ? "" : reason;
        // A null reason is stored as "".
        p.edit().putString("paused_" + code, reason == null ? "" : reason)
                .putLong("pausedAt_" + code, System.currentTimeMillis()).apply();
        db.addLog("AUTO-PAUSE: " + label + " (KES " + offer.amount
                + ") switched off after " + FAIL_LIMIT + " failed sales in a row."
                + " Last reason: " + lastReason);
        try {
            ServerSync.alert(context, "offer_paused", label + " (KES " + offer.amount
                    + ") was paused after " + FAIL_LIMIT + " failed sales in a row:"
                    + " " + lastReason);
        } catch (Exception ignored) { }
        try {
            ShopCare.notify(context, 7311,
                    label + " paused – it keeps failing",
                    "It failed " + FAIL_LIMIT + " times in a row, so other orders are"
                            + " not held up. Check it under Offers, then switch it back on.");
        } catch (Exception ignored) { }
        try { ServerSync.kick(context); } catch (Exception ignored) { }
    }
}
