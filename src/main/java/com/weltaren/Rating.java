package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Collects simple customer ratings. Occasionally (at most once per customer per
 * month, and only to some customers) asks the buyer to reply 1-5. Replies are
 * accepted for two days after asking.
 */
public final class Rating {
    private Rating() {}

    private static final String PREFS = "ratings";

    public static boolean on(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", false);
    }

    public static void setOn(Context ctx, boolean v) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", v).apply();
    }

    /** Maybe ask this customer to rate. */
    public static void maybeAsk(Context ctx, String phone) {
        if (!on(ctx)) return;
        phone = MpesaParser.normalizePhone(phone);
        // Only 10-digit numbers starting 01 or 07 after normalising are ever asked.
        if (!phone.matches("0[17]\\d{8}")) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A customer never asked reads 0 here, so the month gate passes.
        if (now - p.getLong("asked_" + phone, 0) < 30L * 86_400_000L) return; // once a month
        // A skipped customer stores nothing and may be picked on a later call.
        if (new Random().nextInt(5) != 0) return; // only some customers
        // "asked_" keeps the monthly gate; "open_" is the reply window that the first reply
        // consumes.
        p.edit().putLong("asked_" + phone, now).putLong("open_" + phone, now).apply();
        boolean sw = Lang.isSw(ctx, phone);
        CustomerSms.sendText(ctx, phone, sw
                ? "Huduma yetu ilikuwaje? Jibu kwa nambari 1 (mbaya) hadi 5 (nzuri sana). {shop}"
                : "How was our service? Reply with a number from 1 (bad) to 5 (great). {shop}", "rating_ask");
    }

    /** Handle an incoming number reply; returns true if it was a rating. */
    public static boolean handle(Context ctx, String from, String text) {
        if (text == null) return false;
        String t = text.trim();
        // Accepts forms like "4", "4/5", "4 / 5!" and "5."; any other text is not a rating.
        if (!t.matches("[1-5](\\s*/\\s*5)?[.!]?")) return false;
        from = MpesaParser.normalizePhone(from);
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long open = p.getLong("open_" + from, 0);
        // No open ask, or one older than two days, means the reply is not taken as a rating.
        if (open == 0 || System.currentTimeMillis() - open > 2L * 86_400_000L) return false;
        int v = t.charAt(0) - '0';
        // Removing the window means only one reply per ask is counted.
        p.edit().remove("open_" + from).apply();
        // An open window exists only for 10-digit numbers, so 0712345678 becomes 0712***678.
        String masked = from.substring(0, 4) + "***" + from.substring(7);
        ServerSync.alert(ctx, "rating", "Rating " + v + "/5 from " + masked);
        if (v <= 2) {
            ShopCare.notify(ctx, 7330, "Low rating: " + v + "/5",
                    "A customer (" + from + ") rated your service " + v + "/5. Call them to find out what went wrong.");
        }
        new DatabaseHelper(ctx).addLog("Customer " + masked + " rated the service " + v + "/5");
        return true;
    }
}
