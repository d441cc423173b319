/*
 * Turns a hand-off SMS from the paired relay phone back into a payment and passes it to
 * MpesaSmsReceiver.process with the relay flag set. Anything else returns false, so other handlers
 * may take the SMS.
 */
package com.weltaren;

import android.content.Context;

/** Handles SMS passed between the shop's relay phones. */
public class RelaySms {

    /**
     * On a selling phone, a hand-off from the paired relay phone (see Relay.handOff) becomes a
     * paid order through MpesaSmsReceiver.process, with the relay checks. Any other SMS, or a
     * hand-off from another number, is not this handler's.
     */
    public static boolean handle(Context context, String sender, String body) {
        // A phone set as RELAY never takes hand-offs, so they only flow toward selling phones.
        if (body == null || !body.startsWith(Relay.TAG + " ") || Relay.isRelay(context)) {
            return false;
        }
        String from = MpesaParser.normalizePhone(sender);
        if (!from.matches("0[17]\\d{8}") || !from.equals(Relay.pairedPhone(context))) {
            return false;
        }
        String[] f = body.trim().split("\\s+");
        // Expects the six fields that Relay.handOff writes. The amount must be 1 to 6 digits,
        // which keeps parseInt from overflowing.
        if (f.length != 6 || !f[2].matches("\\d{1,6}")) {
            return false;
        }
        MpesaPayment payment = new MpesaPayment();
        payment.receipt = f[1];
        payment.amount = Integer.parseInt(f[2]);
        // "-" marks an empty field: the payer becomes "", and the offer code and the deliver-to
        // number become null.
        payment.senderPhone = "-".equals(f[3]) ? "" : f[3];
        payment.offerCode = "-".equals(f[5]) ? null : f[5];
        payment.time = System.currentTimeMillis();
        new DatabaseHelper(context).addLog("Payment " + payment.receipt + " (KES " + payment.amount
                + ") came from the relay phone " + from);
        MpesaSmsReceiver.process(context, payment, body, true, "-".equals(f[4]) ? null : f[4]);
        return true;
    }
}
