/*
 * Replies to a one-word status SMS with where the customer's latest order stands. asker, shared
 * with SmsOffers, turns the sender into a local number, but only for a short keyword text. handle
 * then reads the newest order for that number through lastOrder and picks a message by its status.
 * CustomerSms.sendText sends the reply.
 */
package com.weltaren;

import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

/** Answers customers who text to ask about their order. */
public class SmsStatus {

    // One-word questions: STATUS, ORDER or MY ORDER, and in Swahili HALI or ODA.
    private static final String WORDS = "STATUS|ORDER|MYORDER|HALI|ODA";

    /**
     * The customer's number when a short text (12 characters at most) is one of the words, read
     * in capitals with only its letters kept; null for anything else.
     */
    static String asker(String sender, String body, String words) {
        // The length is checked on the raw body, before trimming, so "MY ORDER" (8 characters)
        // passes but a keyword padded past 12 characters is refused.
        if (body == null || body.length() > 12) {
            return null;
        }
        // Only letters survive, so "My order!" becomes "MYORDER" and "offers?" becomes "OFFERS".
        String txt = body.trim().toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        String phone = MpesaParser.normalizePhone(sender);
        // The words are a regex matched against the whole text. The number must be 0, then 1 or 7,
        // then eight digits, e.g. 0712345678.
        return txt.matches(words) && phone.matches("0[17]\\d{8}") ? phone : null;
    }

    /**
     * A customer texting STATUS (or HALI) is told where their newest order of the last three
     * days stands: sent, on its way, coming after midnight, or needing the shop's help.
     */
    public static boolean handle(Context context, String sender, String body) {
        String phone = asker(sender, body, WORDS);
        if (phone == null) {
            return false;
        }
        boolean sw = Lang.isSw(context, phone);
        String text;
        String[] o = lastOrder(context, phone);
        if (o == null) {
            text = sw ? "Habari {name}, hatuna oda ya nambari hii katika siku 3 zilizopita. Msaada: {care}. {shop}"
                    : "Hi {name}, we have no order for this number in the last 3 days. Help: {care}. {shop}";
        } else {
            String offer = SmsFit.shortOffer(CustomerSms.offerLabel(o[1], o[2]));
            if (offer.isEmpty()) {
                offer = sw ? "bando" : "bundle";
            }
            // Codes starting QD (the shop's own dials) and short ones are no M-Pesa receipt.
            String code = o[4] == null ? "" : o[4].trim();
            // With amount 50 and receipt QAB1CD2EF3 this reads "KES 50, M-Pesa QAB1CD2EF3"; with a
            // QD code or one under six characters it is only "KES 50".
            String paid = "KES " + o[3] + (code.startsWith("QD") || code.length() < 6 ? "" : ", M-Pesa " + code);
            // A null status falls through to the on-its-way message, as does any status not named
            // below.
            String status = o[0] == null ? "" : o[0];
            if ("DELIVERED".equals(status)) {
                text = sw ? "Habari {name}, " + offer + " (" + paid + ") imetumwa kwa {phone}. {shop}"
                        : "Hi {name}, your " + offer + " (" + paid + ") was sent to {phone}. {shop}";
            } else if ("LIMIT_TOMORROW".equals(status)) {
                text = sw ? "Habari {name}, " + offer + " (" + paid + ") itatumwa baada ya saa sita usiku. {shop}"
                        : "Hi {name}, your " + offer + " (" + paid + ") goes out after midnight. {shop}";
            } else if (status.equals("FAILED") || status.equals("UNMATCHED") || status.equals("REFUNDED")
                    || status.equals("LIMIT_REFUND") || status.equals("REVERSED")) {
                text = sw ? "Habari {name}, oda yako (" + paid + ") inahitaji msaada wetu. Piga {care}. {shop}"
                        : "Hi {name}, your order (" + paid + ") needs our help. Please call {care}. {shop}";
            } else {
                text = sw ? "Habari {name}, " + offer + " (" + paid + ") iko njiani kwa {phone}. {shop}"
                        : "Hi {name}, your " + offer + " (" + paid + ") is on its way to {phone}. {shop}";
            }
        }
        CustomerSms.sendText(context, phone, text, "order_status");
        return true;
    }

    // The newest order to this number in the last three days: [0] status, [1] offer code,
    // [2] offer name, [3] amount, [4] receipt. Null when there is none.
    private static String[] lastOrder(Context context, String phone) {
        // The number is matched in its three stored forms, e.g. 0712345678, 254712345678 and
        // +254712345678. The cutoff is now minus 259,200,000 ms, three days. Orders made at the
        // same created_at go to the higher id.
        try (Cursor c = new DatabaseHelper(context).getReadableDatabase().rawQuery(
                "SELECT status, offer_code, offer_name, amount, mpesa_code FROM worker_transactions"
                        + " WHERE phone IN (?, ?, ?) AND created_at>=? ORDER BY created_at DESC, id DESC LIMIT 1",
                new String[]{phone, "254" + phone.substring(1), "+254" + phone.substring(1),
                        String.valueOf(System.currentTimeMillis() - 3L * 86_400_000L)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Every column is read as text, so the amount comes back as the string shown after
            // "KES".
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        }
    }
}
