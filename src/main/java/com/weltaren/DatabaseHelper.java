/*
 * Holds every read and write the app makes to its SQLite store, all through one static connection
 * that every helper instance shares. Orders move through status strings in worker_transactions.
 * enqueuePaidOrder charges a token and inserts the order as READY_FOR_USSD in one transaction, and
 * updateWorkerTransactionStatus later moves the order on, stamping done_at when it finishes. The
 * USSD step, daily-limit and customer tables hang off the order id or its phone. Phone lookups
 * match all four stored forms of a number, built by forms. Results come back as String arrays
 * through the rows, count, string and exists helpers, so callers parse numbers themselves.
 */
package com.weltaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database. Orders live in worker_transactions (times in ms), the token wallet is the
 * single row id=1 of token_wallet, and the other tables keep the raw payment SMS, the log, the
 * USSD steps of each order, the customer SMS sent, reply templates, the shop's offers, daily-limit
 * outcomes, customers' delivered purchases and the shop's pending requests.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "weltaren.db";
    private static final int VERSION = 1;

    /**
     * A helper is made wherever the database is needed and never closed, so they all share one
     * connection: one writer, and no connection left behind per helper.
     */
    private static SQLiteDatabase shared;
    /**
     * File path the shared connection was opened for; each helper compares its own path with it to
     * decide whether to reopen.
     */
    private static String sharedPath;

    /**
     * This helper's database file, resolved from the Context when the helper is built.
     */
    private final String path;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        path = context.getDatabasePath(NAME).getPath();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The class lock means two threads never both open a connection and overwrite shared.
        synchronized (DatabaseHelper.class) {
            // Reopens in three cases: nothing is open yet, the last connection was closed, or this
            // helper points at a different file than the one shared was opened for. In the last
            // case the new connection replaces the shared one for every helper.
            if (shared == null || !shared.isOpen() || !path.equals(sharedPath)) {
                shared = super.getWritableDatabase();
                sharedPath = path;
            }
            return shared;
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads go through the same writable connection, so a read sees writes made on it,
        // including ones inside a transaction still open.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Times are epoch milliseconds. amount is what the customer paid and offer_price what the
        // chosen offer costs; perkOrder compares the two.
        db.execSQL("CREATE TABLE worker_transactions (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " mpesa_code TEXT, phone TEXT, amount INTEGER NOT NULL DEFAULT 0, status TEXT,"
                + " offer_code TEXT, offer_name TEXT, offer_price INTEGER NOT NULL DEFAULT 0,"
                + " created_at INTEGER NOT NULL, source TEXT, note TEXT, done_at INTEGER,"
                + " ussd_path TEXT, retries INTEGER NOT NULL DEFAULT 0)");
        // Serves the receipt lookups of receiptExists, forgetHeld and applyMpesaReversal.
        db.execSQL("CREATE INDEX idx_wt_code ON worker_transactions(mpesa_code)");
        // Serves lookups by status such as countStatus and hasActiveUssdJob, with created_at
        // available for range filters.
        db.execSQL("CREATE INDEX idx_wt_status ON worker_transactions(status, created_at)");
        db.execSQL("CREATE TABLE token_wallet (id INTEGER PRIMARY KEY,"
                + " balance INTEGER NOT NULL DEFAULT 0, plan_until INTEGER NOT NULL DEFAULT 0)");
        // Seeds the only wallet row. Every wallet query and update targets id=1, so without this
        // row the balance reads 0 and charges change nothing.
        db.execSQL("INSERT INTO token_wallet (id, balance, plan_until) VALUES (1, 0, 0)");
        // Keyed by receipt, so at most one archived SMS per payment.
        db.execSQL("CREATE TABLE order_sms (receipt TEXT PRIMARY KEY, body TEXT, created_at INTEGER)");
        db.execSQL("CREATE TABLE app_log (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER,"
                + " text TEXT)");
        db.execSQL("CREATE TABLE ussd_steps (id INTEGER PRIMARY KEY AUTOINCREMENT, tx_id INTEGER,"
                + " kind TEXT, text TEXT, created_at INTEGER)");
        db.execSQL("CREATE INDEX idx_steps_tx ON ussd_steps(tx_id)");
        db.execSQL("CREATE TABLE sms_log (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT,"
                + " key TEXT, text TEXT, receipt TEXT, route TEXT, status TEXT, created_at INTEGER,"
                + " done_at INTEGER)");
        db.execSQL("CREATE TABLE reply_templates (key TEXT PRIMARY KEY, title TEXT, message TEXT,"
                + " enabled INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE custom_offers (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " code TEXT UNIQUE, name TEXT, amount INTEGER, validity TEXT, type TEXT,"
                + " ussd_start TEXT, active INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE offer_mappings (offer_code TEXT PRIMARY KEY, path TEXT,"
                + " updated_at INTEGER)");
        // One row per order, since tx_id is the key; setOrderLimit replaces it whole.
        db.execSQL("CREATE TABLE order_limits (tx_id INTEGER PRIMARY KEY, outcome TEXT,"
                + " offer_code TEXT, offer_name TEXT, sms_sent INTEGER, updated_at INTEGER)");
        // Keyed by the normalized phone, so recordDeliveredCustomerPurchase can create and update
        // a customer in two statements.
        db.execSQL("CREATE TABLE customers (phone TEXT PRIMARY KEY, purchases INTEGER NOT NULL DEFAULT 0,"
                + " spent INTEGER NOT NULL DEFAULT 0, first_at INTEGER, last_at INTEGER)");
        db.execSQL("CREATE TABLE pending_requests (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " amount INTEGER, offer_code TEXT, receiver_phone TEXT, created_at INTEGER,"
                + " matched_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    // ---- orders ----

    /**
     * One order: [0] id, [1] receipt, [2] phone, [3] amount, [4] offer name, [5] offer code,
     * [6] status, [7] note, [8] created_at, [9] kind (the source, or TEST for a practice receipt),
     * [10] done_at, [11] USSD path. Null when there is no such order.
     */
    public String[] orderById(long id) {
        // Columns are selected in the order of the returned array. Every value, numbers included,
        // is read as a string, and null columns stay null.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, mpesa_code, phone, amount,"
                + " offer_name, offer_code, status, note, created_at, source, done_at, ussd_path"
                + " FROM worker_transactions WHERE id=?", new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) return null;
            String[] row = new String[12];
            for (int i = 0; i < row.length; i++) row[i] = c.isNull(i) ? null : c.getString(i);
            // Overwrites only the returned slot; the stored source is unchanged.
            if (TestOrders.isTest(row[1])) row[9] = "TEST";
            return row;
        }
    }

    /** Records an order as it is, with no token charged. Returns its id. */
    public long saveWorkerTransaction(String source, String receipt, String phone, int amount,
                                      Offer offer, String status, String note) {
        // No transaction and no token charge; the row is written exactly as given.
        return insertOrder(getWritableDatabase(), source, receipt, phone, amount, offer, status, note);
    }

    /**
     * Queues a paid order as READY_FOR_USSD. It costs one token unless a plan runs past now.
     * Returns the new id; -2 with no row written when the token balance is 0; -1 when the row
     * could not be written.
     */
    public long enqueuePaidOrder(String source, MpesaPayment p, String phone, Offer offer, String note) {
        SQLiteDatabase db = getWritableDatabase();
        // The token charge and the insert share this transaction. chargeToken runs on the same
        // shared connection, so its decrement is undone if the insert fails.
        db.beginTransaction();
        try {
            // Returns before setTransactionSuccessful, so nothing is committed; chargeToken wrote
            // nothing in this case anyway.
            if (!chargeToken()) return -2;
            long id = insertOrder(db, source, p.receipt, phone, p.amount, offer, "READY_FOR_USSD", note);
            // insert reports -1 on failure, and leaving without marking success rolls back the
            // token just charged.
            if (id < 0) return -1;
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /** Charges the one token a sale costs, unless a plan runs past now. False when the balance is 0. */
    public boolean chargeToken() {
        // While plan_until lies in the future every sale is free and the balance is untouched.
        if (planUntil() > System.currentTimeMillis()) return true;
        // Reads the balance, then decrements it in a second statement; enqueuePaidOrder wraps both
        // in its transaction.
        if (tokenBalance() <= 0) return false;
        getWritableDatabase().execSQL("UPDATE token_wallet SET balance=balance-1 WHERE id=1");
        return true;
    }

    private long insertOrder(SQLiteDatabase db, String source, String receipt, String phone,
                             int amount, Offer offer, String status, String note) {
        ContentValues v = new ContentValues();
        v.put("source", source);
        v.put("mpesa_code", receipt);
        v.put("phone", phone);
        v.put("amount", amount);
        // With no offer the offer columns stay NULL and offer_price takes its default of 0.
        // pausedPayments and forgetHeld rely on offer_code IS NULL to find such rows.
        if (offer != null) {
            v.put("offer_code", offer.code);
            v.put("offer_name", offer.name);
            v.put("offer_price", offer.amount);
        }
        v.put("status", status);
        v.put("note", note);
        // Creation time is set here only; no update in this class changes it.
        v.put("created_at", System.currentTimeMillis());
        return db.insert("worker_transactions", null, v);
    }

    /** Sets an order's status and note. A finished order gets its done time; one queued again
     *  loses it. */
    public void updateWorkerTransactionStatus(long id, String status, String note) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("note", note);
        // A requeued order drops done_at, so the COALESCE(done_at, created_at) windows fall back
        // to its creation time.
        if ("READY_FOR_USSD".equals(status)) {
            v.putNull("done_at");
        } else if (isFinished(status)) {
            v.put("done_at", System.currentTimeMillis());
        }
        getWritableDatabase().update("worker_transactions", v, "id=?", args(id));
    }

    private static boolean isFinished(String status) {
        // The statuses that end an order and stamp done_at.
        return "DELIVERED".equals(status) || "CHECK_DELIVERY".equals(status)
                || "FAILED".equals(status) || "REFUNDED".equals(status)
                || "LIMIT_REFUND".equals(status) || "REVERSED".equals(status);
    }

    /** A receipt already known: an order row or an archived SMS carries it. */
    public boolean receiptExists(String receipt) {
        SQLiteDatabase db = getReadableDatabase();
        // A receipt counts as known even when only its SMS was archived and no order row exists.
        return exists(db, "SELECT 1 FROM worker_transactions WHERE mpesa_code=?", receipt)
                || exists(db, "SELECT 1 FROM order_sms WHERE receipt=?", receipt);
    }

    public void saveOrderSms(String receipt, String body) {
        ContentValues v = new ContentValues();
        v.put("receipt", receipt);
        v.put("body", body);
        v.put("created_at", System.currentTimeMillis());
        // A repeated receipt replaces the earlier body and created_at instead of failing.
        getWritableDatabase().insertWithOnConflict("order_sms", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The archived SMS of a receipt, or null. */
    public String orderSms(String receipt) {
        return string("SELECT body FROM order_sms WHERE receipt=?", receipt);
    }

    /**
     * Forgets a held payment (UNMATCHED, or WORKER_PAUSED with no offer decided): its order row
     * and archived SMS go, so the same payment can be processed again. True if it was held.
     */
    public boolean forgetHeld(String receipt) {
        // A null receipt is reported as not held and nothing is deleted.
        if (receipt == null) return false;
        SQLiteDatabase db = getWritableDatabase();
        // Only held rows are removed; an order that got an offer or moved on keeps its row.
        int n = db.delete("worker_transactions", "mpesa_code=? AND (status='UNMATCHED'"
                        + " OR (status='WORKER_PAUSED' AND offer_code IS NULL))",
                new String[]{receipt});
        // The archived SMS goes only when a held row went. receiptExists then stops reporting the
        // receipt, so the payment can be saved again.
        if (n > 0) db.delete("order_sms", "receipt=?", new String[]{receipt});
        return n > 0;
    }

    /** Receipts of payments saved while selling was paused, no offer decided yet; oldest first. */
    public List<String> pausedPayments() {
        List<String> out = new ArrayList<>();
        // ORDER BY id gives insertion order, so the oldest payment comes first.
        for (String[] r : rows("SELECT mpesa_code FROM worker_transactions WHERE status=?"
                + " AND offer_code IS NULL AND mpesa_code IS NOT NULL ORDER BY id", "WORKER_PAUSED")) {
            out.add(r[0]);
        }
        return out;
    }

    public boolean transactionHasStatus(long id, String status) {
        return exists(getReadableDatabase(),
                "SELECT 1 FROM worker_transactions WHERE id=? AND status=?", String.valueOf(id), status);
    }

    /** The order starts its retries afresh. */
    public void clearTransactionRetry(long id) {
        ContentValues v = new ContentValues();
        // Resets only the retries count; nothing else on the row changes.
        v.put("retries", 0);
        getWritableDatabase().update("worker_transactions", v, "id=?", args(id));
    }

    /** Adds a delivered order to its customer's figures (purchases, KES spent, first and last). */
    public void recordDeliveredCustomerPurchase(long id) {
        String[] o = orderById(id);
        if (o == null) return;
        // The customer key is the normalized number, so the 07… and 2547… forms of one phone add
        // to the same row.
        String phone = MpesaParser.normalizePhone(o[2]);
        if (phone.isEmpty()) return;
        int amount = 0;
        // An unreadable amount still counts the purchase, adding 0 KES to spent.
        try { amount = Integer.parseInt(o[3]); } catch (Exception ignored) { }
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        // Creates the row with zero figures on the first call only; later inserts are ignored, so
        // first_at keeps the time of the first purchase.
        db.execSQL("INSERT OR IGNORE INTO customers (phone, purchases, spent, first_at, last_at)"
                + " VALUES (?, 0, 0, ?, ?)", new Object[]{phone, now, now});
        // Example: a first delivery of 50 KES leaves purchases 1 and spent 50; a second of 100
        // makes 2 and 150, and last_at moves each time. Each call adds one purchase, so the same
        // order recorded twice counts twice.
        db.execSQL("UPDATE customers SET purchases=purchases+1, spent=spent+?, last_at=? WHERE phone=?",
                new Object[]{amount, now, phone});
    }

    public int countStatus(String status) {
        return count("SELECT COUNT(*) FROM worker_transactions WHERE status=?", status);
    }

    /** An order is being bought through USSD right now. */
    public boolean hasActiveUssdJob() {
        // True while any row is USSD_RUNNING.
        return exists(getReadableDatabase(),
                "SELECT 1 FROM worker_transactions WHERE status='USSD_RUNNING'");
    }

    public void setOrderOffer(long id, Offer offer) {
        ContentValues v = new ContentValues();
        v.put("offer_code", offer.code);
        v.put("offer_name", offer.name);
        v.put("offer_price", offer.amount);
        getWritableDatabase().update("worker_transactions", v, "id=?", args(id));
    }

    /** Adds {@code add} KES (negative to take back) to what the order's customer paid. */
    public void addToOrderAmount(long id, int add) {
        // Done in SQL, so the addition applies to the stored value without reading it first.
        getWritableDatabase().execSQL("UPDATE worker_transactions SET amount=amount+? WHERE id=?",
                new Object[]{add, id});
    }

    /** The number had an order delivered before, other than this one and this receipt. */
    public boolean isOwnCustomer(long id, String phone, String receipt) {
        // Four forms of the number let the match succeed however the phone was stored.
        String[] f = forms(phone);
        // Excludes both the order itself and any order carrying the same receipt.
        return exists(getReadableDatabase(), "SELECT 1 FROM worker_transactions WHERE status='DELIVERED'"
                        + " AND id<>? AND COALESCE(mpesa_code,'')<>? AND phone IN (?,?,?,?)",
                String.valueOf(id), receipt == null ? "" : receipt, f[0], f[1], f[2], f[3]);
    }

    /** Other orders to this number that were worked on (a USSD step) since {@code since}. */
    public int otherOrdersToPhoneSince(long id, String phone, long since) {
        String[] f = forms(phone);
        // Counts an order by when a USSD step was logged for it, not when it was created. An older
        // order worked on after since therefore still counts.
        return count("SELECT COUNT(*) FROM worker_transactions w WHERE w.id<>? AND w.phone IN (?,?,?,?)"
                        + " AND EXISTS (SELECT 1 FROM ussd_steps s WHERE s.tx_id=w.id AND s.created_at>=?)",
                String.valueOf(id), f[0], f[1], f[2], f[3], String.valueOf(since));
    }

    /** Orders of any status for this number since {@code since}. */
    public int ordersForPhoneSince(String phone, long since) {
        String[] f = forms(phone);
        // created_at has INTEGER affinity, so the bound text is compared as a number without a
        // CAST.
        return count("SELECT COUNT(*) FROM worker_transactions WHERE phone IN (?,?,?,?) AND created_at>=?",
                f[0], f[1], f[2], f[3], String.valueOf(since));
    }

    /** Stamps the menu path the purchase travelled on the order. */
    public void setUssdPath(long id, String path) {
        ContentValues v = new ContentValues();
        v.put("ussd_path", path);
        getWritableDatabase().update("worker_transactions", v, "id=?", args(id));
    }

    /** Orders held as CHECK_DELIVERY since {@code since}: [0] id, [1] phone, [2] offer name,
     *  [3] offer code; oldest first. */
    public List<String[]> checkDeliveryOrders(long since) {
        // COALESCE uses the finish time when set, else the creation time. The expression has no
        // column affinity, so the bound string is CAST to INTEGER; otherwise SQLite would compare
        // it as text.
        return rows("SELECT id, phone, offer_name, offer_code FROM worker_transactions"
                + " WHERE status='CHECK_DELIVERY' AND COALESCE(done_at, created_at)>=CAST(? AS INTEGER) ORDER BY id",
                String.valueOf(since));
    }

    /** Orders sent (delivered or held for checking) since {@code since}: [0] id, [1] phone;
     *  oldest first. */
    public List<String[]> recentSentOrders(long since) {
        // Same time window as checkDeliveryOrders.
        return rows("SELECT id, phone FROM worker_transactions WHERE status IN ('DELIVERED','CHECK_DELIVERY')"
                + " AND COALESCE(done_at, created_at)>=CAST(? AS INTEGER) ORDER BY id", String.valueOf(since));
    }

    /** Codes of the offers delivered to this number since {@code since}. */
    public List<String> deliveredOfferCodesSince(String phone, long since) {
        String[] f = forms(phone);
        List<String> out = new ArrayList<>();
        // DISTINCT returns each code once, even after several deliveries of it.
        for (String[] r : rows("SELECT DISTINCT offer_code FROM worker_transactions WHERE status='DELIVERED'"
                        + " AND offer_code IS NOT NULL AND phone IN (?,?,?,?)"
                        + " AND COALESCE(done_at, created_at)>=CAST(? AS INTEGER)",
                f[0], f[1], f[2], f[3], String.valueOf(since))) {
            out.add(r[0]);
        }
        return out;
    }

    /**
     * An order whose offer costs more than was paid, the rest being covered by customer credit:
     * [0] id, [1] phone, [2] amount paid, [3] offer price. Null for any other order.
     */
    public String[] perkOrder(long id) {
        // Returns a row only when the stored offer_price is above amount. An order with no offer
        // has price 0 and never qualifies.
        List<String[]> r = rows("SELECT id, phone, amount, offer_price FROM worker_transactions"
                + " WHERE id=? AND offer_price>amount", String.valueOf(id));
        return r.isEmpty() ? null : r.get(0);
    }

    // ---- steps and log ----

    public void addLog(String text) {
        ContentValues v = new ContentValues();
        v.put("created_at", System.currentTimeMillis());
        v.put("text", text);
        getWritableDatabase().insert("app_log", null, v);
    }

    /** One step of an order's purchase; kinds include start, info and netsms. */
    public void addUssdStep(long id, String kind, String text) {
        ContentValues v = new ContentValues();
        v.put("tx_id", id);
        v.put("kind", kind);
        v.put("text", text);
        v.put("created_at", System.currentTimeMillis());
        getWritableDatabase().insert("ussd_steps", null, v);
    }

    public boolean hasUssdStep(long id, String kind) {
        // True if at least one step of this kind was logged for the order.
        return exists(getReadableDatabase(), "SELECT 1 FROM ussd_steps WHERE tx_id=? AND kind=?",
                String.valueOf(id), kind);
    }

    /** Time of the order's first step of this kind; 0 when there is none. */
    public long firstStepAt(long id, String kind) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(created_at) FROM ussd_steps WHERE tx_id=? AND kind=?",
                new String[]{String.valueOf(id), kind})) {
            // MIN over no rows still yields one row holding NULL, hence the isNull check before
            // reading.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        }
    }

    // ---- daily limit ----

    /** What was done about an order Safaricom's daily limit stopped: [0] outcome, [1] wanted
     *  offer code, [2] its name, [3] 1 if the customer was told by SMS. Null when none. */
    public String[] orderLimit(long id) {
        // tx_id is the key, so there is at most one row.
        List<String[]> r = rows("SELECT outcome, offer_code, offer_name, sms_sent FROM order_limits"
                + " WHERE tx_id=?", String.valueOf(id));
        return r.isEmpty() ? null : r.get(0);
    }

    public void setOrderLimit(long id, String outcome, String code, String name, boolean smsSent) {
        ContentValues v = new ContentValues();
        v.put("tx_id", id);
        v.put("outcome", outcome);
        v.put("offer_code", code);
        v.put("offer_name", name);
        // Stored as 1 or 0; orderLimit reads it back as the string "1" or "0".
        v.put("sms_sent", smsSent ? 1 : 0);
        v.put("updated_at", System.currentTimeMillis());
        // An existing row for the order is replaced whole, so a second call overwrites every
        // earlier value.
        getWritableDatabase().insertWithOnConflict("order_limits", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setOrderLimitOutcome(long id, String outcome) {
        ContentValues v = new ContentValues();
        v.put("outcome", outcome);
        v.put("updated_at", System.currentTimeMillis());
        // Changes only an existing row; when the order has no limit row nothing is written.
        getWritableDatabase().update("order_limits", v, "tx_id=?", args(id));
    }

    /**
     * A held order the payer's money can top up: held today (LIMIT_TOMORROW) for the paying or
     * the receiving number. [0] id, [1] amount paid, [2] wanted offer code, [3] phone; the newest,
     * or null.
     */
    public String[] heldLimitOrderFor(String payer, String via, long since) {
        // The forms of both numbers fill the eight IN slots, so the order is found whether it was
        // placed for the payer or for the receiving number.
        String[] payerForms = forms(payer);
        String[] viaForms = forms(via);
        // An order with no order_limits row counts as TOMORROW. The wanted offer code from
        // order_limits wins over the order's own code.
        List<String[]> r = rows("SELECT w.id, w.amount, COALESCE(l.offer_code, w.offer_code), w.phone"
                        + " FROM worker_transactions w LEFT JOIN order_limits l ON l.tx_id=w.id"
                        + " WHERE w.status='LIMIT_TOMORROW' AND COALESCE(l.outcome,'TOMORROW')='TOMORROW'"
                        + " AND w.created_at>=? AND w.phone IN (?,?,?,?,?,?,?,?) ORDER BY w.id DESC LIMIT 1",
                String.valueOf(since), payerForms[0], payerForms[1], payerForms[2], payerForms[3],
                viaForms[0], viaForms[1], viaForms[2], viaForms[3]);
        // Highest id first, so the most recently created held order is returned.
        return r.isEmpty() ? null : r.get(0);
    }

    /** The order now sends {@code offer} and is queued again. */
    public void switchOrderToBackup(long id, Offer offer, String note) {
        switchOrderToBackup(id, offer, note, false);
    }

    /**
     * The order now sends {@code offer}. It is queued again either way; with {@code waitForIt}
     * the offer is switched off, and the order waits in the queue until it is on again.
     */
    public void switchOrderToBackup(long id, Offer offer, String note, boolean waitForIt) {
        ContentValues v = new ContentValues();
        v.put("offer_code", offer.code);
        v.put("offer_name", offer.name);
        v.put("offer_price", offer.amount);
        // Puts the order back in the queue and clears done_at, as updateWorkerTransactionStatus
        // does for READY_FOR_USSD.
        v.put("status", "READY_FOR_USSD");
        v.put("note", note);
        v.putNull("done_at");
        getWritableDatabase().update("worker_transactions", v, "id=?", args(id));
    }

    // ---- pending requests and reversals ----

    /** How long a shop request waits for its payment. */
    private static final long REQUEST_WINDOW_MS = 2L * 60 * 60 * 1000;

    /**
     * The oldest open shop request for this amount (and this offer, when a code is given) made in
     * the two hours before the payment; null when none.
     */
    public PendingRequest matchPendingRequestByAmount(int amount, String code, long paidAt) {
        // An empty code is treated like null, so a request for any offer matches.
        boolean byCode = code != null && !code.isEmpty();
        // The window runs from two hours before the payment to one minute after it, so a request
        // logged just after the payment still matches. Example: a payment at 10:00 accepts
        // requests from 08:00 to 10:01. Requests already matched are skipped.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, receiver_phone, offer_code"
                        + " FROM pending_requests WHERE matched_at IS NULL AND amount=?"
                        + " AND created_at>=? AND created_at<=?"
                        + (byCode ? " AND offer_code=?" : "") + " ORDER BY created_at, id LIMIT 1",
                byCode ? new String[]{String.valueOf(amount), String.valueOf(paidAt - REQUEST_WINDOW_MS),
                        String.valueOf(paidAt + 60_000), code}
                        : new String[]{String.valueOf(amount), String.valueOf(paidAt - REQUEST_WINDOW_MS),
                        String.valueOf(paidAt + 60_000)})) {
            // Matching does not claim the request. The caller must call markPendingRequestMatched,
            // or the same request can match the next payment too.
            if (!c.moveToFirst()) return null;
            PendingRequest r = new PendingRequest();
            r.id = c.getLong(0);
            r.receiverPhone = c.getString(1);
            // A request with no offer code comes back with an empty string, not null.
            r.offerCode = c.isNull(2) ? "" : c.getString(2);
            return r;
        }
    }

    public void markPendingRequestMatched(long id) {
        ContentValues v = new ContentValues();
        // A non-null matched_at takes the request out of every later match.
        v.put("matched_at", System.currentTimeMillis());
        getWritableDatabase().update("pending_requests", v, "id=?", args(id));
    }

    /**
     * Marks the order paid with {@code origReceipt} REVERSED. Never null: transactionId is 0 when
     * no order carries the receipt; previousStatus is the order's status before.
     */
    public MpesaReversalResult applyMpesaReversal(String origReceipt, String sms) {
        MpesaReversalResult r = new MpesaReversalResult();
        // The result's receipt is never null, even for a null input.
        r.receipt = origReceipt == null ? "" : origReceipt;
        if (origReceipt == null || origReceipt.isEmpty()) {
            addLog("M-Pesa reversal with no receipt: " + sms);
            return r;
        }
        // When several orders carry one receipt, only the newest is reversed.
        List<String[]> found = rows("SELECT id, status FROM worker_transactions WHERE mpesa_code=?"
                + " ORDER BY id DESC LIMIT 1", origReceipt);
        if (found.isEmpty()) {
            addLog("M-Pesa reversed " + origReceipt + ", which has no order here");
            return r;
        }
        // rows returns ids as strings, hence the parse.
        r.transactionId = Long.parseLong(found.get(0)[0]);
        r.previousStatus = found.get(0)[1];
        // An order already REVERSED is left alone, so its note and done_at keep the first
        // reversal; the log line is still written.
        if (!"REVERSED".equals(r.previousStatus)) {
            // REVERSED counts as finished, so this also stamps done_at.
            updateWorkerTransactionStatus(r.transactionId, "REVERSED",
                    "M-Pesa reversed this payment (was " + r.previousStatus + ")");
        }
        addLog("M-Pesa reversed " + origReceipt + ": order " + r.transactionId
                + " (" + r.previousStatus + ") marked reversed");
        return r;
    }

    // ---- offers and tokens ----

    /** Saves an offer by its code, adding it when new; the offer gets its row id. */
    public void saveCustomOffer(Offer offer) {
        ContentValues v = new ContentValues();
        v.put("code", offer.code);
        v.put("name", offer.name);
        v.put("amount", offer.amount);
        v.put("validity", offer.validity);
        v.put("type", offer.type);
        v.put("ussd_start", offer.ussdStart);
        v.put("active", offer.active ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // Updates by code first; zero rows changed means the offer is new and is inserted. code is
        // UNIQUE, so there is one row per code.
        if (db.update("custom_offers", v, "code=?", new String[]{offer.code}) == 0) {
            // insert returns -1 when it fails, and that value becomes the offer's id.
            offer.id = db.insert("custom_offers", null, v);
        } else {
            // After an update the row id is read back, since update does not return it.
            List<String[]> r = rows("SELECT id FROM custom_offers WHERE code=?", offer.code);
            if (!r.isEmpty()) offer.id = Long.parseLong(r.get(0)[0]);
        }
    }

    /** The shop's offers in the order they were added. */
    public List<Offer> customOffers() {
        List<Offer> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, code, name, amount, validity,"
                + " type, ussd_start, active FROM custom_offers ORDER BY id", null)) {
            while (c.moveToNext()) {
                Offer o = new Offer();
                o.id = c.getLong(0);
                o.code = c.getString(1);
                // A null name comes back as an empty string; the other text fields may stay null.
                o.name = c.isNull(2) ? "" : c.getString(2);
                o.amount = c.getInt(3);
                o.validity = c.getString(4);
                o.type = c.getString(5);
                o.ussdStart = c.getString(6);
                o.active = c.getInt(7) != 0;
                out.add(o);
            }
        }
        return out;
    }

    /** Forgets the menu path learned for an offer. */
    public void clearOfferMapping(String code) {
        getWritableDatabase().delete("offer_mappings", "offer_code=?", new String[]{code});
    }

    public int tokenBalance() {
        // Uses count, which returns 0 when the wallet row is missing.
        return count("SELECT balance FROM token_wallet WHERE id=1");
    }

    public void addTokens(int n) {
        getWritableDatabase().execSQL("UPDATE token_wallet SET balance=balance+? WHERE id=1",
                new Object[]{n});
    }

    /** End of the shop's paid plan in ms; 0 when there is none. */
    public long planUntil() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT plan_until FROM token_wallet WHERE id=1", null)) {
            // Also 0 when the wallet row is missing.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    // ---- reply templates and the SMS log ----

    public List<ReplyTemplate> replyTemplates() {
        List<ReplyTemplate> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT key, title, message, enabled FROM reply_templates ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                out.add(new ReplyTemplate(c.getString(0), c.getString(1), c.getString(2),
                        c.getInt(3) != 0));
            }
        }
        return out;
    }

    /** Saves the template under its key, replacing the one stored there. */
    public void saveReplyTemplate(ReplyTemplate t) {
        ContentValues v = new ContentValues();
        v.put("title", t.title);
        v.put("message", t.message);
        v.put("enabled", t.enabled ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        // Updates by key first. Only a key not yet stored is inserted, and the key is added to the
        // values just for that insert.
        if (db.update("reply_templates", v, "key=?", new String[]{t.key}) == 0) {
            v.put("key", t.key);
            db.insert("reply_templates", null, v);
        }
    }

    public long logSms(String phone, String key, String text) {
        // Same as the overload below, with no receipt.
        return logSms(phone, key, text, null);
    }

    /** Logs a customer SMS about to be sent; its result comes later. Returns the log id. */
    public long logSms(String phone, String key, String text, String receipt) {
        ContentValues v = new ContentValues();
        v.put("phone", phone);
        v.put("key", key);
        v.put("text", text);
        v.put("receipt", receipt);
        // Every logged SMS starts QUEUED; setSmsPending or setSmsResult moves it on.
        v.put("status", "QUEUED");
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("sms_log", null, v);
    }

    public void setSmsResult(long id, String route, boolean sent) {
        ContentValues v = new ContentValues();
        v.put("route", route);
        // A direct result: the SMS is finished, with its route and done time recorded.
        v.put("status", sent ? "SENT" : "FAILED");
        v.put("done_at", System.currentTimeMillis());
        getWritableDatabase().update("sms_log", v, "id=?", args(id));
    }

    /** The SIM took the SMS; it stays pending until the SIM reports back. */
    public void setSmsPending(long id, String route) {
        ContentValues v = new ContentValues();
        v.put("route", route);
        // PENDING leaves done_at unset until confirmSimSms records the SIM's answer.
        v.put("status", "PENDING");
        getWritableDatabase().update("sms_log", v, "id=?", args(id));
    }

    /** The SIM reported back on an SMS. */
    public void confirmSimSms(long id, boolean ok) {
        ContentValues v = new ContentValues();
        v.put("status", ok ? "SENT" : "FAILED");
        // Keeps the route recorded by setSmsPending and sets the finish time.
        v.put("done_at", System.currentTimeMillis());
        getWritableDatabase().update("sms_log", v, "id=?", args(id));
    }

    // ---- helpers ----

    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    /** The ways a number may be stored: as given, 07…, 2547… and +2547…. */
    private static String[] forms(String phone) {
        // Example: a number that normalizes to 0712345678 gives the raw input, 0712345678,
        // 254712345678 and +254712345678. The 254 and +254 forms drop the leading 0 of p.
        String p = MpesaParser.normalizePhone(phone);
        String raw = phone == null ? "" : phone;
        // When the number cannot be normalized, all four slots hold the raw text, so the
        // four-placeholder IN lists still get four bound values.
        if (p.isEmpty()) return new String[]{raw, raw, raw, raw};
        return new String[]{raw, p, "254" + p.substring(1), "+254" + p.substring(1)};
    }

    private static boolean exists(SQLiteDatabase db, String sql, String... a) {
        try (Cursor c = db.rawQuery(sql, a)) {
            // True when the query returns any row.
            return c.moveToFirst();
        }
    }

    private int count(String sql, String... a) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, a)) {
            // 0 when there is no row; also used to read single values such as the token balance.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private String string(String sql, String... a) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, a)) {
            // Null when no row matched.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<String[]> rows(String sql, String... a) {
        List<String[]> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, a)) {
            while (c.moveToNext()) {
                // Every value is read as a string and nulls stay null; callers parse numbers
                // themselves.
                String[] r = new String[c.getColumnCount()];
                for (int i = 0; i < r.length; i++) r[i] = c.isNull(i) ? null : c.getString(i);
                out.add(r);
            }
        }
        return out;
    }
}
