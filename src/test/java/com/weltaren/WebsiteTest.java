/*
 * Checks the app's exchanges with its shop website under Robolectric, against a WebsiteStub whose
 * port is written into the app's "server_sync" preferences before each test and which is stopped
 * after it. Most tests first sign in through ServerSync, which starts a sync. They then change
 * web.data or the app's database and check the effect on either side: web.got shows what the stub
 * received, and the app's helpers or direct SQL show what the app kept. Results that come later
 * are awaited with waitFor, which keeps draining the main looper, so every such check is bound by
 * its ten-second limit.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weltaren.stubs.SmsPdu;
import com.weltaren.stubs.WebsiteStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The shop's website through its stand-in: sign-in, sync, give-back, questions and alerts. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebsiteStub web;

    @Before
    public void start() throws Exception {
        web = WebsiteStub.start(0);
        // commit() writes synchronously, unlike apply(), so the address is stored before the test
        // body starts.
        app.getSharedPreferences("server_sync", 0).edit()
                .putString("url", "http://127.0.0.1:" + web.port()).commit();
    }

    @After
    public void stop() {
        // JUnit runs @After even when a test fails, so every test's stub is stopped.
        web.stop();
    }

    /** Runs the main looper until ok holds; ten seconds at most. */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // The condition is tested first, so one that already holds returns without idling; each
        // round idles and sleeps 20 ms, so ten seconds allow at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Robolectric's paused main looper leaves posted work unrun until idled, so without
            // this a result delivered on the main thread would never make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives other threads time to answer between rounds.
            Thread.sleep(20);
        }
    }

    @Test
    public void signInRefusesAWrongPinThenOpensMainActivity() throws Exception {
        AccountAccessActivity a = Robolectric.buildActivity(AccountAccessActivity.class).setup().get();
        // The form is read by child index: 1 shop code, 2 PIN, 3 sign-in button, 4 message; moving
        // a view in AccountAccessActivity's layout breaks this test.
        ViewGroup form = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        TextView message = (TextView) form.getChildAt(4);
        ((EditText) form.getChildAt(1)).setText("demo01");
        ((EditText) form.getChildAt(2)).setText("1111");
        form.getChildAt(3).performClick();
        waitFor(() -> message.getText().toString().equals("Wrong shop code or PIN"));
        // A refused PIN must leave the app disconnected and start no activity.
        assertTrue(!ServerSync.connected(app) && shadowOf(a).peekNextStartedActivity() == null);

        ((EditText) form.getChildAt(2)).setText("4321");
        form.getChildAt(3).performClick();
        // peek leaves the intent queued, so the get below still finds it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The code was typed as demo01, so this checks that it is stored upper-cased.
        assertEquals("DEMO01", ServerSync.shopCode(app));
        assertTrue(ServerSync.connected(app) && a.isFinishing());
    }

    /** Signs in with the data file's shop and waits for the first sync that sign-in starts. */
    private void signIn() throws Exception {
        // The test treats a null return as success; any other value fails here.
        assertNull(ServerSync.signIn(app, "DEMO01", "4321"));
        // senderIdReady is taken as the sign that the sync started by sign-in has done its work.
        waitFor(() -> ServerSync.senderIdReady(app));
    }

    private void deliver(String sender, String body) {
        // The SMS arrives as the platform sends it, raw PDUs plus a format extra, so the app
        // decodes it as it would from a real phone; idling then runs the receivers.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", SmsPdu.deliver(sender, body)).putExtra("format", SmsMessage.FORMAT_3GPP));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] order(long id) {
        // Returns {status, note} of one order; moveToFirst is not checked, so an id with no row
        // makes getString throw.
        try (Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT status, note FROM worker_transactions WHERE id=?", new String[]{id + ""})) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    @Test
    public void syncCarriesReplyWordingBothWaysAndANewFraudList() throws Exception {
        // Set before sign-in, so the first sync already carries this wording to the website.
        OfferReplies.set(app, "DATA50", "Your 1GB is on its way");
        signIn();
        List<JSONObject> reports = web.got("replies");
        // The first replies report must hold the wording under offers, keyed by offer code.
        assertEquals("Your 1GB is on its way", reports.get(0).getJSONObject("offers").getString("DATA50"));
        String wording = web.data.getJSONObject("replies").getJSONArray("templates").getJSONObject(0).getString("message");
        String applied = null;
        // applied stays null if no bundle_delivered template arrived, which fails the comparison
        // below.
        for (ReplyTemplate t : new DatabaseHelper(app).replyTemplates()) if ("bundle_delivered".equals(t.key)) applied = t.message;
        assertEquals(wording, applied);
        // The fraud list and the agent till also come down in the first sync.
        assertTrue(SharedFraud.flagged(app, "+254700111222"));
        assertEquals("5123456", AppPrefs.agentTill(app));

        // The next sync picks up the replaced list; the number flagged after sign-in, given below
        // in its 07 form, must then no longer be flagged.
        web.data.put("fraud", new JSONArray().put("0733444555"));
        assertTrue(ServerSync.sync(app));
        assertTrue(SharedFraud.flagged(app, "0733444555") && !SharedFraud.flagged(app, "0700111222"));
        // What the website gave is reported back once applied.
        assertTrue(web.got("replies").get(1).getJSONArray("templates").toString().contains("Thank you {name}!"));
    }

    @Test
    public void failedOrderGivenBackEndsMovedToAnotherPhone() throws Exception {
        signIn();
        // A queued order awaiting USSD, which GiveBack may move.
        long id = new DatabaseHelper(app).saveWorkerTransaction("MPESA_SMS", "TKG4AB12CD", "0712345678",
                20, null, "READY_FOR_USSD", "");
        String[] msg = new String[1];
        // GiveBack reports once, with a summary text, through the callback; msg is an array so the
        // lambda can write to it.
        GiveBack.run(app, null, "", true, (moved, kept, text) -> msg[0] = text);
        waitFor(() -> msg[0] != null);
        assertEquals("1 order moved: 1 to Phone B", msg[0]);
        // The order leaves with status MOVED and a note naming the phone that took it.
        assertEquals(GiveBack.MOVED, order(id)[0]);
        assertTrue(order(id)[1].startsWith("Given to Phone B"));
    }

    @Test
    public void syncFinishesAnInterruptedGiveBack() throws Exception {
        // Created before sign-in already holding GiveBack.LOCK, so the sync started by sign-in is
        // what must finish it.
        long id = new DatabaseHelper(app).saveWorkerTransaction("MPESA_SMS", "TKG4AB12CD", "0712345678",
                20, null, GiveBack.LOCK, "");
        // Only the orphaned lock is finished; an order waiting here is not offered away with it.
        long waiting = new DatabaseHelper(app).saveWorkerTransaction("MPESA_SMS", "TKG4AB34EF", "0712345678",
                20, null, "READY_FOR_USSD", "");
        signIn();
        waitFor(() -> GiveBack.MOVED.equals(order(id)[0]));
        assertEquals("READY_FOR_USSD", order(waiting)[0]);
    }

    @Test
    public void orderNoOtherPhoneCanTakeGoesBackToItsStatus() throws Exception {
        signIn();
        // An empty list leaves no phone to take the order.
        web.data.put("other_phones", new JSONArray());
        long id = new DatabaseHelper(app).saveWorkerTransaction("MPESA_SMS", "TKG4AB12CD", "0712345678",
                20, null, "WORKER_PAUSED", "");
        String[] msg = new String[1];
        GiveBack.run(app, null, "", true, (moved, kept, text) -> msg[0] = text);
        waitFor(() -> msg[0] != null);
        assertEquals("No other phone can take them now – they stay here", msg[0]);
        // The order returns to the status it had before, not to a fixed one.
        assertEquals("WORKER_PAUSED", order(id)[0]);
    }

    @Test
    public void customerQuestionGetsTheWebsitesReplyBySms() throws Exception {
        signIn();
        // SEND_SMS is granted so whichever route the app picks can send.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        CustomerAsk.setOn(app, true);
        // The asker, 0712345678 here and +254712345678 in the SMS, has a delivered order on record
        // before the question arrives.
        new DatabaseHelper(app).saveWorkerTransaction("MPESA_SMS", "TKG4AB12CD", "0712345678", 20, null,
                "DELIVERED", "");
        deliver("+254712345678", "Which till do I pay to?");
        String reply = web.data.getJSONObject("ask").getString("en");
        // By the website's Sender ID or by the SIM, whichever route the SMS setup picks.
        waitFor(() -> {
            // A reply sent through the website shows as a posted sms carrying this message.
            for (JSONObject m : web.got("sms")) if (reply.equals(m.optString("message"))) return true;
            // Otherwise the last text recorded by the default SmsManager is checked.
            ShadowSmsManager.TextSmsParams sim = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            return sim != null && reply.equals(sim.getText());
        });
    }

    @Test
    public void heldPaymentAlertReachesTheWebsite() throws Exception {
        signIn();
        // The SMS is dated today, in the day/month/two-digit-year form the body uses.
        String today = new SimpleDateFormat("d/M/yy", Locale.US).format(new Date());
        deliver("MPESA", "TKG4AB77XY Confirmed. Ksh50.00 received from JANE WANJIKU 0712345678 on " + today
                + " at 10:30 AM. New Account balance is Ksh20.00. Transaction cost, Ksh0.00.");
        // The alert reaches the stub some time after the SMS is handled, so it is awaited.
        waitFor(() -> !web.got("alert").isEmpty());
        JSONObject alert = web.got("alert").get(0);
        assertEquals("fake_sms", alert.getString("kind"));
        assertTrue(alert.getString("text").startsWith("Payment held – ") && alert.getString("text").contains("TKG4AB77XY"));
    }

    @Test
    public void debtsSupportAndFreezesReachTheWebsite() throws Exception {
        signIn();
        AppExtras.addCredit(app, "0712345678", 100, "Ann", "");
        // addCredit returns the running total for the number: 100 + 150 = 250.
        assertEquals(250, AppExtras.addCredit(app, "0712345678", 150, "Ann", "airtime"));
        JSONArray messages = AppExtras.support(app, "Orders are stuck");
        // support returns the whole thread; its last entry is the message just sent.
        assertEquals("Orders are stuck", messages.getJSONObject(messages.length() - 1).getString("text"));
        // An ANR exit record is planted in the shadow ActivityManager for reportFreezes to find;
        // its description must come back as about.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis())
                        .setDescription("Input dispatching timed out").build());
        AppExtras.reportFreezes(app);
        waitFor(() -> !web.got("freeze").isEmpty());
        assertEquals("Input dispatching timed out", web.got("freeze").get(0).getString("about"));
    }
}
