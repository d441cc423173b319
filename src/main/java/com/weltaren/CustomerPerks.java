/*
 * offerChoices texts a payer a numbered list of offers and stores the open choice under ask_.
 * onCustomerSms turns a matching reply into a queued order, charges a token and records any change
 * under change_. onDelivered then moves that change into credit_, and creditOffer and creditSpent
 * let a later short payment draw on it. Every offer list comes from onSale, so only active,
 * priced, non-callback offers that OfferPolicy allows and OfferHours has open are ever offered.
 */
package com.weltaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Customer perks: credit toward a dearer offer and offer choices for unmatched payments.
 *
 * A payer whose amount matches no offer is texted up to three offers the money can buy and
 * replies with the number of one. What is left over becomes the customer's credit once that
 * offer is delivered, and credit makes up the difference when a later payment falls short of
 * an offer. Kept in the "perks" settings: credit_PHONE (KES), ask_PHONE (the open choice) and
 * change_ID (credit waiting for order ID to be delivered).
 */
public class CustomerPerks {

    private static final int MAX_CHOICES = 3;
    // A choice may be replied to for a day.
    private static final long CHOICE_MS = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("perks", Context.MODE_PRIVATE);
    }

    /** The change of a chosen offer becomes the customer's credit once it is delivered. */
    public static void onDelivered(Context context, long id) {
        SharedPreferences p = prefs(context);
        // The change is stored as "phone:amount", e.g. "0712345678:20", so the split gives the
        // number and the KES to add.
        String change = p.getString("change_" + id, "");
        if (change.isEmpty()) return;
        String[] f = change.split(":");
        // Added to the credit already held, so change from several chosen offers builds up.
        int credit = p.getInt("credit_" + f[0], 0) + Integer.parseInt(f[1]);
        // The change key is removed in the same edit, so a second delivery of the same order adds
        // nothing.
        p.edit().remove("change_" + id).putInt("credit_" + f[0], credit).apply();
        new DatabaseHelper(context).addLog("KES " + f[1] + " kept as credit for " + f[0]
                + " (now KES " + credit + ")");
    }

    /**
     * A reply "1".."3" from a payer with an open choice queues that payment's UNMATCHED order
     * with the chosen offer, charging a token as every paid order does. True when the reply
     * was such a choice.
     */
    public static boolean onCustomerSms(Context context, String sender, String body) {
        String phone = MpesaParser.normalizePhone(sender);
        // Only ten-digit numbers starting 07 or 01 take part, the same pattern offerChoices
        // requires before asking.
        if (body == null || !phone.matches("0[17]\\d{8}")) return false;
        SharedPreferences p = prefs(context);
        String ask = p.getString("ask_" + phone, "");
        String pick = body.trim();
        // Only a single digit 1 to 9 counts after trimming; "10" or "one" are left to be handled
        // as ordinary SMS.
        if (ask.isEmpty() || !pick.matches("[1-9]")) return false;
        // ask is "orderId|askedAt|code1,code2,…".
        String[] f = ask.split("\\|");
        String[] codes = f[2].split(",");
        int n = Integer.parseInt(pick);
        long id = Long.parseLong(f[0]);
        DatabaseHelper db = new DatabaseHelper(context);
        // E.g. asked at t and answered at t+25 h is past CHOICE_MS (24 h), so the open choice is
        // dropped.
        if (System.currentTimeMillis() - Long.parseLong(f[1]) > CHOICE_MS
                || !db.transactionHasStatus(id, "UNMATCHED")) {
            // Too late, or the shop has dealt with the payment meanwhile.
            p.edit().remove("ask_" + phone).apply();
            return false;
        }
        // A digit above the number of listed offers leaves the choice open, so the customer can
        // reply again.
        if (n > codes.length) return false;
        OfferRules.ensureLoaded(context);
        // The list in the SMS is numbered from 1, so reply n is codes[n - 1].
        Offer offer = OfferRules.findByCode(codes[n - 1]);
        String[] o = db.orderById(id);
        // The choice stays open when the offer is gone or off sale, or when the order no longer
        // exists.
        if (offer == null || !offer.active || o == null) return false;
        // Removed before queuing, so a repeated reply finds no open choice and cannot queue the
        // order twice.
        p.edit().remove("ask_" + phone).apply();
        // o[3] holds the paid amount as text; o[2] is the number texted when tokens run out.
        int paid = Integer.parseInt(o[3]);
        db.setOrderOffer(id, offer);
        // The same charge as enqueuePaidOrder: one token, unless a plan runs past now.
        if (!db.chargeToken()) {
            db.updateWorkerTransactionStatus(id, "INSUFFICIENT_TOKEN", "No token balance");
            CustomerSms.sendNoTokens(context, o[2], CustomerSms.offerLabel(offer.code, offer.name), paid);
        } else {
            db.updateWorkerTransactionStatus(id, "READY_FOR_USSD",
                    "The customer chose " + offer.name + " by SMS – queued");
            // Change is kept only for a queued order. E.g. KES 70 paid for a KES 50 offer stores
            // "0712345678:20" under this order's id until it is delivered.
            if (paid > offer.amount) {
                p.edit().putString("change_" + id, phone + ":" + (paid - offer.amount)).apply();
            }
            UssdQueueManager.startNext(context);
        }
        db.addLog("Payment " + o[1] + " (KES " + paid + "): the customer chose " + offer.name);
        // Sent only inside this app's package, so the dashboard reloads with the new status.
        Intent refresh = new Intent("com.weltaren.REFRESH_DASHBOARD");
        refresh.setPackage(context.getPackageName());
        context.sendBroadcast(refresh);
        return true;
    }

    /**
     * The cheapest offer on sale that costs more than was paid but no more than the payment
     * plus the customer's credit, or null.
     */
    public static Offer creditOffer(Context context, String phone, int paid) {
        // Credit is keyed by the normalized number, the same form onDelivered and creditSpent use.
        int credit = prefs(context).getInt("credit_" + MpesaParser.normalizePhone(phone), 0);
        if (credit <= 0) return null;
        Offer best = null;
        for (Offer o : onSale()) {
            // E.g. paid 45 with credit 20 and offers at 30, 50 and 60: 30 is not above 45, while
            // 50 and 60 both fit within 65, so the cheaper 50 is chosen.
            if (o.amount > paid && o.amount <= paid + credit && (best == null || o.amount < best.amount)) {
                best = o;
            }
        }
        return best;
    }

    /** Takes the credit an order used from the customer's credit. */
    public static void creditSpent(Context context, String phone, int extra, long txId) {
        String p = MpesaParser.normalizePhone(phone);
        // Clamped at 0, so the stored credit never goes below zero even when extra is larger.
        int left = Math.max(0, prefs(context).getInt("credit_" + p, 0) - extra);
        prefs(context).edit().putInt("credit_" + p, left).apply();
        new DatabaseHelper(context).addLog("Order " + txId + ": KES " + extra + " of " + p
                + "'s credit used (KES " + left + " left)");
    }

    /**
     * Texts the payer, from the SIM so they can reply, the dearest offers on sale that the
     * amount buys, numbered for the reply, as many as fit one SMS. False when none is on sale
     * at or below the amount or nothing could be sent.
     */
    public static boolean offerChoices(Context context, String phone, int amount, long unmatchedId) {
        String to = MpesaParser.normalizePhone(phone);
        if (unmatchedId <= 0 || !to.matches("0[17]\\d{8}") || !AppPrefs.autoReplies(context)) return false;
        List<Offer> fit = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        List<Offer> sale = onSale();
        // Dearest first, so the list starts with the most the money can buy.
        Collections.sort(sale, (a, b) -> b.amount - a.amount);
        for (Offer o : sale) {
            String label = SmsFit.shortOffer(CustomerSms.offerLabel(o.code, o.name));
            // Offers whose shortened labels read the same are listed once, and the dearest one is
            // kept.
            if (o.amount <= amount && !seen.contains(label) && fit.size() < MAX_CHOICES) {
                seen.add(label);
                fit.add(o);
            }
        }
        boolean sw = Lang.isSw(context, to);
        // Tries all chosen offers first, then drops the cheapest one at a time until the text fits
        // 160 characters; a single offer is sent even when it is longer.
        for (int n = fit.size(); n > 0; n--) {
            StringBuilder list = new StringBuilder();
            StringBuilder codes = new StringBuilder();
            for (int i = 0; i < n; i++) {
                Offer o = fit.get(i);
                list.append(i == 0 ? "" : ", ").append(i + 1).append(sw ? " kwa " : " for ")
                        .append(seen.get(i)).append(" (KES ").append(o.amount).append(")");
                codes.append(i == 0 ? "" : ",").append(o.code);
            }
            String text = SmsFit.clean(CustomerSms.fill(context, sw
                    ? "Habari {name}, KES {amount} imepokelewa lakini hakuna ofa ya bei hiyo. Jibu "
                    + list + ". Salio linabaki kama akiba yako. {shop}"
                    : "Hi {name}, KES {amount} received but no offer costs that. Reply " + list
                    + ". The rest stays as your credit. {shop}", to, "", String.valueOf(amount)));
            if (n > 1 && !SmsFit.fits(text, 160)) continue;
            // Stores the order id, the time asked and the listed codes in order, split on "|" by
            // onCustomerSms; the choice is stored before the send, whose result is returned.
            prefs(context).edit().putString("ask_" + to, unmatchedId + "|" + System.currentTimeMillis()
                    + "|" + codes).apply();
            return CustomerSms.sendReplyable(context, to, text, "offer_choices");
        }
        return false;
    }

    // Offers a customer can be sold now.
    private static List<Offer> onSale() {
        List<Offer> out = new ArrayList<>();
        for (Offer o : OfferRules.all()) {
            // Offers priced at 0 or below and callback-type offers are never sold from here.
            if (o != null && o.active && o.amount > 0 && !OfferMatcher.isCallback(o.type)
                    && OfferPolicy.allowed(o) && OfferHours.openNow(o.code)) {
                out.add(o);
            }
        }
        return out;
    }
}
