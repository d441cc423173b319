/*
 * Runs the app as a shop would, through its screens, incoming SMS, UssdNetwork and WebsiteStub,
 * with one test for each behaviour: a held order settled by SMS, offers switched back on, payments
 * and relay hand-offs made while paused, the reply wording stored at first start, the keep-alive
 * give-back and the labels the screens show. setUp grants the call and SMS permissions, sends SMS
 * from SIM 1 and creates offer D19; each test adds its own tokens. nextDial reads USSD dials off
 * the activities the app started. website() points the server_sync url at a fresh WebsiteStub,
 * which the calling test stops in its finally block.
 */
package com.weltaren;

import static com.weltaren.UssdSaleTest.pay;
import static com.weltaren.UssdSaleTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.weltaren.stubs.UssdDialog;
import com.weltaren.stubs.UssdNetwork;
import com.weltaren.stubs.WebsiteStub;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Mends found by running the app from its start: each job through the screens, SMS and stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RunMendsTest {
    private final Application app = Screen.app();
    private final UssdNetwork net = new UssdNetwork();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        SmsGateway.set(app, "sim", "1");
        ShopRig.offer("D19", "1GB 1 hour", 19, "1 hour", "DATA", "*180*1*2*Pn#");
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The code of the next USSD dial the app started, or null. */
    private String nextDial() {
        // Takes started activities one at a time, dropping any that are not ACTION_CALL, so each
        // dial is read once only; the call's tel data is decoded back to the code as dialled.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return Uri.decode(i.getData().getSchemeSpecificPart());
        }
        return null;
    }

    private WebsiteStub website() throws Exception {
        // Port 0 lets the stub take any free port; commit() writes the url synchronously, so the
        // next ServerSync call sees it.
        WebsiteStub web = WebsiteStub.start(0);
        app.getSharedPreferences("server_sync", 0).edit().putString("url", "http://127.0.0.1:" + web.port()).commit();
        return web;
    }

    @Test
    public void heldOrderIsConfirmedBySafaricomsSmsAndNotSentAgain() {
        Screen.db().addTokens(5);
        Screen.launch();
        UssdNetwork lost = new UssdNetwork() {
            @Override
            public String reply(String input) {
                // Safaricom's last screen never reaches the phone.
                String s = super.reply(input);
                // Returning null for the success screen leaves the dialog with no final answer, so
                // only the timeout can end it.
                return s.startsWith("You have successfully") ? null : s;
            }
        };
        pay("TKH0000001", 19, "0712345678");
        UssdDialog.runAll(app, lost);
        // With no final screen by TIMEOUT_MS, the order is held as CHECK_DELIVERY rather than
        // marked delivered or failed.
        idleFor(UssdTimeoutScheduler.TIMEOUT_MS);
        assertEquals("CHECK_DELIVERY", status("TKH0000001"));
        // An SMS from the network naming the bundle and the phone settles the held order and
        // records a "netsms" step for order 1.
        ShopRig.sms("Safaricom", "You have successfully purchased 1GB valid for 1 hour for 0712345678.");
        assertEquals("DELIVERED", status("TKH0000001"));
        assertTrue(Screen.db().hasUssdStep(1, "netsms"));
        // Its automatic re-send falls due and buys nothing more.
        idleFor(DeliveryCheck.CHECK_RETRY_MS + UssdQueueManager.NEXT_DELAY_MS);
        assertNull(nextDial());
    }

    @Test
    public void allOnSendsTheOrderWaitingForItsOfferAndAnEditedCodeDialsItsNewMenu() {
        Screen.db().addTokens(5);
        // M50 is saved switched off and chosen as D19's backup; the second order to the same phone
        // is left READY_FOR_USSD until "All on" switches offers on, and is then delivered.
        Offer m50 = ShopRig.offer("M50", "500MB 24 hours", 50, "24 hours", "DATA", "*544#");
        m50.active = false;
        Screen.db().saveCustomOffer(m50);
        DailyLimit.setBackupChoice(app, "D19", "M50");
        MainActivity a = Screen.launch();
        pay("TKI0000001", 19, "0712345678");
        pay("TKI0000002", 19, "0712345678");
        UssdDialog.runAll(app, net);
        assertEquals("READY_FOR_USSD", status("TKI0000002"));
        Screen.click(a, "Offers");
        Screen.click(a, "All on");
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKI0000002"));

        // D19 sold through *180# before; its code is changed to *544# in the editor.
        Screen.click(a, "1GB 1 hour – KES 19*");
        // The code changed in the editor applies to the very next sale, which dials *544# rather
        // than the earlier route.
        Screen.field(a, "USSD code, e.g. *180*5*{PHONE}#").setText("*544#");
        Screen.click(a, "Save");
        pay("TKI0000003", 19, "0712345679");
        // pay() alone starts the dial, with no runAll, so nextDial finds it straight after the
        // payment.
        assertEquals("*544#", nextDial());
    }

    @Test
    public void paymentsWhilePausedAreSoldAfterResumeWithTheTokenRules() {
        // One token pays for one sale: of two payments taken while paused, the first is delivered
        // after resume, the second is INSUFFICIENT_TOKEN, and the balance ends at 0.
        Screen.db().addTokens(1);
        MainActivity a = Screen.launch();
        Screen.click(a, "Pause selling");
        pay("TKJ0000001", 19, "0712345678");
        pay("TKJ0000002", 19, "0712345679");
        Screen.click(a, "Resume selling");
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKJ0000001"));
        assertEquals("INSUFFICIENT_TOKEN", status("TKJ0000002"));
        assertEquals(0, Screen.db().tokenBalance());
    }

    @Test
    public void relayHandOffsWhilePausedAreSoldAfterResumeWithTheTokenRules() {
        Screen.db().addTokens(1);
        MainActivity a = Screen.launch();
        Screen.click(a, "Settings");
        Screen.click(a, "Selling phone");
        // Pairing as the selling phone with 0711222333 makes RELAY SMS from +254711222333, the
        // same number in international form, into orders; while paused they are stored
        // WORKER_PAUSED, and after resume the one-token rule applies to them too.
        Screen.field(a, "The other phone's number").setText("0711222333");
        Screen.click(a, "Save phone pair");
        Screen.click(a, "‹ Back");
        Screen.click(a, "Pause selling");
        ShopRig.sms("+254711222333", "RELAY TKN0000001 19 0712345678 0712345678 D19");
        ShopRig.sms("+254711222333", "RELAY TKN0000002 19 0712345679 0712345679 D19");
        assertEquals("WORKER_PAUSED", status("TKN0000001"));
        Screen.click(a, "Resume selling");
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKN0000001"));
        assertEquals("INSUFFICIENT_TOKEN", status("TKN0000002"));
    }

    @Test
    public void firstStartStoresTheWordingAndTheWebsitesWordingReachesTheCustomer() throws Exception {
        WebsiteStub web = website();
        try {
            // The first start, before the shop signs in.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Builds the launcher activity before any sign-in, which must already leave reply
            // templates stored.
            Robolectric.buildActivity(MainActivity.class, launch).setup();
            assertFalse(Screen.db().replyTemplates().isEmpty());
            assertNull(ServerSync.signIn(app, "DEMO01", "4321"));
            // The test waits for senderIdReady before reading the first "replies" post the website
            // recorded.
            WebsiteTest.waitFor(() -> ServerSync.senderIdReady(app));
            // The first sync reports the stored wording; "payment received" is stored switched off.
            JSONArray sent = web.got("replies").get(0).getJSONArray("templates");
            // Builds "key=enabled " pairs so a failed assertion prints every template's switch.
            String on = "";
            for (int i = 0; i < sent.length(); i++) on += sent.getJSONObject(i).getString("key") + "="
                    + sent.getJSONObject(i).getBoolean("enabled") + " ";
            assertTrue(on, on.contains("payment_received=false "));

            Screen.db().addTokens(1);
            pay("TKL0000001", 19, "0712345678");
            UssdDialog.runAll(app, net);
            assertEquals("DELIVERED", status("TKL0000001"));
            // The delivered sale's reply reaches the website's "sms" record from another thread,
            // so the test polls for the text.
            WebsiteTest.waitFor(() -> web.got("sms").toString().contains("Your 1GB 1 hour has been sent to 0712345678."));
        } finally {
            web.stop();
        }
    }

    @Test
    public void pausedShopsWaitingOrdersAreGivenBackByTheKeepAliveTick() throws Exception {
        WebsiteStub web = website();
        try {
            assertNull(ServerSync.signIn(app, "DEMO01", "4321"));
            MainActivity a = Screen.launch();
            Screen.click(a, "Pause selling");
            pay("TKM0000001", 19, "0712345678");
            // The syncs are over; selling has been off for two minutes.
            for (Thread t : Thread.getAllStackTraces().keySet()) if ("server-sync".equals(t.getName())) t.join();
            app.getSharedPreferences("give_back", 0).edit()
                    .putLong("cannot_since", System.currentTimeMillis() - 120_000).commit();
            // Creating and starting the keep-alive service, then idling one TICK_MS, runs one
            // tick; the order's move to GiveBack.MOVED is polled because it does not finish on the
            // test thread.
            Robolectric.buildService(AutomationKeepAliveService.class).create().startCommand(0, 1);
            idleFor(AutomationKeepAliveService.TICK_MS);
            WebsiteTest.waitFor(() -> GiveBack.MOVED.equals(status("TKM0000001")));
        } finally {
            web.stop();
        }
    }

    @Test
    public void screensTellTheTypeThePauseReasonAndTheWebsiteSending() {
        // Records FAIL_LIMIT failures for D19 so the offer pauses itself; the Offers list then
        // shows it "(off)" with the count and the last reason.
        for (int i = 0; i < OfferHealth.FAIL_LIMIT; i++) OfferHealth.failed(app, "D19", "Safaricom said invalid choice");
        MainActivity a = Screen.launch();
        Screen.click(a, "Offers");
        Screen.click(a, "1GB 1 hour – KES 19   (off)\nPaused by itself after 10 failed sales in a row: "
                + "Safaricom said invalid choice\n*");
        Screen.find(a, "Type: Data");
        // Two back presses lead back from the offer editor to the screen that shows "SMS setup".
        a.onBackPressed();
        a.onBackPressed();
        Screen.click(a, "SMS setup");
        Screen.click(a, "Advanta");
        // Screen.find fails the test when its text is not on show, so these finds are the
        // assertions.
        Screen.find(a, "While no SMS company is set up, let the website send with its Sender ID");
    }
}
