/*
 * Picks the shop's own token-purchase confirmations out of incoming SMS and reports them to the
 * website. handleSms checks the sender and matches the text against PAID. Only when the account
 * equals ServerSync.shopCode does it start a background thread. That thread posts the receipt,
 * amount and full text to /api/tokens.php and logs the website's answer.
 */
package com.weltaren;

import android.content.Context;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Reads SMS confirming the shop's purchase of selling tokens. */
public class TokenPurchase {

    // "QAB1CD2EF3 Confirmed. Ksh500.00 sent to SELLER LTD for account SHOP1 on ..."
    private static final Pattern PAID = Pattern.compile(
            "\\b([A-Z0-9]{8,12})\\s+Confirmed\\.?\\s*Ksh\\.?\\s*([\\d,]+)(?:\\.\\d{1,2})?\\s+sent to\\s+.+?"
                    + "\\s+for account\\s+(\\S+?)[.,]?(?:\\s|$)", Pattern.CASE_INSENSITIVE);

    /**
     * The shop pays for tokens by M-Pesa Paybill with its own shop code as the account number.
     * Such an M-Pesa SMS is reported to the website, which checks the payment and credits the
     * tokens; this phone adds none itself. True for such an SMS.
     */
    public static boolean handleSms(Context context, String sender, String body) {
        // Non-letters are removed from the sender, so "M-PESA" and "MPESA" both pass.
        if (sender == null || body == null
                || !"MPESA".equals(sender.toUpperCase(Locale.US).replaceAll("[^A-Z]", ""))) {
            return false;
        }
        String shop = ServerSync.shopCode(context);
        // In PAID, group 1 is the receipt and group 2 the whole shillings with commas, cents
        // dropped. Group 3 is the account, without a trailing dot or comma.
        Matcher m = PAID.matcher(body);
        if (shop.isEmpty() || !m.find() || !m.group(3).equalsIgnoreCase(shop)) {
            return false;
        }
        // The application context is kept because the thread can outlive the receiver's context.
        Context app = context.getApplicationContext();
        String receipt = m.group(1);
        // Commas go before parsing: "1,500" becomes 1500.
        int amount = Integer.parseInt(m.group(2).replace(",", ""));
        // The website call waits for the network, so it runs off the receiver's thread.
        new Thread(() -> {
            DatabaseHelper db = new DatabaseHelper(app);
            try {
                Object[] r = ServerSync.api(app, "/api/tokens.php", new JSONObject()
                        .put("receipt", receipt).put("amount", amount).put("sms", body));
                JSONObject answer = r == null ? null : (JSONObject) r[1];
                // Only an answer with both ok and paid true counts as confirmed; anything else is
                // logged as merely reported.
                if (answer != null && answer.optBoolean("ok", false) && answer.optBoolean("paid", false)) {
                    db.addLog("Token purchase " + receipt + " (KES " + amount + ") confirmed by the"
                            + " website – it adds the tokens");
                } else {
                    String error = answer == null ? "" : answer.optString("error", "");
                    db.addLog("Token purchase " + receipt + " (KES " + amount + ") reported – the website"
                            + " has not confirmed the payment" + (error.isEmpty() ? "" : ": " + error));
                }
            } catch (Exception e) {
                db.addLog("Token purchase " + receipt + " could not be reported to the website: " + e.getMessage());
            }
        }, "token-purchase").start();
        // True as soon as the SMS matches, before the website has answered.
        return true;
    }
}
