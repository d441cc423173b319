/*
 * Checks each setting in two steps: set it on its screen and reopen the screen to see the stored
 * value shown, then take a payment and run the USSD dialogs to see what it does to the sale.
 * Before each test, setUp grants permissions, sends SMS from SIM 1, creates offer D19, adds five
 * tokens and launches the activity a, which every test drives from its home screen. lastSms reads
 * what the shadow SmsManager for subscription 1 last sent. The longer labels sit in constants
 * because they are tapped and then read back as checkboxes.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.widget.CheckBox;

import com.weltaren.stubs.UssdDialog;
import com.weltaren.stubs.UssdNetwork;
import com.weltaren.stubs.WebsiteStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Calendar;

/** Settings set on the app's screens, read back when reopened, and what each then does to a sale. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static final String TALK = "Talking cashier: say each sale out loud";
    private static final String GIVE = "Give waiting orders to other phones when this phone cannot sell";
    private static final String OWN = "Only customers you delivered to before get a fallback; others wait for midnight";

    private final Application app = Screen.app();
    private MainActivity a;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // SMS go from SIM 1: Robolectric has no SMS service to ask for the default SIM.
        SmsGateway.set(app, "sim", "1");
        ShopRig.offer("D19", "1GB 1 hour", 19, "1 hour", "DATA", "*180*1*2*Pn#");
        Screen.db().addTokens(5);
        a = Screen.launch();
    }

    /** Goes back home and opens the screen again, so it shows what was stored. */
    private void reopen(String screen) {
        // Needs the current screen to show a "‹ Back" button that leads home.
        Screen.click(a, "‹ Back");
        Screen.click(a, screen);
    }

    private boolean checked(String label) {
        // The found view is cast to CheckBox, so the label must belong to a checkbox.
        return ((CheckBox) Screen.find(a, label)).isChecked();
    }

    private static String lastSms() {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentTextMessageParams();
        // Gives an empty string when nothing was sent, so startsWith and contains checks fail
        // rather than throw.
        return sms == null ? "" : sms.getDestinationAddress() + " " + sms.getText();
    }

    @Test
    public void dailyLimitPolicyRefundsOrWaitsForMidnight() {
        Screen.click(a, "Daily-limit fallbacks");
        // Chooses No fallback and Refund, unticks OWN (it starts ticked, as the reopened screen
        // shows) and enters 20 extra KES.
        Screen.click(a, "No fallback");
        Screen.click(a, "Refund");
        Screen.click(a, OWN);
        Screen.field(a, "Extra KES").setText("20");
        reopen("Daily-limit fallbacks");
        assertTrue(Screen.find(a, "Refund").isSelected() && Screen.find(a, "No fallback").isSelected());
        assertFalse(checked(OWN));
        assertEquals("20", Screen.field(a, "Extra KES").getText().toString());

        UssdNetwork net = new UssdNetwork();
        UssdSaleTest.pay("TKL0000001", 19, "0712345678");
        // A second payment to the same phone is handled by the daily-limit policy; with No
        // fallback and Refund chosen it ends with status DailyLimit.REFUND.
        UssdSaleTest.pay("TKL0000002", 19, "0712345678");
        UssdDialog.runAll(app, net);
        assertEquals(DailyLimit.REFUND, UssdSaleTest.status("TKL0000002"));

        // After switching to "Send after midnight", the next such payment is held as
        // DailyLimit.TOMORROW.
        Screen.click(a, "Send after midnight");
        UssdSaleTest.pay("TKL0000003", 19, "0712345678");
        UssdDialog.runAll(app, net);
        assertEquals(DailyLimit.TOMORROW, UssdSaleTest.status("TKL0000003"));
        // Midnight: the hold falls due and the release alarm goes off; Safaricom's day starts afresh.
        app.getSharedPreferences("limit_holds", 0).edit().putLong("3", System.currentTimeMillis() - 1).commit();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        UssdDialog.runAll(app, new UssdNetwork());
        assertEquals("DELIVERED", UssdSaleTest.status("TKL0000003"));
    }

    /** AppExtras keeps its speech engine across tests: this test starts and ends with none ready. */
    private static void noSpeechEngine() throws Exception {
        // Sets the static ttsReady flag to false through reflection.
        Field ready = AppExtras.class.getDeclaredField("ttsReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
    }

    @Test
    public void talkingCashierSpeaksDeliveriesOnlyWhileOn() throws Exception {
        noSpeechEngine();
        try {
            Screen.click(a, "Settings");
            Screen.click(a, TALK);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // The test calls the captured init listener with SUCCESS itself, after which the
            // switch-on line is spoken.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals("Talking cashier is on", shadowOf(tts).getLastSpokenText());
            reopen("Settings");
            assertTrue(checked(TALK));

            UssdSaleTest.pay("TKS0000001", 19, "0712345678");
            UssdDialog.runAll(app, new UssdNetwork());
            // The spoken line spells the sale out as "1 gigabytes 1 hour, 19 shillings".
            assertEquals("Sold 1 gigabytes 1 hour, 19 shillings", shadowOf(tts).getLastSpokenText());

            Screen.click(a, TALK);
            UssdSaleTest.pay("TKS0000002", 19, "0712345679");
            UssdDialog.runAll(app, new UssdNetwork());
            assertEquals("DELIVERED", UssdSaleTest.status("TKS0000002"));
            // Only two texts were spoken, the switch-on line and the first sale, so the sale made
            // after switching off was delivered in silence.
            assertEquals(2, shadowOf(tts).getSpokenTextList().size());
        } finally {
            noSpeechEngine();
        }
    }

    @Test
    public void giveBackSwitchedOffKeepsWaitingOrdersHere() throws Exception {
        WebsiteStub web = WebsiteStub.start(0);
        try {
            app.getSharedPreferences("server_sync", 0).edit().putString("url", "http://127.0.0.1:" + web.port()).commit();
            ServerSync.signIn(app, "DEMO01", "4321");
            // Waits for senderIdReady before pausing, so the sign-in's own sync is over first.
            WebsiteTest.waitFor(() -> ServerSync.senderIdReady(app));
            Screen.click(a, "Pause selling");
            UssdSaleTest.pay("TKG0000001", 19, "0712345678");
            // A payment taken while paused is stored as WORKER_PAUSED without being dialled.
            assertEquals("WORKER_PAUSED", UssdSaleTest.status("TKG0000001"));
            Screen.click(a, "Settings");
            // GIVE starts ticked; one tap turns it off, as the reopened screen shows.
            Screen.click(a, GIVE);
            reopen("Settings");
            assertFalse(checked(GIVE));

            // Selling has been off for three minutes when the website is next synced.
            app.getSharedPreferences("give_back", 0).edit()
                    .putLong("cannot_since", System.currentTimeMillis() - 180000).commit();
            assertTrue(ServerSync.sync(app));
            // A give-back would run on its own thread: give it time to show.
            Thread.sleep(1000);
            assertEquals("WORKER_PAUSED", UssdSaleTest.status("TKG0000001"));

            // Ticking GIVE again and syncing moves the order to GiveBack.MOVED; the test polls
            // because the move finishes off the test thread.
            Screen.click(a, GIVE);
            assertTrue(ServerSync.sync(app));
            WebsiteTest.waitFor(() -> GiveBack.MOVED.equals(UssdSaleTest.status("TKG0000001")));
        } finally {
            web.stop();
        }
    }

    @Test
    public void blockedPayerMakesNoOrderUntilUnblocked() {
        UssdSaleTest.pay("TKK0000001", 19, "0712345678");
        Screen.click(a, "Orders");
        Screen.click(a, "KES 19*");
        // After blocking from the order's screen, the next payment from that phone makes no order,
        // so its status is null.
        Screen.click(a, "Block this number");
        UssdSaleTest.pay("TKK0000002", 19, "0712345678");
        assertNull(UssdSaleTest.status("TKK0000002"));

        Screen.click(a, "‹ Back");
        Screen.click(a, "‹ Back");
        Screen.click(a, "Settings");
        // Unblocking removes the entry from the screen straight away, and the next payment from
        // that phone makes an order again.
        Screen.click(a, "Unblock 0712345678");
        assertFalse(Screen.text(a).contains("Unblock 0712345678"));
        UssdSaleTest.pay("TKK0000003", 19, "0712345678");
        assertNotNull(UssdSaleTest.status("TKK0000003"));
    }

    @Test
    public void paymentOutsideSellingHoursGetsTheClosedSmsAndNoOrder() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight; opening and closing are set one and two hours ahead, wrapping at
        // 1440, so the current time is always outside the hours. At 23:30, m = 1410: (1470 % 1440)
        // / 60 = 0 and 1470 % 60 = 30 give "00:30", and the close is "01:30".
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String open = String.format("%02d:%02d", (m + 60) % 1440 / 60, (m + 60) % 60);
        String close = String.format("%02d:%02d", (m + 120) % 1440 / 60, (m + 120) % 60);
        Screen.click(a, "Settings");
        Screen.click(a, "Sell only between these hours");
        Screen.field(a, "Opens at, e.g. 07:00").setText(open);
        Screen.field(a, "Closes at, e.g. 22:00").setText(close);
        Screen.click(a, "Save selling hours");
        reopen("Settings");
        assertTrue(checked("Sell only between these hours"));
        assertEquals(close, Screen.field(a, "Closes at, e.g. 22:00").getText().toString());

        UssdSaleTest.pay("TKO0000001", 19, "0712345678");
        // A payment outside the hours makes no order, and the payer gets an SMS saying the shop is
        // closed.
        assertNull(UssdSaleTest.status("TKO0000001"));
        assertTrue(lastSms(), lastSms().startsWith("0712345678 ") && lastSms().contains("is closed now"));
    }

    @Test
    public void relayPhonesPaymentArrivesAsAnOrderOnItsSellingPhone() {
        Screen.click(a, "Settings");
        Screen.click(a, "Relay phone");
        Screen.field(a, "The other phone's number").setText("0711000999");
        Screen.click(a, "Save phone pair");
        reopen("Settings");
        assertTrue(Screen.find(a, "Relay phone").isSelected());
        assertEquals("0711000999", Screen.field(a, "The other phone's number").getText().toString());
        // As the relay phone, a payment becomes an SMS "RELAY <code> 19 …" to the paired phone,
        // and the local order is marked GiveBack.MOVED.
        UssdSaleTest.pay("TKR0000001", 19, "0712345678");
        assertEquals(GiveBack.MOVED, UssdSaleTest.status("TKR0000001"));
        String handOff = lastSms();
        assertTrue(handOff, handOff.startsWith("0711000999 RELAY TKR0000001 19 "));

        // The same settings on the selling phone, which holds none of the relay phone's records.
        Screen.db().getWritableDatabase().execSQL("DELETE FROM worker_transactions");
        Screen.db().getWritableDatabase().execSQL("DELETE FROM order_sms");
        Screen.click(a, "Selling phone");
        Screen.field(a, "The other phone's number").setText("0711222333");
        Screen.click(a, "Save phone pair");
        // Feeds the hand-off text, without its leading destination number, as an SMS from the
        // relay phone's +254 form of 0711000999's pair.
        ShopRig.sms("+254711222333", handOff.substring(handOff.indexOf(' ') + 1));
        // The row's phone, status and offer are read at indexes 0, 1 and 2; the handed-off order
        // stays on this phone rather than being marked MOVED.
        String[][] order = ShopRig.orders(Screen.db(), "TKR0000001");
        assertEquals("0712345678", order[0][0]);
        assertEquals("D19", order[0][2]);
        assertFalse(GiveBack.MOVED.equals(order[0][1]));
    }
}
