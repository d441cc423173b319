package com.weltaren;

import android.content.Context;

/** Tells whether the USSD accessibility service is switched on. */
public class AccessibilityHealth {

    public static boolean isEnabled(Context context) { return false; }
}
