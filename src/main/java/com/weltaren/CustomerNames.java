/*
 * Takes the payer text from a payment SMS through MpesaParser.payerText, removes digits and
 * symbols, and title-cases the words left. nameFor returns that name only when the parsed SMS's
 * sender number equals the given phone in normalized form.
 */
package com.weltaren;

import java.util.Locale;

/** Customer names as M-Pesa writes them in a payment SMS. */
public final class CustomerNames {

    private CustomerNames() { }

    /** The payer's name in the SMS, e.g. "John Doe"; "" when there is none. */
    public static String fromSms(String sms) {
        String payer = MpesaParser.payerText(sms);
        // Numbers (plain or masked) and other marks are dropped; the words left are the name.
        String name = payer.replaceAll("[^A-Za-z' \\-]", " ").replaceAll("\\s+", " ").trim();
        return titleCase(name);
    }

    /** The name in the SMS when it belongs to {@code phone}, i.e. that phone paid; else "". */
    public static String nameFor(String sms, String phone) {
        MpesaPayment p = sms == null ? null : MpesaParser.parse(sms);
        String n = MpesaParser.normalizePhone(phone);
        // An SMS that does not parse or a number that normalizes to "" also gives "".
        if (p == null || n.isEmpty() || !n.equals(p.senderPhone)) return "";
        return fromSms(sms);
    }

    /** "JOHN DOE" becomes "John Doe"; null becomes "". */
    public static String titleCase(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        // A blank string splits into one empty word, which is skipped, so "" and "   " both give
        // "".
        for (String w : s.trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            // Locale.US keeps the case change the same on phones set to languages with their own
            // rules, such as Turkish dotted i.
            out.append(w.substring(0, 1).toUpperCase(Locale.US))
                    .append(w.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }
}
