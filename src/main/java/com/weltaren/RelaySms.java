package com.weltaren;

import android.content.Context;

/** Handles SMS passed between the shop's relay phones. */
public class RelaySms {

    public static boolean handle(Context context, String sender, String body) { return false; }
}
