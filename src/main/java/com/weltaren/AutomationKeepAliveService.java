/*
 * Runs as a foreground service whose ongoing notification shows whether selling is on. Every
 * TICK_MS on the main thread, it runs the delivery retry sweep, the low-airtime resume check and
 * the give-back step, then refreshes the notification. It also owns one process-wide partial wake
 * lock that sale code takes before a USSD run and releases after. That lock is not reference
 * counted and times out by itself after LOCK_MS.
 */
package com.weltaren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Foreground service that keeps selling alive and holds the sale lock. */
public class AutomationKeepAliveService extends Service {

    private static final String CHANNEL = "selling";
    private static final int NOTIFICATION_ID = 7700;
    /** How often held deliveries, the low-airtime pause and orders to give back are looked at. */
    static final long TICK_MS = 60_000L;
    // A sale takes well under this; the lock never outlives a stuck run.
    private static final long LOCK_MS = 3 * 60_000L;

    /**
     * Shared by every caller in the process; it is created on the first take and reused after
     * that.
     */
    private static PowerManager.WakeLock saleLock;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each step has its own try, so a failure in one neither skips the others nor stops
            // the tick from being posted again.
            try { DeliveryCheck.sweepAutoRetries(AutomationKeepAliveService.this); } catch (Exception ignored) { }
            try { AirtimeResume.check(AutomationKeepAliveService.this); } catch (Exception ignored) { }
            // Nothing syncs while selling is paused, so waiting orders are offered to other phones here.
            try { GiveBack.maybe(AutomationKeepAliveService.this); } catch (Exception ignored) { }
            // The Pause/Resume button follows the selling switch.
            showNotification();
            // Posts itself again, so the tick repeats until onDestroy removes it.
            main.postDelayed(this, TICK_MS);
        }
    };

    /** Starts the service; a phone that refuses a start from the background is left as it is. */
    public static void start(Context context) {
        try {
            Intent i = new Intent(context, AutomationKeepAliveService.class);
            // From API 26 a start from the background must use startForegroundService, and the
            // service then has to call startForeground soon, which onStartCommand does through
            // showNotification.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(i);
            else context.startService(i);
        } catch (Exception ignored) { }
    }

    /** Keeps the CPU awake while a sale runs, so the USSD session is not cut by sleep. */
    public static synchronized void takeSaleLock(Context context) {
        try {
            if (saleLock == null) {
                PowerManager pm = context.getApplicationContext().getSystemService(PowerManager.class);
                saleLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "weltaren:sale");
                // Not reference counted, so one release undoes any number of takes, and a second
                // take only renews the timeout.
                saleLock.setReferenceCounted(false);
            }
            // The timeout frees the lock even if releaseSaleLock is never reached, e.g. when a run
            // hangs.
            saleLock.acquire(LOCK_MS);
        } catch (Exception ignored) { }
    }

    public static synchronized void releaseSaleLock() {
        try {
            // The isHeld check skips a lock that has already timed out or was never taken.
            if (saleLock != null && saleLock.isHeld()) saleLock.release();
        } catch (Exception ignored) { }
    }

    /** Whether Android leaves the app out of battery optimisation, so it runs with the screen off. */
    public static boolean batteryUnrestricted(Context context) {
        PowerManager pm = context.getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();
        // Removing first leaves a single pending tick however many times the service is started.
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK_MS);
        // START_STICKY asks Android to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void showNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist from API 26; the channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Selling",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        boolean on = AppPrefs.isWorkerActive(this);
        b.setSmallIcon(android.R.drawable.ic_menu_send)
                .setContentTitle(on ? "Selling is on" : "Selling is paused")
                .setContentText(on ? "Paid orders are sent through USSD as they come in"
                        : "Paid orders wait until selling is resumed")
                .setOngoing(true)
                .setContentIntent(AppExtras.openScreen(this, "today", 7700));
        AppExtras.addNotificationActions(this, b);
        // Also runs on every tick; calling startForeground again with the same id replaces the
        // shown notification.
        startForeground(NOTIFICATION_ID, b.build());
    }
}
