/*
 * Builds the fixtures the app tests share: a signed-in shop with one KES 50 data offer, offers
 * that are saved and also loaded into OfferRules, payment SMS text dated now, and SMS delivery as
 * a broadcast run to completion on the main looper. Order rows are read back straight from
 * worker_transactions with a raw query. Tests therefore check what the receiver stored rather than
 * what any screen shows.
 */
package com.weltaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.weltaren.stubs.SmsPdu;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Test setup: a signed-in shop with a KES 50 offer, and SMS delivered the way the phone does. */
final class ShopRig {
    private ShopRig() { }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs the shop in and saves a KES 50 data offer; tokens come only from the caller. */
    static DatabaseHelper shop() {
        ShopAccount.signIn(ctx(), "SHOP1", true);
        // The offer's USSD start keeps the {PHONE} token exactly as written; this helper
        // substitutes nothing.
        offer("D50", "1GB Data", 50, "1 Hour", "DATA", "*180*5*2*{PHONE}#");
        return new DatabaseHelper(ctx());
    }

    /** Saves one of the shop's offers, as the offer editor does, and loads the shop's offers. */
    static Offer offer(String code, String name, int amount, String validity, String type, String ussd) {
        Offer o = new Offer();
        o.code = code;
        o.name = name;
        o.amount = amount;
        o.validity = validity;
        o.type = type;
        o.ussdStart = ussd;
        DatabaseHelper db = new DatabaseHelper(ctx());
        db.saveCustomOffer(o);
        // Reloading after every save keeps OfferRules in step with the table, so a lookup by code
        // right after this call sees the new offer; without it the rules would still hold the
        // earlier set.
        OfferRules.loadCustom(db.customOffers());
        return o;
    }

    static void sms(String sender, String body) {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", SmsPdu.deliver(sender, body))
                .putExtra("format", SmsMessage.FORMAT_3GPP);
        ctx().sendBroadcast(sms);
        // sendBroadcast only queues the delivery; idling the main looper runs the receiver, and
        // anything it posts there, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An M-Pesa payment SMS dated now; {@code from} is the payer part, e.g. "JOHN DOE 0712345678". */
    static String paid(String receipt, int amount, String from, int balance) {
        // The current time is formatted with Locale.US so the AM/PM marker stays in English
        // whatever the device locale.
        return receipt + " Confirmed. Ksh" + amount + ".00 received from " + from + " on "
                + new SimpleDateFormat("d/M/yy 'at' h:mm a", Locale.US).format(new Date())
                + ". New Account balance is Ksh" + balance + ".00.";
    }

    /** The order rows of a receipt: phone, status, offer code, note, id. */
    static String[][] orders(DatabaseHelper db, String receipt) {
        return rows(db, "SELECT phone, status, offer_code, note, id FROM worker_transactions"
                + " WHERE mpesa_code=? ORDER BY id", receipt);
    }

    /**
     * Every row is copied into strings while the cursor is open, and try-with-resources closes it
     * even if a read throws. The array is sized from getCount, so an empty result gives a
     * zero-length array, never null.
     */
    private static String[][] rows(DatabaseHelper db, String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            String[][] out = new String[c.getCount()][];
            for (int r = 0; c.moveToNext(); r++) {
                out[r] = new String[c.getColumnCount()];
                for (int i = 0; i < out[r].length; i++) out[r][i] = c.getString(i);
            }
            return out;
        }
    }
}
