package com.weltaren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Safaricom lets each number get a Bingwa offer only once a day.  When *180#
 * answers "already recommended", no airtime was spent; this class decides what
 * happens to the order instead: a fallback offer, a hold until the limit
 * resets, a call-back request or a refund.
 *
 * The phone gate (limit_phones) remembers numbers that hit the limit today.
 */
public final class DailyLimit {

    /**
     * Status strings written by updateWorkerTransactionStatus. releaseDue matches TOMORROW against
     * the stored status.
     */
    public static final String REFUNDED = "REFUNDED";
    public static final String REFUND   = "LIMIT_REFUND";
    public static final String TOMORROW = "LIMIT_TOMORROW";

    private static final String PREFS = "bingwa_prefs";
    private static final String KEY_POLICY = "limit_policy"; // CALLBACK | REFUND | TOMORROW
    // Default on: only own customers get a fallback.
    private static final String KEY_FALLBACK_OWN_ONLY = "fallback_own_only";
    // Flat KES added to the top-up that sends a fallback at once (0..1000).
    private static final String KEY_SEND_NOW_EXTRA = "send_now_extra";
    /**
     * Keyed by the normalised phone, so numbers written in different formats share one entry.
     */
    private static final String PHONES = "limit_phones"; // phone -> millis when the limit was seen
    private static final String HOLDS = "limit_holds";   // order id -> releaseAt millis

    /**
     * Request code of the single release alarm. Changing it leaves any alarm set under the old
     * code pending.
     */
    private static final int ALARM_ID = 7310;

    private DailyLimit() {
    }

    /** What to do when Safaricom's daily limit blocks a sale (the
     *  "already recommended" page of *180#): CALLBACK (default), REFUND, TOMORROW. */
    public static String policy(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_POLICY, "CALLBACK");
    }

    public static void setPolicy(Context ctx, String policy) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_POLICY, policy).apply();
    }

    public static boolean refundMode(Context ctx) {
        // Only an exact "REFUND" counts. Any other stored text is not refund mode.
        return "REFUND".equals(policy(ctx));
    }

    /** Only own customers get a fallback when this is on.  Default on. */
    public static boolean fallbackOwnOnly(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FALLBACK_OWN_ONLY, true);
    }

    public static void setFallbackOwnOnly(Context ctx, boolean ownOnly) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FALLBACK_OWN_ONLY, ownOnly).apply();
    }

    /** Flat KES added to the fallback top-up.  Default 0. */
    public static int sendNowExtra(Context ctx) {
        // A negative stored value reads as 0.
        return Math.max(0, ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SEND_NOW_EXTRA, 0));
    }

    public static void setSendNowExtra(Context ctx, int amount) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_SEND_NOW_EXTRA, Math.max(0, Math.min(amount, 1000))).apply();
    }

    /** KES top-up that sends the fallback offer as soon as the customer pays:
     *  the fallback's shortfall against what they already paid, plus the flat
     *  send-now extra.  0 when there is no fallback.  Shared with takeTopUp so
     *  the quoted and the accepted amount are the same. */
    static int topUpFor(Context ctx, Offer fallback, int paidAmount) {
        // Example: fallback 100, paid 50, extra 10 gives 60. A fallback no dearer than what was
        // paid costs just the extra, which may be 0.
        return fallback == null ? 0
                : Math.max(0, fallback.amount - paidAmount) + sendNowExtra(ctx);
    }

    public static void setRefundMode(Context ctx, boolean refund) {
        // false maps to TOMORROW, not to the CALLBACK default.
        setPolicy(ctx, refund ? "REFUND" : "TOMORROW");
    }

    /** The fallback a worker picked for a Bingwa offer.  @return "" when none is set. */
    public static String backupChoice(Context ctx, String offerCode) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("callback_for_" + offerCode, "");
    }

    public static void setBackupChoice(Context ctx, String offerCode, String fallbackCode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("callback_for_" + offerCode, fallbackCode == null ? "" : fallbackCode).apply();
    }

    /** A non-callback offer whose USSD code starts with *180. */
    public static boolean isBingwaOffer(Offer offer) {
        if (offer == null || OfferMatcher.isCallback(offer.type)) return false;
        // A blank ussdStart falls back to the default code for the offer's type.
        String code = offer.ussdStart == null || offer.ussdStart.trim().isEmpty()
                ? OfferRoutes.defaultCode(offer.type) : offer.ussdStart.trim();
        return code.startsWith("*180");
    }

    /** Is {@code backup} the same package as the offer that was wanted:
     *  same capacity and the same expiry type (midnight vs hours). */
    public static boolean samePackage(OfferMatcher.Features want,
                                      Offer backup) {
        OfferMatcher.Features have = OfferMatcher.features(
                OfferMatcher.coreName(backup.name) + " "
                        + (backup.validity == null ? "" : backup.validity));
        // Capacity is compared on the first feature the wanted offer has, in the order MB,
        // minutes, SMS. MB may differ by under 1. When the wanted offer has none of the three,
        // nothing matches.
        boolean amountMatches = want.mb > 0 ? Math.abs(want.mb - have.mb) < 1
                : want.minutes > 0 ? want.minutes == have.minutes
                : want.sms > 0 && want.sms == have.sms;
        // Midnight expiry must agree on both sides. Hours are only compared when both sides have
        // them, and must then agree within 0.01.
        boolean expiryMatches = want.midnight == have.midnight
                && (want.hours <= 0 || have.hours <= 0
                || Math.abs(want.hours - have.hours) < 0.01);
        return amountMatches && expiryMatches;
    }

    /**
     * The worker's chosen fallback for a Bingwa offer that hit the daily
     * limit, when it is eligible and on sale right now; otherwise null.
     */
    public static Offer backupFor(Context ctx, Offer wanted) {
        if (ServerSync.noFallback(ctx)) return null;   // remote feature switch
        if (wanted == null || !isBingwaOffer(wanted)) return null;
        String chosen = backupChoice(ctx, wanted.code);
        // "" means no choice and NONE means no fallback. Both give null here, and callers tell
        // them apart with backupChoice.
        if (chosen.isEmpty() || "NONE".equals(chosen)) return null;
        Offer backup = OfferRules.findByCode(chosen);
        if (!eligibleBackup(backup, wanted)) return null;
        // A backup outside its selling hours is no better than none.
        return OfferHours.openNow(backup.code) ? backup : null;
    }

    /** The worker's chosen fallback when it is switched off but would
     *  otherwise be eligible; null in every other case. */
    public static Offer chosenButOff(Context ctx, Offer wanted) {
        if (ServerSync.noFallback(ctx)) return null;
        if (wanted == null || !isBingwaOffer(wanted)) return null;
        String chosen = backupChoice(ctx, wanted.code);
        if (chosen.isEmpty() || "NONE".equals(chosen)) return null;
        Offer backup = OfferRules.findByCode(chosen);
        if (backup == null || backup.active) return null;
        // Check eligibility as if it were on, then restore the flag.
        backup.active = true;
        try {
            return eligibleBackup(backup, wanted) ? backup : null;
        } finally {
            backup.active = false;
        }
    }

    /**
     * An offer that may stand in for {@code wanted}: a different, active
     * offer allowed by OfferPolicy, not itself a Bingwa line, not on a *180
     * or *188 code, and not an SMS offer.
     */
    public static boolean eligibleBackup(Offer backup, Offer wanted) {
        if (backup == null || wanted == null || backup == wanted) return false;
        if (backup.code == null || backup.code.equals(wanted.code)) return false;
        if (!backup.active) return false;
        if (!OfferPolicy.allowed(backup)) return false;
        // isBingwaOffer is false for callback types, so the explicit *180 and *188 checks below
        // also catch a callback-typed offer on those codes.
        if (isBingwaOffer(backup)) return false;
        String start = backup.ussdStart == null ? "" : backup.ussdStart.trim();
        if (start.startsWith("*180")) return false;
        if (start.startsWith("*188")) return false;
        String t = backup.type == null ? "" : backup.type.toUpperCase(Locale.US);
        return !t.equals("SMS") && !t.endsWith("_SMS");
    }

    /**
     * A PataMore offer to send instead of {@code wanted}, matched by name.
     * The same package wins outright; otherwise the one priced nearest to
     * what was paid, preferring the cheaper on a tie.  Null when no eligible
     * PataMore offer is on sale.
     */
    public static Offer pataMoreFor(Offer wanted, int paidShillings) {
        if (wanted == null) return null;
        OfferMatcher.Features want = OfferMatcher.features(
                OfferMatcher.coreName(wanted.name) + " "
                        + (wanted.validity == null ? "" : wanted.validity));
        Offer best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Offer backup : OfferRules.all()) {
            if (backup == null || backup.name == null) continue;
            if (!eligibleBackup(backup, wanted)) continue;
            if (!OfferHours.openNow(backup.code)) continue;
            // Lower-cases and strips every non-letter, so "Pata More", "PATA-MORE" and "PataMore"
            // all match.
            String name = backup.name.toLowerCase(Locale.US)
                    .replaceAll("[^a-z]", "");
            if (!name.contains("patamore")) continue;
            if (samePackage(want, backup))
                return backup;                                       // exact match
            // Twice the price gap, plus 1 when dearer than what was paid, so a tie goes to the
            // cheaper offer. With 50 paid, offers at 45 and 55 score 10 and 11, and 45 wins.
            // Strict < keeps the first offer seen when two cost the same.
            int score = Math.abs(backup.amount - paidShillings) * 2
                    + (backup.amount > paidShillings ? 1 : 0);
            if (score < bestScore) {
                bestScore = score;
                best = backup;
            }
        }
        return best;
    }

    public static boolean isMinutesOrSms(Offer offer) {
        if (offer == null) return false;
        String t = offer.type == null ? "" : offer.type.toUpperCase(Locale.US);
        // DATA is tested first, so a type naming both data and minutes counts as data.
        if (t.contains("DATA")) return false;
        // CALL counts, but CALLBACK does not.
        if (t.contains("MIN") || t.contains("SMS")
                || (t.contains("CALL") && !t.contains("CALLBACK"))) return true;
        // The type says nothing: judge by the name - no MB but minutes or SMS.
        OfferMatcher.Features f = OfferMatcher.features(
                OfferMatcher.coreName(offer.name) + " "
                        + (offer.validity != null ? offer.validity : ""));
        return f.mb <= 0
                && (f.minutes > 0 || f.sms > 0);
    }

    /** Did this number hit the daily limit today?  @param phone any format. */
    public static boolean limitedToday(Context ctx, String phone) {
        String key = MpesaParser.normalizePhone(phone);
        if (key.isEmpty()) return false;
        // A missing number reads as 0. A mark from yesterday falls before today's start, so a
        // number is free again at the day boundary without its entry being cleared.
        return ctx.getSharedPreferences(PHONES, Context.MODE_PRIVATE).getLong(key, 0)
                >= DailyLimitText.dayStart(System.currentTimeMillis());
    }

    /** Drops the release time of a held order. */
    public static void cancelHold(Context ctx, long orderId) {
        ctx.getSharedPreferences(HOLDS, Context.MODE_PRIVATE).edit().remove(String.valueOf(orderId)).apply();
    }

    /**
     * True when this number hit the daily limit today, or was already
     * delivered an offer of {@code wantedType} since the start of today.
     */
    public static boolean alreadyServedToday(Context ctx, String phone, String wantedType) {
        String key = MpesaParser.normalizePhone(phone);
        if (key.isEmpty()) return false;
        long today = DailyLimitText.dayStart(System.currentTimeMillis());
        if (ctx.getSharedPreferences(PHONES, Context.MODE_PRIVATE).getLong(key, 0) >= today)
            return true;
        String wanted = wantedType == null ? "" : wantedType.toUpperCase(Locale.US);
        if (wanted.isEmpty()) return false;
        // Codes whose offer can no longer be found are skipped. The type match ignores case.
        for (String code : new DatabaseHelper(ctx).deliveredOfferCodesSince(key, today)) {
            Offer sent = OfferRules.findByCode(code);
            if (sent != null && sent.type != null
                    && wanted.equals(sent.type.toUpperCase(Locale.US))) return true;
        }
        return false;
    }

    /**
     * A sale Safaricom just reported as already bought today on this number.
     * No airtime was spent: send a fallback if there is one, wait for a
     * switched-off chosen fallback, or stop and ask the customer to call.
     */
    public static void hold(Context ctx, long orderId, String phone,
                            String detail) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        String[] order = db.orderById(orderId);
        String amount = order == null ? "" : order[3];
        String label = order == null ? "" : CustomerSms.offerLabel(order[5], order[4]);

        // Remember the number so later sales can see it hit the limit today.
        String key = MpesaParser.normalizePhone(phone);
        long now = System.currentTimeMillis();
        if (!key.isEmpty()) {
            ctx.getSharedPreferences(PHONES, Context.MODE_PRIVATE).edit().putLong(key, now).apply();
        }
        // A failed timeout cancel is ignored so the hold still goes ahead.
        try { UssdTimeoutScheduler.cancel(ctx, orderId); } catch (Exception ignored) { }

        // Only a Bingwa line is handled here; the same text seen while sending
        // any other offer is ignored.
        Offer on = order == null
                ? null : OfferRules.findByCode(order[5]);
        // When the order or its offer code is unknown, on is null. The sale then skips every
        // fallback and ends in the stop-and-call path below.
        if (on != null && !isBingwaOffer(on)) {
            db.addLog("Order " + orderId + ": 'already recommended' text seen while sending "
                    + on.name + " \u2013 ignored");
            refresh(ctx);
            return;
        }

        if (on != null) {
            Offer backup = backupFor(ctx, on);
            // A chosen fallback that is switched off: wait for it rather than send another.
            Offer parked = backup == null ? chosenButOff(ctx, on) : null;
            if (parked != null) {
                db.switchOrderToBackup(orderId, parked,
                        "Already recommended \u2013 waiting for your fallback " + parked.name
                                + ", which is switched off. It sends as soon as you switch it back on.", true);
                db.setOrderLimit(orderId, "ALTERNATIVE", on.code, on.name, false);
                db.addUssdStep(orderId, "info", "Fallback " + parked.name
                        + " is switched off \u2013 waiting for it (no other fallback is sent)");
                db.addLog("Already recommended: order " + orderId + " for " + key
                        + " waits for fallback " + parked.name + " (switched off)");
                try { UssdRetryManager.stillComing(ctx, orderId, true); } catch (Exception ignored) { }
                refresh(ctx);
                return;
            }
            // No usable chosen fallback: pick a PataMore offer automatically.
            boolean pataMore = false;
            // PataMore is tried only when fallbacks are allowed and the worker did not pick NONE.
            if (backup == null && !ServerSync.noFallback(ctx) && !"NONE".equals(backupChoice(ctx, on.code))) {
                int paid = 0;
                // An amount that does not parse counts as 0 paid, so the nearest-price pick falls
                // to the cheapest PataMore.
                try { paid = Integer.parseInt(amount); } catch (Exception ignored) { }
                backup = pataMoreFor(on, paid);
                pataMore = backup != null;
            }

            if (backup != null) {
                if (fallbackOwnOnly(ctx) && !db.isOwnCustomer(orderId, phone, order[1])) {
                    waitForMidnight(ctx, db, orderId, order, on, phone, detail, amount, label, false);
                    refresh(ctx);
                    return;
                }
                db.switchOrderToBackup(orderId, backup, "This number already got a Bingwa offer today ("
                        + detail + "). Sending your fallback offer " + backup.name + " (" + backup.validity
                        + ") instead.");
                db.addLog("Call back: order " + orderId + " for " + key + " -> " + backup.name
                        + (pataMore ? " (PataMore chosen automatically)" : ""));
                // Own customers get the fallback wording, others the loyal wording.
                boolean own = db.isOwnCustomer(orderId, phone, order[1]);
                // The receipt is set only for the SMS. finally clears it even when sending throws.
                CustomerSms.useReceipt(order[1]);
                boolean note;
                try {
                    note = own
                            ? CustomerSms.sendDailyLimitFallback(ctx, phone,
                            CustomerSms.brandLabel(backup), amount)
                            : CustomerSms.sendDailyLimitLoyal(ctx, phone,
                            CustomerSms.brandLabel(backup), amount);
                } catch (Exception e) {
                    // A failed send is recorded the same as no SMS sent.
                    note = false;
                } finally {
                    CustomerSms.useReceipt(null);
                }
                db.setOrderLimit(orderId, "ALTERNATIVE", on.code, on.name, note);
                db.addUssdStep(orderId, "info", "Sending fallback offer " + backup.name
                        + (note ? " \u00b7 fallback SMS sent to the customer" : " \u00b7 fallback SMS is switched off"));
                refresh(ctx);
                return;
            }
        }

        // Reached when there is no order, no usable offer, or no fallback at all.
        if (refundMode(ctx)) {
            switchToRefund(ctx, orderId);
            return;
        }
        if ("TOMORROW".equals(policy(ctx))) {
            waitForMidnight(ctx, db, orderId, order, on, phone, detail, amount, label, true);
            refresh(ctx);
            return;
        }
        db.updateWorkerTransactionStatus(orderId, "FAILED",
                "Already recommended \u2013 this number already got a Bingwa offer today (" + detail
                        + ") and no fallback offer is on sale. Not sent, no airtime used. Send another offer from this order, or call the customer.");
        if (order != null) CustomerSms.useReceipt(order[1]);
        boolean note;
        try {
            note = CustomerSms.sendDailyLimit(ctx, phone, label, amount, true);
        } catch (Exception e) {
            note = false;
        } finally {
            CustomerSms.useReceipt(null);
        }
        db.setOrderLimit(orderId, "CALL", order == null ? "" : order[5],
                order == null ? "" : order[4], note);
        db.addUssdStep(orderId, "info", "No fallback on sale \u2013 stopped, customer asked to call"
                + (note ? " \u00b7 SMS sent" : ""));
        db.addLog("Already recommended: order " + orderId + " for " + key
                + " \u2013 no fallback on sale, stopped, customer asked to call");
        refresh(ctx);
    }

    /**
     * The fallback for an order: the chosen backup, or PataMore when none is
     * chosen.  Null when fallbacks are off, the chosen one is switched off,
     * or the worker chose NONE.
     */
    static Offer fallbackFor(Context ctx, Offer order, int amount) {
        if (ServerSync.noFallback(ctx)) return null;
        Offer backup = backupFor(ctx, order);
        // A switched-off chosen fallback blocks PataMore, the same as the waiting branch in hold.
        if (backup == null && chosenButOff(ctx, order) != null) return null;
        // An empty choice lets PataMore stand in. "NONE" means the worker wants no fallback at
        // all.
        return backup == null && order != null && !"NONE".equals(backupChoice(ctx, order.code))
                ? pataMoreFor(order, amount) : backup;
    }

    private static void waitForMidnight(Context ctx,
                                        DatabaseHelper db, long orderId, String[] o,
                                        Offer order, String phone, String detail, String amount,
                                        String label, boolean noReplacement) {
        int paid = 0;
        try { paid = Integer.parseInt(amount.trim()); } catch (Exception ignored) { }
        long release = DailyLimitText.releaseTime(System.currentTimeMillis());
        ctx.getSharedPreferences(HOLDS, Context.MODE_PRIVATE)
                .edit().putLong(String.valueOf(orderId), release).apply();
        schedule(ctx, release);

        // Already held once: the limit has not reset yet, just retry later.
        String[] held = db.orderLimit(orderId);
        if (held != null && "TOMORROW".equals(held[0])) {
            db.updateWorkerTransactionStatus(orderId, TOMORROW,
                    "Already recommended \u2013 Safaricom has not reset this number's daily limit yet ("
                            + detail + "). Trying again at " + whenText(release)
                            + ". No airtime was used.");
            db.addUssdStep(orderId, "info", "Safaricom has not reset yet \u2013 trying again at "
                    + whenText(release));
            db.addLog("Already recommended again: order " + orderId + " \u2013 trying again at "
                    + whenText(release));
            return;
        }
        String code = order != null ? order.code
                : o == null ? "" : o[5];
        String offer = order != null ? order.name
                : o == null ? "" : o[4];
        Offer fallback = noReplacement || order == null ? null
                : fallbackFor(ctx, order, paid);
        // What the customer would pay extra to get the fallback now.
        int topUp = noReplacement ? 0
                : topUpFor(ctx, fallback, paid);
        boolean hasFallback = fallback != null && topUp > 0;
        boolean samePackage = fallback != null && samePackage(
                OfferMatcher.features(OfferMatcher.coreName(order.name) + " "
                        + (order.validity == null ? "" : order.validity)), fallback);

        db.updateWorkerTransactionStatus(orderId, TOMORROW,
                "Already recommended \u2013 this number already got a Bingwa offer today ("
                        + detail
                        + (noReplacement ? ") and no PataMore or other replacement is on sale"
                        : ") and never bought from you, so no fallback was sent")
                        + ". It sends automatically at " + whenText(release)
                        + (hasFallback ? (". If the customer pays KES "
                        + topUp + " more, " + fallback.name + " goes out at once instead") : "")
                        + ". No airtime was used.");
        if (o != null) CustomerSms.useReceipt(o[1]);
        boolean note;
        try {
            note = noReplacement
                    ? CustomerSms.sendDailyLimitOwnWait(ctx, phone, label, amount)
                    : CustomerSms.sendDailyLimitWait(ctx, phone, label, amount,
                    hasFallback
                            ? CustomerSms.brandLabel(fallback) : null, samePackage, topUp);
        } catch (Exception e) {
            note = false;
        } finally {
            CustomerSms.useReceipt(null);
        }
        db.setOrderLimit(orderId, "TOMORROW", code, offer, note);
        db.addUssdStep(orderId, "info", (noReplacement
                ? "No replacement on sale: sends at "
                : "Never bought from you: no fallback \u2013 sends at ")
                + whenText(release)
                + (hasFallback ? " \u00b7 KES " + topUp + " more sends "
                + fallback.name + " now" : "") + (note ? " \u00b7 SMS sent" : ""));
        db.addLog("Already recommended: order " + orderId + " for "
                + MpesaParser.normalizePhone(phone)
                + (noReplacement ? " \u2013 no replacement on sale, waits for midnight"
                : " \u2013 never bought here, no fallback, waits for midnight"));
    }

    /**
     * Sends a held order's fallback at once when its customer pays the
     * top-up.  A payment above the top-up that is itself the price of an
     * offer is treated as a separate sale and left alone.
     *
     * @return whether a hold was brought forward.
     */
    public static boolean takeTopUp(Context ctx, MpesaPayment p, String via) {
        if (p == null || p.amount <= 0) return false;
        DatabaseHelper db = new DatabaseHelper(ctx);
        String[] held = db.heldLimitOrderFor(p.senderPhone, via,
                DailyLimitText.dayStart(System.currentTimeMillis()));
        if (held == null) return false;
        long orderId;
        int paid;
        try {
            orderId = Long.parseLong(held[0]);
            paid = Integer.parseInt(held[1].trim());
        } catch (Exception e) {
            return false;
        }
        Offer fallback = fallbackFor(ctx, OfferRules.findByCode(held[2]), paid);
        int shortfall = topUpFor(ctx, fallback, paid);
        // The payment must cover the whole shortfall. With fallback 100, paid 50 and extra 10, the
        // shortfall is 60, so 59 is refused.
        if (fallback == null || shortfall <= 0 || p.amount < shortfall) return false;
        // An exact shortfall is always taken. An overpayment that equals some offer's price is
        // left to be sold as its own order; 70 against a shortfall of 60 is refused when a 70
        // offer exists.
        if (p.amount != shortfall && OfferRules.findExact(p.amount) != null) return false;

        db.setOrderLimitOutcome(orderId, "ALTERNATIVE");
        db.addToOrderAmount(orderId, p.amount);
        db.switchOrderToBackup(orderId, fallback,
                "The customer paid KES " + p.amount + " more (M-Pesa " + p.receipt
                        + "), so " + fallback.name + " is sent now instead of waiting for midnight.");
        String[] after = db.orderById(orderId);
        // Success is judged by re-reading the order and checking it now carries the fallback's
        // code.
        if (after == null || !fallback.code.equals(after[5])) {
            // The switch did not take: undo it and keep the hold.
            db.setOrderLimitOutcome(orderId, "TOMORROW");
            db.addToOrderAmount(orderId, -p.amount);
            return false;
        }

        // The hold is dropped only after the switch is confirmed, so a failed switch leaves the
        // midnight release in place.
        cancelHold(ctx, orderId);
        db.saveWorkerTransaction("MPESA_SMS", p.receipt, held[3], p.amount, fallback, "TOPUP",
                "Extra KES " + p.amount + " for order #" + orderId
                        + " \u2013 added to it, which now sends " + fallback.name + " at once");
        db.addUssdStep(orderId, "info", "Customer topped up KES " + p.amount
                + " (M-Pesa " + p.receipt + ") \u2013 sending " + fallback.name + " now");
        db.addLog("Top-up KES " + p.amount + " from "
                + MpesaParser.normalizePhone(p.senderPhone) + ": order "
                + orderId + " sends " + fallback.name + " now");
        // Starts the USSD queue so the switched order goes out now. A failure here still counts as
        // brought forward.
        try { UssdQueueManager.startNext(ctx); } catch (Exception ignored) { }
        refresh(ctx);
        return true;
    }

    /** Re-open every held order whose release time has passed. */
    public static int releaseDue(Context ctx) {
        SharedPreferences holds = ctx.getSharedPreferences(HOLDS, Context.MODE_PRIVATE);
        Map<String, ?> all = holds.getAll();
        if (all.isEmpty()) return 0;
        long now = System.currentTimeMillis();
        DatabaseHelper db = new DatabaseHelper(ctx);
        SharedPreferences.Editor ed = holds.edit();
        long nextRelease = Long.MAX_VALUE;
        int released = 0;
        for (Map.Entry<String, ?> e : all.entrySet()) {
            // A value that is not a Long reads as 0, which releases that order at once.
            long at = e.getValue() instanceof Long ? (Long) e.getValue() : 0;
            long orderId;
            // Keys that are not order ids are dropped, not retried.
            try { orderId = Long.parseLong(e.getKey()); } catch (Exception skip) {
                ed.remove(e.getKey());
                continue;
            }
            String[] o = db.orderById(orderId);
            // The entry is cleared once its order is gone or has left the TOMORROW status by any
            // other path.
            if (o == null || !TOMORROW.equals(o[6])) {
                ed.remove(e.getKey()); // no longer held
                continue;
            }
            // With the remote no-fallback switch on, held orders go out at once.
            boolean wide = ServerSync.noFallback(ctx);
            // The switch is read once per entry. When it is on, every held order is released
            // regardless of its time.
            if (at <= now || wide) {
                db.updateWorkerTransactionStatus(orderId, "READY_FOR_USSD",
                        wide
                                ? "Sent now \u2013 Safaricom allows repeat buys"
                                : "Sending again after Safaricom's daily limit reset");
                ed.remove(e.getKey());
                released++;
            } else if (at < nextRelease) {
                nextRelease = at;
            }
        }
        // One apply commits all removals from the loop.
        ed.apply();
        // If any are still waiting, move the alarm to the next release time.
        if (nextRelease != Long.MAX_VALUE) schedule(ctx, nextRelease);
        if (released > 0) {
            db.addLog("Daily limit: " + released + " held order(s) released");
            refresh(ctx);
        }
        return released;
    }

    /** Owner changed their mind: refund the held order instead. */
    public static void switchToRefund(Context ctx, long orderId) {
        // The hold entry goes first so a pending release cannot re-queue the order.
        ctx.getSharedPreferences(HOLDS, Context.MODE_PRIVATE)
                .edit().remove(String.valueOf(orderId)).apply();
        DatabaseHelper db = new DatabaseHelper(ctx);
        String[] o = db.orderById(orderId);
        String amount = o == null ? "" : o[3];
        db.updateWorkerTransactionStatus(orderId, REFUND,
                "Changed to refund. Send KES " + amount
                        + " back to the customer, then tap \u201cMark refunded\u201d.");
        db.addTokens(1);
        db.setOrderLimitOutcome(orderId, "REFUND");
        if (o != null) CustomerSms.sendDailyLimit(ctx, o[2],
                CustomerSms.offerLabel(o[5], o[4]), amount, true);
        refresh(ctx);
    }

    public static void markRefunded(Context ctx, long orderId) {
        new DatabaseHelper(ctx).updateWorkerTransactionStatus(orderId, REFUNDED,
                "Money sent back to the customer");
        refresh(ctx);
    }

    /** Sets the release alarm: exact when the app may schedule exact alarms,
     *  otherwise an inexact one that Android may delay. */
    private static void schedule(Context ctx, long atMillis) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // A fixed request code and the same intent give a single PendingIntent. Each call
            // therefore replaces the earlier alarm time, never adds a second.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, ALARM_ID,
                    new Intent(ctx, DailyLimitReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Below Android 12 exact alarms need no permission.
            boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            }
        } catch (Exception ignored) {
        }
    }

    static String whenText(long atMillis) {
        String time = new SimpleDateFormat("h:mm a", Locale.US).format(new Date(atMillis));
        // The suffix is added only when the time falls on a later day than now.
        return DailyLimitText.dayStart(atMillis) > DailyLimitText.dayStart(System.currentTimeMillis())
                ? time + " (just after midnight)" : time;
    }

    /** Can this device schedule exact alarms? */
    public static boolean exactAllowed(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private static void refresh(Context ctx) {
        Intent r = new Intent("com.weltaren.REFRESH_DASHBOARD");
        // setPackage keeps the broadcast inside this app.
        r.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(r);
    }
}
