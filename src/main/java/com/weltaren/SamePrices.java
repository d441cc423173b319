package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a list of offer ids (newest first, at most 200) that are allowed to
 * take the same price again.
 */
public final class SamePrices {
    private SamePrices() {}

    private static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("same_prices", Context.MODE_PRIVATE);
    }

    /** Adds an offer id to the front of the allowed list. */
    public static void allow(Context ctx, long offerId) {
        // Ids of zero or below are never stored.
        if (offerId <= 0) return;
        SharedPreferences sp = p(ctx);
        String cur = sp.getString("ids", "");
        String[] parts = cur.isEmpty() ? new String[0] : cur.split(",");
        StringBuilder next = new StringBuilder(String.valueOf(offerId));
        // Keeps the new id plus at most 199 older ones; repeats are not removed, so re-allowing
        // adds another copy.
        for (int i = 0; i < parts.length && i < 199; i++) next.append(',').append(parts[i]);
        sp.edit().putString("ids", next.toString()).apply();
    }

    public static boolean allowed(Context ctx, long offerId) {
        // Wrapping in commas stops 12 from matching inside 123.
        String list = "," + p(ctx).getString("ids", "") + ",";
        return list.contains("," + offerId + ",");
    }
}
