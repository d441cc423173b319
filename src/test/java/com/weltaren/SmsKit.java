/*
 * Gives the customer SMS tests one way to set up a shop and observe it. shop grants SMS
 * permission, fixes SIM 1, signs in, adds tokens and saves offers. receive, lastSim, orders and
 * logHas feed input through the receiver and read results from the shadow SMS manager and the
 * database. website and senderId point the app's sync and SMS gateway settings at a WebsiteStub on
 * a free port, and waitFor lets tests wait for work done off the main thread.
 */
package com.weltaren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.telephony.SmsManager;

import com.weltaren.stubs.WebsiteStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;


/** Test set-up shared by the customer SMS tests: a signed-in shop with tokens and offers. */
final class SmsKit {
    /**
     * The payer number used both in payment texts and in expected replies.
     */
    static final String PAYER = "0712345678";

    private SmsKit() { }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signed in, SMS permission, the given tokens, and offers as {code, price, name} triples. */
    static DatabaseHelper shop(int tokens, Object... offers) {
        Application app = app();
        // Granted so the app's SMS sending path is allowed to run under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // SMS go from SIM 1: Robolectric has no SMS service to ask for the default SIM.
        SmsGateway.set(app, "sim", "1");
        ShopAccount.signIn(app, "SHOP1", true);
        DatabaseHelper db = new DatabaseHelper(app);
        db.addTokens(tokens);
        // Offers come in threes of code, price and name. A length that is not a multiple of three
        // runs past the array, and a price that is not an Integer fails the cast.
        for (int i = 0; i < offers.length; i += 3) {
            // Validity is left null; every offer is a data offer with the same USSD start.
            ShopRig.offer((String) offers[i], (String) offers[i + 2], (Integer) offers[i + 1], null, "DATA",
                    "*180*5*{PHONE}#");
        }
        // The offers of an earlier test are forgotten.
        OfferRules.loadCustom(db.customOffers());
        return db;
    }

    /** An SMS arriving on the phone, through the manifest like the phone delivers it. */
    static void receive(String sender, String body) {
        ShopRig.sms(sender, body);
    }

    static String payment(String receipt, int amount, String account) {
        // The account part is added only when one is given; unlike ShopRig.paid, the text carries
        // no date.
        return receipt + " Confirmed. Ksh" + amount + ".00 received from JOHN DOE " + PAYER
                + (account == null ? "" : " for account " + account) + ". New Account balance is Ksh5,000.00.";
    }

    /** The last SMS sent from the SIM, as "to: text", or null. */
    static String lastSim() {
        // Robolectric keeps the parameters of the last text sent through this subscription; null
        // means nothing was sent.
        ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams();
        return p == null ? null : p.getDestinationAddress() + ": " + p.getText();
    }

    /** One column of every order, as "phone status offer_code", oldest first. */
    static String orders(DatabaseHelper db) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT phone, status, offer_code FROM worker_transactions ORDER BY id", null)) {
            while (c.moveToNext()) {
                // Rows are joined with "; " and each row's fields with spaces; a null column
                // prints as null.
                s.append(s.length() == 0 ? "" : "; ").append(c.getString(0)).append(' ')
                        .append(c.getString(1)).append(' ').append(c.getString(2));
            }
        }
        return s.toString();
    }

    static boolean logHas(DatabaseHelper db, String part) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT 1 FROM app_log WHERE text LIKE ?", new String[]{"%" + part + "%"})) {
            return c.moveToFirst();
        }
    }

    /** The website and SMS company stand-in on a free port, with the app pointed at it. */
    static WebsiteStub website() throws Exception {
        // Port 0 asks for any free port, and the real one is read back with port().
        WebsiteStub web = WebsiteStub.start(0);
        // commit writes synchronously, so the sync code sees the new URL at once.
        app().getSharedPreferences("server_sync", 0).edit()
                .putString("url", "http://127.0.0.1:" + web.port()).commit();
        return web;
    }

    /** The shop's own sender ID at the stand-in's SMS company (its account demo-key-1). */
    static void senderId(WebsiteStub web, String sender) {
        // Sends the SMS gateway to the same WebsiteStub server, with its account key and the given
        // sender ID.
        SmsGateway.set(app(), "url", "http://127.0.0.1:" + web.port());
        SmsGateway.set(app(), "api_key", "demo-key-1");
        SmsGateway.set(app(), "sender", sender);
    }

    /** Waits up to 5 s for a background send to finish. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 100 polls of 50 ms give the 5 second limit. On timeout it returns silently, so the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
