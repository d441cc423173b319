/*
 * Runs whole sales. A payment SMS broadcast through the receiver creates an order, the queue dials
 * USSD, and UssdDialog answers each screen against a UssdNetwork until the order's status settles.
 * setUp signs in, grants call and SMS permission, adds five tokens and saves one 19 data offer, so
 * each test starts with a queue that can sell. Results come from worker_transactions by receipt
 * code, from the network's delivered list and airtime, and from shadows of the SMS manager,
 * text-to-speech and alarms. Several tests stop midway, change airtime, offers or time, then
 * restart the queue to check that held orders resume.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.weltaren.stubs.SmsPdu;
import com.weltaren.stubs.UssdDialog;
import com.weltaren.stubs.UssdNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** A paid order from its M-Pesa SMS through the USSD dialog to Safaricom's answer. */
@RunWith(RobolectricTestRunner.class)
public class UssdSaleTest {

    private Application app;
    private DatabaseHelper db;
    /**
     * A new network for each test, so airtime and deliveries never carry over between tests.
     */
    private UssdNetwork net;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // Customer SMS go from SIM 1: Robolectric has no SMS service to ask for the default SIM.
        SmsGateway.set(app, "sim", "1");
        ShopAccount.signIn(app, "shop", true);
        db = new DatabaseHelper(app);
        // Five tokens are enough for every order any test here pays for.
        db.addTokens(5);
        ShopRig.offer("D19", "1GB 1 hour", 19, "1 hour", "DATA", "*180*1*2*Pn#");
        net = new UssdNetwork();
    }

    static void pay(String receipt, int amount, String phone) {
        // The text is dated with the current time like a real confirmation, formatted with
        // Locale.US.
        String now = new SimpleDateFormat("d/M/yy 'at' h:mm a", Locale.US).format(new Date());
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", SmsPdu.deliver("MPESA", receipt + " Confirmed. Ksh" + amount
                        + ".00 received from JANE WANJIKU " + phone + " on " + now
                        + ". New Account balance is Ksh1,520.00. Transaction cost, Ksh0.00."))
                .putExtra("format", SmsMessage.FORMAT_3GPP);
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Idling runs the receiver, and whatever it posts to the main looper, before the caller
        // checks the order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the status of the first row for the receipt, or null when no order has that receipt.
     */
    static String status(String receipt) {
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT status FROM worker_transactions WHERE mpesa_code=?", new String[]{receipt})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void paidOrderIsBoughtDeliveredAndTheNextOrderStarted() {
        // With talk on, the app announces sales by speech; the end of the test checks that.
        AppExtras.setTalk(app, true);
        pay("TKA0000001", 19, "0712345678");
        pay("TKA0000002", 19, "0712345679");
        // Both orders are queued before the dialog runs, so one run sells them in turn.
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKA0000001"));
        assertEquals("DELIVERED", status("TKA0000002"));
        assertEquals(Arrays.asList("1GB valid for 1 hour to 0712345678", "1GB valid for 1 hour to 0712345679"),
                net.delivered());
        // Two purchases at 19 each, taken from the network's starting 1000.
        assertEquals(1000 - 2 * 19, net.airtime());
        // The worker stops once the queue is empty.
        assertFalse(WorkerPrefs.running(app));
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentTextMessageParams();
        // The last customer SMS goes to the second buyer, so the second order was finished last.
        assertEquals("0712345679", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().contains("1GB 1 hour sent to 0712345679"));
        // The talking cashier announces the sale once its speech engine is ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech waits for the engine to initialise, so the listener is called by hand with
        // SUCCESS to release the queued announcement.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Sold 1 gigabytes 1 hour, 19 shillings", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void wrongBundleOnTheLastScreenIsHeldForChecking() {
        UssdNetwork named = new UssdNetwork() {
            // Only the text changes; every screen is still answered by the normal network logic.
            @Override
            public String reply(String input) {
                // Safaricom's last screen names another bundle than the one confirmed.
                return super.reply(input).replace("purchased 1GB", "purchased 250MB");
            }
        };
        pay("TKF0000001", 19, "0712345678");
        UssdDialog.runAll(app, named);
        // Because the final screen names a different bundle, the order is held for checking rather
        // than marked delivered, and its note at index 7 says why.
        assertEquals("CHECK_DELIVERY", status("TKF0000001"));
        assertTrue(new DatabaseHelper(app).orderById(1)[7].contains("another bundle"));
        assertFalse(WorkerPrefs.running(app));
    }

    @Test
    public void alreadyRecommendedSwitchesTheOrderToItsFallback() {
        ShopRig.offer("M50", "500MB 24 hours", 50, "24 hours", "DATA", "*544#");
        // M50 becomes D19's backup, used when the network refuses D19 as already bought for that
        // number.
        DailyLimit.setBackupChoice(app, "D19", "M50");
        pay("TKB0000001", 19, "0712345678");
        // A second payment from the same number meets the limit on D19 and is sold as M50 instead;
        // index 5 of the order row holds its offer code.
        pay("TKB0000002", 19, "0712345678");
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKB0000002"));
        assertEquals("M50", new DatabaseHelper(app).orderById(2)[5]);
        assertEquals(Arrays.asList("1GB valid for 1 hour to 0712345678", "500MB valid for 24 hours to 0712345678"),
                net.delivered());
    }

    @Test
    public void switchedOffFallbackWaitsInTheQueueUntilItIsOn() {
        Offer m50 = ShopRig.offer("M50", "500MB 24 hours", 50, "24 hours", "DATA", "*544#");
        // The backup is saved inactive and the rules are reloaded, so the queue sees it switched
        // off.
        m50.active = false;
        db.saveCustomOffer(m50);
        OfferRules.loadCustom(db.customOffers());
        DailyLimit.setBackupChoice(app, "D19", "M50");
        pay("TKI0000001", 19, "0712345678");
        pay("TKI0000002", 19, "0712345678");
        pay("TKI0000003", 19, "0712345679");
        UssdDialog.runAll(app, net);
        // The held order stays ready while the next order, to another number, is still sold, so a
        // switched-off fallback does not block the queue.
        assertEquals("READY_FOR_USSD", status("TKI0000002"));
        assertEquals("DELIVERED", status("TKI0000003"));

        // The shop switches the fallback back on; the next start of the queue sends the order.
        m50.active = true;
        db.saveCustomOffer(m50);
        // The held order only moves once the queue is started again.
        UssdQueueManager.startNext(app);
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKI0000002"));
        assertEquals("500MB valid for 24 hours to 0712345678", net.delivered().get(2));
    }

    @Test
    public void lowAirtimePausesSellingUntilATopUp() {
        // Airtime below the 19 price stops the worker and leaves the order waiting.
        net.setAirtime(10);
        pay("TKC0000001", 19, "0712345678");
        UssdDialog.runAll(app, net);
        assertFalse(AppPrefs.isWorkerActive(app));
        assertEquals("READY_FOR_USSD", status("TKC0000001"));
        assertTrue(net.delivered().isEmpty());

        // The SIM is topped up and its balance read; the keep-alive service's next check resumes.
        net.setAirtime(100);
        // The app learns of the top-up through its stored balance, as a balance SMS would set it.
        AppPrefs.setLiveAirtimeBalance(app, "KES 100.00");
        Robolectric.buildService(AutomationKeepAliveService.class).create().startCommand(0, 1);
        // Idling one tick lets the service's scheduled check run once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutomationKeepAliveService.TICK_MS));
        UssdDialog.runAll(app, net);
        assertTrue(AppPrefs.isWorkerActive(app));
        assertEquals("DELIVERED", status("TKC0000001"));
        // 100 minus the 19 bundle leaves 81.
        assertEquals(81, net.airtime());
    }

    @Test
    public void sessionLostBeforePaymentIsRetried() {
        pay("TKD0000001", 19, "0712345678");
        // The phone showed nothing for the first dial.
        assertTrue(shadowOf(app).getNextStartedActivity() != null);
        // Moving past the timeout makes the scheduler give up on the session; the order goes back
        // to ready rather than failing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UssdTimeoutScheduler.TIMEOUT_MS));
        assertEquals("READY_FOR_USSD", status("TKD0000001"));
        UssdDialog.runAll(app, net);
        assertEquals("DELIVERED", status("TKD0000001"));
        // The retry sells once; the lost first session bought nothing.
        assertEquals(1, net.delivered().size());
    }

    @Test
    public void limitTomorrowIsReleasedByTheAlarmAndSent() {
        // Under the TOMORROW policy with no backup, a second order to the same number is held
        // until the next day.
        DailyLimit.setPolicy(app, "TOMORROW");
        DailyLimit.setBackupChoice(app, "D19", "NONE");
        pay("TKE0000001", 19, "0712345678");
        pay("TKE0000002", 19, "0712345678");
        UssdDialog.runAll(app, net);
        assertEquals("LIMIT_TOMORROW", status("TKE0000002"));

        // Midnight: the hold falls due and the release alarm goes off.
        app.getSharedPreferences("limit_holds", 0).edit().putLong("2", System.currentTimeMillis() - 1).commit();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Safaricom's day starts afresh too.
        UssdNetwork tomorrow = new UssdNetwork();
        UssdDialog.runAll(app, tomorrow);
        assertEquals("DELIVERED", status("TKE0000002"));
        // Only the released order is bought on the new network.
        assertEquals(1, tomorrow.delivered().size());
    }
}
