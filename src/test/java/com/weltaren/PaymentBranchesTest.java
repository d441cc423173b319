/*
 * Covers the payment branches that end without a queued order or without spending the token. Each
 * test sets up a shop through ShopRig, adds one token, delivers a payment SMS built by paid
 * through sms, and reads the order rows for that reference through orders. In a row, column 0 is
 * the phone, 1 the status, 2 the offer code and 3 the note. In every branch except the last, the
 * token balance stays at 1.
 */
package com.weltaren;

import static com.weltaren.ShopRig.ctx;
import static com.weltaren.ShopRig.orders;
import static com.weltaren.ShopRig.paid;
import static com.weltaren.ShopRig.shop;
import static com.weltaren.ShopRig.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Payments at a valid price that processPayment holds, refuses or fails instead of queuing. */
@RunWith(RobolectricTestRunner.class)
public class PaymentBranchesTest {

    @Test
    public void balanceBelowThePaymentIsHeldUnmatched() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // The last argument to paid, 20, is below the 50 paid, so the payment is held UNMATCHED
        // with a note asking to check the balance.
        sms("MPESA", paid("TKG4AB20AA", 50, "JANE WANJIKU 0712345678", 20));
        String[] o = orders(db, "TKG4AB20AA")[0];
        assertEquals("UNMATCHED", o[1]);
        assertTrue(o[3], o[3].startsWith("Check this payment: The M-Pesa balance"));
        assertEquals(1, db.tokenBalance());
    }

    @Test
    public void blockedPayerGetsNoOrderButTheSmsIsKept() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // The block list is keyed by the local form of the number, while the SMS carries the 254
        // form, so the payer is matched after conversion. No order is made, but the SMS is stored
        // under its reference.
        ctx().getSharedPreferences("blacklist", Context.MODE_PRIVATE).edit()
                .putBoolean("0712345678", true).commit();
        sms("MPESA", paid("TKG4AB21BB", 50, "JANE WANJIKU 254712345678", 1550));
        assertEquals(0, orders(db, "TKG4AB21BB").length);
        assertNotNull(db.orderSms("TKG4AB21BB"));
        assertEquals(1, db.tokenBalance());
    }

    @Test
    public void closedShopQueuesNothing() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // With operating hours switched on and open and close both set to 0, the payment creates
        // no order at all.
        ctx().getSharedPreferences("operating_hours", Context.MODE_PRIVATE).edit()
                .putBoolean("on", true).putInt("open", 0).putInt("close", 0).commit();
        sms("MPESA", paid("TKG4AB22CC", 50, "JANE WANJIKU 0712345678", 1550));
        assertEquals(0, orders(db, "TKG4AB22CC").length);
        assertEquals(1, db.tokenBalance());
    }

    @Test
    public void maskedPayerWithNoAccountFails() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // A masked payer number with no account number leaves no number to send to. The order is
        // saved FAILED, with the masked text as its phone.
        sms("MPESA", paid("TKG4AB23DD", 50, "2547******678 JANE WANJIKU", 1550));
        String[] o = orders(db, "TKG4AB23DD")[0];
        assertEquals("2547******678", o[0]);
        assertEquals("FAILED", o[1]);
        assertEquals(1, db.tokenBalance());
    }

    @Test
    public void pausedWorkerSavesWorkerPaused() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // With the worker paused, the order is saved as WORKER_PAUSED without an offer code.
        AppPrefs.setWorkerActive(ctx(), false);
        sms("MPESA", paid("TKG4AB24EE", 50, "JANE WANJIKU 0712345678", 1550));
        String[] o = orders(db, "TKG4AB24EE")[0];
        assertEquals("WORKER_PAUSED", o[1]);
        assertNull(o[2]);
        assertEquals(1, db.tokenBalance());
    }

    @Test
    public void otherNetworkAccountIsHeldUntilThePayerRepliesWithASafaricomNumber() {
        DatabaseHelper db = shop();
        db.addTokens(1);
        // An account number on another network is held UNMATCHED with that number as the phone.
        // The payer's reply naming a new number moves the same order to that number, queues it and
        // spends the token, and the note no longer mentions the old number.
        sms("MPESA", paid("TKG4AB25FF", 50, "JANE WANJIKU 0712345678 for account 0733123456", 1550));
        String[] held = orders(db, "TKG4AB25FF")[0];
        assertEquals("0733123456", held[0]);
        assertEquals("UNMATCHED", held[1]);
        assertEquals(1, db.tokenBalance());

        sms("+254712345678", "Send it to 0722000111");
        String[][] o = orders(db, "TKG4AB25FF");
        assertEquals(1, o.length);
        assertEquals("0722000111", o[0][0]);
        assertTrue(o[0][1], Arrays.asList("READY_FOR_USSD", "USSD_RUNNING").contains(o[0][1]));
        assertFalse(o[0][3], o[0][3].contains("0733123456"));
        assertEquals(0, db.tokenBalance());
    }
}
