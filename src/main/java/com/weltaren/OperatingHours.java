/*
 * Decides whether selling is allowed right now from three values kept in the "operating_hours"
 * preferences, which set writes and get and isOpen read back. All three use the same keys and
 * defaults, so a fresh install reads as switched off with a full-day window of 0 to 1440.
 */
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
        // Switched off means open around the clock, whatever open and close hold.
        if (!p.getBoolean("on", false)) return true;
        int open = p.getInt("open", 0);
        int close = p.getInt("close", 24 * 60);
        Calendar now = Calendar.getInstance();
        // Minutes since local midnight; 14:35 gives 875.
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // When open <= close the window is within one day: 480 to 1020 is open at 875. Otherwise
        // it wraps midnight: open 1200, close 120 is open at 1300 or 60 but not at 875. Equal open
        // and close gives an empty window, so the shop is never open while switched on.
        return open <= close ? m >= open && m < close : m >= open || m < close;
    }

    /** Saves the hours as isOpen reads them: open and close in minutes after midnight. */
    public static void set(Context c, boolean on, int open, int close) {
        c.getSharedPreferences("operating_hours", Context.MODE_PRIVATE).edit()
                .putBoolean("on", on).putInt("open", open).putInt("close", close).apply();
    }

    /** The stored hours as {on (1) or off (0), open, close}, with isOpen's defaults. */
    public static int[] get(Context c) {
        SharedPreferences p = c.getSharedPreferences("operating_hours", Context.MODE_PRIVATE);
        // The boolean is turned into 1 or 0 so all three values fit one int array.
        return new int[]{p.getBoolean("on", false) ? 1 : 0, p.getInt("open", 0), p.getInt("close", 24 * 60)};
    }
}
