package com.weltaren;

import android.content.Context;

public class OperatingHours {
    public static boolean isOpen(Context c) { return true; }
}
