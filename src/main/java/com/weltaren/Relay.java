/*
 * Hands a verified payment from a relay phone to the paired selling phone as one space-separated
 * SMS, and keeps the phone's role and pair in the "relay" preferences. setup must run first:
 * handOff reads the stored pair and refuses unless it looks like a local mobile number. RelaySms
 * on the other phone only accepts hand-offs whose sender matches its own stored pair. A refused
 * hand-off returns false, so the caller sells on this phone instead.
 */
package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

/**
 * Hands paid orders from this phone to another selling phone of the shop. A phone whose role is
 * RELAY only takes payments: each verified payment goes by SMS to the paired selling phone,
 * which buys the bundle (RelaySms reads it there). The selling phone keeps the relay phone's
 * number as its pair, so it knows whose hand-offs to take.
 */
public class Relay {

    /** First word of a hand-off SMS. */
    static final String TAG = "RELAY";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("relay", Context.MODE_PRIVATE);
    }

    /** Saves this phone's role ("RELAY", or "" for a selling phone) and the other phone's number. */
    public static void setup(Context context, String role, String pairedPhone) {
        // A null role is stored as "", which isRelay reads as a selling phone. The pair is
        // normalized so it can be compared directly with a normalized incoming sender.
        prefs(context).edit().putString("role", role == null ? "" : role)
                .putString("paired", MpesaParser.normalizePhone(pairedPhone)).apply();
    }

    public static boolean isRelay(Context context) {
        return "RELAY".equals(role(context));
    }

    public static String role(Context context) {
        return prefs(context).getString("role", "");
    }

    /** The other phone of the pair, "" when none is set. */
    static String pairedPhone(Context context) {
        return prefs(context).getString("paired", "");
    }

    /**
     * Sends the payment to the paired selling phone as
     * "RELAY receipt amount payer deliverTo offerCode" ("-" for an empty field) from this
     * phone's SIM, and records it here as MOVED. False when no selling phone is set or the SIM
     * refused the SMS; the caller then sells it on this phone.
     */
    public static boolean handOff(Context context, MpesaPayment payment, String sms, String phone, Offer offer) {
        String to = pairedPhone(context);
        // Only a ten-digit number starting 01 or 07 counts as a pair, so an unset pair fails here,
        // as does a missing SEND_SMS permission.
        if (!to.matches("0[17]\\d{8}") || payment == null
                || context.checkSelfPermission(android.Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The offer's own code wins; the payment's code is used when there is no offer or its code
        // is null or empty.
        String code = offer != null && offer.code != null && !offer.code.isEmpty() ? offer.code
                : payment.offerCode;
        // Every field is squeezed into one token so RelaySms can split on whitespace into exactly
        // six parts; an empty payer becomes "-".
        String text = TAG + " " + payment.receipt + " " + payment.amount + " " + field(payment.senderPhone)
                + " " + field(MpesaParser.normalizePhone(phone)) + " " + field(code);
        try {
            SmsManager manager = SmsManager.getDefault();
            // Sends from the SIM whose subscription id sendSub returns, or from the default SMS
            // manager when it returns a negative value.
            int sub = SmsGateway.sendSub(context);
            if (sub >= 0) {
                manager = SmsManager.getSmsManagerForSubscriptionId(sub);
            }
            manager.sendTextMessage(to, null, text, null, null);
        } catch (Exception e) {
            return false;
        }
        // The MOVED row is written only after the SMS was accepted for sending, so a failed send
        // leaves no record and the caller can still sell here.
        DatabaseHelper db = new DatabaseHelper(context);
        db.saveWorkerTransaction("MPESA_SMS", payment.receipt, phone, payment.amount, offer, "MOVED",
                "Handed to the selling phone " + to);
        db.addLog("Payment " + payment.receipt + " (KES " + payment.amount + ") handed to the selling phone "
                + to);
        return true;
    }

    private static String field(String s) {
        // Inner spaces are removed, not kept, so "Daily Data" becomes "DailyData" and the field
        // count stays fixed.
        return s == null || s.trim().isEmpty() ? "-" : s.trim().replaceAll("\\s+", "");
    }
}
