/*
 * DailyLimit.hold is run on a USSD_RUNNING order for offer D19 (KES 19), and the resulting status
 * is read back. With the backup choice NONE, the policy decides the status: FAILED first, then
 * REFUND or TOMORROW once set. With M50 (KES 50) as the backup, a new customer's order waits for
 * TOMORROW with a note offering the top-up. Paying that top-up turns the order into M50, ready for
 * USSD.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What DailyLimit.hold does with an "already recommended" sale: its policy and own-customers rule. */
@RunWith(RobolectricTestRunner.class)
public class DailyLimitHoldTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(app);
        ShopRig.offer("D19", "1GB 1 hour", 19, "1 hour", "DATA", "*180*1*2*Pn#");
    }

    /**
     * Each call saves a fresh order, holds it and returns element 6 of orderById, which these
     * assertions treat as the status.
     */
    private String held(String receipt) {
        long id = db.saveWorkerTransaction("MPESA_SMS", receipt, "0712345678", 19,
                OfferRules.findByCode("D19"), "USSD_RUNNING", "");
        DailyLimit.hold(app, id, "0712345678", "already recommended");
        return db.orderById(id)[6];
    }

    @Test
    public void withoutAFallbackThePolicyDecides() {
        DailyLimit.setBackupChoice(app, "D19", "NONE");
        assertEquals("FAILED", held("TKG0000001"));
        DailyLimit.setPolicy(app, "REFUND");
        assertEquals(DailyLimit.REFUND, held("TKG0000002"));
        DailyLimit.setPolicy(app, "TOMORROW");
        assertEquals(DailyLimit.TOMORROW, held("TKG0000003"));
    }

    @Test
    public void aNewCustomerWaitsForMidnightUnlessTheyPayTheTopUp() {
        ShopRig.offer("M50", "500MB 24 hours", 50, "24 hours", "DATA", "*544#");
        DailyLimit.setBackupChoice(app, "D19", "M50");
        assertEquals(DailyLimit.TOMORROW, held("TKH0000001"));
        // The top-up is the price difference, 50 - 19 = 31, and it is written into element 7 of
        // the first order.
        assertTrue(db.orderById(1)[7].contains("pays KES 31 more, 500MB 24 hours goes out at once"));

        ShopAccount.signIn(app, "shop", true);
        // A KES 31 payment from the same phone, after the shop sign-in, sets the offer in element
        // 5 to M50 and the order to READY_FOR_USSD.
        UssdSaleTest.pay("TKH0000002", 31, "0712345678");
        assertEquals("M50", db.orderById(1)[5]);
        assertEquals("READY_FOR_USSD", db.orderById(1)[6]);
    }
}
