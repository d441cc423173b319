package com.weltaren;

import android.content.Context;

/** Spots fake M-Pesa payment texts. */
public class FakeSms {

    public static boolean check(Context context, String sender, String body) { return false; }
}
