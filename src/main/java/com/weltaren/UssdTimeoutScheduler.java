/*
 * Runs one 90-second timer on the main looper for the order whose USSD run is in progress. start
 * replaces any earlier timer, and cancel clears it only for the order id it was started with. When
 * the timer fires, expire clears the shared fields and, if the worker is still running that same
 * order, closes the USSD dialog. It then either holds the order for a delivery check, when the
 * airtime payment already went out, or hands it to the retry manager. pending and pendingId are
 * read and written only under the class lock.
 */
package com.weltaren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Schedules and cancels the timeout of an order's USSD run. */
public class UssdTimeoutScheduler {

    /** How long a dialled session may go without ending before the order is dealt with. */
    static final long TIMEOUT_MS = 90_000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Only one order runs at a time, so one timer is enough.
    private static Runnable pending;
    private static long pendingId = -1;

    /** Starts (or restarts) the order's timeout. */
    public static synchronized void start(Context context, long id) {
        // The delayed runnable keeps the application context rather than the caller's, so the
        // 90-second wait holds on to nothing shorter-lived.
        Context app = context.getApplicationContext();
        // Removing the earlier runnable first means a restart gives the full 90 s again instead of
        // leaving two timers that would both call expire.
        if (pending != null) MAIN.removeCallbacks(pending);
        pendingId = id;
        pending = () -> expire(app, id);
        MAIN.postDelayed(pending, TIMEOUT_MS);
    }

    public static synchronized void cancel(Context context, long id) {
        // A cancel for any other id is ignored, so a late cancel from an older order cannot stop
        // the current order's timer.
        if (pending == null || pendingId != id) return;
        MAIN.removeCallbacks(pending);
        pending = null;
        pendingId = -1;
    }

    /**
     * Time is up. After the airtime payment the order is held for checking, since the bundle may
     * have gone; before it nothing was bought, so the order is retried or failed.
     */
    static void expire(Context context, long id) {
        synchronized (UssdTimeoutScheduler.class) {
            // The fields are cleared only if they still belong to this id; if start has since been
            // called for another order, its timer is left in place.
            if (pendingId == id) {
                pending = null;
                pendingId = -1;
            }
        }
        // The run has already ended some other way.
        if (!WorkerPrefs.running(context) || WorkerPrefs.txId(context) != id) return;
        // The dialog is closed before either outcome, so the order's next step does not run while
        // a USSD dialog is still open.
        UssdAutomationService.closeDialog();
        if (SmartUssd.paid(context)) {
            DeliveryCheck.hold(context, id, "Safaricom did not answer after the airtime payment", false);
        } else {
            // With TIMEOUT_MS at 90,000 the message reads "within 90 s".
            UssdRetryManager.handleFailure(context, id, "No answer from Safaricom within "
                    + TIMEOUT_MS / 1000 + " s - nothing was bought");
        }
    }
}
