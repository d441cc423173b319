package com.weltaren;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives incoming SMS broadcasts. M-Pesa payment messages become queued bundle orders, and every
 * other message is passed through a chain of handlers first.
 */
public class MpesaSmsReceiver extends BroadcastReceiver {
    /**
     * Holds receipts whose paused or received customer SMS must be skipped. process() consumes
     * each entry with remove(), so a receipt suppresses that SMS only once. The set is wrapped so
     * concurrent add and remove calls stay consistent.
     */
    static final Set<String> GIVEN_BACK = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }

        // Nothing happens until the shop has an account and is signed in.
        if (!ShopAccount.hasAccount(context) || !ShopAccount.isSignedIn(context)) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // A long SMS arrives as several PDUs. The "format" extra tells createFromPdu whether they
        // are 3GPP or 3GPP2.
        Object[] pdus = (Object[]) bundle.get("pdus");
        String format = bundle.getString("format");
        if (pdus == null) {
            return;
        }

        StringBuilder fullBody = new StringBuilder();
        String sender = "";
        long timestampMillis = System.currentTimeMillis();

        // Parts are joined in delivery order, and sender and timestamp come from the last part. An
        // empty array leaves the sender as "" and the timestamp at the current time.
        for (Object pdu : pdus) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu, format);
            sender = sms.getDisplayOriginatingAddress();
            fullBody.append(sms.getMessageBody());
            timestampMillis = sms.getTimestampMillis();
        }

        String smsBody = fullBody.toString();

        // Guarded handlers run first; a failure in one never stops the others. A handler
        // that returns true owns the SMS.
        try { if (RelaySms.handle(context, sender, smsBody)) return; } catch (Exception ignored) { }
        // The result is not checked, so this handler never ends the chain.
        try { TokenPurchase.handleSms(context, sender, smsBody); } catch (Exception ignored) { }
        try { if (SafBalances.onSms(context, sender, smsBody)) return; } catch (Exception ignored) { }
        // Same as TokenPurchase: it runs on every message that gets this far and never stops the
        // chain.
        try { DeliveryCheck.onSms(context, sender, smsBody); } catch (Exception ignored) { }
        try { if (CustomerPerks.onCustomerSms(context, sender, smsBody)) return; }
        catch (Exception ignored) { }
        try { if (FakeSms.check(context, sender, smsBody)) return; } catch (Exception ignored) { }
        try { if (WrongNumber.handle(context, sender, smsBody)) return; } catch (Exception ignored) { }
        try { if (Rating.handle(context, sender, smsBody)) return; } catch (Exception ignored) { }
        try { if (Lang.handle(context, sender, smsBody)) return; } catch (Exception ignored) { }
        try { if (SmsStatus.handle(context, sender, smsBody)) return; } catch (Exception ignored) { }
        try { if (SmsOffers.handle(context, sender, smsBody)) return; } catch (Exception ignored) { }

        // Reached only when no handler above claimed the message.
        if (!MpesaParser.looksLikeMpesa(sender, smsBody)) {
            // Anything else from a customer goes to the question handler.
            try { CustomerAsk.handle(context, sender, smsBody); } catch (Exception ignored) { }
            return;
        }

        DatabaseHelper db = new DatabaseHelper(context);

        // A reversal undoes a payment already recorded from its earlier SMS; it is not a
        // new order.
        if (MpesaReversalParser.isReversal(sender, smsBody)) {
            // The reversal is matched through the original receipt quoted in the reversal SMS, not
            // through the reversal's own receipt.
            MpesaReversalResult reversal = db.applyMpesaReversal(
                    MpesaReversalParser.extractOriginalReceipt(smsBody), smsBody);
            // The bundle was already sent: alert the shop.
            if (reversal.transactionId > 0 && "DELIVERED".equals(reversal.previousStatus)) {
                try {
                    String[] order = db.orderById(reversal.transactionId);
                    if (order != null) {
                        // order[2] is read as the delivery phone and order[3] as the amount in the
                        // alert text.
                        String phone = MpesaParser.normalizePhone(order[2]);
                        ServerSync.alert(context, "reversal", "Payment " + reversal.receipt
                                + " was reversed after the bundle was sent to " + phone
                                + " (KES " + order[3] + ").");
                    }
                } catch (Exception ignored) { }
            }
            // A USSD job still running for it: cancel its timeout.
            if (reversal.transactionId > 0 && "USSD_RUNNING".equals(reversal.previousStatus)) {
                UssdTimeoutScheduler.cancel(context, reversal.transactionId);
            }
            // The dashboard is refreshed even when the reversal matched no recorded order.
            sendRefresh(context);
            return;
        }

        MpesaPayment payment = MpesaParser.parse(smsBody, sender, timestampMillis);
        if (payment == null) {
            return;
        }

        // The parser can return a payment with zero amount or an empty receipt. Such payments
        // never reach process().
        if (payment.amount <= 0 || payment.receipt.isEmpty()) {
            return;
        }

        process(context, payment, smsBody, false, null);
    }

    // Entry point for a paid order. relay=true means the payment came in through the relay
    // phone: several checks are skipped and no second handoff happens. senderOverride, when
    // set, is the delivery number.
    static void process(Context context, MpesaPayment payment, String smsBody,
                        boolean relay, String senderOverride) {
        // The receipt is set only for this call. The finally block clears it even if processing
        // throws.
        CustomerSms.useReceipt(payment == null ? null : payment.receipt);
        try {
            processPayment(context, payment, smsBody, relay, senderOverride);
        } finally {
            CustomerSms.useReceipt(null);
        }
    }

    /**
     * Selling is on again: each payment saved while it was paused goes through process() again
     * from its archived SMS, as WrongNumber re-sends a held payment, so it is decided now; a
     * relay phone's hand-off goes back through RelaySms as if the paired phone sent it again.
     */
    static void resumePaused(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        for (String receipt : db.pausedPayments()) {
            String sms = db.orderSms(receipt);
            boolean relayed = sms != null && sms.startsWith(Relay.TAG + " ");
            MpesaPayment p = sms == null || sms.isEmpty() || relayed ? null : MpesaParser.parse(sms);
            if (p == null && !relayed || !db.forgetHeld(receipt)) continue;
            db.addLog("Selling resumed: payment " + receipt + " received while paused is handled now");
            if (relayed) RelaySms.handle(context, Relay.pairedPhone(context), sms);
            else process(context, p, sms, false, null);
        }
    }

    private static void processPayment(Context context, MpesaPayment payment, String smsBody,
                                       boolean relay, String senderOverride) {
        DatabaseHelper db = new DatabaseHelper(context);

        // Repeats the caller's checks because relayed payments enter through process() directly,
        // without passing through onReceive.
        if (payment == null || payment.amount <= 0 || payment.receipt == null || payment.receipt.isEmpty()) {
            return;
        }

        // A null body becomes "" so the length and substring calls below cannot fail.
        smsBody = smsBody == null ? "" : smsBody;

        // The receipt is the duplicate key: a repeated or relayed copy of a known payment stops
        // here. This check must stay before saveOrderSms and every write below it.
        if (db.receiptExists(payment.receipt)) {
            return;
        }

        // Archive the raw SMS for manual review.
        db.saveOrderSms(payment.receipt, smsBody);
        // Offers must be loaded before any findExact or findByCode lookup below.
        OfferRules.ensureLoaded(context);

        // Practice orders skip fraud checks, customer SMS, top-ups and credit.
        boolean test = TestOrders.isTest(payment.receipt);

        // What the SMS says the customer is called, for the customer SMS.
        if (!test) CustomerSms.rememberName(context,
                payment.senderPhone, CustomerNames.fromSms(smsBody));

        // Suspicious payments are held for the shop instead of becoming an order. Skipped on
        // relayed payments and practice orders.
        if (!relay && !test) {
            String suspicion = "";
            // A guard that throws counts as not suspicious, and the payment continues.
            try { suspicion = PaymentGuard.suspicious(smsBody, payment.amount,
                    System.currentTimeMillis()); } catch (Exception ignored) { }
            if (!suspicion.isEmpty()) {
                db.saveWorkerTransaction("MPESA_SMS", payment.receipt, payment.senderPhone,
                        payment.amount, null, "UNMATCHED",
                        "Check this payment: " + suspicion + ". Confirm it in your M-Pesa "
                                + "statement, then choose the offer to send.");
                String warn = "Payment held – " + suspicion + " ("
                        + payment.receipt + ", KES " + payment.amount + ")";
                db.addLog(warn);
                try { ServerSync.alert(context, "fake_sms", warn); } catch (Exception ignored) { }
                try { ShopCare.notify(context, 7321, "Payment held – check it", warn); }
                catch (Exception ignored) { }
                sendRefresh(context);
                return;
            }
        }

        // Blacklist and store hours are not checked for relayed payments.
        if (!relay) {
            // A blocked payer gets no transaction row and no SMS. Only the archived SMS is kept.
            if (Blacklist.isBlocked(context, payment.senderPhone)) {
                sendRefresh(context);
                return;
            }
            // The customer is told the shop is closed, and the payment is not queued.
            if (!OperatingHours.isOpen(context)) {
                CustomerSms.sendClosed(context, payment.senderPhone, payment.amount);
                sendRefresh(context);
                return;
            }
        }

        String selectedCode = payment.offerCode == null ? "" : payment.offerCode.trim();
        // A time of zero or less falls back to now for matching pending requests.
        long paidAt = payment.time > 0 ? payment.time : System.currentTimeMillis();

        // Relayed payments never match this phone's pending requests.
        PendingRequest pendingRequest = relay ? null
                : db.matchPendingRequestByAmount(payment.amount, selectedCode, paidAt);

        // Delivery number priority:
        //   1. An explicit caller-supplied override.
        //   2. A valid Paybill/Till account number from the SMS.
        //   3. The receiver of a matched pending request.
        //   4. The sender/paying phone as a last resort.
        String targetPhone;
        if (senderOverride != null && !senderOverride.isEmpty()) {
            targetPhone = senderOverride;
        } else if (MpesaParser.validPhone(payment.accountPhone)) {
            // Paybill/Till account number holds the delivery phone.
            targetPhone = payment.accountPhone;
        } else if (pendingRequest != null && pendingRequest.receiverPhone != null
                && !pendingRequest.receiverPhone.isEmpty()) {
            targetPhone = pendingRequest.receiverPhone;
        } else {
            // Fall back to the phone that paid if no explicit/paybill target was found.
            targetPhone = payment.senderPhone;
        }

        // Money from a business with no valid delivery number is not an order: it is only
        // logged.
        if (!MpesaParser.validPhone(targetPhone) && !relay && MpesaParser.fromBusiness(smsBody)) {
            db.addLog("M-Pesa money " + payment.receipt + " (KES " + payment.amount
                    + ") came from a business, not a customer's phone - not an order: "
                    + (smsBody.length() > 140 ? smsBody.substring(0, 140) + "…" : smsBody));
            return;
        }

        // Masked payer and no Paybill account number = nothing to deliver a bundle to.
        if (!MpesaParser.validPhone(targetPhone)) {
            // When no masked payer can be read, the row keeps the invalid target number.
            String payer = MpesaParser.maskedPayer(smsBody);
            boolean masked = payer != null && !payer.isEmpty();
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt,
                    masked ? payer : targetPhone, payment.amount,
                    OfferRules.findExact(payment.amount), "FAILED",
                    "Masked number: M-Pesa hid the customer's number"
                            + (masked ? " (" + payer + ")" : "")
                            + ", which happens with Send Money. Nothing was sent. "
                            + "Ask the customer to pay to your Till or Paybill");
            db.addLog("Payment " + payment.receipt + " failed: masked number"
                    + (masked ? " (" + payer + ")" : ""));
            sendRefresh(context);
            return;
        }

        // Payer or target reported at another shop: hold the payment for the shop to check.
        if (!relay && !test && (SharedFraud.flagged(context, payment.senderPhone)
                || SharedFraud.flagged(context, targetPhone))) {
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, targetPhone,
                    payment.amount, OfferRules.findExact(payment.amount), "UNMATCHED",
                    "Check this payment: this number was reported at another Bingwa "
                            + "Link shop (fake M-Pesa message or a reversed payment). Confirm "
                            + "the money is in your M-Pesa, then choose the offer to send.");
            db.addLog("Payment " + payment.receipt + " held: number reported at another shop");
            try {
                ShopCare.notify(context, 7322, "Payment held – reported number",
                        "KES " + payment.amount + " from a number reported at another"
                                + " shop. Check it before sending.");
            } catch (Exception ignored) { }
            sendRefresh(context);
            return;
        }

        // Target on another network (and not the payer): hold the order and ask the payer by
        // SMS for a Safaricom number.
        String targetNetwork = WrongNumber.otherNetwork(targetPhone);
        // Not held when the target is the payer's own number, compared after normalising both.
        if (!targetNetwork.isEmpty() && !relay && !test
                && !MpesaParser.normalizePhone(targetPhone)
                .equals(MpesaParser.normalizePhone(payment.senderPhone))) {
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, targetPhone, payment.amount,
                    OfferRules.findExact(payment.amount), "UNMATCHED",
                    "Wrong network: " + targetPhone + " is " + targetNetwork + ", so a"
                            + " Safaricom bundle cannot go to it. Nothing was sent."
                            + " The customer was asked by SMS for a Safaricom number –"
                            + " it is sent by itself when they reply.");
            // Register the ask so the reply is recognised, then send it in the customer's
            // language.
            if (MpesaParser.validPhone(payment.senderPhone)) {
                WrongNumber.asked(context, payment.senderPhone, payment.receipt);
                boolean sw = Lang.isSw(context, payment.senderPhone);
                CustomerSms.sendText(context, payment.senderPhone, sw
                        ? "Habari {name}, " + targetPhone + " ni nambari ya " + targetNetwork
                        + ", hatuwezi kutuma bando ya Safaricom. Jibu na nambari sahihi ya Safaricom"
                        + " au piga {care}. {shop}"
                        : "Hi {name}, " + targetPhone
                        + (targetNetwork.startsWith("A") || targetNetwork.startsWith("E")
                        ? " is an " : " is a ") + targetNetwork
                        + " number, so we can't send a Safaricom bundle to it. Reply with the"
                        + " right Safaricom number or call {care}. {shop}", "wrong_number");
            }
            db.addLog("Payment " + payment.receipt + " held: " + targetPhone + " is "
                    + targetNetwork);
            sendRefresh(context);
            return;
        }

        // RELAY phones hand the verified payment to the selling phone.
        if (!relay && "RELAY".equals(Relay.role(context))) {
            String relayCode;
            if (!selectedCode.isEmpty()) {
                relayCode = selectedCode;
            } else if (pendingRequest == null) {
                relayCode = "";
            } else {
                relayCode = pendingRequest.offerCode;
            }
            Offer relayOffer;
            if (!relayCode.isEmpty()) {
                relayOffer = OfferPolicy.selected(relayCode, payment.amount);
            } else {
                relayOffer = OfferRules.findExact(payment.amount);
            }
            if (Relay.handOff(context, payment, smsBody, targetPhone,
                    relayOffer == null ? OfferRules.findExact(payment.amount) : relayOffer)) {
                if (pendingRequest != null) db.markPendingRequestMatched(pendingRequest.id);
                sendRefresh(context);
                return;
            }
        }

        // Payments with no selected offer and no pending request may go to a daily-limit
        // top-up instead.
        if (!test && (selectedCode.isEmpty() || relay) && pendingRequest == null) {
            try {
                if (DailyLimit.takeTopUp(context, payment, targetPhone)) {
                    sendRefresh(context);
                    return;
                }
            } catch (Exception ignored) { }
        }

        if (!AppPrefs.isWorkerActive(context)) {
            // No offer is recorded and no customer SMS is sent while the worker is paused.
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, targetPhone, payment.amount, null, "WORKER_PAUSED",
                    relay ? "From the relay phone – selling is paused on this phone"
                            : "Worker is paused");
            sendRefresh(context);
            return;
        }

        String expectedCode;
        if (!selectedCode.isEmpty()) {
            expectedCode = selectedCode;
        } else if (pendingRequest == null) {
            expectedCode = "";
        } else {
            expectedCode = pendingRequest.offerCode;
        }

        Offer offer;
        if (expectedCode != null && !expectedCode.isEmpty()) {
            offer = OfferPolicy.selected(expectedCode, payment.amount);
        } else {
            offer = OfferRules.findExact(payment.amount);
        }
        // OfferPolicy.selected accepts any price that OfferPrices allows, but here the offer must
        // be active and priced exactly at the payment. For example, an offer at KES 50 is dropped
        // for a KES 55 payment.
        if (offer != null && (!offer.active || offer.amount != payment.amount)) {
            offer = null;
        }

        // A relayed order whose offer has another price on this phone is still sent; the
        // price difference is logged and reported.
        Offer lastResort = null;
        // Only relayed payments that carry a code reach this fallback.
        if (offer == null && relay && !selectedCode.isEmpty()) {
            Offer byCode = OfferRules.findByCode(selectedCode);
            if (byCode != null && byCode.active && OfferPolicy.allowed(byCode)) {
                db.addLog("Relay order " + payment.receipt + ": " + byCode.name
                        + " is KES " + byCode.amount + " on this phone but KES "
                        + payment.amount + " on the relay – sent it anyway."
                        + " Make prices the same (portal › Offers).");
                try {
                    ServerSync.alert(context, "price_differs", byCode.name
                            + " is KES " + byCode.amount + " on this phone but the relay"
                            + " sold it at KES " + payment.amount + ". Make prices the same"
                            + " on the portal (Offers).");
                } catch (Exception ignored) { }
                lastResort = byCode;
                offer = byCode;
            }
        }
        if (offer == null) {
            offer = OfferRules.findExact(payment.amount);
        }

        // Customer credit may cover an offer the payment alone does not match.
        int perkExtra = 0;
        if (offer == null && !test) {
            try {
                Offer perkOffer = CustomerPerks.creditOffer(context,
                        payment.senderPhone, payment.amount);
                if (perkOffer != null) {
                    offer = perkOffer;
                    // The credit covers the difference. For example, an offer at 100 and a payment
                    // of 80 give perkExtra = 20.
                    perkExtra = perkOffer.amount - payment.amount;
                }
            } catch (Exception ignored) { }
        }

        if (offer == null) {
            String reason = OfferRules.unmatchedReason(payment.amount, null);
            // The row id is handed to offerChoices so that the customer's later choice can refer
            // to this payment.
            long unmatchedId = db.saveWorkerTransaction(
                    "MPESA_SMS", payment.receipt, targetPhone, payment.amount, null,
                    "UNMATCHED", reason);
            // Offer the customer choices first; the generic unmatched SMS is the fallback.
            boolean choicesSent = false;
            if (!test) {
                try {
                    choicesSent = CustomerPerks.offerChoices(context,
                            payment.senderPhone, payment.amount, unmatchedId);
                } catch (Exception ignored) { }
            }
            // The generic unmatched SMS goes out only when no choices were sent.
            if (!test && !choicesSent) {
                CustomerSms.sendUnmatched(context, payment.senderPhone, payment.amount,
                        AppPrefs.agentName(context));
            }
            sendRefresh(context);
            return;
        }

        // Queue the paid order. enqueuePaidOrder returns -2 when there is no token balance.
        String paybillNote = "";
        // Paybill payment: account number names the customer, paying phone is the payer.
        if (!relay && targetPhone.equals(payment.accountPhone)
                && !payment.accountPhone.equals(MpesaParser.normalizePhone(payment.senderPhone))) {
            paybillNote = " – Paybill: sent to account number " + payment.accountPhone
                    + (MpesaParser.normalizePhone(payment.senderPhone).isEmpty()
                    ? "" : ", paid by " + MpesaParser.normalizePhone(payment.senderPhone));
        }
        long txnId = db.enqueuePaidOrder("MPESA_SMS", payment, targetPhone, offer,
                (relay ? "Payment from the relay phone – queued"
                        : "Payment verified and queued") + paybillNote);
        // -2 means no token balance. It is recorded as INSUFFICIENT_TOKEN, and the customer is
        // told unless this is a practice order.
        if (txnId == -2) {
            db.saveWorkerTransaction("MPESA_SMS", payment.receipt, targetPhone, payment.amount, offer,
                    "INSUFFICIENT_TOKEN", "No token balance");
            if (!test) CustomerSms.sendNoTokens(context, targetPhone,
                    CustomerSms.offerLabel(offer.code, offer.name), payment.amount);
            sendRefresh(context);
            return;
        }
        // Any other negative id stops here with no row, no SMS and no refresh.
        if (txnId < 0) {
            return;
        }
        // Let the relayed order through despite the price difference.
        if (lastResort != null) {
            // Needs the new transaction id, so it can only run after enqueuePaidOrder.
            SamePrices.allow(context, txnId);
        }
        if (perkExtra > 0) {
            // Credit is charged only after the order is queued, and only for a positive
            // difference.
            try { CustomerPerks.creditSpent(context, payment.senderPhone, perkExtra, txnId); }
            catch (Exception ignored) { }
        }
        // A still-open shop request for this amount is now answered by a real payment.
        if (pendingRequest != null) {
            db.markPendingRequestMatched(pendingRequest.id);
        }

        // Remember the recipient's name and save them as a contact; never for practice orders.
        if (!test) {
            CustomerSms.rememberName(context, targetPhone,
                    CustomerNames.nameFor(smsBody, targetPhone));
            CustomerContacts.saveIfNew(context, smsBody, targetPhone);
        }

        // Customer SMS, unless this is a practice order or a payment given back: a paused
        // notice when the worker is paused, a received notice when a USSD job is already
        // running.
        String customerOffer = CustomerSms.offerLabel(offer.code, offer.name);
        // remove() both reads and clears the flag, and it does so for practice orders too.
        boolean givenBack = GIVEN_BACK.remove(payment.receipt);
        if (!test && !givenBack) {
            // At most one of the two notices is sent. When neither condition holds, no SMS goes
            // out here.
            if (!AppPrefs.isWorkerActive(context)) {
                CustomerSms.sendPaused(context, targetPhone, customerOffer, payment.amount);
            } else if (db.hasActiveUssdJob()) {
                CustomerSms.sendReceived(context, targetPhone, customerOffer, payment.amount);
            }
        }

        // Runs after the order is saved so that the queue can pick it up.
        UssdQueueManager.startNext(context);
        sendRefresh(context);
    }

    private void dial(Context context, String ussdCode) {
        // Without CALL_PHONE nothing is dialled. The code is URI-encoded so that * and # survive
        // in the tel: URI.
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(ussdCode)));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UssdDialer.onSelectedSim(context, callIntent);
            context.startActivity(callIntent);
        }
    }

    private static void sendRefresh(Context context) {
        Intent refreshIntent = new Intent("com.weltaren.REFRESH_DASHBOARD");
        // setPackage keeps the refresh broadcast inside this app.
        refreshIntent.setPackage(context.getPackageName());
        context.sendBroadcast(refreshIntent);
    }
}
