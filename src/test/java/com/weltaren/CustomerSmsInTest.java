/*
 * Feeds SMS through SmsKit.receive and checks what each handler leaves behind. The checks cover
 * the reply sent on the SIM, the customer's stored language, the shop log and the orders table as
 * SmsKit.orders renders it. The relay test plays both phones in turn on one database, clearing the
 * tables between the two roles.
 */
package com.weltaren;

import static com.weltaren.SmsKit.PAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: incoming SMS reach their handler through MpesaSmsReceiver's chain; relay. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSmsInTest {

    @Test
    public void swReplySwitchesTheCustomerToSwahili() {
        SmsKit.shop(0);
        SmsKit.receive(PAYER, "SW");
        // The SW reply stores Swahili against the payer's number, and the confirmation goes back
        // to that number.
        assertTrue(Lang.isSw(SmsKit.app(), PAYER));
        assertEquals(PAYER + ": Sawa! Tutakutumia ujumbe kwa Kiswahili. Tuma EN kwa Kiingereza. us", SmsKit.lastSim());
    }

    @Test
    public void ratingReplyIsStored() {
        DatabaseHelper db = SmsKit.shop(0);
        // An open-rating timestamp for the payer is stored first, so the reply "4" arrives while
        // that entry exists.
        SmsKit.app().getSharedPreferences("ratings", Context.MODE_PRIVATE).edit()
                .putLong("open_" + PAYER, System.currentTimeMillis()).apply();
        SmsKit.receive(PAYER, "4");
        assertTrue(SmsKit.logHas(db, "rated the service 4/5"));
    }

    @Test
    public void correctionWithASafaricomNumberResendsTheHeldPayment() {
        DatabaseHelper db = SmsKit.shop(1, "D50", 50, "1GB 1hr");
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF3", 50, "0733123456"));
        // The payment's account number 0733123456 is named as an Airtel number in the reply to the
        // payer, and the order waits as UNMATCHED for offer D50.
        assertEquals("0733123456 UNMATCHED D50", SmsKit.orders(db));
        assertTrue(SmsKit.lastSim().startsWith(PAYER + ": Hi John, 0733123456 is an Airtel number"));
        // The correction text's spaces are removed to give 0722000111, and the same order moves to
        // READY_FOR_USSD for D50.
        SmsKit.receive(PAYER, "Send to 0722 000 111");
        assertEquals("0722000111 READY_FOR_USSD D50", SmsKit.orders(db));
    }

    @Test
    public void relayPhoneHandOffBecomesAnOrderOnTheSellingPhone() {
        DatabaseHelper db = SmsKit.shop(1, "D50", 50, "1GB 1hr");
        // The relay phone, paired with the selling phone 0722000333.
        Relay.setup(SmsKit.app(), "RELAY", "0722000333");
        SmsKit.receive("MPESA", SmsKit.payment("QAB1CD2EF3", 50, null));
        // The hand-off text holds the word RELAY, the receipt, the amount, the payer, the
        // recipient and the offer code, in that order.
        String handOff = "RELAY QAB1CD2EF3 50 " + PAYER + " " + PAYER + " D50";
        assertEquals("0722000333: " + handOff, SmsKit.lastSim());
        // After the hand-off, the relay phone's own order is marked MOVED.
        assertEquals(PAYER + " MOVED D50", SmsKit.orders(db));
        // The selling phone, paired with the relay phone 0799000111, starts afresh.
        db.getWritableDatabase().execSQL("DELETE FROM worker_transactions");
        db.getWritableDatabase().execSQL("DELETE FROM order_sms");
        Relay.setup(SmsKit.app(), "", "0799000111");
        // Sent from a number other than the paired relay, the same text makes no order.
        SmsKit.receive("+254799000222", handOff);
        assertEquals("", SmsKit.orders(db));
        // From +254799000111, which matches the paired 0799000111 once in local form, the hand-off
        // becomes a READY_FOR_USSD order.
        SmsKit.receive("+254799000111", handOff);
        assertEquals(PAYER + " READY_FOR_USSD D50", SmsKit.orders(db));
        assertEquals(0, db.tokenBalance());
    }

    @Test
    public void fakeMpesaTextFromAnOrdinaryNumberMakesNoOrder() {
        DatabaseHelper db = SmsKit.shop(1, "D50", 50, "1GB 1hr");
        // M-Pesa-shaped text from an ordinary phone number is logged as fake and raises a
        // notification with id 7323, and no order is made.
        SmsKit.receive("0798765432", SmsKit.payment("QAB1CD2EF3", 50, null));
        assertEquals("", SmsKit.orders(db));
        assertTrue(SmsKit.logHas(db, "Fake M-Pesa message from 0798765432"));
        NotificationManager nm = SmsKit.app().getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(7323));
        // The same text from the sender "MPESA" is not judged fake.
        assertFalse(FakeSms.check(SmsKit.app(), "MPESA", SmsKit.payment("QAB1CD2EF3", 50, null)));
    }
}
