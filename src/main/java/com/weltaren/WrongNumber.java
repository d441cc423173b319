package com.weltaren;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles payments whose order went to a wrong number: once a phone was asked
 * about a payment, a short reply from that phone carrying a Safaricom number
 * re-sends the still-held payment to that number.
 */
public final class WrongNumber {
    private WrongNumber() {}

    // A Kenyan mobile number with optional +254/254/0 prefix and optional spaces.
    private static final Pattern NUM = Pattern.compile(
            "(?:\\+?254|0)?\\s?([17]\\d{2})\\s?(\\d{3})\\s?(\\d{3})");

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("wrong_number", Context.MODE_PRIVATE);
    }

    /** Name of the non-Safaricom network owning the number's prefix, or empty. */
    public static String otherNetwork(String phone) {
        String msisdn = MpesaParser.normalizePhone(phone);
        if (!msisdn.matches("0[17]\\d{8}")) return "";
        // Takes the three digits after the leading 0, so "0733123456" gives 733. Prefixes outside
        // the listed ranges return empty, and handle lets those through.
        int p = Integer.parseInt(msisdn.substring(1, 4));
        if ((p >= 730 && p <= 739) || (p >= 750 && p <= 756) || p == 762
                || (p >= 780 && p <= 789) || (p >= 100 && p <= 102)) return "Airtel";
        if (p >= 770 && p <= 779) return "Telkom";
        if (p >= 763 && p <= 766) return "Equitel";
        if (p == 747) return "Faiba";
        return "";
    }

    /** Remembers which payment code this phone was asked about, and when. */
    public static void asked(Context c, String senderPhone, String txCode) {
        String msisdn = MpesaParser.normalizePhone(senderPhone);
        if (!msisdn.matches("0[17]\\d{8}")) return;
        // A later ask to the same phone overwrites the earlier code and time.
        prefs(c).edit().putString("r_" + msisdn, txCode)
                .putLong("t_" + msisdn, System.currentTimeMillis()).apply();
    }

    /** @return true if this message was taken as the correcting number. */
    public static boolean handle(Context c, String senderPhone, String body) {
        String from = MpesaParser.normalizePhone(senderPhone);
        if (!from.matches("0[17]\\d{8}")) return false;
        if (body == null || body.length() > 80) return false;   // a correcting text is short
        SharedPreferences sp = prefs(c);
        String code = sp.getString("r_" + from, "");
        if (code.isEmpty()) return false;
        // 6 hours is 21,600,000 ms.
        if (System.currentTimeMillis() - sp.getLong("t_" + from, 0) > 6L * 60 * 60 * 1000)
            return false;                                       // asked more than 6 hours ago

        // Dashes are removed first so "0712-345-678" matches. Only the first number found in the
        // text is used.
        Matcher m = NUM.matcher(body.replace("-", ""));
        if (!m.find()) return false;
        String number = "0" + m.group(1) + m.group(2) + m.group(3);
        String other = otherNetwork(number);
        if (!other.isEmpty()) return false;                     // never another network

        DatabaseHelper db = new DatabaseHelper(c);
        String sms = db.orderSms(code);
        MpesaPayment p = sms == null || sms.isEmpty() ? null : MpesaParser.parse(sms);
        if (p == null) return false;
        // Only go on if the payment was still held.
        if (!db.forgetHeld(code)) return false;

        // The ask record is cleared only after the held payment was released, so a failed attempt
        // leaves it for another reply within the window.
        sp.edit().remove("r_" + from).remove("t_" + from).apply();
        db.addLog("Wrong number fixed: payment " + code + " now goes to " + number
                + " (the customer replied)");
        MpesaSmsReceiver.process(c, p, sms, false, number);
        return true;
    }
}
