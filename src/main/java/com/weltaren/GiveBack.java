package com.weltaren;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GIVE BACK - waiting orders that this phone cannot sell are offered to the
 * website, which hands them to other phones.
 *
 * How it works:
 *   1. The waiting orders are moved to status HANDING_BACK, which locks them.
 *   2. Their M-Pesa receipts are sent to the website with the reason.
 *   3. Orders the website placed are marked MOVED; the rest go back to the
 *      status they had before and wait here as before.
 *
 * Rate limit: automatic give-backs run at most once per 60 seconds.
 */
public final class GiveBack {

    /**
     * Called on the main thread. moved and kept are 0 when nothing was sent or the website could
     * not be reached.
     */
    public interface Done { void done(int moved, int kept, String message); }

    private static final String PREFS_NAME = "give_back";
    /** Status an order holds while it is locked for a give-back. */
    public static final String LOCK = "HANDING_BACK";
    public static final String MOVED = "MOVED";

    /**
     * Used only to deliver Done callbacks on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guards against a second give-back thread. It is set in run() before the worker thread starts
     * and cleared in its finally block.
     */
    private static volatile boolean running;

    private GiveBack() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Defaults to ON. */
    public static boolean enabled(Context ctx) {
        return prefs(ctx).getBoolean("on", true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("on", on).apply();
    }

    /**
     * Starts a give-back only when there is a reason: selling is paused or
     * the USSD helper is off for two minutes, an offer is paused, or orders
     * are still locked from an earlier give-back.
     */
    public static void maybe(Context ctx) {
        Context app = ctx.getApplicationContext();
        SharedPreferences p = prefs(app);
        boolean sellingOff = !AppPrefs.isWorkerActive(app)
                || !AccessibilityHealth.isEnabled(app);
        // cannot_since records when selling was first seen off. It is cleared the moment selling
        // works again, even by a call that returns early below, so the 2-minute test needs two
        // minutes without a break.
        if (!sellingOff) p.edit().remove("cannot_since").apply();
        // Returns early during a run, when Relay.isRelay reports true, or when ServerSync is not
        // connected.
        if (running || Relay.isRelay(app) || !ServerSync.connected(app)) return;
        long now = System.currentTimeMillis();
        // Finishing a lock we started always beats rate limiting.
        boolean lockPending = countStatus(app, LOCK) > 0;
        if (!lockPending && now - p.getLong("last", 0) < 60000L) return;
        // The on/off switch is bypassed only to finish an earlier lock.
        if (!enabled(app) && !lockPending) return;

        String reason;
        Set<String> offerCodes = null;
        long cannotSince = p.getLong("cannot_since", 0);
        if (sellingOff && cannotSince == 0) {
            p.edit().putLong("cannot_since", now).apply();
            cannotSince = now;
        }
        if (sellingOff && now - cannotSince >= 120000L) {
            // If the worker is active, selling is off only because AccessibilityHealth says
            // disabled.
            reason = AppPrefs.isWorkerActive(app) ? "USSD helper off" : "selling paused";
        } else {
            Set<String> codes = new HashSet<>();
            // o[0] is the offer code of each paused offer.
            for (String[] o : OfferHealth.paused(app)) codes.add(o[0]);
            if (!codes.isEmpty()) {
                reason = "offer paused – keeps failing";
                offerCodes = codes;
            } else if (!lockPending) {
                return;
            } else {
                // Only orphaned locks remain: the empty set lets lock() take them alone. The empty
                // reason keeps "( )" out of notes and messages.
                reason = "";
                offerCodes = Collections.emptySet();
            }
        }
        // Stamped before run() starts, so a run that finds nothing still counts towards the
        // 60-second limit.
        p.edit().putLong("last", now).apply();
        run(app, offerCodes, reason, false, null);
    }

    /**
     * Asks the server to find phones for this phone's waiting orders and moves
     * whatever it can place.
     *
     * @param offerCodes null = any waiting order; otherwise only orders whose
     *                   offer is in the set (e.g. an offer paused for failing)
     * @param force      ignore this automatic give-back being switched off
     */
    public static void run(Context ctx, Set<String> offerCodes, String reason,
                           boolean force, Done done) {
        run(ctx, offerCodes, reason, force, 0, done);
    }

    /**
     * @param limit only lock up to this many orders; 0 = no cap
     */
    public static void run(Context ctx, Set<String> offerCodes, String reason,
                           boolean force, int limit, Done done) {
        Context app = ctx.getApplicationContext();
        if (running) {
            post(done, 0, 0, "Already moving orders – try again in a moment");
            return;
        }
        running = true;
        new Thread(() -> {
            int moved = 0, kept = 0;
            try {
                Set<String> codes = offerCodes;
                // An empty set matches no free order in lock(). Only orders already in LOCK are
                // then sent.
                if (!force && !enabled(app)) codes = Collections.emptySet();
                List<String[]> locked = lock(app, codes, limit);
                if (locked.isEmpty()) {
                    post(done, 0, 0, "No waiting orders that another phone can take");
                    return;
                }

                JSONArray receipts = new JSONArray();
                for (String[] lo : locked) receipts.put(lo[1]);
                JSONObject moves;
                JSONObject keeps;
                try {
                    Object[] res = ServerSync.api(app, "/api/relay_giveback.php",
                            new JSONObject().put("receipts", receipts).put("reason", reason));
                    // res[0] is the HTTP status and res[1] the parsed body.
                    JSONObject body = (JSONObject) res[1];
                    if ((Integer) res[0] != 200 || !body.optBoolean("ok"))
                        throw new Exception(body.optString("error", "Could not reach the website"));
                    moves = body.optJSONObject("moved");
                    keeps = body.optJSONObject("kept");
                } catch (Exception e) {
                    // Could not reach the server: every order stays on this phone.
                    unlock(app, locked, null);
                    post(done, 0, 0, "Could not reach the website – the orders stay here");
                    return;
                }

                DatabaseHelper db = new DatabaseHelper(app);
                List<String[]> keptRows = new ArrayList<>();
                Map<String, Integer> where = new LinkedHashMap<>();
                long planUntil = 0;
                try { planUntil = db.planUntil(); } catch (Throwable ignored) { }
                for (String[] r : locked) {
                    // Receipts are matched on the server's key form: upper case, letters and
                    // digits only, e.g. "qa12 bc-3" becomes "QA12BC3". lock() builds the "kept_"
                    // key the same way.
                    String codeKey = r[1].toUpperCase(Locale.US)
                            .replaceAll("[^A-Z0-9]", "");
                    String target = moves == null ? "" : moves.optString(codeKey, "");
                    if (target.isEmpty()) {
                        keptRows.add(r);
                        kept++;
                        // remember when the server kept this order, so lock()
                        // leaves it alone for a while
                        if (keeps != null) {
                            prefs(app).edit().putLong("kept_" + codeKey,
                                    System.currentTimeMillis()).apply();
                        }
                    } else {
                        // r[2] is the status held before locking. planUntil stays 0 if the lookup
                        // fails, which counts as expired. The token goes back only for a
                        // READY_FOR_USSD order with no current plan that is not a test order.
                        boolean chargeAway = "READY_FOR_USSD".equals(r[2])
                                && planUntil < System.currentTimeMillis()
                                && !TestOrders.isTest(r[1]);
                        markMoved(app, Long.parseLong(r[0]), chargeAway,
                                "Given to " + target + " – this phone could not sell it"
                                        + (reason.isEmpty() ? "" : " (" + reason + ")"));
                        where.put(target, (where.containsKey(target) ? where.get(target) : 0) + 1);
                        moved++;
                    }
                }
                // Only orders the website did not place go back to waiting.
                unlock(app, keptRows, null);

                String message;
                if (moved > 0) {
                    StringBuilder parts = new StringBuilder();
                    for (Map.Entry<String, Integer> e : where.entrySet()) {
                        parts.append(parts.length() > 0 ? ", " : "").append(e.getValue())
                                .append(" to ").append(e.getKey());
                    }
                    // e.g. "3 orders moved: 2 to A, 1 to B".
                    message = moved + (moved == 1 ? " order" : " orders") + " moved: " + parts;
                    db.addLog("Gave back " + message
                            + (reason.isEmpty() ? "" : " (" + reason + ")"));
                    ShopCare.notify(app, 7320, moved + (moved == 1 ? " order" : " orders") + " given to another phone",
                            "This phone could not sell " + (moved == 1 ? "it" : "them")
                                    + (reason.isEmpty() ? "" : " (" + reason + ")")
                                    + " – " + parts + ".");
                } else {
                    message = "No other phone can take them now – they stay here";
                }
                post(done, moved, kept, message);
                refresh(app);
            } catch (Exception e) {
                post(done, moved, kept, "Could not move the orders");
            } finally {
                // Runs on every path, including the early returns above.
                running = false;
            }
        }, "give-back").start();
    }

    // ---- database moves ----

    /**
     * Flips this phone's waiting orders into HANDING_BACK and returns them,
     * together with orders still locked from an earlier run. That status is
     * the lock: the update only succeeds while the order still has the
     * status it was read with.
     */
    private static List<String[]> lock(Context ctx, Set<String> offerCodes, int limit) {
        List<String[]> out = new ArrayList<>();
        DatabaseHelper db = new DatabaseHelper(ctx);
        SharedPreferences p = prefs(ctx);
        long now = System.currentTimeMillis();
        // Only orders created in the last 24 hours are offered.
        long since = now - 24L * 3600 * 1000;
        // The lock is held across read and update, so other code synchronizing on
        // UssdQueueManager.class cannot interleave.
        synchronized (UssdQueueManager.class) {
            SQLiteDatabase wdb = db.getWritableDatabase();
            // Orders from an earlier interrupted lock come back to the server too.
            Cursor orphan = wdb.rawQuery("SELECT id, mpesa_code FROM worker_transactions "
                    + "WHERE status=?", new String[]{LOCK});
            try {
                while (orphan.moveToNext()) {
                    // Orphans ignore offerCodes and limit. Their previous status comes from prefs,
                    // with READY_FOR_USSD when none was saved.
                    out.add(new String[]{"" + orphan.getLong(0), orphan.getString(1),
                            p.getString("prev_" + orphan.getLong(0), "READY_FOR_USSD")});
                }
            } finally {
                orphan.close();
            }
            String ownTx = null;
            // ownTx stays null when txId is 0 or less or throws.
            try { if (WorkerPrefs.txId(ctx) > 0) ownTx = WorkerPrefs.txId(ctx) + ""; }
            catch (Throwable ignored) { }
            // ORDER: oldest first when taking everything, newest first when
            // only a limited number is taken
            Cursor free = wdb.rawQuery("SELECT id, mpesa_code, status, offer_code "
                    + "FROM worker_transactions "
                    + "WHERE status IN ('READY_FOR_USSD','WORKER_PAUSED') "
                    + "AND created_at>=? AND mpesa_code IS NOT NULL AND mpesa_code<>'' "
                    + "AND COALESCE(source,'') NOT IN "
                    + "('SCHEDULED_ORDER','MANUAL','QUICK_DIAL','WEBSITE') "
                    + "ORDER BY created_at " + (limit > 0 ? "DESC" : "ASC") + " LIMIT 150",
                    new String[]{since + ""});
            int taken = 0;
            try {
                while (free.moveToNext() && (limit <= 0 || taken < limit)) {
                    long id = free.getLong(0);
                    String mpesa = free.getString(1);
                    String status = free.getString(2);
                    String offerCode = free.getString(3);
                    String[] limitRow = db.orderLimit(id);
                    // limitRow[1] is the offer code of the order's limit. A match on either code
                    // keeps the order.
                    if (offerCodes != null && !offerCodes.contains(offerCode)
                            && (limitRow == null || !offerCodes.contains(limitRow[1]))) continue;
                    if ((id + "").equals(ownTx)) continue;     // never move the one executing now
                    if (TestOrders.isTest(mpesa)) continue;    // test codes are not moved either
                    // an order the server kept is skipped for 10 minutes
                    if (now - p.getLong("kept_"
                            + mpesa.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", ""), 0)
                            < 10 * 60 * 1000) continue;
                    // an order with a limit only moves when that limit is ALTERNATIVE
                    if (limitRow != null && !"ALTERNATIVE".equals(limitRow[0])) continue;
                    // Orders that perkOrder returns something for are never moved.
                    if (db.perkOrder(id) != null) continue;
                    ContentValues v = new ContentValues();
                    v.put("status", LOCK);
                    // the status check on the WHERE clause is what makes the
                    // lock real: if the order changed status between the
                    // SELECT above and this write, the update matches 0 rows
                    // and the order is simply left alone
                    int n = wdb.update("worker_transactions", v, "id=? AND status=?",
                            new String[]{id + "", status});
                    if (n != 1) continue;
                    // Saved so that unlock() and later orphan recovery can restore the status.
                    p.edit().putString("prev_" + id, status).apply();
                    out.add(new String[]{id + "", mpesa, status});
                    taken++;
                }
            } finally {
                free.close();
            }
        }
        return out;
    }

    /** Flips locked orders back to their previous status, optionally with a note. */
    private static void unlock(Context ctx, List<String[]> rows, String moveNote) {
        if (rows.isEmpty()) return;
        DatabaseHelper db = new DatabaseHelper(ctx);
        SQLiteDatabase wdb = db.getWritableDatabase();
        for (String[] r : rows) {
            ContentValues v = new ContentValues();
            String prev = r[2];
            // A missing status, or one equal to LOCK itself, would leave the order stuck.
            // READY_FOR_USSD is used instead.
            v.put("status", (prev == null || prev.isEmpty() || LOCK.equals(r[2]))
                    ? "READY_FOR_USSD" : r[2]);
            if (moveNote != null) v.put("note", moveNote);
            // only orders that are still locked are restored
            wdb.update("worker_transactions", v, "id=? AND status=?",
                    new String[]{r[0], LOCK});
            // Removed even when the update matched no row.
            prefs(ctx).edit().remove("prev_" + r[0]).apply();
        }
        // Restored orders need the queue scheduled again to be sold.
        UssdQueueManager.scheduleNext(ctx);
    }

    /**
     * Marks a locked order MOVED with a note and the time it was done; when
     * chargeWasAway is set, one token goes back to the wallet.
     */
    private static void markMoved(Context ctx, long txId, boolean chargeWasAway, String note) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        SQLiteDatabase wdb = db.getWritableDatabase();
        // The status change and the wallet credit commit together or not at all.
        wdb.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("status", MOVED);
            v.put("note", note);
            v.put("done_at", System.currentTimeMillis());
            // only an order that is STILL locked is marked MOVED and credited
            int moved = wdb.update("worker_transactions", v, "id=? AND status=?",
                    new String[]{txId + "", LOCK});
            if (moved == 1 && chargeWasAway) {
                // Guarded by moved == 1, so a repeat call for an order already MOVED credits
                // nothing.
                wdb.execSQL("UPDATE token_wallet SET balance=balance+1 WHERE id=1");
            }
            wdb.setTransactionSuccessful();
        } finally {
            wdb.endTransaction();
        }
        prefs(ctx).edit().remove("prev_" + txId).apply();
    }

    private static int countStatus(Context ctx, String status) {
        try { return new DatabaseHelper(ctx).countStatus(status); }
        catch (Exception e) { return 0; }
    }

    private static void refresh(Context ctx) {
        try {
            Intent i = new Intent("com.weltaren.REFRESH_DASHBOARD");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
        } catch (Exception ignored) { }
        try { SalesWidget.refresh(ctx); } catch (Throwable ignored) { }
    }

    private static void post(final Done d, final int moved, final int kept, final String msg) {
        // With no callback, the result is dropped.
        if (d != null) MAIN.post(() -> d.done(moved, kept, msg));
    }
}
