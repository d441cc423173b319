package com.weltaren;

import android.content.Context;

/**
 * Shared list of phone numbers flagged for fraud, stored together with the
 * hash of the list it came from.
 */
public final class SharedFraud {
    private SharedFraud() {}

    private static android.content.SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("shared_fraud", Context.MODE_PRIVATE);
    }

    /** The hash of the last stored shared-fraud list. */
    public static String hash(Context ctx) {
        return p(ctx).getString("hash", "");
    }

    /** Store the shared flagged-number set. */
    public static void save(Context ctx, org.json.JSONObject data) {
        // Without data or a "numbers" array, the previous list and hash stay.
        if (data == null) return;
        org.json.JSONArray arr = data.optJSONArray("numbers");
        if (arr == null) return;
        // The list starts and ends with a comma; an empty array stores just ",".
        StringBuilder s = new StringBuilder(",");
        for (int i = 0; i < arr.length(); i++) {
            String n = MpesaParser.normalizePhone(arr.optString(i));
            // Entries that do not normalise to 0[17] plus 8 digits are dropped.
            if (n.matches("0[17]\\d{8}")) s.append(n).append(',');
        }
        // Replaces the whole list and its hash at once.
        p(ctx).edit().putString("list", s.toString()).putString("hash", data.optString("hash", "")).apply();
    }

    /** Is this number in the shared fraud set? */
    public static boolean flagged(Context ctx, String phone) {
        if (phone == null) return false;
        String n = MpesaParser.normalizePhone(phone);
        // Before any save the default "," matches no number.
        return n.matches("0[17]\\d{8}") && p(ctx).getString("list", ",").contains("," + n + ",");
    }
}
