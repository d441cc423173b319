/*
 * Keeps the stored live airtime balance current from network SMS. onSms reads each incoming
 * message, and afterSale scans the inbox after a sale for a message that went past onSms. Both
 * pass the text through balanceIn and save the first match with AppPrefs.setLiveAirtimeBalance.
 */
package com.weltaren;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads Safaricom balance SMS and refreshes balances after a sale. */
public class SafBalances {

    // "Airtime balance is Ksh 123.45", "Airtime Bal: KES 1,234.00", "Main Bal Ksh50".
    private static final Pattern AIRTIME = Pattern.compile(
            "(?i)\\b(?:airtime|main)\\s+bal(?:ance)?\\b\\D{0,15}?(\\d[\\d,]*(?:\\.\\d{1,2})?)");

    /**
     * A Safaricom SMS naming the airtime balance is stored as the live reading that AirtimeGuard
     * estimates from. A bundle confirmation carrying the balance is read too, but left for
     * DeliveryCheck (false); only a plain balance SMS is consumed (true).
     */
    public static boolean onSms(Context context, String sender, String body) {
        // Only SMS that DeliveryCheck.fromNetwork accepts as coming from the network are read.
        if (sender == null || body == null || !DeliveryCheck.fromNetwork(sender)) {
            return false;
        }
        String balance = balanceIn(body);
        if (balance == null) {
            return false;
        }
        AppPrefs.setLiveAirtimeBalance(context, balance);
        // The balance is saved either way; a success text still returns false, so delivery
        // checking also sees it.
        return !DeliveryText.saysSuccess(body);
    }

    /**
     * The sale's confirmation from Safaricom may have reached the inbox without passing
     * onSms (the app was not running or not signed in): the newest Safaricom SMS of the last
     * ten minutes that names the airtime balance, if newer than the stored reading, replaces it.
     */
    public static void afterSale(Context context) {
        if (context.checkSelfPermission(android.Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Looks back at most ten minutes (600000 ms) and never before the last stored reading;
        // with a reading 3 minutes old, only the last 3 minutes are scanned.
        long since = Math.max(AppPrefs.balanceLastUpdated(context), System.currentTimeMillis() - 600_000L);
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"address", "body"}, "date>?", new String[]{String.valueOf(since)},
                "date DESC")) {
            // Rows come newest first, so the first message with a balance is the latest one and
            // ends the scan. A null cursor reads nothing.
            while (c != null && c.moveToNext()) {
                String from = c.getString(0);
                String balance = from == null || !DeliveryCheck.fromNetwork(from) ? null : balanceIn(c.getString(1));
                if (balance != null) {
                    AppPrefs.setLiveAirtimeBalance(context, balance);
                    return;
                }
            }
        }
    }

    // The airtime balance written as "KES 1,234.00", or null when the text names none.
    private static String balanceIn(String body) {
        Matcher m = body == null ? null : AIRTIME.matcher(body);
        // Only the first match is used: "Main Bal Ksh50" gives "KES 50", and commas stay, as in
        // "KES 1,234.00".
        return m != null && m.find() ? "KES " + m.group(1) : null;
    }
}
