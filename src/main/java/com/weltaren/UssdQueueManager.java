/*
 * Feeds paid orders to USSD one at a time. Under the class lock, startNext takes the oldest
 * READY_FOR_USSD order whose offer is on and checks policy, price and airtime. It then marks the
 * order USSD_RUNNING and sets the run up through setUp. dial starts the keep-alive service, the
 * sale lock and the timeout, and dials outside the lock. verify shares setUp and dial for a
 * route-learning run with job 0, and scheduleNext restarts the queue after NEXT_DELAY_MS.
 */
package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/** Runs paid orders through USSD one at a time; its class object is the queue lock. */
public class UssdQueueManager {

    /** Gap between two sales, so the phone has closed the last USSD dialog before the next dial. */
    static final long NEXT_DELAY_MS = 2_000L;

    /**
     * Posting to the main looper means every startNext from scheduleNext runs on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void scheduleNext(Context context) {
        // The application context is kept so the delayed task holds no activity or service.
        Context app = context.getApplicationContext();
        MAIN.postDelayed(() -> startNext(app), NEXT_DELAY_MS);
    }

    /** Takes the oldest order ready for USSD and dials its offer, unless a sale is running. */
    public static void startNext(Context context) {
        Context app = context.getApplicationContext();
        // Without CALL_PHONE nothing can be dialled, so the orders wait in the queue.
        if (!AppPrefs.isWorkerActive(app) || app.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) return;
        // A run left by a killed process has lost its timer: time it out now.
        if (WorkerPrefs.running(app) && System.currentTimeMillis() - WorkerPrefs.startedAt(app)
                > UssdTimeoutScheduler.TIMEOUT_MS * 2) UssdTimeoutScheduler.expire(app, WorkerPrefs.txId(app));
        // Offers are loaded before the lock so findByCode below has them.
        OfferRules.ensureLoaded(app);
        long id;
        String route;
        // The lock makes the running check, the pick and the status change one step, so startNext
        // and verify on two threads cannot start two runs.
        synchronized (UssdQueueManager.class) {
            if (WorkerPrefs.running(app)) return;
            DatabaseHelper db = new DatabaseHelper(app);
            String phone = null;
            int amount = 0;
            String code = null;
            String note = null;
            Offer offer = null;
            id = -1;
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, phone, amount, offer_code, note "
                    + "FROM worker_transactions WHERE status=? ORDER BY created_at, id",
                    new String[]{"READY_FOR_USSD"})) {
                // Orders come oldest first. The loop stops at the first whose offer is on or not
                // found; an unknown offer is failed below rather than skipped.
                while (id < 0 && c.moveToNext()) {
                    offer = OfferRules.findByCode(c.getString(3));
                    // An order whose offer is switched off waits until it is on again.
                    if (offer != null && !offer.active) continue;
                    id = c.getLong(0);
                    phone = c.getString(1);
                    amount = c.getInt(2);
                    code = c.getString(3);
                    note = c.getString(4);
                }
            }
            if (id < 0) return;
            // OfferPolicy may refuse the offer's USSD code; such an order, like one whose offer is
            // gone, fails without a try.
            if (offer == null || !OfferPolicy.allowed(offer)) {
                UssdRetryManager.failNow(app, id, (offer == null ? "The offer " + code + " is gone"
                        : offer.name + " has a USSD code the app may not dial (" + offer.ussdStart + ")"));
                return;
            }
            // The payment must cover the price, unless the shop let this order through at another
            // price, the customer's credit pays the rest, or it is a daily-limit fallback.
            if (amount < offer.amount && !SamePrices.allowed(app, id) && db.perkOrder(id) == null
                    && db.orderLimit(id) == null) {
                // For example, KES 50 paid for a KES 55 offer, with none of the three exceptions,
                // is parked as UNMATCHED for the shop to choose.
                db.updateWorkerTransactionStatus(id, "UNMATCHED", "Paid KES " + amount + " but "
                        + offer.name + " costs KES " + offer.amount + " now. Nothing was sent - choose the offer to send.");
                db.addLog("Order " + id + " not sent: paid KES " + amount + ", " + offer.name
                        + " costs KES " + offer.amount);
                // The next order is tried, since no run was started for this one.
                scheduleNext(app);
                return;
            }
            String low = AirtimeGuard.check(app, offer);
            if (low != null) {
                // Low airtime parks the order with AirtimeGuard and starts no run.
                AirtimeGuard.hold(app, id, low);
                return;
            }
            // The order keeps its note; its USSD steps tell the run.
            db.updateWorkerTransactionStatus(id, "USSD_RUNNING", note);
            // The order is already USSD_RUNNING before the lock is left, so no second startNext
            // can pick it.
            route = setUp(app, id, phone, offer);
            db.addUssdStep(id, "start", "Dialled " + OfferMatcher.root(route) + " for " + offer.name);
        }
        // Dialling happens outside the lock, which is needed only to claim the order.
        dial(app, id, route);
    }

    /** Sets the run of a job up on the offer's next route, under the queue lock; returns the route. */
    private static String setUp(Context app, long id, String phone, Offer offer) {
        WorkerPrefs.setJob(app, id, phone, offer.name, "");
        String route = OfferRoutes.next(app, offer);
        // An offer with no route from OfferRoutes falls back to its ussdStart code.
        if (route == null || route.isEmpty()) route = offer.ussdStart;
        // A template route passes its tail to setSmart; any other route passes "".
        WorkerPrefs.setSmart(app, offer.code, OfferMatcher.isTemplate(route) ? OfferMatcher.tail(route) : "",
                OfferMatcher.navHints(route));
        WorkerPrefs.setSteps(app, OfferMatcher.steps(route));
        // After setSmart, which clears it: a route with taught steps is a shortcut, dropped for
        // a menu walk when it fails.
        if (!OfferMatcher.steps(route).isEmpty()) WorkerPrefs.setShortcut(app, route);
        return route;
    }

    /** Dials a run that was set up, kept alive and timed. */
    private static void dial(Context app, long id, String route) {
        AutomationKeepAliveService.start(app);
        AutomationKeepAliveService.takeSaleLock(app);
        // The timeout starts before dialling, so a dial that never shows a dialog still ends the
        // run.
        UssdTimeoutScheduler.start(app, id);
        UssdDialer.dial(app, OfferMatcher.root(route));
    }

    /**
     * Walks the offer's menu as a sale does, in verify mode: the route is learned and the run stops
     * with __MAPPED__ before the payment screen. Job 0 is no order, so no token and no airtime are
     * spent; WorkerPrefs.stop clears verify whichever way the run ends. False while a run is on.
     */
    public static boolean verify(Context context, Offer offer, String receiver) {
        Context app = context.getApplicationContext();
        String route;
        synchronized (UssdQueueManager.class) {
            // A refused offer is not walked at all, like a refused order in startNext.
            if (WorkerPrefs.running(app) || !OfferPolicy.allowed(offer)) return false;
            // Read while no job is set, this forgets the routes tried by the last verify run.
            OfferRoutes.current(app);
            route = setUp(app, 0, receiver, offer);
            // After setSmart, which clears it.
            WorkerPrefs.setVerify(app, true);
        }
        dial(app, 0, route);
        return true;
    }
}
