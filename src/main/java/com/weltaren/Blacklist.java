package com.weltaren;

import android.content.Context;

public class Blacklist {
    public static boolean isBlocked(Context c, String phone) { return false; }
}
