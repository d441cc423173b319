package com.weltaren;

import android.content.Context;

/** Numbers the shop blocked: their payments and texts are ignored. Keyed by the local form. */
public final class Blacklist {

    private Blacklist() { }

    public static boolean isBlocked(Context c, String phone) {
        String p = MpesaParser.normalizePhone(phone);
        return !p.isEmpty()
                && c.getSharedPreferences("blacklist", Context.MODE_PRIVATE).contains(p);
    }
}
