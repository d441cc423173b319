/*
 * Keeps blocked numbers as keys in a private preference file, always in MpesaParser's normalized
 * form, so a number matches however it was written.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.TreeSet;

/** Numbers the shop blocked: their payments and texts are ignored. Keyed by the local form. */
public final class Blacklist {

    private Blacklist() { }

    public static boolean isBlocked(Context c, String phone) {
        String p = MpesaParser.normalizePhone(phone);
        // A number that normalizes to "" is never reported as blocked.
        return !p.isEmpty()
                && c.getSharedPreferences("blacklist", Context.MODE_PRIVATE).contains(p);
    }

    /** Blocks or unblocks a number, stored in the local form isBlocked looks up. */
    public static void set(Context c, String phone, boolean blocked) {
        SharedPreferences.Editor e = c.getSharedPreferences("blacklist", Context.MODE_PRIVATE).edit();
        String p = MpesaParser.normalizePhone(phone);
        (blocked ? e.putBoolean(p, true) : e.remove(p)).apply();
    }

    /** The blocked numbers, sorted. */
    public static Set<String> all(Context c) {
        // The TreeSet sorts the keys as plain strings.
        return new TreeSet<>(c.getSharedPreferences("blacklist", Context.MODE_PRIVATE).getAll().keySet());
    }
}
