/*
 * Checks what the SMS receiver makes of payment and reversal texts. ShopRig.shop sets up the shop,
 * paid builds a payment SMS from a reference, an amount, a payer line and a balance, and sms
 * delivers it. orders returns the rows for a reference, with the phone, status, offer code, note
 * and id at indexes 0 to 4. The reversal test also signs in to a WebsiteStub and waits for the
 * alert the shop sends there.
 */
package com.weltaren;

import static com.weltaren.ShopRig.ctx;
import static com.weltaren.ShopRig.orders;
import static com.weltaren.ShopRig.paid;
import static com.weltaren.ShopRig.shop;
import static com.weltaren.ShopRig.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weltaren.stubs.WebsiteStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The two jobs of the receiver: a payment SMS becomes an order, a reversal SMS marks it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentSmsTest {

    // READY_FOR_USSD at enqueue; the queue may already have started it.
    private static void assertQueued(String status) {
        assertTrue(status, Arrays.asList("READY_FOR_USSD", "USSD_RUNNING").contains(status));
    }

    @Test
    public void tillPaymentAtAnOfferPriceIsQueuedOnceForThePayer() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        String body = paid("TKG4AB12CD", 50, "JANE WANJIKU 0712345678", 1550);
        // The same SMS arrives twice; its reference keeps this to one order and one token spent.
        sms("MPESA", body);
        sms("MPESA", body);
        String[][] o = orders(db, "TKG4AB12CD");
        assertEquals(1, o.length);
        assertEquals("0712345678", o[0][0]);
        assertQueued(o[0][1]);
        assertEquals("D50", o[0][2]);
        assertEquals(0, db.tokenBalance());
    }

    @Test
    public void paymentAtNoOfferPriceIsUnmatched() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // 55 matches no offer price, so the order is UNMATCHED without an offer code and the token
        // is kept.
        sms("MPESA", paid("TKG4AB13EF", 55, "PETER OTIENO 0722000111", 1555));
        String[][] o = orders(db, "TKG4AB13EF");
        assertEquals("UNMATCHED", o[0][1]);
        assertNull(o[0][2]);
        assertEquals(1, db.tokenBalance());
    }

    @Test
    public void paymentWithoutTokensIsInsufficientToken() {
        DatabaseHelper db = shop();
        // No token was added, so the order is saved INSUFFICIENT_TOKEN with its offer code, and
        // the balance stays at 0.
        sms("MPESA", paid("TKG4AB14GH", 50, "JANE WANJIKU 0712345678", 1550));
        String[][] o = orders(db, "TKG4AB14GH");
        assertEquals(1, o.length);
        assertEquals("INSUFFICIENT_TOKEN", o[0][1]);
        assertEquals("D50", o[0][2]);
        assertEquals(0, db.tokenBalance());
    }

    @Test
    public void paybillAccountPhoneGetsTheBundle() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // For a Paybill payment whose account number is a phone, the bundle goes to that phone in
        // local form rather than to the payer, and the note names both numbers.
        sms("MPESA", paid("TKG4AB15JK", 50, "PETER OTIENO 254722000111 for account 254712345678", 1550));
        String[] o = orders(db, "TKG4AB15JK")[0];
        assertEquals("0712345678", o[0]);
        assertQueued(o[1]);
        assertTrue(o[3], o[3].endsWith("Paybill: sent to account number 0712345678, paid by 0722000111"));
    }

    @Test
    public void reversalOfADeliveredOrderMarksItReversedAndAlertsTheShop() throws Exception {
        DatabaseHelper db = shop();
        WebsiteStub web = WebsiteStub.start(0);
        // Setting server_sync's url to the stub's port before signIn sends the sign-in and the
        // later alert to the stub.
        ctx().getSharedPreferences("server_sync", 0).edit()
                .putString("url", "http://127.0.0.1:" + web.port()).commit();
        assertNull(ServerSync.signIn(ctx(), "DEMO01", "4321"));
        db.addTokens(1);
        sms("MPESA", paid("TKG4AB12CD", 50, "JANE WANJIKU 0712345678", 1550));
        long id = Long.parseLong(orders(db, "TKG4AB12CD")[0][4]);
        // The order is marked DELIVERED by hand before the reversal arrives. The REVERSED note
        // keeps the earlier status as was DELIVERED.
        db.updateWorkerTransactionStatus(id, "DELIVERED", "Bundle sent");
        sms("MPESA", "TKG4AB19XY Confirmed. Reversal of transaction TKG4AB12CD has been successfully"
                + " reversed and Ksh50.00 is debited from your M-PESA account. New M-PESA account"
                + " balance is Ksh1,500.00.");
        String[] o = orders(db, "TKG4AB12CD")[0];
        assertEquals("REVERSED", o[1]);
        assertTrue(o[3], o[3].contains("was DELIVERED"));
        // The reversal's own reference creates no order.
        assertEquals(0, orders(db, "TKG4AB19XY").length);
        // The shop's alert quotes the order's phone and amount.
        WebsiteTest.waitFor(() -> !web.got("alert").isEmpty());
        // The alert goes out in the background, so the wait polls the stub until one arrives. Its
        // kind is reversal.
        assertEquals("reversal", web.got("alert").get(0).getString("kind"));
        assertTrue(web.got("alert").get(0).getString("text").endsWith("sent to 0712345678 (KES 50)."));
        web.stop();
    }
}
