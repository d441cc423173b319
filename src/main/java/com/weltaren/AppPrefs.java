/*
 * Static getters and setters over one private SharedPreferences file hold the selling and SMS
 * switches, the shop details, the selling SIM and the last airtime reading, with defaults for keys
 * never written. Writes use apply, which updates the in-memory values at once and stores them in
 * the background, so a read right after a set sees the new value. Switching selling changes more
 * than the flag, because setWorkerActive also refreshes shortcuts and the widget and resumes held
 * payments.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings. Selling and automatic customer SMS are on until the shop turns them
 * off; the pay number, agent details and airtime reading are empty until set.
 */
public final class AppPrefs {

    private static final String PREFS = "app_prefs";

    private AppPrefs() { }

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Selling (the worker that buys paid orders) is on. */
    public static boolean isWorkerActive(Context c) {
        // Defaults to true, so a fresh install sells without first being switched on.
        return p(c).getBoolean("worker_active", true);
    }

    public static void setWorkerActive(Context c, boolean on) {
        // Written before the calls below, so anything they read from this setting already sees the
        // new value.
        p(c).edit().putBoolean("worker_active", on).apply();
        // The shortcut labels and the widget show the selling state, so they follow each change.
        AppExtras.installShortcuts(c);
        SalesWidget.refresh(c);
        // Payments that came in while paused were only saved; they are sold now.
        if (on) MpesaSmsReceiver.resumePaused(c);
    }

    /** Customer SMS are sent automatically. */
    public static boolean autoReplies(Context c) {
        return p(c).getBoolean("auto_replies", true);
    }

    public static void setAutoReplies(Context c, boolean on) {
        p(c).edit().putBoolean("auto_replies", on).apply();
    }

    /** The Till or Paybill number customers pay to; "" when not set. */
    public static String agentTill(Context c) {
        return p(c).getString("agent_till", "");
    }

    public static void setAgentTill(Context c, String till) {
        // Null is stored as "", which keeps "" as the only meaning of not set.
        p(c).edit().putString("agent_till", till == null ? "" : till).apply();
    }

    public static String agentPhone(Context c) {
        return p(c).getString("agent_phone", "");
    }

    /** The shop's name as customers see it in SMS. */
    public static String agentName(Context c) {
        return p(c).getString("agent_name", "");
    }

    public static void setAgentName(Context c, String name) {
        p(c).edit().putString("agent_name", name == null ? "" : name).apply();
    }

    /** The SIM that sells; -1 means the phone's default. */
    public static int selectedSubscriptionId(Context c) {
        return p(c).getInt("sub_id", -1);
    }

    public static void setSelectedSubscriptionId(Context c, int id) {
        p(c).edit().putInt("sub_id", id).apply();
    }

    public static void setSelectedSimLabel(Context c, String label) {
        p(c).edit().putString("sim_label", label == null ? "" : label).apply();
    }

    /** The last airtime balance read from Safaricom, as written there, e.g. "KES 1,234.00". */
    public static String liveAirtimeBalance(Context c) {
        return p(c).getString("airtime_balance", "");
    }

    /** Stores an airtime balance reading, timed now. */
    public static void setLiveAirtimeBalance(Context c, String balance) {
        // The reading and its time go in one edit, so balanceLastUpdated always belongs to the
        // stored string; AirtimeResume compares that time with its pause time.
        p(c).edit().putString("airtime_balance", balance == null ? "" : balance)
                .putLong("airtime_balance_at", System.currentTimeMillis()).apply();
    }

    /** When liveAirtimeBalance was read, in ms; 0 when never. */
    public static long balanceLastUpdated(Context c) {
        // The 0 default makes a balance that was never read count as older than any pause.
        return p(c).getLong("airtime_balance_at", 0);
    }
}
