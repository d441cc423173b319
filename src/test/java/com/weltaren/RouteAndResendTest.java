/*
 * Drives two owner actions through the app's screens and the USSD dialog helpers: walking an
 * offer's menu route from the offer editor, and "Send again" on an order held for checking. Before
 * each test, setUp grants the call and SMS permissions, sends SMS from SIM 1, signs the shop in,
 * adds four tokens and creates offer D19. The route tests run learnRoute and then a real sale
 * against the same UssdNetwork, so the sale can take the walked route. The resend tests use
 * held(), whose last screen never names the bought bundle, so every sale ends in CHECK_DELIVERY
 * before Send again is tried.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.EditText;

import com.weltaren.stubs.SmsInbox;
import com.weltaren.stubs.UssdDialog;
import com.weltaren.stubs.UssdNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Learning an offer's route from its editor, and "Send again" on a held order. */
@RunWith(RobolectricTestRunner.class)
public class RouteAndResendTest {

    private final DatabaseHelper db = Screen.db();

    @Before
    public void setUp() {
        shadowOf(Screen.app()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS);
        SmsGateway.set(Screen.app(), "sim", "1");
        ShopAccount.signIn(Screen.app(), "DEMO01", true);
        // Four tokens let the tests show that a route walk spends none, with the balance still 4,
        // while a paid sale spends one, taking it from 4 to 3.
        db.addTokens(4);
        ShopRig.offer("D19", "1GB 1 hour", 19, "1 hour", "DATA", "*180*1*2*Pn#");
    }

    /** The owner taps the offer editor's action and gives a number for the menu. */
    private static void learnRoute() {
        MainActivity a = Screen.launch();
        Screen.click(a, "Offers");
        Screen.click(a, "1GB 1 hour – KES 19*");
        Screen.click(a, "Learn its route (nothing is bought)");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("0722000000");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void learningARouteStopsBeforePayingAndTheNextSaleTakesIt() {
        UssdNetwork net = new UssdNetwork();
        learnRoute();
        // Runs every queued USSD dialog against net. Airtime still at 1000 with nothing delivered
        // shows the walk stopped short of the pay step.
        UssdDialog.runAll(Screen.app(), net);
        assertEquals(1000, net.airtime());
        assertTrue(net.delivered().isEmpty());
        assertEquals(4, db.tokenBalance());
        // No order with id 1 exists, so the walk was never stored as an order.
        assertNull(db.orderById(1));
        assertFalse(WorkerPrefs.running(Screen.app()) || WorkerPrefs.isVerify(Screen.app()));
        Notification n = shadowOf(Screen.app().getSystemService(NotificationManager.class)).getNotification(7312);
        assertEquals("Route *180*1*2*Pn#, option 1: 1gb 1 hour @ ksh 19. It stopped before paying: nothing was bought.",
                n.extras.getString(Notification.EXTRA_TEXT));

        // This paid 19 KES sale comes after the walk; it is delivered, uses one token, and the
        // offer_routes prefs hold the walked code under "current".
        UssdSaleTest.pay("TKR0000001", 19, "0712345678");
        UssdDialog.runAll(Screen.app(), net);
        assertEquals("DELIVERED", UssdSaleTest.status("TKR0000001"));
        assertEquals(3, db.tokenBalance());
        assertEquals("*180*1*2*Pn#", Screen.app().getSharedPreferences("offer_routes", 0).getString("current", ""));
    }

    @Test
    public void unansweredRouteWalkEndsAtItsTimeoutAndSalesBuyAgain() {
        UssdNetwork net = new UssdNetwork();
        learnRoute();
        // Idling 91 seconds of the main looper lets the walk's timeout fire; neither the worker
        // flag nor the verify flag may be left set afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertFalse(WorkerPrefs.running(Screen.app()) || WorkerPrefs.isVerify(Screen.app()));
        // The dialog of the walk that timed out is served with no run to answer it.
        UssdDialog.runAll(Screen.app(), net);
        // A sale after the timed-out walk still reaches DELIVERED, so the ended walk does not stop
        // later buying.
        UssdSaleTest.pay("TKR0000002", 19, "0712345678");
        UssdDialog.runAll(Screen.app(), net);
        assertEquals("DELIVERED", UssdSaleTest.status("TKR0000002"));
    }

    /** Safaricom's last screen names another bundle, so every sale is held for checking. */
    private static UssdNetwork held() {
        return new UssdNetwork() {
            @Override
            public String reply(String input) {
                // Clearing delivered() on every reply and rewording the last screen to a 250MB
                // bundle means no sale is ever seen as delivered, so each one is held.
                delivered().clear();
                return super.reply(input).replace("purchased 1GB", "purchased 250MB");
            }
        };
    }

    private static MainActivity orders() {
        MainActivity a = Screen.launch();
        Screen.click(a, "Orders");
        return a;
    }

    private static void again(MainActivity a, String phone) {
        // An order row is found by its list text, which starts with amount, offer name and phone;
        // the trailing * makes Screen.find match by prefix.
        Screen.find(a, "KES 19 · 1GB 1 hour\n" + phone + "*").performLongClick();
        Screen.choose("Send again");
    }

    @Test
    public void sendAgainOnAHeldOrderConfirmedInTheInboxDialsNothing() {
        SmsInbox inbox = SmsInbox.install();
        UssdNetwork net = held();
        UssdSaleTest.pay("TKS0000001", 19, "0712345679");
        UssdDialog.runAll(Screen.app(), net);
        assertEquals("CHECK_DELIVERY", UssdSaleTest.status("TKS0000001"));
        // The inbox SMS names the same bundle and phone, so Send again settles the order from it
        // instead of dialling.
        inbox.add("SAFARICOM", "You have successfully purchased 1GB valid for 1 hour for 0712345679.");
        again(orders(), "0712345679");
        UssdDialog.runAll(Screen.app(), net);
        assertEquals("DELIVERED", UssdSaleTest.status("TKS0000001"));
        assertTrue(Screen.order(1, "note").startsWith("Confirmed by Safaricom SMS before sending again"));
        // Airtime fell by the first 19 only, so the resend dialled nothing.
        assertEquals(1000 - 19, net.airtime());
    }

    @Test
    public void sendAgainHoldsAConfirmationTwoOrdersShareAndSendsWhenTheInboxHasNone() {
        UssdNetwork net = held();
        UssdSaleTest.pay("TKS0000002", 19, "0712345678");
        // Two held orders to the same phone share the one confirming SMS, which cannot say which
        // of them it confirms, so Send again refuses and both stay CHECK_DELIVERY.
        UssdSaleTest.pay("TKS0000003", 19, "0712345678");
        UssdSaleTest.pay("TKS0000004", 19, "0712345670");
        UssdDialog.runAll(Screen.app(), net);
        SmsInbox.install().add("SAFARICOM", "You have successfully purchased 1GB valid for 1 hour for 0712345678.");
        MainActivity a = orders();
        again(a, "0712345678");
        UssdDialog.runAll(Screen.app(), net);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not sent again"));
        assertEquals("CHECK_DELIVERY", UssdSaleTest.status("TKS0000002"));
        assertEquals("CHECK_DELIVERY", UssdSaleTest.status("TKS0000003"));
        // Three sales at 19 each leave 1000 - 57 = 943; the refused resend took nothing.
        assertEquals(1000 - 3 * 19, net.airtime());
        // This order's phone has no SMS in the inbox, so Send again dials it and airtime falls by
        // a fourth 19, to 924.
        again(a, "0712345670");
        assertEquals("Sending it again to 0712345670", ShadowToast.getTextOfLatestToast());
        UssdDialog.runAll(Screen.app(), net);
        assertEquals(1000 - 4 * 19, net.airtime());
    }
}
