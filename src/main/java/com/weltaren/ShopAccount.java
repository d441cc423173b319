/*
 * Stores the shop's account code, this phone's sign-in flag and the customer pay details in the
 * "shop_account" preferences. ServerSync.signIn writes the code and the flag. Before anything is
 * saved, the getters return fixed defaults ("" or "TILL") instead of null.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The shop's account on the website: its code, whether this phone is signed in, and how
 * customers pay (TILL or PAYBILL, the Paybill account and the customer care number).
 */
public final class ShopAccount {

    private static final String PREFS = "shop_account";

    private ShopAccount() { }

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasAccount(Context c) {
        // A code counts only when it is not empty; signIn stores it trimmed, so a code made only
        // of spaces reads as none.
        return !p(c).getString("account", "").isEmpty();
    }

    public static boolean isSignedIn(Context c) {
        return p(c).getBoolean("signed_in", false);
    }

    /** Records the shop's account code and whether this phone is signed in to it. */
    public static void signIn(Context c, String account, boolean signedIn) {
        // A null account becomes "", so hasAccount reads false. The flag is stored separately from
        // the code, so a code can stay while signedIn is false.
        p(c).edit().putString("account", account == null ? "" : account.trim())
                .putBoolean("signed_in", signedIn).apply();
    }

    /** The number customers call; "" when not set. */
    public static String carePhone(Context c) {
        return p(c).getString("care_phone", "");
    }

    /** TILL or PAYBILL. */
    public static String payMethod(Context c) {
        return p(c).getString("pay_method", "TILL");
    }

    /** The Paybill account number customers enter; "" when not set. */
    public static String payAccount(Context c) {
        return p(c).getString("pay_account", "");
    }

    public static void savePayDetails(Context c, String method, String account, String care) {
        // A null or empty method falls back to TILL, the same as payMethod's default; the account
        // and care number are stored as given, with null stored as "".
        p(c).edit().putString("pay_method", method == null || method.isEmpty() ? "TILL" : method)
                .putString("pay_account", account == null ? "" : account)
                .putString("care_phone", care == null ? "" : care).apply();
    }
}
