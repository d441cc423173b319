package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * The shop's selling hours. Off by default, which means always open. "open" and "close" are
 * minutes after midnight; a close before the open time runs past midnight (e.g. 20:00 to 02:00).
 */
public final class OperatingHours {

    private OperatingHours() { }

    public static boolean isOpen(Context c) {
        SharedPreferences p = c.getSharedPreferences("operating_hours", Context.MODE_PRIVATE);
        if (!p.getBoolean("on", false)) return true;
        int open = p.getInt("open", 0);
        int close = p.getInt("close", 24 * 60);
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return open <= close ? m >= open && m < close : m >= open || m < close;
    }
}
