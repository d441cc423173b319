/*
 * Turns the text of a received-payment M-Pesa SMS into an MpesaPayment, using precompiled regular
 * expressions that each pull one field from the body. parse first requires the word "received" and
 * a Ksh figure, then reads the receipt, the amount, the payer's phone, the Paybill account and the
 * time. payerText is the shared cut that parse, fromBusiness and maskedPayer all search inside, so
 * their phone, mask and business checks never see the account or balance parts of the message.
 * Phones always end in the 10-digit local form through normalizePhone. The class is all static,
 * and its patterns are immutable, so it holds no state.
 */
package com.weltaren;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads M-Pesa payment SMS. Three kinds of payment are understood:
 * <ul>
 *   <li>Till (Buy Goods): "QAB1CD2EF3 Confirmed. Ksh50.00 received from JOHN DOE 0712345678 on
 *   16/12/26 at 10:30 AM. New Account balance is ...";</li>
 *   <li>Paybill: "... Ksh100.00 received from JOHN DOE 254712345678 for account 0722000111 on
 *   ...", where the account number may name the phone that gets the bundle;</li>
 *   <li>Send Money: "... Confirmed. You have received Ksh50.00 from JOHN DOE 0712345678 on ...".
 *   </li>
 * </ul>
 * Pure text logic, no Android dependencies.
 */
public final class MpesaParser {

    // The receipt is the code in front of "Confirmed", e.g. QAB1CD2EF3.
    private static final Pattern RECEIPT = Pattern.compile("\\b([A-Z0-9]{8,12})\\s+Confirmed\\b");
    // The first Ksh figure is the amount paid; the balance and cost come later in the text.
    private static final Pattern AMOUNT = Pattern.compile(
            "(?i)Ksh\\.?\\s*([\\d,]+)(?:\\.\\d{1,2})?");
    // The payer part: from "from" up to the date, the account or the end of the sentence.
    private static final Pattern PAYER = Pattern.compile(
            "(?i)\\bfrom\\s+(.+?)(?=\\s+for\\s+acc|\\s+acc(?:ount|t)?\\b|\\s+on\\s+\\d|\\.\\s|\\.?$)");
    // A Kenyan mobile number in the +254, 254 or 0 form.
    private static final Pattern PHONE = Pattern.compile("(?<!\\d)(?:\\+?254|0)[17]\\d{8}(?!\\d)");
    // A number M-Pesa masked, e.g. 0712***678 or 2547******678.
    private static final Pattern MASKED = Pattern.compile("(?<![\\w*])\\+?\\d{2,6}\\*{2,}\\d{2,4}(?![\\w*])");
    // The Paybill account: "for account 0722000111", "Account Number 0722 000 111", "acc. no. X".
    private static final Pattern ACCOUNT = Pattern.compile(
            "(?i)\\b(?:account|acct|acc\\.|acc)(?![a-z])\\s*(?:number|no\\.?|#)?\\s*[:.]?\\s*"
                    + "(\\+?\\d[\\d \\-]{6,14}\\d|[A-Za-z0-9\\-]+)");
    /**
     * Captures the date and the 12-hour time separately: "on 16/12/26 at 10:30 AM" gives
     * "16/12/26" and "10:30 AM", and timeOf picks the year format from group 1.
     */
    private static final Pattern DATE = Pattern.compile(
            "(?i)\\bon\\s+(\\d{1,2}/\\d{1,2}/\\d{2,4})\\s+at\\s+(\\d{1,2}:\\d{2}\\s*[AP]M)");
    // Words and short codes that name an organisation rather than a person.
    private static final Pattern BUSINESS = Pattern.compile(
            "(?i)(?<![\\d*])\\d{4,7}(?![\\d*])|\\b(?:BANK|LTD|LIMITED|SACCO|PLC|BULK|INSURANCE"
                    + "|COMPANY|ENTERPRISES?|SERVICES|AGENCY|M-SHWARI|KCB|EQUITY)\\b");

    private MpesaParser() { }

    /**
     * A phone number in its local form, 07XXXXXXXX or 01XXXXXXXX. Spaces, dashes and brackets are
     * ignored, and the +254 and 254 forms become 0. Anything else gives "" (never null).
     */
    public static String normalizePhone(String phone) {
        if (phone == null) return "";
        // Spaces, dashes and brackets go first, so "+254 (712) 345-678" becomes "+254712345678"
        // before the shape checks.
        String p = phone.replaceAll("[\\s\\-()]", "");
        if (p.startsWith("+")) p = p.substring(1);
        // Example: "254712345678" matches and gives "0712345678". The digit after the prefix must
        // be 1 or 7, followed by exactly eight more digits, so other lengths fall through to "".
        if (p.matches("254[17]\\d{8}")) return "0" + p.substring(3);
        if (p.matches("0[17]\\d{8}")) return p;
        return "";
    }

    /** True for a Kenyan mobile number in any of the forms normalizePhone reads. */
    public static boolean validPhone(String phone) {
        return !normalizePhone(phone).isEmpty();
    }

    /** An SMS from M-Pesa itself that carries a receipt and a Ksh figure. */
    public static boolean looksLikeMpesa(String sender, String body) {
        if (sender == null || body == null) return false;
        // Everything but letters is removed, so sender ids such as "M-PESA" or "M-Pesa" both
        // compare as "MPESA".
        String from = sender.toUpperCase(Locale.US).replaceAll("[^A-Z]", "");
        return "MPESA".equals(from) && RECEIPT.matcher(body).find()
                && body.toLowerCase(Locale.US).contains("ksh");
    }

    /** As {@link #parse(String, String, long)}, for an archived SMS; its time is read from the text. */
    public static MpesaPayment parse(String body) {
        // A timestamp of 0 makes parse fall back to the date written in the body.
        return parse(body, "MPESA", 0);
    }

    /**
     * The money received in an M-Pesa SMS, or null when the text is not a received payment (money
     * sent, a withdrawal, a balance). The receipt is "" when none is found; the sender phone is
     * normalised, or "" when M-Pesa masked it. A Paybill account that is a phone is kept
     * normalised in accountPhone.
     */
    public static MpesaPayment parse(String body, String sender, long ts) {
        if (body == null) return null;
        String lower = body.toLowerCase(Locale.US);
        // Messages without "received" stop here before any field is read.
        if (!lower.contains("received")) return null;
        MpesaPayment p = new MpesaPayment();
        Matcher r = RECEIPT.matcher(body);
        p.receipt = r.find() ? r.group(1) : "";
        Matcher a = AMOUNT.matcher(body);
        // AMOUNT takes the first Ksh figure in the body, which in a receipt comes before the
        // balance; with no figure the SMS is not treated as a payment.
        if (!a.find()) return null;
        try {
            // Only whole shillings are kept: "Ksh1,250.00" captures "1,250", which becomes 1250
            // once the comma is removed. A figure beyond int range throws, and the SMS is
            // rejected.
            p.amount = Integer.parseInt(a.group(1).replace(",", ""));
        } catch (Exception e) {
            return null;
        }
        String payer = payerText(body);
        Matcher ph = PHONE.matcher(payer);
        // The phone is searched for only in the payer text, so an account number or a number
        // further on is never taken as the sender; a masked number does not match PHONE and leaves
        // "".
        p.senderPhone = ph.find() ? normalizePhone(ph.group()) : "";
        String account = account(body);
        if (account != null) {
            // A phone-shaped account such as "0722 000 111" is stored in local form, and any other
            // account text is stored as found; with no account the field stays null.
            p.accountPhone = validPhone(account) ? normalizePhone(account) : account;
        }
        // A positive ts wins; otherwise the date in the text is used, which gives 0 when it cannot
        // be read.
        p.time = ts > 0 ? ts : timeOf(body);
        return p;
    }

    /** Money from an organisation (a bank, a business short code), not from a person's phone. */
    public static boolean fromBusiness(String body) {
        if (body == null) return false;
        String payer = payerText(body);
        // A payer showing any phone, full or masked, counts as a person, so the business words are
        // only tried when neither is present.
        if (payer.isEmpty() || PHONE.matcher(payer).find() || MASKED.matcher(payer).find()) {
            return false;
        }
        // BUSINESS matches a 4 to 7 digit short code not touching another digit or a star, or one
        // of the organisation words.
        return BUSINESS.matcher(payer).find();
    }

    /** The payer's number as M-Pesa masked it (e.g. 0712***678), or null when it is not masked. */
    public static String maskedPayer(String body) {
        if (body == null) return null;
        Matcher m = MASKED.matcher(payerText(body));
        return m.find() ? m.group() : null;
    }

    /** The text after "from" that names the payer, or "". */
    static String payerText(String body) {
        if (body == null) return "";
        // The lazy group stops at the first of: "for acc", an account word, "on" plus a digit, a
        // full stop with a space, or the end. For example, "from JOHN DOE 0712345678 on 16/12/26"
        // gives "JOHN DOE 0712345678".
        Matcher m = PAYER.matcher(body);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String account(String body) {
        // The search starts at " from ", so an account word earlier in the body is skipped;
        // without " from " no account is read.
        int at = body.toLowerCase(Locale.US).indexOf(" from ");
        if (at < 0) return null;
        Matcher m = ACCOUNT.matcher(body.substring(at));
        if (!m.find()) return null;
        String acc = m.group(1).trim();
        // "account balance" is the balance sentence, not an account number.
        return acc.isEmpty() || acc.equalsIgnoreCase("balance") ? null : acc;
    }

    private static long timeOf(String body) {
        Matcher m = DATE.matcher(body);
        if (!m.find()) return 0;
        try {
            String d = m.group(1);
            // A four-digit year selects yyyy; two digits use yy, which SimpleDateFormat resolves
            // within a window around the present.
            String fmt = d.matches(".*/\\d{4}") ? "d/M/yyyy h:mm a" : "d/M/yy h:mm a";
            // The time is upper-cased, its spaces removed and one space put back before AM or PM,
            // so "10:30am" and "10:30 AM" both become "10:30 AM"; the JVM's default time zone
            // applies.
            Date t = new SimpleDateFormat(fmt, Locale.US)
                    .parse(d + " " + m.group(2).toUpperCase(Locale.US).replaceAll("\\s+", "")
                            .replaceAll("([AP]M)", " $1"));
            return t == null ? 0 : t.getTime();
        } catch (Exception e) {
            // Any parse failure gives 0, the same result as a body with no date.
            return 0;
        }
    }
}
