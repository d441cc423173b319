package com.weltaren;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects two common M-Pesa trick messages, decided offline from the message
 * text itself:
 * <ul>
 *   <li>the reported account balance is already below the amount paid, and</li>
 *   <li>the message quotes an old date (a payment sent over and over).</li>
 * </ul>
 * <p>
 * Pure logic, no Android dependencies.
 */
public final class PaymentGuard {

    private static final Pattern BAL = Pattern.compile(
            "(?i)balance\\s+is\\s*:?\\s*Ksh\\.?\\s*([\\d,]+(?:\\.\\d{1,2})?)");
    private static final Pattern DATE = Pattern.compile(
            "\\bon\\s+(\\d{1,2})/(\\d{1,2})/(\\d{2,4})\\b");

    private PaymentGuard() {}

    /**
     * Returns a short reason if the message looks forged, otherwise "".
     * @param text       the raw M-Pesa message
     * @param amount     the amount paid
     * @param nowMillis  current time (0 = use system clock)
     */
    public static String suspicious(String text, int amount, long nowMillis) {
        // Nothing to compare without text or a positive amount, so the message passes.
        if (text == null || text.isEmpty() || amount <= 0) return "";

        // 1) Reported balance already below the paid amount, on a payment
        //    message about a normal balance (not a Fuliza draw).
        String tu = text.toUpperCase();
        Matcher bm = BAL.matcher(text);
        // Only the first "balance is" figure is read; Fuliza, outstanding and overdraft wording
        // report a different balance, so those messages skip this check.
        if (bm.find() && !tu.contains("FULIZA") && !tu.contains("OUTSTANDING")
                && !tu.contains("OVERDRAFT")) {
            try {
                double bal = Double.parseDouble(bm.group(1).replace(",", ""));
                // The 0.5 slack absorbs cents: balance 99.60 against 100 paid passes (100.10),
                // while 99.40 is flagged (99.90 < 100).
                if (bal + 0.5 < amount) return "The M-Pesa balance in the message (KES "
                        + (long) bal + ") is less than the KES " + amount + " paid – it may be fake";
            } catch (Exception ignored) {}
        }

        // 2) An old date in the message ("on <d>/<m>/<yy> ..."), more than
        //    two days before now.
        Matcher dm = DATE.matcher(text);
        if (dm.find()) {
            try {
                int d = Integer.parseInt(dm.group(1));
                int mo = Integer.parseInt(dm.group(2));
                int y = Integer.parseInt(dm.group(3));
                // Two-digit years become 20yy ("24" gives 2024); a three-digit year stays below
                // 2015 and the date is ignored.
                if (y < 100) y += 2000;
                if (d >= 1 && d <= 31 && mo >= 1 && mo <= 12 && y >= 2015) {
                    Calendar cal = Calendar.getInstance();
                    cal.clear();
                    // Measures from the last second of the quoted day, so 1/3 is flagged only once
                    // now is past 3/3 23:59:59.
                    cal.set(y, mo - 1, d, 23, 59, 59);
                    // Zero or negative nowMillis falls back to the system clock.
                    long now = nowMillis > 0 ? nowMillis : System.currentTimeMillis();
                    if (now - cal.getTimeInMillis() > 2L * 86400000L) return "The message is dated " + d + "/" + mo + "/"
                            + (y % 100) + " – an old payment sent again";
                }
            } catch (Exception ignored) {}
        }
        return "";
    }
}
