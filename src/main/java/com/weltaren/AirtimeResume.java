/*
 * Records when selling was paused for low airtime. On each periodic check, it switches selling
 * back on once a balance reading newer than the pause exists or the retry delay has passed. The
 * stored pause time is cleared on every way out, so each pause leads to at most one resume.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

/** Resumes selling once airtime is topped up after a low-airtime pause. */
public class AirtimeResume {

    /** With no balance reading, selling is tried again this long after the pause. */
    static final long RETRY_MS = 5 * 60_000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("airtime_resume", Context.MODE_PRIVATE);
    }

    /** Selling was just paused for low airtime. */
    public static void paused(Context context) {
        prefs(context).edit().putLong("paused_at", System.currentTimeMillis()).apply();
    }

    /**
     * Run now and then while paused. A balance reading newer than the pause means a top-up came
     * in; without one, selling is tried again after a while, since Safaricom refuses a sale that
     * airtime cannot pay for and nothing is bought then.
     */
    public static void check(Context context) {
        long at = prefs(context).getLong("paused_at", 0);
        // 0 means no pause is recorded, either never paused or already dealt with.
        if (at <= 0) return;
        // The owner resumed selling by hand.
        if (AppPrefs.isWorkerActive(context)) {
            prefs(context).edit().remove("paused_at").apply();
            return;
        }
        long now = System.currentTimeMillis();
        // Waits only while both hold: no balance read since the pause and under RETRY_MS gone.
        // E.g. paused at t with no new reading: at t+3 min it returns, and at t+5 min it resumes
        // anyway.
        if (AppPrefs.balanceLastUpdated(context) <= at && now - at < RETRY_MS) return;
        prefs(context).edit().remove("paused_at").apply();
        AppPrefs.setWorkerActive(context, true);
        AirtimeGuard.markResumed(context);
        new DatabaseHelper(context).addLog("Selling resumed by itself after the low-airtime pause");
        // Selling is on again, so the queue is started to pick up waiting orders.
        UssdQueueManager.startNext(context);
    }
}
