/*
 * Recognises reversal SMS and extracts the receipt of the payment that was reversed. isReversal
 * checks the sender and the wording. extractOriginalReceipt first finds the SMS's own receipt, the
 * code before "Confirmed", so that it can be skipped. It then prefers a code written after
 * "transaction", and only then any ten-character code mixing letters and digits.
 */
package com.weltaren;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads M-Pesa reversal SMS, e.g. "QAB1CD2EF9 Confirmed. Transaction QAB1CD2EF3 has been
 * reversed. Your account balance is now Ksh950.00." The receipt that matters is the one of the
 * reversed payment (QAB1CD2EF3), not the reversal's own.
 */
public final class MpesaReversalParser {

    private static final Pattern AFTER_WORD = Pattern.compile(
            "(?i)\\btransaction\\s+(?:id\\s*|no\\.?\\s*)?:?\\s*([A-Z0-9]{8,12})\\b");
    private static final Pattern OWN = Pattern.compile("\\b([A-Z0-9]{8,12})\\s+Confirmed\\b");
    /**
     * Both lookaheads require at least one letter and one digit, so an all-digit number such as a
     * phone, or a ten-letter capital word, is not taken as a receipt.
     */
    private static final Pattern CODE = Pattern.compile("\\b(?=[A-Z0-9]*[A-Z])(?=[A-Z0-9]*\\d)[A-Z0-9]{10}\\b");

    private MpesaReversalParser() { }

    /** An SMS from M-Pesa that says a transaction was reversed. */
    public static boolean isReversal(String sender, String body) {
        if (sender == null || body == null) return false;
        // Letters only, so "M-PESA" compares equal to "MPESA".
        if (!"MPESA".equals(sender.toUpperCase(Locale.US).replaceAll("[^A-Z]", ""))) return false;
        String lower = body.toLowerCase(Locale.US);
        return lower.contains("reversed") || lower.contains("reversal");
    }

    /** The receipt of the reversed payment quoted in the SMS, or null when none is found. */
    public static String extractOriginalReceipt(String body) {
        if (body == null) return null;
        String own = null;
        Matcher o = OWN.matcher(body);
        if (o.find()) own = o.group(1);
        Matcher m = AFTER_WORD.matcher(body);
        while (m.find()) {
            // A code equal to the SMS's own receipt is skipped and the search goes on to the next
            // match.
            if (!m.group(1).equals(own)) return m.group(1);
        }
        // No "transaction X" wording: the first receipt-like code that is not the SMS's own.
        Matcher c = CODE.matcher(body);
        while (c.find()) {
            if (!c.group().equals(own)) return c.group();
        }
        return null;
    }
}
