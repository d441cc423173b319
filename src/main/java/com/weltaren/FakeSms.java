/*
 * Spots a text that parses as an M-Pesa payment but whose sender is not M-Pesa. The body goes
 * through MpesaParser as if M-Pesa sent it. A positive amount is logged, sent to the website as an
 * alert and shown to the owner.
 */
package com.weltaren;

import android.content.Context;

import java.util.Locale;

/** Spots fake M-Pesa payment texts. */
public class FakeSms {

    /**
     * A text that reads like an M-Pesa payment received (receipt, "Confirmed", Ksh) but comes
     * from any sender other than M-Pesa itself is a fake: it is logged, reported to the website
     * and shown to the owner, and never becomes an order. True for such a text.
     */
    public static boolean check(Context context, String sender, String body) {
        if (sender == null || body == null) {
            return false;
        }
        // The sender is upper-cased and cut to letters only, so "M-Pesa" or "mpesa" becomes MPESA
        // and is not checked further.
        if ("MPESA".equals(sender.toUpperCase(Locale.US).replaceAll("[^A-Z]", ""))) {
            return false;
        }
        // The parser's own rules, read as if M-Pesa had sent it.
        MpesaPayment p = MpesaParser.looksLikeMpesa("MPESA", body) ? MpesaParser.parse(body) : null;
        // Without a parse, or with an amount of 0 or less, the text is not treated as a payment
        // claim.
        if (p == null || p.amount <= 0) {
            return false;
        }
        String from = MpesaParser.normalizePhone(sender);
        String warn = "Fake M-Pesa message from " + (from.isEmpty() ? sender : from)
                + ": it claims KES " + p.amount + (p.receipt.isEmpty() ? "" : " (" + p.receipt + ")")
                + " but did not come from M-Pesa. Nothing was sent.";
        new DatabaseHelper(context).addLog(warn);
        // A failed website alert is swallowed, so the notification still shows and true is still
        // returned.
        try { ServerSync.alert(context, "fake_sms", warn); } catch (Exception ignored) { }
        ShopCare.notify(context, 7323, "Fake M-Pesa message", warn);
        return true;
    }
}
