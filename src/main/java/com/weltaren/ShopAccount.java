package com.weltaren;

import android.content.Context;

public class ShopAccount {
    public static boolean hasAccount(Context c) { return false; }
    public static boolean isSignedIn(Context c) { return false; }
    public static void signIn(Context c, String shopCode, boolean signedIn) { }
    public static String carePhone(Context c) { return ""; }
    public static String payMethod(Context c) { return ""; }
    public static String payAccount(Context c) { return ""; }
    public static void savePayDetails(Context c, String method, String account, String care) { }
}
